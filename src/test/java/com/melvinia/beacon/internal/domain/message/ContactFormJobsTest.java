package com.melvinia.beacon.internal.domain.message;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.melvinia.beacon.Beacon;
import com.melvinia.beacon.internal.common.widget.BeaconDataView;
import com.melvinia.beacon.internal.common.widget.customfields.CustomFieldViewContract;
import com.melvinia.beacon.internal.core.model.BeaconCustomFieldValue;
import com.melvinia.beacon.model.PreFilledForm;
import com.melvinia.beacon.ui.BeaconActivity;
import com.melvinia.beacon.ui.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import host.AppHost;
import server.HelpServer;

@RunWith(RobolectricTestRunner.class)
public class ContactFormJobsTest {

    @Test
    public void aVisitorSendsAMessageFromGetInTouchAfterTheFormIsChecked() throws Exception {
        AppHost host = new AppHost();
        Activity form = openForm(host);
        assertEquals(View.VISIBLE, form.findViewById(R.id.previous_message_participant_one).getVisibility());

        // Sending the empty form marks every required field, and an empty email gets the
        // invalid-address message.
        form.findViewById(R.id.beacon_send).performClick();
        assertTrue(host.waitFor(() -> field(form, R.id.beacon_message_text).getError() != null, 10));
        assertNotNull(field(form, R.id.beacon_message_name).getError());
        assertNotNull(field(form, R.id.beacon_message_subject).getError());
        assertEquals("Please use a valid email address", field(form, R.id.beacon_message_email).getError().toString());

        field(form, R.id.beacon_message_name).setText("Ivy");
        field(form, R.id.beacon_message_email).setText("ivy@example");
        field(form, R.id.beacon_message_subject).setText("Cannot connect");
        field(form, R.id.beacon_message_text).setText("It stops at connecting.");
        form.findViewById(R.id.beacon_send).performClick();
        // Lets the refused send finish, so that the empty server check below proves nothing was
        // sent.
        host.followUntilIdle();
        assertNotNull(field(form, R.id.beacon_message_email).getError());
        // The config's custom fields: the required dropdown is left empty, so the send is refused.
        assertTrue(host.help.conversations.isEmpty());

        field(form, R.id.beacon_message_email).setText("ivy@example.com");
        ViewGroup customFields = form.findViewById(R.id.beacon_custom_fields);
        ((CustomFieldViewContract) customFields.getChildAt(0)).bindValue(new BeaconCustomFieldValue(11, "2"));
        // A valid email and custom field 11 are the last things needed for the send to go through.
        form.findViewById(R.id.beacon_send).performClick();
        BeaconDataView status = form.findViewById(R.id.beacon_root);
        // On success the status view replaces the form, showing a title and then a body line.
        assertTrue(host.waitFor(() -> status.getVisibility() == View.VISIBLE
                && "We are on it".equals(((TextView) ((ViewGroup) status.messageView).getChildAt(0)).getText().toString()), 10));
        assertEquals("You'll get an email reply within a few hours.",
                ((TextView) ((ViewGroup) status.messageView).getChildAt(1)).getText().toString());

        // The server stores each conversation under the sender's email, and this is the first.
        JsonObject sent = host.help.conversations.get("ivy@example.com").get(0);
        assertEquals("Cannot connect", sent.get("subject").getAsString());
        assertEquals("Ivy", sent.get("name").getAsString());
        assertEquals(11, sent.getAsJsonArray("fields").get(0).getAsJsonObject().get("id").getAsInt());
        // Sending is also expected to create the customer on the server.
        assertTrue(host.help.customers.containsKey("ivy@example.com"));
    }

