/*
 * Shared helpers for the archive tests. romDir prepares a storage folder, the permissions and the
 * selected system. zip, sevenZ and ecm write input files; open and extract drive FileDecActivity;
 * roms reads what StoragePathManager has registered. Each test calls romDir first, because that
 * call routes AsyncTask work onto the shared paused executor that settle drains.
 */
package com.multi.emulator;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.multi.emulator.checks.CoreSettings;
import com.multi.emulator.main.GameEntry;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZOutputFile;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Archives made on the spot, and FileDecActivity driven as the ROM list starts it. */
class ArchiveFixtures {
    /**
     * One executor for all tests. Tasks wait on it until runAll, which lets a test choose when
     * background work happens relative to the main looper.
     */
    static final PausedExecutorService background = new PausedExecutorService();

    /** A folder under the external storage root, with the storage permissions granted. */
    static File romDir(String system, String name) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        new CoreSettings(RuntimeEnvironment.getApplication()).setCoreName(system);
        ShadowPausedAsyncTask.overrideExecutor(background);
        File dir = new File(Environment.getExternalStorageDirectory(), name);
        dir.mkdirs();
        return dir;
    }

    /** Entries as name, content pairs; names are written in the given charset. */
    static File zip(File file, Charset charset, String... entries) throws IOException {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file), charset)) {
            // Entries are read two at a time, name then content, so an odd count fails with an
            // index error. Contents use the platform default charset; only the names follow the
            // charset argument.
            for (int i = 0; i < entries.length; i += 2) {
                out.putNextEntry(new ZipEntry(entries[i]));
                out.write(entries[i + 1].getBytes());
            }
        }
        return file;
    }

    static File sevenZ(File file, String... entries) throws IOException {
        try (SevenZOutputFile out = new SevenZOutputFile(file)) {
            for (int i = 0; i < entries.length; i += 2) {
                SevenZArchiveEntry entry = new SevenZArchiveEntry();
                entry.setName(entries[i]);
                out.putArchiveEntry(entry);
                out.write(entries[i + 1].getBytes());
                out.closeArchiveEntry();
            }
        }
        return file;
    }

    /** An ECM image: raw (up to 512 KB) as one type-0 record, the end marker, the EDC of raw. */
    static File ecm(File file, byte[] raw) throws IOException {
        int n = raw.length - 1;
        // n is the byte count minus one, spread over three header bytes, with the top bit set on
        // the first two. For 3000 bytes n is 2999, giving 0xDC (the low five bits, 23, shifted
        // left by two), 0xDD (the next seven bits, 93) and 0x00.
        byte[] head = {'E', 'C', 'M', 0, (byte) (0x80 | (n & 0x1F) << 2), (byte) (0x80 | (n >> 5) & 0x7F), (byte) (n >> 12)};
        int edc = 0;
        for (byte b : raw) {
            // A bit-at-a-time checksum over raw. Each byte is xored into the low eight bits, which
            // are then shifted right eight times, with the constant xored in whenever a one bit
            // drops out.
            int c = (edc ^ b) & 0xFF;
            for (int k = 0; k < 8; k++) c = (c >>> 1) ^ ((c & 1) != 0 ? 0xD8018001 : 0);
            edc = (edc >>> 8) ^ c;
        }
        // The checksum follows the fixed marker bytes, lowest byte first.
        byte[] tail = {(byte) 0xFC, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, 0x3F, (byte) edc, (byte) (edc >> 8), (byte) (edc >> 16), (byte) (edc >> 24)};
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(head);
            out.write(raw);
            out.write(tail);
        }
        return file;
    }

    static FileDecActivity open(String path) {
        // Starts the screen the way the ROM list does, with the archive path in the FILE extra.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileDecActivity.class).putExtra("FILE", path);
        return Robolectric.buildActivity(FileDecActivity.class, intent).setup().get();
    }

    /** Presses the extract button and lets the task run to its result. */
    static void extract(FileDecActivity activity) {
        activity.findViewById(R.id.button_user_select).performClick();
        settle();
    }

    /** Runs the main looper and the background tasks until both are idle. */
    static void settle() {
        // Idles the main looper, then the background, and repeats, because a finished task posts
        // its result to the main looper, which can queue more background work. The loop ends after
        // a pass that ran no background task.
        do {
            shadowOf(Looper.getMainLooper()).idle();
        } while (background.runAll() > 0);
    }

    static List<String> roms() {
        List<String> paths = new ArrayList<>();
        // Paths come back in the order getAllRoms returns them, and the tests compare them as
        // ordered lists.
        for (GameEntry entry : new StoragePathManager(RuntimeEnvironment.getApplication()).getAllRoms()) {
            paths.add(entry.filePath);
        }
        return paths;
    }

    static String canonical(File dir, String name) throws IOException {
        return new File(dir, name).getCanonicalPath();
    }

    static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()));
    }
}
