/*
 * Entry screen for the TV build that decides where the user goes at launch. onCreate starts a
 * Branch referral session, keeps the first referral payload in preferences, and then closes a
 * duplicate launcher instance. onStart does one of three things: it jumps straight to the main
 * screen, asks for basic permissions, or calls getGuidePage after a one-second delay. A granted
 * permission result leads to the same delayed call. getGuidePage writes device identifiers into
 * AppConstant.deviceId and then asks the server for guide pages. When the reply comes, it finishes
 * this activity and opens the splash, main or login screen.
 */
package com.mellelia.eng.alwayshome.tv.entry;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;

import com.mellelia.eng.alwayshome.R;
import com.mellelia.eng.alwayshome.base.crash.log;
import com.mellelia.eng.alwayshome.base.http.BaseHttpCallback;
import com.mellelia.eng.alwayshome.base.http.BaseHttpResponse;
import com.mellelia.eng.alwayshome.client.constant.AppConstant;
import com.mellelia.eng.alwayshome.client.main.MainActivity;
import com.mellelia.eng.alwayshome.client.model.GuidPage;
import com.mellelia.eng.alwayshome.client.splash.SplashActivity;
import com.mellelia.eng.alwayshome.client.user.UserManager;
import com.mellelia.eng.alwayshome.client.user.activity.LoginActivity;
import com.mellelia.eng.alwayshome.client.user.service.UserHttpManager;
import com.mellelia.eng.alwayshome.client.utils.AppBasicPermissionUtils;
import com.mellelia.eng.alwayshome.client.utils.PageUtil;
import com.mellelia.eng.alwayshome.client.utils.PreferencesUtils;
import com.mellelia.eng.alwayshome.client.utils.ThreadUtil;
import com.mellelia.eng.alwayshome.client.utils.ToolUtils;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

/**
 * 电视版的 app 入口
 */

