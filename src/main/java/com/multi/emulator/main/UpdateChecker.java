/*
 * Decides through Firebase Remote Config whether a newer app version is published and reports the
 * result to a listener. checkForUpdate installs default settings and starts a fetch whose values
 * are activated only when it completes. It then reads the update flag, version code and message
 * from the values active at that moment. A NullPointerException or IllegalStateException along the
 * way is logged and reported as no update.
 */
package com.multi.emulator.main;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.multi.emulator.utility.EmulatorUtils;

public class UpdateChecker {
    private String getRemoteString(FirebaseRemoteConfig config, String id) {
        return config.getString(id);
    }

    private void fetchRemoteConfig(Activity activity, final FirebaseRemoteConfig config) {
        // Fetched values are reused for 3600 seconds; developer mode sets this to 0 so every fetch
        // goes to the server.
        long cacheExpiration = 3600L;

        try {
            if (config.getInfo().getConfigSettings().isDeveloperModeEnabled()) {
                cacheExpiration = 0;
            }

            // The listener is tied to the activity's lifecycle, and fetched values apply only
            // after activateFetched, so reads made before completion still see the earlier values.
            config.fetch(cacheExpiration).addOnCompleteListener(activity,
                    new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(Task<Void> task) {
                            if (!task.isSuccessful())
                                return;

                            config.activateFetched();
                        }
                    });
        } catch (NullPointerException | IllegalStateException e) {
            e.printStackTrace();
        }
    }

    private void applyDefaults(FirebaseRemoteConfig config) {
        FirebaseRemoteConfigSettings.Builder builder = new FirebaseRemoteConfigSettings.Builder();
        config.setConfigSettings(builder.build());
    }

    private boolean isUpdateAvailable(Context context, FirebaseRemoteConfig config) {
        boolean available = config.getBoolean("show_update_notification_flag");

        if (!available) {
            return false;
        }

        int versionCode = EmulatorUtils.getVersionCode(context);
        // Example: installed code 40 and remote "42" give true; a false flag returns before the
        // codes are compared.
        available = versionCode < getVersionCode(config);

        return available;
    }

    private int getVersionCode(FirebaseRemoteConfig config) {
        String val = config.getString("application_version_code");
        int value = 0;

        try {
            // Text that is not a whole number leaves 0, so no installed code of 0 or more counts
            // as older.
            value = Integer.parseInt(val);
        } catch (NumberFormatException ignored) {
        }

        return value;
    }

    public void checkForUpdate(Activity activity, UpdateListener listener) {
        if (listener == null) {
            return;
        }

        try {
            Context context = activity.getApplicationContext();
            FirebaseRemoteConfig config = FirebaseRemoteConfig.getInstance();

            applyDefaults(config);
            fetchRemoteConfig(activity, config);

            if (isUpdateAvailable(context, config)) {
                String message = getRemoteString(config, "update_message");
                listener.onUpdateAvailable(getVersionCode(config), message);
            } else
                listener.onNoUpdate();
        } catch (NullPointerException | IllegalStateException e) {
            e.printStackTrace();
            listener.onNoUpdate();
        }
    }

    public interface UpdateListener {
        void onUpdateAvailable(int version, String message);

        void onNoUpdate();
    }
}
