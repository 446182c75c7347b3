/*
 * Draws one on-screen button as a GL ES 1.1 textured quad and answers hit tests for it.
 * loadBitmaps decodes the normal and pressed images and pads them to power-of-two bitmaps.
 * uploadTextures then turns them into GL textures on the GL thread, after which recycleBitmaps
 * frees the pixels. setViewSize must follow loadBitmaps, because it places the button from the
 * normal image's native size through InputOverlayLayout and widens that rectangle into the touch
 * area. draw shows the pressed texture while either pressed flag is set, and deleteTextures
 * releases the GL names.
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

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11Ext;

public class ButtonRenderer
{
  /**
   * Setting either flag makes draw use the pressed texture.
   */
  protected boolean firstPressed;
  protected boolean secondPressed;
  private final int indexZero = 0;
  private final int indexOne = 1;
  private Bitmap[] bitmaps;
  private Context context;
  protected boolean enabled;
  protected int alpha;
  protected boolean autoRepeat;
  protected int mask;
  protected int repeatRate;
  private Rect sourceBounds;
  private int[] resourceIds;
  private int[] textures;
  protected int[] repeatCounters;
  /**
   * Passed to the layout, and multiplies the touch margin preference in setViewSize.
   */
  private float scale;
  /**
   * Kept so draw can flip rectangles from top-down view coordinates into bottom-up GL coordinates.
   */
  private int viewHeight;
  /**
   * The layout rectangle grown by the margin on each side; it is null until setViewSize runs, and
   * isTouched answers false until then.
   */
  private Rect hitBounds;
  private InputOverlayLayout layout;
  
  public ButtonRenderer(Context context, float scale,int inputId, int mask, int resource, int pressedResource)
  {
    this.context = context;
    this.mask = mask;
    this.bitmaps = new Bitmap[2];
    this.resourceIds = new int[2];
    this.textures = new int[2];
    this.resourceIds[0] = resource;
    this.resourceIds[1] = pressedResource;
    this.enabled = false;
    this.autoRepeat = false;
    this.repeatRate = 1;
    this.repeatCounters = new int[] { -1, -1 };
    this.alpha = 255;
    this.viewHeight = 0;
    this.sourceBounds = null;
    this.hitBounds = null;
    this.scale = scale;
    layout = new InputOverlayLayout(context, inputId,scale);
  }
  
  private Bitmap applyAlpha(Bitmap src)
  {
    // Full opacity needs no copy, so the same bitmap is returned.
    if (this.alpha == 255) {
      return src;
    }
    // Otherwise the image is redrawn into a new ARGB_8888 bitmap through a Paint carrying the
    // alpha, so the transparency is baked into the pixels before upload.
    Bitmap destination = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(destination);
    Paint paint = new Paint();
    Rect srcRect = new Rect(0, 0, destination.getWidth(), destination.getHeight());
    Rect destRect = new Rect(0, 0, destination.getWidth(), destination.getHeight());
    paint.setAlpha(this.alpha);
    canvas.drawBitmap(src, srcRect, destRect, paint);
    return destination;
  }
  
  private int nextPowerOfTwo(int value)
  {
    int i;
    // Doubles from 2 until the value fits, so 100 gives 128, 128 stays 128, and anything up to 2
    // gives 2.
    for (i = 2; value > i; i *= 2) {}
    return i;
  }
  //视图映射到纹理
  private int uploadTexture(Bitmap srcBitmap){
    int[] textureIds = new int[1];
    GLES11.glGenTextures(1, textureIds, 0);
    GLES11.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[0]);
    GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, srcBitmap, 0);
    // The crop starts at the bottom row with a negative height, so glDrawTexiOES reads the rows in
    // reverse and the top-down Bitmap appears upright.
    int[] cropRect = new int[] { 0, srcBitmap.getHeight(), srcBitmap.getWidth(), -srcBitmap.getHeight() };
    GLES11.glTexParameteriv(GL10.GL_TEXTURE_2D, GL11Ext.GL_TEXTURE_CROP_RECT_OES, cropRect, 0);
    //设置最大Filter和最小Filter，将小Bitmap放大，大Bitmap缩小
    GLES11.glTexParameterf(GL10.GL_TEXTURE_2D, GLES11.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
    GLES11.glTexParameterf(GL10.GL_TEXTURE_2D, GLES11.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
    // Clamping stops linear filtering from blending pixels from the opposite edge into the border.
    GLES11.glTexParameterf(GL10.GL_TEXTURE_2D, GLES11.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
    GLES11.glTexParameterf(GL10.GL_TEXTURE_2D, GLES11.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
    // GL_REPLACE takes the colour straight from the texture and ignores the current GL colour.
    GLES11.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_REPLACE);
    return textureIds[0];
  }
  
  public void deleteTextures()
  {
    for (int i = 0; i <= 1; i++) {
      // Zero marks an empty slot, so resetting it stops a second call from deleting again and
      // makes draw skip the button.
      if (this.textures[i] != 0)
      {
        GLES11.glDeleteTextures(1, new int[] { this.textures[i] }, 0);
        this.textures[i] = 0;
      }
    }
  }
  
  public void draw()
  {
    // Nothing is drawn before a layout exists or while the button is disabled.
    if ((this.layout.currentRect == null) || (this.layout.currentRect.isEmpty()) || (!this.enabled)) {
      return;
    }
    int texture = 0;
    if (this.firstPressed | this.secondPressed) {
      texture = this.textures[1];
    } else {
      texture = this.textures[0];
    }
    if (texture != 0)
    {
      GLES11.glBindTexture(GL10.GL_TEXTURE_2D, texture);
      // GL's origin is bottom-left, so with top 100, height 50 and an 800 px view the quad starts
      // at y 650.
      GLES11Ext.glDrawTexiOES(this.layout.currentRect.left, this.viewHeight - layout.currentRect.top - this.layout.currentRect.height(), 0, this.layout.currentRect.width(), this.layout.currentRect.height());
    }
  }
  
  public void recycleBitmaps()
  {
    for (int i = 0; i <= 1; i++)
    {
      // Only meaningful after uploadTextures, because the GL textures stay valid once the pixels
      // are freed.
      this.bitmaps[i].recycle();
      this.bitmaps[i] = null;
    }
  }
  
  public void loadBitmaps()
  {
    // Every load clears the pressed state, so a reload never starts in the pressed look.
    this.firstPressed = false;
    this.secondPressed = false;
    // If either image is missing, the bitmaps stay null and uploadTextures creates no textures.
    if ((this.resourceIds[0] == 0) || (this.resourceIds[1] == 0)) {
      return;
    }
    BitmapFactory.Options options = new BitmapFactory.Options();
    options.inScaled = false;
    Bitmap normalBitmap = BitmapFactory.decodeResource(context.getResources(), resourceIds[0], options);
    // setViewSize hands this native size, not the padded one, to the layout.
    sourceBounds = new Rect(0, 0, normalBitmap.getWidth(), normalBitmap.getHeight());
    int textureWidth = nextPowerOfTwo(normalBitmap.getWidth());
    int textureHeight = nextPowerOfTwo(normalBitmap.getHeight());
    // createScaledBitmap stretches the image to fill the power-of-two size, so a 90x60 image
    // becomes 128x64.
    bitmaps[0] = Bitmap.createScaledBitmap(normalBitmap, textureWidth, textureHeight, true);
    // createScaledBitmap can return its input when the size already matches, so the source is
    // recycled only when a new bitmap was made.
    if (bitmaps[0] != normalBitmap) {
      normalBitmap.recycle();
    }
    bitmaps[0] = applyAlpha(bitmaps[0]);
    Bitmap pressedBitmap = BitmapFactory.decodeResource(context.getResources(), resourceIds[1], options);
    // The pressed image is scaled to the normal image's texture size, whatever its own size, so
    // both textures match.
    bitmaps[1] = Bitmap.createScaledBitmap(pressedBitmap, textureWidth, textureHeight, true);
    if (bitmaps[1] != pressedBitmap) {
      pressedBitmap.recycle();
    }
    bitmaps[1] = applyAlpha(bitmaps[1]);
  }

  public void setViewSize(int width, int height)
  {
    viewHeight = height;
    layout.setViewport(sourceBounds.width(), sourceBounds.height(), width, height);
    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this.context);
    // The preference is stored as a string, so a value of 10 at scale 1.5 adds 15 px on each side.
    int margin = (int)(Integer.parseInt(preferences.getString("key_list_input_button_margin", "10")) * scale);
    hitBounds = new Rect();
    hitBounds.set(layout.currentRect.left - margin, layout.currentRect.top - margin, layout.currentRect.right + margin, layout.currentRect.bottom + margin);
  }
  //视图生成纹理
  public void uploadTextures()
  {
    // Must run with the GL context current; a slot whose bitmap is null keeps texture 0.
    for (int i = 0; i <= 1; i++)
    {
      if (bitmaps[i] != null) {
        textures[i] = uploadTexture(bitmaps[i]);
      }
    }
  }
  
  public boolean isTouched(int x, int y)
  {
    if (hitBounds == null) {
      return false;
    }
    if (hitBounds.contains(x, y)) {
      return true;
    }
    return false;
  }
}
