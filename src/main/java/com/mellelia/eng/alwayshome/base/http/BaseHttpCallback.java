/*
 * Base Retrofit callback that every response passes through before subclass code. It closes an
 * optional loading dialog and rotates to the next proxy host on a 404, a 5xx or a transport
 * failure. It saves session and CSRF cookies from Set-Cookie headers into preferences and
 * AppConstant, then calls onSuccess or onFail. isPass decides success: any status above 299 fails,
 * and a 403 while MainActivity is alive also clears the saved cookie and opens the login screen.
 */
package com.mellelia.eng.alwayshome.base.http;

import android.app.Dialog;
import android.support.annotation.Nullable;
import android.util.Log;
import android.widget.Toast;

import com.mellelia.eng.alwayshome.R;
import com.mellelia.eng.alwayshome.base.application.AlwayshomeApplication;
import com.mellelia.eng.alwayshome.client.constant.AppConstant;
import com.mellelia.eng.alwayshome.client.main.MainActivity;
import com.mellelia.eng.alwayshome.client.user.UserManager;
import com.mellelia.eng.alwayshome.client.user.activity.LoginActivity;
import com.mellelia.eng.alwayshome.client.utils.PageUtil;
import com.mellelia.eng.alwayshome.client.utils.PreferencesUtils;

import java.net.ConnectException;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public abstract class BaseHttpCallback<T extends BaseHttpResponse> implements Callback<T> {
    /**
     * Set through setLoadingDialog and cleared once dismissed, so each dialog is closed at most
     * once.
     */
    private Dialog loading;

    public abstract void onSuccess(Call<T> call, Response<T> response);

    @Override
    public void onResponse(Call<T> call, Response<T> response) {

        dismissDialog();
        // These codes skip cookie handling and isPass: the host is rotated and only onFail runs,
        // with the response.
        if (404 == response.code() || 500 <= response.code()) {
            changeHostIp(call.request().url().host());
            onFail(call, response);
            return;
        }
        List<String> cookieInfo = response.headers().values("Set-Cookie");

        if (cookieInfo != null && cookieInfo.size() > 0) {
            // Example: the headers "sessionid=abc; Path=/" and "csrftoken=xyz; Path=/" give
            // "csrftoken=xyz; sessionid=abc; ", because each matched pair is put in front of the
            // rest. Other pairs are dropped.
            String cookies_total = "";
            for (String cookie_single : cookieInfo) {
                cookie_single = cookie_single.replace("Path=/", "");
                String[] cookies = cookie_single.split(";");
                for (String cookie : cookies) {
                    if (cookie.startsWith("sessionid"))
                        cookies_total = cookie + "; " + cookies_total;
                    else if (cookie.startsWith("csrftoken")) {
                        cookies_total = cookie + "; " + cookies_total;
                        // The bare token value is kept separately because HttpAdapter sends it in
                        // the X-CSRFTOKEN header.
                        String csrftoken = cookie.replace("csrftoken=", "");
                        PreferencesUtils.putString(AlwayshomeApplication.getInstance(), R.string.csrftoken, csrftoken);
                        AppConstant.CSRFTOKEN = csrftoken;
                    }
                }
            }
            // Overwrites the stored cookie whenever the response has any Set-Cookie header, even
            // one with neither name, in which case the stored value becomes empty.
            PreferencesUtils.putString(AlwayshomeApplication.getInstance(), R.string.cookie, cookies_total);
            AppConstant.COOKIE = cookies_total;
        }

        if (isPass(call, response))
            onSuccess(call, response);
        else
            onFail(call, response);
    }

    @Override
    public void onFailure(Call<T> call, Throwable t) {

        dismissDialog();
        if (t instanceof ConnectException)
            Log.d("BaseHttpCallBack", t.toString());
        changeHostIp(call.request().url().host());
        onFail(call, null);
    }

    /**
     * Returns true only for a status of 299 or less whose body code is 0. A failing status returns
     * false after its side effects.
     */
    public boolean isPass(Call<T> call, Response<T> response) {

        BaseHttpResponse baseResponse = response.body();
        if (response.code() > 299) {

            // A 403 is handled as an ended session only while MainActivity.instance exists, since
            // that activity is used to start LoginActivity. The toast text depends on whether
            // UserManager still marks the user as logged in.
            if (response.code() == 403 && MainActivity.instance != null) {

                PreferencesUtils.putString(AlwayshomeApplication.getInstance(), R.string.cookie, "");
                PageUtil.gotoActivity(MainActivity.instance, LoginActivity.class, false);
                if (UserManager.isLogin)
                    Toast.makeText(AlwayshomeApplication.getInstance(), "Session timeout or You may login in another device.", Toast.LENGTH_SHORT).show();
                else
                    Toast.makeText(AlwayshomeApplication.getInstance(), "Login please.", Toast.LENGTH_SHORT).show();
            } else {
                try {
                    String errorMessage = response.errorBody().string();
                    JSONObject errorJson = new JSONObject(errorMessage);
                    String error = errorJson.optString("error");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return false;
        } else
            return baseResponse.code == 0;
    }

    public void onFail(Call<T> call, @Nullable Response<T> response) {

    }

    public void setLoadingDialog(Dialog dialog) {
        loading = dialog;
    }

    /**
     * Does nothing when no dialog is set or it is already hidden. An IllegalArgumentException from
     * dismiss is printed, and the field is cleared either way.
     */
    public void dismissDialog() {

        if (loading != null && loading.isShowing()) {
            try {
                loading.dismiss();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } finally {
                loading = null;
            }
        }
    }

    // When the request failed on the current proxy host, switch to the next one.
    // A proxy entry that is not an IPv4 address also matches the bracketed form of the host.
    protected void changeHostIp(String host) {

        // init_host returns the saved index checked against the merged list, so urls[last_host_ip]
        // is in range.
        int last_host_ip = AlwayshomeApplication.getInstance().init_host();
        String[] urls = AppConstant.proxyURL.split(",");
        String origin_url = urls[last_host_ip];
        // A host that differs from the current entry means the failed request went to an earlier
        // host, so the index is left alone. Example: the entry "[h]" with the host "h" still
        // rotates.
        if (!host.equals(origin_url)) {
            Pattern p = Pattern.compile("^(\\d|[1-9]\\d|1\\d{2}|2[0-4]\\d|25[0-5])(\\.(\\d|[1-9]\\d|1\\d{2}|2[0-4]\\d|25[0-5])){3}$");
            if (p.matcher(origin_url).matches()) {

                return;
            } else {
                if (!("[" + host + "]").equals(origin_url)) {

                    return;
                }
            }
        }


        // Wraps around: with three entries, index 2 becomes 0.
        last_host_ip = (last_host_ip + 1) >= urls.length ? 0 : (last_host_ip + 1);
        String new_url = urls[last_host_ip];
        origin_url = AppConstant.protoType + new_url;
        AppConstant.baseURL = origin_url;
        // The new index is saved, the change flags make HttpExcutor recreate its services, and
        // HttpAdapter.init rebuilds Retrofit on the new baseURL.
        PreferencesUtils.putInt(AlwayshomeApplication.getInstance(), "last_host_ip", last_host_ip);
        HttpExcutor.userChange = 1;
        HttpExcutor.goodsChange = 1;
        HttpExcutor.deviceChange = 1;
        HttpAdapter.init();
    }
}
