/*
 * Drives the game screen's pause-menu dialogs and its input paths, one test per job. Each test
 * first places touch controls or stores a pad profile or preferences, then starts a game for one
 * system with the shared helpers, sends touches, keys or motion events, and waits until the core
 * reports the expected keys, analog values, refresh rate or file. Dialog answers are checked
 * through the preferences they write, the toasts shown, or whether the activity finishes. The game
 * is ended after each test so the next one starts without it.
 */
package com.multi.emulator;

import static com.multi.emulator.GameTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.TextView;

import com.multi.emulator.checks.CoreSettings;
import com.multi.emulator.checks.ScreenLayoutStore.InputKey;
import com.multi.emulator.controller.ControllerDatabase;
import com.multi.emulator.controller.ControllerProfile;
import com.multi.emulator.emu.GlRenderView;
import com.multi.emulator.emu.core.EmuWSC;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

/** One test per job G13-G21 of the game screen: dialogs of the pause menu and the input paths. */
@RunWith(RobolectricTestRunner.class)
public class GameInputJobsTest {
    /**
     * Runs after each test, whether it passed or failed, so no game is left running.
     */
    @After
    public void tearDown() {
        end();
    }

    /**
     * Most settings checked here are read from and written to the application's default
     * preferences.
     */
    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app());
    }

    /** Stores an enabled pad profile for devices without a descriptor; slots and values alternate. */
    static void pad(String system, int... slotValues) {
        // The system is chosen before saving, so the profile is stored with that system's
        // settings.
        new CoreSettings(app()).setCoreName(system);
        ControllerProfile profile = new ControllerProfile();
        profile.setDatabaseId(-1);
        profile.setControllerName("");
        profile.setControllerId("");
        profile.setEnabled(true);
        // Arguments come in slot and value pairs, e.g. pad("GBA", 39, KEYCODE_BUTTON_MODE) maps
        // slot 39 to the MODE key; an odd count would fail on the missing last value.
        for (int i = 0; i < slotValues.length; i += 2) {
            profile.setButton(slotValues[i], slotValues[i + 1]);
        }
        new ControllerDatabase(app()).saveController(profile);
    }

    static void key(SecondActivity activity, int action, int keyCode) {
        // Goes through dispatchKeyEvent so the activity's whole key path runs, then idles so
        // anything posted to the main looper runs before the test checks.
        activity.dispatchKeyEvent(new KeyEvent(action, keyCode));
        idle();
    }

    @Test
    public void g13ControllerOptionsRapidFireAndPlayer() throws Exception {
        // The A button covers 100,120 to 200,220, so the touches at 150,170 land in its middle.
        place("NES", InputKey.INPUT_A, 100, 120, 200, 220);
        SecondActivity activity = play("NES", rom("game.nes"));
        surface(activity);
        menu(activity, R.string.item_playing_menu_controller);
        // The controller dialog offers three choices.
        assertEquals(3, alert().getListView().getCount());
        choose(2);
        press(DialogInterface.BUTTON_POSITIVE);
        touch(activity, MotionEvent.ACTION_DOWN, 150, 170);
        // After choice 2 the A press shows in the second of the four key values.
        waitForCore("keys", "0 1 0 0");
        touch(activity, MotionEvent.ACTION_UP, 150, 170);
        waitForCore("keys", "0 0 0 0");

        menu(activity, R.string.item_playing_menu_controller);
        choose(0);
        press(DialogInterface.BUTTON_POSITIVE);
        touch(activity, MotionEvent.ACTION_DOWN, 150, 170);
        waitForCore("keys", "0 1 0 0");
        // After choice 0 the held touch pulses: the core sees the button on, off and on again
        // while the finger stays down.
        waitForCore("keys", "0 0 0 0");
        waitForCore("keys", "0 1 0 0");
    }

    @Test
    public void g14NdsTouchInput() throws Exception {
        SecondActivity activity = play("NDS", rom("game.nds"));
        menu(activity, R.string.item_playing_menu_touch_input_nds);
        choose(1);
        press(DialogInterface.BUTTON_POSITIVE);
        // Choice 1 turns NDS touch input off and choice 0 turns it on again; each is stored under
        // the NDS preference key at once.
        assertFalse(prefs().getBoolean("key_checkbox_input_enable_touch_input_nds", true));
        menu(activity, R.string.item_playing_menu_touch_input_nds);
        choose(0);
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(prefs().getBoolean("key_checkbox_input_enable_touch_input_nds", false));

        surface(activity);
        // Touches the top middle of the rectangle the renderer uses for the touch screen.
        int x = GlRenderView.touchRect.centerX();
        int y = GlRenderView.touchRect.top;
        touch(activity, MotionEvent.ACTION_DOWN, x, y);
        waitForCore("analog", "0 127 0 0 0");
        touch(activity, MotionEvent.ACTION_UP, x, y);
        // Lifting the finger sets the touch values back to -1.
        waitForCore("analog", "0 -1 -1 0 0");
    }

    @Test
    public void g15ScreenSize() throws Exception {
        SecondActivity activity = play("WSC", rom("game.ws"));
        menu(activity, R.string.item_playing_menu_screen_size);
        // The choice is found by the position of "full" in the value array, so the test does not
        // depend on the order of the sizes.
        choose(Arrays.asList(activity.getResources().getStringArray(R.array.list_values_settings_layout_screen_size)).indexOf("full"));
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("full", prefs().getString("key_list_settings_layout_screen_size_wsc", ""));
    }

    @Test
    public void g16TouchPadButtonsStickAndOverlayButtons() throws Exception {
        place("N64", InputKey.INPUT_A, 130, 60, 190, 110);
        place("N64", InputKey.INPUT_ANALOG_STICK_L, 20, 120, 120, 220);
        place("N64", InputKey.INPUT_OPTION_MENU, 20, 20, 70, 70);
        place("N64", InputKey.INPUT_OPTION_SPEEDY_PLAY, 250, 20, 300, 70);
        SecondActivity activity = play("N64", rom("game.z64"));
        surface(activity);
        // 160,85 lies inside the A button at 130,60 to 190,110.
        touch(activity, MotionEvent.ACTION_DOWN, 160, 85);
        waitForCore("keys", "1 0 0 0");
        touch(activity, MotionEvent.ACTION_UP, 160, 85);
        waitForCore("keys", "0 0 0 0");

        // The stick spans 20,120 to 120,220 with its centre at 70,170; this touch is 25 px right
        // of centre, half the 50 px radius, and the second value moves from 127 to 191.
        touch(activity, MotionEvent.ACTION_DOWN, 95, 170);
        waitForCore("analog", "0 191 127 127 127");
        touch(activity, MotionEvent.ACTION_UP, 95, 170);
        waitForCore("analog", "0 127 127 127 127");

        // A tap on the fast-forward button at 250,20 to 300,70 doubles the refresh rate from 60 to
        // 120.
        touch(activity, MotionEvent.ACTION_DOWN, 275, 45);
        touch(activity, MotionEvent.ACTION_UP, 275, 45);
        assertEquals(120.0, EmulatorCore.getRefreshRate(), 0.0);
        // The menu button opens its dialog on the touch going down, with no lift needed.
        touch(activity, MotionEvent.ACTION_DOWN, 45, 45);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void g17PadKeysAndSticks() throws Exception {
        // Maps slot 0 to A, slot 24 to C, slot 7 to the value 0x80000001 and slot 21 to R1 on a
        // profile for devices without a descriptor.
        pad("MD", 0, KeyEvent.KEYCODE_BUTTON_A, 24, KeyEvent.KEYCODE_BUTTON_C, 7, 0x80000001, 21, KeyEvent.KEYCODE_BUTTON_R1);
        // With the "hold" type fast forward lasts only while its key is held.
        prefs().edit().putString("key_list_fast_forward_type", "hold").apply();
        SecondActivity activity = play("MD", rom("game.md"));
        key(activity, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A);
        key(activity, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_C);
        // A and C held together give 0x10000 | 1, i.e. 65537, in the first key value.
        waitForCore("keys", (0x10000 | 1) + " 0 0 0");
        key(activity, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A);
        key(activity, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_C);
        waitForCore("keys", "0 0 0 0");

        key(activity, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_R1);
        MotionEvent.PointerProperties properties = new MotionEvent.PointerProperties();
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        coords.setAxisValue(MotionEvent.AXIS_X, 0.9f);
        long now = SystemClock.uptimeMillis();
        // A joystick move with the X axis at 0.9 reaches the core through the slot mapped to
        // 0x80000001 and shows as key value 128.
        activity.onGenericMotionEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 1,
                new MotionEvent.PointerProperties[]{properties}, new MotionEvent.PointerCoords[]{coords},
                0, 0, 1, 1, 0, 0, InputDevice.SOURCE_JOYSTICK, 0));
        waitForCore("keys", "128 0 0 0");
        assertEquals(120.0, EmulatorCore.getRefreshRate(), 0.0);
        key(activity, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_R1);
        // Letting R1 go drops the rate back to 60 because the type is "hold".
        assertEquals(60.0, EmulatorCore.getRefreshRate(), 0.0);
    }

    @Test
    public void g18MacroStepsOrNotFound() throws Exception {
        pad("GBA", 39, KeyEvent.KEYCODE_BUTTON_MODE);
        SecondActivity activity = play("GBA", rom("game.gba"));
        key(activity, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_MODE);
        // Without a macro file the MODE key only shows the not-found toast.
        assertEquals(activity.getString(R.string.not_found_active_macro), ShadowToast.getTextOfLatestToast());

        // The file's first line, 100, matches the 100 ms idled between steps below; the next two
        // lines are the key values of the steps.
        write("MatsuPlayer/gba/sys/key_macro.m", "100\n0x1\n0x3\n");
        key(activity, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_MODE);
        waitForCore("keys", "1 0 0 0");
        idleFor(100);
        waitForCore("keys", "3 0 0 0");
        idleFor(100);
        // After the last step the keys are released.
        waitForCore("keys", "0 0 0 0");
    }

    @Test
    public void g19VolumeKeyShortcuts() throws Exception {
        // The shortcut preferences hold the shown menu strings, not ids, so they are read from the
        // same string resources the screen uses.
        prefs().edit().putString("key_list_shortcut_volume_up_button", app().getString(R.string.settings_layout_menu_quick_save_enable))
                .putString("key_list_shortcut_volume_down_button", app().getString(R.string.settings_layout_menu_settings_menu_enable)).apply();
        SecondActivity activity = play("GBC", rom("game.gb"));
        key(activity, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP);
        // Volume up does a quick save, which writes the game's autostate file.
        waitFor(() -> new File(base("GBC") + "autostate/game.state").exists());
        key(activity, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void g20FpsBatteryClockAndToolbar() throws Exception {
        prefs().edit().putBoolean("checkbox_other_debug_show_fps", true).putBoolean("checkbox_show_screen_battery_soc", true)
                .putBoolean("checkbox_show_screen_time", true).putInt("key_layout_toolbar_dismiss_delay_time", 2).apply();
        SecondActivity activity = play("PCE", rom("game.pce"));
        // The FPS label shows a measured rate over 60, e.g. "59.9/60".
        waitFor(() -> text(activity, R.id.tv_fps).matches("[\\d.,]+/60"));
        // Level 45 out of a scale of 50 is shown as 90%.
        app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 45).putExtra("scale", 50));
        waitFor(() -> text(activity, R.id.tv_battery).equals("90%"));
        assertFalse(text(activity, R.id.tv_time).isEmpty());

        assertFalse(activity.getSupportActionBar().isShowing());
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        back.setSource(InputDevice.SOURCE_KEYBOARD);
        // A back key from a keyboard shows the toolbar, which hides again after the delay of 2,
        // i.e. 2000 ms.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(activity.getSupportActionBar().isShowing());
        idleFor(2000);
        assertFalse(activity.getSupportActionBar().isShowing());
        end();
        idle();
        // Once the game has ended nothing is left queued on the main looper, so the FPS, clock and
        // toolbar timers have stopped.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void g21ErrorExits() throws Exception {
        // The game file does not exist, so the screen shows the file error dialog and finishes
        // when the user declines.
        SecondActivity activity = launch("GBA", new Intent().putExtra("ROM_FILE", new File(app().getCacheDir(), "missing.gba").getPath()));
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals(activity.getString(R.string.action_dialog_game_file_error_message),
                ((TextView) alert().findViewById(android.R.id.message)).getText().toString());
        press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
        end();

        boolean loaded = EmuWSC.nativeLoaded;
        // Makes the WSC core look unloaded to reach the core error dialog; the flag is static, so
        // it is restored in finally for later tests.
        EmuWSC.nativeLoaded = false;
        try {
            activity = launch("WSC", new Intent().putExtra("ROM_FILE", rom("game.ws").getPath()));
            idle();
            assertEquals(activity.getString(R.string.action_dialog_load_core_error_message),
                    ((TextView) alert().findViewById(android.R.id.message)).getText().toString());
            press(DialogInterface.BUTTON_NEGATIVE);
            assertTrue(activity.isFinishing());
        } finally {
            EmuWSC.nativeLoaded = loaded;
        }
    }
}
