package com.mellelia.eng.alwayshome.client.entry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.support.v4.view.ViewPager;

import com.mellelia.eng.alwayshome.R;
import com.mellelia.eng.alwayshome.client.main.MainActivity;
import com.mellelia.eng.alwayshome.client.model.DeviceInfo;
import com.mellelia.eng.alwayshome.client.splash.SplashActivity;
import com.mellelia.eng.alwayshome.client.user.activity.LoginActivity;
import com.mellelia.eng.alwayshome.client.user.UserManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import host.AppHost;

@RunWith(RobolectricTestRunner.class)
public class FirstStartTest {
    private AppHost host;

    @Before
    public void startTheDevice() throws Exception {
        host = new AppHost();
    }

    @Test
    public void aFreshInstallLogsInItsTrialAndShowsTheHomePage() throws Exception {
        Activity entry = host.launch();
        assertTrue(entry instanceof EntryActivity);

        Activity next = host.followUntilNextActivity(20);

        assertTrue("reached " + next, next instanceof MainActivity);
        assertTrue(UserManager.isLogin);
        assertTrue(UserManager.getUserData().user.username.endsWith("@trial.ts"));
        assertEquals("Normal", UserManager.getUserData().plan_status);
        assertEquals(MainActivity.PAGE_HOME, ((ViewPager) next.findViewById(R.id.pager)).getCurrentItem());
        assertTrue(next.findViewById(R.id.circular).isShown());
    }

    @Test
    public void refusedStoragePermissionClosesTheApp() throws Exception {
        String[] storage = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        shadowOf(host.app).denyPermissions(storage);
        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(storage[0], true);
        // The user leaves while the tips are up, then starts the app again: the tips are the new screen's.
        host.launch();
        host.leave();
        Activity entry = host.launch();

        Dialog tips = ShadowDialog.getLatestDialog();
        assertEquals(entry, tips.getOwnerActivity());
        tips.findViewById(R.id.common_dialog_btn_ok).performClick();
        int request = shadowOf(entry).getLastRequestedPermission().requestCode;
        entry.onRequestPermissionsResult(request, storage,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});

        Dialog closing = ShadowDialog.getLatestDialog();
        assertTrue(((android.widget.TextView) closing.findViewById(R.id.content)).getText().toString().endsWith("Will close."));
        closing.findViewById(R.id.confirm).performClick();
        assertTrue(entry.isFinishing());
    }

    @Test
    public void anEndedTrialGoesThroughTheGuideToLogIn() throws Exception {
        DeviceInfo.setTrialIsEnded(host.app, true);
        host.backend.setGuidePages("https://" + host.backend.address() + "/guide/1.png");
        host.launch();
        assertTrue(host.followUntilNextActivity(20) instanceof SplashActivity);

        host.backend.setGuidePages();
        host.launch();
        assertTrue(host.followUntilNextActivity(20) instanceof LoginActivity);
    }
}
