/*
 * Lets the user choose the GBA ROM and its .sav file for the NDS GBA slot, either through two file
 * chooser dialogs or through a recursive search of chosen storage roots, and stores each choice
 * through StoragePathManager while showing it in two text fields. The search runs on a worker
 * thread that fills foundFiles and then posts back through handler to show a single-choice result
 * dialog, which also looks for a matching save file. The volatile searching flag is shared by both
 * threads; while it is true, every button, up navigation and finish() are refused with a toast.
 * Ads load once on the first window focus and again after each configuration change, and onDestroy
 * dismisses any open dialog and releases the ad loader.
 */
package com.multi.emulator;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v7.app.ActionBar;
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
import com.multi.emulator.extract.FileChooserDialog;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import me.drakeet.support.toast.ToastCompat;

public class NdsGbaSlotFileSelectActivity extends AppCompatActivity implements View.OnClickListener {
    private final String tag = NdsGbaSlotFileSelectActivity.class.getSimpleName();
    private StoragePathManager prefs;
    private EditText romFilenameView;
    private EditText saveFilenameView;
    private Dialog fileDialog;
    private MaterialDialog resultDialog;
    private AlertDialog searchDialog;
    /**
     * Replaced with a fresh list at each search start, filled by the worker thread and read on the
     * main thread only after the worker posts its result block.
     */
    private List<File> foundFiles;
    /**
     * Comma-separated list of case spellings handed to FileChooserDialog as its filter, while
     * romExtension below is the single value the search compares ignoring case.
     */
    private String romExtensions;
    private NativeAdManager adLoader;
    private Handler handler;
    /**
     * Guards loadAds so it runs on the first focus gain only; onConfigurationChanged resets it and
     * reloads.
     */
    private boolean adShown;
    /**
     * Volatile because it is set to true on the search thread and cleared on the main thread, and
     * read by isSearching on the main thread.
     */
    private volatile boolean searching;
    /**
     * Bundle key under which onSaveInstanceState stores searching and onRestoreInstanceState reads
     * it back.
     */
    private final String progressKey = "IN_PROGRESS";
    /**
     * Index 0 selects the removable storage paths and index 1 the primary external storage
     * directory; both start true.
     */
    private boolean[] searchDirChecked;
    private SmoothProgressBar progressBar;
    private String romExtension;

    /**
     * Returns early when the stored ad status is NOT_NEED or WARNING, or when the layout has no ad
     * area; only otherwise is a new NativeAdManager created and loaded into that area.
     */
    private void loadAds() {
        AdState.Status status = prefs.getAdStatus();
        if(status == AdState.Status.NOT_NEED) {
            return;
        }
        final LinearLayout adsArea = (LinearLayout)findViewById(R.id.linearLayout_ads_area);
        if(adsArea == null) {
            return;
        }
        if(status == AdState.Status.WARNING) {
            return;
        }
        adLoader = new NativeAdManager(this, adsArea, 2, getString(R.string.admob_native_advance_id));
        adLoader.load();

    }

    /**
     * Depth-first recursive walk: directories are descended into, and each plain file whose
     * extension matches is appended to foundFiles. listFiles returns null for unreadable
     * directories, which are skipped. Each directory visited costs a 10 ms pause, so a tree of 500
     * directories adds at least 5 seconds. A very deep tree can end in StackOverflowError, which
     * startSearch catches.
     */
    private void scanFile(File baseFile) {
        if(baseFile.isDirectory()) {
            File contents[] = baseFile.listFiles();
            try {
                Thread.sleep(10);
            }catch (InterruptedException e) {
                e.printStackTrace();
            }
            if(contents != null) {
                for(File f : contents) {
                    scanFile(f);
                }
            }
        } else {
            String fileName = baseFile.getName();
            if(matchesExtension(fileName)) {
                foundFiles.add(baseFile);
            }
        }
    }

