/*
 * Draws a two-state on-screen button with OpenGL ES 1.1, using the idle or the pressed texture
 * according to the pressed flag. It tests touches against an area padded beyond the drawn bounds.
 * loadImages decodes both images, and setScreenSize then places the button through OverlayLayout
 * and builds the touch area. uploadTextures and draw run on the GL thread, and releaseImages and
 * deleteTextures free the bitmaps and textures.
 */
package com.cyderel.retrobox.emu;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.opengl.GLES11;
import android.opengl.GLES11Ext;
import android.opengl.GLUtils;
import android.preference.PreferenceManager;

public class ToggleButtonOverlay
{
	private Context context;

	/**
	 * Indexed by idleIndex and pressedIndex. Both images share the idle image's power-of-two size.
	 */
	private Bitmap[] images;
	private int[] imageResIds;
	private int[] textureIds;

	private final int idleIndex = 0;
	private final int pressedIndex = 1;

	private float scale;
	private OverlayLayout layout;

	protected boolean pressed;
	protected boolean visible;
	protected boolean enabled;
	protected int baseAlpha;
	protected int selectedIndex;

	protected int[] hitAdjust;
	protected int alpha;
	private int screenHeight;
	/**
	 * Size of the idle image in raw pixels, before padding and not multiplied by scale.
	 * setScreenSize passes it to the layout.
	 */
	private Rect imageBounds;
	/**
	 * Layout bounds grown by the preference margin on each side. It stays null until setScreenSize
	 * runs, so isTouched returns false before then.
	 */
	private Rect touchArea;

	public ToggleButtonOverlay(Context context, float scale, int layoutMode, int baseAlpha, int idleImageResId, int pressedImageResId)
	{
		this.context = context;
		this.baseAlpha = baseAlpha;
		this.images = new Bitmap[2];
		this.imageResIds = new int[2];
		this.textureIds = new int[2];
		this.imageResIds[idleIndex] = idleImageResId;
		this.imageResIds[pressedIndex] = pressedImageResId;

		this.visible = false;
		this.enabled = false;
		this.selectedIndex = pressedIndex;
		this.hitAdjust = new int[] {-1, -1};
		this.alpha = 0xFF;
		this.screenHeight = 0;
		this.imageBounds = null;
		this.touchArea = null;

		this.scale = scale;
		this.layout = new OverlayLayout(this.context, layoutMode, this.scale);
	}

	/**
	 * Smallest power of two that is at least x, and never below 2; for example, 70 gives 128.
	 */
	private int nextPowerOfTwo(int x)
	{
		int value = 2;

		while (x > value) {
			value *= 2;
		}

		return value;
	}

	/**
	 * At full alpha the source is returned as is. Otherwise it is redrawn into a new ARGB_8888
	 * bitmap with the alpha applied through the Paint.
	 */
	private Bitmap applyAlpha(Bitmap source)
	{
		if (this.alpha != 0xFF) {
			Bitmap newBitmap = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas newCanvas = new Canvas(newBitmap);
			Paint p = new Paint();
			Rect sourceRect = new Rect(0, 0, newBitmap.getWidth(), newBitmap.getHeight());
			Rect destRect = new Rect(0, 0, newBitmap.getWidth(), newBitmap.getHeight());

			p.setAlpha(this.alpha);
			newCanvas.drawBitmap(source, sourceRect, destRect, p);

			return newBitmap;
		}

		return source;
	}

	/**
	 * Creates and binds one texture on the current GL context. The crop rectangle's negative
	 * height flips the top-down bitmap rows for glDrawTexiOES.
	 */
	private int createTexture(Bitmap bitmap)
	{
		int[] texturePointer = new int[1];

		// Generate textures
		GLES11.glGenTextures(1, texturePointer, 0);
		GLES11.glBindTexture(GLES11.GL_TEXTURE_2D, texturePointer[0]);

		// Upload the bitmap data
		GLUtils.texImage2D(GLES11.GL_TEXTURE_2D, 0, bitmap, 0);

		// Set up texture crop rect
		int[] cropRect = {0, bitmap.getHeight(), bitmap.getWidth(), -bitmap.getHeight()};
		GLES11.glTexParameteriv(GLES11.GL_TEXTURE_2D, GLES11Ext.GL_TEXTURE_CROP_RECT_OES, cropRect, 0);

		// Set up filter and wrap modes for this texture
		GLES11.glTexParameterf(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_MIN_FILTER, GLES11.GL_LINEAR);
		GLES11.glTexParameterf(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_MAG_FILTER, GLES11.GL_LINEAR);
		GLES11.glTexParameterf(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_WRAP_S, GLES11.GL_CLAMP_TO_EDGE);
		GLES11.glTexParameterf(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_WRAP_T, GLES11.GL_CLAMP_TO_EDGE);

		// Use the texture colors unchanged
		GLES11.glTexEnvf(GLES11.GL_TEXTURE_ENV, GLES11.GL_TEXTURE_ENV_MODE, GLES11.GL_REPLACE);

		return texturePointer[0];
	}

