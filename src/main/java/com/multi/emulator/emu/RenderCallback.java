/*
 * Turns the emulator's settings and saved preferences into a list of on-screen buttons, one or two
 * slanted d-pads and up to two analog sticks. Touch events go through handleTouch to
 * TouchController and then to processTouches. That step rebuilds the selected player's touch mask,
 * the stick axes and the edge flags of the macro, menu and fast-forward buttons, and for NDS it
 * sends the touch-pad position straight to EmulatorCore. Other input code feeds the external and
 * extra masks through setButtons, setMacroButtons, pressButton and releaseButton. sendInput is the
 * only step that merges all of these for one player and pushes the key word and stick axes to the
 * core. The press-style input calls and handleTouch also hide or show every overlay together when
 * auto-hide is on.
 */
package com.multi.emulator.emu;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MotionEvent;

import com.multi.emulator.EmulatorCore;
import com.multi.emulator.R;
import com.multi.emulator.checks.CoreSettings;
import com.multi.emulator.input.TouchController;

import java.util.ArrayList;

/**
 * Builds the on-screen overlays for the configured console and keeps two players' input words.
 * Each word merges touch, external and extra keys and applies auto repeat to A, B, X and Y before
 * handing the result to EmulatorCore. Every key mask is a bit flag ORed into an int. GlRenderView
 * calls the texture, draw and size hooks on the GL thread.
 */
public class RenderCallback
{
    /**
     * Used only as the log tag for bad ids given to setRapidFire and isRapidFire.
     */
    private final String tag= RenderCallback.class.getSimpleName();
    private Context context;
    /**
     * Order matters: processTouches walks this list in order, and A and B are added before the A+B
     * combination button (mask 3), so abTouched is already known when that button is reached.
     */
    private ArrayList<ButtonRenderer> buttons;
    private ArrayList<SlantDpadRenderer> dpads;
    /**
     * A and B are always created. X and Y stay null unless the platform has X/Y buttons (outside
     * MD) or has C/Z buttons with the six-button pad preference on, so every use of them checks
     * for null.
     */
    private ButtonRenderer buttonA;
    private ButtonRenderer buttonB;
    private ButtonRenderer buttonX;
    private ButtonRenderer buttonY;
    private TouchController touchTracker;
    private CoreSettings coreConfig;
    private SharedPreferences prefs;
    private Vibrator vibrator;

    private boolean autoHide;
    private long lastVibrateTime;
    private int vibrateStrength;

    /**
     * Per-player keys from touch. processTouches rebuilds only the selected player's entry, while
     * pressButton and releaseButton can change either entry.
     */
    private int[] pressedMask;
    private int[] externalMask;
    private int[] extraMask;
    /**
     * The last word sent per player. sendInput copies the non-ABXY bits fresh each call, but the
     * A, B, X and Y bits are carried over from the previous call so auto repeat can toggle them.
     */
    private int[] outputMask;
    /**
     * Per player: left X, left Y, right X, right Y. 127 is the centre, and setAnalog maps -1..1 to
     * 0..254.
     */
    private int[][] stickAxes;

    /**
     * The player that touch input drives. sendInput and the mask setters take their player as an
     * argument instead.
     */
    private int playerIndex;

    private JoystickRenderer leftStick;
    private boolean leftStickEnabled;

    private JoystickRenderer rightStick;
    private boolean rightStickEnabled;

    private boolean touchEnabled;
    /**
     * Set by setAnalog and never cleared, so it lets sendInput push axes even when no stick
     * overlay exists.
     */
    private boolean analogTouched;

    /**
     * Each held/justPressed pair turns the held state of a button into a one-event "just pressed"
     * edge in processTouches.
     */
    private boolean macroHeld;
    private boolean macroJustPressed;

    private boolean menuHeld;
    private boolean menuJustPressed;

    private boolean ffHeld;
    private boolean ffJustPressed;

