/*
 * Exposes a second native emulator core through static native methods, backed by the library
 * loaded in the static block, plus a helper that derives a title from a ROM file name. Every
 * member is static, so there is nothing to instantiate. Class initialisation runs the load attempt
 * once and stores the result in nativeLoaded. Alongside the common set of calls, this core also
 * declares inputAnalogStick, which takes an id, two axis values and two dead-zone values.
 */
package com.multi.emulator.emu.core;

import android.graphics.Bitmap;

import com.multi.emulator.utility.CpuFeatures;
import com.multi.emulator.utility.EmulatorUtils;

import java.io.File;
import java.nio.ByteBuffer;

public class EmuPSP
{
    /**
     * Set to true only when loadLibrary returned without throwing. Native calls made while it is
     * false throw UnsatisfiedLinkError. Reading it forces class initialisation first, so the value
     * is final by the time it is seen.
     */
    public static boolean nativeLoaded = false;

    // The native core is only loaded on CPUs with NEON support.
    static
    {
        try
        {
            // A CPU without NEON skips the load silently and leaves the flag false.
            if (CpuFeatures.isSupportNeon())
            {
                System.loadLibrary("cpsp");
                // Skipped when loadLibrary throws, so false here always means the library is
                // unavailable.
                nativeLoaded = true;
            }
        } catch (UnsatisfiedLinkError e)
        {
            nativeLoaded = false;
        }
    }

    public static native void create();

    public static native void destroy();

    public static native void setOption(String key, String value);

    public static native boolean startBios();

    public static native boolean loadRom(String romfilepath);

    public static native void loadState(String saveStatepath);

    public static native void saveState(String saveStatepath);

    public static native void setRomSaveDataFile(String srambackuppath);

    public static native void onResume();

    public static native void onPause();

    public static native boolean run(ByteBuffer b, short[] music_buffer);

    public static native int getSoundRate();

    public static native int getSoundBufferSize();

    public static native double getFpsNow();

    public static native double getFpsTarget();

    public static native void setPlaySpeed(double speed);

    public static native void setKeyState(int keyid, int keycode);

    public static native void resetAllCheatCode();

    public static native void setCheatCode(String code);

    public static native String checkCheatCode(String sFileName);

    public static native void enterPlayBackPreview(boolean isPlayBackPreview);

    public static native void loadPlayBackState(int frameNum);

    public static native void setPlayBackStateSave(boolean isRecord, int frameStep, int bufMaxNum, String sPlaybackFilePath);

    public static native int getPlayBackStateNum();

    public static native void reset();

    public static native int getWidth();

    public static native int getHeight();

    public static native int getMaxWidth();

    public static native int getMaxHeight();

    public static native boolean getBitmapByTexure(Bitmap mBitmap, ByteBuffer mBuffer);

    public static native void endFrame();

    public static native void inputAnalogStick(int id, int x, int y, int deadzoneX, int deadzoneY);

    /**
     * Works on getName, so directory parts of the path never reach the title.
     */
    public static String getRomTitle(File romFile)
    {
        return EmulatorUtils.normalizeUtf8(EmulatorUtils.removeExtension(romFile.getName()));
    }

}
