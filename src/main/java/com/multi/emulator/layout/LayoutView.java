/*
 * An editor view in which the user drags and resizes on-screen input buttons, the emulated screen
 * rectangles and the battery and clock text indicators over a 25-pixel grid, then stores the
 * result. setDisplayMetrics must run first: it builds the control maps and applies the saved
 * screen size mode, and onDraw draws nothing until those maps exist. The first draw with a known
 * size reads the view dimensions and places every item through InputOverlayLayout, ScreenLayout
 * and TextOverlay. On touch, a down selects the item under the finger and shows a zoom handle, a
 * move drags the selected item (or resizes it while the handle is held), and an up clears items
 * the finger is not over. Paired maps share string keys: buttons with buttonRects, screens with
 * screenSprites, indicators with indicatorSprites.
 */
package com.multi.emulator.layout;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import com.multi.emulator.R;
import com.multi.emulator.StoragePathManager;
import com.multi.emulator.checks.CoreSettings;
import com.multi.emulator.checks.ScreenLayoutStore.InputKey;
import com.multi.emulator.checks.ScreenLayoutStore.LayoutInfo;
import com.multi.emulator.checks.ScreenLayoutStore.Orientation;
import com.multi.emulator.emu.InputOverlayLayout;

import java.util.HashMap;
import java.util.Iterator;

/**
 * Selection is stored as each item's visible border, so the selected item is found by scanning the
 * maps for a bordered entry rather than by a separate field.
 */
public class LayoutView extends View {
   private Context context;
   private Paint gridPaint;
   private StoragePathManager keyLayoutStore;
   private CoreSettings coreSettings;
   private SharedPreferences preferences;
   /**
    * Keys are the decimal text of numeric input IDs; saveLayout turns them into InputKey values
    * through its mapByID table.
    */
   private HashMap<String, BitmapOverlay> buttons;
   /**
    * The width and height of each button at creation, placed at the origin; layoutControls passes
    * them to InputOverlayLayout as the button's base size.
    */
   private HashMap<String, Rect> buttonRects;
   /**
    * Handle shown beside the selected item; while its border is visible, moves resize the
    * selection instead of dragging it.
    */
   private BitmapOverlay zoomButton;
   private HashMap<String, TextLabel> indicators;
   /**
    * Same keys as indicators; these sprites hold the positions that saveLayout persists, so every
    * indicator move updates both.
    */
   private HashMap<String, TextOverlay> indicatorSprites;
   private HashMap<String, TwoLineLabel> screens;
   /**
    * Same keys as screens; the sprites compute and persist screen bounds, and the labels copy them
    * for drawing and hit-testing.
    */
   private HashMap<String, ScreenLayout> screenSprites;
   /**
    * Finger position from the previous touch event, kept so that move handlers can work out how
    * far the finger travelled.
    */
   private int lastX;
   private int lastY;
   /**
    * Preference text that layoutControls parses as a float multiplier on display density.
    */
   private String buttonSize;
   /**
    * Screen size mode; "custom" and "custom_fix" are the only values for which a selected screen
    * gets the zoom handle.
    */
   private String screenSize;
   /**
    * Cached view size; zero means the view has not been measured yet, and updateViewSize fills it
    * in on draw.
    */
   private int viewHeight;
   private int viewWidth;
   private DisplayMetrics displayMetrics;

   public LayoutView(Context context, AttributeSet attrs) {
      super(context, attrs);
      this.context = context;
      this.keyLayoutStore = new StoragePathManager(this.context);
      this.coreSettings = new CoreSettings(context);
      this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
      this.gridPaint = new Paint();
      // Dark gray at alpha 96 out of 255, so the grid shows faintly behind the controls.
      this.gridPaint.setColor(Color.DKGRAY);
      this.gridPaint.setAlpha(96);
      // Zero size tells updateViewSize that the first layout is still pending.
      this.viewWidth = 0;
      this.viewHeight = 0;
   }

   /**
    * Chooses what a press selects, in priority order: the zoom handle, then buttons, then screens,
    * then indicators. Pressing the handle only sets its border, which switches handleTouchMove
    * into resize mode and leaves the current selection as it is.
    */
   private void handleTouchDown(int x, int y) {
      if (this.zoomButton.getBounds().contains(x, y)) {
         this.zoomButton.setBorderVisible(true);
      } else {
         // Clears all borders and hides the handle before testing hits, so pressing empty space
         // leaves nothing selected.
         this.resetSelection();
         Iterator iterator = this.buttons.keySet().iterator();

         String element;
         BitmapOverlay button;
         Rect buttonBounds;
         while(iterator.hasNext()) {
            element = (String)iterator.next();
            button = this.buttons.get(element);
            buttonBounds = button.getBounds();
            if (buttonBounds.contains(x, y)) {
               button.setBorderVisible(true);
               // Buttons always get the zoom handle, placed against the button's current bounds.
               this.positionZoomButton(buttonBounds);
               this.invalidate();
               return;
            }
         }

         // Screens are tested only when no button was hit, so a button overlapping a screen wins
         // the press.
         iterator = this.screens.keySet().iterator();

         while(iterator.hasNext()) {
            element = (String)iterator.next();
            TwoLineLabel screen = (TwoLineLabel)this.screens.get(element);
            buttonBounds = screen.getBounds();
            if (buttonBounds.contains(x, y)) {
               screen.setBorderVisible(true);
               // Screens can be resized only in the two custom modes, so in other modes no handle
               // appears and the screen can only be dragged.
               if (this.screenSize.equals("custom") || this.screenSize.equals("custom_fix")) {
                  this.positionZoomButton(buttonBounds);
               }

               this.invalidate();
               return;
            }
         }

         iterator = this.indicators.keySet().iterator();

         // This loop does not return on a hit, so every indicator under the finger is selected.
         while(iterator.hasNext()) {
            element = (String)iterator.next();
            TextLabel indicator = (TextLabel)this.indicators.get(element);
            if (indicator.getBounds().contains(x, y)) {
               indicator.setBorderVisible(true);
            }
         }

         this.invalidate();
      }
   }

