/*
 * Displays emulator video through OpenGL ES 1.x by copying RGB565 pixels from direct byte buffers
 * into textures and drawing them with glDrawTexiOES. The core fills the buffer returned by
 * getBuffer, then requestRender swaps the two-slot read/write indices and schedules a redraw, and
 * onDrawFrame uploads the read slot and blits it into a precomputed screen rect. Those rects come
 * from saved preferences (scale mode, per-orientation user layout, VR mode) via loadLayout and
 * updateDrawRects, which need the surface size set by onSurfaceChanged and return empty rects
 * until both surface and core sizes are known. For the NDS system a second screen gets its own
 * buffers, texture and rect, and that rect is also published in top-down view coordinates through
 * the static touchRect.
 */
package com.multi.emulator.emu;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.opengl.GLES10;
import android.opengl.GLES11;
import android.opengl.GLES11Ext;
import android.opengl.GLSurfaceView;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.FrameLayout;

import com.multi.emulator.EmulatorCore;
import com.multi.emulator.StoragePathManager;
import com.multi.emulator.checks.CoreSettings;
import com.multi.emulator.checks.ScreenLayoutStore.InputKey;
import com.multi.emulator.checks.ScreenLayoutStore.LayoutInfo;
import com.multi.emulator.checks.ScreenLayoutStore.Orientation;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.Semaphore;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GlRenderView extends GLSurfaceView implements GLSurfaceView.Renderer {
    private static String logTag = "GLESRenderer";
    private int coreWidth;
    private int coreHeight;
    private int surfaceWidth;
    private int surfaceHeight;
    private int textureId;
    private int subTextureId;
    private RenderCallback callback;
    private Rect mainDrawRect;
    private Rect subDrawRect;
    /**
     * Second-screen rect in view coordinates (origin top-left), rebuilt by updateDrawRects for NDS
     * only; it is replaced with a new object each time rather than mutated, and it is shared
     * across all instances.
     */
    public static Rect touchRect;
    /**
     * Side length of the square textures, from CoreSettings; every texture upload of coreWidth x
     * coreHeight pixels must fit inside it.
     */
    private int textureSize;
    private StoragePathManager layoutStore;
    /**
     * User layouts from the layout store; all four sides are -1 when no valid layout is saved,
     * which gives a zero width and so counts as no layout.
     */
    private Rect mainLayoutRect;
    private Rect subLayoutRect;
    /**
     * 0 selects nearest-neighbour texture filtering, any other value linear filtering; read in
     * loadLayout and applied only when textures are recreated.
     */
    private int filterMode;
    /**
     * One-permit semaphore: requestRender takes the permit without waiting and onDrawFrame gives
     * it back after each drawn frame.
     */
    private Semaphore frameSemaphore;
    private ScaleMode scaleMode;
    private boolean vrEnabled;
    private ClockBatteryOverlay sizeListener;
    private CoreSettings settings;
    private SharedPreferences prefs;
    private int vrSizePercent;
    private float[] clearColor;
    private ByteBuffer pixelBuffer;
    private ByteBuffer subPixelBuffer;
    private ByteBuffer[] frameBuffers;
    private ByteBuffer[] subFrameBuffers;
    /**
     * Indices into the two-slot frame buffer arrays: the renderer draws readIndex while the core
     * fills writeIndex.
     */
    private int readIndex;
    private int writeIndex;
    private Context context;

    public GlRenderView(Context context, FrameLayout layout, RenderCallback callback, ClockBatteryOverlay sizeListener) {
        super(context);

        this.context = context;
        this.sizeListener = sizeListener;

        // Client version 1 is required because drawing uses the ES 1.x glDrawTexiOES and crop-rect
        // extension calls.
        setEGLContextClientVersion(1);
        setRenderer(this);
        // Frames are drawn only when requestRender is called, so the drawn frame rate follows the
        // core's submissions.
        setRenderMode(RENDERMODE_WHEN_DIRTY);
        setPreserveEGLContextOnPause(true);

        setVisibility(GLSurfaceView.VISIBLE);
        setFocusableInTouchMode(true);

        layoutStore = new StoragePathManager(context);
        settings = new CoreSettings(context);
        prefs = PreferenceManager.getDefaultSharedPreferences(context);

        this.callback = callback;
        frameSemaphore = new Semaphore(1);

        scaleMode = ScaleMode.NORMAL;
        mainLayoutRect = new Rect();
        subLayoutRect = new Rect();
        mainDrawRect = new Rect();
        subDrawRect = new Rect();
        touchRect = new Rect();

        surfaceHeight = 0;
        surfaceWidth = 0;
        coreHeight = 0;
        coreWidth = 0;
        textureId = 0;
        subTextureId = 0;

        loadVrPrefs();

        // Each frame slot holds width*height RGB565 pixels at 2 bytes each, e.g. 256x384 gives
        // 196608 bytes.
        int width = EmulatorCore.getBufferWidth();
        int height = EmulatorCore.getBufferHeight();
        int frameCount = 2;
        frameBuffers = new ByteBuffer[frameCount];

        for (int i = 0; i < frameBuffers.length; i++) {
            frameBuffers[i] = ByteBuffer.allocateDirect(width * height * 2);
            frameBuffers[i].order(ByteOrder.nativeOrder());
        }

        // The NDS sub screen is half the buffer height, so its slots are half the size of the main
        // ones.
        if (settings.isSystem("NDS")) {
            subFrameBuffers = new ByteBuffer[frameCount];
            for (int i = 0; i < subFrameBuffers.length; i++) {
                subFrameBuffers[i] = ByteBuffer.allocateDirect(height / 2 * width * 2);
                subFrameBuffers[i].order(ByteOrder.nativeOrder());
            }
        }

        readIndex = 0;
        writeIndex = 0;
        // The pixel buffers are only passed to glTexImage2D to allocate the full square texture;
        // e.g. a size of 512 needs 512*512*2 = 524288 bytes. If allocation fails the field stays
        // null and construction continues.
        textureSize = settings.getTextureSize();

        try {
            pixelBuffer = ByteBuffer.allocateDirect(textureSize * textureSize * 2);
            pixelBuffer.order(ByteOrder.nativeOrder());
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            System.gc();
        }

        if (settings.isSystem("NDS")) {
            try {
                subPixelBuffer = ByteBuffer.allocateDirect(textureSize * textureSize * 2);
                subPixelBuffer.order(ByteOrder.nativeOrder());
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
                System.gc();
            }
        }

        setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // Index 0 puts this view first among the layout's children, so later children such as
        // controls draw over it.
        layout.addView(this, 0);
        loadLayout();
    }

    /**
     * Full-width rect whose top is surfaceHeight - height; called with the surface height it
     * yields top 0, so it covers the whole surface in GL's bottom-up coordinates.
     */
    private Rect bottomBarRect(int width, int height) {
        Rect rect = new Rect();
        rect.top = surfaceHeight - height;
        rect.bottom = rect.top + height;
        rect.left = 0;
        rect.right = width;
        return rect;
    }

    /**
     * Clamps the saved layout to maxW x maxH and flips it into GL coordinates, e.g. surfaceHeight
     * 1080, layout top 100, height 400 gives GL top 1080 - 400 - 100 = 580. Returns null only when
     * it runs past the right edge while fitting vertically, and the caller then falls back to
     * another mode.
     */
    private Rect fitWithinRect(Rect layout, int maxW, int maxH) {
        int w = layout.width();
        int h = layout.height();

        if (h > maxH) {
            h = maxH;
        }

        if (w > maxW) {
            w = maxW;
        }

        if (layout.left + w > surfaceWidth && layout.top + h <= surfaceHeight) {
            return null;
        }

        Rect rect = new Rect();
        rect.left = layout.left;
        rect.top = surfaceHeight - h - layout.top;
        rect.right = rect.left + w;
        rect.bottom = rect.top + h;
        return rect;
    }

    /**
     * Integer scaling: the core size is multiplied by 1 to 4 (ORIGINAL_X1 keeps the default 1) and
     * clamped to the surface, then centred on the saved layout's centre when that keeps it on
     * screen.
     */
    private Rect originalScaleRect(Rect layout, int coreW, int coreH, int width, int height, boolean isSub) {
        Configuration config = getResources().getConfiguration();

        int i = 1;
        if (scaleMode == ScaleMode.ORIGINAL_X2) {
            i = 2;
        } else if (scaleMode == ScaleMode.ORIGINAL_X3) {
            i = 3;
        } else if (scaleMode == ScaleMode.ORIGINAL_X4) {
            i = 4;
        }

        int w = coreW * i;
        int h = coreH * i;

        if (w > surfaceWidth) {
            w = surfaceWidth;
        }

        if (h > surfaceHeight) {
            h = surfaceHeight;
        }

        boolean hasLayout = layout.width() > 0 && layout.height() > 0;
        int left = 0;
        int top = 0;

        if (hasLayout) {
            left = layout.centerX() - w / 2;
            top = layout.centerY() - h / 2;
        }

        // Fallback placement: in portrait the screen is centred horizontally with the sub screen
        // directly below the main one; in landscape NDS screens sit side by side around the
        // centre, e.g. width 1920 and w 512 put main at 448 and sub at 960.
        if (!hasLayout || left < 0 || top < 0 || left + w > surfaceWidth || top + h > surfaceHeight) {
            if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
                left = (width - w) / 2;
                if (isSub) {
                    top = h;
                } else {
                    top = 0;
                }
            } else {
                left = settings.isSystem("NDS") ? width / 2 - w : (width - w) / 2;
                top = (height - h) / 2;

                if (isSub) {
                    left += w;
                }
            }
        }

        if (top < 0) {
            top = 0;
        }

        Rect rect = new Rect();
        rect.left = left;
        // Converts the top-down offset to GL's bottom-left origin before building the rect.
        rect.top = surfaceHeight - h - top;
        rect.right = rect.left + w;
        rect.bottom = rect.top + h;
        return rect;
    }

    /**
     * Largest rect of the chosen aspect ratio across the narrower surface side, e.g. 4:3 on
     * 1080x1920 gives 1080x810. For NDS the stacking axis is limited to half so both screens fit.
     */
    private Rect aspectRatioRect(Rect layout, int width, int height, boolean isSub) {
        Configuration config = getResources().getConfiguration();
        Rect rect;

        int ratioW;
        int ratioH;

        if (scaleMode == ScaleMode.WIDE) {
            ratioW = 16;
            ratioH = 9;
        } else if (scaleMode == ScaleMode.SD) {
            ratioW = 4;
            ratioH = 3;
        } else {
            ratioW = settings.getAspectWidth();
            ratioH = settings.getAspectHeight();
        }

        int w;
        int h;

        if (width < height) {
            w = width;
            h = ratioH * width / ratioW;
        } else {
            h = height;
            w = ratioW * height / ratioH;
        }

        if (settings.isSystem("NDS")) {
            if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
                if (h > height / 2) {
                    h = height / 2;
                }
            } else if (w > width / 2) {
                w = width / 2;
            }
        } else {
            if (h > height) {
                h = height;
            }

            if (w > width) {
                w = width;
            }
        }

        int left = 0;
        int top = 0;

        // Portrait stacks the sub screen under the main one from the top; landscape centres
        // vertically and, for NDS, places main left of centre and sub right of it.
        if (width < height) {
            if (isSub) {
                top += h;
            }
        } else {
            if (settings.isSystem("NDS")) {
                left = width / 2 - w;
                if (isSub) {
                    left += w;
                }
            } else {
                left = (width - w) / 2;
            }

            top = (height - h) / 2;
        }

        if (top < 0) {
            top = 0;
        }

        // A saved layout that fits replaces only the stacking-axis offset: its top in portrait and
        // its left in landscape, with the other offset reset to 0. The -1 sentinel from loadLayout
        // skips this.
        if (layout.left != -1 && layout.top != -1 && layout.left + w <= surfaceWidth && layout.top + h <= surfaceHeight) {
            if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
                top = layout.top;
                left = 0;
            } else {
                left = layout.left;
                top = 0;
            }
        }

        rect = new Rect();
        rect.left = left;
        rect.top = surfaceHeight - h - top;
        rect.right = rect.left + w;
        rect.bottom = rect.top + h;
        return rect;
    }

    /**
     * Picks the draw rect in GL coordinates in priority order: VR, a custom layout that fits, full
     * screen, aspect-ratio modes, and finally integer scaling. NORMAL, WIDE, SD, DUMMY and a
     * CUSTOM layout that does not fit all take the aspect-ratio path.
     */
    private Rect computeTextureRect(Rect rect, boolean isSub) {
        int coreWidth = this.coreWidth;
        int coreHeight = this.coreHeight;
        int width = surfaceWidth;
        int height = surfaceHeight;

        // Before the first surface change or the first drawn frame one of these is 0, so an empty
        // rect is returned and later recomputed.
        if (coreWidth == 0 || coreHeight == 0 || width == 0 || height == 0) {
            return new Rect();
        }

        // VR lays out one eye in the left half; drawFrame draws the same image again offset by
        // half the surface width.
        if (vrEnabled) {
            return scaledRect(width / 2, height);
        }

        boolean hasLayout = rect.width() > 0 && rect.height() > 0;

        if (scaleMode == ScaleMode.CUSTOM && hasLayout) {
            Rect fitRect = fitWithinRect(rect, width, height);

            if (fitRect != null) {
                Log.d(logTag, "texture custom layout = " + fitRect);
                return fitRect;
            }
        }

        if (scaleMode == ScaleMode.FULL) {
            Rect barRect = bottomBarRect(width, height);

            // NDS full mode splits the surface: in portrait the bar is halved to the bottom half
            // and the main screen moved up by one half, e.g. 1920 high gives sub 0..960 and main
            // 960..1920 in GL terms, which puts main on top on screen; in landscape the sub screen
            // takes the right half.
            if (settings.isSystem("NDS")) {
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    barRect.bottom = barRect.bottom / 2;
                    if (!isSub) {
                        int barHeight = barRect.height();
                        barRect.bottom += barHeight;
                        barRect.top += barHeight;
                    }
                } else {
                    barRect.right = barRect.right / 2;

                    if (isSub) {
                        int barWidth = barRect.width();
                        barRect.left += barWidth;
                        barRect.right += barWidth;
                    }
                }
            }

            Log.d(logTag, "texture full layout = " + barRect);
            return barRect;
        }

        if (scaleMode != ScaleMode.ORIGINAL_X1 && scaleMode != ScaleMode.ORIGINAL_X2 && scaleMode != ScaleMode.ORIGINAL_X3 && scaleMode != ScaleMode.ORIGINAL_X4) {
            Rect ratioRect = aspectRatioRect(rect, width, height, isSub);
            Log.d(logTag, "texture other layout = " + ratioRect);
            return ratioRect;
        }

        Rect originalRect = originalScaleRect(rect, coreWidth, coreHeight, width, height, isSub);
        Log.d(logTag, "texture original layout = " + originalRect);
        return originalRect;
    }

    /**
     * Sets the scale mode from a preference string without saving it; uses the same mapping as
     * loadScaleMode, with "vga" giving SD and any unknown string giving NORMAL.
     */
    private void applyScaleMode(String mode) {
        switch (mode) {
            case "full":
                scaleMode = ScaleMode.FULL;
                break;
            case "wide":
                scaleMode = ScaleMode.WIDE;
                break;
            case "vga":
                scaleMode = ScaleMode.SD;
                break;
            case "custom":
            case "custom_fix":
                scaleMode = ScaleMode.CUSTOM;
                break;
            case "originalx1":
                scaleMode = ScaleMode.ORIGINAL_X1;
                break;
            case "originalx2":
                scaleMode = ScaleMode.ORIGINAL_X2;
                break;
            case "originalx3":
                scaleMode = ScaleMode.ORIGINAL_X3;
                break;
            case "originalx4":
                scaleMode = ScaleMode.ORIGINAL_X4;
                break;
            default:
                scaleMode = ScaleMode.NORMAL;
                break;
        }
    }

    // Centered rect for one VR eye, sized by the VR size percentage
    private Rect scaledRect(int width, int height) {
        int ratioW;
        int ratioH;

        if (scaleMode == ScaleMode.WIDE) {
            ratioW = 16;
            ratioH = 9;
        } else if (scaleMode == ScaleMode.SD) {
            ratioW = 4;
            ratioH = 3;
        } else {
            ratioW = settings.getAspectWidth();
            ratioH = settings.getAspectHeight();
        }

        int fitWidth;
        int fitHeight;

        if (width < height) {
            fitHeight = ratioH * width / ratioW;
            fitWidth = width;
        } else {
            fitWidth = ratioW * height / ratioH;
            fitHeight = height;
        }

        // Example: a 960x1080 eye at 4:3 fits 960x720, and at 50 percent becomes 480x360 centred
        // at left 240, top 360. Offsets are computed before clamping, so sizes above 100 percent
        // are pinned to 0 and cut to the eye size.
        int w = (int) ((float) fitWidth / 100.0F * (float) vrSizePercent);
        int h = (int) ((float) fitHeight / 100.0F * (float) vrSizePercent);
        int left = (width - w) / 2;
        int top = (height - h) / 2;

        if (h > height) {
            h = height;
        }

        if (w > width) {
            w = width;
        }

        if (left < 0) {
            left = 0;
        }

        if (top < 0) {
            top = 0;
        }

        Rect rect = new Rect();
        rect.left = left;
        rect.top = top;
        rect.right = rect.left + w;
        rect.bottom = rect.top + h;
        return rect;
    }

    /**
     * Run from onSurfaceChanged after loadLayout, so the textures it recreates pick up the current
     * filter mode and clear colour.
     */
    private void setupGl() {
        GLES11.glViewport(0, 0, surfaceWidth, surfaceHeight);
        // Blending is off here and only enabled around the sub screen and overlay draws in
        // drawFrame; this function expects premultiplied alpha.
        GLES11.glBlendFunc(GLES10.GL_ONE, GLES10.GL_ONE_MINUS_SRC_ALPHA);
        GLES11.glHint(GLES10.GL_FOG_HINT, GLES10.GL_FASTEST);
        GLES11.glHint(GLES10.GL_LINE_SMOOTH_HINT, GLES10.GL_FASTEST);
        GLES11.glHint(GLES10.GL_PERSPECTIVE_CORRECTION_HINT, GLES10.GL_FASTEST);
        GLES11.glHint(GLES10.GL_POINT_SMOOTH_HINT, GLES10.GL_FASTEST);
        GLES11.glClearColor(clearColor[0], clearColor[1], clearColor[2], 1.0F);
        GLES11.glDisable(GLES10.GL_DEPTH_TEST);
        GLES11.glDisable(GLES10.GL_BLEND);
        GLES11.glDisable(GLES10.GL_DITHER);
        GLES11.glShadeModel(GLES10.GL_FLAT);
        GLES11.glEnable(GLES10.GL_CULL_FACE);
        GLES11.glFrontFace(GLES10.GL_CCW);
        releaseTextures();
        createTextures();
    }

    /**
     * Does nothing while a main texture exists, so callers must releaseTextures first for new
     * settings to take effect.
     */
    private void createTextures() {
        if (textureId != 0) {
            return;
        }

        GLES11.glEnable(GLES10.GL_TEXTURE_2D);
        textureId = createTexture();
        GLES11.glBindTexture(GLES10.GL_TEXTURE_2D, textureId);

        int width = EmulatorCore.getVideoWidth();
        int height = EmulatorCore.getVideoHeight();
        // Allocates the full textureSize square once; each frame later replaces only the top-left
        // core-sized region with glTexSubImage2D.
        GLES11.glTexImage2D(GLES10.GL_TEXTURE_2D, 0, GLES10.GL_RGB, textureSize, textureSize, 0, GLES10.GL_RGB, GLES10.GL_UNSIGNED_SHORT_5_6_5, pixelBuffer);

        // The NDS video height covers both screens stacked, so each texture shows half of it.
        if (settings.isSystem("NDS")) {
            height = height / 2;
        }

        // A crop starting at row height with a negative height flips the image vertically, so
        // buffer row 0 appears at the top when glDrawTexiOES draws bottom-up.
        GLES11.glTexParameteriv(GLES10.GL_TEXTURE_2D, GLES11Ext.GL_TEXTURE_CROP_RECT_OES, new int[]{0, height, width, -height}, 0);

        if (settings.isSystem("NDS")) {
            subTextureId = createTexture();
            GLES11.glBindTexture(GLES10.GL_TEXTURE_2D, subTextureId);
            GLES11.glTexImage2D(GLES10.GL_TEXTURE_2D, 0, GLES10.GL_RGB, textureSize, textureSize, 0, GLES10.GL_RGB, GLES10.GL_UNSIGNED_SHORT_5_6_5, subPixelBuffer);

            GLES11.glTexParameteriv(GLES10.GL_TEXTURE_2D, GLES11Ext.GL_TEXTURE_CROP_RECT_OES, new int[]{0, height, width, -height}, 0);
        }

        callback.onTexturesCreated();
    }

    /**
     * Generates one texture on unit 0 and leaves it bound, applying the current filter mode, edge
     * clamping and REPLACE so texels are drawn without being tinted by the current colour.
     */
    private int createTexture() {
        int[] tex = new int[1];

        GLES11.glGenTextures(1, tex, 0);

        GLES11.glActiveTexture(GLES10.GL_TEXTURE0);
        GLES11.glBindTexture(GLES10.GL_TEXTURE_2D, tex[0]);

        if (filterMode == 0) {
            GLES11.glTexParameterf(GLES10.GL_TEXTURE_2D, GLES10.GL_TEXTURE_MIN_FILTER, (float) GLES10.GL_NEAREST);
            GLES11.glTexParameterf(GLES10.GL_TEXTURE_2D, GLES10.GL_TEXTURE_MAG_FILTER, (float) GLES10.GL_NEAREST);
        } else {
            GLES11.glTexParameterf(GLES10.GL_TEXTURE_2D, GLES10.GL_TEXTURE_MIN_FILTER, (float) GLES10.GL_LINEAR);
            GLES11.glTexParameterf(GLES10.GL_TEXTURE_2D, GLES10.GL_TEXTURE_MAG_FILTER, (float) GLES10.GL_LINEAR);
        }

        GLES11.glTexParameterf(GLES10.GL_TEXTURE_2D, GLES10.GL_TEXTURE_WRAP_S, (float) GLES10.GL_CLAMP_TO_EDGE);
        GLES11.glTexParameterf(GLES10.GL_TEXTURE_2D, GLES10.GL_TEXTURE_WRAP_T, (float) GLES10.GL_CLAMP_TO_EDGE);
        GLES11.glTexEnvf(GLES10.GL_TEXTURE_ENV, GLES10.GL_TEXTURE_ENV_MODE, (float) GLES10.GL_REPLACE);

        return tex[0];
    }

    /**
     * The callback is told before deletion; the ids are zeroed so the next createTextures call
     * builds new textures.
     */
    private void releaseTextures() {
        callback.onTexturesReleased();

        if (textureId != 0) {
            GLES11.glDisable(GLES10.GL_TEXTURE_2D);
            GLES11.glDeleteTextures(1, new int[]{textureId}, 0);
            textureId = 0;
        }

        if (subTextureId != 0) {
            GLES11.glDeleteTextures(1, new int[]{subTextureId}, 0);
            subTextureId = 0;
        }
    }

    /**
     * After release the buffers are null and nothing is drawn.
     */
    private void drawFrame() {
        if (frameBuffers == null) {
            return;
        }

        GLES11.glClear(GLES10.GL_COLOR_BUFFER_BIT);
        GLES11.glBindTexture(GLES10.GL_TEXTURE_2D, textureId);

        // The core video size is checked every frame; a change updates the crop rect and
        // recomputes the draw rects before the upload.
        int width = EmulatorCore.getVideoWidth();
        int height = EmulatorCore.getVideoHeight();
        boolean resized = false;

        if (settings.isSystem("NDS")) {
            height = height / 2;
        }

        if (coreWidth != width || coreHeight != height) {
            coreWidth = width;
            coreHeight = height;
            resized = true;

            Log.d(logTag, "resized bitmap width  = " + coreWidth + ", height = " + coreHeight);

            if (resized) {
                GLES11.glTexParameteriv(GLES10.GL_TEXTURE_2D, GLES11Ext.GL_TEXTURE_CROP_RECT_OES, new int[]{0, coreHeight, coreWidth, -coreHeight}, 0);
                updateDrawRects();
            }
        }

        // Uploads the slot most recently handed over by requestRender, reading coreWidth x
        // coreHeight RGB565 pixels from the start of that buffer.
        GLES11.glTexSubImage2D(GLES10.GL_TEXTURE_2D, 0, 0, 0, coreWidth, coreHeight, GLES10.GL_RGB, GLES10.GL_UNSIGNED_SHORT_5_6_5, frameBuffers[readIndex]);
        GLES11Ext.glDrawTexiOES(mainDrawRect.left, mainDrawRect.top, 0, mainDrawRect.width(), mainDrawRect.height());

        if (vrEnabled) {
            GLES11Ext.glDrawTexiOES(mainDrawRect.left + surfaceWidth / 2, mainDrawRect.top, 0, mainDrawRect.width(), mainDrawRect.height());
        } else if (settings.isSystem("NDS") && subFrameBuffers != null) {
            // For NDS the sub screen reuses the resized flag from this frame so its crop stays in
            // step with the main texture.
            GLES11.glEnable(GLES10.GL_BLEND);
            GLES11.glBindTexture(GLES10.GL_TEXTURE_2D, subTextureId);

            if (resized) {
                GLES11.glTexParameteriv(GLES10.GL_TEXTURE_2D, GLES11Ext.GL_TEXTURE_CROP_RECT_OES, new int[]{0, coreHeight, coreWidth, -coreHeight}, 0);
            }

            GLES11.glTexSubImage2D(GLES10.GL_TEXTURE_2D, 0, 0, 0, coreWidth, coreHeight, GLES10.GL_RGB, GLES10.GL_UNSIGNED_SHORT_5_6_5, subFrameBuffers[readIndex]);
            GLES11Ext.glDrawTexiOES(subDrawRect.left, subDrawRect.top, 0, subDrawRect.width(), subDrawRect.height());
            GLES11.glDisable(GLES10.GL_BLEND);
        }

        // The callback draws its overlay on top of the frame with blending enabled.
        GLES11.glEnable(GLES10.GL_BLEND);
        callback.onDrawOverlay();
        GLES11.glDisable(GLES10.GL_BLEND);
    }

    /**
     * Any orientation other than landscape, including undefined, is treated as portrait when
     * choosing a saved layout.
     */
    private Orientation currentOrientation() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? Orientation.LANDSCAPE : Orientation.PORTRAIT;
    }

    private void loadVrPrefs() {
        vrEnabled = prefs.getBoolean("key_cb_vr_enable", false);
        vrSizePercent = prefs.getInt("key_int_vr_size_percent", 50);
    }

    /**
     * Reloads VR settings, filter mode, scale mode, both per-orientation user layouts and the
     * clear colour; it does not recompute draw rects, so updateDrawRects must follow.
     */
    private void loadLayout() {
        loadVrPrefs();

        filterMode = Integer.parseInt(prefs.getString("list_video_filter_mode_key", "0"));
        loadScaleMode();

        LayoutInfo mainLayout = layoutStore.loadLayout(InputKey.MAIN_SCREEN, currentOrientation());

        // Any negative coordinate marks the layout as unset with all sides -1, which yields zero
        // width and height downstream.
        if (mainLayout.x < 0 || mainLayout.y < 0 || mainLayout.right < 0 || mainLayout.bottom < 0) {
            mainLayoutRect.set(-1, -1, -1, -1);
        } else {
            mainLayoutRect.set(mainLayout.x, mainLayout.y, mainLayout.right, mainLayout.bottom);
        }

        Log.d(logTag, "user main layout x = " + mainLayoutRect.left + ", y = " + mainLayoutRect.top + ", width = " + mainLayoutRect.width() + ", height = " + mainLayoutRect.height());

        if (settings.isSystem("NDS")) {
            LayoutInfo subLayout = layoutStore.loadLayout(InputKey.SUB_SCREEN, currentOrientation());

            if (subLayout.x < 0 || subLayout.y < 0 || subLayout.right < 0 || subLayout.bottom < 0) {
                subLayoutRect.set(-1, -1, -1, -1);
            } else {
                subLayoutRect.set(subLayout.x, subLayout.y, subLayout.right, subLayout.bottom);
            }

            Log.d(logTag, "user sub layout x = " + subLayoutRect.left + ", y = " + subLayoutRect.top + ", width = " + subLayoutRect.width() + ", height = " + subLayoutRect.height());
        }

        // The stored value is an ARGB int and its alpha is ignored, e.g. 0xFF336699 gives 0.2,
        // 0.4, 0.6.
        int bgColor = PreferenceManager.getDefaultSharedPreferences(context).getInt("key_display_background_color", Color.BLACK);
        clearColor = new float[3];
        clearColor[0] = (float) ((0xFF0000 & bgColor) >> 16) / 255.0F;
        clearColor[1] = (float) ((0xFF00 & bgColor) >> 8) / 255.0F;
        clearColor[2] = (float) (0xFF & bgColor) / 255.0F;
    }

    private void loadScaleMode() {
        // The key is passed through settings.getPrefKey before reading, and a missing value gives
        // "normal", which maps to NORMAL.
        String mode = prefs.getString(settings.getPrefKey("key_list_settings_layout_screen_size"), "normal");

        switch (mode) {
            case "full":
                scaleMode = ScaleMode.FULL;
                break;
            case "wide":
                scaleMode = ScaleMode.WIDE;
                break;
            case "vga":
                scaleMode = ScaleMode.SD;
                break;
            case "custom":
            case "custom_fix":
                scaleMode = ScaleMode.CUSTOM;
                break;
            case "originalx1":
                scaleMode = ScaleMode.ORIGINAL_X1;
                break;
            case "originalx2":
                scaleMode = ScaleMode.ORIGINAL_X2;
                break;
            case "originalx3":
                scaleMode = ScaleMode.ORIGINAL_X3;
                break;
            case "originalx4":
                scaleMode = ScaleMode.ORIGINAL_X4;
                break;
            default:
                scaleMode = ScaleMode.NORMAL;
                break;
        }
    }

    /**
     * Recomputes the main rect and, for NDS, the sub rect from the current scale mode, layouts and
     * sizes.
     */
    private void updateDrawRects() {
        mainDrawRect = computeTextureRect(mainLayoutRect, false);

        if (settings.isSystem("NDS")) {
            subDrawRect = computeTextureRect(subLayoutRect, true);
            touchRect = new Rect(subDrawRect);

            // Flips the GL rect back to top-down view coordinates, e.g. surfaceHeight 1920 and GL
            // sub 0..960 give touch top 960, bottom 1920.
            int height = touchRect.height();
            touchRect.bottom = surfaceHeight - touchRect.top;
            touchRect.top = touchRect.bottom - height;
        }
    }

    /**
     * Returns the slot the core should fill next; the sub variant exists only for NDS, otherwise
     * the sub array is null. The slot changes on each requestRender.
     */
    public ByteBuffer getBuffer(boolean sub) {
        if (!sub) {
            return frameBuffers[writeIndex];
        }

        return subFrameBuffers[writeIndex];
    }

    /**
     * Rereads only the saved scale mode; user layouts, VR and filter settings are reloaded only on
     * a surface change.
     */
    public void refreshLayout() {
        loadScaleMode();
        updateDrawRects();
    }

    /**
     * With save the string is written and then reread from preferences; apply updates the
     * in-memory values at once, so the reread sees it. Without save the mode lasts until the next
     * reload.
     */
    public void setScaleMode(String mode, boolean save) {
        if (save) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(settings.getPrefKey("key_list_settings_layout_screen_size"), mode);
            editor.apply();

            loadScaleMode();
        } else {
            applyScaleMode(mode);
        }

        updateDrawRects();
    }

    /**
     * Frees a possible waiter and drops all buffers; drawFrame then draws nothing.
     */
    public void release() {
        if (frameSemaphore != null) {
            frameSemaphore.release();
        }

        frameSemaphore = null;
        frameBuffers = null;
        subFrameBuffers = null;
        pixelBuffer = null;
        subPixelBuffer = null;
    }

    /**
     * Copies the last submitted frame into a new RGB565 bitmap of the core buffer size; returns
     * null when the size is zero or memory runs out.
     */
    public Bitmap getBitmap() {
        Bitmap bitmap = null;
        int w = EmulatorCore.getBufferWidth();
        int h = EmulatorCore.getBufferHeight();

        if (w > 0 && h > 0) {
            try {
                bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
                EmulatorCore.copyToBitmap(bitmap, frameBuffers[readIndex]);
            } catch (OutOfMemoryError e) {
                bitmap = null;
                System.gc();
                e.printStackTrace();
            }
        }

        return bitmap;
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        drawFrame();

        // Returns the permit taken by requestRender once the frame has been drawn.
        if (frameSemaphore != null) {
            frameSemaphore.release();
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        // The size is stored first because loadLayout, updateDrawRects and setupGl all read it.
        surfaceWidth = width;
        surfaceHeight = height;

        Log.d(logTag, "surfaceChanged width = " + surfaceWidth + ", height = " + surfaceHeight);
        Log.d(logTag, "core width = " + coreWidth + ", height = " + coreHeight);

        loadLayout();
        updateDrawRects();
        callback.onSurfaceSizeChanged(surfaceWidth, surfaceHeight);
        sizeListener.updateLayout(surfaceWidth, surfaceHeight);
        setupGl();
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // A new EGL context invalidates old texture names, so the ids are reset and textures
        // rebuilt.
        releaseTextures();
        createTextures();
    }

    @Override
    public void requestRender() {
        if (frameSemaphore != null) {
            frameSemaphore.tryAcquire();
        }

        // The slot just filled becomes the one to draw and the other slot is given to the core,
        // e.g. write 0 becomes read 0 and write 1.
        readIndex = writeIndex;
        writeIndex = (readIndex + 1) % 2;
        super.requestRender();
    }

    /**
     * DUMMY is not produced by either string mapping; if set it would take the aspect-ratio path.
     */
    private enum ScaleMode {
        DUMMY,
        NORMAL,
        FULL,
        WIDE,
        SD,
        CUSTOM,
        ORIGINAL_X1,
        ORIGINAL_X2,
        ORIGINAL_X3,
        ORIGINAL_X4
    }
}
