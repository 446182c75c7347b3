/*
 * Builds file paths under the current console's save root for states, state screenshots, saves,
 * memory cards, cheats, playback data, screenshots and boxart, and creates the needed directories
 * on the way. Ad state, BIOS choices and list settings are kept in two SharedPreferences files.
 * Each console's ROM paths go in its own table of a SQLite database through RomDatabaseHelper.
 * FileFinder does recursive regex file searches for timestamped state slots and screenshots. The
 * save root is read once in the constructor, while the table name and BIOS key are worked out
 * again from the console's system code on each call.
 */
package com.cyderel.retrobox;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteFullException;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;

import com.google.firebase.crash.FirebaseCrash;
import com.cyderel.retrobox.ads.status.AdStatus;
import com.cyderel.retrobox.config.ConsoleSettings;
import com.cyderel.retrobox.config.InputSettings;
import com.cyderel.retrobox.main.RomEntry;
import com.cyderel.retrobox.utility.Utility;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * A class that stores data about various games and returns paths based on supplied filenames and such.
 */
public class GameStorage {

	/**
	 * Used for preferences, the database and ConsoleSettings; the setters that test it do nothing
	 * when it is null.
	 */
	private Context context;
	private InputSettings config;
	/**
	 * Read once in the constructor. Subdirectories such as "state/" are joined to it by plain
	 * string concatenation, so any separator has to come from the value itself.
	 */
	private String saveRootDir;

	/**
	 * Holds ad counters, the purchase flag, BIOS choices and per-console list settings; the
	 * rewarded-video timestamp is kept apart in the second file.
	 */
	private final String userPrefsName = "prefs_user_settings";
	private final String rewardedPrefsName = "prefs_rewarded_video";

	/**
	 * Picks the directory, the extension and the naming rule used by getSavePath and
	 * deleteSaveData.
	 */
	public enum SaveDataType {
		KEY_STATE_SAVE_DATA,
		KEY_SAVE_DATA,
		KEY_CHEAT_DATA,
		KEY_PLAY_BACK_STATE_SAVE_DATA,
		KEY_RTC_DATA,
		KEY_WSC_EEPDATA,
		KEY_MCD_DATA,
	}

	/**
	 * Only saveRootDir is fixed here. Methods that build a ConsoleSettings on each call read the
	 * system code at the time of that call, so they can differ from saveRootDir if the console
	 * setting changes later.
	 */
	public GameStorage(Context context) {
		this.context = context;
		config = new InputSettings(this.context);

		ConsoleSettings consoleManager = new ConsoleSettings(this.context);
		this.saveRootDir = consoleManager.getSavePath(false);
	}

	public enum ImageFormat {
		JPEG,
		PNG
	}

	/**
	 * Makes sure "sys/" exists and returns the macro file path without creating the file; null
	 * when the directory can't be made.
	 */
	public String getKeyMacroPath() {
		// 1.Check Directory
		String directory = saveRootDir + "sys/";
		if (!ensureDirectory(directory)) {
			return null;
		}
		// 2.Create FileName
		return directory + "key_macro.m";
	}

	/**
	 * Path of a state's screenshot as saveState names it. For example "game.gba" with index 2
	 * gives saveRootDir + "state/game.gba.jpg.state2", and index 0 points into "autostate/".
	 * Returns null when the file isn't on disk.
	 */
	public String getStateFilePath(String filename, int index) {
		String path = saveRootDir + "autostate/";
		if (index != 0) {
			path = saveRootDir + "state/";
		}
		path += filename + ".jpg" + ".state" + index;
		File file = new File(path);
		if (!file.exists()) {
			path = null;
		}
		return path;
	}

