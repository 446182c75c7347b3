// Stands in for the MOGA controller SDK's MotionEvent (com.bda.controller): axis values indexed by
// the android.view.MotionEvent axis number.
package com.bda.controller;

public class MotionEvent {
    private final float[] axisValues;

    public MotionEvent(float[] axisValues) {
        this.axisValues = axisValues;
    }

    public float getAxisValue(int axis) {
        return axis < axisValues.length ? axisValues[axis] : 0f;
    }
}