    public RenderCallback(Context context, float scale)
    {
        this.context= context;
        touchTracker= new TouchController(this.context);
        prefs= PreferenceManager.getDefaultSharedPreferences(this.context);
        coreConfig= new CoreSettings(context);

        autoHide= false;

        macroHeld= false;
        macroJustPressed= false;
        menuHeld= false;
        menuJustPressed= false;
        ffHeld= false;
        ffJustPressed= false;

        pressedMask= new int[2];
        extraMask= new int[2];
        externalMask= new int[2];
        stickAxes= new int[2][4];
        outputMask= new int[2];

        // Both players start with no keys and all four axes at 127, the same centre value that
        // processTouches writes when a stick is let go.
        for(int i= 0; i < 2; i= i+1)
        {
            pressedMask[i]= 0;
            extraMask[i]= 0;
            externalMask[i]= 0;

            stickAxes[i][0]= 127;
            stickAxes[i][1]= 127;
            stickAxes[i][2]= 127;
            stickAxes[i][3]= 127;

            outputMask[i]= 0;
        }

        buttons= new ArrayList<ButtonRenderer>();
        dpads= new ArrayList<SlantDpadRenderer>();

        playerIndex= 0;

        // The third argument is the id used by setRapidFire and isRapidFire, and the fourth is the
        // mask bit. A is 1 and B is 2.
        buttonA= new ButtonRenderer(this.context, scale, 0, 1, coreConfig.getButtonDrawable(0, false), coreConfig.getButtonDrawable(0, true));
        // B uses mask 2 and Start uses mask 4 with id 2. The ids are the ones setRapidFire and
        // isRapidFire switch on only for 0, 1, 12 and 13.
        buttonB= new ButtonRenderer(this.context, scale, 1, 2, coreConfig.getButtonDrawable(1, false), coreConfig.getButtonDrawable(1, true));
        ButtonRenderer buttonStart= new ButtonRenderer(this.context, scale, 2, 4, R.drawable.input_btn_start, R.drawable.input_btn_start_o);
        buttons.add(buttonA);
        buttons.add(buttonB);
        buttons.add(buttonStart);

        // Id 16, with a neutral image followed by the eight direction images. The pad's keyState
        // bits are ORed into pressedMask by processTouches.
        dpads.add(new SlantDpadRenderer(this.context, scale, 16, new int[]{
            R.drawable.input_btn_dpad, R.drawable.input_btn_dpad_up_o, R.drawable.input_btn_dpad_right_o,
            R.drawable.input_btn_dpad_down_o, R.drawable.input_btn_dpad_left_o, R.drawable.input_btn_dpad_up_right_o,
            R.drawable.input_btn_dpad_down_right_o, R.drawable.input_btn_dpad_down_left_o, R.drawable.input_btn_dpad_up_left_o}));

        // Mask 3 is A|B (1|2). That value is what makes applyOpacity give this button alpha 0 and
        // what makes processTouches treat it as the combination button.
        if(prefs.getBoolean("checkbox_input_ab_detect_key", true)){ buttons.add(new ButtonRenderer(this.context, scale, 28, 3, coreConfig.getButtonDrawable(28, false), coreConfig.getButtonDrawable(28, true))); }

        // WonderSwan Color gets a second d-pad with id 17. It uses the same images, and its
        // keyState is merged the same way.
        if(coreConfig.isPlatform("WSC"))
        {
            dpads.add(new SlantDpadRenderer(this.context, scale, 17, new int[]{
                R.drawable.input_btn_dpad, R.drawable.input_btn_dpad_up_o, R.drawable.input_btn_dpad_right_o,
                R.drawable.input_btn_dpad_down_o, R.drawable.input_btn_dpad_left_o, R.drawable.input_btn_dpad_up_right_o,
                R.drawable.input_btn_dpad_down_right_o, R.drawable.input_btn_dpad_down_left_o, R.drawable.input_btn_dpad_up_left_o}));
        }

        if(coreConfig.hasSelectButton())
        {
            buttons.add(new ButtonRenderer(this.context, scale, 3, 8, R.drawable.input_btn_select, R.drawable.input_btn_select_o));
        }

        // On MD, X and Y are only created further down, through the C/Z branch with the six-button
        // preference.
        if(!coreConfig.isPlatform("MD"))
        {
            if(coreConfig.hasXYButtons())
            {
                buttonX= new ButtonRenderer(this.context, scale, 12, 4096, coreConfig.getButtonDrawable(12, false), coreConfig.getButtonDrawable(12, true));
                buttonY= new ButtonRenderer(this.context, scale, 13, 8192, coreConfig.getButtonDrawable(13, false), coreConfig.getButtonDrawable(13, true));
                buttons.add(buttonX);
                buttons.add(buttonY);
            }
        }

        if(coreConfig.hasLRButtons())
        {
            ButtonRenderer buttonL= new ButtonRenderer(this.context, scale, 14, 16384, coreConfig.getButtonDrawable(14, false), coreConfig.getButtonDrawable(14, true));
            ButtonRenderer buttonR= new ButtonRenderer(this.context, scale, 15, 32768, coreConfig.getButtonDrawable(15, false), coreConfig.getButtonDrawable(15, true));
            buttons.add(buttonL);
            buttons.add(buttonR);
        }

        if(coreConfig.hasCZButtons())
        {
            ButtonRenderer buttonC= new ButtonRenderer(this.context, scale, 24, 65536, R.drawable.input_btn_c, R.drawable.input_btn_c_o);
            buttons.add(buttonC);

            if(prefs.getBoolean("key_checkbox_core_6button_pad_md", false))
            {
                ButtonRenderer buttonZ= new ButtonRenderer(this.context, scale, 25, 131072, R.drawable.input_btn_z, R.drawable.input_btn_z_o);
                buttonX= new ButtonRenderer(this.context, scale, 12, 4096, coreConfig.getButtonDrawable(12, false), coreConfig.getButtonDrawable(12, true));
                buttonY= new ButtonRenderer(this.context, scale, 13, 8192, coreConfig.getButtonDrawable(13, false), coreConfig.getButtonDrawable(13, true));
                buttons.add(buttonX);
                buttons.add(buttonY);
                buttons.add(buttonZ);
            }
        }

        // L2 and R2 use mask 262144 and 524288. The N64 Z trigger below reuses 262144, and only
        // one of these platforms is active at a time.
        if(coreConfig.isPlatform("PSX"))
        {
            ButtonRenderer buttonL2= new ButtonRenderer(this.context, scale, 26, 262144, R.drawable.input_btn_l2, R.drawable.input_btn_l2_o);
            ButtonRenderer buttonR2= new ButtonRenderer(this.context, scale, 27, 524288, R.drawable.input_btn_r2, R.drawable.input_btn_r2_o);
            buttons.add(buttonL2);
            buttons.add(buttonR2);

            if(prefs.getBoolean("key_checkbox_input_l3r3_psx", false))
            {
                ButtonRenderer buttonL3= new ButtonRenderer(this.context, scale, 29, 1048576, R.drawable.input_btn_l3, R.drawable.input_btn_l3_o);
                ButtonRenderer buttonR3= new ButtonRenderer(this.context, scale, 30, 2097152, R.drawable.input_btn_r3, R.drawable.input_btn_r3_o);
                buttons.add(buttonL3);
                buttons.add(buttonR3);
            }
        }

        // Left-stick defaults: off for PSX, on for PSP, and always on for other platforms with an
        // analog stick. Only PSX can have a right stick.
        if(coreConfig.hasAnalogStick())
        {
            if(coreConfig.isPlatform("PSX")){ leftStickEnabled= prefs.getBoolean("key_checkbox_input_analog_stick_l_psx", false); }
            else if(coreConfig.isPlatform("PSP")){ leftStickEnabled= prefs.getBoolean("key_checkbox_input_analog_stick_l_psp", true); }
            else { leftStickEnabled= true; }
            if(leftStickEnabled){ leftStick= new JoystickRenderer(this.context, scale, 32, new int[]{R.drawable.input_btn_stick_bg, R.drawable.input_btn_stick}); }

            if(coreConfig.isPlatform("PSX")){ rightStickEnabled= prefs.getBoolean("key_checkbox_input_analog_stick_r_psx", false); }
            else { rightStickEnabled= false; }
            if(rightStickEnabled){ rightStick= new JoystickRenderer(this.context, scale, 33, new int[]{R.drawable.input_btn_stick_bg, R.drawable.input_btn_stick}); }
        }

        if(coreConfig.isPlatform("N64"))
        {
            buttons.add(new ButtonRenderer(this.context, scale, 34, 256, R.drawable.input_btn_c1, R.drawable.input_btn_c1_o));
            buttons.add(new ButtonRenderer(this.context, scale, 35, 512, R.drawable.input_btn_c2, R.drawable.input_btn_c2_o));
            buttons.add(new ButtonRenderer(this.context, scale, 36, 1024, R.drawable.input_btn_c3, R.drawable.input_btn_c3_o));
            buttons.add(new ButtonRenderer(this.context, scale, 37, 2048, R.drawable.input_btn_c4, R.drawable.input_btn_c4_o));
            buttons.add(new ButtonRenderer(this.context, scale, 38, 262144, R.drawable.input_btn_z_trigger, R.drawable.input_btn_z_trigger_o));
        }

        if(coreConfig.isPlatform("NES"))
        {
            if(prefs.getBoolean("key_checkbox_core_enable_mic_nes", false))
            {
                // Integer.MIN_VALUE is bit 31, the sign bit of the input word.
                buttons.add(new ButtonRenderer(this.context, scale, 31, Integer.MIN_VALUE, R.drawable.input_btn_mic, R.drawable.input_btn_mic_o));
            }
        }

        // Mask 0 adds no bits to any input word. processTouches only records a fresh press for it
        // in macroJustPressed.
        if(prefs.getBoolean(coreConfig.getPrefKey("key_checkbox_input_enable_macro"), false)){ buttons.add(new ButtonRenderer(this.context, scale, 39, 0x0, R.drawable.input_btn_macro, R.drawable.input_btn_macro_o)); }

        // 0x40000000 is bit 30. processTouches reports this button through menuJustPressed instead of
        // pressedMask.
        if(prefs.getBoolean("checkbox_show_game_menu", true)){ buttons.add(new ButtonRenderer(this.context, scale, 23, 0x40000000, R.drawable.ic_menu, R.drawable.ic_menu)); }

        // 0x20000000 is bit 29. Like the menu button, it is reported through ffJustPressed.
        if(prefs.getBoolean("key_checkbox_show_fast_forward", true)){ buttons.add(new ButtonRenderer(this.context, scale, 21, 0x20000000, R.drawable.btn_fast_forward, R.drawable.btn_fast_forward)); }

        // analogTouched starts false, so axes are sent only for enabled sticks until setAnalog is
        // first called.
        analogTouched= false;
        touchEnabled= coreConfig.isPlatform("NDS") && prefs.getBoolean("key_checkbox_input_enable_touch_input_nds", true);

        // applyOpacity has to run after every overlay has been created and the stick flags are
        // set, because it walks all of them and checks those flags.
        loadAutoHideSetting();
        applyOpacity();
        loadVibrateSettings();

        // enabled and visible are the draw gates of ButtonRenderer and JoystickRenderer.
        for(int i= 0; i < buttons.size(); i= i+1){ buttons.get(i).loadBitmaps(); buttons.get(i).enabled= true; }
        for(int i= 0; i < dpads.size(); i= i+1){ dpads.get(i).loadBitmaps(); dpads.get(i).visible= true; }
        // A stick is created only when its flag is true, so every later stick call checks the flag
        // before touching the object. The edge fade of 40 applies only on PSX.
        if(leftStickEnabled){ leftStick.loadBitmaps(); leftStick.visible= true; if(coreConfig.isPlatform("PSX")){ leftStick.setEdgeFade(40); } }
        if(rightStickEnabled){ rightStick.loadBitmaps(); rightStick.visible= true; if(coreConfig.isPlatform("PSX")){ rightStick.setEdgeFade(40); } }

        // Runs last because it checks buttonX and buttonY for null, and those are set by the
        // platform branches above.
        loadRepeatSettings();
    }


