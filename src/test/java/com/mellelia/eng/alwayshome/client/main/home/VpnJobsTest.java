package com.mellelia.eng.alwayshome.client.main.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.mellelia.eng.alwayshome.R;
import com.mellelia.eng.alwayshome.client.main.MainActivity;
import com.mellelia.eng.alwayshome.client.user.UserManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.AppHost;

@RunWith(RobolectricTestRunner.class)
public class VpnJobsTest {

    @Test
    public void tapConnectsThroughTheServiceAndTapAgainDisconnects() throws Exception {
        AppHost host = new AppHost();
        host.launch();
        Activity main = host.followUntilNextActivity(20);
        assertTrue(main instanceof MainActivity);
        host.followUntilIdle();
        String account = UserManager.getUserData().user.username;
        TextView status = main.findViewById(R.id.connection_status);

        main.findViewById(R.id.circular).performClick();
        assertTrue(host.grantVpnConsent(main));
        assertTrue(host.waitFor(() -> "STOP".equals(status.getText().toString()), 15));
        assertTrue(host.waitFor(() -> host.backend.vpnEvents.stream().anyMatch(e -> e.startsWith(account + " connect")), 10));

        main.findViewById(R.id.circular).performClick();
        assertTrue(host.waitFor(() -> host.backend.vpnEvents.stream().anyMatch(e -> e.startsWith(account + " disconnect")), 10));
        assertTrue(host.waitFor(() -> "START".equals(status.getText().toString()), 15));
        assertEquals(2, host.backend.vpnEvents.size());
    }
}
