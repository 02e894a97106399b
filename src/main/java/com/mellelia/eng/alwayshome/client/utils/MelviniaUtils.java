/*
 * Wraps the Beacon support-chat SDK. initMelvinia builds a Beacon for the current product, records
 * success in hasInit, then logs out any leftover session. Logout and the email overload of
 * openChat act only after a successful init and print SDK exceptions instead of throwing them. The
 * single-argument openChat opens the chat screen without checking hasInit.
 */
package com.mellelia.eng.alwayshome.client.utils;

import android.content.Context;

import com.melvinia.beacon.Beacon;
import com.melvinia.beacon.ui.BeaconActivity;

public class MelviniaUtils {

    private static boolean hasInit;

    public static boolean getHasInit(){
        return hasInit;
    }

    public static void initMelvinia(){
        try{
            if(ToolUtils.isThunderSurf())
                new Beacon.Builder()
                        .withBeaconId("YOUR_THUNDERSURF_BEACON_ID")
                        .build();
            else
                new Beacon.Builder()
                        .withBeaconId("YOUR_ALWAYSHOME_BEACON_ID")
                        .build();
            // Reached only if building the Beacon did not throw; otherwise the catch leaves
            // hasInit false and all guarded calls become no-ops.
            hasInit = true;
        }catch (Exception e){
            e.printStackTrace();
            hasInit = false;
        }
        if(hasInit) {
            try {
                if (Beacon.isLoggedIn()) {
                    Beacon.logout();
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    public static void Logout(){
        if(hasInit) {
            try {
                if (Beacon.isLoggedIn()) {
                    Beacon.logout();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void openChat(Context context){
        BeaconActivity.open(context);
    }

    public static void openChat(Context context,String email){
        if(hasInit) {
            try {
                // Logs in with the email before opening the chat; if login throws, the chat screen
                // is not opened.
                Beacon.login(email);
                BeaconActivity.open(context);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }
}
