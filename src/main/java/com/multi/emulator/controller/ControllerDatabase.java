/*
 * Stores external controller button mappings in a SQLite table, one row per profile, in a database
 * file whose name carries a suffix from the core settings. Each call opens its own helper and
 * database and closes the database before returning. saveController writes a profile, putting -1
 * in every button column the current system's settings leave out, and chooses insert or update by
 * checking whether the id is already stored. queryControllers reads rows back into profiles by
 * column position, and passing each value through setButton recomputes the analog flags.
 */
package com.multi.emulator.controller;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.multi.emulator.checks.CoreSettings;

import java.util.ArrayList;
import java.util.List;

public class ControllerDatabase {

	private class DbHelper extends SQLiteOpenHelper {

		/**
		 * Raising this number makes onUpgrade drop and recreate the table, which discards every
		 * stored profile.
		 */
		private static final int INT_DB_VERSION = 16;

		DbHelper(Context context, String dbSuffix) {
			super(context, "ext_controller" + dbSuffix + ".db", null, INT_DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Columns are read back by position in queryControllers, so this order is part of the
			// format: a column inserted anywhere but the end shifts every later index there.
			String table_detail = "create table ext_controller_list" + "(database_id INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ "controller_id TEXT," + "controller_name TEXT,"
					+ "controller_enable INTEGER," + "button_a INTEGER," + "button_b INTEGER,"
					+ "button_select INTEGER," + "button_start INTEGER," + "button_up INTEGER,"
					+ "button_down INTEGER," + "button_left INTEGER,"
					+ "button_right INTEGER," + "button_menu INTEGER,"
					+ "button_screen_shot INTEGER," + "button_save INTEGER,"
					+ "button_load INTEGER," + "button_play_speedy INTEGER,"
					+ "button_play_back INTEGER," + "button_y1 INTEGER,"
					+ "button_y2 INTEGER," + "button_y3 INTEGER,"
					+ "button_y4 INTEGER," + "button_x INTEGER," + "button_y INTEGER,"
					+ "button_l INTEGER," + "button_r INTEGER," + "button_c INTEGER,"
					+ "button_z INTEGER," + "button_l2 INTEGER," + "button_r2 INTEGER,"
					+ "player INTEGER," + "button_l3 INTEGER," + "button_r3 INTEGER,"
					+ "button_mic INTEGER," + "button_analog_l INTEGER,"
					+ "button_analog_r INTEGER," + "button_c1 INTEGER,"
					+ "button_c2 INTEGER," + "button_c3 INTEGER,"
					+ "button_c4 INTEGER," + "button_z_trigger INTEGER,"
					+ "button_macro INTEGER" + ");";
			db.execSQL(table_detail);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVer, int newVer) {
			db.execSQL("drop table if exists ext_controller_list");
			onCreate(db);
		}
	}

	private Context context;
	private CoreSettings dbConfig;

	public ControllerDatabase(Context context) {
		this.context = context;
		this.dbConfig = new CoreSettings(this.context);
	}

