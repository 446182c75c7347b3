// Stands in for the MOGA controller SDK's Controller (com.bda.controller): no MOGA pad service is
// present, so no pad is connected and the listener is never called.
package com.bda.controller;

import android.content.Context;
import android.os.Handler;

public class Controller {
    private Controller() {
    }

    public static Controller getInstance(Context context) {
        return new Controller();
    }

    public boolean init() {
        return false;
    }

    public void setListener(ControllerListener listener, Handler handler) {
    }

    public int getState(int state) {
        // 0: disconnected / unknown, for every state.
        return 0;
    }

    public void onPause() {
    }

    public void onResume() {
    }

    public void exit() {
    }
}
