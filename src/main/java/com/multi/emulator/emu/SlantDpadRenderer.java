/*
 * Draws an on-screen directional pad as OpenGL ES 1.1 textures and turns touch points into one of
 * nine directions plus a key bit mask. The expected call order is the constructor, then
 * loadBitmaps (decodes the images and measures the arm extents of the first one), uploadTextures
 * on a thread with a current GL context, layout to place the touch rectangles through
 * InputOverlayLayout, and finally handleTouch per touch and draw per frame. handleTouch and draw
 * share `direction`: the first sets it and the second uses it to pick a texture. deleteTextures
 * and releaseBitmaps undo the upload and the decoding.
 */
package com.multi.emulator.emu;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.opengl.GLES11;
import android.opengl.GLES11Ext;
import android.opengl.GLUtils;
import android.preference.PreferenceManager;

public class SlantDpadRenderer {
	/**
	 * Index from 0 to 8 using the constants below; it indexes directionMasks, textureIds and
	 * bitmaps.
	 */
	protected int direction;
	/**
	 * Holds the mask of the most recent direction chosen by handleTouch; paths that return false
	 * leave it unchanged.
	 */
	protected int keyState;
	/**
	 * draw does nothing while this is false; it starts false, and no code in this class sets it
	 * true.
	 */
	protected boolean visible;
	/**
	 * Opacity from 0 to 255, baked into the bitmaps by applyAlpha during loadBitmaps, so a later
	 * change only takes effect on the next loadBitmaps.
	 */
	protected int alpha;
	
	// Direction
	private final int stateNone         = 0;
	/**
	 * These values double as array indexes, so their order must match both mask tables and the
	 * drawable ids.
	 */
	private final int stateUp           = 1;
	private final int stateRight        = 2;
	private final int stateDown         = 3;
	private final int stateLeft         = 4;
	private final int stateUpRight      = 5;
	private final int stateDownRight    = 6;
	private final int stateDownLeft     = 7;
	private final int stateUpLeft       = 8;
	
	/**
	 * Read from preferences in loadBitmaps; layout knows "off", "small", "normal" and "large", and
	 * any other value keeps the default divisor of 6.
	 */
	private String slantMode;
	private float scale;
	private Context context;
	protected InputOverlayLayout layout;

	/**
	 * Parallel to resourceIds and indexed by direction; an entry stays null until loadBitmaps
	 * decodes it.
	 */
	private Bitmap[] bitmaps;
	private int[] textureIds;
	private int viewHeight;
	/**
	 * Four rectangles in view coordinates, rebuilt by each layout call; touchArea is null until
	 * the first one.
	 */
	private Rect horizontalArea;
	private Rect verticalArea;
	private Rect slantArea;
	private Rect touchArea;
	
	private int[] resourceIds;
	private int[] directionMasks;

	/**
	 * Arm extents in scaled image pixels, measured in loadBitmaps and turned into touch strips by
	 * layout.
	 */
	private Rect verticalBounds;
	private Rect horizontalBounds;
	/**
	 * Image size after scaling; null until loadBitmaps runs, and layout dereferences it.
	 */
	private Rect sourceRect;
	
	
	/**
	 * drawableIds are indexed by the direction constants, so draw needs nine of them to cover
	 * every direction. inputId also goes to InputOverlayLayout.
	 */
	public SlantDpadRenderer(Context appContext, float scale, int inputId, int[] drawableIds) {
		super();
		this.context = appContext;
		this.keyState = 0;
		this.scale = scale;
		this.bitmaps = new Bitmap[drawableIds.length];
		this.resourceIds = new int[drawableIds.length];
		this.textureIds = new int[drawableIds.length];

		for(int i = 0; i < drawableIds.length; i++)
			resourceIds[i] = drawableIds[i];
		
		// Each table follows the state constant order. A diagonal is the OR of its two cardinal
		// bits, e.g. up-right 0x0090 = up 0x0010 | right 0x0080. Any inputId other than 16 uses the
		// second table.
		if (inputId == 16) {
			directionMasks = new int[] {
				0x0000, 0x0010,
				0x0080, 0x0020, 0x0040,
				0x0090, 0x00a0, 0x0060, 0x0050
			};
		} else {
			directionMasks = new int[] {
				0x0000, 0x0100,
				0x0200, 0x0400, 0x0800,
				0x0300, 0x0600, 0x0c00, 0x0900
			};
		}
		
		visible = false;
		alpha = 255;
		viewHeight = 0;
		sourceRect = null;
		touchArea = null;
		slantMode = "normal";
		// The inputId selects the placement that InputOverlayLayout computes.
		layout = new InputOverlayLayout(context, inputId, this.scale);
	}

