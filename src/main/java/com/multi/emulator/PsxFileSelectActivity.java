/*
 * Lets the user pick the BIOS or firmware file for the platform that CoreSettings reports, either
 * through a file chooser or through a background recursive search of chosen storage roots. The
 * choice is stored through StoragePathManager under biosKey, which comes from the launching
 * intent's data string. onCreate sets biosKey and the expected extension once. Candidate files
 * then pass a name filter in isBiosFileName and a size check in isValidBiosFile; in the default
 * PSX branch that check also reads a header signature. The volatile searching flag is set by the
 * search thread and cleared on the main thread through handler. While it is set, the search, clear
 * and choose buttons and back navigation are refused. Dialogs and the native ad loader are kept in
 * fields so onDestroy can dismiss or destroy them.
 */
package com.multi.emulator;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.multi.emulator.ads.AdState;
import com.multi.emulator.ads.NativeAdManager;
import com.multi.emulator.checks.CoreSettings;
import com.multi.emulator.extract.FileChooserDialog;
import com.multi.emulator.utility.EmulatorUtils;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import me.drakeet.support.toast.ToastCompat;

/**
 * Activity for selecting the BIOS or firmware file of the current platform.
 */

public class PsxFileSelectActivity extends AppCompatActivity implements View.OnClickListener
{
    private final String tag = PsxFileSelectActivity.class.getSimpleName(); // 태그
    /**
     * Created in onCreate and here only read for the ad status in loadNativeAd; the methods that
     * read or write the stored path create their own StoragePathManager instances.
     */
    private StoragePathManager biosPrefs;
    /**
     * Key under which the chosen path is stored: the intent's data string, or "BIOS" when there is
     * none. On NDS its value also picks the extension, title, expected size and readme text.
     */
    private String biosKey;
    private EditText biosPathInput;
    /**
     * Comma-separated case variants handed to FileChooserDialog, while extension holds the single
     * lowercase form that isBiosFileName compares ignoring case.
     */
    private String acceptedExtensions;
    private Handler handler;
    private String extension;
    /**
     * Replaced with a new list by each searchFiles call and filled by the search thread; the main
     * thread reads it only in the runnable that thread posts when it is done.
     */
    private List<File> foundFiles;
    /**
     * Mirrors the two checkboxes of the search dialog: index 0 is removable storage, index 1 is
     * the primary external storage directory.
     */
    private boolean[] storageChecked;
    /**
     * Volatile because the worker thread writes it while the main thread reads it through
     * isSearching.
     */
    private volatile boolean searching;
    /**
     * Holds whichever of the readme dialog or the search-directory dialog was created last, so
     * onDestroy can dismiss only that one.
     */
    private AlertDialog readmeDialog;
    private Dialog chooserDialog;
    private MaterialDialog resultDialog;
    private SmoothProgressBar progressBar;
    /**
     * Bundle key under which searching is saved and restored across activity recreation.
     */
    private final String progressStateKey = "IN_PROGRESS";
    private CoreSettings settings;
    private NativeAdManager nativeAdLoader;
    /**
     * Lets onWindowFocusChanged load the ad only once; onConfigurationChanged clears it and
     * reloads directly.
     */
    private boolean adInitialized;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Init.
        setContentView(R.layout.activity_psx_file_select);

        Intent intent = getIntent();
        // The data string picks which file is being set, e.g. "NDS_FW" targets the firmware; a
        // null string falls back to "BIOS".
        biosKey = intent.getDataString();
        if (biosKey == null)
        {
            biosKey = "BIOS";
        }

        // Created on the main thread, so runnables posted from the search thread or dialog
        // callbacks run where views may be touched.
        handler = new Handler();

        setupToolbar();
        biosPrefs = new StoragePathManager(this);
        settings = new CoreSettings(this);
        progressBar = (SmoothProgressBar) findViewById(R.id.progress_bar);
        searching = false;

