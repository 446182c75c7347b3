/*
 * Stores and restores the on-screen layout of each control (size, position, right and bottom
 * edges, scale, enabled flag) in a SharedPreferences file whose name comes from ConsoleSettings.
 * Keys are built by joining the InputKey name, the Orientation name and a field suffix, so each
 * control keeps separate portrait and landscape entries. loadConfig and saveConfig use the same
 * seven suffixes and must be changed together, or saved values will no longer be found. clear
 * wipes the whole file at once.
 */
package com.cyderel.retrobox.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

public class InputSettings
{
	public enum Orientation
	{
		PORTRAIT, LANDSCAPE
	};

	public enum InputKey 
	{
		INPUT_A, INPUT_B, INPUT_C, INPUT_START, INPUT_SELECT, INPUT_OPTION_QUICK_SAVE_STORE, INPUT_OPTION_QUICK_SAVE_LOAD, INPUT_OPTION_SNAP_SHOT,
		INPUT_OPTION_PLAY_BACK, INPUT_OPTION_SPEEDY_PLAY, INPUT_OPTION_MENU, INPUT_ARROW_KEY, INPUT_ARROW_KEY_Y,
		INPUT_X, INPUT_Y, INPUT_Z, INPUT_L, INPUT_R, INPUT_L2, INPUT_R2, INPUT_AB, INPUT_L3, INPUT_R3, INPUT_MIC,
		INPUT_ANALOG_STICK_L, INPUT_ANALOG_STICK_R, MAIN_SCREEN, SUB_SCREEN, SOC, TIME, INPUT_C1, INPUT_C2, INPUT_C3, INPUT_C4,
		INPUT_Z_TRIGGER, INPUT_MACRO
	}
	
	private Context context;
	private String prefsName;

	/**
	 * The -1 defaults survive only when there is no context; loadConfig otherwise replaces every
	 * field, using true for enable and 1.0 for scale when nothing is stored.
	 */
	public class ViewConfig 
	{
		public int viewSize = -1;
		public int x = -1;
		public int y = -1;
		public int right = -1;
		public int bottom = -1;
		public float scale = -1;
		public boolean enable = false;
	}

	public InputSettings(Context context)
	{	
		this.context = context;
		// The file name is resolved once here and kept for the life of this object.
		this.prefsName = new ConsoleSettings(context).getInputPrefsName();
	}
	
	public ViewConfig loadConfig(InputKey key, Orientation orientation) 
	{
		ViewConfig config = new ViewConfig();
		// With a null context the defaults of ViewConfig are returned unchanged, so enable stays
		// false.
		if(context != null)
		{
			SharedPreferences sharedPreferences = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
	
			// Example key: INPUT_A in LANDSCAPE reads "INPUT_ALANDSCAPE_VIEW_SIZE".
			config.viewSize = sharedPreferences.getInt(key.toString() + orientation.toString() + "_VIEW_SIZE", -1);
			config.enable = sharedPreferences.getBoolean(key.toString() + orientation.toString() + "_ENABLE", true);
			config.x = sharedPreferences.getInt(key.toString() + orientation.toString() + "_X", -1);
			config.y = sharedPreferences.getInt(key.toString() + orientation.toString() + "_Y", -1);
			config.right = sharedPreferences.getInt(key.toString() + orientation.toString() + "_R", -1);
			config.bottom = sharedPreferences.getInt(key.toString() + orientation.toString() + "_B", -1);
			config.scale = sharedPreferences.getFloat(key.toString() + orientation.toString() + "_SCALE", 1.0f);
		}
		return config;
	}

	public void clear()
	{
		SharedPreferences sharedPreferences = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		Editor editor = sharedPreferences.edit();
		// Removes every stored control in both orientations, not just one key.
		editor.clear();
		editor.apply();
	}

	public void saveConfig(InputKey key, Orientation orientation, boolean enable, int viewSize, int x, int y,
			int right, int bottom, float scale)
	{
		if(context != null)
		{
			SharedPreferences sharedPreferences = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
			Editor editor = sharedPreferences.edit();
			editor.putInt(key.toString() + orientation.toString() + "_VIEW_SIZE", viewSize);
			editor.putBoolean(key.toString() + orientation.toString() + "_ENABLE", enable);
			editor.putInt(key.toString() + orientation.toString() + "_X", x);
			editor.putInt(key.toString() + orientation.toString() + "_Y", y);			
			editor.putInt(key.toString() + orientation.toString() + "_R", right);
			editor.putInt(key.toString() + orientation.toString() + "_B", bottom);
			editor.putFloat(key.toString() + orientation.toString() + "_SCALE", scale);
			// apply updates the in-memory preferences at once and writes to disk in the
			// background.
			editor.apply();
		}
	}
}
