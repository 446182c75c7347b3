/*
 * Checks CoreSettings, which turns the selected system into preference keys, folders, resources,
 * file-type rules and controller tables. Each test builds instances on the shared application
 * context, switches systems with setCoreName and reads the derived values back. A fresh instance
 * made after setCoreName must see the same system, so the selection outlives any one instance. The
 * temporary folder supplies real files and folders for the strict file check and for the
 * save-folder fallback.
 */
package com.multi.emulator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.Resources;
import android.os.Environment;

import com.multi.emulator.checks.CoreSettings;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CoreSettingsRulesTest {
    /**
     * Gives each test an empty folder that is removed afterwards, so files made here cannot affect
     * another test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final Context context = RuntimeEnvironment.getApplication();

    /** Every system answers with its own keys, folders and resources, its controller table matches its pad, and the choice survives a new instance. */
    @Test
    public void eachSystemAnswersForItselfAndIsRestored() {
        CoreSettings settings = new CoreSettings(context);
        // PSX is the answer before any system has been chosen.
        assertEquals("PSX", settings.getCoreName());
        Resources res = context.getResources();
        String[] names = settings.getCoreNames();
        // Pins both the set and the order of the eleven systems, so adding or reordering a system
        // means changing this string.
        assertEquals("GBC WSC NES SNES MD PCE GBA PSX N64 NDS PSP", String.join(" ", names));
        for (String name : names) {
            String low = name.toLowerCase();
            settings.setCoreName(name);
            // A new instance must read back the system just chosen.
            assertEquals(name, new CoreSettings(context).getCoreName());
            // Keys and suffixes use the lower-case name, e.g. for NES the key "k" becomes "k_nes"
            // and the suffix "_nes".
            assertEquals("k_" + low, settings.getPrefKey("k"));
            assertEquals("_" + low, settings.getDbSuffix());
            assertTrue(settings.getPrefsName().endsWith("_" + low));
            assertEquals("USER_" + name + "_ROM_DIRECTORY", settings.getPlatformSettingKey());
            assertEquals("GAME_LIST_MODE_" + name, settings.getPlatformOptionKey());
            assertTrue(settings.getTempDirectory().endsWith("/MatsuPlayer/" + low + "/tmp/"));
            assertTrue(settings.getHelpFile().endsWith("/" + low + ".txt"));
            assertEquals("preference_unit_" + low, res.getResourceEntryName(settings.getPreferenceXml()));
            assertEquals("action_cheat_help_message_" + low, res.getResourceEntryName(settings.getHelpText()));
            assertEquals("action_cheat_code_sample_" + low, res.getResourceEntryName(settings.getCodeHint()));
            // The system's own save folder must be one of the newline-separated lines of the
            // save-data list.
            assertTrue(Arrays.asList(settings.getSaveDataList(false).split("\n")).contains(settings.getSavePath(false)));
            // Only the systems whose names start with PS (PSX and PSP) use the PlayStation-style
            // drawable for button 0.
            assertEquals(name.startsWith("PS"), settings.getButtonDrawable(0, false) == R.drawable.input_btn_a_ps);

            // the external controller rows map one to one onto the button codes, after the player row where there is one
            String[] labels = settings.getButtonNames();
            // Rows 0 and 1 come before the buttons; row 2 is the player choice where the system
            // offers one, so button rows start at 3 there and at 2 elsewhere.
            int first = settings.isPlayerSelectable() ? 3 : 2;
            assertEquals(name, settings.isPlayerSelectable(), labels[2].equals(context.getString(R.string.settings_ext_controller_player)));
            // The row just before the first button row is not a button and maps to -1.
            assertEquals(-1, settings.getButtonId(first - 1));
            List<Integer> ids = new ArrayList<>();
            for (int i = first; i < labels.length; i++) {
                ids.add(settings.getButtonId(i));
            }
            List<Integer> codes = new ArrayList<>();
            for (int code : settings.getButtonCodes()) {
                codes.add(code);
            }
            // Equal sets catch a code missing from, or added to, the rows; the size check below
            // catches a row count that differs from the code count.
            assertEquals(name, new HashSet<>(codes), new HashSet<>(ids));
            assertEquals(name, codes.size(), ids.size());
            // the touch pad offers the buttons the controller table has
            assertEquals(name, settings.hasSelectButton(), codes.contains(3));
            assertEquals(name, settings.hasXYButtons(), codes.contains(12) && codes.contains(13));
            assertEquals(name, settings.hasLRButtons(), codes.contains(14) && codes.contains(15));
            assertEquals(name, settings.hasCZButtons(), codes.contains(24));
            assertEquals(name, settings.hasAnalogStick(), codes.contains(32));
            assertEquals(name, settings.hasAnalogRight(), codes.contains(33));
        }
        // "GB" is not one of the system names, so a new instance falls back to PSX instead of
        // taking it.
        context.getSharedPreferences("prefs_system_console_settings", 0).edit().putString("NOW_SELECTED_CONSOLE", "GB").commit();
        assertEquals("PSX", new CoreSettings(context).getCoreName());
    }

    /** Each system takes every file type its info text lists (archives and ECM are unpacked first) and no other system's. */
    @Test
    public void eachSystemTakesTheFilesItLists() throws Exception {
        CoreSettings settings = new CoreSettings(context);
        Map<String, List<String>> formats = new HashMap<>();
        for (String name : settings.getCoreNames()) {
            settings.setCoreName(name);
            // The supported formats are one comma-and-space separated string per system.
            List<String> own = new ArrayList<>(Arrays.asList(settings.getSupportedFormats().split(", ")));
            // Archive and ECM extensions are dropped because they are unpacked first and may be
            // listed by several systems.
            own.removeAll(Arrays.asList("zip", "7z", "rar", "ecm"));
            formats.put(name, own);
        }
        // Each system is checked against the extensions of all systems: it must accept exactly its
        // own. The upper-case name, e.g. "/roms/Game.NES", also checks that matching ignores case.
        for (String name : formats.keySet()) {
            settings.setCoreName(name);
            for (List<String> other : formats.values()) {
                for (String ext : other) {
                    assertEquals(name + " " + ext, formats.get(name).contains(ext), settings.isSupportedFile("/roms/Game." + ext.toUpperCase(), false));
                }
            }
        }
        // the strict check asks the PSX core about the file itself; other systems judge by name
        File disc = tmp.newFile("disc.cue");
        File missing = new File(tmp.getRoot(), "missing.cue");
        settings.setCoreName("PSX");
        // With the strict flag PSX accepts the existing cue file and rejects the missing one,
        // while the non-strict check passes it by name alone.
        assertTrue(settings.isSupportedFile(disc.getPath(), true));
        assertFalse(settings.isSupportedFile(missing.getPath(), true));
        assertTrue(settings.isSupportedFile(missing.getPath(), false));
        settings.setCoreName("PCE");
        // PCE accepts a missing cue file even with the strict flag, since only PSX looks at the
        // file itself.
        assertTrue(settings.isSupportedFile(missing.getPath(), true));
    }

    /** The save root is the chosen folder while it exists and MatsuPlayer otherwise; system folders hang below it. */
    @Test
    public void saveRootFollowsTheCustomFolderWhileItExists() throws Exception {
        CoreSettings settings = new CoreSettings(context);
        settings.setCoreName("PSP");
        // The standard root is the MatsuPlayer folder directly under external storage.
        String standard = Environment.getExternalStorageDirectory().getAbsolutePath() + "/MatsuPlayer";
        // true asks for the root, false for the system folder below it, which ends with a slash.
        assertEquals(standard, settings.getSavePath(true));
        assertEquals(standard + "/psp/", settings.getSavePath(false));
        File custom = tmp.newFolder("saves");
        settings.setSavePath(custom.getPath());
        assertEquals(custom.getPath(), settings.getSavePath(true));
        // The custom folder is stored, so a new instance uses it too.
        assertEquals(custom.getPath() + "/psp/", new CoreSettings(context).getSavePath(false));
        // Deleting the folder makes the root fall back to the standard one although the setting is
        // still stored.
        assertTrue(custom.delete());
        assertEquals(standard, settings.getSavePath(true));
        // The folder is made again before clearing, so the fallback checked next comes from
        // clearing the setting and not from a missing folder.
        assertTrue(custom.mkdir());
        settings.clearCustomSavePath();
        assertEquals(standard + "/psp/", settings.getSavePath(false));
    }
}
