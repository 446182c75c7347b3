/*
 * Draws an on-screen joystick with GL ES 1.1: a base image at its layout rectangle and a knob
 * image centred on the current touch point. It also turns that touch point into one of eight
 * directions and two axis values. Setup runs in order: loadBitmaps builds padded bitmaps and size
 * rectangles, uploadTextures makes GL textures on the GL thread, and recycleBitmaps frees the
 * pixels. setViewSize then places the base through InputOverlayLayout and derives the centre and
 * dead-zone sizes. onTouch stores and clamps the touch, after which updateDirection sets direction
 * and keyCode, getXAlpha and getYAlpha read the position across the rectangle, and centerTouch
 * returns the knob to the middle.
 */
package com.multi.emulator.emu;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.opengl.GLES11;
import android.opengl.GLES11Ext;
import android.opengl.GLUtils;

public class JoystickRenderer
{
  protected int alpha;
  private Context context;
  /**
   * Width of the band around the vertical centre line, a quarter of the rectangle; set in
   * setViewSize.
   */
  private int deadZoneHeight;
  private int deadZoneWidth;
  /**
   * 0 means none, 1 above the centre, 2 right, 3 below, 4 left, and 5 to 8 the diagonals going
   * clockwise from above-right.
   */
  protected int direction;
  /**
   * Indexed by direction; each diagonal entry is the bitwise OR of its two straight neighbours,
   * such as 144 = 16 | 128 for direction 5.
   */
  private int[] directionKeyCodes;
  /**
   * Added to the axis values to push them away from the middle in getXAlpha and getYAlpha.
   */
  private int edgeFade;
  protected int keyCode;
  /**
   * Half the size of the central square where updateDirection reports nothing, which is 1/32 of
   * the rectangle.
   */
  private int knobHalfHeight;
  private int knobHalfWidth;
  protected InputOverlayLayout layout;
  private int[] resourceIds;
  private float scale;
  /**
   * Current touch point in view coordinates; it sits at the rectangle centre once setViewSize
   * runs.
   */
  private int touchX;
  private int touchY;
  private int viewHeight;
  private final String tag = JoystickRenderer.class.getSimpleName();
  private final int rowZero = 0;
  private final int rowOne = 1;
  private final int colOne = 1;
  private final int colTwo = 2;
  private final int colThree = 3;
  private final int colFour = 4;
  private final int colFive = 5;
  private final int colSix = 6;
  private final int colSeven = 7;
  private final int colEight = 8;
  protected int pointerId;
  protected boolean visible;
  private int[] textures;
  /**
   * Index 0 is the base at 70% of its scaled image size and index 1 the knob at full scaled size;
   * null until loadBitmaps.
   */
  private Rect[] bounds;
  protected int lastDirection;
  private Bitmap[] bitmaps;
  private final int opaqueAlpha = 255;
  
  public JoystickRenderer(Context context, float scale,int inputId, int[] resources)
  {
    this.context = context;
    this.keyCode = 0;
    this.scale = scale;
    this.bitmaps = new Bitmap[resources.length];
    this.resourceIds = new int[resources.length];
    this.textures = new int[resources.length];
    // Copied so later changes to the caller's array do not affect this renderer.
    for (int i = 0; i < resources.length; i++) {
      this.resourceIds[i] = resources[i];
    }
    this.pointerId = -1;
    this.directionKeyCodes = new int[] { 0, 16, 128, 32, 64, 144, 160, 96, 80 };
    this.visible = false;
    this.alpha = 255;
    this.viewHeight = 0;
    this.bounds = null;
    this.deadZoneWidth = 0;
    this.deadZoneHeight = 0;
    this.touchX = 0;
    this.touchY = 0;
    this.knobHalfWidth = 0;
    this.knobHalfHeight = 0;
    layout = new InputOverlayLayout(this.context,inputId, this.scale);
    this.edgeFade = 0;
  }
  
