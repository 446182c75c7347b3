/*
 * Exposes a native emulator core through static methods; every method except getGameTitle is
 * native, with no Java body. The static initializer picks one of two shared libraries by a CPU
 * feature check and records the outcome in `loaded`. The only Java-side state is that flag, so
 * callers should check it before any native call, because calling an unbound native method throws
 * UnsatisfiedLinkError.
 */
package com.cyderel.retrobox.emu.core;

import android.graphics.Bitmap;
import android.util.Log;

import com.multi.emulator.utility.CpuFeatures;
import com.multi.emulator.utility.EmulatorUtils;

import java.io.File;
import java.nio.ByteBuffer;

public class EmuGBA {
	/**
	 * Written only by the static initializer: true once loadLibrary returns, false if it threw
	 * UnsatisfiedLinkError.
	 */
	public static boolean loaded = false;
	
	public native static void create();
	public native static void destroy();

	public native static void onPause();
	public native static void onResume();
	public native static void reset();

	public native static boolean startBios();

	public native static boolean loadRom(String path);
	public native static void setRomSaveDataFile(String savePath);

	public native static void saveState(String path);
	public native static void loadState(String path);

	public native static String checkCheatCode(String code);
	public native static void setCheatCode(String code);
	public native static void resetAllCheatCode();

	public native static void enterPlayBackPreview(boolean enter);
	public native static int getPlayBackStateNum();
	public native static void setPlayBackStateSave(boolean enterMode, int frameInterval, int maxNum, String stateName);
	public native static void loadPlayBackState(int index);

	public native static void setOption(String key, String value);
	public native static void setKeyState(int playerIndex, int keyState);

	public native static double getFpsNow();
	public native static double getFpsTarget();
	
	public native static void setPlaySpeed(double speed);

	public native static void endFrame();
	public native static boolean getBitmapByTexure(Bitmap bitmap, ByteBuffer vertexData);
	public native static boolean run(ByteBuffer pixelData, short[] soundData);

	public native static int getWidth();
	public native static int getHeight();
	public native static int getMaxWidth();
	public native static int getMaxHeight();
	public native static int getSoundRate();
	public native static int getSoundBufferSize();

	static {
		// Only UnsatisfiedLinkError is caught; any other throwable escapes and fails class
		// initialization with ExceptionInInitializerError.
		try {
			if (CpuFeatures.isSupportNeon()) {
				// load neon optimization library
				Log.d("EmuEngine", "Support Neon!");
				// Both library variants are bound to the same native declarations, so each must
				// export every method declared above.
				System.loadLibrary("emu_gba_neon");
			}
			else {
				// load standard library
				Log.d("EmuEngine", "Not support Neon!");
				System.loadLibrary("emu_gba");
			}
				
			loaded = true;
		}
		catch (UnsatisfiedLinkError e) {
			loaded = false;
		}
	}
	
	/**
	 * The title comes from the file name alone, without its extension, normalized by
	 * EmulatorUtils.normalizeUtf8; the ROM is never opened, and romPath must be non-null.
	 */
	public static String getGameTitle(File romPath) {
		return EmulatorUtils.normalizeUtf8(EmulatorUtils.removeExtension(romPath.getName()));
	}
}
