package com.google.firebase.messaging;

import java.util.Map;

/** Stand-in (stubs/) for a message delivered by Firebase Cloud Messaging, built by the host's part. */
public class RemoteMessage {
    private final Notification notification;
    private final Map<String, String> data;

    public RemoteMessage(String title, String body, Map<String, String> data) {
        this.notification = new Notification(title, body);
        this.data = data;
    }

    /**
     * Never null in this stub, since the constructor always builds one; Firebase returns null for
     * a message without a notification payload.
     */
    public Notification getNotification() {
        return notification;
    }

    public Map<String, String> getData() {
        return data;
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
