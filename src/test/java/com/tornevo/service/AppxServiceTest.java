package com.tornevo.service;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppxServiceTest {

    @Test
    public void startedAsTheHomePageStartsItTheEngineReportsTheTunnelUpOnceTheCloudServerLetsItIn() throws Exception {
        host.AppHost host = new host.AppHost();
        host.backend.addAccount("user@example.com", "secret");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AppxService.class)
                .putExtra(".USERNAME", "user@example.com$thundersurf")
                .putExtra(".MAINTAIN", "maintain.example")
                .putExtra(".CLOUD", host.backend.cloudAddress())
                .putExtra(".UPGRADE", "upgrade.example")
                .putExtra(".NTSF", "ntsf.example")
                .putExtra(".CLOUDUSEHTTPS", "false");
        // startId 1 stands for the service's first start; the extras carry the account and hosts
        // it reads.
        AppxService service = Robolectric.buildService(AppxService.class, intent).create().startCommand(0, 1).get();

        assertTrue(waitForEngineMessage("NOTIFY`TUN-Start"));

        // A datagram from an IPv6 sender on the engine's port is not the engine's, and the
        // service goes on.
        try (DatagramSocket socket = new DatagramSocket(0, InetAddress.getByName("::1"))) {
            byte[] data = new byte[] {1};
            socket.send(new DatagramPacket(data, 1, InetAddress.getByName("::1"), AppxService.LOCAL_UDP_PORT));
        }
        // Gives the service time to handle the datagram before the main looper runs whatever it
        // posted.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void theServicesLogRendersPrimitiveArrays() {
        Robolectric.buildService(AppxService.class).create();
        // The test has no assertion: it passes as long as out renders an int array without
        // throwing.
        AppxLogUtil.out("packet", new int[] {4, 5});
    }

    private boolean waitForEngineMessage(String message) throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        // Up to 100 rounds with a 50 ms sleep each, so it gives up after roughly 5 s.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // Every broadcast sent so far is searched, so a message sent before the first round
            // still counts.
            for (Intent sent : shadowOf(app).getBroadcastIntents()) {
                if (AppxService.BROADCAST_ACTION.equals(sent.getAction())
                        && message.equals(sent.getStringExtra(AppxService.BROADCAST_KEY))) {
                    return true;
                }
            }
            Thread.sleep(50);
        }
        return false;
    }
}
