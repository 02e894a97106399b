/*
 * Stand-in for Firebase Cloud Messaging (not served by the registry): a push message, read from
 * the intent extras it arrives in ("from", "gcm.notification.title", "gcm.notification.body", and
 * every other extra as data).
 */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {
    private final Bundle extras;

    public RemoteMessage(Bundle extras) {
        this.extras = extras == null ? new Bundle() : extras;
    }

    public String getFrom() {
        return extras.getString("from");
    }

    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<>();
        for (String key : extras.keySet()) {
            // Only from and gcm. keys are dropped; FCM also drops google. and collapse_key keys.
            if (key.equals("from") || key.startsWith("gcm.")) continue;
            Object value = extras.get(key);
            if (value != null) data.put(key, value.toString());
        }
        return data;
    }

    public Notification getNotification() {
        if (!extras.containsKey("gcm.notification.title") && !extras.containsKey("gcm.notification.body")) return null;
        return new Notification(extras.getString("gcm.notification.title"), extras.getString("gcm.notification.body"));
    }

    public static class Notification {
        private final String title;
        private final String body;

        Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }
    }
}