    /* public methods */
    public void reloadLayout()
    {
        // Only the flags are reread here. Overlays created in the constructor are kept as they
        // are, so a stick it did not create stays off.
        if(coreConfig.isPlatform("N64")){ leftStickEnabled= true; }
        else { leftStickEnabled= leftStick != null && prefs.getBoolean("key_checkbox_input_analog_stick_l_psx", false); }
        // Requiring rightStick to be non-null keeps the flag-guarded texture, draw and touch code
        // from ever reaching a right stick that was not built.
        rightStickEnabled= rightStick != null && prefs.getBoolean("key_checkbox_input_analog_stick_r_psx", false);
        touchEnabled= coreConfig.isPlatform("NDS") && prefs.getBoolean("key_checkbox_input_enable_touch_input_nds", true);
    }

    /**
     * Changes only which player processTouches writes. A touch press already recorded stays in the
     * old player's pressedMask.
     */
    public void setPlayer(int player){ playerIndex= player; }

    /**
     * Buttons and sticks take the view size, and d-pads recompute their layout from it. The
     * on-screen positions depend on this call.
     */
    public void onSurfaceSizeChanged(int width, int height)
    {
        for(int i= 0; i < buttons.size(); i= i+1){ buttons.get(i).setViewSize(width, height); }
        for(int i= 0; i < dpads.size(); i= i+1){ dpads.get(i).layout(width, height); }
        if(leftStickEnabled){ leftStick.setViewSize(width, height); }
        if(rightStickEnabled){ rightStick.setViewSize(width, height); }
    }

