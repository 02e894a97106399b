/*
 * Stand-in for Firebase instance id (not served by the registry; its service can't be reached):
 * the app instance's id and messaging token, made once on this device and kept in preferences.
 */
package com.google.firebase.iid;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

public class FirebaseInstanceId {
    private static FirebaseInstanceId instance;
    private final SharedPreferences preferences;

    private FirebaseInstanceId(Context context) {
        preferences = context.getSharedPreferences("com.google.firebase.iid", Context.MODE_PRIVATE);
    }

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) instance = new FirebaseInstanceId(currentApplication());
        return instance;
    }

    public String getId() {
        return value("id");
    }

    public Task<InstanceIdResult> getInstanceId() {
        final String id = value("id");
        final String token = value("token");
        Task<InstanceIdResult> task = new Task<>();
        task.setResult(new InstanceIdResult() {
            @Override
            public String getId() {
                return id;
            }

            @Override
            public String getToken() {
                return token;
            }
        });
        return task;
    }

    private synchronized String value(String key) {
        String value = preferences.getString(key, null);
        if (value == null) {
            // A local random value; real tokens come from FCM servers and can change.
            value = UUID.randomUUID().toString().replace("-", "");
            preferences.edit().putString(key, value).commit();
        }
        return value;
    }

    private static Application currentApplication() {
        try {
            return (Application) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("FirebaseApp is not initialized in this process", e);
        }
    }
}
