package com.multi.emulator;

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

import com.multi.emulator.ads.AdState;
import com.multi.emulator.checks.CoreSettings;
import com.multi.emulator.checks.ScreenLayoutStore;
import com.multi.emulator.main.GameEntry;
import com.multi.emulator.utility.EmulatorUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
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
 * Application data manager class.
 */
public class StoragePathManager
{
	/**
	 * Kinds of per-ROM data. getSaveDataPath maps each one to a folder and an extension under the
	 * save root.
	 */
	public  static enum SaveDataType
	{
		KEY_STATE_SAVE_DATA,
		KEY_SAVE_DATA,
		KEY_CHEAT_DATA,
		KEY_PLAY_BACK_STATE_SAVE_DATA,
		KEY_RTC_DATA,
		KEY_WSC_EEPDATA,
		KEY_MCD_DATA
	}


	private       Context context;
	private       ScreenLayoutStore layoutStore;
	private       String basePath;
	private final String userSettingsPrefsName = "prefs_user_settings";
	private final String rewardedPrefsName = "prefs_rewarded_video";

	//----------------------------------------------------------------------
	// Constructors
	//----------------------------------------------------------------------
	/**
	 * Constructor.
	 */
	public StoragePathManager(Context context)
	{
		// Subfolder names such as "autostate/" are appended straight onto basePath, with no
		// separator added between them.
		this.context = context;
		layoutStore = new ScreenLayoutStore(this.context);
		// This is the save root from getSaveRoot(false). getGbaSavePath uses getSaveRoot(true)
		// instead, so GBA save files can live under a different root.
		basePath    = new CoreSettings(this.context).getSaveRoot(false);
	}

	//----------------------------------------------------------------------
	// Private functions
	//----------------------------------------------------------------------
	/**
	 * Check if ROM already exists in database.
	 * @return exists true, not exists false.
	 */
	private boolean isRomInDatabase(String romPath)
	{
		SQLiteDatabase db = new DatabaseHelper(context).getReadableDatabase();
		boolean        result = false;
		String         sql = null;
		Cursor         cursor;

		sql = "select * from " + getRomTableName() + " where rom_path=?;";
		if (db != null)
		{
			try
			{
				cursor = db.rawQuery(sql, new String[] { romPath });
				result = cursor.moveToFirst();
				cursor.close();
			}
			catch (SQLiteException e)
			{
				e.printStackTrace();
			}
			db.close();
		}

		return result;
	}

	/**
	 * Utility method to execute SQL processing.
	 * Execute SQL command, get results from cursor and create it to ROM list.
	 * @param sql SQL string
	 * @return ROM list (length is 0 if failed)
	 */
	private List<GameEntry> queryRoms(String sql)
	{
		List<GameEntry>    rom_list = new ArrayList<GameEntry>();
		SQLiteDatabase     db = new DatabaseHelper(context).getReadableDatabase();
		GameEntry          rom_data = null;
		Cursor             cursor = null;
		String             filePath = null;
		File               romFile = null;
		String             fileName;

		if (db != null)
		{
			cursor = db.rawQuery(sql, null);

			while (cursor.moveToNext())
			{
				rom_data = new GameEntry();

				// Column 0 is rom_path, the only column of every ROM table.
				filePath = cursor.getString(0);
				romFile = new File(filePath);

				rom_data.filePath = filePath;
				rom_data.title = romFile.getName();
				fileName = rom_data.title;
				// The list image is the slot-0 auto-state thumbnail. It is null when that
				// thumbnail does not exist.
				rom_data.imagePath = getStatePath(fileName, 0);
				rom_list.add(rom_data);
			}
			db.close();
			cursor.close();
		}

		return rom_list;
	}

	/**
	 * Returns true when the path already exists, without checking that it is a directory.
	 * Otherwise it returns the result of creating it along with any missing parents.
	 */
	private boolean ensureDirectory(String path)
	{
		boolean isDirectoryExists;
		File directory = null;

		try
		{
			directory = new File(path);
		}
		catch (SecurityException e)
		{
			e.printStackTrace();
			return false;
		}

		if (directory.exists() == true)
		{
			isDirectoryExists = true;
		}
		else
		{
			isDirectoryExists = directory.mkdirs();
		}

		return isDirectoryExists;
	}

	private String getSnapshotFormat()
	{
		return PreferenceManager.getDefaultSharedPreferences(context).getString("list_other_snap_shot_format_key", "JPEG");
	}

	private boolean isRewardedAdActive()
	{
		SharedPreferences preferences = context.getSharedPreferences(rewardedPrefsName, Context.MODE_PRIVATE);
		long              lastTime;
		double            elapsedTime;

		// Zero means no reward has been recorded.
		lastTime = preferences.getLong("AD_REWARDED_VIDEO_LAST_TIME", 0);
		if (lastTime == 0)
		{
			return false;
		}

		// Reward lasts 900 seconds
		elapsedTime = (System.currentTimeMillis() - lastTime) / 1000.0;
		// For example, a reward granted 899 s ago is still active. At 900 s it has expired, and
		// the stored time is cleared so later checks return at the first test.
		if (elapsedTime < 900.0)
		{
			return true;
		}
		else
		{
			setRewardedVideoTime(0);
			return false;
		}
	}

	private boolean isAdRemoved()
	{
		SharedPreferences preferences = context.getSharedPreferences(userSettingsPrefsName, Context.MODE_PRIVATE);

		return preferences.getBoolean("PURCHASED_ITEM_AD_HIDE", false);
	}

