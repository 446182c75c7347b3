package com.multi.emulator;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.multi.emulator.checks.CoreSettings;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.RandomAccessFile;
import java.time.Duration;

/** Steps a user takes through the settings, shared by SettingsJobsTest and SettingsRulesTest. */
final class SettingsSteps {
    private SettingsSteps() {
    }

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app());
    }

    static SharedPreferences userPrefs() {
        return app().getSharedPreferences("prefs_user_settings", Context.MODE_PRIVATE);
    }

    static void useCore(String code) {
        new CoreSettings(app()).setCoreName(code);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** MainActivity's menu item "settings", as the user opens it. */
    static Intent settingsIntent() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.menu_preference);
        return shadowOf(main).getNextStartedActivity();
    }

    static <T extends Activity> T start(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    /** Opens header n of the settings (Display, General, Game screen, Shortcuts, Current system). */
    static PreferenceFragment openScreen(Intent settings, int header) {
        DisplayPreferenceActivity activity = start(DisplayPreferenceActivity.class, settings);
        clickRow(activity.getListView(), header);
        return (PreferenceFragment) activity.getFragmentManager().getFragments().get(0);
    }

    static void clickRow(ListView list, int position) {
        ListAdapter adapter = list.getAdapter();
        list.performItemClick(adapter.getView(position, null, list), position, adapter.getItemId(position));
        idle();
    }

    static void clickRow(ListView list, String text) {
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (String.valueOf(adapter.getItem(i)).contains(text)) {
                clickRow(list, i);
                return;
            }
        }
        fail("no row " + text);
    }

    /** Taps the preference with this key or title; returns the screen it opens, if any. */
    static Intent clickPreference(PreferenceFragment screen, String keyOrTitle) {
        ListView list = (ListView) screen.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Preference p = (Preference) list.getAdapter().getItem(i);
            if (keyOrTitle.equals(p.getKey()) || keyOrTitle.contentEquals(String.valueOf(p.getTitle()))) {
                clickRow(list, i);
                return shadowOf(screen.getActivity()).getNextStartedActivity();
            }
        }
        fail("no preference " + keyOrTitle);
        return null;
    }

    /** Opens the profile edit screen the controller list asked for. */
    static ExtControllerSettingEditActivity openEdit(Activity list) {
        return start(ExtControllerSettingEditActivity.class, shadowOf(list).peekNextStartedActivity());
    }

    /** Taps a row of the profile edit screen; returns the dialog that waits for the pad. */
    static Dialog mapRow(ExtControllerSettingEditActivity edit, int row) {
        clickRow((ListView) edit.findViewById(R.id.lv_ext_controller_add_setting), row);
        return ((DialogFragment) edit.getFragmentManager().findFragmentByTag("GamePadMappingDialog")).getDialog();
    }

    /** Leaves the profile edit screen by its up arrow; its answer goes back to the controller list. */
    static void leave(Activity list, Activity edit) {
        Intent request = shadowOf(list).getNextStartedActivity();
        shadowOf(edit).clickMenuItem(android.R.id.home);
        shadowOf(list).receiveResult(request, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        idle();
    }

    /** The back key opens the layout editor's menu; then the item is tapped. */
    static void layoutMenu(LayoutAdjustActivity editor, int item) {
        editor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
        ((MaterialDialog) dialog()).getRecyclerView().getChildAt(item).performClick();
        idle();
    }

    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** The first view of a type inside a view tree, e.g. the rows of a file chooser dialog. */
    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The rows of the dialog on top, e.g. a file chooser. */
    static ListView dialogRows() {
        return find(dialog().getWindow().getDecorView(), ListView.class);
    }

    static String dialogMessage() {
        return ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
    }

    static void confirm() {
        Dialog d = dialog();
        if (d instanceof android.support.v7.app.AlertDialog) {
            ((android.support.v7.app.AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        } else {
            ((android.app.AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        idle();
    }

    /** A file of this size in shared storage, with text written at the offset. */
    static File file(String name, int size, int offset, String text) throws Exception {
        File f = new File(Environment.getExternalStorageDirectory(), name);
        f.getParentFile().mkdirs();
        try (RandomAccessFile out = new RandomAccessFile(f, "rw")) {
            out.setLength(size);
            out.seek(offset);
            out.write(text.getBytes("US-ASCII"));
        }
        return f;
    }

    static String string(int id) {
        return app().getString(id);
    }
}