  private Bitmap applyAlpha(Bitmap src)
  {
    // Full opacity returns the bitmap itself; otherwise the alpha is baked into a new ARGB_8888
    // copy.
    if (this.alpha == 255) {
      return src;
    }
    Bitmap destination = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(destination);
    Paint paint = new Paint();
    Rect sourceBounds = new Rect(0, 0, destination.getWidth(), destination.getHeight());
    Rect destinationBounds = new Rect(0, 0, destination.getWidth(), destination.getHeight());
    paint.setAlpha(this.alpha);
    canvas.drawBitmap(src, sourceBounds, destinationBounds, paint);
    return destination;
  }
  
  private int nextPowerOfTwo(int value)
  {
    int i;
    // Doubles from 2 until the value fits: 100 gives 128, exact powers stay, and anything up to 2
    // gives 2.
    for (i = 2; value > i; i *= 2) {}
    return i;
  }
  
  private int uploadTexture(Bitmap bitmap)
  {
    int[] textureIds = new int[1];
    GLES11.glGenTextures(1, textureIds, 0);
    GLES11.glBindTexture(GLES11.GL_TEXTURE_2D, textureIds[0]);
    GLUtils.texImage2D(GLES11.GL_TEXTURE_2D, 0, bitmap, 0);
    // The negative crop height flips the rows so glDrawTexiOES draws the top-down Bitmap upright.
    int[] crop = { 0, bitmap.getHeight(), bitmap.getWidth(), -bitmap.getHeight() };
    GLES11.glTexParameteriv(GLES11.GL_TEXTURE_2D, GLES11Ext.GL_TEXTURE_CROP_RECT_OES, crop, 0);
    GLES11.glTexParameterf(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_MIN_FILTER, GLES11.GL_LINEAR);
    GLES11.glTexParameterf(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_MAG_FILTER, GLES11.GL_LINEAR);
    GLES11.glTexParameterf(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_WRAP_S, GLES11.GL_CLAMP_TO_EDGE);
    GLES11.glTexParameterf(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_WRAP_T, GLES11.GL_CLAMP_TO_EDGE);
    GLES11.glTexEnvf(GLES11.GL_TEXTURE_ENV, GLES11.GL_TEXTURE_ENV_MODE, GLES11.GL_REPLACE);
    return textureIds[0];
  }
  
  public void deleteTextures()
  {
    for (int i = 0; i < this.textures.length; i++) {
      if (this.textures[i] != 0)
      {
        GLES11.glDeleteTextures(1, new int[] { this.textures[i] }, 0);
        // Zero marks an empty slot, so a repeated call or draw skips it.
        this.textures[i] = 0;
      }
    }
  }
  
  /**
   * Nothing is drawn unless visible. Y is flipped for GL: a rect with top 100 and height 50 in an
   * 800 px view is drawn at 800 - 100 - 50 = 650.
   */
  public void draw()
  {
    if ((this.layout.currentRect == null) || (this.layout.currentRect.isEmpty()) || (!this.visible)) {
      return;
    }
    int texture = this.textures[0];
    if (texture != 0)
    {
      GLES11.glBindTexture(GLES11.GL_TEXTURE_2D, texture);
      GLES11Ext.glDrawTexiOES(this.layout.currentRect.left, this.viewHeight - this.layout.currentRect.top - this.layout.currentRect.height(), 0, this.layout.currentRect.width(), this.layout.currentRect.height());
    }
    // The knob is drawn after the base so it appears on top.
    texture = this.textures[1];
    if (texture != 0)
    {
      int x = this.touchX;
      int y = this.touchY;
      // Knob size follows the layout's size ratio: a 64 px knob at ratio 1.5 becomes 96 px, with
      // its corner 48 px up and left of the touch.
      int width = (int)(this.bounds[1].width() * this.layout.sizeRatio);
      int height = (int)(this.bounds[1].height() * this.layout.sizeRatio);
      x -= width / 2;
      y -= height / 2;
      GLES11.glBindTexture(GLES11.GL_TEXTURE_2D, texture);
      GLES11Ext.glDrawTexiOES(x, this.viewHeight - y - height, 0, width, height);
    }
  }
  
