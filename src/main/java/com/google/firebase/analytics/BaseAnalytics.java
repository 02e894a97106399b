/*
 * Sends app events and user identity to Firebase Analytics through static methods that share one
 * FirebaseAnalytics instance. The public methods, such as open, login and click, build an event
 * name and a Bundle of string parameters, either directly or through the private logEvent
 * overloads, and pass them to logEvent. Login and open set the user id first, so the event is
 * attributed to that user.
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

import com.mellelia.eng.alwayshome.base.application.AlwayshomeApplication;

public class BaseAnalytics {

    // 用户参数常量
    public static final String PARAM_USERNAME = "username";
    public static final String PARAM_LOGON_REMENBER = "is_remember";

    // 操作常量
    public static final String EVENT_SHARE = "share";
    public static final String EVENT_CLICK = "click";
    public static final String EVENT_LOGIN = "login";
    public static final String EVENT_LOGOUT = "logout";
    public static final String EVENT_ACTION = "action";
    public static final String EVENT_APP_OPEN = "app_open";
    public static final String EVENT_SELECT_CONTENT = "select_content";

    public static final String PARAM_CONTENT_TYPE = "content_type";
    public static final String PARAM_ITEME_ID = "item_id";
    public static final String PARAM_ITEME_NAME = "item_name";

    /**
     * Created when the class is first loaded, so AlwayshomeApplication.getInstance() must already
     * return the running application before any method here is called.
     */
    private static FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(AlwayshomeApplication.getInstance());

    public static void setUserId(String userId)
    {
        mFirebaseAnalytics.setUserId(userId);
    }

    /**
     * Unlike setUserId(String), this looks up the instance from the given context instead of using
     * the cached field.
     */
    public static void setUserId(Context context, String userId)
    {
        // Obtain the FirebaseAnalytics instance.
        FirebaseAnalytics.getInstance(context).setUserId(userId);
    }

    public static void setUserProperty(String name, String value)
    {
        mFirebaseAnalytics.setUserProperty(name, value);
    }

    /**
     * Passing null instead of a Bundle sends the event without parameters.
     */
    private static void logEvent(String key)
    {
        mFirebaseAnalytics.logEvent(key, null);
    }

    private static void logEvent(String key, String contentType)
    {
        Bundle bundle = new Bundle();
        bundle.putString(PARAM_CONTENT_TYPE, contentType);
        mFirebaseAnalytics.logEvent(key, bundle);
    }

    private static void logEvent(String key, String contentType, String itemId)
    {
        Bundle bundle = new Bundle();
        bundle.putString(PARAM_CONTENT_TYPE, contentType);
        bundle.putString(PARAM_ITEME_ID, itemId);
        mFirebaseAnalytics.logEvent(key, bundle);
    }

    public static void open(String userId)
    {
        setUserId(userId);
        Bundle bundle = new Bundle();
        bundle.putString(PARAM_USERNAME, userId);
        mFirebaseAnalytics.logEvent(EVENT_APP_OPEN, bundle);
    }

    public static void login(String userId, boolean isRemember)
    {
        setUserId(userId);
        // 用户登陆成功
        Bundle bundle = new Bundle();
        // The flag is sent as the string "true" or "false", since only string parameters are put
        // in the Bundle here.
        bundle.putString(PARAM_LOGON_REMENBER, String.valueOf(isRemember));
        mFirebaseAnalytics.logEvent(EVENT_LOGIN, bundle);
    }

    public static void logout(String userId)
    {
        setUserId(null);
        // 退出登陆
        mFirebaseAnalytics.logEvent(EVENT_LOGOUT, null);
    }

    public static void selectContent(String itemId, String itemName)
    {
        logEvent(BaseAnalytics.EVENT_SELECT_CONTENT, itemId, itemName);
    }

    public static void share(String shareComponent)
    {
        logEvent(EVENT_SHARE, shareComponent);
    }

    /**
     * Always logs a click event with the content type. The two service names add a second event
     * with no parameters, so click("StartService") sends both click and start_service.
     */
    public static void click(String contentType)
    {
        logEvent(EVENT_CLICK, contentType);

        if ("StartService".equals(contentType))
        {
            logEvent("start_service");
        }
        else if ("StopService".equals(contentType))
        {
            logEvent("stop_service");
        }
    }

}
