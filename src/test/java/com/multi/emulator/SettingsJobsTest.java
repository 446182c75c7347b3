/*
 * Drives the emulator's settings end to end under Robolectric, one test per job a user does:
 * storing values and resetting screens, picking BIOS and GBA-slot files, choosing a save folder,
 * resizing the screen in the layout editor, and managing controller profiles. Each test walks the
 * real UI through the SettingsSteps helpers: open a header, tap a preference, confirm the dialog,
 * then start the activity that the tap asked for. It then checks the outcome where the rest of the
 * app reads it: the default preferences, the "prefs_user_settings" file, StoragePathManager or
 * ControllerDatabase. Within a test the steps build on each other, so their order matters.
 */
package com.multi.emulator;

import static com.multi.emulator.SettingsSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Environment;
import android.preference.PreferenceFragment;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.multi.emulator.checks.CoreSettings;
import com.multi.emulator.checks.ScreenLayoutStore.InputKey;
import com.multi.emulator.checks.ScreenLayoutStore.LayoutInfo;
import com.multi.emulator.checks.ScreenLayoutStore.Orientation;
import com.multi.emulator.controller.ControllerDatabase;
import com.multi.emulator.controller.ControllerProfile;
import com.multi.emulator.layout.LayoutView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

    @Test
    public void s1_screensStoreValuesAndEachResetRestoresXmlDefaults() {
        // settingsIntent taps MainActivity's settings menu item, so this proves the menu leads to
        // DisplayPreferenceActivity; the same intent is reused for every header below.
        Intent settings = settingsIntent();
        assertEquals(DisplayPreferenceActivity.class.getName(), settings.getComponent().getClassName());

        // Header 0 is Display; turning box art on both stores true and raises a caution dialog,
        // whose message is read before anything else replaces it as the latest dialog.
        PreferenceFragment display = openScreen(settings, 0);
        clickPreference(display, "key_settings_display_enable_box_art");
        assertTrue(prefs().getBoolean("key_settings_display_enable_box_art", false));
        assertEquals(string(R.string.settings_display_box_art_caution_message), dialogMessage());

        // The game reads the background colour with getInt.
        clickPreference(openScreen(settings, 2), "key_display_background_color");
        // The picker is a platform AlertDialog whose custom view is a SeekBar; its progress
        // becomes the stored colour, so 0x336699 set here must come back unchanged from getInt
        // after the positive button.
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        ((SeekBar) shadowOf(picker).getView()).setProgress(0x336699);
        confirm();
        assertEquals(0x336699, prefs().getInt("key_display_background_color", 0));

        // Seeds a saved layout for button A and non-default values for keys that belong to all
        // five headers, so each reset below has something to undo.
        new StoragePathManager(app()).saveLayout(InputKey.INPUT_A, Orientation.PORTRAIT, 100, 1, 2, 3, 4);
        prefs().edit().putString("key_settings_display_view_type", "grid")
                .putInt("key_audio_gain_left", 50).putInt("key_input_a_repeat", 9)
                .putString("key_settings_save_data_path", "/nowhere")
                .putInt("pref_vpad_alpha_key", 10).putInt("key_input_vibrate_adjust", 5)
                .putString("key_list_shortcut_volume_up_button", string(R.string.settings_layout_menu_snap_shot_enable))
                .putString("key_list_settings_layout_screen_size_psx", "wide").commit();
        // resets[i] is the reset preference on header i: 0 Display, 1 General, 2 Game screen, 3
        // Shortcuts, 4 Current system.
        String[] resets = {"key_settings_display_reset", "key_global_settings_all_reset",
                "key_global_layout_settings_all_reset", "key_shortcut_settings_all_reset", "key_unit_settings_all_reset"};
        // Each reset confirms, shows the reset toast and restarts the settings: it starts
        // DisplayPreferenceActivity again and finishes the current one, which is why every round
        // opens a fresh screen.
        for (int header = 0; header < resets.length; header++) {
            PreferenceFragment screen = openScreen(settings, header);
            clickPreference(screen, resets[header]);
            confirm();
            assertEquals(string(R.string.settings_other_reset_msg), ShadowToast.getTextOfLatestToast());
            Intent again = shadowOf(screen.getActivity()).getNextStartedActivity();
            assertEquals(DisplayPreferenceActivity.class.getName(), again.getComponent().getClassName());
            assertTrue(screen.getActivity().isFinishing());
        }
        // The values expected here are the XML defaults, e.g. "grid" back to "simple_list", gain
        // 50 back to 100, repeat 9 back to 2, vibrate 5 back to 40 and the save path back to "".
        assertEquals("simple_list", prefs().getString("key_settings_display_view_type", null));
        assertEquals(false, prefs().getBoolean("key_settings_display_enable_box_art", true));
        assertEquals(100, prefs().getInt("key_audio_gain_left", 0));
        assertEquals(2, prefs().getInt("key_input_a_repeat", 0));
        assertEquals("", prefs().getString("key_settings_save_data_path", null));
        assertEquals(Color.BLACK, prefs().getInt("key_display_background_color", 0));
        assertEquals(100, prefs().getInt("pref_vpad_alpha_key", 0));
        assertEquals(40, prefs().getInt("key_input_vibrate_adjust", 0));
        assertEquals(string(R.string.item_system), prefs().getString("key_list_shortcut_volume_up_button", null));
        assertEquals("normal", prefs().getString("key_list_settings_layout_screen_size_psx", null));
        // An x of -1 is what loadLayout reports when no layout is stored, so one of the resets
        // also removed the layout saved for button A.
        assertEquals(-1, new StoragePathManager(app()).loadLayout(InputKey.INPUT_A, Orientation.PORTRAIT).x);
    }

    @Test
    public void s2_biosPickedByHandFoundBySearchAndCleared() throws Exception {
        // Header 4 is the current system, PSX here; the intent's data "BIOS" names the BIOS slot
        // that the file screen fills and getBiosPath reads.
        Intent open = clickPreference(openScreen(settingsIntent(), 4), string(R.string.settings_core_bios_select_file));
        assertEquals("BIOS", open.getDataString());
        PsxFileSelectActivity screen = start(PsxFileSelectActivity.class, open);
        // 512 KiB with "Sony" at offset 264 is the PSX file shape that SettingsRulesTest shows is
        // accepted; the name also matches the scph* pattern the auto search needs.
        String bios = file("bios/SCPH1001.BIN", 512 * 1024, 264, "Sony").getPath();

        // The chooser lists folders and files as rows; clickRow matches by text, so "/bios" enters
        // the folder and the next dialog's rows hold the file.
        screen.findViewById(R.id.button_user_select).performClick();
        clickRow(dialogRows(), "/bios");
        clickRow(dialogRows(), "SCPH1001.BIN");
        assertEquals(bios, userPrefs().getString("BIOS_FILE_PSX", null));
        // SecondActivity hands this path to the core.
        assertEquals(bios, new StoragePathManager(app()).getBiosPath("BIOS"));
        assertEquals(bios, ((EditText) screen.findViewById(R.id.tv_bios_file)).getText().toString());

        // Clearing stores "none", the value getBiosPath returns when no file is set.
        screen.findViewById(R.id.button_user_clear).performClick();
        assertEquals("none", new StoragePathManager(app()).getBiosPath("BIOS"));

        // The search first asks for confirmation, and its result dialog arrives later, so the loop
        // sleeps 50 ms and idles the looper, for at most 100 rounds, until a MaterialDialog is on
        // top.
        screen.findViewById(R.id.button_auto_search).performClick();
        confirm();
        for (int i = 0; i < 100 && !(dialog() instanceof MaterialDialog); i++) {
            Thread.sleep(50);
            idle();
        }
        MaterialDialog found = (MaterialDialog) dialog();
        // Only one matching file exists, so it is the first item; selecting it and pressing the
        // positive button stores it like a hand pick.
        assertEquals(bios, found.getItems().get(0).toString());
        found.setSelectedIndex(0);
        found.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(bios, new StoragePathManager(app()).getBiosPath("BIOS"));
    }

    @Test
    public void s3_gbaSlotRomAndSavePickedAndCleared() throws Exception {
        // Switching the current system to NDS makes header 4 show the GBA-slot item.
        useCore("NDS");
        Intent open = clickPreference(openScreen(settingsIntent(), 4), string(R.string.settings_core_gba_slot_select_file));
        NdsGbaSlotFileSelectActivity screen = start(NdsGbaSlotFileSelectActivity.class, open);
        String rom = file("gba/game.gba", 1024, 0, "").getPath();
        String save = file("gba/game.sav", 1024, 0, "").getPath();

        screen.findViewById(R.id.button_user_select).performClick();
        clickRow(dialogRows(), "/gba");
        clickRow(dialogRows(), "game.gba");
        // The ROM and its save have separate pick buttons and separate keys; each opens its own
        // chooser starting outside "/gba".
        screen.findViewById(R.id.button_user_save_select).performClick();
        clickRow(dialogRows(), "/gba");
        clickRow(dialogRows(), "game.sav");
        // SecondActivity reads the slot files through these two calls.
        assertEquals(rom, new StoragePathManager(app()).getNdsGbaSlotFile());
        assertEquals(save, new StoragePathManager(app()).getNdsGbaSlotSaveFile());
        assertEquals(save, ((EditText) screen.findViewById(R.id.tv_nds_gba_slot_save_filename)).getText().toString());

        // One clear button resets both keys to "none".
        screen.findViewById(R.id.button_user_clear).performClick();
        assertEquals("none", userPrefs().getString("NDS_GBA_SLOT_FILE", null));
        assertEquals("none", userPrefs().getString("NDS_GBA_SLOT_SAVE_FILE", null));
    }

    @Test
    public void s4_saveFolderChosenFromTheListAndReset() {
        // Header 1 is General; the folder is created before the screen starts so that it appears
        // in the list.
        Intent open = clickPreference(openScreen(settingsIntent(), 1), "key_settings_save_data_path");
        File folder = new File(Environment.getExternalStorageDirectory(), "saves");
        folder.mkdirs();
        SaveFolderSelectActivity screen = start(SaveFolderSelectActivity.class, open);
        ListView list = (ListView) screen.findViewById(R.id.lv_list);
        clickRow(list, 0);
        clickRow(list, "saves");
        // Select stores the folder currently browsed to, which "saves" made the chosen one.
        screen.findViewById(R.id.button_user_select).performClick();
        assertEquals(string(R.string.action_settings_done), ShadowToast.getTextOfLatestToast());
        assertEquals(folder.getPath(), prefs().getString("key_settings_save_data_path", null));
        // New saves of the current system go below the chosen folder.
        assertEquals(folder.getPath() + "/psx/save/game.sav",
                new StoragePathManager(app()).getSaveDataPath("/roms/game.bin", StoragePathManager.SaveDataType.KEY_SAVE_DATA, 0));

        // Reset stores "" again, and the text field then shows the default root that CoreSettings
        // reports.
        screen.findViewById(R.id.button_reset_default).performClick();
        assertEquals("", prefs().getString("key_settings_save_data_path", null));
        assertEquals(new CoreSettings(app()).getSaveRoot(true),
                ((EditText) screen.findViewById(R.id.et_save_folder_path)).getText().toString());
    }

    @Test
    public void s5_layoutEditorSavesAResizedScreenInItsAspect() {
        Intent open = clickPreference(openScreen(settingsIntent(), 4), "Edit the portrait layout");
        LayoutAdjustActivity editor = start(LayoutAdjustActivity.class, open);
        LayoutView canvas = (LayoutView) editor.findViewById(R.id.layout_adjust_canvas);
        // One draw pass into an offscreen bitmap of the canvas size runs before any touch, so the
        // touches below act on what the canvas has drawn.
        canvas.draw(new Canvas(Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ARGB_8888)));
        // Menu item 0 offers screen size modes; "fixed" is the one that lets the screen be resized
        // by hand.
        layoutMenu(editor, 0);
        clickRow(((android.support.v7.app.AlertDialog) dialog()).getListView(), "fixed");
        confirm();

        // The PSX screen fills the width of the portrait view at 4:3 (320 x 240); pick it, then
        // drag its zoom button (placed below the screen's right end) 40 px to the left.
        touch(canvas, MotionEvent.ACTION_DOWN, 160, 60);
        // Down and up at the same point is a tap that selects the screen.
        touch(canvas, MotionEvent.ACTION_UP, 160, 60);
        // Dragging the zoom button from x 300 to 260 shrinks the width by 40, from 320 to 280;
        // keeping 4:3 gives a height of 280 * 3 / 4 = 210, as asserted below.
        touch(canvas, MotionEvent.ACTION_DOWN, 300, 260);
        touch(canvas, MotionEvent.ACTION_MOVE, 260, 260);
        touch(canvas, MotionEvent.ACTION_UP, 260, 260);
        // Menu item 3 saves and finishes the editor; the size mode is then stored as "custom_fix".
        layoutMenu(editor, 3);

        assertTrue(editor.isFinishing());
        assertEquals("custom_fix", prefs().getString("key_list_settings_layout_screen_size_psx", null));
        LayoutInfo screen = new StoragePathManager(app()).loadLayout(InputKey.MAIN_SCREEN, Orientation.PORTRAIT);
        assertEquals("0 0 280 210", screen.x + " " + screen.y + " " + screen.right + " " + screen.bottom);
        assertEquals(470, screen.viewSize);
    }

    private static void touch(View view, int action, int x, int y) {
        // Down time, event time and meta state are all 0; going through dispatchTouchEvent runs
        // the view's own touch handling.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    @Test
    public void s6_controllerProfilesAddedRenamedAndDeleted() {
        Intent open = clickPreference(openScreen(settingsIntent(), 4), "External controllers");
        ExtControllerSettingActivity list = start(ExtControllerSettingActivity.class, open);
        ListView profiles = (ListView) list.findViewById(R.id.lv_list);
        // Profile i is named "pad i" and gets keys[i] on the circle row; the first one is deleted
        // before the third is made, so "pad 1" and "pad 2" remain.
        int[] keys = {KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_BUTTON_B, KeyEvent.KEYCODE_BUTTON_X};
        for (int i = 0; i < keys.length; i++) {
            if (i == 2) {
                // A long press on row 0 asks to delete that profile, and confirm answers yes.
                profiles.getOnItemLongClickListener().onItemLongClick(profiles, null, 0, 0);
                confirm();
            }
            list.findViewById(R.id.fab_new_add).performClick();
            ActivityController<ExtControllerSettingEditActivity> screen =
                    Robolectric.buildActivity(ExtControllerSettingEditActivity.class, shadowOf(list).peekNextStartedActivity()).setup();
            ExtControllerSettingEditActivity edit = screen.get();
            ListView rows = (ListView) edit.findViewById(R.id.lv_ext_controller_add_setting);
            // Row 1 holds the profile name; it opens a dialog with one EditText, and the new name
            // then shows as that row's second line.
            clickRow(rows, 1);
            find(dialog().getWindow().getDecorView(), EditText.class).setText("pad " + i);
            confirm();
            assertEquals("pad " + i, ((TextView) rows.getChildAt(1).findViewById(android.R.id.text2)).getText());
            // PSX rows: id, name, player, then the circle button.
            mapRow(edit, 3).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keys[i]));
            if (i == 0) {
                // A rotation keeps the binding on screen.
                Object bound = ((Map<?, ?>) rows.getAdapter().getItem(3)).get("sub");
                edit = screen.recreate().get();
                rows = (ListView) edit.findViewById(R.id.lv_ext_controller_add_setting);
                assertEquals(bound, ((Map<?, ?>) rows.getAdapter().getItem(3)).get("sub"));
            }
            leave(list, edit);
        }

        assertEquals(2, profiles.getAdapter().getCount());
        // SecondActivity maps the keys of the enabled profiles it reads here.
        List<ControllerProfile> stored = new ControllerDatabase(app()).getAllControllers();
        assertEquals(2, stored.size());
        for (int i = 0; i < 2; i++) {
            assertEquals("pad " + (i + 1), stored.get(i).getControllerId());
            // getButton(0) is the circle button bound on row 3, so the remaining profiles hold B
            // and X; both are stored enabled.
            assertEquals(keys[i + 1], stored.get(i).getButton(0));
            assertTrue(stored.get(i).isEnabled());
        }
    }
}