    /**
     * GL thread. The bitmaps are kept, because the textures are made again on every surface change.
     */
    public void onTexturesCreated()
    {
        for(int i= 0; i < buttons.size(); i= i+1){ buttons.get(i).uploadTextures(); }
        for(int i= 0; i < dpads.size(); i= i+1){ dpads.get(i).uploadTextures(); }
        if(leftStickEnabled){ leftStick.uploadTextures(); }
        if(rightStickEnabled){ rightStick.uploadTextures(); }
    }

    /**
     * Deletes only the GL textures. The bitmaps stay, so the next onTexturesCreated can upload
     * them again.
     */
    public void onTexturesReleased()
    {
        for(int i= 0; i < buttons.size(); i= i+1){ buttons.get(i).deleteTextures(); }
        for(int i= 0; i < dpads.size(); i= i+1){ dpads.get(i).deleteTextures(); }
        if(leftStickEnabled){ leftStick.deleteTextures(); }
        if(rightStickEnabled){ rightStick.deleteTextures(); }
    }

    /**
     * Draws buttons, then d-pads, then sticks. Hidden overlays skip their own drawing.
     */
    public void onDrawOverlay()
    {
        for(int i= 0; i < buttons.size(); i= i+1){ buttons.get(i).draw(); }
        for(int i= 0; i < dpads.size(); i= i+1){ dpads.get(i).draw(); }
        if(leftStickEnabled){ leftStick.draw(); }
        if(rightStickEnabled){ rightStick.draw(); }
    }

    /**
     * The ids match the constructor ids of A, B, X and Y. X and Y are silently ignored when they
     * were not created, and any other id is only logged.
     */
    public void setRapidFire(int id, boolean isOn)
    {
        switch(id)
        {
            case 0 : buttonA.autoRepeat= isOn;
                break;

            case 1 : buttonB.autoRepeat= isOn;
                break;

            case 12 : if(buttonX != null){ buttonX.autoRepeat= isOn; }
                break;

            case 13 : if(buttonY != null){ buttonY.autoRepeat= isOn; }
                break;

            default : Log.e(tag, "argument error in setRapidFire()");
                break;
        }
    }

    /**
     * Updates the flag that gates the NDS touch-pad block in processTouches.
     */
    public void setTouchInputEnabled(boolean touch)
    {
        touchEnabled= touch;

        SharedPreferences.Editor e= prefs.edit();
        // Persists the choice, so the constructor and reloadLayout pick it up again.
        e.putBoolean("key_checkbox_input_enable_touch_input_nds", touch);
        e.apply();
    }

