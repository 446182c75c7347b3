/*
 * Draws a touch directional pad with OpenGL ES 1.1. It turns the touch point into one of nine
 * directions, a bit mask and two 0..255 axis values. loadImages decodes and sizes the bitmaps, and
 * setScreenSize must follow it, since it uses their sizes to place the pad through OverlayLayout
 * and derive the margins. uploadTextures and draw then run on the GL thread. Touches go through
 * updateTouchPosition, which stores a clamped point; updateDirection, getXAlpha and getYAlpha read
 * that point against layout.bounds. releaseImages and deleteTextures free the bitmaps and the GL
 * textures.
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

public class DirectionalPad
{
	private final String logTag = DirectionalPad.class.getSimpleName();

	private Context context;

	/**
	 * One slot per resource id, but loadImages fills only index 0 and index 1. Index 0 is drawn
	 * over the whole pad and index 1 is centred on the touch point. Each is resized to
	 * power-of-two dimensions for GL upload.
	 */
	private Bitmap[] images;
	private int[] imageResIds;
	/**
	 * GL texture names that match images. A value of 0 means there is no texture, and draw and
	 * deleteTextures both skip it.
	 */
	private int[] textureIds;
	private float scale;
	protected OverlayLayout layout;

	protected boolean visible;
	protected int alpha;
	private int screenHeight;

	/**
	 * Sizes of images 0 and 1 after scaling but before power-of-two padding. setScreenSize and
	 * draw use these sizes rather than the padded bitmap sizes.
	 */
	private Rect[] imageBounds;
	/**
	 * Size of the band around the pad's centre lines where a touch snaps to pure up, down, left or
	 * right. Each is a quarter of the pad size.
	 */
	private int deadZoneWidth;
	private int deadZoneHeight;
	/**
	 * Half-size of the central square where no direction is reported. Each is half of one
	 * sixteenth of the pad size.
	 */
	private int marginX;
	private int marginY;

	/**
	 * Last touch point in screen pixels. It is clamped to the pad bounds when the touch falls
	 * outside them, and centerTouch resets it to the pad centre.
	 */
	private int touchX;
	private int touchY;

	protected int lastIndex;
	/**
	 * direction holds one of the dir constants below, and currentMask is
	 * directionMasks[direction].
	 */
	protected int direction;
	protected int lastDirection;
	protected int currentMask;

	/**
	 * Indexed by the dir constants: 16 is up, 128 right, 32 down and 64 left. Each diagonal is the
	 * OR of its two neighbours; for example up-right (5) is 16|128 = 144.
	 */
	private int[] directionMasks;

	/**
	 * getXAlpha and getYAlpha add this to axis values above the midpoint 127 and subtract it from
	 * values below it.
	 */
	private int alphaOffset;

	private final int dirCenter = 0;
	private final int dirUp = 1;
	private final int dirUpAlt = 1;
	private final int dirRight = 2;
	private final int dirDown = 3;
	private final int dirLeft = 4;
	private final int dirDownRight = 6;
	private final int dirDownLeft = 7;
	private final int dirUpRight = 5;
	private final int dirUpLeft = 8;

	private final int maxAlpha = 0xFF;

	public DirectionalPad(Context context, float scale, int layoutMode, int[] imageResIds)
	{
		this.context = context;
		this.currentMask = 0;
		this.scale = scale;
		this.images = new Bitmap[imageResIds.length];
		this.imageResIds = new int[imageResIds.length];
		this.textureIds = new int[imageResIds.length];
		for (int i = 0; i < imageResIds.length; i++) {
			this.imageResIds[i] = imageResIds[i];
		}
		this.lastIndex = -1;

		this.directionMasks = new int[] {0, 16, 128, 32, 64, 144, 160, 96, 80};

		this.visible = false;
		this.alpha = this.maxAlpha;
		this.screenHeight = 0;

		this.imageBounds = null;
		this.deadZoneWidth = 0;
		this.deadZoneHeight = 0;
		this.touchX = 0;
		this.touchY = 0;
		this.marginX = 0;
		this.marginY = 0;

		this.layout = new OverlayLayout(this.context, layoutMode, this.scale);

		this.alphaOffset = 0;
	}

	/**
	 * At full alpha the source is returned unchanged. Otherwise it is redrawn into a new ARGB_8888
	 * bitmap through a Paint that carries the alpha, so the transparency is baked into the pixels
	 * before upload.
	 */
	private Bitmap applyAlpha(Bitmap source)
	{
		if (this.alpha != this.maxAlpha) {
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
	 * Smallest power of two that is at least x, and never below 2. For example, 100 gives 128, 128
	 * stays 128, and 0 or 1 give 2.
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
	 * Creates one texture and leaves it bound. It must run on a thread whose GL context is
	 * current.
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
		// The negative height flips the rows vertically, because bitmap rows run top-down while
		// glDrawTexiOES reads from the bottom-left.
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
	 * Decodes resources 0 and 1 at their raw pixel size, with inScaled off. It records each size
	 * multiplied by scale in imageBounds, then stretches each bitmap to power-of-two dimensions.
	 * For example, with scale 1.5 a 100×60 image gives imageBounds 150×90 and a 256×128 bitmap. If
	 * any resource id is 0, it returns before loading anything and leaves imageBounds as it was.
	 */
	public void loadImages()
	{
		this.direction = 0;
		this.lastDirection = 0;

		for (int i = 0; i < this.imageResIds.length; i++) {
			if (this.imageResIds[i] == 0) {
				return;
			}
		}

		BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
		bitmapOptions.inScaled = false;

		Bitmap unscaledBitmap;
		this.imageBounds = new Rect[2];
		for (int i = 0; i <= 1; i++) {
			unscaledBitmap = BitmapFactory.decodeResource(this.context.getResources(), this.imageResIds[i], bitmapOptions);
			this.imageBounds[i] = new Rect(0, 0, (int)(unscaledBitmap.getWidth() * this.scale), (int)(unscaledBitmap.getHeight() * this.scale));

			int newWidth = nextPowerOfTwo((int)(unscaledBitmap.getWidth() * this.scale));
			int newHeight = nextPowerOfTwo((int)(unscaledBitmap.getHeight() * this.scale));
			this.images[i] = Bitmap.createScaledBitmap(unscaledBitmap, newWidth, newHeight, true);

			// createScaledBitmap can return its source when the size already matches, so the
			// source is recycled only when it is a separate bitmap.
			if (this.images[i] != unscaledBitmap) {
				unscaledBitmap.recycle();
			}

			this.images[i] = applyAlpha(this.images[i]);
		}
	}

	public void setAlphaOffset(int offset)
	{
		this.alphaOffset = offset;
	}

	/**
	 * Needs imageBounds from loadImages. For example, with 200×200 pad bounds, marginX is 200/16/2
	 * = 6 and deadZoneWidth is 200/4 = 50, and the touch point starts at the pad centre.
	 */
	public void setScreenSize(int screenWidth, int screenHeight)
	{
		this.screenHeight = screenHeight;

		this.layout.computeBounds(this.imageBounds[0].width(), this.imageBounds[0].height(), screenWidth, screenHeight);
		this.marginX = (this.layout.bounds.width() / 16) / 2;
		this.marginY = (this.layout.bounds.height() / 16) / 2;
		this.deadZoneWidth = this.layout.bounds.width();
		this.deadZoneHeight = this.layout.bounds.height();
		this.deadZoneWidth = this.deadZoneWidth / 4;
		this.deadZoneHeight = this.deadZoneHeight / 4;

		this.centerTouch();
	}

	public void uploadTextures()
	{
		for (int i = 0; i < this.images.length; i++) {
			if (this.images[i] != null) {
				this.textureIds[i] = createTexture(this.images[i]);
			}
		}
	}

	/**
	 * Returns true only when the point lies inside the bounds; Rect.contains excludes the right
	 * and bottom edges. A point outside is still stored, but clamped to the edges, so dragging off
	 * the pad keeps the knob on its rim. If no bounds exist yet, the raw point is stored.
	 */
	public boolean updateTouchPosition(int x, int y)
	{
		boolean isTouched = false;

		this.touchX = x;
		this.touchY = y;
		if (this.layout.bounds != null) {
			if (this.layout.bounds.contains(x, y)) {
				isTouched = true;
			}
			else {
				// Clamp pointer to the pad bounds
				if (this.touchX < this.layout.bounds.left) {
					this.touchX = this.layout.bounds.left;
				}
				if (this.touchX > this.layout.bounds.right) {
					this.touchX = this.layout.bounds.right;
				}
				if (this.touchY < this.layout.bounds.top) {
					this.touchY = this.layout.bounds.top;
				}
				if (this.touchY > this.layout.bounds.bottom) {
					this.touchY = this.layout.bounds.bottom;
				}
			}
		}

		return isTouched;
	}

	/**
	 * Recycles every bitmap and clears each slot, so uploadTextures skips them afterwards.
	 */
	public void releaseImages()
	{
		for (int i = 0; i < this.images.length; i++) {
			if (this.images[i] != null) {
				this.images[i].recycle();
			}
			this.images[i] = null;
		}
	}

	/**
	 * Deletes each non-zero texture and zeroes its name, so draw skips it and a repeat call does
	 * nothing. This needs the GL context that created the textures.
	 */
	public void deleteTextures()
	{
		int[] texturePointer;

		for (int i = 0; i < this.textureIds.length; i++) {
			if (this.textureIds[i] != 0) {
				texturePointer = new int[1];
				texturePointer[0] = this.textureIds[i];
				GLES11.glDeleteTextures(1, texturePointer, 0);
				this.textureIds[i] = 0;
			}
		}
	}

	/**
	 * Maps touchX across the pad to 0..255, so the centre gives 127 after truncation. Values above
	 * 127 rise by alphaOffset and values below fall by it, and the result is clamped. For example,
	 * three quarters across gives 191, which becomes 211 with an offset of 20. A value of exactly
	 * 127 is left unchanged.
	 */
	public int getXAlpha()
	{
		int alpha = (int)((((double)(this.touchX - this.layout.bounds.left) / (double)this.layout.bounds.width()) * 0x00FF));
		if (alpha > 0x007F) {
			alpha += alphaOffset;
		}
		else if (alpha < 0x007F) {
			alpha -= alphaOffset;
		}
		if (alpha < 0x0000) {
			alpha = 0x0000;
		}
		if (alpha > 0x00FF) {
			alpha = 0x00FF;
		}

		return alpha;
	}

	/**
	 * Same mapping as getXAlpha but on the vertical axis, with 0 at the top edge.
	 */
	public int getYAlpha()
	{
		int alpha = (int)((((double)this.touchY - (double)this.layout.bounds.top) / (double)this.layout.bounds.height()) * 0x00FF);
		if (alpha > 0x007F) {
			alpha += alphaOffset;
		}
		else if (alpha < 0x007F) {
			alpha -= alphaOffset;
		}
		if (alpha < 0x0000) {
			alpha = 0x0000;
		}
		if (alpha > 0x00FF) {
			alpha = 0x00FF;
		}

		return alpha;
	}

	/**
	 * Sets direction and currentMask from the touch point. Returns false only inside the central
	 * margin; there direction and mask reset to centre while lastDirection keeps its old value.
	 * Every other touch returns true.
	 */
	public boolean updateDirection()
	{
		boolean stickMoved = false;

		this.direction = dirCenter;
		this.currentMask = this.directionMasks[dirCenter];
		int relativeX = this.touchX - this.layout.bounds.left;
		int relativeY = this.touchY - this.layout.bounds.top;
		int padWidth = this.layout.bounds.width();
		int padHeight = this.layout.bounds.height();
		int quadrantWidth = padWidth / 2;
		int quadrantHeight = padHeight / 2;

		// Touches inside the central margin count as no direction
		if ((quadrantWidth - this.marginX <= relativeX && relativeX <= quadrantWidth + this.marginX) && (quadrantHeight - this.marginY <= relativeY && relativeY <= quadrantHeight + this.marginY)) {
			return false;
		}

		// The vertical band is checked first, so near the centre up or down wins. On a 200×200
		// pad, the relative point (110, 110) lies outside the 6-pixel margin and inside the
		// 75..125 x band. It is below the middle, so it gives down, mask 32.
		int deadZoneX = this.deadZoneWidth / 2;
		int deadZoneY = this.deadZoneHeight / 2;

		if (quadrantWidth - deadZoneX <= relativeX && relativeX <= quadrantWidth + deadZoneX) {
			if (quadrantHeight > relativeY) {
				this.direction = dirUp;
			}
			else if (quadrantHeight < relativeY) {
				this.direction = dirDown;
			}
			// If relativeY equals the midpoint, no vertical direction is set here and the
			// horizontal band is tried next.
			this.lastDirection = this.direction;
			if (this.direction != dirCenter) {
				this.currentMask = this.directionMasks[this.direction];
				return true;
			}
		}
		if (quadrantHeight - deadZoneY <= relativeY && relativeY <= quadrantHeight + deadZoneY) {
			if (quadrantWidth > relativeX) {
				this.direction = dirLeft;
			}
			else if (quadrantWidth < relativeX) {
				this.direction = dirRight;
			}
			this.lastDirection = this.direction;
			if (this.direction != dirCenter) {
				this.currentMask = this.directionMasks[this.direction];
				return true;
			}
		}

		// Anything outside both bands is a diagonal, and a point exactly on a midline counts as
		// down or right. For example, (170, 40) gives up-right, mask 144.
		if (quadrantHeight > relativeY) {
			if (quadrantWidth > relativeX) {
				this.direction = dirUpLeft;
			}
			else {
				this.direction = dirUpRight;
			}
			this.lastDirection = this.direction;
			this.currentMask = this.directionMasks[this.direction];
			stickMoved = true;
		}
		else {
			if (quadrantWidth > relativeX) {
				this.direction = dirDownLeft;
			}
			else {
				this.direction = dirDownRight;
			}
			this.lastDirection = this.direction;
			this.currentMask = this.directionMasks[this.direction];
			stickMoved = true;
		}
		return stickMoved;
	}

	/**
	 * Needs layout.bounds, which setScreenSize computes.
	 */
	public void centerTouch()
	{
		this.touchX = this.layout.bounds.centerX();
		this.touchY = this.layout.bounds.centerY();
	}

	/**
	 * glDrawTexiOES measures y from the bottom of the screen, hence screenHeight - top - height.
	 * For example, with a screen height of 720, top 500 and pad height 200, the pad is drawn at y
	 * 20.
	 */
	public void draw()
	{
		if (this.layout.bounds != null && !this.layout.bounds.isEmpty() && this.visible) {
			if (this.textureIds[0] != 0) {
				GLES11.glBindTexture(GLES11.GL_TEXTURE_2D, this.textureIds[0]);
				GLES11Ext.glDrawTexiOES(this.layout.bounds.left, this.screenHeight - this.layout.bounds.top - this.layout.bounds.height(), 0, this.layout.bounds.width(), this.layout.bounds.height());
			}

			if (this.textureIds[1] != 0) {
				int centerX = this.touchX;
				int centerY = this.touchY;

				// The knob size is its imageBounds entry times the layout scale, and the knob is
				// centred on the touch point. At the pad edge, half the knob therefore extends
				// outside the pad.
				int touchWidth = (int) (this.imageBounds[1].width() * this.layout.scale);
				int touchHeight = (int) (this.imageBounds[1].height() * this.layout.scale);
				int modifiedX = centerX - touchWidth / 2;
				int modifiedY = centerY - touchHeight / 2;

				GLES11.glBindTexture(GLES11.GL_TEXTURE_2D, this.textureIds[1]);
				GLES11Ext.glDrawTexiOES(modifiedX, this.screenHeight - modifiedY - touchHeight, 0, touchWidth, touchHeight);
			}
		}
	}
}