	/**
	 * Any system type not listed here yields an empty table name.
	 */
	private String getRomTableName()
	{
		String tableName = "";
		String systemType = new CoreSettings(context).getSystemType();

		switch (systemType)
		{
			case "PSX":
				tableName = "rom_table_psx";
				break;

			case "NES":
				tableName = "rom_table_nes";
				break;

			case "SNES":
				tableName = "rom_table_snes";
				break;

			case "GBA":
				tableName = "rom_table_gba";
				break;

			case "GBC":
				tableName = "rom_table_gbc";
				break;

			case "WSC":
				tableName = "rom_table_wsc";
				break;

			case "PCE":
				tableName = "rom_table_pce";
				break;

			case "MD":
				tableName = "rom_table_md";
				break;

			case "N64":
				tableName = "rom_table_n64";
				break;

			case "NDS":
				tableName = "rom_table_nds";
				break;

			case "PSP":
				tableName = "rom_table_psp";
				break;
		}

		return tableName;
	}

	//----------------------------------------------------------------------
	// Public functions
	//----------------------------------------------------------------------
	/**
	 * Add ROM to database for first time.
	 */
	public long addRom(File file)
	{
		SQLiteDatabase      db;
		long                rowId = -1;
		ContentValues       values = new ContentValues();
		String              canonicalPath = null;

		try
		{
			// The canonical path is both the primary key and the lookup value. The same ROM
			// reached through different paths or symlinks is therefore stored once.
			canonicalPath = file.getCanonicalPath();
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return -1;
		}
		// String.matches needs the whole name to match, so this rejects only a name that is
		// exactly one double-quote character.
		if (file.getName().matches("\"") == true)
		{
			return -1;
		}
		// A ROM that is already listed is not inserted again and the method returns -1. On success
		// it returns the new row id; a failed insert also returns -1.
		if (isRomInDatabase(canonicalPath) == false)
		{
			db = new DatabaseHelper(context).getWritableDatabase();
			if (db == null)
			{
				return -1;
			}
			try
			{
				values.put("rom_path", canonicalPath);
				// The table follows the current system type, so the same file can be listed under
				// several systems.
				rowId = db.insert(getRomTableName(), null, values);
			}
			catch (SQLiteFullException e)
			{
				e.printStackTrace();
			}
			db.close();
		}

		return rowId;
	}

	/**
	 * Get layout object from layout store.
	 * @param key input key
	 * @param orientation orientation
	 * @return layout object
	 */
	public ScreenLayoutStore.LayoutInfo loadLayout(ScreenLayoutStore.InputKey key, ScreenLayoutStore.Orientation orientation)
	{
		return layoutStore.loadLayout(key, orientation);
	}

	/**
	 * Get state file path.
	 * @param rom_name ROM name
	 * @param sia state index argument
	 * @return state file path (null if not exist)
	 */
	public String getStatePath(String rom_name, int sia)
	{
		String statePath;

		statePath = basePath + "autostate/";
		if (sia != 0)
		{
			statePath = basePath + "state/";
		}

		// For example, rom_name "game.gba" with sia 0 gives "autostate/game.gba.jpg.state0".
		// saveState builds the same name, so both must change together.
		statePath += rom_name + ".jpg" + ".state" + sia;

		// Callers treat null as "no thumbnail for this slot".
		if (new File(statePath).exists() == false)
		{
			statePath = null;
		}

		return statePath;
	}

