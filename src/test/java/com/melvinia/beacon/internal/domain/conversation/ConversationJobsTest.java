package com.melvinia.beacon.internal.domain.conversation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.mellelia.eng.alwayshome.client.device.AppFirebaseMessagingService;
import com.melvinia.beacon.Beacon;
import com.melvinia.beacon.internal.common.widget.BeaconDataView;
import com.melvinia.beacon.internal.domain.conversation.reply.ReplyActivity;
import com.melvinia.beacon.ui.BeaconActivity;
import com.melvinia.beacon.ui.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

import host.AppHost;

@RunWith(RobolectricTestRunner.class)
public class ConversationJobsTest {

    @Test
    public void aVisitorGivesAnEmailAndPagesThroughTheirPreviousMessages() throws Exception {
        AppHost host = new AppHost();
        // Seven conversations fill more than one page: the first page shows five, and scrolling
        // loads the other two.
        for (int i = 1; i <= 7; i++) host.help.addConversation("max@example.com", "Question " + i, "Text " + i, Collections.emptyMap());
        Activity help = host.bringToFront(new Intent(host.app, BeaconActivity.class));
        View previous = help.findViewById(R.id.beacon_previous_messages);
        // The button stays hidden until help has loaded, so the test waits for it before clicking.
        assertTrue(host.waitFor(() -> previous.getVisibility() == View.VISIBLE, 10));
        previous.performClick();
        Activity list = host.followUntilNextActivity(10);
        View prompt = list.findViewById(R.id.beacon_email_prompt);
        assertTrue(host.waitFor(() -> prompt.getVisibility() == View.VISIBLE, 10));

        TextInputLayout email = list.findViewById(R.id.email_prompt_layout);
        // Saving with the field empty must show the "required" error; "max@example" then checks
        // the separate invalid-address error.
        list.findViewById(R.id.save_email_button).performClick();
        assertTrue(host.waitFor(() -> "This field is required".equals(String.valueOf(email.getError())), 10));
        ((EditText) list.findViewById(R.id.email_prompt_email)).setText("max@example");
        list.findViewById(R.id.save_email_button).performClick();
        assertTrue(host.waitFor(() -> "Please use a valid email address".equals(String.valueOf(email.getError())), 10));

        ((EditText) list.findViewById(R.id.email_prompt_email)).setText("max@example.com");
        list.findViewById(R.id.save_email_button).performClick();
        // BeaconDataView exposes its list, which is the only way to count the loaded items.
        RecyclerView conversations = ((BeaconDataView) list.findViewById(R.id.beacon_root)).recyclerView;
        assertTrue(host.waitFor(() -> items(conversations) == 5, 10));
        // The newest conversation comes first, so "Question 7" sits at position 0.
        assertEquals("Question 7", ((TextView) conversations.findViewHolderForAdapterPosition(0).itemView
                .findViewById(R.id.conversations_item_first_thread)).getText().toString());
        // Scrolling far past the first page's end is what asks for the next page.
        conversations.scrollBy(0, 5000);
        assertTrue(host.waitFor(() -> items(conversations) == 7, 10));
        // Saving the email in the prompt is expected to set it on Beacon as well.
        assertEquals("max@example.com", Beacon.email());
    }

    @Test
    public void aConversationShowsItsThreadsPageByPageAndOpensAnAttachment() throws Exception {
        AppHost host = new AppHost();
        // Logging in first means openConversation never meets the email prompt, which it does not
        // handle.
        Beacon.login("nia@example.com");
        Map<String, byte[]> files = Collections.singletonMap("ab.txt", "router log".getBytes(StandardCharsets.UTF_8));
        String id = host.help.addConversation("nia@example.com", "Slow at night", "See the log.", files);
        // The message plus five replies makes six threads: five on the first page, and the sixth
        // after a scroll.
        for (int i = 1; i <= 5; i++) host.help.agentReply("nia@example.com", id, i % 2, "Answer " + i);

        Activity conversation = openConversation(host);
        RecyclerView threads = ((BeaconDataView) conversation.findViewById(R.id.beacon_root)).recyclerView;
        assertTrue(host.waitFor(() -> items(threads) == 5, 10));
        assertEquals("Slow at night", conversation.getTitle().toString());
        // Threads are listed newest first, so the last reply is at position 0.
        assertEquals("Answer 5", threadText(threads, 0, R.id.thread_body));
        assertEquals("Ada Field", threadText(threads, 1, R.id.thread_author));
        threads.scrollBy(0, 5000);
        assertTrue(host.waitFor(() -> items(threads) == 6, 10));

        // The original message is the oldest thread, at position 5, and it is the one that carries
        // the attachment.
        threads.scrollToPosition(5);
        // This lets the scrolled-to holder bind before it is looked up.
        host.followUntilIdle();
        ViewGroup attachments = threads.findViewHolderForAdapterPosition(5).itemView.findViewById(R.id.thread_attachments);
        attachments.getChildAt(0).performClick();
        assertTrue(host.waitFor(() -> shadowOf(conversation).peekNextStartedActivity() != null, 10));
        Intent open = shadowOf(conversation).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        // The view intent must point at a URI the app's own resolver can read, and the bytes must
        // match the uploaded file.
        try (InputStream in = host.app.getContentResolver().openInputStream(open.getData())) {
            assertArrayEquals("router log".getBytes(StandardCharsets.UTF_8), in.readAllBytes());
        }
    }