	/**
	 * Maps each row by column index, so the query must return every column in table order, as
	 * select * does. Returns an empty list when no database is opened.
	 */
	private List<ControllerProfile> queryControllers(String query) {
		List<ControllerProfile> result = new ArrayList<ControllerProfile>();
		DbHelper dbHelper = new DbHelper(context, dbConfig.getDbSuffix());
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		if (db == null) {
			return result;
		}

		// Table columns are mapped to button slots of the profile
		Cursor cur = db.rawQuery(query, null);
		while (cur.moveToNext()) {
			ControllerProfile pad = new ControllerProfile();
			pad.setDatabaseId(cur.getInt(0));
			// Column 1 is controller_id and goes into the name, while column 2 goes into the id;
			// saveController writes them crosswise the same way, so each value comes back where it
			// was saved.
			pad.setControllerName(cur.getString(1));
			pad.setControllerId(cur.getString(2));
			pad.setEnabled(cur.getInt(3) > 0);
			pad.setButton(0, cur.getInt(4));
			pad.setButton(1, cur.getInt(5));
			// Select (column 6) goes to slot 3 and start (column 7) to slot 2, the reverse of
			// their column order, matching saveController.
			pad.setButton(3, cur.getInt(6));
			pad.setButton(2, cur.getInt(7));
			pad.setButton(4, cur.getInt(8));
			pad.setButton(5, cur.getInt(9));
			pad.setButton(6, cur.getInt(10));
			pad.setButton(7, cur.getInt(11));
			// Columns 12 to 17 hold menu, screen shot, save, load, fast play and playback, stored
			// in slots 23, 22, 18, 19, 21 and 20.
			pad.setButton(23, cur.getInt(12));
			pad.setButton(22, cur.getInt(13));
			pad.setButton(18, cur.getInt(14));
			pad.setButton(19, cur.getInt(15));
			pad.setButton(21, cur.getInt(16));
			pad.setButton(20, cur.getInt(17));

			// Columns 18 to 21 are the four y buttons, in slots 8 to 11.
			pad.setButton(8, cur.getInt(18));
			pad.setButton(9, cur.getInt(19));
			pad.setButton(10, cur.getInt(20));
			pad.setButton(11, cur.getInt(21));

			pad.setButton(12, cur.getInt(22));
			pad.setButton(13, cur.getInt(23));
			pad.setButton(14, cur.getInt(24));
			pad.setButton(15, cur.getInt(25));
			pad.setButton(24, cur.getInt(26));
			pad.setButton(25, cur.getInt(27));
			pad.setButton(26, cur.getInt(28));
			pad.setButton(27, cur.getInt(29));
			// Column 30 is player, placed between r2 and l3 in the table, so slot 28 gets no
			// column.
			pad.setPlayer(cur.getInt(30));
			pad.setButton(29, cur.getInt(31));
			pad.setButton(30, cur.getInt(32));
			pad.setButton(31, cur.getInt(33));
			pad.setButton(32, cur.getInt(34));
			pad.setButton(33, cur.getInt(35));
			pad.setButton(34, cur.getInt(36));
			pad.setButton(35, cur.getInt(37));
			pad.setButton(36, cur.getInt(38));
			pad.setButton(37, cur.getInt(39));
			pad.setButton(38, cur.getInt(40));
			// Column 41, the last one, is the macro button in slot 39.
			pad.setButton(39, cur.getInt(41));
			result.add(pad);
		}
		db.close();
		cur.close();
		return result;
	}

	/**
	 * Opens its own readable handle to check whether a row with this database_id exists; with no
	 * database it reports false.
	 */
	private boolean hasController(int id) {
		boolean hasEntry = false;
		DbHelper dbhelper = new DbHelper(context, dbConfig.getDbSuffix());
		SQLiteDatabase db = dbhelper.getReadableDatabase();
		String sql = "select * from ext_controller_list where database_id=\"" + id + "\";";
		if (db != null) {
			Cursor cur = db.rawQuery(sql, null);
			hasEntry = cur.moveToFirst();
			cur.close();
			db.close();
		}
		return hasEntry;
	}

