/*
 * Static helpers for an Android app: unpacking zip and 7z archives into a folder, checking
 * archives for entries that ConsoleSettings accepts, splitting file names and paths, copying and
 * deleting files, laying out the system bars from a shared preference, querying the display and
 * storage, and decoding small thumbnails. Methods hold no state of their own beyond the log tag.
 * The system bar helpers all read the preference "list_layout_system_bar_key", which defaults to
 * "all_hide". The Un7zip helpers call setArchiveFile before the index-based item calls that follow
 * it.
 */
package com.cyderel.retrobox.utility;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Build;
import android.os.storage.StorageManager;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.WindowManager;

import com.google.firebase.crash.FirebaseCrash;
import com.cyderel.retrobox.config.ConsoleSettings;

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

import org.mozilla.universalchardet.UniversalDetector;
import org.apache.commons.compress.PasswordRequiredException;
import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;
import org.apache.commons.compress.utils.IOUtils;

public class Utility {
    /**
     * Picks a power-of-two shrink factor from the bounds that decodeSampledBitmap's first pass
     * left in options. It doubles while half the image, divided by the factor, still meets both
     * requested sizes. For a 1920x1080 image and 224x144, the halves are 960x540: factor 1 passes,
     * 2 gives 480x270 and passes, 4 gives 240x135 and fails on height, so the result is 4 and the
     * bitmap decodes at 480x270. An image already within the request keeps 1.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int height = options.outHeight;
        int width = options.outWidth;

        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            int halfHeight = height/2;
            int halfWidth = width/2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight/inSampleSize) >= reqHeight && (halfWidth/inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    /**
     * Returns 0 on success and 1 on failure, and also returns 1 when the native Un7zip library is
     * not loaded.
     */
    public static int extract7z(String file, String outFolder) {
        int ret = 1;

        if (Un7zip.libraryLoaded == true) {
            Un7zip.setArchiveFile(file);
            int n = Un7zip.getNumItems();
            Log.d(TAG, "un7zip items num = " + n);
            for (int i = 0; i < n; i++) {
                String name = Un7zip.getItemName(i);
                // A null name stops the whole extraction with failure, even if earlier items were
                // already written.
                if (name==null) {
                    Log.d(TAG, "filename is null");
                    return ret;
                }
                Log.d(TAG, "[" + i + "] = " + outFolder + "/" +name);
                // Names that resolve outside outFolder, for example through "../", are skipped
                // without failing the extraction.
                if (isInsideFolder(outFolder, outFolder + "/" + name) == false) {
                    Log.d(TAG, "skipping item outside output folder: " + name);
                    continue;
                }
                if (Un7zip.extractItem(i, outFolder + "/" + name) == false){
                    return ret;
                }
            }
            ret = 0;
        }

        return ret;
    }

