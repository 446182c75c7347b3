/*
 * Shows the game list for the current emulator core. Every long step is sent back to the main
 * thread through a message handler keyed by small integer codes. A list load starts with code 1:
 * in automatic mode a LoadTask reads the stored table and its callback posts code 3, which fills
 * the RecyclerView and then posts code 4 to close the progress UI; in any other mode the folder
 * browser lists a directory directly. A storage search runs on its own thread, writes its finds
 * into the table through StoragePathManager, and then posts code 1 again so the fresh table is
 * loaded. Opening an entry starts the game, sends an archive to the unpacking screen, or browses
 * into a folder, and results come back through onActivityResult, which uses selectedPosition to
 * redraw one row.
 */
package com.multi.emulator;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ConfigurationInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.IabResult;
import com.android.vending.billing.util.Inventory;
import com.android.vending.billing.util.Purchase;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.android.gms.ads.AdSize;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.multi.emulator.ads.AdState;
import com.multi.emulator.ads.BannerAdManager;
import com.multi.emulator.ads.InterstitialManager;
import com.multi.emulator.checks.CoreSettings;
import com.multi.emulator.main.GameEntry;
import com.multi.emulator.main.LoadTask;
import com.multi.emulator.main.MainRecyclerView;
import com.multi.emulator.utility.CpuFeatures;
import com.multi.emulator.utility.EmulatorUtils;
import com.multi.emulator.utility.ImageSearchTask;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import me.drakeet.support.toast.ToastCompat;

