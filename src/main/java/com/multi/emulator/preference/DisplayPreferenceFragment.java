/*
 * Settings screen for display options, inflated from the display preference XML. Clicks are routed
 * by preference key. The reset entry asks for confirmation, clears three display keys, restores
 * their XML defaults and restarts the hosting activity so the screen reloads. The box-art and
 * language entries only show a notice, then let the framework handle the click as usual.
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

public class DisplayPreferenceFragment extends PreferenceFragment {
    /**
     * Keys are removed first because setDefaultValues only writes a default for a key that has no
     * stored value. Any display key not removed here keeps its current value. The removal is
     * applied before the defaults are re-read, so the defaults land on the cleared keys.
     */
    private void resetDisplayPreferences(final Preference preference) {
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(preference.getContext());
        SharedPreferences.Editor edit = pref.edit();
        edit.remove("key_settings_display_language");
        edit.remove("key_settings_display_view_type");
        edit.remove("key_settings_display_enable_box_art");
        edit.apply();
        PreferenceManager.setDefaultValues(preference.getContext(), R.xml.preference_display, true);
        ToastCompat.makeText(preference.getContext(), R.string.settings_other_reset_msg, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.addPreferencesFromResource(R.xml.preference_display);

    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, final Preference preference) {
        String prefKey = preference.getKey();
        // getKey is null for a preference declared without a key, hence the null check in every
        // branch.
        if (prefKey != null && prefKey.equals("key_settings_display_reset")) {
            new AlertDialog.Builder(getActivity())
                    .setTitle(getString(R.string.settings_all_reset))
                    .setMessage(getString(R.string.settings_all_reset_confirm))
                    .setPositiveButton(getString(R.string.string_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Finishing the activity and starting its own intent again, with zero
                            // transitions, rebuilds the screen without animation so the widgets
                            // show the reset values.
                            resetDisplayPreferences(preference);
                            getActivity().finish();
                            getActivity().overridePendingTransition(0, 0);
                            startActivity(getActivity().getIntent());
                            getActivity().overridePendingTransition(0, 0);
                        }
                    }).show();
            // Returning true consumes the click. The box-art and language branches fall through to
            // the superclass instead.
            return true;
        } else if (prefKey != null && prefKey.equals("key_settings_display_enable_box_art")){
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(preference.getContext());
            // This runs after the framework's own click handling, so the stored value is the state
            // after this click. The caution therefore appears when the option is switched on, not
            // when it is switched off.
            boolean isChecked = pref.getBoolean(prefKey, false);

            if(isChecked) {

                new AlertDialog.Builder(getActivity())
                        .setTitle(getString(R.string.settings_display_box_art_caution_title))
                        .setMessage(getString(R.string.settings_display_box_art_caution_message))
                        .setPositiveButton(getString(R.string.string_ok), null)
                        .show();

            }

        } else if (prefKey != null && prefKey.equals("key_settings_display_language")){

            new AlertDialog.Builder(getActivity())
                    .setTitle(getString(R.string.settings_language_catuion_title))
                    .setMessage(getString(R.string.settings_language_catuion_message))
                    .setPositiveButton(getString(R.string.string_ok), null)
                    .show();

        }

        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }
}
