/*
 * Keeps one game's cheats as three parallel lists of name, code and enabled flag, matched index by
 * index, and mirrors them to a text file whose path the storage path manager gives for the game
 * id. Adds, updates, removals and enable changes rewrite the whole file, while entries added
 * during load do not. Load reads the file back through the same addCheat check that user input
 * goes through. Each line of the file holds name, code and flag joined by the separator string,
 * with line breaks in the code turned into double slashes so one cheat stays on one line.
 */
package com.multi.emulator.cheat;

import android.content.Context;

import com.multi.emulator.EmulatorCore;
import com.multi.emulator.StoragePathManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;

public class CheatManager {

	private final String tag = "CheatManager";
	/**
	 * Field separator inside a saved line; a name or code that contains it splits into more than
	 * three fields, and load skips that line.
	 */
	private final String separator = "@@::@@";
	private String gameId;
	private String filePath;

	private StoragePathManager pathResolver;

	public static enum ChangeType {
		USER_ADD,
		USER_UPDATE,
		USER_DELETE,
		GAME_LOAD
	}

	public ArrayList<String> names;
	public ArrayList<String> codes;
	public ArrayList<Boolean> enabled;

	/**
	 * EmulatorCore is initialized before any addCheat call can reach its sanitizeLine.
	 */
	public CheatManager(Context context, String gameId) {
		EmulatorCore.initialize(context);
		pathResolver = new StoragePathManager(context);

		this.gameId = gameId;
		this.names = new ArrayList<String>();
		this.codes = new ArrayList<String>();
		this.enabled = new ArrayList<Boolean>();
	}

	/**
	 * Only USER_ADD, USER_UPDATE and GAME_LOAD change the lists; any other type leaves the lists
	 * and the file as they were. USER_UPDATE needs position to be an existing index, and GAME_LOAD
	 * skips saving so reading the file does not rewrite it once per line.
	 */
	private void applyChange(String name, String code, Boolean enable, int position, ChangeType type) {
		if (type == ChangeType.USER_ADD) {
			names.add(name);
			codes.add(code);
			enabled.add(enable);
			save();
		}
		else if (type == ChangeType.GAME_LOAD) {
			names.add(name);
			codes.add(code);
			enabled.add(enable);
		}
		else if (type == ChangeType.USER_UPDATE) {
			names.set(position, name);
			codes.set(position, code);
			enabled.set(position, enable);
			save();
		}
	}

	public void save() {
		// The path is looked up again on each save, and a null path means nothing is written.
		filePath = pathResolver.getSaveDataPath(this.gameId, StoragePathManager.SaveDataType.KEY_CHEAT_DATA, 0);
		if (filePath == null) {
			return;
		}
		try {
			File file = new File(filePath);
			// FileWriter truncates the file, so each save replaces the previous contents with the
			// current lists.
			BufferedWriter writer = new BufferedWriter(new FileWriter(file));
			for (int i = 0; i < names.size(); i++) {
				String separator = System.getProperty("line.separator");
				// Line breaks in the code become "//" so the entry fits on one line; load turns
				// "//" back into line breaks.
				String code = codes.get(i).replaceAll(separator, "//");
				writer.write(names.get(i) + this.separator + code + this.separator + enabled.get(i));
				writer.newLine();
			}
			writer.flush();
			writer.close();
		}
		catch (Exception e) {
		}
	}

	/**
	 * pos must be a valid index; all three lists drop the same entry so they stay aligned.
	 */
	public void removeCheat(int pos) {
		names.remove(pos);
		codes.remove(pos);
		enabled.remove(pos);
		save();
	}

	public void setCheatEnabled(int index, Boolean val) {
		this.enabled.set(index, val);
		save();
	}

	/**
	 * Lines that do not split into exactly three fields are skipped, and so are codes rejected by
	 * addCheat. With userSavedFile true, the file is rewritten with the accepted entries once it
	 * has been read.
	 */
	public void load(boolean userSavedFile) {
		filePath = pathResolver.getSaveDataPath(this.gameId, StoragePathManager.SaveDataType.KEY_CHEAT_DATA, 0);
		if (filePath == null) {
			return;
		}
		try {
			File file = new File(filePath);
			if (file.exists()) {
				BufferedReader reader = new BufferedReader(new FileReader(file));
				String buffer = null;
				while (true) {
					buffer = reader.readLine();
					if (buffer == null) {
						break;
					}
					String[] fields = buffer.split(this.separator);
					if (fields.length == 3) {
						String separator = System.getProperty("line.separator");
						String code = fields[1].replaceAll("//", separator);
						// Any flag text other than exactly "true" loads as disabled.
						Boolean enable = fields[2].equals("true");
						// Going through addCheat applies the same sanitizeLine check as user
						// input; position is not used for GAME_LOAD.
						addCheat(fields[0], code, enable, 0, ChangeType.GAME_LOAD);
					}
				}
				reader.close();
				if (userSavedFile) {
					save();
				}
			}
		}
		catch (Exception e) {
		}
	}

	/**
	 * Splits the code on the platform line separator, and each line must give a non-empty result
	 * from sanitizeLine. The first line that gives "" rejects the whole cheat with false and
	 * changes nothing. For example, a two-line code whose second line sanitizes to "" returns
	 * false before applyChange runs.
	 */
	public boolean addCheat(String name, String code, Boolean enable, int position, ChangeType type) {
		String[] codeByLine = code.split(System.getProperty("line.separator"));
		for (int i = 0; i < codeByLine.length; i++) {
			String checkedCode = EmulatorCore.sanitizeLine(codeByLine[i]);
			if (checkedCode.equals("")) {
				return false;
			}
		}
		applyChange(name, code, enable, position, type);
		return true;
	}
}
