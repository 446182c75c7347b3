/*
 * Subclass of the platform SwitchPreference that can be declared in preference XML through its
 * two-argument constructor. View binding is left entirely to the superclass.
 */
package com.multi.emulator.preference;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class SwitchPreference extends android.preference.SwitchPreference {

    public SwitchPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
    }
}
