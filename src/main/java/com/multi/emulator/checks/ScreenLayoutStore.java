/*
 * Stores and reads the on-screen position and size of each input control or screen area, per
 * orientation, as integers in a private SharedPreferences file whose name comes from CoreSettings.
 * Each value is keyed by the key name, the orientation name and a suffix, and loadLayout fills a
 * LayoutInfo with -1 for any value never saved. clearLayouts empties the whole file.
 */
package com.multi.emulator.checks;

import android.content.Context;
import android.content.SharedPreferences;

public class ScreenLayoutStore {

    private Context context;
    private String prefsName;

    public ScreenLayoutStore(Context context) {
        this.context = context;
        this.prefsName = new CoreSettings(context).getPrefsName();
    }

    /**
     * Writes five ints under keys built as key name + orientation name + suffix, e.g. INPUT_A in
     * PORTRAIT gives "INPUT_APORTRAIT_X"; apply commits them asynchronously. Does nothing without
     * a context.
     */
    public void saveLayout(InputKey key, Orientation orientation, int size, int x, int y, int right, int bottom) {
        if (context == null) return;
        SharedPreferences.Editor editor = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit();
        editor.putInt(key.toString() + orientation.toString() + "_VIEW_SIZE", size);
        editor.putInt(key.toString() + orientation.toString() + "_X", x);
        editor.putInt(key.toString() + orientation.toString() + "_Y", y);
        editor.putInt(key.toString() + orientation.toString() + "_R", right);
        editor.putInt(key.toString() + orientation.toString() + "_B", bottom);
        editor.apply();
    }

    /**
     * Reads the same five keys that saveLayout writes; a missing key yields -1, so callers can
     * tell an unsaved layout by its -1 values. With no context every field stays -1.
     */
    public LayoutInfo loadLayout(InputKey key, Orientation orientation) {
        LayoutInfo li = new LayoutInfo();
        if (context == null) return li;
        SharedPreferences pref = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        li.viewSize = pref.getInt(key.toString() + orientation.toString() + "_VIEW_SIZE", -1);
        li.x = pref.getInt(key.toString() + orientation.toString() + "_X", -1);
        li.y = pref.getInt(key.toString() + orientation.toString() + "_Y", -1);
        li.right = pref.getInt(key.toString() + orientation.toString() + "_R", -1);
        li.bottom = pref.getInt(key.toString() + orientation.toString() + "_B", -1);
        return li;
    }

    /**
     * Clears every key in this preferences file, not only layout keys, for both orientations at
     * once.
     */
    public void clearLayouts() {
        SharedPreferences.Editor editor =
                context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit();
        editor.clear();
        editor.apply();
    }

    /**
     * Inner, non-static class, so instances are created through an enclosing store, as loadLayout
     * does; -1 marks a value that was not stored.
     */
    public class LayoutInfo {
        public int viewSize = -1;
        public int x = -1;
        public int y = -1;
        public int right = -1;
        public int bottom = -1;
    }

    public enum Orientation {
        PORTRAIT,
        LANDSCAPE
    }

    public enum InputKey {
        INPUT_A,
        INPUT_B,
        INPUT_C,
        INPUT_START,
        INPUT_SELECT,
        INPUT_OPTION_QUICK_SAVE_STORE,
        INPUT_OPTION_QUICK_SAVE_LOAD,
        INPUT_OPTION_SNAP_SHOT,
        INPUT_OPTION_PLAY_BACK,
        INPUT_OPTION_SPEEDY_PLAY,
        INPUT_OPTION_MENU,
        INPUT_ARROW_KEY,
        INPUT_ARROW_KEY_Y,
        INPUT_X,
        INPUT_Y,
        INPUT_Z,
        INPUT_L,
        INPUT_R,
        INPUT_L2,
        INPUT_R2,
        INPUT_AB,
        INPUT_L3,
        INPUT_R3,
        INPUT_MIC,
        INPUT_ANALOG_STICK_L,
        INPUT_ANALOG_STICK_R,
        MAIN_SCREEN,
        SUB_SCREEN,
        SOC,
        TIME,
        INPUT_C1,
        INPUT_C2,
        INPUT_C3,
        INPUT_C4,
        INPUT_Z_TRIGGER,
        INPUT_MACRO
    }
}
