/*
 * Holds the logged-in user in static state, backed by two preferences: the is_login flag and the
 * user as JSON. setUserData stores the user, marks the app as logged in, calls every registered
 * listener, and may send a broadcast. getUserData loads the user from the JSON on first use. clear
 * wipes both the memory state and the preferences. init checks the stored flag and JSON again and
 * opens analytics with the username, or with null when logged out. The broadcast is sent only
 * while MainActivity.instance is non-null.
 */
package com.mellelia.eng.alwayshome.client.user;

import android.content.Intent;
import android.text.TextUtils;

import com.google.firebase.analytics.BaseAnalytics;
import com.mellelia.eng.alwayshome.R;
import com.mellelia.eng.alwayshome.base.application.AlwayshomeApplication;
import com.mellelia.eng.alwayshome.client.main.MainActivity;
import com.mellelia.eng.alwayshome.client.model.user.UserDetail;
import com.mellelia.eng.alwayshome.client.utils.JsonUtil;
import com.mellelia.eng.alwayshome.client.utils.PreferencesUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * 登录用户的本地管理器
 */

public class UserManager {
    /**
     * Broadcast action sent both when a user is set and when the user is cleared.
     */
    public static final String LOGIN_STATE_CHANGE_BROADCAST = "ahm_login_state_change";

    public interface OnLoginListener {
        void onLogin();
    }

    public static boolean isLogin;
    /**
     * Keyed by caller-chosen strings, so adding again under the same key replaces the earlier
     * listener.
     */
    private static Map<String, OnLoginListener> listeners;
    private static UserDetail userInfo;

    static {
        // Runs on first use of the class and needs the application instance to exist already.
        isLogin = PreferencesUtils.getBoolean(AlwayshomeApplication.getInstance(), R.string.is_login);
        listeners = new HashMap<>();
    }

    public static void addOnLoginListener(String key, OnLoginListener listener) {
        listeners.put(key, listener);
    }

    public static void removeOnLoginListener(String key) {
        listeners.remove(key);
    }

    public static void setUserData(UserDetail data) {
        // A null argument changes nothing and calls no listeners.
        if (data != null) {
            userInfo = data;
            String jsonStr = JsonUtil.objectToJsonString(data);
            PreferencesUtils.putString(AlwayshomeApplication.getInstance(), R.string.user_json, jsonStr);
            isLogin = true;
            // Listeners run in HashMap iteration order, which is not the order in which they were
            // added.
            for (Map.Entry<String, OnLoginListener> entry : listeners.entrySet()) {
                entry.getValue().onLogin();
            }
            if (MainActivity.instance != null) {
                Intent intent = new Intent(LOGIN_STATE_CHANGE_BROADCAST);
                AlwayshomeApplication.getInstance().sendBroadcast(intent);
            }
        }
    }

    public static UserDetail getUserData() {
        // Loads only when logged in and nothing is cached. The stored JSON is kept only if it has
        // a non-empty username; otherwise null is returned while isLogin stays true.
        if (userInfo == null && isLogin) {
            String data = PreferencesUtils.getString(AlwayshomeApplication.getInstance(), R.string.user_json);
            UserDetail info = JsonUtil.getGson().fromJson(data, UserDetail.class);
            if (info != null && info.user != null && !TextUtils.isEmpty(info.user.username)) {
                userInfo = info;
            }
        }
        return userInfo;
    }

    /**
     * 清除用户信息
     */
    public static void clear() {
        userInfo = null;
        isLogin = false;
        // The stored JSON is overwritten with an empty string, not removed.
        PreferencesUtils.putString(AlwayshomeApplication.getInstance(), R.string.user_json, "");
        PreferencesUtils.putBoolean(AlwayshomeApplication.getInstance(), R.string.is_login, false);
        if (MainActivity.instance != null) {
            Intent intent = new Intent(LOGIN_STATE_CHANGE_BROADCAST);
            AlwayshomeApplication.getInstance().sendBroadcast(intent);
        }
    }

    public static void init() {
        isLogin = PreferencesUtils.getBoolean(AlwayshomeApplication.getInstance(), R.string.is_login);
        if(isLogin) {
            String data = PreferencesUtils.getString(AlwayshomeApplication.getInstance(), R.string.user_json);
            UserDetail info = JsonUtil.getGson().fromJson(data, UserDetail.class);
            if (info != null && info.user != null && !TextUtils.isEmpty(info.user.username)) {
                userInfo = info;
                BaseAnalytics.open(userInfo.user.username);
            }else{
                // A flag with no valid stored user is reset in memory and in the preferences, so
                // later reads also see the app as logged out.
                isLogin = false;
                PreferencesUtils.putBoolean(AlwayshomeApplication.getInstance(), R.string.is_login, false);
            }
        }
        // This also covers the case just reset above, so analytics is opened exactly once on each
        // call to init.
        if(!isLogin) {
            BaseAnalytics.open(null);
        }
    }
}
