/*
 * Holds the app's settings as public fields and mirrors them to the default SharedPreferences,
 * with one key constant per field. The constructor keeps the context and calls openState(true).
 * openState reads every key with a default, raises a low pressure gamma, turns both debug views
 * off and, on a first run, applies presets chosen by substrings of Build.MODEL, showing a Toast
 * with a label for the matched group. saveState writes the fields back under the same keys and
 * commits synchronously, so a caller changes fields and then calls saveState to keep them. The
 * static grant-folder helpers read and write one key without an instance.
 */
package org.talvavan.layerpainthd;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.widget.Toast;

public class MySetting {
	/**
	 * True when nothing is stored under KEY_PRESSURE; it alone decides whether the model presets
	 * in openState run.
	 */
	public boolean mFirstExec = false;
	public boolean mUsePressure = false;
	public boolean mInterpolate = true;
	public boolean mBrushSize = true;
	public boolean mDebugView = false;
	public boolean mDebugView2 = false;

	public boolean mIgnoreFinger = false;
	public boolean mIgnoreUI = false;
	public boolean mIgnoreMulti = false;
	public boolean mIgnoreRot = false;
	public boolean mVolumeUndo = false;

	public boolean mHalfResolution = false;
	public boolean mToolbarRight = false;
	public boolean mToolbarAlwaysLR = false;
	public boolean mNavi = false;
	public boolean mPixelGrid = false;
	public boolean mBrushOpaque = true;
	public boolean mLayerFolder = false;
	public boolean mLayerWide = false;
	public boolean mHideTitlebar = false;
	public boolean mHideBrushQuick = false;
	public boolean mOldScroll = false;
	public boolean mUISmart = false;
	public boolean mTapUndo = true;

	public boolean mHistorical = true;
	public boolean mViewAA = true;


	public boolean mFirst = true;
	public int mFloatX = 0;
	public int mFloatY = 0;
	public int mUndoX = 0;
	public int mUndoY = 0;
	public String mPassname;
	public String mUIScale;
	public String mLayerExtend;
	/**
	 * The constructor always calls openState, which replaces these with the stored value or 1024,
	 * so 512 is never seen after construction.
	 */
	public int mNewWidth = 512;
	public int mNewHeight = 512;
	public int mNewDpi = 600;
	public boolean mNewChecker = false;

	public int mPaletteR = 0;
	public int mPaletteG = 0;
	public int mPaletteB = 0;

	public boolean mTmpUsing = false;
	public String mEditname;
	public boolean mBadInit = false;
	public boolean mForceNew = false;

	public float mPressGamma = 1.0f;
	public int mBrushCorrection = 0;
	public int mBrushIndex = 0;
	public int mEraserIndex = 0;
	/**
	 * Set from the model string on every openState call, not only on a first run, and never saved
	 * or reset to false.
	 */
	private boolean mIsDeviceSHIELD = false;

	private Context mContext;
	public String mGrantFolder;


	public boolean isDeviceSHIELD() {
		return mIsDeviceSHIELD;
	}

	public static final String KEY_FIRST = "FIRST";

	/**
	 * These strings are the stored names: changing one leaves the old value unread, and the
	 * default applies from then on.
	 */
	public static final String KEY_PRESSURE = "pref_pressure";
	public static final String KEY_INTERPOLATE = "pref_interpolate";
	public static final String KEY_BRUSHSIZE = "pref_bs";
	public static final String KEY_DEBUGVIEW = "pref_debug";
	public static final String KEY_DEBUGVIEW2 = "pref_debug2";

	public static final String KEY_IGNORE_FINGER = "pref_ignore";
	public static final String KEY_IGNORE_UI = "pref_ignore_ui";
	public static final String KEY_IGNORE_MULTI = "pref_ignore_multi";
    public static final String KEY_IGNORE_ROT = "pref_ignore_rot";
	public static final String KEY_VOLUME = "pref_volume";