	/**
	 * One more than the highest id, found by loading every profile. Any failure gives 0.
	 */
	private int nextControllerId() {
		int size = 0;
		try {
			String query = "select * from ext_controller_list;";
			List<ControllerProfile> profiles = queryControllers(query);
			for (ControllerProfile profile : profiles) {
				// Example: with ids 0 and 4 stored, size goes to 1 and then to 5; an empty table
				// gives 0.
				size = Math.max(size, profile.getDatabaseId() + 1);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return size;
	}

	/**
	 * Returns the new row id from an insert or the count of changed rows from an update, and -1
	 * when no database is opened or the insert fails.
	 */
	public long saveController(ControllerProfile newPad) {
		DbHelper dbhelper = new DbHelper(context, dbConfig.getDbSuffix());
		SQLiteDatabase db = dbhelper.getWritableDatabase();
		ContentValues args = new ContentValues();
		long result = -1;

		int id = newPad.getDatabaseId();
		// A negative id marks a new profile, which takes one more than the highest stored id. With
		// ids 1 and 2 stored, the new id is 3.
		if (id < 0) {
			id = nextControllerId();
		}
		args.put("database_id", id);
		// Name and id go into each other's columns; queryControllers reads them back crossed the
		// same way.
		args.put("controller_id", newPad.getControllerName());
		args.put("controller_name", newPad.getControllerId());
		args.put("controller_enable", newPad.isEnabled() ? 1 : 0);
		// These buttons are written for every system; the ones below depend on what the settings
		// say the current system has.
		args.put("button_a", newPad.getButton(0));
		args.put("button_b", newPad.getButton(1));
		args.put("button_start", newPad.getButton(2));
		args.put("button_up", newPad.getButton(4));
		args.put("button_down", newPad.getButton(5));
		args.put("button_left", newPad.getButton(6));
		args.put("button_right", newPad.getButton(7));
		args.put("button_menu", newPad.getButton(23));
		args.put("button_screen_shot", newPad.getButton(22));
		args.put("button_save", newPad.getButton(18));
		args.put("button_load", newPad.getButton(19));
		args.put("button_play_speedy", newPad.getButton(21));
		args.put("button_play_back", newPad.getButton(20));

		// Unsupported buttons are stored as -1, which setButton keeps with the analog flag off
		// when the row is read back.
		if (dbConfig.hasSelectButton()) {
			args.put("button_select", newPad.getButton(3));
		} else {
			args.put("button_select", -1);
		}
		if (dbConfig.hasXyButtons()) {
			args.put("button_x", newPad.getButton(12));
			args.put("button_y", newPad.getButton(13));
		} else {
			args.put("button_x", -1);
			args.put("button_y", -1);
		}
		if (dbConfig.hasLrButtons()) {
			args.put("button_l", newPad.getButton(14));
			args.put("button_r", newPad.getButton(15));
		} else {
			args.put("button_l", -1);
			args.put("button_r", -1);
		}
		// Without a player setting the row stores player 0.
		if (dbConfig.hasPlayerSetting()) {
			args.put("player", newPad.getPlayer());
		} else {
			args.put("player", 0);
		}
		if (dbConfig.hasCzButtons()) {
			args.put("button_c", newPad.getButton(24));
			args.put("button_z", newPad.getButton(25));
		} else {
			args.put("button_c", -1);
			args.put("button_z", -1);
		}
		if (dbConfig.hasAnalogLeft()) {
			args.put("button_analog_l", newPad.getButton(32));
		} else {
			args.put("button_analog_l", -1);
		}
		if (dbConfig.hasAnalogRight()) {
			args.put("button_analog_r", newPad.getButton(33));
		} else {
			args.put("button_analog_r", -1);
		}
		// Groups tied to a named system rather than to a settings flag are kept only when
		// supportsSystem accepts that name.
		if (dbConfig.supportsSystem("PSX")) {
			args.put("button_l2", newPad.getButton(26));
			args.put("button_r2", newPad.getButton(27));
			args.put("button_l3", newPad.getButton(29));
			args.put("button_r3", newPad.getButton(30));
		} else {
			args.put("button_l2", -1);
			args.put("button_r2", -1);
			args.put("button_l3", -1);
			args.put("button_r3", -1);
		}
		if (dbConfig.supportsSystem("N64")) {
			args.put("button_c1", newPad.getButton(34));
			args.put("button_c2", newPad.getButton(35));
			args.put("button_c3", newPad.getButton(36));
			args.put("button_c4", newPad.getButton(37));
			args.put("button_z_trigger", newPad.getButton(38));
		} else {
			args.put("button_c1", -1);
			args.put("button_c2", -1);
			args.put("button_c3", -1);
			args.put("button_c4", -1);
			args.put("button_z_trigger", -1);
		}
		if (dbConfig.supportsSystem("WSC")) {
			args.put("button_y1", newPad.getButton(8));
			args.put("button_y2", newPad.getButton(9));
			args.put("button_y3", newPad.getButton(10));
			args.put("button_y4", newPad.getButton(11));
		} else {
			args.put("button_y1", -1);
			args.put("button_y2", -1);
			args.put("button_y3", -1);
			args.put("button_y4", -1);
		}
		if (dbConfig.supportsSystem("NES")) {
			args.put("button_mic", newPad.getButton(31));
		} else {
			args.put("button_mic", -1);
		}
		// The macro slot is written for every system.
		args.put("button_macro", newPad.getButton(39));

		if (db != null) {
			// An existing id is overwritten in place; a new one, including an id from
			// nextControllerId, is inserted with that explicit database_id.
			if (!hasController(id)) {
				result = db.insert("ext_controller_list", null, args);
			} else {
				result = db.update("ext_controller_list", args, "database_id=\"" + id + "\"", null);
			}
			db.close();
		}
		return result;
	}

	/**
	 * A failed query is printed and yields an empty list, so this method does not return null.
	 */
	public List<ControllerProfile> getAllControllers() {
		List<ControllerProfile> profiles;
		try {
			String query = "select * from ext_controller_list;";
			profiles = queryControllers(query);
		} catch (Exception e) {
			e.printStackTrace();
			profiles = new ArrayList<ControllerProfile>();
		}
		return profiles;
	}

	/**
	 * Deletes by database_id only and returns the number of rows removed, which is 0 for an id
	 * that is not stored, or -1 when no database is opened.
	 */
	public long deleteController(ControllerProfile target) {
		DbHelper dbhelper = new DbHelper(context, dbConfig.getDbSuffix());
		SQLiteDatabase db = dbhelper.getWritableDatabase();
		int database_id = target.getDatabaseId();
		long ret = -1;
		if (db != null) {
			ret = db.delete("ext_controller_list", "database_id=\"" + database_id + "\"", null);
			db.close();
		}
		return ret;
	}
}
