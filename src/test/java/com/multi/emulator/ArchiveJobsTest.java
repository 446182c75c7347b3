/*
 * End-to-end runs of archive extraction as the app performs it. The cases are a zip opened from
 * the ROM list, extracted by FileDecActivity and sent back with a result; an ECM image decoded
 * into a fallback folder; and a destination picked through FileChooserDialog. Each test prepares
 * its own folder through romDir, presses buttons with performClick and waits with settle. It then
 * checks the files written, the paths StoragePathManager lists, and the dialog or result the
 * activity produces.
 */
package com.multi.emulator;

import static com.multi.emulator.ArchiveFixtures.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.multi.emulator.extract.FileChooserDialog;
import com.multi.emulator.main.GameEntry;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ArchiveJobsTest {
    /** A1: a PSX zip opened in the list is extracted next to it, its ROMs listed, the list reloaded. */
    @Test
    public void zipFromTheListIsExtractedAndItsRomsRegistered() throws Exception {
        File dir = romDir("PSX", "roms");
        // The empty more.7z is expected among the listed ROMs along with game.bin and game.cue.
        // readme.txt and the manual are extracted but not listed.
        File zip = zip(new File(dir, "game.zip"), StandardCharsets.UTF_8, "game.cue", "cue", "game.bin", "disc", "readme.txt", "text", "more.7z", "", "docs/manual.txt", "m");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Lets the list's initial loading finish before a ROM is opened.
        settle();
        GameEntry entry = new GameEntry();
        entry.filePath = zip.getPath();
        main.openRom(entry, 0);
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        // openRom on an archive starts FileDecActivity for a result with request code 456.
        assertEquals(456, started.requestCode);

        // The started intent is reused, so FileDecActivity sees exactly the extras openRom put in
        // it.
        FileDecActivity dec = Robolectric.buildActivity(FileDecActivity.class, started.intent).setup().get();
        extract(dec);
        assertEquals("disc", read(new File(dir, "game/game.bin")));
        assertEquals("text", read(new File(dir, "game/readme.txt")));
        assertEquals("m", read(new File(dir, "game/docs/manual.txt")));
        // The expected list holds canonical paths in this order: game.bin, game.cue, more.7z.
        assertEquals(Arrays.asList(canonical(dir, "game/game.bin"), canonical(dir, "game/game.cue"), canonical(dir, "game/more.7z")), roms());
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertTrue(message.getText().toString(), message.getText().toString().contains("game.bin"));

        // finish() is called first so that the result set on leaving can be read.
        dec.finish();
        Intent result = shadowOf(dec).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(dec).getResultCode());
        assertTrue(result.getBooleanExtra("NEW_FILE_ADDED", false));
        // Hands the result to MainActivity as if FileDecActivity had returned. After settle, the
        // list holds the three registered entries.
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, result);
        settle();
        RecyclerView list = main.findViewById(R.id.recycler_view);
        assertEquals(3, list.getAdapter().getItemCount());
    }

    /** A2: an ECM image whose folder takes no test folder is decoded into ExtractFiles, made on the way, and registered. */
    @Test
    public void ecmImageIsDecodedAndRegistered() throws Exception {
        File dir = romDir("PSX", "cd");
        // A plain file takes the name testDirGen, so no folder of that name can be made in cd.
        // Output then goes to ExtractFiles under the storage root, a folder not created
        // beforehand.
        new File(dir, "testDirGen").createNewFile();
        byte[] raw = new byte[3000];
        // A repeating byte pattern, so a dropped or shifted byte changes the compared output.
        for (int i = 0; i < raw.length; i++) raw[i] = (byte) (i * 7);
        FileDecActivity dec = open(ecm(new File(dir, "game.bin.ecm"), raw).getPath());
        extract(dec);
        File out = new File(Environment.getExternalStorageDirectory(), "ExtractFiles/game.bin");
        assertArrayEquals(raw, Files.readAllBytes(out.toPath()));
        assertEquals(Arrays.asList(out.getCanonicalPath()), roms());
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertTrue(message.getText().toString(), message.getText().toString().contains("game.bin"));
        dec.finish();
        assertTrue(shadowOf(dec).getResultIntent().getBooleanExtra("NEW_FILE_ADDED", false));
    }

    /** A3: a subfolder picked in the folder chooser becomes the destination of a 7z. */
    @Test
    public void chosenFolderReceivesThe7z() throws Exception {
        File dir = romDir("NES", "roms");
        File sub = new File(dir, "sub");
        sub.mkdir();
        FileDecActivity dec = open(sevenZ(new File(dir, "pack.7z"), "mario.nes", "rom1", "docs/zelda.nes", "rom2").getPath());
        // Opens the folder chooser for the destination field.
        dec.findViewById(R.id.ib_choose_dst_file_path).performClick();
        FileChooserDialog chooser = (FileChooserDialog) ShadowDialog.getLatestDialog();
        ListView list = (ListView) ((ViewGroup) shadowOf(chooser).getView()).getChildAt(0);
        // Entry 1 of the chooser list is the subfolder, shown as /sub.
        assertEquals("/sub", list.getAdapter().getItem(1));
        // Selecting the entry and confirming with the positive button writes the chosen folder,
        // with a trailing slash, into the destination field.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        chooser.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(sub.getPath() + "/", ((EditText) dec.findViewById(R.id.et_dst_file_path)).getText().toString());
        extract(dec);
        // The archive gets a folder named pack inside the chosen destination, and the docs
        // subfolder is kept.
        assertEquals("rom1", read(new File(sub, "pack/mario.nes")));
        assertEquals("rom2", read(new File(sub, "pack/docs/zelda.nes")));
        // Only the top-level mario.nes is expected in the list; the ROM under docs is extracted
        // but not registered.
        assertEquals(Arrays.asList(canonical(sub, "pack/mario.nes")), roms());
    }
}