    /**
     * Returns 0 on success and 1 if the archive cannot be opened or reading fails part way. When
     * output is not null, each file path written is appended to it.
     */
    public static int extractZip(String zipFile, String outFolder, ArrayList<String> output) {
        int ret = 1;
        File outFile = new File(outFolder);

        // Anything already at outFolder is removed first, so the folder ends up holding only this
        // archive's contents.
        if (outFile.exists()) {
            deleteRecursively(outFile);
        }

        outFile.mkdirs();

        FileInputStream inputStream = null;
        try {
            inputStream = new FileInputStream(zipFile);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return ret;
        }

        // Names are read as ISO-8859-1, with Unicode extra fields enabled, so a name stored in
        // such a field wins over the raw bytes. Reading through bis yields only the current
        // entry's bytes, because the zip stream ends each entry at -1.
        ZipArchiveInputStream zipStream = new ZipArchiveInputStream(inputStream, "ISO-8859-1", true);
        BufferedInputStream bis = new BufferedInputStream(zipStream);

        try {
            ZipArchiveEntry entry = zipStream.getNextZipEntry();

            while (entry != null) {
                if (entry.isDirectory() == false) {
                    String entryFilePath = outFolder + "/" + entry.getName();

                    // ISO-8859-1 maps each byte to exactly one char, so turning the name back into
                    // bytes with it recovers the stored bytes for charset detection. The detection
                    // runs over the whole joined path, not just the entry name.
                    Charset srcCharset = Charset.forName("ISO-8859-1");
                    entryFilePath = decodeWithDetectedCharset(entryFilePath, srcCharset);

                    // Entries that would land outside outFolder are skipped; their data is left
                    // unread and passed over by the next getNextZipEntry call.
                    if (isInsideFolder(outFolder, entryFilePath)) {
                        new File(entryFilePath).getParentFile().mkdirs();
                        FileOutputStream fos = new FileOutputStream(entryFilePath);
                        BufferedOutputStream bos = new BufferedOutputStream(fos);

                        int b;

                        while ((b = bis.read()) != -1) {
                            bos.write(b);
                        }

                        IOUtils.closeQuietly(bos);

                        if (output != null) {
                            output.add(entryFilePath);
                        }
                    }
                } else {
                    String entryDirPath = outFolder + "/" + entry.getName();
                    if (isInsideFolder(outFolder, entryDirPath)) {
                        File outDir = new File(entryDirPath);
                        outDir.mkdirs();
                    }
                }

                entry = zipStream.getNextZipEntry();
            }
            zipStream.close();
        } catch (IOException e) {
            e.printStackTrace();
            return ret;
        }

        IOUtils.closeQuietly(bis);

        ret = 0;
        return ret;
    }

    /**
     * Log tag used by the extraction methods.
     */
    final private static String TAG = "Utility";