   /**
    * Draws vertical lines at x = 0, 25, 50 and so on, width / 25 of them, and does the same
    * horizontally. For a width of 1080 that gives 43 lines from 0 to 1050, with no line on the far
    * edge.
    */
   private void drawGrid(Canvas canvas) {
      int width = this.getWidth();
      int height = this.getHeight();
      int gridSize = 25;
      int cols = width / gridSize;
      int rows = height / gridSize;

      int i;
      for(i = 0; i < cols; ++i) {
         canvas.drawLine((float)(i * gridSize), 0.0F, (float)(i * gridSize), (float)height, this.gridPaint);
      }

      for(i = 0; i < rows; ++i) {
         canvas.drawLine(0.0F, (float)(i * gridSize), (float)width, (float)(i * gridSize), this.gridPaint);
      }

   }

   /**
    * Places the zoom handle next to a rectangle and makes it visible. Horizontally it sits just
    * right of the rectangle, or just inside its right edge if it would pass the view width; for
    * example, with viewWidth 1000, rect.right 950 and a handle 80 wide, 1030 > 1000, so the handle
    * spans 870 to 950. Vertically it goes above the rectangle when there is room, otherwise below
    * it, and otherwise level with its top.
    */
   private void positionZoomButton(Rect rect) {
      Rect zoomRect = this.zoomButton.getBounds();
      Rect newRect = new Rect();
      if (rect.right + zoomRect.width() > this.viewWidth) {
         newRect.right = rect.right;
         newRect.left = newRect.right - zoomRect.width();
      } else {
         newRect.left = rect.right;
         newRect.right = newRect.left + zoomRect.width();
      }

      // The test is strictly greater than zero, so a handle that would touch the top edge exactly
      // is moved below instead.
      if (rect.top - zoomRect.height() > 0) {
         newRect.top = rect.top - zoomRect.height();
      } else if (rect.bottom + zoomRect.height() < this.viewHeight) {
         newRect.top = rect.bottom;
      } else {
         newRect.top = rect.top;
      }

      newRect.bottom = newRect.top + zoomRect.height();
      this.zoomButton.setHidden(false);
      this.zoomButton.setBounds(newRect.left, newRect.top, newRect.right, newRect.bottom);
   }

