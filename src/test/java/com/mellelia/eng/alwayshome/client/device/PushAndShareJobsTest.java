package com.mellelia.eng.alwayshome.client.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.mellelia.eng.alwayshome.R;
import com.mellelia.eng.alwayshome.client.entry.EntryActivity;
import com.mellelia.eng.alwayshome.client.main.MainActivity;
import com.mellelia.eng.alwayshome.client.main.share.fragment.ShareFragment;
import com.mellelia.eng.alwayshome.client.user.UserManager;
import com.mellelia.eng.alwayshome.client.user.activity.ReferralActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import host.AppHost;

@RunWith(RobolectricTestRunner.class)
public class PushAndShareJobsTest {
    private AppHost host;

    @Before
    public void startTheDevice() throws Exception {
        host = new AppHost();
    }

    @Test
    public void aPushMessageShowsItsNotificationAndItsLinkOpens() {
        Intent message = new Intent(FirebaseMessagingService.ACTION_MESSAGE)
                .putExtra("from", "backend")
                .putExtra("gcm.notification.title", "News")
                .putExtra("gcm.notification.body", "A new server is up~https://example.com/news");
        Robolectric.buildService(AppFirebaseMessagingService.class, message).create().startCommand(0, 1);

        NotificationManager manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("News", shadowOf(shown).getContentTitle().toString());
        assertEquals("A new server is up", shadowOf(shown).getContentText().toString());
        Intent link = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://example.com/news", link.getDataString());

        message.putExtra("gcm.notification.body", "Maintenance tonight");
        Robolectric.buildService(AppFirebaseMessagingService.class, message).create().startCommand(0, 1);
        shown = shadowOf(manager).getAllNotifications().get(0);
        assertEquals(EntryActivity.class.getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void aNewTokenReachesTheMainScreenAndIsUploadedForTheAccount() throws Exception {
        host.startAsTrial();
        Intent newToken = new Intent(FirebaseMessagingService.ACTION_NEW_TOKEN).putExtra("token", "token-2");
        Robolectric.buildService(AppFirebaseMessagingService.class, newToken).create().startCommand(0, 1);

        assertEquals("token-2", MainActivity.getFCMToken());
        String account = UserManager.getUserData().user.username;
        assertTrue(host.waitFor(() -> "token-2".equals(host.backend.pushTokens.get(account)), 10));
    }

    @Test
    public void theReferralPageFillsTheShareTextAndCopiesTheCode() throws Exception {
        host.startAsTrial();
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ShareFragment share = new ShareFragment();
        assertEquals("Join me: https://" + host.backend.address() + "/invite/ with my code "
                + UserManager.getUserData().referral_code, sharedText(activity, share));

        share.getView().findViewById(R.id.referral_code).performClick();
        ClipboardManager clipboard = (ClipboardManager) host.app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(((TextView) share.getView().findViewById(R.id.referral_code)).getText().toString(),
                clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // An account without a referral code shares the text with the code left empty.
        UserManager.getUserData().referral_code = null;
        assertTrue(sharedText(activity, new ShareFragment()).endsWith("with my code "));
    }

    /** Opens the referral page in the activity, waits for its text, taps share and reads the text shared. */
    private String sharedText(FragmentActivity activity, ShareFragment share) throws InterruptedException {
        activity.getSupportFragmentManager().beginTransaction().replace(android.R.id.content, share).commitNow();
        TextView title = share.getView().findViewById(R.id.title);
        assertTrue(host.waitFor(() -> "Invite friends".equals(title.getText().toString()), 10));
        share.getView().findViewById(R.id.share).performClick();
        assertTrue(host.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null, 10));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void myReferralsOpenWithTheSessionCookies() throws Exception {
        host.startAsTrial();
        String url = "https://www.service.example/myreferrals/";
        Activity referrals = host.bringToFront(new Intent(host.app, ReferralActivity.class).putExtra("url", url));
        assertEquals(url, shadowOf((WebView) referrals.findViewById(R.id.web)).getLastLoadedUrl());
        assertTrue(CookieManager.getInstance().getCookie(url).contains("sessionid="));
    }
}
