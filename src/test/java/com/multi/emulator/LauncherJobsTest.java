/*
 * Drives the launcher and ROM-library screens under Robolectric, one test per job. TopActivity and
 * MainActivity are built directly, and the screens they start are built or answered by hand.
 * LauncherTestKit helpers create ROM, archive and image files, start MainActivity for a system and
 * read its list. Most tests register ROMs through StoragePathManager, start the list and act on a
 * view, menu or dialog. They then check the started intent, a toast, a dialog, the stored rows or
 * the files on disk. Results from screens started for a result are handed back with receiveResult
 * or onActivityResult. Tests that reach outside the app point it at a local server or file through
 * a system property and clear that property in finally.
 */
package com.multi.emulator;

import static com.multi.emulator.LauncherTestKit.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.IabResult;
import com.android.vending.billing.util.Inventory;
import com.android.vending.billing.util.Purchase;
import com.multi.emulator.ads.AdState;
import com.multi.emulator.ads.BannerAdManager;
import com.multi.emulator.ads.InterstitialManager;
import com.multi.emulator.checks.CoreSettings;
import com.multi.emulator.main.UpdateChecker;
import com.multi.emulator.stubs.ImageSearchServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** One test per job L1-L16 of the table "Start and ROM library", run from the app's own views. */
@RunWith(RobolectricTestRunner.class)
public class LauncherJobsTest {
    /**
     * The app's user-settings file, read directly to check the stored ad-consent and purchase
     * flags.
     */
    private final SharedPreferences userSettings =
            app().getSharedPreferences("prefs_user_settings", Context.MODE_PRIVATE);

    /**
     * The core is set first because addRom stores rows under the current system; each file becomes
     * its own row.
     */
    private static void addRoms(String system, File... files) {
        new CoreSettings(app()).setCoreName(system);
        for (File file : files)
            new StoragePathManager(app()).addRom(file);
    }

