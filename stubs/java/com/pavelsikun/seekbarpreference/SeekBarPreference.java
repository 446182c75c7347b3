// Stands in for the SeekBarPreference of com.pavelsikun's material-seekbar-preference library (not
// on Maven Central): a framework preference that keeps an int, reads android:defaultValue and
// android:max (default 100) from XML, shows the value as its summary and edits it in a dialog with
// a SeekBar.
package com.pavelsikun.seekbarpreference;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.widget.SeekBar;

public class SeekBarPreference extends Preference {
    private final int maxValue;
    private int currentValue;

    public SeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, new int[] { android.R.attr.max });
        maxValue = a.getInt(0, 100);
        a.recycle();
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getInt(index, 0);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        setCurrentValue(restorePersistedValue ? getPersistedInt(currentValue) : (Integer) defaultValue);
    }

    public void setCurrentValue(int value) {
        currentValue = value;
        persistInt(value);
        setSummary(String.valueOf(value));
    }

    @Override
    protected void onClick() {
        final SeekBar seekBar = new SeekBar(getContext());
        seekBar.setMax(maxValue);
        seekBar.setProgress(currentValue);
        new AlertDialog.Builder(getContext())
                .setTitle(getTitle())
                .setView(seekBar)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        int value = seekBar.getProgress();
                        if (callChangeListener(value))
                            setCurrentValue(value);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