    /**
     * Compares canonical paths, which resolves "." and ".." and symbolic links. The trailing
     * separator keeps "/out" from accepting "/out2/a". For example, "/out/../etc/x" becomes
     * "/etc/x" and is rejected. The folder itself counts as inside, and any IOException counts as
     * outside.
     */
    private static boolean isInsideFolder(String folder, String path) {
        try {
            String base = new File(folder).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.equals(base) || target.startsWith(prefix);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static String getCurrentDateTime() {
        Calendar c = Calendar.getInstance();

        // Hours, minutes and seconds are not zero-padded, so 9 hours 5 minutes 3 seconds prints as
        // 9:5:3.
        SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd H:m:s");
        String formattedDate = df.format(c.getTime());

        return formattedDate;
    }

    /**
     * Cuts at the last dot: "game.tar.gz" gives "game.tar". A name with no dot, or whose only dot
     * is the first char like ".cfg", is returned unchanged.
     */
    public static String removeExtension(String fileName) {
        int extPosition = fileName.lastIndexOf('.');
        if (extPosition != -1 && extPosition != 0) {
            fileName = fileName.substring(0, extPosition);
        }
        return fileName;
    }

    /**
     * Returns the input unchanged when the detector cannot name a charset. Otherwise it re-decodes
     * the raw bytes with the detected charset.
     */
    private static String decodeWithDetectedCharset(String str, Charset srcCharset) {
        String ret = str;

        final byte[] bytes = str.getBytes(srcCharset);

        final UniversalDetector detector = new UniversalDetector(null);
        detector.handleData(bytes, 0, bytes.length);
        detector.dataEnd();

        final String detectedCharset = detector.getDetectedCharset();
        if (detectedCharset != null) {
            detector.reset();
            final Charset cs = Charset.forName(detectedCharset);
            ret = new String(bytes, cs);
        }

        return ret;
    }

    /**
     * Maps the preference to bar flags. "all_show" hides nothing, "status_hide" hides only the
     * status bar, and any other value hides both. Calling setSystemUiVisibility with the combined
     * value replaces any flags set before. A flag value of 0 therefore clears them, but window
     * flags added earlier are not removed.
     */
    public static void applySystemUiFlags(Activity activity) {
        int flag = 0;

        String layoutSystemBar = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext())
                .getString("list_layout_system_bar_key", "all_hide");

        Boolean allHideBar = (layoutSystemBar.equals("all_show") == false);
        Boolean hideStatusBar  = (layoutSystemBar.equals("all_show") == false && layoutSystemBar.equals("status_hide") == false);

        Window window = activity.getWindow();
        View decorView = window.getDecorView();

        if (allHideBar) {
            // API levels below 16 lack the View fullscreen flags, so the window flag is used there
            // instead.
            if (Build.VERSION.SDK_INT < 16) {
                window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            } else {
                flag |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
                flag |= View.SYSTEM_UI_FLAG_FULLSCREEN;
            }
            if (Build.VERSION.SDK_INT > 18) {
                window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            }
        }

        // Despite its name, this case adds the navigation-hiding flags. It is true only when the
        // value is neither "all_show" nor "status_hide".
        if (hideStatusBar) {
            int navigationBarHideFlag = 0;
            navigationBarHideFlag |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
            navigationBarHideFlag |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            flag |= navigationBarHideFlag;
            if (Build.VERSION.SDK_INT > 18) {
                window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION, WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            }
        }

        // Sticky immersive mode needs API 19. It lets a swipe reveal the hidden bars for a moment,
        // after which they hide again.
        if (Build.VERSION.SDK_INT >= 19 && (allHideBar || hideStatusBar)) {
            flag |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        }

        decorView.setSystemUiVisibility(flag);
    }

    /**
     * Deletes depth first, because File.delete fails on a directory that still has children.
     * Failures are not reported. If listFiles returns null, the directory delete simply does
     * nothing.
     */
    public static void deleteRecursively(File fileOrDirectory) {
        if (fileOrDirectory == null || fileOrDirectory.exists() == false) {
            return;
        }

        if (fileOrDirectory.isFile()) {
            fileOrDirectory.delete();
        }
        else if (fileOrDirectory.isDirectory()) {
            File[] children = fileOrDirectory.listFiles();
            if (children != null && children.length > 0) {
                for (int i = 0; i < children.length; i++) {
                    deleteRecursively(children[i]);
                }
            }
            fileOrDirectory.delete();
        }
    }

    /**
     * Returns true on API levels below 19. From 19 on, it is true only when the preference is
     * "all_show" or "status_hide".
     */
    public static boolean isSystemBarsHidden(Context context) {
        boolean systemBarsHiden = true;

        if (Build.VERSION.SDK_INT >= 19) {
            String layoutSystemBar = PreferenceManager.getDefaultSharedPreferences(context)
                    .getString("list_layout_system_bar_key", "all_hide");

            systemBarsHiden = (layoutSystemBar.equals("all_show")
                    || layoutSystemBar.equals("status_hide"));
        }

        return systemBarsHiden;
    }

    /**
     * Opens the file in 7z format and stops at the first non-directory entry that ConsoleSettings
     * accepts. When the console is "PSX", an .ecm entry also counts. Every caught error, including
     * a password prompt or running out of memory, yields false. IOException, NullPointerException
     * and ArrayIndexOutOfBoundsException are also sent to FirebaseCrash.
     */
    public static boolean isSupportedArchive(Context context, File zipFile) {
        boolean ret = false;

        ConsoleSettings consoleSettings = new ConsoleSettings(context);

        try {
            SevenZFile zipArchive = new SevenZFile(zipFile);

            SevenZArchiveEntry entry = zipArchive.getNextEntry();
            while (entry != null) {
                if (entry.isDirectory() == false) {
                    String entryName = entry.getName();
                    if (consoleSettings.isSupportedFile(entryName, false)
                            || (isEcmFile(entryName) && consoleSettings.isConsole("PSX"))) {
                        ret = true;
                        break;
                    }
                }

                entry = zipArchive.getNextEntry();
            }
            zipArchive.close();
        } catch (PasswordRequiredException ex) {
            ex.printStackTrace();
        } catch (OutOfMemoryError er) {
            System.gc();
            er.printStackTrace();
        } catch (IOException | NullPointerException | ArrayIndexOutOfBoundsException er) {
            System.gc();
            FirebaseCrash.report(er);
            er.printStackTrace();
        }

        return ret;
    }

    /**
     * Returns the top edge of the window's visible display frame, which is the space taken by
     * system decoration above the content. This is 0 while nothing occupies that space.
     */
    public static int getStatusBarHeight(Activity activity) {
        Rect rect = new Rect();
        Window win = activity.getWindow();
        win.getDecorView().getWindowVisibleDisplayFrame(rect);
        int statusBarHeight = rect.top;
        return statusBarHeight;
    }

    /**
     * Passes the result code of UnEcm.dec through unchanged.
     */
    public static int decodeEcm(String srcFilePath, String dstFilePath) {
        return UnEcm.dec(srcFilePath, dstFilePath);
    }

    /**
     * Returns true when the device is judged to have no on-screen navigation bar. When the
     * framework resource config_showNavigationBar exists, that judgement is its negation.
     * Otherwise a permanent menu key counts as having no bar.
     */
    public static Boolean hasNavigationBar(Context context) {
        Boolean ret;

        Resources resources = context.getResources();

        int id = resources.getIdentifier("config_showNavigationBar", "bool", "android");

        if (id != 0) {
            boolean hasNav = resources.getBoolean(id);

            // check override flag
            String sNavBarOverride = "";
            // Reads the hidden SystemProperties class by reflection. Any failure leaves the
            // override empty, so the resource value stands. "1" in qemu.hw.mainkeys forces no bar,
            // "0" forces a bar, and any other value changes nothing.
            if (android.os.Build.VERSION.SDK_INT >= 16) {
                try {
                    Class c = Class.forName("android.os.SystemProperties");
                    Method m = c.getDeclaredMethod("get", String.class);
                    m.setAccessible(true);
                    sNavBarOverride = (String) m.invoke(null, new Object[]{"qemu.hw.mainkeys"});
                } catch (Throwable ignored) {
                }
            }

            if ("1".equals(sNavBarOverride)) {
                hasNav = false;
            } else if ("0".equals(sNavBarOverride)) {
                hasNav = true;
            }

            ret = !hasNav;
        } else {
            ret = ViewConfiguration.get(context).hasPermanentMenuKey();
        }

        return ret;
    }

    /**
     * Streams the zip and returns the name of the first non-directory entry that ConsoleSettings
     * accepts. It returns null when none is found, when the file is missing, or when reading
     * fails. The name is tested as a path under the archive's parent folder, but nothing is
     * written there.
     */
    public static String findFirstSupportedEntryName(Context context, File file) {
        String ret = null;

        String zipFileName = file.getPath();

        ConsoleSettings consoleSettings = new ConsoleSettings(context);

        FileInputStream inputStream = null;
        try {
            inputStream = new FileInputStream(zipFileName);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return ret;
        }

        try {
            ZipArchiveInputStream zipStream = new ZipArchiveInputStream(inputStream, "ISO-8859-1", true);
            ZipArchiveEntry entry = zipStream.getNextZipEntry();

            while (entry != null) {
                if (entry.isDirectory()) {
                    entry = zipStream.getNextZipEntry();
                    continue;
                }

                String entryFileName = entry.getName();
                String entryFilePath = file.getParent() + "/" + entryFileName;
                if (consoleSettings.isSupportedFile(entryFilePath, false)) {
                    ret = entry.getName();
                    break;
                }

                entry = zipStream.getNextZipEntry();
            }
            zipStream.close();
        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
            ret = null;
        }

        return ret;
    }

    /**
     * The limit is 8 × 1024 × 1024 = 8,388,608 bytes, and a size exactly at the limit is not
     * large. For a missing file, File.length returns 0 and exists fails, so the result is false.
     */
    public static boolean isLargeFile(File file) {
        // larger than 8 MiB
        long length = file.length();

        return file.exists() && length > 8 * 1024 * 1024;
    }

    /**
     * Returns the text after the last dot, so "a.tar.gz" gives "gz". With no dot, or only a
     * leading dot, the whole name comes back. A bare "zip" therefore matches isZipFile.
     */
    public static String getExtension(String fileName) {
        String extension = fileName;
        int extPosition = fileName.lastIndexOf('.');

        if (extPosition != -1 && extPosition != 0) {
            extension = fileName.substring(extPosition + 1, fileName.length());
        }

        return extension;
    }

    public static Boolean isAllSystemBarsShown(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString("list_layout_system_bar_key", "all_hide")
                .equals("all_show");
    }

    /**
     * Cuts the absolute path at its last "/", so "/sdcard/roms/game.zip" gives "/sdcard/roms". A
     * file directly under the root, like "/game.zip", gives "" because the slash is at index 0.
     */
    public static String getParentPath(String filePath) {
        File file = new File(filePath);

        int pos = file.getAbsolutePath().lastIndexOf("/");
        if (pos <= 0 || pos > file.getAbsolutePath().length() - 1) {
            return "";
        }

        return file.getAbsolutePath().substring(0, pos);
    }

    /**
     * Truncates or creates dstFile and copies with a single transferTo call. Errors are only
     * printed, so callers get no sign of failure. Each channel is closed separately, so a failure
     * closing one does not skip the other.
     */
    public static void copyFile(String srcFile, String dstFile) {
        File src = new File(srcFile);
        File dst = new File(dstFile);
        FileChannel inChannel = null;
        FileChannel outChannel = null;

        try {
            inChannel = new FileInputStream(src).getChannel();
            outChannel = new FileOutputStream(dst).getChannel();
            inChannel.transferTo(0, inChannel.size(), outChannel);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (inChannel != null) {
                try {
                    inChannel.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (outChannel != null) {
                try {
                    outChannel.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * The native library reports only item extensions, so each one is wrapped as "dummy." plus the
     * extension to form a name ConsoleSettings can test. The result is false when the library is
     * not loaded.
     */
    public static boolean hasSupportedSevenZipItem(Context context, File file) {
        boolean ret = false;
        String archive = file.getPath();
        ConsoleSettings consoleSettings = new ConsoleSettings(context);

        if (Un7zip.libraryLoaded == true) {
            Un7zip.setArchiveFile(archive);
            int n = Un7zip.getNumItems();
            for (int i = 0; i < n; i++) {
                String ext = Un7zip.getItemExtension(i);
                if (ext != null && consoleSettings.isSupportedFile("dummy." + ext, false)) {
                    ret = true;
                    break;
                }
            }
        }

        return ret;
    }

    /**
     * Returns the framework's navigation bar height in pixels, or 0 when the resource is absent.
     * It does not check whether the bar is actually shown.
     */
    public static int getNavigationBarHeight(Context context) {
        int result = 0;
        int resourceId = context.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    public static String getFileName(String path) {
        File file = new File(path);
        return file.getName();
    }

    /**
     * Counts every supported non-directory entry and returns true only for two or more, so one
     * supported entry gives false. If reading fails part way, the decision uses the entries
     * counted so far.
     */
    public static boolean hasMultipleSupportedEntries(Context context, File file) {
        String zipFileName = file.getPath();

        ConsoleSettings consoleSettings = new ConsoleSettings(context);

        FileInputStream inputStream = null;
        try {
            inputStream = new FileInputStream(zipFileName);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        }

        int count = 0;

        try {
            ZipArchiveInputStream zipStream = new ZipArchiveInputStream(inputStream, "ISO-8859-1", true);
            ZipArchiveEntry entry = zipStream.getNextZipEntry();

            while (entry != null) {
                if (entry.isDirectory()) {
                    entry = zipStream.getNextZipEntry();
                    continue;
                }

                String entryFileName = entry.getName();
                String entryFilePath = file.getParent() + "/" + entryFileName;
                if (consoleSettings.isSupportedFile(entryFilePath, false)) {
                    count++;
                }

                entry = zipStream.getNextZipEntry();
            }
            zipStream.close();
        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
        }

        return count > 1;
    }

    /**
     * The first step is true when the screen is square or the smallest width is at least 600dp.
     * The second step adds true whenever width is less than height. A 1080x1920 phone at 360dp
     * gives true, the same phone at 1920x1080 gives false, and a 2560x1600 tablet at 800dp gives
     * true.
     */
    public static boolean isPortrait(Context context) {
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        DisplayMetrics metrics = resources.getDisplayMetrics();

        boolean isPortrait;
        isPortrait = !((metrics.widthPixels != metrics.heightPixels) && (configuration.smallestScreenWidthDp < 600));
        isPortrait = isPortrait || metrics.widthPixels < metrics.heightPixels;

        return isPortrait;
    }

    public static boolean isZipFile(String file) {
        return Utility.getExtension(file).equalsIgnoreCase("zip");
    }

    public static boolean is7zFile(String file) {
        return Utility.getExtension(file).equalsIgnoreCase("7z");
    }

    /**
     * Lists volumes through the hidden StorageManager.getVolumeList and the getPath and
     * isRemovable methods, all called by reflection. A reflection failure keeps only the paths
     * gathered before it, so the array may be empty but is never null.
     */
    public static String[] getRemovableStoragePaths(Context context) {
        List<String> roots = new ArrayList<String>();

        try {
            StorageManager sm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
            Object[] volumes = (Object[]) sm.getClass().getDeclaredMethod("getVolumeList").invoke(sm, new Object[0]);

            for (Object volume : volumes) {
                Method getPath = volume.getClass().getDeclaredMethod("getPath");
                Method isRemovable = volume.getClass().getDeclaredMethod("isRemovable");
                String path = (String) getPath.invoke(volume, new Object[0]);
                boolean removable = (Boolean) isRemovable.invoke(volume, new Object[0]);
                if (removable) {
                    roots.add(path);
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

        return roots.toArray(new String[roots.size()]);
    }

    /**
     * Returns "" when the package lookup throws.
     */
    public static String getVersionName(Context context) {
        String versionName = "";

        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException | RuntimeException e) {
            e.printStackTrace();
        }

        return versionName;
    }

    public static boolean isEcmFile(String file) {
        return Utility.getExtension(file).equalsIgnoreCase("ecm");
    }

    public static boolean isRarFile(String file) {
        return Utility.getExtension(file).equalsIgnoreCase("rar");
    }

    /**
     * Round-trips the text through UTF-8 bytes. Java's encoder replaces unpaired surrogates with
     * '?', so the result contains only encodable text.
     */
    public static String normalizeUtf8(String target) {
        String ret = "";

        try {
            ret = new String(target.getBytes("UTF8"), "UTF8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * Decodes in two passes: the first reads only the dimensions, and the second decodes at the
     * computed sample size. RGB_565 uses 2 bytes per pixel and has no alpha. The result is null on
     * an IOException or when the data cannot be decoded.
     */
    public static Bitmap decodeSampledBitmap(String file) {
        Bitmap bitmap = null;

        try {
            FileInputStream fis = new FileInputStream(file);
            BitmapFactory.Options options = new BitmapFactory.Options();

            // First decode with inJustDecodeBounds=true  to check dimensions
            options.inJustDecodeBounds = true;

            // With inJustDecodeBounds set, no pixels are allocated; only outWidth and outHeight
            // are filled in. The stream is consumed, which is why a new one is opened for the
            // second pass.
            BitmapFactory.decodeStream(fis, null, options);

            fis.close();

            // Calculate inSampleSize
            final int reqWidth = 224;
            final int reqHeight = 144;
            options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

            // Decode bitmap with inSampleSize set
            options.inJustDecodeBounds = false;
            options.inPreferredConfig = Bitmap.Config.RGB_565;

            fis = new FileInputStream(file);
            bitmap = BitmapFactory.decodeStream(fis, null, options);

            fis.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return bitmap;
    }
}
