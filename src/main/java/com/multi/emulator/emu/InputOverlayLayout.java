/*
 * Works out where one on-screen control of a touch overlay sits, as a pixel rectangle, for the
 * current orientation. It uses the layout stored for that control when all four stored edges are
 * set, and otherwise builds a default placement from drawable sizes, the viewport size and the
 * active platform. The constructor fixes the control id, the scale and the id-to-InputKey table.
 * setViewport then supplies the sizes and runs applyMapping, which fills currentRect, sizeRatio
 * and mapping. Each build method places its rectangle against viewport edges or against other
 * controls, whose rectangles it rebuilds by calling their build methods, so defaults chain outward
 * from the start and face buttons.
 */
package com.multi.emulator.emu;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.preference.PreferenceManager;
import android.util.Log;

import com.multi.emulator.R;
import com.multi.emulator.StoragePathManager;
import com.multi.emulator.checks.CoreSettings;
import com.multi.emulator.checks.ScreenLayoutStore;
import com.multi.emulator.checks.ScreenLayoutStore.InputKey;

import java.util.HashMap;

public class InputOverlayLayout
{
	private final String tag = InputOverlayLayout.class.getSimpleName();

	/**
	 * Numeric control id. It picks the InputKey through buttonMap and the default placement in
	 * applyMapping's switch.
	 */
	private int inputId;
	private Context context;
	private int controlWidth;
	/**
	 * Divisor for sizeRatio when a stored layout is used. It stays 0 until setViewport is called.
	 */
	private int controlHeight;
	/**
	 * Viewport size that every default placement is measured against. Both stay 0 until
	 * setViewport stores real values.
	 */
	private int width;
	private int height;

	/**
	 * Result rectangle in viewport pixels. The default branch of applyMapping replaces this object
	 * with a new Rect rather than updating it, so a reference taken earlier will not see a new
	 * default.
	 */
	protected Rect currentRect;
	/**
	 * Stored height over controlHeight, or 1.0 when a default placement is used.
	 */
	protected float sizeRatio;

	/**
	 * Keyed by the decimal string of an id, e.g. id 24 is looked up as "24" and gives INPUT_C. An
	 * id missing from the table gives a null key.
	 */
	private HashMap<String, ScreenLayoutStore.InputKey> buttonMap;
	/**
	 * Left and right analog-stick switches, chosen per platform once in the constructor.
	 */
	private boolean analogLeftEnabled;
	private boolean analogRightEnabled;
	private StoragePathManager configStore;
	private CoreSettings platform;
	/**
	 * Multiplier applied to every drawable's raw pixel size before placement.
	 */
	private float scale;
	/**
	 * Layout last loaded by applyMapping. When a default placement is used, its four edge fields
	 * are overwritten with that default.
	 */
	private ScreenLayoutStore.LayoutInfo mapping;

