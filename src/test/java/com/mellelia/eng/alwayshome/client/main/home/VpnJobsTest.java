package com.mellelia.eng.alwayshome.client.main.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.mellelia.eng.alwayshome.R;
import com.mellelia.eng.alwayshome.client.main.MainActivity;
import com.mellelia.eng.alwayshome.client.main.home.fragment.HomeFragment;
import com.mellelia.eng.alwayshome.client.main.service.BootService;
import com.mellelia.eng.alwayshome.client.user.UserManager;
import com.mellelia.eng.alwayshome.client.view.WaveHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import host.AppHost;

/**
 * Connect, disconnect, timeout, takeover and boot paths of the VPN. The engine is detected as a
 * separate process.
 */
@RunWith(RobolectricTestRunner.class)
public class VpnJobsTest {

    @Test
    public void tapConnectsThroughTheServiceAndTapAgainOrLoggingOutDisconnects() throws Exception {
        AppHost host = new AppHost();
        Activity main = host.startAsTrial();
        String account = UserManager.getUserData().user.username;
        TextView status = main.findViewById(R.id.connection_status);
        // Where the service's stop packet goes, as AppHost sets it (port 53, as the service sends it).
        java.net.DatagramSocket stopPackets = new java.net.DatagramSocket(53, java.net.InetAddress.getLoopbackAddress());
        // Bounds the later receive to 10 seconds. A missing stop packet then fails with a timeout
        // instead of hanging the run.
        stopPackets.setSoTimeout(10000);

        main.findViewById(R.id.circular).performClick();
        assertTrue(host.grantVpnConsent(main));
        assertTrue(host.waitFor(() -> "STOP".equals(status.getText().toString()), 15));
        assertTrue(host.waitFor(() -> host.backend.vpnEvents.stream().anyMatch(e -> e.startsWith(account + " connect")), 10));
        assertTrue(host.waitFor(() -> host.backend.logs.contains(account + " Service start complete"), 10));

        main.findViewById(R.id.circular).performClick();
        assertTrue(host.waitFor(() -> host.backend.vpnEvents.stream().anyMatch(e -> e.startsWith(account + " disconnect")), 10));
        assertTrue(host.waitFor(() -> "START".equals(status.getText().toString()), 15));
        // Only the packet's arrival matters; its content is not checked.
        stopPackets.receive(new java.net.DatagramPacket(new byte[1], 1));
        stopPackets.close();
        // Exactly one connect and one disconnect are recorded for the first round.
        assertEquals(2, host.backend.vpnEvents.size());

        // The system keeps the consent given: no question the second time.
        main.findViewById(R.id.circular).performClick();
        assertTrue(host.waitFor(() -> "STOP".equals(status.getText().toString()), 15));
        assertTrue(engineRunning(host));
        // Logging out must also stop the engine process.
        main.findViewById(R.id.login).performClick();
        assertTrue(host.waitFor(() -> !engineRunning(host), 15));
        assertEquals("START", status.getText().toString());
    }

