/*
 * Checks the rules the game screen depends on. Each test drives real activities or core objects
 * under Robolectric and reads the emulation core's state back through the GameTestSupport helpers.
 * The tests cover save-slot paths and the slot list, unpacking a zipped ROM into a temporary
 * folder, the exit auto-save choices, per-system key masks, rapid-fire timing, rewind and
 * per-system cheat checks. GameTestSupport holds one static game controller. Every game started
 * with play must therefore be ended: tearDown does this after each test, and the looping tests
 * call end() before starting their next game.
 */
package com.multi.emulator;

import static com.multi.emulator.GameInputJobsTest.key;
import static com.multi.emulator.GameInputJobsTest.pad;
import static com.multi.emulator.GameTestSupport.*;
import static org.junit.Assert.*;

import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.multi.emulator.cheat.CheatManager;
import com.multi.emulator.checks.CoreSettings;
import com.multi.emulator.emu.RenderCallback;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import java.util.regex.Pattern;

/** The rules the game-screen jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class GameRulesTest {
    /**
     * Runs after every test, failing ones included, so no emulation thread or activity outlives
     * its test and the static controller is null again.
     */
    @After
    public void tearDown() {
        end();
    }

    @Test
    public void slotPathsReuseTheSlotFileAndShowItsDate() throws Exception {
        // The core name picks the per-system folder, so the paths below fall under base("GBA"),
        // the lower-cased gba folder.
        new CoreSettings(app()).setCoreName("GBA");
        String rom = rom("my_game.gba").getPath();
        StoragePathManager paths = new StoragePathManager(app());
        // Slot 0 is the auto-save. It gets a fixed autostate name, built from the ROM's file name
        // without its extension and with no date.
        assertEquals(base("GBA") + "autostate/my_game.state", paths.getSaveDataPath(rom, StoragePathManager.SaveDataType.KEY_STATE_SAVE_DATA, 0));
        // Slot 2 has no file yet, so a fresh name is built in state/. It holds a date and a time,
        // and the slot number is appended to the extension (.state2). The regex allows one or two
        // digits for hour, minute and second because they are not zero-padded.
        assertTrue(paths.getSaveDataPath(rom, StoragePathManager.SaveDataType.KEY_STATE_SAVE_DATA, 2)
                .matches(Pattern.quote(base("GBA") + "state/my_game_") + "\\d{4}-\\d{2}-\\d{2}_\\d{1,2}-\\d{1,2}-\\d{1,2}\\.state2"));
        // Once a file matching the slot exists, the same call returns that file's path instead of
        // building a new dated name.
        File slot2 = write("MatsuPlayer/gba/state/my_game_2020-01-02_3-4-5.state2", "frame 1\n");
        assertEquals(slot2.getPath(), paths.getSaveDataPath(rom, StoragePathManager.SaveDataType.KEY_STATE_SAVE_DATA, 2));

        Intent intent = new Intent(app(), StateSaveActivity.class).putExtra("ROM_FILE_PATH", rom).putExtra("TYPE", "load");
        StateSaveActivity slots = Robolectric.buildActivity(StateSaveActivity.class, intent).setup().get();
        RecyclerView rows = (RecyclerView) slots.findViewById(R.id.recyclerView);
        // The label is taken from the file name: my_game_2020-01-02_3-4-5.state2 shows as
        // 2020/01/02 3:4:5, keeping the unpadded numbers.
        assertEquals("2020/01/02 3:4:5", ((TextView) row(rows, 2).findViewById(R.id.tv_state_label)).getText().toString());
        // Slot 4 has no file, so loading it is refused with a toast and the slot screen stays
        // open.
        row(rows, 4).performClick();
        assertEquals(slots.getString(R.string.action_state_save_invalid_data_selected), ShadowToast.getTextOfLatestToast());
        assertFalse(slots.isFinishing());
        // A long click on a filled slot asks before deleting; the positive button removes the file
        // from storage.
        row(rows, 2).performLongClick();
        press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(slot2.exists());
    }

    @Test
    public void zippedGameRunsFromTheTempFolder() throws Exception {
        File zip = new File(rom("game.gba").getParent(), "game.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("game.gba"));
            // The zip's only entry is the 4 KB ROM that rom() just wrote beside it.
            out.write(Files.readAllBytes(new File(zip.getParent(), "game.gba").toPath()));
        }
        // The zip path is passed as the ROM. The core must report having loaded the unpacked entry
        // from the system's tmp folder, under the entry's own name.
        play("GBA", zip);
        assertEquals(new File(base("GBA") + "tmp/game.gba"), new File(core("rom")));
        // Ending the game must remove the whole tmp folder, not only the unpacked file.
        end();
        assertFalse(new File(base("GBA") + "tmp").exists());
    }

    @Test
    public void exitSavesPerAutoSaveChoice() throws Exception {
        // Each case lists the auto-save choice, the dialog button to press and whether the
        // autostate file must exist afterwards. -1 is DialogInterface.BUTTON_POSITIVE and -3 is
        // BUTTON_NEUTRAL.
        String[][] cases = {{"force_save", "-1", "true"}, {"no_save", "-1", "false"}, {"confirm", "-3", "false"}};
        for (String[] c : cases) {
            PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("key_list_auto_save_when_game_exit", c[0]).apply();
            // Each case uses its own ROM name, so a file left over from one case cannot satisfy
            // another case's check.
            SecondActivity activity = play("MD", rom(c[0] + ".md"));
            menu(activity, R.string.item_playing_menu_exit);
            // Only the "confirm" choice shows the neutral button; with force_save and no_save it
            // is GONE.
            assertEquals(c[1].equals("-1") ? View.GONE : View.VISIBLE, alert().getButton(DialogInterface.BUTTON_NEUTRAL).getVisibility());
            press(Integer.parseInt(c[1]));
            assertTrue(activity.isFinishing());
            // The case name is the assertion message, so a failure names the choice that broke.
            assertEquals(c[0], Boolean.parseBoolean(c[2]), new File(base("MD") + "autostate/" + c[0] + ".state").exists());
            end();
        }
    }

    @Test
    public void keysMapToEachSystemsMask() throws Exception {
        // Each case gives a system, the number handed to pad() for it, and the expected first
        // field of the core's keys line while X is held. The number is concatenated as decimal:
        // 0x100 is expected as "256 0 0 0", and NES's Integer.MIN_VALUE as "-2147483648 0 0 0".
        Object[][] cases = {{"N64", 34, 0x100}, {"PSX", 29, 0x100000}, {"WSC", 8, 0x100}, {"NES", 31, Integer.MIN_VALUE}};
        for (Object[] c : cases) {
            pad((String) c[0], (Integer) c[1], KeyEvent.KEYCODE_BUTTON_X);
            SecondActivity activity = play((String) c[0], rom("game.bin"));
            key(activity, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_X);
            // Input reaches the core on the emulation thread, so the test polls instead of reading
            // the state once.
            waitForCore("keys", c[2] + " 0 0 0");
            key(activity, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_X);
            // Releasing the key must clear all four fields back to zero.
            waitForCore("keys", "0 0 0 0");
            end();
        }
    }

    @Test
    public void rapidFireTogglesEveryFifteenFrames() {
        // No activity runs here. The core is initialised directly and input is pushed by explicit
        // sendInput calls, so each send counts as exactly one frame with no timing involved.
        new CoreSettings(app()).setCoreName("NES");
        EmulatorCore.init(app());
        RenderCallback pad = new RenderCallback(app(), 1f);
        pad.setRapidFire(0, true);
        pad.pressButton(0, 1);
        StringBuilder sent = new StringBuilder();
        // There are 31 sends, and only the first character of the keys line is kept. The expected
        // pattern is 14 on, then 15 off, then on again: the first on-run is one send short, and
        // after that each phase lasts 15 sends.
        for (int i = 0; i < 31; i++) {
            pad.sendInput(0);
            sent.append(core("keys").charAt(0));
        }
        assertEquals("11111111111111" + "000000000000000" + "11", sent.toString());
        // Releasing clears the keys on the next send. A new press is then sent as 1 at once, so
        // the rapid-fire phase restarts instead of resuming in an off phase.
        pad.releaseButton(0, 1);
        pad.sendInput(0);
        assertEquals("0 0 0 0", core("keys"));
        pad.pressButton(0, 1);
        pad.sendInput(0);
        assertEquals("1 0 0 0", core("keys"));
    }

    @Test
    public void rewindKeepsItsPointsAndCancelReturnsToTheNewest() throws Exception {
        // With rewind off, which is the default, the rewind button only shows the invalid-rewind
        // toast.
        SecondActivity activity = play("NES", rom("off.nes"));
        activity.findViewById(R.id.ib_play_back).performClick();
        assertEquals(activity.getString(R.string.string_playback_invalid_msg), ShadowToast.getTextOfLatestToast());
        end();

        // These rewind settings give a history of 10 steps; the next assertions check this on the
        // core and on the seek bar.
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putBoolean("key_checkbox_core_rewind_enable_nes", true)
                .putInt("key_value_rewind_interval_time_msec_nes", 100)
                .putInt("key_value_rewind_save_period_time_nes", 1).apply();
        activity = play("NES", rom("game.nes"));
        // The test waits past frame 100 so the rewind history is filled before the dialog opens.
        waitFor(() -> frame(core()) > 100);
        assertEquals(10, EmulatorCore.getRewindMaxSteps());
        activity.findViewById(R.id.ib_play_back).performClick();
        idle();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        SeekBar bar = (SeekBar) dialog.getCustomView().findViewById(R.id.sb_rewind_seek_bar);
        assertEquals(10, bar.getMax());
        sleep(100);
        // The test treats rewind points as 6 frames apart, so it rounds the current frame down to
        // a multiple of 6. For example, 257 becomes 252.
        long newest = frame(core()) / 6 * 6;
        // Progress 8 of a maximum of 10 is two points back. The label shows -0.2, and the core is
        // set to newest - 12 frames, for example 240 when newest is 252.
        bar.setProgress(8);
        assertTrue(((TextView) dialog.getCustomView().findViewById(R.id.tv_rewind_time)).getText().toString().startsWith("-0.2"));
        waitForCore("frame", String.valueOf(newest - 12));
        sleep(200);
        // Cancel must return to the newest point. A margin of up to 12 frames allows for frames
        // run after the return.
        dialog.getActionButton(DialogAction.NEGATIVE).performClick();
        long back = frame(core());
        assertTrue(back >= newest && back < newest + 12);
    }

    @Test
    public void cheatCodesAreCheckedPerSystem() throws Exception {
        // The same ROM path is reused for every system; the cheat file is named after the ROM's
        // base name in each system's cheat folder.
        String rom = rom("game.bin").getPath();
        new CoreSettings(app()).setCoreName("NES");
        CheatManager nes = new CheatManager(app(), rom);
        assertTrue(nes.addCheat("genie", "SXIOPO", true, 0, CheatManager.ChangeType.USER_ADD));
        // A multi-line code is refused as a whole if any line is invalid, and nothing from it is
        // stored, so the count stays at 1.
        assertFalse(nes.addCheat("bad line", "0000:00\nSXIOPO!", true, 0, CheatManager.ChangeType.USER_ADD));
        assertEquals(1, nes.codes.size());
        // The stored form is name, code and enabled flag joined by @@::@@, one line per cheat.
        assertEquals("genie@@::@@SXIOPO@@::@@true\n", read(base("NES") + "cheat/game.cheat"));

        new CoreSettings(app()).setCoreName("GBA");
        CheatManager gba = new CheatManager(app(), rom);
        // The code the NES manager accepted is refused here. The check follows the core name set
        // before this manager was built.
        assertFalse(gba.addCheat("genie", "SXIOPO", true, 0, CheatManager.ChangeType.USER_ADD));
        // Spaces around a line do not make it invalid, and both the colon form and the plus form
        // of a line are accepted.
        assertTrue(gba.addCheat("two lines", " 02000000:0063 \n03000000+01", true, 0, CheatManager.ChangeType.USER_ADD));
        // A code that is only whitespace is refused.
        assertFalse(gba.addCheat("empty", " ", true, 0, CheatManager.ChangeType.USER_ADD));

        new CoreSettings(app()).setCoreName("PSP");
        assertTrue(new CheatManager(app(), rom).addCheat("cwcheat", "_L 0x20000000 0x00000001", true, 0, CheatManager.ChangeType.USER_ADD));
    }
}