    @Test
    public void aReplyKeepsItsDraftWhenLeftAndReachesTheConversationWhenSent() throws Exception {
        AppHost host = new AppHost();
        Beacon.login("oli@example.com");
        String id = host.help.addConversation("oli@example.com", "Refund", "Please refund May.", Collections.emptyMap());
        host.help.agentReply("oli@example.com", id, 0, "Which order?");
        Activity conversation = openConversation(host);
        RecyclerView threads = ((BeaconDataView) conversation.findViewById(R.id.beacon_root)).recyclerView;
        // Two threads: the customer's message and the agent's reply.
        assertTrue(host.waitFor(() -> items(threads) == 2, 10));

        conversation.findViewById(R.id.beacon_reply).performClick();
        Activity reply = host.followUntilNextActivity(10);
        // Sending an empty reply must put an error on the text field rather than finish the
        // screen.
        reply.findViewById(R.id.beacon_send).performClick();
        assertTrue(host.waitFor(() -> ((EditText) reply.findViewById(R.id.beacon_reply_text)).getError() != null, 10));
        ((EditText) reply.findViewById(R.id.beacon_reply_text)).setText("Order 42");
        // Leaving with back keeps the typed text as a draft, which the reopened reply screen shows
        // again.
        reply.onBackPressed();
        assertTrue(host.waitFor(reply::isFinishing, 10));

        // The reply is reopened outside the conversation, so the conversation does not get its
        // result by itself.
        Intent replyIntent = ReplyActivity.Companion.createIntent(host.app, id);
        Activity again = host.bringToFront(replyIntent);
        EditText text = again.findViewById(R.id.beacon_reply_text);
        assertTrue(host.waitFor(() -> "Order 42".equals(text.getText().toString()), 10));
        again.findViewById(R.id.beacon_send).performClick();
        assertTrue(host.waitFor(again::isFinishing, 10));

        // The system hands the reply's result back to the conversation that asked for it.
        int request = shadowOf(conversation).getNextStartedActivityForResult().requestCode;
        // After the result arrives the conversation reloads: three threads, with the sent reply on
        // top.
        shadowOf(conversation).callOnActivityResult(request, shadowOf(again).getResultCode(), null);
        assertTrue(host.waitFor(() -> items(threads) == 3 && "Order 42".equals(threadText(threads, 0, R.id.thread_body)), 10));
    }

