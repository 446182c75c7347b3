package com.multi.emulator;

import android.content.Context;
import android.graphics.Bitmap;

import com.multi.emulator.checks.CoreSettings;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Static facade over the Emu* class of the current system. init selects the class by
 * CoreSettings.getPlatformName(); every member then calls that class's static method of the
 * mapped name. While the class's load flag is false, or when the class has no such method (the
 * PSX disc calls, getSubImage, inputAnalogStick), a member does nothing and returns 0, false,
 * "" or the value named in its comment.
 */
public class EmulatorCore {
    private static Class<?> core;
    private static boolean loaded;
    private static final HashMap<String, Method> methods = new HashMap<>();

    /**
     * Loading the class runs its static System.loadLibrary. Does not call create.
     */
    public static synchronized boolean init(Context context) {
        String system = new CoreSettings(context).getPlatformName();
        boolean multi = Arrays.asList("PCE", "PSP", "PSX", "SNES", "WSC").contains(system);
        methods.clear();
        try {
            core = Class.forName((multi ? "com.multi.emulator.emu.core.Emu" : "com.cyderel.retrobox.emu.core.Emu") + system);
            loaded = core.getField(multi ? "nativeLoaded" : "loaded").getBoolean(null);
        } catch (ReflectiveOperationException e) {
            core = null;
            loaded = false;
        }
        return loaded;
    }

    public static void initialize(Context context) {
        init(context);
    }

    /**
     * Returns null when the core is not loaded or has no method of that name.
     */
    private static Object call(String name, Object... args) {
        Method method = null;
        synchronized (EmulatorCore.class) {
            if (!loaded) {
                return null;
            }
            if (methods.containsKey(name)) {
                method = methods.get(name);
            } else {
                for (Method m : core.getMethods()) {
                    if (m.getName().equals(name)) {
                        method = m;
                    }
                }
                methods.put(name, method);
            }
        }
        if (method == null) {
            return null;
        }
        try {
            return method.invoke(null, args);
        } catch (IllegalAccessException e) {
            return null;
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof Error) {
                throw (Error) e.getCause();
            }
            throw (RuntimeException) e.getCause();
        }
    }

    private static int toInt(Object value) {
        return value == null ? 0 : (Integer) value;
    }

    private static double toDouble(Object value) {
        return value == null ? 0.0 : (Double) value;
    }

    private static boolean toBoolean(Object value) {
        return value != null && (Boolean) value;
    }

    public static void prepare() {
        call("create");
    }

    public static void start() {
        prepare();
    }

    public static void close() {
        call("destroy");
    }

    public static void setOption(String key, String value) {
        call("setOption", key, value);
    }

    public static void setMemoryCards(String mcd1, String mcd2) {
        call("loadMcds", mcd1, mcd2);
    }

    public static void setSaveDataPath(String path) {
        call("setRomSaveDataFile", path);
    }

    public static boolean loadRom(String path) {
        return toBoolean(call("loadRom", path));
    }

    public static boolean startBios() {
        return toBoolean(call("startBios"));
    }

    public static boolean runFrame(ByteBuffer pixels, short[] sound) {
        return toBoolean(call("run", pixels, sound));
    }

    public static void renderSubScreen(ByteBuffer pixels) {
        call("getSubImage", pixels);
    }

    public static void pause() {
        call("onPause");
    }

    public static void resume() {
        call("onResume");
    }

    public static void reset() {
        call("reset");
    }

    /**
     * 1 where the core has no discs.
     */
    public static int getDiskCount() {
        Object count = call("getDiskNumImages");
        return count == null ? 1 : (Integer) count;
    }

    public static boolean swapDisk(String path, int index) {
        return toBoolean(call("changeDisk", path, index));
    }

    public static void saveState(String path) {
        call("saveState", path);
    }

    public static void loadState(String path) {
        call("loadState", path);
    }

    public static int getSoundSampleCount() {
        return toInt(call("getSoundBufferSize"));
    }

    public static int getSampleRate() {
        return toInt(call("getSoundRate"));
    }

    public static double getRefreshRate() {
        return toDouble(call("getFpsTarget"));
    }

    /**
     * -1 (no new measurement) while the core is not loaded.
     */
    public static double getFrameTime() {
        Object fps = call("getFpsNow");
        return fps == null ? -1.0 : (Double) fps;
    }

    public static void pollEmulation() {
        call("endFrame");
    }

    public static void setSpeed(double speed) {
        call("setPlaySpeed", speed);
    }

    public static void setupRewind(boolean record, int stepFrames, int points, String path) {
        call("setPlayBackStateSave", record, stepFrames, points, path);
    }

    public static void setRewindMode(boolean preview) {
        call("enterPlayBackPreview", preview);
    }

    public static int getRewindMaxSteps() {
        return toInt(call("getPlayBackStateNum"));
    }

    public static void rewind(int steps) {
        call("loadPlayBackState", steps);
    }

    public static void clearCheats() {
        call("resetAllCheatCode");
    }

    public static void addCheat(String code) {
        call("setCheatCode", code);
    }

    /**
     * "" for a line the core does not take as a cheat code.
     */
    public static String sanitizeLine(String line) {
        Object code = call("checkCheatCode", line);
        return code == null ? "" : (String) code;
    }

    public static int getScreenWidth() {
        return toInt(call("getWidth"));
    }

    public static int getScreenHeight() {
        return toInt(call("getHeight"));
    }

    public static int getVideoWidth() {
        return getScreenWidth();
    }

    public static int getVideoHeight() {
        return getScreenHeight();
    }

    public static int getGameWidth() {
        return getScreenWidth();
    }

    public static int getGameHeight() {
        return getScreenHeight();
    }

    public static int getBufferWidth() {
        return toInt(call("getMaxWidth"));
    }

    public static int getBufferHeight() {
        return toInt(call("getMaxHeight"));
    }

    public static boolean copyToBitmap(Bitmap bitmap, ByteBuffer pixels) {
        return toBoolean(call("getBitmapByTexure", bitmap, pixels));
    }

    /**
     * The title the core reads from the file (getRomTitle in com.multi cores, getGameTitle in the
     * others); "" while the core is not loaded.
     */
    public static String computeHash(File file) {
        Object title = call("getRomTitle", file);
        if (title == null) {
            title = call("getGameTitle", file);
        }
        return title == null ? "" : (String) title;
    }

    public static void setKeyState(int player, int mask) {
        call("setKeyState", player, mask);
    }

    public static void setAnalogInput(int player, int a, int b, int c, int d) {
        call("inputAnalogStick", player, a, b, c, d);
    }

    /**
     * Only the PSX core checks files; false elsewhere.
     */
    public static boolean checkRom(String path) {
        return toBoolean(call("checkRom", path));
    }
}
