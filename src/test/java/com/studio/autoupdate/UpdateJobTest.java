package com.studio.autoupdate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.mellelia.eng.alwayshome.R;
import com.mellelia.eng.alwayshome.client.main.MainActivity;
import com.mellelia.eng.alwayshome.client.model.UpdateInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import host.AppHost;

@RunWith(RobolectricTestRunner.class)
public class UpdateJobTest {

    @Test
    public void aNewerReleaseIsNotOfferedToAnAppSignedWithAnotherKeyAndItsPackageIsNotInstalled() throws Exception {
        AppHost host = new AppHost();
        // These are arrays so the listener lambda can write to them.
        final int[] state = {0};
        final UpdateInfo[] offered = {null};
        UpdateApp.getInstance(host.app).setUpdateListener((s, info) -> {
            state[0] = s;
            offered[0] = info;
        });
        host.launch();
        Activity main = host.followUntilNextActivity(20);
        assertTrue(main instanceof MainActivity);
        assertTrue(host.waitFor(() -> state[0] != 0, 10));
        // For this release the listener must report state 2, and no update dialog may open
        // afterwards.
        assertEquals(2, state[0]);
        assertNull(host.followUntilNextActivity(2));

        // Behind the offer: the download of that release, which the installer gets only when its
        // signers are the installed app's.
        Activity dialog = host.bringToFront(new Intent(host.app, UpdateDialogActivity.class)
                .putExtra(UpdateInfo.class.getSimpleName(), offered[0]));
        dialog.findViewById(R.id.common_dialog_btn_ok).performClick();
        // The download is stored in APP_FOLDER under the MD5 of its URL.
        File apk = new File(UpdateApp.APP_FOLDER + MD5Util.getMD5ofByte(offered[0].current.url.getBytes()));
        byte[] release = Files.readAllBytes(new File("stubs/server/data/app-1.0.0.15.apk").toPath());
        // The wait ends only when the full length has been written, and the bytes are compared
        // after that.
        assertTrue(host.waitFor(() -> apk.length() == release.length, 10));
        assertArrayEquals(release, Files.readAllBytes(apk.toPath()));
        // Its progress shows in a channel that lets it through.
        android.app.NotificationManager notifications = (android.app.NotificationManager) host.app.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        // The progress channel must not be blocked, or its notifications would never show.
        assertTrue(notifications.getNotificationChannel("update-ts").getImportance() > android.app.NotificationManager.IMPORTANCE_NONE);
        host.followUntilIdle();
        // The signers differ from the installed app's, so the installer is never started.
        assertNull(shadowOf(host.app).getNextStartedActivity());
    }
}
