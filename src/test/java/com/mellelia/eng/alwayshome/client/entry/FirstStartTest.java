package com.mellelia.eng.alwayshome.client.entry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.view.ViewPager;

import com.mellelia.eng.alwayshome.R;
import com.mellelia.eng.alwayshome.client.main.MainActivity;
import com.mellelia.eng.alwayshome.client.user.UserManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.AppHost;

@RunWith(RobolectricTestRunner.class)
public class FirstStartTest {
    private AppHost host;

    @Before
    public void startTheDevice() throws Exception {
        host = new AppHost();
    }

    @After
    public void stopTheBackend() {
        host.stop();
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
}