	/**
	 * Save box arts.
	 * @param romFileName ROM file name
	 * @param bitmap bitmap
	 * @return save path (null if failed)
	 */
	public String saveBoxArt(String romFileName, Bitmap bitmap)
	{
		String       boxartPath;
		FileOutputStream fos = null;

		boxartPath = basePath + "autostate/";

		if (ensureDirectory(boxartPath) == false)
		{
			return null;
		}

		String fileExtension;
		String fileformat = getSnapshotFormat();

		switch (fileformat)
		{
			case "PNG":
				fileExtension = "png";
				break;
			case "JPEG":
			default:
				fileExtension = "jpg";
				break;
		}
		// The ".jpg.boxart" or ".png.boxart" suffix must match the names getBoxArtPath probes.
		boxartPath += EmulatorUtils.removeExtension(romFileName) + "." + fileExtension + ".boxart";

		try
		{
			fos = new FileOutputStream(boxartPath);
			bitmap.compress(fileExtension.equals("png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 100, fos);
			fos.flush();
			fos.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		return boxartPath;
	}

	/**
	 * Save state bitmap.
	 * @param romFileName ROM file name
	 * @param bitmap bitmap
	 */
	public void saveState(String romFileName, Bitmap bitmap, int stateNumber)
	{
		String       statePath;
		FileOutputStream fos = null;

		// A negative slot number, a null name or a null bitmap writes nothing.
		if ((romFileName == null) || (bitmap == null) || (stateNumber < 0))
		{
			return;
		}

		statePath = basePath + "autostate/";
		if (stateNumber != 0)
		{
			statePath = basePath + "state/";
		}

		if (ensureDirectory(statePath) == false)
		{
			return;
		}

		// The name must match what getStatePath looks up: "<rom>.jpg.state<n>".
		statePath += romFileName + ".jpg" + ".state" + stateNumber;

		try
		{
			fos = new FileOutputStream(statePath);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			fos.flush();
			fos.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Set application first setup status.
	 * @param isDone true:done, false:undone
	 */
	public void setFirstSetupStatus(boolean isDone)
	{
		if (context != null)
		{
			SharedPreferences preferences = context.getSharedPreferences(userSettingsPrefsName, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = preferences.edit();
			editor.putBoolean("APPLICATION_FIRST_SETUP_STATUS" , isDone);
			editor.apply();
		}
	}

	/**
	 * Save layout setting.
	 * @param key input key
	 * @param orientation orientation
	 * @param viewSize view size
	 * @param x x
	 * @param y y
	 * @param right right
	 * @param bottom bottom
	 */
	public void saveLayout(ScreenLayoutStore.InputKey key, ScreenLayoutStore.Orientation orientation, int viewSize, int x, int y, int right, int bottom)
	{
		layoutStore.saveLayout(key, orientation, viewSize, x, y, right, bottom);
	}

	/**
	 * Delete a file.
	 * @param filePath file path (can't contain wild card)
	 * @return true:success, false:failed
	 */
	public boolean deleteFile(String filePath)
	{
		boolean result = false;
		File    file;

		if (filePath == null)
		{
			return false;
		}

		file = new File(filePath);
		if (file.exists() == true)
		{
			result = file.delete();
		}

		return result;
	}

	/**
	 * Copy an image file as box art.
	 * @param imagePath image file path
	 * @param romFileName ROM file name
	 * @return true:success, false:failed
	 */
	public boolean copyBoxArt(String imagePath, String romFileName)
	{
		boolean         result = false;
		String          boxartPath;
		File            srcFile;
		File            dstFile;
		FileInputStream fis;
		FileOutputStream fos;
		FileChannel     inChannel = null;
		FileChannel     outChannel = null;

		boxartPath = basePath + "autostate/";

		if (ensureDirectory(boxartPath) == false)
		{
			return false;
		}

		// Both extensions are removed first. Otherwise a stale JPEG could stay, and getBoxArtPath,
		// which checks JPEG before PNG, would return it after a PNG copy.
		deleteFile(boxartPath + romFileName + ".jpg.boxart");
		deleteFile(boxartPath + romFileName + ".png.boxart");

		boxartPath += romFileName + "." + EmulatorUtils.getFileExtension(imagePath) + ".boxart";
		srcFile     = new File(imagePath);
		dstFile     = new File(boxartPath);

		try
		{
			fis        = new FileInputStream(srcFile);
			fos        = new FileOutputStream(dstFile);
			inChannel  = fis.getChannel();
			outChannel = fos.getChannel(); 

			try
			{
				inChannel.transferTo(0, inChannel.size(), outChannel);
				result = true;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			finally
			{
				if (inChannel != null)
				{
					try
					{
						inChannel.close();
					}
					catch (IOException e)
					{
						e.printStackTrace();
						// If a channel fails to close, the copy counts as failed even when the
						// transfer itself succeeded.
						result = false;
					}
				}

				try
				{
					outChannel.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
					result = false;
				}
			}
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
			result = false;
		}

		return result;
	}

	/**
	 * Remove ROM path data from ROM database table.
	 * @param file ROM file
	 * @return number of deleted rows, failed is -1
	 */
	public long removeRom(File file) throws IOException
	{
		SQLiteDatabase     db = new DatabaseHelper(context).getWritableDatabase();
		long               rowCount = -1;
		String             canonicalPath = file.getCanonicalPath();

		if (db == null)
		{
			return -1;
		}

		try
		{
			// The rom_path value is bound as a parameter, so quotes in file names do not affect
			// the SQL.
			rowCount = db.delete(getRomTableName(), "rom_path=?", new String[] { canonicalPath });
		}
		catch (SQLiteException e)
		{
			e.printStackTrace();
		}
		finally
		{
			db.close();
		}

		return rowCount;
	}

	/**
	 * Get GBA Save Data file's path.
	 * @param gbaRomPath GBA ROM file path
	 * @return Save Data file's path
	 */

	public String getGbaSavePath(String gbaRomPath)
	{
		CoreSettings coreSettings = new CoreSettings(context);
		// "/gba/save/" is appended to a different save root than basePath uses.
		String folderPath = coreSettings.getSaveRoot(true) + "/gba/save/";
		String romFileName = new File(gbaRomPath).getName();

		return folderPath + EmulatorUtils.removeExtension(romFileName) + ".sav";
	}

	/**
	 * Save image for user's folder (ex. screenshot).
	 * @param romFileName ROM file name
	 * @param bitmap bitmap
	 * @return save path (null if failed)
	 */
	public String saveOtherImage(String romFileName, Bitmap bitmap)
	{
		String       imagePath;
		FileOutputStream fos = null;
		File         file;
		int          serialNumber = 0;
		String       sNumber = "0000";

		imagePath = basePath + "others/";

		if (ensureDirectory(imagePath) == false)
		{
			return null;
		}

		imagePath += romFileName;
		String fileExtension;

		Bitmap.CompressFormat compressFormat;

		String fileformat = getSnapshotFormat();
		switch (fileformat)
		{
			case "PNG":
				fileExtension = ".png";
				compressFormat = Bitmap.CompressFormat.PNG;
				break;

			case "JPEG":
			default:
				fileExtension = ".jpg";
				compressFormat = Bitmap.CompressFormat.JPEG;
				break;
		}
		// This picks the first unused serial from 0000 to 0999. For example, if "game-0000.png"
		// and "game-0001.png" exist, the file is "game-0002.png".
		for (int count = 0; count < 1000; count++)
		{
			sNumber = String.format(Locale.US, "%1$04d", serialNumber);
			file    = new File(imagePath + "-" + sNumber + fileExtension);

			if (file.exists() == true)
			{
				serialNumber++;
			}
			else
			{
				break;
			}
		}
		imagePath += "-" + sNumber + fileExtension;

		try
		{
			fos = new FileOutputStream(imagePath);
			bitmap.compress(compressFormat, 100, fos);
			fos.flush();
			fos.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		return imagePath;
	}

	public String getDataPath(String romFilePath, SaveDataType sdt, int sia)
	{
		return getSaveDataPath(romFilePath, sdt, sia);
	}

	/**
	 * Get Save Data file's path.
	 * @param romFilePath ROM file path
	 * @param sdt Save Data type
	 * @param sia state index argument
	 * @return Save Data file's path
	 */
	public String getSaveDataPath(String romFilePath, SaveDataType sdt, int sia)
	{
		File         romFile = new File(romFilePath);
		String       romFileName = romFile.getName();
		String       saveDataPath = null;
		String       extension = "";
		String       basicSaveDataPath = "";
		String       additionalPath = "";

		switch (sdt)
		{
			case KEY_STATE_SAVE_DATA:
				basicSaveDataPath = basePath;
				// Slot 0 is the auto-save. It has a fixed name "<rom>.state" in autostate/, while
				// numbered slots go to state/ with the slot number in the extension.
				if (sia == 0)
				{
					basicSaveDataPath += "autostate/";
					extension += ".state";
				}
				else
				{
					basicSaveDataPath += "state/";
					extension += ".state" + sia;
					additionalPath += "_*";
				}
				break;

			case KEY_SAVE_DATA:
				basicSaveDataPath = basePath + "save/";
				if (new CoreSettings(context).isSystemType("NDS"))
				{
					extension += ".dsv";
				}
				else
				{
					extension += ".sav";
				}
				break;

			case KEY_MCD_DATA:
				basicSaveDataPath = basePath + "save/";
				extension += ".mcr";
				break;

			case KEY_CHEAT_DATA:
				basicSaveDataPath = basePath + "cheat/";
				extension += ".cheat";
				break;

			case KEY_PLAY_BACK_STATE_SAVE_DATA:
				basicSaveDataPath = basePath + "autostate/playBack/";
				extension += ".state";
				break;

			case KEY_RTC_DATA:
				basicSaveDataPath = basePath + "save/";
				extension += ".rtc";
				break;

			case KEY_WSC_EEPDATA:
				basicSaveDataPath = basePath + "save/";
				extension += ".dat";
				break;

			default:
				return null;
		}

		if (ensureDirectory(basicSaveDataPath) == false)
		{
			return null;
		}

		// Create file name without extension
		String saveDataFileName = EmulatorUtils.removeExtension(romFileName);

		if (sdt == SaveDataType.KEY_PLAY_BACK_STATE_SAVE_DATA)
		{
			// Playback state data path is named after the ROM file (without extension)
			saveDataPath = basicSaveDataPath + saveDataFileName;
		}
		else if (sdt == SaveDataType.KEY_WSC_EEPDATA)
		{
			saveDataPath = basicSaveDataPath + "eeprom" + extension;
		}
		else if (sdt == SaveDataType.KEY_MCD_DATA)
		{
			// "individual" gives each ROM its own card base name. Any other value shares the
			// single base name "mcd" across all ROMs.
			if (PreferenceManager.getDefaultSharedPreferences(context).getString("key_list_memory_card_mode_psx", "share").equals("individual"))
			{
				saveDataPath = basicSaveDataPath + saveDataFileName + "_mcd";
			}
			else
			{
				saveDataPath = basicSaveDataPath + "mcd";
			}
		}
		else
		{
			saveDataPath = basicSaveDataPath + saveDataFileName + additionalPath + extension;
		}

		// Only numbered state slots (sia != 0) reach this branch. An existing file named
		// "<rom>_<date>_<time>.state<sia>" is reused, so each ROM and slot keeps a single file.
		// Otherwise a new name is built from the current timestamp.
		if (additionalPath.equals("_*") == true)
		{
			FileSearcher fileSearcher = new FileSearcher();
			File[]       findFiles;

			// For example, ROM "game.gba" with sia 2 searches for "game_<date>_<time>.state2". The
			// date and time hold no underscore, so "game_x_<date>_<time>.state2" of ROM "game_x"
			// is not taken. The search also descends into subfolders.
			findFiles = fileSearcher.searchFiles(basicSaveDataPath, Pattern.quote(saveDataFileName) + "_[^_]+_[^_]+\\.state" + sia, 2, true, 0);

			if (findFiles == null || findFiles.length == 0)
			{
				String dateString = EmulatorUtils.currentTimestamp();
				// Slashes and colons become dashes and spaces become underscores. This keeps the
				// timestamp inside one path segment and free of characters that are awkward in
				// file names.
				dateString = dateString.replaceAll("/", "-");
				dateString = dateString.replaceAll(":", "-");
				dateString = dateString.replaceAll(" ", "_");
				saveDataPath = basicSaveDataPath + saveDataFileName + "_" + dateString + extension;
			}
			else
			{
				// foundFiles is a TreeSet, so the first element is the smallest path in File
				// ordering, not the newest file.
				saveDataPath = findFiles[0].getAbsolutePath();
			}
		}

		return saveDataPath;
	}

	/**
	 * Get ROM path list from database.
	 * @return ROM path list
	 */
	public List<GameEntry> getAllRoms()
	{
		String             sql = "select * from " + getRomTableName() + " ORDER BY rom_path ASC;";
		List<GameEntry>    romList;

		try
		{
			romList = queryRoms(sql);
		}
		catch (SQLiteException e)
		{
			e.printStackTrace();
			// On a query error the current system's table is dropped and recreated, which empties
			// its ROM list. The caller gets an empty list.
			romList = new ArrayList<GameEntry>();
			resetRomTable();
		}

		return romList;
	}

	public void setAdClickCount(int count)
	{
		if (context == null)
		{
			return;
		}
		SharedPreferences preferences = context.getSharedPreferences(userSettingsPrefsName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt("AD_CLICK_COUNT" , count);
		editor.apply();
	}

	public void setAdClickTime(long time)
	{
		if (context == null)
		{
			return;
		}
		SharedPreferences preferences = context.getSharedPreferences(userSettingsPrefsName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putLong("AD_CLICK_LAST_TIME" , time);
		editor.apply();
	}

	public void setPersonalizedAd(boolean isPersonalized)
	{
		SharedPreferences preferences = context.getSharedPreferences(userSettingsPrefsName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("PERSONALIZED_AD_STATUS" , isPersonalized);
		editor.apply();
	}

	public void setLocationInEea(boolean isInEea)
	{
		SharedPreferences preferences = context.getSharedPreferences(userSettingsPrefsName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("LOCATION_IN_EEA_OR_UNKNOWN" , isInEea);
		editor.apply();
	}

	public void setAdHidden(boolean isHidden)
	{
		if (context == null)
		{
			return;
		}
		SharedPreferences preferences = context.getSharedPreferences(userSettingsPrefsName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("PURCHASED_ITEM_AD_HIDE" , isHidden);
		editor.apply();
	}

	public void setRewardedVideoTime(long time)
	{
		if (context == null)
		{
			return;
		}
		SharedPreferences preferences = context.getSharedPreferences(rewardedPrefsName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putLong("AD_REWARDED_VIDEO_LAST_TIME" , time);
		editor.apply();
	}

	public void setAdWarningLevel(int level)
	{
		if (context == null)
		{
			return;
		}
		SharedPreferences preferences = context.getSharedPreferences(userSettingsPrefsName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt("AD_WARNING_LEVEL" , level);
		editor.apply();
	}

	/**
	 * Set BIOS file path to shared preferences file.
	 * @param system system Type
	 * @param path file path
	 */
	public void setBiosFile(String system, String path)
	{
		String preferenceKey = "BIOS_FILE";
		SharedPreferences preferences;
		SharedPreferences.Editor editor;

		if (context == null)
		{
			return;
		}
		String systemType = new CoreSettings(context).getSystemType();
		// Except for NDS, the key depends on the current system type, not on the system argument.
		// Types not listed here share the key "BIOS_FILE". getBiosFile must pick keys the same
		// way.
		switch (systemType)
		{
			case "NES":
				preferenceKey = "BIOS_FILE_NES";
				break;

			case "PSX":
				preferenceKey = "BIOS_FILE_PSX";
				break;

			case "PCE":
				preferenceKey = "BIOS_FILE_PCE";
				break;

			case "GBA":
				preferenceKey = "BIOS_FILE_GBA";
				break;

			case "NDS":
				// For NDS the argument selects firmware, ARM9, or, for any other value, ARM7.
				if (system.equals("NDS_FW"))
				{
					preferenceKey = "FW_FILE_NDS";
				}
				else if(system.equals("NDS_BIOS_ARM9"))
				{
					preferenceKey = "BIOS_ARM9_FILE_NDS";
				}
				else
				{
					preferenceKey = "BIOS_ARM7_FILE_NDS";
				}
				break;
		}

		preferences = context.getSharedPreferences(userSettingsPrefsName, Context.MODE_PRIVATE);
		editor      = preferences.edit();
		editor.putString(preferenceKey, path);
		editor.apply();
	}

	public boolean resetRomTable()
	{
		SQLiteDatabase db = null;
		DatabaseHelper helper = new DatabaseHelper(context);
		boolean        result = true;

		try
		{
			db = helper.getWritableDatabase();
		}
		catch (SQLiteFullException e)
		{
			// If the disk is full even when opening, the whole database file is deleted. This
			// loses every system's ROM list, yet still reports success.
			context.deleteDatabase(helper.getDatabaseName());
			return true;
		}

		try
		{
			// Drop then create clears all rows for the current system only. The other systems'
			// tables stay untouched.
			db.execSQL("drop table if exists " + getRomTableName() + ";");
			db.execSQL("create table if not exists " + getRomTableName() + "(rom_path TEXT PRIMARY KEY);");
		}
		catch (SQLiteFullException e)
		{
			e.printStackTrace();
			result = false;
		}
		db.close();

		return result;
	}

	public String getMacroFilePath()
	{
		String path;

		path = basePath + "sys/";
		if (ensureDirectory(path) == false)
		{
			return null;
		}
		path += "key_macro.m";

		return path;
	}

	public String getBoxArtPath(String romFileName)
	{
		String folderPath = basePath + "autostate/";
		String fullPath = folderPath + EmulatorUtils.removeExtension(romFileName) + ".jpg" + ".boxart";

		// JPEG box art wins when both variants exist.
		if (new File(fullPath).exists() == false)
		{
			fullPath = folderPath + EmulatorUtils.removeExtension(romFileName) + ".png" + ".boxart";
			if (new File(fullPath).exists() == false)
			{
				fullPath = null;
			}
		}

		return fullPath;
	}

	public void releaseResources()
	{
		// Only cached layouts are cleared. Databases here are opened and closed within each call.
		layoutStore.clearLayouts();
	}

	public String getPlatformSettingValue()
	{
		CoreSettings coreSettings = new CoreSettings(context);
		SharedPreferences preferences = context.getSharedPreferences(userSettingsPrefsName, Context.MODE_PRIVATE);
		// The key comes from CoreSettings, so each system keeps its own value. "default" is
		// returned when none is stored.
		return preferences.getString(coreSettings.getPlatformSettingKey(), "default");
	}

	public boolean isFirstSetupDone()
	{
		SharedPreferences preferences;
		preferences = context.getSharedPreferences(userSettingsPrefsName, Context.MODE_PRIVATE);
		return preferences.getBoolean("APPLICATION_FIRST_SETUP_STATUS", false);
	}

	public void setNdsGbaSlotFile(String romFilePath)
	{
		if (context == null)
		{
			return;
		}
		SharedPreferences preferences = context.getSharedPreferences(userSettingsPrefsName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("NDS_GBA_SLOT_FILE" , romFilePath);
		editor.apply();
	}

	public void setNdsGbaSlotSaveFile(String romFilePath)
	{
		if (context == null)
		{
			return;
		}
		SharedPreferences preferences = context.getSharedPreferences(userSettingsPrefsName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("NDS_GBA_SLOT_SAVE_FILE" , romFilePath);
		editor.apply();
	}

	public void setPlatformSetting(String platformSetting)
	{
		if (context == null)
		{
			return;
		}
		CoreSettings coreSettings = new CoreSettings(context);
		SharedPreferences preferences = context.getSharedPreferences(userSettingsPrefsName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(coreSettings.getPlatformSettingKey() , platformSetting);
		editor.apply();
	}

	public String getBasePath()
	{
		return basePath;
	}

	/**
	 * Helper to open the ROM database.
	 */
	private class DatabaseHelper extends SQLiteOpenHelper
	{
		private static final int DB_VERSION = 4;
		private static final String DB_NAME = "database.db";

		DatabaseHelper(Context c)
		{
			super(c, DB_NAME, null, DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db)
		{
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
			db.execSQL("create table rom_table_psp(rom_path TEXT PRIMARY KEY);");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
			// Versions 1, 2 and 3 get the tables added after them created. Any other older version
			// has all ROM tables dropped and recreated empty.
			if (oldVersion >= newVersion)
			{
				return;
			}

			if (oldVersion == 1)
			{
				db.execSQL("create table rom_table_n64(rom_path TEXT PRIMARY KEY);");
				db.execSQL("create table rom_table_nds(rom_path TEXT PRIMARY KEY);");
				db.execSQL("create table rom_table_psp(rom_path TEXT PRIMARY KEY);");
			}
			else if (oldVersion == 2)
			{
				db.execSQL("create table rom_table_nds(rom_path TEXT PRIMARY KEY);");
				db.execSQL("create table rom_table_psp(rom_path TEXT PRIMARY KEY);");
			}
			else if (oldVersion == 3)
			{
				db.execSQL("create table rom_table_psp(rom_path TEXT PRIMARY KEY);");
			}
			else
			{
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
				db.execSQL("drop table if exists rom_table_psp");
				onCreate(db);
			}
		}
	}

	private class FileSearcher
	{
		/**
		 * Results of search.<br>
		 */
		private TreeSet<File> foundFiles = new TreeSet<File>();

		/**
		 * Collect a file with matching conditions.
		 * @param fileType File type that search target<br>
		 *                 2: Target files<br>
		 *                 3: Target directories
		 * @param filter Filter conditions<br>
		 *               Regular expression; only files with names matching it are targeted<br>
		 *               null: all
		 * @param holder Storage location<br>
		 * @param 	 file File object to check
		 * @param daysAgo Search for files than to date<br>
		 *                &gt; 0 Search for files that are greater than the current date to the designated days<br>
		 *                &lt; 0 Search for files that are below the current date to the designated days<br>
		 *                0: No designation
		 */
		private void collectFile(int fileType, String filter, TreeSet<File> holder, File file, int daysAgo)
		{
			String fileDate;
			String compDateString;
			Date   date;
			Date   compDate;
			long   milliseconds;
			SimpleDateFormat simpleDateFormat;
			SimpleDateFormat simpleDateFormat1;

			// A fileType other than 2 or 3 applies no type check, so both files and directories
			// pass.
			switch (fileType)
			{
				case 2:
					if (file.isFile() == false)
					{
						return;
					}
					break;

				case 3:
					if (file.isDirectory() == false)
					{
						return;
					}
					break;
			}

			if (filter != null)
			{
				try
				{
					// String.matches must match the whole name, not just a part of it.
					if (file.getName().matches(filter) == false)
					{
						return;
					}
				}
				catch (PatternSyntaxException e)
				{
					// A filter that is not a valid regex skips the file silently instead of
					// throwing.
					return;
				}
			}

			if (daysAgo != 0)
			{
				date = new Date(file.lastModified());
				simpleDateFormat = new SimpleDateFormat("yyyyMMdd");
				fileDate = simpleDateFormat.format(date);
				// Multiplying by 1000L makes the arithmetic long, so large day counts cannot
				// overflow int. For example, 3 days gives 3 * 1000 * 60 * 60 * 24 = 259,200,000
				// ms.
				milliseconds = Math.abs(daysAgo) * 1000L;
				milliseconds = milliseconds * 60 * 60 * 24;
				compDate = new Date(System.currentTimeMillis() - milliseconds);
				simpleDateFormat1 = new SimpleDateFormat("yyyyMMdd");
				compDateString = simpleDateFormat1.format(compDate);

				// Both dates are fixed-width "yyyyMMdd" strings, so comparing them as strings
				// orders them by calendar day. The time of day is ignored.
				if (daysAgo > 0)
				{
					if (fileDate.compareTo(compDateString) < 0)
					{
						return;
					}
				}
				else
				{
					if (fileDate.compareTo(compDateString) > 0)
					{
						return;
					}
				}
			}
			holder.add(file);
		}

		/**
		 * 	Clear result of search.
		 */
		public void clearResults()
		{
			foundFiles.clear();
		}

		/**
		 * Search recursively for files matching a wildcard pattern from a folder.<br>
		 * Regular expression characters in the query are escaped and the asterisk * is converted to &quot;.*&quot;.<br>
		 * @param searchFolder Start folder where is starting search
		 * @param query Search conditions<br>
		 *              File name pattern (* matches any characters)
		 * @return File that array of files that match the conditions among the folders sought
		 */
		public File[] findFiles(String searchFolder, String query)
		{
			if (query != null)
			{
				// Backslashes are dropped and the common regex metacharacters are escaped. Then
				// "*" becomes ".*", so callers pass a wildcard pattern, not a regex. For example,
				// "a-*.png" becomes "a-.*\.png".
				query = query.replace("\\", "");
				query = query.replace(".", "\\.");
				query = query.replace("[", "\\[");
				query = query.replace("]", "\\]");
				query = query.replace("(", "\\(");
				query = query.replace(")", "\\)");
				query = query.replace("+", "\\+");
				query = query.replace("{", "\\{");
				query = query.replace("}", "\\}");
				query = query.replace("$", "\\$");
				query = query.replace("*", ".*");
			}

			return searchFiles(searchFolder, query, 2, true, 0);
		}

		/**
		 * Search recursively for a file matching the specified condition from a folder.
		 * @param searchFolder Start folder where is starting search
		 * @param filter Filter conditions<br>
		 *               Regular expression; only files with names matching it are targeted<br>
		 *               null:All
		 * @param fileType File type that search target<br>
		 *                 2: Target files<br>
		 *                 3: Target directories
		 * @param recursion Whether to search recursively
		 * @param daysAgo Search for files than to date<br>
		 *                 &gt; 0 Search for files that are greater than the current date to the designated days<br>
		 *                 &lt; 0 Search for files that are below the current date to the designated days<br>
		 *                 0: No designation
		 * @return File that array of files that match the conditions among the folders sought
		 */
		public File[] searchFiles(String searchFolder, String filter, int fileType, boolean recursion, int daysAgo)
		{
			File       dir = new File(searchFolder);
			File[]     fileAry;

			if (dir.isDirectory() == false)
			{
				return null;
			}

			fileAry = dir.listFiles();
			if (fileAry == null)
			{
				return null;
			}

			for (int count = 0; count < fileAry.length; count++)
			{
				collectFile(fileType, filter, foundFiles, fileAry[count], daysAgo);
				if ((recursion == true) && (fileAry[count].isDirectory() == true))
				{
					searchFiles(fileAry[count].getAbsolutePath(), filter, fileType, recursion, daysAgo);
				}
			}
			// foundFiles is a field and recursive calls add to the same set. The array therefore
			// holds every match from this call and from earlier calls on the same instance, until
			// clearResults is called.
			fileAry = foundFiles.toArray(new File[foundFiles.size()]);

			return fileAry;
		}
	}

	public List<String> listOtherImages(String romFileName)
	{
		String       imagePath;
		File         file;
		FileSearcher fileSearcher;
		File[]       findFiles;
		List<String> imagePathList = new ArrayList<String>();

		imagePath = basePath + "others/";
		if (ensureDirectory(imagePath) == false)
		{
			return imagePathList;
		}

		romFileName = EmulatorUtils.removeExtension(romFileName);
		file        = new File(romFileName);
		fileSearcher   = new FileSearcher();
		// getName drops any folders left in the ROM name after the extension is removed. The
		// results list JPEG matches first, then PNG.
		findFiles  = fileSearcher.findFiles(imagePath, file.getName() + "-*.jpg");

		if (findFiles != null)
		{
			for (int count = 0; count < findFiles.length; count++)
			{
				imagePathList.add(findFiles[count].getAbsolutePath());
			}
		}

		// Without this clear, the PNG search would return the JPEG matches again, because the
		// searcher keeps its earlier results.
		fileSearcher.clearResults();
		findFiles = fileSearcher.findFiles(imagePath, file.getName() + "-*.png");

		if (findFiles != null)
		{
			for (int count = 0; count < findFiles.length; count++)
			{
				imagePathList.add(findFiles[count].getAbsolutePath());
			}
		}

		return imagePathList;
	}

	public String getAssetsPath()
	{
		return basePath + "assets/";
	}

	/**
	 * Delete Save Data file's path.
	 * @param romFilePath ROM file path
	 * @param sdt Save Data type
	 * @param sia state index argument
	 * @return Save Data file's path. null if failed.
	 */
	public String deleteSaveData(String romFilePath, SaveDataType sdt, int sia)
	{
		String deletedData;
		File   saveDataFile;

		deletedData = getSaveDataPath(romFilePath, sdt, sia);
		if (deletedData == null)
		{
			return null;
		}
		saveDataFile = new File(deletedData);

		// Delete the whole playback folder
		if (sdt == SaveDataType.KEY_PLAY_BACK_STATE_SAVE_DATA)
		{
			// saveDataPath for playback is "autostate/playBack/<rom>", so its parent is the
			// playBack folder shared by every ROM.
			String dir = saveDataFile.getParent();
			EmulatorUtils.deleteRecursive(new File(dir));
		}
		else if (sdt == SaveDataType.KEY_MCD_DATA)
		{
			String deletedData0;
			String deletedData1;
			// Memory cards are stored as two files: the base path plus "1.mcr" and "2.mcr". For
			// example, "save/mcd1.mcr" and "save/mcd2.mcr" when shared, or "save/game_mcd1.mcr" in
			// individual mode.
			deletedData0 = deletedData + "1.mcr";
			deletedData1 = deletedData + "2.mcr";
			// Delete both memory card files
			saveDataFile  = new File(deletedData0);
			if (saveDataFile.exists() == true)
			{
				saveDataFile.delete();
			}

			saveDataFile = new File(deletedData1);
			if (saveDataFile.exists() == true)
			{
				saveDataFile.delete();
			}
			// The returned string is a wildcard pattern describing what was removed. No file has
			// this name.
			deletedData += "*.mcr";
		}
		else
		{
			if (saveDataFile.exists() == true)
			{
				saveDataFile.delete();
			}
		}

		// A state slot also has a thumbnail image under the "<rom>.jpg.state<sia>" name, which is
		// removed together with the state.
		if (sdt == SaveDataType.KEY_STATE_SAVE_DATA)
		{
			String statePath = getStatePath(new File(romFilePath).getName(), sia);
			if (statePath != null)
			{
				File stateFile = new File(statePath);
				if (stateFile.exists() == true)
				{
					stateFile.delete();
				}
			}
		}

		return deletedData;
	}

	public void setPlatformOption(String platformOption)
	{
		if (context == null)
		{
			return;
		}
		CoreSettings coreSettings = new CoreSettings(context);
		SharedPreferences preferences = context.getSharedPreferences(userSettingsPrefsName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(coreSettings.getPlatformOptionKey() , platformOption);
		editor.apply();
	}

	public AdState.Status getAdStatus()
	{
		// A purchased ad removal is checked first, then an active reward. The warning level is
		// consulted only when ads would otherwise be shown.
		if (isAdRemoved())
		{
			return AdState.Status.NOT_NEED;
		}
		else if (isRewardedAdActive())
		{
			return AdState.Status.NOT_NEED;
		}
		else
		{
			// Levels 7 and above give WARNING. An unset level reads as 0.
			if (getAdWarningLevel() > 6)
			{
				return AdState.Status.WARNING;
			}
			return AdState.Status.NEED;
		}
	}

	public String getRemoveAdItemId()
	{
		return "app_item_remove_ad";
	}

	/**
	 * Get BIOS file path from shared preferences file.
	 * @param system system Type
	 */
	public String getBiosFile(String system)
	{
		String preferenceKey = "BIOS_FILE";
		SharedPreferences preferences;

		if (context == null)
		{
			return "";
		}
		String systemType = new CoreSettings(context).getSystemType();
		switch (systemType)
		{
			case "NES":
				preferenceKey = "BIOS_FILE_NES";
				break;

			case "PSX":
				preferenceKey = "BIOS_FILE_PSX";
				break;

			case "PCE":
				preferenceKey = "BIOS_FILE_PCE";
				break;

			case "GBA":
				preferenceKey = "BIOS_FILE_GBA";
				break;

			case "NDS":
				if (system.equals("NDS_FW"))
				{
					preferenceKey = "FW_FILE_NDS";
				}
				else if(system.equals("NDS_BIOS_ARM9"))
				{
					preferenceKey = "BIOS_ARM9_FILE_NDS";
				}
				else
				{
					preferenceKey = "BIOS_ARM7_FILE_NDS";
				}
				break;
		}

		preferences = context.getSharedPreferences(userSettingsPrefsName, Context.MODE_PRIVATE);

		// "none" means no file has been set. A null context gives "" instead.
		return preferences.getString(preferenceKey, "none");
	}

	public String getBiosPath(String system)
	{
		return getBiosFile(system);
	}

	public String getNdsGbaSlotFile()
	{
		SharedPreferences preferences;
		if (context == null)
		{
			return "";
		}

		preferences = context.getSharedPreferences(userSettingsPrefsName, Context.MODE_PRIVATE);

		return preferences.getString("NDS_GBA_SLOT_FILE", "none");
	}

	public String getNdsGbaSlotSaveFile()
	{
		SharedPreferences preferences;
		if (context == null)
		{
			return "";
		}

		preferences = context.getSharedPreferences(userSettingsPrefsName, Context.MODE_PRIVATE);

		return preferences.getString("NDS_GBA_SLOT_SAVE_FILE", "none");
	}

	public String getPlatformOption()
	{
		if (context == null)
		{
			return "AUTO";
		}
		CoreSettings coreSettings = new CoreSettings(context);
		SharedPreferences preferences = context.getSharedPreferences(userSettingsPrefsName, Context.MODE_PRIVATE);

		// "AUTO" is returned both when nothing is stored and when there is no context.
		return preferences.getString(coreSettings.getPlatformOptionKey(), "AUTO");
	}

	public int getAdClickCount()
	{
		SharedPreferences preferences;
		preferences = context.getSharedPreferences(userSettingsPrefsName, Context.MODE_PRIVATE);

		return preferences.getInt("AD_CLICK_COUNT", 0);
	}

	public long getAdClickTime()
	{
		SharedPreferences preferences;
		preferences = context.getSharedPreferences(userSettingsPrefsName, Context.MODE_PRIVATE);

		return preferences.getLong("AD_CLICK_LAST_TIME", 0);
	}

	public boolean isPersonalizedAd()
	{
		SharedPreferences preferences;
		preferences = context.getSharedPreferences(userSettingsPrefsName, Context.MODE_PRIVATE);

		// Personalized ads count as allowed until a value is stored.
		return preferences.getBoolean("PERSONALIZED_AD_STATUS", true);
	}

	public boolean isLocationInEea()
	{
		SharedPreferences preferences;
		preferences = context.getSharedPreferences(userSettingsPrefsName, Context.MODE_PRIVATE);

		return preferences.getBoolean("LOCATION_IN_EEA_OR_UNKNOWN", false);
	}

	public int getAdWarningLevel()
	{
		SharedPreferences preferences = context.getSharedPreferences(userSettingsPrefsName, Context.MODE_PRIVATE);
		return preferences.getInt("AD_WARNING_LEVEL", 0);
	}
}