	public static final String KEY_HALF = "pref_half";
	public static final String KEY_TOOLBAR = "pref_toolbar";
	public static final String KEY_ALWAYS_LR = "pref_always_lr";
	public static final String KEY_NAVI = "pref_navi";
	public static final String KEY_PIXELGRID = "pref_pixel_grid";
    public static final String KEY_BRUSH_OPAQUE = "pref_brush_opaque";
	public static final String KEY_LAYER_FOLDER = "pref_layer_folder";
	public static final String KEY_LAYER_WIDE = "pref_layer_wide";
	public static final String KEY_HIDE_TITLEBAR = "pref_hide_titlebar";
	public static final String KEY_HIDE_BRUSH_QUICK = "pref_hide_brush_quick";
	public static final String KEY_OLDSCROLL= "pref_oldscroll";
	public static final String KEY_UI_MODE = "pref_ui_mode";
	public static final String KEY_TAP_UNDO= "pref_tap_undo";
	public static final String KEY_UISCALE = "pref_uiscale";
	public static final String KEY_LAYER_EXTEND = "pref_layer_extend";

	public static final String KEY_FLOATX = "FLOATX";
	public static final String KEY_FLOATY = "FLOATY";
	public static final String KEY_UNDOX = "UNDOX";
	public static final String KEY_UNDOY = "UNDOY";
	public static final String KEY_PASSNAME = "PASSNAME";
	public static final String KEY_NEWWIDTH = "NEWWIDTH";
	public static final String KEY_NEWHEIGHT = "NEWHEIGHT";
	public static final String KEY_NEWDPI = "NEWDPI";
	public static final String KEY_NEWCHECKER = "NEWCHECKER";

	public static final String KEY_TMP_USING = "TMPUSING";
	public static final String KEY_EDITNAME = "EDITNAME";
	public static final String KEY_BADINIT = "BADINIT";
	public static final String KEY_FORCENEW = "FORCENEW";
	public static final String KEY_PRESSGAMMA = "PRESSGAMMA";
	public static final String KEY_BRUSH_CORRECTION = "BRUSHCORRECTION";
	public static final String KEY_BRUSH_INDEX = "BRUSHINDEX";
	public static final String KEY_ERASER_INDEX = "ERASERINDEX";
	public static final String KEY_GRANT_FOLDER = "GRANT_FOLDER";

	/**
	 * Returns null when nothing is stored; it reads the same key that openState loads into
	 * mGrantFolder.
	 */
	public static String getGrantFolder(Context c) {
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(c);
		return pref.getString(KEY_GRANT_FOLDER, null);
	}

	/**
	 * Commits synchronously, but an instance created earlier keeps its old mGrantFolder, and its
	 * next saveState writes that value back over this one.
	 */
	public static void setGrantFolder(Context c, String path) {
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(c);
		SharedPreferences.Editor ed = pref.edit();
		ed.putString(KEY_GRANT_FOLDER, path);
		ed.commit();
	}


