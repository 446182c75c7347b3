/*
 * Per-platform layout settings screen. In onCreate, a CoreSettings built from the application
 * context chooses which preference XML to inflate and remembers it. On a confirmed reset, the
 * platform name picks a fixed set of keys to remove. The same XML is then re-read for defaults, a
 * StoragePathManager is created and released, and the hosting activity restarts. Reset depends on
 * both fields, so it works only after onCreate has run.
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
import com.multi.emulator.StoragePathManager;
import com.multi.emulator.checks.CoreSettings;

import me.drakeet.support.toast.ToastCompat;

public class LayoutPreferenceFragment extends PreferenceFragment {

    /**
     * Set in onCreate. It supplies the platform name that selects which keys a reset clears.
     */
    private CoreSettings platformConfig;

    /**
     * XML resource chosen by platformConfig. It is kept so the reset re-reads defaults from the
     * same XML that built this screen.
     */
    private int preferenceXmlRes;

    /**
     * Only the keys of the current platform are cleared, so other platforms' layout values remain.
     * Clearing must precede setDefaultValues, which fills only keys that have no stored value.
     */
    private void resetLayoutPreferences(Preference preference) {
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(preference.getContext());
        final SharedPreferences.Editor edit = pref.edit();

        // Matching is exact and case-sensitive. A null platform name makes the string switch throw
        // a NullPointerException. For example, "NDS" clears five keys: screen size, both button
        // sizes, macro and touch input.
        switch (platformConfig.getPlatformName()) {
            case "GBA":
                edit.remove("key_list_settings_layout_screen_size_gba");
                edit.remove("key_list_settings_layout_button_size_portrait_gba");
                edit.remove("key_list_settings_layout_button_size_landscape_gba");
                edit.remove("key_checkbox_input_enable_macro_gba");
                break;
            case "GBC":
                edit.remove("key_list_settings_layout_screen_size_gbc");
                edit.remove("key_list_settings_layout_button_size_portrait_gbc");
                edit.remove("key_list_settings_layout_button_size_landscape_gbc");
                edit.remove("key_checkbox_input_enable_macro_gbc");
                break;
            case "MD":
                edit.remove("key_list_settings_layout_screen_size_md");
                edit.remove("key_list_settings_layout_button_size_portrait_md");
                edit.remove("key_list_settings_layout_button_size_landscape_md");
                edit.remove("key_checkbox_core_6button_pad_md");
                edit.remove("key_checkbox_input_enable_macro_md");
                break;

            case "NES":
                edit.remove("key_list_settings_layout_screen_size_nes");
                edit.remove("key_list_settings_layout_button_size_portrait_nes");
                edit.remove("key_list_settings_layout_button_size_landscape_nes");
                edit.remove("key_checkbox_core_enable_mic_nes");
                edit.remove("key_checkbox_input_enable_macro_nes");
                break;
            case "PCE":
                edit.remove("key_list_settings_layout_screen_size_pce");
                edit.remove("key_list_settings_layout_button_size_portrait_pce");
                edit.remove("key_list_settings_layout_button_size_landscape_pce");
                edit.remove("key_checkbox_input_enable_macro_pce");
                break;
            case "PSX":
                edit.remove("key_list_settings_layout_screen_size_psx");
                edit.remove("key_list_settings_layout_button_size_portrait_psx");
                edit.remove("key_list_settings_layout_button_size_landscape_psx");
                edit.remove("key_checkbox_input_l3r3_psx");
                edit.remove("key_checkbox_input_analog_stick_l_psx");
                edit.remove("key_checkbox_input_analog_stick_r_psx");
                edit.remove("key_checkbox_input_analog_stick_psx");
                edit.remove("key_checkbox_input_enable_macro_psx");
                break;
            case "SNES":
                edit.remove("key_list_settings_layout_screen_size_snes");
                edit.remove("key_list_settings_layout_button_size_portrait_snes");
                edit.remove("key_list_settings_layout_button_size_landscape_snes");
                edit.remove("key_checkbox_input_enable_macro_snes");
                break;
            case "N64":
                edit.remove("key_list_settings_layout_screen_size_n64");
                edit.remove("key_list_settings_layout_button_size_portrait_n64");
                edit.remove("key_list_settings_layout_button_size_landscape_n64");
                edit.remove("key_checkbox_input_enable_macro_n64");
                break;
            case "WSC":
                edit.remove("key_list_settings_layout_screen_size_wsc");
                edit.remove("key_list_settings_layout_button_size_portrait_wsc");
                edit.remove("key_list_settings_layout_button_size_landscape_wsc");
                edit.remove("key_checkbox_core_enable_portrait_mode_wsc");
                edit.remove("key_checkbox_input_enable_macro_wsc");
                break;
            case "NDS":
                edit.remove("key_list_settings_layout_screen_size_nds");
                edit.remove("key_list_settings_layout_button_size_portrait_nds");
                edit.remove("key_list_settings_layout_button_size_landscape_nds");
                edit.remove("key_checkbox_input_enable_macro_nds");
                edit.remove("key_checkbox_input_enable_touch_input_nds");
                break;
            case "PSP":
                edit.remove("key_list_settings_layout_screen_size_psp");
                edit.remove("key_list_settings_layout_button_size_portrait_psp");
                edit.remove("key_list_settings_layout_button_size_landscape_psp");
                edit.remove("key_checkbox_input_analog_stick_l_psp");
                edit.remove("key_checkbox_input_enable_macro_psp");
                break;
            // An unrecognised name removes nothing. The empty edit is still applied and defaults
            // re-read, which leaves every existing value in place.
            default:
                break;
        }

        edit.apply();

        // Uses the stored resource rather than a fixed XML, so the defaults match the platform
        // whose keys were cleared.
        PreferenceManager.setDefaultValues(preference.getContext(), preferenceXmlRes, true);

        // A new StoragePathManager is built for this context only to call releaseResources on it
        // before the toast is shown.
        StoragePathManager pathManager = new StoragePathManager(preference.getContext());

        pathManager.releaseResources();

        ToastCompat.makeText(preference.getContext(), R.string.settings_other_reset_msg, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The application context is passed so CoreSettings does not depend on this activity
        // instance.
        platformConfig = new CoreSettings(getActivity().getApplicationContext());

        preferenceXmlRes = platformConfig.getPreferenceXml();

        // Must follow the assignment above, since the chosen resource decides which preferences
        // exist on this screen.
        addPreferencesFromResource(preferenceXmlRes);

    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, final Preference preference) {
        String prefKey = preference.getKey();
        if (prefKey != null && prefKey.equals("key_unit_settings_all_reset")) {
            new AlertDialog.Builder(getActivity())
                    .setTitle(getString(R.string.settings_all_reset))
                    .setMessage(getString(R.string.settings_all_reset_confirm))
                    .setPositiveButton(getString(R.string.string_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Restarting the same intent with zero transitions rebuilds the
                            // screen, and onCreate builds a fresh CoreSettings for it.
                            resetLayoutPreferences(preference);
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