	/**
	 * Only stores the inputs and builds helpers. The sizes stay zero, so setViewport must run
	 * before currentRect or mapping mean anything.
	 */
	public InputOverlayLayout(Context context, int id, float scale)
	{
		this.context = context;
		this.inputId = id;
		this.controlWidth = 0;
		this.controlHeight = 0;
		this.width = 0;
		this.height = 0;

		this.sizeRatio = 1.0f;
		this.scale = scale;
		// Ids 16 and 17 both map to directional-pad keys; 17 is placed as the raised arrow variant
		// in buildDpadRect.
		this.buttonMap = new HashMap<String, ScreenLayoutStore.InputKey>();
		this.buttonMap.put(String.valueOf(0), InputKey.INPUT_A);
		this.buttonMap.put(String.valueOf(1), InputKey.INPUT_B);
		this.buttonMap.put(String.valueOf(24), InputKey.INPUT_C);
		this.buttonMap.put(String.valueOf(12), InputKey.INPUT_X);
		this.buttonMap.put(String.valueOf(13), InputKey.INPUT_Y);
		this.buttonMap.put(String.valueOf(25), InputKey.INPUT_Z);
		this.buttonMap.put(String.valueOf(14), InputKey.INPUT_L);
		this.buttonMap.put(String.valueOf(15), InputKey.INPUT_R);
		this.buttonMap.put(String.valueOf(26), InputKey.INPUT_L2);
		this.buttonMap.put(String.valueOf(27), InputKey.INPUT_R2);
		this.buttonMap.put(String.valueOf(2), InputKey.INPUT_START);
		this.buttonMap.put(String.valueOf(3), InputKey.INPUT_SELECT);
		this.buttonMap.put(String.valueOf(16), InputKey.INPUT_ARROW_KEY);
		this.buttonMap.put(String.valueOf(17), InputKey.INPUT_ARROW_KEY_Y);
		this.buttonMap.put(String.valueOf(28), InputKey.INPUT_AB);
		this.buttonMap.put(String.valueOf(29), InputKey.INPUT_L3);
		this.buttonMap.put(String.valueOf(30), InputKey.INPUT_R3);
		this.buttonMap.put(String.valueOf(31), InputKey.INPUT_MIC);
		this.buttonMap.put(String.valueOf(32), InputKey.INPUT_ANALOG_STICK_L);
		this.buttonMap.put(String.valueOf(33), InputKey.INPUT_ANALOG_STICK_R);
		this.buttonMap.put(String.valueOf(34), InputKey.INPUT_C1);
		this.buttonMap.put(String.valueOf(35), InputKey.INPUT_C2);
		this.buttonMap.put(String.valueOf(36), InputKey.INPUT_C3);
		this.buttonMap.put(String.valueOf(37), InputKey.INPUT_C4);
		this.buttonMap.put(String.valueOf(38), InputKey.INPUT_Z_TRIGGER);
		this.buttonMap.put(String.valueOf(39), InputKey.INPUT_MACRO);
		this.buttonMap.put(String.valueOf(23), InputKey.INPUT_OPTION_MENU);
		this.buttonMap.put(String.valueOf(21), InputKey.INPUT_OPTION_SPEEDY_PLAY);
		// configStore provides loadLayout for applyMapping. platform answers every isPlatform,
		// layout-style and drawable question used below.
		this.configStore = new StoragePathManager(this.context);
		this.platform = new CoreSettings(this.context);
		this.currentRect = new Rect();
		this.mapping = null;

		// "PSX" reads both stick preferences, each defaulting to false. "PSP" reads only the left
		// one, defaulting to true, and turns the right one off. "N64" reaches the third branch and
		// gets the left stick only. Any other platform gets neither stick.
		if(platform.isPlatform("PSX"))
		{
			SharedPreferences globalPrefs = PreferenceManager.getDefaultSharedPreferences(context);
			this.analogLeftEnabled = globalPrefs.getBoolean("key_checkbox_input_analog_stick_l_psx", false);
			this.analogRightEnabled = globalPrefs.getBoolean("key_checkbox_input_analog_stick_r_psx", false);
		}
		else if(platform.isPlatform("PSP"))
		{
			SharedPreferences globalPrefs = PreferenceManager.getDefaultSharedPreferences(context);
			this.analogLeftEnabled = globalPrefs.getBoolean("key_checkbox_input_analog_stick_l_psp", true);
			this.analogRightEnabled = false;
		}
		else if(platform.isPlatform("N64")||platform.isPlatform("PSP"))
		{
			this.analogLeftEnabled = true;
			this.analogRightEnabled = false;
		}
		else
		{
			this.analogLeftEnabled = false;
			this.analogRightEnabled = false;
		}
	}

	/**
	 * Places the menu icon in the top-right corner, with a right margin of width/30. For example,
	 * with width 1920, a 96-pixel icon and scale 1.0: left = 1920 - 96 - 64 = 1760, right = 1856,
	 * top = 0.
	 */
	private Rect buildMenuRect()
	{
		Rect rect = new Rect();
		BitmapFactory.Options options = new BitmapFactory.Options();
		// With inJustDecodeBounds set, decodeResource only fills outWidth and outHeight and
		// allocates no pixels. inScaled false keeps those values at the resource's own pixel size,
		// with no density scaling.
		options.inScaled = false;
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(this.context.getResources(),
				R.drawable.ic_menu, options);
		// The int cast drops the fraction, e.g. 97 px at scale 1.5 becomes 145.
		int vWidth = (int) (options.outWidth * this.scale);
		int vHeight = (int) (options.outHeight * this.scale);

		rect.left = this.width - vWidth-this.width / 30;
		rect.right = rect.left+ vWidth;

		rect.top = 0;
		rect.bottom = rect.top+ vHeight;

		return rect;
	}

	/**
	 * Mirrors the menu icon in the top-left corner: the left edge sits width/30 in from the left
	 * side and the top is 0.
	 */
	private Rect buildFastForwardRect()
	{
		Rect rect = new Rect();
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inScaled = false;
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(this.context.getResources(),
				R.drawable.btn_fast_forward, options);
		int vWidth = (int) (options.outWidth * this.scale);
		int vHeight = (int) (options.outHeight * this.scale);
		rect.left = this.width / 30;
		rect.right =rect.left + vWidth;

		rect.top = 0;
		rect.bottom = rect.top + vHeight;
		return rect;
	}

	/**
	 * Any orientation other than landscape, including an undefined one, is treated as portrait
	 * when loading a stored layout.
	 */
	private ScreenLayoutStore.Orientation currentOrientation()
	{
		return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
			? ScreenLayoutStore.Orientation.LANDSCAPE : ScreenLayoutStore.Orientation.PORTRAIT;
	}

