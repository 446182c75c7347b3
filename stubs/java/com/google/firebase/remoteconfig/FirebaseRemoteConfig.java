// Stands in for Firebase Remote Config: there is no config server; fetch reads key/values from the
// local properties file named by the system property "firebase.remoteconfig.file" (UTF-8). No
// property or no file: the fetch fails and no values are fetched.
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

public class FirebaseRemoteConfig {
    private static FirebaseRemoteConfig instance;

    private final FirebaseRemoteConfigInfo info = new FirebaseRemoteConfigInfo();
    private Properties fetched;
    private Properties current = new Properties();

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null)
            instance = new FirebaseRemoteConfig();
        return instance;
    }

    public FirebaseRemoteConfigInfo getInfo() {
        return info;
    }

    public void setConfigSettings(FirebaseRemoteConfigSettings settings) {
        info.configSettings = settings;
    }

    public synchronized Task<Void> fetch(long cacheExpirationSeconds) {
        String path = System.getProperty("firebase.remoteconfig.file");
        if (path == null)
            return new Task<Void>(false);

        Properties values = new Properties();
        try (Reader reader = new InputStreamReader(new FileInputStream(path), StandardCharsets.UTF_8)) {
            values.load(reader);
        } catch (IOException e) {
            return new Task<Void>(false);
        }
        fetched = values;
        return new Task<Void>(true);
    }

    public synchronized boolean activateFetched() {
        if (fetched == null)
            return false;
        current = fetched;
        fetched = null;
        return true;
    }

    public synchronized String getString(String key) {
        return current.getProperty(key, "");
    }

    public synchronized boolean getBoolean(String key) {
        return Boolean.parseBoolean(current.getProperty(key));
    }
}
