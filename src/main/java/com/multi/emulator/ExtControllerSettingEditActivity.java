/*
 * Lets the user edit one external controller profile: its name, its player slot, and a key or axis
 * binding for each emulator button, all shown as a two-line list. onCreate builds a
 * ControllerProfile from the intent extras of an "update" request, or with every button unbound,
 * and refreshBindingList turns it into list rows. Tapping a row opens a text, player or capture
 * dialog. The capture dialog calls back onKeyCaptured, onMotion or onReset, which write into the
 * profile and rebuild the list. finish returns the profile as extras in buttonCodes order, and the
 * profile also survives through saved instance state.
 */
package com.multi.emulator;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.multi.emulator.checks.CoreSettings;
import com.multi.emulator.controller.ControllerMapDialog;
import com.multi.emulator.controller.ControllerProfile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ExtControllerSettingEditActivity extends AppCompatActivity
		implements ControllerMapDialog.MapCallback {
	/**
	 * Bundle keys under which onSaveInstanceState stores the selected row, the scroll position and
	 * the whole profile, read back by onRestoreInstanceState.
	 */
	private final String operationKey = "OPERATION_BTN";
	private final String itemNumKey = "ITEM_NUM";
	private final String userSettingsKey = "USER_SETTINGS_DATA";

	/**
	 * Used only to delay closing the capture dialog after a key press.
	 */
	private Handler handler;

	private ListView listView;
	private CoreSettings settingsHelper;

	/**
	 * Button ids from CoreSettings; their order fixes the order of the DEVICE_BUTTONS list in both
	 * the incoming and outgoing intents.
	 */
	private int[] buttonCodes;
	private ControllerProfile userSettings;
	/**
	 * A list row index, not a button id; getButtonId converts it when a binding is written or
	 * reset.
	 */
	private int selectedButton;
	/**
	 * First visible row when an item was tapped, so the rebuilt list scrolls back to it.
	 */
	private int listPosition;
	/**
	 * Parallel to buttonNames: row 0 holds the descriptor, row 1 the controller name, row 2 the
	 * player when selectable, and the rest the binding text.
	 */
	private String[] buttonNames;
	private String[] bindingLabels;

	private List<Map<String, String>> bindingItems;

	private ControllerMapDialog gamePadDialog;

	private AlertDialog dialog;

	/**
	 * Maps a list row to a CoreSettings button id; onReset treats -1 as a row with no button.
	 */
	private int getButtonId(int selectedButton) {
		return settingsHelper.getButtonId(selectedButton);
	}

	/**
	 * Records keyCode for the selected row's button and labels the profile with the source device,
	 * then redraws the list.
	 */
	private boolean bindDevice(int keyCode, InputDevice device, boolean fromController) {
		String deviceName = null, deviceDescriptor = null;
		if (fromController) {
			deviceName = deviceDescriptor = fromController ? "MOGA Controller" : "";
		} else {
			if (device != null) {
				deviceName = device.getName();
			}
			if (deviceName == null) {
				deviceName = getString(R.string.settings_ext_controller_new_item);
			}

			// InputDevice.getDescriptor exists only from API 16, so older systems and a missing
			// device both fall back to an empty descriptor.
			deviceDescriptor = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && device != null ? device.getDescriptor() : null;
			if (deviceDescriptor == null) {
				deviceDescriptor = "";
			}
		}
		// The first device bound fixes the profile's descriptor; later binds from other devices
		// leave it unchanged and fail the check below.
		if (userSettings.getControllerName().isEmpty()) {
			userSettings.setControllerName(deviceDescriptor);
		}

		int buttonId = getButtonId(selectedButton);
		// Stick buttons bind to a whole stick instead of a single axis direction
		if (buttonId == 32 || buttonId == 33) {
			// Going by the labels in refreshBindingList, any of the four left-stick direction
			// codes becomes the whole-left-stick code and any right-stick direction becomes the
			// whole-right-stick code; trigger, brake and gas codes pass through unchanged.
			switch (keyCode) {
				case -2147483647:
				case -2147483646:
				case -2147483644:
				case -2147483640:
					keyCode = -2147483633;
					break;
				case -2147483632:
				case -2147483616:
				case -2147483584:
				case -2147483520:
					keyCode = -2147483408;
					break;
				default:
					break;
			}
		}

		userSettings.setButton(buttonId, keyCode);
		// Only a profile still carrying the placeholder name takes the device's name, so a name
		// the user typed is kept.
		if (userSettings.getControllerId().equals(getString(R.string.settings_ext_controller_new_item))) {
			userSettings.setControllerId(deviceName);
		}

		refreshBindingList();
		// A device that differs from the profile's descriptor still gets bound; it only triggers a
		// warning toast, and the method returns true in every case.
		boolean success = userSettings.getControllerName().equals(deviceDescriptor);
		if (!success) {
			me.drakeet.support.toast.ToastCompat.makeText(this, R.string.action_ext_controller_search_error_message, Toast.LENGTH_LONG).show();
		}

		return true;
	}

	private void setupToolbar() {
		Toolbar tb = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(tb);
		ActionBar ab = getSupportActionBar();
		if (ab != null) {
			ab.setTitle(R.string.action_ext_controller_key);
			ab.setDisplayHomeAsUpEnabled(true);
		}
	}

	/**
	 * Row 1 edits the controller name. Row 2 picks the player, but only when CoreSettings allows
	 * player selection; otherwise it is a button row. Every other row opens the capture dialog,
	 * whose callbacks act on selectedButton.
	 */
	private void editButton(final int buttonIndex) {
		if (buttonIndex == 1) {
			final EditText input = new EditText(this);
			input.setText(bindingItems.get(buttonIndex).get("sub"));
			input.setInputType(InputType.TYPE_CLASS_TEXT);

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.settings_ext_controller_name);
			builder.setView(input);
			builder.setPositiveButton(R.string.dialog_decision, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					String value = input.getText().toString();
					userSettings.setControllerId(value);

					// The map is changed in place, so invalidateViews is enough to redraw without
					// rebuilding the adapter.
					Map<String, String> item = bindingItems.get(buttonIndex);
					item.put("sub",value);
					bindingItems.set(buttonIndex, item);
					listView.invalidateViews();
				}
			});
			builder.setNegativeButton(R.string.string_cancel, null);
			dialog = builder.create();
			dialog.show();
		} else if (buttonIndex == 2 && settingsHelper.isPlayerSelectable()) {
			final String[] players = {getString(R.string.settings_ext_controller_player1),
					getString(R.string.settings_ext_controller_player2)
			};

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.settings_ext_controller_player));
			builder.setItems(players, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The dialog index doubles as the player number, matching the 0 and 1 cases in
					// refreshBindingList.
					userSettings.setPlayer(which);
					Map<String, String> item = bindingItems.get(buttonIndex);
					item.put("sub", players[which]);
					bindingItems.set(buttonIndex, item);
					listView.invalidateViews();
				}
			});

			dialog = builder.create();
			dialog.show();
		} else {
			String title = bindingItems.get(buttonIndex).get("main") + getString(R.string.action_ext_controller_button);
			String message = bindingItems.get(buttonIndex).get("sub");
			if (gamePadDialog != null) {
				gamePadDialog = null;
			}
			// A fresh dialog is made on each tap; the callbacks refer to whichever instance was
			// shown last.
			gamePadDialog = ControllerMapDialog.newInstance(title, message);
			gamePadDialog.setCallback(this);
			gamePadDialog.show(getFragmentManager(), "GamePadMappingDialog");
		}
	}

	/**
	 * Rebuilds the labels from userSettings, then replaces the adapter and click listener. Binding
	 * rows start at 2 without player selection and at 3 with it.
	 */
	private void refreshBindingList() {
		int offset = settingsHelper.isPlayerSelectable() ? 1 : 0;
		bindingLabels[0] = userSettings.getControllerName();
		bindingLabels[1] = userSettings.getControllerId();
		if (settingsHelper.isPlayerSelectable()) {
			int id = userSettings.getPlayer();
			String playerLabel;
			switch (id) {
				case 0:
					playerLabel = getString(R.string.settings_ext_controller_player1);
					break;
				case 1:
					playerLabel = getString(R.string.settings_ext_controller_player2);
					break;
				default:
					// A player id other than 0 or 1 keeps whatever label row 2 already had.
					playerLabel = bindingLabels[2];
					break;
			}
			bindingLabels[2] = playerLabel;
		}

		for (int i = 2 + offset; i < buttonNames.length; i++) {
			int buttonId = getButtonId(i);
			int keyCode = userSettings.getButton(buttonId);
			// -1 marks an unbound button, as set in onCreate and onReset.
			if (keyCode != -1) {
				if (userSettings.isAnalog(buttonId)) {
					// Axis bindings use codes with the sign bit set
					String keyName = "Unknown";
					// Codes not listed here show as "Unknown".
					switch (keyCode) {
						case -2147483647:
							keyName = "AXIS L-STICK RIGHT";
							break;
						case -2147483646:
							keyName = "AXIS L-STICK LEFT";
							break;
						case -2147483644:
							keyName = "AXIS L-STICK DOWN";
							break;
						case -2147483640:
							keyName = "AXIS L-STICK UP";
							break;
						case -2147483633:
							keyName = "AXIS L-STICK";
							break;
						case -2147483632:
							keyName = "AXIS R-STICK RIGHT";
							break;
						case -2147483616:
							keyName = "AXIS R-STICK LEFT";
							break;
						case -2147483584:
							keyName = "AXIS R-STICK DOWN";
							break;
						case -2147483520:
							keyName = "AXIS R-STICK UP";
							break;
						case -2147483408:
							keyName = "AXIS R-STICK";
							break;
						case -2147483392:
							keyName = "AXIS LTRIGGER";
							break;
						case -2147483136:
							keyName = "AXIS RTRIGGER";
							break;
						case -2147482624:
							keyName = "AXIS BRAKE";
							break;
						case -2147481600:
							keyName = "AXIS GAS";
							break;
					}
					bindingLabels[i] = keyName;
				} else {
					// Non-analog buttons hold ordinary Android key codes, so the platform supplies
					// the name.
					bindingLabels[i] = KeyEvent.keyCodeToString(keyCode);
				}
			} else {
				bindingLabels[i] = getString(R.string.settings_ext_controller_no_bind);
			}
		}

		bindingItems = new ArrayList<>();
		for (int i = 0; i < buttonNames.length; i++) {
			Map<String, String> item = new HashMap<>();
			item.put("main", buttonNames[i]);
			item.put("sub", bindingLabels[i]);
			bindingItems.add(item);
		}

		SimpleAdapter adapter = new SimpleAdapter(this, bindingItems,
				android.R.layout.simple_list_item_2,
				new String[]{"main", "sub"},
				new int[]{android.R.id.text1, android.R.id.text2});

		listView = (ListView) findViewById(R.id.lv_ext_controller_add_setting);
		// With no list view in the layout, the labels and bindingItems are still rebuilt but
		// nothing is shown.
		if (listView == null) {
			return;
		}
		listView.setAdapter(adapter);

		listView.setSelection(listPosition);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Row 0 only shows the device descriptor and cannot be edited.
				if (position < 1) {
					return;
				}

				listPosition = parent.getFirstVisiblePosition();
				selectedButton = position;

				editButton(position);
			}
		});
	}

	@Override
	public void onReset() {
		int buttonId = getButtonId(selectedButton);
		if (buttonId == -1) {
			return;
		}
		// Writing -1 unbinds the button, which the list then shows as unbound.
		userSettings.setButton(buttonId, -1);

		refreshBindingList();
	}

	@Override
	public boolean onKeyCaptured(int keyCode, KeyEvent event, boolean isMogaPadKey) {
		boolean res = bindDevice(keyCode, isMogaPadKey ? null : event.getDevice(), isMogaPadKey);
		// The capture dialog is closed after 500 ms rather than at once; axis captures in onMotion
		// close it without delay.
		if (res && gamePadDialog.getShowsDialog()) {
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					gamePadDialog.onDismiss(gamePadDialog.getDialog());
				}
			}, 500);
		}
		return res;
	}

	@Override
	public boolean onMotion(ControllerMapDialog.MotionState state) {
		// Axes are checked in a fixed order and the first one past its threshold wins. For
		// example, axisX 0.2 with axisY -0.8 fails both X tests, and the Y test below 0 yields
		// -2147483640, listed as "AXIS L-STICK UP". Sticks need a magnitude over 0.5, while any
		// nonzero trigger, brake or gas value counts.
		int keyCode = 0;

		if (state.axisX > 0.5) {
			keyCode = -2147483647;
		} else if (state.axisX < -0.5) {
			keyCode = -2147483646;
		} else if (state.axisY > 0.5) {
			keyCode = -2147483644;
		} else if (state.axisY < -0.5) {
			keyCode = -2147483640;
		} else if (state.axisZ > 0.5) {
			keyCode = -2147483632;
		} else if (state.axisZ < -0.5) {
			keyCode = -2147483616;
		} else if (state.axisRz > 0.5) {
			keyCode = -2147483584;
		} else if (state.axisRz < -0.5) {
			keyCode = -2147483520;
		} else if (state.leftTrigger != 0) {
			keyCode = -2147483392;
		} else if (state.rightTrigger != 0) {
			keyCode = -2147483136;
		} else if (state.brake != 0) {
			keyCode = -2147482624;
		} else if (state.gas != 0) {
			keyCode = -2147481600;
		}

		boolean res = false;
		// A keyCode still at 0 means no axis crossed its threshold, so nothing is bound and the
		// dialog stays open.
		if (keyCode != 0) {
			res = bindDevice(keyCode, state.device, state.fromController);
			if (gamePadDialog.getShowsDialog()) {
				gamePadDialog.onDismiss(gamePadDialog.getDialog());
			}
		}
		return res;
	}

	@Override
	public void finish() {
		// The result is always RESULT_OK, even when leaving by the toolbar's up button, so the
		// caller receives the edited profile every time.
		Intent intent = new Intent(getApplicationContext(), ExtControllerSettingActivity.class);
		intent.putExtra("DEVICE_NAME", userSettings.getControllerId());
		intent.putExtra("DEVICE_DESCRIPTOR", userSettings.getControllerName());
		intent.putExtra("PLAYER", userSettings.getPlayer());
		ArrayList<Integer> buttons = new ArrayList<Integer>(buttonCodes.length);
		// Reads buttons in buttonCodes order so the list lines up with the way onCreate reads
		// DEVICE_BUTTONS.
		for (int i = 0; i < buttonCodes.length; i++) {
			buttons.add(i, userSettings.getButton(buttonCodes[i]));
		}
		intent.putIntegerArrayListExtra("DEVICE_BUTTONS", buttons);
		setResult(RESULT_OK, intent);

		super.finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ext_controller_edit);

		setupToolbar();

		settingsHelper = new CoreSettings(this);
		handler = new Handler();
		buttonCodes = settingsHelper.getButtonCodes();

		userSettings = new ControllerProfile();
		Intent intent = getIntent();
		String type = intent.getStringExtra("OPERATION_TYPE");
		// An update request must supply a DEVICE_BUTTONS list at least as long as buttonCodes,
		// because entries are read by index.
		if (type.equals("update")) {
			userSettings.setControllerId(intent.getStringExtra("DEVICE_NAME"));
			userSettings.setControllerName(intent.getStringExtra("DEVICE_DESCRIPTOR"));
			userSettings.setPlayer(intent.getIntExtra("PLAYER",0));
			ArrayList<Integer> buttons = intent.getIntegerArrayListExtra("DEVICE_BUTTONS");
			for (int i = 0; i < buttonCodes.length; i++) {
				userSettings.setButton(buttonCodes[i], buttons.get(i));
			}
		} else {
			// A new profile starts with the placeholder name, which bindDevice later replaces with
			// the device name, and with an empty descriptor, which the first bind fills.
			userSettings.setControllerId(getString(R.string.settings_ext_controller_new_item));
			userSettings.setControllerName("");
			userSettings.setPlayer(0);
			for (int i = 0; i < buttonCodes.length; i++) {
				userSettings.setButton(buttonCodes[i], -1);
			}
		}

		buttonNames = settingsHelper.getButtonNames();

		bindingLabels = new String[buttonNames.length];
		// Row 0 starts empty and is then filled with the descriptor by refreshBindingList.
		bindingLabels[0] = "";
		bindingLabels[1] = userSettings.getControllerId();
		for (int i = 2; i < bindingLabels.length; i++) {
			bindingLabels[i] = getString(R.string.settings_ext_controller_no_bind);
		}

		selectedButton = 0;
		listPosition = 0;
		refreshBindingList();
	}

	@Override
	public void onDestroy() {
		// Open dialogs are closed before the activity is torn down.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}

		if (gamePadDialog != null) {
			if (gamePadDialog.getShowsDialog()) {
				gamePadDialog.onDismiss(gamePadDialog.getDialog());
			}
		}

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// There is no break, so after finish the call still reaches the superclass handler.
			case android.R.id.home:
				finish();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if (savedInstanceState == null) {
			return;
		}

		if (savedInstanceState.containsKey(operationKey)) {
			selectedButton = savedInstanceState.getInt(operationKey);
		}
		if (savedInstanceState.containsKey(itemNumKey)) {
			listPosition = savedInstanceState.getInt(itemNumKey);
		}
		if (savedInstanceState.containsKey(userSettingsKey)) {
			// The restored profile replaces the one onCreate built from the intent, and the list
			// is rebuilt to show it.
			userSettings = savedInstanceState.getParcelable(userSettingsKey);
			refreshBindingList();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (outState == null) {
			return;
		}

		outState.putInt(operationKey, selectedButton);
		outState.putInt(itemNumKey, listPosition);
		// ControllerProfile must be Parcelable for putParcelable to accept it.
		outState.putParcelable(userSettingsKey, userSettings);
	}
}
