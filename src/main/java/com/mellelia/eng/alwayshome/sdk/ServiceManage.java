/*
 * Runs the life cycle of a VPN service in its own process, from the account check through consent,
 * start-up, monitoring, restart and close. startVPN checks the user's plan with the server, onVPN
 * and onActivityResult obtain VPN consent and start AppxService, and a broadcast from that service
 * moves the state to working. A one-shot 70-second timer reports failure if that broadcast never
 * comes. A background thread polls the service process once a second, and all state sits in static
 * fields shared by that thread, the receiver, the timer handler and the HTTP callbacks.
 */
package com.mellelia.eng.alwayshome.sdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.TrafficStats;
import android.net.VpnService;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.util.Log;

import com.tornevo.service.AppxBroadcast;
import com.tornevo.service.AppxService;
import com.mellelia.eng.alwayshome.R;
import com.mellelia.eng.alwayshome.base.http.BaseHttpCallback;
import com.mellelia.eng.alwayshome.base.http.BaseHttpResponse;
import com.mellelia.eng.alwayshome.base.http.HttpExcutor;
import com.mellelia.eng.alwayshome.client.constant.AppConstant;
import com.mellelia.eng.alwayshome.client.model.UserConfigurationInfo;
import com.mellelia.eng.alwayshome.client.model.goods.PlanDetail;
import com.mellelia.eng.alwayshome.client.model.user.UserDetail;
import com.mellelia.eng.alwayshome.client.user.UserManager;
import com.mellelia.eng.alwayshome.client.user.service.UserHttpManager;
import com.mellelia.eng.alwayshome.client.utils.PreferencesUtils;
import com.mellelia.eng.alwayshome.client.utils.ToolUtils;

import java.text.DecimalFormat;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import retrofit2.Call;
import retrofit2.Response;

public class ServiceManage {

    public static final int RE_CODE_Success = 0;
    public static final int RE_CODE_NetworkTimeoutWithGetUser = 1;
    public static final int RE_CODE_NetworkErrorWithGetUser = 2;
    public static final int RE_CODE_NoPlan = 3;
    public static final int RE_CODE_ExpiredPlan = 4;
    public static final int RE_CODE_HomeproxyNotOnline = 5;
    public static final int RE_CODE_NetworkServiceStartTimeout = 6;
    public static final int RE_CODE_IsStarting = 7;
    public static final int RE_CODE_IsUsing = 8;
    private static final String TAG = "HomingSdkServiceManage";
    private static final String NEWPLAN = "There is no subscription plan. Please purchase a plan or try the free trial plan to continue.";
    private static final String GETPLAN = "Your subscription plan has expired. Please purchase a plan to continue.";
    private static final String EXPIRED = "Expired Plan";
    private static final String NOPLan = "No Plan";
    private static ServiceManage instance;

    /**
     * True in home-proxy mode. startVPN sets it from the server configuration, and the
     * start-complete broadcast overwrites it (command 6 sets it, command 5 clears it). While it is
     * true, onVPN and restartVPN skip the consent check.
     */
    private boolean mIsHomeproxy = false;
    /**
     * Account name used in server log messages. It is read from preferences in init and read again
     * on a login-state change.
     */
    private String username;

    private static String mTraffic = "0.00 MB";
    /**
     * Baseline from getTraffic, taken when the service reports start complete, so the shown
     * traffic counts only use since then.
     */
    private static float traffic1;

    public Context getContext() {
        return HomingSdk.getContext();
    }

    /**
     * Double-checked creation: the inner null check stops two threads that both saw null from each
     * building an instance. init runs only when the instance is created.
     */
    public static ServiceManage getInstance() {
        if (instance == null) {
            synchronized ("lock") {
                if (instance == null) {
                    instance = new ServiceManage();
                    instance.init();
                }
            }
        }

        return instance;
    }

    private ServiceManage() {
    }

