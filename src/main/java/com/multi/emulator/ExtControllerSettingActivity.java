/*
 * Keeps a list view in step with the profiles stored in ControllerDatabase and trades one profile
 * at a time with the edit screen through intent extras. onCreate builds the list and its
 * listeners, editProfile packs a profile into extras, and onActivityResult unpacks the reply into
 * a fresh profile before saving it. Two fields tie the steps together: profiles, which row
 * positions index into, and editingId, which carries the row being edited across the round trip
 * and across recreation.
 */
package com.multi.emulator;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.multi.emulator.checks.CoreSettings;
import com.multi.emulator.controller.ControllerDatabase;
import com.multi.emulator.controller.ControllerProfile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Lists the external-controller profiles. The add button and a tap on a row open
 * ExtControllerSettingEditActivity, and whatever it returns is saved as an enabled profile. A long
 * press deletes a profile after a confirmation.
 */
public class ExtControllerSettingActivity extends AppCompatActivity {
	/**
	 * onActivityResult ignores any reply that does not carry this code, so the edit screen is the
	 * only source of saved profiles.
	 */
	private final int editRequestCode = 0;
	/**
	 * Bundle key under which onSaveInstanceState stores editingId and onCreate reads it back.
	 */
	private final String editingIdKey = "EDITING_ID";

	private ControllerDatabase database;
	/**
	 * Button codes of the console selected in CoreSettings. Position i of the DEVICE_BUTTONS list,
	 * in both directions, belongs to buttonCodes[i], so the edit screen must return the list in
	 * the order it was sent.
	 */
	private int[] buttonCodes;
	/**
	 * Replaced by each showProfiles call and kept in the adapter's order, so a row position from a
	 * click is also an index into this list.
	 */
	private List<ControllerProfile> profiles;
	// Database id of the profile sent to the edit screen; -1 makes saveController insert a new row.
	private int editingId = -1;

	/**
	 * Kept so onDestroy can dismiss a confirmation that is still showing when the activity goes
	 * away.
	 */
	private AlertDialog dialog;

	private void setupToolbar() {
		Toolbar tb = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(tb);
		ActionBar ab = getSupportActionBar();
		if (ab != null) {
			ab.setTitle(R.string.settings_ext_controller_title);
			ab.setDisplayHomeAsUpEnabled(true);
		}
	}

	/**
	 * Two lines per profile: the name (controller id) and the device descriptor.
	 */
	private void showProfiles() {
		// The database is read again on every call, so the list reflects the latest save or delete
		// rather than a cached copy.
		profiles = database.getAllControllers();
		List<Map<String, String>> dataList = new ArrayList<>();
		for (ControllerProfile profile : profiles) {
			Map<String, String> item = new HashMap<String, String>();
			item.put("main", profile.getControllerId());
			item.put("sub", profile.getControllerName());
			dataList.add(item);
		}
		// The keys "main" and "sub" route the id to text1 and the descriptor to text2 of the
		// two-line row layout.
		SimpleAdapter adapter = new SimpleAdapter(this, dataList, android.R.layout.simple_list_item_2,
				new String[]{"main", "sub"}, new int[]{android.R.id.text1, android.R.id.text2});
		ListView list = (ListView) findViewById(R.id.lv_list);
		list.setAdapter(adapter);
	}

	/**
	 * A null profile adds a new one.
	 */
	private void editProfile(ControllerProfile profile) {
		Intent intent = new Intent(this, ExtControllerSettingEditActivity.class);
		if (profile == null) {
			editingId = -1;
			intent.putExtra("OPERATION_TYPE", "new");
		} else {
			editingId = profile.getDatabaseId();
			intent.putExtra("OPERATION_TYPE", "update");
			intent.putExtra("DEVICE_NAME", profile.getControllerId());
			intent.putExtra("DEVICE_DESCRIPTOR", profile.getControllerName());
			intent.putExtra("PLAYER", profile.getPlayer());
			// Buttons are sent as values only, in buttonCodes order; a profile with no value for a
			// code still gets whatever getButton returns for it.
			ArrayList<Integer> buttons = new ArrayList<Integer>(buttonCodes.length);
			for (int i = 0; i < buttonCodes.length; i++) {
				buttons.add(profile.getButton(buttonCodes[i]));
			}
			intent.putIntegerArrayListExtra("DEVICE_BUTTONS", buttons);
		}
		// The id is remembered in the field rather than sent, because the reply's extras are read
		// without it.
		startActivityForResult(intent, editRequestCode);
	}

	private void confirmDelete(final ControllerProfile profile) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(profile.getControllerId());
		builder.setMessage(R.string.string_delete_confirmation);
		builder.setPositiveButton(R.string.string_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Deletes by the profile object captured when the dialog was built, then rereads
				// the list so positions match again.
				database.deleteController(profile);
				showProfiles();
			}
		});
		builder.setNegativeButton(R.string.string_cancel, null);
		dialog = builder.create();
		dialog.show();
	}

	/**
	 * The edit screen always answers RESULT_OK, so leaving it also saves, as a new profile when a
	 * new one was opened.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A reply to another request, or a result other than RESULT_OK, leaves the database
		// untouched.
		if (requestCode != editRequestCode || resultCode != RESULT_OK) {
			return;
		}

		ControllerProfile profile = new ControllerProfile();
		// With editingId -1 the save inserts; otherwise it overwrites the row that was opened,
		// even after recreation, because the id came back from the saved state.
		profile.setDatabaseId(editingId);
		profile.setControllerId(data.getStringExtra("DEVICE_NAME"));
		profile.setControllerName(data.getStringExtra("DEVICE_DESCRIPTOR"));
		profile.setPlayer(data.getIntExtra("PLAYER", 0));
		ArrayList<Integer> buttons = data.getIntegerArrayListExtra("DEVICE_BUTTONS");
		for (int i = 0; i < buttonCodes.length; i++) {
			// buttons must hold at least buttonCodes.length entries; a shorter list throws
			// IndexOutOfBoundsException before anything is saved.
			profile.setButton(buttonCodes[i], buttons.get(i));
		}
		// SecondActivity skips disabled profiles.
		profile.setEnabled(true);
		database.saveController(profile);
		showProfiles();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ext_controller);
		setupToolbar();

		database = new ControllerDatabase(this);
		// Read once here, so the codes used to send and to rebuild a profile come from the same
		// console.
		buttonCodes = new CoreSettings(this).getButtonCodes();
		if (savedInstanceState != null) {
			// Restores the id only after recreation; a first start keeps the field's -1.
			editingId = savedInstanceState.getInt(editingIdKey, -1);
		}

		ListView list = (ListView) findViewById(R.id.lv_list);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Relies on profiles still matching the rows, which holds because showProfiles
				// sets both together.
				editProfile(profiles.get(position));
			}
		});
		list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				confirmDelete(profiles.get(position));
				// Returning true consumes the long press so the ordinary click does not also open
				// the edit screen.
				return true;
			}
		});

		FloatingActionButton add = (FloatingActionButton) findViewById(R.id.fab_new_add);
		add.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				editProfile(null);
			}
		});

		// Runs after the listeners are set, filling profiles before any click can index into it.
		showProfiles();
	}

	@Override
	public void onDestroy() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved so a reply that arrives after recreation still updates the profile that was
		// opened.
		outState.putInt(editingIdKey, editingId);
	}
}
