/*
 * Static helpers for an emulator front end: archive inspection and extraction, file and path
 * handling, bitmap thumbnails, app version lookup and system bar layout. Zip archives are streamed
 * with Commons Compress. 7z archives go through either Commons Compress (isGameArchive) or the
 * native Un7zip wrapper. Un7zip keeps the current archive as static native state set by
 * setArchiveFile, so its item calls refer to whichever archive was set last. Extraction paths are
 * checked with isInsideDir, and an entry resolving outside the target folder aborts the
 * extraction. Whether a file counts as a game is decided by a CoreSettings built fresh from the
 * context on each call.
 */
package com.multi.emulator.utility;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Build;
import android.os.storage.StorageManager;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.zip.ZipException;

import org.mozilla.universalchardet.UniversalDetector;
import org.apache.commons.compress.PasswordRequiredException;
import org.apache.commons.compress.utils.IOUtils;
import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;
import com.multi.emulator.checks.CoreSettings;

public class EmulatorUtils {

    /**
     * Picks the largest power of two that keeps both halved dimensions at or above the requested
     * size. E.g. a 1000x800 image with a 224x144 request has halves 500 and 400; 500>=224 and
     * 400>=144 gives 2; 250>=224 and 200>=144 gives 4; 100<144 stops the loop, so 4 is returned
     * and the image decodes to 250x200.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options,
                                             int reqWidth, int reqHeight) {

        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // If neither dimension exceeds the request, the sample size stays 1 and the image decodes
        // at full size.
        if (height > reqHeight || width > reqWidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            while ((halfHeight / inSampleSize) >= reqHeight
                    && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    /**
     * Extracts every item of a 7z archive through the native Un7zip wrapper. It returns 1 when the
     * library is not loaded, an item name is null, an item would land outside outDirPath, or an
     * item fails to extract, and 0 otherwise. It stops at the first failure, so items already
     * written stay on disk. Unlike unzip, it does not clear outDirPath first.
     */
    public static int extract7z(String path, String outDirPath) {

        if (!Un7zip.libraryLoaded) {
            // Library load error.
            return 1;
        }

        // Must come before getNumItems and the per-index calls, which all read the archive set
        // here.
        Un7zip.setArchiveFile(path);
        int entryNum = Un7zip.getNumItems();
        Log.d("EmulatorUtils", "un7zip items num = "  + entryNum);

        for (int i = 0; i < entryNum; i++) {
            String entryName = Un7zip.getItemName(i);
            if (null == entryName) {
                return 1;
            }
            Log.d("EmulatorUtils", "[" + i + "] = " + outDirPath + "/" + entryName);

            try {
                // The canonical check rejects entry names, such as ones with .. segments, that
                // resolve outside outDirPath.
                if (!isInsideDir(outDirPath, outDirPath + "/" + entryName)) {
                    return 1;
                }
            } catch (IOException e) {
                e.printStackTrace();
                return 1;
            }

            if (!Un7zip.extractItem(i, outDirPath + "/" + entryName)) {
                return 1;
            }
        }

        return 0;
    }

