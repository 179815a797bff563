/*
 * Holds one brush or eraser entry and moves it between the engine, the preferences and other
 * entries. A new entry takes setDefault's per-type tables, indexed by mType. Its ten options are
 * read and written as an array through options and setOptions, so copying, loading and saving
 * treat them alike. setNative pushes the fields to the engine through CanvasActivity, and
 * getNative reads them back. The named option setters write to a different option index depending
 * on the type.
 */
package org.talvavan.layerpainthd;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;

/**
 * One entry of the brush and eraser lists. mType is the engine's brush mode: 0 pen, 1 watercolor,
 * 2 airbrush, 3 bitmap, 4 scatter, 5 eraser, 6 scatter watercolor, 7 finger, 8 script, 9 blur,
 * 10 bitmap watercolor, 11 mix, 12 edge, 13 edge 2, 14 roller, 15 scatter mix, 16 pattern.
 * mOption0 to mOption9 are the engine's options of that mode, by index.
 */
public class BrushProperty {
	public int mType = 0;
	public String mName = "";
	// These and the options are set by setDefault in the constructors.
	public float mR, mMinR, mOpacity;
	public boolean mIriNuki, mSoftEdge, mPressWidth, mPressTrans;
	public int mOption0, mOption1, mOption2, mOption3, mOption4;
	public int mOption5, mOption6, mOption7, mOption8, mOption9;
	/**
	 * mBitmap is pushed to the engine only when it is set and not recycled; getNative fills in the
	 * names only.
	 */
	public String mBitmapName = null;
	public Bitmap mBitmap = null;
	public String mScriptName = null;

	// Set with the view's half resolution mode: the canvas is then drawn at half the view size.
	public static boolean sHalfResolution = false;

	// Defaults by type: size, minimum radius, opacity, and the options by index.
	private static final float[] DEF_R = {8, 30, 30, 100, 100, 40, 100, 50, 30, 50, 80, 70, 10, 20, 100, 100, 100};
	private static final float[] DEF_MIN_R = {0, .5f, .5f, .8f, .5f, 0, .5f, 0, 0, .7f, .5f, .7f, .3f, .3f, .5f, .5f, .5f};
	private static final float[] DEF_OPACITY = {1, 1, .3f, 1, 1, 1, 1, 1, 1, .7f, 1, .3f, 1, 1, 1, 1, 1};
	// Types whose opacity follows pen pressure by default, as bits.
	private static final int DEF_PRESS_TRANS = 1 << 1 | 1 << 2 | 1 << 4 | 1 << 6 | 1 << 9 | 1 << 10 | 1 << 11 | 1 << 15;
	/**
	 * Each row lists only a type's leading options. setDefault pads the row with zeros to ten
	 * options, e.g. type 9 gets {50, 0, 0, ...}.
	 */
	private static final int[][] DEF_OPTION = {
		{}, {50, 50}, {}, {20, 0, 0, 1, 1, 0, 0}, {50, 20, 0, 0, 0, 1, 1, 0, 0}, {},
		{50, 20, 0, 0, 0, 1, 50, 50}, {}, {}, {50}, {20, 0, 0, 1, 50, 50}, {}, {30}, {3},
		{0, 0, 0, 0, 1, 0}, {50, 20, 0, 0, 0, 1}, {1, 0}};
	// Swatch colour of each type in the brush lists.
	private static final int[] VIEW_COLOR = {0x000000, 0x3070E0, 0x808080, 0x8040C0, 0xE08020,
		0xFFFFFF, 0x40A0E0, 0xE0A080, 0x20A040, 0xA0A0E0, 0x2050A0, 0xC04040, 0x404040, 0x606060,
		0xA06020, 0xC06080, 0x60C0C0};

	public BrushProperty() {
		setDefault();
	}

	public BrushProperty(int type, boolean pressWidth, boolean pressTrans, boolean softEdge,
			float r, float minR, float opacity, String name) {
		mType = type;
		// setDefault runs first with the given type, so the options come from that type's table.
		// The arguments then override size, opacity and the three flags.
		setDefault();
		mPressWidth = pressWidth;
		mPressTrans = pressTrans;
		mSoftEdge = softEdge;
		mR = r;
		mMinR = minR;
		mOpacity = opacity;
		mName = name;
	}

	private static boolean known(int type) {
		return type >= 0 && type < DEF_R.length;
	}

	// Size, opacity, pressure flags and options as a new brush of mType gets them.
	public void setDefault() {
		// An unknown type takes type 0's defaults but keeps its own mType.
		int t = known(mType) ? mType : 0;
		mR = DEF_R[t];
		mMinR = DEF_MIN_R[t];
		mOpacity = DEF_OPACITY[t];
		mPressWidth = true;
		// Bit t of the mask: for type 2, (DEF_PRESS_TRANS >> 2) & 1 is 1, so an airbrush starts
		// with pressure opacity.
		mPressTrans = ((DEF_PRESS_TRANS >> t) & 1) != 0;
		mSoftEdge = (t == 2 || t == 7);
		mIriNuki = false;
		// Starts at all zero, so options the type's row doesn't name are cleared rather than kept
		// from an earlier type.
		int[] o = new int[10];
		System.arraycopy(DEF_OPTION[t], 0, o, 0, DEF_OPTION[t].length);
		setOptions(o);
	}

