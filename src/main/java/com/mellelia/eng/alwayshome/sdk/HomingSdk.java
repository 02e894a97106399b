/*
 * A static facade that sets up the app's networking, user and VPN layers and then hands VPN work
 * to one ServiceManage instance. init stores the Context, fills the shared AppConstant.deviceId
 * map, builds the base URL, initializes HttpAdapter and UserManager, and takes the ServiceManage
 * singleton. The VPN, traffic and running-time methods all forward to that instance, so init must
 * run before any of them. Username and expiry are read from UserManager only while it reports a
 * login.
 */
package com.mellelia.eng.alwayshome.sdk;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.util.Log;

import com.tornevo.service.AppxService;
import com.mellelia.eng.alwayshome.R;
import com.mellelia.eng.alwayshome.base.http.HttpAdapter;
import com.mellelia.eng.alwayshome.client.constant.AppConstant;
import com.mellelia.eng.alwayshome.client.user.UserManager;
import com.mellelia.eng.alwayshome.client.utils.PreferencesUtils;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

/**
 * Homing Sdk
 * Serve as a facade for the entire business
 */
public class HomingSdk {
    public static final String TAG = "HomingSdk";
    private static final String version = "";
    /**
     * Shared by every static method; set by setContext or init, and getUniqueDeviceID needs it
     * non-null to reach the content resolver.
     */
    private static Context mContext;
    private static AppxService mService;
    /**
     * After init this refers to the same map object as AppConstant.deviceId, not a separate copy.
     */
    private static Map<String, String> mDeviceId;
    private static String mPartnerId;
    /**
     * Stays null until init runs, so calling any delegating method before init throws a
     * NullPointerException.
     */
    private static ServiceManage serviceManage;

    public static void setContext(Context context) {
        mContext = context;
    }


    public static Context getContext() {
        return mContext;
    }

    public static AppxService getService() {
        return mService;
    }

    public static void setService(AppxService service) {
        System.out.println("AppxApplication.setService OK");
        mService = service;

    }

    /**
     * Api to be called first and only once
     */
    public static void init(Context context) {
        mContext = context;
        // Runs after mContext is assigned because it reads Settings.Secure through the context.
        getUniqueDeviceID();
        mDeviceId = AppConstant.deviceId;
        PreferencesUtils.putString(getContext(),R.string.version_name,"Android-3.4.1.1");
        // Built before HttpAdapter.init and UserManager.init are called.
        AppConstant.baseURL = AppConstant.protoType + AppConstant.host;
        HttpAdapter.init();
        UserManager.init();
        serviceManage = ServiceManage.getInstance();
    }


    public static String getUsername() {
        // Returns null when no user is logged in, so callers must handle a null name.
        if (UserManager.isLogin) {
            return UserManager.getUserData().user.username;
        }
        return null;
    }

    public static String getExpireTime() {
        if (UserManager.isLogin) {
            return UserManager.getUserData().expire_time;
        }
        return null;
    }

    /**
     * Start the vpn service
     */
    public static void startVPN() {
        serviceManage.startVPN();
    }

    /**
     * Stop the vpn service
     */
    public static void stopVPN() {
        serviceManage.stopVPN();
    }

    /**
     * Setting up an injection callback
     *
     * @param onVpnListenerCall
     */
    public static void setVPNListenerCall(OnVPNListenerCall onVpnListenerCall) {
        serviceManage.setVpnListenerCall(onVpnListenerCall);
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        serviceManage.onActivityResult(requestCode, resultCode, data);

    }

    /**
     * @return Is VPN running
     */
    public static boolean isVpnWorking() {
        return serviceManage.isVpnWorking();
    }
    /**
     * the current mode is homeproxy mode
     */
    public static boolean isHomeproxy() {
        return serviceManage.isHomeproxy();
    }


    public interface OnListenerCall {
        void onCall(int code, String agent);
    }

    public static List<String> getAvailableHomeproxy() {
        return null;
    }

    public static void setConfig(String proxy, OnListenerCall onLogin) {
    }

    public static void setConfigHomeproxy(boolean useHomeproxy, OnListenerCall onLogin) {

    }

    /**
     * Adds no methods, so any implementation can be passed straight to
     * ServiceManage.setVpnListenerCall.
     */
    public interface OnVPNListenerCall extends ServiceManage.OnVpnListenerCall {
    }

    /**
     * return Device traffic info
     * */
    public static String getFlowInfo() {
        return serviceManage.getTrafficData();
    }
    /**
     * return VPN running time
     * */
    public static String getVpnRunningTime() {
        return serviceManage.getVpnRunningTime();
    }
    private static void getUniqueDeviceID() {

        // getString can return null when the setting is absent; that case is normalized below.
        String m_szAndroidID = Settings.Secure.getString(mContext.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        String m_serial = "";
        try {
            Class<?> c = Class.forName("android.os.Build");
            Field serial = c.getField("SERIAL");
            // SERIAL is static, so the object passed to get is ignored; any reflection failure is
            // swallowed and leaves m_serial at its initial value.
            m_serial = serial.get(c).toString();
        } catch (Exception e) {

        }

        m_szAndroidID = m_szAndroidID == null ? "" : m_szAndroidID;
        m_serial = m_serial == null ? "" : m_serial;
        // The same three keys are written on each call, so a repeated init overwrites the earlier
        // entries rather than adding new ones.
        AppConstant.deviceId.put("Imei", "");
        AppConstant.deviceId.put("AndroidId", m_szAndroidID);
        AppConstant.deviceId.put("Serial", m_serial);
        Log.d("AppConstant.deviceId", AppConstant.deviceId + "");

    }
}
