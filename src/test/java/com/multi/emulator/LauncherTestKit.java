/*
 * Gives the launcher tests their shared fixtures: files written under the emulated external
 * storage or the core's save root, zip, 7z and hand-built RAR archives, a small PNG, and a reader
 * for the app's SQLite ROM tables. start brings the app up as a launch does, from TopActivity into
 * the MainActivity it starts, after making AsyncTasks run inline and granting storage permissions.
 * View helpers find cards in the ROM list by title, and dialog helpers act on the latest dialog
 * shown, so each must run after the step that creates it. Reflection helpers read and set private
 * fields of activities.
 */
package com.multi.emulator;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.multi.emulator.checks.CoreSettings;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZOutputFile;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPopupMenu;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/** Shared setup of the launcher tests: storage files, archives, the app's start, views and dialogs. */
final class LauncherTestKit {
    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the app from its launcher activity with the system chosen, as a user with storage access does. */
    static MainActivity start(String system) {
        // Runs every AsyncTask on the calling thread so its result is in place when setup returns;
        // this must come before the activities are built.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        shadowOf(app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The system is saved before any activity is built, so MainActivity opens on it.
        new CoreSettings(app()).setCoreName(system);
        // MainActivity is built from the intent TopActivity started, not from a bare intent.
        TopActivity top = Robolectric.buildActivity(TopActivity.class).setup().get();
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                shadowOf(top).getNextStartedActivity()).setup().get();
        // Lets delayed main-thread work posted during setup run.
        idle();
        return main;
    }

    static void idle() {
        // Advances the paused main looper by one second, running every message due in that time,
        // delayed ones included.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    static File sd(String path) {
        return new File(Environment.getExternalStorageDirectory(), path);
    }

    static File saved(String path) {
        // The path is appended to getSaveRoot's string as it stands, with no separator added.
        return new File(new CoreSettings(app()).getSaveRoot(false) + path);
    }

    static File put(File file, byte[] data) throws IOException {
        // Creates missing parent folders first; Files.write replaces any earlier file.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
        return file;
    }

    static File put(String path) throws IOException {
        // The content is the file's own path text, so each file is non-empty and distinct.
        return put(sd(path), path.getBytes(StandardCharsets.UTF_8));
    }

    /** A 3x5 PNG, so a card showing it is told from the 96x96 icons. */
    static File image(File file) throws IOException {
        file.getParentFile().mkdirs();
        // A blank black RGB image; only its 3x5 size matters.
        ImageIO.write(new BufferedImage(3, 5, BufferedImage.TYPE_INT_RGB), "png", file);
        return file;
    }

    /** A zip archive; an entry named "*" gets the bytes given, the others their own name. */
    static File zip(String path, byte[] data, String... entries) throws IOException {
        File file = sd(path);
        file.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            for (String entry : entries) {
                out.putNextEntry(new ZipEntry(entry));
                // A "*" entry carries the given bytes, so a test can make an archive large; other
                // entries hold their own name's bytes.
                out.write(entry.equals("*") ? data : entry.getBytes(StandardCharsets.UTF_8));
            }
        }
        return file;
    }

    /** A 7z archive, filled as zip does. */
    static File sevenZip(String path, byte[] data, String... entries) throws IOException {
        File file = sd(path);
        file.getParentFile().mkdirs();
        // Each entry is closed before the next is put, and closing the output file writes the
        // archive's headers.
        try (SevenZOutputFile out = new SevenZOutputFile(file)) {
            for (String name : entries) {
                SevenZArchiveEntry entry = new SevenZArchiveEntry();
                entry.setName(name);
                out.putArchiveEntry(entry);
                out.write(name.equals("*") ? data : name.getBytes(StandardCharsets.UTF_8));
                out.closeArchiveEntry();
            }
        }
        return file;
    }

    /** A RAR 4 archive holding one stored file. */
    static File rar(String path, String entry) throws IOException {
        // The stored data is the name itself, so both sizes written below equal name.length and
        // the data CRC is taken over the name bytes.
        byte[] name = entry.getBytes(StandardCharsets.UTF_8);
        CRC32 dataCrc = new CRC32();
        dataCrc.update(name);
        // Sized for the fields put below, 4+4+1+4+4+1+1+2+4 = 25 bytes, then the name.
        ByteBuffer fileHead = ByteBuffer.allocate(25 + name.length).order(ByteOrder.LITTLE_ENDIAN);
        fileHead.putInt(name.length).putInt(name.length).put((byte) 0).putInt((int) dataCrc.getValue())
                .putInt(0x210000).put((byte) 20).put((byte) 0x30).putShort((short) name.length).putInt(0x20).put(name);
        // 100 bytes cover the fixed parts, 7 + 13 + 32 + 7 = 59, with room to spare; the name
        // appears twice, in the file head and as data.
        ByteBuffer out = ByteBuffer.allocate(100 + 2 * name.length).order(ByteOrder.LITTLE_ENDIAN);
        out.put(new byte[]{0x52, 0x61, 0x72, 0x21, 0x1a, 0x07, 0x00});
        // Written in order: main head, file head, the entry's data, then end head.
        rarHead(out, 0x73, 0, new byte[6]);
        rarHead(out, 0x74, 0x8000, fileHead.array());
        out.put(name);
        rarHead(out, 0x7b, 0x4000, new byte[0]);
        // Only the written part of the buffer is kept.
        return put(sd(path), java.util.Arrays.copyOf(out.array(), out.position()));
    }

    private static void rarHead(ByteBuffer out, int type, int flags, byte[] rest) {
        // On disk a head is a 2-byte CRC then type, flags, size and rest; the size counts the CRC
        // too, so it is 7 + rest.length, e.g. 13 for the 6-byte rest.
        ByteBuffer head = ByteBuffer.allocate(5 + rest.length).order(ByteOrder.LITTLE_ENDIAN);
        head.put((byte) type).putShort((short) flags).putShort((short) (7 + rest.length)).put(rest);
        CRC32 crc = new CRC32();
        crc.update(head.array());
        // The (short) casts keep only the low 16 bits of the CRC32 taken over type, flags, size
        // and rest.
        out.putShort((short) crc.getValue()).put(head.array());
    }

    /** The rom_path rows of rom_table_<system> in the app's database.db. */
    static List<String> rows(String system) {
        List<String> rows = new ArrayList<>();
        // The system name is joined into the table name as given, e.g. "nes" reads rom_table_nes;
        // sorting by rom_path lets tests compare exact lists.
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(app().getDatabasePath("database.db").getPath(),
                null, SQLiteDatabase.OPEN_READONLY);
             Cursor cursor = db.rawQuery("select rom_path from rom_table_" + system + " order by rom_path", null)) {
            while (cursor.moveToNext())
                rows.add(cursor.getString(0));
        }
        return rows;
    }

    static String path(File file) throws IOException {
        // Canonical paths are what the tests compare against the stored rom_path values.
        return file.getCanonicalPath();
    }

    @SuppressWarnings("unchecked")
    static <T> T field(Object owner, String name) throws ReflectiveOperationException {
        // getDeclaredField looks only at the object's own runtime class, so a field declared in a
        // superclass throws NoSuchFieldException.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(owner);
    }

    static void setField(Object owner, String name, Object value) throws ReflectiveOperationException {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(owner, value);
    }

    /** Waits for the ROM search thread started from the search dialog, then for its messages. */
    static void awaitSearch(MainActivity main) throws Exception {
        ((Thread) field(main, "searchThread")).join();
        // Once the search thread has ended, the messages it posted to the main thread, such as its
        // result dialog, run here.
        idle();
    }

    static List<String> titles(MainActivity main) {
        ViewGroup list = main.findViewById(R.id.recycler_view);
        List<String> titles = new ArrayList<>();
        // Only cards the list holds as children are read, in their display order.
        for (int i = 0; i < list.getChildCount(); i++)
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.cardArticleTitle)).getText().toString());
        return titles;
    }

    static View card(MainActivity main, String title) {
        ViewGroup list = main.findViewById(R.id.recycler_view);
        // A title not shown gives index -1, for which getChildAt returns null.
        return list.getChildAt(titles(main).indexOf(title));
    }

    /** The resource id the card's image was decoded from; -1 for an image file, 0 for none. */
    static int icon(MainActivity main, String title) {
        Drawable image = ((ImageView) card(main, title).findViewById(R.id.cardArticleImage)).getDrawable();
        // A card with no drawable gives 0; otherwise the drawable is cast to BitmapDrawable.
        return image == null ? 0 : shadowOf(((BitmapDrawable) image).getBitmap()).getCreatedFromResId();
    }

    /** Opens the card's option menu and picks the item. */
    static void pick(MainActivity main, String title, int itemId) {
        card(main, title).findViewById(R.id.cardArticleOptionMenu).performClick();
        // The menu the click opened is taken as the latest popup, and its listener is called
        // directly with the item, as a tap would.
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(itemId));
        idle();
    }

    static AlertDialog dialog() {
        // The latest dialog shown, cast to the support AlertDialog; valid only after a step that
        // opens one.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    static void press(int button) {
        // Clicks the button on the latest dialog, then idles so whatever the click posts runs
        // before the test checks.
        dialog().getButton(button).performClick();
        idle();
    }
}