	/**
	 * Returns a fresh array on each call, so callers may change it and write it back with
	 * setOptions.
	 */
	private int[] options() {
		return new int[] {mOption0, mOption1, mOption2, mOption3, mOption4,
				mOption5, mOption6, mOption7, mOption8, mOption9};
	}

	private void setOptions(int[] o) {
		mOption0 = o[0]; mOption1 = o[1]; mOption2 = o[2]; mOption3 = o[3]; mOption4 = o[4];
		mOption5 = o[5]; mOption6 = o[6]; mOption7 = o[7]; mOption8 = o[8]; mOption9 = o[9];
	}

	// typeIndex holds pairs of type and option index: v goes to the option that keeps the setting
	// for this brush's type. Types without the setting are left as they are.
	private void setOptionOf(int v, int... typeIndex) {
		// Example: setRotateAlong(1) on a type-4 brush matches the pair (4, 3) and sets mOption3
		// to 1. On type 7 no pair matches and nothing changes.
		for (int i = 0; i < typeIndex.length; i += 2) {
			if (typeIndex[i] == mType) {
				int[] o = options();
				o[typeIndex[i + 1]] = v;
				setOptions(o);
			}
		}
	}

	public void setInterval(int v) { setOptionOf(v, 3, 0, 10, 0); }
	public void setRotateAlong(int v) { setOptionOf(v, 3, 1, 10, 1, 4, 3, 6, 3, 15, 3); }
	/**
	 * The same setting sits at different indices per type: rotate random is option 3 of types 3
	 * and 10, but option 5 of types 4, 6 and 15.
	 */
	public void setRotateRandom(int v) { setOptionOf(v, 3, 3, 10, 3, 4, 5, 6, 5, 15, 5); }
	public void setApplyColor(int v) { setOptionOf(v, 3, 4, 4, 6, 14, 0, 16, 0); }
	public void setParticleSize(int v) { setOptionOf(v, 4, 1, 6, 1, 15, 1); }
	public void setParticleSizeRandom(int v) { setOptionOf(v, 4, 2, 6, 2, 15, 2); }
	public void setColorJitter(int v) { setOptionOf(v, 3, 5, 4, 7); }
	public void setHueJitter(int v) { setOptionOf(v, 3, 6, 4, 8, 14, 2); }

	/**
	 * Copies every field from b. mBitmap then refers to the same Bitmap object in both entries,
	 * while the options are copied as values.
	 */
	public void getProperty(BrushProperty b) {
		mType = b.mType;
		mName = b.mName;
		mR = b.mR;
		mMinR = b.mMinR;
		mOpacity = b.mOpacity;
		mIriNuki = b.mIriNuki;
		mSoftEdge = b.mSoftEdge;
		mPressWidth = b.mPressWidth;
		mPressTrans = b.mPressTrans;
		setOptions(b.options());
		mBitmapName = b.mBitmapName;
		mBitmap = b.mBitmap;
		mScriptName = b.mScriptName;
	}

	public void setNative() {
		setNative(false);
	}

	/**
	 * Pushes the brush to the engine. The mode and script go first, since they set which options
	 * the engine has. With optionsFromEngine the options are read back instead of pushed, so a new
	 * script brush takes its script's defaults. Without mBitmap the engine keeps its bitmap.
	 */
	public void setNative(boolean optionsFromEngine) {
		CanvasActivity.nSetBrushMode(mType);
		if (mScriptName != null) CanvasActivity.nSetBrushScript(mScriptName);
		// A recycled bitmap is skipped just like a missing one.
		if (mBitmap != null && !mBitmap.isRecycled()) CanvasActivity.nSetBrushBitmap(mBitmap);
		CanvasActivity.nSetBrushSize(mR);
		CanvasActivity.nSetBrushOpacity(mOpacity);
		CanvasActivity.nSetBrushMinR(mMinR);
		CanvasActivity.nSetBrushIriNuki(mIriNuki);
		CanvasActivity.nSetBrushSoftEdge(mSoftEdge);
		CanvasActivity.nSetBrushPressWidth(mPressWidth);
		CanvasActivity.nSetBrushPressTrans(mPressTrans);
		int[] o = options();
		for (int i = 0; i < o.length; i++) {
			// With optionsFromEngine nothing is sent for the options; each one is read from the
			// engine into o and stored by setOptions below.
			if (optionsFromEngine) {
				o[i] = CanvasActivity.nGetBrushOption(i);
			} else {
				CanvasActivity.nSetBrushOption(i, o[i]);
			}
		}
		setOptions(o);
	}

