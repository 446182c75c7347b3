// Stands in for the MOGA controller SDK's ControllerListener (com.bda.controller).
package com.bda.controller;

public interface ControllerListener {
    void onKeyEvent(KeyEvent event);

    void onMotionEvent(MotionEvent event);

    void onStateEvent(StateEvent event);
}
