/*
 * Draws a translucent cyan or blue box holding two horizontally centred lines of white text, with
 * an optional red outline. The first line is set at construction, and the second is empty until
 * setSecondLine is called. Both lines are measured again with the text paint on every draw.
 * release drops the rectangle, so draw and setBounds then do nothing.
 */
package com.multi.emulator.layout;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

public class TwoLineLabel {
    private Paint fillPaint;
    private Paint textPaint;
    private Paint borderPaint;
    private Rect bounds;
    private String firstLine;
    private String secondLine;
    private boolean borderVisible;
    private boolean hidden;


    public TwoLineLabel(String firstLine, float textSize, boolean blueFill) {
        fillPaint = new Paint();

        // blueFill selects blue instead of cyan.
        if (!blueFill)
            fillPaint.setColor(Color.CYAN);
        else
            fillPaint.setColor(Color.BLUE);

        // An alpha of 128 out of 255 makes the fill about half transparent over whatever lies
        // beneath it.
        fillPaint.setAlpha(128);

        textPaint = new Paint();
        textPaint.setColor(Color.WHITE);
        // The text size is 14 pixels per unit of the size factor; for example, 2.0 gives 28.
        textPaint.setTextSize(14.f * textSize);

        borderPaint = new Paint();
        borderPaint.setAntiAlias(true);
        borderPaint.setColor(Color.RED);

        bounds = new Rect();

        this.firstLine = firstLine;
        this.secondLine = "";
        borderVisible = false;
        hidden = false;
    }

    private Rect measureText(Paint paint, String text) {
        // Get the bounds of the text
        Rect mTextBounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), mTextBounds);

        return mTextBounds;
    }

    public void setBounds(int left, int top, int right, int bottom) {
        if (bounds == null) return;
        bounds.set(left, top, right, bottom);
    }

    public void draw(Canvas canvas) {
        if (bounds == null || hidden) {
            return;
        }

        int firstLineDrawPosX = 0, firstLineDrawPosY = 0;
        int secondLineDrawPosX = 0, secondLineDrawPosY = 0;

        canvas.drawRect(bounds, fillPaint);

        // Centres the first line horizontally and places its baseline half the text height above
        // the box's middle. For example, a box with top 0 and height 100 and text 20 high gives y
        // = 0 + 50 - 10 = 40.
        firstLineDrawPosX = bounds.left + bounds.width() / 2 - measureText(textPaint, firstLine).width() / 2;
        firstLineDrawPosY = bounds.top + bounds.height() / 2 - measureText(textPaint, firstLine).height() / 2;
        canvas.drawText(firstLine, firstLineDrawPosX, firstLineDrawPosY, textPaint);

        secondLineDrawPosX = bounds.left + bounds.width() / 2 - measureText(textPaint, secondLine).width() / 2;
        // The second baseline is one first-line height plus half its own height lower; for
        // example, with both heights at 20, y = 40 + 20 + 10 = 70.
        secondLineDrawPosY = firstLineDrawPosY + measureText(textPaint, firstLine).height() + measureText(textPaint, secondLine).height() / 2;
        canvas.drawText(secondLine, secondLineDrawPosX, secondLineDrawPosY, textPaint);

        if (borderVisible) {
            canvas.drawLine(bounds.left, bounds.top, bounds.left, bounds.bottom, borderPaint);
            canvas.drawLine(bounds.left, bounds.bottom, bounds.right, bounds.bottom, borderPaint);
            canvas.drawLine(bounds.right, bounds.bottom, bounds.right, bounds.top, borderPaint);
            canvas.drawLine(bounds.right, bounds.top, bounds.left, bounds.top, borderPaint);
        }
    }

    public void setSecondLine(String line) {
        secondLine = line;
    }

    public void setBorderVisible(boolean enabled) {
        borderVisible = enabled;
    }

    public boolean isBorderVisible() {
        return borderVisible;
    }

    public Rect getBounds() {
        return bounds;
    }

    public void release() {
        bounds = null;
    }
}
