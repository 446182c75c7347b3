/*
 * Settings screen for the global layout options, inflated from the global layout preference XML.
 * Only the reset entry is intercepted: after confirmation it clears the layout keys, re-applies
 * the XML defaults, sets two seek bars to fixed values and restarts the hosting activity. Every
 * other click goes to the superclass.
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
import com.pavelsikun.seekbarpreference.SeekBarPreference;

import me.drakeet.support.toast.ToastCompat;

public class GlobalLayoutPreferenceFragment extends PreferenceFragment {
    /**
     * Removing the keys is what lets setDefaultValues rewrite them, because it only fills keys
     * that hold no value. A layout key missing from this list keeps its user value after a reset.
     */
    private void resetGlobalLayoutPreferences(Preference preference) {
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(preference.getContext());
        final SharedPreferences.Editor edit = pref.edit();
        edit.remove("list_settings_layout_direction_key");
        edit.remove("pref_vpad_alpha_key");
        edit.remove("key_checkbox_touch_vibrate");
        edit.remove("list_input_slanting_key");
        edit.remove("key_list_input_button_margin");
        edit.remove("checkbox_input_ab_detect_key");
        edit.remove("list_layout_toolbar_key");
        edit.remove("key_layout_toolbar_dismiss_delay_time");
        edit.remove("list_layout_system_bar_key");
        edit.remove("checkbox_show_screen_battery_soc");
        edit.remove("checkbox_show_screen_time");
        edit.remove("checkbox_show_game_menu");
        edit.remove("key_checkbox_show_fast_forward");
        edit.remove("key_list_auto_hide_virtual_input");
        edit.remove("key_display_background_color");
        edit.apply();
        PreferenceManager.setDefaultValues(preference.getContext(), R.xml.preference_global_layout, true);
        // findPreference returns null for a key that is not on this screen, so both keys must stay
        // in the global layout XML or the cast and call fail. The seek bars are set directly to 40
        // and 100. The vibrate key is not among the removed keys, so it is reset only here.
        SeekBarPreference vibrateAdjust = (SeekBarPreference) findPreference("key_input_vibrate_adjust");
        vibrateAdjust.setCurrentValue(40);
        SeekBarPreference vpadAlpha = (SeekBarPreference) findPreference("pref_vpad_alpha_key");
        vpadAlpha.setCurrentValue(100);
        ToastCompat.makeText(preference.getContext(), R.string.settings_other_reset_msg, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preference_global_layout);
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, final Preference preference) {
        String prefKey = preference.getKey();
        if (prefKey != null && prefKey.equals("key_global_layout_settings_all_reset")) {
            new AlertDialog.Builder(getActivity())
                    .setTitle(getString(R.string.settings_all_reset))
                    .setMessage(getString(R.string.settings_all_reset_confirm))
                    .setPositiveButton(getString(R.string.string_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The same intent is restarted with no transition animation, so the
                            // screen is rebuilt and shows the values just written.
                            resetGlobalLayoutPreferences(preference);
                            getActivity().finish();
                            getActivity().overridePendingTransition(0, 0);
                            startActivity(getActivity().getIntent());
                            getActivity().overridePendingTransition(0, 0);
                        }
                    }).show();
            return true;
        }
        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }
}
