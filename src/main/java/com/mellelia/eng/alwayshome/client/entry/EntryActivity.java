/*
 * Launch screen that starts a Branch session, logs app activation to Facebook and Branch, and then
 * picks the next screen. In sharing-hp builds onStart goes straight to MainActivity. Other builds
 * first make sure the basic permissions are granted and call goNextPage one second later.
 * ThunderSurf builds run checkTrial, which signs in with a device trial account and goes to login
 * or main. Other builds use getGuidePage, which fills AppConstant.deviceId and asks the server
 * whether to show guide pages in SplashActivity. The trial and guide-page paths finish this
 * activity when they navigate.
 */
package com.mellelia.eng.alwayshome.client.entry;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;

import com.facebook.appevents.AppEventsConstants;
import com.facebook.appevents.AppEventsLogger;
import com.mellelia.eng.alwayshome.R;
import com.mellelia.eng.alwayshome.base.crash.log;
import com.mellelia.eng.alwayshome.base.http.BaseHttpCallback;
import com.mellelia.eng.alwayshome.base.http.BaseHttpResponse;
import com.mellelia.eng.alwayshome.client.constant.AppConstant;
import com.mellelia.eng.alwayshome.client.main.MainActivity;
import com.mellelia.eng.alwayshome.client.model.DeviceInfo;
import com.mellelia.eng.alwayshome.client.model.GuidPage;
import com.mellelia.eng.alwayshome.client.model.user.UserDetail;
import com.mellelia.eng.alwayshome.client.splash.SplashActivity;
import com.mellelia.eng.alwayshome.client.user.UserManager;
import com.mellelia.eng.alwayshome.client.user.activity.LoginActivity;
import com.mellelia.eng.alwayshome.client.user.service.UserHttpManager;
import com.mellelia.eng.alwayshome.client.utils.AppBasicPermissionUtils;
import com.mellelia.eng.alwayshome.client.utils.PageUtil;
import com.mellelia.eng.alwayshome.client.utils.PreferencesUtils;
import com.mellelia.eng.alwayshome.client.utils.ThreadUtil;
import com.mellelia.eng.alwayshome.client.utils.ToolUtils;
import com.uxcam.UXCam;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;

import java.lang.reflect.Field;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

/**
 * 入口Activity
 */
