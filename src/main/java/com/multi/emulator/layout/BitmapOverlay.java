/*
 * Draws a bitmap decoded from an app resource, scaled into a movable destination rectangle, with
 * optional hiding and a red outline along that rectangle. The constructor sets the source
 * rectangle to the whole bitmap and starts the destination at the bitmap's own size. Callers then
 * move the bitmap with setBounds and paint it with draw. After recycle, the bitmap and both
 * rectangles are null, so draw and setBounds do nothing.
 */
package com.multi.emulator.layout;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

public class BitmapOverlay {
    private Rect bounds;
    private Rect srcRect;
    private Bitmap bitmap;
    /**
     * One paint is used for both the bitmap and the outline, so setAlpha fades the outline as
     * well.
     */
    private Paint paint;
    private boolean hidden;

    private boolean borderVisible;

    public BitmapOverlay(Context context, int resourceID) {
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.RED);

        bounds = new Rect();

        try {
            bitmap = BitmapFactory.decodeResource(context.getResources(), resourceID);
            srcRect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
            bounds.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
        } catch (OutOfMemoryError e) {
            srcRect = null;
            bitmap = null;
            e.printStackTrace();
        }

        borderVisible = false;
        hidden = false;
    }

    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    public void setBounds(int left, int top, int right, int bottom) {
        if (bounds == null) return;
        bounds.set(left, top, right, bottom);
    }

    public void draw(Canvas canvas) {
        // Zero-size rectangles are also skipped; for example, setBounds(10, 10, 10, 50) gives zero
        // width, so nothing is drawn.
        if ((srcRect == null || srcRect.isEmpty()) || (bounds == null || bounds.isEmpty()) || bitmap == null || hidden) {
            return;
        }

        canvas.drawBitmap(bitmap, srcRect, bounds, paint);

        if (borderVisible) {
            canvas.drawLine(bounds.left, bounds.top, bounds.left, bounds.bottom, paint);
            canvas.drawLine(bounds.left, bounds.bottom, bounds.right, bounds.bottom, paint);
            canvas.drawLine(bounds.right, bounds.bottom, bounds.right, bounds.top, paint);
            canvas.drawLine(bounds.right, bounds.top, bounds.left, bounds.top, paint);
        }
    }

    public void setHidden(boolean enabled) {
        hidden = enabled;
    }

    public boolean isBorderVisible() {
        return borderVisible;
    }

    public Rect getBounds() {
        return bounds;
    }

    public void setBorderVisible(boolean enabled) {
        borderVisible = enabled;
    }

    public void recycle() {
        srcRect = null;
        bounds = null;

        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
    }
}
