/*
 * Hosts one game session. It reads the ROM path and launch mode from the intent, pushes
 * per-platform options into EmulatorCore, loads the ROM on a worker thread, and then runs the
 * frame loop on its own thread through run(), which picks biosLoop or emulationLoop. The UI thread
 * never runs frames itself. It steers the loop through shared flags such as emuPaused,
 * stopRequested, resetRequested, diskSwapPending, saveStateRequested, loadStateRequested,
 * pendingRewindSteps and emuExited, which the loop polls between frames. Key, motion, MOGA and
 * touch input are matched against stored controller profiles and handed to the RenderCallback,
 * which the loop forwards to the core for two players each frame. Most menus and dialogs pause
 * emulation while open, and finish or onDestroy run shutdownEmulator once to stop the loop,
 * optionally write the quick save, and release audio and video after the core is closed.
 */
package com.multi.emulator;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.multi.emulator.ads.AdState;
import com.multi.emulator.ads.BannerAdManager;
import com.multi.emulator.ads.InterstitialManager;
import com.multi.emulator.cheat.CheatManager;
import com.multi.emulator.checks.CoreSettings;
import com.multi.emulator.controller.ControllerDatabase;
import com.multi.emulator.controller.ControllerProfile;
import com.multi.emulator.emu.AudioOutput;
import com.multi.emulator.emu.ClockBatteryOverlay;
import com.multi.emulator.emu.FpsCounter;
import com.multi.emulator.emu.GlRenderView;
import com.multi.emulator.emu.MogaController;
import com.multi.emulator.emu.RenderCallback;
import com.multi.emulator.macro.MacroPlayer;
import com.multi.emulator.utility.CpuFeatures;
import com.multi.emulator.utility.EmulatorUtils;

