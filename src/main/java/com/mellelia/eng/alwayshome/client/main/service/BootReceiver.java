package com.mellelia.eng.alwayshome.client.main.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * Starts BootService with "isFromBoot" once the device has booted.
 */
public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other action reaching this receiver is ignored.
        if (!Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) return;
        // The extra marks this start as coming from boot rather than from the app.
        Intent service = new Intent(context, BootService.class).putExtra("isFromBoot", true);
        // From API 26 a service started from the background must go foreground, as BootService does.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(service);
        } else {
            context.startService(service);
        }
    }
}