    @Test
    public void withTheCloudServerOfflineTheStartTimesOutAfter70Seconds() throws Exception {
        AppHost host = new AppHost();
        Activity main = host.startAsTrial();
        host.backend.setCloudOnline(false);
        TextView status = main.findViewById(R.id.connection_status);

        main.findViewById(R.id.circular).performClick();
        assertTrue(host.grantVpnConsent(main));
        // The engine starts even though the cloud is offline. It is the later timeout that stops
        // it.
        assertTrue(host.waitFor(() -> engineRunning(host), 10));
        assertTrue(host.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 75));
        assertTrue(host.dialogSays(main.getString(R.string.timeout_msg)));
        assertTrue(host.waitFor(() -> !engineRunning(host) && "START".equals(status.getText().toString()), 10));
        // No connect event reaches the backend when the start times out.
        assertTrue(host.backend.vpnEvents.isEmpty());
    }

    @Test
    public void anotherDeviceTakingOverASingleDevicePlanTakesThisOneOffline() throws Exception {
        AppHost host = new AppHost();
        host.backend.addAccount("joy@example.com", "secret11");
        host.backend.giveExpiredPlan("joy@example.com", 3, -240);
        Activity main = host.logIn("joy@example.com", "secret11");
        main.findViewById(R.id.circular).performClick();
        assertTrue(host.grantVpnConsent(main));
        TextView status = main.findViewById(R.id.connection_status);
        assertTrue(host.waitFor(() -> host.backend.vpnEvents.stream().anyMatch(e -> e.startsWith("joy@example.com connect")), 15));

        // A connect for the same account from another device id must stop this engine.
        host.backend.vpnEvent("joy@example.com", "connect", "id-laptop");
        assertTrue(host.waitFor(() -> !engineRunning(host) && "START".equals(status.getText().toString()), 15));
    }

    @Test
    public void theRegisterScreensResultStartsNoVpnAndTheHomePagesWatchdogEndsWithThePage() throws Exception {
        AppHost host = new AppHost();
        Activity main = host.startAsTrial();
        main.findViewById(R.id.register_btn).performClick();
        android.content.Intent register = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(register, Activity.RESULT_OK, new android.content.Intent());
        // The false result is only known when the full 3-second limit has run out, so this step
        // always takes that long.
        assertFalse(host.waitFor(() -> engineRunning(host), 3));

        HomeFragment home = (HomeFragment) ((android.support.v4.app.FragmentActivity) main).getSupportFragmentManager()
                .getFragments().stream().filter(f -> f instanceof HomeFragment).findFirst().get();
        // Reads the private field by name; renaming it breaks this test. Leaving the page must end
        // the thread, and join waits at most 3000 ms.
        java.lang.reflect.Field watchdog = HomeFragment.class.getDeclaredField("mThread");
        watchdog.setAccessible(true);
        Thread thread = (Thread) watchdog.get(home);
        host.leave();
        thread.join(3000);
        assertFalse(thread.isAlive());
    }

    @Test
    public void theConnectAnimationStoppedWhileItIsStillFillingIsLeftIdle() {
        android.content.Context context = org.robolectric.RuntimeEnvironment.getApplication();
        WaveHelper wave = new WaveHelper(new com.gelitenight.waveview.library.WaveView(context), new android.widget.ImageView(context));
        wave.start();
        // Stops the animation 100 ms in, while it is still filling. It must end in NO_ACTION.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        wave.complete();
        wave.revert();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(WaveHelper.NO_ACTION, WaveHelper.status);
    }

    /**
     * True while a process named "ahm.appx.service" is in the running list.
     */
    private static boolean engineRunning(AppHost host) {
        android.app.ActivityManager am = (android.app.ActivityManager) host.app.getSystemService(android.content.Context.ACTIVITY_SERVICE);
        return am.getRunningAppProcesses().stream().anyMatch(p -> p.processName.equals("ahm.appx.service"));
    }

    @Test
    public void anAccountWithoutAPlanIsSentToThePlansInsteadOfConnecting() throws Exception {
        AppHost host = new AppHost();
        host.backend.addAccount("eve@example.com", "secret6");
        Activity main = host.logIn("eve@example.com", "secret6");
        host.followUntilIdle();

        main.findViewById(R.id.circular).performClick();
        // Without a plan, the tap leads to the plans page. It starts no service and sends no VPN
        // event.
        assertTrue(host.dialogSays("Plan Expired, Please subscribe first."));
        ShadowDialog.getLatestDialog().findViewById(R.id.common_dialog_btn_ok).performClick();
        host.followUntilIdle();
        assertEquals(MainActivity.PAGE_PLAN, ((ViewPager) main.findViewById(R.id.pager)).getCurrentItem());
        assertTrue(host.backend.vpnEvents.isEmpty());
        assertNull(shadowOf(host.app).getNextStartedService());
    }

    @Test
    public void anExpiredAccountTakesTodaysFreeHourThenConnects() throws Exception {
        AppHost host = new AppHost();
        host.backend.addAccount("fay@example.com", "secret7");
        host.backend.giveExpiredPlan("fay@example.com", 3, 2);
        Activity main = host.logIn("fay@example.com", "secret7");

        // The button is checked for null first, because the latest dialog may not be the free-hour
        // one yet.
        assertTrue(host.waitFor(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.common_dialog_btn_ok) != null
                && "Start 1 Hour Now".equals(((TextView) ShadowDialog.getLatestDialog()
                        .findViewById(R.id.common_dialog_btn_ok)).getText().toString()), 10));
        ShadowDialog.getLatestDialog().findViewById(R.id.common_dialog_btn_ok).performClick();
        assertTrue(host.dialogSays("Add free time complete! Enjoy!"));
        assertEquals("Normal", UserManager.getUserData().plan_status);

        // Accepting the completion dialog goes straight on to the VPN consent and the connection.
        ShadowDialog.getLatestDialog().findViewById(R.id.common_dialog_btn_ok).performClick();
        assertTrue(host.grantVpnConsent(main));
        TextView status = main.findViewById(R.id.connection_status);
        assertTrue(host.waitFor(() -> "STOP".equals(status.getText().toString()), 15));
    }

    @Test
    public void atBootTheBootServiceGoesForegroundAndAMainScreenOpenedFromBootConnectsByItself() throws Exception {
        AppHost host = new AppHost();
        host.startAsTrial();
        host.leave();

        host.app.sendBroadcast(new android.content.Intent(android.content.Intent.ACTION_BOOT_COMPLETED));
        // Runs the boot receiver before the started service is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        android.content.Intent boot = shadowOf(host.app).getNextStartedService();
        assertEquals(BootService.class.getName(), boot.getComponent().getClassName());
        assertTrue(boot.getBooleanExtra("isFromBoot", false));
        // startCommand passes flags 0 and start id 1. The service must go foreground with a
        // notification.
        BootService service = org.robolectric.Robolectric.buildService(BootService.class, boot).create().startCommand(0, 1).get();
        assertTrue(shadowOf(service).getLastForegroundNotification() != null);

        // The builds whose BootService finds a home-proxy configuration open the main screen so.
        Activity main = host.bringToFront(new android.content.Intent(host.app, MainActivity.class).putExtra("isFromBoot", true));
        assertTrue(host.grantVpnConsent(main));
        TextView status = main.findViewById(R.id.connection_status);
        assertTrue(host.waitFor(() -> "STOP".equals(status.getText().toString()), 15));
    }

    @Test
    public void anOfflineHomeProxyAndAFullPlanRefuseAndASingleDevicePlanAsksBeforeTakingOver() throws Exception {
        AppHost host = new AppHost();
        host.backend.addAccount("hal@example.com", "secret9");
        host.backend.giveExpiredPlan("hal@example.com", 5, -240);
        // These three connects give the online count of 3 in the refusal text below.
        for (String device : new String[]{"id-tv", "id-phone", "id-tablet"}) host.backend.vpnEvent("hal@example.com", "connect", device);
        Activity main = host.logIn("hal@example.com", "secret9");
        host.followUntilIdle();

        // A home proxy that is set but offline is refused first. It is cleared with "" before the
        // next tap.
        host.backend.setHomeProxy("hal@example.com", "ann@example.com", false);
        main.findViewById(R.id.circular).performClick();
        assertTrue(host.dialogSays(main.getString(R.string.offline_tips)));
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
        host.backend.setHomeProxy("hal@example.com", "", false);

        main.findViewById(R.id.circular).performClick();
        assertTrue(host.dialogSays("The number of online devices is greater than the upper limit.(The number of online devices: 3, upper limit: 3."));
        ShadowDialog.getLatestDialog().findViewById(R.id.common_dialog_btn_ok).performClick();
        host.followUntilIdle();
        TextView status = main.findViewById(R.id.connection_status);
        assertEquals("START", status.getText().toString());

        // With this plan the tap asks before taking over. After Continue, the event list holds
        // only this app's connect.
        host.backend.giveExpiredPlan("hal@example.com", 3, -240);
        main.findViewById(R.id.circular).performClick();
        assertTrue(host.dialogSays("Another device is connected using this account. 'Continue' will disconnect the online device."));
        ShadowDialog.getLatestDialog().findViewById(R.id.common_dialog_btn_continue).performClick();
        assertTrue(host.grantVpnConsent(main));
        assertTrue(host.waitFor(() -> "STOP".equals(status.getText().toString()), 15));
        assertTrue(host.waitFor(() -> host.backend.vpnEvents.stream().anyMatch(e -> e.startsWith("hal@example.com connect")), 10));
        assertEquals(1, host.backend.vpnEvents.size());
    }

    @Test
    public void aPlanThatEndsWhileConnectedDisconnectsAtTheNextLoginStateRefresh() throws Exception {
        AppHost host = new AppHost();
        host.backend.addAccount("ivy@example.com", "secret10");
        host.backend.givePlanEndingIn("ivy@example.com", 3, java.time.Duration.ofSeconds(12));
        Activity main = host.logIn("ivy@example.com", "secret10");
        main.findViewById(R.id.circular).performClick();
        assertTrue(host.grantVpnConsent(main));
        TextView status = main.findViewById(R.id.connection_status);
        assertTrue(host.waitFor(() -> "STOP".equals(status.getText().toString()), 10));

        // expire_time carries no zone, so "Z" reads it as UTC. Example: with the end 12 s off and
        // 4 s spent connecting, the sleep is about 9 s. The max keeps the sleep at zero once the
        // end has passed.
        java.time.Instant end = java.time.Instant.parse(UserManager.getUserData().expire_time + "Z");
        Thread.sleep(Math.max(0, end.toEpochMilli() - System.currentTimeMillis() + 1000));
        // What the home page's minute timer sends.
        host.app.sendBroadcast(new android.content.Intent(UserManager.LOGIN_STATE_CHANGE_BROADCAST));
        assertTrue(host.waitFor(() -> !engineRunning(host) && "START".equals(status.getText().toString()), 15));
    }
}
