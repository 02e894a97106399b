package com.melvinia.beacon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BeaconTest {

    /** The platform starts the SDK's provider before the app; Robolectric leaves that to the test. */
    @Before
    public void startTheInitProvider() {
        // Robolectric registers the provider only under the authority given here, so this string
        // has to match the authority the SDK looks up.
        Robolectric.setupContentProvider(BeaconInitProvider.class, "com.thundersurf.app.beaconinitprovider");
    }

    @Test
    public void loginAndLogoutThroughTheDatastoreThatTheProviderSetUp() {
        new Beacon.Builder().withBeaconId("beacon-1").build();
        // build() is expected to make the id readable through Beacon right away, with no further
        // setup.
        assertEquals("beacon-1", Beacon.beaconId());
        String installId = Beacon.datastore().getInstallId();

        Beacon.login("user@example.com");
        assertTrue(Beacon.isLoggedIn());
        assertEquals("user@example.com", Beacon.email());

        Beacon.logout();
        assertFalse(Beacon.isLoggedIn());
        // Logging out is expected to replace the install id, so the id read before login must no
        // longer match.
        assertFalse(installId.equals(Beacon.datastore().getInstallId()));
    }

    /**
     * An empty email is rejected with SDKInitException rather than being stored.
     */
    @Test(expected = SDKInitException.class)
    public void loginWithAnEmptyEmailIsRefused() {
        new Beacon.Builder().withBeaconId("beacon-1").build();
        Beacon.login("");
    }
}
