/*
 * Tracks the core and measured frame rates through BiosHelper and, when shown, posts a red
 * "measured/core" label to a TextView on the handler's thread. update polls BiosHelper and redraws
 * only when the measured value changes. Speed changes go to BiosHelper, which is then asked for
 * the new core rate. frameCounter cycles from 0 to speed − 1 when speed exceeds 1, so isFrameDue
 * and isFrameReady are true once every speed frames.
 */
package com.cyderel.retrobox.emu;

import android.graphics.Color;
import android.os.Handler;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.multi.emulator.R;
import com.cyderel.retrobox.BiosHelper;

import java.text.NumberFormat;

public class FpsMonitor
{
	private final String tag = FpsMonitor.class.getSimpleName();
	private TextView fpsView;
	private Handler handler; 
	
	private double coreFps;
	private double measuredFps;
	private double speed;
	private int frameCounter;
	private Boolean showFps;
	 
	public FpsMonitor(FrameLayout parent, Handler handler)
	{
		this.handler = handler;
		fpsView = (TextView) parent.findViewById(R.id.tv_fps);
		coreFps = BiosHelper.getCoreFps();
	}
	
	private void updateText(final double coreFps, final double measuredFps)
	{
		if(handler != null)
		{
			NumberFormat formatter = NumberFormat.getInstance();
			formatter.setMaximumFractionDigits(3);
			// Example label: "59.94/60", with at most three fraction digits in locale format.
			final String text = formatter.format(measuredFps) + "/" + formatter.format(coreFps);

			handler.post(new Runnable()
			{
				public void run()
				{
					fpsView.setText(text);
					fpsView.setTextSize(10);
					fpsView.setTextColor(Color.RED);
				}
			});
		}
	}
	
	public void advanceFrame()
	{
		// Example: speed 3 gives counter values 0, 1, 2, 0, so one frame in three is due; a speed
		// of 2.5 is truncated to 2.
		if(speed > 1.0)
			frameCounter = ((frameCounter + 1) % (int)speed);
		else
			frameCounter = 0;
	}
	
	public void setSpeed(double speed)
	{
		this.speed = speed;
		frameCounter = 0;
		measuredFps = 0;

		BiosHelper.setSpeed(speed);
		// The core rate is read again after BiosHelper applies the new speed.
		coreFps = BiosHelper.getCoreFps();
	}

	public void setShowFps(boolean show) 
	{
		coreFps = BiosHelper.getCoreFps();
		showFps = show;
		speed = 1.0;
		frameCounter = 0;
		measuredFps = 0;
	}

	public void update() 
	{
		BiosHelper.pollFps();
		double fps = BiosHelper.getMeasuredFps();
		// A negative reading means no measurement yet, and the previous value and label are kept.
		if(fps < 0) 
		{
			// measured fps is not ready yet
		}
		else
		{
			if(measuredFps != fps)
			{
				measuredFps = fps;
				if(showFps)
					updateText(coreFps, measuredFps);
			}
		}
	}
	
	public boolean isFrameDue()
	{
		return frameCounter == 0;
	}

	public boolean isFrameReady()
	{
		return frameCounter == 0;
	}
}
