/*
 * Places a text box either at its saved rectangle or 10 dp in from an anchor point, and saves the
 * result per screen key and orientation. The constructor measures the text with the given paint to
 * set a default size. setAnchor must be called before layout: an unset anchor is 0,0, which puts
 * the default box above the top of the view. applyBounds stores the current rectangle together
 * with anchorY.
 */
package com.multi.emulator.layout;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.graphics.Rect;

import com.multi.emulator.StoragePathManager;
import com.multi.emulator.checks.ScreenLayoutStore.InputKey;
import com.multi.emulator.checks.ScreenLayoutStore.LayoutInfo;
import com.multi.emulator.checks.ScreenLayoutStore.Orientation;

public class TextOverlay {
    protected Rect bounds;
    private InputKey screen;
    private StoragePathManager layoutStore;
    private Context context;
    private int anchorX;
    private int anchorY;
    private float density;

    public TextOverlay(Context context, InputKey screen, float density, String text, Paint paint) {

        this.context = context;
        this.screen = screen;
        this.density = density;

        layoutStore = new StoragePathManager(this.context);

        Rect bounds = measureText(paint, text);
        this.bounds = new Rect();
        // Adds 25 pixels of height to the measured text; for example, text measuring 120x30 gives
        // a 120x55 box.
        this.bounds.set(0, 0, bounds.width(), bounds.height() + 25);
    }

    private Rect measureText(Paint paint, String text) {
        // Get the bounds of the text
        Rect mTextBounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), mTextBounds);

        return mTextBounds;
    }

    private Orientation getScreenOrientation() {
        return (context.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) ?
                Orientation.PORTRAIT : Orientation.LANDSCAPE;
    }

    public void layout() {
        LayoutInfo layoutInfo = layoutStore.loadLayout(screen, getScreenOrientation());
        Rect bounds = new Rect();
        boolean custom = (layoutInfo.x >= 0 && layoutInfo.y >= 0 && layoutInfo.right >= 0 && layoutInfo.bottom >= 0);

        if (custom) {
            bounds.set(layoutInfo.x, layoutInfo.y, layoutInfo.right, layoutInfo.bottom);
        } else {
            // Converts 10 dp to pixels with rounding; for example, density 2.75 gives 27.5 + 0.5,
            // which truncates to 28.
            int ten_dp_in_pixel = (int) (10.f * this.density + 0.5f);

            bounds.bottom = anchorY - ten_dp_in_pixel;
            bounds.top = bounds.bottom - this.bounds.height();

            // The SOC key is pinned 10 dp from the left edge, and every other key ends 10 dp left
            // of the anchor. For example, anchorX 1000, width 120 and density 2 give right 980 and
            // left 860.
            if (screen == InputKey.SOC) {
                bounds.left = ten_dp_in_pixel;
                bounds.right = bounds.left + this.bounds.width();
            } else {
                bounds.right = anchorX - ten_dp_in_pixel;
                bounds.left = bounds.right - this.bounds.width();
            }
        }

        // Replaces the rectangle object, so a Rect obtained earlier from getBounds no longer
        // follows this overlay.
        this.bounds = bounds;
    }

    public void setAnchor(int x, int y) {
        this.anchorX = x;
        this.anchorY = y;
    }

    public void setBounds(int left, int top, int right, int bottom) {
        if (bounds == null) return;
        bounds.set(left, top, right, bottom);
    }

    public void applyBounds() {
        if (layoutStore != null && bounds != null && !bounds.isEmpty())
            layoutStore.saveLayout(screen, getScreenOrientation(), anchorY,
                    bounds.left, bounds.top, bounds.right, bounds.bottom);
    }

    public Rect getBounds() {
        return bounds;
    }
}