public class EntryTvActivity extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The referral session starts before the task-root check, so even a duplicate instance
        // that is about to finish still starts it. The launching intent's data is passed along
        // with the listener.
        Branch.getInstance(getApplicationContext()).initSession(new Branch.BranchReferralInitListener() {
            @Override
            public void onInitFinished(JSONObject referringParams, BranchError error) {
                try {
                    if (error == null) {
                        // Only the first successful referral payload is kept: once refer_info
                        // holds text, later sessions leave it alone. A null referringParams would
                        // throw here and be caught below.
                        if (TextUtils.isEmpty(PreferencesUtils.getString(EntryTvActivity.this, R.string.refer_info))) {
                            PreferencesUtils.putString(EntryTvActivity.this, R.string.refer_info, referringParams.toString());
                        }
                    } else {
                        log.i("MyApp", error.getMessage());
                    }
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        }, this.getIntent().getData(), this);


        // 不是任务栈根且由启动器打开时直接结束
        if (!isTaskRoot()) {
            Intent intent = getIntent();
            if (intent != null) {
                String action = intent.getAction();
                if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && Intent.ACTION_MAIN.equals(action)) {
                    // Returning before setContentView means this duplicate never inflates its
                    // layout, and the task already running stays in front.
                    finish();
                    return;
                }
            }
        }
        setContentView(R.layout.activity_entry);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Checked on every start before anything else. When it holds, the permission flow and the
        // guide-page request are skipped, and this activity is not finished.
        if (ToolUtils.isSharingHp()) {
            PageUtil.gotoActivity(this, MainActivity.class);
            return;
        }

        // Runtime permission requests exist only from API 23 (M). Below that, or with enough
        // permissions already, the flow goes straight to the delayed guide-page request. The
        // answer to a request arrives in onRequestPermissionsResult.
        if (!AppBasicPermissionUtils.haveEnoughBasicPermissions(this)
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            AppBasicPermissionUtils.requestBasicPermission(this);
        } else {
            // The 1000 ms delay keeps the entry layout on screen for a second before the network
            // request starts.
            ThreadUtil.getUiHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    getGuidePage();
                }
            }, 1000);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (ToolUtils.isSharingHp()) {
            PageUtil.gotoActivity(this, MainActivity.class);
            return;
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The guide-page request is scheduled only when the helper reports success. Otherwise the
        // activity stays on its layout with no further step.
        if (AppBasicPermissionUtils.onRequestPermissionsResult(this, requestCode, permissions, grantResults)) {
            ThreadUtil.getUiHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    getGuidePage();
                }
            }, 1000);
        }
    }

    public void getGuidePage() {
        // The last stored user name is sent to the startup call as the phone.
        String phone = PreferencesUtils.getString(this, R.string.last_user_name);
        // Device identifiers are written into AppConstant.deviceId before the startup call is
        // built.
        getUniqueDeviceID();
        Call<BaseHttpResponse<GuidPage>> call = UserHttpManager.getInstance().startup(phone);
        // When no call is returned, nothing is enqueued and the user stays on the entry screen.
        if (call != null) {
            call.enqueue(new BaseHttpCallback<BaseHttpResponse<GuidPage>>() {
                @Override
                public void onSuccess(Call<BaseHttpResponse<GuidPage>> call, retrofit2.Response<BaseHttpResponse<GuidPage>> response) {
                    // finish only schedules the close, so the navigation below still runs, and the
                    // entry screen leaves the back stack.
                    EntryTvActivity.this.finish();
                    GuidPage data = response.body().data;
                    // A page count of "0" means there are no guide images. The user goes straight
                    // to the main screen when logged in, or to login otherwise.
                    if (data.total_pages.equals("0")) {
                        if (UserManager.isLogin) {
                            PageUtil.gotoActivity(EntryTvActivity.this, MainActivity.class);
                        } else {
                            PageUtil.gotoActivity(EntryTvActivity.this, LoginActivity.class);
                        }
                    } else {
                        // The array length comes from total_pages. For example, "2" makes two
                        // slots, filled from page1 and page2 when those are non-empty. The URLs
                        // sit in the shared static field before SplashActivity opens.
                        AppConstant.imageUrls = new String[Integer.parseInt(data.total_pages)];
                        if (!data.page1.isEmpty())
                            AppConstant.imageUrls[0] = data.page1;
                        if (!data.page2.isEmpty())
                            AppConstant.imageUrls[1] = data.page2;
                        if (!data.page3.isEmpty())
                            AppConstant.imageUrls[2] = data.page3;
                        if (!data.page4.isEmpty())
                            AppConstant.imageUrls[3] = data.page4;
                        PageUtil.gotoActivity(EntryTvActivity.this, SplashActivity.class);
                    }
                }

                @Override
                public void onFail(Call<BaseHttpResponse<GuidPage>> call, Response<BaseHttpResponse<GuidPage>> response) {
                    // A refusal from the server moves on as a lost connection does.
                    onFailure(call, null);
                }

                @Override
                public void onFailure(Call<BaseHttpResponse<GuidPage>> call, Throwable t) {
                    // 失败
                    EntryTvActivity.this.finish();
                    // A failure ends the same way as an empty guide: the main screen when logged
                    // in, login otherwise.
                    if (UserManager.isLogin) {
                        PageUtil.gotoActivity(EntryTvActivity.this, MainActivity.class);
                    } else {
                        PageUtil.gotoActivity(EntryTvActivity.this, LoginActivity.class);
                    }
                }
            });
        }
    }

    /**
     * Stores three identifiers under the keys Imei, AndroidId and Serial. Each stored value is a
     * non-null string, possibly empty.
     */
    public void getUniqueDeviceID() {
        String imei = "";
        String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        String serialNumber = "";
        try {
            // SERIAL is read by reflection. If the field is missing or reading it throws,
            // serialNumber stays empty.
            serialNumber = Build.class.getField("SERIAL").get(null).toString();
        } catch (Exception ignored) {
        }
        if (androidId == null) {
            androidId = "";
        }
        if (serialNumber == null) {
            serialNumber = "";
        }
        AppConstant.deviceId.put("Imei", imei);
        AppConstant.deviceId.put("AndroidId", androidId);
        AppConstant.deviceId.put("Serial", serialNumber);
    }
}