	/**
	 * Returns with nothing loaded if either resource id is 0. The pressed image is stretched to
	 * the idle image's power-of-two size. For example, a 100×50 idle image makes both bitmaps
	 * 128×64, whatever size the pressed image has.
	 */
	public void loadImages()
	{
		this.pressed = false;
		if (this.imageResIds[idleIndex] == 0) {
			return;
		}
		if (this.imageResIds[pressedIndex] == 0) {
			return;
		}

		BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
		bitmapOptions.inScaled = false;

		Bitmap unscaledBitmap = BitmapFactory.decodeResource(this.context.getResources(), this.imageResIds[idleIndex], bitmapOptions);
		this.imageBounds = new Rect(0, 0, unscaledBitmap.getWidth(), unscaledBitmap.getHeight());

		int newWidth = nextPowerOfTwo(unscaledBitmap.getWidth());
		int newHeight = nextPowerOfTwo(unscaledBitmap.getHeight());
		this.images[idleIndex] = Bitmap.createScaledBitmap(unscaledBitmap, newWidth, newHeight, true);

		// createScaledBitmap can return its source when the size is unchanged, so the source is
		// recycled only when it is a separate bitmap.
		if (this.images[idleIndex] != unscaledBitmap) {
			unscaledBitmap.recycle();
		}

		this.images[idleIndex] = applyAlpha(this.images[idleIndex]);

		unscaledBitmap = BitmapFactory.decodeResource(this.context.getResources(), this.imageResIds[pressedIndex], bitmapOptions);
		this.images[pressedIndex] = Bitmap.createScaledBitmap(unscaledBitmap, newWidth, newHeight, true);

		if (this.images[pressedIndex] != unscaledBitmap) {
			unscaledBitmap.recycle();
		}

		this.images[pressedIndex] = applyAlpha(this.images[pressedIndex]);
	}

	/**
	 * Needs imageBounds from loadImages. The margin preference is a string of pixels multiplied by
	 * scale. For example, the default 10 at scale 1.5 gives 15, so the touch area reaches 15
	 * pixels past each edge. A non-numeric value makes Integer.parseInt throw
	 * NumberFormatException.
	 */
	public void setScreenSize(int screenWidth, int screenHeight)
	{
		this.screenHeight = screenHeight;

		this.layout.computeBounds(this.imageBounds.width(), this.imageBounds.height(), screenWidth, screenHeight);

		String prefsMarginSize = PreferenceManager.getDefaultSharedPreferences(this.context).getString("key_list_input_button_margin", "10");
		int margin = (int)(Integer.parseInt(prefsMarginSize) * scale);

		this.touchArea = new Rect();
		this.touchArea.set(layout.bounds.left - margin, layout.bounds.top - margin, layout.bounds.right + margin, layout.bounds.bottom + margin);
	}

	public void uploadTextures()
	{
		if (this.images[idleIndex] != null) {
			this.textureIds[idleIndex] = this.createTexture(this.images[idleIndex]);
		}

		if (this.images[pressedIndex] != null) {
			this.textureIds[pressedIndex] = this.createTexture(this.images[pressedIndex]);
		}
	}

	/**
	 * Rect.contains includes the left and top edges but not the right and bottom edges.
	 */
	public boolean isTouched(int x, int y)
	{
		if (this.touchArea == null) {
			return false;
		}
		return this.touchArea.contains(x, y);
	}

	/**
	 * Both images must still be loaded when this runs. Clearing the slots makes uploadTextures
	 * skip them afterwards.
	 */
	public void releaseImages()
	{
		this.images[idleIndex].recycle();
		this.images[idleIndex] = null;
		this.images[pressedIndex].recycle();
		this.images[pressedIndex] = null;
	}

	/**
	 * Deletes only non-zero names and zeroes each one, so draw skips them and a second call does
	 * nothing. This needs the GL context that created the textures.
	 */
	public void deleteTextures()
	{
		int[] texturePointer;

		if (this.textureIds[idleIndex] != 0) {
			texturePointer = new int[1];
			texturePointer[0] = this.textureIds[idleIndex];
			GLES11.glDeleteTextures(1, texturePointer, 0);
			this.textureIds[idleIndex] = 0;
		}
		if (this.textureIds[pressedIndex] != 0) {
			texturePointer = new int[1];
			texturePointer[0] = this.textureIds[pressedIndex];
			GLES11.glDeleteTextures(1, texturePointer, 0);
			this.textureIds[pressedIndex] = 0;
		}
	}

	/**
	 * Draws only when the bounds are non-empty and visible is set. y is converted to the bottom-up
	 * origin of glDrawTexiOES as screenHeight - top - height.
	 */
	public void draw()
	{
		if (this.layout.bounds != null && !this.layout.bounds.isEmpty() && this.visible) {
			int currentIndex = 0x0;

			if (this.pressed) {
				currentIndex = this.pressedIndex;
			}
			else {
				currentIndex = this.idleIndex;
			}

			if (this.textureIds[currentIndex] != 0) {
				GLES11.glBindTexture(GLES11.GL_TEXTURE_2D, this.textureIds[currentIndex]);
				GLES11Ext.glDrawTexiOES(this.layout.bounds.left, this.screenHeight - this.layout.bounds.top - this.layout.bounds.height(), 0, this.layout.bounds.width(), this.layout.bounds.height());
			}
		}
	}

}