        // Any platform string not listed takes the default branch and gets the PSX "bin" settings.
        String platform = settings.getPlatform();
        switch (platform)
        {
            case "PSX":
            default:
                acceptedExtensions = "bin,Bin,BIN,bIn,biN";
                extension = "bin";
                break;

            case "NES":
                acceptedExtensions = "rom,Rom,ROM,rOm,roM";
                extension = "rom";
                break;

            case "GBA":
                // GBA's bios file extension is "bin"
                acceptedExtensions = "bin,Bin,BIN,bIn,biN";
                extension = "bin";
                break;

            case "PCE":
                acceptedExtensions = "pce,Pce,PCE,pCe,pcE";
                extension = "pce";
                break;

            case "NDS":
                // Only "NDS_FW" uses "bin"; "NDS_BIOS_ARM7", "NDS_BIOS_ARM9" and any other key use
                // "rom".
                if (biosKey.equals("NDS_FW"))
                {
                    // NDS's firmware file extension is "bin"
                    acceptedExtensions = "bin,Bin,BIN,bIn,biN";
                    extension = "bin";
                }
                else
                {
                    // NDS's bios file extension is "rom"
                    acceptedExtensions = "rom,Rom,ROM,rOm,roM";
                    extension = "rom";
                }
                break;
        }

        // "none" is the sentinel stored when nothing is selected, as clearSelection writes it; the
        // field then keeps its layout text.
        String biosPath = new StoragePathManager(this).getBiosFile(biosKey);
        biosPathInput = (EditText) findViewById(R.id.tv_bios_file);
        if ((false == biosPath.equals("none")))
        {
            biosPathInput.setText(biosPath);
        }

        // Ad loading waits until the window first gains focus.
        adInitialized = false;