	/**
	 * initSetting turns both debug views off only in memory; the stored values stay until
	 * saveState writes them.
	 */
	public void openState(boolean initSetting) {
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
		mFirstExec = !pref.contains(KEY_PRESSURE);
		mUsePressure = pref.getBoolean(KEY_PRESSURE, false);
		mInterpolate = pref.getBoolean(KEY_INTERPOLATE, true);
		mBrushSize = pref.getBoolean(KEY_BRUSHSIZE, true);
		mDebugView = pref.getBoolean(KEY_DEBUGVIEW, false);
		mDebugView2 = pref.getBoolean(KEY_DEBUGVIEW2, false);
		mIgnoreFinger = pref.getBoolean(KEY_IGNORE_FINGER, false);
		mIgnoreUI = pref.getBoolean(KEY_IGNORE_UI, false);
		mIgnoreMulti = pref.getBoolean(KEY_IGNORE_MULTI, false);
		mIgnoreRot = pref.getBoolean(KEY_IGNORE_ROT, false);
		mVolumeUndo = pref.getBoolean(KEY_VOLUME, false);
		mHalfResolution = pref.getBoolean(KEY_HALF, false);
		mToolbarRight = pref.getBoolean(KEY_TOOLBAR, false);
		mToolbarAlwaysLR = pref.getBoolean(KEY_ALWAYS_LR, false);
		mNavi = pref.getBoolean(KEY_NAVI, false);
		mPixelGrid = pref.getBoolean(KEY_PIXELGRID, false);
		mBrushOpaque = pref.getBoolean(KEY_BRUSH_OPAQUE, true);
		mLayerFolder = pref.getBoolean(KEY_LAYER_FOLDER, false);
		mLayerWide = pref.getBoolean(KEY_LAYER_WIDE, false);
		mHideTitlebar = pref.getBoolean(KEY_HIDE_TITLEBAR, false);
		mHideBrushQuick = pref.getBoolean(KEY_HIDE_BRUSH_QUICK, false);
		mOldScroll = pref.getBoolean(KEY_OLDSCROLL, false);
		mUISmart = pref.getBoolean(KEY_UI_MODE, false);
		mTapUndo = pref.getBoolean(KEY_TAP_UNDO, true);
		// UI scale and layer extend are kept as strings, "100" and "0" by default.
		mUIScale = pref.getString(KEY_UISCALE, "100");
		mLayerExtend = pref.getString(KEY_LAYER_EXTEND, "0");
		mFirst = pref.getBoolean(KEY_FIRST, true);
		mFloatX = pref.getInt(KEY_FLOATX, 0);
		mFloatY = pref.getInt(KEY_FLOATY, 0);
		mUndoX = pref.getInt(KEY_UNDOX, 0);
		mUndoY = pref.getInt(KEY_UNDOY, 0);
		mPassname = pref.getString(KEY_PASSNAME, null);
		mNewWidth = pref.getInt(KEY_NEWWIDTH, 1024);
		mNewHeight = pref.getInt(KEY_NEWHEIGHT, 1024);
		mNewDpi = pref.getInt(KEY_NEWDPI, 600);
		mNewChecker = pref.getBoolean(KEY_NEWCHECKER, false);
		mTmpUsing = pref.getBoolean(KEY_TMP_USING, false);
		mEditname = pref.getString(KEY_EDITNAME, null);
		mBadInit = pref.getBoolean(KEY_BADINIT, false);
		mForceNew = pref.getBoolean(KEY_FORCENEW, false);

		mPressGamma = pref.getFloat(KEY_PRESSGAMMA, 1.0f);
		// Zero, negative and tiny values all become 0.01; there is no upper bound.
		if (mPressGamma < 0.01f) mPressGamma = 0.01f;
		mBrushCorrection = pref.getInt(KEY_BRUSH_CORRECTION, 0);
		mBrushIndex = pref.getInt(KEY_BRUSH_INDEX, 0);
		mEraserIndex = pref.getInt(KEY_ERASER_INDEX, 0);

		mGrantFolder = pref.getString(KEY_GRANT_FOLDER, null);


		if (initSetting) {
			mDebugView = false;
			mDebugView2 = false;
		}

		String s = Build.MODEL;
        // Presets only set fields, and they persist once saveState runs. Each later match
        // overwrites sTag, and the scale and pressure fields where it sets them, so a model
        // matching several tests shows the last label.
        if (mFirstExec && s != null) {
            String sTag = null;
            // indexOf makes each test case-sensitive, and a substring may match anywhere in the
            // model string.
            if (s.indexOf("Cintiq") >= 0 && s.indexOf("Hybrid") >= 0) {
				mUsePressure = true;
				mNavi = true;
                sTag = "Cintiq Companion Hybrid";
            }
            if (s.indexOf("SHIELD") >= 0 && s.indexOf("Tablet") >= 0) {
				mUsePressure = true;
				mUIScale = "75";
				mBrushCorrection = 2;
                sTag = "NVIDIA SHIELD Tablet";
            }
            if (s.indexOf("Nexus 7") >= 0) {
				mUsePressure = true;
				mUIScale = "85";
                sTag = "Nexus 7 Series";
            }
            // Any of three substrings marks the same group, which only turns on pressure.
            boolean flagGalaxyNote = false;
            if (s.indexOf("GT-N") >= 0) {
                flagGalaxyNote = true;
            }
            if (s.indexOf("SM-N") >= 0) {
                flagGalaxyNote = true;
            }
            if (s.indexOf("SM-P") >= 0) {
                flagGalaxyNote = true;
            }
            if (flagGalaxyNote) {
				mUsePressure = true;
                sTag = "GALAXY Note Series";
            }
            if (sTag != null) {
				// When a preset matches on a first run, the constructor's context must be an
				// Activity, or this cast throws ClassCastException.
				Toast.makeText((Activity)mContext, sTag, Toast.LENGTH_LONG).show();
            }
        }
		if (s != null && s.indexOf("SHIELD") >= 0 && s.indexOf("Tablet") >= 0) mIsDeviceSHIELD = true;

		// Runs after loading, so both fields are on whatever was stored, and the next saveState
		// stores them as true.
		if (AppFlavor.freeVersion()) {
			mHideTitlebar = true;
			mUISmart = true;
		}
	}

