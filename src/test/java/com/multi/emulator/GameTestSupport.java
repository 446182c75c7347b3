package com.multi.emulator;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.multi.emulator.checks.CoreSettings;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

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

    /** Selects the system and opens GameStartActivity with the given extras; returns SecondActivity's intent. */
    static Intent gameIntent(String system, Intent extras) {
        new CoreSettings(app()).setCoreName(system);
        Intent intent = new Intent(app(), GameStartActivity.class).putExtras(extras);
        GameStartActivity start = Robolectric.buildActivity(GameStartActivity.class, intent).setup().get();
        return shadowOf(start).getNextStartedActivity();
    }

    /** Starts the game and returns once its emulation thread runs. */
    static SecondActivity play(String system, Intent extras) {
        game = Robolectric.buildActivity(SecondActivity.class, gameIntent(system, extras)).setup();
        final SecondActivity activity = game.get();
        waitFor(activity::isEmulationRunning);
        return activity;
    }

    static SecondActivity play(String system, File rom) {
        return play(system, new Intent().putExtra("ROM_FILE", rom.getPath()));
    }

    /** Runs the main looper until the condition holds; fails after 20 s. */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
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

    /** The rest of the core state's line that starts with the key ("" without one). */
    static String core(String key) {
        for (String line : core().split("\n")) {
            if (line.startsWith(key + " ")) {
                return line.substring(key.length() + 1);
            }
        }
        return "";
    }

    /** Waits until the core's state line of the key reads value. */
    static void waitForCore(String key, String value) {
        waitFor(() -> core(key).equals(value));
    }

    /** Waits until the core has run n more frames. */
    static void runFrames(int n) {
        long start = Long.parseLong(core("frame"));
        waitFor(() -> Long.parseLong(core("frame")) >= start + n);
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