  public void recycleBitmaps()
  {
    for (int i = 0; i < this.bitmaps.length; i++)
    {
      // Call only after uploadTextures has used the bitmaps.
      this.bitmaps[i].recycle();
      this.bitmaps[i] = null;
    }
  }
  
  public void centerTouch()
  {
    this.touchX = this.layout.currentRect.centerX();
    this.touchY = this.layout.currentRect.centerY();
  }

  public void loadBitmaps()
  {
    this.direction = 0;
    // Direction state resets on every load.
    this.lastDirection = this.direction;
    // Any missing resource leaves everything unloaded, including bounds.
    for (int i = 0; i < this.resourceIds.length; i++) {
      if (this.resourceIds[i] == 0) {
        return;
      }
    }
    BitmapFactory.Options options = new BitmapFactory.Options();
    options.inScaled = false;
    this.bounds = new Rect[2];
    // Only the first two resources are used: the base and the knob.
    for (int i = 0; i <= 1; i++)
    {
      Bitmap decoded = BitmapFactory.decodeResource(this.context.getResources(), this.resourceIds[i], options);
      float boundsScale;
      int textureWidth;
      int textureHeight;
      if (i == 0)
      {
        boundsScale = 0.7F;
      }
      else
      {
        boundsScale = 1.0F;
      }
      // The product is truncated to whole pixels, so a 128 px base image at scale 1 gives 89 px
      // bounds.
      this.bounds[i] = new Rect(0, 0, (int)(decoded.getWidth() * this.scale * boundsScale), (int)(decoded.getHeight() * this.scale * boundsScale));
      // Textures are padded from the scaled size without the 0.7 factor, so for that image the
      // texture stays 128 px.
      textureWidth = nextPowerOfTwo((int)(decoded.getWidth() * this.scale));
      textureHeight = nextPowerOfTwo((int)(decoded.getHeight() * this.scale));
      this.bitmaps[i] = Bitmap.createScaledBitmap(decoded, textureWidth, textureHeight, true);
      // createScaledBitmap may return its input, so the source is recycled only if a copy was
      // made.
      if (this.bitmaps[i] != decoded) {
        decoded.recycle();
      }
      this.bitmaps[i] = applyAlpha(this.bitmaps[i]);
    }
  }
  
  public boolean updateDirection()
  {
    // Starts from no direction and key 0 so any early return reports nothing.
    direction = 0;
    keyCode = directionKeyCodes[0];
    // Works relative to the rectangle's top-left corner, so in a 200x200 rectangle the centre is
    // 100,100.
    int x = touchX - layout.currentRect.left;
    int y = touchY - layout.currentRect.top;
    int width = layout.currentRect.width();
    int height = layout.currentRect.height();
    // Inside the centre area no direction is pressed
    if (((width / 2 - knobHalfWidth <= x) && (x <= width / 2 + knobHalfWidth)) 
            && ((height / 2 - knobHalfHeight <= y) && (y <= height / 2 + knobHalfHeight))) { 
      // lastDirection keeps its old value on this path.
      return false;
    }
          // A vertical band a quarter as wide as the rectangle gives straight up or down: at
          // 110,20 in a 200x200 rectangle x lies in 75..125 and y is above 100, giving direction 1
          // and key 16.
          if ((width / 2 - deadZoneWidth / 2 <= x) && (x <= width / 2 + deadZoneWidth / 2))
      {
        if (height / 2 > y)
          direction = 1;
        else if (height / 2 < y)
          direction = 3;
        lastDirection = direction;
        // On the exact centre line direction stays 0 and the horizontal band is tried next.
        if (direction != 0)
        {
          keyCode = directionKeyCodes[direction];
          return true;
        }
      }
      // The matching horizontal band, a quarter as tall, gives straight left or right.
      if ((height / 2 - deadZoneHeight / 2 <= y) && (y <= height / 2 + deadZoneHeight / 2))
      {
                if (width / 2 > x)
          direction = 4;
        else if (width / 2 < x)
          direction = 2;
        lastDirection = direction;
        if (direction != 0)
        {
          keyCode = directionKeyCodes[direction];
          return true;
        }
      }
      // Outside both bands the quadrant decides the diagonal: at 180,30 the point is above and
      // right, giving direction 5 and key 144.
      if (height / 2 > y)
      {
                if (width / 2 > x)
          direction = 8;
        else
          direction = 5;
        lastDirection = direction;
        keyCode = directionKeyCodes[direction];
        return true;
      }
              if (width / 2 > x)
        direction = 7;
      else
        direction = 6;
      lastDirection = direction;
      keyCode = directionKeyCodes[direction];
      return true;
  }
  
