/*
 * Checks, under Robolectric, the launcher's ROM rules: which file names each system core accepts,
 * how zip, 7z and RAR archives are probed for a game, what the storage search adds to the
 * per-system ROM tables, how rows are keyed and removed, and how the ad status follows from stored
 * settings. Each test sets the current system through CoreSettings before the code under test
 * reads it. Files and archives are built on the emulated external storage with LauncherTestKit.
 * Search tests start the app, confirm the search dialog, then join the search thread before
 * reading the database.
 */
package com.multi.emulator;

import static com.multi.emulator.LauncherTestKit.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.multi.emulator.ads.AdState;
import com.multi.emulator.checks.CoreSettings;
import com.multi.emulator.main.GameEntry;
import com.multi.emulator.utility.EmulatorUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;
import java.util.Random;

/** The rules the ROM library jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class LauncherRulesTest {
    @Test
    public void supportedFilesPerSystem() throws Exception {
        // Each row is a system, then space-separated names its core must accept, then names it
        // must reject; the file test is off, so only the name counts, and a.UNF shows NES accepts
        // that extension in upper case.
        String[][] cases = {
                {"NES", "a.nes a.UNF a.fds", "a.sfc a.zip"},
                {"SNES", "a.smc a.sfc", "a.nes"},
                {"GBA", "a.gba", "a.gb"},
                {"GBC", "a.gb a.gbc", "a.gba"},
                {"MD", "a.md a.smd a.gen a.sms a.gg a.bin", "a.cue"},
                {"PCE", "a.pce a.cue", "a.bin"},
                {"PSX", "a.iso a.cue a.bin a.img a.pbp a.m3u a.toc a.cbn a.mdf", "a.ecm a.nds"},
                {"N64", "a.n64 a.v64 a.z64", "a.nds"},
                {"NDS", "a.nds", "a.gba"},
                {"PSP", "a.iso", "a.bin"},
                {"WSC", "a.ws a.wsc", "a.gb"}};
        CoreSettings core = new CoreSettings(app());
        for (String[] system : cases) {
            core.setCoreName(system[0]);
            for (String name : system[1].split(" "))
                assertTrue(system[0] + " " + name, core.isSupportedFile(name, false));
            for (String name : system[2].split(" "))
                assertFalse(system[0] + " " + name, core.isSupportedFile(name, false));
        }
        // PSX with the file check asks the core, which needs the file itself.
        core.setCoreName("PSX");
        // put writes a real file, whose content is just its path text, and it is accepted; the
        // same kind of name that was never written is rejected.
        assertTrue(core.isSupportedFile(put("Games/Disc.cue").getPath(), true));
        assertFalse(core.isSupportedFile(sd("Games/Missing.cue").getPath(), true));
    }

    @Test
    public void zipSevenZipAndRarGameDetection() throws Exception {
        Context context = app();
        new CoreSettings(context).setCoreName("NES");
        // findGameEntryName returns the entry's full path inside the archive, passing over the
        // readme; it gives null when no entry is a game, and also for put's file, which has a .zip
        // name but plain text content.
        assertEquals("dir/game.nes", EmulatorUtils.findGameEntryName(context, zip("a.zip", null, "readme.txt", "dir/game.nes")));
        assertNull(EmulatorUtils.findGameEntryName(context, zip("b.zip", null, "readme.txt")));
        assertNull(EmulatorUtils.findGameEntryName(context, put("c.zip")));
        // Two game entries make a multi-disc archive; one game beside a text file does not.
        assertTrue(EmulatorUtils.isMultiDiscArchive(context, zip("d.zip", null, "d1.nes", "d2.nes")));
        assertFalse(EmulatorUtils.isMultiDiscArchive(context, zip("e.zip", null, "e1.nes", "e.txt")));

        assertTrue(EmulatorUtils.isGameArchive(context, sevenZip("a.7z", null, "readme.txt", "game.nes")));
        assertFalse(EmulatorUtils.isGameArchive(context, sevenZip("b.7z", null, "readme.txt")));
        assertFalse(EmulatorUtils.isGameArchive(context, put("c.7z")));
        // A 7z holding only an .ecm counts as a game archive under PSX but not under NES, so the
        // same file is probed again after the core changes.
        File ecm = sevenZip("d.7z", null, "disc.ecm");
        assertFalse(EmulatorUtils.isGameArchive(context, ecm));
        new CoreSettings(context).setCoreName("PSX");
        assertTrue(EmulatorUtils.isGameArchive(context, ecm));

        new CoreSettings(context).setCoreName("NES");
        // RAR files go through is7zGameArchive too; rar builds a minimal archive with one stored
        // entry whose content is its name.
        assertTrue(EmulatorUtils.is7zGameArchive(context, rar("a.rar", "game.nes")));
        assertFalse(EmulatorUtils.is7zGameArchive(context, rar("b.rar", "readme.txt")));
    }

    @Test
    public void searchTakesPsxArchivesOnlyOverTwoMiB() throws Exception {
        // 2,200,000 random bytes exceed 2 MiB (2,097,152) and random data barely compresses, so
        // only the Big archives pass the size rule and the Small ones, holding just game.cue, are
        // left out; the loose .ecm and .cue, though tiny, are still taken.
        byte[] noise = new byte[2200000];
        new Random(1).nextBytes(noise);
        zip("Games/Small.zip", null, "game.cue");
        File bigZip = zip("Games/Big.zip", noise, "game.cue", "*");
        sevenZip("Games/Small.7z", null, "game.cue");
        File big7z = sevenZip("Games/Big.7z", noise, "game.cue", "*");
        File ecm = put("Games/Disc.ecm");
        File cue = put("Games/Track.cue");

        MainActivity main = start("PSX");
        main.findViewById(R.id.footer_menu_rom_search).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        awaitSearch(main);
        // rows sorts by rom_path, hence Big.7z, Big.zip, Disc.ecm, Track.cue.
        assertEquals(asList(path(big7z), path(bigZip), path(ecm), path(cue)), rows("psx"));
    }

    @Test
    public void searchFindingNothingOffersFolderBrowser() throws Exception {
        put("Games/notes.txt");
        MainActivity main = start("NES");
        main.findViewById(R.id.footer_menu_rom_search).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        awaitSearch(main);
        // With only a text file on storage nothing is added, and the result dialog names the
        // storage root.
        assertTrue(message(dialog()).contains(sd("").getPath()));
        assertTrue(rows("nes").isEmpty());

        // The neutral button opens the folder path bar, prefilled with that root.
        press(DialogInterface.BUTTON_NEUTRAL);
        assertEquals(View.VISIBLE, main.findViewById(R.id.linear_layout_for_folder_path).getVisibility());
        assertEquals(sd("").getPath(), ((TextView) main.findViewById(R.id.et_folder_path)).getText().toString());
    }

    @Test
    public void romTableIsPerSystemByCanonicalPath() throws Exception {
        CoreSettings core = new CoreSettings(app());
        core.setCoreName("NES");
        StoragePathManager roms = new StoragePathManager(app());
        File alpha = put("Roms/Alpha.nes");
        File beta = put("Roms/Beta.nes");
        File state = image(saved("autostate/Alpha.nes.jpg.state0"));
        // addRom returns a positive value for a new row; a path that resolves to an existing row's
        // canonical path gives -1 and adds nothing.
        assertTrue(roms.addRom(beta) > 0);
        assertTrue(roms.addRom(alpha) > 0);
        assertEquals(-1, roms.addRom(sd("Roms/../Roms/Alpha.nes")));
        List<GameEntry> entries = roms.getAllRoms();
        // Beta was added first yet Alpha comes first; Alpha's image is the autostate screenshot
        // named after the ROM file, and Beta has no such file, so its image path is null.
        assertEquals("Alpha.nes", entries.get(0).title);
        assertEquals(state.getPath(), entries.get(0).imagePath);
        assertNull(entries.get(1).imagePath);

        // The table follows the current core: adding Alpha under GBA writes rom_table_gba only,
        // and resetRomTable empties that table while rom_table_nes keeps both rows.
        core.setCoreName("GBA");
        roms.addRom(alpha);
        assertEquals(asList(path(alpha)), rows("gba"));
        assertTrue(roms.resetRomTable());
        assertTrue(rows("gba").isEmpty());
        assertEquals(asList(path(alpha), path(beta)), rows("nes"));

        core.setCoreName("NES");
        // removeRom returns the number of rows deleted from the NES table.
        assertEquals(1, roms.removeRom(beta));
        assertEquals(asList(path(alpha)), rows("nes"));
    }

    @Test
    public void adStatusDecidesBannerAndInterstitial() throws Exception {
        StoragePathManager settings = new StoragePathManager(app());
        // Fresh settings need ads and a warning level of 7 turns that into WARNING; a rewarded
        // video 899000 ms ago lifts ads, one exactly 900000 ms ago no longer does and its stored
        // time is reset to 0, and hiding ads overrides the warning.
        assertEquals(AdState.Status.NEED, settings.getAdStatus());
        settings.setAdWarningLevel(7);
        assertEquals(AdState.Status.WARNING, settings.getAdStatus());
        settings.setRewardedVideoTime(System.currentTimeMillis() - 899000);
        assertEquals(AdState.Status.NOT_NEED, settings.getAdStatus());
        settings.setRewardedVideoTime(System.currentTimeMillis() - 900000);
        assertEquals(AdState.Status.WARNING, settings.getAdStatus());
        assertEquals(0, app().getSharedPreferences("prefs_rewarded_video", Context.MODE_PRIVATE)
                .getLong("AD_REWARDED_VIDEO_LAST_TIME", -1));
        settings.setAdHidden(true);
        assertEquals(AdState.Status.NOT_NEED, settings.getAdStatus());

        // Under a warning the list shows no banner and asks for no interstitial.
        settings.setAdHidden(false);
        MainActivity main = start("NES");
        assertNull(field(main, "bannerAd"));
        assertNull(field(main, "interstitialAd"));
    }
}
