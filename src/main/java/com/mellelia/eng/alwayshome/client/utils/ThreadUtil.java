/*
 * Shares one Handler, bound to the Looper of the thread that first loads this class.
 */
package com.mellelia.eng.alwayshome.client.utils;

import android.os.Handler;

public class ThreadUtil {

    private static Handler uiHandler = new Handler();

    public static Handler getUiHandler(){

        return uiHandler;
    }
}
