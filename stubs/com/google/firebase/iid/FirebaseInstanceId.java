package com.google.firebase.iid;

import android.content.SharedPreferences;

import com.google.firebase.FirebaseApp;

import java.util.UUID;

/**
 * Stand-in (stubs/) for Firebase Instance ID: this install's messaging token, made on first use
 * and kept across starts. After deleteInstanceId, getToken answers null once, while a new token
 * is made.
 */
public class FirebaseInstanceId {
    private static final FirebaseInstanceId instance = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    public String getToken() {
        SharedPreferences store = store();
        String token = store.getString("token", null);
        if (token == null && store.getBoolean("deleted", false)) {
            store.edit().remove("deleted").commit();
        } else if (token == null) {
            token = UUID.randomUUID().toString();
            store.edit().putString("token", token).commit();
        }
        return token;
    }

    public void deleteInstanceId() {
        store().edit().remove("token").putBoolean("deleted", true).commit();
    }

    private static SharedPreferences store() {
        return FirebaseApp.getApplicationContext().getSharedPreferences("firebase_iid_stand_in", 0);
    }
}