    /**
     * Starts the monitor thread, registers the receiver for three actions, stores the version name
     * used in start logs, and requests user info and the host list. The thread is started on every
     * call, so this must run once, as getInstance arranges.
     */
    public void init() {

        mThread = new Thread() {
            // Heartbeat tick counter. It is not reset when the state leaves working, so the count
            // resumes where it stopped.
            int threadTimes = 0;

            @Override
            public void run() {
                // Loops for the life of the process, one pass a second. An interrupt only prints
                // the trace, and the loop goes on.
                while (true) {
                    if (STATUS_APPX_WORKING == mStatus) {
                        // While working, a missing service process is treated as a crash: the
                        // state moves to restart and the service is started again.
                        if (!isAppxServiceRunning()) {
                            mStatus = STATUS_APPX_RESTART;
                            restartVPN();
                        }
                        // Throttles the heartbeat. At 0 the broadcast is sent and the pass ends
                        // with the counter at 1, so the next send comes at 20, about 20 seconds
                        // later.
                        if (0 == threadTimes % 20) {
                            threadTimes = 0;
                            getContext().sendBroadcast(new Intent("com.thundersurf.appAppX.Broadcast.UIHeartbeat"));
                        }
                        ++threadTimes;
                    } else if (STATUS_APPX_CLOSE == mStatus) {
                        // After stopVPN or a logout, the close broadcast repeats each second until
                        // the process is gone.
                        if (isAppxServiceRunning()) {
                            getContext().sendBroadcast(new Intent("com.thundersurf.appAppX.Broadcast.close"));
                        }
                    }

                    // After a completed start, a process that stays absent forces a restart. The
                    // first absent pass sets the counter to 1, and it is checked before the
                    // increment. It reaches 180 on the 180th pass, about three minutes, then
                    // restarts and counts from 1 again. isVpnTimeoutStart is cleared only by a
                    // start-complete broadcast, so the count carries on across brief
                    // reappearances.
                    if (isVpnStartComplete
                            && !isAppxServiceRunning()) {
                        if (!isVpnTimeoutStart) {
                            isVpnTimeoutStart = true;
                            timeoutTimes = 1;
                        }
                        if (0 == timeoutTimes % 180) {
                            timeoutTimes = 1;
                            mStatus = STATUS_APPX_RESTART;
                            restartVPN();
                        }
                        timeoutTimes++;
                    }

                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

            }
        };
        mThread.start();
        mAppxTunStartReceiver = new AppxBroadcastReceiver();
        if (true != mReceiverHasRegister) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.thundersurf.appAppX.Broadcast");
            filter.addAction("appx_notify_service_end");
            filter.addAction("ahm_login_state_change");
            getContext().registerReceiver(mAppxTunStartReceiver, filter);
            mReceiverHasRegister = true;
        }
        username = PreferencesUtils.getString(getContext(), R.string.last_user_name);

        String currentVersion = null;
        try {
            PackageManager pm = getContext().getPackageManager();
            PackageInfo packageInfo = pm.getPackageInfo(getContext().getPackageName(), 0);
            currentVersion = packageInfo.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        PreferencesUtils.putString(getContext(), R.string.version_name, currentVersion);
        if (!ToolUtils.isSharingHp()) {
            UserHttpManager.getUserInfo(username, "Android", "");
        }

        UserHttpManager.getHostList();
    }

    /**
     * Sends close and logs the request. If the process still runs, the state becomes closed and
     * the monitor thread keeps sending close. The later service-end broadcast then finds the state
     * closed and calls vpnClose. With no process running, vpnClose runs at once.
     */
    public void stopVPN() {
        getContext().sendBroadcast(new Intent("com.thundersurf.appAppX.Broadcast.close"));
        UserHttpManager.log_receiver(username, "Service is closed by user " + mStatus);
        if (isAppxServiceRunning()) {
            mStatus = STATUS_APPX_CLOSE;
        } else {
            vpnClose();
        }
    }

    /**
     * Needs a login or isSharingHp, plus a closed state. Otherwise it reports 6 (the working
     * status value) for a start in progress, or 1002 when not logged in. After that, it marks
     * preparation, which blocks a second start, and requests user or device details. Under
     * isSharingHp it requests device details instead. The callback decides whether to go on to
     * onVPN.
     */
    public void startVPN() {
        if (UserManager.isLogin || ToolUtils.isSharingHp()) {
            if (mStatus != STATUS_APPX_CLOSE) {
                Log.d(TAG, "is starting " + mStatus);
                onStartVpnFail(STATUS_APPX_WORKING, "is starting");
                return;
            }
            Log.d(TAG, "is starting0 " + mStatus);
        } else {
            onStartVpnFail(1002, "is not login");
            mStatus = STATUS_APPX_CLOSE;
            return;
        }

        mStatus = STATUS_APPX_STARTUP_PREPARE;
        String masg = "Try start VPN in :" + PreferencesUtils.getString(getContext(), R.string.version_name) + "_1 " + mStatus;

        UserHttpManager.log_receiver(username, masg);
        BaseHttpCallback baseHttpCallback = new BaseHttpCallback<BaseHttpResponse<UserDetail>>() {

            @Override
            public void dismissDialog() {
            }

            @Override
            public void onSuccess(Call<BaseHttpResponse<UserDetail>> call, Response<BaseHttpResponse<UserDetail>> response) {
                // Each failure here resets the state to closed: code 2 for no plan, 7 when
                // service_in_use is "true", 4 when the home proxy is offline, and 3 for an expired
                // plan. Any other plan status fires no callback and leaves the state at
                // preparation.
                final UserDetail userInfo = response.body().data;
                UserManager.setUserData(userInfo);
                String status = UserManager.getUserData().plan_status;
                if ("NoPlan".equals(status)) {
                    onStartVpnFail(2, NOPLan);
                    mStatus = STATUS_APPX_CLOSE;
                } else if ("Normal".equals(status) || ToolUtils.isSharingHp()) {

                    // Under isSharingHp the in-use check is skipped, and any status except NoPlan
                    // reaches this branch.
                    if (!ToolUtils.isSharingHp() && UserManager.getUserData().service_in_use.equals("true")) {
                        onStartVpnFail(7, "is using");
                        mStatus = STATUS_APPX_CLOSE;
                        return;
                    }
                    // configuration is cast from UserDetail. The offline check needs a non-null
                    // response with code 0, and home-proxy mode also needs non-null data.
                    BaseHttpResponse<UserConfigurationInfo> configurationInfoBaseHttpResponse = (BaseHttpResponse<UserConfigurationInfo>) userInfo.configuration;
                    if (configurationInfoBaseHttpResponse != null && configurationInfoBaseHttpResponse.code == 0) {
                        if (configurationInfoBaseHttpResponse.data.isHomeproxyOffline()) {
                            onStartVpnFail(4, "homeproxy not online");
                            mStatus = STATUS_APPX_CLOSE;
                            return;
                        }
                    }
                    mIsHomeproxy = configurationInfoBaseHttpResponse != null && configurationInfoBaseHttpResponse.data != null
                            && configurationInfoBaseHttpResponse.data.isHomeproxy();
                    onStartVpnPrepareComplete();
                    onVPN();
                } else if ("Expired".equals(status)) {
                    onStartVpnFail(3, EXPIRED);
                    mStatus = STATUS_APPX_CLOSE;
                }
            }

            @Override
            public void onFailure(Call<BaseHttpResponse<UserDetail>> call, Throwable throwable) {
                super.onFailure(call, throwable);
            }

            @Override
            public void onFail(Call<BaseHttpResponse<UserDetail>> call, @Nullable Response<BaseHttpResponse<UserDetail>> response) {
                super.onFail(call, response);
                // Reports code 1 and returns to closed, so startVPN can be tried again. onFailure
                // only delegates to the base class.
                onStartVpnFail(RE_CODE_NetworkTimeoutWithGetUser, "prepare start field");
                mStatus = STATUS_APPX_CLOSE;
            }
        };

        if (ToolUtils.isSharingHp()) {
            HttpExcutor.getInstance().getUserSerivces().getDeviceInfo(username, "Android", "").enqueue(baseHttpCallback);
        } else {
            HttpExcutor.getInstance().getUserSerivces().getUserInfo(username, "Android", "", ToolUtils.isThunderSurf() ? "thundersurf" : "", AppConstant.device_id)
                    .enqueue(baseHttpCallback);
        }
    }

    /**
     * VpnService.prepare returns null when this app already holds consent. In that case, or in
     * home-proxy mode, the start continues at once as if consent were granted. Otherwise it stores
     * is_allow_vpn as false and asks the listener to show the consent intent with request code 0.
     */
    private void onVPN() {
        Intent intent = VpnService.prepare(getContext());
        if (null == intent || mIsHomeproxy) {
            onActivityResult(0, Activity.RESULT_OK, null);
        } else {
            PreferencesUtils.putBoolean(getContext(), R.string.is_allow_vpn, false);
            onStartActivityForResult(intent, 0);
        }
    }

    /**
     * Called by the monitor thread. When no consent is needed, it restarts AppxService with the
     * same account extras as onActivityResult, but without the home-proxy flag. If consent is now
     * needed, the listener shows it and the start resumes in onActivityResult.
     */
    private void restartVPN() {
        Intent intent = VpnService.prepare(getContext());
        if (null == intent || mIsHomeproxy) {
            final Intent appxServer = new Intent(getContext(), AppxService.class);
            appxServer.putExtra(".USERNAME", UserManager.getUserData().user.username);
            appxServer.putExtra(".MAINTAIN", UserManager.getUserData().maintain);
            appxServer.putExtra(".CLOUD", UserManager.getUserData().cloud);
            appxServer.putExtra(".UPGRADE", UserManager.getUserData().upgrade);
            appxServer.putExtra(".NTSF", UserManager.getUserData().ntsf);
            appxServer.putExtra(".CLOUDUSEHTTPS", UserManager.getUserData().cloud_use_https);

            try {
                if (ToolUtils.isAndroid_O()) {
                    getContext().startForegroundService(appxServer);
                } else {
                    getContext().startService(appxServer);
                }
            } catch (IllegalStateException e) {
                mStatus = STATUS_APPX_WORKING;
                e.printStackTrace();
            }
        } else {
            onStartActivityForResult(intent, 0);
        }
    }

    private void vpnClose() {
        mStatus = STATUS_APPX_CLOSE;
        mTraffic = "0.00 MB";
        onVpnClose();
    }

    /**
     * isVpnWorking relies on working and restart being 6 and 7 with nothing between them. Two
     * start failures also pass these values as error codes.
     */
    private static final int STATUS_APPX_CLOSE = 0;// VPN CLOSE
    private static final int STATUS_APPX_STARTUP_PREPARE = 4;// VPN START prepare
    private static final int STATUS_APPX_STARTUP_BEGIN = 5; // VPN START begin
    private static final int STATUS_APPX_WORKING = 6; // VPN WORKING
    private static final int STATUS_APPX_RESTART = 7; // VPN RESTART
    /**
     * startVPN accepts a new start only while this is closed.
     */
    private static int mStatus = STATUS_APPX_CLOSE;
    private static Thread mThread;
    private static boolean isVpnStartComplete;
    private static boolean isVpnTimeoutStart;
    private static long timeoutTimes;

    private AppxBroadcast mBroadcast;
    private AppxBroadcastReceiver mAppxTunStartReceiver;
    private boolean mReceiverHasRegister;

    private static OnVpnListenerCall onVpnListenerCall;

    /**
     * application close
     */
    public void onDestroy() {
        if (true == mReceiverHasRegister)
            getContext().unregisterReceiver(mAppxTunStartReceiver);
    }

    /**
     * Resumes the start after consent, either from onVPN or from the host with the consent
     * screen's result. User fields are read before the result is checked, so user data must
     * already be set. On success it marks start begun, tells the listener, starts AppxService with
     * the account extras and the home-proxy flag, and arms the 70-second timeout. On refusal it
     * reports 9 and returns to closed.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        final String username = UserManager.getUserData().user.username;
        final String cloud = UserManager.getUserData().cloud;
        final String maintain = UserManager.getUserData().maintain;
        final String upgrade = UserManager.getUserData().upgrade;
        final String ntsf = UserManager.getUserData().ntsf;
        final String cloud_use_https = UserManager.getUserData().cloud_use_https;
        if (resultCode == Activity.RESULT_OK) {

            // Under isSharingHp a granted consent sets is_allow_vpn back to true, undoing the
            // false that onVPN stored before showing the screen.
            if (ToolUtils.isSharingHp()) {
                if (!PreferencesUtils.getBoolean(getContext(), R.string.is_allow_vpn)) {
                    PreferencesUtils.putBoolean(getContext(), R.string.is_allow_vpn, true);
                }
            }

            mStatus = STATUS_APPX_STARTUP_BEGIN;
            onStartVpn();
            final Intent appxServer = new Intent(getContext(), AppxService.class);
            appxServer.putExtra(".USERNAME", username);
            appxServer.putExtra(".MAINTAIN", maintain);
            appxServer.putExtra(".CLOUD", cloud);
            appxServer.putExtra(".UPGRADE", upgrade);
            appxServer.putExtra(".NTSF", ntsf);
            appxServer.putExtra(".CLOUDUSEHTTPS", cloud_use_https);
            appxServer.putExtra(".IsHomeproxy", mIsHomeproxy);
            // 启动服务
            if (ToolUtils.isAndroid_O()) {
                getContext().startForegroundService(appxServer);
            } else {
                getContext().startService(appxServer);
            }
            // Unless a start-complete broadcast stops it within 70 seconds, mHandler reports a
            // timeout.
            startTimer();
        } else {
            onStartVpnFail(9, "user disagreement");
            mStatus = STATUS_APPX_CLOSE;
        }
    }

    /**
     * When logged out and isSharingHp is false, the state becomes closed and close is broadcast,
     * which the monitor thread repeats while the process runs. Otherwise the log name is re-read.
     */
    private void refreshLoginStatus() {
        if (!UserManager.isLogin && !ToolUtils.isSharingHp()) {
            if (isAppxServiceRunning()) {
                mStatus = STATUS_APPX_CLOSE;
            } else {
                mStatus = STATUS_APPX_CLOSE;
            }
            getContext().sendBroadcast(new Intent("com.thundersurf.appAppX.Broadcast.close"));
        } else {
            PlanDetail plan = UserManager.getUserData().plan;

            username = PreferencesUtils.getString(getContext(), R.string.last_user_name);
        }
    }


    private Timer tTimer = null;
    private TimerTask mTask = null;

    /**
     * Each call makes a new one-shot 70,000 ms Timer. Its task posts message 1 to mHandler, so the
     * timeout check runs on the handler's thread.
     */
    private void startTimer() {
        tTimer = new Timer();
        mTask = new TimerTask() {
            @Override
            public void run() {
                //需要做的事:发送消息
                Message message = new Message();
                message.what = 1;
                mHandler.sendMessage(message);
            }
        };
        tTimer.schedule(mTask, 70000);
    }

    /**
     * Clears the fields after cancelling, so calling it twice, or before any start, does nothing
     * more.
     */
    private void stopTimer() {
        if (tTimer != null) {
            tTimer.cancel();
            tTimer = null;
        }
        if (mTask != null) {
            mTask.cancel();
            mTask = null;
        }
    }

    /**
     * Created with no Looper, so it binds to the looper of the thread that creates the instance.
     * If the state is still start begun, it cancels the timer, sends close and reports 5. While
     * the process runs, the state stays at start begun until the service-end broadcast closes it
     * through vpnClose.
     */
    @SuppressLint("HandlerLeak")
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (STATUS_APPX_STARTUP_BEGIN == mStatus) {
                stopTimer();
                getContext().sendBroadcast(new Intent("com.thundersurf.appAppX.Broadcast.close"));
                if (!isAppxServiceRunning()) {
                    vpnClose();
                }
                onStartVpnFail(STATUS_APPX_STARTUP_BEGIN, "service start timeout");
            }
        }
    };

    /**
     * Sums this uid's received and sent byte counters, each divided by 2.6. setTrafficData takes
     * the difference from a baseline computed the same way.
     */
    private float getTraffic() {
        int uid = android.os.Process.myUid();
        float received = (float) ((float) TrafficStats.getUidRxBytes(uid) / 2.6);
        float sent = (float) ((float) TrafficStats.getUidTxBytes(uid) / 2.6);
        return received + sent;
    }

    /**
     * Example: a difference of 3,145,728 gives 3145728 / 1048576 = 3.00, shown as "3.00 MB".
     */
    private void setTrafficData() {
        float traffic = getTraffic() - traffic1;
        final float bytesPerMegabyte = 1048576;
        DecimalFormat df = new DecimalFormat("#0.00");
        mTraffic = df.format(traffic / bytesPerMegabyte) + " MB";
    }

    private boolean isAppxServiceRunning() {
        ActivityManager activityManager = (ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> procInfos = activityManager.getRunningAppProcesses();
        boolean isRunning = false;
        for (ActivityManager.RunningAppProcessInfo runningAppProcessInfo : procInfos) {
            isRunning = "ahm.appx.service".equals(runningAppProcessInfo.processName);
            if (isRunning) {
                break;
            }
        }
        return isRunning;
    }

    /**
     * Registered without a handler, so it runs on the main thread. Any exception, such as a
     * missing action, is caught and printed, and the broadcast is dropped.
     */
    private class AppxBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String action = intent.getAction();
                if (action.equals("com.thundersurf.appAppX.Broadcast")) {
                    String broadcastParam = intent.getStringExtra("APPXLIB");
                    mBroadcast = new AppxBroadcast(broadcastParam);
                    if (true != mBroadcast.valid)
                        return;

                    if (1 == mBroadcast.type) {
                        if (0 == mBroadcast.cmd) {
                            if (0 == mBroadcast.ret || 1 == mBroadcast.ret) {
                                // TODO: Success
                            } else {
                                // TODO: Failed
                                int errorCode = mBroadcast.ret;
                            }
                        }

                    } else if (0 == mBroadcast.type) {
                        if (0 == mBroadcast.cmd
                                || 1 == mBroadcast.cmd
                                || 4 == mBroadcast.cmd
                                || 4 == mBroadcast.cmd) {
                            // Nothing to do for these notifications
                        } else if (5 == mBroadcast.cmd
                                || 6 == mBroadcast.cmd) {

                            // Commands 5 and 6 mean the service started. They re-arm the
                            // forced-restart count, set the state to working, tell the listener,
                            // take the traffic baseline and cancel the 70-second timeout.
                            isVpnStartComplete = true;
                            isVpnTimeoutStart = false;
                            mStatus = STATUS_APPX_WORKING;
                            onStartVpnSuccess();
                            traffic1 = getTraffic();
                            stopTimer();
                            mIsHomeproxy = 6 == mBroadcast.cmd;
                            UserHttpManager.log_receiver(username, "Service start complete");

                        } else if (8 == mBroadcast.cmd) {
                            // Command 8 only sets the state to closed, with no vpnClose and no
                            // listener call.
                            mStatus = STATUS_APPX_CLOSE;
                        } else if (9 == mBroadcast.cmd) {
                            UserHttpManager.log_receiver(username, mBroadcast.info);
                        }
                    }
                } else if (action.equals("appx_notify_service_end")) {
                    // A service end while working or restarting counts as a crash: setting working
                    // lets the monitor thread restart it within a second. In any other state, such
                    // as after stopVPN or a start timeout, the VPN is closed and the listener is
                    // told.
                    if (STATUS_APPX_WORKING == mStatus || STATUS_APPX_RESTART == mStatus) {
                        mStatus = STATUS_APPX_WORKING;
                        Log.d(TAG, "Service end restart");
                    } else {
                        UserHttpManager.log_receiver(username, "Service end " + mStatus);
                        isVpnStartComplete = false;
                        vpnClose();
                    }
                } else if (action.equals("ahm_login_state_change")) {
                    refreshLoginStatus();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void onStartVpnPrepareComplete() {
        if (null != onVpnListenerCall) {
            onVpnListenerCall.onStartVpnPrepareComplete();
        }
    }

    private void onStartVpn() {
        if (null != onVpnListenerCall) {
            onVpnListenerCall.onStartVpn();
        }
    }

    private static long mAppStartTime = 0;

    /**
     * The first start time is kept across later successes, such as restarts, until onVpnClose
     * resets it to 0.
     */
    private void onStartVpnSuccess() {
        if (0 == mAppStartTime) {
            mAppStartTime = System.currentTimeMillis();
        }
        if (null != onVpnListenerCall) {
            onVpnListenerCall.onStartVpnSuccess();
        }
    }

    private void onStartVpnFail(int errorCode, String errorMsg) {
        if (null != onVpnListenerCall) {
            onVpnListenerCall.onStartVpnFail(errorCode, errorMsg);
        }
    }

    private void onVpnClose() {
        mAppStartTime = 0;
        if (null != onVpnListenerCall) {
            onVpnListenerCall.onVpnClose();
        }
    }

    /**
     * The host has to launch the intent and pass its result to onActivityResult. With no listener
     * set, a start that needs consent stays at preparation.
     */
    private void onStartActivityForResult(Intent intent, int requestCode) {
        if (null != onVpnListenerCall) {
            onVpnListenerCall.onStartActivityForResult(intent, requestCode);
        }
    }

    public void setVpnListenerCall(OnVpnListenerCall call) {
        onVpnListenerCall = call;
    }

    public boolean isVpnWorking() {
        return STATUS_APPX_WORKING <= mStatus && mStatus <= STATUS_APPX_RESTART;
    }

    public boolean isHomeproxy() {
        return mIsHomeproxy;
    }

    /**
     * Returns "00:00:00" before the first success or after close. Otherwise it returns the time
     * since the first success.
     */
    public String getVpnRunningTime() {
        if (0 == mAppStartTime) {
            return "00:00:00";
        }
        return ToolUtils.formatMillis(System.currentTimeMillis() - mAppStartTime);
    }

    /**
     * The text is recomputed only while working. After close it stays "0.00 MB".
     */
    public String getTrafficData() {
        if (STATUS_APPX_WORKING == mStatus) {
            setTrafficData();
        }
        return mTraffic;
    }

    public interface OnVpnListenerCall {
        void onStartVpnPrepareComplete();

        void onStartVpn();

        void onStartVpnSuccess();

        void onStartVpnFail(int errorCode, String errorMsg);

        void onVpnClose();

        void onStartActivityForResult(Intent intent, int requestCode);
    }
}
