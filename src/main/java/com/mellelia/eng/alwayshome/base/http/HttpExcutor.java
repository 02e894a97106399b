/*
 * Lazily created holder for the app's Retrofit service interfaces, each built from
 * HttpAdapter.instance on first use. The user, goods and device services are rebuilt on their next
 * request when their static change flag is 1. BaseHttpCallback sets these flags after switching
 * hosts, and each getter resets its flag to 0. The usage service has no flag and keeps the first
 * one created.
 */
package com.mellelia.eng.alwayshome.base.http;

import com.mellelia.eng.alwayshome.client.device.DeviceHttpServices;
import com.mellelia.eng.alwayshome.client.main.goods.http.GoodsHttpRequestServices;
import com.mellelia.eng.alwayshome.client.usage.http.UsageHttpService;
import com.mellelia.eng.alwayshome.client.user.service.UserHttpRequestServices;

public class HttpExcutor {

    private static HttpExcutor instance = null;
    private UserHttpRequestServices userSerives;
    private GoodsHttpRequestServices planSerives;
    private DeviceHttpServices deviceSerives;
    private UsageHttpService usageHttpService;
    public static int userChange = 0;
    public static int goodsChange = 0;
    public static int deviceChange = 0;

    private HttpExcutor() {
    }

    public static HttpExcutor getInstance() {

        if (instance == null) {

            // Double-checked creation that locks on a string literal; the literal is interned, so
            // all callers share one lock.
            synchronized ("lock") {
                if (instance == null) {
                    instance = new HttpExcutor();
                }
            }
        }
        return instance;

    }

    public UserHttpRequestServices getUserSerivces() {
        // Example: after a host switch sets userChange to 1, the next call creates a fresh service
        // on the new Retrofit and clears the flag, and later calls reuse that service.
        if (userSerives == null || userChange == 1) {

            userSerives = HttpAdapter.instance.create(UserHttpRequestServices.class);
            userChange = 0;
        }
        return userSerives;
    }

    public GoodsHttpRequestServices getGoodsServices() {
        if (planSerives == null || goodsChange == 1) {

            planSerives = HttpAdapter.instance.create(GoodsHttpRequestServices.class);
            goodsChange = 0;
        }
        return planSerives;
    }

    public DeviceHttpServices getDeviceServices() {
        if (deviceSerives == null || deviceChange == 1) {

            deviceSerives = HttpAdapter.instance.create(DeviceHttpServices.class);
            deviceChange = 0;
        }
        return deviceSerives;
    }

    public UsageHttpService getUsageService() {
        if (usageHttpService == null) {

            usageHttpService = HttpAdapter.instance.create(UsageHttpService.class);
        }
        return usageHttpService;
    }
}
