/*
 * Keeps two TextViews over the emulator screen up to date: one shows the battery charge as a
 * percentage, the other the time of day. The clock refreshes itself through a Handler that reposts
 * a message every five seconds. The battery text changes whenever a battery broadcast arrives.
 * updateLayout computes each label's rectangle through TextOverlay and pins the views there on the
 * main thread, applying the rectangle again on every later layout pass. stop unregisters the
 * receiver and ends the clock loop.
 */
package com.multi.emulator.emu;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.multi.emulator.checks.ScreenLayoutStore;
import com.multi.emulator.layout.TextLabel;
import com.multi.emulator.layout.TextOverlay;

import java.util.Date;

public class ClockBatteryOverlay
{
  private Context context;
  private TextView batteryView;
  private boolean showBattery;
  /**
   * Created on the constructing thread's Looper, so the battery text is set on that thread.
   */
  private Handler batteryHandler;
  private BroadcastReceiver batteryReceiver;
  private View.OnLayoutChangeListener batteryLayoutListener;
  private TextView clockView;
  private boolean showClock;
  /**
   * Each message runs updateClock, which posts the next one, and this forms the five-second loop.
   */
  private Handler clockHandler;
  private View.OnLayoutChangeListener clockLayoutListener;
  private float scale;
  
  public ClockBatteryOverlay(Context context, TextView soc, boolean showBattery, TextView time, boolean showClock, float size)
  {
    this.context = context;
    this.scale = size;
    this.batteryView = soc;
    this.showBattery = showBattery;
    // Hidden views are set INVISIBLE rather than GONE, so they keep their place in the parent.
    this.batteryView.setVisibility(showBattery ? View.VISIBLE : View.INVISIBLE);
    this.clockView = time;
    this.showClock = showClock;
    this.clockView.setVisibility(showClock ? View.VISIBLE : View.INVISIBLE);
    if (showClock)
    {
      // The no-argument Handler binds to the constructing thread's Looper, so the constructor must
      // run on a thread that has one.
      clockHandler = new Handler()
      {
        @Override
        public void handleMessage(Message msg)
        {
          ClockBatteryOverlay.this.updateClock();
        }
      };
      // Shows the time at once and starts the loop.
      updateClock();
    }
    if (showBattery)
    {
      batteryHandler = new Handler();
      batteryReceiver = new BroadcastReceiver()
      {
        @Override
        public void onReceive(Context receiverContext, Intent intent)
        {
          if (!intent.getAction().equals("android.intent.action.BATTERY_CHANGED")) {
            return;
          }
          // The level is turned into a percentage of the scale extra, so level 45 out of 50
          // becomes 90%.
          int maxLevel = intent.getIntExtra("scale", 0);
          final int percent = (int)(intent.getIntExtra("level", 0) * 100.0F / maxLevel);
          batteryHandler.post(new Runnable()
          {
            @Override
            public void run()
            {
              String str = String.valueOf(percent) + "%";
              batteryView.setText(str);
            }
          });
        }
      };
      IntentFilter filter = new IntentFilter();
      filter.addAction("android.intent.action.BATTERY_CHANGED");
      // BATTERY_CHANGED is a sticky broadcast, so registering also delivers the current level
      // right away.
      context.registerReceiver(batteryReceiver, filter);
    }
  }
  
  private void layoutBattery(final int left, final int top, final int right, final int bottom)
  {
    // The previous pinning listener is removed first so only one rectangle is ever enforced, even
    // when the call then returns early.
    if (batteryLayoutListener != null) {
      batteryView.removeOnLayoutChangeListener(batteryLayoutListener);
    }
    // A negative coordinate means no position, and the view is then left where its parent puts it.
    if ((!showBattery) || (left < 0) || (top < 0) || (right < 0) || (bottom < 0)) {
      return;
    }
    batteryView.layout(left, top, right, bottom);
    // setTextSize with a bare float takes scaled pixels.
    batteryView.setTextSize(16.0F);
    batteryView.setGravity(Gravity.CENTER);
    // The parent may lay the view out again, so this listener puts it back into the computed
    // rectangle each time.
    batteryLayoutListener = new View.OnLayoutChangeListener()
    {
      @Override
      public void onLayoutChange(View view, int newLeft, int newTop, int newRight, int newBottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
      {
        batteryView.layout(left, top, right, bottom);
      }
    };
    batteryView.addOnLayoutChangeListener(batteryLayoutListener);
  }
  
  private void layoutClock(final int left, final int top, final int right, final int bottom)
  {
    if (clockLayoutListener != null) {
      clockView.removeOnLayoutChangeListener(clockLayoutListener);
    }
    if ((!showClock) || (left < 0) || (top < 0) || (right < 0) || (bottom < 0)) {
      return;
    }
    clockView.layout(left, top, right, bottom);
    clockView.setTextSize(16.0F);
    clockView.setGravity(Gravity.CENTER);
    clockLayoutListener = new View.OnLayoutChangeListener()
    {
      @Override
      public void onLayoutChange(View view, int newLeft, int newTop, int newRight, int newBottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
      {
        clockView.layout(left, top, right, bottom);
      }
    };
    clockView.addOnLayoutChangeListener(clockLayoutListener);
  }
  
  private void updateClock()
  {
    // This check also stops messages that arrive after the clock is turned off.
    if ((clockView == null) || (!showClock)) {
      return;
    }
    Date now = new Date();
    // getTimeFormat follows the device's 12- or 24-hour setting.
    String str = DateFormat.getTimeFormat(context).format(now);
    clockView.setText(str);
    clockHandler.sendMessageDelayed(new Message(), 5000L);
  }
  
  public void stop()
  {
    if ((context != null) && (batteryReceiver != null)) {
      context.unregisterReceiver(batteryReceiver);
    }
    if (clockHandler != null) {
      // A null token removes every pending message, which ends the clock loop.
      clockHandler.removeCallbacksAndMessages(null);
    }
  }
  
  public void updateLayout(int width, int height)
  {
    // The label only supplies the text paint that TextOverlay uses to size the battery box.
    TextLabel label = new TextLabel("SOC",scale);
    TextOverlay overlay = new TextOverlay(context, ScreenLayoutStore.InputKey.SOC,scale, "battery", label.getTextPaint());
    overlay.setAnchor(width, height);
    overlay.layout();
    final Rect bounds = overlay.getBounds();
    // View.layout must run on the UI thread, so the rectangle is captured as final and posted to
    // the main Looper.
    new Handler(Looper.getMainLooper()).post(new Runnable()
    {
      @Override
      public void run()
      {
        layoutBattery(bounds.left, bounds.top, bounds.right, bounds.bottom);
      }
    });
    label = new TextLabel("TIME",scale);
    overlay = new TextOverlay(context, ScreenLayoutStore.InputKey.TIME,scale, "clock", label.getTextPaint());
    overlay.setAnchor(width, height);
    overlay.layout();
    final Rect clockBounds = overlay.getBounds();
    new Handler(Looper.getMainLooper()).post(new Runnable()
    {
      @Override
      public void run()
      {
        layoutClock(clockBounds.left, clockBounds.top, clockBounds.right, clockBounds.bottom);
      }
    });
  }
}
