/*
 * Builds and posts Beacon conversation notifications from a BeaconNotification. The conversation
 * id, parsed as an Int, serves as the notification id. On SDK N and above, it is also the request
 * code of a reply action whose RemoteInput broadcast goes to BeaconPushReplyReceiver. The
 * companion's string constants are the contract with that receiver: the reply action, the
 * RemoteInput key and the conversation id extra must match on both sides. On SDK O and above, the
 * notification channel is created before each post.
 */
package com.melvinia.beacon.internal.push

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.os.Build.VERSION.SDK_INT
import android.os.Build.VERSION_CODES.N
import android.os.Build.VERSION_CODES.O
import android.support.annotation.VisibleForTesting
import android.support.v4.app.NotificationCompat
import android.support.v4.app.RemoteInput
import com.melvinia.beacon.internal.common.BeaconDependencies
import com.melvinia.beacon.internal.core.model.BeaconNotification
import com.melvinia.beacon.internal.domain.conversation.BeaconConversationActivity
import com.melvinia.beacon.internal.extensions.fromHtml
import com.melvinia.beacon.internal.extensions.fromHtmlCompact
import com.melvinia.beacon.ui.R

internal class Notifier {

    companion object {

        /**
         * RemoteInput stores the typed reply under this key, and the receiver reads the text back
         * with the same key.
         */
        @VisibleForTesting val notificationKeyReply = "com.melvinia.beacon.NOTIFICATION_KEY_REPLY"
        @VisibleForTesting val replyAction = "com.melvinia.beacon.ACTION_REPLY"
        @VisibleForTesting
        val conversationIdExtra = "com.melvinia.beacon.EXTRA_CONVERSATION_ID"

        fun showNotification(
            context: Context,
            notification: BeaconNotification
        ) {
            val conversationId = notification.conversationId
            // Throws NumberFormatException if the id is not numeric, so conversation ids must be
            // integer strings. For example, "42" becomes notification id 42, and a later notify
            // with 42 replaces that notification.
            val notificationId = conversationId.toInt()
            val notificationChannelId =
                context.getString(R.string.hs_beacon_notification_channel_id)
            val notificationChannelName =
                context.getString(R.string.hs_beacon_notification_channel_name)

            val notificationBuilder =
                createNotificationBuilder(context, notification, notificationChannelId)

            // The inline reply action is attached only on SDK N and above; older devices get the
            // notification with just its tap intent.
            if (SDK_INT >= N) {
                val replyAction = createReplyAction(context, conversationId, notificationId)
                notificationBuilder.addAction(replyAction)
            }

            showNotification(
                context,
                notificationChannelId,
                notificationChannelName,
                notificationId,
                notificationBuilder
            )
        }

        private fun createNotificationBuilder(
            context: Context,
            notification: BeaconNotification,
            notificationChannelId: String
        ): NotificationCompat.Builder {
            // Uses request code 0 with FLAG_ONE_SHOT: the tap intent opens the conversation screen
            // and can be sent only once.
            val pendingIntent = PendingIntent.getActivity(
                context,
                0,
                BeaconConversationActivity.createIntent(context, notification),
                PendingIntent.FLAG_ONE_SHOT
            )

            val soundUri =
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

            val color = BeaconDependencies
                .getInstance(context)
                .toolbarColors
                .primaryColor

            val title = notification.title.fromHtmlCompact()
            val text = notification.body.fromHtml()

            return NotificationCompat.Builder(context, notificationChannelId)
                .setColor(color)
                .setSmallIcon(R.drawable.hs_beacon_ic_notification)
                .setContentTitle(title)
                .setContentText(text)
                .setAutoCancel(true)
                .setSound(soundUri)
                .setContentIntent(pendingIntent)
        }

        private fun showNotification(
            context: Context,
            notificationChannelId: String,
            notificationChannelName: String,
            notificationId: Int,
            notificationBuilder: NotificationCompat.Builder
        ) {
            val notificationManager =
                context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

            // Channels are required on SDK O and above. The channel gets the same id the builder
            // was given, and it is created on every post, so no earlier setup call is needed.
            if (SDK_INT >= O) {
                val channel = NotificationChannel(
                    notificationChannelId,
                    notificationChannelName,
                    NotificationManager.IMPORTANCE_DEFAULT
                )
                notificationManager.createNotificationChannel(channel)
            }

            // Reusing the same id replaces an existing notification for that conversation instead
            // of adding a new one.
            notificationManager.notify(notificationId, notificationBuilder.build())
        }

        private fun createReplyAction(
            context: Context,
            conversationId: String,
            notificationId: Int
        ): NotificationCompat.Action {
            val sendLabel = context.getString(R.string.hs_beacon_notification_reply_action_label)
            val remoteInput = RemoteInput.Builder(notificationKeyReply)
                .setLabel(sendLabel)
                .build()

            // This explicit intent to the receiver carries the action it checks, the conversation
            // to reply to and the notification id to replace after sending.
            val intent = Intent(context, BeaconPushReplyReceiver::class.java)
                .apply {
                    action = replyAction
                    putExtra(conversationIdExtra, conversationId)
                    putExtra(Notification.EXTRA_NOTIFICATION_ID, notificationId)
                }

            // Using the conversation number as request code keeps each conversation's reply
            // PendingIntent distinct. FLAG_UPDATE_CURRENT refreshes the extras of an existing one
            // for the same conversation.
            val pendingIntent = PendingIntent.getBroadcast(
                context,
                Integer.valueOf(conversationId),
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT
            )

            // Attaching the RemoteInput gives the action a text field; the typed text arrives in
            // the broadcast intent.
            return NotificationCompat.Action.Builder(
                R.drawable.hs_beacon_notif_action_reply, sendLabel, pendingIntent
            )
                .addRemoteInput(remoteInput)
                .build()
        }
    }
}
