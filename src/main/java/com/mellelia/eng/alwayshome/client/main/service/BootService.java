/*
 * A started service that acts only when its start intent carries isFromBoot=true: it then runs in
 * the foreground and may poll the server for the last signed-in user's configuration. Polling
 * begins after 1 s, retries 20 s after each failure, and stops after a successful response. If the
 * server reports a home-proxy configuration, or ToolUtils.isS905() is true, it opens HpVpnActivity
 * or MainActivity depending on ToolUtils.isSharingHp(). Whether polling starts depends on the
 * isSharingHp, is_register and isThunderSurf checks.
 */
package com.mellelia.eng.alwayshome.client.main.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.mellelia.eng.alwayshome.R;
import com.mellelia.eng.alwayshome.base.application.AlwayshomeApplication;
import com.mellelia.eng.alwayshome.base.http.BaseHttpCallback;
import com.mellelia.eng.alwayshome.base.http.BaseHttpResponse;
import com.mellelia.eng.alwayshome.base.http.HttpExcutor;
import com.mellelia.eng.alwayshome.client.main.MainActivity;
import com.mellelia.eng.alwayshome.client.main.activity.HpVpnActivity;
import com.mellelia.eng.alwayshome.client.model.UserConfigurationInfo;
import com.mellelia.eng.alwayshome.client.utils.PreferencesUtils;
import com.mellelia.eng.alwayshome.client.utils.ThreadUtil;
import com.mellelia.eng.alwayshome.client.utils.ToolUtils;

import retrofit2.Call;
import retrofit2.Response;

public class BootService extends Service {

    private boolean mIsFromBoot;
    private Context mContext;

    private String username;

    @Override
    public void onCreate() {
        // Application context used later to build and start activities from the poll callback.
        mContext = getApplication();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("BootService", "Start");
        // START_REDELIVER_INTENT below makes the system resend this intent if the service is
        // restarted, so the flag is read again then.
        mIsFromBoot = intent.getBooleanExtra("isFromBoot", false);
        if (mIsFromBoot) {

            String CHANNEL_ID = "com.tornevo.service.BootService000";
            // Notification channels exist only from Android O, so the channel is created there; on
            // older versions the builder ignores the channel id.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                        ToolUtils.getProductName(),
                        NotificationManager.IMPORTANCE_NONE);

                channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

                NotificationManager service = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                service.createNotificationChannel(channel);
            }
            Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setCategory(Notification.CATEGORY_SERVICE).build();
            // Promotes the service to the foreground with notification id 1 before any polling is
            // scheduled.
            startForeground(1, notification);

            // The stored last user name is later sent as both arguments of getConfiguration.
            username = PreferencesUtils.getString(AlwayshomeApplication.getInstance(),
                    R.string.last_user_name);
            // In sharing mode polling needs the stored is_register flag to be true; otherwise it
            // runs unless isThunderSurf() is true.
            if (ToolUtils.isSharingHp()) {
                boolean is_register = PreferencesUtils.getBoolean(
                        AlwayshomeApplication.getInstance(), R.string.is_register);
                if (is_register) {
                    ThreadUtil.getUiHandler().postDelayed(configurationPoll, 1000);
                }
            } else {
                if (!ToolUtils.isThunderSurf()) {
                    ThreadUtil.getUiHandler().postDelayed(configurationPoll, 1000);
                }
            }
        }
        Log.d("BootService", "Start OK");
        return START_REDELIVER_INTENT;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private Runnable configurationPoll = new Runnable() {
        // Inside the callback, this would mean the callback object, so the Runnable keeps a
        // reference to itself for removeCallbacks and postDelayed.
        Runnable my = this;

        @Override
        public void run() {
            HttpExcutor.getInstance().getDeviceServices().
                    getConfiguration(username, username)
                    .enqueue(baseHttpCallbackGetConfiguration);
        }

        BaseHttpCallback<BaseHttpResponse<UserConfigurationInfo>> baseHttpCallbackGetConfiguration =
                new BaseHttpCallback<BaseHttpResponse<UserConfigurationInfo>>() {
                    @Override
                    public void onSuccess(Call<BaseHttpResponse<UserConfigurationInfo>> call,
                                          Response<BaseHttpResponse<UserConfigurationInfo>> response) {
                        // Cancels any pending retry so no further poll runs after a success.
                        ThreadUtil.getUiHandler().removeCallbacks(my);
                        BaseHttpResponse<UserConfigurationInfo> body = response.body();
                        // If the body is null or its code is not 0, nothing opens and no new poll
                        // is scheduled, unless isS905() is true; body.data is read only after code
                        // 0 is confirmed.
                        if ((body != null && body.code == 0 && body.data.isHomeproxy()) || ToolUtils.isS905()) {
                            if (ToolUtils.isSharingHp()) {
                                Intent intent = new Intent(mContext, HpVpnActivity.class);
                                // started from a service context, so a new task is required
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                            } else {
                                Intent intent = new Intent(mContext, MainActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                // Passes the boot flag on to MainActivity under the same extra
                                // name.
                                intent.putExtra("isFromBoot", mIsFromBoot);
                                mContext.startActivity(intent);
                            }
                        }
                    }

                    @Override
                    public void onFail(Call<BaseHttpResponse<UserConfigurationInfo>> call, @android.support.annotation.Nullable Response<BaseHttpResponse<UserConfigurationInfo>> response) {
                        super.onFail(call, response);
                        // Removing first keeps at most one retry pending: a failure schedules the
                        // next poll 20000 ms (20 s) later.
                        ThreadUtil.getUiHandler().removeCallbacks(my);
                        ThreadUtil.getUiHandler().postDelayed(my, 20000);
                    }
                };
    };
}