	// Takes the engine's current brush, e.g. one nImportMDB has just read.
	public void getNative() {
		// Reads the type, size, opacity, minimum radius, pressure flags, options and the two
		// names. mIriNuki, mSoftEdge, mName and mBitmap keep their values.
		mType = CanvasActivity.nGetBrushMode();
		mR = CanvasActivity.nGetBrushSize();
		mOpacity = CanvasActivity.nGetBrushOpacity();
		mMinR = CanvasActivity.nGetBrushMinR();
		mPressWidth = CanvasActivity.nGetBrushPressWidth();
		mPressTrans = CanvasActivity.nGetBrushPressTrans();
		int[] o = options();
		for (int i = 0; i < o.length; i++) {
			o[i] = CanvasActivity.nGetBrushOption(i);
		}
		setOptions(o);
		// An empty name from the engine is stored as null, through nameOrNull.
		mBitmapName = nameOrNull(CanvasActivity.nGetBrushBitmapName());
		mScriptName = nameOrNull(CanvasActivity.nGetBrushScriptName());
	}

	private static String nameOrNull(String s) {
		return (s == null || s.length() == 0) ? null : s;
	}

	// Keys are the list's prefix, the index and the field, e.g. "Brush3_R", beside TabOption's
	// "BrushNum" and "EraserNum".
	public void saveProperty(Context act, String prefix, int i) {
		String k = prefix + i + "_";
		SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(act).edit();
		e.putInt(k + "Type", mType);
		e.putString(k + "Name", mName);
		e.putFloat(k + "R", mR);
		e.putFloat(k + "MinR", mMinR);
		e.putFloat(k + "Opacity", mOpacity);
		e.putBoolean(k + "IriNuki", mIriNuki);
		e.putBoolean(k + "SoftEdge", mSoftEdge);
		e.putBoolean(k + "PressWidth", mPressWidth);
		e.putBoolean(k + "PressTrans", mPressTrans);
		// Options go under Option0 to Option9 after the same prefix, e.g. "Brush3_Option9".
		int[] o = options();
		for (int j = 0; j < o.length; j++) {
			e.putInt(k + "Option" + j, o[j]);
		}
		e.putString(k + "BitmapName", mBitmapName);
		e.putString(k + "ScriptName", mScriptName);
		// apply changes the in-memory preferences at once and writes them to storage in the
		// background.
		e.apply();
	}

	// Fields missing from the preferences keep their values.
	public void loadProperty(Context act, String prefix, int i) {
		String k = prefix + i + "_";
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(act);
		mType = p.getInt(k + "Type", mType);
		mName = p.getString(k + "Name", mName);
		mR = p.getFloat(k + "R", mR);
		mMinR = p.getFloat(k + "MinR", mMinR);
		mOpacity = p.getFloat(k + "Opacity", mOpacity);
		mIriNuki = p.getBoolean(k + "IriNuki", mIriNuki);
		mSoftEdge = p.getBoolean(k + "SoftEdge", mSoftEdge);
		mPressWidth = p.getBoolean(k + "PressWidth", mPressWidth);
		mPressTrans = p.getBoolean(k + "PressTrans", mPressTrans);
		int[] o = options();
		for (int j = 0; j < o.length; j++) {
			o[j] = p.getInt(k + "Option" + j, o[j]);
		}
		setOptions(o);
		// Unlike the other fields, the two names fall back to null rather than keeping their
		// current value.
		mBitmapName = p.getString(k + "BitmapName", null);
		mScriptName = p.getString(k + "ScriptName", null);
	}

	public int viewColor() {
		// The alpha byte is forced to opaque; an unknown type shows grey 0x808080.
		return 0xFF000000 | (known(mType) ? VIEW_COLOR[mType] : 0x808080);
	}

	// Scatter brushes throw particles at every touch sample, so they skip the historical ones.
	public boolean historicalBrush() {
		// Excludes type 4 scatter, 6 scatter watercolor and 15 scatter mix.
		return mType != 4 && mType != 6 && mType != 15;
	}

	// The size circle of such a brush reaches past the 8 px margin around the region a stroke
	// redraws (CanvasView.minInvalidate).
	public boolean largeBrush() {
		// Compares the radius, which is half of sizeInClient. At zoom 1, mR 10 in half resolution
		// gives 20 view pixels, a radius of 10 > 8, so true. At full resolution the radius is 5,
		// so false.
		return sizeInClient() / 2 > 8;
	}

	// Brush size in view pixels.
	public float sizeInClient() {
		float s = mR * CanvasActivity.nViewZoom();
		// Doubled in half-resolution mode, since one canvas pixel then covers two view pixels.
		return sHalfResolution ? s * 2 : s;
	}
}
