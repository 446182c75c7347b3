/*
 * Drives frame skipping and an on-screen frame-time label. frameCounter cycles from 0 up to the
 * frame-skip value, and shouldRender and shouldPlayAudio are true only when it is 0. endFrame
 * polls the core each frame and, when display is on and the core's frame time has changed, posts a
 * "frameTime/refreshRate" label to the handler's thread. setShowFps and setFrameSkip reset the
 * counter and re-read the refresh rate.
 */
package com.multi.emulator.emu;

import android.graphics.Color;
import android.os.Handler;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.multi.emulator.EmulatorCore;
import com.multi.emulator.R;

import java.text.NumberFormat;

public class FpsCounter {

    private final String tag = FpsCounter.class.getSimpleName();
    private double refreshRate;
    private Handler handler;
    private double lastValue;
    private Boolean showFps;
    private double frameSkip;
    private int frameCounter;
    private TextView fpsView;

    public FpsCounter(FrameLayout view, Handler handler) {
        this.handler = handler;
        this.fpsView = view.findViewById(R.id.tv_fps);
        this.refreshRate = EmulatorCore.getRefreshRate();
    }

    /**
     * The view is touched only inside the posted Runnable, so the update runs on the handler's
     * thread; numbers keep at most three decimals, e.g. "16.667/60".
     */
    private void updateLabel(final double refreshRate, final double frameTime) {
        if (handler == null) return;

        final NumberFormat formatter = NumberFormat.getInstance();
        formatter.setMaximumFractionDigits(3);

        final String label = formatter.format(frameTime) + "/" + formatter.format(refreshRate);

        final Runnable r = new Runnable() {
            @Override
            public void run() {
                fpsView.setText(label);
                fpsView.setTextSize(10);
                fpsView.setTextColor(Color.RED);
            }
        };

        handler.post(r);
    }

    public void advanceFrame() {
        if (frameSkip > 1.0) {
            // With frameSkip 3 the counter runs 0, 1, 2, 0, so one frame in three renders;
            // fractions are truncated, so 2.5 acts as 2. Values of 1.0 or less keep the counter at
            // 0, so every frame renders.
            frameCounter = (frameCounter + 1) % (int) frameSkip;
        } else {
            frameCounter = 0;
        }
    }

    public void setShowFps(boolean showFps) {
        refreshRate = EmulatorCore.getRefreshRate();
        this.showFps = showFps;
        this.frameSkip = 1.0;
        this.frameCounter = 0;
        this.lastValue = 0.0;
    }

    public void setFrameSkip(double frameSkip) {
        this.frameSkip = frameSkip;
        this.frameCounter = 0;
        this.lastValue = 0.0;
        // The core speed follows the skip value, and the refresh rate is re-read after it changes.
        EmulatorCore.setSpeed(frameSkip);
        this.refreshRate = EmulatorCore.getRefreshRate();
    }

    public void endFrame() {
        EmulatorCore.pollEmulation();

        double value = EmulatorCore.getFrameTime();
        // A negative frame time from the core leaves the label untouched.
        if (value < 0.0) {
            return;
        }
        if (lastValue != value) {
            lastValue = value;
            if (showFps) {
                updateLabel(refreshRate, lastValue);
            }
        }
    }

    /**
     * ％フレームが必要な場合は描画.
     *
     * @return boolean
     */
    public boolean shouldRender() {
        boolean flag = false;

        if (frameCounter == 0) {
            flag = true;
        }

        return flag;
    }

    /**
     * フレームカウンターがゼロかどうかを返します.
     * @return boolean
     */
    public boolean shouldPlayAudio(){
        return frameCounter == 0;
    }
}
