package com.google.firebase.remoteconfig;

import android.content.res.XmlResourceParser;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;

import org.xmlpull.v1.XmlPullParser;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Stand-in (stubs/) for Firebase Remote Config. The values that the remote-config server serves
 * come from a setting on this machine: a properties file named by the system property
 * tips.remote.config or else the environment variable TIPS_REMOTE_CONFIG (see README). They count
 * as activated on an earlier start, as Firebase keeps them; keys they lack fall back to the
 * defaults XML.
 */
public class FirebaseRemoteConfig {
    private static final FirebaseRemoteConfig instance = new FirebaseRemoteConfig();
    private final Map<String, String> defaults = new HashMap<>();

    public static FirebaseRemoteConfig getInstance() {
        return instance;
    }

    public Task<Void> setDefaultsAsync(int resourceId) {
        try (XmlResourceParser parser = FirebaseApp.getApplicationContext().getResources().getXml(resourceId)) {
            String key = null;
            for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && "key".equals(parser.getName())) {
                    key = parser.nextText();
                } else if (event == XmlPullParser.START_TAG && "value".equals(parser.getName())) {
                    defaults.put(key, parser.nextText());
                }
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("remote config defaults cannot be read", e);
        }
        return FirebaseApp.onMainThread(() -> null);
    }

    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        return FirebaseApp.onMainThread(() -> null);
    }

    /** Completes a moment later, as a fetch from the server does. */
    public Task<Boolean> fetchAndActivate() {
        return FirebaseApp.onMainThread(50, () -> {
            served();
            return true;
        });
    }

    public String getString(String key) {
        String value = served().getProperty(key);
        return value != null ? value : defaults.getOrDefault(key, "");
    }

    public long getLong(String key) {
        String value = getString(key);
        return value.isEmpty() ? 0 : Long.parseLong(value.trim());
    }

    private static Properties served() {
        Properties values = new Properties();
        String file = System.getProperty("tips.remote.config", System.getenv("TIPS_REMOTE_CONFIG"));
        if (file != null && !file.isEmpty()) {
            try (Reader reader = new FileReader(file)) {
                values.load(reader);
            } catch (IOException e) {
                throw new IllegalStateException("remote config setting " + file + " cannot be read", e);
            }
        }
        return values;
    }
}
