/*
 * Connects a MOGA controller through the com.bda.controller library and forwards its buttons and
 * sticks to one InputListener, tagging every event with a fixed controller name. Key events pass
 * through unchanged. Motion events are copied into a MotionState, with the trigger values read
 * only when controller state 4 reports 1. pause, resume and destroy forward the activity lifecycle
 * to the library.
 */
package com.multi.emulator.emu;

import android.content.Context;
import android.os.Handler;

import com.bda.controller.Controller;
import com.bda.controller.ControllerListener;
import com.bda.controller.KeyEvent;
import com.bda.controller.MotionEvent;
import com.bda.controller.StateEvent;

public class MogaController
        implements ControllerListener
{
  private Controller controller;
  private final String controllerName = "MOGA Controller";
  private InputListener listener;

  public MogaController(Context context)
  {
    this.controller = Controller.getInstance(context);
    this.controller.init();
    // Callbacks are delivered through a Handler on the constructing thread's Looper.
    this.controller.setListener(this, new Handler());
  }

  public void destroy()
  {
    if (this.controller != null) {
      this.controller.exit();
    }
  }

  @Override
  public void onKeyEvent(KeyEvent event)
  {
    // Events are dropped until setListener supplies a listener.
    if (this.listener != null) {
      this.listener.onKey(event.getAction(), event.getKeyCode(), controllerName);
    }
  }

  @Override
  public void onMotionEvent(MotionEvent event)
  {
    if (this.listener == null) {
      return;
    }
    // Unless this state is 1, both trigger fields stay 0.
    int triggerState = this.controller.getState(4);
    MotionState state = new MotionState();
    state.leftX = event.getAxisValue(android.view.MotionEvent.AXIS_X);
    state.leftY = event.getAxisValue(android.view.MotionEvent.AXIS_Y);
    state.rightX = event.getAxisValue(android.view.MotionEvent.AXIS_Z);
    state.rightY = event.getAxisValue(android.view.MotionEvent.AXIS_RZ);
    if (triggerState == 1)
    {
      state.leftTrigger = event.getAxisValue(android.view.MotionEvent.AXIS_LTRIGGER);
      state.rightTrigger = event.getAxisValue(android.view.MotionEvent.AXIS_RTRIGGER);
    }
    // The hat is always reported centred.
    state.hatX = 0.0F;
    state.hatY = 0.0F;
    this.listener.onMotion(state, controllerName);
  }

  @Override
  public void onStateEvent(StateEvent event) {}

  public void pause()
  {
    if (this.controller != null) {
      this.controller.onPause();
    }
  }

  public void resume()
  {
    if (this.controller != null) {
      this.controller.onResume();
    }
  }

  public void setListener(InputListener listener)
  {
    this.listener = listener;
  }

  public static abstract interface InputListener
  {
    public abstract void onKey(int action, int keyCode, String controllerName);

    public abstract void onMotion(MogaController.MotionState state, String controllerName);
  }

  /**
   * Non-static, so each instance needs an enclosing MogaController.
   */
  public class MotionState
  {
    public float hatX = 0.0F;
    public float hatY = 0.0F;
    public float leftTrigger = 0.0F;
    public float leftX = 0.0F;
    public float leftY = 0.0F;
    public float rightTrigger = 0.0F;
    public float rightX = 0.0F;
    public float rightY = 0.0F;

    public MotionState() {}
  }
}
