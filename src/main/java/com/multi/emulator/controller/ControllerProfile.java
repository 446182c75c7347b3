/*
 * Holds one controller's mapping: name and id strings, a database id, an enabled flag, a player
 * number and 40 button slots, each with an analog flag derived from its value. Instances pass
 * between components as a Parcelable, written and read field by field in a fixed order.
 */
package com.multi.emulator.controller;

import android.os.Parcel;
import android.os.Parcelable;

public class ControllerProfile implements Parcelable {
	
	private int databaseId;
	private String controllerName;
	private String controllerId;
	private boolean enabled;
	private int player;
	/**
	 * Indexed by slot number 0 to 39; an index outside that range throws.
	 */
	private int[] buttons;
	private boolean[] analogFlags;

	public boolean active;

	public ControllerProfile() {
		this.buttons = new int[40];
		this.analogFlags = new boolean[40];
	}

	public int getDatabaseId() {
		return databaseId;
	}

	public void setDatabaseId(int databaseId) {
		this.databaseId = databaseId;
	}

	public void setControllerName(String controllerName) {
		this.controllerName = controllerName;
	}

	public void setControllerId(String controllerId) {
		this.controllerId = controllerId;
	}

	public void setPlayer(int number) {
		this.player = number;
	}

	public void setEnabled(boolean enable) {
		this.enabled = enable;
	}

	/**
	 * The analog flag is set when the value has its top bit set, unless it is -1. Example: -1 and
	 * 5 give false, while 0x80000005 gives true.
	 */
	public void setButton(int keycode, int value) {
		this.buttons[keycode] = value;
		if (value == -1 || (value & 0x80000000) == 0) {
			analogFlags[keycode] = false;
		} else {
			analogFlags[keycode] = true;
		}
	}

	public String getControllerName() {
		return controllerName;
	}

	public String getControllerId() {
		return controllerId;
	}

	public int getPlayer() {
		return player;
	}

	public Boolean isEnabled() {
		return enabled;
	}

	public int getButton(int key) {
		return buttons[key];
	}

	public boolean isAnalog(int key) {
		return analogFlags[key];
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(databaseId);

		dest.writeString(controllerName);
		dest.writeString(controllerId);
		if (enabled) {
			dest.writeInt(1);
		} else {
			dest.writeInt(0);
		}
		dest.writeInt(player);
		// readIntArray and readBooleanArray need the written lengths to match the 40-slot arrays
		// made in the reading constructor.
		dest.writeIntArray(buttons);
		dest.writeBooleanArray(analogFlags);
	}

	/**
	 * Reached only through CREATOR when a profile is read from a parcel.
	 */
	private ControllerProfile(Parcel in) {
		this.buttons = new int[40];
		this.analogFlags = new boolean[40];
		this.databaseId = in.readInt();

		this.controllerName = in.readString();
		this.controllerId = in.readString();
		if (in.readInt() == 1) {
			this.enabled = true;
		} else {
			this.enabled = false;
		}
		this.player = in.readInt();
		in.readIntArray(this.buttons);
		in.readBooleanArray(this.analogFlags);
	}

	public static final Parcelable.Creator<ControllerProfile> CREATOR = new Parcelable.Creator<ControllerProfile>() {
		public ControllerProfile createFromParcel(Parcel in) {
			return new ControllerProfile(in);
		}

		public ControllerProfile[] newArray(int size) {
			return new ControllerProfile[size];
		}
	};

}