	/**
	 * Writes every field openState reads except mFirstExec, which is derived. A null string such
	 * as mPassname removes its key, so it reads back as the null default.
	 */
	public void saveState() {
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
		SharedPreferences.Editor ed = pref.edit();
		ed.putBoolean(KEY_PRESSURE, mUsePressure);
		ed.putBoolean(KEY_INTERPOLATE, mInterpolate);
		ed.putBoolean(KEY_BRUSHSIZE, mBrushSize);
		ed.putBoolean(KEY_DEBUGVIEW, mDebugView);
		ed.putBoolean(KEY_DEBUGVIEW2, mDebugView2);
		ed.putBoolean(KEY_IGNORE_FINGER, mIgnoreFinger);
		ed.putBoolean(KEY_IGNORE_UI, mIgnoreUI);
		ed.putBoolean(KEY_IGNORE_MULTI, mIgnoreMulti);
		ed.putBoolean(KEY_IGNORE_ROT, mIgnoreRot);
		ed.putBoolean(KEY_VOLUME, mVolumeUndo);
		ed.putBoolean(KEY_HALF, mHalfResolution);
		ed.putBoolean(KEY_TOOLBAR, mToolbarRight);
		ed.putBoolean(KEY_ALWAYS_LR, mToolbarAlwaysLR);
		ed.putBoolean(KEY_NAVI, mNavi);
		ed.putBoolean(KEY_PIXELGRID, mPixelGrid);
		ed.putBoolean(KEY_BRUSH_OPAQUE, mBrushOpaque);
		ed.putBoolean(KEY_LAYER_FOLDER, mLayerFolder);
		ed.putBoolean(KEY_LAYER_WIDE, mLayerWide);
		ed.putBoolean(KEY_HIDE_TITLEBAR, mHideTitlebar);
		ed.putBoolean(KEY_HIDE_BRUSH_QUICK, mHideBrushQuick);
		ed.putBoolean(KEY_OLDSCROLL, mOldScroll);
		ed.putBoolean(KEY_UI_MODE, mUISmart);
		ed.putBoolean(KEY_TAP_UNDO, mTapUndo);
		ed.putString(KEY_UISCALE, mUIScale);
		ed.putString(KEY_LAYER_EXTEND, mLayerExtend);
		ed.putBoolean(KEY_FIRST, mFirst);
		ed.putInt(KEY_FLOATX, mFloatX);
		ed.putInt(KEY_FLOATY, mFloatY);
		ed.putInt(KEY_UNDOX, mUndoX);
		ed.putInt(KEY_UNDOY, mUndoY);
		ed.putString(KEY_PASSNAME, mPassname);
		ed.putInt(KEY_NEWWIDTH, mNewWidth);
		ed.putInt(KEY_NEWHEIGHT, mNewHeight);
		ed.putInt(KEY_NEWDPI, mNewDpi);
		ed.putBoolean(KEY_NEWCHECKER, mNewChecker);

		ed.putBoolean(KEY_TMP_USING, mTmpUsing);
		ed.putString(KEY_EDITNAME, mEditname);
		ed.putBoolean(KEY_BADINIT, mBadInit);
		ed.putBoolean(KEY_FORCENEW, mForceNew);

		ed.putFloat(KEY_PRESSGAMMA, mPressGamma);
		ed.putInt(KEY_BRUSH_CORRECTION, mBrushCorrection);
		ed.putInt(KEY_BRUSH_INDEX, mBrushIndex);
		ed.putInt(KEY_ERASER_INDEX, mEraserIndex);
		ed.putString(KEY_GRANT_FOLDER, mGrantFolder);

		ed.commit();
	}

	/**
	 * Loads at once with initSetting true, so every new instance starts with both debug views off.
	 */
	public MySetting(Context context) {
		mContext = context;
		openState(true);
	}
}
