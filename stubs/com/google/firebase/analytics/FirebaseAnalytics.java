/*
 * Stand-in for Firebase Analytics (not served by the registry; its service can't be reached):
 * keeps the user id, user properties and logged events of this process, and writes each to the
 * log, so callers run as with the real SDK.
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class FirebaseAnalytics {
    private static FirebaseAnalytics instance;

    private String userId;
    private final Map<String, String> userProperties = new HashMap<>();
    private final List<String> events = new ArrayList<>();

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) instance = new FirebaseAnalytics();
        return instance;
    }

    public void setUserId(String id) {
        userId = id;
        Log.d("FirebaseAnalytics", "user id " + id);
    }

    public void setUserProperty(String name, String value) {
        userProperties.put(name, value);
        Log.d("FirebaseAnalytics", "user property " + name + "=" + value);
    }

    public void logEvent(String name, Bundle params) {
        events.add(name);
        Log.d("FirebaseAnalytics", "event " + name + (params == null ? "" : " " + params));
    }
}