	/**
	 * The left edge always sits width/30 in. The vertical anchor depends on the platform: "WSC"
	 * aligns its bottom with the start button's bottom, "N64" sits above the left stick, and other
	 * platforms follow the face button. The N64 path never loops, because buildLeftStickRect's N64
	 * branch anchors on the face button, not on this method.
	 */
	private Rect buildDpadRect(boolean isUpArrow)
	{
		Rect rect = new Rect();
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inScaled = false;
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(this.context.getResources(),
				R.drawable.input_btn_dpad, options);
		int vWidth = (int) (options.outWidth * this.scale);
		int vHeight = (int) (options.outHeight * this.scale);
		if(this.platform.isPlatform("N64"))
		{
			// "N64" shrinks the pad to 80 percent, e.g. 250 px becomes 200 px.
			vWidth = (int)(vWidth * 0.8);
			vHeight = (int)(vHeight * 0.8);
		}
		rect.left =this.width / 30;
		rect.right = rect.left + vWidth;
		if(this.platform.isPlatform("WSC"))
		{
			int anchorY = buildStartButtonRect().bottom;
			rect.top = anchorY - vHeight;
			rect.bottom = rect.top + vHeight;
		}
		else if(this.platform.isPlatform("N64"))
		{
			// The gap above the stick is an eighth of the pad height, e.g. 25 px for a 200-px pad.
			rect.bottom = buildLeftStickRect().top - vHeight/8;
			rect.top = rect.bottom - vHeight;
		}
		else
		{
			Rect mainRect = buildFaceButtonRect();
			// Raised layouts hang the pad half its height below the face button's bottom. Other
			// layouts line up the vertical centres of the pad and the face button.
			if(this.platform.isRaisedButtonLayout())
			{
				rect.top = mainRect.bottom - vHeight/2;
			}
			else
			{
				rect.top = mainRect.top + (mainRect.height()/2) - (vHeight/2);
			}
			rect.bottom = rect.top + vHeight;
		}

		// The up-arrow variant keeps the same size but moves up by its own height plus 20 px, e.g.
		// 220 px for a 200-px pad, so it sits just above the normal pad.
		if (isUpArrow)
		{
			final int padding =  20;
			rect.top -= vHeight + padding;
			rect.bottom -= vHeight + padding;
		}
		return rect;
	}

	/**
	 * Loads the stored layout for this control's key and the orientation at the time of the call.
	 * It then either takes the stored rectangle or builds the default and writes that default back
	 * into the loaded object.
	 */
	private void applyMapping()
	{
		InputKey key = this.buttonMap.get(String.valueOf(inputId));
		this.mapping = this.configStore.loadLayout(key, currentOrientation());

		// A stored position counts only when all four edges differ from -1; if any one is -1, the
		// whole stored rectangle is ignored and the default layout below is used. The stored value
		// is dereferenced directly, so loadLayout must not return null.
		if(this.mapping.x != -1
				&& this.mapping.y != -1
				&& this.mapping.right != -1
				&& this.mapping.bottom != -1)
		{
			this.currentRect.set(this.mapping.x, this.mapping.y, this.mapping.right, this.mapping.bottom);
			// sizeRatio is the stored height divided by controlHeight, e.g. y 100 and bottom 250 with
			// controlHeight 300 give 0.5. Float division by a controlHeight of 0 yields Infinity or NaN
			// rather than throwing.
			this.sizeRatio = ((float)(this.mapping.bottom - this.mapping.y)/(float)this.controlHeight);
		}
		else
		{
			// Defaults are drawn at their natural scaled size, so the ratio resets to 1.0.
			this.sizeRatio = 1.0f;

			// On "MD" two pairs of ids swap placements: id 0 takes the C position and id 24 the
			// face position, while id 12 takes the Z position and id 25 the X position.
			switch (inputId)
			{
			   case 0:
				   if(this.platform.isPlatform("MD"))
				   {
					   currentRect = buildCButtonRect();
				   }
				   else
				   {
					   currentRect = buildFaceButtonRect();
				   }
				   break;
			   case 1:
				   currentRect = buildBButtonRect();
				   break;
				case 2:
				   currentRect = buildStartButtonRect();
				   break;
			   case 3:
				   currentRect = buildSelectButtonRect();
				   break;
			   case 12:
				   if(this.platform.isPlatform("MD"))
				   {
					   currentRect = buildZButtonRect();
				   }
				   else
				   {
					   currentRect = buildXButtonRect();
				   }
				   break;
			   case 13:
				   currentRect = buildYButtonRect();
				   break;
			   case 14:
				   currentRect = buildLButtonRect();
				   break;
			   case 15:
				   currentRect = buildRButtonRect();
				   break;
			   case 16:
				   currentRect = buildDpadRect(false);
				   break;
			   case 17:
				   currentRect = buildDpadRect(true);
				   break;
			   case 21:
				   currentRect = buildFastForwardRect();
				   break;
			   case 23:
				   currentRect = buildMenuRect();
				   break;
			   case 24:
				   if(this.platform.isPlatform("MD"))
				   {
					   currentRect = buildFaceButtonRect();
				   }
				   else
				   {
					   currentRect = buildCButtonRect();
				   }
				   break;
			   case 25:
				   if(this.platform.isPlatform("MD"))
				   {
					   currentRect = buildXButtonRect();
				   }
				   else
				   {
					   currentRect = buildZButtonRect();
				   }
				   break;
			   case 26:
				   currentRect = buildL2ButtonRect();
				   break;
			   case 27:
				   currentRect = buildR2ButtonRect();
				   break;
			   case 28:
				   currentRect = buildAbButtonRect();
				   break;
			   case 29:
				   currentRect = buildL3ButtonRect();
				   break;
			   case 30:
				   currentRect = buildR3ButtonRect();
				   break;
			   case 31:
				   currentRect = buildMicButtonRect();
				   break;
			   case 32:
				   currentRect = buildLeftStickRect();
				   break;
			   case 33:
				   currentRect = buildRightStickRect();
				   break;
			   case 34:
				   currentRect = buildC1ButtonRect();
				   break;
			   case 35:
				   currentRect = buildC2ButtonRect();
				   break;
			   case 36:
				   currentRect = buildC3ButtonRect();
				   break;
			   case 37:
				   currentRect = buildC4ButtonRect();
				   break;
			   case 38:
				   currentRect = buildZTriggerRect();
				   break;
			   case 39:
				   currentRect = buildMacroButtonRect();
				   break;
			   // An id with no placement is logged and collapses to an empty rectangle at the
			   // origin, which is then written into mapping as all zeros.
			   default:
			   {
				   Log.d(this.tag, String.valueOf(inputId));
				   this.currentRect.set(0, 0, 0, 0);
				   break;
			   }
		   }

			// Copying the default into mapping lets getMapping report the rectangle actually in
			// use. The object returned by loadLayout is changed in place.
			mapping.x = currentRect.left;
			mapping.y = currentRect.top;
			mapping.right = currentRect.right;
			mapping.bottom = currentRect.bottom;
		}
	}

