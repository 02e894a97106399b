package host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.mellelia.eng.alwayshome.R;
import com.mellelia.eng.alwayshome.client.utils.PreferencesUtils;
import com.studio.autoupdate.DownloadService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import server.BackendServer;
import server.HelpServer;

/**
 * Plays the device's part around the app under Robolectric: starts the backend stand-in and
 * points the app at it through its stored host list, grants what the user grants, launches
 * activities and brings each one that the app starts to the front, runs the main looper while
 * the app waits on the network, and draws the screen to a PNG.
 */
public class AppHost {
    /** The six built-in hosts of AppConstant.proxyURL come first; the stand-in is the seventh. */
    private static final int FIRST_STORED_HOST = 6;

    /**
     * These are static, so every AppHost in this JVM shares one backend and one help server; each
     * constructor only resets them.
     */
    private static BackendServer sharedBackend;
    private static HelpServer sharedHelp;
    public final BackendServer backend;
    public final HelpServer help;
    public final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<? extends Activity> front;
    private final java.util.Map<String, org.robolectric.android.controller.ServiceController<? extends android.app.Service>> services =
            new java.util.HashMap<>();

    public AppHost() throws Exception {
        // One backend for the JVM (the app keeps its host list in static state), emptied per run.
        if (sharedBackend == null) {
            // The path is relative to the working directory, so the run must start at the project
            // root.
            File data = new File("stubs/server/data");
            sharedBackend = new BackendServer(BackendServer.loadConfig(new File(data, "backend.json")), data);
            // Port 0 takes any free port; the app is given backend.address() afterwards.
            sharedBackend.start(0);
            // The platform's trust, which the app checks the backend against, is the stand-in's certificate.
            System.setProperty("javax.net.ssl.trustStore", sharedBackend.trustStore().getPath());
            System.setProperty("javax.net.ssl.trustStorePassword", "backend");
        }
        backend = sharedBackend;
        backend.reset();
        if (sharedHelp == null) {
            sharedHelp = new HelpServer(BackendServer.loadConfig(new File("stubs/server/data/help.json")), new File("stubs/server/data"));
            sharedHelp.start(0);
        }
        help = sharedHelp;
        help.reset();
        // The help SDK's setting that points its hosts at the help stand-in.
        System.setProperty("com.melvinia.beacon.host", help.address());
        // ...and the VPN service's setting for where its stop packet goes: this machine.
        System.setProperty(com.tornevo.service.AppxService.UDP_HOST_SETTING, "127.0.0.1");
        // Each test is a new process of the app: the help SDK's process-wide graph starts over too.
        Class<?> dependencies = Class.forName("com.melvinia.beacon.internal.common.BeaconDependencies");
        java.lang.reflect.Field graph = Class.forName(dependencies.getName() + "$Companion").getDeclaredField("instance");
        graph.setAccessible(true);
        // Companion is a static field, hence get(null); its instance field is cleared on that
        // object.
        graph.set(dependencies.getField("Companion").get(null), null);
        // The FileProviders' roots, kept per process, are this install's folders.
        java.lang.reflect.Field roots = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
        // ...and so does its one attachment downloader, made again from the new graph's client.
        Object downloader = com.melvinia.beacon.internal.domain.attachment.ApiAttachmentDownloader.Companion;
        // value is emptied and creator replaced, so the holder's next use builds a new downloader
        // from the client it is handed.
        for (String name : new String[]{"value", "creator"}) {
            java.lang.reflect.Field field = com.melvinia.beacon.internal.SingletonHolder.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(downloader, name.equals("value") ? null : (kotlin.jvm.functions.Function1<Object, Object>) client ->
                    new com.melvinia.beacon.internal.domain.attachment.ApiAttachmentDownloader((com.melvinia.beacon.internal.api.BeaconRemoteDataSource) client));
        }
        // The last process's HomingSdk context ends with it: its watchdog thread, still looping in this JVM, ends at its next check.
        com.mellelia.eng.alwayshome.sdk.HomingSdk.setContext(null);
        // ...and the home page's connection state, which it keeps in static fields, is a new one.
        for (java.lang.reflect.Field field : com.mellelia.eng.alwayshome.client.main.home.fragment.HomeFragment.class.getDeclaredFields()) {
            int modifiers = field.getModifiers();
            // Only static, non-final fields can be reset; final ones are left as they are.
            if (!java.lang.reflect.Modifier.isStatic(modifiers) || java.lang.reflect.Modifier.isFinal(modifiers)) continue;
            field.setAccessible(true);
            // A one-element array of the field's type holds that type's default, so an int becomes
            // 0, a boolean false and a reference null.
            field.set(null, java.lang.reflect.Array.get(java.lang.reflect.Array.newInstance(field.getType(), 1), 0));
        }
        // The setting the app reads at start (AlwayshomeApplication.init_host), then the start.
        PreferencesUtils.putString(app, R.string.host_list, backend.address());
        PreferencesUtils.putString(app, R.string.version_name,
                app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName);
        // This is an index into the host list: 0 to 5 are the built-ins, so 6 selects the address
        // stored above.
        PreferencesUtils.putInt(app, "last_host_ip", FIRST_STORED_HOST);
        app.onCreate();
        // Installed as a device installs it: signed (with a key of its own, not the release key).
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{new Signature("3082010a0282010100c0ffee")};
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The one service that the app binds to: created as the system would on bindService.
        DownloadService download = Robolectric.buildService(DownloadService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DownloadService.class),
                download.onBind(new Intent(app, DownloadService.class)));
    }

    /** Taps the app's icon on a new install and follows the start to the main screen, as a trial. */
    public Activity startAsTrial() throws InterruptedException {
        launch();
        Activity main = followUntilNextActivity(20);
        if (!(main instanceof com.mellelia.eng.alwayshome.client.main.MainActivity)) {
            throw new AssertionError("the start ended at " + main);
        }
        followUntilIdle();
        return main;
    }

    /** Logs in on the login screen as the user does and answers the screen it leads to. */
    public Activity logIn(String username, String password) throws InterruptedException {
        sendLogin(username, password);
        return followUntilNextActivity(10);
    }

    /** Fills in the login screen and taps its login button, as the user does. */
    public void sendLogin(String username, String password) {
        Activity login = bringToFront(new Intent(app, com.mellelia.eng.alwayshome.client.user.activity.LoginActivity.class));
        ((android.widget.TextView) login.findViewById(R.id.username)).setText(username);
        ((android.widget.TextView) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.login_btn).performClick();
    }

    /** Follows the start to the main screen and answers the account it logged in. */
    public String followUntilNextActivityUser() throws InterruptedException {
        followUntilNextActivity(20);
        return com.mellelia.eng.alwayshome.client.user.UserManager.getUserData().user.username;
    }

    /**
     * The system's part for services: each one the app starts is created and started, in the
     * process its manifest entry names (listed among the running processes while it lives), and
     * one that stopped itself is destroyed and its process ends.
     */
    @SuppressWarnings("unchecked")
    private void runServices() {
        Intent started;
        // Drains every start queued so far, including starts queued by a service while it is
        // starting.
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            // An implicit intent names no class to build, so it is dropped.
            if (started.getComponent() == null) continue;
            String name = started.getComponent().getClassName();
            org.robolectric.android.controller.ServiceController<? extends android.app.Service> controller = services.get(name);
            try {
                if (controller == null) {
                    // Each class name is built once; later starts go to the same instance, as on a
                    // device.
                    controller = Robolectric.buildService((Class<? extends android.app.Service>) Class.forName(name), started).create();
                    services.put(name, controller);
                    setProcessRunning(started.getComponent(), true);
                }
                controller.withIntent(started).startCommand(0, services.size());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        for (java.util.Iterator<java.util.Map.Entry<String, org.robolectric.android.controller.ServiceController<? extends android.app.Service>>> it =
                     services.entrySet().iterator(); it.hasNext(); ) {
            java.util.Map.Entry<String, org.robolectric.android.controller.ServiceController<? extends android.app.Service>> entry = it.next();
            // Only services that stopped themselves are torn down; one still running stays in the
            // map.
            if (shadowOf(entry.getValue().get()).isStoppedBySelf()) {
                entry.getValue().destroy();
                setProcessRunning(new ComponentName(app, entry.getKey()), false);
                // The entry is removed through the iterator because the map is being walked.
                it.remove();
            }
        }
    }

    private final java.util.List<android.app.ActivityManager.RunningAppProcessInfo> processes = new java.util.ArrayList<>();

    private void setProcessRunning(ComponentName service, boolean running) {
        String process;
        try {
            process = app.getPackageManager().getServiceInfo(service, 0).processName;
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            return;
        }
        // A service in the app's own process adds no entry.
        if (process == null || process.equals(app.getPackageName())) return;
        android.app.ActivityManager am = (android.app.ActivityManager) app.getSystemService(android.content.Context.ACTIVITY_SERVICE);
        // The list is seeded once from what the ActivityManager reports, so the app's own process
        // stays listed.
        if (processes.isEmpty()) processes.addAll(am.getRunningAppProcesses());
        // Removing first keeps one entry per process name when a service starts twice.
        processes.removeIf(p -> p.processName.equals(process));
        if (running) {
            android.app.ActivityManager.RunningAppProcessInfo info = new android.app.ActivityManager.RunningAppProcessInfo();
            info.processName = process;
            // Each pid is 2000 plus the list size: with one seeded entry, the first service
            // process gets 2001.
            info.pid = 2000 + processes.size();
            processes.add(info);
        }
        shadowOf(am).setProcesses(new java.util.ArrayList<>(processes));
    }

    /**
     * The user's answer to the system's VPN consent screen, once the app has asked for it: OK.
     * From then on the app is prepared, as the system keeps that consent.
     */
    public boolean grantVpnConsent(Activity activity) throws InterruptedException {
        org.robolectric.shadows.ShadowActivity screen = shadowOf(activity);
        // Plain starts are listed too, with request code -1: the consent is asked for a result.
        if (!waitFor(() -> {
            // Drops plain starts queued ahead of the consent request; it stops at the first
            // request with a code of 0 or more.
            while (screen.peekNextStartedActivityForResult() != null && screen.peekNextStartedActivityForResult().requestCode < 0) {
                screen.getNextStartedActivityForResult();
            }
            return screen.peekNextStartedActivityForResult() != null;
        }, 10)) return false;
        org.robolectric.shadows.ShadowActivity.IntentForResult consent = screen.getNextStartedActivityForResult();
        // A null prepare result makes VpnService.prepare report consent as given, so the app's
        // later checks pass.
        org.robolectric.shadows.ShadowVpnService.setPrepareResult(null);
        screen.receiveResult(consent.intent, Activity.RESULT_OK, null);
        return true;
    }

    /** Waits up to 10 s for a showing dialog whose content says the text. */
    public boolean dialogSays(String text) throws InterruptedException {
        return waitFor(() -> {
            android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
            // Only a showing dialog counts; a dismissed one still returned as the latest is
            // ignored.
            android.widget.TextView content = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(R.id.content);
            return content != null && text.equals(content.getText().toString());
        }, 10);
    }

    /** Runs the main looper until the condition holds (true) or the time is up (false). */
    public boolean waitFor(java.util.function.BooleanSupplier condition, long seconds) throws InterruptedException {
        // The deadline is wall time, but each round moves the looper's clock 100 ms against a 50
        // ms sleep, so delayed messages run ahead of the wall clock.
        long end = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(seconds);
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            // Services the app started while the looper ran are created before the condition is
            // checked.
            runServices();
            if (condition.getAsBoolean()) return true;
            Thread.sleep(50);
        }
        return false;
    }

    /** Starts the manifest's launcher activity, as tapping the app's icon does. */
    public Activity launch() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return bringToFront(launcher);
    }

    @SuppressWarnings("unchecked")
    public Activity bringToFront(Intent intent) {
        try {
            // The intent must name a component; one without it throws NullPointerException here.
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            // setup runs create, start and resume and makes the window visible; the previous front
            // activity is not paused.
            front = Robolectric.buildActivity(type, intent).setup();
            return front.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The user leaves the front activity with back: it is paused, stopped and destroyed. */
    public void leave() {
        // finish comes first, so the activity reports isFinishing during its pause, stop and
        // destroy.
        front.get().finish();
        front.pause().stop().destroy();
    }

    /**
     * Runs the main looper until the front activity starts another (which is brought to the front
     * and returned), or until the time is up (null).
     */
    public Activity followUntilNextActivity(long seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(seconds);
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            runServices();
            // Starts made by the front activity are checked before those made through the
            // application.
            Intent next = shadowOf(front.get()).getNextStartedActivity();
            if (next == null) next = shadowOf(app).getNextStartedActivity();
            if (next != null) {
                ComponentName component = next.getComponent();
                // A start without a component is taken off the queue and skipped.
                if (component != null) return bringToFront(next);
            }
            Thread.sleep(50);
        }
        return null;
    }

    /** Runs the main looper for a moment, so that what the screen shows has arrived. */
    public void followUntilIdle() throws InterruptedException {
        // 20 rounds give 2 s on the looper's clock and at least 1 s of wall time.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            runServices();
            Thread.sleep(50);
        }
    }

    /** Draws the activity's window to target/screens/name.png. */
    public File screenshot(Activity activity, String name) throws IOException {
        Bitmap bitmap = draw(activity);
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** Draws frames for a while, as the screen does, so that animations run their course. */
    public void drawFrames(Activity activity, long millis) {
        // Steps are 16 ms, about 60 frames a second: 1000 ms gives 63 frames.
        for (long t = 0; t < millis; t += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(16, TimeUnit.MILLISECONDS);
            draw(activity);
        }
    }

    private static Bitmap draw(Activity activity) {
        View root = activity.getWindow().getDecorView();
        // A window not yet laid out has size 0, so 480 x 800 is used instead.
        int width = root.getWidth() > 0 ? root.getWidth() : 480;
        int height = root.getHeight() > 0 ? root.getHeight() : 800;
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        return bitmap;
    }
}
