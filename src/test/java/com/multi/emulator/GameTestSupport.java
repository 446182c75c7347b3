package com.multi.emulator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.simplelist.MaterialSimpleListAdapter;
import com.multi.emulator.checks.CoreSettings;
import com.multi.emulator.checks.ScreenLayoutStore;
import com.multi.emulator.emu.GlRenderView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Starts SecondActivity the way the program does (GameStartActivity's intent) on the stand-in
 * core, waits for the ROM load and the emulation thread, and ends the game through finish().
 * Call end() in @After so a failed test leaves no game running.
 */
class GameTestSupport {
    static ActivityController<SecondActivity> game;

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A ROM file of 4 KB under external storage. */
    static File rom(String name) throws IOException {
        File file = new File(Environment.getExternalStorageDirectory(), "roms/" + name);
        file.getParentFile().mkdirs();
        byte[] data = new byte[4096];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (i * 7);
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
        return file;
    }

    /** A text file under external storage. */
    static File write(String name, String text) throws IOException {
        File file = new File(Environment.getExternalStorageDirectory(), name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /** The save folder of the system: <external storage>/MatsuPlayer/<system>/. */
    static String base(String system) {
        return Environment.getExternalStorageDirectory() + "/MatsuPlayer/" + system.toLowerCase() + "/";
    }

    /** The frame number in a state file's text. */
    static long frame(String state) {
        Matcher m = Pattern.compile("frame (\\d+)").matcher(state);
        return m.find() ? Long.parseLong(m.group(1)) : -1;
    }

    /**
     * Selects the system, opens GameStartActivity with the extras and starts the SecondActivity it
     * asks for, without waiting for the ROM load.
     */
    static SecondActivity launch(String system, Intent extras) {
        new CoreSettings(app()).setCoreName(system);
        Intent intent = new Intent(app(), GameStartActivity.class).putExtras(extras);
        GameStartActivity start = Robolectric.buildActivity(GameStartActivity.class, intent).setup().get();
        game = Robolectric.buildActivity(SecondActivity.class, shadowOf(start).getNextStartedActivity()).setup();
        return game.get();
    }

    /** Starts the game and returns once its emulation thread runs. */
    static SecondActivity play(String system, Intent extras) {
        SecondActivity activity = launch(system, extras);
        waitFor(activity::isEmulationRunning);
        return activity;
    }

    static SecondActivity play(String system, File rom) {
        return play(system, new Intent().putExtra("ROM_FILE", rom.getPath()));
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper's tasks of the next millis ms. */
    static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper until the condition holds; fails after 20 s. */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            sleep(10);
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    static String read(String path) {
        try {
            return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "";
        }
    }

    /** What the core holds now, in the stand-in's state-file form. */
    static String core() {
        File file = new File(app().getCacheDir(), "core.state");
        EmulatorCore.saveState(file.getPath());
        return read(file.getPath());
    }

    /** The rest of each line of the core's state that starts with the key, in order. */
    static List<String> coreAll(String key) {
        List<String> values = new ArrayList<>();
        for (String line : core().split("\n")) {
            if (line.startsWith(key + " ")) {
                values.add(line.substring(key.length() + 1));
            }
        }
        return values;
    }

    /** The rest of the core state's first line that starts with the key ("" without one). */
    static String core(String key) {
        List<String> values = coreAll(key);
        return values.isEmpty() ? "" : values.get(0);
    }

    /** Waits until the core's state line of the key reads value. */
    static void waitForCore(String key, String value) {
        waitFor(() -> core(key).equals(value));
    }

    /** Waits until the core has run n more frames. */
    static void runFrames(int n) {
        long start = frame(core());
        waitFor(() -> frame(core()) >= start + n);
    }

    static String text(SecondActivity activity, int id) {
        idle();
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Opens the pause menu from the toolbar and chooses the item with this text. */
    static void menu(SecondActivity activity, int item) {
        activity.findViewById(R.id.ib_menu).performClick();
        idle();
        RecyclerView list = ((MaterialDialog) ShadowDialog.getLatestDialog()).getRecyclerView();
        MaterialSimpleListAdapter adapter = (MaterialSimpleListAdapter) list.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (adapter.getItem(i).getContent().toString().equals(activity.getString(item))) {
                row(list, i).performClick();
                idle();
                return;
            }
        }
        fail("no menu item " + activity.getString(item));
    }

    /** The row view of a list position, scrolled into view. */
    static View row(RecyclerView rows, int position) {
        rows.scrollToPosition(position);
        idle();
        return rows.findViewHolderForAdapterPosition(position).itemView;
    }

    static AlertDialog alert() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Presses a button (DialogInterface.BUTTON_*) of the latest alert dialog. */
    static void press(int button) {
        alert().getButton(button).performClick();
        idle();
    }

    /** Clicks row i of the latest alert dialog's list. */
    static void choose(int i) {
        alert().getListView().performItemClick(null, i, i);
        idle();
    }

    /** The activity that activity started last, built and shown. */
    static <T extends Activity> T next(Activity activity, Class<T> type) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Hands the finished screen's result to the game, as Android does on return. */
    static void result(SecondActivity activity, Activity screen) {
        ShadowActivity shadow = shadowOf(screen);
        shadowOf(activity).receiveResult(screen.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
        idle();
    }

    /** Stores where the layout editor puts a control (portrait); call before the game starts. */
    static void place(String system, ScreenLayoutStore.InputKey key, int left, int top, int right, int bottom) {
        new CoreSettings(app()).setCoreName(system);
        new StoragePathManager(app()).saveLayout(key, ScreenLayoutStore.Orientation.PORTRAIT, 0, left, top, right, bottom);
    }

    /** Gives the game view a 320x470 surface and draws a frame, as the GL thread does. */
    static void surface(SecondActivity activity) {
        GlRenderView view = (GlRenderView) ((ViewGroup) activity.findViewById(R.id.frame_layout_top)).getChildAt(0);
        view.onSurfaceCreated(null, null);
        view.onSurfaceChanged(null, 320, 470);
        view.onDrawFrame(null);
    }

    static void touch(SecondActivity activity, int action, int x, int y) {
        long now = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
        idle();
    }

    /** Touches a view, as the view's touch listener receives it. */
    static void touch(View view, int action) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 1, 1, 0));
        idle();
    }

    /** Ends a running game through finish() and destroys the activity. */
    static void end() {
        if (game != null) {
            if (!game.get().isFinishing()) {
                game.get().finish();
            }
            game.pause().stop().destroy();
            game = null;
        }
    }
}
