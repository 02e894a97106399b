/*
 * Stand-in for Firebase Cloud Messaging (not served by the registry; its servers can't be
 * reached): a service that turns the intents it is started with into callbacks, a message
 * (action com.google.firebase.MESSAGING_EVENT) into onMessageReceived and a new token (action
 * com.google.firebase.messaging.NEW_TOKEN, extra "token") into onNewToken.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    public static final String ACTION_MESSAGE = "com.google.firebase.MESSAGING_EVENT";
    public static final String ACTION_NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN";

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_NEW_TOKEN.equals(intent.getAction())) {
                // Main thread here; FCM calls these callbacks from a background thread.
                onNewToken(intent.getStringExtra("token"));
            } else if (ACTION_MESSAGE.equals(intent.getAction())) {
                onMessageReceived(new RemoteMessage(intent.getExtras()));
            }
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
