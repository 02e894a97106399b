package com.mellelia.eng.alwayshome.base.application;

import android.content.pm.ProviderInfo;

import com.mellelia.eng.alwayshome.base.http.HttpAdapter;
import com.melvinia.beacon.BeaconInitProvider;

/**
 * The app as Robolectric creates it for tests. A device starts the manifest's content providers
 * before Application.onCreate; Robolectric does not (robolectric#8461), so this does that first.
 * Each test is a process of the app: when it ends, so do its calls to the backend, whose answers
 * would otherwise reach the next test's main thread.
 */
public class TestAlwayshomeApplication extends AlwayshomeApplication {
    @Override
    public void onCreate() {
        ProviderInfo info = new ProviderInfo();
        info.authority = "com.thundersurf.app.beaconinitprovider";
        new BeaconInitProvider().attachInfo(this, info);
        super.onCreate();
    }

    @Override
    public void onTerminate() {
        if (HttpAdapter.instance != null) {
            okhttp3.Dispatcher calls = ((okhttp3.OkHttpClient) HttpAdapter.instance.callFactory()).dispatcher();
            calls.cancelAll();
            // Once none runs, their last callbacks are on the main looper, which the next test starts empty.
            long end = System.currentTimeMillis() + 5000;
            while (calls.runningCallsCount() > 0 && System.currentTimeMillis() < end) {
                Thread.yield();
            }
        }
        super.onTerminate();
    }
}
