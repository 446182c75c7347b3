/*
 * Settings screen for global emulator options such as video filter, audio, button repeat,
 * auto-save, snapshots and fast-forward, inflated from the global preference XML. Its reset entry
 * asks for confirmation, clears the listed keys, re-applies the XML defaults, forces several seek
 * bars to fixed values and restarts the hosting activity. Other clicks go to the superclass.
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

public class GlobalPreferenceFragment extends PreferenceFragment {
    /**
     * The removals come before setDefaultValues because that call only writes defaults for keys
     * with no stored value. Keys absent from this list survive the reset unchanged.
     */
    private void resetGlobalPreferences(Preference preference) {
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(preference.getContext());
        final SharedPreferences.Editor edit = pref.edit();
        edit.remove("list_video_filter_mode_key");
        edit.remove("checkbox_other_debug_show_fps");
        edit.remove("checkbox_audio_active_key");
        edit.remove("key_audio_volume");
        edit.remove("list_audio_delay_key");
        edit.remove("key_input_a_repeat");
        edit.remove("key_input_b_repeat");
        edit.remove("key_input_x_repeat");
        edit.remove("key_input_y_repeat");
        edit.remove("key_list_auto_save_when_game_exit");
        edit.remove("key_list_other_snap_shot_size");
        edit.remove("list_other_snap_shot_format_key");
        edit.remove("key_list_fast_forward_type");
        edit.remove("key_list_lr_button_mode");
        // The save path is written rather than removed, so setDefaultValues sees a stored value
        // and leaves it as written instead of applying any XML default.
        edit.putString("key_settings_save_data_path", "");
        edit.apply();
        PreferenceManager.setDefaultValues(preference.getContext(), R.xml.preference_global, true);
        // The four repeat keys were removed above, so they first receive their XML defaults and
        // are then overwritten here with 2. The gain keys were not removed and are set only here,
        // to 100. Each key must exist on this screen, or findPreference returns null.
        SeekBarPreference gainLeft = (SeekBarPreference) findPreference("key_audio_gain_left");
        gainLeft.setCurrentValue(100);
        SeekBarPreference gainRight = (SeekBarPreference) findPreference("key_audio_gain_right");
        gainRight.setCurrentValue(100);
        SeekBarPreference aRepeat = (SeekBarPreference) findPreference("key_input_a_repeat");
        aRepeat.setCurrentValue(2);
        SeekBarPreference bRepeat = (SeekBarPreference) findPreference("key_input_b_repeat");
        bRepeat.setCurrentValue(2);
        SeekBarPreference xRepeat = (SeekBarPreference) findPreference("key_input_x_repeat");
        xRepeat.setCurrentValue(2);
        SeekBarPreference yRepeat = (SeekBarPreference) findPreference("key_input_y_repeat");
        yRepeat.setCurrentValue(2);
        ToastCompat.makeText(preference.getContext(), R.string.settings_other_reset_msg, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.addPreferencesFromResource(R.xml.preference_global);
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, final Preference preference) {
        String prefKey = preference.getKey();
        if (prefKey != null && prefKey.equals("key_global_settings_all_reset")) {
            new AlertDialog.Builder(getActivity())
                    .setTitle(getString(R.string.settings_all_reset))
                    .setMessage(getString(R.string.settings_all_reset_confirm))
                    .setPositiveButton(getString(R.string.string_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Finishing and restarting the same intent with zero transitions
                            // reloads the screen so the seek bars and lists show the reset values.
                            resetGlobalPreferences(preference);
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