    @Test
    public void l1_launcherAsksForStorageAndOpensRomList() {
        TopActivity top = Robolectric.buildActivity(TopActivity.class).setup().get();
        // The launcher asks for storage with request code 1. Answering with empty arrays is enough
        // for it to finish and start the list screen.
        assertEquals(1, shadowOf(top).getLastRequestedPermission().requestCode);
        top.onRequestPermissionsResult(1, new String[0], new int[0]);
        assertTrue(top.isFinishing());

        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                shadowOf(top).getNextStartedActivity()).setup().get();
        idle();
        // With no core chosen yet, the button shows PSX.
        assertEquals("Core: PSX", ((Button) main.findViewById(R.id.select_cores)).getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.recycler_view).getVisibility());
        // The screen opens in list mode, so the folder-path bar is hidden.
        assertEquals(View.GONE, main.findViewById(R.id.linear_layout_for_folder_path).getVisibility());
    }

    @Test
    public void l2_listShowsTitlesThumbnailsAndIcons() throws Exception {
        // The files are registered out of order; the list sorts them by title.
        addRoms("NES", put("Roms/Gamma.nes"), zip("Roms/Beta.zip", null, "beta.nes"), put("Roms/Alpha.nes"));
        // This quick-save picture is named after the full file name, Alpha.nes. That is why Alpha
        // gets -1 from icon() instead of a drawable id.
        image(saved("autostate/Alpha.nes.jpg.state0"));

        MainActivity main = start("NES");
        assertEquals(asList("Alpha.nes", "Beta.zip", "Gamma.nes"), titles(main));
        assertEquals(-1, icon(main, "Alpha.nes"));
        // A zip with no picture shows the archive icon, and a plain ROM with no picture shows the
        // no-image icon.
        assertEquals(R.drawable.unarchive, icon(main, "Beta.zip"));
        assertEquals(R.drawable.noimage, icon(main, "Gamma.nes"));
    }

    @Test
    public void l2_listRedrawnWithTheDisplaySettingsOnReturn() throws Exception {
        addRoms("NES", put("Roms/Alpha.nes"));
        // Box art is named after the base name without extension. With box art off, the card still
        // shows no image.
        image(saved("autostate/Alpha.jpg.boxart"));
        MainActivity main = start("NES");
        assertEquals(R.drawable.noimage, icon(main, "Alpha.nes"));

        // The settings screen is only recorded, not run. The preferences are changed meanwhile,
        // and RESULT_OK then makes the list rebuild with them.
        shadowOf(main).clickMenuItem(R.id.menu_preference);
        Intent settings = shadowOf(main).getNextStartedActivity();
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("key_settings_display_view_type", "grid")
                .putBoolean("key_settings_display_enable_box_art", true).commit();
        shadowOf(main).receiveResult(settings, Activity.RESULT_OK, null);
        idle();

        RecyclerView list = main.findViewById(R.id.recycler_view);
        // Grid mode gives more than one span, and the enabled box art now shows on the card.
        assertTrue(((GridLayoutManager) list.getLayoutManager()).getSpanCount() > 1);
        assertEquals(-1, icon(main, "Alpha.nes"));

        shadowOf(main).clickMenuItem(R.id.menu_preference);
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("key_settings_display_view_type", "simple_list").commit();
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_OK, null);
        idle();
        // A settings screen restarted by a reset answers nobody; the next list load takes its view type.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("key_settings_display_view_type", "grid").commit();
        // This request code belongs to no settings screen, yet a NEW_FILE_ADDED result still
        // reloads the list. The reload takes whatever view type is stored at that moment.
        main.onActivityResult(456, Activity.RESULT_OK, new Intent().putExtra("NEW_FILE_ADDED", true));
        idle();
        assertTrue(list.getLayoutManager() instanceof GridLayoutManager);
    }

    @Test
    public void l3_searchStoresFoundRomsAndListsThem() throws Exception {
        // Supported ROMs sit at the top level and in a subfolder, plain and inside zip, 7z and rar
        // archives.
        File nes = put("Games/Alpha.nes");
        File zip = zip("Games/sub/Beta.zip", null, "readme.txt", "beta.nes");
        File sevenZip = sevenZip("Games/Gamma.7z", null, "gamma.nes");
        File rar = rar("Games/Delta.rar", "delta.nes");
        // These four must be skipped: a text file, and archives holding only a text entry.
        put("Games/notes.txt");
        zip("Games/Bad.zip", null, "readme.txt");
        sevenZip("Games/Bad.7z", null, "readme.txt");
        rar("Games/Bad.rar", "readme.txt");

        MainActivity main = start("NES");
        main.findViewById(R.id.footer_menu_rom_search).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        awaitSearch(main);

        // This keeps the last MaterialDialog shown, which is the search's progress dialog.
        MaterialDialog progress = null;
        for (android.app.Dialog shown : ShadowDialog.getShownDialogs())
            if (shown instanceof MaterialDialog)
                progress = (MaterialDialog) shown;
        assertFalse(progress.isShowing());
        // When the search is done, the dialog is closed with its progress left at max - 1.
        assertEquals(progress.getMaxProgress() - 1, progress.getCurrentProgress());
        // The expected row order is the one sorting the paths as strings gives. Games/sub/Beta.zip
        // comes last because a lower-case s sorts after upper-case letters.
        assertEquals(asList(path(nes), path(rar), path(sevenZip), path(zip)), rows("nes"));
        // Titles, by contrast, are sorted by name.
        assertEquals(asList("Alpha.nes", "Beta.zip", "Delta.rar", "Gamma.7z"), titles(main));
    }

    @Test
    public void l4_browseFoldersShowsSupportedFilesAndKeepsFolder() throws Exception {
        put("Roms/Alpha.nes");
        zip("Roms/Beta.zip", null, "beta.nes");
        put("Roms/notes.txt");
        // An empty subfolder must still be listed in the browser.
        sd("Roms/Sub").mkdirs();

        MainActivity main = start("NES");
        main.findViewById(R.id.footer_menu_rom_directory).performClick();
        idle();
        assertEquals(View.VISIBLE, main.findViewById(R.id.linear_layout_for_folder_path).getVisibility());
        // The browser starts at the root of external storage, where Roms is shown with the folder
        // icon.
        assertEquals(sd("").getPath(), ((TextView) main.findViewById(R.id.et_folder_path)).getText().toString());
        assertEquals(R.drawable.folder, icon(main, "Roms"));

        card(main, "Roms").performClick();
        idle();
        // The parent entry comes first, then files and folders by name. notes.txt is hidden
        // because its type is not supported.
        assertEquals(asList("..", "Alpha.nes", "Beta.zip", "Sub"), titles(main));
        assertEquals(R.drawable.up, icon(main, ".."));

        // The folder is kept for the system: the next start opens it again.
        main = start("NES");
        assertEquals(sd("Roms").getPath(), ((TextView) main.findViewById(R.id.et_folder_path)).getText().toString());
        // The browse mode is also kept per system.
        assertEquals("EXPLORER", new StoragePathManager(app()).getPlatformOption());
    }

    @Test
    public void l5_openRomStartsGameOrArchiveScreenOrRefuses() throws Exception {
        File nes = put("Roms/Alpha.nes");
        File single = zip("Roms/Beta.zip", null, "beta.nes");
        File multi = zip("Roms/Disc.zip", null, "disc1.nes", "disc2.nes");
        File sevenZip = sevenZip("Roms/Gamma.7z", null, "gamma.nes");
        File junk = zip("Roms/Junk.zip", null, "readme.txt");
        addRoms("NES", nes, single, multi, sevenZip, junk);
        MainActivity main = start("NES");
        ShadowActivity shadow = shadowOf(main);

        card(main, "Alpha.nes").performClick();
        // A plain ROM opens GameStartActivity for a result, with request code 123 and the
        // canonical path of the file.
        ShadowActivity.IntentForResult game = shadow.getNextStartedActivityForResult();
        assertEquals(GameStartActivity.class.getName(), game.intent.getComponent().getClassName());
        assertEquals(nes.getCanonicalPath(), game.intent.getStringExtra("ROM_FILE"));
        assertEquals(123, game.requestCode);

        // A zip with several games is passed on in the FILE extra instead of being started.
        card(main, "Disc.zip").performClick();
        assertEquals(multi.getCanonicalPath(), shadow.getNextStartedActivityForResult().intent.getStringExtra("FILE"));
        // A 7z always goes to the archive screen, FileDecActivity, with its canonical path.
        card(main, "Gamma.7z").performClick();
        Intent archive = shadow.getNextStartedActivityForResult().intent;
        assertEquals(FileDecActivity.class.getName(), archive.getComponent().getClassName());
        assertEquals(sevenZip.getCanonicalPath(), archive.getStringExtra("FILE"));

        // A zip with no supported entry is refused with a toast that names its canonical path.
        card(main, "Junk.zip").performClick();
        assertEquals(junk.getCanonicalPath() + " is not a supported file.", ShadowToast.getTextOfLatestToast());

        // A single-game zip reaches the game screen through GameStartActivity, unpacked.
        card(main, "Beta.zip").performClick();
        Intent start = shadow.getNextStartedActivityForResult().intent;
        // Building GameStartActivity runs its start-up, which unpacks the zip and starts
        // SecondActivity with the unpacked file.
        GameStartActivity gameStart = Robolectric.buildActivity(GameStartActivity.class, start).setup().get();
        Intent second = shadowOf(gameStart).getNextStartedActivity();
        assertEquals(SecondActivity.class.getName(), second.getComponent().getClassName());
        assertTrue(new File(second.getStringExtra("UNARCHIVED_FILE")).isFile());
    }

    @Test
    public void l6_lastPlayButtonStartsLastGame() throws Exception {
        File nes = put("Roms/Alpha.nes");
        addRoms("NES", nes);
        MainActivity main = start("NES");
        View fab = main.findViewById(R.id.fab_last_play);
        // Before any game has been started, the last-play button starts nothing.
        fab.performClick();
        assertNull(shadowOf(main).getNextStartedActivity());

        card(main, "Alpha.nes").performClick();
        // Only building GameStartActivity for the chosen ROM makes it the last game.
        Robolectric.buildActivity(GameStartActivity.class, shadowOf(main).getNextStartedActivity()).setup();

        fab.performClick();
        Intent resumed = shadowOf(main).getNextStartedActivity();
        assertEquals(GameStartActivity.class.getName(), resumed.getComponent().getClassName());
        assertEquals(nes.getCanonicalPath(), resumed.getStringExtra("ROM_FILE"));
    }

    @Test
    public void l7_switchCoreRelabelsAndReloads() throws Exception {
        addRoms("GBA", put("Roms/Zeta.gba"));
        addRoms("NES", put("Roms/Alpha.nes"));
        MainActivity main = start("NES");
        assertEquals(asList("Alpha.nes"), titles(main));

        main.findViewById(R.id.select_cores).performClick();
        // The choice dialog's rows follow the order of getCoreNames(), so the index of GBA there
        // is the row to click.
        ListView choices = dialog().getListView();
        int gba = asList(new CoreSettings(app()).getCoreNames()).indexOf("GBA");
        // A real row view is passed in, in case the click listener reads it.
        choices.performItemClick(choices.getAdapter().getView(gba, null, choices), gba, gba);
        idle();

        assertEquals("Core: GBA", ((Button) main.findViewById(R.id.select_cores)).getText().toString());
        assertEquals("GBA", new CoreSettings(app()).getCoreName());
        assertEquals(asList("Zeta.gba"), titles(main));
    }

    @Test
    public void l8_removeDeletesFileAndSwipeOnlyUnlists() throws Exception {
        File alpha = put("Roms/Alpha.nes");
        File beta = put("Roms/Beta.nes");
        File gamma = put("Roms/Gamma.nes");
        addRoms("NES", alpha, beta, gamma);
        MainActivity main = start("NES");
        RecyclerView list = main.findViewById(R.id.recycler_view);
        // This counts the rows removed through adapter notifications. It is an array so the
        // anonymous observer can change it.
        final int[] removed = {0};
        list.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeRemoved(int start, int count) {
                removed[0] += count;
            }
        });

        // Removing through the card's menu asks first, then deletes the file, its stored row and
        // its card.
        pick(main, "Alpha.nes", R.id.item_remove_rom);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(alpha.getCanonicalPath() + " was deleted.", ShadowToast.getTextOfLatestToast());
        assertFalse(alpha.exists());
        assertEquals(asList(path(beta), path(gamma)), rows("nes"));
        assertEquals(asList("Beta.nes", "Gamma.nes"), titles(main));

        // The swipe callback is taken by reflection from the list's helper and called directly,
        // since no touch swipe runs here.
        ItemTouchHelper.Callback swipe = field(field(list, "helper"), "mCallback");
        swipe.onSwiped(list.getChildViewHolder(card(main, "Beta.nes")), ItemTouchHelper.LEFT);
        idle();
        // A swipe only unlists the ROM: the file stays on disk but its row and card are gone.
        assertTrue(beta.exists());
        assertEquals(asList(path(gamma)), rows("nes"));
        assertEquals(asList("Gamma.nes"), titles(main));
        // Each of the two actions notified exactly one removed row.
        assertEquals(2, removed[0]);
    }

    @Test
    public void l9_boxArtIsDownloadedFromSearchAndDeleted() throws Exception {
        File images = Files.createTempDirectory("boxart").toFile();
        image(new File(images, "Alpha.png"));
        // Port 0 lets the system pick a free port. The property points the app's image search at
        // this local server, which holds Alpha.png.
        HttpServer server = ImageSearchServer.start(images, 0);
        System.setProperty("imagesearch.address", "http://127.0.0.1:" + server.getAddress().getPort());
        try {
            PreferenceManager.getDefaultSharedPreferences(app()).edit()
                    .putBoolean("key_settings_display_enable_box_art", true).commit();
            addRoms("NES", put("Roms/Alpha.nes"));
            MainActivity main = start("NES");
            assertEquals(R.drawable.noimage, icon(main, "Alpha.nes"));

            pick(main, "Alpha.nes", R.id.item_download_box_art);
            // The downloaded image is saved as box art under the base name, and the card shows it.
            assertTrue(saved("autostate/Alpha.jpg.boxart").isFile());
            assertEquals(-1, icon(main, "Alpha.nes"));

            // With its box art deleted, the card falls back to the game's quick-save picture.
            image(saved("autostate/Alpha.nes.jpg.state0"));
            // With box art present, the same menu item deletes it instead of downloading.
            pick(main, "Alpha.nes", R.id.item_download_box_art);
            assertFalse(saved("autostate/Alpha.jpg.boxart").exists());
            assertEquals(-1, icon(main, "Alpha.nes"));
        } finally {
            // Cleared in finally so later tests do not reach a stopped server.
            System.clearProperty("imagesearch.address");
            server.stop(0);
        }
    }

    @Test
    public void l10_screenshotBecomesBoxArt() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putBoolean("key_settings_display_enable_box_art", true).commit();
        addRoms("NES", put("Roms/Alpha.nes"));
        // The screenshot is named after the base name plus an index, in the others folder.
        image(saved("others/Alpha-0000.png"));
        MainActivity main = start("NES");

        pick(main, "Alpha.nes", R.id.item_screenshot_viewer);
        ShadowActivity.IntentForResult viewer = shadowOf(main).getNextStartedActivityForResult();
        // The screenshot viewer is opened for a result with request code 1000.
        assertEquals(1000, viewer.requestCode);
        ScreenshotActivity screenshots = Robolectric.buildActivity(ScreenshotActivity.class, viewer.intent).setup().get();
        idle();
        RecyclerView grid = screenshots.findViewById(R.id.recyclerView);
        assertEquals(1, grid.getChildCount());
        grid.getChildAt(0).performClick();
        // Confirming copies the screenshot as box art, keeping its png extension, and closes the
        // viewer.
        press(DialogInterface.BUTTON_POSITIVE);

        assertTrue(saved("autostate/Alpha.png.boxart").isFile());
        assertEquals("Box art set.", ShadowToast.getTextOfLatestToast());
        assertTrue(screenshots.isFinishing());
        // The viewer's result is handed back by hand; on return the list reloads and shows the new
        // box art.
        shadowOf(main).receiveResult(viewer.intent, shadowOf(screenshots).getResultCode(), null);
        idle();
        assertEquals(-1, icon(main, "Alpha.nes"));
    }

    @Test
    public void l11_reportOpensMailWithDetails() throws Exception {
        addRoms("NES", put("Roms/Alpha.nes"));
        MainActivity main = start("NES");

        pick(main, "Alpha.nes", R.id.item_notify_not_work_rom);
        // The comment field is found by walking the dialog's view tree.
        EditText comment = find(dialog().getWindow().getDecorView(), EditText.class);
        comment.setText("Black screen");
        press(DialogInterface.BUTTON_POSITIVE);

        Intent chooser = shadowOf(main).getNextStartedActivity();
        // The report is a chooser wrapping a SENDTO intent with a mailto address.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:feedback@mail.example", mail.getDataString());
        String text = mail.getStringExtra(Intent.EXTRA_TEXT);
        // The body must name the file, carry the user's comment and list the cores. Passing the
        // text as the message shows the whole body if this fails.
        assertTrue(text, text.contains("FileName=Alpha.nes") && text.contains("Black screen")
                && text.contains("Cores="));
    }

    /**
     * Depth-first search: returns the first view of the type in child order, the view itself
     * included, or null if there is none.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view))
            return type.cast(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null)
                    return found;
            }
        return null;
    }

    @Test
    public void l12_helpDialogsAndHelpPage() {
        MainActivity main = start("NES");
        main.findViewById(R.id.footer_menu_help).performClick();
        // The help dialog lists the file types the current system opens.
        assertTrue(message(dialog()).contains("nes, unf, fds, zip, 7z, rar"));
        press(DialogInterface.BUTTON_POSITIVE);

        shadowOf(main).clickMenuItem(R.id.menu_help_save_data);
        // The save-data help names the NES folder under the save root.
        assertTrue(message(dialog()).contains(new CoreSettings(app()).getSaveRoot(true) + "/nes/"));

        shadowOf(main).clickMenuItem(R.id.menu_info);
        Intent help = shadowOf(main).getNextStartedActivity();
        HelpActivity page = Robolectric.buildActivity(HelpActivity.class, help).setup().get();
        // The info page loads the current system's authors file from the app's assets.
        assertEquals("file:///android_asset/authors/nes.txt",
                shadowOf((android.webkit.WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());
    }

    @Test
    public void l13_privacyPolicyStoresConsent() {
        MainActivity main = start("NES");
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        assertTrue(toolbar.getMenu().findItem(R.id.menu_private_policy).isVisible());

        shadowOf(main).clickMenuItem(R.id.menu_private_policy);
        // In each getBoolean, the default is the opposite of the expected value, so a key left
        // unwritten fails the check. Refusing stores false, and accepting stores true.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(userSettings.getBoolean("PERSONALIZED_AD_STATUS", true));
        shadowOf(main).clickMenuItem(R.id.menu_private_policy);
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(userSettings.getBoolean("PERSONALIZED_AD_STATUS", false));
    }

    @Test
    public void l14_restoreClearsUnpaidAndAppliesPurchase() throws Exception {
        // A stored purchase flag with no purchase found is cleared when the screen starts, and ads
        // are needed again.
        userSettings.edit().putBoolean("PURCHASED_ITEM_AD_HIDE", true).commit();
        MainActivity main = start("NES");
        assertFalse(userSettings.getBoolean("PURCHASED_ITEM_AD_HIDE", true));
        assertEquals(AdState.Status.NEED, new StoragePathManager(app()).getAdStatus());

        // Paid, set by the test alone: an inventory holding the purchase, handed to the app's
        // inventory listener.
        Inventory paid = new Inventory() {
            @Override
            public Purchase getPurchase(String sku) {
                return new Purchase(sku);
            }
        };
        // Feeding a paid inventory to the app's own listener marks ads as not needed and asks the
        // user to restart.
        inventoryListener(main).onQueryInventoryFinished(new IabResult(0), paid);
        idle();
        assertEquals(AdState.Status.NOT_NEED, new StoragePathManager(app()).getAdStatus());
        assertEquals("The purchase was restored. Restart the app to apply it.", message(dialog()));
        // The negative button closes the screen and schedules an alarm that starts TopActivity
        // again.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(main.isFinishing());
        AlarmManager alarms = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
        assertEquals(TopActivity.class.getName(), shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation)
                .getSavedIntent().getComponent().getClassName());
    }

    /**
     * Tries MainActivity$1, $2 and so on, and builds the first one that implements the inventory
     * listener with main as its outer instance. If there is no such class, the loop only ends when
     * Class.forName throws.
     */
    private static IabHelper.QueryInventoryFinishedListener inventoryListener(MainActivity main) throws Exception {
        for (int i = 1; ; i++) {
            Class<?> type = Class.forName(MainActivity.class.getName() + "$" + i);
            if (IabHelper.QueryInventoryFinishedListener.class.isAssignableFrom(type)) {
                java.lang.reflect.Constructor<?> make = type.getDeclaredConstructors()[0];
                make.setAccessible(true);
                return (IabHelper.QueryInventoryFinishedListener) make.newInstance(main);
            }
        }
    }

    @Test
    public void l15_bannerShownAndInterstitialAskedAfterCoreSwitchAndScreenshots() throws Exception {
        addRoms("NES", put("Roms/Alpha.nes"));
        MainActivity main = start("NES");
        LinearLayout layout = main.findViewById(R.id.linearLayout_main);
        // The banner's ad view is placed as the second child of the main layout.
        assertSame(((BannerAdManager) field(main, "bannerAd")).getAdView(), layout.getChildAt(1));

        final List<String> asked = new ArrayList<>();
        // The replacement records each show request instead of showing an ad.
        setField(main, "interstitialAd", new InterstitialManager(main, "id", "test") {
            @Override
            public void showIfAllowed() {
                asked.add("shown");
            }
        });
        // Picking a core asks for the interstitial once, even when it is the same core.
        main.findViewById(R.id.select_cores).performClick();
        int nes = asList(new CoreSettings(app()).getCoreNames()).indexOf("NES");
        ListView choices = dialog().getListView();
        choices.performItemClick(choices.getAdapter().getView(nes, null, choices), nes, nes);
        idle();
        assertEquals(1, asked.size());

        pick(main, "Alpha.nes", R.id.item_screenshot_viewer);
        // Returning from the screenshot viewer with RESULT_OK asks a second time.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), MainActivity.RESULT_OK, null);
        idle();
        assertEquals(2, asked.size());
    }

    @Test
    public void l16_updateCheckFollowsRemoteConfig() throws Exception {
        // A temporary properties file serves as the remote config; the property points the app at
        // it.
        File config = File.createTempFile("remote", ".properties");
        System.setProperty("firebase.remoteconfig.file", config.getPath());
        try {
            MainActivity main = start("NES");
            final List<String> heard = new ArrayList<>();
            UpdateChecker.UpdateListener listener = new UpdateChecker.UpdateListener() {
                @Override
                public void onUpdateAvailable(int version, String message) {
                    heard.add(version + " " + message);
                }

                @Override
                public void onNoUpdate() {
                    heard.add("none");
                }
            };
            // Each check fetches; the fetched values are activated on the main looper, for the next check.
            Files.write(config.toPath(), "show_update_notification_flag=true\napplication_version_code=7\nupdate_message=New\n".getBytes());
            new UpdateChecker().checkForUpdate(main, listener);
            idle();
            new UpdateChecker().checkForUpdate(main, listener);
            // The second answer, at index 1, reports the version and message activated after the
            // first check.
            assertEquals("7 New", heard.get(1));

            // The installed version code is 1: no update.
            Files.write(config.toPath(), "show_update_notification_flag=true\napplication_version_code=1\n".getBytes());
            new UpdateChecker().checkForUpdate(main, listener);
            idle();
            new UpdateChecker().checkForUpdate(main, listener);
            // The fourth answer, at index 3, is the first one given with version 1 active, so it
            // reports no update.
            assertEquals("none", heard.get(3));
        } finally {
            // Cleared in finally so later tests do not read this file.
            System.clearProperty("firebase.remoteconfig.file");
        }
    }
}
