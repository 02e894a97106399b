/*
 * Handles the inline reply typed into a Beacon conversation notification. When the broadcast
 * carries the reply action, it reads the typed text, the conversation id and the notification id
 * from the intent. It then builds a reply sender from the shared dependencies and sends the reply
 * off the main thread. Only a ContactFormState.Sent result leads to a confirmation, which is
 * posted under the same notification id.
 */
package com.melvinia.beacon.internal.push

import android.app.Notification
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.support.v4.app.NotificationCompat
import android.support.v4.app.NotificationManagerCompat
import android.support.v4.app.RemoteInput
import com.melvinia.beacon.internal.common.BeaconDependencies
import com.melvinia.beacon.internal.domain.attachment.AttachmentUploader
import com.melvinia.beacon.internal.domain.conversation.reply.ConversationReplySender
import com.melvinia.beacon.internal.store.ContactFormState
import com.melvinia.beacon.ui.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Listens for notification actions registered in Android's Notification Area.
 */
internal class BeaconPushReplyReceiver : BroadcastReceiver() {

    private lateinit var sendReplyUseCase: ConversationReplySender
    private val notificationIdExtra = Notification.EXTRA_NOTIFICATION_ID

    override fun onReceive(
        context: Context,
        intent: Intent
    ) {
        if (intent.action == Notifier.replyAction) {
            // Set on each reply broadcast, before the coroutine that reads it is launched.
            sendReplyUseCase = createSendReplyUseCase(context)

            val stringResolver = BeaconDependencies.getInstance(context).stringResolver
            val messageSuccess = stringResolver.getReplySentText()
            val message = getReplyText(intent)
            // Falls back to 0 if the extra is missing. Notifier stores the conversation number
            // here, so conversation 42 is replaced under id 42 below.
            val notificationId = intent.getIntExtra(notificationIdExtra, 0)
            val conversationId = intent.getStringExtra(Notifier.conversationIdExtra)
            // Same channel id that Notifier posts to.
            val notificationChannelId =
                context.getString(R.string.hs_beacon_notification_channel_id)

            // The send runs on IO and the notification is posted only after it was sent. If the
            // send fails, the original notification stays as it was.
            GlobalScope.launch(Dispatchers.Main) {
                val sent = withContext(Dispatchers.IO) {
                    // No attachments are sent; the returned state, not an exception, decides
                    // whether a confirmation appears.
                    sendReplyUseCase.sendReply(conversationId, message.toString(), listOf())
                }
                if (sent !is ContactFormState.Sent) return@launch

                val repliedNotification = NotificationCompat.Builder(context, notificationChannelId)
                    .setSmallIcon(R.drawable.hs_beacon_ic_notification)
                    .setContentText(messageSuccess)
                    .build()

                val notificationManager = NotificationManagerCompat.from(context)
                // Notifying with the existing id swaps the reply prompt for the success text.
                notificationManager.notify(notificationId, repliedNotification)
            }
        }
    }

    /**
     * The sender and its AttachmentUploader share one apiRepository.
     */
    private fun createSendReplyUseCase(context: Context): ConversationReplySender {
        val dependencies = BeaconDependencies.getInstance(context)
        val uploader = AttachmentUploader(dependencies.apiRepository)
        return ConversationReplySender(
            dependencies.apiRepository,
            uploader,
            dependencies.datastore,
            dependencies.draftsProvider
        )
    }

    /**
     * Null when the intent holds no RemoteInput results under Notifier's reply key.
     */
    private fun getReplyText(intent: Intent): CharSequence? {
        return RemoteInput.getResultsFromIntent(intent)
            ?.getCharSequence(Notifier.notificationKeyReply)
    }

}
