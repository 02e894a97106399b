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
    public void theHomingSdkTakesALoggedInUserToConnectedAndBack() throws Exception {
        AppHost host = new AppHost();
        host.backend.addAccount("gus@example.com", "secret8");
        host.backend.giveExpiredPlan("gus@example.com", 3, -240);
        // The login screen of this build keeps the login (remember is checked), as HomingSdk.init reads it.
        host.logIn("gus@example.com", "secret8");
        host.followUntilIdle();
        java.util.List<String> calls = java.util.Collections.synchronizedList(new java.util.ArrayList<>());
        java.util.List<Intent> consent = new java.util.ArrayList<>();

        HomingSdk.init(host.app);
        HomingSdk.setVPNListenerCall(new HomingSdk.OnVPNListenerCall() {
            @Override public void onStartVpnPrepareComplete() { calls.add("prepared"); }
            @Override public void onStartVpn() { calls.add("start"); }
            @Override public void onStartVpnSuccess() { calls.add("connected"); }
            @Override public void onStartVpnFail(int code, String msg) { calls.add("fail " + code + " " + msg); }
            @Override public void onVpnClose() { calls.add("closed"); }
            @Override public void onStartActivityForResult(Intent intent, int requestCode) { consent.add(intent); }
        });
        HomingSdk.startVPN();
        assertTrue(calls.toString(), host.waitFor(() -> !consent.isEmpty(), 10));
        org.robolectric.shadows.ShadowVpnService.setPrepareResult(null);
        HomingSdk.onActivityResult(0, Activity.RESULT_OK, null);
        assertTrue(calls.toString(), host.waitFor(() -> calls.contains("connected"), 15));
        assertTrue(HomingSdk.isVpnWorking());

        HomingSdk.stopVPN();
        assertTrue(host.waitFor(() -> calls.contains("closed"), 15));
        assertFalse(HomingSdk.isVpnWorking());
        assertEquals(java.util.Arrays.asList("prepared", "start", "connected", "closed"), calls);
    }
}