	/**
	 * Returns the smallest power of two that is at least value, never below 2: 100 gives 128, 128
	 * gives 128, and 0 or 1 give 2.
	 */
	private int nextPowerOfTwo(int value) {
		int i = 2;
		while (value > i)
			i *= 2;
		return i;
	}
	
	/**
	 * At full opacity the same object comes back; otherwise the input is redrawn into a new
	 * ARGB_8888 bitmap through a Paint carrying alpha, and the input is left as it was.
	 */
	private Bitmap applyAlpha(Bitmap bitmap) {
		if (alpha != 255) {
			Bitmap newBitmap = Bitmap.createBitmap(
					bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(newBitmap);
			Paint alphaPaint = new Paint();
			Rect src = new Rect(0, 0, newBitmap.getWidth(), newBitmap.getHeight());
			Rect dest = new Rect(0, 0, newBitmap.getWidth(), newBitmap.getHeight());
			alphaPaint.setAlpha(alpha);
			canvas.drawBitmap(bitmap, src, dest, alphaPaint);
			return newBitmap;
		}
		return bitmap;
	}
	
	/**
	 * Needs a current GL context on the calling thread, and returns the new texture id with that
	 * texture left bound.
	 */
	private int uploadTexture(Bitmap bitmap) {
		int[] textures = new int[1];
    	GLES11.glGenTextures(1, textures, 0);
    	GLES11.glBindTexture(GLES11.GL_TEXTURE_2D, textures[0]);
    	GLUtils.texImage2D(GLES11.GL_TEXTURE_2D, 0, bitmap, 0);
    	//Vertically flip our texture
		int[] crop = { 0, bitmap.getHeight(), bitmap.getWidth(), -bitmap.getHeight() };
		GLES11.glTexParameteriv(GLES11.GL_TEXTURE_2D, GLES11Ext.GL_TEXTURE_CROP_RECT_OES, crop, 0);
		GLES11.glTexParameterf( GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_MIN_FILTER, GLES11.GL_LINEAR);
		GLES11.glTexParameterf( GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_MAG_FILTER, GLES11.GL_LINEAR);
		GLES11.glTexParameterf( GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_WRAP_S, GLES11.GL_CLAMP_TO_EDGE);
		GLES11.glTexParameterf( GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_WRAP_T, GLES11.GL_CLAMP_TO_EDGE);
		// REPLACE makes the texel colour and alpha override the current colour, so the baked alpha
		// from applyAlpha is what shows.
		GLES11.glTexEnvf( GLES11.GL_TEXTURE_ENV, GLES11.GL_TEXTURE_ENV_MODE, GLES11.GL_REPLACE);
		return textures[0];
	}	
	
	public void loadBitmaps() {
		direction = 0;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Any zero resource id makes the method return before decoding. sourceRect and the bounds
		// then stay unset, so layout and releaseBitmaps must not be called afterwards.
		slantMode = prefs.getString("list_input_slanting_key", "normal");

		for(int i = 0; i < resourceIds.length; i++)
			if (resourceIds[i] == 0)
				return;
		
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// Decoding at the resource's own pixel size keeps the measured bounds in source pixels
		// before `scale` is applied.
		opts.inScaled = false;
		Bitmap preScaleBitmap = BitmapFactory.decodeResource(context.getResources(), resourceIds[0], opts);
		
		// Pin some values
		sourceRect = new Rect(0, 0, preScaleBitmap.getWidth(), preScaleBitmap.getHeight());

		// Find the bounds of the non-black pixels
		int pixel;
		// A scan across row 25 gives left and right, and a scan down the centre column gives top
		// and bottom. The image must therefore be at least 26 pixels tall and wide. Alpha is
		// ignored by the 0xFFFFFF mask. If no pixel matches, left and top stay -1.
		horizontalBounds = new Rect();
		horizontalBounds.left = horizontalBounds.top = -1;
		for(int i = 0; i < sourceRect.width(); i++)
		{
			pixel = preScaleBitmap.getPixel(i, 25);
			if ((pixel & 0xFFFFFF) != 0 && horizontalBounds.left == -1)
				horizontalBounds.left = (int) (i * scale);
			if ((pixel & 0xFFFFFF) != 0)
				horizontalBounds.right = (int) (i * scale);
		}

		int midPoint = sourceRect.width() / 2;
		for(int i = 0; i < sourceRect.height(); i++)
		{
			pixel = preScaleBitmap.getPixel(midPoint, i);
			if ((pixel & 0xFFFFFF) != 0 && horizontalBounds.top == -1)
				horizontalBounds.top = (int) (i * scale);
			if ((pixel & 0xFFFFFF) != 0)
				horizontalBounds.bottom = (int) (i * scale);
		}

		// Find the bounds of the non-black pixels
		verticalBounds = new Rect();
		verticalBounds.left = verticalBounds.top = -1;
		for(int i = 0; i < sourceRect.height(); i++)
		{
			// This mirrors the scan above, down column 25 for top and bottom and across the middle
			// row for left and right.
			pixel = preScaleBitmap.getPixel(25, i);
			if ((pixel & 0xFFFFFF) != 0 && verticalBounds.top == -1)
				verticalBounds.top = (int) (i * scale);
			if ((pixel & 0xFFFFFF) != 0)
				verticalBounds.bottom = (int) (i * scale);
		}
		midPoint = sourceRect.height() / 2;
		for(int i = 0; i < sourceRect.width(); i++)
		{
			pixel = preScaleBitmap.getPixel(i, midPoint);
			if ((pixel & 0xFFFFFF) != 0 && verticalBounds.left == -1)
				verticalBounds.left = (int) (i * scale);
			if ((pixel & 0xFFFFFF) != 0)
				verticalBounds.right = (int) (i * scale);
		}		
		
		// For example, a 200x200 image at scale 1.5 becomes 300x300 here.
		sourceRect.set(0, 0, (int) (sourceRect.width() * scale), (int) (sourceRect.height() * scale));
		// Each image is stretched, not padded, to the power-of-two size, so 300 becomes 512, while
		// sourceRect keeps the unpadded 300 for layout.
		int widthNpot = nextPowerOfTwo((int) (preScaleBitmap.getWidth() * scale));
		int heightNpot = nextPowerOfTwo((int) (preScaleBitmap.getHeight() * scale));
		bitmaps[0] = Bitmap.createScaledBitmap(preScaleBitmap, widthNpot, heightNpot, true);
		// createScaledBitmap can return its input when the sizes already match, and recycling in
		// that case would destroy the result.
		if (bitmaps[0] != preScaleBitmap) {
			preScaleBitmap.recycle();
		}
		bitmaps[0] = applyAlpha(bitmaps[0]);

		for (int i = 1; i < resourceIds.length; i++) {
			preScaleBitmap = BitmapFactory.decodeResource(context.getResources(), resourceIds[i], opts);
			// Every later image is scaled to the first image's texture size, whatever its own
			// size.
			bitmaps[i] = Bitmap.createScaledBitmap(preScaleBitmap, widthNpot, heightNpot, true);
			if (bitmaps[i] != preScaleBitmap) {
				preScaleBitmap.recycle();
			}
			bitmaps[i] = applyAlpha(bitmaps[i]);
		}
	}

	/**
	 * Requires a completed loadBitmaps, because sourceRect and both bounds are read here.
	 */
	public void layout(int viewWidth, int viewHeight) {
		this.viewHeight = viewHeight;
		layout.setViewport(sourceRect.width(), sourceRect.height(), viewWidth, viewHeight);
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// A non-numeric preference throws NumberFormatException; the default "10" at scale 1.5
		// gives a 15-pixel margin.
		int buttonMargin = (int) ((Integer.parseInt(prefs.getString("key_list_input_button_margin", "10"))) * scale);
		
		touchArea = new Rect();
		// The touch rectangle is the placed pad grown by the margin on every side.
		touchArea.set(layout.currentRect.left  - buttonMargin, layout.currentRect.top    - buttonMargin,
				          layout.currentRect.right + buttonMargin, layout.currentRect.bottom + buttonMargin);		
		
		horizontalArea = new Rect();
		// The inset from the left is mirrored on the right, which keeps this strip centred. With
		// touchArea.left 100, bounds.left 60, margin 15 and sizeRatio 1, left is 145 and right is
		// touchArea.right - 45.
		horizontalArea.left   = touchArea.left + (int) ((horizontalBounds.left - buttonMargin) * layout.sizeRatio);
		horizontalArea.right  = touchArea.right - (horizontalArea.left - touchArea.left);
		horizontalArea.top    = touchArea.top;
		horizontalArea.bottom = touchArea.bottom;

		verticalArea = new Rect();
		verticalArea.left   = touchArea.left;
		verticalArea.right  = touchArea.right;
		// Same inset rule vertically: a full-width strip with top and bottom pulled in equally.
		verticalArea.top    = touchArea.top + (int) ((verticalBounds.top - buttonMargin) * layout.sizeRatio);
		verticalArea.bottom = touchArea.bottom - (verticalArea.top - touchArea.top);

		slantArea = new Rect();
		// A larger divisor gives a thinner diagonal margin: "small" 12, "normal" 6, "large" 4.
		float slantAmount = 6;
		switch(slantMode) {
			case "off":
				slantArea.set(-1, -1, -1, -1);
				// This exits before the slant extents are computed; handleTouch tests for "off"
				// before it reads slantArea.
				return;
			case "small":
				slantAmount = 12;
				break;
			case "normal":
				slantAmount = 6;
				break;
			case "large":
				slantAmount = 4;
				break;
		}
		
		// Each strip is widened outward by the other strip's size divided by slantAmount; a
		// verticalArea 300 wide in "normal" mode adds 50 on each side.
		slantArea.left   = horizontalArea.left - (int) (verticalArea.width() / slantAmount);
		slantArea.right  = horizontalArea.right + (int) (verticalArea.width() / slantAmount);
		slantArea.top    = verticalArea.top - (int) (horizontalArea.height() / slantAmount);
		slantArea.bottom = verticalArea.bottom + (int) (horizontalArea.height() / slantAmount);
	}
	
	public void uploadTextures() {
		for(int i = 0; i < bitmaps.length; i++)
			if (bitmaps[i] != null)
				textureIds[i] = uploadTexture(bitmaps[i]);
	}
	
	public boolean handleTouch(int xAxis, int yAxis) {
		// Before layout, or outside the margin-grown pad, the pad reports no direction.
		if (touchArea == null || !touchArea.contains(xAxis, yAxis)) {
			direction = 0;
			return false;
		}

		direction = stateNone;
		if (horizontalArea.contains(xAxis, yAxis)) {
			// A dead band of a quarter of the half-height sits around the centre: height 200 gives
			// half 100 and diff 25, so an offset under 75 is up, over 125 is down, and 75 to 125
			// is neither.
			int buttonHeightHalf = horizontalArea.height() / 2;
			int diffAmount = buttonHeightHalf / 4;
			if (buttonHeightHalf - diffAmount > yAxis - horizontalArea.top) {
				direction = stateUp;
				keyState = directionMasks[direction];
			} else if (buttonHeightHalf + diffAmount < yAxis - horizontalArea.top) {
				direction = stateDown;
				keyState = directionMasks[direction];
			}
		}
		
		if (verticalArea.contains(xAxis, yAxis)) {
			int buttonWidthHalf = verticalArea.width() / 2;
			int diffAmount = buttonWidthHalf / 4;
			// The same dead-band test on x; an up or down found above combines with left or right
			// here into a diagonal.
			if (buttonWidthHalf - diffAmount > xAxis - verticalArea.left) {
				switch (direction) {
					case stateUp:
						direction = stateUpLeft;
						break;
					case stateDown:
						direction = stateDownLeft;
						break;
					default:
						direction = stateLeft;
						break;
				}
				keyState = directionMasks[direction];
			} else if (buttonWidthHalf + diffAmount < xAxis - verticalArea.left) {
				switch (direction) {
					case stateUp:
						direction = stateUpRight;
						break;
					case stateDown:
						direction = stateDownRight;
						break;
					default:
						direction = stateRight;
						break;
				}
				keyState = directionMasks[direction];
			}
		}
		
		// Touches outside both strips, or inside a dead band, fall back to the slant area's
		// quadrants. A touch in the centre dead band also gets here, and it resolves to a diagonal
		// unless it lies exactly on the horizontal midline.
		if (direction == stateNone) {
			if (slantMode.equals("off") || !slantArea.contains(xAxis, yAxis))
				return false;
			int slantAreaX, slantAreaY;
			slantAreaX = xAxis - slantArea.left;
			slantAreaY = yAxis - slantArea.top;
			if (slantAreaY < slantArea.height() / 2)
				if (slantAreaX < slantArea.width() / 2) {
					direction = stateUpLeft;
					keyState = directionMasks[direction];
				} else {
					direction = stateUpRight;
					keyState = directionMasks[direction];
				}
			else if (slantAreaY > slantArea.height() / 2)
				if (slantAreaX < slantArea.width() / 2) {
					direction = stateDownLeft;
					keyState = directionMasks[direction];
				} else {
					direction = stateDownRight;
					keyState = directionMasks[direction];
				}
			else
				return false;
		}
		return true;
	}
	
	/**
	 * Every entry must be non-null, which holds only after a complete loadBitmaps.
	 */
	public void releaseBitmaps() {
		for(int i = 0; i < bitmaps.length; i++) {
			bitmaps[i].recycle();
			bitmaps[i] = null;
		}
	}
	
	public void deleteTextures() {
		int[] textures;
		for(int i = 0; i < textureIds.length; i++)
			if (textureIds[i] != 0) {
				textures = new int[] { textureIds[i] };
				GLES11.glDeleteTextures(1, textures, 0);
				textureIds[i] = 0;
			}
	}
	
	public void draw() {
		if (layout.currentRect == null || layout.currentRect.isEmpty() || !visible)
			return;
		
		// Relies on textureIds having an entry for each of the nine direction values.
		int drawTexId = textureIds[direction];		
		if (drawTexId != 0) {
			GLES11.glBindTexture(GLES11.GL_TEXTURE_2D, drawTexId);
			// glDrawTexiOES takes window coordinates with the origin at the bottom left, so y is
			// flipped: viewHeight 1080, top 700 and height 300 give y 80.
			GLES11Ext.glDrawTexiOES(
					layout.currentRect.left, viewHeight - layout.currentRect.top - layout.currentRect.height(), 0, layout.currentRect.width(), layout.currentRect.height());
		}
	}
}