    /**
     * Returns 0 on success, 1 on failure. Any existing content of outDirPath is deleted first.
     * extractedFiles may be null; otherwise each written file path is appended.
     */
    public static int unzip(String path, String outDirPath, ArrayList<String> extractedFiles) {

        // Clearing first means the folder afterwards holds only this archive's contents.
        File dir = new File(outDirPath);
        if (dir.exists()) {
            EmulatorUtils.deleteRecursive(dir);
        }
        dir.mkdirs();

        FileInputStream fis;
        try {
            fis = new FileInputStream(path);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return 1;
        }
        // Entry names are read as ISO-8859-1, so every byte maps to one char and survives for
        // decodeText to re-detect. The true flag makes the stream prefer Unicode extra fields when
        // an entry has them.
        ZipArchiveInputStream stream = new ZipArchiveInputStream(fis, "ISO-8859-1", true);
        // The zip stream signals end of data at the end of each entry, so reading bis until -1
        // copies exactly the current entry.
        BufferedInputStream bis = new BufferedInputStream(stream);
        BufferedOutputStream bos = null;
        ZipArchiveEntry entry;

        try {
            while ((entry = stream.getNextZipEntry()) != null) {
                if (!entry.isDirectory()) {

                    String filepath = outDirPath + "/" + entry.getName();
                    // Re-decodes the whole path with the charset UniversalDetector finds in its
                    // ISO-8859-1 bytes, so names stored in another legacy encoding come out
                    // readable. When nothing is detected, the path is kept as is.
                    filepath = decodeText(filepath, Charset.forName("ISO-8859-1"));
                    // An entry leaving outDirPath throws, and the catch below turns that into
                    // result 1 for the whole extraction.
                    if (!isInsideDir(outDirPath, filepath)) {
                        throw new IOException("Entry is outside of the target dir: " + entry.getName());
                    }

                    // Creates intermediate folders, since a file entry can arrive without separate
                    // entries for its directories.
                    new File(filepath).getParentFile().mkdirs();
                    FileOutputStream fos = new FileOutputStream(filepath);
                    bos = new BufferedOutputStream(fos);
                    int nextByte;
                    // Byte-by-byte copy; the buffered streams on both sides keep this from
                    // becoming one system call per byte.
                    while ((nextByte = bis.read()) != -1) {
                        bos.write(nextByte);
                    }
                    // Each entry's output is closed before the next entry opens a new one.
                    IOUtils.closeQuietly(bos);

                    if (extractedFiles != null) {
                        extractedFiles.add(filepath);
                    }

                } else {
                    File dirCreate = new File(outDirPath + "/" + entry.getName());
                    if (!isInsideDir(outDirPath, dirCreate.getPath())) {
                        throw new IOException("Entry is outside of the target dir: " + entry.getName());
                    }
                    dirCreate.mkdirs();
                }
            }
            // Closing the zip stream also closes the underlying file stream.
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
            IOUtils.closeQuietly(bos);
            IOUtils.closeQuietly(bis);
            return 1;
        }
        IOUtils.closeQuietly(bis);

        return 0;
    }

    /**
     * Compares canonical paths, which resolve .. segments and symbolic links. A separator is
     * appended to the base so that a sibling such as /out2 is not taken as inside /out. The base
     * folder itself also counts as inside. Throws IOException when a path cannot be canonicalised.
     */
    private static boolean isInsideDir(String dirPath, String filePath) throws IOException {
        String base = new File(dirPath).getCanonicalPath();
        String target = new File(filePath).getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return target.equals(base) || target.startsWith(prefix);
    }

    /**
     * True only for the preference value "all_show". A missing preference defaults to "all_hide"
     * and yields false.
     */
    public static Boolean isAllBarsShown(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        String value = pref.getString("list_layout_system_bar_key", "all_hide");
        if (value.equals("all_show")) {
            return true;
        }
        return false;
    }

    /**
     * Hours, minutes and seconds are not zero-padded, so a time of 09:05:07 prints as 9:5:7 after
     * the date. The default locale and time zone apply.
     */
    public static String currentTimestamp() {
        Calendar c = Calendar.getInstance();
        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd H:m:s");
        return format.format(c.getTime());
    }

    /**
     * A null input returns the four-letter string "null" rather than null. Only the last extension
     * is removed, e.g. "game.tar.gz" gives "game.tar".
     */
    public static String removeExtension(String s) {

        if (s == null) return "null";

        // A name without a dot or starting with its only dot is returned unchanged.
        int extensionIndex = s.lastIndexOf('.');
        if (extensionIndex == -1) return s;
        if (extensionIndex == 0) return s;

        return s.substring(0, extensionIndex);
    }

    /**
     * Turns the string back into raw bytes with charset, lets UniversalDetector guess their real
     * encoding, and decodes the bytes again with that encoding. With ISO-8859-1 this undoes a
     * one-byte-per-char reading of names that were really in another encoding.
     */
    private static String decodeText(String text, Charset charset) {

        final byte[] raw = text.getBytes(charset);
        final UniversalDetector detector = new UniversalDetector(null);
        detector.handleData(raw, 0, raw.length);
        detector.dataEnd();
        final String encoding = detector.getDetectedCharset();
        if (encoding == null) return text;
        detector.reset();

        return new String(raw, Charset.forName(encoding));
    }