    /**
     * Feeds stick axes from outside the overlay, for example a physical controller. Id 32 is the
     * left stick, id 33 is the right stick, and any other id changes no axis. It returns true only
     * when both axes are outside the dead zone.
     */
    public boolean setAnalog(int player, int id, float x, float y)
    {
        // Once set, this flag is never cleared, so sendInput sends stick values on every later
        // call even when no stick overlay is enabled.
        analogTouched= true;

        // Dead zone: |value| < 0.1 snaps to 0. For example, x = 0.05 becomes 127, and x = 0.5
        // gives (int)63.5 + 127 = 190.
        boolean moveToCentreX= (-0.1 < x && x < 0.1);
        boolean moveToCentreY= (-0.1 < y && y < 0.1);

        if(moveToCentreX){ x= 0.0f; }
        if(moveToCentreY){ y= 0.0f; }

        if(id == 32)
        {
            /*noinspection PointlessArithmeticExpression*/ stickAxes[player][0]= (int)(1*127*x) + 127;
            /*noinspection PointlessArithmeticExpression*/ stickAxes[player][1]= (int)(1*127*y) + 127;
        }
        else if(id == 33)
        {
            /*noinspection PointlessArithmeticExpression*/ stickAxes[player][2]= (int)(1*127*x) + 127;
            /*noinspection PointlessArithmeticExpression*/ stickAxes[player][3]= (int)(1*127*y) + 127;
        }

        // a stick moved away from the centre on both axes hides the on-screen controls
        if(!moveToCentreX && !moveToCentreY)
        {
            setControlsVisible(false);

            return true;
        }
        else
        {
            return false;
        }
    }

    public boolean handleTouch(MotionEvent e)
    {
        // Showing the controls first means any touch brings back overlays that auto-hide had
        // hidden.
        setControlsVisible(true);

        // The tracker updates its pointer array from the event. processTouches then reads only
        // that array. The method always returns true.
        touchTracker.onTouchEvent(e);
        processTouches();

        return true;
    }

    /**
     * Clears only the extra keys from setMacroButtons. Touch and external masks stay as they are.
     */
    public void releaseAllButtons(int player){ extraMask[player]= 0; }

    /**
     * Does nothing unless auto-hide is on. With it on, every button, d-pad and enabled stick is
     * shown or hidden together.
     */
    private void setControlsVisible(boolean show)
    {
        if(autoHide)
        {
            for(int i= 0; i < buttons.size(); i= i+1){ buttons.get(i).enabled= show; }
            for(int i= 0; i < dpads.size(); i= i+1){ dpads.get(i).visible= show; }
            if(leftStickEnabled){ leftStick.visible= show; }
            if(rightStickEnabled){ rightStick.visible= show; }
        }
    }

    /**
     * ORs into the extra mask, so repeated calls build up keys until releaseAllButtons clears
     * them.
     */
    public void setMacroButtons(int player, int mask){ extraMask[player]= extraMask[player] | mask; }

    public boolean isTouchInputEnabled(){ return touchEnabled; }

    /**
     * Called once per frame step for a player. It merges the three key sources, runs the A/B/X/Y
     * auto repeat on the merged word and sends the result. Because repeat counts calls, the repeat
     * speed depends on how often this runs.
     */
    public void sendInput(int player)
    {
        int keys= pressedMask[player] | externalMask[player] | extraMask[player];
        ButtonRenderer[] repeatButtons;
        int abxy;
        // X and Y join the repeat set only when both exist.
        if(buttonX != null && buttonY != null)
        {
            abxy= buttonA.mask | buttonB.mask | buttonX.mask | buttonY.mask;
            repeatButtons= new ButtonRenderer[]{buttonA, buttonB, buttonX, buttonY};
        }
        else
        {
            abxy= buttonA.mask | buttonB.mask;
            repeatButtons= new ButtonRenderer[]{buttonA, buttonB};
        }

        // keys other than ABXY are taken as they are, ABXY keep their state for auto repeat
        outputMask[player]= (~abxy & keys) | (outputMask[player] & abxy);

        for(ButtonRenderer b : repeatButtons)
        {
            if(b.autoRepeat)
            {
                // A held repeat key toggles its bit every 30 / repeatRate calls. With rate 2 the
                // period is 15 and offPeriod is 14: the bit is on for the first 14 calls, then
                // flips every 15 calls. With rate 30 the period is 1, and the bit set on the first
                // press is flipped off in the same call.
                if((b.mask & keys) > 0)
                {
                    int activityPeriod= 30 / b.repeatRate;
                    int offPeriod= activityPeriod - 1;

                    // A counter of -1 means the key was up. A fresh press turns the bit on at
                    // once, so a tap is never lost.
                    if(b.repeatCounters[player] == -1) // initial press
                    {
                        outputMask[player] |= b.mask;
                        b.repeatCounters[player]= 0;
                    }

                    if(b.repeatCounters[player] == offPeriod)
                    {
                        if((outputMask[player] & b.mask) > 0)
                        {
                            outputMask[player] &= ~b.mask;
                        }
                        else
                        {
                            outputMask[player] |= b.mask;
                        }

                        b.repeatCounters[player]= 0;
                    }
                    else
                    {
                        b.repeatCounters[player]++;
                    }
                }
                else
                {
                    // On release the bit clears and the counter goes back to -1, so the next press
                    // starts with the bit on.
                    outputMask[player] &= ~b.mask;
                    b.repeatCounters[player]= -1;
                }
            }
            else
            {
                // Without repeat the bit simply follows the merged keys. Resetting the counter
                // means that turning repeat on later starts from a fresh press.
                outputMask[player] &= ~b.mask;
                outputMask[player] |= (b.mask & keys);
                b.repeatCounters[player]= -1;
            }
        }

        EmulatorCore.setKeyState(player, outputMask[player]);
        // The core gets axes only when a stick overlay is enabled or setAnalog has been used.
        // Otherwise it receives only key states.
        if(leftStickEnabled || rightStickEnabled || analogTouched)
        {
            EmulatorCore.setAnalogInput(player, stickAxes[player][0], stickAxes[player][1], stickAxes[player][2], stickAxes[player][3]);
        }
    }

