/*
 * Draws one line of white text at the left edge of a rectangle, with its baseline on the
 * rectangle's middle row, plus an optional red outline. The text size is 18 times the
 * constructor's factor; for example, 1.5 gives 27 pixels. release drops the rectangle, after which
 * draw and setBounds do nothing.
 */
package com.multi.emulator.layout;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

public class TextLabel {
    private Paint textPaint;
    private Paint borderPaint;
    private Rect bounds;
    private String text;
    private boolean borderVisible;
    private boolean hidden;


    public TextLabel(String text, float textSize) {
        textPaint = new Paint();
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(18.f * textSize);

        borderPaint = new Paint();
        borderPaint.setAntiAlias(true);
        borderPaint.setColor(Color.RED);

        bounds = new Rect();

        this.text = text;
        borderVisible = false;
        hidden = false;
    }

    public void setBounds(int left, int top, int right, int bottom) {
        if (bounds == null) return;
        bounds.set(left, top, right, bottom);
    }

    public void draw(Canvas canvas) {
        if (bounds == null || hidden) {
            return;
        }

        int drawPosX = 0, drawPosY = 0;

        drawPosX = bounds.left;
        // drawText treats y as the baseline, so the glyphs sit above the middle row; for example,
        // bounds spanning 0..40 put the baseline at 20.
        drawPosY = bounds.top + bounds.height() / 2;
        canvas.drawText(text, drawPosX, drawPosY, textPaint);

        if (borderVisible) {
            canvas.drawLine(bounds.left, bounds.top, bounds.left, bounds.bottom, borderPaint);
            canvas.drawLine(bounds.left, bounds.bottom, bounds.right, bounds.bottom, borderPaint);
            canvas.drawLine(bounds.right, bounds.bottom, bounds.right, bounds.top, borderPaint);
            canvas.drawLine(bounds.right, bounds.top, bounds.left, bounds.top, borderPaint);
        }
    }

    public void setHidden(boolean enabled) {
        hidden = enabled;
    }

    public boolean isBorderVisible() {
        return borderVisible;
    }

    /**
     * Returns the paint object itself, so callers can measure text at this label's size or change
     * it.
     */
    public Paint getTextPaint() {
        return textPaint;
    }

    public void setBorderVisible(boolean enabled) {
        borderVisible = enabled;
    }

    public Rect getBounds() {
        return bounds;
    }

    public void release() {
        bounds = null;
    }
}
