/*
 * Static fields shared across the app: screen size, device identifiers, input validation patterns,
 * server address parts and the saved session cookie and CSRF token. COOKIE and CSRFTOKEN are read
 * from preferences once, when this class is first loaded, so later preference writes reach them
 * only if the fields are reassigned.
 */
package com.mellelia.eng.alwayshome.client.constant;

import com.mellelia.eng.alwayshome.R;
import com.mellelia.eng.alwayshome.base.application.AlwayshomeApplication;
import com.mellelia.eng.alwayshome.client.utils.PreferencesUtils;

import java.util.HashMap;
import java.util.Map;

public class AppConstant {

    public static int SCREEN_HEIGHT, SCREEN_WIDTH;
    public static String DEVICD_ID;
    public static final String IPV4_PATTERN = "^(\\d|[1-9]\\d|1\\d{2}|2[0-4]\\d|25[0-5])(\\.(\\d|[1-9]\\d|1\\d{2}|2[0-4]\\d|25[0-5])){3}$";
    public static final String EMAIL_PATTERN = ".+@.+\\.[a-z]+";
    public static final String device_type = "Android";

    public static String protoType = "https://";
    public static String host = "www.service.example";
    public static String baseURL;
    public static String[] imageUrls;
    public static String proxyURL = "203.0.113.1,203.0.113.2,203.0.113.3,203.0.113.4,203.0.113.5,[2001:db8::5]";

    public static String COOKIE = PreferencesUtils.getString(AlwayshomeApplication.getInstance(),R.string.cookie);
    public static String CSRFTOKEN = PreferencesUtils.getString(AlwayshomeApplication.getInstance(),R.string.csrftoken);

    public static Map<String, String> deviceId = new HashMap<>();
    public static String device_id = "";
}