    /**
     * Must run on the main thread, because it changes the toolbar title and starts the progress
     * bar before handing the scan to a new thread.
     */
    private void startSearch(final ArrayList<File> roots) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.action_rom_searching);
        }
        if(progressBar != null) {
            progressBar.progressiveStart();
            progressBar.setVisibility(View.VISIBLE);
        }

        foundFiles = new ArrayList<>();
        Thread thread = new Thread() {
            @Override
            public void run() {
                // Set on the worker thread as it starts; the result block posted below is the only
                // place that clears it.
                searching = true;
                for(File baseFile : roots) {
                    try {
                        scanFile(baseFile);
                    }catch (OutOfMemoryError | StackOverflowError e) {
                        e.printStackTrace();
                        System.gc();
                    }
                }

                // Results go back through handler because the progress bar, toolbar and dialogs
                // must be touched on the main thread.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if(progressBar != null) {
                            progressBar.progressiveStop();
                            progressBar.setVisibility(View.GONE);
                        }
                        // Rebuilding the toolbar replaces the searching title set in startSearch
                        // with the normal screen title.
                        setupToolbar();
                        searching = false;
                        // With no matches, only a toast with the not-found string is shown and no
                        // dialog opens.
                        if(foundFiles.size() > 0) {
                            String choices[] = new String[foundFiles.size()];
                            for(int i = 0 ; i < foundFiles.size() ; i++) {
                                choices[i] = foundFiles.get(i).getAbsolutePath();
                            }

                            MaterialDialog.Builder builder = new MaterialDialog.Builder(NdsGbaSlotFileSelectActivity.this);
                            builder.title(R.string.settings_core_file_search_result);
                            builder.cancelable(false);
                            builder.items(choices);
                            // Starts with no item preselected; which is then -1 when nothing is
                            // chosen, and nothing is stored in that case.
                            builder.itemsCallbackSingleChoice(-1, new MaterialDialog.ListCallbackSingleChoice() {
                                @Override
                                public boolean onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                                    if(which >= 0) {
                                        if(foundFiles == null || foundFiles.size() <= 0) {
                                            return true;
                                        }
                                        // which indexes foundFiles directly, since choices was
                                        // built from it in the same order.
                                        final String selectedPath = foundFiles.get(which).getAbsolutePath();
                                        StoragePathManager manager = new StoragePathManager(NdsGbaSlotFileSelectActivity.this);
                                        manager.setNdsGbaSlotFile(selectedPath);
                                        String message = "file = " + selectedPath;
                                        ToastCompat.makeText(NdsGbaSlotFileSelectActivity.this, message, Toast.LENGTH_LONG).show();
                                        // Save lookup order: first the path from removeExtension
                                        // with .sav appended next to the ROM, then the path from
                                        // getGbaSavePath. If neither file exists, the stored save
                                        // path is left as it was and the save field is not
                                        // changed.
                                        String slotSaveFilePath = com.multi.emulator.utility.EmulatorUtils.removeExtension(selectedPath) + ".sav";
                                        if(new File(slotSaveFilePath).exists()) {
                                            manager.setNdsGbaSlotSaveFile(slotSaveFilePath);
                                        } else {
                                            slotSaveFilePath = manager.getGbaSavePath(selectedPath);
                                            if(new File(slotSaveFilePath).exists()) {
                                                manager.setNdsGbaSlotSaveFile(slotSaveFilePath);
                                            } else {
                                                slotSaveFilePath = null;
                                            }
                                        }
                                        final String resolvedSavePath = slotSaveFilePath;
                                        // Posted instead of applied at once, so the text fields
                                        // update after the selection callback has returned.
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                romFilenameView.setText(selectedPath);
                                                if(resolvedSavePath != null) {
                                                    saveFilenameView.setText(resolvedSavePath);
                                                }
                                            }
                                        });
                                    }
                                    return true;
                                }
                            });
                            builder.positiveText(R.string.string_ok);

                            // Skips building and showing the dialog when the activity is already
                            // finishing, since it would have no window to attach to.
                            if(isFinishing()) {
                                return;
                            }
                            resultDialog = builder.build();
                            resultDialog.show();
                        } else {
                            String message = getString(R.string.settings_core_bios_not_found);
                            ToastCompat.makeText(NdsGbaSlotFileSelectActivity.this, message, Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
        };
        thread.start();
    }

    /**
     * Case-insensitive comparison of the extension that getFileExtension returns with
     * romExtension, so names ending in GBA or Gba both match.
     */
    private boolean matchesExtension(String entryName) {
        String extension = com.multi.emulator.utility.EmulatorUtils.getFileExtension(entryName);
        if(!extension.equalsIgnoreCase(romExtension)) {
            return false;
        }
        return true;
    }

    /**
     * Also called after a search ends, to restore the title and up arrow.
     */
    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.settings_core_gba_slot_select_file);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    private void bindButtons() {
        Button btnAutoSearch = (Button)findViewById(R.id.button_auto_search);
        if(btnAutoSearch != null) {
            btnAutoSearch.setOnClickListener(this);
        }

        Button btnUserClear = (Button)findViewById(R.id.button_user_clear);
        if(btnUserClear != null) {
            btnUserClear.setOnClickListener(this);
        }

        Button btnUserSelect = (Button)findViewById(R.id.button_user_select);
        if(btnUserSelect != null) {
            btnUserSelect.setOnClickListener(this);
        }

        Button btnUserSaveSelect = (Button)findViewById(R.id.button_user_save_select);
        if(btnUserSaveSelect != null) {
            btnUserSaveSelect.setOnClickListener(this);
        }
    }

    /**
     * The stored value "none" means nothing is chosen, so browsing starts at the external storage
     * root; otherwise it starts in the folder of the stored file, e.g. /sdcard/roms/game.gba opens
     * /sdcard/roms/. getNdsGbaSlotFile must not return null, because a switch on a null String
     * throws NullPointerException.
     */
    private void chooseRomFile() {
        final StoragePathManager manager = new StoragePathManager(this);
        String romFile = manager.getNdsGbaSlotFile();
        final String startPath;
        switch (romFile) {
            case "none":
                startPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
                break;
            default:
                startPath =  new File(romFile).getParent() + "/";
                break;
        }

        fileDialog = new FileChooserDialog(this, new FileChooserDialog.OnFileChosenListener() {
            @Override
            public void onFileChosen(String selectedFilePath) {
                // The path is stored first; the posted update then reads it back from the manager,
                // so the field shows what was saved.
                String message = "File = " + selectedFilePath;
                manager.setNdsGbaSlotFile(selectedFilePath);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        String romFile = manager.getNdsGbaSlotFile();
                        romFilenameView.setText(romFile);
                    }});
                ToastCompat.makeText(NdsGbaSlotFileSelectActivity.this, message, Toast.LENGTH_LONG).show();
            }
        }, startPath, romExtensions);
        fileDialog.show();
    }

    /**
     * Same flow as chooseRomFile but for the save file, starting from the stored save path and
     * filtering on a list of .sav spellings.
     */
    private void chooseSaveFile() {
        final StoragePathManager manager = new StoragePathManager(this);
        String saveFile = manager.getNdsGbaSlotSaveFile();
        final String startPath;
        switch (saveFile) {
            case "none":
                startPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
                break;
            default:
                startPath =  new File(saveFile).getParent() + "/";
                break;
        }

        fileDialog = new FileChooserDialog(this, new FileChooserDialog.OnFileChosenListener() {
            @Override
            public void onFileChosen(String selectedFilePath) {
                String message = "File = " + selectedFilePath;
                manager.setNdsGbaSlotSaveFile(selectedFilePath);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        String saveFile = manager.getNdsGbaSlotSaveFile();
                        saveFilenameView.setText(saveFile);
                    }});
                ToastCompat.makeText(NdsGbaSlotFileSelectActivity.this, message, Toast.LENGTH_LONG).show();
            }
        }, startPath, "sav,SAV,sAV,saV,SAv,sAv");
        fileDialog.show();
    }

    /**
     * Builds the root picker; defaultSelected and searchDirChecked both begin with both entries
     * checked so that the dialog and the array agree until the user toggles an item.
     */
    private void showSearchDirDialog() {
        final String filesName[] ={getString(R.string.string_external_storage), getString(R.string.string_internal_storage) };
        boolean defaultSelected[] = {true, true};
        searchDirChecked = new boolean[2];
        searchDirChecked[0] = true;
        searchDirChecked[1] = true;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.settings_core_file_search_dir);
        builder.setMultiChoiceItems(filesName, defaultSelected, new DialogInterface.OnMultiChoiceClickListener() {
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                // Ignores any index beyond the two entries in searchDirChecked.
                if(which > (searchDirChecked.length - 1)) {
                    return;
                }
                searchDirChecked[which] = isChecked;
            }
        });
        builder.setPositiveButton(R.string.string_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                final ArrayList<File> roots = new ArrayList<>();
                // Each removable storage path becomes its own search root, searched before the
                // primary storage.
                if(searchDirChecked[0]) {
                    final String removablePaths[] = com.multi.emulator.utility.EmulatorUtils.getRemovableStoragePaths(NdsGbaSlotFileSelectActivity.this);
                    for(String path: removablePaths) {
                        roots.add(new File(path));
                    }
                }
                if(searchDirChecked[1]) {
                    roots.add(new File(Environment.getExternalStorageDirectory().getAbsolutePath()));
                }
                // With both boxes cleared, no search starts and the dialog simply closes.
                if(roots.size() > 0) {
                    startSearch(roots);
                }
            }
        });
        builder.setNegativeButton(R.string.string_cancel, null);
        searchDialog = builder.create();
        searchDialog.show();
    }

    /**
     * Returns the flag and, when it is true, also shows a toast, so each caller that refuses an
     * action tells the user why.
     */
    private boolean isSearching() {
        boolean toast = searching;
        if(toast) {
            String message = getString(R.string.settings_core_bios_searching_message);
            ToastCompat.makeText(this, message, Toast.LENGTH_LONG).show();
        }
        return toast;
    }

    /**
     * Writes the "none" value that onCreate and both choosers treat as nothing chosen, and resets
     * both fields to the placeholder text.
     */
    private void clearSelection() {
        StoragePathManager manager = new StoragePathManager(this);
        manager.setNdsGbaSlotFile("none");
        romFilenameView.setText(R.string.settings_core_bios_select_file_user_selected);

        manager.setNdsGbaSlotSaveFile("none");
        saveFilenameView.setText(R.string.settings_core_bios_select_file_user_selected);
    }

    /**
     * Refusing here also blocks the back button while searching, since the default back handling
     * ends in finish().
     */
    @Override
    public void finish() {
        if(isSearching()) {
            return;
        }
        super.finish();
    }

    @Override
    public void onClick(View v) {
        // Every branch checks isSearching first, so no dialog opens and no selection changes while
        // a scan is running.
        switch (v.getId()) {
            case R.id.button_auto_search:
                if(isSearching()) {
                    return;
                }

                showSearchDirDialog();
                break;
            case R.id.button_user_clear:
                if(isSearching()) {
                    return;
                }

                clearSelection();
                break;
            case R.id.button_user_select:
                if(isSearching()) {
                    return;
                }

                chooseRomFile();
                break;
            case R.id.button_user_save_select:
                if(isSearching()) {
                    return;
                }

                chooseSaveFile();
                break;
        }
    }

    /**
     * Resets adShown and reloads ads at once, instead of waiting for the next focus gain.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        adShown = false;
        loadAds();
    }

    /**
     * handler is created before anything can post to it, and the layout is set before any
     * findViewById. A stored value of "none" leaves the matching field empty.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nds_gba_slot_file_select);
        handler = new Handler();
        setupToolbar();

        prefs = new StoragePathManager(this);
        progressBar = (SmoothProgressBar)findViewById(R.id.progress_bar);
        searching = false;
        romExtensions = "gba,Gba,GBA,gBa,gbA";
        romExtension = "gba";
        StoragePathManager manager = new StoragePathManager(this);
        String romFile = manager.getNdsGbaSlotFile();
        romFilenameView = (EditText)findViewById(R.id.tv_nds_gba_slot_filename);
        if(!romFile.equals("none")) {
            romFilenameView.setText(romFile);
        }

        String saveFile = manager.getNdsGbaSlotSaveFile();
        saveFilenameView = (EditText)findViewById(R.id.tv_nds_gba_slot_save_filename);
        if(!saveFile.equals("none")) {
            saveFilenameView.setText(saveFile);
        }

        adShown = false;
        bindButtons();
    }

    /**
     * Stops the progress bar and dismisses each dialog that is still showing before the window
     * goes away, then releases the ad loader.
     */
    @Override
    public void onDestroy() {
        if(progressBar != null) {
            progressBar.progressiveStop();
            progressBar.setVisibility(View.GONE);
        }
        if(fileDialog != null && fileDialog.isShowing()) {
            fileDialog.dismiss();
        }
        if(resultDialog != null  && resultDialog.isShowing()) {
            resultDialog.dismiss();
        }
        if(searchDialog != null && searchDialog.isShowing()) {
            searchDialog.dismiss();
        }
        if(adLoader != null) {
            adLoader.destroy();
        }
        super.onDestroy();
    }

    /**
     * Consumes the up event even when a search blocks closing, so the default handling does not
     * run.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            if(!isSearching()) {
                finish();
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        if(adLoader != null) {
            adLoader.onPause();
        }
        super.onPause();
    }

    /**
     * Restores only the searching flag; the file fields are filled again from StoragePathManager
     * in onCreate.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if(savedInstanceState == null) {
            return;
        }
        if(savedInstanceState.containsKey(progressKey)) {
            searching = savedInstanceState.getBoolean(progressKey);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if(adLoader != null) {
            adLoader.onResume();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if(savedInstanceState == null) {
            return;
        }
        savedInstanceState.putBoolean(progressKey, searching);
    }

    /**
     * Loads ads on the first focus gain only; later focus changes do nothing until adShown is
     * reset.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if(hasFocus && !adShown) {
            loadAds();
            adShown = true;
        }
    }
}