public class MainActivity extends AppCompatActivity
        implements View.OnClickListener, LoadTask.LoadCallback {

    /**
     * Holds the activity only weakly, so a message still queued after the activity is gone finds
     * null and is dropped instead of keeping the activity alive. It is created in onCreate, so
     * handled messages run on the main thread, which is why the search thread sends codes here
     * rather than touching views itself.
     */
    private static class MessageHandler extends Handler {
        private final WeakReference<MainActivity> activityRef;

        MessageHandler(MainActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            MainActivity activity = activityRef.get();
            if (activity == null)
                return;

            // Codes: 1 loads or browses the list, 2 and 4 open and close the search progress, 3
            // and 5 carry a list in obj, 6 warns that the stored table could not be reset, and 10
            // asks for an interstitial; any other code is ignored.
            switch (msg.what) {

                case 1:
                    activity.searchRoms();
                    break;

                case 2:
                    activity.setSearchProgressVisible(true);
                    break;

                case 3:
                    // The cast is unchecked; code 3 is only sent through sendRomList, which puts
                    // the List of GameEntry from LoadTask into obj.
                    activity.showRomList((List<GameEntry>) msg.obj);
                    break;

                case 4:
                    activity.setSearchProgressVisible(false);
                    break;

                case 5:
                    // Code 5 is sent only by the search thread, with the storage roots it was
                    // given, so the dialog can list where it looked.
                    activity.showNotFoundDialog((ArrayList<File>) msg.obj);
                    break;

                case 6:
                    activity.showStorageWarning();
                    break;

                case 10:
                    activity.showInterstitialAd();
                    break;

                default:
                    break;
            }
        }
    }

    private final String tag = MainActivity.class.getSimpleName();
    private MainRecyclerView romRecyclerView;
    private SmoothProgressBar progressBar;
    private BannerAdManager bannerAd;
    private InterstitialManager interstitialAd;
    /**
     * Shared with the search thread through sendWhat and with scanFile's progress posts; it is
     * created in onCreate before the first message is sent.
     */
    private Handler handler;
    private MaterialDialog searchDialog;
    private AlertDialog dialog;
    private AlertDialog infoDialog;
    private AlertDialog helpDialog;
    private AlertDialog coreDialog;
    private StoragePathManager settings;
    private CoreSettings coreManager;
    /**
     * Current list loader; searchRoms does not start another while this one reports isLoading.
     */
    private LoadTask romListTask;
    /**
     * Storage search thread; startRomSearch returns early while it is alive, so at most one search
     * runs at a time.
     */
    private Thread searchThread;
    /**
     * Absolute paths built on the main thread before the search thread starts; the thread then
     * walks them, scanFile checks membership to advance the progress bar, and the progress dialog
     * takes its maximum from the size.
     */
    private List<String> searchDirs; // For rom search.
    /**
     * Appended to by scanFile on the search thread and read by that same thread once every
     * directory has been scanned.
     */
    private List<File> foundFiles; // For rom search.
    /**
     * Row of the last opened or long-pressed entry; it is saved across recreation so the row
     * redrawn after returning from a game or the screenshot viewer is the right one.
     */
    private int selectedPosition;
    /**
     * Index 0 stands for removable storage and index 1 for the primary external storage directory;
     * both are reset to checked each time the search dialog opens.
     */
    private boolean[] storageChecked; // For search location.

    // Purchase
    private IabHelper billingHelper;
    /**
     * Sets the ad-hidden flag from a finished purchase and then restarts the app.
     */
    private IabHelper.OnIabPurchaseFinishedListener purchaseListener;
    /**
     * Becomes true only after setup succeeds with no async operation running; the inventory
     * callback ignores results until then.
     */
    private boolean billingReady;

    /**
     * Request codes that onActivityResult uses to tell the game start, archive unpacking,
     * preferences and screenshot viewer results apart.
     */
    private final int gameRequestCode = 123;
    private final int fileDecRequestCode = 456;
    private final int prefRequestCode = 789;
    private final int screenshotRequestCode = 1000;

    /**
     * Bundle key under which selectedPosition is written in onSaveInstanceState and read back in
     * onRestoreInstanceState.
     */
    private final String selectedItemKey = "SELECTED_ITEM_POS";

    @Override
    public void onFailed() {
        // nop
    }

    @Override
    public void onLoaded(List<GameEntry> itemList) {
        // Posting code 3 instead of updating views here leaves all view work to the handler on the
        // main thread, whatever thread the task calls back on.
        sendRomList(3, itemList);
    }

    @Override
    public void onClick(View v) {
        // Clicks that arrive while the activity is closing are ignored, so no dialog is opened on
        // a dying window.
        if (isFinishing())
            return;

        switch (v.getId()) {
            case R.id.footer_menu_rom_search:
                showSearchDialog();
                break;

            case R.id.footer_menu_rom_directory:
                showFolderBrowser();
                break;

            case R.id.footer_menu_help:
                showHelp();
                break;

            case R.id.select_cores:
                showCoreSelectDialog();
                break;

            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        // Initialize values.
        this.handler = new MessageHandler(this);
        // The progress bar may be absent from the layout, which is why every later use checks it
        // for null.
        this.progressBar = findViewById(R.id.progress_bar);
        // settings and coreManager must exist before the setup calls below, which read the ad
        // status, core name and stored paths.
        this.settings = new StoragePathManager(this);
        this.coreManager = new CoreSettings(this);
        // No load task exists yet, so the first code 1 always starts a load.
        this.romListTask = null;
        this.dialog = null;
        this.selectedPosition = 0;

        // Options menu.
        setupToolbar();

        // Banner ad.
        setupBannerAd();

        // Interstitial ad.
        setupInterstitialAd();

        // Sound.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // RecyclerView.
        setupRecyclerView();

        // Footer.
        setupFooter();

        // Last play button.
        setupLastPlayButton();

        // Google Play Billing.
        setupBilling();

        // First search.
        this.sendWhat(this.handler, 1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public void onDestroy() {
        // Saves the list scroll position before teardown; the steps after it stop the progress bar
        // and dismiss each open dialog so none outlives the window.
        this.romRecyclerView.saveScrollPosition();

        if (this.progressBar != null) {
            this.progressBar.progressiveStop();
            this.progressBar.setVisibility(View.GONE);
        }

        if (this.dialog != null && this.dialog.isShowing())
            this.dialog.dismiss();

        if (this.infoDialog != null && this.infoDialog.isShowing())
            this.infoDialog.dismiss();

        if (this.coreDialog != null && this.coreDialog.isShowing())
            this.coreDialog.dismiss();

        if (this.helpDialog != null && this.helpDialog.isShowing())
            this.helpDialog.dismiss();

        if (this.searchDialog != null && this.searchDialog.isShowing())
            this.searchDialog.dismiss();

        if (this.bannerAd != null)
            this.bannerAd.destroy();

        // Disposing and then nulling the helper makes late billing callbacks return early, since
        // each of them checks billingHelper for null.
        if (this.billingHelper != null)
            this.billingHelper.dispose();

        this.billingHelper = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Local handling runs first; the superclass only sees the item when handleOptionsItem
        // returns false.
        return handleOptionsItem(item) || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // The banner is null when ads are not needed or in warning state, so pause and resume are
        // skipped then.
        if(this.bannerAd != null)
            this.bannerAd.pause();

        super.onPause();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // The privacy policy item is hidden unless the stored location is in the EEA.
        if (!this.settings.isLocationInEea())
            menu.findItem(R.id.menu_private_policy).setVisible(false);

        return true;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState == null)
            return;

        // Only a key written by onSaveInstanceState changes the position; otherwise the value set
        // in onCreate, 0, stays.
        if (savedInstanceState.containsKey(this.selectedItemKey))
            this.selectedPosition = savedInstanceState.getInt(this.selectedItemKey);
    }

    @Override
    public void onResume() {
        super.onResume();

        if(this.bannerAd != null)
            this.bannerAd.resume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState == null)
            return;

        outState.putInt(this.selectedItemKey, this.selectedPosition);
    }

    /**
     * Returns true when the item is consumed. Preferences are opened for a result so the floating
     * button and rows can be refreshed on return; the notice item is consumed with no action, and
     * the home button closes the activity.
     */
    private boolean handleOptionsItem(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_preference:
                startActivityForResult(new Intent(this, DisplayPreferenceActivity.class), prefRequestCode);
                return false;

            case R.id.menu_info:
                openHelpActivity();
                return true;

            case R.id.menu_help_save_data:
                showSaveDataHelp();
                return true;

            case R.id.menu_private_policy:
                showPrivacyPolicy();
                return true;

            case R.id.menu_notice:
                return true;

            case android.R.id.home:
                finish();
                return true;

            default:
                return false;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent dataIntent) {
        // Set when the return should be followed by an interstitial request, which is checked at
        // the end.
        boolean refreshList = false;

        // The billing helper sees every result first; the superclass is called only when the
        // helper exists and does not claim the result.
        if (this.billingHelper != null) {
            if (!this.billingHelper.handleActivityResult(requestCode, resultCode, dataIntent)) {
                super.onActivityResult(requestCode, resultCode, dataIntent);
            }
        }

        // Any result other than RESULT_OK, such as a cancelled game or unpacking, ends here with
        // nothing refreshed.
        if (resultCode != RESULT_OK)
            return;

        switch (requestCode) {
            case prefRequestCode:
                // After preferences change, the floating button may have been turned on or off,
                // and every row is redrawn.
                FloatingActionButton fab = findViewById(R.id.fab_last_play);
                updateFloatingButton(fab);

                if (this.romRecyclerView != null)
                    this.romRecyclerView.refreshAll();
                break;

            case fileDecRequestCode: {
                // Unpacking reports through a NEW_FILE_ADDED extra; when it is set the folder bar
                // is hidden, code 1 reloads the list, and the refresh flag also leads to an ad
                // request.
                Bundle bundle = dataIntent.getExtras();
                if (bundle == null)
                    break;

                if (bundle.getBoolean("NEW_FILE_ADDED")) {
                    refreshList = true;
                    LinearLayout folderLayout = findViewById(R.id.linear_layout_for_folder_path);
                    folderLayout.setVisibility(View.GONE);
                    this.sendWhat(this.handler, 1);
                }

                break;
            }

            // Returning from a game or from the screenshot viewer redraws only the row at
            // selectedPosition.
            case gameRequestCode:
            case screenshotRequestCode:
                if (this.romRecyclerView != null)
                    this.romRecyclerView.refreshItem(this.selectedPosition);

                // Only returning from the screenshot viewer shows an ad.
                refreshList = requestCode == screenshotRequestCode;
                break;

            default:
                break;
        }

        // An ad is requested through code 10 only when ads are not turned off.
        if (refreshList) {
            if (this.settings.getAdStatus() != AdState.Status.NOT_NEED)
                this.sendWhat(this.handler, 10);
        }
    }

    /**
     * Reads the display preference, which defaults to shown, and sets VISIBLE or GONE; GONE also
     * frees the button's space in the layout.
     */
    private void updateFloatingButton(FloatingActionButton fab) {

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        boolean displayLastPlayButton = sp.getBoolean("key_settings_display_floating_button", true);

        fab.requestLayout();
        int visibility = displayLastPlayButton ? View.VISIBLE : View.GONE;
        fab.setVisibility(visibility);
    }

    /**
     * Handles code 1. A load already in progress makes this a no-op. With platform option AUTO the
     * stored table is loaded by LoadTask, whose callback posts code 3; with any other option the
     * folder browser is shown instead.
     */
    private void searchRoms() {
        if (this.romListTask != null && this.romListTask.isLoading())
            return;

        this.romListTask = new LoadTask(this);
        String folderType = this.settings.getPlatformOption();

        if (folderType.equals("AUTO")) {
            LinearLayout folderLayout = findViewById(R.id.linear_layout_for_folder_path);
            folderLayout.setVisibility(View.GONE);
            this.romListTask.execute(this.settings);
        } else {
            showFolderBrowser();
        }
    }

    /**
     * Builds the directories to scan from the chosen storage roots, then scans them on a
     * background thread. For each root that is a directory, every direct subfolder whose name
     * starts with neither a dot nor "com." becomes a search directory, and a root with no such
     * subfolder is searched as a whole. For example, a root holding Download, Music, .thumbs and
     * com.app yields Download and Music, while a root holding only files is added itself.
     */
    private void startRomSearch(final ArrayList<File> storageDirs) {
        // If thread is not finished, suspend starting of thread.
        if (this.searchThread != null && this.searchThread.isAlive())
            return;

        // A fresh list for this run; only the search thread appends to it.
        this.foundFiles = new ArrayList<>();

        // Setting up list.
        setupRecyclerView();

        // Get rom directory list.
        this.searchDirs = new ArrayList<>();
        for(int i=0; i<storageDirs.size(); ++i) {
            File storage = storageDirs.get(i);
            if (storage.isDirectory()) {
                boolean hasSubDirs = false;
                // listFiles returns null when the folder cannot be read, which then counts as
                // having no subfolders, so the root itself is searched.
                File[] files = storage.listFiles();

                if (files != null) {
                    for (File file : files) {
                        String child = file.getName();
                        if (file.isDirectory()) {
                            if (!child.startsWith(".") && !child.startsWith("com.")) {
                                this.searchDirs.add(file.getAbsolutePath());
                                hasSubDirs = true;
                            }
                        }
                    }
                }

                if (!hasSubDirs)
                    this.searchDirs.add(storage.getAbsolutePath());
            }
        }

        // Search thread.
        this.searchThread = new Thread() {
            @Override
            public void run() {

                // Directory search.
                for(int i=0; i<MainActivity.this.searchDirs.size(); ++i){
                    File resDir = new File(MainActivity.this.searchDirs.get(i));

                    // A directory that makes the scan run out of memory or stack is abandoned,
                    // keeping any files it already found, and the loop moves on to the next one.
                    try {
                        scanFile(resDir);
                    } catch (OutOfMemoryError | StackOverflowError e) {
                        e.printStackTrace();
                        System.gc();
                    }
                }

                // The stored table is cleared before the finds are added; if that fails, the
                // progress UI is closed and a storage warning is queued, and the steps below still
                // run.
                boolean success = MainActivity.this.settings.resetRomTable();
                if (!success) {
                    sendWhat(handler, 4);
                    sendWhat(handler, 6);
                }

                // With no finds, progress closes and code 5 carries the roots so the user sees
                // where the search looked. Otherwise each find is stored and code 1 reloads the
                // list from the table; showRomList then posts code 4, which closes the dialog.
                if (MainActivity.this.foundFiles.size() == 0) {
                    sendWhat(handler, 4);
                    sendFileList(handler, 5, storageDirs);
                } else {
                    for (File file : MainActivity.this.foundFiles) {
                        String romFilename = file.getAbsolutePath();
                        MainActivity.this.settings.addRom(new File(romFilename));
                    }

                    sendWhat(handler, 1);
                }
            }
        };

        // Code 2 is queued before the thread starts, so the progress dialog is created on the main
        // thread ahead of any progress step that scanFile posts to the same queue.
        sendWhat(this.handler, 2);
        this.searchThread.start();
    }

    /**
     * The folder browser passes moveToTop as true and list reloads pass false; a missing view
     * makes this a no-op.
     */
    private void updateRomList(final List<GameEntry> romList, final boolean moveToTop) {
        if (this.romRecyclerView == null)
            return;

        this.romRecyclerView.setItems(this, romList, moveToTop);
        this.romRecyclerView.invalidate();
    }

    private void showRomList(List<GameEntry> romList) {
        updateRomList(romList, false);
        // An empty list shows the first-run dialog. Code 4 then closes the progress UI in both
        // cases.
        if (romList.size() == 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.action_first_message_title);
            builder.setMessage(R.string.action_first_message);
            builder.setPositiveButton(android.R.string.ok, null);
            builder.setNegativeButton(R.string.action_help, new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog, int which) {
                   showHelp();
               }
            });

            this.dialog = builder.create();
            if (!isFinishing())
                this.dialog.show();
        }

        sendWhat(this.handler, 4);
    }

    /**
     * Initialises the native core with the context and then hashes the file; downloadBoxArt uses
     * the hash as the key for the box art search.
     */
    private String computeFileHash(Context context, String filename) {
        EmulatorCore.init(context);
        File file = new File(filename);

        return EmulatorCore.computeHash(file);
    }

    /**
     * The handler is a parameter so the search thread can pass the field; a null handler drops the
     * message.
     */
    private void sendWhat(Handler handler, int what) {
        if (handler == null)
            return;

        Message message = new Message();
        message.what = what;

        handler.sendMessage(message);
    }

    /**
     * Same as sendWhat but carries the storage roots in obj, as code 5 expects.
     */
    private void sendFileList(Handler handler, int what, ArrayList<File> list) {
        if (handler == null)
            return;

        Message message = new Message();
        message.what = what;
        message.obj = list;

        handler.sendMessage(message);
    }

    /**
     * Same as sendWhat but uses the field and carries the loaded entries in obj, as code 3
     * expects.
     */
    private void sendRomList(int what, List<GameEntry> list) {
        if (this.handler == null)
            return;

        Message message = new Message();
        message.what = what;
        message.obj = list;

        this.handler.sendMessage(message);
    }

    /**
     * Walks depth first and finishes every subfolder before checking its own path. Each file that
     * passes isSupportedRom goes into foundFiles. When a finished folder is one of searchDirs, one
     * step is posted to advance the progress dialog, so the bar moves once per search directory,
     * not once per folder.
     */
    private void scanFile(File file){

        if( file.isDirectory() ){
            File[] files = file.listFiles();

            if( files != null ){
                for( File child: files ){
                    scanFile( child );
                }
            }

            if (this.searchDirs.contains(file.getAbsolutePath())) {

                // The dialog is touched only inside the posted runnable, which runs on the main
                // thread, never on the search thread.
                this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (searchDialog != null)
                            searchDialog.incrementProgress(1);
                    }
                });
            }
        }
        else {
            // Check supported format.
            String filePath = file.getAbsolutePath();
            if(this.isSupportedRom(filePath, file)) {
                this.foundFiles.add(file);
            }
        }
    }

    /**
     * The checks run in this order. A plain supported extension always wins. A 7z file needs a
     * game inside. ECM is accepted only on PSX. A zip needs a recognised game entry. A rar, read by
     * the 7z library, needs a game inside. Anything else is rejected.
     */
    private boolean isSupportedRom(String filePath, File file) {
        // Check supported extension.
        if(this.coreManager.isSupportedExtension(filePath, true)) {
            return true;
        } else if(EmulatorUtils.is7zFile(filePath) && EmulatorUtils.isGameArchive(this, file)) {
            // PSX archives are only taken when larger than 2 MB.
            if (this.coreManager.isPlatform("PSX"))
                return file.length() > 2 * 1024 * 1024;

            return true;
        } else if(this.coreManager.isPlatform("PSX") && EmulatorUtils.isEcmFile(filePath)) {
            return true;
        } else if(EmulatorUtils.isZipFile(filePath) && EmulatorUtils.findGameEntryName(this, file) != null) {
            // The size test is strict: on PSX a file of exactly 2,097,152 bytes is rejected, while
            // one byte more is accepted.
            if (this.coreManager.isPlatform("PSX"))
                return file.length() > 2 * 1024 * 1024;

            return true;
        } else if(EmulatorUtils.isRarFile(filePath) && EmulatorUtils.is7zGameArchive(this, file)) {
            if (this.coreManager.isPlatform("PSX"))
                return file.length() > 2 * 1024 * 1024;

            return true;
        }

        return false;
    }

    /**
     * Passing true starts the top progress bar and opens a non-cancelable dialog with a bar whose
     * maximum is searchDirs.size() plus one, so two search directories give a maximum of 3.
     * Passing false stops the bar and dismisses the dialog. It expects searchDirs to be set, which
     * startRomSearch does before posting code 2. Code 4 also arrives after plain list loads, when
     * no dialog was shown, so the dismiss step is guarded.
     */
    private void setSearchProgressVisible(boolean searching) {
        if (searching) {
            if (this.progressBar != null) {
                this.progressBar.progressiveStart();
                this.progressBar.setVisibility(View.VISIBLE);
            }

            MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
            builder.title(R.string.action_rom_searching);
            builder.content(R.string.action_rom_searching_message);
            builder.progress(false, this.searchDirs.size() + 1, true);
            builder.cancelable(false);
            this.searchDialog = builder.build();
            if (!isFinishing())
                this.searchDialog.show();

        } else {
            if (this.progressBar != null) {
                this.progressBar.progressiveStop();
                this.progressBar.setVisibility(View.GONE);
            }

            if (this.searchDialog != null && this.searchDialog.isShowing())
                this.searchDialog.dismiss();
        }
    }

    /**
     * Runs the chosen context action for one entry and always returns true, so the popup treats
     * every click as handled.
     */
    private boolean handleRomContextItem(MenuItem item, GameEntry gameEntry, int position) {
        String filePath = gameEntry.filePath;

        switch (item.getItemId()) {
            case R.id.item_remove_rom:
                confirmRemoveRom(gameEntry, position);
                break;

            case R.id.item_download_box_art: {
                // The box art item toggles: existing art on disk is deleted and the row is redrawn
                // at once, while missing art is downloaded and the row is redrawn only when an
                // image comes back.
                String artPath = this.settings.getBoxArtPath(gameEntry.title);
                if (artPath != null) {
                    EmulatorUtils.deleteRecursive(new File(artPath));
                    this.romRecyclerView.refreshItem(position);
                } else {
                    downloadBoxArt(gameEntry, position);
                }
                break;
            }

            case R.id.item_screenshot_viewer: {
                Intent intent = new Intent(this, ScreenshotActivity.class);
                intent.putExtra("ROM_FILE_PATH", gameEntry.filePath);
                // Opened for a result so the row is redrawn on return; this request code is also
                // the one that leads to an ad request.
                startActivityForResult(intent, screenshotRequestCode);
                break;
            }

            case R.id.item_notify_not_work_rom:
                showNotWorkingDialog(filePath);
                break;

            default:
                break;
        }

        return true;
    }

    /**
     * Asks for a free-text comment and, on confirm, passes it with the file path to
     * sendReportEmail; cancel does nothing.
     */
    private void showNotWorkingDialog(final String filePath) {
        final EditText commentInput = new EditText(this);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(R.string.context_menu_item_notify_not_work_rom_user_comment);
        builder.setView(commentInput);
        builder.setPositiveButton(R.string.dialog_decision, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                String comment = commentInput.getText().toString();
                sendReportEmail(filePath, comment);
            }
        });

        builder.setNegativeButton(R.string.string_cancel, null);
        this.dialog = builder.create();

        if (!isFinishing())
            this.dialog.show();
    }

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setTitle(R.string.rom_select);
    }

    /**
     * No banner is made when ads are not needed or in warning state, or when the main layout is
     * missing; otherwise the banner view is inserted at index 1 of that layout and loading starts.
     */
    private void setupBannerAd() {
        AdState.Status adStatus = this.settings.getAdStatus();
        if (adStatus == AdState.Status.NOT_NEED)
            return;

        LinearLayout layout = findViewById(R.id.linearLayout_main);
        if (layout == null)
            return;

        if (adStatus == AdState.Status.WARNING) {

            return;
        }

        String adId = getString(R.string.admob_banner2_id);
        this.bannerAd = new BannerAdManager(this, adId, AdSize.SMART_BANNER, "MainActivity");
        layout.addView(this.bannerAd.getAdView(), 1);
        this.bannerAd.loadAd();
    }

    /**
     * The interstitial manager is made only when ads are needed and not in warning state, so
     * showInterstitialAd finds null otherwise.
     */
    private void setupInterstitialAd() {
        AdState.Status adStatus = this.settings.getAdStatus();
        if (adStatus == AdState.Status.NOT_NEED)
            return;

        if (adStatus == AdState.Status.WARNING) {

            return;
        }

        String adId = getString(R.string.admob_interstitial_id);
        this.interstitialAd = new InterstitialManager(this, adId, "MainActivity");
    }

    /**
     * Handles code 10. The ad status is read again here, since a purchase can change it after
     * setup, and showIfAllowed decides whether the ad actually shows.
     */
    private void showInterstitialAd() {
        if (this.settings.getAdStatus() == AdState.Status.NOT_NEED)
            return;

        if (this.settings.getAdStatus() == AdState.Status.WARNING) {

            return;
        }

        if (this.interstitialAd != null)
            this.interstitialAd.showIfAllowed();
    }

    private void setFabVisibility(int visibility) {
        FloatingActionButton fab = findViewById(R.id.fab_last_play);
        if (fab == null)
            return;

        fab.setVisibility(visibility);
    }

    /**
     * Deletes the file only after the user confirms. On success the row at position is removed
     * from the list; in either case a long toast shows the path followed by the result text.
     */
    private void confirmRemoveRom(final GameEntry target, final int position) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.context_menu_item_remove_rom));
        builder.setMessage(getString(R.string.context_menu_item_remove_rom_confirm));
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String filePath = target.filePath;
                String resultMessage;
                boolean isDeleted = MainActivity.this.settings.deleteFile(filePath);

                if (isDeleted) {
                    resultMessage = filePath + getString(R.string.string_delete_message);
                    romRecyclerView.removeItem(position);
                } else {
                    resultMessage = filePath + getString(R.string.string_delete_error_message);
                }

                ToastCompat.makeText(MainActivity.this, resultMessage, Toast.LENGTH_LONG).show();
            }
        });
        builder.setNegativeButton(getString(R.string.string_cancel), null);

        this.dialog = builder.create();
        if (!isFinishing())
            this.dialog.show();
    }

    /**
     * The three footer items and the core button all route through onClick; the button caption is
     * the current-core label followed by the core name.
     */
    private void setupFooter() {
        findViewById(R.id.footer_menu_rom_search).setOnClickListener(this);
        findViewById(R.id.footer_menu_rom_directory).setOnClickListener(this);
        findViewById(R.id.footer_menu_help).setOnClickListener(this);

        Button coreButton = findViewById(R.id.select_cores);
        String coreTitle = getString(R.string.current_core) + this.coreManager.getCoreName();
        coreButton.setText(coreTitle);
        coreButton.setOnClickListener(this);
    }

    /**
     * Lists one directory in the game list and stores it through setPlatformSetting, so the next
     * browseDefaultFolder starts here. An up entry pointing at the parent comes first unless the
     * folder has no parent, as at "/". Subfolders are always listed. Files are listed when their
     * name marks them as ECM, 7z, rar or zip, or when they pass the non-strict extension check,
     * and such files get their slot 0 state path as the image.
     */
    private void browseFolder(String currentPath) {
        List<GameEntry> itemList = new LinkedList<>();
        File baseDir = new File(currentPath);
        // A null result, from a missing or unreadable folder, leaves only the up entry in the
        // list.
        File[] files = baseDir.listFiles();
        GameEntry directoryUpItem = new GameEntry();

        directoryUpItem.title = getString(R.string.action_rom_directory_upon);
        directoryUpItem.filePath = baseDir.getParent();
        directoryUpItem.isFolder = true;
        directoryUpItem.isUpEntry = true;
        if (directoryUpItem.filePath != null)
            itemList.add(directoryUpItem);

        EditText pathText = findViewById(R.id.et_folder_path);
        pathText.setText(currentPath);

        this.settings.setPlatformSetting(currentPath);

        if (files != null) {
            for (File file : files) {
                GameEntry item = new GameEntry();
                String filePath = file.getAbsolutePath();
                boolean isDisplay = false;

                item.title = file.getName();
                item.filePath = filePath;

                if (file.isDirectory()) {
                    item.isFolder = true;
                    isDisplay = true;
                } else {
                    String title = file.getName();
                    if (EmulatorUtils.isEcmFile(title) || EmulatorUtils.is7zFile(title)
                            || EmulatorUtils.isRarFile(title) || EmulatorUtils.isZipFile(title))
                        isDisplay = true;
                    else if (this.coreManager.isSupportedExtension(title, false))
                        isDisplay = true;

                    if (isDisplay) {
                        item.imagePath = this.settings.getStatePath(item.title, 0);
                    }
                }

                if (isDisplay)
                    itemList.add(item);
            }
        }

        updateRomList(itemList, true);
    }

    /**
     * Lists each searched root, indented by two spaces, under the not-found message. OK closes the
     * dialog, the neutral button opens the folder browser and the negative button shows help.
     */
    private void showNotFoundDialog(ArrayList<File> storageList) {
        if (isFinishing())
            return;

        String lineFeed = System.getProperty("line.separator");
        String infoText = getString(R.string.string_not_found_rom_message) + lineFeed + lineFeed + getString(R.string.string_search_rom_path) + lineFeed;

        for (File storage : storageList) {
            String path = storage.getAbsolutePath();
            infoText += "  " + path + lineFeed;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.string_not_found_rom_title);
        builder.setMessage(infoText);
        builder.setPositiveButton(android.R.string.ok, null);
        builder.setNeutralButton(getString(R.string.string_manual_add_game), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showFolderBrowser();
            }
        });
        builder.setNegativeButton(getString(R.string.action_help), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showHelp();
            }
        });

        this.dialog = builder.create();
        if (!this.isFinishing()) {
            // An exception from show is printed and ignored, so the app keeps running without the
            // dialog.
            try {
                this.dialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Switches the platform option to EXPLORER, so later code 1 messages come here instead of
     * loading the table. It also shows the path bar and lists the remembered folder. The reset
     * button stores "default", which browseDefaultFolder maps to external storage.
     */
    private void showFolderBrowser() {
        LinearLayout folderLayout = findViewById(R.id.linear_layout_for_folder_path);
        folderLayout.setVisibility(View.VISIBLE);

        this.settings.setPlatformOption("EXPLORER");
        ImageButton defaultButton = findViewById(R.id.button_folder_reset_default);
        defaultButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.this.settings.setPlatformSetting("default");
                browseDefaultFolder();
            }
        });

        browseDefaultFolder();
    }

    /**
     * A stored "default" and an empty stored path both fall back to the primary external storage
     * directory.
     */
    private void browseDefaultFolder() {
        String currentPath = this.settings.getPlatformSettingValue();
        if (currentPath.equals("default") || currentPath.equals("")) {
            File externalDir = Environment.getExternalStorageDirectory();
            currentPath = externalDir.getAbsolutePath();
        }

        browseFolder(currentPath);
    }

    /**
     * Hashes the file and runs an image search against the core's box art base URL on a separate
     * thread, waiting until that thread ends. A non-null bitmap is saved under the entry title and
     * the row is redrawn; with no bitmap nothing changes.
     */
    private void downloadBoxArt(GameEntry entry, int position) {
        String hash = this.computeFileHash(this, entry.filePath);

        ImageSearchTask imageSearchTask = new ImageSearchTask(this.coreManager.getBoxArtBaseUrl(), hash);
        imageSearchTask.start();
        while (imageSearchTask.isAlive()) {
            // Wait until the search thread has finished.
        }

        if (imageSearchTask.bitmap != null) {
            this.settings.saveBoxArt(entry.title, imageSearchTask.bitmap);
            this.romRecyclerView.refreshItem(position);
        }
    }

    /**
     * The last played game is stored per core under "LAST_PLAY_GAME_" plus the core name, for
     * example LAST_PLAY_GAME_PSX; an empty value means there is nothing to resume, and the click
     * does nothing.
     */
    private void setupLastPlayButton() {
        FloatingActionButton fab = findViewById(R.id.fab_last_play);
        if (fab == null)
            return;

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                String lastPlayGame = sp.getString("LAST_PLAY_GAME_" + MainActivity.this.coreManager.getCoreName(), "");
                if (!lastPlayGame.equals("")) {
                    Intent intent = new Intent(MainActivity.this, GameStartActivity.class);
                    intent.putExtra("ROM_FILE", lastPlayGame);
                    startActivityForResult(intent, gameRequestCode);
                }
            }
        });

        updateFloatingButton(fab);
    }

    /**
     * Uses the same preference key and default as updateFloatingButton, so both agree on whether
     * the button is on.
     */
    private boolean isFloatingButtonEnabled() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        return sp.getBoolean("key_settings_display_floating_button", true);
    }

    /**
     * The first call finds the view and adds the scroll listener; later calls, such as the one
     * from startRomSearch, only clear the items, so a second listener is never added.
     */
    private void setupRecyclerView() {
        if (this.romRecyclerView == null) {
            this.romRecyclerView = findViewById(R.id.recycler_view);

            this.romRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    if (!isFloatingButtonEnabled())
                        return;

                    // Any upward scroll shows the button, a downward step of more than 20 pixels
                    // hides it, and steps of 1 to 20 leave it as it is: dy of 15 changes nothing
                    // and dy of 25 hides it. INVISIBLE keeps the button's layout space.
                    if (dy < 0)
                        MainActivity.this.setFabVisibility(View.VISIBLE);
                    else if (dy > 20)
                        MainActivity.this.setFabVisibility(View.INVISIBLE);
            }
            });
        } else {
            // Clear items.
            updateRomList(new LinkedList<GameEntry>(), false);
        }
    }

    /**
     * Preselects the current core in a single-choice list, or the first entry if no name matches.
     */
    private void showCoreSelectDialog() {
        final ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_single_choice, this.coreManager.getCoreNames());
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        int checked = 0;

        for (int i=0; i<adapter.getCount(); ++i) {
            String coreName = adapter.getItem(i);
            if (coreName.equals(this.coreManager.getCoreName())) {
                checked = i;
                break;
            }
        }

        builder.setTitle(R.string.select_core);
        builder.setSingleChoiceItems(adapter, checked, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // A pick updates the button caption and the stored core, closes the dialog, and
                // posts code 1 to reload the list for the new core. It also requests an ad when
                // ads are on and logs a select_core analytics event with the core name.
                String coreName = adapter.getItem(which);

                Button coreButton = findViewById(R.id.select_cores);
                coreButton.setText(getString(R.string.current_core) + coreName);
                MainActivity.this.coreManager.setCoreName(coreName);
                MainActivity.this.coreDialog.dismiss();
                MainActivity.this.sendWhat(handler, 1);

                if (MainActivity.this.settings.getAdStatus() != AdState.Status.NOT_NEED)
                    MainActivity.this.sendWhat(handler, 10);

                FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(MainActivity.this);
                Bundle info = new Bundle();
                info.putString("name", MainActivity.this.coreManager.getCoreName());
                firebaseAnalytics.logEvent("select_core", info);
            }
        });

        this.coreDialog = builder.create();
        if (!isFinishing())
            this.coreDialog.show();
    }

    private void showInfoDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.action_note);
        builder.setMessage(R.string.information_body);
        builder.setPositiveButton(android.R.string.ok, null);

        // The dialog is created but not shown.
        this.infoDialog = builder.create();
    }

    /**
     * Creates the billing helper and wires its callbacks. When setup succeeds with no async
     * operation running, billing is marked ready and the inventory is queried. The inventory
     * result sets the ad-hidden flag from whether the remove-ads item was bought; the purchase
     * result does the same and then restarts the app.
     */
    private void setupBilling() {
        String publicKey = getString(R.string.lvl_base64_public_key);
        this.billingHelper = new IabHelper(this, publicKey);
        this.billingReady = false;

        final IabHelper.QueryInventoryFinishedListener inventoryFinishedListener = new IabHelper.QueryInventoryFinishedListener() {
            @Override
            public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                // Check null object.
                if (MainActivity.this.billingHelper == null)
                    return;

                // Results that arrive before setup has marked billing ready are ignored.
                if (!MainActivity.this.billingReady)
                    return;

                if (result.isFailure())
                    return;

                // Get purchase history.
                String sku = MainActivity.this.settings.getRemoveAdItemId();
                Purchase purchase = inventory.getPurchase(sku);
                if (purchase != null) {
                    // The ad status is read before setAdHidden, so it reflects what was shown
                    // until now; a restart is offered only when ads had been visible.
                    boolean isAdVisible = MainActivity.this.settings.getAdStatus() != AdState.Status.NOT_NEED;

                    MainActivity.this.settings.setAdHidden(true);
                    if (isAdVisible) {
                        // Need handler for executing dialog.
                        MainActivity.this.handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                                builder.setTitle(R.string.action_note);
                                builder.setMessage(R.string.action_note_message);
                                builder.setNegativeButton(R.string.action_note_restart, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        MainActivity.this.restartApp();
                                    }
                                });

                                MainActivity.this.dialog = builder.create();
                                if (!MainActivity.this.isFinishing())
                                    MainActivity.this.dialog.show();
                            }
                        }, 500);
                    }
                } else {
                    MainActivity.this.settings.setAdHidden(false);
                }
            }
        };

        this.purchaseListener = new IabHelper.OnIabPurchaseFinishedListener() {
            @Override
            public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
                // Check null object.
                if (MainActivity.this.billingHelper == null)
                    return;

                if (result.isFailure()) {
                    // handle error
                    MainActivity.this.settings.setAdHidden(false);
                    return;
                }

                String sku = MainActivity.this.settings.getRemoveAdItemId();
                // A successful purchase of any other item clears the flag; in both cases the app
                // is restarted afterwards.
                if (purchase.getSku().equals(sku)) {
                    MainActivity.this.settings.setAdHidden(true);
                } else {
                    MainActivity.this.settings.setAdHidden(false);
                }

                MainActivity.this.restartApp();
            }
        };

        this.billingHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                if (!result.isSuccess())
                    // Oh noes, there was a problem.
                    return;

                // Check null object.
                if (MainActivity.this.billingHelper == null)
                    return;

                // If an async operation is already running, the query is skipped and billingReady
                // stays false.
                if (!MainActivity.this.billingHelper.isAsyncInProgress()) {
                    MainActivity.this.billingReady = true;
                    MainActivity.this.billingHelper.queryInventoryAsync(inventoryFinishedListener);
                }
            }
        });
    }

    /**
     * Schedules TopActivity to open 100 ms from now through a one-shot RTC alarm and then closes
     * this activity. FLAG_CANCEL_CURRENT replaces any earlier pending intent with request code 1.
     */
    private void restartApp() {
        final Intent intent = new Intent(this, TopActivity.class);
        PendingIntent pIntent = PendingIntent.getActivity(this, 1, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager alarm = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        long now = System.currentTimeMillis();
        long waitingMilliSecond = 100;
        alarm.set(AlarmManager.RTC, now + waitingMilliSecond, pIntent);
        finish();
    }

    /**
     * Asks which storage to search. Confirming turns the checked items into a list of roots for
     * startRomSearch.
     */
    private void showSearchDialog() {
        String[] storageNames = {
                getString(R.string.string_external_storage),
                getString(R.string.string_internal_storage)
        };
        boolean[] sourceType = {true, true};
        LinearLayout folderLayout = findViewById(R.id.linear_layout_for_folder_path);
        folderLayout.setVisibility(View.GONE);

        this.storageChecked = new boolean[2];
        this.storageChecked[0] = true;
        this.storageChecked[1] = true;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.action_rom_search_dialog));
        builder.setMultiChoiceItems(storageNames, sourceType, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                // Only two items exist; the guard keeps which inside storageChecked.
                if (which > 1)
                    return;

                MainActivity.this.storageChecked[which] = isChecked;
            }
        });
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ArrayList<File> storageList = new ArrayList<>();

                // Removable storage may report several paths, and each one becomes a root; the
                // internal item adds the primary external storage directory.
                if (MainActivity.this.storageChecked[0]) {
                    String[] externalStoragePaths = EmulatorUtils.getRemovableStoragePaths(MainActivity.this);
                    for (String path : externalStoragePaths)
                        storageList.add(new File(path));
                }

                if (MainActivity.this.storageChecked[1]) {
                    File internalStorage = Environment.getExternalStorageDirectory();
                    storageList.add(new File(internalStorage.getAbsolutePath()));
                }

                // With nothing checked, no search starts and the platform option is left as it
                // was. Otherwise AUTO is stored first, so the code 1 posted after the search loads
                // the table instead of opening the browser.
                if (storageList.size() > 0) {
                    MainActivity.this.settings.setPlatformOption("AUTO");
                    MainActivity.this.startRomSearch(storageList);
                }
            }
        });

        builder.setNegativeButton(getString(R.string.string_cancel), null);
        this.dialog = builder.create();
        if (!isFinishing())
            this.dialog.show();
    }

    /**
     * Handles code 6, posted when the search thread fails to reset the stored table.
     */
    private void showStorageWarning() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.action_dialog_storage_warning_title);
        builder.setMessage(R.string.action_dialog_storage_warning_message);
        builder.setPositiveButton(android.R.string.ok, null);

        this.dialog = builder.create();
        if (!isFinishing())
            this.dialog.show();
    }

    /**
     * Lists the current core's supported formats followed by the first-setup help; cancel is
     * disabled, so the dialog closes only through OK.
     */
    private void showHelp() {
        String lineFeed = System.getProperty("line.separator");
        String infoText = getString(R.string.support_file_format) + lineFeed
                + this.coreManager.getSupportedFormats() + lineFeed + lineFeed
                + getString(R.string.help_first_setup);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.help_usage);
        builder.setMessage(infoText);
        builder.setPositiveButton(android.R.string.ok, null);
        builder.setCancelable(false);

        this.helpDialog = builder.create();
        if (!isFinishing())
            this.helpDialog.show();
    }

    /**
     * Shows the current core's save data list between the two help texts; like showHelp, it closes
     * only through OK.
     */
    private void showSaveDataHelp() {
        String lineFeed = System.getProperty("line.separator");
        String infoText = getString(R.string.help_save_data_message) + lineFeed
                + this.coreManager.getSaveDataList(false) + lineFeed + lineFeed
                + getString(R.string.help_save_data_list);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.help_save_data);
        builder.setMessage(infoText);
        builder.setPositiveButton(android.R.string.ok, null);
        builder.setCancelable(false);

        this.dialog = builder.create();
        if (!isFinishing())
            this.dialog.show();
    }

    /**
     * Records the user's ad consent both in the consent library and in settings: OK stores
     * personalized and No stores non-personalized.
     */
    private void showPrivacyPolicy() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.private_policy);
        builder.setMessage(R.string.privacy_policy_message);
        builder.setCancelable(false);

        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ConsentInformation consentInformation = ConsentInformation.getInstance(MainActivity.this);
                consentInformation.setConsentStatus(ConsentStatus.PERSONALIZED);
                MainActivity.this.settings.setPersonalizedAd(true);
            }
        });

        builder.setNegativeButton(R.string.string_no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ConsentInformation consentInformation = ConsentInformation.getInstance(MainActivity.this);
                consentInformation.setConsentStatus(ConsentStatus.NON_PERSONALIZED);
                MainActivity.this.settings.setPersonalizedAd(false);
            }
        });

        builder.setNeutralButton(R.string.consent_form_check_google_policy, null);

        this.dialog = builder.create();
        if (!isFinishing()) {
            this.dialog.show();

            // The neutral button's handler is replaced after show, when getButton first returns
            // the button. The new handler opens the partner-sites policy page through a browser
            // chooser and, unlike the default handler, leaves the dialog open.
            Button policyButton = this.dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
            policyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    String webUrl = "https://policies.google.com/technologies/partner-sites";
                    Uri webUri = Uri.parse(webUrl);
                    Intent intent = new Intent(Intent.ACTION_VIEW, webUri);
                    try {
                        startActivity(Intent.createChooser(intent, getString(R.string.action_browser_app_select)));
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Builds a plain-text report in sections (GENERAL, GAME, MEMORY, an optional BIOS block and
     * USER COMMENT) and offers it through a chooser of apps that handle mailto. Only the file
     * name, not the full path, goes into the game section.
     */
    private void sendReportEmail(String filePath, String comment) {
        Intent email = new Intent();

        email.setAction(Intent.ACTION_SENDTO);
        email.setData(Uri.parse("mailto:feedback@mail.example"));
        email.putExtra(Intent.EXTRA_SUBJECT, "[Report][" + coreManager.getCoreName() + "] Non-Working game");

        String lineFeed = System.getProperty("line.separator");
        String infoText = "::GENERAL" + lineFeed;
        // - Application version.
        infoText += "version=" + EmulatorUtils.getVersionName(this) + lineFeed;
        // - Device info.
        infoText += "Brand=" + Build.BRAND + lineFeed;
        infoText += "Device=" + Build.DEVICE + lineFeed;
        infoText += "Model=" + Build.MODEL + lineFeed;
        infoText += "Product=" + Build.PRODUCT + lineFeed;
        infoText += "Android version=" + Build.VERSION.SDK_INT + lineFeed;
        infoText += "Locale=" + Locale.getDefault() + lineFeed;
        infoText += "Cpu arch=" + Build.CPU_ABI + lineFeed;
        infoText += "Cpu neon=";
        // Neon support can only be queried when the native feature library has loaded; otherwise
        // the line reads Error.
        if (CpuFeatures.libraryLoaded) {
            infoText += CpuFeatures.isSupportNeon();
        } else {
            infoText += "Error";
        }
        infoText += lineFeed;
        infoText += "Cores=" + Runtime.getRuntime().availableProcessors() + lineFeed;
        infoText += "GLES version=" + getGlesVersion() + lineFeed;
        infoText += lineFeed;
        // - Game info.
        infoText += "::GAME" + lineFeed;
        String fileName = EmulatorUtils.getFileName(filePath);
        infoText += "FileName=" + fileName + lineFeed;
        infoText += lineFeed;
        // - Memory info.
        infoText += "::MEMORY" + lineFeed;

        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(memoryInfo);

        // totalMem needs API 16, so older devices report only available memory. Values are whole
        // megabytes by integer division: 3,221,225,472 bytes / 1,048,576 gives 3072.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            infoText += "Heap=" + (int) (memoryInfo.totalMem / (1024 * 1024)) + "[MB]" + lineFeed;
        }
        infoText += "Heap Available=" + (int) (memoryInfo.availMem / (1024 * 1024)) + "[MB]" + lineFeed;
        infoText += lineFeed;
        // - System check.
        if (this.coreManager.hasBiosSettings()) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);

            if (this.coreManager.isPlatform("NDS")) {
                // ARM7 path.
                String path = this.settings.getBiosFile("NDS_BIOS_ARM7");
                infoText += "::BIOS" + lineFeed;
                infoText += "ARM7 Path=" + path + lineFeed;
                // ARM9 path.
                path = this.settings.getBiosFile("NDS_BIOS_ARM9");
                infoText += "ARM9 Path=" + path + lineFeed;
                // ARM7+ARM9 bios setting.
                boolean enabled = sp.getBoolean("key_checkbox_bios_enable_nds", false);
                infoText += "Enable=" + enabled + lineFeed;
                infoText += lineFeed;
                // Nds firmware path.
                path = this.settings.getBiosFile("NDS_FW");
                infoText += "::Firmware" + lineFeed;
                infoText += "Path=" + path + lineFeed;
                // Nds firmware settings.
                enabled = sp.getBoolean("key_checkbox_fw_enable_nds", false);
                infoText += "Enable=" + enabled;
            } else {
                // Get bios path.
                String path = this.settings.getBiosFile("BIOS");
                // Does bios exist?
                boolean hasBios = new File(path).exists();

                infoText += "::BIOS" + lineFeed;
                // bios path.
                infoText += "Path=" + path + lineFeed;
                // HLE setting.
                if (this.coreManager.isPlatform("PSX")) {
                    String hle = sp.getString("key_list_bios_hle_psx", "auto");
                    infoText += "Mode=" + hle + lineFeed;
                }
                // Check bios file.
                infoText += "File check=";
                if (hasBios) {
                    infoText += "Exists";
                } else {
                    infoText += "Not found";
                }
            }

            infoText += lineFeed + lineFeed;
        }

        infoText += "::USER COMMENT" + lineFeed;
        infoText += comment + lineFeed;

        email.putExtra(Intent.EXTRA_TEXT, infoText);

        // An ActivityNotFoundException is caught and printed, and the report is not sent.
        try {
            startActivity(Intent.createChooser(email, getString(R.string.action_email_send_app_select)));
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Passes the current core's help file to the help screen in the FILE extra.
     */
    private void openHelpActivity() {
        Intent intent = new Intent(this, HelpActivity.class);
        intent.putExtra("FILE", this.coreManager.getHelpFile());
        startActivity(intent);
    }

    /**
     * reqGlEsVersion holds the major version in its upper 16 bits and the minor version in its
     * lower 16 bits, so hex shows both: 0x30001 becomes "30001" for 3.1 and 0x20000 becomes
     * "20000" for 2.0.
     */
    private String getGlesVersion() {
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        ConfigurationInfo config = am.getDeviceConfigurationInfo();
        return Integer.toHexString(config.reqGlEsVersion);
    }

    /**
     * Records the position first, so later results redraw this row even when no menu appears.
     * Folders get no menu, and neither do files that are not ECM, 7z, rar or zip by name and fail
     * the non-strict extension check. The first and third items of the inflated menu are hidden
     * before it shows.
     */
    public void showRomPopupMenu(View view, final GameEntry entry, final int position) {
        this.selectedPosition = position;
        File file = new File(entry.filePath);
        if (file.isDirectory())
            return;

        // check to be able to show context menu.
        boolean showContextMenu = true;
        String filename = entry.title;
        if(!EmulatorUtils.isEcmFile(filename) && !EmulatorUtils.is7zFile(filename) && !EmulatorUtils.isRarFile(filename)
                && !EmulatorUtils.isZipFile(filename) && !this.coreManager.isSupportedExtension(filename, false)) {
            showContextMenu = false;
        }

        if (showContextMenu) {
            PopupMenu popupMenu = new PopupMenu(this, view);
            popupMenu.getMenuInflater().inflate(R.menu.menu_main_context, popupMenu.getMenu());
            popupMenu.getMenu().getItem(0).setVisible(false);
            popupMenu.getMenu().getItem(2).setVisible(false);
            popupMenu.show();

            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    return handleRomContextItem(item, entry, position);
                }
            });
        }
    }

    /**
     * The checks run in order: a missing file shows a toast, a folder is browsed, and archives
     * that always need unpacking (7z, rar, ECM, or zip on PSX) go to the unpacker. Other zips are
     * checked next, then files with a plain supported extension, and anything else shows a
     * not-supported toast.
     */
    public void openRom(GameEntry entry, int position) {
        this.selectedPosition = position;
        File currentLocation = new File(entry.filePath);

        if (!currentLocation.exists()) {
            String message = entry.filePath + getString(R.string.string_file_no_exist);
            ToastCompat.makeText(this, message, Toast.LENGTH_LONG).show();

        } else if(entry.isFolder) {
            // Searching child directory.
            browseFolder(entry.filePath);

        } else if(EmulatorUtils.is7zFile(entry.filePath) || EmulatorUtils.isRarFile(entry.filePath)
                || EmulatorUtils.isEcmFile(entry.filePath) || (this.coreManager.isPlatform("PSX") && EmulatorUtils.isZipFile(entry.filePath))) {
            launchFileDec(entry.filePath);

        } else if(EmulatorUtils.isZipFile(entry.filePath)) {
            // Large zips go to the unpacker before their entries are read.
            if (EmulatorUtils.isLargeFile(currentLocation)) {
                launchFileDec(entry.filePath);
                return;
            }

            // Check ZIP archived file.
            String entryName = EmulatorUtils.findGameEntryName(this, currentLocation);
            // A zip with no recognised game entry is refused, and a multi-disc zip goes to the
            // unpacker.
            if (entryName == null) {
                String message = entry.filePath + getString(R.string.string_not_supported_file);
                ToastCompat.makeText(this, message, Toast.LENGTH_LONG).show();
            } else if (EmulatorUtils.isMultiDiscArchive(this, currentLocation)) {
                // ZIP multi disc file.
                launchFileDec(entry.filePath);
            } else {
                // Normal ZIP file.
                if (this.billingHelper != null && this.billingHelper.isAsyncInProgress())
                    this.billingHelper.dispose();

                // A single-game zip is handed to the game screen as it is, with no unpacking; a
                // billing operation still running is disposed first.
                Intent intent = new Intent(this, GameStartActivity.class);
                intent.putExtra("ROM_FILE", entry.filePath);
                startActivityForResult(intent, gameRequestCode);
            }

        } else if(this.coreManager.isSupportedExtension(entry.filePath, true)) {
            // A billing operation still running is disposed before leaving for the game.
            if (this.billingHelper != null && this.billingHelper.isAsyncInProgress())
                this.billingHelper.dispose();

            Intent intent = new Intent(this, GameStartActivity.class);
            intent.putExtra("ROM_FILE", entry.filePath);
            startActivityForResult(intent, gameRequestCode);
        } else {
            String message = entry.filePath + getString(R.string.string_not_supported_file);
            ToastCompat.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Opens the unpacker for a result; its NEW_FILE_ADDED extra decides in onActivityResult
     * whether the list is reloaded.
     */
    private void launchFileDec(String filePath) {
        Intent intent = new Intent(this, FileDecActivity.class);
        intent.putExtra("FILE", filePath);
        startActivityForResult(intent, fileDecRequestCode);
    }
}