    /**
     * Adds to the touch mask for the given player and hides the overlays when auto-hide is on. For
     * the touch player, the next processTouches wipes these bits.
     */
    public void pressButton(int player, int mask){ pressedMask[player]= pressedMask[player] | mask; setControlsVisible(false); }

    /**
     * Replaces the player's external mask instead of adding to it. Extra keys accumulate until
     * releaseAllButtons is called.
     */
    public void setButtons(int player, int mask){ externalMask[player]= mask; setControlsVisible(false); }

    /**
     * Reports false for X or Y when that button does not exist. Unknown ids are logged and also
     * return false.
     */
    public boolean isRapidFire(int id)
    {
        switch(id)
        {
            case 0 : return buttonA.autoRepeat;

            case 1 : return buttonB.autoRepeat;

            case 12 : if(buttonX != null){ return buttonX.autoRepeat; }
                else { return false; }

            case 13 : if(buttonY != null){ return buttonY.autoRepeat; }
                else { return false; }

            default : Log.e(tag, "argument error in isRapidFire()");
                return false;
        }
    }

    /**
     * Clears bits only in the touch mask. External and extra keys are not affected.
     */
    public void releaseButton(int player, int mask){ pressedMask[player]= pressedMask[player] & ~mask; }

    public int getPlayer(){ return playerIndex; }

    /**
     * These edge flags are set by processTouches and keep their value until the next touch event.
     * Reading them does not clear them, so a caller polling more often than touches arrive sees
     * the same press more than once.
     */
    public boolean isMacroPressed(){ return macroJustPressed; }

    public boolean isMenuPressed(){ return menuJustPressed; }

    public boolean isFastForwardPressed(){ return ffJustPressed; }

    /**
     * Frees the bitmaps. Textures made later upload nothing.
     */
    public void release()
    {
        // Only overlays that exist are released: stick objects are skipped when their flag is
        // false.
        for(int i= 0; i < buttons.size(); i= i+1){ buttons.get(i).recycleBitmaps(); }
        for(int i= 0; i < dpads.size(); i= i+1){ dpads.get(i).releaseBitmaps(); }
        if(leftStickEnabled){ leftStick.recycleBitmaps(); }
        if(rightStickEnabled){ rightStick.recycleBitmaps(); }
    }


