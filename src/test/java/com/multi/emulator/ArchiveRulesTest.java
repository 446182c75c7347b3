/*
 * Edge cases of archive handling, tested on EmulatorUtils, AsyncFileCopy and FileDecActivity
 * directly. The cases are entries whose names leave the target folder, two extractions that finish
 * before either result is delivered, a screen recreated with a stale in-progress flag, entry names
 * in a non-UTF-8 charset, and the checks the ROM list makes on archive contents. Return codes of
 * unzip and extract7z are compared to 0 for success and to 1 for the refused entry.
 */
package com.multi.emulator;

import static com.multi.emulator.ArchiveFixtures.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.multi.emulator.checks.CoreSettings;
import com.multi.emulator.extract.AsyncFileCopy;
import com.multi.emulator.utility.EmulatorUtils;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ArchiveRulesTest {
    /** An entry that climbs out of the target fails the job before it is written; nothing is registered. */
    @Test
    public void entriesOutsideTheTargetAreRefused() throws Exception {
        File dir = romDir("NES", "roms");
        // The only entry's name starts with ../, so written as given it would land in roms itself,
        // beside the archive.
        FileDecActivity dec = open(zip(new File(dir, "bad.zip"), StandardCharsets.UTF_8, "../evil.nes", "x").getPath());
        extract(dec);
        // A refused entry shows the unzip error toast instead of the success dialog.
        assertEquals(dec.getString(R.string.string_unzip_error_message), ShadowToast.getTextOfLatestToast());
        assertFalse(new File(dir, "evil.nes").exists());
        assertTrue(roms().isEmpty());
        dec.finish();
        // The default of true makes this check fail if the extra is missing, so it proves the
        // extra is present and false.
        assertFalse(shadowOf(dec).getResultIntent().getBooleanExtra("NEW_FILE_ADDED", true));

        File out = new File(dir, "out");
        // The same rule through the 7z path: extract7z reports 1 and writes nothing outside out.
        assertEquals(1, EmulatorUtils.extract7z(sevenZ(new File(dir, "bad.7z"), "../evil.nes", "x").getPath(), out.getPath()));
        assertFalse(new File(dir, "evil.nes").exists());
    }

    /** Two extractions whose work ends before either result is shown each report their own paths. */
    @Test
    public void queuedExtractionsKeepTheirOwnPaths() throws Exception {
        File dir = romDir("NES", "roms");
        List<String> reported = new ArrayList<>();
        AsyncFileCopy.CopyListener listener = new AsyncFileCopy.CopyListener() {
            @Override public void onSuccess(String source, boolean ecm, String extracted) { reported.add(source + " > " + extracted); }
            @Override public void onError() { }
        };
        String a = zip(new File(dir, "a.zip"), StandardCharsets.UTF_8, "a.nes", "x").getPath();
        String b = zip(new File(dir, "b.zip"), StandardCharsets.UTF_8, "b.nes", "y").getPath();
        // Both tasks are only queued on the paused executor; neither runs yet.
        new AsyncFileCopy(listener).execute(a, dir.getPath());
        new AsyncFileCopy(listener).execute(b, dir.getPath());
        // Both tasks finish their work before the main looper runs, so both results are waiting at
        // once; settle then delivers them.
        background.runAll();
        settle();
        // Each report pairs its own source with the folder named after it, a then b, so the second
        // task did not overwrite the first task's paths.
        assertEquals(Arrays.asList(a + " > " + dir + "/a", b + " > " + dir + "/b"), reported);
    }

    /** A screen restored after its process ended is held by no extraction: it closes. */
    @Test
    public void restoredScreenIsNotHeldByALostExtraction() throws Exception {
        File dir = romDir("NES", "roms");
        Bundle saved = new Bundle();
        // The flag a screen saves while an extraction runs; no task exists in this fresh process.
        saved.putBoolean("IN_PROGRESS", true);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileDecActivity.class)
                .putExtra("FILE", zip(new File(dir, "a.zip"), StandardCharsets.UTF_8, "a.nes", "x").getPath());
        FileDecActivity dec = Robolectric.buildActivity(FileDecActivity.class, intent)
                .create(saved).start().restoreInstanceState(saved).postCreate(saved).resume().get();
        dec.finish();
        // finish() must leave the screen finishing, not held open by the restored flag.
        assertTrue(dec.isFinishing());
    }

    /** Zip names without the UTF-8 flag are read in the charset detected, flagged ones as stored; 7z names as stored. */
    @Test
    public void entryNamesAreReadInTheirCharset() throws Exception {
        File dir = romDir("NES", "roms");
        File out = new File(dir, "out");
        String name = "ドラゴンクエスト３.nes";
        // The Shift_JIS zip stores the name without the UTF-8 flag, so unzip has to detect the
        // charset to recreate the same Japanese file name. A null third argument is accepted.
        assertEquals(0, EmulatorUtils.unzip(zip(new File(dir, "a.zip"), Charset.forName("Shift_JIS"), name, "sjis").getPath(), out.getPath(), null));
        assertEquals("sjis", read(new File(out, name)));
        // The same name in the second archive overwrites the first output file, so reading utf8
        // shows that this extraction did write it.
        assertEquals(0, EmulatorUtils.unzip(zip(new File(dir, "b.zip"), StandardCharsets.UTF_8, name, "utf8").getPath(), out.getPath(), null));
        assertEquals("utf8", read(new File(out, name)));
        assertEquals(0, EmulatorUtils.extract7z(sevenZ(new File(dir, "c.7z"), name, "7z").getPath(), out.getPath()));
        assertEquals("7z", read(new File(out, name)));
    }

    /** What the list asks of an archive: its game entry, more than one disc, a game inside a 7z. */
    @Test
    public void gamesAreFoundInsideArchives() throws Exception {
        File dir = romDir("NES", "roms");
        Context context = RuntimeEnvironment.getApplication();
        File one = zip(new File(dir, "one.zip"), StandardCharsets.UTF_8, "readme.txt", "x", "docs/mario.nes", "x");
        File two = zip(new File(dir, "two.zip"), StandardCharsets.UTF_8, "a.nes", "x", "b.fds", "x");
        File none = zip(new File(dir, "none.zip"), StandardCharsets.UTF_8, "readme.txt", "x");
        // The entry name keeps its folder prefix, and readme.txt is passed over as not a game.
        assertEquals("docs/mario.nes", EmulatorUtils.findGameEntryName(context, one));
        assertNull(EmulatorUtils.findGameEntryName(context, none));
        assertFalse(EmulatorUtils.isMultiDiscArchive(context, one));
        // Two game entries, a.nes and b.fds, make the archive multi-disc; one game entry does not.
        assertTrue(EmulatorUtils.isMultiDiscArchive(context, two));

        assertTrue(EmulatorUtils.isGameArchive(context, sevenZ(new File(dir, "game.7z"), "readme.txt", "x", "mario.nes", "x")));
        File ecm = sevenZ(new File(dir, "cd.7z"), "game.bin.ecm", "x");
        // With NES selected, an ECM image inside a 7z is not a game; after the core is switched to
        // PSX, the same archive is.
        assertFalse(EmulatorUtils.isGameArchive(context, ecm));
        new CoreSettings(context).setCoreName("PSX");
        assertTrue(EmulatorUtils.isGameArchive(context, ecm));
    }
}