   /**
    * Moves or resizes the current selection by the distance from the previous touch point. With
    * the zoom handle held, the first bordered button and the first bordered screen are resized.
    * Otherwise each selected item under the finger is moved. A redraw is requested only when some
    * bounds actually changed.
    */
   private void handleTouchMove(int x, int y) {
      boolean invalidate = false;
      boolean out;
      if (this.zoomButton.isBorderVisible()) {
         // dragging on the zoom button resizes the first selected button and screen
         if (this.zoomButton.getBounds().contains(x, y)) {
            Iterator iterator = this.buttons.keySet().iterator();

            while(iterator.hasNext()) {
               String element = (String)iterator.next();
               BitmapOverlay button = this.buttons.get(element);
               if (button.isBorderVisible()) {
                  Rect buttonBounds = button.getBounds();
                  out = false;
                  // Only the horizontal travel is used, and it is added to both width and height,
                  // so a button keeps its proportions: 100x100 dragged 10 pixels right becomes
                  // 110x110.
                  int dx = x - this.lastX;
                  int left = buttonBounds.left;
                  int top = buttonBounds.top;
                  int right = left + buttonBounds.width() + dx;
                  int bottom = top + buttonBounds.height() + dx;
                  // A resize that would leave the view is dropped whole rather than clamped; right
                  // and bottom must stay strictly inside viewWidth and viewHeight.
                  if (!(left >= 0 && top >= 0 && right < this.viewWidth && bottom < this.viewHeight)) {
                     out = true;
                  }

                  if (!out) {
                     button.setBounds(left, top, right, bottom);
                     this.positionZoomButton(buttonBounds);
                     invalidate = true;
                  }
                  // Only the first bordered button is resized, and the screen loop below still
                  // runs.
                  break;
               }
            }

            iterator = this.screens.keySet().iterator();

            while(iterator.hasNext()) {
               String element = (String)iterator.next();
               TwoLineLabel screen = (TwoLineLabel)this.screens.get(element);
               if (screen.isBorderVisible()) {
                  Rect screenBounds = screen.getBounds();
                  out = false;
                  int dx = x - this.lastX;
                  int dy = y - this.lastY;
                  int left = screenBounds.left;
                  int top;
                  int right = left + screenBounds.width() + dx;
                  int bottom;
                  // In "custom" mode the width follows the horizontal travel and the top edge
                  // follows the vertical travel while the bottom stays fixed, so dragging up makes
                  // the screen taller.
                  if (this.screenSize.equals("custom")) {
                     top = screenBounds.top + dy;
                     bottom = screenBounds.bottom;
                  } else {
                     top = screenBounds.top;
                     // Other modes keep the core's aspect ratio: width 320 with a 4:3 aspect gives
                     // bottom = top + 320*3/4 = top + 240. The integer division drops any
                     // fraction.
                     bottom = top + (right - left) * this.coreSettings.getAspectHeight() / this.coreSettings.getAspectWidth();
                  }

                  if (left < 0 || top < 0 || right > this.viewWidth || bottom > this.viewHeight) {
                     out = true;
                  }

                  if (!out) {
                     // The label and its sprite get the same bounds, so the size persisted by
                     // saveLayout matches what is drawn.
                     screen.setBounds(left, top, right, bottom);
                     ((ScreenLayout)this.screenSprites.get(element)).setBounds(left, top, right, bottom);
                     this.positionZoomButton(screenBounds);
                     invalidate = true;
                  }
                  break;
               }
            }
         }
      } else {
         Iterator iterator = this.buttons.keySet().iterator();

         // The outer loop runs once because of the break at its end; it only groups the three
         // passes.
         while(true) {
            while(iterator.hasNext()) {
               String element = (String)iterator.next();
               BitmapOverlay button = this.buttons.get(element);
               Rect bounds = button.getBounds();
               // The hit test uses the bounds before the move, so if the finger gets ahead of the
               // item it falls outside those bounds, the item is deselected and dragging stops.
               if (button.isBorderVisible() && bounds.contains(x, y)) {
                  out = false;
                  int left = bounds.left + (x - this.lastX);
                  int top = bounds.top + (y - this.lastY);
                  int right = left + bounds.width();
                  int bottom = top + bounds.height();
                  if (!(left >= 0 && top >= 0 && right < this.viewWidth && bottom < this.viewHeight)) {
                     out = true;
                  }

                  if (!out) {
                     button.setBounds(left, top, right, bottom);
                     this.positionZoomButton(button.getBounds());
                     invalidate = true;
                  }
                  break;
               } else {
                  // Buttons examined before the dragged one lose their selection; those after the
                  // break keep whatever state they had.
                  button.setBorderVisible(false);
               }
            }

            iterator = this.screens.keySet().iterator();

            while(iterator.hasNext()) {
               String element = (String)iterator.next();
               TwoLineLabel screen = (TwoLineLabel)this.screens.get(element);
               Rect screenBounds = screen.getBounds();
               // Unlike buttons and indicators, screens are clamped to the view edges instead of
               // refusing the move. For example, with viewWidth 800 and a 400-wide screen at left
               // 350, a 100-pixel move gives right 850, which is clamped to right 800 and left
               // 400.
               if (screen.isBorderVisible() && screenBounds.contains(x, y)) {
                  int left = screenBounds.left + (x - this.lastX);
                  int top = screenBounds.top + (y - this.lastY);
                  int right = left + screenBounds.width();
                  int bottom = top + screenBounds.height();
                  if (top < 0) {
                     bottom = 0 + screenBounds.height();
                     top = 0;
                  }

                  if (bottom > this.viewHeight) {
                     bottom = this.viewHeight;
                     top = this.viewHeight - screenBounds.height();
                  }

                  if (left < 0) {
                     right = 0 + screenBounds.width();
                     left = 0;
                  }

                  if (right > this.viewWidth) {
                     right = this.viewWidth;
                     left = this.viewWidth - screenBounds.width();
                  }

                  screen.setBounds(left, top, right, bottom);
                  ((ScreenLayout)this.screenSprites.get(element)).setBounds(left, top, right, bottom);
                  // The handle follows the screen only in the custom modes, matching where
                  // handleTouchDown shows it.
                  if (this.screenSize.equals("custom") || this.screenSize.equals("custom_fix")) {
                     this.positionZoomButton(screen.getBounds());
                  }

                  invalidate = true;
                  break;
               }

               screen.setBorderVisible(false);
            }

            // There is no break here, so every selected indicator under the finger moves by the
            // same amount.
            iterator = this.indicators.keySet().iterator();

            while(iterator.hasNext()) {
               String element = (String)iterator.next();
               TextLabel indicator = (TextLabel)this.indicators.get(element);
               if (indicator.isBorderVisible() && indicator.getBounds().contains(x, y)) {
                  Rect indicatorBounds = indicator.getBounds();
                  boolean isOutOfBounds = false;
                  int left = indicatorBounds.left + (x - this.lastX);
                  int top = indicatorBounds.top + (y - this.lastY);
                  int right = left + indicatorBounds.width();
                  int bottom = top + indicatorBounds.height();
                  if (!(left >= 0 && top >= 0 && right < this.viewWidth && bottom < this.viewHeight)) {
                     isOutOfBounds = true;
                  }

                  if (!isOutOfBounds) {
                     indicator.setBounds(left, top, right, bottom);
                     ((TextOverlay)this.indicatorSprites.get(element)).setBounds(left, top, right, bottom);
                     invalidate = true;
                  }
               } else {
                  indicator.setBorderVisible(false);
               }
            }
            break;
         }
      }

      if (invalidate) {
         this.invalidate();
      }

   }

