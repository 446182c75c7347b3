/*
 * Checks the rules behind the settings screens rather than whole user jobs: which BIOS files each
 * system accepts and under which key, that each system's reset touches only its own layout key,
 * that a save folder is stored only where it can be written, that layouts are kept per orientation
 * and per system, and how controller keys, axes and device ownership are recorded. Every test
 * drives the same activities through the SettingsSteps helpers and reads the stores the rest of
 * the app uses.
 */
package com.multi.emulator;

import static com.multi.emulator.SettingsSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.multi.emulator.checks.CoreSettings;
import com.multi.emulator.checks.ScreenLayoutStore.InputKey;
import com.multi.emulator.checks.ScreenLayoutStore.Orientation;
import com.multi.emulator.controller.ControllerDatabase;
import com.multi.emulator.controller.ControllerProfile;
import com.multi.emulator.layout.LayoutView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SettingsRulesTest {

    @Test
    public void biosFilesAreCheckedPerSystemAndKey() throws Exception {
        // The search takes only PSX files named scph*, whatever their content.
        file("other.bin", 512 * 1024, 264, "Sony");
        // The auto search runs on a tree that holds only "other.bin", so it must end with the
        // not-found toast and no result list.
        PsxFileSelectActivity search = start(PsxFileSelectActivity.class, new Intent(app(), PsxFileSelectActivity.class));
        search.findViewById(R.id.button_auto_search).performClick();
        confirm();
        // The search answers later, so the loop sleeps and idles, for at most 100 rounds, until
        // the not-found toast appears.
        for (int i = 0; i < 100 && !string(R.string.settings_core_bios_not_found).equals(ShadowToast.getTextOfLatestToast()); i++) {
            Thread.sleep(50);
            idle();
        }
        assertEquals(string(R.string.settings_core_bios_not_found), ShadowToast.getTextOfLatestToast());
        assertFalse(dialog() instanceof MaterialDialog);

        // Each row is: system, BIOS slot sent as intent data, file name, size, text written at
        // offset 264, key in prefs_user_settings, and whether the pick is accepted.
        Object[][] cases = {
                {"PSX", "BIOS", "scph0.bin", 512 * 1024, "Sony", "BIOS_FILE_PSX", true},
                {"PSX", "BIOS", "scph1.bin", 512 * 1024, "Sany", "BIOS_FILE_PSX", false},
                {"PSX", "BIOS", "scph2.bin", 256 * 1024, "Sony", "BIOS_FILE_PSX", false},
                {"NES", "BIOS", "disksys.rom", 8 * 1024, "", "BIOS_FILE_NES", true},
                {"NES", "BIOS", "disksys2.rom", 8 * 1024 + 1, "", "BIOS_FILE_NES", false},
                {"PCE", "BIOS", "syscard.pce", 256 * 1024 + 512, "", "BIOS_FILE_PCE", true},
                {"GBA", "BIOS", "gba_bios.bin", 16 * 1024, "", "BIOS_FILE_GBA", true},
                {"NDS", "NDS_BIOS_ARM9", "bios9.rom", 4 * 1024, "", "BIOS_ARM9_FILE_NDS", true},
                {"NDS", "NDS_BIOS_ARM7", "bios9.rom", 4 * 1024, "", "BIOS_ARM7_FILE_NDS", false},
                {"NDS", "NDS_BIOS_ARM7", "bios7.rom", 16 * 1024, "", "BIOS_ARM7_FILE_NDS", true},
                {"NDS", "NDS_FW", "firmware.bin", 256 * 1024, "", "FW_FILE_NDS", true},
        };
        for (Object[] c : cases) {
            useCore((String) c[0]);
            String path = file((String) c[2], (Integer) c[3], 264, (String) c[4]).getPath();
            // A refused pick must leave the slot as it was, so the stored value is read first,
            // with "none" when nothing is set.
            String before = userPrefs().getString((String) c[5], "none");
            PsxFileSelectActivity screen = start(PsxFileSelectActivity.class,
                    new Intent(app(), PsxFileSelectActivity.class).setData(Uri.parse((String) c[1])));
            screen.findViewById(R.id.button_user_select).performClick();
            clickRow(dialogRows(), (String) c[2]);
            // An accepted file is toasted as "File = " plus its path; a refused one gets the
            // not-correct message and keeps the previous value.
            String expected = (Boolean) c[6] ? path : before;
            assertEquals(c[2] + " " + c[1], expected, new StoragePathManager(app()).getBiosPath((String) c[1]));
            assertEquals(expected, userPrefs().getString((String) c[5], "none"));
            assertEquals((Boolean) c[6] ? "File = " + path : string(R.string.settings_core_bios_is_not_collect),
                    ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void eachSystemsScreenResetsItsOwnLayoutKeys() {
        Intent settings = new Intent(app(), DisplayPreferenceActivity.class);
        // Walks every system that CoreSettings names, each switched to before its screen opens.
        for (String system : new CoreSettings(app()).getCoreNames()) {
            useCore(system);
            String key = "key_list_settings_layout_screen_size_" + system.toLowerCase();
            // Also sets the PSX region key, which no system's reset may touch, not even PSX's own.
            prefs().edit().putString(key, "wide").putString("key_list_region_psx", "usa").commit();
            clickPreference(openScreen(settings, 4), "key_unit_settings_all_reset");
            confirm();
            // The system name is the failure message, so a failing system is named in the report.
            assertEquals(system, "normal", prefs().getString(key, null));
            assertEquals("usa", prefs().getString("key_list_region_psx", null));
        }
    }

    @Test
    public void saveFolderIsStoredOnlyWhereItCanBeWritten() throws Exception {
        SaveFolderSelectActivity screen = start(SaveFolderSelectActivity.class, new Intent(app(), SaveFolderSelectActivity.class));
        EditText path = (EditText) screen.findViewById(R.id.et_save_folder_path);
        // plain.txt is a regular file, so a folder below it can't be made and the pick must be
        // refused with nothing stored.
        String blocked = file("plain.txt", 1, 0, "").getPath() + "/saves";
        path.setText(blocked);
        screen.findViewById(R.id.button_user_select).performClick();
        assertEquals(string(R.string.string_select_save_folder_no_writeable), ShadowToast.getTextOfLatestToast());
        assertEquals("", prefs().getString("key_settings_save_data_path", ""));

        // Neither "a" nor "b" exists yet; selecting creates the whole chain and stores the path.
        File fresh = new File(Environment.getExternalStorageDirectory(), "a/b/saves");
        path.setText(fresh.getPath());
        screen.findViewById(R.id.button_user_select).performClick();
        assertTrue(fresh.isDirectory());
        assertEquals(fresh.getPath(), prefs().getString("key_settings_save_data_path", ""));

        // A second select of the same folder succeeds, and no file named "permission_test" is left
        // inside it.
        screen.findViewById(R.id.button_user_select).performClick();
        assertEquals(string(R.string.action_settings_done), ShadowToast.getTextOfLatestToast());
        assertFalse(new File(fresh, "permission_test").exists());
    }

    @Test
    public void layoutIsKeptPerOrientationAndResetClearsIt() {
        // The landscape qualifier plus the "landscape" data puts the editor in landscape, and it
        // also asks for landscape itself.
        RuntimeEnvironment.setQualifiers("+land");
        LayoutAdjustActivity editor = start(LayoutAdjustActivity.class,
                new Intent(app(), LayoutAdjustActivity.class).setData(Uri.parse("landscape")));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, editor.getRequestedOrientation());
        LayoutView canvas = (LayoutView) editor.findViewById(R.id.layout_adjust_canvas);
        canvas.draw(new Canvas(Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ARGB_8888)));
        // Saving without moving anything stores the default layout for every item.
        layoutMenu(editor, 3);

        StoragePathManager store = new StoragePathManager(app());
        // In landscape the stored view size of button A equals the canvas height, and the screen
        // gets a width above 0.
        assertEquals(canvas.getHeight(), store.loadLayout(InputKey.INPUT_A, Orientation.LANDSCAPE).viewSize);
        assertTrue(store.loadLayout(InputKey.MAIN_SCREEN, Orientation.LANDSCAPE).right > 0);
        // The portrait layout stays empty, since each orientation is kept apart.
        assertEquals(-1, store.loadLayout(InputKey.INPUT_A, Orientation.PORTRAIT).x);
        // Another system keeps its own layout file.
        useCore("GBA");
        assertEquals(-1, new StoragePathManager(app()).loadLayout(InputKey.INPUT_A, Orientation.LANDSCAPE).x);
        // Switching back to PSX before reopening the editor makes the reset act on the layout
        // saved above.
        useCore("PSX");

        editor = start(LayoutAdjustActivity.class, new Intent(app(), LayoutAdjustActivity.class).setData(Uri.parse("landscape")));
        // Menu item 1 resets: the stored layout goes back to empty and the editor starts itself
        // again.
        layoutMenu(editor, 1);
        assertEquals(-1, store.loadLayout(InputKey.INPUT_A, Orientation.LANDSCAPE).x);
        assertEquals(LayoutAdjustActivity.class.getName(),
                shadowOf(editor).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void controllerKeysAndAxesAreBoundAndOwnedByOneDevice() {
        // Saves a profile with every button unbound (-1) and the device name "other-device" before
        // the list opens, so row 0 edits an existing profile.
        ControllerProfile owned = new ControllerProfile();
        owned.setDatabaseId(-1);
        owned.setControllerId("pad");
        owned.setControllerName("other-device");
        for (int code : new CoreSettings(app()).getButtonCodes()) {
            owned.setButton(code, -1);
        }
        new ControllerDatabase(app()).saveController(owned);
        ExtControllerSettingActivity list = start(ExtControllerSettingActivity.class, new Intent(app(), ExtControllerSettingActivity.class));
        clickRow((ListView) list.findViewById(R.id.lv_list), 0);
        ExtControllerSettingEditActivity edit = openEdit(list);

        // PSX rows: 3 circle, 4 cross, 5 triangle, 7 L1, 19 left stick.
        Dialog map = mapRow(edit, 3);
        // An X axis at 0.3 does not bind, and the dialog stays open; at 1.0 it binds.
        map.dispatchGenericMotionEvent(stick(MotionEvent.AXIS_X, 0.3f));
        assertTrue(map.isShowing());
        map.dispatchGenericMotionEvent(stick(MotionEvent.AXIS_X, 1f));
        // The trigger binds at 0.2, below the 0.3 the X axis needed, so triggers have a lower
        // threshold than sticks.
        mapRow(edit, 19).dispatchGenericMotionEvent(stick(MotionEvent.AXIS_Y, -1f));
        mapRow(edit, 7).dispatchGenericMotionEvent(stick(MotionEvent.AXIS_RTRIGGER, 0.2f));
        // The events here carry device id 0, not the profile's device, so binding still happens
        // but with the warning toast.
        mapRow(edit, 4).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_B));
        // Input from a device other than the profile's own is bound, with a warning.
        assertEquals(string(R.string.action_ext_controller_search_error_message), ShadowToast.getTextOfLatestToast());
        // The reset button of row 4's dialog unbinds cross again, which is why button 1 reads -1.
        mapRow(edit, 4).findViewById(R.id.button_user_reset).performClick();
        leave(list, edit);

        ControllerProfile stored = new ControllerDatabase(app()).getAllControllers().get(0);
        // All three axis bindings are stored with 0x80000000 set, unlike the -1 of an unbound key.
        assertEquals(0x80000001, stored.getButton(0));
        assertEquals(0x8000000F, stored.getButton(32));
        assertEquals(0x80000200, stored.getButton(14));
        assertEquals(-1, stored.getButton(1));
        // Binding input from another device does not change the profile's device name.
        assertEquals("other-device", stored.getControllerName());
    }

    /**
     * Builds a one-pointer ACTION_MOVE from a joystick source with only the given axis set, and
     * with device id 0, so it never comes from the profile's own device.
     */
    private static MotionEvent stick(int axis, float value) {
        MotionEvent.PointerProperties pointer = new MotionEvent.PointerProperties();
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        coords.setAxisValue(axis, value);
        return MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1, new MotionEvent.PointerProperties[]{pointer},
                new MotionEvent.PointerCoords[]{coords}, 0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_JOYSTICK, 0);
    }
}
