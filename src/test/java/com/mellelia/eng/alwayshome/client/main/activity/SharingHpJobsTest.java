package com.mellelia.eng.alwayshome.client.main.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.mellelia.eng.alwayshome.R;
import com.mellelia.eng.alwayshome.client.utils.PreferencesUtils;
import com.mellelia.eng.alwayshome.sdk.HomingSdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.AppHost;

@RunWith(RobolectricTestRunner.class)
public class SharingHpJobsTest {

    @Test
    public void theHpPagePollsTheRegisterStatusUntilTheDeviceIsRegisteredThenOpensTheVpnScreen() throws Exception {
        AppHost host = new AppHost();
        // The box's own identity, which every device has.
        android.provider.Settings.Secure.putString(host.app.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID, "5e1f00d5c0ffee01");
        host.bringToFront(new Intent(host.app, HpMainActivity.class).putExtra("url", "https://" + host.backend.address() + "/hpapp_page/"));
        String device = PreferencesUtils.getString(host.app, R.string.last_user_name);
        assertFalse(device.isEmpty());

        assertTrue(host.waitFor(() -> host.backend.sharingHpPolls.size() >= 2, 15));
        assertFalse(PreferencesUtils.getBoolean(host.app, R.string.is_register));
        assertEquals(device, host.backend.sharingHpPolls.get(0));

        host.backend.registerSharingHp(device);
        Activity next = host.followUntilNextActivity(15);
        assertTrue(next instanceof HpVpnActivity);
        assertTrue(PreferencesUtils.getBoolean(host.app, R.string.is_register));
    }

    @Test
    public void theVpnScreenTakesALoggedInUserThroughTheHomingSdkToConnectedAndBack() throws Exception {
        AppHost host = new AppHost();
        host.backend.addAccount("gus@example.com", "secret8");
        host.backend.giveExpiredPlan("gus@example.com", 3, -240);
        // The login screen of this build keeps the login (remember is checked), as HomingSdk.init reads it;
        // the box shows its VPN screen, not this build's main screen, whose home page would close a VPN it didn't start.
        host.sendLogin("gus@example.com", "secret8");
        assertTrue(host.waitFor(() -> com.mellelia.eng.alwayshome.client.user.UserManager.isLogin, 10));

        HpVpnActivity screen = (HpVpnActivity) host.bringToFront(new Intent(host.app, HpVpnActivity.class));
        // What its onCreate does in the Sharing-HP build on a registered device.
        screen.init();
        assertTrue(host.grantVpnConsent(screen));
        assertTrue(host.waitFor(HomingSdk::isVpnWorking, 15));

        HomingSdk.stopVPN();
        assertTrue(host.waitFor(() -> !HomingSdk.isVpnWorking() && callbacks().contains("onVpnClose"), 15));
        assertEquals(java.util.Arrays.asList("onStartVpnPrepareComplete", "onStartVpn", "onStartVpnSuccess", "onVpnClose"), callbacks());
    }

    /** The HomingSdk callbacks that the VPN screen logged, in order. */
    private static java.util.List<String> callbacks() {
        return org.robolectric.shadows.ShadowLog.getLogsForTag("debug0001").stream().map(log -> log.msg)
                .filter(message -> message.startsWith("on")).collect(java.util.stream.Collectors.toList());
    }
}