   /**
    * Builds every control from platform capabilities in CoreSettings and from user preferences. It
    * reads displayMetrics, so it must run after that field is set, and it recreates all maps,
    * replacing any earlier controls. Indicator labels are always created but start hidden when
    * their preference is off, while optional buttons are left out of the map entirely, so they are
    * neither drawn, moved nor saved.
    */
   private void createControls() {
      this.zoomButton = new BitmapOverlay(this.context, R.drawable.ic_btn_zoom);
      this.indicators = new HashMap();
      this.indicatorSprites = new HashMap();
      TextLabel scIcon = new TextLabel("battery", this.displayMetrics.density);
      scIcon.setHidden(!this.preferences.getBoolean("checkbox_show_screen_battery_soc", false));
      this.indicators.put("SOC", scIcon);
      this.indicatorSprites.put("SOC", new TextOverlay(this.context, InputKey.SOC, this.displayMetrics.density, "battery", scIcon.getTextPaint()));
      scIcon = new TextLabel("clock", this.displayMetrics.density);
      scIcon.setHidden(!this.preferences.getBoolean("checkbox_show_screen_time", false));
      this.indicators.put("TIME", scIcon);
      this.indicatorSprites.put("TIME", new TextOverlay(this.context, InputKey.TIME, this.displayMetrics.density, "clock", scIcon.getTextPaint()));
      this.screens = new HashMap();
      this.screenSprites = new HashMap();
      String mainScreenText = this.context.getString(R.string.settings_layout_main_screen);
      // On the NDS platform the main screen label reads as the upper screen and a second "SUB"
      // screen is added below.
      if (this.coreSettings.hasPlatform("NDS")) {
         mainScreenText = this.context.getString(R.string.settings_layout_upper_screen);
      }

      TwoLineLabel screen = new TwoLineLabel(mainScreenText, this.displayMetrics.density, false);
      this.screens.put("MAIN", screen);
      this.screenSprites.put("MAIN", new ScreenLayout(this.context, InputKey.MAIN_SCREEN));
      if (this.coreSettings.hasPlatform("NDS")) {
         screen = new TwoLineLabel(this.context.getString(R.string.settings_layout_bottom_screen), this.displayMetrics.density, true);
         this.screens.put("SUB", screen);
         this.screenSprites.put("SUB", new ScreenLayout(this.context, InputKey.SUB_SCREEN));
      }

      this.buttons = new HashMap();
      this.buttons.put(String.valueOf(2), new BitmapOverlay(this.context, R.drawable.input_btn_start));
      this.buttons.put(String.valueOf(16), new BitmapOverlay(this.context, R.drawable.input_btn_dpad));
      if (this.preferences.getBoolean("checkbox_input_ab_detect_key", true)) {
         this.buttons.put(String.valueOf(28), new BitmapOverlay(this.context, this.coreSettings.getInputDrawable(28, false)));
      }

      if (this.coreSettings.hasSelect()) {
         this.buttons.put(String.valueOf(3), new BitmapOverlay(this.context, R.drawable.input_btn_select));
      }

      if (this.coreSettings.hasPlatform("WSC")) {
         this.buttons.put(String.valueOf(17), new BitmapOverlay(this.context, R.drawable.input_btn_dpad));
      }

      this.buttons.put(String.valueOf(0), new BitmapOverlay(this.context, this.coreSettings.getInputDrawable(0, false)));
      this.buttons.put(String.valueOf(1), new BitmapOverlay(this.context, this.coreSettings.getInputDrawable(1, false)));
      if (this.coreSettings.hasXYButtons()) {
         this.buttons.put(String.valueOf(12), new BitmapOverlay(this.context, this.coreSettings.getInputDrawable(12, false)));
         this.buttons.put(String.valueOf(13), new BitmapOverlay(this.context, this.coreSettings.getInputDrawable(13, false)));
      }

      if (this.coreSettings.hasLRButtons()) {
         this.buttons.put(String.valueOf(14), new BitmapOverlay(this.context, this.coreSettings.getInputDrawable(14, false)));
         this.buttons.put(String.valueOf(15), new BitmapOverlay(this.context, this.coreSettings.getInputDrawable(15, false)));
      }

      if (this.coreSettings.hasCZButtons()) {
         this.buttons.put(String.valueOf(24), new BitmapOverlay(this.context, R.drawable.input_btn_c));
         this.buttons.put(String.valueOf(25), new BitmapOverlay(this.context, R.drawable.input_btn_z));
      }

      if (this.coreSettings.hasPlatform("N64")) {
         this.buttons.put(String.valueOf(34), new BitmapOverlay(this.context, R.drawable.input_btn_c1));
         this.buttons.put(String.valueOf(35), new BitmapOverlay(this.context, R.drawable.input_btn_c2));
         this.buttons.put(String.valueOf(36), new BitmapOverlay(this.context, R.drawable.input_btn_c3));
         this.buttons.put(String.valueOf(37), new BitmapOverlay(this.context, R.drawable.input_btn_c4));
         this.buttons.put(String.valueOf(38), new BitmapOverlay(this.context, R.drawable.input_btn_z_trigger));
      }

      boolean show = true;
      // The left stick shows by default on cores with an analog stick; PSX hides it by default and
      // PSP shows it by default, each behind its own preference.
      if (this.coreSettings.hasAnalogStick()) {
         if (this.coreSettings.hasPlatform("PSX")) {
            show = this.preferences.getBoolean("key_checkbox_input_analog_stick_l_psx", false);
         } else if (this.coreSettings.hasPlatform("PSP")) {
            show = this.preferences.getBoolean("key_checkbox_input_analog_stick_l_psp", true);
         }

         if (show) {
            this.buttons.put(String.valueOf(32), new BitmapOverlay(this.context, R.drawable.input_btn_stick_bg));
         }
      }

      if (this.coreSettings.hasPlatform("PSX") && this.preferences.getBoolean("key_checkbox_input_analog_stick_r_psx", false)) {
         this.buttons.put(String.valueOf(33), new BitmapOverlay(this.context, R.drawable.input_btn_stick_bg));
      }

      if (this.coreSettings.hasPlatform("PSX")) {
         this.buttons.put(String.valueOf(26), new BitmapOverlay(this.context, R.drawable.input_btn_l2));
         this.buttons.put(String.valueOf(27), new BitmapOverlay(this.context, R.drawable.input_btn_r2));
      }

      if (this.coreSettings.hasPlatform("PSX") && this.preferences.getBoolean("key_checkbox_input_l3r3_psx", false)) {
         this.buttons.put(String.valueOf(29), new BitmapOverlay(this.context, R.drawable.input_btn_l3));
         this.buttons.put(String.valueOf(30), new BitmapOverlay(this.context, R.drawable.input_btn_r3));
      }

      if (this.coreSettings.hasPlatform("NES") && this.preferences.getBoolean("key_checkbox_core_enable_mic_nes", false)) {
         this.buttons.put(String.valueOf(31), new BitmapOverlay(this.context, R.drawable.input_btn_mic));
      }

      // The macro preference key goes through getPrefKey, so it is per core, unlike the plain keys
      // used for the other buttons.
      if (this.preferences.getBoolean(this.coreSettings.getPrefKey("key_checkbox_input_enable_macro"), false)) {
         this.buttons.put(String.valueOf(39), new BitmapOverlay(this.context, R.drawable.input_btn_macro));
      }

      if (this.preferences.getBoolean("checkbox_show_game_menu", true)) {
         this.buttons.put(String.valueOf(23), new BitmapOverlay(this.context, R.drawable.ic_menu));
      }

      if (this.preferences.getBoolean("key_checkbox_show_fast_forward", true)) {
         this.buttons.put(String.valueOf(21), new BitmapOverlay(this.context, R.drawable.btn_fast_forward));
      }

      // The preference is a percentage scaled to 0..255: 100 gives 255, 50 gives 127.5, cast down
      // to 127. Values above 100 are capped at 255.
      int alpha = this.preferences.getInt("pref_vpad_alpha_key", 100);
      alpha = (int)((float)alpha / 100.0F * 255.0F);
      if (alpha > 255) {
         alpha = 255;
      }

      Iterator iterator = this.buttons.keySet().iterator();

      while(iterator.hasNext()) {
         String element = (String)iterator.next();
         BitmapOverlay button = this.buttons.get(element);
         button.setAlpha(alpha);
      }

      // Reads the scale before layout; layoutControls later combines it with density.
      this.loadButtonSize();
      this.buttonRects = new HashMap();
      iterator = this.buttons.keySet().iterator();

      // Records each button's size as created, before layoutControls resizes it, so later layouts
      // always scale from the same base size.
      while(iterator.hasNext()) {
         String element = (String)iterator.next();
         BitmapOverlay button = this.buttons.get(element);
         Rect rect = new Rect();
         rect.set(0, 0, button.getBounds().width(), button.getBounds().height());
         this.buttonRects.put(element, rect);
      }

   }

