/*
 * Shows a dialog that waits for the user to press a button or move an axis and passes each input
 * to a MapCallback set by the caller. Input arrives two ways: from the controller library's
 * listener, registered in onAttach, and from key and generic motion listeners on the dialog's own
 * view. Both paths build the same MotionState, told apart by fromController. The library
 * controller is obtained on attach and follows the fragment's pause, resume and destroy. The title
 * and message travel in the arguments bundle built by newInstance.
 */
package com.multi.emulator.controller;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.os.Handler;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bda.controller.Controller;
import com.bda.controller.ControllerListener;
import com.bda.controller.StateEvent;
import com.multi.emulator.R;

public class ControllerMapDialog extends DialogFragment {

	/**
	 * Null until setCallback is called; each input path checks it and drops the event while it is
	 * null.
	 */
	private MapCallback callback;

	public interface MapCallback {
		public boolean onKeyCaptured(int keyCode, KeyEvent event, boolean fromController);
		public boolean onMotion(MotionState result);
		public void onReset();
	}

	/**
	 * Axis snapshot handed to onMotion; any axis a source does not read stays at the constructor's
	 * 0.
	 */
	public class MotionState {
		public InputDevice device;
		public boolean fromController;
		public float axisX;
		public float axisY;
		public float axisZ;
		public float axisRz;
		public float leftTrigger;
		public float rightTrigger;
		public float brake;
		public float gas;

		public MotionState() {
			device = null;
			fromController = false;
			axisX = 0f;
			axisY = 0f;
			axisZ = 0f;
			axisRz = 0f;
			leftTrigger = 0f;
			rightTrigger = 0f;
			brake = 0f;
			gas = 0f;
		}

	}

	public class ControllerEventListener implements ControllerListener {

		@Override
		public void onKeyEvent(com.bda.controller.KeyEvent event) {

			// Only presses are forwarded, with a null Android KeyEvent because the event comes
			// from the library, and the callback's return value is ignored.
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				if (callback != null) {
					callback.onKeyCaptured(event.getKeyCode(), null, true);
				}
			}
		}

		@Override
		public void onMotionEvent(com.bda.controller.MotionEvent event) {
			if (callback == null) {
				return;
			}
			// Trigger axes are only read when state 4 of the controller reports 1
			int controllerState = controller.getState(4);
			int ANDROID_MOTION_EVENT_AXIS_NOT_USED = 0;
			MotionState state = new MotionState();
			state.device = null;
			state.fromController = true;
			state.axisX = event.getAxisValue(MotionEvent.AXIS_X);
			state.axisY = event.getAxisValue(MotionEvent.AXIS_Y);
			state.axisZ = event.getAxisValue(MotionEvent.AXIS_Z);
			state.axisRz = event.getAxisValue(MotionEvent.AXIS_RZ);
			if (controllerState == 1) {
				state.leftTrigger = event.getAxisValue(MotionEvent.AXIS_LTRIGGER);
				state.rightTrigger = event.getAxisValue(MotionEvent.AXIS_RTRIGGER);
			}
			// Brake and gas are always 0 for library motion.
			state.brake = ANDROID_MOTION_EVENT_AXIS_NOT_USED;
			state.gas = ANDROID_MOTION_EVENT_AXIS_NOT_USED;
			callback.onMotion(state);
		}

		@Override
		public void onStateEvent(StateEvent event) {

		}

	}

	private Controller controller;

	public static ControllerMapDialog newInstance(String title, String message) {
		ControllerMapDialog dialog = new ControllerMapDialog();
		Bundle args = new Bundle();
		args.putString("title", title);
		args.putString("message", message);
		dialog.setArguments(args);
		return dialog;
	}

	public void setCallback(MapCallback callback) {
		this.callback = callback;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The listener gets a Handler built on the attaching thread, so library events are
		// delivered on that thread's looper.
		controller = Controller.getInstance(activity);
		controller.init();
		controller.setListener(new ControllerEventListener(), new Handler());
	}

	private String message;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		String title = getArguments().getString("title");
		// Kept in a field because onCreateView appends it to the text, which relies on this method
		// having run first.
		message = getArguments().getString("message");
		Dialog dialog = new Dialog(getActivity());
		dialog.setContentView(R.layout.dialog_gamepad_map);
		dialog.setTitle(title);
		return dialog;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.dialog_gamepad_map, container, false);
		TextView detail = (TextView) view.findViewById(R.id.tv_ext_controller_current_setting);
		String text = detail.getText().toString();
		// The message follows the layout's own text after one space.
		text += " " + message;
		detail.setText(text);

		view.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Only presses reach the callback, and its return value decides whether the key is
				// consumed; releases and a missing callback return false.
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					if (callback != null) {
						return callback.onKeyCaptured(keyCode, event, false);
					}
				}
				return false;
			}
		});

		view.setOnGenericMotionListener(new View.OnGenericMotionListener() {
			@Override
			public boolean onGenericMotion(View v, MotionEvent event) {
				if (callback == null) {
					return false;
				}
				// View motion reads every axis, brake and gas included, and keeps the source
				// device.
				MotionState state = new MotionState();
				state.device = event.getDevice();
				state.fromController = false;
				state.axisX = event.getAxisValue(MotionEvent.AXIS_X);
				state.axisY = event.getAxisValue(MotionEvent.AXIS_Y);
				state.axisZ = event.getAxisValue(MotionEvent.AXIS_Z);
				state.axisRz = event.getAxisValue(MotionEvent.AXIS_RZ);
				state.leftTrigger = event.getAxisValue(MotionEvent.AXIS_LTRIGGER);
				state.rightTrigger = event.getAxisValue(MotionEvent.AXIS_RTRIGGER);
				state.brake = event.getAxisValue(MotionEvent.AXIS_BRAKE);
				state.gas = event.getAxisValue(MotionEvent.AXIS_GAS);
				return callback.onMotion(state);
			}
		});

		view.findViewById(R.id.button_user_reset).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reset calls onReset before closing; without a callback the button only closes
				// the dialog.
				if (callback == null) {
					dismiss();
					return;
				}
				callback.onReset();
				dismiss();
			}
		});

		view.findViewById(R.id.button_user_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		return view;
	}

	@Override
	public void onDestroy() {
		// Releases the library controller obtained in onAttach.
		if (controller != null) {
			controller.exit();
		}
		super.onDestroy();
	}

	@Override
	public void onPause() {
		// Pause and resume are forwarded so the library controller follows the fragment's state.
		if (controller != null) {
			controller.onPause();
		}
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (controller != null) {
			controller.onResume();
		}
	}
}