        bindButtons();
    }

    /**
     * Wires this activity as the click listener for each of the four buttons the layout has,
     * skipping any that are absent; onClick then dispatches by view id.
     */
    private void bindButtons()
    {
        Button autoSearchButton = (Button) findViewById(R.id.button_auto_search);
        if (autoSearchButton != null)
        {
            autoSearchButton.setOnClickListener(this);
        }

        Button userSelectButton = (Button) findViewById(R.id.button_user_select);
        if (userSelectButton != null)
        {
            userSelectButton.setOnClickListener(this);
        }

        Button clearButton = (Button) findViewById(R.id.button_user_clear);
        if (clearButton != null)
        {
            clearButton.setOnClickListener(this);
        }

        Button readmeButton = (Button) findViewById(R.id.button_user_readme);
        if (readmeButton != null)
        {
            readmeButton.setOnClickListener(this);
        }
    }

    /**
     * Sets the action bar title from biosKey, with the generic title for every key except the
     * three NDS keys. searchFiles calls it again when a search ends, to replace the "searching"
     * title it set.
     */
    private void setupToolbar()
    {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        android.support.v7.app.ActionBar ab = getSupportActionBar();
        if (ab != null)
        {
            int resId;

            switch (biosKey)
            {
                default:
                    resId = R.string.settings_core_bios_select_file;
                    break;

                case "NDS_BIOS_ARM7":
                    resId = R.string.settings_core_bios_nds_arm7_select_file;
                    break;

                case "NDS_BIOS_ARM9":
                    resId = R.string.settings_core_bios_nds_arm9_select_file;
                    break;

                case "NDS_FW":
                    resId = R.string.settings_core_firmware_select_file;
                    break;
            }

            ab.setTitle(resId);
            ab.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Dispatches to the per-platform content check, using the PSX check for unknown platforms to
     * match onCreate's default. Both the chooser callback and the search thread call it, so it may
     * run on either thread.
     */
    private boolean isValidBiosFile(String path)
    {
        boolean result;

        String platform = settings.getPlatform();
        switch (platform)
        {
            case "PSX":
            default:
                result = isValidPsxBios(path);
                break;

            case "NES":
                result = isValidNesBios(path);
                break;

            case "PCE":
                result = isValidPceBios(path);
                break;

            case "GBA":
                result = isValidGbaBios(path);
                break;

            case "NDS":
                result = isValidNdsBios(path);
                break;
        }

        return result;
    }

    /**
     * Accepts only an existing file of exactly 8 * 1024 = 8192 bytes.
     */
    private boolean isValidNesBios(String path)
    {
        File file = new File(path);
        long length = file.length();

        boolean result = false;
        boolean exist = file.exists();
        boolean valid = length == (8 * 1024); // 8k
        if (exist && valid)
        {
            result = true;
        }
        else
        {
            result = false;
        }

        return result;
    }

    private boolean isValidPceBios(String path)
    {
        File file = new File(path);
        long length = file.length();

        boolean result = false;
        boolean exist = file.exists();
        // Accepts 262144 bytes, or 262144 + 512 = 262656 bytes for an image that carries a
        // 512-byte header.
        boolean valid = length == (256 * 1024) || length == (256 * 1024) + 512; // 256k (+512 for header)
        if (exist && valid)
        {
            result = true;
        }
        else
        {
            result = false;
        }

        return result;
    }

    /**
     * Accepts only an existing file of exactly 16384 bytes.
     */
    private boolean isValidGbaBios(String path)
    {
        File file = new File(path);
        long length = file.length();

        boolean result = false;
        boolean exist = file.exists();
        boolean valid = length == 16384; // 16k
        if (exist && valid)
        {
            result = true;
        }
        else
        {
            result = false;
        }

        return result;
    }

    /**
     * The expected size depends on biosKey: 16384 bytes for "NDS_BIOS_ARM7", 4096 for
     * "NDS_BIOS_ARM9" and 262144 for "NDS_FW". Any other key, including the default "BIOS", is
     * always rejected.
     */
    private boolean isValidNdsBios(String path)
    {
        File file = new File(path);
        long length = file.length();

        boolean result;
        boolean exist;
        boolean valid;

        switch (biosKey)
        {
            default:
                result = false;
                break;

            case "NDS_BIOS_ARM7":
                // ARM7 BIOS
                exist = file.exists();
                valid = length == 16384; // 16k
                result = exist && valid;
                break;

            case "NDS_BIOS_ARM9":
                // ARM9 BIOS
                exist = file.exists();
                valid = length == 4096; // 4k
                result = exist && valid;
                break;

            case "NDS_FW":
                // FW
                exist = file.exists();
                valid = length == 262144; // 256k
                result = exist && valid;
                break;
        }

        return result;
    }

    /**
     * Requires exactly 512 * 1024 = 524288 bytes. Then reads the first 512 bytes and requires the
     * four ASCII characters at offsets 264 to 267 to match the ones compared below.
     */
    private boolean isValidPsxBios(String path)
    {
        File file = new File(path);
        long length = file.length();

        boolean result = false;
        boolean exist = file.exists();
        boolean valid = length == (512 * 1024); // 512k
        if (exist && valid)
        {
            result = true;
        }
        else
        {
            result = false;
        }

        if (true == result)
        {
            // The buffer starts zero-filled, so if opening the file throws, the exception is only
            // printed and the zero bytes fail the signature test, giving false.
            byte header[] = new byte[512];

            try
            {
                FileInputStream fis = new FileInputStream(path);
                BufferedInputStream bis = new BufferedInputStream(fis);

                bis.read(header);

                bis.close();
                fis.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }

            // Reached only for files of the right size; a file of the right size whose signature
            // bytes differ is still rejected.
            if (header[264] == 'S' && header[265] == 'o' && header[266] == 'n' && header[267] == 'y')
            {
                result = true;
            }
            else
            {
                result = false;
            }
        }

        return result;
    }

    /**
     * Builds the message from a platform-specific first paragraph, a blank line and a shared
     * second paragraph. On NDS any key other than the two ARM keys gets the firmware text.
     */
    private void showReadme()
    {
        String newLine = System.getProperty("line.separator");

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.string_unzip_readme));
        String platform = settings.getPlatform();
        switch (platform)
        {
            case "PSX":
            default:
                builder.setMessage(getString(R.string.settings_core_bios_select_file_message0) + newLine + newLine + getString(R.string.settings_core_bios_select_file_message1));
                break;

            case "NES":
                builder.setMessage(getString(R.string.settings_core_bios_select_file_message0_for_nes) + newLine + newLine + getString(R.string.settings_core_bios_select_file_message1));
                break;

            case "PCE":
                builder.setMessage(getString(R.string.settings_core_bios_select_file_message0_for_pce) + newLine + newLine + getString(R.string.settings_core_bios_select_file_message1));
                break;

            case "GBA":
                builder.setMessage(getString(R.string.settings_core_bios_select_file_message0_for_gba) + newLine + newLine + getString(R.string.settings_core_bios_select_file_message1));
                break;

            case "NDS":

                String message0;
                switch (biosKey)
                {
                    case "NDS_BIOS_ARM7":
                        message0 = getString(R.string.settings_core_bios_select_file_message0_for_arm7_nds);
                        break;

                    case "NDS_BIOS_ARM9":
                        message0 = getString(R.string.settings_core_bios_select_file_message0_for_arm9_nds);
                        break;

                    default:
                        message0 = getString(R.string.settings_core_bios_select_file_message0_for_fw_nds);
                        break;
                }
                builder.setMessage(message0 + newLine + newLine + getString(R.string.settings_core_bios_select_file_message1));
                break;
        }

        builder.setPositiveButton(R.string.string_ok, null);
        readmeDialog = builder.create();
        readmeDialog.show();
    }

    /**
     * Opens the chooser in the folder of the stored file, or at the primary external storage root
     * when "none" is stored. For example, a stored "/sdcard/bios/a.bin" starts the chooser at
     * "/sdcard/bios/".
     */
    private void openFileChooser()
    {
        final StoragePathManager manager = new StoragePathManager(this);
        String currentBiosPath = manager.getBiosFile(biosKey);
        String targetPath;
        switch (currentBiosPath)
        {
            case "none":
                targetPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
                break;

            default:
                // Start in the folder of the current file.
                targetPath = new File(currentBiosPath).getParent() + "/";
                break;
        }

        // Create a simple file chooser.
        chooserDialog = new FileChooserDialog(this, new FileChooserDialog.OnFileChosenListener()
        {
            @Override
            public void onFileChosen(String path)
            {
                String message;
                // Only a file that passes the platform check is stored; otherwise the stored path
                // is left unchanged and a not-valid toast is shown.
                if (true == isValidBiosFile(path))
                {
                    message = "File = " + path;
                    manager.setBiosFile(biosKey, path);

                    // The field update is posted to the main-thread handler and re-reads the path
                    // from the manager, so it shows exactly what was stored.
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            String biosPath;

                            biosPath = manager.getBiosFile(biosKey);
                            biosPathInput.setText(biosPath);
                        }
                    });
                }
                else
                {
                    message = getString(R.string.settings_core_bios_is_not_collect);
                }
                ToastCompat.makeText(PsxFileSelectActivity.this, message, Toast.LENGTH_LONG).show();
            }
        }, targetPath, acceptedExtensions);
        chooserDialog.show();

    }

    /**
     * Both checkboxes, and storageChecked, are reset to checked each time, so earlier choices do
     * not carry over.
     */
    private void showSearchDirDialog()
    {
        final String[] items = {getString(R.string.string_external_storage), getString(R.string.string_internal_storage)};
        final boolean checkedItems[] = {true, true};

        storageChecked = new boolean[2];
        storageChecked[0] = true;
        storageChecked[1] = true;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.settings_core_file_search_dir);
        builder.setMultiChoiceItems(items, checkedItems, new DialogInterface.OnMultiChoiceClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked)
            {
                // Guards the two-element array against an item index beyond the two entries.
                if (which > 1)
                {
                    return;
                }

                storageChecked[which] = isChecked;
            }
        });

        builder.setPositiveButton(getString(R.string.string_ok), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // Collects every removable storage path and/or the primary external storage
                // directory. The search starts only if at least one directory was collected, so
                // with both boxes unchecked OK does nothing.
                ArrayList<File> directories = new ArrayList<>();

                if (true == storageChecked[0])
                {
                    String removablePath[] = EmulatorUtils.getRemovableStoragePaths(PsxFileSelectActivity.this);
                    for (String path : removablePath)
                    {
                        File file = new File(path);
                        directories.add(file);
                    }
                }

                if (true == storageChecked[1])
                {
                    String internalPath;
                    File externalStorageDirectory = Environment.getExternalStorageDirectory();
                    internalPath = externalStorageDirectory.getAbsolutePath();
                    File file = new File(internalPath);
                    directories.add(file);
                }

                if (directories.size() > 0)
                {
                    searchFiles(directories);
                }
            }

        });
        builder.setNegativeButton(getString(R.string.string_cancel), null);

        readmeDialog = builder.create();
        readmeDialog.show();
    }

    /**
     * Returns the flag and, when it is set, also shows a busy toast, so every caller that uses it
     * as a guard gives the user feedback.
     */
    private boolean isSearching()
    {
        if (searching)
        {
            ToastCompat.makeText(this, getString(R.string.settings_core_bios_searching_message), Toast.LENGTH_LONG).show();
        }
        return searching;
    }

    private void clearSelection()
    {
        String biosPath;

        // Writes the "none" sentinel that onCreate and openFileChooser treat as no file, and shows
        // a placeholder string instead of a path.
        new StoragePathManager(this).setBiosFile(biosKey, "none");
        biosPath = getString(R.string.settings_core_bios_select_file_user_selected);
        biosPathInput.setText(biosPath);
    }

    /**
     * Returns without loading when the stored status is NOT_NEED or WARNING, or when the layout
     * has no ad area. Otherwise it creates a NativeAdManager for that area and starts loading.
     */
    private void loadNativeAd()
    {
        AdState.Status adStatus = biosPrefs.getAdStatus();

        if (adStatus == AdState.Status.NOT_NEED)
        {
            return;
        }

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.linearLayout_ads_area);
        if (adLayout == null)
        {
            return;
        }

        if (adStatus == AdState.Status.WARNING)
        {
            return;
        }

        nativeAdLoader = new NativeAdManager(this, adLayout, 2, getString(R.string.admob_native_advance_id));
        nativeAdLoader.load();
    }

    /* Collect correct bios file. */
    private void collectMatchingFiles(File readDir)
    {
        // Depth-first walk: directories recurse into each child, and plain files are added only
        // when both the name filter and the content check pass. It runs on the search thread and
        // appends to foundFiles without locking, relying on the main thread to read the list only
        // after the thread posts back.
        if (readDir.isDirectory())
        {
            File[] fileList = readDir.listFiles();

            try
            {
                // Pauses 10 ms per directory, so a tree of 1000 directories adds about 10 seconds
                // to a search; an interrupt is only printed and the walk goes on.
                Thread.sleep(10);
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }

            // listFiles returns null for a directory it cannot read, and such a directory is
            // simply skipped.
            if (fileList != null)
            {
                for (File readFile : fileList)
                {
                    collectMatchingFiles(readFile);
                }
            }
        }
        else
        {
            String name = readDir.getName(); // Only file name.
            // The cheap name test runs first, so files are opened for the content check only when
            // their names match.
            boolean result = isBiosFileName(name);
            if (result)
            {
                String path = readDir.getAbsolutePath();

                // judge whether valid bios file or not
                if (true == isValidBiosFile(path))
                {
                    foundFiles.add(readDir);
                }
            }
        }

    }

    /**
     * Sets the "searching" title and starts the progress bar on the main thread, then walks each
     * root on a new thread and posts result handling back through handler. foundFiles is replaced
     * before the thread starts, so each search begins empty.
     */
    private void searchFiles(final ArrayList<File> directories)
    {
        // Search bios candidate files.

        android.support.v7.app.ActionBar ab = getSupportActionBar();
        if (ab != null)
        {
            ab.setTitle(R.string.action_files_searching);
        }

        if (progressBar != null)
        {
            progressBar.progressiveStart();
            progressBar.setVisibility(View.VISIBLE);
        }

        foundFiles = new ArrayList<>();

        // Start the thread to search
        new Thread()
        {
            @Override
            public void run()
            {
                // Set by the worker and cleared in the posted runnable; until then the guarded
                // buttons and back navigation are refused.
                searching = true;

                for (File searchPath : directories)
                {
                    try
                    {
                        collectMatchingFiles(searchPath);
                    }
                    catch (OutOfMemoryError | StackOverflowError e)
                    {
                        e.printStackTrace();
                        System.gc();
                    }

                }

                // Back on the main thread.
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (progressBar != null)
                        {
                            progressBar.progressiveStop();
                            progressBar.setVisibility(View.GONE);
                        }

                        setupToolbar();

                        searching = false;

                        // With no matches only a not-found toast is shown. Otherwise a
                        // non-cancelable single-choice dialog lists the absolute paths in the
                        // order the walk found them.
                        if (foundFiles.size() > 0)
                        {
                            String fileList[] = new String[foundFiles.size()];
                            for (int i = 0; i < foundFiles.size(); i++)
                            {
                                fileList[i] = foundFiles.get(i).getAbsolutePath();
                            }

                            MaterialDialog.Builder builder = new MaterialDialog.Builder(PsxFileSelectActivity.this);
                            builder.title(R.string.settings_core_file_search_result);
                            builder.cancelable(false);
                            builder.items(fileList);
                            // -1 preselects no item. The index is checked against foundFiles
                            // before the path is stored, written to the field and shown in a
                            // toast.
                            builder.itemsCallbackSingleChoice(-1, new MaterialDialog.ListCallbackSingleChoice()
                            {
                                @Override
                                public boolean onSelection(MaterialDialog dialog, View view, int which, CharSequence text)
                                {
                                    if ((which >= 0) && (foundFiles != null) && (foundFiles.size() > 0) && (which < foundFiles.size()))
                                    {
                                        final String absolutePath = foundFiles.get(which).getAbsolutePath();

                                        new StoragePathManager(PsxFileSelectActivity.this).setBiosFile(biosKey, absolutePath);

                                        handler.post(new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                biosPathInput.setText(absolutePath);
                                            }
                                        });

                                        String message = "file = " + absolutePath;
                                        ToastCompat.makeText(PsxFileSelectActivity.this, message, Toast.LENGTH_LONG).show();
                                    }
                                    return true;
                                }
                            });
                            builder.positiveText(R.string.string_ok);

                            // The dialog is built and shown only while the activity is not
                            // finishing, since it would have no live window to attach to.
                            if (!isFinishing())
                            {
                                // If the activity isn't finishing, show the dialog.
                                resultDialog = builder.build();
                                resultDialog.show();
                            }
                        }
                        else
                        {
                            String message = getString(R.string.settings_core_bios_not_found);
                            ToastCompat.makeText(PsxFileSelectActivity.this, message, Toast.LENGTH_LONG).show();
                        }
                    }
                });

            }
        }.start();
    }

    /**
     * The extension must equal the platform extension ignoring case; the rest of the name is then
     * tested per platform. Example on PSX: "SCPH1001.BIN" has extension "BIN", which matches
     * "bin", and base "SCPH1001" starts with "scph", so the result is true. NES needs the base to
     * be "disksys" ignoring case, while GBA, PCE and NDS accept any base and leave the decision to
     * the size check.
     */
    private boolean isBiosFileName(String name)
    {
        String extensionOfName = EmulatorUtils.getFileExtension(name);
        if (!extensionOfName.equalsIgnoreCase(extension))
        {
            return false;
        }

        String removeExtensionName = EmulatorUtils.removeExtension(name);

        boolean result = false;
        String platform = settings.getPlatform();
        switch (platform)
        {
            case "PSX":
            default:
                // Rejects bases shorter than four characters before substring, which would
                // otherwise throw.
                if (removeExtensionName.length() < 4)
                {
                    return false;
                }
                result = removeExtensionName.substring(0, 4).equalsIgnoreCase("scph"); // removeExtensionName starts with "scph" ?
                break;

            case "NES":
                result = removeExtensionName.equalsIgnoreCase("disksys");
                break;

            case "GBA":
            case "PCE":
            case "NDS":
                result = true;
                break;
        }

        return result;
    }

    /**
     * Readme stays available during a search; the other buttons check isSearching first.
     */
    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {
            case R.id.button_auto_search:
                if (isSearching())
                {
                    break;
                }
                showSearchDirDialog();
                break;

            case R.id.button_user_clear:
                if (isSearching())
                {
                    break;
                }
                clearSelection();
                break;

            case R.id.button_user_select:
                if (isSearching())
                {
                    break;
                }
                openFileChooser();
                break;

            case R.id.button_user_readme:
                showReadme();
                break;

            default:
                break;
        }
    }

    /**
     * This callback runs only for changes the activity handles without being recreated; it reloads
     * the ad directly rather than waiting for window focus.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        adInitialized = false;
        loadNativeAd();
    }

    /**
     * Refuses to close while a search runs, showing the busy toast, so every path that ends in
     * finish is blocked during a search.
     */
    @Override
    public void finish()
    {
        if (isSearching())
        {
            return;
        }

        super.finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                // The event is consumed either way; when a search runs, the busy toast is shown
                // once here and finish is not called.
                if (!isSearching())
                {
                    finish();
                }
                return true;

            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Stops the progress bar, dismisses each of the three dialogs still showing so none outlives
     * the activity's window, and destroys the ad loader if one was created.
     */
    @Override
    public void onDestroy()
    {
        if (progressBar != null)
        {
            progressBar.progressiveStop();
            progressBar.setVisibility(View.GONE);
        }

        if ((chooserDialog != null) && (chooserDialog.isShowing()))
        {
            chooserDialog.dismiss();
        }

        if ((resultDialog != null) && (resultDialog.isShowing()))
        {
            resultDialog.dismiss();
        }

        if ((readmeDialog != null) && (readmeDialog.isShowing()))
        {
            readmeDialog.dismiss();
        }

        if (nativeAdLoader != null)
        {
            nativeAdLoader.destroy();
        }

        super.onDestroy();
    }

    @Override
    public void onPause()
    {
        // Passes the pause on to the ad loader only when one was created, which does not happen
        // when loadNativeAd returned early.
        if (nativeAdLoader != null)
        {
            nativeAdLoader.onPause();
        }

        super.onPause();
    }

    /**
     * Restores the searching flag that onSaveInstanceState put in the Bundle under
     * progressStateKey.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState == null)
        {
            return;
        }

        if (savedInstanceState.containsKey(progressStateKey))
        {
            searching = savedInstanceState.getBoolean(progressStateKey);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Passes the resume on to the ad loader only when one exists.
        if (nativeAdLoader != null)
        {
            nativeAdLoader.onResume();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (outState == null)
        {
            return;
        }

        outState.putBoolean(progressStateKey, searching);
    }

    /**
     * adInitialized is set even when loadNativeAd returns early, so a skipped load is not retried
     * on later focus changes; only onConfigurationChanged loads again.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        // Load the ad once, after the window has focus.
        if ((true == hasFocus) && (adInitialized != true))
        {
            loadNativeAd();
            adInitialized = true;
        }
    }
}
