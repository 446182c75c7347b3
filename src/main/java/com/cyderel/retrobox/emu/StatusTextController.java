/*
 * Keeps a battery-percentage label and a clock label up to date over the emulator screen. Each is
 * active only if its visible flag was set at construction. The clock refreshes itself through a
 * Handler that posts a delayed message after every update. The battery label is fed by a receiver
 * registered in the constructor, and release stops both. setBatteryBounds and setClockBounds pin a
 * label to fixed pixel bounds that survive later layout passes.
 */
package com.cyderel.retrobox.emu;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import java.util.Date;

public class StatusTextController
{
	private final String logTag = StatusTextController.class.getSimpleName();

	private Context context;

	private TextView batteryText;
	private boolean batteryVisible;
	private TextView clockText;
	private boolean clockVisible;

	private Handler clockHandler;
	private Handler batteryHandler;
	private BroadcastReceiver batteryReceiver;

	private View.OnLayoutChangeListener batteryLayoutListener;
	private View.OnLayoutChangeListener clockLayoutListener;

	/**
	 * Must run on a thread with a Looper, because the no-argument Handler constructor binds to the
	 * current thread's looper. Handlers and the receiver exist only for visible labels, which is
	 * why release checks them for null.
	 */
	public StatusTextController(Context context, TextView batteryText, boolean batteryVisible, TextView clockText, boolean clockVisible)
	{
		this.context = context;

		this.batteryText = batteryText;
		this.batteryVisible = batteryVisible;
		this.batteryText.setVisibility(this.batteryVisible ? View.VISIBLE : View.INVISIBLE);
		this.clockText = clockText;
		this.clockVisible = clockVisible;
		this.clockText.setVisibility(this.clockVisible ? View.VISIBLE : View.INVISIBLE);

		if (this.clockVisible) {
			this.clockHandler = new Handler() {

				@Override
				public void handleMessage(Message msg) {
					updateClock();
				}

			};

			updateClock();
		}

		if (this.batteryVisible) {
			this.batteryHandler = new Handler();

			this.batteryReceiver = new BroadcastReceiver() {

				@Override
				public void onReceive(Context context, Intent intent) {
					// ACTION_BATTERY_CHANGED is a sticky broadcast, so registering delivers the
					// current level at once. The percentage is level × 100 / scale; for example,
					// level 45 of scale 50 gives 90.
					if (intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) {
						int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 0);
						final int percentage = (int)((intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) * 100.0f) / scale);

						// Posting to batteryHandler runs the text update on the thread that built
						// this controller.
						batteryHandler.post(new Runnable() {

							@Override
							public void run() {
								String soc = String.valueOf(percentage) + "%";

								batteryText.setText(soc);
							}

						});
					}
				}

			};

			IntentFilter batteryFilter = new IntentFilter();
			batteryFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
			this.context.registerReceiver(this.batteryReceiver, batteryFilter);
		}
	}

	/**
	 * Each call sets the text and schedules one message, whose handling calls this method again. A
	 * single call from the constructor therefore keeps the clock ticking until release removes the
	 * pending message. The time follows the device's time format setting.
	 */
	private void updateClock()
	{
		if (this.clockText != null && this.clockVisible) {
			Date date = new Date();
			String timeString = DateFormat.getTimeFormat(this.context).format(date);

			this.clockText.setText(timeString);
			// Refresh the clock every five seconds
			this.clockHandler.sendMessageDelayed(new Message(), 5000);
		}
	}

	/**
	 * Undoes the receiver registration made in the constructor when the battery is visible, and
	 * ends the clock refresh chain.
	 */
	public void release()
	{
		if (this.context != null && this.batteryReceiver != null) {
			this.context.unregisterReceiver(this.batteryReceiver);
		}
		if (this.clockHandler != null) {
			this.clockHandler.removeCallbacksAndMessages(null);
		}
	}

	/**
	 * Any earlier listener is removed first, so only one set of bounds is enforced. A negative
	 * coordinate or a hidden label leaves the label to normal layout.
	 */
	public void setBatteryBounds(final int left, final int top, final int right, final int bottom)
	{
		if (this.batteryLayoutListener != null) {
			this.batteryText.removeOnLayoutChangeListener(this.batteryLayoutListener);
		}
		if (this.batteryVisible && left >= 0 && top >= 0 && right >= 0 && bottom >= 0) {
			Log.d(this.logTag, "SOC: left = " + left + ", top = " + top + ", right = " + right + ", bottom = " + bottom);
			this.batteryText.layout(left, top, right, bottom);
			// Keep the requested bounds whenever the view is laid out again
			this.batteryLayoutListener = new View.OnLayoutChangeListener() {

				@Override
				public void onLayoutChange(View v, int newLeft, int newTop, int newRight, int newBottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
				{
					batteryText.layout(left, top, right, bottom);
				}

			};
			this.batteryText.addOnLayoutChangeListener(this.batteryLayoutListener);
		}
	}

	/**
	 * Follows the same rules as setBatteryBounds, but for the clock label.
	 */
	public void setClockBounds(final int left, final int top, final int right, final int bottom)
	{
		if (this.clockLayoutListener != null) {
			this.clockText.removeOnLayoutChangeListener(this.clockLayoutListener);
		}
		if (this.clockVisible && left >= 0 && top >= 0 && right >= 0 && bottom >= 0) {
			Log.d(this.logTag, "CLOCK: left = " + left + ", top = " + top + ", right = " + right + ", bottom = " + bottom);
			this.clockText.layout(left, top, right, bottom);
			// Keep the requested bounds whenever the view is laid out again
			this.clockLayoutListener = new View.OnLayoutChangeListener() {

				@Override
				public void onLayoutChange(View v, int newLeft, int newTop, int newRight, int newBottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
				{
					clockText.layout(left, top, right, bottom);
				}

			};
			this.clockText.addOnLayoutChangeListener(this.clockLayoutListener);
		}
	}

}
