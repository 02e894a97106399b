/*
 * Builds and sends the account requests (register, startup guide, login, logout, user info, host
 * list, log upload) through the Retrofit service from HttpExcutor, and writes their results into
 * UserManager and PreferencesUtils. Register and startup return an unsent Call, which the caller
 * must enqueue or execute. The login paths queue their call with a BaseHttpCallback. On success
 * that callback stores the returned UserDetail, saves last-user preference keys and then tells an
 * optional OnLoginSuccessListener; on failure it calls onLoginFail. The static fetchers each
 * create an HttpRequest subclass whose creatCall supplies the call and whose onHttpSuccess saves
 * the result.
 */
package com.mellelia.eng.alwayshome.client.user.service;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.annotation.Nullable;
import android.widget.Toast;

import com.google.firebase.analytics.BaseAnalytics;
import com.mellelia.eng.alwayshome.R;
import com.mellelia.eng.alwayshome.base.application.AlwayshomeApplication;
import com.mellelia.eng.alwayshome.base.http.BaseHttpCallback;
import com.mellelia.eng.alwayshome.base.http.BaseHttpResponse;
import com.mellelia.eng.alwayshome.base.http.HttpExcutor;
import com.mellelia.eng.alwayshome.base.http.HttpRequest;
import com.mellelia.eng.alwayshome.client.constant.AppConstant;
import com.mellelia.eng.alwayshome.client.main.MainActivity;
import com.mellelia.eng.alwayshome.client.model.GuidPage;
import com.mellelia.eng.alwayshome.client.model.GuidRequest;
import com.mellelia.eng.alwayshome.client.model.HostList;
import com.mellelia.eng.alwayshome.client.model.user.RegistRequest;
import com.mellelia.eng.alwayshome.client.model.user.UserDetail;
import com.mellelia.eng.alwayshome.client.user.UserManager;
import com.mellelia.eng.alwayshome.client.user.activity.LoginActivity;
import com.mellelia.eng.alwayshome.client.utils.PageUtil;
import com.mellelia.eng.alwayshome.client.utils.MelviniaUtils;
import com.mellelia.eng.alwayshome.client.utils.PreferencesUtils;
import com.mellelia.eng.alwayshome.client.utils.ToolUtils;

import java.util.Map;

import retrofit2.Call;
import retrofit2.Response;

public class UserHttpManager {
    /**
     * Single shared instance, created on first use by getInstance.
     */
    private static UserHttpManager instance;

    public static UserHttpManager getInstance() {
        if (instance == null) {
            // A string literal is interned, so this monitor is the same object anywhere in the
            // process that locks on "lock".
            synchronized ("lock") {
                // The second check inside the lock means two threads that both saw null still
                // create only one instance.
                if (instance == null) {
                    instance = new UserHttpManager();
                }
            }
        }
        return instance;
    }

    private UserHttpManager() {

    }

    /**
     * 注册;
     */
    public Call<BaseHttpResponse> regist(String userName, String password
            , String remark, String from_code) {
        RegistRequest request = new RegistRequest();
        request.user.password = password;
        request.user.username = userName;
        request.remark = remark;
        request.from_code = from_code;
        request.device_type = "Android";
        request.deviceId = AppConstant.deviceId;
        // This endpoint gets an empty trial email. regist_ts is the variant that fills it and
        // posts to register-ts.
        request.trial_email = "";
        // Only builds the Call; nothing is sent until the caller enqueues or executes it.
        return HttpExcutor.getInstance().getUserSerivces().regist(request);
    }

    public Call<BaseHttpResponse> regist_ts(String userName, String password
            , String remark, String from_code, String trial_email) {
        RegistRequest request = new RegistRequest();
        request.user.password = password;
        request.user.username = userName;
        request.remark = remark;
        request.from_code = from_code;
        request.device_type = "Android";
        request.deviceId = AppConstant.deviceId;
        request.trial_email = trial_email;
        // Same request shape as regist, but sent to the register-ts endpoint with the caller's
        // trial_email.
        return HttpExcutor.getInstance().getUserSerivces().regist_ts(request);
    }

