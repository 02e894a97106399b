/*
 * Runs the home screen that starts and stops the VPN service and shows elapsed time, traffic and
 * plan balance. A start comes from a click or a boot launch and runs in order: fetch the account
 * over HTTP, check plan status and device limits, get VpnService consent in onActivityResult, then
 * start AppxService with account extras. Progress lives in the static mStatus, shared by the UI
 * thread, a once-a-second watchdog thread and AppxBroadcastReceiver. The receiver moves it to
 * WORKING when the service reports a finished start, and a 70-second timer reports a timeout if
 * that never comes. Lifecycle order matters: onCreate starts the watchdog, onActivityCreated runs
 * init (which may auto-start a boot launch), and onStart registers the receiver that init created.
 */
package com.mellelia.eng.alwayshome.client.main.home.fragment;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.net.TrafficStats;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.tornevo.service.AppxBroadcast;
import com.tornevo.service.AppxService;
import com.facebook.appevents.AppEventsLogger;
import com.gelitenight.waveview.library.WaveView;
import com.google.firebase.analytics.BaseAnalytics;
import com.mellelia.eng.alwayshome.R;
import com.mellelia.eng.alwayshome.base.application.AlwayshomeApplication;
import com.mellelia.eng.alwayshome.base.http.BaseHttpCallback;
import com.mellelia.eng.alwayshome.base.http.BaseHttpResponse;
import com.mellelia.eng.alwayshome.base.http.HttpExcutor;
import com.mellelia.eng.alwayshome.base.view.BaseFragment;
import com.mellelia.eng.alwayshome.client.constant.AppConstant;
import com.mellelia.eng.alwayshome.client.main.MainActivity;
import com.mellelia.eng.alwayshome.client.main.service.BootService;
import com.mellelia.eng.alwayshome.client.model.DayFreePlan;
import com.mellelia.eng.alwayshome.client.model.DeviceInfo;
import com.mellelia.eng.alwayshome.client.model.UserConfigurationInfo;
import com.mellelia.eng.alwayshome.client.model.user.UserDetail;
import com.mellelia.eng.alwayshome.client.user.UserManager;
import com.mellelia.eng.alwayshome.client.user.activity.LoginActivity;
import com.mellelia.eng.alwayshome.client.user.activity.RegisterActivity;
import com.mellelia.eng.alwayshome.client.user.service.UserHttpManager;
import com.mellelia.eng.alwayshome.client.utils.DialogUtil;
import com.mellelia.eng.alwayshome.client.utils.MelviniaUtils;
import com.mellelia.eng.alwayshome.client.utils.PageUtil;
import com.mellelia.eng.alwayshome.client.utils.PreferencesUtils;
import com.mellelia.eng.alwayshome.client.utils.ThreadUtil;
import com.mellelia.eng.alwayshome.client.utils.ToolUtils;
import com.mellelia.eng.alwayshome.client.view.AnimationHelper;
import com.mellelia.eng.alwayshome.client.view.CircularProgressView;
import com.mellelia.eng.alwayshome.client.view.ContinueCancelDialog;
import com.mellelia.eng.alwayshome.client.view.HintDialog;
import com.mellelia.eng.alwayshome.client.view.InAppMessageDialog;
import com.mellelia.eng.alwayshome.client.view.OKCancelDialog;

import io.branch.referral.Branch;

import java.math.BigDecimal;
import java.net.ConnectException;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import retrofit2.Call;
import retrofit2.Response;

/**
 * 状态转换流程（主入口）
 *  1.startVPN()、AppBootStart() => STARTUP_PREPARE => STARTUP_BEGIN
 *  2.STARTUP_BEGIN => APPX_TUN_START => STATUS_APPX_WORKING
 *  3.RESTART => STATUS_APPX_RESTART => APPX_TUN_START => STATUS_APPX_WORKING
 */
public class HomeFragment extends BaseFragment implements View.OnClickListener {

    /**
     * EXPIRED and GETPLAN form one title/message pair, and NOPLan and NEWPLAN form the other.
     * AppTimerTask and startVPN pass them to MainActivity.PlanDialog, so each title must stay with
     * its matching message.
     */
    private static final String EXPIRED = "Expired Plan";
    private static final String NEWPLAN = "There is no subscription plan. Please purchase a plan or try the free trial plan to continue.";
    private static final String NOPLan = "No Plan";
    private static final String GETPLAN = "Your subscription plan has expired. Please purchase a plan to continue.";

    private static final String TAG = "AlwayshomeHomeFragment";
    private AnimationHelper mAnimHelper = null;
    private TextView mCurrentPlanNameTv;
    private TextView mTimerTv;
    private TextView mTraffic;
    private TextView mAppTimerTv;
    /**
     * Holds the one-shot start timeout that startTimer schedules and stopTimer cancels. Only one
     * may be pending, since startTimer always cancels the previous one first.
     */
    private Timer tTimer = null;
    private TimerTask mTask = null;
    private TextView mTimerLimitTv;
    /**
     * Wall-clock milliseconds at which the connection counted as established. timerTask shows now
     * minus this value, and it is saved and restored across instance-state changes so the shown
     * time continues rather than restarting.
     */
    private long mStartTime;
    private String mTrafficText = null;
    /**
     * Created in init and registered in onStart, so init must run before onStart for registration
     * to get a non-null receiver. The fragment lifecycle (onActivityCreated before onStart)
     * provides that order.
     */
    private AppxBroadcastReceiver mAppxTunStartReceiver;
    /**
     * Set once in onStart so the receiver is not registered twice. onDestroy unregisters only when
     * it is true.
     */
    private boolean mReceiverHasRegister;
    /**
     * Counts watchdog ticks on which the service was missing after a start once completed. A
     * restart fires when it reaches a multiple of 180.
     */
    private static volatile long timeoutTimes;
    /**
     * Set by the receiver when the service reports a finished start (commands 5 or 6) and cleared
     * when the service ends while not working. Only while it is true does the watchdog's
     * missing-service countdown run.
     */
    private static volatile boolean isVpnStartComplete;
    /**
     * Marks that the missing-service counter has been started, so timeoutTimes is set to 1 only on
     * the first missing tick. It is cleared only by a new start-complete broadcast, not when the
     * service reappears.
     */
    private static volatile boolean isVpnTimeoutStart;
    /**
     * Static and volatile because the watchdog thread, UI callbacks and the receiver all read and
     * write it, and because it outlives a recreated fragment. It holds one of the STATUS_
     * constants below.
     */
    private static volatile int mStatus;
    /**
     * The watchdog loop keeps running only while this field still points to that same thread
     * object. Setting it to null in onDestroy makes the loop exit after its current sleep.
     */
    private volatile Thread mThread;
    /**
     * onViewStateRestored tests WORKING and RESTART as a numeric range (6 to 7), so those two
     * values must stay adjacent and in that order.
     */
    private static final int STATUS_APPX_CLOSE = 0;
    private static final int STATUS_STARTUP_PREPARE_FROM_BOOT = 3;
    private static final int STATUS_APPX_STARTUP_PREPARE = 4;
    private static final int STATUS_APPX_STARTUP_BEGIN = 5;
    private static final int STATUS_APPX_WORKING = 6;
    private static final int STATUS_APPX_RESTART = 7;
    /**
     * Set just before a user-clicked startVPN so the receiver logs the success analytics event and
     * sends the connect report exactly once for that click. The receiver clears it after use, so
     * boot starts and restarts never report.
     */
    private static boolean clickStart;
    /**
     * When true, init moves the timer text down, makes the traffic text clickable and runs a
     * separate app-uptime clock in mAppTimerTv. Otherwise that clock view is hidden.
     */
    private static boolean isDebug;
    /**
     * Static, so the debug uptime clock keeps counting from the first init even when the fragment
     * is recreated. It is set only while it is still 0.
     */
    private static long mAppStartTime;


    /**
     * Records which start-complete command arrived: true for command 6, false for command 5.
     */
    private boolean mIsHomeproxy = false;
    /**
     * The most recent payload the receiver parsed from the APPXLIB extra. It is replaced on every
     * matching broadcast.
     */
    private AppxBroadcast mBroadcast;
    /**
     * Inflated once in onCreateView and reused on later calls, so views found in init belong to
     * the same hierarchy across view recreations.
     */
    private View mView;
    /**
     * Used to find the plans radio button and switch the main screen to it from several dialogs.
     * Callers must set it before such a dialog can be confirmed.
     */
    private Activity mMainActivity = null;

    /**
     * Read only in init, so it must be set before init runs. Changing it later does not alter the
     * already-set visibility of mTimerLimitTv.
     */
    private boolean mTimeLimitVisible = true;

    public void setMainActivity(Activity mainActivity) {
        mMainActivity = mainActivity;
    }

    public void setTimeLimitVisible(boolean visible) {
        mTimeLimitVisible = visible;
    }

    /**
     * The last-used username read from preferences in init and onStart. It is sent with every HTTP
     * request here, while the service extras use UserManager's stored user.username instead.
     */
    private String username;

