package com.multi.emulator;

import android.preference.PreferenceActivity;

import java.util.List;

/**
 * The settings screen. Its headers open the fragments of the preference package. It always returns
 * RESULT_OK, so MainActivity re-reads the display settings when it closes.
 */
public class DisplayPreferenceActivity extends PreferenceActivity {

    @Override
    public void onBuildHeaders(List<Header> target) {
        loadHeadersFromResource(R.xml.preference_headers, target);
    }

    @Override
    protected boolean isValidFragment(String fragmentName) {
        return fragmentName.startsWith("com.multi.emulator.preference.");
    }

    @Override
    public void finish() {
        setResult(RESULT_OK);
        super.finish();
    }
}