  public int getXAlpha()
  {
    // Maps the touch across the rectangle onto 0..255, pushes it away from the middle by edgeFade,
    // and clamps it: 150 of 200 px gives 191, and an edgeFade of 20 makes it 211.
    int xAlpha = (int)((double)(touchX - layout.currentRect.left) / layout.currentRect.width() * 255.0D);
    if (xAlpha > 127) {
      xAlpha += edgeFade;
    } else if (xAlpha < 127) {
      xAlpha -= edgeFade;
    }
    if (xAlpha < 0) {
      xAlpha = 0;
    }
    if (xAlpha > 255) {
      xAlpha = 255;
    }
    return xAlpha;
  }
  
  public int getYAlpha()
  {
    // Same mapping as getXAlpha, running from top to bottom.
    int yAlpha = (int)((double)(touchY - layout.currentRect.top) / layout.currentRect.height() * 255.0D);
    if (yAlpha > 127) {
      yAlpha += edgeFade;
    } else if (yAlpha < 127) {
      yAlpha -= edgeFade;
    }
    if (yAlpha < 0) {
      yAlpha = 0;
    }
    if (yAlpha > 255) {
      yAlpha = 255;
    }
    return yAlpha;
  }
  
  public void setEdgeFade(int edgeFade)
  {
    this.edgeFade = edgeFade;
  }
  
  public void setViewSize(int width, int height)
  {
    viewHeight = height;
    // The base bounds, already at 70%, set the size the layout places.
    layout.setViewport(bounds[0].width(), bounds[0].height(), width, height);
    // A 200 px rectangle gives 200/16/2 = 6 px with integer division, so the centre square is
    // about 12 px across.
    knobHalfWidth = (layout.currentRect.width() / 16 / 2);
    knobHalfHeight = (layout.currentRect.height() / 16 / 2);
    deadZoneWidth = layout.currentRect.width();
    deadZoneHeight = layout.currentRect.height();
    // The dead zones are a quarter of the rectangle, 50 px for 200.
    deadZoneWidth /= 4;
    deadZoneHeight /= 4;
    // Resets the knob to the centre of the new rectangle.
    centerTouch();
  }
  
  public void uploadTextures()
  {
    for (int i = 0; i < bitmaps.length; i++) {
      if (bitmaps[i] != null) {
        textures[i] = uploadTexture(bitmaps[i]);
      }
    }
  }
  
  public boolean onTouch(int x, int y)
  {
    touchX = x;
    touchY = y;
    // Without a layout the raw point is kept and nothing counts as inside.
    if (layout.currentRect == null) { return false;} 
      // Rect.contains excludes the right and bottom edges, so a point on them is clamped and
      // reported as outside.
      if (layout.currentRect.contains(x, y)) { return true;} 
        // Outside points are clamped onto the rectangle's edge so the knob and direction follow
        // the nearest edge: x 350 against 100..300 becomes 300.
        if (touchX < layout.currentRect.left) { touchX = layout.currentRect.left;} 
          if (touchX > layout.currentRect.right) { touchX = layout.currentRect.right;} 
            if (touchY < layout.currentRect.top) { touchY = layout.currentRect.top;} 
    if (touchY > layout.currentRect.bottom) { touchY = layout.currentRect.bottom;} 
          return false;
    }
}