    /**
     * 首页数据;
     */
    public Call<BaseHttpResponse<GuidPage>> startup(String username) {
        GuidRequest request = new GuidRequest();
        request.username = username;
        request.device_type = "Android";
        request.deviceId = AppConstant.deviceId;
        // Returns the unsent startup-guide Call; the caller runs it and reads GuidPage from the
        // response.
        return HttpExcutor.getInstance().getUserSerivces().startup(request);
    }


    /**
     * 注销;
     */
    public void logout(final Activity activity) {
        // The empty onSuccess means a successful logout response changes nothing further; local
        // state is cleared below without waiting for it.
        BaseHttpCallback<BaseHttpResponse> baseHttpCallback = new BaseHttpCallback<BaseHttpResponse>() {
            @Override
            public void onSuccess(Call<BaseHttpResponse> call, Response<BaseHttpResponse> response) {
            }

        };
        HttpExcutor.getInstance().getUserSerivces().logout().enqueue(baseHttpCallback);
        // The username is read here, before UserManager.clear() runs on the next line, so it comes
        // from the session being ended.
        BaseAnalytics.logout(UserManager.getUserData().user.username);
        UserManager.clear();
        MelviniaUtils.Logout();

        // Finishing the calling activity before opening LoginActivity keeps it off the back stack.
        activity.finish();
        Intent i = new Intent(activity, LoginActivity.class);
        activity.startActivity(i);

    }

    /**
     * 登录;
     *
     * @param header
     * @param user
     * @param password
     */
    public void login(Map<String, String> header, final String user, final String password
            , boolean isInLoginPage, final boolean isRemember, String trial_email, @Nullable final OnLoginSuccessListener loginListener, Dialog loadingDialog) {
        Call<UserDetail> call = null;
        // The login-ts endpoint gets empty account_type and access_token plus trial_email; the
        // plain login endpoint takes no trial email.
        if (ToolUtils.isThunderSurf()) {
            call = HttpExcutor.getInstance().getUserSerivces().login_ts("Android", header, user, password, "", "", trial_email);
        } else {
            call = HttpExcutor.getInstance().getUserSerivces().login("Android", header, user, password);
        }

        if (call != null) {
            // Both branches share do_login's callback. It saves the password according to
            // isRemember, and on failure it may redirect to LoginActivity.
            do_login(call, header, user, password, "", "", isInLoginPage, isRemember, loginListener, loadingDialog);
        }
    }

    public void login_ts(Map<String, String> header, final String user, final String password, String account_type, String access_token
            , String trial_email, @Nullable final OnLoginSuccessListener loginListener, Dialog loadingDialog) {
        Call<UserDetail> call = null;
        // Unlike login, this callback saves only the user data and last_user_name. It leaves the
        // password, remember and auto-login preferences and the analytics call untouched.
        call = HttpExcutor.getInstance().getUserSerivces().login_ts("Android", header, user, password, account_type, access_token, trial_email);
        if (call != null) {
            BaseHttpCallback<UserDetail> baseHttpCallback = new BaseHttpCallback<UserDetail>() {
                @Override
                public void onSuccess(Call<UserDetail> call, Response<UserDetail> response) {
                    UserDetail userDetail = response.body();
                    UserManager.setUserData(userDetail);
                    PreferencesUtils.putString(AlwayshomeApplication.getInstance(), R.string.last_user_name, user);
                    if (loginListener != null) {
                        loginListener.onLoginSuccess(userDetail);
                    }
                }

                @Override
                public void onResponse(Call<UserDetail> call, Response<UserDetail> response) {
                    super.onResponse(call, response);
                    UserDetail userDetail = response.body();
                    // A body with a nonzero code and an error text is a rejected login. Only code
                    // 3 shows the server's error text as a toast; other codes show nothing here.
                    if (userDetail != null && userDetail.code != 0 && userDetail.error != null) {//验证失败
                        if (userDetail.code == 3) {
                            Toast.makeText(AlwayshomeApplication.getInstance(), userDetail.error, Toast.LENGTH_SHORT).show();
                        }
                    }
                }

                @Override
                public void onFail(Call<UserDetail> call, Response<UserDetail> response) {
                    // A refusal from the server fails the login as a lost connection does.
                    if (response != null && loginListener != null) {
                        // A call to onFail with a null response does not notify the listener.
                        loginListener.onLoginFail();
                    }
                }

                @Override
                public void onFailure(Call<UserDetail> call, Throwable t) {
                    super.onFailure(call, t);
                    if (loginListener != null) {
                        loginListener.onLoginFail();
                    }
                }
            };
            // The dialog is given to the callback before enqueue, so it is attached before any
            // response can arrive.
            baseHttpCallback.setLoadingDialog(loadingDialog);
            call.enqueue(baseHttpCallback);
        }
    }