	/**
	 * Right-aligned with the same width/30 margin as the menu, and stacked above the start button.
	 * Outside "N64": start top 1000 and height 160 give top = 1000 - 320 - 40 = 640 and bottom
	 * 800, or top 600 on raised layouts. On "N64", bottom = 1000 - 40 = 960 and top = 800.
	 */
	private Rect buildFaceButtonRect()
	{
		Rect rect = new Rect();
		Rect startButtonRect = buildStartButtonRect();
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inScaled = false;
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(this.context.getResources(),
				this.platform.getButtonDrawable(0,false), options);
		int vWidth = (int) (options.outWidth * this.scale);
		int vHeight = (int) (options.outHeight * this.scale);
		rect.left = this.width - vWidth-this.width / 30;
		rect.right = rect.left + vWidth;
		if(this.platform.isPlatform("N64"))
		{
			rect.bottom = startButtonRect.top - vHeight / 4;
			rect.top = rect.bottom - vHeight;
		}
		else
		{
			rect.top = startButtonRect.top - vHeight * 2;
			rect.top = rect.top - (vHeight / 4);
			if(this.platform.isRaisedButtonLayout())
			{
				rect.top = rect.top - (vHeight / 4);
			}
			rect.bottom = rect.top + vHeight;
		}

		// In portrait, "PSX" and "PSP" move the button up a further tenth of the viewport height,
		// e.g. 192 px when the height is 1920.
		if((this.platform.isPlatform("PSX")||this.platform.isPlatform("PSP"))&&(context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT))
		{
			rect.top = rect.top - (this.height/10);
			rect.bottom = rect.top + vHeight;
		}
		return rect;
	}

	/**
	 * Sits directly left of the face button. By default its top lines up with the face button's
	 * bottom, one row lower. "MD" lifts it so the two overlap by half its height. "N64" keeps the
	 * face button's row and leaves a gap of half its width.
	 */
	private Rect buildBButtonRect()
	{
		Rect rect = new Rect();
		Rect mainRect = buildFaceButtonRect();
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inScaled = false;
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(this.context.getResources(),
				this.platform.getButtonDrawable(1,false), options);
		int vWidth = (int) (options.outWidth * this.scale);
		int vHeight = (int) (options.outHeight * this.scale);
		if(this.platform.isPlatform("N64"))
		{
			rect.top = mainRect.top;
		}
		else if(this.platform.isPlatform("MD"))
		{
			rect.top = mainRect.bottom-vHeight/2;
		}
		else
		{
			rect.top = mainRect.bottom;
		}
		rect.bottom = rect.top + vHeight;
		if(this.platform.isPlatform("N64"))
		{
			rect.right = mainRect.left - vWidth/2;
			rect.left = rect.right - vWidth;
		}
		else
		{
			rect.right = mainRect.left;
			rect.left = rect.right - vWidth;
		}

		return rect;
	}

