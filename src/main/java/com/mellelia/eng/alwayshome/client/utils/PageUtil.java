/*
 * Starts an Activity by class and, when timeout is true, also shows a login-timeout toast.
 */
package com.mellelia.eng.alwayshome.client.utils;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.mellelia.eng.alwayshome.base.application.AlwayshomeApplication;

public class PageUtil {

    public static void gotoActivity(Context context,Class classs){

        // The short form never shows the timeout toast.
        gotoActivity(context,classs,false);
    }

    public static void gotoActivity(Context context,Class classs, boolean timeout){
        Intent intent = new Intent(context,classs);
        context.startActivity(intent);

        if(timeout){

            // The toast uses the application context, so it does not depend on the Context that
            // started the Activity.
            Toast.makeText(AlwayshomeApplication.getInstance(),"Login timeout.Please login again.",Toast.LENGTH_SHORT).show();
        }
    }
}