    @Test
    public void attachmentsAreCheckedKeptUpToThreeAndUploadedBeforeTheMessage() throws Exception {
        AppHost host = new AppHost();
        Beacon.login("kim@example.com");
        Activity form = openForm(host);
        File cache = host.app.getCacheDir();

        // Both a file URI and a content URI from the attachments provider have to be accepted.
        pick(form, Uri.fromFile(write(cache, "notes.txt", "first words")));
        // This authority must match the one the attachments provider is registered under, or
        // getUriForFile fails.
        pick(form, FileProvider.getUriForFile(host.app, "com.thundersurf.app.hs.beacon.attachmentsProvider", write(cache, "photo.png", "png bytes")));
        // Attachments are added asynchronously, so the test waits before counting them.
        host.followUntilIdle();
        assertEquals(2, attachments(form).getChildCount());

        // The file is refused because of its extension, with a toast and no new attachment.
        pick(form, Uri.fromFile(write(cache, "tool.exe", "x")));
        assertEquals("Files of type .exe can't be attached.", ShadowToast.getTextOfLatestToast());
        File big = new File(cache, "big.pdf");
        try (RandomAccessFile file = new RandomAccessFile(big, "rw")) {
            // 11 * 1024 * 1024 = 11,534,336 bytes, which is above the size limit.
            file.setLength(11 * 1024 * 1024);
        }
        pick(form, Uri.fromFile(big));
        assertEquals("The file is too large", ShadowToast.getTextOfLatestToast());

        pick(form, Uri.fromFile(write(cache, "third.pdf", "3")));
        host.followUntilIdle();
        // The fourth pick goes over the three-file limit and is refused, leaving three
        // attachments.
        pick(form, Uri.fromFile(write(cache, "fourth.pdf", "4")));
        host.followUntilIdle();
        assertEquals("You can attach up to 3 files.", ShadowToast.getTextOfLatestToast());
        assertEquals(3, attachments(form).getChildCount());

        ((ViewGroup) attachments(form).getChildAt(2)).getChildAt(1).performClick();
        // Removing the third attachment (index 2) leaves notes.txt and photo.png, in that order.
        host.followUntilIdle();
        assertEquals(2, attachments(form).getChildCount());

        field(form, R.id.beacon_message_name).setText("Kim");
        field(form, R.id.beacon_message_subject).setText("Logs");
        field(form, R.id.beacon_message_text).setText("Two files attached.");
        ((CustomFieldViewContract) ((ViewGroup) form.findViewById(R.id.beacon_custom_fields)).getChildAt(0))
                .bindValue(new BeaconCustomFieldValue(11, "1"));
        form.findViewById(R.id.beacon_send).performClick();
        // Attachments are uploaded before the message, so once the conversation exists their ids
        // are on it.
        assertTrue(host.waitFor(() -> host.help.conversations.containsKey("kim@example.com"), 10));

        List<String> ids = new java.util.ArrayList<>();
        // The attachment ids follow pick order: index 0 is notes.txt and index 1 is photo.png.
        host.help.conversations.get("kim@example.com").get(0).getAsJsonArray("attachmentIds").forEach(id -> ids.add(id.getAsString()));
        assertEquals(2, ids.size());
        HelpServer.Upload notes = host.help.uploads.get(ids.get(0));
        assertEquals("notes.txt", notes.filename);
        assertArrayEquals("first words".getBytes(StandardCharsets.UTF_8), notes.bytes);
        assertEquals("photo.png", host.help.uploads.get(ids.get(1)).filename);
    }

    @Test
    public void aLeftFormComesBackAsItsDraftOverThePrefilledFormUntilReset() throws Exception {
        AppHost host = new AppHost();
        Beacon.addPreFilledForm(new PreFilledForm("Lea", "Billing", "Charged twice.", Collections.emptyMap(), Collections.emptyList()));
        Activity form = openForm(host);
        assertEquals("Charged twice.", field(form, R.id.beacon_message_text).getText().toString());

        field(form, R.id.beacon_message_text).setText("Charged twice in May.");
        // Leaving saves a draft. When the form opens again the draft wins over the pre-filled
        // text, and fields that were not edited keep the pre-filled values.
        host.leave();
        Activity again = openForm(host);
        assertEquals("Charged twice in May.", field(again, R.id.beacon_message_text).getText().toString());
        assertEquals("Lea", field(again, R.id.beacon_message_name).getText().toString());

        host.leave();
        // Resetting drops the draft, so the form shows the pre-filled text again with no errors on
        // it.
        Beacon.contactFormReset();
        Activity reset = openForm(host);
        assertEquals("Charged twice.", field(reset, R.id.beacon_message_text).getText().toString());
        assertNull(field(reset, R.id.beacon_message_text).getError());
    }

    /** Opens help, then its "get in touch", and waits for the form. */
    private static Activity openForm(AppHost host) throws InterruptedException {
        Activity help = host.bringToFront(new Intent(host.app, BeaconActivity.class));
        View getInTouch = help.findViewById(R.id.beacon_get_in_touch);
        assertTrue(host.waitFor(() -> getInTouch.getVisibility() == View.VISIBLE, 10));
        getInTouch.performClick();
        Activity form = host.followUntilNextActivity(10);
        View status = form.findViewById(R.id.beacon_root);
        // The status view hides once the form's config has loaded, and only then can the fields be
        // used.
        assertTrue(host.waitFor(() -> status.getVisibility() == View.GONE, 10));
        return form;
    }

    private static EditText field(Activity form, int id) {
        return form.findViewById(id);
    }

    private static ViewGroup attachments(Activity form) {
        return form.findViewById(R.id.beacon_attachments);
    }

    /** Taps "attach a file" and answers the picker with the file. */
    private static void pick(Activity form, Uri file) {
        form.findViewById(R.id.beacon_add_attachment).performClick();
        // The picker is the last activity the form started, and its result carries the file as
        // data.
        Intent picker = shadowOf(form).getNextStartedActivity();
        shadowOf(form).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(file));
    }

    private static File write(File folder, String name, String text) throws Exception {
        File file = new File(folder, name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }
}