public class EntryActivity extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * Trial login attempts left. The field is static, so it is not reset when a new EntryActivity
     * is created in the same process. Starting from 2, the first failure retries and the second
     * opens LoginActivity.
     */
    private static int trialLoginCount = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Branch branch = Branch.getInstance(this.getApplicationContext());

        // Branch init
        branch.initSession(new Branch.BranchReferralInitListener() {
            @Override
            public void onInitFinished(JSONObject referringParams, BranchError error) {

                try {
                    if (error == null) {

                        // Referral data is saved only while refer_info is still empty, so the
                        // first successful session's parameters are kept. A null referringParams
                        // throws here and is caught below.
                        if (TextUtils.isEmpty(PreferencesUtils.getString(EntryActivity.this, R.string.refer_info))) {
                            String value = referringParams.toString();
                            PreferencesUtils.putString(EntryActivity.this, R.string.refer_info, value);
                        }
                    } else {
                        log.i("MyApp", error.getMessage());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }, this.getIntent().getData(), this);

        // 判断是否是刚启动，如果这个Activity不是存在任务队列中最底层的Activity时才执行闪屏跳转逻辑
        if (!isTaskRoot()) {
            Intent intent = getIntent();
            if (intent != null) {
                String action = intent.getAction();
                // When this activity is not the task root, a launcher tap has reached an existing
                // task; finishing here leaves that task in front instead of running the entry flow
                // again. Intents of other kinds continue.
                if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && Intent.ACTION_MAIN.equals(action)) {
                    finish();
                    return;
                }
            }
        }

        if (ToolUtils.isThunderSurf()) {
            setContentView(R.layout.activity_entry_ts);
            int widthPixels = this.getResources().getDisplayMetrics().widthPixels;

            // device_id starts as an empty string, so the DeviceInfo identifier is used until
            // device_id is given a value.
            if (AppConstant.device_id != null && !AppConstant.device_id.equals("")){
                UXCam.setUserIdentity(AppConstant.device_id);
            }
            else
                UXCam.setUserIdentity(DeviceInfo.getDeviceInfo(this).DeviceIdentifier);

            UXCam.startWithKey("YOUR_UXCAM_APP_KEY");
        } else {
            setContentView(R.layout.activity_entry);
        }

        // Activation is logged on each onCreate that reaches this point. Any exception is only
        // printed, so logging problems never stop the launch.
        try {
            AppEventsLogger logger = AppEventsLogger.newLogger(this);
            logger.logEvent(AppEventsConstants.EVENT_NAME_ACTIVATED_APP);
            branch.userCompletedAction("activated");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // onStart runs each time the activity becomes visible, so this check can run more than
        // once per instance.
        if (ToolUtils.isSharingHp()) {
            PageUtil.gotoActivity(this, MainActivity.class);
        } else {
            // If basic permissions have already been granted or are not requested at runtime, goto next page.
            if (AppBasicPermissionUtils.haveEnoughBasicPermissions(this) || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                // Before Android M permissions are granted at install, so the flow goes on without
                // asking; goNextPage runs one second later on the UI thread.
                ThreadUtil.getUiHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        goNextPage();
                    }
                }, 1000);
            } else {
                AppBasicPermissionUtils.requestBasicPermission(this);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Sharing-hp builds ignore the permission result and go to MainActivity.
        if (ToolUtils.isSharingHp()) {
            PageUtil.gotoActivity(this, MainActivity.class);
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            // goNextPage is scheduled only when the helper reports the request as satisfied;
            // otherwise nothing is scheduled here.
            if (AppBasicPermissionUtils.onRequestPermissionsResult(this, requestCode, permissions, grantResults)) {
                ThreadUtil.getUiHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        goNextPage();
                    }
                }, 1000);
            }
        }
    }

    /**
     * Goto next page.
     */
    public void goNextPage() {
        if (ToolUtils.isThunderSurf()) {
            checkTrial();
        } else {
            getGuidePage();
        }
    }

    public void checkTrial() {
        DeviceInfo deviceInfo = DeviceInfo.getDeviceInfo(this);
        final String lastUserName = PreferencesUtils.getString(this, R.string.last_user_name);
        if (DeviceInfo.getTrialIsEnded(this) && !(lastUserName == null || (lastUserName != null && lastUserName.contains("@trial.ts")))) {// trial end
            getGuidePage();
            return;
        }
        // The trial account email comes from DeviceInfo and is also sent as legacyId.
        String username = deviceInfo.getTrialUserEmail();
        String password = "<trial-password>";
        String login_type = "trial";
        String fbid = "";
        String legacyId = username;
        // The outcome arrives through the listener. On success, the account's expire_time is
        // compared with the current time in UTC.
        UserHttpManager.getInstance().login_ts(AppConstant.deviceId, username, password, login_type, fbid, legacyId, new UserHttpManager.OnLoginSuccessListener() {
            @Override
            public void onLoginSuccess(UserDetail userDetail) {
                String expire_time = userDetail.expire_time;
                try {
                    if (!expire_time.isEmpty()) {
                        // A trailing Z is dropped and T becomes a space to fit the yyyy-MM-dd
                        // HH:mm:ss pattern, e.g. 2030-01-02T03:04:05Z becomes 2030-01-02 03:04:05.
                        if (expire_time.charAt(expire_time.length()-1) == 'z' || expire_time.charAt(expire_time.length()-1) == 'Z')
                            expire_time = expire_time.substring(0,expire_time.length()-1);
                        String date = expire_time.replace('T',' ');
                        long time = System.currentTimeMillis();
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        TimeZone utc = TimeZone.getTimeZone("UTC");
                        sdf.setTimeZone(utc);

                        Calendar calendar = Calendar.getInstance();
                        // Formatting the current time and parsing it back drops the milliseconds,
                        // so both sides are compared at whole-second precision in UTC.
                        calendar.setTime(sdf.parse(sdf.format(time)));
                        long now = calendar.getTimeInMillis();
                        calendar.setTime(sdf.parse(date));
                        // An expiry at or before now ends the trial. The flag is saved even for a
                        // trial last user; that case, like a ParseException, falls through to the
                        // user-data check below.
                        if (calendar.getTimeInMillis() - now <= 0) { // trial end
                            DeviceInfo.setTrialIsEnded(EntryActivity.this, true);
                            if (!(lastUserName == null || (lastUserName != null && lastUserName.contains("@trial.ts")))) {
                                getGuidePage(); // need to login
                                return;
                            }
                        }
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                // Missing user data or a missing user object sends the user to login, otherwise to
                // main; either way this activity is finished.
                if (UserManager.getUserData() == null || UserManager.getUserData().user == null) {
                    PageUtil.gotoActivity(EntryActivity.this, LoginActivity.class);
                    EntryActivity.this.finish();
                } else {
                    PageUtil.gotoActivity(EntryActivity.this, MainActivity.class);
                    EntryActivity.this.finish();
                }
            }

            @Override
            public void onLoginFail() {
                // Each failure decrements the shared counter. When it drops below 1 the user goes
                // to LoginActivity; otherwise the whole trial check, including the trial-ended
                // test, runs again.
                trialLoginCount--;
                if (trialLoginCount < 1) {
                    PageUtil.gotoActivity(EntryActivity.this, LoginActivity.class);
                    EntryActivity.this.finish();
                } else {
                    checkTrial(); // try it again until trialLoginCount time re-do
                }
            }
        }, null);
    }

    public void getGuidePage() {
        String lastUserName = PreferencesUtils.getString(this, R.string.last_user_name);
        // Fills AppConstant.deviceId before the startup request is built. If startup returns null,
        // no request is made and this activity stays open.
        getUniqueDeviceID();
        Call<BaseHttpResponse<GuidPage>> call = UserHttpManager.getInstance().startup(lastUserName);
        if (call != null) {
            call.enqueue(new BaseHttpCallback<BaseHttpResponse<GuidPage>>() {
                @Override
                public void onSuccess(Call<BaseHttpResponse<GuidPage>> call, Response<BaseHttpResponse<GuidPage>> response) {
                    // The activity is finished first; the following gotoActivity calls still use
                    // it as their context.
                    EntryActivity.this.finish();
                    BaseHttpResponse<GuidPage> httpResponse = response.body();
                    GuidPage obj = httpResponse.data;
                    // total_pages is compared as a string. "0" means there are no guide pages, so
                    // UserManager.isLogin picks main or login.
                    if (obj.total_pages.equals("0")) {
                        if (UserManager.isLogin)
                            PageUtil.gotoActivity(EntryActivity.this, MainActivity.class);
                        else
                            PageUtil.gotoActivity(EntryActivity.this, LoginActivity.class);
                    } else {
                        // Four slots, one per page. An empty page leaves its slot null, e.g. page3
                        // empty gives [page1, page2, null, page4] for SplashActivity.
                        AppConstant.imageUrls = new String[4];
                        if (!obj.page1.isEmpty())
                            AppConstant.imageUrls[0] = obj.page1;
                        if (!obj.page2.isEmpty())
                            AppConstant.imageUrls[1] = obj.page2;
                        if (!obj.page3.isEmpty())
                            AppConstant.imageUrls[2] = obj.page3;
                        if (!obj.page4.isEmpty())
                            AppConstant.imageUrls[3] = obj.page4;

                        PageUtil.gotoActivity(EntryActivity.this, SplashActivity.class);
                    }
                }

                @Override
                public void onFail(Call<BaseHttpResponse<GuidPage>> call, Response<BaseHttpResponse<GuidPage>> response) {
                    // A refusal from the server moves on as a lost connection does.
                    onFailure(call, null);
                }

                @Override
                public void onFailure(Call<BaseHttpResponse<GuidPage>> call, Throwable t) {
                    // The fallback when the request fails, or when the server refuses it through
                    // onFail: main if already logged in, otherwise login.
                    EntryActivity.this.finish();
                    if (UserManager.isLogin)
                        PageUtil.gotoActivity(EntryActivity.this, MainActivity.class);
                    else
                        PageUtil.gotoActivity(EntryActivity.this, LoginActivity.class);
                }
            });
        }

    }

    /**
     * Always puts the same three keys into AppConstant.deviceId. Imei is always empty, AndroidId
     * comes from secure settings and Serial from Build.SERIAL, and a missing value becomes an
     * empty string.
     */
    public void getUniqueDeviceID(){
        String myAndroidDeviceId = Settings.Secure.getString(getContentResolver(),
                Settings.Secure.ANDROID_ID);

        String serial = null;
        // Build.SERIAL is read reflectively
        try {
            // Any reflection error, or a null field value throwing in toString, leaves serial
            // null; it is turned into an empty string below.
            Class<?> c = Class.forName("android.os.Build");
            Field field = c.getField("SERIAL");
            Object obj = field.get(null);
            serial = obj.toString();
        } catch (Exception e) {
            // ignore
        }

        if (myAndroidDeviceId == null)
            myAndroidDeviceId = "";
        if (serial == null)
            serial = "";

        AppConstant.deviceId.put("Imei","");
        AppConstant.deviceId.put("AndroidId",myAndroidDeviceId);
        AppConstant.deviceId.put("Serial",serial);
    }

    private void loginServer(String userName, String userPsw, String fbId) { //不使用这个方法
    }
}