    /* private methods */
    private void loadVibrateSettings()
    {
        // The service lookup can return null on devices without a vibrator, and vibrate() checks
        // for that.
        vibrator= (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
        // Vibration off is strength 0.
        vibrateStrength= 0;
        // The strength is used both as the buzz length in milliseconds and as a throttle. For
        // example, 40 gives a 40 ms buzz at most once every 200 ms.
        if(prefs.getBoolean("key_checkbox_touch_vibrate", false)){ vibrateStrength= prefs.getInt("key_input_vibrate_adjust", 40); }
    }

    /**
     * Any value other than "on" turns auto-hide off, and setControlsVisible then does nothing.
     */
    private void loadAutoHideSetting(){ autoHide= prefs.getString("key_list_auto_hide_virtual_input", "on").equals("on"); }

    private void applyOpacity()
    {
        // The preference is a percentage turned into 0..255 alpha: 100 gives 255, and 50 gives 127
        // through integer division.
        int alpha= prefs.getInt("pref_vpad_alpha_key", 100);
        alpha= (alpha * 255) / 100;
        for(int i= 0; i < buttons.size(); i= i+1)
        {
            if(buttons.get(i).mask == 3){ buttons.get(i).alpha= 0; } // the A+B combination button is invisible
            else { buttons.get(i).alpha= alpha; }
        }
        for(int i= 0; i < dpads.size(); i= i+1){ dpads.get(i).alpha= alpha; }
        if(leftStickEnabled){ leftStick.alpha= alpha; }
        if(rightStickEnabled){ rightStick.alpha= alpha; }
    }

    private void loadRepeatSettings()
    {
        // Each rate sets how many sendInput calls a repeat phase lasts: 30 / rate, so rate 2 gives
        // 15 calls, rate 7 gives 4 and rate 30 gives 1.
        int aRate= prefs.getInt("key_input_a_repeat", 2);
        // The clamp keeps 30 / rate at 1 or more and avoids a zero divisor in sendInput. Rates
        // 16..30 all give the same period because of integer division.
        if(aRate < 2){ aRate = 2; }
        if(aRate > 30){ aRate = 30; }
        buttonA.repeatRate= aRate;
        int bRate= prefs.getInt("key_input_b_repeat", 2);
        if(bRate < 2){ bRate = 2; }
        if(bRate > 30){ bRate = 30; }
        buttonB.repeatRate= bRate;
        // The X and Y rates are read only when those buttons exist. Otherwise their preferences
        // are ignored.
        if(buttonX != null)
        {
            int xRate= prefs.getInt("key_input_x_repeat", 2);
            if(xRate < 2){ xRate = 2; }
            if(xRate > 30){ xRate = 30; }
            buttonX.repeatRate= xRate;
        }
        if(buttonY != null)
        {
            int yRate= prefs.getInt("key_input_y_repeat", 2);
            if(yRate < 2){ yRate = 2; }
            if(yRate > 30){ yRate = 30; }
            buttonY.repeatRate= yRate;
        }
    }

    private void processTouches()
    {
        // Touches only ever drive the player selected by setPlayer.
        int p= playerIndex;
        // The current player's pressedMask is rebuilt from scratch on every touch event. Bits set
        // for that player through pressButton are dropped here.
        pressedMask[p]= 0;
        // abTouched records a direct touch on A or B during this pass. isTouch records any new
        // press or d-pad direction change and decides whether the pass ends with a vibration.
        boolean abTouched= false;
        boolean isTouch= false;

        /* process buttons */
        for(int i= 0; i < buttons.size(); i= i+1)
        {
            ButtonRenderer button= buttons.get(i);
            // When A or B is touched directly, the combination button is skipped. That also keeps
            // its untouched branch from clearing the A and B bits (mask 3) that were just set.
            boolean isAbCombo= (button.mask == 3);
            boolean isMacro= button.mask == 0;
            boolean isMenu= button.mask == 0x40000000;
            boolean isFastForward= button.mask == 0x20000000;

            // the A+B combination button is skipped while A or B is pressed directly
            if(isAbCombo && abTouched){ continue; }

            /*check for touch inside*/
            boolean down= false;
            // A button counts as down if any active pointer lies inside it, so several fingers can
            // hold different buttons at once.
            for(int j= 0; j < touchTracker.pointers.length; j= j + 1)
            {
                TouchController.TouchPoint pt= touchTracker.pointers[j];
                if(pt.active && button.isTouched(pt.x, pt.y))
                {
                    down= true;
                    break;
                }
            }

            /* macro, menu and fast forward buttons only report a fresh press */
            if(isMacro)
            {
                // Edge detection: for example, a held macro touch gives true on the first event
                // and false on every event after it until the finger lifts.
                if(!macroHeld && down){ macroJustPressed= true; }
                else { macroJustPressed= false; }
                macroHeld= down;
            }
            else if(isMenu)
            {
                if(!menuHeld && down){ menuJustPressed= true; }
                else { menuJustPressed= false; }
                menuHeld= down;
            }
            else if(isFastForward)
            {
                if(!ffHeld && down){ ffJustPressed= true; }
                else { ffJustPressed= false; }
                ffHeld= down;
            }
            /* all other buttons */
            else if(down)
            {
                pressedMask[p]= pressedMask[p] | button.mask;
                // firstPressed holds the previous event's state, so only a button that was up last
                // time triggers a vibration.
                isTouch= isTouch || (!button.firstPressed);
                // Masks 1 and 2 belong to buttonA and buttonB, so abTouched is set when A or B is
                // touched on its own.
                if(button.mask == 1 || button.mask == 2)
                {
                    abTouched= true;
                }
                else if(isAbCombo)
                {
                    // Marks A and B as already held. The next event that finds either touched
                    // directly then does not count as a new press.
                    buttonA.firstPressed= true;
                    buttonB.firstPressed= true;
                }
            }
            else
            {
                pressedMask[p]= pressedMask[p] & ~button.mask;
            }
            // Saves this event's state for edge and vibration checks on the next event, for every
            // button including macro, menu and fast forward.
            button.firstPressed= down;
        }

        /* process dpads */
        for(int i= 0; i < dpads.size(); i= i + 1)
        {
            boolean down= false;
            boolean allUp= true;
            SlantDpadRenderer dpad= dpads.get(i);

            /* check for motion in any way */
            int existing= dpad.keyState;
            for(int j= 0; j < touchTracker.pointers.length; j= j + 1)
            {
                TouchController.TouchPoint pt= touchTracker.pointers[j];
                if(pt.active)
                {
                    allUp= false;
                    // The first active pointer that the pad accepts decides its keyState. Later
                    // pointers are not checked.
                    if(dpad.handleTouch(pt.x, pt.y))
                    {
                        down= true;
                        break;
                    }
                }
            }

            /* check for actual activity */
            if(down)
            {
                pressedMask[p]= pressedMask[p] | dpad.keyState;
                isTouch= isTouch || (existing != dpad.keyState);
            }
            else
            {
                // The pad is fed a point at negative coordinates only when every pointer is up. A
                // finger down elsewhere leaves keyState as it was, and only its bits are dropped
                // from the mask.
                if(allUp){ dpad.handleTouch(-10, -10); }
                pressedMask[p]= pressedMask[p] & ~dpad.keyState;
            }
        }

        /* process analog sticks */
        if(leftStickEnabled)
        {
            // The left stick takes the first active pointer that touches it, or keeps the pointer
            // it already tracks. It marks that pointer pending so the right stick passes over it.
            boolean processed= false;
            for(int j= 0; j < touchTracker.pointers.length; j= j + 1)
            {
                TouchController.TouchPoint tp= touchTracker.pointers[j];
                if(tp.active)
                {
                    if(leftStick.onTouch(tp.x, tp.y))
                    {
                        touchTracker.pointers[j].pending= true;
                        leftStick.pointerId= tp.pointerId;
                        leftStick.updateDirection();
                        processed= true;
                        break;
                    }
                    else if(leftStick.pointerId == tp.pointerId)
                    {
                        touchTracker.pointers[j].pending= true;
                        processed= true;
                        leftStick.updateDirection();
                        break;
                    }
                }
                else
                {
                    // A lifted pointer that the stick was tracking frees the stick, and the stick
                    // is then reset to the centre below.
                    if(leftStick.pointerId == tp.pointerId)
                    {
                        touchTracker.pointers[j].pending= false;
                        leftStick.pointerId= -1;
                        break;
                    }
                }
            }

            if(processed)
            {
                // The stick's own reading replaces the axes for the touch player, overwriting any
                // value set through setAnalog.
                stickAxes[p][0]= leftStick.getXAlpha();
                stickAxes[p][1]= leftStick.getYAlpha();
            }
            else
            {
                // With no pointer claimed, the axes go back to the 127 centre and the knob is
                // re-centred.
                stickAxes[p][0]= 127;
                stickAxes[p][1]= 127;
                leftStick.centerTouch();
            }
        }
        if(rightStickEnabled)
        {
            boolean processed= false;
            for(int j= 0; j < touchTracker.pointers.length; j= j + 1)
            {
                TouchController.TouchPoint tp= touchTracker.pointers[j];
                // Pointers marked pending belong to the left stick unless this stick already owns
                // them, so one finger never drives both sticks.
                if(tp.pending){ if(rightStick.pointerId != tp.pointerId){ continue; } }
                if(tp.active)
                {
                    if(rightStick.onTouch(tp.x, tp.y))
                    {
                        touchTracker.pointers[j].pending= true;
                        rightStick.pointerId= tp.pointerId;
                        rightStick.updateDirection();
                        processed= true;
                        break;
                    }
                    else if(rightStick.pointerId == tp.pointerId)
                    {
                        touchTracker.pointers[j].pending= true;
                        rightStick.updateDirection();
                        processed= true;
                        break;
                    }
                }
                else
                {
                    if(rightStick.pointerId == tp.pointerId)
                    {
                        touchTracker.pointers[j].pending= false;
                        rightStick.pointerId= -1;
                        break;
                    }
                }
            }

            if(processed)
            {
                stickAxes[p][2]= rightStick.getXAlpha();
                stickAxes[p][3]= rightStick.getYAlpha();
            }
            else
            {
                stickAxes[p][2]= 127;
                stickAxes[p][3]= 127;
                rightStick.centerTouch();
            }
        }

        /* process pointing platform */
        if(touchEnabled)
        {
            // The pad's screen rectangle comes from a static field of GlRenderView. It has to be
            // set before touch input is enabled.
            Rect padContainer= GlRenderView.touchRect;
            boolean noTouch= true;
            PROCESS_TP: for(int j= 0; j < touchTracker.pointers.length; j= j + 1)
            {
                TouchController.TouchPoint tp= touchTracker.pointers[j];
                if(tp.active && padContainer.contains(tp.x, tp.y))
                {
                    noTouch= false;
                    int relativeX= tp.x - padContainer.left;
                    int relativeY= tp.y - padContainer.top;
                    // Maps the rectangle to a 255 x 192 grid. For example, in a 510 x 384
                    // rectangle, a point at 100, 192 from its corner maps to 50, 96.
                    double mappedX= relativeX * (255.0 / padContainer.width());
                    double mappedY= relativeY * (192.0 / padContainer.height());
                    // The touch point is always sent for player 0 through the analog call, with
                    // the second pair of values set to 0. The first pointer inside the rectangle
                    // wins.
                    EmulatorCore.setAnalogInput(0, (int)mappedX, (int)mappedY, 0, 0);
                    break PROCESS_TP;
                }
            }
            if(noTouch) // no touch inside the touch-pad
            {
                // -1, -1 tells the core that no finger is on the pad.
                EmulatorCore.setAnalogInput(0, -1, -1, 0, 0);
            }
        }

        if(isTouch){ vibrate(); }
    }

    private void vibrate()
    {
        // Throttled by wall-clock time: the gap since the last buzz must be at least five times
        // the strength, in milliseconds.
        if(vibrator != null && vibrateStrength != 0 && (System.currentTimeMillis() - lastVibrateTime >= vibrateStrength * 5))
        {
            vibrator.vibrate(vibrateStrength);
            lastVibrateTime= System.currentTimeMillis();
        }
    }
}
