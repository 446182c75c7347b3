/*
 * Starts games from the game start screen with the shared helpers and checks the jobs of the game
 * screen: boot and resume, pause, quick and slot states, cheats, rewind, fast forward,
 * screenshots, disc swapping, reset and exit. Results are read back from what the core reports
 * through core(...) and from the files written under each system's base folder. Screens opened
 * from the pause menu are reached with next(...), and their results are handed back with
 * result(...), while game.pause() and game.resume() bracket them. Each test ends its game in
 * tearDown.
 */
package com.multi.emulator;

import static com.multi.emulator.GameTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.simplelist.MaterialSimpleListAdapter;
import com.multi.emulator.checks.CoreSettings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** One test per job G1-G12 of the game screen, run from GameStartActivity on the stand-in core. */
@RunWith(RobolectricTestRunner.class)
public class GameJobsTest {
    @After
    public void tearDown() {
        end();
    }

    private static List<String> menuTexts(SecondActivity activity) {
        // Opens the pause menu and reads the text of each item of its list adapter.
        activity.findViewById(R.id.ib_menu).performClick();
        idle();
        MaterialSimpleListAdapter adapter = (MaterialSimpleListAdapter) ((MaterialDialog) ShadowDialog.getLatestDialog()).getRecyclerView().getAdapter();
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            texts.add(adapter.getItem(i).getContent().toString());
        }
        return texts;
    }

    @Test
    public void g01BootResumesAndUsesSlotBiosAndSaveFiles() throws Exception {
        File rom = rom("game.nds");
        File slotRom = rom("slot.gba");
        File slotSave = rom("slot.sav");
        File bios = rom("bios7.bin");
        new CoreSettings(app()).setCoreName("NDS");
        StoragePathManager paths = new StoragePathManager(app());
        paths.setNdsGbaSlotFile(slotRom.getPath());
        paths.setNdsGbaSlotSaveFile(slotSave.getPath());
        paths.setBiosFile("NDS_BIOS_ARM7", bios.getPath());
        // The autostate holds frame 5000, so a boot that resumes from it starts at frame 5000 or
        // later.
        write("MatsuPlayer/nds/autostate/game.state", "frame 5000\n");

        play("NDS", rom);
        waitFor(() -> frame(core()) >= 5000);
        assertEquals(rom.getPath(), core("rom"));
        // The save data goes to the system's save folder with the ROM's base name and a .dsv
        // extension.
        assertEquals(base("NDS") + "save/game.dsv", core("savedata"));
        assertEquals(slotRom.getPath(), core("option gameset_nds_gba_slot_file"));
        assertEquals(slotSave.getPath(), core("option gameset_nds_gba_slot_sav_file"));
        assertEquals(bios.getPath(), core("option gameset_nds_arm7bios_path"));
        // The last ROM played is stored per system, here under the NDS key.
        assertEquals(rom.getPath(), PreferenceManager.getDefaultSharedPreferences(app()).getString("LAST_PLAY_GAME_NDS", ""));
        NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(notifications).getNotification(1));
    }

    @Test
    public void g02BiosModeRunsWithoutStateItems() throws Exception {
        File bios = rom("scph1001.bin");
        // BIOS mode is asked for through the MODE extra, with the BIOS image given as the ROM
        // file.
        SecondActivity activity = play("PSX", new Intent().putExtra("ROM_FILE", bios.getPath()).putExtra("MODE", "BIOS"));
        runFrames(2);
        List<String> items = menuTexts(activity);
        // Reset stays in BIOS mode, while slot saves and disc change are left out.
        assertTrue(items.contains(activity.getString(R.string.item_playing_menu_reset)));
        assertFalse(items.contains(activity.getString(R.string.item_playing_menu_save_from_list)));
        assertFalse(items.contains(activity.getString(R.string.item_playing_menu_change_disk)));
    }

    @Test
    public void g02FdsDiskSideSwitches() throws Exception {
        SecondActivity activity = play("NES", rom("game.fds"));
        menu(activity, R.string.item_playing_menu_swap_ab_fds);
        // The side switch reaches the core as an option with an empty value.
        waitFor(() -> core().contains("option gameset_nes_fds_switch_side \n"));
    }

    @Test
    public void g03PauseMenuStopsFrames() throws Exception {
        SecondActivity activity = play("GBA", rom("game.gba"));
        activity.findViewById(R.id.ib_menu).performClick();
        idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The first wait lets any frame in flight finish, so the count is taken once the core has
        // stopped.
        sleep(200);
        long paused = frame(core());
        sleep(300);
        assertEquals(paused, frame(core()));
        ShadowDialog.getLatestDialog().dismiss();
        // After the dialog closes frames must run again.
        runFrames(2);
    }

    @Test
    public void g04QuickSaveAndLoad() throws Exception {
        SecondActivity activity = play("GBA", rom("game.gba"));
        runFrames(20);
        activity.findViewById(R.id.ib_save_quick_state).performClick();
        assertEquals(activity.getString(R.string.string_quick_save_store), text(activity, R.id.tv_information_board));
        File state = new File(base("GBA") + "autostate/game.state");
        // The quick save goes to the autostate file together with a thumbnail named after the ROM
        // with a .jpg.state0 ending.
        waitFor(() -> frame(read(state.getPath())) > 0);
        assertTrue(new File(base("GBA") + "autostate/game.gba.jpg.state0").exists());
        long saved = frame(read(state.getPath()));
        runFrames(30);

        activity.findViewById(R.id.ib_load_quick_state).performClick();
        assertEquals(activity.getString(R.string.string_quick_save_load), text(activity, R.id.tv_information_board));
        // Loading rolls the core back; the margin of 20 frames allows for frames run after the
        // load before the check.
        waitFor(() -> frame(core()) < saved + 20);
    }

    @Test
    public void g05SaveAndLoadSlot() throws Exception {
        // A state for another game in the same folder must not be touched by the slot save.
        File other = write("MatsuPlayer/gba/state/game_x_2026-01-01_1-1-1.state3", "other game");
        SecondActivity activity = play("GBA", rom("game.gba"));
        runFrames(20);
        menu(activity, R.string.item_playing_menu_save_from_list);
        // Pausing the game while the slot screen is in front matches what happens when it covers
        // the game.
        game.pause();
        StateSaveActivity save = next(activity, StateSaveActivity.class);
        row((RecyclerView) save.findViewById(R.id.recyclerView), 3).performClick();
        result(activity, save);
        game.resume();
        assertEquals("Slot3 " + activity.getString(R.string.string_save_done), text(activity, R.id.tv_information_board));
        // Matches names like game_<date>_<time>.state3; the other game's file fails because "x" is
        // not a digit, so exactly one file must match.
        File[] states = new File(base("GBA") + "state").listFiles((dir, name) -> name.matches("game_\\d{4}-\\d{2}-\\d{2}_[\\d-]+\\.state3"));
        assertEquals(1, states.length);
        assertEquals("other game", read(other.getPath()));
        assertTrue(new File(base("GBA") + "state/game.gba.jpg.state3").exists());
        long saved = frame(read(states[0].getPath()));
        assertTrue(saved > 0);
        runFrames(30);

        menu(activity, R.string.item_playing_menu_load_from_list);
        game.pause();
        StateSaveActivity load = next(activity, StateSaveActivity.class);
        row((RecyclerView) load.findViewById(R.id.recyclerView), 3).performClick();
        result(activity, load);
        game.resume();
        assertEquals("Slot3 " + activity.getString(R.string.string_save_load), text(activity, R.id.tv_information_board));
        waitFor(() -> frame(core()) < saved + 20);
    }

    private static EditText edit(View view, int[] n) {
        // Depth-first search that returns the n-th EditText, counting from 0; the counter lives in
        // a one-element array so all calls share it, and it is lowered each time an EditText is
        // met.
        if (view instanceof EditText && n[0]-- == 0) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = edit(((ViewGroup) view).getChildAt(i), n);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Fills the cheat dialog's name and code and presses its save button. */
    private static void saveCheat(String name, String code) {
        View root = alert().getWindow().getDecorView();
        // The first EditText of the dialog is the name and the second the code.
        edit(root, new int[]{0}).setText(name);
        edit(root, new int[]{1}).setText(code);
        press(DialogInterface.BUTTON_POSITIVE);
    }

    private static View cell(ListView list, int position, int id) {
        // Idles first so the list is laid out; the child index is taken relative to the first
        // visible row, because only visible rows have views.
        idle();
        return list.getChildAt(position - list.getFirstVisiblePosition()).findViewById(id);
    }

    private static ActionMode select(CheatActivity cheats, ListView list, int position) throws Exception {
        // A click on a row's main layout starts the selection mode.
        cell(list, position, R.id.linear_layout_main).performClick();
        idle();
        // The mode started by the click is read from CheatActivity's private actionMode field by
        // reflection.
        java.lang.reflect.Field field = CheatActivity.class.getDeclaredField("actionMode");
        field.setAccessible(true);
        return (ActionMode) field.get(cheats);
    }

    private static int lines(String path) {
        // split drops trailing empty strings, so a file ending in a newline counts its real lines.
        return read(path).split("\n").length;
    }

    @Test
    public void g06CheatsEditedAndPassedToCore() throws Exception {
        File rom = rom("game.gba");
        StringBuilder file = new StringBuilder();
        for (int i = 0; i < 300; i++) {
            // Each line is name, code and enabled flag joined by "@@::@@"; e.g. i = 1 gives "Cheat
            // 1@@::@@02000001 0001@@::@@true". Only cheats 0 and 1 start enabled, so the core gets
            // those two codes.
            file.append("Cheat ").append(i).append("@@::@@").append(String.format("%08X 00%02X", 0x2000000 + i, i % 256))
                    .append("@@::@@").append(i < 2).append("\n");
        }
        String cheatPath = write("MatsuPlayer/gba/cheat/game.cheat", file.toString()).getPath();
        SecondActivity activity = play("GBA", rom);
        assertEquals(Arrays.asList("02000000 0000", "02000001 0001"), coreAll("cheat"));

        menu(activity, R.string.item_playing_menu_cheat);
        CheatActivity cheats = next(activity, CheatActivity.class);
        ListView list = (ListView) cheats.findViewById(R.id.lv_cheat);
        assertEquals(300, list.getCount());
        assertEquals(300, lines(cheatPath));

        // add: a bad code keeps the dialog open, a good one is stored
        cheats.findViewById(R.id.fab_new_add).performClick();
        idle();
        // A code the dialog rejects shows the error toast and leaves the dialog open, so the same
        // dialog takes the good code next.
        saveCheat("Lives", "not a code");
        assertEquals(cheats.getString(R.string.action_cheat_add_error), ShadowToast.getTextOfLatestToast());
        saveCheat("Lives", "03000000 0009");
        assertFalse(alert().isShowing());
        assertEquals(301, list.getCount());
        assertTrue(read(cheatPath).endsWith("Lives@@::@@03000000 0009@@::@@true\n"));

        // toggle: cheat 0 off
        cell(list, 0, R.id.cb_cheat_active).performClick();
        idle();
        assertTrue(read(cheatPath).startsWith("Cheat 0@@::@@02000000 0000@@::@@false\n"));

        // edit the disabled cheat 2 (the only row selected): it stays disabled on screen and in the file
        ActionMode mode = select(cheats, list, 2);
        // One row of 301 is selected.
        assertEquals("1/301", mode.getTitle().toString());
        mode.getMenu().performIdentifierAction(R.id.action_cheat_edit, 0);
        idle();
        saveCheat("Two", "02000002 0063");
        // The edited cheat keeps its disabled flag.
        assertTrue(read(cheatPath).contains("\nTwo@@::@@02000002 0063@@::@@false\n"));
        assertFalse(((CheckBox) cell(list, 2, R.id.cb_cheat_active)).isChecked());

        // delete cheat 3
        select(cheats, list, 3).getMenu().performIdentifierAction(R.id.action_cheat_delete, 0);
        idle();
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(300, lines(cheatPath));
        assertFalse(read(cheatPath).contains("Cheat 3@@"));

        // disable all, then enable all
        shadowOf(cheats).clickMenuItem(R.id.action_cheat_all_operation_on_off);
        // In the all-cheats dialog choice 1 disables every cheat and choice 0 enables every one.
        choose(1);
        assertFalse(read(cheatPath).contains("@@true"));
        shadowOf(cheats).clickMenuItem(R.id.action_cheat_all_operation_on_off);
        choose(0);
        assertFalse(read(cheatPath).contains("@@false"));
        shadowOf(cheats).clickMenuItem(R.id.action_cheat_all_operation_on_off);
        choose(1);
        // After all are disabled only row 1 is switched on again; row 1 is still the original
        // Cheat 1, since the edit and delete touched rows 2 and 3.
        cell(list, 1, R.id.cb_cheat_active).performClick();
        idle();

        cheats.finish();
        result(activity, cheats);
        // Back on the game screen the cheats are passed to the core again, now only Cheat 1.
        assertEquals(Arrays.asList("02000001 0001"), coreAll("cheat"));
    }

    @Test
    public void g07RewindMovesCoreBack() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putBoolean("key_checkbox_core_rewind_enable_gbc", true)
                .putInt("key_value_rewind_interval_time_msec_gbc", 100).apply();
        SecondActivity activity = play("GBC", rom("game.gb"));
        waitFor(() -> EmulatorCore.getRewindMaxSteps() >= 10);
        activity.findViewById(R.id.ib_play_back).performClick();
        idle();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        SeekBar bar = (SeekBar) dialog.getCustomView().findViewById(R.id.sb_rewind_seek_bar);
        TextView time = (TextView) dialog.getCustomView().findViewById(R.id.tv_rewind_time);
        sleep(100);
        // Rounds the frame down to a multiple of 6, the newest step, e.g. 1003 gives 1002.
        long newest = frame(core()) / 6 * 6;
        // Moving 3 steps back shows -0.3 seconds and puts the core 18 frames (3 × 6) before the
        // newest step.
        bar.setProgress(bar.getMax() - 3);
        assertTrue(time.getText().toString().startsWith("-0.3"));
        waitForCore("frame", String.valueOf(newest - 18));
        sleep(200);
        assertEquals(newest - 18, frame(core()));

        // Confirming keeps the rewound point and play goes on.
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        runFrames(2);
    }

    @Test
    public void g08FastForward() throws Exception {
        SecondActivity activity = play("GBC", rom("game.gb"));
        View button = activity.findViewById(R.id.ib_speedy_play);
        // Each touch going down toggles the speed: the first gives x2.0 at 120 Hz, the second x1.0
        // at 60 Hz.
        touch(button, MotionEvent.ACTION_DOWN);
        assertEquals("x2.0", text(activity, R.id.ib_speedy_play_text));
        assertEquals(120.0, EmulatorCore.getRefreshRate(), 0.0);
        assertEquals(activity.getString(R.string.string_speedy_play_msg) + "(x2.0)", text(activity, R.id.tv_information_board));
        touch(button, MotionEvent.ACTION_UP);
        touch(button, MotionEvent.ACTION_DOWN);
        assertEquals("x1.0", text(activity, R.id.ib_speedy_play_text));
        assertEquals(60.0, EmulatorCore.getRefreshRate(), 0.0);
    }

    @Test
    public void g09Screenshot() throws Exception {
        SecondActivity activity = play("PCE", rom("game.pce"));
        runFrames(2);
        menu(activity, R.string.string_snap_shot);
        // The screenshot goes to the system's others folder as the ROM name with a four-digit
        // number and .jpg.
        File shot = new File(base("PCE") + "others/game-0000.jpg");
        assertTrue(shot.length() > 0);
        assertTrue(text(activity, R.id.tv_information_board).endsWith(shot.getPath()));
    }

    @Test
    public void g10PsxDiscChosenByIndexOrFile() throws Exception {
        SecondActivity activity = play("PSX", write("roms/game.m3u", "game1.cue\ngame2.cue\ngame3.cue\n"));
        menu(activity, R.string.item_playing_menu_change_disk);
        PsxDiskSwapActivity swap = next(activity, PsxDiskSwapActivity.class);
        ListView list = (ListView) swap.findViewById(R.id.lv_list);
        assertEquals(3, list.getCount());
        // Position 1 is the second disc; the core gets index 1 and the message counts from 1, so
        // it shows DISK2.
        list.performItemClick(null, 1, 1);
        result(activity, swap);
        waitForCore("disc", "1 ");
        assertEquals("Disk selected: DISK2", text(activity, R.id.tv_information_board));
        end();

        File other = rom("other.cue");
        activity = play("PSX", rom("game.cue"));
        menu(activity, R.string.item_playing_menu_change_disk);
        PsxDiskSwapActivity browse = next(activity, PsxDiskSwapActivity.class);
        list = (ListView) browse.findViewById(R.id.lv_list);
        for (int i = 0; i < list.getCount(); i++) {
            // In the file list each row is a map whose "sub" entry holds the file path.
            if (other.getPath().equals(((Map<?, ?>) list.getItemAtPosition(i)).get("sub"))) {
                list.performItemClick(null, i, i);
            }
        }
        result(activity, browse);
        // A disc chosen as a file reaches the core as index -1 followed by its path.
        waitForCore("disc", "-1 " + other.getPath());
    }

    @Test
    public void g11ResetReappliesCheats() throws Exception {
        SecondActivity activity = play("SNES", rom("game.smc"));
        runFrames(60);
        long before = frame(core());
        // The cheat file is written only after the game has started, so the cheat can only come
        // from the reset.
        write("MatsuPlayer/snes/cheat/game.cheat", "Hp@@::@@7E0DBE:05@@::@@true\n");
        menu(activity, R.string.item_playing_menu_reset);
        press(DialogInterface.BUTTON_POSITIVE);
        // The reset sends the frame count back below its value before the reset.
        waitFor(() -> frame(core()) < before);
        assertEquals("7E0DBE:05", core("cheat"));
    }

    @Test
    public void g12ExitWithSave() throws Exception {
        File rom = rom("game.md");
        SecondActivity activity = play("MD", rom);
        runFrames(2);
        menu(activity, R.string.item_playing_menu_exit);
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // Exiting stores an autostate that names the ROM, then the core is unloaded, so its rom
        // value is empty.
        assertTrue(read(base("MD") + "autostate/game.state").contains("rom " + rom.getPath() + "\n"));
        assertEquals("", core("rom"));
        NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // No notification is left after exit.
        assertEquals(0, shadowOf(notifications).size());
    }
}