    /**
     * Encodes the string to UTF-8 bytes and decodes them back. The catch branch, which returns an
     * empty string, runs only if the charset name UTF8 is rejected.
     */
    public static String normalizeUtf8(String path) {

        String result;

        try {
            byte[] bytes = path.getBytes("UTF8");
            result = new String(bytes, "UTF8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            result = "";
        }

        return result;
    }

    /**
     * Maps the system bar preference to window flags. "all_show" shows both bars, "status_hide"
     * hides only the status bar, and any other value, including the default "all_hide", hides
     * both. Below Jelly Bean the status bar is hidden with the window's FLAG_FULLSCREEN; later
     * versions use view visibility flags. From KitKat on, the code adds translucent bar flags, and
     * sticky immersive mode when any bar is hidden.
     */
    public static void applySystemUiFlags(Activity activity) {

        final Context appContext = activity.getApplicationContext();
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(appContext);
        final String value = pref.getString("list_layout_system_bar_key", "all_hide");
        final Boolean isStatusbarHidden = !value.equals("all_show");
        final Boolean isNavbarHidden   = !value.equals("all_show") && !value.equals("status_hide");

        final Window win = activity.getWindow();
        final View view  = win.getDecorView();

        // Flags are collected here and written in one call at the end, replacing the decor view's
        // previous visibility flags.
        int sysUiFlags = 0;
        if (isStatusbarHidden) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                win.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            } else {
                sysUiFlags = View.SYSTEM_UI_FLAG_FULLSCREEN |
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            }
            // Being above JELLY_BEAN_MR2 means KitKat or later, the first level with translucent
            // bar flags.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
                win.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                        WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            }
        }
        if (isNavbarHidden) {
            sysUiFlags |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
                win.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION,
                        WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (isStatusbarHidden || isNavbarHidden) {
                sysUiFlags |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            }
        }
        view.setSystemUiVisibility(sysUiFlags);
    }

    /**
     * Deletes depth first, removing children before their folder, since a directory can only be
     * deleted once it is empty. A null or absent path does nothing, and failed deletions are
     * ignored.
     */
    public static void deleteRecursive(File fileOrDirectory) {

        if (fileOrDirectory == null) return;
        if (!fileOrDirectory.exists()) return;

        if (fileOrDirectory.isFile()) {
            fileOrDirectory.delete();
            return;
        }
        if (fileOrDirectory.isDirectory()) {
            // listFiles returns null on an I/O error. The folder delete is still attempted
            // afterwards and then fails if the folder is not empty.
            File[] files = fileOrDirectory.listFiles();
            if (files != null) {
                if (files.length > 0) {
                    for (int i = 0; i < files.length; i++) {
                        deleteRecursive(files[i]);
                    }
                }
            }
            fileOrDirectory.delete();
        }
    }

    /**
     * Scans a 7z archive with Commons Compress and returns true at the first file entry that
     * CoreSettings supports, or that is an ECM image while the PSX core is enabled. Password
     * errors, I/O errors, running out of memory and the listed runtime exceptions are caught,
     * printed and end the scan, leaving the result found so far.
     */
    public static boolean isGameArchive(Context context, File file) {

        boolean ret = false;
        CoreSettings core = new CoreSettings(context);

        try (SevenZFile archive = new SevenZFile(file)) {
            SevenZArchiveEntry archiveEntry = archive.getNextEntry();
            String entryName;
            while (archiveEntry != null) {
                if (!archiveEntry.isDirectory()) {
                    entryName = archiveEntry.getName();
                    // && binds tighter than ||, so this reads: supported file, or (ECM file and
                    // PSX core enabled).
                    if (core.isSupportedFile(entryName, false) ||
                            EmulatorUtils.isEcmFile(entryName) && core.isCoreEnabled("PSX")) {
                        ret = true;
                        break;
                    }
                }
                archiveEntry = archive.getNextEntry();
            }
            archive.close();
        } catch (PasswordRequiredException e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            System.gc();
            e.printStackTrace();
        } catch (IOException e) {
            System.gc();
            e.printStackTrace();
        } catch (NullPointerException e) {
            System.gc();
            e.printStackTrace();
        } catch (ArrayIndexOutOfBoundsException e) {
            System.gc();
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * Asks the same question as isGameArchive, but through the native Un7zip wrapper and by item
     * extension alone. It returns false when the native library is not loaded. It replaces the
     * wrapper's current archive with this file.
     */
    public static boolean is7zGameArchive(Context context, File file) {

        boolean ret = false;
        String path = file.getPath();
        CoreSettings core = new CoreSettings(context);
        String ext;

        if (!Un7zip.libraryLoaded) {
            return false;
        }
        Un7zip.setArchiveFile(path);
        int entryNum = Un7zip.getNumItems();
        for (int i = 0; i < entryNum; i++) {
            ext = Un7zip.getItemExtension(i);
            // An item with a null extension is skipped rather than ending the scan.
            if (null == ext) {
                continue;
            }
            // CoreSettings is given a file name, so the bare extension gets a placeholder base
            // name, e.g. extension "bin" is checked as "dummy.bin".
            if (core.isSupportedFile("dummy." + ext, false)) {
                ret = true;
                break;
            }
        }

        return ret;
    }

    /**
     * Counts the supported file entries in a zip archive and returns true only when there are two
     * or more. A read error stops the count, and the result rests on the entries counted so far. A
     * missing file gives false.
     */
    public static boolean isMultiDiscArchive(Context context, File file) {

        boolean ret = false;

        String path = file.getPath();
        CoreSettings core = new CoreSettings(context);
        FileInputStream fis;
        try {
            fis = new FileInputStream(path);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        }

        ZipArchiveEntry entry;
        int entryNum = 0;

        try {
            ZipArchiveInputStream stream = new ZipArchiveInputStream(fis, "ISO-8859-1", true);
            entry = stream.getNextZipEntry();
            while(entry != null) {
                if (!entry.isDirectory()) {
                    // Each entry name is prefixed with the archive's parent folder, so
                    // CoreSettings is given a path beside the archive rather than the bare name.
                    if (core.isSupportedFile(file.getParent() + "/" + entry.getName(), false)) {
                        entryNum++;
                    }
                }
                entry = stream.getNextZipEntry();
            }
            stream.close();
        } catch (ZipException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        // Closes the file stream on the error paths as well, where stream.close was skipped.
        IOUtils.closeQuietly(fis);

        if (entryNum > 1) {
            ret = true;
        }

        return ret;
    }

    /**
     * Returns the name, as stored in the zip, of the first file entry that CoreSettings supports.
     * It returns null when there is no such entry, the file is missing, or reading fails.
     */
    public static String findGameEntryName(Context context, File file) {

        String ret = null;
        String path = file.getPath();
        ZipArchiveEntry entry;
        CoreSettings core = new CoreSettings(context);

        FileInputStream fis;
        try {
            fis = new FileInputStream(path);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        }

        try {
            ZipArchiveInputStream stream = new ZipArchiveInputStream(fis, "ISO-8859-1", true);
            entry = stream.getNextZipEntry();
            while (entry != null) {
                if (!entry.isDirectory()) {
                    if (core.isSupportedFile(file.getParent() + "/" + entry.getName(), false)) {
                        ret = entry.getName();
                        break;
                    }
                }
                entry = stream.getNextZipEntry();
            }
            stream.close();
        } catch (ZipException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            return null;
        } finally {
            // Runs on every path, including the early returns in the catch blocks.
            IOUtils.closeQuietly(fis);
        }

        return ret;
    }

    /**
     * Returns 0 when the package lookup fails.
     */
    public static int getVersionCode(Context context) {
        int versionCode = 0;
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(
                    context.getPackageName(), 0);
            versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    /**
     * Falls back to an empty string when the package lookup fails.
     */
    public static String getVersionName(Context context) {
        String ret = "";
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(
                    context.getPackageName(), 0);
            ret = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        return ret;
    }

    public static String getFileName(String path) {
        File file = new File(path);
        return file.getName();
    }

    /**
     * Cuts the absolute path at its last slash, after a relative path has been resolved against
     * the working directory. E.g. /sdcard/roms/a.zip gives /sdcard/roms, while /a.zip gives an
     * empty string because its only slash is at index 0.
     */
    public static String getParentPath(String path) {
        File file = new File(path);
        String absolutePath = file.getAbsolutePath();
        String parentPath = "";
        int begin = absolutePath.lastIndexOf("/");
        if (begin > 0 && begin <= file.getAbsolutePath().length() - 1) {
            parentPath = file.getAbsolutePath().substring(0, begin);
        }
        return parentPath;
    }

    /**
     * Returns the text after the last dot, without the dot. A name with no dot, or whose last dot
     * is its first character, comes back whole: "a.zip" gives "zip", "readme" gives "readme" and
     * ".zip" gives ".zip".
     */
    public static String getFileExtension(String path) {

        String extension;
        int lastDotIndex = path.lastIndexOf('.');
        if (lastDotIndex == -1) {
            extension = path;
        } else if (lastDotIndex == 0) {
            extension = path;
        } else {
            extension = path.substring(lastDotIndex + 1, path.length());
        }

        return extension;
    }

    /**
     * The comparison ignores case, so "GAME.ZIP" matches. Since dotless names come back whole from
     * getFileExtension, a file named just "zip" matches too.
     */
    public static boolean isZipFile(String path) {
        String extension = getFileExtension(path);
        return extension.equalsIgnoreCase("zip");
    }

    public static boolean is7zFile(String path) {
        String extension = getFileExtension(path);
        return extension.equalsIgnoreCase("7z");
    }

    public static boolean isEcmFile(String path) {
        String extension = getFileExtension(path);
        return extension.equalsIgnoreCase("ecm");
    }

    public static boolean isRarFile(String path) {
        String extension = getFileExtension(path);
        return extension.equalsIgnoreCase("rar");
    }

    /**
     * Decodes in two passes. The first reads only the image bounds. The second decodes with a
     * power-of-two sample size chosen for a 224x144 target, in 16-bit RGB_565 to save memory.
     * Returns null when the file can't be opened or read, or when BitmapFactory can't decode it.
     */
    public static Bitmap loadSampledBitmap(String filePath) {

        Bitmap bitmap = null;
        BitmapFactory.Options options = null;

        try {
            FileInputStream streamForSize1 = new FileInputStream(filePath);

            options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(streamForSize1, null, options);

            streamForSize1.close();

            options.inSampleSize = calculateInSampleSize(options, 224, 144);
            options.inJustDecodeBounds = false;
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            // A fresh stream is needed because the bounds pass consumed the first one.
            FileInputStream imageStream = new FileInputStream(filePath);
            bitmap = BitmapFactory.decodeStream(imageStream, null, options);
            imageStream.close();

        } catch (IOException e) {
            e.printStackTrace();
        }

        return bitmap;
    }

    /**
     * Takes the top edge of the window's visible display frame, the area below the status bar, as
     * the bar's height.
     */
    public static int getStatusBarHeight(Activity activity) {
        Rect rect = new Rect();
        Window win = activity.getWindow();
        View view = win.getDecorView();
        view.getWindowVisibleDisplayFrame(rect);
        return rect.top;
    }

    /**
     * Delegates to the native decoder in UnEcm, whose static initializer loads either the NEON or
     * the plain build on first use.
     */
    public static int decodeEcm(String inPathName, String outPathName) {
        return UnEcm.dec(inPathName, outPathName);
    }

    /**
     * Uses reflection to call StorageManager's hidden getVolumeList, then each volume's getPath
     * and isRemovable, and keeps only removable volumes. Any reflection failure is printed and
     * ends the scan, returning the paths collected so far, possibly none.
     */
    public static String[] getRemovableStoragePaths(Context context) {
        List<String> storagePathList = new ArrayList<>();
        try {
            StorageManager sm = (StorageManager)context.getSystemService(Activity.STORAGE_SERVICE);
            Method getVolumeList = sm.getClass().getDeclaredMethod("getVolumeList");
            Object[] volumes = (Object[])getVolumeList.invoke(sm);
            for (Object volume : volumes) {
                Method getPath      = volume.getClass().getDeclaredMethod("getPath");
                Method isRemovable  = volume.getClass().getDeclaredMethod("isRemovable");

                String path = (String)getPath.invoke(volume);
                if ((Boolean)isRemovable.invoke(volume)) {
                    storagePathList.add(path);
                }
            }
        } catch (ClassCastException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return storagePathList.toArray(new String[storagePathList.size()]);
    }

    /**
     * The threshold is 8 MiB (8 * 1024 * 1024 = 8,388,608 bytes). A file counts as large only when
     * it exists and is strictly longer than that.
     */
    public static boolean isLargeFile(File file) {

        final int LARGE_FILE_THRESHOLD = 8 * 1024 * 1024;
        long fileLength = file.length();

        return file.exists() && fileLength > LARGE_FILE_THRESHOLD;
    }

    /**
     * Copies with a single FileChannel.transferTo call from offset 0 over the source's size. The
     * destination is created or truncated. Errors are printed, not thrown, and both channels are
     * closed in finally.
     */
    public static void copyFile(String from, String to) {

        File srcFile = new File(from);
        File destFile = new File(to);

        FileChannel src = null;
        FileChannel dest = null;
        try {
            src = new FileInputStream(srcFile).getChannel();
            dest = new FileOutputStream(destFile).getChannel();
            src.transferTo(0, src.size(), dest);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (src != null) {
                try { src.close(); } catch (IOException e) { e.printStackTrace(); }
            }
            if (dest != null) {
                try { dest.close(); } catch (IOException e) { e.printStackTrace(); }
            }
        }
    }
}