    private void do_login(Call<UserDetail> call, Map<String, String> header, final String user, final String password, String account_type, String access_token
            , boolean isInLoginPage, final boolean isRemember, @Nullable final OnLoginSuccessListener loginListener, Dialog loadingDialog) {
        BaseHttpCallback<UserDetail> baseHttpCallback = new BaseHttpCallback<UserDetail>() {
            @Override
            public void onSuccess(Call<UserDetail> call, Response<UserDetail> response) {
                UserDetail userDetail = response.body();
                //记住密码
                if (isRemember) {
                    PreferencesUtils.putString(AlwayshomeApplication.getInstance(), R.string.last_user_psw, password);
                } else {
                    PreferencesUtils.putString(AlwayshomeApplication.getInstance(), R.string.last_user_psw, "");
                }
                UserManager.setUserData(userDetail);
                // is_login, last_auto_login and last_remember_psw all take the same isRemember
                // value, so unchecking remember also turns off auto-login.
                PreferencesUtils.putBoolean(AlwayshomeApplication.getInstance(), R.string.is_login, isRemember);
                PreferencesUtils.putBoolean(AlwayshomeApplication.getInstance(), R.string.last_auto_login, isRemember);
                PreferencesUtils.putBoolean(AlwayshomeApplication.getInstance(), R.string.last_remember_psw, isRemember);
                // The name is saved under both last_user_name and saved_user_name whatever
                // isRemember is.
                PreferencesUtils.putString(AlwayshomeApplication.getInstance(), R.string.last_user_name, user);

                //记录上次登录成功的名字
                PreferencesUtils.putString(AlwayshomeApplication.getInstance(), R.string.saved_user_name, user);

                if (loginListener != null) {
                    loginListener.onLoginSuccess(userDetail);
                }
                // Runs after the listener and reads the name back from UserManager, which was set
                // from this response above.
                BaseAnalytics.login(UserManager.getUserData().user.username, isRemember);
            }

            @Override
            public void onResponse(Call<UserDetail> call, Response<UserDetail> response) {
                super.onResponse(call, response);
                UserDetail userDetail = response.body();
                if (userDetail != null && userDetail.code != 0 && userDetail.error != null) {//验证失败
                    if (userDetail.code == 3) {
                        Toast.makeText(AlwayshomeApplication.getInstance(), userDetail.error, Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onFailure(Call<UserDetail> call, Throwable t) {
                // A transport failure outside the login page, while MainActivity exists, sends the
                // user to LoginActivity instead of the default failure handling. In both branches
                // the listener is still told below.
                if (!isInLoginPage && MainActivity.instance != null) {
                    PageUtil.gotoActivity(MainActivity.instance, LoginActivity.class, true);
                } else {
                    super.onFailure(call, t);
                }
                // do_login overrides no onFail, so here the listener hears of failure only through
                // onFailure, unlike in login_ts.
                if (loginListener != null) {
                    loginListener.onLoginFail();
                }
            }
        };
        baseHttpCallback.setLoadingDialog(loadingDialog);
        call.enqueue(baseHttpCallback);
    }


    /**
     * 获取用户信息;
     */
    public static void getUserInfo(final String username, final String device_type, final String device_mata) {

        // The anonymous HttpRequest is not kept. Its result arrives only through onHttpSuccess,
        // which replaces UserManager's user data.
        new HttpRequest<BaseHttpResponse<UserDetail>>(0, 1000, 3) {
            @Override
            public void onHttpSuccess(Call<BaseHttpResponse<UserDetail>> call, Response<BaseHttpResponse<UserDetail>> response) {
                UserDetail userDetail = response.body().data;
                UserManager.setUserData(userDetail);
            }

            @Override
            public Call<BaseHttpResponse<UserDetail>> creatCall() {
                if (ToolUtils.isThunderSurf()) {
                    // product_type is "thundersurf" only in that build mode and empty otherwise.
                    // Both branches send AppConstant.device_id, a different field from the
                    // deviceId used by regist and startup.
                    return HttpExcutor.getInstance().getUserSerivces().getUserInfo(username, device_type, device_mata, "thundersurf", AppConstant.device_id);
                } else {
                    return HttpExcutor.getInstance().getUserSerivces().getUserInfo(username, device_type, device_mata, "", AppConstant.device_id);
                }
            }

            @Override
            public void onHttpFailure(Call<BaseHttpResponse<UserDetail>> call, Throwable t) {
                showException(t);
            }
        };
    }

    public static void getHostList() {

        new HttpRequest<BaseHttpResponse<HostList>>(0, 1000, 3) {
            @Override
            public void onHttpSuccess(Call<BaseHttpResponse<HostList>> call, Response<BaseHttpResponse<HostList>> response) {
                // Only the ip string of HostList is kept, stored under the host_list preference.
                String host_list = response.body().data.ip;
                PreferencesUtils.putString(AlwayshomeApplication.getInstance(), R.string.host_list, host_list);
            }

            @Override
            public Call<BaseHttpResponse<HostList>> creatCall() {
                return HttpExcutor.getInstance().getUserSerivces().getHostList();
            }

            @Override
            public void onHttpFailure(Call<BaseHttpResponse<HostList>> call, Throwable t) {
                showException(t);
            }
        };
    }

    public static void log_receiver(final String username, final String log_entry) {

        // The server's earlier reply controls sending. For example, if a previous response stored
        // "False", every later call returns here without a request.
        if (PreferencesUtils.getString(AlwayshomeApplication.getInstance(), R.string.log_info).equals("False")) {
            return;
        }

        new HttpRequest<BaseHttpResponse<String>>(0, 1000, 3) {
            @Override
            public void onHttpSuccess(Call<BaseHttpResponse<String>> call, Response<BaseHttpResponse<String>> response) {
                String log_info = response.body().data;
                // The server's reply overwrites log_info, which the check above reads on the next
                // call.
                PreferencesUtils.putString(AlwayshomeApplication.getInstance(), R.string.log_info, log_info);
            }

            @Override
            public Call<BaseHttpResponse<String>> creatCall() {
                return HttpExcutor.getInstance().getUserSerivces().log_receiver(username, log_entry);
            }

            @Override
            public void onHttpFailure(Call<BaseHttpResponse<String>> call, Throwable t) {
                showException(t);
            }
        };
    }

    /**
     * onLoginSuccess fires after UserManager already holds the new UserDetail; onLoginFail fires
     * on transport failure, and in login_ts also on onFail with a response.
     */
    public interface OnLoginSuccessListener {
        void onLoginSuccess(UserDetail userDetail);

        void onLoginFail();
    }
}