    @Test
    public void aGivenTokenSubscribesASentMessageAndAnAgentsReplyIsNotifiedAndAnsweredInline() throws Exception {
        AppHost host = new AppHost();
        Beacon.login("pia@example.com");
        // The token is set before the message goes out so that the server records it for this
        // device.
        Beacon.setFirebaseCloudMessagingToken("token-7");
        Activity help = host.bringToFront(new Intent(host.app, BeaconActivity.class));
        View getInTouch = help.findViewById(R.id.beacon_get_in_touch);
        assertTrue(host.waitFor(() -> getInTouch.getVisibility() == View.VISIBLE, 10));
        getInTouch.performClick();
        Activity form = host.followUntilNextActivity(10);
        // The form is ready once the status view has been hidden.
        assertTrue(host.waitFor(() -> form.findViewById(R.id.beacon_root).getVisibility() == View.GONE, 10));
        ((EditText) form.findViewById(R.id.beacon_message_name)).setText("Pia");
        ((EditText) form.findViewById(R.id.beacon_message_subject)).setText("Speed");
        ((EditText) form.findViewById(R.id.beacon_message_text)).setText("Slow tonight.");
        ((com.melvinia.beacon.internal.common.widget.customfields.CustomFieldViewContract) ((ViewGroup) form.findViewById(R.id.beacon_custom_fields))
                .getChildAt(0)).bindValue(new com.melvinia.beacon.internal.core.model.BeaconCustomFieldValue(11, "1"));
        // Custom field 11 is filled above; without it the send is refused.
        form.findViewById(R.id.beacon_send).performClick();
        // The install id is how the server's subscriber lists and push tokens identify this
        // device.
        String device = Beacon.datastore().getInstallId();
        assertTrue(host.waitFor(() -> host.help.subscribers.values().stream().anyMatch(ids -> ids.contains(device)), 10));
        assertEquals("token-7", host.help.pushTokens.get(device));

        // The server keeps conversations per email, and the one just sent is the first.
        String id = host.help.conversations.get("pia@example.com").get(0).get("id").getAsString();
        host.help.agentReply("pia@example.com", id, 0, "Try another server.");
        // These extras stand in for a push data message; "twi_title" is expected to become the
        // notification title.
        Intent push = new Intent(FirebaseMessagingService.ACTION_MESSAGE).putExtra("from", "help")
                .putExtra("conversationId", id).putExtra("twi_action", "reply").putExtra("twi_title", "Ada Field replied")
                .putExtra("mailboxId", "1").putExtra("twi_message_id", "m1").putExtra("twi_body", "Try another server.");
        // startCommand hands the push intent to the service, just as a delivery would.
        Robolectric.buildService(AppFirebaseMessagingService.class, push).create().startCommand(0, 1);
        NotificationManager manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is posted under the conversation id read as an int, so the id has to be
        // numeric.
        Notification shown = shadowOf(manager).getNotification(Integer.parseInt(id));
        assertEquals("Ada Field replied", shadowOf(shown).getContentTitle().toString());
        Intent open = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(BeaconConversationActivity.class.getName(), open.getComponent().getClassName());

        // The first action is the inline reply; its remote input is filled in the same way the
        // system would fill it.
        Notification.Action inline = shown.actions[0];
        Intent answer = new Intent();
        Bundle text = new Bundle();
        text.putCharSequence(inline.getRemoteInputs()[0].getResultKey(), "It works now.");
        android.app.RemoteInput.addResultsToIntent(inline.getRemoteInputs(), answer, text);
        inline.actionIntent.send(host.app, 0, answer);
        // Three threads are expected, oldest first: the message, the agent's reply, then the
        // inline answer at index 2.
        assertTrue(host.waitFor(() -> host.help.conversations.get("pia@example.com").get(0).getAsJsonArray("threads").size() == 3, 10));
        assertEquals("It works now.", host.help.conversations.get("pia@example.com").get(0).getAsJsonArray("threads")
                .get(2).getAsJsonObject().get("body").getAsString());
    }

    /** Opens help, then previous messages, then the newest conversation. */
    private static Activity openConversation(AppHost host) throws InterruptedException {
        // Login is expected beforehand; this helper does not answer an email prompt.
        Activity help = host.bringToFront(new Intent(host.app, BeaconActivity.class));
        View previous = help.findViewById(R.id.beacon_previous_messages);
        assertTrue(host.waitFor(() -> previous.getVisibility() == View.VISIBLE, 10));
        previous.performClick();
        Activity list = host.followUntilNextActivity(10);
        RecyclerView conversations = ((BeaconDataView) list.findViewById(R.id.beacon_root)).recyclerView;
        // Any loaded item is enough, because position 0 holds the newest conversation.
        assertTrue(host.waitFor(() -> items(conversations) > 0, 10));
        conversations.findViewHolderForAdapterPosition(0).itemView.performClick();
        return host.followUntilNextActivity(10);
    }

    private static String threadText(RecyclerView threads, int position, int id) {
        return ((TextView) threads.findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
    }

    private static int items(RecyclerView list) {
        // Before the first load there is no adapter, which counts as zero items; once set, the
        // adapter is expected to be an EndlessAdapter.
        return list.getAdapter() == null ? 0 : ((com.melvinia.beacon.internal.common.pagination.EndlessAdapter<?>) list.getAdapter()).getItems().size();
    }
}
