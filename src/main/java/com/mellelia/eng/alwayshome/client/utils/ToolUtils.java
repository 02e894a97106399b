/*
 * Holds app-wide helpers: formatting a millisecond duration as a clock string, the product flags
 * and name, and device checks for TV mode, one board model and Android O targeting. isThunderSurf
 * is fixed to true and isFireTv and isSharingHp to false, so getProductName always returns
 * "ThunderSurf".
 */
package com.mellelia.eng.alwayshome.client.utils;

import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;

import com.mellelia.eng.alwayshome.base.application.AlwayshomeApplication;

public class ToolUtils {

    private static final int PERMISSION_BASIC_REQUEST = 123;
    /**
     * Splits millis into hours, minutes and seconds by integer division and remainder. For
     * example, 3725000 gives 1 hour, 2 minutes and 5 seconds, and returns "1:02:05".
     */
    public static String formatMillis(long millis){

        long hours = millis/(1000*60*60);
        long mins = (millis%(1000*60*60))/(1000*60);
        long sec = ((millis%(1000*60*60))%(1000*60))/1000;

        String result = "";

        // Hours are padded only when zero: 0 gives "00:", but 5 hours gives "5:" and 12 gives
        // "12:".
        if(hours>0){
            result+=(hours+":");
        }else {
            result+=("00:");
        }

        if(mins>=0){
            if(mins>9){
                result+=(mins+":");
            }else {
                result+=("0"+mins+":");
            }
        }else {
            result+=("00:");
        }

        // Seconds below 10 get a leading zero, so 5 becomes "05".
        if(sec>9){
            result+=sec;
        }else {
            result+=("0"+sec);
        }

        return  result;
    }

    public static boolean isThunderSurf(){
        return true;
    }

    public static boolean isS905(){
        // All three build fields must match exactly; a different model, brand or ABI returns
        // false.
        if(Build.MODEL.equals("u211") && Build.BRAND.equals("Amlogic") && Build.CPU_ABI.equals("armeabi-v7a")){
            return true;
        }
        return false;
    }

    public static boolean isTelevision() {
        // Uses the application context, so this works without an Activity at hand.
        UiModeManager uiModeManager = (UiModeManager) AlwayshomeApplication.getInstance().getSystemService(Context.UI_MODE_SERVICE);

        return uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
    }

    public static boolean isFireTv(){
        return false;
    }

    /**
     * True only when the device runs O or later and the app also targets O or later.
     */
    public static boolean isAndroid_O() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                AlwayshomeApplication.getInstance().getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.O &&
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return true;
        } else {
            return false;
        }
    }

    public static String getProductName(){
        if (isThunderSurf()){
            return "ThunderSurf";
        } else {
            return "AlwaysHome Mobile";
        }
    }

    public static boolean isSharingHp(){
        return false;
    }
}
