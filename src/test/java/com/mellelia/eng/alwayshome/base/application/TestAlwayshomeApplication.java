package com.mellelia.eng.alwayshome.base.application;

import android.content.pm.ProviderInfo;

import com.melvinia.beacon.BeaconInitProvider;

/**
 * The app as Robolectric creates it for tests. A device starts the manifest's content providers
 * before Application.onCreate; Robolectric does not (robolectric#8461), so this does that first.
 */
public class TestAlwayshomeApplication extends AlwayshomeApplication {
    @Override
    public void onCreate() {
        ProviderInfo info = new ProviderInfo();
        info.authority = "com.thundersurf.app.beaconinitprovider";
        new BeaconInitProvider().attachInfo(this, info);
        super.onCreate();
    }
}