	/**
	 * Centred horizontally halfway between the centre of B and the centre of the main button,
	 * which is the C button on "MD". For example, B centre 1500, main centre 1700 and width 120:
	 * 1500 + 100 = 1600, minus 60 gives left 1540.
	 */
	private Rect buildAbButtonRect()
	{
		Rect rect = new Rect();
		Rect mainRect, secondaryRect = buildBButtonRect();
		if(!this.platform.isPlatform("MD"))
		{
			mainRect = buildFaceButtonRect();
		}
		else
		{
			mainRect = buildCButtonRect();
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inScaled = false;
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(this.context.getResources(),
				this.platform.getButtonDrawable(28,false), options);
		int vWidth = (int) (options.outWidth * this.scale);
		int vHeight = (int) (options.outHeight * this.scale);
		rect.left = secondaryRect.left + (secondaryRect.width()/2);
		int aXPos = mainRect.left + (mainRect.width()/2);
		rect.left = rect.left + ((aXPos - rect.left) / 2);
		rect.left = rect.left - vWidth/2;
		rect.right = rect.left + vWidth;
		// The vertical offset from the main button's top uses half the main button's width.
		rect.top = mainRect.top + (mainRect.width()/2);
		rect.bottom = rect.top + vHeight;
		return rect;
	}

	/**
	 * Directly left of B, one row lower, or overlapping B by half its height on "MD".
	 */
	private Rect buildCButtonRect()
	{
		Rect rect = new Rect();
		Rect mainRect = buildBButtonRect();
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inScaled = false;
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(this.context.getResources(),
				R.drawable.input_btn_c, options);
		int vWidth = (int) (options.outWidth * this.scale);
		int vHeight = (int) (options.outHeight * this.scale);
		rect.right = mainRect.left;
		rect.left = rect.right - vWidth;
		if(this.platform.isPlatform("MD"))
		{
			rect.top = mainRect.bottom-vHeight/2;
		}
		else
		{
			rect.top = mainRect.bottom;
		}
		rect.bottom = rect.top + vHeight;
		return rect;
	}

	/**
	 * Directly above the face button, right edge against the face button's left edge. "MD" shifts
	 * it right by half its own width so it overlaps the face column.
	 */
	private Rect buildXButtonRect()
	{
		Rect rect = new Rect();
		Rect mainRect = buildFaceButtonRect();
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inScaled = false;
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(this.context.getResources(),
				this.platform.getButtonDrawable(12,false), options);
		int vWidth = (int) (options.outWidth * this.scale);
		int vHeight = (int) (options.outHeight * this.scale);
		if(this.platform.isPlatform("MD"))
		{
			rect.right = mainRect.left + (vWidth/2);
		}
		else
		{
			rect.right = mainRect.left;
		}
		rect.left = rect.right - vWidth;
		rect.bottom = mainRect.top;
		rect.top = rect.bottom - vHeight;
		return rect;
	}

	/**
	 * Left of X. Outside "MD" its top lines up with the face button's top; on "MD" it hangs half
	 * its height below X's bottom.
	 */
	private Rect buildYButtonRect()
	{
		Rect rect = new Rect();
		Rect secondaryRect = buildXButtonRect();
		Rect mainRect = buildFaceButtonRect();
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inScaled = false;
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(this.context.getResources(),
				this.platform.getButtonDrawable(13,false), options);
		int vWidth = (int) (options.outWidth * this.scale);
		int vHeight = (int) (options.outHeight * this.scale);
		rect.right = secondaryRect.left;
		rect.left = rect.right - vWidth;
		if(this.platform.isPlatform("MD"))
		{
			rect.top = secondaryRect.bottom-vHeight/2;
		}
		else
		{
			rect.top = mainRect.top;
		}
		rect.bottom = rect.top + vHeight;
		return rect;
	}

	/**
	 * Left of Y and one row lower, or overlapping Y by half its height on "MD".
	 */
	private Rect buildZButtonRect()
	{
		Rect rect = new Rect();
		Rect yButtonRect = buildYButtonRect();
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inScaled = false;
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(this.context.getResources(),
				R.drawable.input_btn_z, options);
		int vWidth = (int) (options.outWidth * this.scale);
		int vHeight = (int) (options.outHeight * this.scale);
		rect.right = yButtonRect.left;
		rect.left = rect.right - vWidth;
		if(this.platform.isPlatform("MD"))
		{
			rect.top = yButtonRect.bottom-vHeight/2;
		}
		else
		{
			rect.top = yButtonRect.bottom;
		}
		rect.bottom = rect.top + vHeight;
		return rect;
	}

	/**
	 * Copies C2's size and sits up and to the left of it. Since C2 is up and to the right of C3,
	 * C1 ends up directly above C3, two rows higher.
	 */
	private Rect buildC1ButtonRect()
	{
		Rect rect = new Rect();
		Rect secondaryRect =buildC2ButtonRect();
		int vWidth = secondaryRect.width();
		int vHeight = secondaryRect.height();
		rect.right = secondaryRect.left;
		rect.left = rect.right - vWidth;
		rect.bottom = secondaryRect.top;
		rect.top = rect.bottom - vHeight;
		return rect;
	}

	/**
	 * Copies C3's size and sits diagonally above and to the right of it: its left edge is C3's
	 * right edge and its bottom is C3's top.
	 */
	private Rect buildC2ButtonRect()
	{
		Rect rect = new Rect();
		Rect secondaryRect =buildC3ButtonRect();
		int vWidth = secondaryRect.width();
		int vHeight = secondaryRect.height();
		rect.left = secondaryRect.right;
		rect.right = rect.left + vWidth;
		rect.bottom = secondaryRect.top;
		rect.top = rect.bottom - vHeight;
		return rect;
	}

	/**
	 * Base of the four-button diamond. It is centred on the midpoint of the gap between B's right
	 * edge and the face button's left edge, a quarter of its height above the face top. Example: B
	 * right 1400, face left 1600, width 80: right = 1400 + 100 + 40 = 1540, left = 1460.
	 */
	private Rect buildC3ButtonRect()
	{
		Rect rect = new Rect();
		Rect mainRect = buildFaceButtonRect();
		Rect secondaryRect = buildBButtonRect();
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inScaled = false;
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(this.context.getResources(),
				R.drawable.input_btn_c3, options);
		int vWidth = (int) (options.outWidth * this.scale);
		int vHeight = (int) (options.outHeight * this.scale);
		rect.right = secondaryRect.right + ((mainRect.left - secondaryRect.right) / 2) + vWidth / 2;
		rect.left = rect.right - vWidth;
		rect.bottom = mainRect.top - vHeight / 4;
		rect.top = rect.bottom - vHeight;
		return rect;
	}

	/**
	 * Copies C3's size and sits diagonally above and to the left of it, mirroring C2, so C2 and C4
	 * share the row between C3 and C1.
	 */
	private Rect buildC4ButtonRect()
	{
		Rect rect = new Rect();
		Rect secondaryRect = buildC3ButtonRect();
		int vWidth = secondaryRect.width();
		int vHeight = secondaryRect.height();
		rect.right = secondaryRect.left;
		rect.left = rect.right - vWidth;
		rect.bottom = secondaryRect.top;
		rect.top = rect.bottom - vHeight;
		return rect;
	}

	/**
	 * Right-aligned like the face button, placed above the directional pad's top. The gap is one
	 * button height, or half a height on "N64". Changing the pad placement therefore moves R, L,
	 * R2, L2, R3, L3 and the Z trigger.
	 */
	private Rect buildRButtonRect()
	{
		Rect rect = new Rect();
		Rect mainRect = buildDpadRect(false);
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inScaled = false;
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(this.context.getResources(),
				this.platform.getButtonDrawable(15,false), options);
		int vWidth = (int) (options.outWidth * this.scale);
		int vHeight = (int) (options.outHeight * this.scale);
		rect.left = this.width - vWidth-this.width / 30;
		rect.right = rect.left + vWidth;
		if(this.platform.isPlatform("N64"))
		{
			rect.bottom = mainRect.top - vHeight / 2;
		}
		else
		{
			rect.bottom = mainRect.top - vHeight;
		}
		rect.top = rect.bottom - vHeight;
		return rect;
	}

	/**
	 * Mirrors R on the left side: left edge width/30 in, with the same top as R.
	 */
	private Rect buildLButtonRect()
	{
		Rect rect = new Rect();
		Rect mainRect = buildRButtonRect();
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inScaled = false;
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(this.context.getResources(),
				this.platform.getButtonDrawable(14,false), options);
		int vWidth = (int) (options.outWidth * this.scale);
		int vHeight = (int) (options.outHeight * this.scale);
		rect.left = this.width / 30;
		rect.right = rect.left + vWidth;
		rect.top = mainRect.top;
		rect.bottom = rect.top + vHeight;
		return rect;
	}

	/**
	 * Left of R, with a gap of a quarter of its own width, top aligned with R.
	 */
	private Rect buildR2ButtonRect()
	{
		Rect rect = new Rect();
		Rect mainRect = buildRButtonRect();
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inScaled = false;
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(this.context.getResources(),
				R.drawable.input_btn_r2, options);
		int vWidth = (int) (options.outWidth * this.scale);
		int vHeight = (int) (options.outHeight * this.scale);
		rect.right = mainRect.left - vWidth / 4;
		rect.left = rect.right - vWidth;
		rect.top = mainRect.top;
		rect.bottom = rect.top + vHeight;
		return rect;
	}

	/**
	 * Right of L, with a gap of a quarter of its own width, top aligned with L.
	 */
	private Rect buildL2ButtonRect()
	{
		Rect rect = new Rect();
		Rect mainRect = buildLButtonRect();
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inScaled = false;
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(this.context.getResources(),
				R.drawable.input_btn_l2, options);
		int vWidth = (int) (options.outWidth * this.scale);
		int vHeight = (int) (options.outHeight * this.scale);
		rect.left = mainRect.right + (vWidth / 4);
		rect.right = rect.left + vWidth;
		rect.top = mainRect.top;
		rect.bottom = rect.top + vHeight;
		return rect;
	}

	/**
	 * Continues the right-hand shoulder row: left of R2 with a quarter-width gap.
	 */
	private Rect buildR3ButtonRect()
	{
		Rect rect = new Rect();
		Rect mainRect = buildR2ButtonRect();
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inScaled = false;
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(this.context.getResources(),
				R.drawable.input_btn_r3, options);
		int vWidth = (int) (options.outWidth * this.scale);
		int vHeight = (int) (options.outHeight * this.scale);
		rect.right = mainRect.left - vWidth / 4;
		rect.left = rect.right - vWidth;
		rect.top = mainRect.top;
		rect.bottom = rect.top + vHeight;
		return rect;
	}

	/**
	 * Continues the left-hand shoulder row: right of L2 with a quarter-width gap.
	 */
	private Rect buildL3ButtonRect()
	{
		Rect rect = new Rect();
		Rect mainRect = buildL2ButtonRect();
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inScaled = false;
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(this.context.getResources(),
				R.drawable.input_btn_l3, options);
		int vWidth = (int) (options.outWidth * this.scale);
		int vHeight = (int) (options.outHeight * this.scale);
		rect.left = mainRect.right + (vWidth / 4);
		rect.right = rect.left +vWidth;
		rect.top = mainRect.top;
		rect.bottom = rect.top + vHeight;
		return rect;
	}

	/**
	 * Anchored exactly like L2, to the right of L, but sized from its own drawable.
	 */
	private Rect buildZTriggerRect()
	{
		Rect rect = new Rect();
		Rect mainRect = buildLButtonRect();
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inScaled = false;
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(this.context.getResources(),
				R.drawable.input_btn_z_trigger, options);
		int vWidth = (int) (options.outWidth * this.scale);
		int vHeight = (int) (options.outHeight * this.scale);
		rect.left = mainRect.right + (vWidth / 4);
		rect.right = rect.left + vWidth;
		rect.top = mainRect.top;
		rect.bottom = rect.top + vHeight;
		return rect;
	}

	/**
	 * Drawn at 70 percent of the scaled drawable and raised height/50 off the bottom, e.g. 21 px
	 * when the height is 1080. When the platform has a select button, start begins 20 px right of
	 * centre; otherwise it is centred.
	 */
	private Rect buildStartButtonRect()
	{
		Rect rect = new Rect();
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inScaled = false;
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(this.context.getResources(),
				R.drawable.input_btn_start, options);
		int vWidth = (int) (options.outWidth * this.scale * .7);
		int vHeight = (int) (options.outHeight * this.scale * .7);
		if(this.platform.hasSelectButton())
		{
			rect.left = this.width / 2 + 20;
		}
		else
		{
			rect.left = this.width / 2 - (vWidth / 2);
		}
		rect.right = rect.left + vWidth;
		rect.top = this.height - vHeight-this.height / 50;
		rect.bottom = rect.top + vHeight;
		return rect;
	}

	/**
	 * Mirrors start: its right edge sits 20 px left of centre, leaving a 40-px gap between the
	 * two. It is placed even on platforms without a select button, because the stick placements
	 * use it as an anchor.
	 */
	private Rect buildSelectButtonRect()
	{
		Rect rect = new Rect();
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inScaled = false;
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(this.context.getResources(),
				R.drawable.input_btn_select, options);
		int vWidth = (int) (options.outWidth * this.scale * .7);
		int vHeight = (int) (options.outHeight * this.scale * .7);
		rect.left = this.width / 2 - vWidth - 20;
		rect.right = rect.left + vWidth;
		rect.top = this.height - vHeight-this.height / 50;
		rect.bottom = rect.top + vHeight;
		return rect;
	}

	/**
	 * The stick is 70 percent of the scaled drawable, and "N64" enlarges that by 1.2, about 84
	 * percent after two truncations. "N64" puts it width/20 from the left, vertically centred on
	 * the face button. Elsewhere its bottom rests on select's top: in landscape it sits width/30
	 * right of the pad, and in portrait it is centred under the pad.
	 */
	private Rect buildLeftStickRect()
	{
		Rect rect = new Rect();
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inScaled = false;
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(this.context.getResources(),
				R.drawable.input_btn_stick_bg, options);
		int vWidth = (int) (options.outWidth * this.scale * 0.7);
		int vHeight = (int) (options.outHeight * this.scale * 0.7);
		if(this.platform.isPlatform("N64"))
		{
			vWidth = (int)(vWidth * 1.2);
			vHeight = (int)(vHeight * 1.2);
		}
		Configuration config = context.getResources().getConfiguration();
		if(this.platform.isPlatform("N64"))
		{
			rect.left = this.width / 20;
			rect.right = rect.left + vWidth;
			Rect mainRect = buildFaceButtonRect();
			rect.bottom = mainRect.top + (mainRect.height() / 2) + (vHeight / 2);
			rect.top = rect.bottom - vHeight;
		}
		else if(config.orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			Rect mainRect =buildDpadRect(false);
			rect.left = mainRect.right + this.width / 30;
			rect.right = rect.left + vWidth;
			mainRect = buildSelectButtonRect();
			rect.bottom = mainRect.top;
			rect.top = rect.bottom - vHeight;
		}
		else
		{
			Rect mainRect = buildDpadRect(false);
			rect.left = mainRect.left + (mainRect.width()/2) -  (vWidth / 2);
			rect.right = rect.left + vWidth;
			mainRect =buildSelectButtonRect();
			rect.bottom = mainRect.top;
			rect.top = rect.bottom - vHeight;
		}
		return rect;
	}

	/**
	 * Same 70-percent size as the left stick. In landscape it sits width/30 left of Y, with its
	 * top lined up to the left stick's top. In portrait it is centred on X's centre, with its
	 * bottom resting on select's top.
	 */
	private Rect buildRightStickRect()
	{
		Rect rect = new Rect();
		Rect mainRect = buildLeftStickRect();
		Rect yButtonRect = buildYButtonRect();
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inScaled = false;
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(this.context.getResources(),
				R.drawable.input_btn_stick_bg, options);
		int vWidth = (int) (options.outWidth * this.scale * 0.7);
		int vHeight = (int) (options.outHeight * this.scale * 0.7);
		if(this.context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			rect.right = yButtonRect.left - this.width / 30;
			rect.left = rect.right - vWidth;
			rect.top = mainRect.top;
			rect.bottom = rect.top + vHeight;
		}
		else
		{
			mainRect = buildXButtonRect();
			rect.left = mainRect.right - (mainRect.width()/2) - (vWidth / 2);
			rect.right = rect.left + vWidth;
			mainRect =buildSelectButtonRect();
			rect.bottom = mainRect.top;
			rect.top = rect.bottom - vHeight;
		}
		return rect;
	}

	/**
	 * Centred horizontally, with its bottom 20 px above the start button's top.
	 */
	private Rect buildMicButtonRect()
	{
		Rect rect = new Rect();
		Rect mainRect = buildStartButtonRect();
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inScaled = false;
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(this.context.getResources(),
				R.drawable.input_btn_mic, options);
		int vWidth = (int) (options.outWidth * this.scale);
		int vHeight = (int) (options.outHeight * this.scale);
		rect.left = this.width / 2 - (vWidth / 2);
		rect.right = rect.left + vWidth;
		rect.bottom = mainRect.top - 20;
		rect.top = rect.bottom - vHeight;
		return rect;
	}

	/**
	 * Centred on the mic button. On "NES" it sits 20 px above the mic; elsewhere it shares the
	 * mic's bottom edge.
	 */
	private Rect buildMacroButtonRect()
	{
		Rect rect = new Rect();
		Rect mainRect = buildMicButtonRect();
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inScaled = false;
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(this.context.getResources(),
				R.drawable.input_btn_macro, options);
		int vWidth = (int) (options.outWidth * this.scale);
		int vHeight = (int) (options.outHeight * this.scale);
		rect.left = mainRect.left + (mainRect.width()/2) - (vWidth / 2);
		rect.right = rect.left +  vWidth;
		if(this.platform.isPlatform("NES"))
		{
			rect.bottom = mainRect.top - 20;
		}
		else
		{
			rect.bottom = mainRect.bottom;
		}
		rect.top = rect.bottom - vHeight;
		return rect;
	}

	/**
	 * Returns null until setViewport has run applyMapping.
	 */
	public ScreenLayoutStore.LayoutInfo getMapping()
	{
		return this.mapping;
	}

	/**
	 * Call again whenever the viewport size or orientation changes. Both the stored-layout lookup
	 * and every default placement read the values set here at the moment of the call.
	 */
	public void setViewport(int controlWidth, int controlHeight, int viewportWidth, int viewportHeight)
	{
		this.controlWidth = controlWidth;
		this.controlHeight = controlHeight;
		this.width = viewportWidth;
		this.height = viewportHeight;
		applyMapping();
	}
}
