/*
 * Wraps Firebase Remote Config. ensureRemoteConfig sets up the current instance once, with a
 * one-hour minimum fetch interval, defaults from an XML resource and a fetch-and-activate. Every
 * getter passes through it, so the first read triggers the setup. Values are looked up under
 * RootModule.k of a resource id.
 */
package com.ralvevo.naroureader.utils;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.ralvevo.naroureader.R;
import com.ralvevo.naroureader.RootModule;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoteConfigUtil {

    private static final String TAG = "RemoteConfigUtil";

    /**
     * hashCode of the last configured instance; 0 until the first setup.
     */
    private static int remoteConfigHash = 0;

    public static FirebaseRemoteConfig firebaseRemoteConfig() {
        return ensureRemoteConfig();
    }

    public static void fetchRemoteConfig() {
        FirebaseRemoteConfig firebaseRemoteConfig = firebaseRemoteConfig();
        firebaseRemoteConfig.fetchAndActivate()
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        Boolean updated = task.getResult();
                    }
                });
    }

    /**
     * A changed hashCode marks a new instance, which is configured again. The hash is stored
     * before fetchRemoteConfig, which reaches this method again through firebaseRemoteConfig().
     * The match then returns at once instead of recursing, and the lock is reentrant for the same
     * thread.
     */
    public static synchronized FirebaseRemoteConfig ensureRemoteConfig() {
        FirebaseRemoteConfig currentRemoteConfig = FirebaseRemoteConfig.getInstance();
        int currentHash = currentRemoteConfig.hashCode();
        if (remoteConfigHash == currentHash)
            return currentRemoteConfig;

        remoteConfigHash = currentHash;

        FirebaseRemoteConfigSettings settings = new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(3600)
                .build();
        currentRemoteConfig.setConfigSettingsAsync(settings);

        currentRemoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);

        fetchRemoteConfig();

        return currentRemoteConfig;
    }


    public static boolean getBoolean(int resourceId) {
        return firebaseRemoteConfig().getBoolean(RootModule.k(resourceId));
    }

    public static long getLong(int resourceId) {
        return firebaseRemoteConfig().getLong(RootModule.k(resourceId));
    }

    public static String getString(int resourceId) {
        return firebaseRemoteConfig().getString(RootModule.k(resourceId));
    }

    /**
     * Returns null when the stored string is not a valid JSON object.
     */
    public static JSONObject getJSON(int resourceId) {
        try {
            return new JSONObject(firebaseRemoteConfig().getString(RootModule.k(resourceId)));
        } catch (JSONException e) {
            return null;
        }
    }
}