import java.io.File;
import java.io.FileInputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class SecondActivity extends AppCompatActivity implements Runnable {

    //Bundle keys
    private static final String STATE_KEY = "REQUESTING_STATE_SAVE";

    private final String tag = SecondActivity.class.getSimpleName();

    //Menu indexes
    private final int MENU_X_ITEM_INDEX = 0;
    private final int MENU_X_SCREEN_SIZE = 1;
    private final int MENU_X_SNAPSHOT_INDEX = 2;
    private final int MENU_X_RESET_INDEX = 3;
    private final int MENU_X_EXIT_INDEX = 4;

    /**
     * Ids attached to the menu entries by buildMenuItems and compared with item.getId() in the
     * menuItems callback. Each needs a distinct value because the callback runs only the first
     * branch whose id is equal.
     */
    private final long MENUITEM_ID_X_CONTTROLLER = 0;
    private final long MENUITEM_ID_SCREEN_SIZE = 1;
    private final long MENUITEM_ID_SCREEN_SHOT = 2;
    private final long MENUITEM_ID_RESET = 3;
    private final long MENUITEM_ID_EXIT = 4;
    private final long MENUITEM_ID_SAVE_STATE = 5;
    private final long MENUITEM_ID_LOAD_STATE = 6;
    private final long MENUITEM_ID_CHEAT = 7;
    private final long MENUITEM_ID_CHANGE_DISC = 8;
    private final long MENUITEM_ID_SWAP_AB_FDS = 9;
    private final long MENUITEM_ID_TOUCH_INPUT = 10;

    /**
     * Path of the game being played. selectDisk replaces it with a newly chosen disc, and
     * quickSavePath and every slot path built from it then refer to that disc as well.
     */
    private String romPath;
    /**
     * When set and non-empty, loadRom hands this file to the core instead of romPath. Save, cheat
     * and thumbnail paths are still derived from romPath.
     */
    private String unarchivedPath;
    /**
     * Launch mode from the intent. "BIOS" makes run() use biosLoop and skips state restore and
     * cheats, and "FDS" adds the disk-side swap entry for NES.
     */
    private String mode;
    /**
     * When false, startEmulation restores the state in slot loadSlot as soon as the loop has run
     * its first frame. Slot 0 means the quick save.
     */
    private boolean newStart;
    private int loadSlot;

    private CoreSettings platform;
    private GlRenderView glView;
    private StoragePathManager saveFiles;
    /**
     * "hold" makes fast forward last only while its key or button is held. Any other value gives
     * toggle behaviour. The real value is read from preferences in initEmulatorCore.
     */
    private String fastForwardType;
    /**
     * Flipped by every toggleFastForward call. It is true while the speed taken from preferences
     * is applied to audio and frame skip.
     */
    private boolean fastForwardActive;
    private boolean rewindEnabled;
    private String quickSavePath;
    private AudioOutput audioOutput;
    /**
     * ActivityHandler bound to the UI thread. It shows info-board text for message 1 and also runs
     * posted Runnables such as the delayed state load and the toolbar auto-hide. It stays null
     * until onCreate passes its extras check.
     */
    private Handler uiHandler;
    private RenderCallback touchController;
    /**
     * Controller profiles from ControllerDatabase, reloaded when the controller screen returns
     * with request code 4. It is null until loadPadBindings first runs.
     */
    private List<ControllerProfile> padBindings;
    private FpsCounter frameLimiter;
    private boolean cheatsEnabled;
    private CheatManager cheatLoader;
    /**
     * The AlertDialog shown most recently. The menu's dismiss listener checks it so emulation
     * stays paused while a dialog opened from the menu is up, and onDestroy dismisses it.
     */
    private AlertDialog currentDialog;
    /**
     * Number of frames between rewind points, computed in applyRewindSettings and used by the
     * rewind dialog to turn steps into seconds.
     */
    private int rewindStepFrames;
    private int initialVolume;
    /**
     * True while a pausing dialog is up. onResume and the rewind dialog buttons clear emuPaused
     * only when this is false, so closing one overlay does not resume the game under another.
     */
    private boolean dialogOpen;
    private MogaController mogaController;

    private BannerAdManager adBanner;
    private InterstitialManager interstitialAd;
    private String initialRomPath;
    private List<String> diskPaths;
    private SharedPreferences prefs;
    private NotificationManager notificationManager;

    /**
     * Read by shutdownEmulator. When true, the quick save slot is written with a thumbnail before
     * the core closes. onCreate defaults it to true and the exit dialog sets it from the user's
     * choice.
     */
    private boolean saveOnExit;
    /**
     * Last key action seen on the fast-forward binding, -1 before any. dispatchPadInput toggles on
     * ACTION_DOWN only when the previous action was not also a down, which filters out key
     * auto-repeat.
     */
    private int lastFastForwardAction;
    private boolean showFps;
    /**
     * True from launching the state list until its result is handled. If the activity was
     * recreated meanwhile (emuThread is null), captureThumbnail and requestSaveState fall back to
     * the files of quick save slot 0.
     */
    private boolean stateSavePending;
    private FrameLayout topFrame;
    private ClockBatteryOverlay statusOverlay;

    private Thread emuThread;
    /**
     * Set by requestSaveState for a deferred save. The frame loop writes pendingStatePath between
     * frames and then clears it.
     */
    private volatile boolean saveStateRequested;
    /**
     * Set by requestLoadState. The loop honours it only after the first full frame has run
     * (emuStarted) and then clears it.
     */
    private volatile boolean loadStateRequested;
    /**
     * A single path shared by save and load requests. It is written on the UI thread and read by
     * the frame loop when it consumes either request.
     */
    private String pendingStatePath;
    private boolean emuStarted;
    /**
     * Consumed by the frame loop, which calls EmulatorCore.reset before the next frame and clears
     * it.
     */
    private boolean resetRequested;
    /**
     * Set by queueDiskSwap. The loop calls EmulatorCore.swapDisk with pendingDiskPath and
     * pendingDiskIndex before the next frame and then clears it.
     */
    private boolean diskSwapPending;
    private String pendingDiskPath;
    /**
     * Set to -1 when a disc file path is given instead of a disc index.
     */
    private int pendingDiskIndex;
    /**
     * Set when the core fails to initialise, when intent extras are missing, or when the game file
     * cannot be loaded. shutdownEmulator then only drops the notification and clears the pause
     * flags.
     */
    private boolean fatalError;
    /**
     * Makes shutdownEmulator run once even though both finish and onDestroy call it.
     */
    private boolean cleanupDone;
    /**
     * Raised by waitForEmuThreadStop. The loop clears it when it leaves its frame loop, and that
     * reset is what the waiter polls for.
     */
    private volatile boolean stopRequested;
    /**
     * False until onResume starts loading the core. Both input handlers ignore events while it is
     * false, and deactivateCore resets it in onCreate.
     */
    private boolean coreLoaded;
    /**
     * Guards runMacro so that a trigger arriving while a macro is still playing does not start a
     * second, overlapping playback.
     */
    private boolean macroRunning;
    /**
     * Polled by the frame loop between frames. While it is true the core and audio are paused and
     * the thread sleeps in 100 ms steps.
     */
    private volatile boolean emuPaused;
    private MaterialDialog loadingDialog;
    private MaterialDialog rewindDialog;
    private MaterialDialog menuDialog;
    /**
     * Exit handshake flag. shutdownEmulator sets it, and the emulation thread, after leaving its
     * frame loop, closes the core and sets it back to false.
     */
    private volatile boolean emuExited;
    /**
     * A value of -1 means no rewind is pending. A value of 0 or more is a step count that the loop
     * passes to EmulatorCore.rewind, even while paused, before resetting it to -1.
     */
    private volatile int pendingRewindSteps;

    /**
     * Adapter behind the in-game menu. Selecting an entry first dismisses the menu and then
     * dispatches on the item id. The state, cheat and disk screens are started for a result with
     * request codes 0 to 3, which onActivityResult handles.
     */
    private final com.afollestad.materialdialogs.simplelist.MaterialSimpleListAdapter menuItems = new com.afollestad.materialdialogs.simplelist.MaterialSimpleListAdapter(new com.afollestad.materialdialogs.simplelist.MaterialSimpleListAdapter.Callback() {
        @Override
        public void onMaterialListItemSelected(MaterialDialog dialog, int index, com.afollestad.materialdialogs.simplelist.MaterialSimpleListItem item) {
            if (dialog == null) {
                return;
            }
            dialog.dismiss();

            final long itemID = item.getId();
            if (itemID == MENUITEM_ID_X_CONTTROLLER) {
                showControllerDialog();

            } else if (itemID == MENUITEM_ID_SCREEN_SIZE) {
                showScreenSizeDialog();

            } else if (itemID == MENUITEM_ID_SCREEN_SHOT) {
                takeSnapshot();

            } else if (itemID == MENUITEM_ID_RESET) {
                showResetDialog();

            } else if (itemID == MENUITEM_ID_EXIT) {
                showExitDialog();

// Save State
            } else if (itemID == MENUITEM_ID_SAVE_STATE) {
                // Marks a list-driven save or load as in progress. onSaveInstanceState then keeps
                // it, and the quick-save fallbacks apply if this activity is recreated while the
                // list is open.
                stateSavePending = true;
                Intent saveIntent = new Intent(getApplicationContext(), StateSaveActivity.class);
                saveIntent.putExtra("ROM_FILE_PATH", romPath);
                saveIntent.putExtra("TYPE", "save");
                startActivityForResult(saveIntent, 0);

// Load State
            } else if (itemID == MENUITEM_ID_LOAD_STATE) {
                stateSavePending = true;
                Intent loadIntent = new Intent(getApplicationContext(), StateSaveActivity.class);
                loadIntent.putExtra("ROM_FILE_PATH", romPath);
                loadIntent.putExtra("TYPE", "load");
                startActivityForResult(loadIntent, 1);

// Cheat
            } else if (itemID == MENUITEM_ID_CHEAT) {
                Intent cheatIntent = new Intent(getApplicationContext(), CheatActivity.class);
                cheatIntent.putExtra("ROM_FILE_PATH", romPath);
                startActivityForResult(cheatIntent, 2);

// PSX disk
            } else if (itemID == MENUITEM_ID_CHANGE_DISC) {
                Intent diskIntent = new Intent(getApplicationContext(), PsxDiskSwapActivity.class);

                // With more than one disc reported by the core, the picker opens in "index" mode
                // with the disc count as upper bound; otherwise it opens in "all" mode.
                // onActivityResult case 3 reads back SWAP_FILE or SWAP_INDEX and passes them to
                // selectDisk.
                final int maxIndex = EmulatorCore.getDiskCount();
                final String swapMode = (maxIndex > 1) ? "index" : "all";
                diskIntent.putExtra("SWAP_MODE", swapMode);
                diskIntent.putExtra("SWAP_MAX_INDEX", maxIndex);
                diskIntent.putExtra("ROM_FILE_PATH", romPath);
                startActivityForResult(diskIntent, 3);

// NES fds
            } else if (itemID == MENUITEM_ID_SWAP_AB_FDS) {
                // Sends the NES disk-side switch option to the core with an empty value. No dialog
                // is opened, so emulation resumes as soon as the menu's dismiss listener runs.
                EmulatorCore.setOption("gameset_nes_fds_switch_side", "");

            } else if (itemID == MENUITEM_ID_TOUCH_INPUT) {
                showTouchInputDialog();
            }
        }
    });

    /**
     * Handler that holds the activity only weakly, so queued messages do not keep a finished
     * activity alive; messages that arrive after it is gone are dropped. Message 1 shows its
     * String obj on the info board and schedules message 2 four seconds later, and message 2
     * clears the board.
     */
    private static class ActivityHandler extends Handler {
        private final WeakReference<SecondActivity> activityRef;

        ActivityHandler(SecondActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message message) {
            SecondActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }

            switch (message.what) {
                case 1:
                    activity.showInfoBoard((String) message.obj);
                    activity.sendUiMessageDelayed(2, 4000);
                    break;
                case 2:
                    activity.showInfoBoard("");
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Translates the GBA frame-skip index into the core's interval string: "1" becomes "1/3", "2"
     * becomes "2", "3" becomes "4", and anything else stays "0". A BIOS path is passed only when
     * the BIOS checkbox is on and a path other than "none" is stored; otherwise the core gets an
     * empty path.
     */
    private void applyGbaSettings() {
        String interval = "0";

        final String frameSkip = prefs.getString("key_list_core_frame_skip_mode_gba", "0");
        switch (frameSkip) {
            case "0":
                interval = "0";
                break;
            case "1":
                interval = "1/3";
                break;
            case "2":
                interval = "2";
                break;
            case "3":
                interval = "4";
                break;
            default:
                break;
        }
        EmulatorCore.setOption("gameset_frame_skip", interval);

        String biosPath = "";
        if (prefs.getBoolean("key_checkbox_bios_enable_gba", false)) {
            biosPath = saveFiles.getBiosPath("BIOS");
            if (biosPath.equals("none")) {
                biosPath = "";
            }
        }
        EmulatorCore.setOption("gameset_set_bios_path", biosPath);
    }

    /**
     * Forwards the palette and hardware-type list values unchanged, and the Super Game Boy border
     * flag as the string "true" or "false" (default "true").
     */
    private void applyGbcSettings() {
        EmulatorCore.setOption("gameset_gb_palette", prefs.getString("key_list_video_palette_gbc", "0"));
        EmulatorCore.setOption("gameset_gb_hwtype", prefs.getString("key_list_hw_type_gbc", "0"));
        EmulatorCore.setOption("gameset_gb_sgb_borders", prefs.getBoolean("key_checkbox_core_sgb_border_gbc", true) ? "true" : "false");
    }

    /**
     * Unlike GBA, the stored BIOS path is passed as it is, including the "none" marker when
     * nothing is set, and there is no enable checkbox.
     */
    private void applyNesSettings() {
        EmulatorCore.setOption("opt_overscan", prefs.getBoolean("key_checkbox_core_show_overscan_nes", false) ? "true" : "false");

        String biosPath = saveFiles.getBiosPath("BIOS");
        EmulatorCore.setOption("gameset_set_bios_path", biosPath);
    }

    /**
     * Configures memory cards, BIOS handling, NEON-only GPU options, SPU reverb and interpolation,
     * region, frame skip and pad type, in that order. It then shows the chosen pad type on the
     * info board and reloads the touch layout after the pad type is set.
     */
    private void applyPsxSettings() {
        final String mcrPlayer1Path = getMemoryCardPath(romPath, 1);
        final String mcrPlayer2Path = getMemoryCardPath(romPath, 2);
        EmulatorCore.setMemoryCards(mcrPlayer1Path, mcrPlayer2Path);

        final String biosSetting = prefs.getString("key_list_bios_hle_psx", "auto");
        final String biosPath = saveFiles.getBiosPath("BIOS");
        // The HLE setting "on" sends "none" instead of a BIOS path. "off", "auto" and any unknown
        // value all send the stored BIOS path.
        switch (biosSetting) {
            case "on":
                EmulatorCore.setOption("gameset_set_bios_path", "none");
                break;
            case "off":
            case "auto":
            default:
                EmulatorCore.setOption("gameset_set_bios_path", biosPath);
                break;
        }

        // Both NEON options are forced to "disabled" on CPUs without NEON, whatever the two
        // preferences say.
        if (CpuFeatures.isSupportNeon()) {
            if (prefs.getBoolean("key_checkbox_core_gpu_upscaling_psx", false)) {
                EmulatorCore.setOption("gameset_psx_neon_enhancement", "enabled");
            } else {
                EmulatorCore.setOption("gameset_psx_neon_enhancement", "disabled");
            }

            if (prefs.getBoolean("key_checkbox_core_gpu_speedhack_psx", false)) {
                EmulatorCore.setOption("gameset_psx_neon_no_main", "enabled");
            } else {
                EmulatorCore.setOption("gameset_psx_neon_no_main", "disabled");
            }
        } else {
            EmulatorCore.setOption("gameset_psx_neon_enhancement", "disabled");
            EmulatorCore.setOption("gameset_psx_neon_no_main", "disabled");
        }

        if (prefs.getBoolean("key_checkbox_core_spu_reverb_psx", false)) {
            EmulatorCore.setOption("gameset_psx_spu_reverb", "on");
        } else {
            EmulatorCore.setOption("gameset_psx_spu_reverb", "off");
        }

        String interpolation = prefs.getString("key_list_core_spu_interpolation_psx", "off");
        EmulatorCore.setOption("gameset_psx_spu_interpolation", interpolation);

        String region;
        String regionSetting = prefs.getString("key_list_region_psx", "auto");
        // Only "eur" selects PAL and "auto" selects Automatic. "usa", "jap" and unknown values all
        // fall back to NTSC.
        switch (regionSetting) {
            case "auto":
                region = "Automatic";
                break;
            case "eur":
                region = "PAL";
                break;
            case "usa":
            case "jap":
            default:
                region = "NTSC";
                break;
        }
        EmulatorCore.setOption("gameset_region", region);

        final String frameSkip = prefs.getString("key_list_core_frame_skip_psx", "0");
        EmulatorCore.setOption("gameset_frame_skip", frameSkip);

        final String controllerType = prefs.getString("key_list_core_controller_type_psx", "standard");
        // The same pad type is applied to both controller ports, so the two players always share
        // one type.
        EmulatorCore.setOption("gameset_psx_pad1_type", controllerType);
        EmulatorCore.setOption("gameset_psx_pad2_type", controllerType);

        final String controllerTypeTitle = getString(R.string.settings_core_controller_type_title);
        if (controllerType.equals("standard")) {
            String type = controllerTypeTitle + ": " + getString(R.string.settings_core_controller_type_standard);
            sendUiMessage(1, type);
        } else {
            String type = controllerTypeTitle + ": " + getString(R.string.settings_core_controller_type_analog);
            sendUiMessage(1, type);
        }

        touchController.reloadLayout();

    }

    /**
     * Passes the personal data as strings. An unset birthday defaults to year 1970, month 1 and
     * day 1, and an unset name to an empty string.
     */
    private void applyWscSettings() {
        final String userName = prefs.getString("key_settings_core_personal_data_name_wsc", "");
        final int birthdayYear = prefs.getInt("key_settings_core_personal_data_birthday_year_wsc", 1970);
        final int birthdayMonth = prefs.getInt("key_settings_core_personal_data_birthday_month_wsc", 1);
        final int birthdayDay = prefs.getInt("key_settings_core_personal_data_birthday_day_wsc", 1);
        EmulatorCore.setOption("gameset_wsc_personal_name", userName);
        EmulatorCore.setOption("gameset_wsc_personal_year", String.valueOf(birthdayYear));
        EmulatorCore.setOption("gameset_wsc_personal_month", String.valueOf(birthdayMonth));
        EmulatorCore.setOption("gameset_wsc_personal_day", String.valueOf(birthdayDay));

        final String sexSetting = prefs.getString("key_list_settings_core_personal_data_sex_wsc", "");
        final String bloodSetting = prefs.getString("key_list_settings_core_personal_data_blood_wsc", "");

        // Unset or unknown choices stay 0. For example, "female" gives "2" and blood type "AB"
        // gives "4".
        int sexValue = 0;
        switch (sexSetting) {
            case "male":
                sexValue = 1;
                break;
            case "female":
                sexValue = 2;
                break;
        }
        EmulatorCore.setOption("gameset_wsc_personal_sex", String.valueOf(sexValue));

        int bloodValue = 0;
        switch (bloodSetting) {
            case "A":
                bloodValue = 1;
                break;
            case "B":
                bloodValue = 2;
                break;
            case "O":
                bloodValue = 3;
                break;
            case "AB":
                bloodValue = 4;
                break;
        }
        EmulatorCore.setOption("gameset_wsc_personal_blood", String.valueOf(bloodValue));

        final boolean isPortraitMode = prefs.getBoolean("key_checkbox_core_enable_portrait_mode_wsc", false);
        // Portrait mode is sent as "true"/"false" and also reported on the info board, so the
        // player sees which screen mode the core was given.
        EmulatorCore.setOption("gameset_wsc_portrait", isPortraitMode ? "true" : "false");

        String info = getString(R.string.settings_screen_mode_title) + ": ";
        if (isPortraitMode) {
            sendUiMessage(1, info + getString(R.string.settings_core_wsc_portrait_mode_on));
        } else {
            sendUiMessage(1, info + getString(R.string.settings_core_wsc_portrait_mode_off));
        }
    }

    /**
     * The BIOS path is passed as stored. The overclock multiplier and CD speed list values go
     * through unchanged, and the two checkboxes become "enabled" or "disabled".
     */
    private void applyPceSettings() {
        final String biosPath = saveFiles.getBiosPath("BIOS");
        EmulatorCore.setOption("gameset_set_bios_path", biosPath);

        EmulatorCore.setOption("pce_ocmultiplier", prefs.getString("key_list_core_pce_ocmultiplier", "1"));
        EmulatorCore.setOption("pce_cdspeed", prefs.getString("key_list_core_pce_cdspeed", "1"));
        EmulatorCore.setOption("pce_nospritelimit", prefs.getBoolean("key_core_pce_nospritelimit", false) ? "enabled" : "disabled");
        EmulatorCore.setOption("pce_cdimagecache", prefs.getBoolean("key_core_pce_cdimagecache", false) ? "enabled" : "disabled");
    }

    /**
     * Uses the same index-to-interval mapping as GBA, but the default index is "1", so an unset
     * preference gives "1/3".
     */
    private void applyN64Settings() {
        String interval = "0";
        final String frameSkip = prefs.getString("key_list_core_frame_skip_mode_n64", "1");
        switch (frameSkip) {
            case "0":
                interval = "0";
                break;
            case "1":
                interval = "1/3";
                break;
            case "2":
                interval = "2";
                break;
            case "3":
                interval = "4";
                break;
            default:
                break;
        }
        EmulatorCore.setOption("gameset_frame_skip", interval);

        // CPU Type
        EmulatorCore.setOption("gameset_n64_cpu_type", "dynamic_recompiler");
        // RSP Mode
        EmulatorCore.setOption("gameset_n64_rsp_mode", "HLE");
        // Dithering filter
        final boolean enableDitheringFilter = false;
        // enableDitheringFilter is a constant false, so display mode is always sent as "false".
        // CPU type and RSP mode above are fixed in the same way and do not come from preferences.
        EmulatorCore.setOption("gameset_n64_disp_mode", enableDitheringFilter ? "true" : "false");

    }

    /**
     * Frame skip maps "auto" to "-1", "off" to "0", "low" to "2", "middle" to "5" and "high" to
     * "9". An unknown value keeps the initial "-1".
     */
    private void applyNdsSettings() {
        ///////////
        // frame skip
        ///////////
        String interval = "-1";
        final String frameSkip = prefs.getString("key_list_core_frame_skip_mode_nds", "auto");
        switch (frameSkip) {
            case "auto":
                interval = "-1";
                break;
            case "off":
                interval = "0";
                break;
            case "low":
                interval = "2";
                break;
            case "middle":
                interval = "5";
                break;
            case "high":
                interval = "9";
                break;
            default:
                break;
        }
        EmulatorCore.setOption("gameset_frame_skip", interval);

        ///////////
        // cpu
        ///////////
        EmulatorCore.setOption("gameset_nds_cpu_type", prefs.getString("key_list_core_cpu_nds", "2"));
        EmulatorCore.setOption("gameset_nds_cpu_advance_cycle", prefs.getBoolean("checkbox_core_cpu_cycle_nds", true) ? "true" : "false");

        ///////////
        // general
        ///////////
        EmulatorCore.setOption("gameset_nds_use_mmap_load", prefs.getBoolean("key_checkbox_core_use_mmp_fast_load_nds", true) ? "true" : "false");

        // "OpenGLES" maps to "1" and "Soft" (the default) to "2". "None" and any unknown name map
        // to "0".
        String rendererType;
        final String rendererString = prefs.getString("key_list_core_3d_renderer_nds", "Soft");
        switch (rendererString) {
            case "OpenGLES":
                rendererType = "1";
                break;
            case "Soft":
                rendererType = "2";
                break;
            case "None":
            default:
                rendererType = "0";
                break;
        }
        EmulatorCore.setOption("gameset_nds_renderer_type", rendererType);

        ///////////
        // rom slot
        ///////////
        String romslotRomPath = saveFiles.getNdsGbaSlotFile();
        // The GBA slot cartridge is set only when its path is not "none" and the file exists. Its
        // save file is passed only when that also exists. Slot type "3" is sent with a cartridge
        // and "0" without one, and in that case both paths are emptied.
        boolean isExistRomslotRom = false;
        if (!romslotRomPath.equals("none")) {
            isExistRomslotRom = (new File(romslotRomPath)).exists();
        }

        if (isExistRomslotRom) {
            String romslotSramPath = saveFiles.getNdsGbaSlotSaveFile();
            boolean isExistRomslotSram = false;
            if (!romslotSramPath.equals("none")) {
                isExistRomslotSram = (new File(romslotSramPath)).exists();
            }

            EmulatorCore.setOption("gameset_nds_gba_slot_file", romslotRomPath);
            EmulatorCore.setOption("gameset_nds_gba_slot_sav_file", isExistRomslotSram ? romslotSramPath : "");
            EmulatorCore.setOption("gameset_nds_gba_slot_type", "3");
        } else {
            EmulatorCore.setOption("gameset_nds_gba_slot_file", "");
            EmulatorCore.setOption("gameset_nds_gba_slot_sav_file", "");
            EmulatorCore.setOption("gameset_nds_gba_slot_type", "0");
        }

        ///////////
        // bios & firmware
        ///////////
        EmulatorCore.setOption("gameset_nds_use_bios", prefs.getBoolean("key_checkbox_bios_enable_nds", false) ? "true" : "false");
        // The ARM7, ARM9 and firmware paths are always sent. The use-BIOS and use-firmware flags
        // decide whether the core uses them, and booting from firmware is always off.
        EmulatorCore.setOption("gameset_nds_arm7bios_path", saveFiles.getBiosPath("NDS_BIOS_ARM7"));
        EmulatorCore.setOption("gameset_nds_arm9bios_path", saveFiles.getBiosPath("NDS_BIOS_ARM9"));
        EmulatorCore.setOption("gameset_nds_use_fw", prefs.getBoolean("key_checkbox_fw_enable_nds", false) ? "true" : "false");
        EmulatorCore.setOption("gameset_nds_fw_path", saveFiles.getBiosPath("NDS_FW"));
        EmulatorCore.setOption("gameset_nds_fw_language", prefs.getString("key_list_core_firmware_language_nds", "1"));
        EmulatorCore.setOption("gameset_nds_boot_from_fw", "false");
    }

    /**
     * The region list value is passed to the core unchanged; the default is "0".
     */
    private void applyMdSettings() {
        final String regionString = prefs.getString("key_list_region_md", "0");
        EmulatorCore.setOption("gameset_region", regionString);
    }

    /**
     * The PSP system directory is the app's assets path. The latency, language, clock speed,
     * button preference and internal resolution list values are forwarded as stored.
     */
    private void applyPspSettings() {
        final String pspSystemDir = saveFiles.getAssetsPath();
        EmulatorCore.setOption("gameset_psp_system_dir", pspSystemDir);

        EmulatorCore.setOption("gameset_psp_audio_latency", prefs.getString("key_list_core_audio_latency_psp", "1"));

        EmulatorCore.setOption("gameset_system_language", prefs.getString("key_list_core_system_language_psp", "english"));

        EmulatorCore.setOption("gameset_psp_cpu_clock_speed", prefs.getString("key_list_core_cpu_clock_speed_psp", "off"));

        EmulatorCore.setOption("gameset_psp_button_preference", prefs.getString("key_list_core_button_preference_psp", "cross"));

        String frameSkipAutoMode = "false";
        String frameSkip = prefs.getString("key_list_core_frame_skip_psp", "OFF");
        // "OFF" sends a skip of "0" with auto mode off. "AUTO" turns auto mode on with a skip of
        // "1". Any other stored value is passed through unchanged as a fixed skip count with auto
        // mode off.
        switch (frameSkip) {
            case "OFF":
                frameSkip = "0";
                break;
            case "AUTO":
                frameSkipAutoMode = "true";
                frameSkip = "1";
                break;
        }
        EmulatorCore.setOption("gameset_frame_skip_auto_mode", frameSkipAutoMode);
        EmulatorCore.setOption("gameset_frame_skip", frameSkip);

        EmulatorCore.setOption("gameset_internal_resolution", prefs.getString("key_list_core_gpu_internal_resolution_psp", "480x272"));
    }

    /**
     * Maps the layout-direction preference to an ActivityInfo orientation; an unknown value leaves
     * it unspecified. The VR checkbox overrides the choice with landscape and announces VR mode on
     * the info board.
     */
    private void applyOrientation() {

        final String orientationMode = prefs.getString("list_settings_layout_direction_key", "auto");
        int orientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        switch (orientationMode) {
            case "landscape":
                orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                break;
            case "portrait":
                orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                break;
            case "auto":
                orientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
                break;
            case "reverse_landscape":
                orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                break;
            case "reverse_portrait":
                orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                break;
            default:
                break;
        }

        // VR mode always runs in landscape
        if (prefs.getBoolean("key_cb_vr_enable", false)) {
            final String vrInfo = getString(R.string.vr_mode_enable);
            sendUiMessage(1, vrInfo);
            orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        }

        setRequestedOrientation(orientation);
    }

    /**
     * Runs on the UI thread once the ROM is loaded. Audio is created before the thread starts
     * because both loops use audioOutput from their first pass. In BIOS mode the method returns
     * right after starting the thread, so it neither restores a state nor applies cheats.
     */
    private void startEmulation() {
        initAudio();

        frameLimiter.setShowFps(showFps);

        emuThread = new Thread(this);
        emuThread.start();

        if (mode.equals("BIOS")) {
            return;
        }

        // Skipped for a new start or when a load is already queued. Slot 0 maps to the quick save
        // path; for example, loadSlot 3 loads the state file of slot 3. The loop applies the
        // request only after its first frame.
        if (!newStart && !loadStateRequested) {
            final int slot = loadSlot;
            final String stateDataPath;

            if (slot == 0) {
                stateDataPath = quickSavePath;
            } else {
                stateDataPath = saveFiles.getDataPath(romPath, StoragePathManager.SaveDataType.KEY_STATE_SAVE_DATA, slot);
            }

            // N64 and PSP queue the state load 800 ms later on uiHandler. PSP also applies cheats
            // after 1000 ms, while the other platforms do both right away.
            if (platform.isPlatform("N64") || platform.isPlatform("PSP")) {
                uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        requestLoadState(stateDataPath);
                    }
                }, 800);
            } else {
                requestLoadState(stateDataPath);
            }
        }

        if (platform.isPlatform("PSP")) {
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    applyCheats();
                }
            }, 1000);

        } else {
            applyCheats();
        }
    }

    /**
     * Pauses emulation while shown. OK queues a core reset for the loop and reloads cheats from
     * disk, and Cancel only resumes. Both buttons clear dialogOpen so later resumes are not
     * blocked.
     */
    private void showResetDialog() {
        if (isFinishing()) {
            return;
        }

        dialogOpen = true;
        emuPaused = true;

        final String title = getString(R.string.item_playing_menu_reset);
        final String message = getString(R.string.item_playing_menu_reset_message);

        AlertDialog.Builder builder = new AlertDialog.Builder(SecondActivity.this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(false);

        builder.setNegativeButton(getString(R.string.string_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialogOpen = false;
                emuPaused = false;
            }
        });
        builder.setPositiveButton(getString(R.string.string_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogOpen = false;
                emuPaused = false;
                resetRequested = true;

                applyCheats();

            }
        });

        currentDialog = builder.create();
        currentDialog.show();
    }

    /**
     * The message and buttons follow key_list_auto_save_when_game_exit. "force_save" and "no_save"
     * offer a single OK that exits with or without saving, and any other value offers both
     * choices. Each exit goes through finish, whose shutdownEmulator reads saveOnExit.
     */
    private void showExitDialog() {

        if (isFinishing()) {
            return;
        }

        final String autoSaveSetting = prefs.getString("key_list_auto_save_when_game_exit", "confirm");
        final String title = getString(R.string.item_playing_menu_exit);

        dialogOpen = true;
        emuPaused = true;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);

        switch (autoSaveSetting) {
            case "force_save":
                builder.setMessage(R.string.item_playing_menu_exit_with_autosave_message);
                break;
            case "no_save":
                builder.setMessage(R.string.item_playing_menu_exit_with_nosave_message);
                break;
            default:
                builder.setMessage(R.string.item_playing_menu_exit_message);
                break;
        }
        builder.setCancelable(false);

        builder.setNegativeButton(R.string.string_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialogOpen = false;
                emuPaused = false;
            }
        });

        switch (autoSaveSetting) {
            case "force_save":
                builder.setPositiveButton(R.string.string_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        saveOnExit = true;
                        finish();
                    }
                });
                break;
            case "no_save":
                builder.setPositiveButton(R.string.string_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        saveOnExit = false;
                        finish();
                    }
                });
                break;
            default:
                builder.setNeutralButton(R.string.item_playing_menu_exit_without_save, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        saveOnExit = false;
                        finish();
                    }
                });
                builder.setPositiveButton(R.string.item_playing_menu_exit_with_save, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        saveOnExit = true;
                        finish();
                    }
                });
                break;
        }

        currentDialog = builder.create();
        currentDialog.show();
    }

    /**
     * Blocks the calling thread in 100 ms steps until the frame loop clears stopRequested on
     * leaving its loop, or until the thread is no longer alive. The thread itself is still alive
     * afterwards, waiting in its exit handshake, so the core is not closed yet when this returns.
     */
    private void waitForEmuThreadStop() {
        if (!isEmulationRunning()) {
            return;
        }

        stopRequested = true;
        showFps = false;
        while (stopRequested) {
            sleepQuietly(100);
            if (!isEmulationRunning()) {
                stopRequested = false;
                break;
            }
        }
    }

    /**
     * The channel API exists only from Android 8.0, and earlier versions return before touching
     * it. notificationManager must already be assigned, which showPlayingNotification does just
     * before calling this.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        final String channelId = "notification_channel_game_playing";
        final String channelName = "GamePlaying";
        final int importance = NotificationManager.IMPORTANCE_LOW;

        NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, importance);
        notificationChannel.enableVibration(false);
        notificationManager.createNotificationChannel(notificationChannel);
    }

    /**
     * Replaces any earlier notification with one naming the current game without its extension, so
     * "Game.gba" shows as "Game". Tapping it opens TopActivity with the same ROM, start flag and
     * mode, and FLAG_CANCEL_CURRENT discards any earlier pending intent so the new extras are
     * used.
     */
    private void showPlayingNotification() {
        File gamefile = new File(romPath);
        final String gameName = EmulatorUtils.removeExtension(gamefile.getName());

        cancelNotification();
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        createNotificationChannel();

        Intent startIntent = new Intent(this.getApplicationContext(), TopActivity.class);
        startIntent.setAction(Intent.ACTION_MAIN);
        startIntent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        startIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        startIntent.putExtra("ROM_FILE", romPath);
        startIntent.putExtra("NEW_START", newStart);
        startIntent.putExtra("MODE", mode);

        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, startIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "notification_channel_game_playing");
        builder.setContentIntent(pendingIntent);
        builder.setTicker(gameName);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setSmallIcon(R.drawable.ic_games);
            builder.setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_launcher));
        } else {
            builder.setSmallIcon(R.drawable.ic_launcher);
        }

        builder.setContentTitle("Multi Emulator ");

        builder.setContentText(gameName + getString(R.string.string_playing));
        builder.setWhen(System.currentTimeMillis());
        builder.setAutoCancel(false);

        // A fixed id, so repeated calls update the same notification. cancelNotification removes
        // all of this app's notifications, not only this id.
        final int notificationId = 1;
        notificationManager.notify(notificationId, builder.build());
    }

    /**
     * Does nothing before showPlayingNotification has obtained the manager. Any failure while
     * cancelling is only printed, so shutdown continues.
     */
    private void cancelNotification() {
        if (notificationManager == null) {
            return;
        }
        try {
            notificationManager.cancelAll();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the current frame as the slot 0 thumbnail, then asks for the state itself. While the
     * loop runs unpaused, the save is deferred to its next pass; otherwise it is written at once
     * on this thread.
     */
    private void quickSaveState() {

        Bitmap bitmap = captureThumbnail();
        String gameName = new File(romPath).getName();
        if (bitmap != null) {
            saveFiles.saveState(gameName, bitmap, 0);
            bitmap.recycle();
        }

        sendUiMessage(1, getString(R.string.string_quick_save_store));

        requestSaveState(quickSavePath, false);
    }

    private void quickLoadState() {
        sendUiMessage(1, getString(R.string.string_quick_save_load));

        requestLoadState(quickSavePath);
    }

    /**
     * Crops the rendered frame to the core's screen size, scales it as the snapshot preference
     * says, and saves it as an image named after the ROM without its extension. Both bitmaps are
     * recycled once saved, and a failed capture or scale drops the snapshot without a message.
     */
    private void takeSnapshot() {

        Bitmap bitmap = captureGameFrame();
        if (bitmap == null) {
            return;
        }

        Bitmap scaledBitmap = scaleSnapshot(bitmap);
        if (scaledBitmap == null) {
            bitmap.recycle();
            return;
        }

        File romFile = new File(romPath);
        String gameName = EmulatorUtils.removeExtension(romFile.getName());
        String fullPath = saveFiles.saveOtherImage(gameName, scaledBitmap);

        bitmap.recycle();
        scaledBitmap.recycle();

        final String message = getResources().getString(R.string.string_snap_shot) + "\n\r" + fullPath;
        sendUiMessage(1, message);
    }

    /**
     * Returns the new speed multiplier. It is the preference value when fast forward is turned on,
     * and 1.0 when it is turned off or when no emulation thread is running. For example, with the
     * platform key set to "3", the first call returns 3.0 and shows "(x3.0)", and the next returns
     * 1.0. Emulation is paused while audio speed and frame skip change.
     */
    private double toggleFastForward() {
        if (!isEmulationRunning()) {
            return 1.0;
        }
        emuPaused = true;

        double speed = 1.0;
        if (!fastForwardActive) {
            try {
                final String speedKey = platform.getPrefKey("key_list_fast_forward");
                final String speedString = prefs.getString(speedKey, "2");
                // An unparsable preference leaves speed at 1.0, and the flag below is flipped
                // regardless.
                speed = Float.parseFloat(speedString);
            } catch (NumberFormatException e) {
                // keep normal speed
            }
        }
        fastForwardActive ^= true;

        String info = getResources().getString(R.string.string_speedy_play_msg) + "(x" + speed + ")";
        sendUiMessage(1, info);
        // Gives the frame loop, which sleeps in 100 ms steps while paused, a chance to reach its
        // pause branch before the audio speed and frame skip change.
        sleepQuietly(100);
        audioOutput.setSpeed(speed);
        frameLimiter.setFrameSkip(speed);

        emuPaused = false;
        return speed;
    }

    /**
     * Lets the player scrub back through rewind points while emulation is paused and rewind mode
     * is on. OK keeps the rewound position, and Cancel seeks back to the newest point first. When
     * rewind is disabled in settings, only a toast is shown.
     */
    private void showRewindDialog() {
        if (!rewindEnabled) {
            final String info = getResources().getString(R.string.string_playback_invalid_msg);
            me.drakeet.support.toast.ToastCompat.makeText(this, info, Toast.LENGTH_LONG).show();
            return;
        }

        if (isFinishing()) {
            return;
        }

        MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
        builder.title(R.string.settings_core_playback_title);
        builder.customView(R.layout.custom_view_rewind, false);
        builder.cancelable(false);
        builder.positiveText(R.string.string_ok);
        builder.onPositive(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog dialog, DialogAction action) {
                EmulatorCore.setRewindMode(false);

                if (!dialogOpen) {
                    emuPaused = false;
                }
            }
        });
        builder.negativeText(R.string.string_cancel);
        builder.onNegative(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog dialog, DialogAction action) {
                // Rewind to the newest point and wait (up to 3 seconds) for the emulation thread to apply it
                pendingRewindSteps = 0;
                int timeoutCount = 0;
                while (pendingRewindSteps != -1) {
                    sleepQuietly(100);
                    if (++timeoutCount < 30) {
                        continue;
                    }
                    break;
                }

                EmulatorCore.setRewindMode(false);

                if (!dialogOpen) {
                    emuPaused = false;
                }
            }
        });

        rewindDialog = builder.build();
        rewindDialog.getWindow().getAttributes().gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        rewindDialog.getWindow().getAttributes().alpha = 0.7f;

        final TextView timeText = (TextView) rewindDialog.getCustomView().findViewById(R.id.tv_rewind_time);
        SeekBar bar = (SeekBar) rewindDialog.getCustomView().findViewById(R.id.sb_rewind_seek_bar);
        // The bar's range is the number of stored rewind steps the core reports, so each tick is
        // one rewind point.
        bar.setMax(EmulatorCore.getRewindMaxSteps());
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The bar is read from its right end: progress at max means 0 steps back, and
                // progress 0 means the whole history. A target of 0 is never queued from the bar.
                int targetValue = seekBar.getMax() - progress;
                Log.d(tag, "rewind time = " + targetValue);
                if (targetValue != 0) {
                    pendingRewindSteps = targetValue;
                }
                // Time is shown as negative seconds at 60 frames per second. For example, 60
                // frames per step and a target of 3 show "-3.0sec".
                float stepTime = rewindStepFrames * -1 / 60.0f;
                timeText.setText(String.valueOf(stepTime * targetValue) + "sec");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });


        // Pauses emulation and enables rewind mode before the dialog appears. The loop still
        // applies pendingRewindSteps while paused because it checks them before its pause branch.
        emuPaused = true;
        EmulatorCore.setRewindMode(true);

        rewindDialog.show();
    }

    /**
     * Reloads the cheat list from disk on every call and rebuilds the core's cheat set from the
     * enabled entries. It does nothing when cheats are turned off for this platform, and it is
     * called at start, after a reset and after the cheat screen returns.
     */
    private void applyCheats() {
        if (!cheatsEnabled) {
            return;
        }

        cheatLoader = new CheatManager(getApplicationContext(), romPath);
        cheatLoader.load(false);
        ArrayList<String> cheatCodes = cheatLoader.codes;
        ArrayList<Boolean> cheatStates = cheatLoader.enabled;

        // Core cheats are cleared before the lists are checked, so a missing list leaves no cheats
        // active.
        EmulatorCore.clearCheats();

        if ((cheatCodes == null) || (cheatStates == null)) {
            return;
        }

        // codes and enabled are parallel lists indexed together, one flag per code entry.
        for (int iterator = 0; iterator < cheatCodes.size(); iterator++) {
            boolean isEnable = cheatStates.get(iterator);
            if (isEnable) {
                // A PSX entry is sent to the core whole. Other platforms split the entry on the
                // system line separator and add each line as its own cheat.
                if (platform.isPlatform("PSX")) {
                    EmulatorCore.addCheat(cheatCodes.get(iterator));
                } else {
                    final String newLine = System.getProperty("line.separator");
                    String[] split_codes = cheatCodes.get(iterator).split(newLine);
                    for (int codeIterator = 0; codeIterator < split_codes.length; codeIterator++) {
                        EmulatorCore.addCheat(split_codes[codeIterator]);
                    }
                }

            }
        }
    }

    /**
     * Builds the rapid-fire and player checkboxes from the platform's buttons. A and B are
     * RenderCallback indexes 0 and 1, X and Y are 12 and 13, and the player box is checked when
     * getPlayer() returns 1. Ticks apply immediately, and OK only resumes emulation.
     */
    private void showControllerDialog() {
        if (isFinishing()) {
            return;
        }

        dialogOpen = true;
        emuPaused = true;

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(SecondActivity.this);
        dialogBuilder.setTitle(getString(R.string.item_playing_menu_controller));
        dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialogOpen = false;
                emuPaused = false;
            }
        });
        dialogBuilder.setCancelable(false);

        String[] buttonNames;
        boolean[] buttonSelections;
        if (platform.hasXYButtons()) {
            if (platform.isMultiPlayer()) {
                if (platform.isPlatform("PSX")) {
                    buttonNames = new String[]{getString(R.string.item_playing_menu_controller_checkbox_a_button_repeat_message), getString(R.string.item_playing_menu_controller_checkbox_b_button_repeat_message), getString(R.string.item_playing_menu_controller_checkbox_x_button_repeat_message), getString(R.string.item_playing_menu_controller_checkbox_y_button_repeat_message), getString(R.string.item_playing_menu_controller_checkbox_player_message)};
                    buttonSelections = new boolean[]{
                            touchController.isRapidFire(0),
                            touchController.isRapidFire(1),
                            touchController.isRapidFire(12),
                            touchController.isRapidFire(13),
                            (touchController.getPlayer() == 1),
                    };
                } else {
                    buttonNames = new String[]{getString(R.string.item_playing_menu_controller_checkbox_a_button_repeat_message), getString(R.string.item_playing_menu_controller_checkbox_b_button_repeat_message), getString(R.string.item_playing_menu_controller_checkbox_x_button_repeat_message), getString(R.string.item_playing_menu_controller_checkbox_y_button_repeat_message), getString(R.string.item_playing_menu_controller_checkbox_player_message)};
                    buttonSelections = new boolean[]{
                            touchController.isRapidFire(0),
                            touchController.isRapidFire(1),
                            touchController.isRapidFire(12),
                            touchController.isRapidFire(13),
                            (touchController.getPlayer() == 1),
                    };
                }

            } else {
                buttonNames = new String[]{getString(R.string.item_playing_menu_controller_checkbox_a_button_repeat_message), getString(R.string.item_playing_menu_controller_checkbox_b_button_repeat_message), getString(R.string.item_playing_menu_controller_checkbox_x_button_repeat_message), getString(R.string.item_playing_menu_controller_checkbox_y_button_repeat_message)};
                buttonSelections = new boolean[]{
                        touchController.isRapidFire(0),
                        touchController.isRapidFire(1),
                        touchController.isRapidFire(12),
                        touchController.isRapidFire(13),
                };
            }
        } else {
            if (platform.isMultiPlayer()) {
                buttonNames = new String[]{getString(R.string.item_playing_menu_controller_checkbox_a_button_repeat_message), getString(R.string.item_playing_menu_controller_checkbox_b_button_repeat_message), getString(R.string.item_playing_menu_controller_checkbox_player_message)};
                buttonSelections = new boolean[]{
                        touchController.isRapidFire(0),
                        touchController.isRapidFire(1),
                        (touchController.getPlayer() == 1),
                };
            } else {
                buttonNames = new String[]{getString(R.string.item_playing_menu_controller_checkbox_a_button_repeat_message), getString(R.string.item_playing_menu_controller_checkbox_b_button_repeat_message)};
                buttonSelections = new boolean[]{
                        touchController.isRapidFire(0),
                        touchController.isRapidFire(1),
                };
            }
        }

        dialogBuilder.setMultiChoiceItems(buttonNames, buttonSelections, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                switch (which) {
                    case 0:
                        touchController.setRapidFire(0, isChecked);
                        break;

                    case 1:
                        touchController.setRapidFire(1, isChecked);
                        break;

                    case 2:
                        if (platform.isMultiPlayer() && !platform.hasXYButtons()) {
                            // two buttons: the third entry is the player switch
                            touchController.setPlayer((isChecked) ? 1 : 0);
                        } else {
                            // four buttons: the third entry is the X button
                            touchController.setRapidFire(12, isChecked);
                        }
                        break;

                    case 3:
                        touchController.setRapidFire(13, isChecked);
                        break;
                    case 4:
                        touchController.setPlayer((isChecked) ? 1 : 0);
                        break;
                }
            }
        });

        currentDialog = dialogBuilder.create();
        currentDialog.show();
    }

    /**
     * Entry 0 ("ON") enables touch input on the touch controller and entry 1 ("OFF") disables it.
     * The change applies on selection, and OK only resumes emulation.
     */
    private void showTouchInputDialog() {
        if (isFinishing()) {
            return;
        }

        dialogOpen = true;
        emuPaused = true;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.item_playing_menu_touch_input_nds);

        builder.setPositiveButton(R.string.string_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialogOpen = false;
                emuPaused = false;
            }
        });
        builder.setCancelable(false);

        String items[] = new String[]{"ON", "OFF"};
        // The current touch-input state picks the preselected entry: 0 when enabled, 1 when
        // disabled.
        int selectedIndex = (touchController.isTouchInputEnabled()) ? 0 : 1;

        builder.setSingleChoiceItems(items, selectedIndex, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                if ((which == 0) || (which == 1)) {
                    touchController.setTouchInputEnabled((which == 0));
                }
            }
        });

        currentDialog = builder.create();
        currentDialog.show();
    }

    /**
     * Unlike the other dialogs, this one leaves emulation running so a new size can be seen live.
     * Tapping an entry calls setScaleMode with false, OK repeats the last tapped entry with true,
     * and Cancel or back calls refreshLayout. Choosing the value that is already stored does
     * nothing.
     */
    private void showScreenSizeDialog() {
        if (isFinishing()) {
            return;
        }

        dialogOpen = false;
        emuPaused = false;

        String[] itemEntries = getResources().getStringArray(R.array.list_entries_settings_layout_screen_size);
        final String[] itemValues = getResources().getStringArray(R.array.list_values_settings_layout_screen_size);
        final String screenSizeKey = platform.getPrefKey("key_list_settings_layout_screen_size");
        final String currentScreenSizeConfig = prefs.getString(screenSizeKey, "normal");
        final List selectedIndexes = new ArrayList();
        int itemSelectedIndex = 0;
        // Preselects the entry whose value equals the stored one, or the first entry when none
        // matches.
        for (int i = 0; i < itemValues.length; i++) {
            if (currentScreenSizeConfig.equals(itemValues[i])) {
                itemSelectedIndex = i;
            }
        }
        AlertDialog.Builder altBuilder = new AlertDialog.Builder(this);

        altBuilder.setTitle(R.string.settings_layout_screen_size_title);
        altBuilder.setSingleChoiceItems(itemEntries, itemSelectedIndex, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                selectedIndexes.clear();
                selectedIndexes.add(which);

                if (selectedIndexes.isEmpty()) return;

                int selectedIndex = (int) selectedIndexes.get(0);
                if (!currentScreenSizeConfig.equals(itemValues[selectedIndex])) {
                    final String choice = itemValues[selectedIndex];
                    glView.setScaleMode(choice, false);
                }
            }
        });
        altBuilder.setPositiveButton(R.string.string_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (selectedIndexes.isEmpty()) {
                    return;
                }

                int selectedIndex = (int) selectedIndexes.get(0);
                if (!currentScreenSizeConfig.equals(itemValues[selectedIndex])) {
                    final String choice = itemValues[selectedIndex];
                    glView.setScaleMode(choice, true);
                }
            }
        });
        altBuilder.setNegativeButton(R.string.string_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                glView.refreshLayout();
            }
        });

        altBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                glView.refreshLayout();
            }
        });

        currentDialog = altBuilder.create();
        // A white background at alpha 0xa0 out of 0xff keeps the game visible behind the list.
        ColorDrawable cd = new ColorDrawable(0xa0ffffff);
        currentDialog.getWindow().setBackgroundDrawable(cd);
        currentDialog.show();
    }

    /**
     * Maps a key code to the bit the core uses for that button, or returns 0 when the key is bound
     * to no button this platform has. Slots are tested in a fixed order and the first equal
     * binding wins. Capability checks gate the D, shoulder, X/Y and thumb buttons, and one extra
     * group applies to PSX, NES, WSC or N64.
     */
    private int keyToButtonMask(int keyCode, ControllerProfile profile) {
        if (keyCode == profile.getButton(5)) {
            return 0x20;
        }
        if (keyCode == profile.getButton(4)) {
            return 0x10;
        }
        if (keyCode == profile.getButton(6)) {
            return 0x40;
        }
        if (keyCode == profile.getButton(7)) {
            return 0x80;
        }
        if (keyCode == profile.getButton(0)) {
            return 0x1;
        }
        if (keyCode == profile.getButton(1)) {
            return 0x2;
        }
        if (keyCode == profile.getButton(2)) {
            return 0x4;
        }
        if (platform.hasButtonD()) {
            if (keyCode == profile.getButton(3)) {
                return 0x8;
            }
        }
        if (platform.hasShoulderButtons()) {
            if (keyCode == profile.getButton(14)) {
                return 0x4000;
            }
            if (keyCode == profile.getButton(15)) {
                return 0x8000;
            }
        }
        if (platform.hasXYButtons()) {
            if (keyCode == profile.getButton(12)) {
                return 0x1000;
            }
            if (keyCode == profile.getButton(13)) {
                return 0x2000;
            }
        }
        if (platform.hasThumbButtons()) {
            if (keyCode == profile.getButton(24)) {
                return 0x10000;
            }
            if (keyCode == profile.getButton(25)) {
                return 0x20000;
            }
        }
        if (platform.isPlatform("PSX")) {
            if (keyCode == profile.getButton(29)) {
                return 0x100000;
            }
            if (keyCode == profile.getButton(30)) {
                return 0x200000;
            }
            if (keyCode == profile.getButton(26)) {
                return 0x40000;
            }
            if (keyCode == profile.getButton(27)) {
                return 0x80000;
            }
        } else if (platform.isPlatform("NES")) {
            if (keyCode == profile.getButton(31)) {
                // The NES extra button uses the sign bit, 0x80000000, the same bit
                // handleMotionInput sets for it.
                return Integer.MIN_VALUE;
            }
        } else if (platform.isPlatform("WSC")) {
            if (keyCode == profile.getButton(8)) {
                return 0x100;
            }
            if (keyCode == profile.getButton(9)) {
                return 0x200;
            }
            if (keyCode == profile.getButton(10)) {
                return 0x400;
            }
            if (keyCode == profile.getButton(11)) {
                return 0x800;
            }
        } else if (platform.isPlatform("N64")) {
            if (keyCode == profile.getButton(34)) {
                return 0x100;
            }
            if (keyCode == profile.getButton(35)) {
                return 0x200;
            }
            if (keyCode == profile.getButton(36)) {
                return 0x400;
            }
            if (keyCode == profile.getButton(37)) {
                return 0x800;
            }
            if (keyCode == profile.getButton(38)) {
                return 0x40000;
            }
        }
        return 0;
    }

    /**
     * Scales by a whole factor from key_list_other_snap_shot_size, defaulting to 2 for unknown
     * values. For example, a 240x160 frame with "originalx3" becomes 720x480. Bitmap filtering
     * smooths the enlargement, and running out of memory returns null instead of throwing.
     */
    private Bitmap scaleSnapshot(Bitmap originalImage) {
        if (originalImage == null) {
            return null;
        }
        final int snapshotSrcWidth = originalImage.getWidth();
        final int snapshotSrcHeight = originalImage.getHeight();
        if (snapshotSrcWidth <= 0 || snapshotSrcHeight <= 0) {
            return null;
        }
        Rect srcRect = new Rect(0, 0, snapshotSrcWidth, snapshotSrcHeight);

        final String key = "key_list_other_snap_shot_size";
        final String snapShotScalingRate = prefs.getString(key, "originalx2");
        int multiple = 2;
        switch (snapShotScalingRate) {
            case "originalx1":
                multiple = 1;
                break;
            case "originalx2":
                multiple = 2;
                break;
            case "originalx3":
                multiple = 3;
                break;
            case "originalx4":
                multiple = 4;
                break;
        }
        final int snapshotScaledWidth = snapshotSrcWidth * multiple;
        final int snapshotScaledHeight = snapshotSrcHeight * multiple;

        Rect scaledRect = new Rect(0, 0, snapshotScaledWidth, snapshotScaledHeight);

        Paint paint = null;
        Bitmap scaledImage = null;

        try {
            paint = new Paint();
            paint.setFilterBitmap(true);

            scaledImage = Bitmap.createBitmap(scaledRect.width(), scaledRect.height(), Bitmap.Config.RGB_565);
            Canvas gameScreenCanvas = new Canvas(scaledImage);
            gameScreenCanvas.drawBitmap(originalImage, srcRect, scaledRect, paint);

        } catch (OutOfMemoryError ome) {
            ome.printStackTrace();
            return null;
        }
        return scaledImage;
    }

    /**
     * Both senders do nothing before onCreate has created uiHandler, which also covers the early
     * exit when intent extras are missing.
     */
    private void sendUiMessageDelayed(int msgID, int delayedTime) {
        if (uiHandler == null) {
            return;
        }
        Message msg = new Message();
        msg.what = msgID;
        uiHandler.sendMessageDelayed(msg, delayedTime);
    }

    private void sendUiMessage(int msgID, String obj) {
        if (uiHandler == null) {
            return;
        }
        Message msg = new Message();
        msg.what = msgID;
        msg.obj = obj;
        uiHandler.sendMessage(msg);
    }

    /**
     * An interrupt only prints a stack trace. The sleep ends early and the callers' polling loops
     * simply continue.
     */
    private void sleepQuietly(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * A file path takes priority over an index. With a path, romPath and quickSavePath switch to
     * the new disc before the swap is queued. With an index, the message counts from 1, so index 0
     * shows "DISK1". The method returns without action only when there is neither a path nor a
     * non-negative index.
     */
    private void selectDisk(String selectedFilePath, int selectedIndex) {

        if ((selectedFilePath == null) && (selectedIndex < 0)) return;


        // getting file path
        String diskMessage = null;
        if (selectedFilePath != null) {

            romPath = selectedFilePath;
            quickSavePath = saveFiles.getDataPath(romPath, StoragePathManager.SaveDataType.KEY_STATE_SAVE_DATA, 0);

            queueDiskSwap(romPath, -1);

            diskPaths.add(romPath);

            diskMessage = "Disk selected: " + selectedFilePath;
        } else {
            final String diskIndexPrefix = "DISK";
            queueDiskSwap(null, selectedIndex);
            diskMessage = "Disk selected: " + diskIndexPrefix + (selectedIndex + 1);
        }

        sendUiMessage(1, diskMessage);
    }

    /**
     * Routes one key event through every matching controller profile and returns true when at
     * least one profile acted on it. Shortcut bindings call activity methods directly, and game
     * buttons become press or release calls on the RenderCallback for the profile's player. Events
     * before the core starts loading are reported as unhandled.
     */
    private boolean dispatchPadInput(int action, int keyCode, String controllerName, boolean isKeyboardEvent) {
        if (!coreLoaded) {
            return false;
        }

        boolean handled = false;
        int validActionCount = 0;

        if (padBindings == null) {
            loadPadBindings();
        }

        // Every enabled profile whose controller name matches gets the event, and for keyboard
        // events every enabled profile does. Two matching profiles can therefore each act on a
        // single key press.
        for (int i = 0; i < padBindings.size(); i++) {
            ControllerProfile profile = padBindings.get(i);

            // enable?
            if (!profile.isEnabled()) {
                continue;
            }

            // controller matched name?
            if (!(profile.getControllerName().equals(controllerName) || isKeyboardEvent)) {
                continue;
            }

            // Shortcut slots (menu 23, snapshot 22, quick save 18, quick load 19, fast forward 21,
            // rewind 20, macro 39) are checked before game buttons. A key bound to both kinds only
            // runs the shortcut.
            if (action == KeyEvent.ACTION_DOWN) {
                if (keyCode == profile.getButton(23)) {
                    showMenu();
                    validActionCount++;

                } else if (keyCode == profile.getButton(22)) {
                    takeSnapshot();
                    validActionCount++;

                } else if (keyCode == profile.getButton(18)) {
                    quickSaveState();
                    validActionCount++;

                } else if (keyCode == profile.getButton(19)) {
                    quickLoadState();
                    validActionCount++;

                } else if (keyCode == profile.getButton(21)) {
                    // Key repeat sends further ACTION_DOWN events, and toggling only when the
                    // previous action differs gives one toggle per press. In toggle mode the up
                    // event only records ACTION_UP, which arms the next press to toggle back; in
                    // hold mode the up event toggles back itself.
                    final boolean canToggleFastForward = (lastFastForwardAction != action);
                    if (canToggleFastForward) {
                        toggleFastForward();
                    }
                    lastFastForwardAction = action;
                    validActionCount++;

                } else if (keyCode == profile.getButton(20)) {
                    showRewindDialog();
                    validActionCount++;

                } else if (keyCode == profile.getButton(39)) {
                    runMacro();
                    validActionCount++;

                } else {
                    final int buttonMask = keyToButtonMask(keyCode, profile);
                    if (buttonMask != 0) {
                        // The button goes to the player stored in the profile, not to the touch
                        // controller's current player.
                        int player = profile.getPlayer();
                        touchController.pressButton(player, buttonMask);

                        validActionCount++;
                    }
                }

            } else if (action == KeyEvent.ACTION_UP) {
                if (keyCode == profile.getButton(21)) {
                    if (fastForwardType.equals("hold")) {
                        toggleFastForward();
                    }
                    lastFastForwardAction = action;
                    validActionCount++;

                } else {
                    final int buttonMask = keyToButtonMask(keyCode, profile);
                    if (buttonMask != 0) {
                        final int player = profile.getPlayer();
                        touchController.releaseButton(player, buttonMask);

                        validActionCount++;
                    }
                }
            }

        }
        if (validActionCount > 0) {
            handled = true;
        }

        return handled;
    }

    /**
     * Turns stick and trigger values into a bit set and compares it with axis bindings, whose low
     * 12 bits name the axis directions they react to. A stick direction counts only beyond ±0.5,
     * while triggers, brake and gas count at any non-zero value. Each matching profile gets a
     * button mask rebuilt from zero on every event through setButtons. The result is whether any
     * axis is active, replaced on PSP and N64 by setAnalog's result.
     */
    private boolean handleMotionInput(MotionState state) {
        if (!coreLoaded || state == null) {
            return false;
        }

        // Left analog
        int axisBits;
        // Each direction ORs its own low bit together with 0x80000000, so axisBits is non-zero
        // exactly when some direction is active. For example, a stick at x 0.8 and y -0.7 gives
        // 0x80000001 | 0x80000008 = 0x80000009.
        if (state.leftStickX > 0.5) {
            axisBits = 0x80000001;
        } else if (state.leftStickX < -0.5) {
            axisBits = 0x80000002;
        } else {
            axisBits = 0;
        }
        if (state.leftStickY > 0.5) {
            axisBits |= 0x80000004;
        } else if (state.leftStickY < -0.5) {
            axisBits |= 0x80000008;
        }

        // Right analog
        if (state.rightStickX > 0.5) {
            axisBits |= 0x80000010;
        } else if (state.rightStickX < -0.5) {
            axisBits |= 0x80000020;
        }
        if (state.rightStickY > 0.5) {
            axisBits |= 0x80000040;
        } else if (state.rightStickY < -0.5) {
            axisBits |= 0x80000080;
        }

        // Trigger
        if (state.leftTrigger != 0.0f) {
            axisBits |= 0x80000100;
        }
        if (state.rightTrigger != 0.0f) {
            axisBits |= 0x80000200;
        }
        if (state.brake != 0.0f) {
            axisBits |= 0x80000400;
        }
        if (state.throttle != 0.0f) {
            axisBits |= 0x80000800;
        }

        boolean inputActive = (axisBits != 0);

        for (int i = 0; i < padBindings.size(); i++) {
            ControllerProfile profile = padBindings.get(i);

            // enable?
            if (!profile.isEnabled()) {
                continue;
            }

            // controller matched name?
            if (!profile.getControllerName().equals(state.deviceDescriptor)) {
                continue;
            }

            // A slot matches when it is marked analog and its low 12 bits share a bit with
            // axisBits. For example, a binding of 0x80000001 gives 0x1 & 0x80000009 = 1 and fires.
            // These shortcuts run on each motion event for which the axis is pushed.
            if (profile.isAnalog(23) && (profile.getButton(23) & 0xfff & axisBits) > 0) {
                showMenu();
            }

            if (profile.isAnalog(22) && (profile.getButton(22) & 0xfff & axisBits) > 0) {
                takeSnapshot();
            }

            if (profile.isAnalog(18) && (profile.getButton(18) & 0xfff & axisBits) > 0) {
                quickSaveState();
            }

            if (profile.isAnalog(19) && (profile.getButton(19) & 0xfff & axisBits) > 0) {
                quickLoadState();
            }

            // In hold mode, fast forward bound to an axis follows it: on while it is pushed, off
            // once it is released. In toggle mode, every event with the axis pushed flips it.
            if (profile.isAnalog(21) && (profile.getButton(21) & 0xfff & axisBits) > 0) {
                if (!fastForwardType.equals("hold")) {
                    toggleFastForward();
                } else {
                    if (!fastForwardActive) {
                        toggleFastForward();
                    }
                }
            } else if (profile.isAnalog(21) && fastForwardType.equals("hold") && fastForwardActive) {
                toggleFastForward();
            }

            if (profile.isAnalog(20) && (profile.getButton(20) & 0xfff & axisBits) > 0) {
                showRewindDialog();
            }

            if (profile.isAnalog(39) && (profile.getButton(39) & 0xfff & axisBits) > 0) {
                runMacro();
            }

            int player = profile.getPlayer();

            // Game-button bits here use the same values as keyToButtonMask, so an axis binding and
            // a key binding for one slot produce the same core button.
            int tempButtonStorage = 0;
            if (profile.isAnalog(5) && (profile.getButton(5) & 0xfff & axisBits) > 0) {
                tempButtonStorage |= 0x20;
            }
            if (profile.isAnalog(4) && (profile.getButton(4) & 0xfff & axisBits) > 0) {
                tempButtonStorage |= 0x10;
            }
            if (profile.isAnalog(6) && (profile.getButton(6) & 0xfff & axisBits) > 0) {
                tempButtonStorage |= 0x40;
            }
            if (profile.isAnalog(7) && (profile.getButton(7) & 0xfff & axisBits) > 0) {
                tempButtonStorage |= 0x80;
            }
            if (profile.isAnalog(0) && (profile.getButton(0) & 0xfff & axisBits) > 0) {
                tempButtonStorage |= 0x1;
            }
            if (profile.isAnalog(1) && (profile.getButton(1) & 0xfff & axisBits) > 0) {
                tempButtonStorage |= 0x2;
            }
            if (profile.isAnalog(2) && (profile.getButton(2) & 0xfff & axisBits) > 0) {
                tempButtonStorage |= 0x4;
            }
            if (platform.hasButtonD()) {
                if (profile.isAnalog(3) && (profile.getButton(3) & 0xfff & axisBits) > 0) {
                    tempButtonStorage |= 0x8;
                }
            }

            if (platform.isPlatform("WSC")) {
                if (profile.isAnalog(8) && (profile.getButton(8) & 0xfff & axisBits) > 0) {
                    tempButtonStorage |= 0x100;
                }
                if (profile.isAnalog(9) && (profile.getButton(9) & 0xfff & axisBits) > 0) {
                    tempButtonStorage |= 0x200;
                }
                if (profile.isAnalog(10) && (profile.getButton(10) & 0xfff & axisBits) > 0) {
                    tempButtonStorage |= 0x400;
                }
                if (profile.isAnalog(11) && (profile.getButton(11) & 0xfff & axisBits) > 0) {
                    tempButtonStorage |= 0x800;
                }
            } else if (platform.isPlatform("NES")) {
                if (profile.isAnalog(31) && (profile.getButton(31) & 0xfff & axisBits) > 0) {
                    // The NES extra button again uses the sign bit, matching Integer.MIN_VALUE
                    // from keyToButtonMask.
                    tempButtonStorage |= 0x80000000;
                }
            } else if (platform.isPlatform("PSP")) {
                // For PSP, the analog binding's low nibble selects the left stick and the next
                // nibble selects the right stick. Raw stick values go to setAnalog, whose return
                // value replaces inputActive.
                if (profile.isAnalog(32)) {
                    if ((profile.getButton(32) & 0xf) > 0) {
                        inputActive = touchController.setAnalog(player, 32, state.leftStickX, state.leftStickY);
                    } else if ((profile.getButton(32) & 0xf0) > 0) {
                        inputActive = touchController.setAnalog(player, 32, state.rightStickX, state.rightStickY);
                    }
                }
            } else if (platform.isPlatform("PSX")) {
                if (profile.isAnalog(29) && (profile.getButton(29) & 0xfff & axisBits) > 0) {
                    tempButtonStorage |= 0x100000;
                }
                if (profile.isAnalog(30) && (profile.getButton(30) & 0xfff & axisBits) > 0) {
                    tempButtonStorage |= 0x200000;
                }
                if (profile.isAnalog(26) && (profile.getButton(26) & 0xfff & axisBits) > 0) {
                    tempButtonStorage |= 0x40000;
                }
                if (profile.isAnalog(27) && (profile.getButton(27) & 0xfff & axisBits) > 0) {
                    tempButtonStorage |= 0x80000;
                }

                // PSX has separate left (32) and right (33) stick slots. Either one reporting
                // input marks the event handled, and inputActive is not cleared when neither does.
                boolean left_analog = false;
                boolean right_analog = false;

                if (profile.isAnalog(32) && (profile.getButton(32) & 0xf) > 0) {
                    left_analog = touchController.setAnalog(player, 32, state.leftStickX, state.leftStickY);
                }

                if (profile.isAnalog(33) && (profile.getButton(33) & 0xf0) > 0) {
                    right_analog = touchController.setAnalog(player, 33, state.rightStickX, state.rightStickY);
                }

                if (left_analog || right_analog) {
                    inputActive = true;
                }
            } else if (platform.isPlatform("N64")) {
                if (profile.isAnalog(34) && (profile.getButton(34) & 0xfff & axisBits) > 0) {
                    tempButtonStorage |= 0x100;
                }
                if (profile.isAnalog(35) && (profile.getButton(35) & 0xfff & axisBits) > 0) {
                    tempButtonStorage |= 0x200;
                }
                if (profile.isAnalog(36) && (profile.getButton(36) & 0xfff & axisBits) > 0) {
                    tempButtonStorage |= 0x400;
                }
                if (profile.isAnalog(37) && (profile.getButton(37) & 0xfff & axisBits) > 0) {
                    tempButtonStorage |= 0x800;
                }
                if (profile.isAnalog(38) && (profile.getButton(38) & 0xfff & axisBits) > 0) {
                    tempButtonStorage |= 0x40000;
                }
                if (profile.isAnalog(32)) {
                    if ((profile.getButton(32) & 0xf) > 0) {
                        inputActive = touchController.setAnalog(player, 32, state.leftStickX, state.leftStickY);
                    } else if ((profile.getButton(32) & 0xf0) > 0) {
                        inputActive = touchController.setAnalog(player, 32, state.rightStickX, state.rightStickY);
                    }
                }
            }

            if (platform.hasShoulderButtons()) {
                if (profile.isAnalog(14) && (profile.getButton(14) & 0xfff & axisBits) > 0) {
                    tempButtonStorage |= 0x4000;
                }
                if (profile.isAnalog(15) && (profile.getButton(15) & 0xfff & axisBits) > 0) {
                    tempButtonStorage |= 0x8000;
                }
            }

            if (platform.hasXYButtons()) {
                if (profile.isAnalog(12) && (profile.getButton(12) & 0xfff & axisBits) > 0) {
                    tempButtonStorage |= 0x1000;
                }
                if (profile.isAnalog(13) && (profile.getButton(13) & 0xfff & axisBits) > 0) {
                    tempButtonStorage |= 0x2000;
                }
            }

            if (platform.hasThumbButtons()) {
                if (profile.isAnalog(24) && (profile.getButton(24) & 0xfff & axisBits) > 0) {
                    tempButtonStorage |= 0x10000;
                }
                if (profile.isAnalog(25) && (profile.getButton(25) & 0xfff & axisBits) > 0) {
                    tempButtonStorage |= 0x20000;
                }

            }

            // Written for every matching profile on every motion event, so when an axis returns
            // inside the ±0.5 band its buttons are sent as released.
            touchController.setButtons(player, tempButtonStorage);
        }
        return inputActive;
    }

    /**
     * Returns 0 when ads are not needed, in warning state, or when no banner exists. Otherwise it
     * returns the banner view's current height in pixels, which onTouchEvent subtracts from the
     * touch Y.
     */
    private int getAdBannerHeight() {
        AdState.Status adStatus = saveFiles.getAdStatus();
        if (adStatus == AdState.Status.NOT_NEED) {
            return 0;
        }
        if (adStatus == AdState.Status.WARNING) {
            return 0;
        }

        if (adBanner == null) {
            return 0;
        }

        return adBanner.getAdView().getHeight();
    }

    /**
     * The interstitial is created only when the ad status calls for ads. onActivityResult shows it
     * after some menu screens return.
     */
    private void initInterstitialAd() {
        AdState.Status adStatus = saveFiles.getAdStatus();
        if (adStatus == AdState.Status.NOT_NEED) {
            return;
        }
        if (adStatus == AdState.Status.WARNING) {
            return;
        }

        interstitialAd = new InterstitialManager(this, getString(R.string.admob_interstitial_id), "SecondActivity");
    }

    /**
     * Plays the stored macro one action per interval through a Handler on the calling thread. Each
     * step releases all buttons of the touch controller's current player and then sets that step's
     * mask, and after the last step everything is released. For example, 3 actions at 100 ms run
     * at 0, 100 and 200 ms and release at 300 ms.
     */
    private void runMacro() {
        if (macroRunning) {
            return;
        }
        macroRunning = true;

        final MacroPlayer macroPlayer = new MacroPlayer(this);
        macroPlayer.load();
        final int actionCount = macroPlayer.getActionCount();
        if (actionCount <= 0) {
            macroRunning = false;
            final String info = getString(R.string.not_found_active_macro);
            me.drakeet.support.toast.ToastCompat.makeText(this, info, Toast.LENGTH_SHORT).show();
            return;
        }

        final int macroActionInterval = macroPlayer.getInterval();

        final Handler macroHandler = new Handler();
        macroHandler.post(new Runnable() {
            int index = 0;

            @Override
            public void run() {
                if (index >= actionCount) {
                    macroRunning = false;
                    touchController.releaseAllButtons(touchController.getPlayer());
                    return;
                }

                int mask = macroPlayer.getAction(index);
                touchController.releaseAllButtons(touchController.getPlayer());
                touchController.setMacroButtons(touchController.getPlayer(), mask);

                Log.d(tag, "Player = " + touchController.getPlayer() + ", Macro = " + mask);

                index++;
                macroHandler.postDelayed(this, macroActionInterval);
            }
        });
    }

    /**
     * Looks the board up on each call and does nothing when the layout has no such view. An empty
     * string clears it.
     */
    private void showInfoBoard(String text) {
        TextView infoBoard = (TextView) SecondActivity.this.findViewById(R.id.tv_information_board);
        if (infoBoard == null) {
            return;
        }
        infoBoard.setText(text);
    }

    /**
     * Only records the request, and the frame loop performs the swap before its next frame. The
     * parameter shadows the romPath field.
     */
    private void queueDiskSwap(String romPath, int diskIndex) {
        diskSwapPending = true;

        pendingDiskPath = romPath;
        pendingDiskIndex = diskIndex;
    }

    /**
     * Builds the memory card file for one player from the active-slot preference. With "all", the
     * player 1 card is the card data path plus "1.mcr" and the player 2 card is the same path plus
     * "2.mcr". A disabled slot gives "none", and any playerNo other than 1 is treated as player 2.
     */
    private String getMemoryCardPath(String romPath, int playerNo) {
        final String mcr1Path;
        final String mcr2Path;

        final String PSX_MCR_SLOT_KEY = "key_list_memory_card_active_slot_psx";

        final String activeSlot = prefs.getString(PSX_MCR_SLOT_KEY, "all");
        String memoryPath = saveFiles.getDataPath(romPath, StoragePathManager.SaveDataType.KEY_MCD_DATA, 0);
        switch (activeSlot) {
            case "none":
                mcr1Path = "none";
                mcr2Path = "none";
                break;
            case "slot1":
                mcr1Path = memoryPath + "1.mcr";
                mcr2Path = "none";
                break;
            case "slot2":
                mcr1Path = "none";
                mcr2Path = memoryPath + "2.mcr";
                break;
            case "all":
            default:
                mcr1Path = memoryPath + "1.mcr";
                mcr2Path = memoryPath + "2.mcr";
                break;
        }

        String mcrPath;
        if (playerNo == 1) {
            mcrPath = mcr1Path;
        } else {
            mcrPath = mcr2Path;
        }

        return mcrPath;
    }

    /**
     * Runs on the worker thread started in onResume. The FpsCounter is created only after the core
     * accepted the ROM, and isEmulationRunning stays false while frameLimiter is null. A missing
     * unarchived file, or one that is a directory, fails the load.
     */
    private boolean loadRom(String romPath) {
        if (romPath == null) {
            return false;
        }

        // An unarchived copy of the game replaces the original path
        if (unarchivedPath != null && !unarchivedPath.equals("")) {
            File unarchivedFile = new File(unarchivedPath);
            if (!unarchivedFile.exists() || unarchivedFile.isDirectory()) {
                return false;
            }
            romPath = unarchivedPath;
        }

        boolean loaded = EmulatorCore.loadRom(romPath);
        if (!loaded) {
            return false;
        }

        frameLimiter = new FpsCounter(topFrame, uiHandler);

        return true;
    }

    /**
     * Installs the overlay toolbar as the action bar and wires its quick load, quick save, rewind,
     * fast-forward and menu buttons. In auto-hide mode the bar gets a dark background at alpha 64
     * of 255 and starts hidden; otherwise its background is fully transparent and it stays
     * visible.
     */
    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar == null) {
            return;
        }

        final String TOOLBAR_KEY = "list_layout_toolbar_key";
        final String TOOLBAR_AUTO_HIDE_MODE = "auto_hide";
        final boolean isAutoHideMode = prefs.getString(TOOLBAR_KEY, "auto_hide").equals(TOOLBAR_AUTO_HIDE_MODE);

        ColorDrawable toolbarBackground = new ColorDrawable(Color.parseColor("#000000"));
        if (isAutoHideMode) {
            toolbarBackground.setAlpha(64);
        } else {
            toolbarBackground.setAlpha(0);
        }
        toolbar.setBackgroundDrawable(toolbarBackground);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar == null) {
            return;
        }
        actionBar.setTitle("");
        actionBar.setDisplayHomeAsUpEnabled(false);

        findViewById(R.id.ib_load_quick_state).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                quickLoadState();
            }
        });
        findViewById(R.id.ib_save_quick_state).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                quickSaveState();
            }
        });
        findViewById(R.id.ib_play_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRewindDialog();
            }
        });
        // A touch listener is used instead of a click so that hold mode can toggle on press and
        // back on release, while toggle mode reacts to the press only. The label shows the
        // returned speed, for example "x2.0". Returning false leaves the event to the button's own
        // handling.
        findViewById(R.id.ib_speedy_play).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean isNeedSpeedAlign = false;
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        isNeedSpeedAlign = true;
                        break;
                    case MotionEvent.ACTION_UP:
                        if (fastForwardType.equals("hold")) {
                            isNeedSpeedAlign = true;
                        }
                        break;
                }
                if (isNeedSpeedAlign) {
                    String buffer = "x" + String.valueOf(toggleFastForward());
                    ((TextView) v.findViewById(R.id.ib_speedy_play_text)).setText(buffer);
                }
                return false;
            }
        });

        findViewById(R.id.ib_menu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMenu();
            }
        });

        if (isAutoHideMode) {
            actionBar.hide();
        }
    }

    /**
     * Does nothing when the bar is already visible. Otherwise it shows the bar and hides it after
     * key_layout_toolbar_dismiss_delay_time seconds, so the default 5 gives 5000 ms.
     */
    private void showToolbarTemporarily() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar == null) {
            return;
        }

        if (actionBar.isShowing()) {
            return;
        }

        actionBar.show();

        final String delayedTimeKey = "key_layout_toolbar_dismiss_delay_time";
        final int delayMillis = prefs.getInt(delayedTimeKey, 5) * 1000;

        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ActionBar actionBar = getSupportActionBar();
                if (actionBar == null) {
                    return;
                }

                if (actionBar.isShowing()) {
                    actionBar.hide();
                }
            }
        }, delayMillis);
    }

    /**
     * Used by back-key handling: a keyboard back press opens the menu only when the toolbar is
     * already visible.
     */
    private boolean isToolbarShowing() {
        ActionBar actionBar = getSupportActionBar();
        return (actionBar != null && actionBar.isShowing());
    }

    /**
     * Must run before initInputControllers, which passes statusOverlay to GlRenderView. A zero or
     * negative display density is replaced by 1.0 before the overlay is created.
     */
    private void setupStatusOverlay() {
        final boolean isShowBatteryInfo = prefs.getBoolean("checkbox_show_screen_battery_soc", false);
        final boolean isShowSystemTime = prefs.getBoolean("checkbox_show_screen_time", false);

        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        if (metrics.density < 0.0f || metrics.density == 0.0f) {
            metrics.density = 1.0f;
        }

        TextView batteryText = (TextView) findViewById(R.id.tv_battery);
        TextView timeText = (TextView) findViewById(R.id.tv_time);
        statusOverlay = new ClockBatteryOverlay(this, batteryText, isShowBatteryInfo, timeText, isShowSystemTime, metrics.density);

    }

    /**
     * Builds the menu if needed and shows it unless it is already showing or the activity is
     * finishing. Showing it pauses emulation through the listener set in buildMenuItems.
     */
    private void showMenu() {
        if (menuDialog == null) {
            buildMenuItems();
        }

        if (!menuDialog.isShowing() && !isFinishing()) {
            menuDialog.show();
        }
    }

    /**
     * Appends to the shared adapter, so it must run once per activity. onCreate calls it, and
     * showMenu calls it again only while menuDialog is null. Entries are added in display order,
     * starting with exit and ending with reset.
     */
    private void buildMenuItems() {
// exit
        menuItems.add(new com.afollestad.materialdialogs.simplelist.MaterialSimpleListItem.Builder(this).id(MENUITEM_ID_EXIT).content(R.string.item_playing_menu_exit).icon(R.drawable.ic_exit_to_app).backgroundColor(0).build());

// controller
        final int controllerIconId = R.drawable.ic_videogame_asset;
        menuItems.add(new com.afollestad.materialdialogs.simplelist.MaterialSimpleListItem.Builder(this).id(MENUITEM_ID_X_CONTTROLLER).content(R.string.item_playing_menu_controller).icon(controllerIconId).backgroundColor(0).build());

        if (platform.isPlatform("NDS")) {
            final int iconId = R.drawable.ic_content_edit;
            menuItems.add(new com.afollestad.materialdialogs.simplelist.MaterialSimpleListItem.Builder(this).id(MENUITEM_ID_TOUCH_INPUT).content(R.string.item_playing_menu_touch_input_nds).icon(iconId).backgroundColor(0).build());
        }

// screen size
        final int screenSizeIconId = R.drawable.ic_personal_video;
        menuItems.add(new com.afollestad.materialdialogs.simplelist.MaterialSimpleListItem.Builder(this).id(MENUITEM_ID_SCREEN_SIZE).content(R.string.item_playing_menu_screen_size).icon(screenSizeIconId).backgroundColor(0).build());

// screen shot
        final int screenShotIconId = R.drawable.ic_camera;
        menuItems.add(new com.afollestad.materialdialogs.simplelist.MaterialSimpleListItem.Builder(this).id(MENUITEM_ID_SCREEN_SHOT).content(R.string.string_snap_shot).icon(screenShotIconId).backgroundColor(0).build());

// local save data & cheat
        if (!platform.isPlatform("PSX") || !mode.equals("BIOS")) {
// Load State
            final int iconId = R.drawable.ic_unarchive;
            menuItems.add(new com.afollestad.materialdialogs.simplelist.MaterialSimpleListItem.Builder(this).id(MENUITEM_ID_LOAD_STATE).content(R.string.item_playing_menu_load_from_list).icon(iconId).backgroundColor(0).build());

// Save State
            final int saveStateIconId = R.drawable.ic_archive;
            menuItems.add(new com.afollestad.materialdialogs.simplelist.MaterialSimpleListItem.Builder(this).id(MENUITEM_ID_SAVE_STATE).content(R.string.item_playing_menu_save_from_list).icon(saveStateIconId).backgroundColor(0).build());

// Cheat
            final int cheatIconId = R.drawable.ic_extension;
            menuItems.add(new com.afollestad.materialdialogs.simplelist.MaterialSimpleListItem.Builder(this).id(MENUITEM_ID_CHEAT).content(R.string.item_playing_menu_cheat).icon(cheatIconId).backgroundColor(0).build());
        }

// change disk
        if (platform.isPlatform("PSX")) {
            if (!mode.equals("BIOS")) {
                final int iconId = R.drawable.ic_disc_full;
                menuItems.add(new com.afollestad.materialdialogs.simplelist.MaterialSimpleListItem.Builder(this).id(MENUITEM_ID_CHANGE_DISC).content(R.string.item_playing_menu_change_disk).icon(iconId).backgroundColor(0).build());
            }
        }

// swap a b for nes fds
        if (platform.isPlatform("NES")) {
            if (mode.equals("FDS")) {
                final int iconId = R.drawable.ic_disc_full;
                menuItems.add(new com.afollestad.materialdialogs.simplelist.MaterialSimpleListItem.Builder(this).id(MENUITEM_ID_SWAP_AB_FDS).content(R.string.item_playing_menu_swap_ab_fds).icon(iconId).backgroundColor(0).build());
            }
        }

// reset
        final int resetIconId = R.drawable.ic_settings_backup_restore;
        menuItems.add(new com.afollestad.materialdialogs.simplelist.MaterialSimpleListItem.Builder(this).id(MENUITEM_ID_RESET).content(R.string.item_playing_menu_reset).icon(resetIconId).backgroundColor(0).build());

        MaterialDialog.Builder menuBuilder = new MaterialDialog.Builder(SecondActivity.this);
        menuBuilder.adapter(menuItems, null);
        menuDialog = menuBuilder.build();
        // Showing the menu pauses emulation. Dismissing it resumes only when no dialog opened from
        // the menu is showing in currentDialog; activities started from the menu rely on onPause
        // and onResume instead.
        menuDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                dialogOpen = true;
                emuPaused = true;
            }
        });
        menuDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                if ((currentDialog == null) || (!currentDialog.isShowing())) {
                    dialogOpen = false;
                    emuPaused = false;
                }
            }
        });
    }

    /**
     * Shown when the ROM fails to load. Setting fatalError before finishing makes shutdownEmulator
     * skip the exit save and the thread handshake for a game that never ran.
     */
    private void showGameFileError() {
        if (isFinishing()) {
            return;
        }

        final String exit = getString(R.string.string_ok);

        AlertDialog.Builder builder = new AlertDialog.Builder(SecondActivity.this);
        builder.setTitle(R.string.action_dialog_game_file_error_title);
        builder.setMessage(R.string.action_dialog_game_file_error_message);
        builder.setCancelable(false);
        builder.setNegativeButton(exit, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                fatalError = true;
                finish();
            }
        });

        currentDialog = builder.create();
        currentDialog.show();
    }

    /**
     * Shown when EmulatorCore.init fails. fatalError has already been set by initEmulatorCore, so
     * finishing skips the normal shutdown.
     */
    private void showCoreLoadError() {
        if (isFinishing()) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(SecondActivity.this);
        builder.setTitle(R.string.action_dialog_load_core_error_title);
        builder.setMessage(R.string.action_dialog_load_core_error_message);
        builder.setCancelable(false);
        builder.setNegativeButton(R.string.string_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                finish();
            }
        });

        currentDialog = builder.create();
        currentDialog.show();
    }

    /**
     * Stops the frame loop and writes the exit save on the UI thread while that loop is idle. It
     * then pauses audio and waits for the emulation thread to close the core before releasing
     * audio, the render view and the touch controller.
     */
    private void shutdownEmulator() {
        if (cleanupDone) {
            return;
        }
        cleanupDone = true;

        // Remove the playing notification
        cancelNotification();

        // After a fatal error only the pause flags are cleared, and no thread stop, save or
        // release is attempted.
        if (fatalError) {
            emuPaused = false;
            dialogOpen = false;
            return;
        }

        // Terminate the emulation thread
        waitForEmuThreadStop();

        // Save play data on exit
        if (!mode.equals("BIOS")) {
            if (saveOnExit) {
                Bitmap bitmap = captureThumbnail();
                String gameName = new File(romPath).getName();
                if (bitmap != null) {
                    saveFiles.saveState(gameName, bitmap, 0);
                    bitmap.recycle();
                }
                // immediate is true because the loop has already left its frame loop and would no
                // longer consume a deferred request, so the core saves directly on this thread.
                requestSaveState(quickSavePath, true);
            }
        }

        // Stop audio output
        if (audioOutput != null) {
            audioOutput.pause();
        }
        coreLoaded = false;
        emuPaused = false;
        dialogOpen = false;

        // Let the emulation thread close the core and wait until it is done
        emuExited = true;

        // Exit handshake with the emulation thread. After leaving its frame loop, that thread
        // waits for emuExited to become true, closes the core, and sets the flag back to false.
        // This spin ends on that reset, so the core is closed before anything below releases
        // audio, the render view or the touch controller. With no emulation thread running there
        // is nobody to reset it, so there is no wait.
        while (emuExited && isEmulationRunning()) {
            sleepQuietly(10);
        }


        if (audioOutput != null) {
            audioOutput.release();
        }
        glView.release();
        if (touchController != null) {
            touchController.release();
        }

    }

    /**
     * Runs on the emulation thread. A missing state file is skipped without telling the user, but
     * the attempt is still logged.
     */
    private void loadSavedState() {
        if (pendingStatePath == null) {
            return;
        }

        File stateFile = new File(pendingStatePath);
        if (stateFile.exists()) {
            EmulatorCore.loadState(pendingStatePath);
        }
        Log.d(tag, "loadState = " + pendingStatePath);
    }

    /**
     * Main frame loop for games, run on the emulation thread. Each pass advances the frame
     * limiter, then handles stop, rewind, pause, reset, disk swap, save and load requests in that
     * order, and finally sends input for two players, runs one frame, and renders and plays audio
     * as the limiter allows. After the loop it performs its half of the exit handshake.
     */
    private void emulationLoop() {
        final boolean isDualScreen = platform.isPlatform("NDS");
        short[] soundBuffer = null;

        boolean paused = false;
        while (true) {

            frameLimiter.advanceFrame();

            // A null emuThread or a stop request ends the frame loop. Clearing stopRequested here
            // is the signal waitForEmuThreadStop waits for.
            if (emuThread == null || stopRequested) {
                stopRequested = false;
                break;
            }

            // Rewind is handled before the pause check so the rewind dialog can seek while
            // emulation is paused. One frame is run to show the rewound picture, without a sound
            // buffer if none has been allocated yet, and the request is then reset to -1.
            if (pendingRewindSteps >= 0) {
                EmulatorCore.rewind(pendingRewindSteps);

                EmulatorCore.runFrame(glView.getBuffer(false), soundBuffer);
                if (isDualScreen) {
                    EmulatorCore.renderSubScreen(glView.getBuffer(true));
                }

                glView.requestRender();
                pendingRewindSteps = -1;
                continue;
            }

            // Wait until we resume
            if (emuPaused) {
                // On the first paused pass the core and audio are paused, and the thread then
                // sleeps in 100 ms steps; an interrupt ends the loop. The pass that sees emuPaused
                // cleared only resumes the core and starts over, and audio resumes on the
                // following pass.
                if (!paused) {
                    EmulatorCore.pause();
                    if (!audioOutput.isPaused()) {
                        audioOutput.pause();
                    }
                    paused = true;
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    break;
                }
                continue;
            } else if (paused) {
                EmulatorCore.resume();
                paused = false;
                continue;
            }

            // Reset, disk swap, save and load requests are consumed between frames on this thread,
            // each once per request.
            if (resetRequested) {
                EmulatorCore.reset();
                resetRequested = false;
            }

            if (diskSwapPending) {
                EmulatorCore.swapDisk(pendingDiskPath, pendingDiskIndex);
                diskSwapPending = false;
            }

            // Save the state if we're requested to do so
            if (saveStateRequested) {
                EmulatorCore.saveState(pendingStatePath);
                saveStateRequested = false;
            }

            // If an emulation has been started and we're requested to load a state, do so.
            if (emuStarted && loadStateRequested) {
                loadSavedState();
                loadStateRequested = false;
            }

            // Run controllers and output video and audio
            if (audioOutput.isPaused()) {
                audioOutput.resume();
            }

            // Both player slots are sent every frame, whether or not a second player is in use.
            for (int player = 0; player < 2; player++) {
                touchController.sendInput(player);
            }

            // Allocated once, after a ROM is loaded, at five times the core's per-frame sample
            // count.
            if (soundBuffer == null) {
                soundBuffer = new short[EmulatorCore.getSoundSampleCount() * 5];
            }

            EmulatorCore.runFrame(glView.getBuffer(false), soundBuffer);
            if (isDualScreen) {
                EmulatorCore.renderSubScreen(glView.getBuffer(true));
            }

            // The core always runs the frame. The frame limiter decides whether this frame is
            // drawn and whether its sound is written.
            if (frameLimiter.shouldRender()) {
                glView.requestRender();
            }

            if (frameLimiter.shouldPlayAudio()) {
                final int soundSamples = EmulatorCore.getSoundSampleCount();
                audioOutput.writeSamples(soundBuffer, soundSamples);
            }
            frameLimiter.endFrame();
            // Marks that at least one full frame has run, which unlocks queued state loads.
            emuStarted = true;
        }

        emuStarted = false;
        stopRequested = false;

        // Wait until the activity has finished its shutdown, then close the core
        while (!emuExited) {
            // Keeps stopRequested cleared while waiting, so a waitForEmuThreadStop that starts
            // late returns instead of spinning.
            stopRequested = false;
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                break;
            }
        }
        EmulatorCore.close();
        emuExited = false;
        emuStarted = false;
    }

    /**
     * Same frame, pause and exit-handshake structure as emulationLoop, but without rewind, reset,
     * disk swap, state save and load, or the second screen. The BIOS is started on this thread
     * before the first frame, and input is sent after each frame here rather than before.
     */
    private void biosLoop() {
        // Start the emulation
        EmulatorCore.startBios();

        short[] soundBuffer = null;

        boolean paused = false;
        while (true) {
            frameLimiter.advanceFrame();

            if (emuThread == null || stopRequested) {
                stopRequested = false;
                break;
            }

            // Wait until we resume
            if (emuPaused) {
                if (!paused) {
                    EmulatorCore.pause();
                    if (!audioOutput.isPaused()) {
                        audioOutput.pause();
                    }
                    paused = true;
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    break;
                }
                continue;
            } else if (paused) {
                EmulatorCore.resume();
                paused = false;
                continue;
            }

            if (audioOutput.isPaused()) {
                audioOutput.resume();
            }

            // Run the core and output video and audio
            if (soundBuffer == null) {
                soundBuffer = new short[EmulatorCore.getSoundSampleCount() * 5];
            }
            EmulatorCore.runFrame(glView.getBuffer(false), soundBuffer);

            if (frameLimiter.shouldRender()) {
                glView.requestRender();
            }

            for (int player = 0; player < 2; player++) {
                touchController.sendInput(player);
            }

            if (frameLimiter.shouldPlayAudio()) {
                final int soundSamples = EmulatorCore.getSoundSampleCount();
                audioOutput.writeSamples(soundBuffer, soundSamples);
            }

            frameLimiter.endFrame();
        }

        stopRequested = false;

        // Wait until the activity has finished its shutdown, then close the core
        while (!emuExited) {
            stopRequested = false;
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                break;
            }
        }
        EmulatorCore.close();
        emuExited = false;
    }

    /**
     * Replaces padBindings with the full list from ControllerDatabase, enabled or not; the
     * dispatchers filter by isEnabled.
     */
    private void loadPadBindings() {
        ControllerDatabase db = new ControllerDatabase(this);
        padBindings = db.getAllControllers();
    }

    /**
     * Leaves coreLoaded false so the next onResume starts loading, and selects player 0 on the
     * touch controller.
     */
    private void deactivateCore() {
        coreLoaded = false;

        touchController.setPlayer(0);
    }

    /**
     * Creates the touch controller and render view, which needs topFrame, the touch controller and
     * statusOverlay. Touch buttons are sized from display density times the button-size
     * preference; for example, density 2.0 with "1.5" gives 3.0.
     */
    private void initInputControllers() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        if (metrics.density < 0.0f || metrics.density == 0.0f) {
            metrics.density = 1.0f;
        }

        final float densityScale = getButtonSizeScale();
        metrics.density *= densityScale;

        touchController = new RenderCallback(this, metrics.density);
        glView = new GlRenderView(this, topFrame, touchController, statusOverlay);
    }

    /**
     * Reads the button-size key for the current orientation, for example
     * "key_list_settings_layout_button_size_portrait", through the platform's key mapping. A value
     * that is not a number makes Float.valueOf throw.
     */
    private float getButtonSizeScale() {
        final String orientationName = (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) ? "portrait" : "landscape";
        final String BUTTON_SIZE_KEY = "key_list_settings_layout_button_size_" + orientationName;
        final String buttonSizeKey = platform.getPrefKey(BUTTON_SIZE_KEY);
        final String buttonSizeValue = prefs.getString(buttonSizeKey, "1");
        return Float.valueOf(buttonSizeValue);
    }

    /**
     * Copies the top-left region the size of the core's screen out of the rendered bitmap into a
     * new RGB_565 bitmap. For example, a 256x192 core screen copies only that corner. A missing
     * frame, an empty size or running out of memory gives null.
     */
    private Bitmap captureGameFrame() {
        final Bitmap screen = glView.getBitmap();
        if (screen == null) {
            return null;
        }

        final int w = EmulatorCore.getScreenWidth();
        final int h = EmulatorCore.getScreenHeight();
        if (w <= 0 || h <= 0) {
            return null;
        }
        Rect rect = new Rect(0, 0, w, h);

        Bitmap dstBmp = null;
        try {
            dstBmp = Bitmap.createBitmap(rect.width(), rect.height(), Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(dstBmp);
            canvas.drawBitmap(screen, rect, rect, null);

        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            return null;
        }

        return dstBmp;
    }

    /**
     * Same crop as captureGameFrame. When the activity was recreated while the state list was open
     * (no emulation thread, stateSavePending set), it instead decodes the stored slot 0 thumbnail
     * from disk as RGB_565, and any read failure gives null.
     */
    private Bitmap captureThumbnail() {

        // Without a running emulation, reuse the stored thumbnail of the quick save slot
        if (emuThread == null && stateSavePending) {
            String gameName = new File(romPath).getName();
            String path = saveFiles.getStatePath(gameName, 0);
            if (path == null) {
                return null;
            }

            File file = new File(path);
            Bitmap bmp = null;
            try {
                FileInputStream fis = new FileInputStream(file);
                BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.inPreferredConfig = Bitmap.Config.RGB_565;
                bmp = BitmapFactory.decodeStream(fis, null, opts);
                fis.close();

            } catch (Exception e) {
                e.printStackTrace();
                bmp = null;
            }

            return bmp;
        }

        final Bitmap screen = glView.getBitmap();
        if (screen == null) {
            return null;
        }

        final int w = EmulatorCore.getScreenWidth();
        final int h = EmulatorCore.getScreenHeight();
        if (w <= 0 || h <= 0) {
            return null;
        }
        Rect rect = new Rect(0, 0, w, h);

        Bitmap dstBmp = null;
        try {
            dstBmp = Bitmap.createBitmap(rect.width(), rect.height(), Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(dstBmp);

            canvas.drawBitmap(screen, rect, rect, null);

        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            return null;
        }

        return dstBmp;
    }

    /**
     * Initialises the core and resets the session settings that later steps read: fast-forward
     * mode, quick save path, pause flags and the cheat switch. A failed init sets fatalError and
     * shows the core error instead. prepare is called last, after the save data path is set.
     */
    private void initEmulatorCore() {
        fatalError = !EmulatorCore.init(this);
        if (fatalError) {
            showCoreLoadError();
            return;
        }

        fastForwardActive = false;

        fastForwardType = prefs.getString("key_list_fast_forward_type", "toggle");

        lastFastForwardAction = -1;

        quickSavePath = saveFiles.getDataPath(romPath, StoragePathManager.SaveDataType.KEY_STATE_SAVE_DATA, 0);

        // Set up emulation state by its default value.
        emuPaused = false;

        dialogOpen = false;

        final String CHEAT_ENABLE_KEY = "key_checkbox_other_cheat_enable";
        cheatsEnabled = prefs.getBoolean(platform.getPrefKey(CHEAT_ENABLE_KEY), true);

        // Load play data
        if (!platform.isPlatform("PSX")) {
            // PSX saves go to the memory cards set up in applyPsxSettings, so no save data path is
            // set for it.
            EmulatorCore.setSaveDataPath(saveFiles.getDataPath(romPath, StoragePathManager.SaveDataType.KEY_SAVE_DATA, 0));
        }

        EmulatorCore.prepare();
    }

    /**
     * Dispatches on the platform name to the matching apply method. An unknown name sets no
     * options.
     */
    private void applyPlatformSettings() {
        final String platformName = platform.getPlatformName();
        switch (platformName) {
            case "GBA":
                applyGbaSettings();
                break;
            case "GBC":
                applyGbcSettings();
                break;
            case "NES":
                applyNesSettings();
                break;
            case "PSX":
                applyPsxSettings();
                break;
            case "WSC":
                applyWscSettings();
                break;
            case "PCE":
                applyPceSettings();
                break;
            case "N64":
                applyN64Settings();
                break;
            case "NDS":
                applyNdsSettings();
                break;
            case "MD":
                applyMdSettings();
                break;
            case "PSP":
                applyPspSettings();
                break;
            default:
                break;
        }
    }

    /**
     * Runs on the worker thread from onResume. A RuntimeException during loading is printed and
     * treated as a failed load, so the UI shows the game-file error instead of crashing.
     */
    private boolean loadRomInBackground() {
        boolean romLoaded;
        try {
            romLoaded = loadRom(romPath);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return false;
        }
        if (!romLoaded) {
            return false;
        }
        return true;
    }

    /**
     * Reads rewind settings per platform and configures the core's rewind history. It also reads
     * the FPS display flag, which startEmulation applies.
     */
    private void applyRewindSettings() {
        rewindEnabled = prefs.getBoolean(platform.getPrefKey("key_checkbox_core_rewind_enable"), false);
        // interval in frames at 60 fps
        rewindStepFrames = (int) (prefs.getInt(platform.getPrefKey("key_value_rewind_interval_time_msec"), 1000) / 1000.0f * 60.0f);
        // The save period is multiplied by 60 and divided by the step length in frames. With the
        // defaults, 1000 ms gives 60 frames per step and 5 × 60 / 60 gives 5 rewind points; 500 ms
        // would give 30 frames and 10 points.
        final int rewindPointCount = prefs.getInt(platform.getPrefKey("key_value_rewind_save_period_time"), 5) * 60 / rewindStepFrames;
        final String rewindDataPath = saveFiles.getDataPath(romPath, StoragePathManager.SaveDataType.KEY_PLAY_BACK_STATE_SAVE_DATA, 0);
        // setupRewind is called only when a rewind data path is available.
        if (rewindDataPath != null) {
            EmulatorCore.setupRewind(rewindEnabled, rewindStepFrames, rewindPointCount, rewindDataPath);
        }
        showFps = prefs.getBoolean("checkbox_other_debug_show_fps", false);
    }

    /**
     * Routes every key event through dispatchPadInput first and consumes it when a profile acted.
     * Canceled events return false without reaching the superclass. The device descriptor is read
     * only from Android 4.1 on, and an empty string is used otherwise.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.isCanceled()) {
            return false;
        }

        final int action = event.getAction();
        final int keyCode = event.getKeyCode();

        final InputDevice inputDevice = event.getDevice();

        String descriptor = "";
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) && (inputDevice != null)) {
            descriptor = inputDevice.getDescriptor();
            if (descriptor == null) {
                descriptor = "";
            }
        }

        // Keyboard events are handled by every enabled controller profile
        boolean isKeyboardEvent = false;
        // Only a device whose sources equal SOURCE_KEYBOARD exactly counts as a keyboard. A device
        // reporting keyboard together with other sources is matched by descriptor instead.
        if ((inputDevice != null) && (inputDevice.getSources() == InputDevice.SOURCE_KEYBOARD)) {
            isKeyboardEvent = true;
        }

        // get pushed key
        if (dispatchPadInput(action, keyCode, descriptor, isKeyboardEvent)) {
            return true;
        }

        // Unhandled keys reach onKeyDown, which handles back and the volume-key shortcuts.
        return super.dispatchKeyEvent(event);
    }

    /**
     * Shuts the emulator down before the activity finishes, so the exit save and core close run
     * while the views still exist. The result intent reports RESULT_OK to the caller.
     */
    @Override
    public void finish() {
        shutdownEmulator();
        setResult(RESULT_OK, new Intent(this.getApplicationContext(), GameStartActivity.class));

        super.finish();
    }

    /**
     * Handles the screens started from the menu: 0 is a save to a slot, 1 a load from a slot, 2
     * the cheat list, 3 the disc picker and 4 the controller settings. Canceled results and
     * missing data are ignored. An interstitial may follow a save, a successful load or the cheat
     * screen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode != RESULT_OK || data == null) {
            return;
        }
        Bundle extras = data.getExtras();
        boolean showAd = true;
        switch (requestCode) {
            case 0: {
                // The slot's old state data is deleted before the new thumbnail and state are
                // written. The save itself may be deferred to the frame loop.
                final int slot = (Integer) extras.get("STATE_SELECTED_SLOT");

                String romFileName = new File(romPath).getName();
                saveFiles.deleteSaveData(romPath, StoragePathManager.SaveDataType.KEY_STATE_SAVE_DATA, slot);
                saveFiles.saveState(romFileName, captureThumbnail(), slot);
                requestSaveState(saveFiles.getDataPath(romPath, StoragePathManager.SaveDataType.KEY_STATE_SAVE_DATA, slot), false);
                sendUiMessage(1, "Slot" + slot + " " + getString(R.string.string_save_done));

                stateSavePending = false;
                break;
            }
            case 1: {
                final int slot = (Integer) extras.get("STATE_SELECTED_SLOT");
                String statePath = saveFiles.getDataPath(romPath, StoragePathManager.SaveDataType.KEY_STATE_SAVE_DATA, slot);
                // A slot without a state file loads nothing and suppresses the ad, but
                // stateSavePending is left set.
                if ((statePath == null) || (!new File(statePath).exists())) {
                    showAd = false;
                    break;
                }
                requestLoadState(statePath);
                sendUiMessage(1, "Slot" + slot + " " + getString(R.string.string_save_load));
                stateSavePending = false;
                break;

            }
            case 2: {
                applyCheats();
                break;
            }
            case 3: {
                String swapFile = (String) extras.get("SWAP_FILE");
                int swapIndex = extras.getInt("SWAP_INDEX");
                selectDisk(swapFile, swapIndex);
                showAd = false;
                break;
            }
            case 4: {
                showAd = false;
                loadPadBindings();
                break;
            }
            default: {
                showAd = false;
                break;
            }
        }

        // Ads are skipped when not needed, when this request opted out, or in warning state, and
        // only shown if the interstitial was created.
        if (saveFiles.getAdStatus() == AdState.Status.NOT_NEED) {
            return;
        }
        if (!showAd) {
            return;
        }
        if (saveFiles.getAdStatus() == AdState.Status.WARNING) {
            return;
        }
        if (interstitialAd != null) {
            interstitialAd.showIfAllowed();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Sets up the window, settings helpers, MOGA input and toolbar, then reads the intent and
     * resets all shared flags before building the overlay, menu, core, orientation and input
     * controllers. The ROM is not loaded here; that starts in onResume. Missing ROM path or mode
     * finishes at once as a fatal error.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        setContentView(R.layout.activity_second);

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        topFrame = (FrameLayout) findViewById(R.id.frame_layout_top);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        saveFiles = new StoragePathManager(this);
        platform = new CoreSettings(this);

        mogaController = new MogaController(this);
        mogaController.setListener(new MogaController.InputListener() {
            @Override
            public void onKey(int action, int keyCode, String descriptor) {
                dispatchPadInput(action, keyCode, descriptor, false);
            }

            @Override
            public void onMotion(MogaController.MotionState motion, String descriptor) {

                // MOGA hat X and Y are carried in the brake and throttle fields, so axis bindings
                // for those slots react to the hat on this controller.
                MotionState state = new MotionState();
                state.leftStickX = motion.leftX;
                state.leftStickY = motion.leftY;
                state.rightStickX = motion.rightX;
                state.rightStickY = motion.rightY;
                state.leftTrigger = motion.leftTrigger;
                state.rightTrigger = motion.rightTrigger;
                state.brake = motion.hatX;
                state.throttle = motion.hatY;
                state.deviceDescriptor = descriptor;

                handleMotionInput(state);
            }
        });

        // Overwritten from key_list_fast_forward_type by initEmulatorCore when the core
        // initialises.
        fastForwardType = "hold";

        setupToolbar();
        initInterstitialAd();

        romPath = getIntent().getStringExtra("ROM_FILE");
        unarchivedPath = getIntent().getStringExtra("UNARCHIVED_FILE");
        newStart = getIntent().getBooleanExtra("NEW_START", false);
        loadSlot = getIntent().getIntExtra("LOAD_SLOT_NUM", 0);
        mode = getIntent().getStringExtra("MODE");

        AudioManager soundManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        final int max = soundManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        initialVolume = getIntent().getIntExtra("VOLUME", max / 2);

        if ((romPath == null) || (mode == null)) {
            fatalError = true;
            finish();
            return;
        }

        uiHandler = new ActivityHandler(this);

        cheatLoader = new CheatManager(this, romPath);

        initialRomPath = romPath;
        diskPaths = new ArrayList<>();

        saveOnExit = true;
        emuPaused = false;
        showFps = false;
        emuThread = null;

        saveStateRequested = false;
        loadStateRequested = false;
        emuStarted = false;
        resetRequested = false;
        diskSwapPending = false;
        pendingRewindSteps = -1;
        fatalError = false;
        cleanupDone = false;
        stopRequested = false;
        emuExited = false;
        macroRunning = false;
        stateSavePending = false;

        // Order matters: initInputControllers needs statusOverlay, deactivateCore needs the touch
        // controller it creates, and buildMenuItems reads platform and mode.
        setupStatusOverlay();

        buildMenuItems();

        initEmulatorCore();
        applyOrientation();

        initInputControllers();
        deactivateCore();
        loadPadBindings();
    }

    /**
     * Dismisses every dialog that may be showing and stops ads and the overlay before
     * shutdownEmulator. It then deletes this session's rewind data and the platform's temp
     * directory. Failures in either deletion are only printed.
     */
    @Override
    public void onDestroy() {
        if (mogaController != null) {
            mogaController.destroy();
        }
        if (currentDialog != null && currentDialog.isShowing()) {
            currentDialog.dismiss();
        }

        if (rewindDialog != null && rewindDialog.isShowing()) {
            rewindDialog.dismiss();
        }

        if (menuDialog != null && menuDialog.isShowing()) {
            menuDialog.dismiss();
        }

        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }

        if (adBanner != null) {
            adBanner.destroy();
        }

        if (statusOverlay != null) {
            statusOverlay.stop();
        }

        shutdownEmulator();

        try {
            saveFiles.deleteSaveData(romPath, StoragePathManager.SaveDataType.KEY_PLAY_BACK_STATE_SAVE_DATA, 0);
        } catch (RuntimeException e) {
            e.printStackTrace();

        }
        try {
            File dir = new File(platform.getTempDirectory());
            EmulatorUtils.deleteRecursive(dir);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        super.onDestroy();
    }

    /**
     * Plain holder for one motion sample, filled either from a MotionEvent or from the MOGA
     * listener before handleMotionInput reads it. Every field starts at rest (0) with an empty
     * descriptor.
     */
    private class MotionState {
        public float leftStickX = 0.0f;
        public float leftStickY = 0.0f;
        public float rightStickX = 0.0f;
        public float rightStickY = 0.0f;
        public float leftTrigger = 0.0f;
        public float rightTrigger = 0.0f;
        public float brake = 0.0f;
        public float throttle = 0.0f;
        public String deviceDescriptor = "";
    }

    /**
     * Copies the stick, trigger, brake and gas axes into a MotionState. AXIS_Z and AXIS_RZ serve
     * as the right stick. The event is consumed when handleMotionInput reports input, and
     * otherwise passed to the superclass.
     */
    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {

        MotionState state = new MotionState();
        state.leftStickX = event.getAxisValue(MotionEvent.AXIS_X);
        state.leftStickY = event.getAxisValue(MotionEvent.AXIS_Y);

        state.rightStickX = event.getAxisValue(MotionEvent.AXIS_Z);

        state.rightStickY = event.getAxisValue(MotionEvent.AXIS_RZ);

        state.leftTrigger = event.getAxisValue(MotionEvent.AXIS_LTRIGGER);
        state.rightTrigger = event.getAxisValue(MotionEvent.AXIS_RTRIGGER);
        state.brake = event.getAxisValue(MotionEvent.AXIS_BRAKE);
        state.throttle = event.getAxisValue(MotionEvent.AXIS_GAS);

        InputDevice inputDevice = event.getDevice();

        String descriptor = "";
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) && (inputDevice != null)) {
            descriptor = inputDevice.getDescriptor();
            if (descriptor == null) {
                descriptor = "";
            }
        }
        state.deviceDescriptor = descriptor;

        boolean handled = handleMotionInput(state);
        return handled || super.onGenericMotionEvent(event);
    }

    /**
     * Back and volume keys are handled here; other keys fall through to the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back from anything other than a pure keyboard source is consumed and does nothing. A
            // keyboard back press opens the menu only when the toolbar is already visible, and
            // always shows the toolbar for its timeout.
            if (event.getSource() != InputDevice.SOURCE_KEYBOARD) {
                return true;
            }

            if (isToolbarShowing()) {
                showMenu();
            }

            showToolbarTemporarily();
            return false;
        }

        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            final String DEFAULT_SHORT_CUT_ACTION = getString(R.string.item_system);
            final String option;
            if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                option = prefs.getString("key_list_shortcut_volume_down_button", DEFAULT_SHORT_CUT_ACTION);
            } else {
                option = prefs.getString("key_list_shortcut_volume_up_button", DEFAULT_SHORT_CUT_ACTION);
            }

            // A volume key set to the system action keeps normal volume handling. Any other
            // setting is compared with the shortcut labels and runs that action, and the key is
            // consumed even when no label matches.
            if (option.equals(DEFAULT_SHORT_CUT_ACTION)) {
                return super.onKeyDown(keyCode, event);
            }

            if (option.equals(getString(R.string.settings_layout_menu_quick_save_enable))) {
                quickSaveState();
            } else if (option.equals(getString(R.string.settings_layout_menu_quick_load_enable))) {
                quickLoadState();
            } else if (option.equals(getString(R.string.settings_layout_menu_speedy_play_enable))) {
                toggleFastForward();
            } else if (option.equals(getString(R.string.settings_layout_menu_play_back_enable))) {
                showRewindDialog();
            } else if (option.equals(getString(R.string.settings_layout_menu_snap_shot_enable))) {
                takeSnapshot();
            } else if (option.equals(getString(R.string.settings_layout_menu_settings_menu_enable))) {
                showMenu();
            }
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Pauses emulation and MOGA input with the activity. Channel gains are reset to 100/100, and
     * when the app has its own volume setting the volume passed in the intent is restored.
     */
    @Override
    public void onPause() {

        if (mogaController != null) {
            mogaController.pause();
        }

        glView.onPause();
        emuPaused = true;
        if (audioOutput != null) {
            audioOutput.setChannelVolumes(100, 100);
            final String MASTER_VOLUME_KEY = "key_audio_volume";
            if (!prefs.getString(MASTER_VOLUME_KEY, "-1").equals("-1")) {
                audioOutput.setVolume(initialVolume);
            }
        }
        if (adBanner != null) {
            adBanner.pause();
        }

        super.onPause();
    }

    /**
     * Restores stateSavePending after recreation so a pending save or load from the state list
     * falls back to the quick save files.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState == null) {
            return;
        }

        if (savedInstanceState.containsKey(STATE_KEY)) {
            stateSavePending = savedInstanceState.getBoolean(STATE_KEY);
        }
    }

    /**
     * On first resume, or after deactivateCore, it shows a loading dialog, applies platform
     * options on the UI thread, and loads the ROM on a worker thread. When that finishes, the UI
     * thread dismisses the dialog and either shows the game-file error or sets up rewind, starts
     * emulation and posts the notification. A fatal error blocks loading.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (mogaController != null) {
            mogaController.resume();
        }

        glView.onResume();
        EmulatorUtils.applySystemUiFlags(this);

        if (adBanner != null) {
            adBanner.resume();
        }

        if (!coreLoaded && !fatalError) {
            coreLoaded = true;
            if (!isEmulationRunning()) {
                EmulatorCore.init(this);

                MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
                builder.title(R.string.loading);
                builder.content(R.string.please_wait_message);
                builder.progress(true, 0);
                builder.cancelable(false);
                loadingDialog = builder.build();
                if (!isFinishing()) {
                    loadingDialog.show();
                }

                // Platform options are set on the UI thread before the worker thread loads the
                // ROM.
                applyPlatformSettings();

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        final boolean loaded = loadRomInBackground();
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (loadingDialog != null && loadingDialog.isShowing()) {
                                    loadingDialog.dismiss();
                                }

                                if (!loaded) {
                                    showGameFileError();
                                    return;
                                }
                                applyRewindSettings();

                                startEmulation();

                                showPlayingNotification();
                            }
                        });
                    }
                }).start();
            }
        }

        // Resumes only when no pausing dialog is open, and reapplies the app's volume setting,
        // which onPause may have replaced.
        if (emuPaused && !dialogOpen) {
            emuPaused = false;
            applyAudioVolume();
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState == null) {
            return;
        }

        outState.putBoolean(STATE_KEY, stateSavePending);
    }

    /**
     * Shifts the touch point up by the ad banner height and, when system bars are shown, by the
     * status bar height, so RenderCallback sees coordinates relative to the game area. For
     * example, Y 500 with a 100 px banner and a 50 px status bar becomes 350. After the touch is
     * handled, pressed macro, menu and fast-forward buttons trigger their actions.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        int adBannerHeight = 0;
        if (saveFiles.getAdStatus() != AdState.Status.NOT_NEED) {
            adBannerHeight = getAdBannerHeight();
        }

        int statusBarHeight = 0;
        final boolean isAllBarsShown = EmulatorUtils.isAllBarsShown(this).booleanValue();
        if (isAllBarsShown) {
            statusBarHeight = EmulatorUtils.getStatusBarHeight(this);
        }

        event.setLocation(event.getX(), event.getY() - adBannerHeight - statusBarHeight);
        boolean handled = touchController.handleTouch(event);

        if (touchController.isMacroPressed()) {
            runMacro();
        }
        if (touchController.isMenuPressed()) {
            showMenu();
        }
        if (touchController.isFastForwardPressed()) {
            toggleFastForward();
        }

        return handled;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        EmulatorUtils.applySystemUiFlags(this);
    }

    /**
     * Entry point of the emulation thread started in startEmulation. Only the loop for the current
     * mode runs on it.
     */
    @Override
    public void run() {
        if (mode.equals("BIOS")) {
            biosLoop();
        } else {
            emulationLoop();
        }
    }

    /**
     * Queues a load for the frame loop, which applies it after the first frame. A null path is
     * ignored.
     */
    public void requestLoadState(final String path) {
        if (path == null) {
            return;
        }

        pendingStatePath = path;
        loadStateRequested = true;
    }

    /**
     * Writes a state to the given path. When no emulation thread exists and a list-driven save is
     * pending, the quick save file is copied there instead. While the thread is alive, unpaused
     * and immediate is false, the save is deferred to the loop; otherwise the core saves at once
     * on the calling thread.
     */
    public void requestSaveState(final String path, final boolean immediate) {
        if (path == null) {
            return;
        }

        pendingStatePath = path;
        if (emuThread == null) {
            // No running emulation: copy the quick save data instead
            if (stateSavePending) {
                final String srcPath = saveFiles.getDataPath(romPath, StoragePathManager.SaveDataType.KEY_STATE_SAVE_DATA, 0);
                EmulatorUtils.copyFile(srcPath, path);
            }
            return;
        }

        if (emuThread.isAlive() && (!emuPaused) && (!immediate)) {
            saveStateRequested = true;
        } else {
            EmulatorCore.saveState(pendingStatePath);
        }
        Log.d(tag, "saveState = " + pendingStatePath);
    }

    /**
     * True while the emulation thread is alive, including the time after its frame loop ends while
     * it waits in the exit handshake. It is false before a ROM is loaded, since frameLimiter is
     * still null.
     */
    public boolean isEmulationRunning() {
        if (emuThread != null && frameLimiter != null) {
            return emuThread.isAlive();
        }

        return false;
    }

    /**
     * Creates and starts the audio track. The delay preference indexes the latency table: "0" is
     * LOW, "1" NORMAL and "2" HIGH, and any other number gives NORMAL, while a non-numeric value
     * makes parseInt throw. The mute checkbox, per-channel gains and the app volume are applied
     * before playback starts.
     */
    public void initAudio() {
        // Determine the output latency from the level set by the user.
        String delayValue = prefs.getString("list_audio_delay_key", "1");
        int delayIndex = Integer.parseInt(delayValue);

        final AudioOutput.Latency AUDIO_DELAY_TABLE[] = new AudioOutput.Latency[]{
                AudioOutput.Latency.LOW,
                AudioOutput.Latency.NORMAL,
                AudioOutput.Latency.HIGH,
        };

        final AudioOutput.Latency latency;

        if (delayIndex >= 0 && delayIndex < AUDIO_DELAY_TABLE.length) {
            latency = AUDIO_DELAY_TABLE[delayIndex];
        } else {
            latency = AudioOutput.Latency.NORMAL;
        }

        boolean mute = !prefs.getBoolean("checkbox_audio_active_key", true);
        int leftGain = prefs.getInt("key_audio_gain_left", 100);
        int rightGain = prefs.getInt("key_audio_gain_right", 100);

        AudioManager systemAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        audioOutput = new AudioOutput(systemAudioManager, latency);
        audioOutput.createTrack();
        audioOutput.setPaused(mute);
        audioOutput.setChannelVolumes(leftGain, rightGain);

        applyAudioVolume();

        audioOutput.play();
    }

    /**
     * Maps the app volume setting to a gain: "100" gives 1.0, "75" 0.75, "50" 0.5 and "25" 0.25.
     * "-1" or any other value leaves the current volume unchanged. It does nothing before
     * preferences and audio exist.
     */
    public void applyAudioVolume() {
        if ((prefs == null) || (audioOutput == null)) {
            return;
        }

        final String volumeKey = "key_audio_volume";
        final String volumeSetting = prefs.getString(volumeKey, "-1");
        float volume = -1.0f;
        switch (volumeSetting) {
            case "100":
                volume = 1.00f;
                break;
            case "75":
                volume = 0.75f;
                break;
            case "50":
                volume = 0.50f;
                break;
            case "25":
                volume = 0.25f;
                break;
        }
        if (volume > 0.0f) {
            audioOutput.setVolume(volume);
        }
    }


}
