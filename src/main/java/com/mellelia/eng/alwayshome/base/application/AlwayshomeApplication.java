/*
 * Sets up app-wide state once per process. On create it records itself as the shared instance, and
 * only in the processes named "com.thundersurf.app" or "alwayshome.BootService" it also chooses
 * the proxy host, builds the HTTP client, and starts user, device, Branch, crash-logging, Facebook
 * and MelviniaUtils setup. init_host reads the saved host index from preferences, merges a stored
 * comma-separated host list into AppConstant.proxyURL and keeps the index in range. onCreate then
 * builds AppConstant.baseURL from that entry, and BaseHttpCallback calls init_host again when it
 * rotates hosts. The static instance is set before all of this so that code reached from onCreate
 * can use getInstance.
 */
package com.mellelia.eng.alwayshome.base.application;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.util.DisplayMetrics;

import com.tornevo.service.AppxService;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.mellelia.eng.alwayshome.R;
import com.mellelia.eng.alwayshome.base.crash.ErrorLog;
import com.mellelia.eng.alwayshome.base.http.HttpAdapter;
import com.mellelia.eng.alwayshome.client.constant.AppConstant;
import com.mellelia.eng.alwayshome.client.model.DeviceInfo;
import com.mellelia.eng.alwayshome.client.user.UserManager;
import com.mellelia.eng.alwayshome.client.utils.MelviniaUtils;
import com.mellelia.eng.alwayshome.client.utils.PreferencesUtils;

import io.branch.referral.Branch;

import java.util.List;

public class AlwayshomeApplication extends Application {

    /**
     * Compared against the running process name so that the heavy setup runs only in the main
     * process or the boot-service process; any other process gets only the shared instance.
     */
    private static final String MIAN_PROCESS = "com.thundersurf.app";
    /**
     * Null until onCreate assigns it.
     */
    private static AlwayshomeApplication instance;
    private AppxService mService;
    public static boolean isDebug = false;

    public static AlwayshomeApplication getInstance() {
        return instance;
    }

    public AppxService getService() {
        return mService;
    }

    public void setService(AppxService sv) {
        System.out.println("AppxApplication.setService OK");
        mService = sv;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        instance = this;
        String currentProcessName = getCurrentProcessName();

        // An empty process name, which getCurrentProcessName returns when no running process
        // matches this pid, skips all setup.
        if (MIAN_PROCESS.equals(currentProcessName) || "alwayshome.BootService".equals(currentProcessName)) {

            // init_host must run before the split below, because it may append stored hosts to
            // AppConstant.proxyURL and it resets an out-of-range index to 0, which keeps
            // urls[last_host_ip] in bounds. Example: with proxyURL "a,b" and a saved index of 3,
            // the index becomes 0 and baseURL becomes protoType + "a".
            int last_host_ip = init_host();
            String[] urls = AppConstant.proxyURL.split(",");
            AppConstant.baseURL = AppConstant.protoType + urls[last_host_ip];
            // HttpAdapter reads AppConstant.baseURL, so it is built only after baseURL is set.
            HttpAdapter.init();
            UserManager.init();
            // A device id already set elsewhere is kept; only a null or empty one is filled from
            // DeviceInfo.
            if (AppConstant.device_id == null || AppConstant.device_id.isEmpty())
                AppConstant.device_id = DeviceInfo.getDeviceInfo(AlwayshomeApplication.getInstance()).DeviceIdentifier;
            Branch.getAutoInstance(this);
            DisplayMetrics dm = getResources().getDisplayMetrics();
            int width = dm.widthPixels;
            int height = dm.heightPixels;
            AppConstant.SCREEN_WIDTH = width;
            AppConstant.SCREEN_HEIGHT = height;
            // The constructor installs the object as the default uncaught-exception handler, so no
            // reference to it is kept here.
            new ErrorLog();
            FacebookSdk.sdkInitialize(this.getApplicationContext());
            AppEventsLogger.activateApp(this);

            MelviniaUtils.initMelvinia();

        }
    }

    /**
     * Finds this process's name by matching its pid in the running-process list. Returns an empty
     * string if the list is null or empty, or if no entry matches.
     */
    public String getCurrentProcessName() {
        String currentProcName = "";
        int pid = android.os.Process.myPid();
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningAppList = manager.getRunningAppProcesses();
        if (runningAppList != null && runningAppList.size() > 0) {
            for (ActivityManager.RunningAppProcessInfo processInfo : runningAppList) {
                if (processInfo.pid == pid) {
                    currentProcName = processInfo.processName;
                    break;
                }
            }
        }

        return currentProcName;
    }

    // Returns the index of the proxy host to use, merging in the stored host list.
    public int init_host() {

        int last_host_ip = PreferencesUtils.getInt(this.getInstance(), "last_host_ip");
        // -1 is treated as no saved index, so 0 is stored and used instead.
        if (last_host_ip == -1) {

            PreferencesUtils.putInt(this.getInstance(), "last_host_ip", 0);
            last_host_ip = 0;
        }
        String proxyUrl = PreferencesUtils.getString(this.getInstance(), R.string.host_list);
        String version_name_dynamic = PreferencesUtils.getString(this.getInstance(), R.string.version_name);
        String version_name_static = null;
        try {
            version_name_static = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Stored hosts are merged only when the version name saved with them equals the installed
        // version name. If the installed name could not be read it stays null, equals returns
        // false, and only the built-in list is used.
        if (!proxyUrl.isEmpty() && version_name_dynamic.equals(version_name_static)) {
            String[] dynamicUrls = proxyUrl.split(",");
            for (int i = 0; i < dynamicUrls.length; i++) {

                // Example: a built-in list "a.com,b.com" and a stored list "b.com,c.com" give
                // "a.com,b.com,c.com".
                if (!AppConstant.proxyURL.contains(dynamicUrls[i]))
                    AppConstant.proxyURL = AppConstant.proxyURL + "," + dynamicUrls[i];
            }
        }

        // Keeps the index valid for the merged list: an index past its end restarts at 0 and is
        // saved.
        if (last_host_ip >= AppConstant.proxyURL.split(",").length) {
            PreferencesUtils.putInt(this.getInstance(), "last_host_ip", 0);
            last_host_ip = 0;
        }

        return last_host_ip;
    }

}
