/*
 * Computes where an emulated display is drawn on the device view, for either the main screen or
 * the sub screen. The host first gives the view size with setScreenSize. updateLayout then reads
 * the size mode from shared preferences and the saved rectangle for this screen and orientation,
 * and computeBounds turns them into the bounds rectangle. setSizeMode recomputes from the current
 * bounds instead of the saved ones. applyBounds writes the bounds back to the store. Constructing
 * the main screen's layout also initializes and starts the emulator core, which the "original"
 * size modes query for the game size.
 */
package com.multi.emulator.layout;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.preference.PreferenceManager;

import com.multi.emulator.EmulatorCore;
import com.multi.emulator.StoragePathManager;
import com.multi.emulator.checks.CoreSettings;
import com.multi.emulator.checks.ScreenLayoutStore.InputKey;
import com.multi.emulator.checks.ScreenLayoutStore.LayoutInfo;
import com.multi.emulator.checks.ScreenLayoutStore.Orientation;

public class ScreenLayout {
    protected Rect bounds;
    private InputKey screen;
    private CoreSettings settings;
    private StoragePathManager layoutStore;
    private Context context;
    private int screenHeight;
    private int screenWidth;
    private String screenSize;

    public ScreenLayout(Context context, InputKey screen) {
        this.context = context;
        this.screen = screen;

        layoutStore = new StoragePathManager(this.context);
        settings = new CoreSettings(this.context);
        bounds = new Rect();

        // Only the main-screen instance initializes and starts the core, so creating a sub-screen
        // layout on its own leaves the core untouched.
        if (screen == InputKey.MAIN_SCREEN) {
            EmulatorCore.initialize(this.context);
            EmulatorCore.start();
        }
    }

