package com.mellelia.eng.alwayshome.client.device;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.mellelia.eng.alwayshome.R;
import com.mellelia.eng.alwayshome.client.entry.EntryActivity;
import com.mellelia.eng.alwayshome.client.main.MainActivity;
import com.melvinia.beacon.Beacon;
import com.melvinia.beacon.internal.core.model.BeaconNotification;
import com.melvinia.beacon.internal.push.Notifier;

/**
 * Receives FCM messages and token refreshes. Data and notification payloads are handled
 * independently, so a message carrying both goes through both branches.
 */
public class AppFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "AppFirebaseMsgService";

    /**
     * Called when message is received.
     * <p>
     * A notification body may carry a link, separated by '~': "{text}~{link}".
     * </p>
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if(remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());
            // A reply in a help conversation is the help SDK's to show.
            if (remoteMessage.getData().containsKey("conversationId")) {
                // Only data messages with a "conversationId" key go to the help SDK's notifier.
                // Other data payloads only reach scheduleJob.
                Notifier.Companion.showNotification(this, BeaconNotification.Companion.from(remoteMessage.getData()));
            }

            scheduleJob();
        }

        // Check if message contains a notification payload.
        if(remoteMessage.getNotification() != null) {
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());

            sendNotification(remoteMessage.getNotification().getTitle(),
                    remoteMessage.getNotification().getBody());
        }
    }

    /**
     * There are two scenarios when onNewToken is called:
     * 1) When a new token is generated on initial app startup
     * 2) Whenever an existing token is changed
     */
    @Override
    public void onNewToken(String token) {
        Log.d(TAG, "Refreshed token");

        sendRegistrationToServer(token);
    }

    private void scheduleJob() {
    }

    private void handleNow() {
        Log.d(TAG, "Short lived task is done.");
    }

    /**
     * Hands the new FCM token to MainActivity.
     *
     * @param token The new token.
     */
    private void sendRegistrationToServer(String token) {
        // The token is handed both to MainActivity and to the Beacon SDK, so pushes for each keep
        // working after a refresh.
        MainActivity.setFCMToken(token);
        Beacon.setFirebaseCloudMessagingToken(token);
    }

    /**
     * Create and show a simple notification containing the received FCM message.
     *
     * @param messageTitle FCM message title received.
     * @param messageBody FCM message body received.
     */
    private void sendNotification(String messageTitle, String messageBody) {
        Intent intent = new Intent();
        if (messageBody != null) {
            // Only a body that splits into exactly two parts is treated as "{text}~{link}". A body
            // with no '~' or with several is shown whole and opens the app. A trailing empty part
            // is dropped by split, so "text~" has one part.
            String newArray[] = messageBody.split("~");
            if (newArray != null && newArray.length == 2) {
                messageBody = newArray[0];
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(newArray[1]));
                Log.d(TAG, "notification title: " + newArray[0]);
                Log.d(TAG, "notification link: " + newArray[1]);
            }

        }
        // A message without a link opens the app.
        if (intent.getAction() == null) {
            intent.setClass(this, EntryActivity.class);
        }

        // FLAG_ONE_SHOT lets the pending intent be sent only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT);

        String channelId = getString(R.string.default_notification_channel_id);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelId)
                        .setSmallIcon(R.mipmap.ic_launcher_thundersurf)
                        .setContentTitle(messageTitle == null ? getString(R.string.fcm_message) : messageTitle)
                        .setContentText(messageBody == null ? "" : messageBody)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = "ThunderSurf title";
            NotificationChannel channel = new NotificationChannel(channelId,
                    channelName,
                    NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }

        // The fixed id 0 makes each new notification replace the previous one instead of stacking.
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
    }
}
