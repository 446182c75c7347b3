/*
 * Bridges a native emulator core through static native methods, bound from a library that the
 * static initializer chooses by CPU feature check, with `loaded` recording whether binding worked.
 * getGameTitle is the only Java logic. It opens the ROM file, reads its first 336 bytes and
 * returns the zero-terminated ASCII text found at offsets 0x134 to 0x142.
 */
package com.cyderel.retrobox.emu.core;

import android.graphics.Bitmap;
import android.util.Log;

import com.multi.emulator.utility.CpuFeatures;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;

public class EmuGBC {
	/**
	 * Set only by the static initializer; false means every native call below would throw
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
	public native static void setRomSaveDataFile(String path);
	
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
		// Only UnsatisfiedLinkError is caught, so other failures surface as
		// ExceptionInInitializerError.
		try {
			if (CpuFeatures.isSupportNeon()) {
				// load neon optimization library
				Log.d("EmuEngine", "Support Neon!");
				// The two library variants serve the same declarations, so both must export all of
				// them.
				System.loadLibrary("emu_gbc_neon");
			}
			else {
				// load standard library
				Log.d("EmuEngine", "Not support Neon!");
				System.loadLibrary("emu_gbc");
			}
				
			loaded = true;
		}
		catch (UnsatisfiedLinkError e) {
			loaded = false;
		}
	}
	
	/**
	 * The result holds at most 15 characters because the scan stops before 0x143.
	 */
	public static String getGameTitle(File romPath) {
		String ret = "";
		// Allocated before the try, so a file that cannot be opened or read leaves an all-zero
		// buffer, the scan finds length 0 and an empty title is returned.
		byte[] romBuf = new byte[336];
		try {
			FileInputStream fis = new FileInputStream(romPath);
			BufferedInputStream bis = new BufferedInputStream(fis);
			romBuf = new byte[336];
			// One read may fill fewer than 336 bytes; the unfilled tail stays zero and ends the
			// title early.
			bis.read(romBuf);
			bis.close();
			fis.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		int tempLen = 0;
		// Counts non-zero bytes from 0x134 up to the first zero. For example, 'A','B','C',0 gives
		// tempLen 3, and fifteen non-zero bytes give 15 with no terminator needed.
		for(int i = 0x134; i < 0x143; i++) 
			if (romBuf[i] != 0)
				tempLen++;
			else
				break;
		
		byte[] asciiBuf = new byte[tempLen];
		// Copies romBuf[0x134 .. 0x134 + tempLen - 1] into asciiBuf starting at index 0.
		for(int i = 0x134; i < tempLen + 0x134; i++)
			asciiBuf[i - 0x134] = romBuf[i];
		
		try {
			// Bytes above 0x7F are not valid US-ASCII and decode to the replacement character.
			ret = new String(asciiBuf, "US-ASCII");
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return ret;
	}
}