   /**
    * When a gesture ends, only items under the release point stay selected. While the zoom handle
    * is held nothing is cleared, so the resized item and the handle stay selected for the next
    * resize.
    */
   private void handleTouchUp(int x, int y) {
      if (!this.zoomButton.isBorderVisible()) {
         Iterator iterator = this.buttons.keySet().iterator();

         String element;
         while(iterator.hasNext()) {
            element = (String)iterator.next();
            BitmapOverlay button = this.buttons.get(element);
            if (!button.getBounds().contains(x, y)) {
               button.setBorderVisible(false);
            }
         }

         iterator = this.screens.keySet().iterator();

         while(iterator.hasNext()) {
            element = (String)iterator.next();
            TwoLineLabel screen = (TwoLineLabel)this.screens.get(element);
            if (!screen.getBounds().contains(x, y)) {
               screen.setBorderVisible(false);
            }
         }

         iterator = this.indicators.keySet().iterator();

         while(iterator.hasNext()) {
            element = (String)iterator.next();
            TextLabel indicator = (TextLabel)this.indicators.get(element);
            if (!indicator.getBounds().contains(x, y)) {
               indicator.setBorderVisible(false);
            }
         }
      }

   }

   /**
    * Picks the portrait key in portrait orientation and the landscape key otherwise, made per core
    * by getPrefKey. The default is "1", meaning the button keeps its base size scaled by density.
    */
   private void loadButtonSize() {
      String orientationString;
      if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
         orientationString = "key_list_settings_layout_button_size_portrait";
      } else {
         orientationString = "key_list_settings_layout_button_size_landscape";
      }