	/**
	 * apply() writes asynchronously, so a read right after this call sees the value in memory even
	 * before it reaches disk.
	 */
	public void setAdClickLastTime(long time) {
		if(context != null) {
			SharedPreferences sharedPreferences = context.getSharedPreferences(userPrefsName, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putLong("AD_CLICK_LAST_TIME", time);
			editor.apply();
		}
	}

	public void setAdClickCount(int count) {
		if(context != null) {
			SharedPreferences sharedPreferences = context.getSharedPreferences(userPrefsName, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putInt("AD_CLICK_COUNT", count);
			editor.apply();
		}
	}

	public void setAdWarningLevel(int level) {
		if(context != null) {
			SharedPreferences sharedPreferences = context.getSharedPreferences(userPrefsName, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putInt("AD_WARNING_LEVEL", level);
			editor.apply();
		}
	}

	/**
	 * Each of these getters returns 0 when the value was never stored.
	 */
	public long getAdClickLastTime() {
		SharedPreferences sharedPreferences = context.getSharedPreferences(userPrefsName, Context.MODE_PRIVATE);
		return sharedPreferences.getLong("AD_CLICK_LAST_TIME", 0L);
	}

	public int getAdClickCount() {
		SharedPreferences sharedPreferences = context.getSharedPreferences(userPrefsName, Context.MODE_PRIVATE);
		return sharedPreferences.getInt("AD_CLICK_COUNT", 0);
	}

	public int getAdWarningLevel() {
		SharedPreferences sharedPreferences = context.getSharedPreferences(userPrefsName, Context.MODE_PRIVATE);
		return sharedPreferences.getInt("AD_WARNING_LEVEL", 0);
	}

	/**
	 * Checks are made in order: a purchase or an active rewarded window gives NOT_NEED, then a
	 * warning level of 7 or more gives WARNING. The rewarded check can clear an expired timestamp
	 * as a side effect.
	 */
	public AdStatus getAdStatus() {
		if (isAdHidden()) {
			return AdStatus.NOT_NEED;
		}

		if (isRewardedVideoActive()) {
			return AdStatus.NOT_NEED;
		}

		if (getAdWarningLevel() > 6) {
			return AdStatus.WARNING;
		}

		return AdStatus.NEED;
	}

	/**
	 * isAdHidden reads this flag, so once it is true getAdStatus returns NOT_NEED.
	 */
	public void setPurchasedAdHide(boolean hide) {
		if(context != null) {
			SharedPreferences sharedPreferences = context.getSharedPreferences(userPrefsName, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putBoolean("PURCHASED_ITEM_AD_HIDE", hide);
			editor.apply();
		}
	}

	/**
	 * A value of 0 means no rewarded video; isRewardedVideoActive writes 0 back once the window
	 * has run out.
	 */
	public void setRewardedVideoLastTime(long time) {
		if(context != null) {
			SharedPreferences sharedPreferences = context.getSharedPreferences(rewardedPrefsName, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putLong("AD_REWARDED_VIDEO_LAST_TIME", time);
			editor.apply();
		}
	}

	public String getRemoveAdProductId() {
		return "app_item_remove_ad";
	}

	private boolean isAdHidden() {
		SharedPreferences sharedPreferences = context.getSharedPreferences(userPrefsName, Context.MODE_PRIVATE);
		return sharedPreferences.getBoolean("PURCHASED_ITEM_AD_HIDE", false);
	}

	/**
	 * The window lasts 900 seconds. For example, a timestamp 600,000 ms old gives 600.0 s and
	 * stays active, while one 1,000,000 ms old gives 1000.0 s, so the stored time is reset to 0
	 * and false is returned.
	 */
	private boolean isRewardedVideoActive() {
		boolean active = false;

		SharedPreferences sharedPreferences = context.getSharedPreferences(rewardedPrefsName, Context.MODE_PRIVATE);
		long lastTime = sharedPreferences.getLong("AD_REWARDED_VIDEO_LAST_TIME", 0L);
		if (lastTime != 0) {
			double timeDiff = (System.currentTimeMillis() - lastTime)/1000.0;
			if (timeDiff < 900.0) {
				active = true;
			} else {
				setRewardedVideoLastTime(0);
			}
		}

		return active;
	}

	/**
	 * The key comes from the current system code; codes not listed use "BIOS_FILE". deviceName is
	 * only read for NDS, where it picks ARM9 or firmware and any other name falls to ARM7. The
	 * switch must stay the same as the one in getBiosFile, or stored files won't be found.
	 */
	public void setBiosFile(String deviceName, String filename) {
		if(context != null) {
			ConsoleSettings consoleManager = new ConsoleSettings(context);

			String key = "BIOS_FILE";

			switch (consoleManager.getSystemCode()) {
				case "PSX": {
					key = "BIOS_FILE_PSX";
					break;
				}
				case "PCE": {
					key = "BIOS_FILE_PCE";
					break;
				}
				case "GBA": {
					key = "BIOS_FILE_GBA";
					break;
				}
				case "NES": {
					key = "BIOS_FILE_NES";
					break;
				}
				case "NDS": {
					if ((deviceName.equals("NDS_BIOS_ARM9"))) {
						key = "BIOS_ARM9_FILE_NDS";
					} else if ((deviceName.equals("NDS_FW"))) {
						key = "FW_FILE_NDS";
					} else {
						key = "BIOS_ARM7_FILE_NDS";
					}
					break;
				}
			}

			SharedPreferences sharedPreferences = context.getSharedPreferences(userPrefsName, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putString(key, filename);
			editor.apply();
		}
	}

	public void setNdsGbaSlotFile(String filename) {
		if(context != null) {
			SharedPreferences sharedPreferences = context.getSharedPreferences(userPrefsName, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putString("NDS_GBA_SLOT_FILE", filename);
			editor.apply();
		}
	}

	public void setNdsGbaSlotSaveFile(String filename) {
		if(context != null) {
			SharedPreferences sharedPreferences = context.getSharedPreferences(userPrefsName, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putString("NDS_GBA_SLOT_SAVE_FILE", filename);
			editor.apply();
		}
	}

	/**
	 * Returns "none" when nothing is stored for the key and "" when context is null.
	 */
	public String getBiosFile(String deviceName) {
		String value = "";

		if(context != null) {
			ConsoleSettings consoleManager = new ConsoleSettings(context);

			String key = "BIOS_FILE";

			switch (consoleManager.getSystemCode()) {
				case "PSX": {
					key = "BIOS_FILE_PSX";
					break;
				}
				case "PCE": {
					key = "BIOS_FILE_PCE";
					break;
				}
				case "GBA": {
					key = "BIOS_FILE_GBA";
					break;
				}
				case "NES": {
					key = "BIOS_FILE_NES";
					break;
				}
				case "NDS": {
					if ((deviceName.equals("NDS_BIOS_ARM9"))) {
						key = "BIOS_ARM9_FILE_NDS";
					} else if ((deviceName.equals("NDS_FW"))) {
						key = "FW_FILE_NDS";
					} else {
						key = "BIOS_ARM7_FILE_NDS";
					}
					break;
				}
			}

			SharedPreferences sharedPreferences = context.getSharedPreferences(userPrefsName, Context.MODE_PRIVATE);
			value = sharedPreferences.getString(key, "none");
		}

		return value;
	}

	/**
	 * "none" means no slot file is stored; "" comes back only when context is null.
	 */
	public String getNdsGbaSlotFile() {
		String value = "";

		if(context != null) {
			SharedPreferences sharedPreferences = context.getSharedPreferences(userPrefsName, Context.MODE_PRIVATE);
			value = sharedPreferences.getString("NDS_GBA_SLOT_FILE", "none");
		}

		return value;
	}

	public String getNdsGbaSlotSaveFile() {
		String value = "";

		if(context != null) {
			SharedPreferences sharedPreferences = context.getSharedPreferences(userPrefsName, Context.MODE_PRIVATE);
			value = sharedPreferences.getString("NDS_GBA_SLOT_SAVE_FILE", "none");
		}

		return value;
	}

	/**
	 * Stored under the key ConsoleSettings gives for the ROM directory; getSystemSetting reads the
	 * same key and falls back to "default".
	 */
	public void setSystemSetting(String value) {
		if(context != null) {
			ConsoleSettings consoleManager = new ConsoleSettings(context);

			SharedPreferences sharedPreferences = context.getSharedPreferences(userPrefsName, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putString(consoleManager.getRomDirectoryKey(), value);
			editor.apply();
		}
	}

	public String getSystemSetting() {
		ConsoleSettings consoleManager = new ConsoleSettings(context);

		SharedPreferences sharedPreferences = context.getSharedPreferences(userPrefsName, Context.MODE_PRIVATE);
		return sharedPreferences.getString(consoleManager.getRomDirectoryKey(), "default");
	}

	public void setAutoMode(String mode) {
		if(context != null) {
			ConsoleSettings consoleManager = new ConsoleSettings(context);

			SharedPreferences sharedPreferences = context.getSharedPreferences(userPrefsName, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putString(consoleManager.getGameListModeKey(), mode);
			editor.apply();
		}
	}

	/**
	 * Returns "AUTO" when context is null or when no mode is stored under the console's list-mode
	 * key.
	 */
	public String getAutoMode() {
		String ret;

		if(context == null) {
			ret = "AUTO";
		} else {
			ConsoleSettings consoleManager = new ConsoleSettings(context);

			SharedPreferences sharedPreferences = context.getSharedPreferences(userPrefsName, Context.MODE_PRIVATE);
			ret = sharedPreferences.getString(consoleManager.getGameListModeKey(), "AUTO");
		}

		return ret;
	}

	/**
	 * These three methods hand on to InputSettings, which holds the on-screen control layout.
	 */
	public InputSettings.ViewConfig queryConfig(InputSettings.InputKey key, InputSettings.Orientation orientation) {
		return config.loadConfig(key, orientation);
	}

	public void applyConfig(InputSettings.InputKey key, InputSettings.Orientation orientation,boolean enable, int viewSize, int x, int y, int right, int bottom, float scale) {
		config.saveConfig(key, orientation, enable, viewSize, x, y, right, bottom, scale);
	}

	public void resetConfig() {
		config.clear();
	}

	/**
	 * True when the path already exists or mkdirs creates it together with any missing parents;
	 * false when creation fails.
	 */
	private boolean ensureDirectory(String path) {
		File dir;
		try {
			dir = new File(path);
		} catch (SecurityException ex) {
			ex.printStackTrace();
			return false;
		}
		if (dir.exists()) {
			return true;
		} else {
			return dir.mkdirs();
		}
	}

	/**
	 * Save a state from the current emulator with our own custom jpg compression.
	 *
	 * @param filename    the name of the game.
	 * @param image       the screenshot of the game.
	 * @param index       the state save slot index.
	 */
	public void saveState(String filename, Bitmap image, int index) {
		// Double check:
		// 1.Name is not null
		// 2.Image is not null
		// 3.index is more or equal 0
		if (filename == null ||
				image == null ||
				index < 0) {
			// Bad input is dropped with no error, so callers can't tell that nothing was written.
			return;
		}
		// 1.Check Directory
		String directory = saveRootDir + "autostate/";
		// Slot 0 is the auto-state slot and goes to "autostate/"; every other slot goes to
		// "state/", matching getStateFilePath.
		if (index != 0) {
			directory = saveRootDir + "state/";
		}
		if (!ensureDirectory(directory)) {
			return;
		}
		// 2.Create FileName
		String future = directory + filename + ".jpg" + ".state" + index;
		// The name matches getStateFilePath, so the screenshot can be found later from the same
		// filename and index. An existing file for the slot is overwritten.
		try {
			FileOutputStream fileOutputStream = new FileOutputStream(future);
			image.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
			fileOutputStream.flush();
			fileOutputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes to the same name getBoxartPath checks, with the extension taken off filename, and
	 * returns that path; null when the directory can't be made or the write fails.
	 */
	public String saveBoxartImage(String filename, Bitmap image) {
		// 1.Check Directory
		String directory = saveRootDir + "autostate/";
		if (!ensureDirectory(directory)) {
			return null;
		}
		// 2.Create FileName
		String name = Utility.removeExtension(filename);
		String future = directory + name + ".jpg" + ".boxart";
		try {
			FileOutputStream fileOutputStream = new FileOutputStream(future);
			image.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
			fileOutputStream.flush();
			fileOutputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}

		return future;
	}

	/**
	 * Returns the file path for one kind of save data, or null when the directory can't be made.
	 * Only the last part of filename counts, with its extension removed. Playback, the shared WSC
	 * EEPROM and memory cards get the special names below; the rest become directory + prefix +
	 * extension, such as "save/game.sav", or ".dsv" on NDS. Calling it creates the directory even
	 * when only a path is wanted.
	 */
	public String getSavePath(String filename, SaveDataType type, int index) {
		String directory;
		String extension;
		String postfix = "";
		switch (type) {
			case KEY_STATE_SAVE_DATA: {
				// slot 0 is the auto state, other slots get a timestamped name
				if (index == 0) {
					directory = saveRootDir + "autostate/";
					extension = ".state";
				} else {
					directory = saveRootDir + "state/";
					// Slot 3 gives ".state3", the same index suffix the state screenshot name
					// uses.
					extension = ".state" + String.valueOf(index);
					// Marks that the name needs a timestamp; the "_*" placeholder is replaced in
					// both branches below.
					postfix = "_*";
				}
				break;
			}
			case KEY_SAVE_DATA: {
				directory = saveRootDir + "save/";
				extension = ".sav";
				ConsoleSettings consoleManager = new ConsoleSettings(context);
				if (consoleManager.isConsole("NDS")) {
					extension = ".dsv";
				}
				break;
			}
			case KEY_MCD_DATA: {
				directory = saveRootDir + "save/";
				extension = ".mcr";
				break;
			}
			case KEY_CHEAT_DATA: {
				directory = saveRootDir + "cheat/";
				extension = ".cheat";
				break;
			}
			case KEY_PLAY_BACK_STATE_SAVE_DATA: {
				directory = saveRootDir + "autostate/playBack/";
				extension = ".state";
				break;
			}
			case KEY_RTC_DATA: {
				directory = saveRootDir + "save/";
				extension = ".rtc";
				break;
			}
			case KEY_WSC_EEPDATA: {
				directory = saveRootDir + "save/";
				extension = ".dat";
				break;
			}
			default: {
				return null;
			}
		}

		// Only getName() is used, so any directory part of filename is dropped.
		File file = new File(filename);
		String path;
		if (!ensureDirectory(directory)) {
			path = null;
		} else {
			String prefix = Utility.removeExtension(file.getName());
			if (type != SaveDataType.KEY_PLAY_BACK_STATE_SAVE_DATA) {
				if (type == SaveDataType.KEY_WSC_EEPDATA) {
					// One fixed "eeprom.dat" is shared by every WSC game.
					path = directory + "eeprom" + extension;
				} else if (type == SaveDataType.KEY_MCD_DATA) {
					SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this.context);
					// With the default "share", every game uses the one base name "mcd".
					// deleteSaveData adds "1.mcr" and "2.mcr" to this base, which has no
					// extension.
					String mode = preferences.getString("key_list_memory_card_mode_psx", "share");
					if (mode.equals("individual")) {
						path = directory + prefix + "_mcd";
					} else {
						path = directory + "mcd";
					}
				} else {
					path = directory + prefix + postfix + extension;
					if (postfix.equals("_*")) {
						FileFinder fileFinder = new FileFinder();
						// An existing timestamped file for this slot is reused. For example,
						// prefix "game" in slot 3 searches for "game_<date>_<time>.state3",
						// including subdirectories. The date and time hold no underscore, so a
						// file of game "game_x" is not taken. When several files match, the first
						// in path order wins.
						File[] result = fileFinder.searchFiles(directory, Pattern.quote(prefix) + "_[^_]+_[^_]+" + Pattern.quote(extension), 2, true, 0);
						if ((result == null) || (result.length == 0)) {
							// Slashes and colons become dashes and the space becomes the
							// underscore between date and time, which gives the shape the search
							// pattern above expects.
							String formatDateTime = Utility.getCurrentDateTime();
							String slashReplace = formatDateTime.replaceAll("/", "-");
							String colonReplace = slashReplace.replaceAll(":", "-");
							String replace = colonReplace.replaceAll(" ", "_");
							String dateSuffix = "_" + replace;
							path = directory + prefix + dateSuffix + extension;
						} else {
							// Reusing the first match means a slot saved again writes over the
							// same file instead of adding a new timestamped one.
							path = result[0].getAbsolutePath();
						}
					}
				}
			} else {
				// No extension is added here. deleteSaveData removes the parent of this path,
				// which is the playBack directory itself.
				path = directory + prefix;
			}
		}

		return path;
	}

	/**
	 * The path is returned whether or not the file exists, and it doesn't depend on the console's
	 * own save root.
	 */
	public String getGbaSavePath(String filename) {
		ConsoleSettings consoleManager = new ConsoleSettings(context);
		String directory = consoleManager.getSavePath(true);
		// Built from the shared save root, not saveRootDir. The directory is not created here.
		directory += "/gba/";
		directory += "save/";

		File file = new File(filename);
		String prefix = Utility.removeExtension(file.getName());
		String extension = ".sav";
		return directory + prefix + extension;
	}

	/**
	 * Does not create the directory. Returns null when no boxart has been saved or copied under
	 * this name.
	 */
	public String getBoxartPath(String filename) {
		String directory = saveRootDir + "autostate/";
		String name = Utility.removeExtension(filename);
		String future = directory + name + ".jpg" + ".boxart";
		File file = new File(future);
		if (!file.exists()) {
			future = null;
		}

		return future;
	}

	/**
	 * Numbers files "-0000" to "-0999" and takes the first free one. For example, with
	 * "game-0000.png" and "game-0001.png" present, PNG format writes "game-0002.png". If all 1000
	 * exist, the loop ends on "0999" and that file is overwritten. The path is returned even when
	 * the write fails.
	 */
	public String saveScreenshot(String filename, Bitmap image, ImageFormat format) {
		String path;
		String extension;
		String name = "";
		Bitmap.CompressFormat compressFormat;

		// 1.Check Directory
		String directory = saveRootDir + "others/";
		if (!ensureDirectory(directory)) {
			return null;
		}
		// 2.Create FileName
		String future = directory + filename;
		if (format == ImageFormat.PNG) {
			compressFormat = Bitmap.CompressFormat.PNG;
			extension = ".png";
		} else {
			compressFormat = Bitmap.CompressFormat.JPEG;
			extension = ".jpg";
		}
		int unique = 0;
		for (int i = 0; i < 1000; i++) {
			unique = i;
			// Locale.US keeps the zero-padded digits ASCII so the names sort and match the same
			// way in every locale.
			name = String.format(Locale.US, "%1$04d", unique);
			path = future + "-" + name + extension;
			File file = new File(path);
			if (!file.exists()) {
				break;
			}
		}
		path = future + "-" + name + extension;
		try {
			FileOutputStream fileOutputStream = new FileOutputStream(path);
			image.compress(compressFormat, 100, fileOutputStream);
			fileOutputStream.flush();
			fileOutputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return path;
	}

	/**
	 * Deletes by canonical path so that it matches the key insertRom stored. delete() returns the
	 * count of removed rows, so this gives 0 or 1 under the primary key, or -1 on an SQLite error.
	 */
	public long removeRomFromDatabase(File file) throws IOException {
		long rowId = -1;
		SQLiteDatabase sqLiteDatabase = new RomDatabaseHelper(context).getWritableDatabase();
		String romPath = file.getCanonicalPath();
		if (sqLiteDatabase == null) {
			return rowId;
		}
		try {
			rowId = sqLiteDatabase.delete(getRomTableName(), "rom_path=?", new String[]{romPath});
		} catch (SQLiteException ex) {
			ex.printStackTrace();
		} finally {
			sqLiteDatabase.close();
		}
		return rowId;
	}

	/**
	 * Returns the new row id, or -1 when the path can't be resolved, is already stored, or the
	 * insert fails. isInDatabase opens its own connection, so the duplicate check runs before this
	 * method opens the writable database.
	 */
	public long insertRom(File file) {
		long rowId = -1;
		ContentValues contentValues = new ContentValues();
		String romPath;
		try {
			romPath = file.getCanonicalPath();
		} catch (IOException e) {
			e.printStackTrace();
			return rowId;
		}

		// matches() tests the whole name, so only a name that is exactly one double-quote
		// character is turned away here.
		if(file.getName().matches("\"")) {
			return rowId;
		}

		if(isInDatabase(romPath)) {
			return rowId;
		}

		SQLiteDatabase sqLiteDatabase = new RomDatabaseHelper(context).getWritableDatabase();
		if (sqLiteDatabase != null) {
			try {
				contentValues.put("rom_path", romPath);
				rowId = sqLiteDatabase.insert(getRomTableName(), null, contentValues);
			} catch (SQLiteFullException ex) {
				ex.printStackTrace();
			}
			sqLiteDatabase.close();
		}
		return rowId;
	}

	/**
	 * Rows are sorted by path. Any SQLite error, such as a missing table, gives an empty list and
	 * recreates the current console's table.
	 */
	public List<RomEntry> getAllRoms() {
		List<RomEntry> romEntryList = new ArrayList<>();
		String sql = "select * from " + getRomTableName() + " ORDER BY rom_path ASC;";
		try {
			romEntryList = queryRoms(sql);
		} catch (SQLiteException ex) {
			ex.printStackTrace();
			romEntryList = new ArrayList<>();
			resetDatabase();
		}
		return romEntryList;
	}

	/**
	 * Drops and recreates only the current console's table. If the disk is full when the database
	 * opens, the whole database file is deleted instead and true is returned; the tables come back
	 * through onCreate on the next open.
	 */
	public boolean resetDatabase() {
		boolean result = true;
		RomDatabaseHelper romDatabaseHelper = new RomDatabaseHelper(context);
		SQLiteDatabase sqLiteDatabase;
		try {
			sqLiteDatabase = romDatabaseHelper.getWritableDatabase();
		} catch (SQLiteFullException ex) {
			context.deleteDatabase(romDatabaseHelper.getDatabaseName());
			return result;
		}
		try {
			sqLiteDatabase.execSQL("drop table if exists " + getRomTableName() + ";");
			sqLiteDatabase.execSQL("create table if not exists " + getRomTableName() + "(" + "rom_path" + " TEXT PRIMARY KEY);");
		} catch (SQLiteFullException ex) {
			ex.printStackTrace();
			result = false;
		}
		sqLiteDatabase.close();
		return result;
	}

	/**
	 * Finds the screenshots saveScreenshot wrote for this game by the "<name>-*" pattern,
	 * subdirectories included. All JPEG paths come first, then all PNG paths, each group in path
	 * order.
	 */
	public List<String> getOtherImages(String filename) {
		List<String> fileNameList = new ArrayList<>();
		String directory = saveRootDir + "others/";
		// 1.Check Directory
		if (!ensureDirectory(directory)) {
			return fileNameList;
		}
		// 2.Find file list
		String name = Utility.removeExtension(filename);
		File file = new File(name);
		FileFinder fileFinder = new FileFinder();
		String searchName = file.getName() + "-*";
		File[] result = fileFinder.findFilesByPattern(directory, searchName + ".jpg");
		if (result != null) {
			for (int i = 0; i < result.length; i++) {
				fileNameList.add(result[i].getAbsolutePath());
			}
		}
		// FileFinder keeps its results between searches, so without this the PNG search would
		// return the JPEG matches again.
		fileFinder.clearFound();
		result = fileFinder.findFilesByPattern(directory, searchName + ".png");
		if (result != null) {
			for (int i = 0; i < result.length; i++) {
				fileNameList.add(result[i].getAbsolutePath());
			}
		}
		return fileNameList;
	}

	/**
	 * Works out the target with getSavePath and returns it, even when nothing was on disk. For
	 * slot states above 0, this finds the existing timestamped file or makes up a new name that
	 * won't exist.
	 */
	public String deleteSaveData(String name, SaveDataType type, int index) {
		String path = getSavePath(name, type, index);
		if (path == null) {
			return null;
		}
		File file = new File(path);
		if (type == SaveDataType.KEY_PLAY_BACK_STATE_SAVE_DATA) {
			// The parent is the playBack directory, so the recursive delete removes the playback
			// data of every game kept there.
			String parentPath = file.getParent();
			File parent = new File(parentPath);
			Utility.deleteRecursively(parent);
		} else if (type == SaveDataType.KEY_MCD_DATA) {
			// Memory cards are two files on the base name, such as "mcd1.mcr" and "mcd2.mcr". The
			// returned path shows them with "*" in place of the number.
			String path0 = path + "1" + ".mcr";
			String path1 = path + "2" + ".mcr";
			File file0 = new File(path0);
			if (file0.exists()) {
				file0.delete();
			}
			File file1 = new File(path1);
			if (file1.exists()) {
				file1.delete();
			}
			path = path + "*" + ".mcr";
		} else {
			if (file.exists()) {
				file.delete();
			}
		}
		// also remove the state's screenshot
		if (type == SaveDataType.KEY_STATE_SAVE_DATA) {
			File romFilename = new File(name);
			String stateFileName = getStateFilePath(romFilename.getName(), index);
			if (stateFileName != null) {
				File startFile = new File(stateFileName);
				if (startFile.exists()) {
					startFile.delete();
				}
			}
		}

		return path;
	}

	/**
	 * False for a null path, a missing file, or a delete that fails.
	 */
	public boolean deleteFile(String path) {
		boolean result = false;
		if (path == null) {
			return result;
		}
		File file = new File(path);
		if (file.exists()) {
			result = file.delete();
		}
		return result;
	}

	/**
	 * Copies the bytes as they are, whatever the image format. An existing boxart file is
	 * overwritten, and any error while copying or closing turns the result to false.
	 */
	public boolean copyBoxart(String path, String filename) {
		boolean result = true;
		String directory = saveRootDir + "autostate/";

		// 1.Check Directory
		if (!ensureDirectory(directory)) {
			return false;
		}
		// 2.Create FileName
		// Named as saveBoxart and getBoxartPath name it, whatever the source's format. For example,
		// "cover.png" with "game.gba" gives "autostate/game.jpg.boxart".
		String future = directory + Utility.removeExtension(filename) + ".jpg" + ".boxart";
		File src = new File(path);
		File dst = new File(future);

		FileChannel fileChannelIn = null;
		FileChannel fileChannelOut = null;
		try {
			fileChannelIn = new FileInputStream(src).getChannel();
			fileChannelOut = new FileOutputStream(dst).getChannel();
			fileChannelIn.transferTo(0, fileChannelIn.size(), fileChannelOut);
		} catch (IOException e) {
			e.printStackTrace();
			result = false;
		} finally {
			if (fileChannelIn != null) {
				try {
					fileChannelIn.close();
				} catch (IOException e) {
					e.printStackTrace();
					result = false;
				}
			}
			if (fileChannelOut != null) {
				try {
					fileChannelOut.close();
				} catch (IOException e) {
					e.printStackTrace();
					result = false;
				}
			}
		}
		return result;
	}

	/**
	 * SQLite errors are reported to FirebaseCrash and the path is then treated as absent.
	 */
	private boolean isInDatabase(String romPath) {
		boolean ret = false;
		SQLiteDatabase sqLiteDatabase = new RomDatabaseHelper(context).getReadableDatabase();
		String sql = "select * from " + getRomTableName() + " where " + "rom_path=?;";
		if(sqLiteDatabase != null) {
			try {
				Cursor cursor = sqLiteDatabase.rawQuery(sql, new String[]{romPath});
				if(cursor.moveToFirst()) {
					ret = true;
				}
				cursor.close();
			} catch (SQLiteException e) {
				FirebaseCrash.report(e);
				e.printStackTrace();
			}
			sqLiteDatabase.close();
		}

		return ret;
	}

	/**
	 * Gives "" for any code not listed. Every name here must match a table made in
	 * RomDatabaseHelper.onCreate.
	 */
	private String getRomTableName() {
		String tableName = "";

		ConsoleSettings consoleManager = new ConsoleSettings(context);
		String systemCode = consoleManager.getSystemCode();
		switch (systemCode) {
			case "GBA": {
				tableName = "rom_table_gba";
				break;
			}
			case "GBC": {
				tableName = "rom_table_gbc";
				break;
			}
			case "NES": {
				tableName = "rom_table_nes";
				break;
			}
			case "PCE": {
				tableName = "rom_table_pce";
				break;
			}
			case "MD": {
				tableName = "rom_table_md";
				break;
			}
			case "SNES": {
				tableName = "rom_table_snes";
				break;
			}
			case "PSX": {
				tableName = "rom_table_psx";
				break;
			}
			case "WSC": {
				tableName = "rom_table_wsc";
				break;
			}
			case "N64": {
				tableName = "rom_table_n64";
				break;
			}
			case "NDS": {
				tableName = "rom_table_nds";
				break;
			}
		}

		return tableName;
	}

	/**
	 * Reads column 0, which is rom_path and the only column. For each row it also looks up the
	 * slot-0 screenshot, so autoStatePath is null when there is none. SQLite exceptions from
	 * rawQuery pass up to getAllRoms.
	 */
	private List<RomEntry> queryRoms(String query) {
		List<RomEntry> romEntryList = new ArrayList<>();
		SQLiteDatabase sqLiteDatabase = new RomDatabaseHelper(context).getReadableDatabase();
		if (sqLiteDatabase != null) {
			Cursor cursor = sqLiteDatabase.rawQuery(query, null);
			RomEntry romEntry;
			while (cursor.moveToNext()) {
				romEntry = new RomEntry();

				String romPath = cursor.getString(0);
				File romFile = new File(romPath);
				romEntry.romPath = romPath;
				romEntry.fileName = romFile.getName();

				String startFileName = getStateFilePath(romEntry.fileName, 0);
				romEntry.autoStatePath = startFileName;

				romEntryList.add(romEntry);
			}
			sqLiteDatabase.close();
			cursor.close();
		}
		return romEntryList;
	}

	/**
	 * Opens "database.db" at schema version 3, with one single-column table per console. Raising
	 * the version needs a matching branch in onUpgrade.
	 */
	private class RomDatabaseHelper extends SQLiteOpenHelper {
		RomDatabaseHelper(Context context) {
			super(context, "database.db", null, 3);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("create table rom_table_psx(rom_path TEXT PRIMARY KEY);");
			db.execSQL("create table rom_table_snes(rom_path TEXT PRIMARY KEY);");
			db.execSQL("create table rom_table_nes(rom_path TEXT PRIMARY KEY);");
			db.execSQL("create table rom_table_gba(rom_path TEXT PRIMARY KEY);");
			db.execSQL("create table rom_table_gbc(rom_path TEXT PRIMARY KEY);");
			db.execSQL("create table rom_table_wsc(rom_path TEXT PRIMARY KEY);");
			db.execSQL("create table rom_table_pce(rom_path TEXT PRIMARY KEY);");
			db.execSQL("create table rom_table_md(rom_path TEXT PRIMARY KEY);");
			db.execSQL("create table rom_table_n64(rom_path TEXT PRIMARY KEY);");
			db.execSQL("create table rom_table_nds(rom_path TEXT PRIMARY KEY);");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Old versions 1 and 2 add the tables that came after them. Any other older version
			// drops and recreates every table, so all stored ROM lists are emptied.
			if (oldVersion < newVersion) {
				if (oldVersion == 1) {
					db.execSQL("create table rom_table_n64(rom_path TEXT PRIMARY KEY);");
					db.execSQL("create table rom_table_nds(rom_path TEXT PRIMARY KEY);");
				} else if (oldVersion == 2) {
					db.execSQL("create table rom_table_nds(rom_path TEXT PRIMARY KEY);");
				} else {
					db.execSQL("drop table if exists rom_table_psx");
					db.execSQL("drop table if exists rom_table_snes");
					db.execSQL("drop table if exists rom_table_nes");
					db.execSQL("drop table if exists rom_table_gba");
					db.execSQL("drop table if exists rom_table_gbc");
					db.execSQL("drop table if exists rom_table_wsc");
					db.execSQL("drop table if exists rom_table_pce");
					db.execSQL("drop table if exists rom_table_md");
					db.execSQL("drop table if exists rom_table_n64");
					db.execSQL("drop table if exists rom_table_nds");
					onCreate(db);
				}
			}
		}
	}

	/**
	 * Matches gather in one TreeSet across recursive calls and across separate searches, sorted by
	 * File's path ordering. Each array returned holds everything found since the last clearFound.
	 */
	private class FileFinder {

		private TreeSet foundFiles = new TreeSet();

		/**
		 * Turns a "*" wildcard into a regex: backslashes are removed, the listed metacharacters
		 * are escaped, and "*" becomes ".*". "." has to be escaped before "*" is replaced, or the
		 * dot in ".*" would be escaped too. For example "game-*.jpg" becomes "game-.*\.jpg". Only
		 * files are accepted, and subdirectories are searched.
		 */
		public File[] findFilesByPattern(String searchPath, String wildCardFileName)  {
			String wildCardString = null;
			if(wildCardFileName != null) {
				wildCardString  = wildCardFileName.replace("\\", "").replace(".", "\\.")
						.replace("[", "\\[").replace("]", "\\]").replace("(", "\\(").replace(")", "\\)")
						.replace("+", "\\+").replace("{", "\\{").replace("}", "\\}").replace("$", "\\$")
						.replace("*", ".*");
			}

			return searchFiles(searchPath, wildCardString, 2, true, 0);
		}

		/**
		 * Returns null when searchPath isn't a directory or can't be listed. The recursive calls
		 * ignore their return values because they add to the shared set, and the top-level call
		 * returns the whole set.
		 */
		public File[] searchFiles(String searchPath, String wildCardFilename, int resultType, boolean subSearch, int date) {
			File dir = new File(searchPath);
			if (dir.isDirectory()) {
				File list[] = dir.listFiles();
				if (list != null) {
					for (int i = 0; i < list.length; i++) {
						File ff = list[i];
						acceptFile(resultType, wildCardFilename, foundFiles, ff, date);
						if (subSearch && ff.isDirectory()) {
							String cd = ff.getAbsolutePath();
							searchFiles(cd, wildCardFilename, resultType, subSearch, date);
						}
					}
					File[] result = (File[])foundFiles.toArray(new File[foundFiles.size()]);
					return result;
				}
			}
			return null;
		}

		private void acceptFile(int resultType, String wildCardFilename, TreeSet foundFiles, File file, int date) {
			// 2 = files only, 3 = directories only, anything else accepts both
			if ((resultType==2 && !file.isFile())||(resultType==3 && !file.isDirectory())) {
				return;
			}
			if (wildCardFilename != null) {
				try {
					// matches() must cover the whole name. A pattern that won't compile rejects
					// each file instead of failing the search, and a null pattern accepts every
					// file.
					if (file.getName().matches(wildCardFilename) == false) {
						return;
					}
				}catch(PatternSyntaxException  ex){
					return;
				}
			}
			// A positive date keeps files modified on or after the day that many days back, and a
			// negative one keeps those on or before it. The yyyyMMdd strings compare in date
			// order. For example, date 7 sets the cutoff at now minus 604,800,000 ms, and any file
			// with an earlier day string is dropped.
			if (date != 0) {
				Date d = new Date(file.lastModified());
				SimpleDateFormat fm = new SimpleDateFormat("yyyyMMdd");
				String fileDay = fm.format(d);
				long   days = 86400000L * Math.abs(date);
				Date    cutoffDate = new Date(System.currentTimeMillis() - days);
				String  cutoffDay = fm.format(cutoffDate);

				if (0 < date) {
					if (fileDay.compareTo(cutoffDay) < 0) {
						return;
					}
				} else {
					if (fileDay.compareTo(cutoffDay) > 0) {
						return;
					}
				}
			}
			foundFiles.add(file);
		}

		public void clearFound() {
			foundFiles.clear();
		}

	}
}
