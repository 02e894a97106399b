package com.mellelia.eng.alwayshome.client.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mellelia.eng.alwayshome.R;
import com.mellelia.eng.alwayshome.client.user.UserManager;
import com.mellelia.eng.alwayshome.client.user.activity.AboutActivity;
import com.mellelia.eng.alwayshome.client.user.activity.ExcludeAppsActivity;
import com.mellelia.eng.alwayshome.client.user.activity.LoginActivity;
import com.mellelia.eng.alwayshome.client.utils.PreferencesUtils;
import com.mellelia.eng.alwayshome.tv.entry.EntryTvActivity;

import android.os.Build;
import android.widget.GridView;

import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import host.AppHost;

@RunWith(RobolectricTestRunner.class)
public class MainScreenJobsTest {
    private AppHost host;

    @Before
    public void startTheDevice() throws Exception {
        host = new AppHost();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(R.id.content)).getText().toString();
    }

    @Test
    public void theHomePageAndDrawerShowTheAccount() throws Exception {
        Activity main = host.startAsTrial();
        assertTrue(text(main, R.id.plan_name).endsWith("To Go"));
        assertTrue(text(main, R.id.time_limit).startsWith("Start: "));
        assertEquals("trial user", text(main, R.id.user));
        assertEquals("Sign in", text(main, R.id.login));
        assertEquals("InUse Devices(0/1)", text(main, R.id.online_dev_num));
        assertEquals(host.backend.address(), PreferencesUtils.getString(host.app, R.string.host_list));
    }

    @Test
    public void aTrialIsStoppedAtPlansAndMayLogOutThere() throws Exception {
        Activity main = host.startAsTrial();
        ViewPager pager = main.findViewById(R.id.pager);
        main.findViewById(R.id.plans).performClick();
        assertEquals("Please subscribe first.", dialogText());
        assertEquals(MainActivity.PAGE_HOME, pager.getCurrentItem());

        ShadowDialog.getLatestDialog().findViewById(R.id.common_dialog_btn_ok).performClick();
        assertTrue(host.followUntilNextActivity(10) instanceof LoginActivity);
        assertTrue(!UserManager.isLogin);
    }

    @Test
    public void theSpeedTabWarnsThenLoadsItsPage() throws Exception {
        Activity main = host.startAsTrial();
        main.findViewById(R.id.share).performClick();
        assertTrue(dialogText().contains("fast.com"));
        ShadowDialog.getLatestDialog().findViewById(R.id.common_dialog_btn_ok).performClick();
        host.followUntilIdle();
        assertEquals(MainActivity.PAGE_SPEED, ((ViewPager) main.findViewById(R.id.pager)).getCurrentItem());
        WebView speed = main.findViewById(R.id.speed_test);
        assertEquals("https://fast.com", shadowOf(speed).getLastLoadedUrl());
    }

    @Test
    public void anInAppMessageShowsWithItsImage() throws Exception {
        host.launch();
        host.backend.setAppMessage(host.followUntilNextActivityUser(), "message.png");
        Activity main = host.bringToFront(new Intent(host.app, MainActivity.class));
        assertTrue(host.waitFor(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            ImageView image = dialog == null ? null : (ImageView) dialog.findViewById(R.id.net_image);
            return image != null && image.getDrawable() instanceof BitmapDrawable;
        }, 15));
        assertNotNull(main);
    }

    @Test
    public void aboutShowsTheVersion() throws Exception {
        Activity about = host.bringToFront(new Intent(host.app, AboutActivity.class));
        assertTrue(text(about, R.id.about_version).endsWith("Version 1.0.0.14"));
    }

    @Test
    public void excludedAppsAreKeptForTheNextConnect() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        android.content.pm.ResolveInfo other = new android.content.pm.ResolveInfo();
        other.activityInfo = new android.content.pm.ActivityInfo();
        other.activityInfo.packageName = "com.example.browser";
        other.activityInfo.name = "com.example.browser.Main";
        other.activityInfo.applicationInfo = new android.content.pm.ApplicationInfo();
        other.activityInfo.applicationInfo.packageName = "com.example.browser";
        shadowOf(host.app.getPackageManager()).addResolveInfoForIntent(launcher, other);

        Activity exclude = host.bringToFront(new Intent(host.app, ExcludeAppsActivity.class));
        ListView list = exclude.findViewById(R.id.exclude_list);
        shadowOf(list).performItemClick(0);
        assertEquals("com.example.browser", PreferencesUtils.getString(host.app, R.string.app_disallow_list));

        ((CheckBox) exclude.findViewById(R.id.exclude_mode)).setChecked(true);
        shadowOf(list).performItemClick(0);
        assertTrue(PreferencesUtils.getBoolean(host.app, R.string.app_is_allow));
        assertEquals("com.example.browser", PreferencesUtils.getString(host.app, R.string.app_allow_list));
    }

    @Test
    public void onATelevisionTheTvEntryLeadsToAHomeOnlyMainScreenWithADpadDrawer() throws Exception {
        UiModeManager uiMode = (UiModeManager) host.app.getSystemService(Context.UI_MODE_SERVICE);
        shadowOf(uiMode).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        host.backend.addAccount("tv@example.com", "secret4");

        Activity entry = host.bringToFront(new Intent(host.app, EntryTvActivity.class));
        Activity login = host.followUntilNextActivity(20);
        assertTrue("reached " + login, login instanceof LoginActivity);
        ((TextView) login.findViewById(R.id.username)).setText("tv@example.com");
        ((TextView) login.findViewById(R.id.password)).setText("secret4");
        login.findViewById(R.id.login_btn).performClick();
        Activity main = host.followUntilNextActivity(10);

        assertTrue(main instanceof MainActivity);
        assertEquals(View.GONE, main.findViewById(R.id.bottom_bar).getVisibility());
        assertEquals(1, ((ViewPager) main.findViewById(R.id.pager)).getAdapter().getCount());
        main.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        host.drawFrames(main, 1000);
        assertTrue(((DrawerLayout) main.findViewById(R.id.root)).isDrawerOpen(Gravity.LEFT));
        assertNotNull(entry);
    }

    @Test
    public void onTheS905BoxNetworkSettingsOpensTheSystemSettings() throws Exception {
        String abi = Build.CPU_ABI;
        ShadowBuild.setModel("u211");
        ShadowBuild.setBrand("Amlogic");
        ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", "armeabi-v7a");
        try {
            Activity main = host.startAsTrial();
            View settings = main.findViewById(R.id.network_settings);
            assertEquals(View.VISIBLE, settings.getVisibility());
            settings.performClick();
            assertEquals("com.android.settings.Settings", shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        } finally {
            ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", abi);
        }
    }

    @Test
    public void theLaunchersShortcutsEntryOpensAnInstalledAppOrTheStorePageOfOneThatIsNot() throws Exception {
        android.content.pm.PackageManager pm = host.app.getPackageManager();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(host.app.getPackageName());
        android.content.pm.ActivityInfo entry = pm.queryIntentActivities(launcher, 0).stream()
                .filter(r -> "Shortcuts".equals(r.loadLabel(pm).toString())).findFirst().get().activityInfo;
        Activity shortcuts = host.bringToFront(new Intent(launcher).setClassName(entry.packageName, entry.name));
        ViewPager pages = (ViewPager) ((android.view.ViewGroup) shortcuts.findViewById(R.id.view_pager_content)).getChildAt(0);
        // The page adapter adds each page in front of the others: the first page shown is the last child.
        GridView firstPage = (GridView) pages.getChildAt(pages.getChildCount() - 1);

        // Facebook, the first tile, is not installed: its store page opens.
        firstPage.getAdapter().getView(0, null, firstPage).findViewById(R.id.getViewLinear).performClick();
        assertEquals("market://details?id=com.facebook.katana", shadowOf(host.app).getNextStartedActivity().getDataString());
        // YouTube, the fourth, is installed: the app itself opens.
        android.content.ComponentName youtube = new android.content.ComponentName("com.google.android.youtube", "com.google.android.youtube.HomeActivity");
        shadowOf(pm).addActivityIfNotPresent(youtube);
        android.content.IntentFilter main = new android.content.IntentFilter(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(pm).addIntentFilterForActivity(youtube, main);
        firstPage.getAdapter().getView(3, null, firstPage).findViewById(R.id.getViewLinear).performClick();
        assertEquals(youtube, shadowOf(host.app).getNextStartedActivity().getComponent());
    }
}
