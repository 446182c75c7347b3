/*
 * Settings screen for the hardware volume-key shortcuts, inflated from the shortcut preference
 * XML. Its reset entry asks for confirmation, clears the short-press and long-press mappings for
 * both volume keys, restores their XML defaults and restarts the hosting activity. All other
 * clicks go to the superclass.
 */
package com.multi.emulator.preference;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import com.multi.emulator.R;

import me.drakeet.support.toast.ToastCompat;

public class ShortcutPreferenceFragment extends PreferenceFragment {
    /**
     * The four keys are removed before setDefaultValues because that call only writes a default
     * where no value is stored. Without the removal, the user mappings would stay after the reset.
     */
    private void resetShortcutPreferences(Preference preference) {
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(preference.getContext());
        final SharedPreferences.Editor edit = pref.edit();
        edit.remove("key_list_shortcut_volume_up_button");
        edit.remove("key_list_shortcut_volume_down_button");
        edit.remove("key_list_shortcut_volume_up_button_long");
        edit.remove("key_list_shortcut_volume_down_button_long");
        edit.apply();
        PreferenceManager.setDefaultValues(preference.getContext(), R.xml.preference_shortcut, true);
        ToastCompat.makeText(preference.getContext(), R.string.settings_other_reset_msg, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.addPreferencesFromResource(R.xml.preference_shortcut);
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, final Preference preference) {
        String prefKey = preference.getKey();
        if (prefKey != null && prefKey.equals("key_shortcut_settings_all_reset")) {
            new AlertDialog.Builder(getActivity())
                    .setTitle(getString(R.string.settings_all_reset))
                    .setMessage(getString(R.string.settings_all_reset_confirm))
                    .setPositiveButton(getString(R.string.string_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The activity is finished and its own intent started again with zero
                            // transitions, so the screen is rebuilt showing the default mappings.
                            resetShortcutPreferences(preference);
                            getActivity().finish();
                            getActivity().overridePendingTransition(0, 0);
                            startActivity(getActivity().getIntent());
                            getActivity().overridePendingTransition(0, 0);
                        }
                    }).show();
            // Returning true consumes the click, so the superclass never handles the reset entry.
            return true;
        }
        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }
}
