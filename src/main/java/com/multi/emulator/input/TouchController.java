/*
 * Mirrors Android touch input into a fixed pool of six TouchPoint slots that other code reads
 * through the public pointers array. onTouchEvent decodes each event and hands it to the press,
 * move or release helpers, which locate a slot by pointer id. Multi-touch handling is chosen once
 * in the constructor from the device feature; without it, every event uses pointer id 0. The slots
 * are created once and only reused afterwards.
 */
package com.multi.emulator.input;

import android.content.Context;
import android.content.pm.PackageManager;
import android.view.MotionEvent;

public class TouchController
{
    private final String tag = TouchController.class.getSimpleName();
    private final boolean multiTouch;

    /**
     * x and y hold the latest position, startX and startY where the touch went down, and active
     * marks whether the slot currently holds a touch.
     */
    public static class TouchPoint
    {
        public int x, y;
        public int startX,startY;
        /**
         * Android pointer ids are never negative, so -1 matches no event, and a new slot can only
         * be claimed through the free-slot search.
         */
        public int pointerId = -1;
        public boolean active = false;
        public boolean pending = false;
    }

    public TouchPoint[] pointers = new TouchPoint[6];

    public TouchController(Context context)
    {
        // Checks if we can handle multitouch.
        multiTouch = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH);

        // Initializes the pointer objects.
        for (int i = 0; i < pointers.length; i++)
        {
            pointers[i] = new TouchPoint();
        }
    }

    // Called when a pointer goes up or is cancelled.
    private void releasePointer(int pointerId)
    {
        // Leaves pointerId and the coordinates in place, so a later press with the same id lands
        // in this same slot.
        for (TouchPoint pointer : pointers)
        {
            if (pointer.pointerId == pointerId)
            {
                pointer.active = false;
                pointer.pending = false;
                return;
            }
        }
    }

    // Called when a pointer goes down.
    private void pressPointer(int pointerId, int x, int y)
    {
        // A slot that already carries this id is reused, even if it is inactive. New ids are
        // assigned only when none matches, so each id occupies at most one slot.
        for (TouchPoint pointer : pointers)
        {
            if (pointer.pointerId == pointerId)
            {
                pointer.x = x;
                pointer.y = y;
                pointer.active = true;
                pointer.startX = x;
                pointer.startY = y;
                return;
            }
        }

        // Otherwise the first inactive slot is taken. If all six are active, the touch is dropped
        // without any record.
        for (TouchPoint pointer : pointers)
        {
            if (!pointer.active)
            {
                pointer.pointerId = pointerId;
                pointer.x = x;
                pointer.y = y;
                pointer.active = true;
                pointer.startX = x;
                pointer.startY = y;
                return;
            }
        }
    }

    // Called when a pointer moves.
    private void movePointer(int pointerId, int x, int y)
    {
        for (TouchPoint pointer : pointers)
        {
            if (pointer.pointerId == pointerId)
            {
                pointer.x = x;
                pointer.y = y;
                break;
            }
        }
    }

    // Called when touch events happen.
    public synchronized void onTouchEvent(MotionEvent event)
    {
        final int action = event.getAction() & MotionEvent.ACTION_MASK;

        if (multiTouch)
        {
            // For pointer down and up events, the high byte says which pointer changed. For
            // example, action 0x0105 gives index (0x0105 & 0xff00) >> 8 = 1 with masked action 5,
            // a second finger down. Other actions yield index 0.
            final int index = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
            final int pointerId = event.getPointerId(index);

            switch (action)
            {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_POINTER_DOWN:
                    pressPointer(pointerId, (int) event.getX(index), (int) event.getY(index));
                    break;

                case MotionEvent.ACTION_MOVE:
                    // A move event carries every pointer at once, so each one is updated by its
                    // own id rather than by index.
                    for (int i = 0; i < event.getPointerCount(); i++)
                    {
                        movePointer(event.getPointerId(i), (int) event.getX(i), (int) event.getY(i));
                    }
                    break;

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_POINTER_UP:
                // Cancel and outside are treated like a lift, so no slot stays active once the
                // gesture ends.
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_OUTSIDE:
                    releasePointer(pointerId);
                    break;
            }
        }
        else
        {
            // With only one tracked position, slot 0 receives id 0 on the first press and keeps
            // it, so no other slot is ever used.
            final int x = (int) event.getX();
            final int y = (int) event.getY();

            switch (action)
            {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_POINTER_DOWN:
                    pressPointer(0, x, y);
                    break;

                case MotionEvent.ACTION_MOVE:
                    movePointer(0, x, y);
                    break;

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_POINTER_UP:
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_OUTSIDE:
                    releasePointer(0);
                    break;
            }
        }
    }
}