      this.buttonSize = this.preferences.getString(this.coreSettings.getPrefKey(orientationString), "1");
   }

   /**
    * Runs on every draw. A dimension is cached once getWidth or getHeight return something
    * nonzero; while either read is still zero the layout is redone on each draw. After both are
    * set, later size changes do not trigger a new layout.
    */
   private void updateViewSize() {
      boolean resize = false;
      if (this.viewWidth == 0) {
         this.viewWidth = this.getWidth();
         resize = true;
      }

      if (this.viewHeight == 0) {
         this.viewHeight = this.getHeight();
         resize = true;
      }

      if (resize) {
         this.layoutControls();
      }

   }

   /**
    * Places every control for the cached view size and discards any drag or resize not yet saved.
    * Buttons go through InputOverlayLayout, screens through ScreenLayout and indicators through
    * TextOverlay, and each drawn label copies its sprite's bounds.
    */
   private void layoutControls() {
      Iterator iterator = this.buttons.keySet().iterator();

      String element;
      LayoutInfo rectf;
      while(iterator.hasNext()) {
         element = (String)iterator.next();
         // The scale is density times the size preference; for example density 2.0 with "1.5"
         // gives 3.0. The preference must parse as a float, because Float.valueOf throws on other
         // text.
         float scale = this.displayMetrics.density * Float.valueOf(this.buttonSize);
         BitmapOverlay button = this.buttons.get(element);
         InputOverlayLayout bd = new InputOverlayLayout(this.context, Integer.valueOf(element), scale);
         bd.setViewport(((Rect)this.buttonRects.get(element)).width(), ((Rect)this.buttonRects.get(element)).height(), this.viewWidth, this.viewHeight);
         rectf = bd.getMapping();
         button.setBounds(rectf.x, rectf.y, rectf.right, rectf.bottom);
      }

      // Hides the handle, since it would otherwise be left next to a button's old position.
      this.updateZoomState();
      iterator = this.screens.keySet().iterator();

      while(iterator.hasNext()) {
         element = (String)iterator.next();
         TwoLineLabel screen = (TwoLineLabel)this.screens.get(element);
         ScreenLayout screenSprite = (ScreenLayout)this.screenSprites.get(element);
         screenSprite.setScreenSize(this.viewWidth, this.viewHeight);
         screenSprite.updateLayout();
         Rect bounds = screenSprite.getBounds();
         screen.setBounds(bounds.left, bounds.top, bounds.right, bounds.bottom);
      }

      iterator = this.indicators.keySet().iterator();

      while(iterator.hasNext()) {
         element = (String)iterator.next();
         TextLabel indicator = (TextLabel)this.indicators.get(element);
         TextOverlay textSprite = (TextOverlay)this.indicatorSprites.get(element);
         textSprite.setAnchor(this.viewWidth, this.viewHeight);
         textSprite.layout();
         Rect bounds = textSprite.getBounds();
         indicator.setBounds(bounds.left, bounds.top, bounds.right, bounds.bottom);
      }

   }

   /**
    * Deselects everything and hides the zoom handle, so afterwards no item has a visible border.
    */
   private void resetSelection() {
      this.updateZoomState();
      Iterator iterator = this.buttons.keySet().iterator();

      while(iterator.hasNext()) {
         String element = (String)iterator.next();
         BitmapOverlay button = this.buttons.get(element);
         button.setBorderVisible(false);
      }

      iterator = this.screens.keySet().iterator();

      while(iterator.hasNext()) {
         String element = (String)iterator.next();
         TwoLineLabel screen = (TwoLineLabel)this.screens.get(element);
         screen.setBorderVisible(false);
      }

      iterator = this.indicators.keySet().iterator();

      while(iterator.hasNext()) {
         String element = (String)iterator.next();
         TextLabel label = (TextLabel)this.indicators.get(element);
         label.setBorderVisible(false);
      }

   }

   /**
    * Any orientation other than landscape, including undefined, is stored as PORTRAIT.
    */
   private Orientation currentOrientation() {
      return this.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE ? Orientation.PORTRAIT : Orientation.LANDSCAPE;
   }

   private void updateZoomState() {
      this.zoomButton.setHidden(true);
      this.zoomButton.setBorderVisible(false);
   }

   /**
    * Changes the sprites' size mode and copies their new bounds into the labels, replacing any
    * screen the user had moved. It returns without change if the screen maps have not been built
    * yet.
    */
   private void applyScreenSizes() {
      if (this.screens == null || this.screenSprites == null) {
         return;
      }
      Iterator iterator = this.screens.keySet().iterator();

      while(iterator.hasNext()) {
         String element = (String)iterator.next();
         TwoLineLabel screen = (TwoLineLabel)this.screens.get(element);
         ScreenLayout screenSprite = (ScreenLayout)this.screenSprites.get(element);
         screenSprite.setSizeMode(this.screenSize);
         Rect bounds = screenSprite.getBounds();
         screen.setBounds(bounds.left, bounds.top, bounds.right, bounds.bottom);
      }

   }

   /**
    * The two resource arrays are parallel: the position of screenSize among the values picks the
    * display name shown as the second line of each screen label.
    */
   private void applyScreenLabels() {
      Resources res = this.context.getResources();
      String[] screenSizesName = res.getStringArray(R.array.list_entries_settings_layout_screen_size);
      String[] screenSizesValue = res.getStringArray(R.array.list_values_settings_layout_screen_size);

      int index;
      for(index = 0; index < screenSizesName.length && !this.screenSize.equals(screenSizesValue[index]); ++index) {
      }

      String sizeString = screenSizesName[index].toString();
      ((TwoLineLabel)this.screens.get("MAIN")).setSecondLine(sizeString);
      if (this.coreSettings.hasPlatform("NDS")) {
         ((TwoLineLabel)this.screens.get("SUB")).setSecondLine(sizeString);
      }

   }

   /**
    * Releases button bitmaps, screen labels, the zoom handle and indicator labels; each map is
    * null-checked, so this can run even if setDisplayMetrics never did. The sprite maps are not
    * touched here.
    */
   public void recycle() {
      Iterator iterator;
      String element;
      if (this.buttons != null) {
         iterator = this.buttons.keySet().iterator();

         while(iterator.hasNext()) {
            element = (String)iterator.next();
            BitmapOverlay button = this.buttons.get(element);
            button.recycle();
         }
      }

      if (this.screens != null) {
         iterator = this.screens.keySet().iterator();

         while(iterator.hasNext()) {
            element = (String)iterator.next();
            TwoLineLabel screen = (TwoLineLabel)this.screens.get(element);
            screen.release();
         }
      }

      if (this.zoomButton != null) {
         this.zoomButton.recycle();
      }

      if (this.indicators != null) {
         iterator = this.indicators.keySet().iterator();

         while(iterator.hasNext()) {
            element = (String)iterator.next();
            TextLabel indicator = (TextLabel)this.indicators.get(element);
            indicator.release();
         }
      }

   }

   /**
    * Entry point that makes the view usable: it stores the metrics that createControls needs for
    * density, builds all controls, then applies the saved per-core screen size mode, which
    * defaults to "normal".
    */
   public void setDisplayMetrics(DisplayMetrics metrics) {
      this.displayMetrics = metrics;
      this.createControls();
      this.setScreenSize(this.preferences.getString(this.coreSettings.getPrefKey("key_list_settings_layout_screen_size"), "normal"));
   }

   /**
    * Persists the edited layout. The screen size mode goes into preferences through apply, which
    * writes asynchronously. Each button's bounds are stored under its InputKey with the current
    * orientation and view height, and the screen and indicator sprites, whose bounds were kept in
    * step during editing, apply their own bounds.
    */
   public void saveLayout() {
      SharedPreferences.Editor edit = this.preferences.edit();
      edit.putString(this.coreSettings.getPrefKey("key_list_settings_layout_screen_size"), this.screenSize);
      edit.apply();
      HashMap<String, InputKey> mapByID = new HashMap();
      mapByID.put(String.valueOf(0), InputKey.INPUT_A);
      mapByID.put(String.valueOf(1), InputKey.INPUT_B);
      mapByID.put(String.valueOf(24), InputKey.INPUT_C);
      mapByID.put(String.valueOf(2), InputKey.INPUT_START);
      mapByID.put(String.valueOf(3), InputKey.INPUT_SELECT);
      mapByID.put(String.valueOf(12), InputKey.INPUT_X);
      mapByID.put(String.valueOf(13), InputKey.INPUT_Y);
      mapByID.put(String.valueOf(25), InputKey.INPUT_Z);
      mapByID.put(String.valueOf(14), InputKey.INPUT_L);
      mapByID.put(String.valueOf(15), InputKey.INPUT_R);
      mapByID.put(String.valueOf(26), InputKey.INPUT_L2);
      mapByID.put(String.valueOf(27), InputKey.INPUT_R2);
      mapByID.put(String.valueOf(29), InputKey.INPUT_L3);
      mapByID.put(String.valueOf(30), InputKey.INPUT_R3);
      mapByID.put(String.valueOf(16), InputKey.INPUT_ARROW_KEY);
      mapByID.put(String.valueOf(17), InputKey.INPUT_ARROW_KEY_Y);
      mapByID.put(String.valueOf(28), InputKey.INPUT_AB);
      mapByID.put(String.valueOf(31), InputKey.INPUT_MIC);
      mapByID.put(String.valueOf(32), InputKey.INPUT_ANALOG_STICK_L);
      mapByID.put(String.valueOf(33), InputKey.INPUT_ANALOG_STICK_R);
      mapByID.put(String.valueOf(34), InputKey.INPUT_C1);
      mapByID.put(String.valueOf(35), InputKey.INPUT_C2);
      mapByID.put(String.valueOf(36), InputKey.INPUT_C3);
      mapByID.put(String.valueOf(37), InputKey.INPUT_C4);
      mapByID.put(String.valueOf(38), InputKey.INPUT_Z_TRIGGER);
      mapByID.put(String.valueOf(39), InputKey.INPUT_MACRO);
      mapByID.put(String.valueOf(23), InputKey.INPUT_OPTION_MENU);
      mapByID.put(String.valueOf(21), InputKey.INPUT_OPTION_SPEEDY_PLAY);
      // Only buttons present in the map are saved, so optional buttons that were not created keep
      // whatever layout was stored before.
      Iterator iterator = this.buttons.keySet().iterator();

      while(iterator.hasNext()) {
         String element = (String)iterator.next();
         InputKey key = (InputKey)mapByID.get(element);
         BitmapOverlay button = this.buttons.get(element);
         Rect bounds = button.getBounds();
         this.keyLayoutStore.saveLayout(key, this.currentOrientation(), this.viewHeight, bounds.left, bounds.top, bounds.right, bounds.bottom);
      }

      iterator = this.screenSprites.keySet().iterator();

      String element;
      while(iterator.hasNext()) {
         element = (String)iterator.next();
         ((ScreenLayout)this.screenSprites.get(element)).applyBounds();
      }

      iterator = this.indicatorSprites.keySet().iterator();

      while(iterator.hasNext()) {
         element = (String)iterator.next();
         ((TextOverlay)this.indicatorSprites.get(element)).applyBounds();
      }

   }

   public String getScreenSize() {
      return this.screenSize;
   }

   /**
    * Drawing order sets stacking: grid, buttons, screens, zoom handle, then indicators on top.
    * Nothing is drawn until setDisplayMetrics has built the maps, and the first drawn frame also
    * triggers the initial layout.
    */
   @Override
   protected void onDraw(Canvas canvas) {
      if (this.buttons != null && this.zoomButton != null && this.indicators != null && this.screens != null) {
         this.updateViewSize();
         this.drawGrid(canvas);
         Iterator iterator = this.buttons.keySet().iterator();

         String element;
         while(iterator.hasNext()) {
            element = (String)iterator.next();
            BitmapOverlay button = this.buttons.get(element);
            button.draw(canvas);
         }

         iterator = this.screens.keySet().iterator();

         while(iterator.hasNext()) {
            element = (String)iterator.next();
            TwoLineLabel screen = (TwoLineLabel)this.screens.get(element);
            screen.draw(canvas);
         }

         this.zoomButton.draw(canvas);
         iterator = this.indicators.keySet().iterator();

         while(iterator.hasNext()) {
            element = (String)iterator.next();
            TextLabel indicator = (TextLabel)this.indicators.get(element);
            indicator.draw(canvas);
         }

      }
   }

   /**
    * The last position is stored after the handler runs, so handlers see the previous point in
    * lastX and lastY and can compute the move delta. Returning true consumes every event, so the
    * view keeps receiving the rest of the gesture.
    */
   @Override
   public boolean onTouchEvent(MotionEvent event) {
      int x = (int)event.getX();
      int y = (int)event.getY();
      // getAction is not masked, so cancel and secondary-pointer actions match no case, but the
      // last position is still recorded.
      switch(event.getAction()) {
         case MotionEvent.ACTION_DOWN:
            this.handleTouchDown(x, y);
            break;
         case MotionEvent.ACTION_UP:
            this.handleTouchUp(x, y);
            break;
         case MotionEvent.ACTION_MOVE:
            this.handleTouchMove(x, y);
      }

      this.lastX = x;
      this.lastY = y;
      return true;
   }

   @Override
   public boolean performClick() {
      super.performClick();
      return true;
   }

   /**
    * Switches the screen size mode, re-lays out the screens from their sprites, refreshes the
    * screen labels and redraws. The new mode is stored in preferences only when saveLayout runs.
    */
   public void setScreenSize(String size) {
      this.screenSize = size;
      this.applyScreenSizes();
      this.applyScreenLabels();
      this.invalidate();
   }
}