    /**
     * Shared by the timeout and the offline-notice paths. Its click handler dismisses the dialog
     * and clears the field.
     */
    private HintDialog mErrDialog;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs once a second until this fragment is destroyed. It reads the static mStatus and
        // flags that the UI thread also writes. A restart is triggered in two cases:
        // the service dies while the state is WORKING, or it is missing for a full 180 ticks after
        // a start once completed.
        mThread = new Thread() {
            // Starts at 0, so the first WORKING tick sends a heartbeat at once. The value then
            // resets to 0 and increments to 1, and the next heartbeat goes out when it climbs back
            // to 20, that is every 20 seconds while working.
            int threadTimes = 0;
            @Override
            public void run() {
                while (this == mThread) {
                    // A missing service while WORKING triggers a restart on the same tick. The
                    // status moves to RESTART first so the service-end broadcast handler does not
                    // revert the UI.
                    if ((STATUS_APPX_WORKING == mStatus)) {
                        if (!isAppxServiceRunning()) {
                            mStatus = STATUS_APPX_RESTART;
                            restartVPN();
                        }
                        if (0 == threadTimes % 20) {
                            threadTimes = 0;
                            getContext().sendBroadcast(new Intent("com.thundersurf.appAppX.Broadcast.UIHeartbeat"));
                        }
                        ++threadTimes;
                    } else if (STATUS_APPX_CLOSE == mStatus) {
                        if (isAppxServiceRunning()) {
                            getContext().sendBroadcast(new Intent("com.thundersurf.appAppX.Broadcast.close"));
                        }
                    }
                    if (isVpnStartComplete) {
                        if (!isAppxServiceRunning()) {
                            // timeoutTimes only advances on ticks where the service is missing and
                            // is not reset when the service returns, so the 180 missing ticks need
                            // not be consecutive. On the first missing tick it is set to 1 and
                            // checked (1 % 180 is not 0), and it reaches 180 on the 180th missing
                            // tick, which restarts and sets it back to 1.
                            if (!isVpnTimeoutStart) {
                                isVpnTimeoutStart = true;
                                timeoutTimes = 1;
                            }
                            if (0 == timeoutTimes % 180) {
                                timeoutTimes = 1;
                                mStatus = STATUS_APPX_RESTART;
                                restartVPN();
                            }
                            ++timeoutTimes;
                        }
                    }
                    try {
                        // One tick per second. An interrupt is only logged and the loop goes on,
                        // so only clearing mThread stops the thread.
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        mThread.start();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The layout is chosen by the app-flavor check in ToolUtils. Inflating only when mView is
        // null keeps the same view tree, and so the same field references, across onCreateView
        // calls.
        if (null == mView) {
            if(ToolUtils.isThunderSurf())
                mView = inflater.inflate(R.layout.fragment_home_ts, container, false);
            else
                mView = inflater.inflate(R.layout.fragment_home, container, false);
        }

        return mView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        init();
        // When the service is already running (for example after the fragment was recreated while
        // connected), the animation jumps straight to complete and the elapsed-time and traffic
        // baselines restart from now.
        if (isAppxServiceRunning()) {
            mAnimHelper.setCompleteInm();

            mStartTime = System.currentTimeMillis();
            traffic1 = getTraffic();
            saveTrafficInfo();

            // Removing first keeps a single timerTask chain alive. Each run reposts itself, so a
            // second post would add a second chain that is never removed as a pair.
            ThreadUtil.getUiHandler().removeCallbacks(timerTask);
            ThreadUtil.getUiHandler().postDelayed(timerTask, 1000);
        }
        // Asks the server for an in-app message on every activity creation; the dialog appears
        // only if a message comes back.
        inAppDialog();
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // Only a recreation with saved state restores anything. The saved start time and traffic
        // baselines let the timer and MB figure continue from where they were instead of
        // restarting at zero.
        if (null != savedInstanceState) {
            if (isAppxServiceRunning()) {
                if ((STATUS_APPX_WORKING <= mStatus) && (mStatus <= STATUS_APPX_RESTART)) {
                    mAnimHelper.setCompleteInm();
                    mStartTime = savedInstanceState.getLong("starttime");
                    traffic1 = savedInstanceState.getFloat("traffic");
                    traffic_r1 = savedInstanceState.getLong("traffic_r1");
                    traffic_w1 = savedInstanceState.getLong("traffic_w1");
                    long time = System.currentTimeMillis() - mStartTime;
                    String result = ToolUtils.formatMillis(time);
                    mTimerTv.setText(result);

                    setTrafficData();

                    ThreadUtil.getUiHandler().removeCallbacks(timerTask);
                    ThreadUtil.getUiHandler().postDelayed(timerTask, 1000);
                } else {
                    revert();
                }
            } else {
                revert();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones read in onViewStateRestored. The static traffic baselines
        // are saved too, so they survive a process restart along with the start time.
        outState.putLong("starttime", mStartTime);
        outState.putFloat("traffic", traffic1);
        outState.putLong("traffic_r1", traffic_r1);
        outState.putLong("traffic_w1", traffic_w1);
    }
    /**
     * Only hides the trial, register and login controls, when the stored username does not contain
     * the trial email (case-insensitive); it never shows them. Unlike init it reads
     * UserManager.getUserData().user with no null check, so it needs stored user data.
     */
    public void refreshThunderSurfBtnStyle() {
        if(mView != null){
            TextView trial_label = (TextView) mView.findViewById(R.id.trial_login);
            TextView register_btn = (TextView) mView.findViewById(R.id.register_btn);
            TextView login_btn = (TextView) mView.findViewById(R.id.login_btn);

            DeviceInfo di = DeviceInfo.getDeviceInfo(getContext());
            String trial_username = di.getTrialUserEmail().toLowerCase();
            String current_username = UserManager.getUserData().user.username.toLowerCase();

            if (current_username.contains(trial_username)) {
            } else {
                trial_label.setVisibility(View.GONE);
                register_btn.setVisibility(View.GONE);
                login_btn.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Wires the views and listeners, sets login-dependent visibility and finally calls
     * AppBootStart. It needs mView to be inflated and runs on each onActivityCreated, replacing
     * mAnimHelper each time.
     */
    private void init() {
        // The receiver that onStart registered stays the one that onDestroy unregisters.
        if (null == mAppxTunStartReceiver) {
            mAppxTunStartReceiver = new AppxBroadcastReceiver();
        }
        mAnimHelper = new AnimationHelper(mView);
        mAnimHelper.setOnCompleteListener(new AnimationHelper.OnCompleteListener() {
            // Fires when the connect animation finishes, which the receiver triggers on a
            // start-complete broadcast. It takes fresh elapsed-time and traffic baselines so the
            // counters start at zero for this connection.
            @Override
            public void onComplete() {
                mStartTime = System.currentTimeMillis();
                traffic1 = getTraffic();
                saveTrafficInfo();

                ThreadUtil.getUiHandler().removeCallbacks(timerTask);
                ThreadUtil.getUiHandler().postDelayed(timerTask, 1000);
            }
        });
        mTimerLimitTv = (TextView) mView.findViewById(R.id.time_limit);
        mTimerLimitTv.setVisibility(mTimeLimitVisible ? View.VISIBLE : View.GONE);

        // One flavor uses the circular progress view as the connect button and hides the
        // time-limit text. The other flavor uses a circular wave view.
        if(ToolUtils.isThunderSurf()) {
            CircularProgressView circle_view = (CircularProgressView) mView.findViewById(R.id.circular);

            circle_view.setOnClickListener(this);
            mTimerLimitTv.setVisibility(View.GONE);
            TextView trial_label = (TextView) mView.findViewById(R.id.trial_login);
            TextView status_trial = (TextView) mView.findViewById(R.id.status_trial);
            TextView register_btn = (TextView) mView.findViewById(R.id.register_btn);
            TextView login_btn = (TextView) mView.findViewById(R.id.login_btn);

            DeviceInfo di = DeviceInfo.getDeviceInfo(getContext());
            // With no stored user data the trial, register and login controls are all shown and
            // made clickable.
            if(UserManager.getUserData() == null || UserManager.getUserData().user == null) {
                trial_label.setVisibility(View.VISIBLE);
                status_trial.setVisibility(View.VISIBLE);
                register_btn.setVisibility(View.VISIBLE);
                login_btn.setVisibility(View.VISIBLE);
                register_btn.setOnClickListener(this);
                login_btn.setOnClickListener(this);
            }else{
                // An account counts as trial when its lowercased username contains the lowercased
                // trial email from DeviceInfo. A trial account sees the register/login controls;
                // any other account has them hidden.
                String trial_username = di.getTrialUserEmail().toLowerCase();
                String current_username = UserManager.getUserData().user.username.toLowerCase();

                if (current_username.contains(trial_username)) {
                    trial_label.setVisibility(View.VISIBLE);
                    status_trial.setVisibility(View.VISIBLE);
                    register_btn.setVisibility(View.VISIBLE);
                    login_btn.setVisibility(View.VISIBLE);
                    register_btn.setOnClickListener(this);
                    login_btn.setOnClickListener(this);
                } else {
                    trial_label.setVisibility(View.GONE);
                    register_btn.setVisibility(View.GONE);
                    login_btn.setVisibility(View.GONE);
                }
            }

            // Broadcasts a login-state change 70 s after init and then every 60 s. The receiver
            // handles it by refreshing both the main activity's and this fragment's login display.
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    AlwayshomeApplication.getInstance().sendBroadcast(new Intent("ahm_login_state_change"));
                }
            }, 70000, 60000);
        }else {
            WaveView waveView = mView.findViewById(R.id.wave);
            waveView.setOnClickListener(this);
            waveView.setShapeType(WaveView.ShapeType.CIRCLE);
            waveView.setShowWave(true);
        }
        // Puts the animation into its idle state before login status and boot start may change it.
        mAnimHelper.revert();
        mCurrentPlanNameTv = mView.findViewById(R.id.plan_name);
        mTimerTv = mView.findViewById(R.id.timer);
        mTraffic = mView.findViewById(R.id.traffic);
        mAppTimerTv = mView.findViewById(R.id.app_timer);
        if (isDebug) {
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) mTimerTv.getLayoutParams();
            lp.topMargin = 25;
            mTimerTv.setLayoutParams(lp);
            mTraffic.setOnClickListener(this);
            if (0 == mAppStartTime) {
                mAppStartTime = System.currentTimeMillis();
            }
            ThreadUtil.getUiHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    long time = System.currentTimeMillis() - mAppStartTime;
                    String result = ToolUtils.formatMillis(time);
                    mAppTimerTv.setText(result);
                    ThreadUtil.getUiHandler().postDelayed(this, 1000);
                }
            }, 1000);
        } else {
            mAppTimerTv.setVisibility(View.GONE);
        }
        // Runs before username is read on the next line. On a fresh instance, where onStart has
        // not yet set username, its device-count request is skipped because username is still
        // null.
        refreshLoginStatus();
        username = PreferencesUtils.getString(MainActivity.instance, R.string.last_user_name);
        if(ToolUtils.isThunderSurf())
            checkDayFreePlan();
        // Called last so that all views and the animation helper exist before a boot launch can
        // lead to onVPN and onActivityResult.
        AppBootStart();
    }

    /**
     * When the stored plan has expired, asks the server for today's free-time plan. If that plan
     * is unused it offers to apply it through useDayFree; if used, it points a trial account to
     * registration and any other account to the plans tab.
     */
    private void checkDayFreePlan(){
        if(UserManager.getUserData() == null || UserManager.getUserData().user == null)
            return;

        boolean plan_expired = false;
        String expire_time = UserManager.getUserData().expire_time;
        if(expire_time != null && !expire_time.isEmpty()) {
            try {
                // Turns the ISO-style expiry text into the "yyyy-MM-dd HH:mm:ss" form the parser
                // expects: a trailing Z or z is dropped and the 'T' becomes a space.
                String str = expire_time;
                if (str.charAt(str.length() - 1) == 'Z' || str.charAt(str.length() - 1) == 'z') {
                    str = expire_time.substring(0, expire_time.length() - 1);
                }
                str = str.replace('T', ' ');
                long timestamp = System.currentTimeMillis();

                SimpleDateFormat bartDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

                // Both instants are read as UTC. The current time is formatted and re-parsed so it
                // loses its milliseconds and matches the expiry's whole-second precision. A
                // difference of 0 or less counts as expired, so an expiry equal to now is already
                // expired. Any exception leaves plan_expired false, so no request is made.
                bartDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(bartDateFormat.parse(bartDateFormat.format(timestamp)));
                long curTimeMillis = calendar.getTimeInMillis();

                calendar.setTime(bartDateFormat.parse(str));
                long expireTimeMillis = calendar.getTimeInMillis();
                long time = expireTimeMillis - curTimeMillis;

                if (time <= 0) {
                    plan_expired = true;
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if(plan_expired){
            final DeviceInfo di = DeviceInfo.getDeviceInfo(getContext());
            HttpExcutor.getInstance().getUserSerivces()
                    .get_day_free_plan(username, di.getTrialUserEmail(), "ThunderSurf").enqueue(new BaseHttpCallback<BaseHttpResponse<DayFreePlan>>() {
                @Override
                public void onSuccess(Call<BaseHttpResponse<DayFreePlan>> call, Response<BaseHttpResponse<DayFreePlan>> response) {
                    if (response != null && response.body() != null) {
                        // Acts only on code 0 with data. Unused free time becomes an offer whose
                        // button reads "Start 1 Hour Now" for free_hours 1, or for example "Start
                        // 3 Hours Now" for 3.
                        if(response.body().code == 0 && response.body().data != null){
                            if(!response.body().data.used){
                                final String plan_id = response.body().data.plan_id;
                                String str = response.body().data.free_hours == 1 ? "Start 1 Hour Now" : "Start " + response.body().data.free_hours + " Hours Now";
                                final OKCancelDialog ocDialog = new OKCancelDialog(MainActivity.instance, str, "Later");
                                ocDialog.setTitle("Extra free minutes received!", true);
                                ocDialog.setContent("Your free trial expired but you just earned one hour FREE time to continue to enjoy the service. Purchase a subscription to enjoy unlimited time.");
                                ocDialog.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        // The button's text decides the choice. Any button whose
                                        // lowercased text is not "later" counts as accepting the
                                        // offer.
                                        if(!((Button)view).getText().toString().toLowerCase().equals("later")){
                                            useDayFree(plan_id);
                                        }
                                        ocDialog.dismiss();
                                    }
                                });
                                ocDialog.setCanceledOnTouchOutside(false);
                                ocDialog.show();
                            } else {
                                // The free time was already used today. Trial accounts, matched by
                                // contains as in init, get a Register button; other accounts get a
                                // Purchase button that selects the plans tab in mMainActivity.
                                String trial_username = di.getTrialUserEmail().toLowerCase();
                                String current_username = UserManager.getUserData().user.username.toLowerCase();
                                if (current_username.contains(trial_username)) {
                                    final OKCancelDialog ocDialog = new OKCancelDialog(MainActivity.instance, "Register Now", "Later");
                                    String s = "1 hour";
                                    if (response.body().data.free_hours != 1) {
                                        s = response.body().data.free_hours + " hours";
                                    }
                                    ocDialog.setTitle(s + " is used up", true);
                                    ocDialog.setContent("You have used up today’s Free " + s + ". You can wait for tomorrow to come back and earn another " + s + " free time or simply go head to purchase a subscription to enjoy unlimited time. ");
                                    ocDialog.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            if (!((Button) view).getText().toString().toLowerCase().equals("later")) {
                                                Intent intent = new Intent(getContext(), RegisterActivity.class);
                                                startActivityForResult(intent, REQUEST_REGISTER);
                                            }
                                            ocDialog.dismiss();
                                        }
                                    });
                                    ocDialog.show();
                                } else {
                                    final OKCancelDialog ocDialog = new OKCancelDialog(MainActivity.instance, "Purchase Now", "Later");
                                    String s = "1 hour";
                                    if (response.body().data.free_hours != 1) {
                                        s = response.body().data.free_hours + " hours";
                                    }
                                    ocDialog.setTitle(s + " is used up", true);
                                    ocDialog.setContent("You have used up today’s Free " + s + ". You can wait for tomorrow to come back and earn another " + s + " free time or simply go head to purchase a subscription to enjoy unlimited time.");
                                    ocDialog.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            if (!((Button) view).getText().toString().toLowerCase().equals("later")) {
                                                RadioButton radioButton = ((RadioButton) mMainActivity.findViewById(R.id.plans));
                                                radioButton.setChecked(true);
                                            }
                                            ocDialog.dismiss();
                                        }
                                    });
                                    ocDialog.show();
                                }
                            }
                        }
                    }
                }

                // A failed request is dropped with no retry and no message.
                @Override
                public void onFailure(Call<BaseHttpResponse<DayFreePlan>> call, Throwable t) {

                }
            });
        }
    }
    /**
     * Counts attempts across the fragment's life and is never reset. Calls made at counts 0, 1 and
     * 2 send a request, so at most three go out. After the third failure the count is 3, so
     * onFailure shows the unavailable dialog and the recursive call returns at once.
     */
    private int useDayFree_count = 0;
    private void useDayFree(final String plan_id){
        if(useDayFree_count > 2)
            return;

        DeviceInfo di = DeviceInfo.getDeviceInfo(getContext());
        HttpExcutor.getInstance().getUserSerivces()
                .use_day_free_plan(plan_id, username, di.getTrialUserEmail(), "ThunderSurf").enqueue(new BaseHttpCallback<BaseHttpResponse>() {
            @Override
            public void onSuccess(Call<BaseHttpResponse> call, Response<BaseHttpResponse> response) {
                if (response != null && response.body() != null) {
                    // On code 0 the account is fetched again so the added time is in UserManager
                    // before the display refresh. The confirmation dialog then starts the VPN
                    // through onVPN when dismissed.
                    if(response.body().code == 0){
                        DeviceInfo.getDeviceInfo(getContext());
                        BaseHttpCallback<BaseHttpResponse<UserDetail>> callback = new BaseHttpCallback<BaseHttpResponse<UserDetail>>() {
                            @Override
                            public void onSuccess(Call<BaseHttpResponse<UserDetail>> call, Response<BaseHttpResponse<UserDetail>> response) {
                                if (response != null && response.body() != null) {
                                    UserManager.setUserData(response.body().data);
                                    refreshLoginStatus();
                                    final OKCancelDialog ocDialog = new OKCancelDialog(MainActivity.instance, true);
                                    ocDialog.setTitle("Tips");
                                    ocDialog.setContent("Add free time complete! Enjoy!");
                                    ocDialog.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            ocDialog.dismiss();
                                            onVPN();
                                        }
                                    });
                                    ocDialog.setCanceledOnTouchOutside(false);
                                    ocDialog.show();
                                }
                            }
                        };
                        HttpExcutor.getInstance().getUserSerivces().getUserInfo(username, "Android", "", ToolUtils.isThunderSurf() ? "thundersurf" : "", AppConstant.device_id).enqueue(callback);
                    }
                }
            }

            @Override
            public void onFailure(Call<BaseHttpResponse> call, Throwable t) {
                // Each failure retries through useDayFree itself, which enforces the three-attempt
                // cap; the error dialog shows only once the cap is passed.
                Log.d(TAG, "useDayFree, count: " + useDayFree_count);
                if(useDayFree_count > 2){
                    final OKCancelDialog ocDialog = new OKCancelDialog(MainActivity.instance, true);
                    ocDialog.setTitle("Tips");
                    ocDialog.setContent("Network or Server is unavailable! Please try again later.");
                    ocDialog.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            ocDialog.dismiss();
                        }
                    });
                    ocDialog.show();
                }
                useDayFree(plan_id);
            }
        });

        useDayFree_count++;
    }
    /**
     * Fetches an in-app message for the current username and, when the returned text is non-empty,
     * shows it in a dialog with fixed title and content. response.body() is read without a null
     * check, so a response without a body throws inside the callback.
     */
    private void inAppDialog() {
        BaseHttpCallback<BaseHttpResponse<String>> callback = new BaseHttpCallback<BaseHttpResponse<String>>() {
            @Override
            public void onSuccess(Call<BaseHttpResponse<String>> call, Response<BaseHttpResponse<String>> response) {
                // No message (null or empty) shows no dialog.
                String str = response.body().data;
                if (str == null || str.isEmpty()) {
                    return;
                }

                final InAppMessageDialog dialog = new InAppMessageDialog(MainActivity.instance, str);
                dialog.setTitle("Halloween");
                dialog.setContent("Trick or treat");
                dialog.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
        };
        HttpExcutor.getInstance().getUserSerivces().getAppMessage(username).enqueue(callback);
    }

    /**
     * Sends the device's push token to the server, retrying on failure. As with the other report
     * counters, calls at counts 0, 1 and 2 send, so three attempts at most, and the count is never
     * reset here.
     */
    private int upload_fcm_key_event_count = 0;
    public void upload_fcm_key_event(){
        if(ToolUtils.isThunderSurf()) {
            if(upload_fcm_key_event_count > 2)
                return;

            DeviceInfo.getDeviceInfo(getContext());
            Call<BaseHttpResponse> call = HttpExcutor.getInstance().getUserSerivces()
                    .upload_fcm_key(username, "Android", "ThunderSurf", AppConstant.device_id, MainActivity.getFCMToken());
            if(call != null) {
                call.enqueue(new BaseHttpCallback<BaseHttpResponse>() {
                    @Override
                    public void onSuccess(Call<BaseHttpResponse> call, Response<BaseHttpResponse> response) {

                    }

                    @Override
                    public void onFailure(Call<BaseHttpResponse> call, Throwable t) {
                        Log.d(TAG, "upload_fcm_key_event, count: " + upload_fcm_key_event_count);
                        upload_fcm_key_event();
                    }
                });

                // Incremented only when a call object was created, so a null call does not use up
                // an attempt.
                upload_fcm_key_event_count++;
            }
        }
    }
    /**
     * Reset to 0 by the receiver before each reported start, so every successful start gets up to
     * three connect-report attempts.
     */
    private int start_vpn_event_count = 0;
    private void start_vpn_event(){
        if(ToolUtils.isThunderSurf()) {
            if(start_vpn_event_count > 2)
                return;

            UserDetail userDetail = UserManager.getUserData();
            // Updates the main screen's in-use device count with CurrentDeviceNum + 1, counting
            // this device as now connected before the server knows it. For example, 1 of 3 stored
            // becomes 2 of 3 shown.
            if(userDetail != null && userDetail.configuration != null && userDetail.configuration.data != null){
                MainActivity.instance.refreshInUseDevices(userDetail.configuration.data.CurrentDeviceNum + 1, userDetail.configuration.data.MaxDeviceNum);
            }
            DeviceInfo deviceInfo = DeviceInfo.getDeviceInfo(getContext());
            Call<BaseHttpResponse> call = HttpExcutor.getInstance().getUserSerivces()
                    .use_vpn_event("connect", "0", "0", ToolUtils.getProductName(), username, deviceInfo.DeviceIdentifier);
            if(call != null) {
                call.enqueue(new BaseHttpCallback<BaseHttpResponse>() {
                    @Override
                    public void onSuccess(Call<BaseHttpResponse> call, Response<BaseHttpResponse> response) {

                    }

                    @Override
                    public void onFailure(Call<BaseHttpResponse> call, Throwable t) {
                        Log.d(TAG, "start_vpn_event, count: " + start_vpn_event_count);
                        start_vpn_event();
                    }
                });

                start_vpn_event_count++;
            }
        }
    }

    /**
     * Reset to 0 by the stop click before each report, giving every user stop up to three
     * disconnect-report attempts.
     */
    private int stop_vpn_event_count = 0;
    private void stop_vpn_event(){
        if(ToolUtils.isThunderSurf()) {
            if(stop_vpn_event_count > 2)
                return;

            DeviceInfo deviceInfo = DeviceInfo.getDeviceInfo(getContext());
            Call<BaseHttpResponse> call = HttpExcutor.getInstance().getUserSerivces()
                    .use_vpn_event("disconnect", traffic_r+"", traffic_w+"", ToolUtils.getProductName(), username, deviceInfo.DeviceIdentifier);
            if(call != null) {
                call.enqueue(new BaseHttpCallback<BaseHttpResponse>() {
                    @Override
                    public void onSuccess(Call<BaseHttpResponse> call, Response<BaseHttpResponse> response) {

                    }

                    @Override
                    public void onFailure(Call<BaseHttpResponse> call, Throwable t) {
                        Log.d(TAG, "stop_vpn_event, count: " + stop_vpn_event_count);
                        stop_vpn_event();
                    }
                });

                stop_vpn_event_count++;
            }
        }
    }

    /**
     * Flavor decides the controls. On the circular button a COMPLETE animation means connected, so
     * a click stops; NO_ACTION means idle, so a click checks the plan and starts. Any other
     * animation state, such as mid-connect, ignores the click.
     */
    @Override
    public void onClick(View view) {
        if(ToolUtils.isThunderSurf()){
            switch (view.getId()){
                case R.id.register_btn: {
                    Intent intent = new Intent(getContext(), RegisterActivity.class);
                    startActivityForResult(intent, REQUEST_REGISTER);
                    break;
                }
                case R.id.login_btn: {
                    // The login button toggles: it opens the login screen when logged out and logs
                    // out when logged in. The trial-login button does the same but skips
                    // MelviniaUtils.Logout.
                    if(!UserManager.isLogin) {
                        PageUtil.gotoActivity(getContext(), LoginActivity.class, false);
                    }else{
                        MelviniaUtils.Logout();
                        UserHttpManager.getInstance().logout(MainActivity.instance);
                    }
                    break;
                }
                case R.id.trial_login: {
                    if(!UserManager.isLogin) {
                        PageUtil.gotoActivity(getContext(), LoginActivity.class, false);
                    }else{
                        UserHttpManager.getInstance().logout(MainActivity.instance);
                    }
                    break;
                }
                case R.id.circular:
                    if (mAnimHelper != null) {
                        if (mAnimHelper.getStatus() == AnimationHelper.COMPLETE) {
                            // Resetting the counter before stopping gives this disconnect report a
                            // fresh three attempts. The report is sent before stopVPN so it uses
                            // this connection's traffic values.
                            stop_vpn_event_count = 0;
                            stop_vpn_event();
                            stopVPN();
                            try {
                                AppEventsLogger logger = AppEventsLogger.newLogger(getContext());
                                logger.logEvent("stopVPNClick");

                                Branch branch = Branch.getInstance(AlwayshomeApplication.getInstance());
                                branch.userCompletedAction("stopVPNClick");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else if (mAnimHelper.getStatus() == AnimationHelper.NO_ACTION) {
                            // Repeats the UTC expiry test from checkDayFreePlan, but catches only
                            // ParseException and needs UserManager.getUserData() to be non-null. A
                            // parse failure leaves the plan treated as not expired, so the start
                            // goes ahead.
                            String str = UserManager.getUserData().expire_time;
                            boolean plan_expired = false;
                            if(str != null && !str.isEmpty()) {
                                try {
                                    String ct = str;
                                    if (ct.charAt(ct.length() - 1) == 'Z' || ct.charAt(ct.length() - 1) == 'z') {
                                        ct = str.substring(0, str.length() - 1);
                                    }
                                    ct = ct.replace('T', ' ');
                                    long timestamp = System.currentTimeMillis();

                                    SimpleDateFormat bartDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                    bartDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                                    Calendar calendar = Calendar.getInstance();
                                    calendar.setTime(bartDateFormat.parse(bartDateFormat.format(timestamp)));
                                    long curTimeMillis = calendar.getTimeInMillis();

                                    calendar.setTime(bartDateFormat.parse(ct));
                                    long expireTimeMillis = calendar.getTimeInMillis();
                                    long time = expireTimeMillis - curTimeMillis;

                                    if (time <= 0) {
                                        plan_expired = true;
                                    }

                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }
                            }
                            if(plan_expired){
                                try {
                                    AppEventsLogger logger = AppEventsLogger.newLogger(getContext());
                                    logger.logEvent("startVPNClickExpire");

                                    Branch branch = Branch.getInstance(AlwayshomeApplication.getInstance());
                                    branch.userCompletedAction("startVPNClickExpire");
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                // Here the trial match is exact equality on the stored username,
                                // while init and checkDayFreePlan use contains, so a username that
                                // only contains the trial email takes the plans-tab branch here.
                                DeviceInfo di = DeviceInfo.getDeviceInfo(getContext());
                                String trial_username = di.getTrialUserEmail().toLowerCase();
                                String current_username = username.toLowerCase();
                                if (current_username.equals(trial_username)) {
                                    final OKCancelDialog ocDialog = new OKCancelDialog(MainActivity.instance);
                                    ocDialog.setTitle("Tips");
                                    ocDialog.setContent("Please subscribe first.");
                                    ocDialog.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            // Only a button whose lowercased text is "ok" acts:
                                            // when logged in it logs the trial account out,
                                            // otherwise it opens the login screen.
                                            if (((Button) view).getText().toString().toLowerCase().equals("ok")) {
                                                if(!UserManager.isLogin) {
                                                    PageUtil.gotoActivity(getContext(), LoginActivity.class, false);
                                                }else{
                                                    UserHttpManager.getInstance().logout(MainActivity.instance);
                                                }
                                            }
                                            ocDialog.dismiss();
                                        }
                                    });
                                    ocDialog.show();
                                } else {
                                    final OKCancelDialog ocDialog = new OKCancelDialog(MainActivity.instance);
                                    ocDialog.setTitle("Tips");
                                    ocDialog.setContent("Plan Expired, Please subscribe first.");
                                    ocDialog.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            if (((Button) view).getText().toString().toLowerCase().equals("ok")) {
                                                RadioButton radioButton = ((RadioButton) mMainActivity.findViewById(R.id.plans));
                                                radioButton.setChecked(true);
                                            }
                                            ocDialog.dismiss();
                                        }
                                    });
                                    ocDialog.show();
                                }
                            }else {
                                try {
                                    AppEventsLogger logger = AppEventsLogger.newLogger(getContext());
                                    logger.logEvent("startVPNClickNotExpire");

                                    Branch branch = Branch.getInstance(AlwayshomeApplication.getInstance());
                                    branch.userCompletedAction("startVPNClickNotExpire");
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                // Set before startVPN so the receiver can attribute the later
                                // start-complete broadcast to this click.
                                clickStart = true;
                                startVPN();
                            }
                        }
                    }
                    break;
            }
        }else {
            // The wave flavor toggles start and stop with no expiry check, analytics or
            // connect/disconnect reports; startVPN's server-side plan check still applies.
            if(view.getId() == R.id.wave) {
                if (mAnimHelper != null) {
                    if (mAnimHelper.getStatus() == AnimationHelper.COMPLETE) {
                        stopVPN();
                    } else if (mAnimHelper.getStatus() == AnimationHelper.NO_ACTION) {
                        startVPN();
                    }
                }
            }
        }
    }

    @Override
    public void onStart() {
        // Registers only once per fragment instance. On Android 13 and later an export flag is
        // required, and RECEIVER_NOT_EXPORTED keeps broadcasts from other apps from reaching the
        // receiver.
        if (true != mReceiverHasRegister) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.thundersurf.appAppX.Broadcast");
            filter.addAction("appx_notify_service_end");
            filter.addAction("ahm_login_state_change");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                getContext().registerReceiver(mAppxTunStartReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                getContext().registerReceiver(mAppxTunStartReceiver, filter);
            }
            mReceiverHasRegister = true;
        }
        // Re-reads the username each time the fragment becomes visible, so a login done on another
        // screen is picked up before the refresh requests below.
        username = PreferencesUtils.getString(MainActivity.instance, R.string.last_user_name);
        String version_name = null;
        try {
            version_name = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Stored even when null after a failed lookup; startVPN's log line reads this value back.
        PreferencesUtils.putString(getContext(), R.string.version_name, version_name);
        UserHttpManager.getUserInfo(username, "Android", "");
        UserHttpManager.getHostList();
        super.onStart();
    }

    /**
     * On a boot launch (the isFromBoot extra), enters boot-prepare once, stops BootService and
     * runs AppTimerTask after one second. The status check keeps a second init with the same
     * activity intent from scheduling it again.
     */
    void AppBootStart() {
        if (true == MainActivity.instance.getIntent().getBooleanExtra("isFromBoot", false)) {
            if (STATUS_STARTUP_PREPARE_FROM_BOOT != mStatus) {
                mStatus = STATUS_STARTUP_PREPARE_FROM_BOOT;
                getContext().stopService(new Intent(getContext(), BootService.class));
                ThreadUtil.getUiHandler().postDelayed(AppTimerTask, 1 * 1000);
            }
        }
    }

    /**
     * Always broadcasts close. If the service process is still alive, the status becomes CLOSE so
     * the watchdog repeats close every second; when the service then reports its end, the receiver
     * sees CLOSE and reverts the UI. If the process is already gone, the UI reverts at once.
     */
    public void stopVPN() {
        getContext().sendBroadcast(new Intent("com.thundersurf.appAppX.Broadcast.close"));
        UserHttpManager.log_receiver(username, "Service is closed by user " + mStatus);
        if (isAppxServiceRunning()) {
            mStatus = STATUS_APPX_CLOSE;
        } else {
            revert();
        }
        BaseAnalytics.click("StopService");
    }

    /**
     * Reposts itself every second on the UI handler, refreshing elapsed time and traffic. Only
     * revert and the removeCallbacks calls before each new post stop the chain.
     */
    Runnable timerTask = new Runnable() {
        @Override
        public void run() {
            long time = System.currentTimeMillis() - mStartTime;
            String result = ToolUtils.formatMillis(time);
            mTimerTv.setText(result);

            setTrafficData();

            ThreadUtil.getUiHandler().postDelayed(this, 1000);
        }
    };
    /**
     * Receives the start-timeout message from startTimer's background thread and handles it on the
     * looper of the thread that built the fragment. It acts only if the status is still
     * STARTUP_BEGIN, meaning no start-complete broadcast arrived within 70 s: it closes the
     * service, reverts if the process is gone and shows the timeout dialog.
     */
    final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (STATUS_APPX_STARTUP_BEGIN == mStatus) {
                stopTimer();
                getContext().sendBroadcast(new Intent("com.thundersurf.appAppX.Broadcast.close"));
                if (!isAppxServiceRunning()) {
                    revert();
                }

                if (MainActivity.instance == null) return;
                mErrDialog = new HintDialog(MainActivity.instance);
                mErrDialog.setTitle("Error");
                // getResources needs an attached fragment. When detached, the dialog still
                // appears, but without the timeout text.
                if (isAdded()) {
                    mErrDialog.setContent(getResources().getString(R.string.timeout_msg));
                }
                mErrDialog.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mErrDialog != null && mErrDialog.isShowing()) {
                            mErrDialog.dismiss();
                            mErrDialog = null;
                        }
                    }
                });
                mErrDialog.show();

            }
        }
    };

    /**
     * Auto-starts the VPN after a boot launch, but only while the status stays boot-prepare, so a
     * user start or stop in the meantime cancels it. my holds the runnable itself, because this
     * inside the callback would refer to the callback rather than to the runnable to reschedule.
     */
    Runnable AppTimerTask = new Runnable() {
        Runnable my = this;
        BaseHttpCallback<BaseHttpResponse<UserDetail>> baseHttpCallback = new BaseHttpCallback<BaseHttpResponse<UserDetail>>() {
            @Override
            public void onSuccess(Call<BaseHttpResponse<UserDetail>> call, Response<BaseHttpResponse<UserDetail>> response) {
                // Removing the pending copy first keeps at most one scheduled run. A late response
                // is ignored once the status has left boot-prepare.
                ThreadUtil.getUiHandler().removeCallbacks(my);
                if(STATUS_STARTUP_PREPARE_FROM_BOOT != mStatus) return;

                UserManager.setUserData(response.body().data);
                String planStatus = UserManager.getUserData().plan_status;
                // A Normal plan already in use elsewhere (service_in_use "true") waits 10 s and
                // asks again, otherwise it starts. Expired and NoPlan show the matching plan
                // dialog. Any other status does nothing and ends the boot attempt.
                switch (planStatus) {
                    case "Normal":
                        if(UserManager.getUserData().service_in_use.equals("true")){
                            ThreadUtil.getUiHandler().postDelayed(my, 10000);
                        }else {
                            onVPN();
                        }
                        break;
                    case "Expired":
                        MainActivity.instance.PlanDialog(EXPIRED, GETPLAN);
                        break;
                    case "NoPlan":
                        MainActivity.instance.PlanDialog(NOPLan, NEWPLAN);
                        break;
                }
            }

            @Override
            public void onFail(Call<BaseHttpResponse<UserDetail>> call, @Nullable Response<BaseHttpResponse<UserDetail>> response) {
                super.onFail(call, response);
                // Failures retry every 10 s, but only while still in boot-prepare and logged in. A
                // logged-out user ends the boot attempt.
                if(STATUS_STARTUP_PREPARE_FROM_BOOT == mStatus && UserManager.isLogin) {
                    ThreadUtil.getUiHandler().removeCallbacks(my);
                    ThreadUtil.getUiHandler().postDelayed(my, 10000);
                }
            }
        };
        @Override
        public void run() {
            if(STATUS_STARTUP_PREPARE_FROM_BOOT == mStatus)
                HttpExcutor.getInstance().getUserSerivces().getUserInfo(username, "Android", "", ToolUtils.isThunderSurf() ? "thundersurf" : "", AppConstant.device_id).enqueue(baseHttpCallback);
        }
    };

    /**
     * Refuses to start without a login. Otherwise it fetches the account with a loading dialog
     * attached to the callback and decides in onSuccess whether to reach onVPN. The status becomes
     * STARTUP_PREPARE right after the asynchronous request is queued, before any answer, which
     * also stops a pending boot auto-start.
     */
    public void startVPN() {
        if (!UserManager.isLogin) {
            Toast.makeText(getContext(), "login please", Toast.LENGTH_SHORT).show();
            mStatus = STATUS_APPX_CLOSE;
            return;
        }
        UserHttpManager.log_receiver(username, "Try start VPN in :" + PreferencesUtils.getString(getContext(), R.string.version_name)  + "_1 " + mStatus);

        final DeviceInfo di = DeviceInfo.getDeviceInfo(getContext());
        BaseHttpCallback<BaseHttpResponse<UserDetail>> baseHttpCallback = new BaseHttpCallback<BaseHttpResponse<UserDetail>>() {
            @Override
            public void onSuccess(Call<BaseHttpResponse<UserDetail>> call, Response<BaseHttpResponse<UserDetail>> response) {
                if (response != null && response.body() != null) {
                    UserManager.setUserData(response.body().data);
                    String planStatus = UserManager.getUserData().plan_status;
                    // A NoPlan account is told its plan expired and can jump to the plans tab. No
                    // start happens.
                    if ("NoPlan".equals(planStatus)) {
                        final OKCancelDialog ocDialog = new OKCancelDialog(MainActivity.instance);
                        ocDialog.setTitle("Tips");
                        ocDialog.setContent("Plan Expired, Please subscribe first.");
                        ocDialog.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (((Button) view).getText().toString().toLowerCase().equals("ok")) {
                                    RadioButton radioButton = ((RadioButton) mMainActivity.findViewById(R.id.plans));
                                    radioButton.setChecked(true);
                                }
                                ocDialog.dismiss();
                            }
                        });
                        ocDialog.show();
                    } else if ("Normal".equals(planStatus)) {
                        final BaseHttpResponse<UserConfigurationInfo> dinfo = response.body().data.configuration;
                        // When the configuration reports the home proxy offline, only a notice is
                        // shown and the VPN does not start.
                        if (dinfo != null && dinfo.code == 0 && dinfo.data.isHomeproxyOffline() && null != MainActivity.instance) {
                            mErrDialog = new HintDialog(MainActivity.instance);
                            mErrDialog.setTitle("Tips");
                            if (isAdded()) {
                                mErrDialog.setContent(getResources().getString(R.string.offline_tips));
                            }
                            mErrDialog.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (mErrDialog != null && mErrDialog.isShowing()) {
                                        mErrDialog.dismiss();
                                        mErrDialog = null;
                                    }
                                }
                            });
                            mErrDialog.show();
                        } else if (dinfo != null && dinfo.code == 0) {
                            // A multi-device plan starts while fewer devices are online than
                            // allowed, for example 2 of 3. At 3 of 3 it shows the limit dialog
                            // instead. A single-device plan asks before taking over when the
                            // server marks the service in use by a device whose identifier differs
                            // from this one.
                            if (dinfo.data.MaxDeviceNum > 1) {
                                if (dinfo.data.CurrentDeviceNum < dinfo.data.MaxDeviceNum) {
                                    onVPN();
                                } else {
                                    final OKCancelDialog ocDialog = new OKCancelDialog(MainActivity.instance, true);
                                    ocDialog.setTitle("Tips");
                                    String s = "The number of online devices is greater than the upper limit.(The number of online devices: " + dinfo.data.CurrentDeviceNum +", upper limit: " + dinfo.data.MaxDeviceNum + ".";
                                    ocDialog.setContent(s);
                                    ocDialog.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            ocDialog.dismiss();
                                        }
                                    });
                                    ocDialog.show();
                                }
                            }else if(UserManager.getUserData().service_in_use.equals("true") && !dinfo.data.DeviceIdentifier.equals(di.DeviceIdentifier)){
                                mCcDialog = new ContinueCancelDialog(MainActivity.instance);
                                mCcDialog.setTitle("Tips");
                                if((dinfo.data.DeviceName != null && dinfo.data.DeviceName.length() != 0) || (dinfo.data.DeviceModel != null && dinfo.data.DeviceModel.length() != 0))
                                    mCcDialog.setContent("Another device(" + dinfo.data.DeviceModel + " " + dinfo.data.DeviceName  + ") is connected using this account. 'Continue' will disconnect the online device.");
                                else
                                    mCcDialog.setContent("Another device is connected using this account. 'Continue' will disconnect the online device.");
                                mCcDialog.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Only the Continue button starts the VPN, which
                                        // disconnects the other device; any other button just
                                        // closes the dialog.
                                        if(((Button)v).getText().toString().toLowerCase().equals("continue")) {
                                            onVPN();
                                        }
                                        if (mCcDialog != null && mCcDialog.isShowing()) {
                                            mCcDialog.dismiss();
                                            mCcDialog = null;
                                        }
                                    }
                                });
                                mCcDialog.show();
                            }else{
                                onVPN();
                            }
                        } else {
                            // With no configuration, or a non-zero configuration code, the start
                            // goes ahead without any device checks.
                            onVPN();
                        }
                    } else if ("Expired".equals(planStatus)) {
                        MainActivity.instance.PlanDialog(EXPIRED, GETPLAN);
                    }
                }
            }
        };

        Dialog dialog = DialogUtil.getLoadingDialog(MainActivity.instance);
        dialog.show();
        baseHttpCallback.setLoadingDialog(dialog);
        HttpExcutor.getInstance().getUserSerivces()
                .getUserInfo(username, "Android", "", ToolUtils.isThunderSurf() ? "thundersurf" : "", AppConstant.device_id).enqueue(baseHttpCallback);
        mStatus = STATUS_APPX_STARTUP_PREPARE;
        BaseAnalytics.click("StartService");
    }
    ContinueCancelDialog mCcDialog;
    /**
     * Kept distinct from the VPN-consent request code 0, so onActivityResult can tell a return
     * from the register screen apart from a consent result.
     */
    private static final int REQUEST_REGISTER = 1;

    /**
     * VpnService.prepare returns null when consent was already given; the start then runs straight
     * through onActivityResult with RESULT_OK, sharing one start path. Otherwise the consent
     * screen's result arrives there later with request code 0.
     */
    public void onVPN(){
        Log.d(TAG, "onVPN " + mStatus);
        Intent intent = VpnService.prepare(getContext());
        if (null != intent) {
            startActivityForResult(intent, 0);
        } else {
            onActivityResult(0, Activity.RESULT_OK, null);
        }
    }

    /**
     * Called from the watchdog thread. It restarts the service directly, without the animation,
     * the timeout timer or a status change. If consent is needed it starts the consent activity,
     * and a granted result then runs the full start in onActivityResult.
     */
    public void restartVPN() {
        Log.d(TAG, "restartVPN " + mStatus);
        Intent intent = VpnService.prepare(getContext());
        if (null != intent) {
            startActivityForResult(intent, 0);
        } else {
            Intent i = new Intent(getContext(), AppxService.class);
            i.putExtra(".USERNAME", UserManager.getUserData().user.username);
            i.putExtra(".MAINTAIN", UserManager.getUserData().maintain);
            i.putExtra(".CLOUD", UserManager.getUserData().cloud);
            i.putExtra(".UPGRADE", UserManager.getUserData().upgrade);
            i.putExtra(".NTSF", UserManager.getUserData().ntsf);
            i.putExtra(".CLOUDUSEHTTPS", UserManager.getUserData().cloud_use_https);
            // For this flavor the service gets the username with the "$thundersurf" suffix, added
            // only when it is not already there, so it is never doubled.
            if (ToolUtils.isThunderSurf() && !username.endsWith("$thundersurf")) {
                i.putExtra(".USERNAME", username + "$thundersurf");
            }
            try {
                if (ToolUtils.isAndroid_O()) {
                    getContext().startForegroundService(i);
                } else {
                    getContext().startService(i);
                }
            } catch (IllegalStateException e) {
                // When the platform refuses the start, the status goes back to WORKING, so on the
                // next tick the watchdog finds the service missing and tries again, once per
                // second until a start succeeds.
                mStatus = STATUS_APPX_WORKING;
                e.printStackTrace();
            }
        }
    }
    @Override
    public void onDestroy() {
        // Ends the watchdog loop after its current sleep and unregisters the receiver if onStart
        // registered it. The static status is left as it is for the next instance.
        mThread = null;
        if (true == mReceiverHasRegister) {
            getContext().unregisterReceiver(mAppxTunStartReceiver);
        }
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the VPN consent (request code 0) starts the service; the register screen's result doesn't.
        if (REQUEST_REGISTER == requestCode) {
            return;
        }
        // Reads stored user data before checking the result code, so a stored user must exist even
        // for a declined consent. A declined consent starts nothing and leaves the status as it
        // was.
        String username   = UserManager.getUserData().user.username;
        String cloud      = UserManager.getUserData().cloud;
        String maintain   = UserManager.getUserData().maintain;
        String upgrade    = UserManager.getUserData().upgrade;
        String ntsf       = UserManager.getUserData().ntsf;
        String cloudhttps = UserManager.getUserData().cloud_use_https;
        if (Activity.RESULT_OK == resultCode) {
            // STARTUP_BEGIN is the state the 70 s timeout checks. The animation runs until the
            // receiver's start-complete broadcast calls complete, which also cancels the timer
            // started below.
            mStatus = STATUS_APPX_STARTUP_BEGIN;
            mAnimHelper.start();
            Intent intent = new Intent(getContext(), AppxService.class);
            intent.putExtra(".USERNAME", username);
            intent.putExtra(".MAINTAIN", maintain);
            intent.putExtra(".CLOUD", cloud);
            intent.putExtra(".UPGRADE", upgrade);
            intent.putExtra(".NTSF", ntsf);
            intent.putExtra(".CLOUDUSEHTTPS", cloudhttps);
            if (ToolUtils.isThunderSurf() && !username.endsWith("$thundersurf")) {
                intent.putExtra(".USERNAME", username + "$thundersurf");
            }
            if (ToolUtils.isAndroid_O()) {
                getContext().startForegroundService(intent);
            } else {
                getContext().startService(intent);
            }
            startTimer();
        }
    }

    /**
     * Logged in: requests the device count, shows the plan balance and dates, and stops a live
     * connection whose plan has expired. Logged out: clears the timer, traffic and plan texts,
     * sets CLOSE and broadcasts close.
     */
    public void refreshLoginStatus() {
        if (UserManager.isLogin) {
            UserDetail details = UserManager.getUserData();
            String startDate = "";
            mCurrentPlanNameTv.setVisibility(View.VISIBLE);
            if(username != null){
                BaseHttpCallback<BaseHttpResponse<UserDetail>> callback = new BaseHttpCallback<BaseHttpResponse<UserDetail>>() {
                    @Override
                    public void onSuccess(Call<BaseHttpResponse<UserDetail>> call, Response<BaseHttpResponse<UserDetail>> response) {
                        BaseHttpResponse<UserConfigurationInfo> dinfo = response.body().data.configuration;
                        if (dinfo != null && dinfo.code == 0 && null != MainActivity.instance) {
                            // While connected, this device is added to the server's count, so 1
                            // online of 3 shows as 2; otherwise the server's count is shown as
                            // returned.
                            if(mAnimHelper.getStatus() == AnimationHelper.COMPLETE){
                                MainActivity.instance.refreshInUseDevices(dinfo.data.CurrentDeviceNum + 1, dinfo.data.MaxDeviceNum);
                            }else {
                                MainActivity.instance.refreshInUseDevices(dinfo.data.CurrentDeviceNum, dinfo.data.MaxDeviceNum);
                            }
                        }
                    }
                };
                HttpExcutor.getInstance().getUserSerivces().getUserInfo(username, "Android", "", ToolUtils.isThunderSurf() ? "thundersurf" : "", AppConstant.device_id).enqueue(callback);
            }

            if(details.plan == null){
                mCurrentPlanNameTv.setText("Plan Expired, Please subscribe first.");
            }else {

                // expire_time must contain a 'T'; the text before it is the date part that
                // daysBalance takes.
                startDate = details.expire_time.substring(0, details.expire_time.indexOf("T"));
                String items;
                // One flavor shows the remaining time as days, hours or minutes; the other shows
                // whole days left.
                if(ToolUtils.isThunderSurf())
                    items = "<font><big><big>" + hoursBalance(details.expire_time) + "  To Go</big></big></font>";
                else
                    items = "Plan balance: <font><big><big>" + daysBalance(startDate) + " days</big></big></font>";
                mCurrentPlanNameTv.setText(Html.fromHtml(items));
                boolean plan_expired = false;
                String ct = details.expire_time;
                try {
                    if(!ct.isEmpty()) {
                        if (ct.charAt(ct.length() - 1) == 'Z' || ct.charAt(ct.length() - 1) == 'z') {
                            ct = ct.substring(0, ct.length() - 1);
                        }
                        ct = ct.replace('T', ' ');
                        long timestamp = System.currentTimeMillis();

                        SimpleDateFormat bartDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        bartDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTime(bartDateFormat.parse(bartDateFormat.format(timestamp)));
                        long curTimeMillis = calendar.getTimeInMillis();

                        calendar.setTime(bartDateFormat.parse(ct));
                        long expireTimeMillis = calendar.getTimeInMillis();
                        long time = expireTimeMillis - curTimeMillis;

                        if (time <= 0) {
                            plan_expired = true;
                        }
                    }

                } catch (ParseException e) {
                    e.printStackTrace();
                }

                // An expired plan on a live connection, when the animation is complete, is stopped
                // right away.
                if (plan_expired) {
                    if(mAnimHelper.getStatus() == AnimationHelper.COMPLETE) {
                        stopVPN();
                    }
                }

                // Display only: each 'T' and 'Z' becomes a space, so the text is not parsed again.
                String startTime = details.start_time.replace("T", " ").replace("Z", " ");
                String endTime = details.expire_time.replace("T", " ").replace("Z", " ");
                mTimerLimitTv.setText("Start: " + startTime + "\nEnd:  " + endTime);
            }
        } else {
            mTimerTv.setText("00:00:00");
            mTraffic.setText("0.00 MB");
            mCurrentPlanNameTv.setVisibility(View.GONE);
            mCurrentPlanNameTv.setText("");
            mTimerLimitTv.setText("");
            mStatus = STATUS_APPX_CLOSE;
            getContext().sendBroadcast(new Intent("com.thundersurf.appAppX.Broadcast.close"));
        }
    }

    /**
     * Compares dates only, in the device's default time zone, with both today and the expiry at
     * midnight. Whole days are counted by integer division by 86,400,000, so an expiry 10 days
     * ahead gives 10. A past date or a parse failure gives 0.
     */
    public static int daysBalance(final String str) {
        long time = 0l;
        try {
            long timestamp = System.currentTimeMillis();
            SimpleDateFormat bartDateFormat = new SimpleDateFormat("yyyy-MM-dd");
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(bartDateFormat.parse(bartDateFormat.format(timestamp)));
            long curTimeMillis = calendar.getTimeInMillis();

            calendar.setTime(bartDateFormat.parse(str));
            long expireTimeMillis = calendar.getTimeInMillis();
            time = (expireTimeMillis - curTimeMillis) / (24 * 3600000);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return Integer.parseInt(String.valueOf(time > 0 ? time : 0));
    }

    /**
     * Rounds the UTC time left half up in three units and picks the largest that exceeds 2. For
     * example, 61 hours left gives 2.54 days, which rounds to 3, so "3 Days". 35 hours gives 1 day
     * and 35 hours, so "35 Hours". 2 h 20 min gives 2 hours and 140 minutes, so "140 Minutes".
     * Empty input, a past expiry or a parse failure gives "0 Minutes".
     */
    public static String hoursBalance(final String expire_time) {
        if(expire_time.length() == 0)
            return "0 Minutes";

        long time = 0l;
        long time_minute = 0l;
        long time_hours = 0l;
        try {
            String ct = expire_time;
            if(ct.charAt(ct.length() - 1) == 'Z' || ct.charAt(ct.length() - 1) == 'z') {
                ct = expire_time.substring(0, expire_time.length() - 1);
            }
            ct = ct.replace('T', ' ');
            long timestamp = System.currentTimeMillis();
            SimpleDateFormat bartDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            bartDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(bartDateFormat.parse(bartDateFormat.format(timestamp)));
            long curTimeMillis = calendar.getTimeInMillis();

            calendar.setTime(bartDateFormat.parse(ct));
            long expireTimeMillis = calendar.getTimeInMillis();
            time = (expireTimeMillis - curTimeMillis);
            int minute = new BigDecimal((double)time / (60 * 1000)).setScale(0, BigDecimal.ROUND_HALF_UP).intValue();
            int hour = new BigDecimal((double)time / (60 * 60 * 1000)).setScale(0, BigDecimal.ROUND_HALF_UP).intValue();
            time_minute = minute > 0 ? minute : 0;
            time_hours = hour > 0 ? hour : 0;
            time = new BigDecimal((double)time / (24 * 3600000)).setScale(0, BigDecimal.ROUND_HALF_UP).intValue();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        time = time > 0 ? time : 0;

        if(time > 2) {
            return String.format("%d Days", time);
        }else if(time_hours > 2){
            return String.format("%d Hours", time_hours);
        }else{
            return String.format("%d Minutes", time_minute);
        }
    }
    /**
     * Scaled total traffic at the start of the connection. setTrafficData subtracts it to show
     * only this connection's megabytes.
     */
    private float traffic1;
    /**
     * Totals this app's received and sent bytes, each divided by 2.6. saveTrafficInfo and
     * setTrafficData use the same divisor, so baselines and later readings share one scale.
     */
    public float getTraffic() {
        int uid = android.os.Process.myUid();
        return (float) ((float) TrafficStats.getUidRxBytes(uid) / 2.6) + (float) ((float) TrafficStats.getUidTxBytes(uid) / 2.6);
    }

    /**
     * traffic_r and traffic_w are the scaled received and sent counts since the baseline; the
     * disconnect report sends them. traffic_r1 and traffic_w1 are that baseline. All four are
     * static, so they survive fragment recreation.
     */
    private static long traffic_r = 0;
    private static long traffic_w = 0;
    private static long traffic_r1 = 0;
    private static long traffic_w1 = 0;
    /**
     * Records the per-direction baseline at connection start, using the same uid counters and
     * divisor that setTrafficData later subtracts from.
     */
    public void saveTrafficInfo(){
        int uid = android.os.Process.myUid();

        long r1 = TrafficStats.getUidRxBytes(uid);
        long w1 = TrafficStats.getUidTxBytes(uid);

        traffic_r1 = (long) (r1 / 2.6);
        traffic_w1 = (long) (w1 / 2.6);
    }
    /**
     * Shows the scaled total minus traffic1 in megabytes with two decimals. For example, a scaled
     * rise of 2,621,440 bytes divided by 1,048,576 shows "2.50 MB". It also refreshes traffic_r
     * and traffic_w for the disconnect report.
     */
    public void setTrafficData(){
        DecimalFormat decimalFormat = new DecimalFormat("#0.00");
        int uid = android.os.Process.myUid();

        float r1 = TrafficStats.getUidRxBytes(uid);
        float w1 = TrafficStats.getUidTxBytes(uid);

        float traffic = (float) (r1 / 2.6) + (float) (w1 / 2.6) - traffic1;

        traffic_r = (long) (float) (r1 / 2.6) - traffic_r1;
        traffic_w = (long) (float) (w1 / 2.6) - traffic_w1;

        mTrafficText = decimalFormat.format(traffic / (float) (1024 * 1024));
        mTraffic.setText(mTrafficText + " MB");
    }

    /**
     * Sends one log entry for a user as soon as it is built, retrying failures one second apart.
     * Each run increments count, and a failure reposts only while count is below 3, so at most
     * three requests go out. A success stores the response data under the log_info preference.
     */
    public class LogReport {
        private String username;
        private String log_entry;
        private int count = 0;
        private int maxCount;
        private int delay;
        public LogReport(String user, String logEntry) {
            username = user;
            log_entry = logEntry;
            delay = 1000;  //milliseconds
            maxCount = 3;
            ThreadUtil.getUiHandler().postDelayed(task, 0);
        }
        private Runnable task = new Runnable() {
            Runnable my = this;
            BaseHttpCallback<BaseHttpResponse<String>> http = new BaseHttpCallback<BaseHttpResponse<String>>() {
                @Override
                public void onSuccess(Call<BaseHttpResponse<String>> call, Response<BaseHttpResponse<String>> response) {
                    ThreadUtil.getUiHandler().removeCallbacks(my);
                    PreferencesUtils.putString(getContext(), R.string.log_info, response.body().data);
                }
                @Override
                public void onFailure(Call<BaseHttpResponse<String>> call, Throwable t) {
                    super.onFail(call, null);
                    t.printStackTrace();

                    ThreadUtil.getUiHandler().removeCallbacks(my);
                    if(count < maxCount) {
                        ThreadUtil.getUiHandler().postDelayed(my, delay);
                    } else if(t instanceof ConnectException) {
                    }
                }
            };
            @Override
            public void run() {
                // When the stored log_info preference equals "False", nothing is sent, so the
                // server's answer can turn later reports off.
                if(PreferencesUtils.getString(getContext(), R.string.log_info).equals("False")) return;
                HttpExcutor.getInstance().getUserSerivces().log_receiver(username, log_entry).enqueue(http);
                ++count;
            }
        };
    }

    /**
     * Handles three actions: service payloads on the broadcast action, the service-end notice, and
     * login-state changes. Any exception is caught and only printed, so one bad broadcast does not
     * crash the screen.
     */
    private class AppxBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String action = intent.getAction();
                if (action.equals("com.thundersurf.appAppX.Broadcast")) {
                    String APPXLIB = intent.getStringExtra("APPXLIB");

                    mBroadcast = new AppxBroadcast(APPXLIB);
                    if (true == mBroadcast.valid) {
                        if (0 == mBroadcast.type) {
                            // For type 0 payloads, commands 0, 1 and 4 are ignored, 8 sets CLOSE,
                            // 9 forwards the info text to the log, and 5 or 6 mean the start
                            // finished. Type 1 payloads change nothing.
                            if ((mBroadcast.cmd != 0)
                                    && (mBroadcast.cmd != 1)
                                    && (mBroadcast.cmd != 4)

                                    && (mBroadcast.cmd != 5)
                                    && (mBroadcast.cmd != 6)) {
                                if (8 == mBroadcast.cmd) {
                                    mStatus = STATUS_APPX_CLOSE;

                                } else if (9 == mBroadcast.cmd) {
                                    UserHttpManager.log_receiver(username, mBroadcast.info);
                                }
                            } else if ((5 == mBroadcast.cmd)
                                    || (6 == mBroadcast.cmd)) {
                                // Marks the start complete and restarts the watchdog's
                                // missing-service countdown. It also switches to WORKING,
                                // completes the animation unless its status is already 2, and
                                // cancels the 70 s timeout so mHandler never reports one.
                                isVpnStartComplete = true;
                                isVpnTimeoutStart = false;
                                mStatus = STATUS_APPX_WORKING;
                                if (2 != mAnimHelper.getStatus()) {
                                    mAnimHelper.complete();
                                }
                                stopTimer();

                                if(clickStart) {
                                    try {
                                        AppEventsLogger logger = AppEventsLogger.newLogger(getContext());
                                        logger.logEvent("startVPNSuccess");

                                        Branch branch = Branch.getInstance(AlwayshomeApplication.getInstance());
                                        branch.userCompletedAction("startVPNSuccess");
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    start_vpn_event_count = 0;
                                    start_vpn_event();
                                    clickStart = false;
                                }

                                // Command 6 marks a home-proxy connection and command 5 marks one
                                // without it.
                                if (6 == mBroadcast.cmd) {
                                    mIsHomeproxy = true;
                                } else {
                                    mIsHomeproxy = false;
                                }
                                UserHttpManager.log_receiver(username, "Service start complete");
                            }
                        } else if (1 == mBroadcast.type) {
                            if (0 == mBroadcast.cmd) {
                                if ((0 != mBroadcast.ret) && (1 != mBroadcast.ret)) {
                                }
                            }
                        }
                    }
                } else if (action.equals("appx_notify_service_end")) {
                    // An end during WORKING or RESTART is treated as a crash: the status is set to
                    // WORKING so the watchdog sees the missing service and restarts it. Any other
                    // status, such as CLOSE after stopVPN, is an intended stop and reverts the UI.
                    if ((STATUS_APPX_WORKING != mStatus) && (STATUS_APPX_RESTART != mStatus)) {
                        UserHttpManager.log_receiver(username, "Service end " + mStatus);
                        isVpnStartComplete = false;
                        revert();
                    } else {
                        mStatus = STATUS_APPX_WORKING;
                    }
                } else if (action.equals("ahm_login_state_change")) {
                    // Refreshes the main activity's and this fragment's login display, and only
                    // when the activity instance exists.
                    if(MainActivity.instance != null) {
                        MainActivity.instance.refreshLoginStatus();
                        refreshLoginStatus();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns to idle: resets the animation, stops the elapsed-time updates, zeroes the texts,
     * sets CLOSE and broadcasts close to any running service.
     */
    private void revert() {
        mAnimHelper.revert();
        ThreadUtil.getUiHandler().removeCallbacks(timerTask);
        mTimerTv.setText("00:00:00");
        mTraffic.setText("0.00 MB");
        mStatus = STATUS_APPX_CLOSE;
        getContext().sendBroadcast(new Intent("com.thundersurf.appAppX.Broadcast.close"));
    }

    /**
     * Reads the process name that the package declares for AppxService, then reports whether a
     * running app process has exactly that name. The watchdog calls it every second, so it runs a
     * package lookup on each tick.
     */
    private boolean isAppxServiceRunning() {
        boolean isAppxServiceRunning = false;
        String processName = "";
        try {
            PackageInfo packageInfo = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), PackageManager.GET_SERVICES);
            ServiceInfo[] services = packageInfo.services;
            for (ServiceInfo serviceInfo : services) {
                if (serviceInfo.name.equals("com.tornevo.service.AppxService")) {
                    processName = serviceInfo.processName;
                }
            }
        } catch (Exception e) {
            // keep whatever process name was found so far
        }

        ActivityManager am = (ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo ps : processes) {
            isAppxServiceRunning = ps.processName.equals(processName);
            if (isAppxServiceRunning) {
                break;
            }
        }

        return isAppxServiceRunning;
    }

    /**
     * The TimerTask runs on the Timer's own thread, so it only posts message 1 to mHandler, which
     * does the UI work on the handler's thread.
     */
    private void startTimer() {
        // This is a one-shot timeout, firing once 70 s after the start. A timer left from an
        // earlier start is cancelled first.
        stopTimer();
        tTimer = new Timer();
        mTask = new TimerTask() {
            @Override
            public void run() {
                Message msg = new Message();
                msg.what = 1;
                mHandler.sendMessage(msg);
            }
        };
        tTimer.schedule(mTask, 70 * 1000);
    }

    /**
     * Does nothing when no timer is pending. It runs on start-complete, before each new timeout
     * and when the timeout fires.
     */
    private void stopTimer() {
        if (null != tTimer) {
            tTimer.cancel();
            tTimer = null;
        }

        if (mTask != null) {
            mTask.cancel();
            mTask = null;
        }
    }
}