    /**
     * First picks a width and height from the size mode, then a position from that mode or from
     * the saved rectangle, and finally shifts the sub screen next to the main screen.
     */
    private void computeBounds(int x1, int y1, int x2, int y2) {
        int screenX, screenY, width, height, leftX, leftY;
        boolean custom;

        // A saved layout has only non-negative coordinates
        custom = (x1 >= 0 && y1 >= 0 && x2 >= 0 && y2 >= 0);

        Configuration config = context.getResources().getConfiguration();

        // "full" fills the whole view. On NDS the two screens share it, halving the height in
        // portrait and the width in landscape; for example, a 1080x1920 portrait view gives
        // 1080x960.
        if (screenSize.equals("full")) {
            screenX = screenY = 0;
            height = screenHeight;
            width = screenWidth;

            // display two screens
            if (settings.isPlatform("NDS")) {
                if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
                        height /= 2;
                } else {
                    width /= 2;
                }
            }
        } else if (screenSize.matches("original.*")) {
            int originWidth = EmulatorCore.getGameWidth();
            int originHeight = EmulatorCore.getGameHeight();

            // display two screens
            if (settings.isPlatform("NDS")) {
                // On NDS only half the reported game height is used per screen; for example, a
                // reported 256x384 becomes 256x192.
                originHeight /= 2;
            }

            int zoomFactor;
            switch (screenSize) {
                case "originalx2":
                    zoomFactor = 2;
                    break;
                case "originalx3":
                    zoomFactor = 3;
                    break;
                case "originalx4":
                    zoomFactor = 4;
                    break;
                default:
                    zoomFactor = 1;
                    break;
            }

            width = originWidth * zoomFactor;
            height = originHeight * zoomFactor;
            if (custom) {
                // A saved rectangle keeps its centre. For example, with a saved x range of
                // 100..500 and a width of 512, screenX = 100 + 200 - 256 = 44.
                screenX = x1 + (x2 - x1) / 2 - width / 2;
                screenY = y1 + (y2 - y1) / 2 - height / 2;
            } else if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
                screenX = (screenWidth - width) / 2;
                screenY = 0;
            } else {
                // display two screens
                if (settings.isPlatform("NDS")) {
                    screenX = (screenWidth / 2) - width;
                }
                else  {
                    screenX = (screenWidth - width) / 2;
                }
                screenY = (screenHeight - height) / 2;
            }
        } else if ((screenSize.equals("custom") || screenSize.equals("custom_fix")) && custom) {
            screenX = x1;
            screenY = y1;
            width = x2 - x1;
            height = y2 - y1;
        } else {
            int numerator;
            int denominator;

            switch (screenSize) {
                case "wide":
                    numerator = 9;
                    denominator = 16;
                    break;
                case "vga":
                    numerator = 3;
                    denominator = 4;
                    break;
                case "normal":
                case "custom_fix":
                case "custom":
                default:
                    // A zero from either settings value makes one of the divisions below throw
                    // ArithmeticException.
                    numerator = settings.getScreenRatioY();
                    denominator = settings.getScreenRatioX();
                    break;
            }

            // The shorter side of the view is filled and the other side follows the ratio. For
            // example, a 1920x1080 landscape view in "wide" mode gives height 1080 and width
            // 1080*16/9 = 1920.
            if (screenHeight > screenWidth) {
                width = screenWidth;
                height = (screenWidth * numerator) / denominator;
            } else {
                height = screenHeight;
                width = (screenHeight * denominator) / numerator;
            }

            // display two screens
            if (settings.isPlatform("NDS")) {
                if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
                    if (height > (screenHeight / 2)) {
                        height = screenHeight / 2;
                    }
                } else {
                    if (width > (screenWidth / 2)) {
                        width = screenWidth / 2;
                    }
                }
            } else {
                if (height > screenHeight) {
                    height = screenHeight;
                }

                if (width > screenWidth) {
                    width = screenWidth;
                }
            }

            if (screenHeight > screenWidth) {
                screenX = 0;
                screenY = 0;
            } else {
                // display two screens
                if (settings.isPlatform("NDS")) {
                    screenX = (screenWidth / 2) - width;
                }
                else  {
                    screenX = (screenWidth - width) / 2;
                }
                screenY = (screenHeight - height) / 2;
            }
        }

        // When the saved corner fits, it overrides any position chosen above, for either screen,
        // while the mode's width and height are kept. For example, corner 100,50 with width 512
        // needs 612 <= screenWidth.
        if (custom && ((x1 + width <= screenWidth) && (y1 + height <= screenHeight))) {
            // Custom position is used only when it fits on the screen
            screenX = x1;
            screenY = y1;
        } else if (screen == InputKey.SUB_SCREEN) {
            // Place the sub screen beside or below the main screen
            if (config.orientation != Configuration.ORIENTATION_PORTRAIT) {
                // The sub screen starts at the right edge of the position just computed in
                // landscape, or at its bottom edge in portrait. That position is where the main
                // screen goes under the same settings.
                leftX = screenX + width;
                leftY = screenY;
            } else {
                leftX = screenX;
                leftY = screenY + height;
            }

            screenX = leftX;
            screenY = leftY;
        }

        bounds.set(screenX, screenY, screenX + width, screenY + height);
    }

    private void loadScreenSize() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // A missing preference defaults to "normal", the mode that takes its ratio from settings.
        screenSize = pref.getString(settings.getPrefKey("key_list_settings_layout_screen_size"), "normal");
    }

    private Orientation getScreenOrientation() {
        return (context.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) ?
                Orientation.PORTRAIT : Orientation.LANDSCAPE;
    }

    public void updateLayout() {
        loadScreenSize();
        // setScreenSize must be called first. With a zero view size, the "full" mode and the ratio
        // modes produce empty bounds.
        LayoutInfo layoutInfo = layoutStore.loadLayout(screen, getScreenOrientation());
        computeBounds(layoutInfo.x, layoutInfo.y, layoutInfo.right, layoutInfo.bottom);
    }

    public void setScreenSize(int width, int height) {
        screenWidth = width;
        screenHeight = height;
    }

    public void setBounds(int left, int top, int right, int bottom) {
        if (bounds == null) return;

        bounds.set(left, top, right, bottom);
    }

    public void setSizeMode(String size) {
        screenSize = size;
        // Treats the current bounds as the saved rectangle, so the screen keeps its corner or
        // centre while the mode changes.
        computeBounds(bounds.left, bounds.top, bounds.right, bounds.bottom);
    }

    public void applyBounds() {
        // Empty bounds are never saved, and the view height is stored along with the rectangle.
        if (layoutStore != null && bounds != null && !bounds.isEmpty())
            layoutStore.saveLayout(screen, getScreenOrientation(), screenHeight,
                    bounds.left, bounds.top, bounds.right, bounds.bottom);
    }

    public Rect getBounds() {
        return bounds;
    }
}
