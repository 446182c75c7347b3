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

/**
 * Shows battery percentage and clock text views. A view that is turned off is set INVISIBLE and is
 * never updated or laid out.
 */
public class ClockBatteryOverlay
{
  private Context context;
  private TextView batteryView;
  private boolean showBattery;
  private Handler batteryHandler;
  private BroadcastReceiver batteryReceiver;
  private View.OnLayoutChangeListener batteryLayoutListener;
  private TextView clockView;
  private boolean showClock;
  private Handler clockHandler;
  private View.OnLayoutChangeListener clockLayoutListener;
  private float scale;
  
  public ClockBatteryOverlay(Context paramContext, TextView soc, boolean paramBoolean1, TextView time, boolean paramBoolean2, float size)
  {
    this.context = paramContext;
    this.scale = size;
    this.batteryView = soc;
    this.showBattery = paramBoolean1;
    this.batteryView.setVisibility(showBattery ? View.VISIBLE : View.INVISIBLE);
    this.clockView = time;
    this.showClock = paramBoolean2;
    this.clockView.setVisibility(showClock ? View.VISIBLE : View.INVISIBLE);
    if (showClock)
    {
      // This Handler binds to the constructing thread's Looper, which must therefore exist; clock
      // text is set from that thread.
      clockHandler = new Handler()
      {
        @Override
        public void handleMessage(Message paramAnonymousMessage)
        {
          ClockBatteryOverlay.this.updateClock();
        }
      };
      // Each updateClock call schedules the next one 5000 ms later, so the clock keeps refreshing
      // itself after this first call.
      updateClock();
    }
    if (showBattery)
    {
      batteryHandler = new Handler();
      batteryReceiver = new BroadcastReceiver()
      {
        @Override
        public void onReceive(Context paramAnonymousContext, Intent paramAnonymousIntent)
        {
          if (!paramAnonymousIntent.getAction().equals("android.intent.action.BATTERY_CHANGED")) {
            return;
          }
          // Level is turned into a percentage of scale: level 45 with scale 50 gives 90%.
          int i = paramAnonymousIntent.getIntExtra("scale", 0);
          final int j = (int)(paramAnonymousIntent.getIntExtra("level", 0) * 100.0F / i);
          batteryHandler.post(new Runnable()
          {
            @Override
            public void run()
            {
              String str = String.valueOf(j) + "%";
              batteryView.setText(str);
            }
          });
        }
      };
      IntentFilter localIntentFilter = new IntentFilter();
      localIntentFilter.addAction("android.intent.action.BATTERY_CHANGED");
      // Registered only when the battery is shown. stop() unregisters it, and must run only once,
      // since unregistering a receiver twice throws.
      context.registerReceiver(batteryReceiver, localIntentFilter);
    }
  }
  
  /**
   * Any earlier listener is removed first so listeners do not pile up across updateLayout calls. A
   * negative coordinate leaves the view unpinned and unmoved.
   */
  private void layoutBattery(final int paramInt1, final int paramInt2, final int paramInt3, final int paramInt4)
  {
    if (batteryLayoutListener != null) {
      batteryView.removeOnLayoutChangeListener(batteryLayoutListener);
    }
    if ((!showBattery) || (paramInt1 < 0) || (paramInt2 < 0) || (paramInt3 < 0) || (paramInt4 < 0)) {
      return;
    }
    batteryView.layout(paramInt1, paramInt2, paramInt3, paramInt4);
    batteryView.setTextSize(16.0F);
    batteryView.setGravity(Gravity.CENTER);
    // Reapplies the same fixed bounds after every layout pass, so the parent's own placement never
    // sticks.
    batteryLayoutListener = new View.OnLayoutChangeListener()
    {
      @Override
      public void onLayoutChange(View paramAnonymousView, int paramAnonymousInt1, int paramAnonymousInt2, int paramAnonymousInt3, int paramAnonymousInt4, int paramAnonymousInt5, int paramAnonymousInt6, int paramAnonymousInt7, int paramAnonymousInt8)
      {
        batteryView.layout(paramInt1, paramInt2, paramInt3, paramInt4);
      }
    };
    batteryView.addOnLayoutChangeListener(batteryLayoutListener);
  }
  
  /**
   * Same rules as layoutBattery, applied to the clock view.
   */
  private void layoutClock(final int paramInt1, final int paramInt2, final int paramInt3, final int paramInt4)
  {
    if (clockLayoutListener != null) {
      clockView.removeOnLayoutChangeListener(clockLayoutListener);
    }
    if ((!showClock) || (paramInt1 < 0) || (paramInt2 < 0) || (paramInt3 < 0) || (paramInt4 < 0)) {
      return;
    }
    clockView.layout(paramInt1, paramInt2, paramInt3, paramInt4);
    clockView.setTextSize(16.0F);
    clockView.setGravity(Gravity.CENTER);
    clockLayoutListener = new View.OnLayoutChangeListener()
    {
      @Override
      public void onLayoutChange(View paramAnonymousView, int paramAnonymousInt1, int paramAnonymousInt2, int paramAnonymousInt3, int paramAnonymousInt4, int paramAnonymousInt5, int paramAnonymousInt6, int paramAnonymousInt7, int paramAnonymousInt8)
      {
        clockView.layout(paramInt1, paramInt2, paramInt3, paramInt4);
      }
    };
    clockView.addOnLayoutChangeListener(clockLayoutListener);
  }
  
  private void updateClock()
  {
    // clockHandler exists only when showClock is set, so this guard also keeps the null handler
    // from being used.
    if ((clockView == null) || (!showClock)) {
      return;
    }
    Date localDate = new Date();
    String str = DateFormat.getTimeFormat(context).format(localDate);
    clockView.setText(str);
    clockHandler.sendMessageDelayed(new Message(), 5000L);
  }
  
  public void stop()
  {
    if ((context != null) && (batteryReceiver != null)) {
      context.unregisterReceiver(batteryReceiver);
    }
    if (clockHandler != null) {
      clockHandler.removeCallbacksAndMessages(null);
    }
  }
  
  /**
   * Both rectangles are computed on the calling thread; placing the views is posted to the main
   * thread, where views must be laid out.
   */
  public void updateLayout(int width, int height)
  {
    TextLabel label = new TextLabel("SOC",scale);
    TextOverlay overlay = new TextOverlay(context, ScreenLayoutStore.InputKey.SOC,scale, "battery", label.getTextPaint());
    overlay.setAnchor(width, height);
    overlay.layout();
    final Rect bounds = overlay.getBounds();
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
