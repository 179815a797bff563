/*
 * Runs the painting screen. It connects the Android lifecycle, the options menu, key presses,
 * dialog fragments and picker results to a native drawing engine, which is exposed here as static
 * methods, and to a MainView that paints and owns the on-screen panels. Most actions follow one
 * pattern: end any running transform, call one or more native methods, then refresh through
 * afterEditCanvas or paintAndInvalidate so the layer lists and title match the engine. Stored
 * options in MySetting are pushed into the engine and the view by reflectSettings on create and on
 * every resume. Unsaved work survives restarts because onStop writes a temporary MDP file and
 * onCreate reopens it, unless a flag shows that the previous reopen never finished.
 */
package org.talvavan.layerpainthd;

import android.Manifest;
import android.app.Activity;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

public class MainActivity extends Activity
{
	public static final String SHARE_TMP_NAME = "share_tmp.mdp";
	/**
	 * TMP_NAME is the working-copy file name that tmpFullPath joins to the view's temporary
	 * folder; onCreate reopens that file and syncTmpFile overwrites it.
	 */
	public static final String TMP_NAME = "unsaved.mdp";
	/**
	 * Tag passed when showing every dialog fragment in this class, so all of them share one tag.
	 */
	public static final String DIALOG_STRING = "dialog";

    /**
     * Passed as the width and height bounds to AppMisc.openFitBitmap when a picked image becomes
     * brush material in onActivityResult.
     */
    public static final int MAX_BRUSH_WIDTH = 512;
    public static final int MAX_BRUSH_HEIGHT = 512;

    /**
     * Request codes given to startActivityForResult through openGallery. onActivityResult compares
     * against them to decide whether the picked image replaces the canvas, is imported into it, or
     * becomes one of the four brush material types 0 to 3.
     */
    public static final int REQUEST_GALLERY_OPEN = 100;
    public static final int REQUEST_GALLERY_IMPORT = 101;
    public static final int REQUEST_GALLERY_BRUSH_BITMAP = 102;
    public static final int REQUEST_GALLERY_BRUSH_BITMAP_WC = 103;
    public static final int REQUEST_GALLERY_BRUSH_SCATTER = 104;
    public static final int REQUEST_GALLERY_BRUSH_SCATTER_WC = 105;

    /**
     * Decides in onCreate whether the ad layout is used; menuUI also checks the static showAds
     * before allowing a UI switch.
     */
    private AppFlavor			mFlavor;

    public ShortcutSettings 	mSC = null;
    public MainView				mView;
    /**
     * Filter index that layerTransform passes to nBeginSelectTransform; it starts at 1.
     */
    public	int					mTransformFilterIndex = 1;

    /**
     * Wall-clock times in milliseconds. onCreate seeds all three with the launch time, menuSave
     * resets the two save times, and unsavedCaution compares the current time against the
     * temporary-save and caution times.
     */
    public long					mLastSaveMilisec = 0;
    public long					mLastSaveTmpMilisec = 0;
    public long					mLastCautionMilisec = 0;

    public MySetting			mSetting;

    // filename of current canvas. null: none
    public String getFilename()				{ return mSetting.mEditname; }
    /**
     * Stores the name in the settings and calls saveState at once, so passing null, as openBitmap
     * and a bad start do, also clears the name kept for the next launch.
     */
    public void setFilename(String name)	{ mSetting.mEditname = name; mSetting.saveState(); }

    /**
     * Copies the named file from the app folder over the temporary working copy, so the next
     * restore in onCreate opens the same content. Returns without copying when the view reports no
     * app folder. The name is appended directly to the folder string, as tmpFullPath also does, so
     * that string has to end with a path separator.
     */
    public void syncTmpFile(String name)
    {
    	String folder = mView.getAppFolder();
    	if (folder == null) return;

    	folder += name;
    	AppMisc.copyFileFast(folder, tmpFullPath());
    }
    public String tmpFullPath()
    {
    	return mView.getTmpFolder() + TMP_NAME;
    }

    /**
     * Set when the canvas is replaced from a picked, shared or passed file. onStop writes the
     * temporary file when this or nChanged() is true, then clears this flag.
     */
    private boolean mChanged = false;
    public void setChanged() { mChanged = true; }

    /**
     * Threshold reads the dpi held by mView.UI(): 250 or more gives true, so 240 gives false.
     */
    public boolean isHighDpi()
    {
    	if (mView.UI().mDpi >= 250) return true;
    	return false;
    }


    /**
     * Loads the native engine once when the class is first used. A missing library is caught and
     * ignored here, so the class still initializes and each native method fails with
     * UnsatisfiedLinkError only when it is first called.
     */
    static
    {
    	try
    	{
    		System.loadLibrary("NativeLib");
    	}
    	catch (UnsatisfiedLinkError e)
    	{
    	}
    }

    /**
     * The native methods take no canvas handle, so the engine keeps one canvas, view and tool
     * state for the whole process and every call below acts on it. Most calls come from the UI
     * thread; FilterTask calls three filters from a background thread.
     */
    public static native void initialize(int width, int height);
    public static native void nSetMultiThread(boolean enabled);
    public static native void nSetTmpFolder(String folder);
    public static native int nUseKB();

    // canvas
	public static native void nNew(int w, int h, int dpi);
	public static native int nWidth();
	public static native int nHeight();
	public static native int nDpi();
	public static native void nResize(int w, int h);
	public static native void nCanvasCrop();
	public static native void nCanvasResize(int w, int h, int dpi);
	public static native void nCanvasResolution(int w, int h, int dpi);
	public static native void nCanvasRotate(int mode);
	/**
	 * The save and open calls return a boolean; onCreate calls nOpenMDP without checking its
	 * result.
	 */
	public static native boolean nSaveMDP(String filename);
	public static native boolean nSavePSD(String filename);
	public static native boolean nOpenMDP(String filename);
	public static native boolean nOpenPSD(String filename);
	public static native long test();

	/**
	 * Draws the canvas into the bitmap passed in; savePng and saveJpeg first create that bitmap
	 * with nWidth by nHeight pixels.
	 */
	public static native void nRasterize(Bitmap bitmap, boolean flatten);

	// view
	public static native float[] nNaviClientToImage(int x, int y);
	public static native float nViewZoom();
	public static native float nViewRot();
	public static native void nAddViewRotate(Bitmap cache, boolean left, int times90);
	public static native void nResetViewRotate(Bitmap cache);
	public static native void nSetViewRotate(Bitmap cache, float rot);
	public static native void nSetViewCenter(float x, float y);
	public static native void nSetViewAt(float x, float y, float zoom, float rot, float aspect);
	public static native void nViewMove(float dx, float dy);
	public static native void nNaviPaint(Bitmap bm);
	public static native void nNaviResize(int wid, int hei);
	public static native void nZoomSet(Bitmap cache, float zoom);
	public static native void nZoomIn(Bitmap cache);
	public static native void nZoomOut(Bitmap cache);
	public static native void nZoomFit();
	public static native void nZoomMul(Bitmap cache, float scale, float x, float y);
	public static native void nZoom(Bitmap cache, boolean in, float x, float y);
	public static native void nResize2(Bitmap cache, int w, int h);
	public static native void nGetViewCache(Bitmap cache);
	public static native float[] nGetViewCacheSize(int w, int h);
	public static native float[] nClientToImage(float x, float y);
	public static native void nMirror(Bitmap cache);
	public static native boolean nInMirror();
	public static native float[] nImageToClient(float x, float y);

    // layer
	public static native void nAddLayer();
	public static native void nAddLayer1();
	public static native void nAddLayer8();
	public static native void nAddLayerMask();
	public static native void nAddLayerStencil();
	public static native void nAddLayerFolder();
	public static native void nLayerUpper();
	public static native void nLayerLower();
	public static native void nDeleteLayer();
	public static native void nLayerMerge();
	public static native void nLayerMergeFolder();
	public static native void nCanvasMerge();
	public static native void nLayerFlip(int flip_mode);

	public static native void nClearLayer();
	public static native int nGetLayerNum();
	public static native String nGetLayerName(int index);
	public static native boolean nGetLayerVisible(int index);
	public static native boolean nGetLayerMasking(int index);
	public static native boolean nGetLayerLockAlpha(int index);
	public static native boolean nGetLayerClipping(int index);
	public static native int nGetLayerEffectType(int index);
	public static native int nGetLayerEffectPx(int index);
	public static native int nGetLayerBpp(int index);
	public static native int nGetLayerIndent(int index);
	public static native int nGetLayerAlpha(int index);
	public static native int nGetLayerBlend(int index);
	public static native int nGetLayerMaskingType(int index);
	public static native int nGetLayerColor(int index);
	public static native void nGetLayerThumb(int index, Bitmap bm);
	public static native int[] nGetLayerThumbSize(int index);
	public static native int[] nGetLayerIndex();
	public static native boolean nGetFolderOpen(int index);

	public static native void nSetLayerVisible(int index, boolean value);
	public static native void nSetLayerName(int index, String value);
	public static native void nSetLayerAlpha(int index, int value);
	public static native void nSetLayerBlend(int index, int value);
	public static native void nSetLayerColor(int index, int value);
	public static native void nSetLayerClipping(int index, boolean value);
	public static native void nSetLayerLockAlpha(int index, boolean value);
	public static native void nSetLayerEffect(int index, int type, int laypx);
	public static native void nSetFolderOpen(int index, boolean open);

	/**
	 * nChanged is the engine's unsaved-state query; onStop and unsavedCaution rely on it.
	 */
	public static native boolean nCanUndo();
	public static native boolean nCanRedo();
	public static native boolean nChanged();
	public static native int[] nGetDirty();
	public static native void nClearDirty();
	public static native boolean nLayerClippable(int index);

	public static native int nGetActiveLayer();
	public static native void nSetActiveLayer(int index);
	public static native boolean nCanLayerAdd();
	public static native boolean nCanLayerRemove();
	public static native boolean nCanLayerMerge();
	public static native boolean nCanLayerUpper();
	public static native boolean nCanLayerLower();
	public static native void nLayerDuplicate();
	public static native int nBuildMerged();

	public static native void nPaint(Bitmap bitmap);
	public static native void nAnts(Bitmap bitmap);
	public static native int[] nSpoitColor(int x, int y);

	// tools
	public static native void nSetTool(int tool);

	public static native void nTouchBegin(Bitmap bitmap, float x, float y, float press);
	public static native void nTouchMove(Bitmap bitmap, float x, float y, float press);
	public static native void nTouchEnd(Bitmap bitmap, float x, float y, float press);
	public static native void nCancelBrush(Bitmap bitmap);
	public static native void nSetPressureGamma(float gamma);
	public static native boolean nBrushing();
	public static native void nSetBrushCorrection(int param);
	public static native void nBeginSelectTransform(int mode, int filter);
	public static native void nSetAnchorRange(int range);
	public static native boolean nCancelSelectTransform();
	public static native void nDoneSelectTransform(int mode);
	public static native void nBeginSelectMesh(int in, int col, int row);
	public static native int nTransformMode();
	public static native boolean nSelectTransforming();
	public static native int[] nTransformAnchor();
	public static native int[] nTransformAnchorMesh();

	public static native void nSelectClear();
	public static native void nSelectInvert();
	public static native void nSetCheckerBG(boolean on);
	public static native boolean nGetCheckerBG();
	public static native void nSetBucketExtend(int value);
	public static native void nSetBucketAA(boolean on);
	public static native int nFloatingToolbarMode();
	public static native void nSelectExtend(int value, boolean circle);
	public static native void nSelectShrink(int value, boolean circle);
	public static native void nSelectCutCopyPaste(int mode, Bitmap bitmap);
	public static native boolean nSelectCutCopyPasteEnabled(int mode);
	public static native boolean nSelectExists();
	public static native int nGetTool();

	public static native void nSetBsFolder(String folder);
	public static native void nSetBrushBitmap(Bitmap bm);
	public static native void nSetBrushScript(String script);
	public static native void nSetBrushScriptParam(boolean val);

	// tablet UI
	public static native void nSetCurveBarHeight(int height);
	public static native void nSetCurveBarIcon(int ico, Bitmap bm);
	public static native void nSetColor(int r, int g, int b);
	public static native void nSetColorBG(int r, int g, int b);

    public static native boolean nSelectMoving();

    public static native int nGetSnapMode();
    public static native void nSetSnapMode(int mode);
    public static native int nGetSelectMode();
    public static native void nSetSelectMode(int mode);
    public static native int nGetSelectOp();
    public static native void nSetSelectOp(int op);
    public static native void nEndFilterMode();


    // brush
	public static native void nSetBrushMode(int mode);
	public static native void nSetBrushOpaque(float opaque);
	public static native void nSetBrushSize(float siz);
	public static native void nSetBrushMinR(float minr);
	public static native void nSetBrushAA(boolean aa);
	public static native void nSetBrushSoftEdge(boolean edge);
	public static native void nSetBrushDraw(int drawmode);
	public static native void nSetBrushPressTrans(boolean trans);
	public static native void nSetBrushPressWidth(boolean width);
	public static native void nSetBrushIriNuki(boolean inuki);
	public static native void nSetBrushInterpolate(boolean interpolate);
	public static native void nForceBrushOptionValue();

    // image IO
	public static native void nOpenBitmap(Bitmap bitmap);
	public static native void nImportBitmap(Bitmap bitmap);

	// editing
	public static native void nGetThumbMDP(Bitmap bitmap);
	public static native void nGetThumbPSD(Bitmap bitmap);
	public static native int[] nGetThumbSizeMDP(String filename);
	public static native int[] nGetThumbSizePSD(String filename);
	public static native void nSetGradMode(int mode);
	public static native void nSetGradFill(int shape);
	public static native void nSetViewAA(boolean on);

	public static native int nUndo(Bitmap bitmap);
	public static native int nRedo(Bitmap bitmap);
	public static native float nGetBrushMinR();

	// brush variety
	public static native void nSetBrushSnapRadial(float zuisa, float zuisa_half);
	public static native void nSetBrushSnapVanish1(float vx, float vy, float vanishX, float vanishY);
	public static native void nSetBrushSnapVanish2(float vx, float vy, float vanishX, float vanishY);
	public static native void nSetBrushSnapEllipse(float zuisa_ell, float zuisa_ell_half);
	public static native void nSetBrushSnapPara(float paraDegree, float parax, float paray, float paraMul);

	// etc
	public static native void nSetPixelGrid(boolean on);

	// filter preview
    public static native void nFilterGaussPreview(float gauss);
    public static native void nFilterHuePreview(int hue, int inten, int bright);
    public static native void nFilterMosaicPreview(int mosaic_size);
    public static native void nFilterLinesPreview(int lines_angle, int lines_param1, int lines_param2);

	// brush editor
	public static native int nGetBrushOptionNum();
	public static native int nGetBrushOption(int ndx);
	public static native int nGetBrushOptionMin(int ndx);
	public static native int nGetBrushOptionMax(int ndx);
	public static native int nGetBrushOptionOfs(int ndx);
	public static native void nSetBrushOption(int ndx, int value);
	public static native String nGetBrushOptionName(int ndx);
	public static native float nGetBrushSize();
	public static native void nGetBrushPreview(Bitmap bm);

    // filters
    public static native void nFilterGauss(float value);
    public static native void nFilterMosaic(int value);
    public static native void nFilterLines(int byo, int slash, int width);
    public static native void nFilterMono();
    public static native void nFilterCloud();
    public static native void nFilterSand();
    public static native void nFilterHue(int add_hue, int sub_saturation, int add_lightness);

	/**
	 * Runs the slow full-canvas filters off the UI thread behind a spinner that cannot be
	 * cancelled. onPreExecute shows the dialog, doInBackground picks the filter from the first
	 * argument, and onPostExecute, back on the UI thread, closes the dialog and refreshes every
	 * view through afterEditCanvas. An AsyncTask instance can be executed only once, so callers
	 * create a new task for each run.
	 */
	public class FilterTask extends AsyncTask<Integer, Void, String>
	{
	    /**
	     * Uses the enclosing activity as its context, and is created when the task object is
	     * constructed.
	     */
	    ProgressDialog dlg = new ProgressDialog(MainActivity.this);
		/**
		 * Blur amount read only by filter 2; filterGaussExecute sets it between construction and
		 * execute, and later changes have no effect once the background step has read it.
		 */
		public	float	mGaussValue = 1.0f;

	    public FilterTask(Context context)
		{
		}
	    @Override
	    protected void onPreExecute()
	    {
	        super.onPreExecute();
	        dlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	        dlg.setMessage("Processing...");
	        dlg.setCancelable(false);
	        dlg.show();
	    }
	    /**
	     * Argument 0 runs the cloud filter, 1 the sand filter and 2 the Gaussian blur with
	     * mGaussValue; any other value runs nothing but onPostExecute still refreshes the screen.
	     * The returned string is always null.
	     */
	    @Override
	    protected String doInBackground(Integer... ndx)
	    {
        	Integer i = ndx[0];
        	if (i == 0) nFilterCloud();
        	if (i == 1) nFilterSand();
        	if (i == 2) nFilterGauss(mGaussValue);
	        return null;
	    }

        @Override
        protected void onPostExecute(String result)
        {
            super.onPostExecute(result);
            dlg.dismiss();
            afterEditCanvas();
        }
    }

	/** Called when the activity is first created.  */
	@Override
    public void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);

        mFlavor	= new AppFlavor();

        // API 23からファイル書き込みにパーミッションが必要。後から要求。
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
	        // On API 23 and later the flag starts false and becomes true only when the permission
	        // is already held here or is granted later in onRequestPermissionsResult. On older
	        // versions it keeps its initial value true.
	        mFilePermission = false;
	        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
	        		!= PackageManager.PERMISSION_GRANTED)
	        {
	            requestPermission();
	        }
	        else
	        {
	            mFilePermission = true;
	        }
        }

        // Seeding all three timers with the launch time means the first unsaved caution can appear
        // no earlier than 15 minutes after start.
        mLastSaveMilisec = System.currentTimeMillis();
        mLastCautionMilisec = mLastSaveMilisec;
        mLastSaveTmpMilisec = mLastCautionMilisec;

        // Settings are loaded before the window flags and layout choice below, because both read
        // them.
        mSetting = new MySetting(this);
    	mSC = new ShortcutSettings();

        // The no-title feature has to be requested before setContentView, which both layout
        // branches below call.
        if (mSetting.mHideTitlebar != false)
        {
        	getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        	requestWindowFeature(Window.FEATURE_NO_TITLE);
        }

        // The ad layout includes MainView by id; without ads a MainView is created in code and
        // becomes the whole content view.
        if (mFlavor.showAds())
        {
            setContentView(R.layout.activity_main);
            mView = (MainView)findViewById(R.id.mainView);
            mFlavor.initAds(this);
        }
        else
        {
            mView = new MainView(this);
            setContentView(mView);
        }

    	// On the first launch the physical screen diagonal picks the default UI, and the choice is
    	// saved so later launches keep it through mUISmart.
    	if (mSetting.mFirstExec)
    	{
    		Display disp = getWindowManager().getDefaultDisplay();
    		Point p = new Point();
    		disp.getSize(p);
    		// Diagonal in pixels, then inches after dividing by xdpi. Example: 1080 by 1920 at 420
    		// xdpi gives about 2203 px, or 5.2 inches, so the phone UI is chosen; 2560 by 1600 at
    		// 300 xdpi gives about 3019 px, or 10.1 inches, and leaves the default.
    		float x = p.x * p.x;
    		float y = p.y * p.y;
    		float r = x + y;
    		if (r != 0) r = (float)Math.sqrt(r);

			DisplayMetrics metrics = new DisplayMetrics();
			disp.getMetrics(metrics);
    		int dpi = (int)metrics.xdpi;

    		// A dpi of zero skips the test, so the division never runs with a zero divisor.
    		if (dpi != 0 && r / dpi < 7.0f)
    		{
    			mSetting.mUISmart = true;
    			mSetting.saveState();
    		}
    	}
    	// Mode 1 is the UI that onKeyDown treats through UISmart; mode 0 is handled through UITab.
    	if (mSetting.mUISmart != false)
    	{
    		mView.UI().mMode = 1;
    	}

		// Restores the positions and brush correction written by savePositionSettings in onStop,
		// then computes the scale and layer-extend values before any layout runs.
		mView.UI().fo().mToolX = mSetting.mFloatX;
		mView.UI().fo().mToolY = mSetting.mFloatY;
		mView.UI().fu().mToolX = mSetting.mUndoX;
		mView.UI().fu().mToolY = mSetting.mUndoY;
		mView.UI().fo().setBrushCorrection(mSetting.mBrushCorrection);
		if (mSetting.mOldScroll != false) mView.mCanvasCacheMode = 0;
		updateUIScale();
		updateLayerExtend();

        // 他アプリから画像を受け取った時
        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();

        // A shared image takes the place of restoring the working file. A send with a non-image
        // type takes neither branch and opens nothing.
        if (Intent.ACTION_SEND.equals(action) && type != null)
        {
        	if (type.startsWith("image/"))
        	{
        		handleSendImage(intent);
        	}
        }
        else
        {
        	// mBadInit is saved as true just before the reopen and set back to false only after
        	// this block. If the process dies while opening, the next launch finds it true, skips
        	// the reopen and starts without a file name.
        	if (mSetting.mBadInit != false)
        	{
        		setFilename(null);
        	}
        	else
        	{
        		mSetting.mBadInit = true;
        		mSetting.saveState();
        		String open = tmpFullPath();
        		// The tmp copy is preferred. The named file in the app folder is opened only when
        		// the tmp copy is not in use and a name exists.
        		if (mSetting.mTmpUsing == false && mSetting.mEditname != null) open = mView.getAppFolder() + mSetting.mEditname;
        		// If the chosen file does not exist, nothing is opened and no toast is shown.
        		File f = new File(open);
        		if (f.exists())
        		{
        			// The open result is not checked. The toast shows the stored name, or the
        			// unsaved-file label when there is none.
        			nOpenMDP(open);
        			if (mSetting.mEditname != null)
        			{
        				Toast.makeText(this, mSetting.mEditname, Toast.LENGTH_LONG).show();
        			}
        			else
        			{
        				Toast.makeText(this, getString(R.string.unsaved_file), Toast.LENGTH_LONG).show();
        			}
        		}
        	}
        }
        // Every path reaches this line, the share branch included, so the flag is cleared once
        // startup gets this far.
        mSetting.mBadInit = false;
		mSetting.saveState();
		reflectSettings();
	}

    /**
     * Splits on dots and returns the last piece in lower case: "a.b.MDP" gives "mdp". A name with
     * no dot returns the whole name, and "abc." returns "abc" because split drops trailing empty
     * pieces.
     */
    private String getFileExt(String filename)
    {
    	String[] s = filename.split("\\.");
		return s[s.length - 1].toLowerCase(Locale.getDefault());
    }

    @Override
    protected void onResume()
    {
    	// These values are captured before openState reloads the settings, so changes made in
    	// another activity, such as the settings screen, can be detected below and only the
    	// affected parts relaid out.
    	boolean half = mView.mHalfResolution;
    	boolean toolAlwaysLR = mView.UI().UITab().mToolAlwaysLR;
    	boolean bOpaque = mView.UI().UITab().mShowBrushOpaque;
    	boolean hideTitlebar = mSetting.mHideTitlebar;
    	boolean layerWide = mSetting.mLayerWide;
        mSetting.openState();
        reflectSettings();

    	// Example: a scale changed from 100 to 150 shows a toast and runs a full resizeUI; an
    	// unchanged scale with a changed layer extend also runs resizeUI, without the toast.
    	int old_scale = mView.mUIScale;
        updateUIScale();
    	if (old_scale != mView.mUIScale)
    	{
    		Toast.makeText(this, "UI Scale Changed (" + mView.mUIScale + " %)", Toast.LENGTH_SHORT).show();
    	}

    	boolean resizeUI = (old_scale != mView.mUIScale);

        int old_LayerExtend = mView.mLayerExtend;
    	updateLayerExtend();
    	if (old_LayerExtend != mView.mLayerExtend) resizeUI = true;

    	if (resizeUI != false)
    	{
    		mView.resizeUI();
    	}

    	// A change of half-resolution mode rebuilds the canvas and title, not just the panels.
    	if (half != mView.mHalfResolution)
    	{
    		mView.resizeCanvas();
    		mView.updateTitle();
    		Toast.makeText(this, "View Resolution Changed", Toast.LENGTH_SHORT).show();
    	}
    	if (toolAlwaysLR != mView.UI().UITab().mToolAlwaysLR)
    	{
    		mView.UI().UITab().resizeToolbar();
    		mView.UI().UITab().updateToolbar();
    	}
    	UITablet tab = mView.UI().UITab();
    	if (bOpaque != tab.mShowBrushOpaque && tab.panelOption() != null)
    	{
    		tab.panelOption().resizeView();
    		tab.panelOption().updatePanel();
    	}
    	// reflectSettings has already copied the reloaded setting into tab.mWideLayerPanel, so
    	// this compares the old setting against the new one.
    	if (layerWide != tab.mWideLayerPanel)
    	{
    		if (tab.panelLayer() != null)
    		{
    			tab.panelLayer().resizeUI();
    			tab.panelLayer().updatePanel();
    		}
    		if (tab.panelNavi() != null)
    		{
    			tab.panelNavi().resizeUI();
    			tab.panelNavi().updatePanel();
    		}
    	}

    	// PassNameにファイル名が入っていたらそれを表示。
    	if (mSetting.mPassname != null)
    	{
    		// The passed name is used once: it is cleared and saved right away, so a later resume
    		// does not reopen it. The file is copied over the working copy and marked changed, so
    		// onStop writes it to the temporary file.
    		setFilename(mSetting.mPassname);
    		mSetting.mPassname = null;
    		mSetting.saveState();
    		syncTmpFile(getFilename());
    		setChanged();
    		if (getFileExt(getFilename()).equals("mdp") == false)
    		{
    			// MDP以外はセーブ禁止
    			setFilename(null);
    		}
    		mView.afterOpenCanvas();
    	}
    	else
    	{
        	mView.paintAndInvalidate();
    	}

    	// A pending new-canvas request uses the stored width, height and dpi, and is cleared and
    	// saved before it runs, so it runs once.
    	if (mSetting.mForceNew != false)
    	{
    		mSetting.mForceNew = false;
    		mSetting.saveState();
    		mView.newCanvas(mSetting.mNewWidth, mSetting.mNewHeight, mSetting.mNewDpi, false);
    		mView.fitAndInvalidate();
    		Toast.makeText(this, "New", Toast.LENGTH_SHORT).show();
    	}

    	// The titlebar setting is applied only in onCreate, so a change made elsewhere just shows
    	// a notice here.
    	if (mSetting.mHideTitlebar != hideTitlebar)
    	{
    		Toast.makeText(this, getString(R.string.summ_hide_titlebar), Toast.LENGTH_LONG).show();
    	}

    	PanelLayer pl = tab.panelLayer();
    	if (pl != null)
    	{
    		pl.updateAll();
    	}

    	super.onResume();
    }

	@Override
	protected void onStop()
	{
        mView.debugToast("onStop (LayerPaint HD)");

		// Positions and the current brush are saved, and any transform is cancelled, before the
		// canvas is written, so the temporary file is written with no transform in progress.
		savePositionSettings();

		beforeExecMenu();
		mView.UI().UITab().panelOption().saveBrush();

    	if (nChanged() || mChanged)
    	{
    		// A non-null result only triggers the debug toast; mChanged is cleared either way.
    		if (mView.saveTmpMdp_Unsaved() != null)
    		{
                mView.debugToast("Tmp File Saved (LayerPaint HD)");
    		}
    		mChanged = false;
    	}
		super.onStop();
	}

    // 他アプリから画像を受け取った時
	void handleSendImage(Intent intent)
	{
	    // Reads the stream URI from the send intent; without one nothing happens. Read errors are
	    // printed and leave the canvas unchanged.
	    Uri imageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
	    if (imageUri != null)
	    {
	    	try
	    	{
				Bitmap bitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver() , imageUri);
				nOpenBitmap(bitmap);
				// As openBitmap does, so a save does not overwrite the last named file.
				setFilename(null);
				setChanged();
			}
	    	catch (FileNotFoundException e)
	    	{
				e.printStackTrace();
			}
	    	catch (IOException e)
	    	{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Maps the stored text to a percentage. Only "300", "200", "150", "85", "75" and "50" are
	 * recognized; null or any other text, such as "100" or "120", gives 100.
	 */
	public void updateUIScale()
    {
    	int newScale = 100;

    	if (mSetting.mUIScale != null)
		{
			if (mSetting.mUIScale.equals("300"))	newScale = 300;
			if (mSetting.mUIScale.equals("200"))	newScale = 200;
			if (mSetting.mUIScale.equals("150"))	newScale = 150;
			if (mSetting.mUIScale.equals("85"))		newScale = 85;
			if (mSetting.mUIScale.equals("75"))		newScale = 75;
			if (mSetting.mUIScale.equals("50"))		newScale = 50;
		}
    	mView.mUIScale = newScale;
    }

	/**
	 * Only "1" to "8" map to their number; null or any other text gives 0.
	 */
	public void updateLayerExtend()
    {
    	int newLE = 0;

    	if (mSetting.mLayerExtend != null)
		{
			if (mSetting.mLayerExtend.equals("1"))	newLE = 1;
			if (mSetting.mLayerExtend.equals("2"))	newLE = 2;
			if (mSetting.mLayerExtend.equals("3"))	newLE = 3;
			if (mSetting.mLayerExtend.equals("4"))	newLE = 4;
			if (mSetting.mLayerExtend.equals("5"))	newLE = 5;
			if (mSetting.mLayerExtend.equals("6"))	newLE = 6;
			if (mSetting.mLayerExtend.equals("7"))	newLE = 7;
			if (mSetting.mLayerExtend.equals("8"))	newLE = 8;
		}
    	mView.mLayerExtend = newLE;
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_main, menu);
		return true;
	}

	/**
	 * Checked by the open, save, save-as and import/export menus, which show a notice and ask
	 * again instead of running while it is false.
	 */
	public boolean mFilePermission = true;	// ファイル書き込みが許可されているか
	/**
	 * Request code that onRequestPermissionsResult matches before accepting a grant.
	 */
	private static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 10;

	/**
	 * Tells the user that file access is missing, then asks for the permission again.
	 */
	private void noFilePermission()
	{
		Toast.makeText(this, getString(R.string.error_file_permission), Toast.LENGTH_LONG).show();

        requestPermission();
	}
    private void requestPermission()
    {
        // API 23以降のパーミッション要求
        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE))
        {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
        }
        else
        {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
        }
    }
	/**
	 * Only a grant of the first result for this request code sets the flag and loads the brush
	 * assets. A denial leaves the flag false, so the guarded menus will ask again.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
        if (requestCode == MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE)
        {
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                mFilePermission = true;
                mView.UI().UITab().panelOption().initBrushAsset(MainActivity.this);
            }
        }
	}

	// メニューを実行する前に、操作中の状態を終了する
	private void beforeExecMenu()
	{
		mView.cancelTransform();
	}

    /**
     * Locale.JAPAN matches only Japanese with the Japan country. Any other default locale,
     * including Japanese with no country, gets the manual address wrapped in a Japanese-to-English
     * web translation request.
     */
    public String getHelpUrl()
    {
    	String url = "http://maker.example/lphd_man/";
    	if (Locale.JAPAN.equals(Locale.getDefault()) == false)
    	{
    		url = "http://translate.google.com/translate?hl=ja&sl=ja&tl=en&u=" + url;
    	}
    	return url;
    }

	public void menuClear()
	{
		beforeExecMenu();
		layerClear();
	}
	public void menuNew()
	{
		beforeExecMenu();
		showNewDialog();
	}
	public void menuImportExport()
	{
		if (mFilePermission == false) { noFilePermission(); return; }
		beforeExecMenu();
		showImportExportDialog();
	}
	public void menuShare()
	{
		beforeExecMenu();
		showShareDialog();
	}
	public void menuSave()
	{
		if (mFilePermission == false) { noFilePermission(); return; }
		beforeExecMenu();
		if (getFilename() == null)
		{
			// Without a name, one is made from the current millisecond count plus ".mdp" and
			// stored through setFilename before the write.
			setFilename(String.valueOf(System.currentTimeMillis()) + ".mdp");
		}
		mView.saveMdp(getFilename(), false);
		mView.updateTitle();
		// Both save times are reset, so unsavedCaution waits another 15 minutes before warning.
		mLastSaveMilisec = System.currentTimeMillis();
		mLastSaveTmpMilisec = mLastSaveMilisec;
	}
	public void menuSaveAs()
	{
		if (mFilePermission == false) { noFilePermission(); return; }
		beforeExecMenu();
		showSaveAsDialog();
	}
	public void menuOpen()
	{
		if (mFilePermission == false) { noFilePermission(); return; }
		beforeExecMenu();
		goGalleryActivity(this);
	}
	public void menuCanvas()
	{
		beforeExecMenu();
		showCanvasDialog();
	}
	public void menuLayer()
	{
		beforeExecMenu();
		showLayerDialog();
	}
	public void menuFilter()
	{
		beforeExecMenu();
		showFilterDialog();
	}
	public void menuBg()
	{
		nSetCheckerBG(nGetCheckerBG() ? false : true);	// toggle
		mView.paintAndInvalidate();
	}
	public void menuUI()
	{
        // 広告表示版ではUI切替禁止
		if (AppFlavor.showAds()) { Toast.makeText(this, getString(R.string.caution_switch_ui), Toast.LENGTH_LONG).show(); return; }

        // Flips mMode between 0 and 1. Both the tablet and phone panels are then refreshed with
        // the brush tool active, so either UI is consistent when shown.
        mView.UI().mMode = 1 - mView.UI().mMode;

        mView.UI().UITab().setTool(UITab.TOOL_BRUSH, true);
        mView.UI().UITab().panelOption().updatePanel();
        mView.UI().UITab().panelPalette().updatePanel();
        mView.UI().UITab().panelLayer().updateAll();
        mView.UI().UITab().panelColor2().setColorMode();
        mView.UI().UITab().panelColor2().updatePanel();

        mView.UI().UISmart().tool().setActiveTool(PhoneTool.INDEX_BRUSH);
        mView.UI().UISmart().tool().updatePanel();
        mView.UI().UISmart().option().updateAllSpring();
        mView.UI().UISmart().color().updatePanel();
        mView.UI().UISmart().layer().updateAll();

        mView.paintAndInvalidate();

        // The new mode is saved as mUISmart so onCreate restores it on the next launch.
        mSetting.mUISmart = (mView.UI().mMode == 1);
	    mSetting.saveState();
	}
	public void menuOthers()
	{
		beforeExecMenu();
		showEtcDialog();
	}
	public void menuSettings()
	{
		beforeExecMenu();
		goEnvActivity(this);
	}

	public void menuHelp()
	{
        Uri uri = Uri.parse(getHelpUrl());
	    startActivity(new Intent(Intent.ACTION_VIEW, uri));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Before any item runs, rotation is ended and an open filter preview is closed, so every
		// menu action starts outside filter mode.
		mView.endRot();
		// フィルターモードを終了する
		if (mView.UI().filterMode() != 0)
		{
	        mView.UI().setFilterMode(0);
	        nEndFilterMode();
	        mView.paintAndInvalidate();
		}

		// Ids not listed go to the superclass and return its result; every listed id returns true.
		switch (item.getItemId())
		{
		case R.id.menu_clear:
			menuClear();
			break;
		case R.id.menu_new:
			menuNew();
			break;
		case R.id.menu_import_export:
			menuImportExport();
			break;
		case R.id.menu_share:
			menuShare();
			break;
		case R.id.menu_save:
			menuSave();
			break;
		case R.id.menu_saveas:
			menuSaveAs();
			break;
		case R.id.menu_open:
			menuOpen();
			break;
		case R.id.menu_canvas:
			menuCanvas();
			break;
		case R.id.menu_layer:
			menuLayer();
			break;
		case R.id.menu_filter:
			menuFilter();
			break;
		case R.id.menu_bg:
			menuBg();
			break;
		case R.id.menu_ui:
			menuUI();
			break;
		case R.id.menu_others:
			menuOthers();
			break;
		case R.id.menu_settings:
			menuSettings();
			break;
		case R.id.menu_help:
			menuHelp();
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// The back key closes the innermost open state first, in this order: view rotation, open
		// filter, layer color mode, then the open panel of the current UI. Only when none is open
		// does it show the exit dialog, so the back key is always consumed.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			if (mView.UI().UITab().panelNavi2().rotChanging())
			{
				mView.endRot();
				return true;
			}

			if (mView.UI().openingFilter())
			{
				mView.cancelFilter();
				mView.UI().closeFilter();
				mView.invalidate();
				return true;
			}
			if (mView.UI().layerColorMode())
			{
				mView.UI().setLayerColorMode(false);
				mView.invalidate();
				return true;
			}
			if (mView.UI().mMode == 0)
			{
				UITablet tab = mView.UI().UITab();
				if (tab.openingPanel() || tab.openingColor())
				{
					tab.closePanel();
					tab.closeColor();
					tab.updateToolbar();
					mView.invalidate();
					return true;
				}
			}
			if (mView.UI().mMode == 1)
			{
				UILP phone = mView.UI().UISmart();
				if (phone.panelOpening())
				{
					phone.closePanel();
					phone.updateAll();
					mView.invalidate();
					return true;
				}
			}

		    FragmentManager fm = getFragmentManager();
		    DialogExit alertDialog = new DialogExit();
		    alertDialog.show(fm, DIALOG_STRING);
		    return true;
		}

        // The volume keys act as undo and redo only when that setting is on. Auto-repeats are
        // consumed without acting, so holding the key undoes once.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN && mSetting.mVolumeUndo)
        {
            if (event.getRepeatCount() == 0) onUndo();
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP && mSetting.mVolumeUndo)
        {
            if (event.getRepeatCount() == 0) onRedo();
            return true;
        }
		// Only the first press of a key is checked. check returns a code: -1 means no match and
		// lets the key through, while any other code is consumed even when no action below uses
		// it, such as 7.
		if (mSC != null)
		{
			if (event.getRepeatCount() == 0)
			{
				int ret = mSC.check(keyCode, event);
				if (ret == 0)	onUndo();
				if (ret == 1)	onRedo();

				if (ret == 2)	onClear();

				if (ret == 3)	layerCut();
				if (ret == 4)	layerCopy();
				if (ret == 5)	layerPaste();
				if (ret == 6)	layerTransform(0);

				if (ret == 10)	onFlip();
				if (ret == 11)	onColorInit();
				if (ret == 12)	onColorSwap();

				if (ret == 20)	onTool(UITab.TOOL_BRUSH);
				if (ret == 21)	onTool(UITab.TOOL_ERASER);

				// The save shortcuts skip the touch check that the undo, redo, clear and color
				// shortcuts apply.
				if (ret == 30)	menuSave();
				if (ret == 31)	menuSaveAs();

				if (ret == 40)	selectAll();
				if (ret == 41)	selectClear();

				if (ret != -1)	return true;
			}
		}
		return false;
	}

	/**
	 * Shortcuts are ignored while any touch is active, so a key press cannot interleave with a
	 * stroke in progress.
	 */
	private boolean avoidShortcut()
	{
		// 指が触れていたら止める
		if (mView.MT().touchNum() != 0) return true;
		return false;
	}
	private void afterUndoRedo()
	{
		// スマートUIの下部パネルを更新する
        if (mView.UI().ModeSmart())
        {
            mView.UI().UISmart().bottom().updatePanel();
        }
        mView.invalidate();
	}
	private void afterColorShortcut()
	{
		// タブレットUIのツールバーを更新する
		if (mView.UI().ModeTablet()) mView.UI().UITab().updateToolbar();
        mView.invalidate();
	}
	private void onUndo()
	{
		if (avoidShortcut()) return;
		mView.doUndo();
		afterUndoRedo();
	}
	private void onRedo()
	{
		if (avoidShortcut()) return;
		mView.doRedo();
		afterUndoRedo();
	}
	private void onClear()
	{
		if (avoidShortcut()) return;
		menuClear();
	}
	private void onFlip()
	{
		if (avoidShortcut()) return;
		mView.viewFlip();
	}
	/**
	 * Exactly one UI is updated: the tablet color panel when the tablet mode is active, otherwise
	 * the phone color view.
	 */
	private void onColorInit()
	{
		if (avoidShortcut()) return;

		boolean bTablet = mView.UI().ModeTablet();

		if (bTablet) mView.UI().UITab().panelColor2().onInit();
		if (!bTablet) mView.UI().UISmart().color().initColor();
		afterColorShortcut();
	}
	private void onColorSwap()
	{
		if (avoidShortcut()) return;

		boolean bTablet = mView.UI().ModeTablet();

		if (bTablet) mView.UI().UITab().panelColor2().onSwap();
		if (!bTablet) mView.UI().UISmart().color().swapColor();
		afterColorShortcut();
	}
	/**
	 * Switches the tool in the active UI only, and is not blocked by an active touch.
	 */
	private void onTool(int ndx)
	{
		boolean bTablet = mView.UI().ModeTablet();
		if (bTablet) mView.UI().UITab().setTool(ndx, true);
		if (!bTablet) mView.UI().UISmart().tool().setBrushTool(ndx);
	}
	private void onTab()
	{
		if (avoidShortcut()) return;
		mView.UI().UITab().onTab();
	}

    /**
     * Starts the PSD gallery by explicit class name inside the package that AppFlavor.className()
     * returns.
     */
    public void importPsd()
    {
        Intent in = new Intent();
        in.setClassName(AppFlavor.className(), "org.talvavan.layerpainthd.GalleryPsdActivity");
        startActivity(in);
    }
    /**
     * Uses the current millisecond count as the file name; sharePsd calls the same view method
     * with true for its shared copy.
     */
    public void exportPsd()
    {
        String filename = String.valueOf(System.currentTimeMillis()) + ".psd";
        mView.exportPsd(filename, false);
    }
    /**
     * Rasterizes the whole canvas into a new ARGB_8888 bitmap of the engine's size, then writes it
     * to the app folder, or to the temporary folder when sharing. Returns the full path, or null
     * with nothing written when the folder is unavailable; the bitmap is still rasterized in that
     * case.
     */
    private String savePng(String filename, boolean share, boolean flatten)
    {
        Bitmap bitmap = Bitmap.createBitmap(MainActivity.nWidth(), MainActivity.nHeight(), Bitmap.Config.ARGB_8888);
        MainActivity.nRasterize(bitmap, flatten);

        String folder = mView.getAppFolder();
        if (share) folder = mView.getTmpFolder();
        if (folder == null) return null;

        AppMisc.savePng(this, folder + filename, bitmap);
        return folder + filename;
    }
    public void exportPng(boolean flatten)
    {
    	String filename = String.valueOf(System.currentTimeMillis()) + ".png";
    	savePng(filename, false, flatten);
    }
    /**
     * Same flow as savePng, but always rasterizes with flatten false.
     */
    private String saveJpeg(String filename, boolean share)
    {
        Bitmap bitmap = Bitmap.createBitmap(MainActivity.nWidth(), MainActivity.nHeight(), Bitmap.Config.ARGB_8888);
        MainActivity.nRasterize(bitmap, false);

        String folder = mView.getAppFolder();
    	if (share) folder = mView.getTmpFolder();
    	if (folder == null) return null;

        AppMisc.saveJpeg(this, folder + filename, bitmap);
        return folder + filename;
    }
    public void exportJpeg()
    {
    	String filename = String.valueOf(System.currentTimeMillis()) + ".jpg";
    	saveJpeg(filename, false);
    }

    /**
     * Wraps the file in a content URI from the app's FileProvider, whose authority is the package
     * name plus ".provider", and grants the receiving app read access so it can open the file
     * through that URI.
     */
    private void shareFile(String path, String type)
    {
        File imagePath = new File(path);
        Uri uri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", imagePath);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(type);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(intent, null));
    }
    public void sharePng(boolean flatten)
    {
    	// The fixed name in the temporary folder means each share overwrites the previous copy.
    	String path = savePng("share_tmp.png", true, flatten);
    	if (path == null) return;
    	shareFile(path, "image/png");
    }
    public void shareJpeg()
    {
    	String path = saveJpeg("share_tmp.jpg", true);
    	if (path == null) return;
    	shareFile(path, "image/jpg");
    }
    public void shareMdp()
    {
        // The view writes its own temporary MDP for sharing; a null path stops the share.
        String path = mView.saveTmpMdp_Share();
    	if (path == null) return;
    	shareFile(path, "image/mdp");
    }
    public void sharePsd()
    {
        String path = mView.exportPsd("share_tmp.psd", true);
    	if (path == null) return;
    	shareFile(path, "image/psd");
    }

    // canvas
    public void afterEditCanvas()
    {
    	// Common refresh after a native edit: repaint, then update the layer list and the extra
    	// panel of the active UI only, skipping a null layer panel, then update memory use and
    	// title.
    	mView.paintAndInvalidate();
    	if (mView.UI().ModeTablet())
    	{
	    	PanelLayer pl = mView.UI().UITab().panelLayer();
	    	if (pl != null) pl.updateAll();
        	mView.UI().fu().updateView();
    	}
    	if (mView.UI().ModeSmart())
    	{
        	UILPLayer pl = mView.UI().UISmart().layer();
        	if (pl != null) pl.updateAll();
        	mView.UI().UISmart().bottom().updatePanel();
    	}
    	mView.updateUsedMemory();
    	mView.updateTitle();
    }

    public void canvasCrop()
    {
    	// Crops in the engine, then refreshes every view.
    	MainActivity.nCanvasCrop();
    	afterEditCanvas();
    }
    public void canvasResize()
    {
	    FragmentManager fm = getFragmentManager();
	    DialogResize alertDialog = new DialogResize();
	    alertDialog.show(fm, DIALOG_STRING);
    }
    public void canvasResize(int w, int h, int dpi)
    {
    	MainActivity.nCanvasResize(w, h, dpi);
    	afterEditCanvas();
    }
    public void canvasResolution()
    {
	    FragmentManager fm = getFragmentManager();
	    DialogResolution alertDialog = new DialogResolution();
	    alertDialog.show(fm, DIALOG_STRING);
    }
    /**
     * Sizes outside 1 to 10000 on either axis are rejected silently, while dpi is clamped to 10 to
     * 2400. Example: 800 by 600 at 5 dpi runs with 10 dpi; 0 by 600 does nothing and skips the
     * refresh.
     */
    public void canvasResolution(int w, int h, int dpi)
    {
    	if (w < 1) return;
    	if (h < 1) return;
    	if (w > 10000) return;
    	if (h > 10000) return;
    	if (dpi < 10) dpi = 10;
    	if (dpi > 2400) dpi = 2400;

    	MainActivity.nCanvasResolution(w, h, dpi);
    	afterEditCanvas();
    }
    /**
     * Each rotate and flip wrapper passes a fixed mode to nCanvasRotate, 0 to 3 in the order
     * shown, then refreshes.
     */
    public void canvasRotateLeft()
    {
    	MainActivity.nCanvasRotate(0);
    	afterEditCanvas();
    }
    public void canvasRotateRight()
    {
    	MainActivity.nCanvasRotate(1);
    	afterEditCanvas();
    }
    public void canvasFlipHorizon()
    {
    	MainActivity.nCanvasRotate(2);
    	afterEditCanvas();
    }
    public void canvasFlipVert()
    {
    	MainActivity.nCanvasRotate(3);
    	afterEditCanvas();
    }

    // filter
    public void filterHue()
    {
    	// beginFilter takes its own filter numbers: 2 hue, 3 Gaussian, 4 mosaic, 5 lines. They are
    	// separate from the FilterTask indices.
    	mView.beginFilter(2);
    }
    public void filterGauss()
    {
    	mView.beginFilter(3);
    }
    /**
     * Runs the blur with the chosen value in the background; the screen refreshes when the task
     * finishes.
     */
    public void filterGaussExecute(float value)
    {
    	FilterTask task = new FilterTask(this);
    	task.mGaussValue = value;
    	task.execute(2);
    }
    public void filterMosaic()
    {
    	mView.beginFilter(4);
    }
    /**
     * Runs on the UI thread, unlike cloud, sand and blur, which go through FilterTask.
     */
    public void filterMono()
    {
    	MainActivity.nFilterMono();
    	afterEditCanvas();
    }
    /**
     * Index 0 selects the cloud filter and 1 the sand filter in FilterTask.
     */
    public void filterCloud()
    {
		new FilterTask(this).execute(0);
    }
    public void filterSand()
    {
    	new FilterTask(this).execute(1);
    }
    public void filterLines()
    {
    	mView.beginFilter(5);
    }

    // layer
	public void layerClear()
	{
		nClearLayer();
		afterEditCanvas();
	}
	public void layerVert()
	{
		nLayerFlip(0);
		afterEditCanvas();
	}
	public void layerHorizon()
	{
		nLayerFlip(1);
		afterEditCanvas();
	}
	/**
	 * Opens the image picker; the picked image is added later in onActivityResult through
	 * importBitmap.
	 */
	public void layerImport()
	{
		openGallery(REQUEST_GALLERY_IMPORT);
		afterEditCanvas();
	}
	public void layerMerge()
	{
		MainActivity.nLayerMerge();
		afterEditCanvas();
	}
	public void layerMergeFolder()
	{
		MainActivity.nLayerMergeFolder();
		afterEditCanvas();
	}
	public void layerMergeAll()
	{
		MainActivity.nCanvasMerge();
		afterEditCanvas();
	}
	/**
	 * AppFlavor.canAddLayer can refuse the copy, and then nothing changes and no refresh runs.
	 */
	public void layerDuplicate()
	{
		if (AppFlavor.canAddLayer(this) != false)
		{
			MainActivity.nLayerDuplicate();
			afterEditCanvas();
		}
	}
	/**
	 * The anchor range is set before the mesh dialog, so the touch tolerance for mesh points
	 * matches the current tool size.
	 */
	public void layerMesh()
	{
		setAnchorRange();
	    FragmentManager fm = getFragmentManager();
	    DialogMesh alertDialog = new DialogMesh();
	    alertDialog.show(fm, DIALOG_STRING);
	}
	/**
	 * Selects the select tool in the engine and in both UIs before the transform starts, so the
	 * toolbars show the tool in use; mTransformFilterIndex sets the transform filter.
	 */
	public void layerTransform(int mode)
	{
		setAnchorRange();
        MainActivity.nSetTool(UITab.TOOL_SELECT);
        mView.UI().UITab().updateToolbar();
        mView.UI().UISmart().tool().setActiveTool(PhoneTool.INDEX_SELECT);
        mView.UI().UISmart().tool().afterToolChanged();
    	mView.UI().UISmart().updateAll();
		MainActivity.nBeginSelectTransform(mode, mTransformFilterIndex);
		mView.paintAndInvalidate();
	}
    /**
     * Half the tool unit, halved again in half-resolution mode, plus one. Example: a tool unit of
     * 48 gives 25, or 13 in half-resolution mode.
     */
    public void setAnchorRange()
    {
    	// 表示スケールによってタッチ座標への当たり判定を変える
    	int range = mView.UI().fo().toolUnit() / 2;
    	if (mView.mHalfResolution) range /= 2;
    	range++;
		nSetAnchorRange(range);
    }
	public void selectAll() {}
	/**
	 * Cut and paste change pixels and refresh every view; the two copy modes leave the canvas as
	 * it is and skip the refresh.
	 */
	public void layerCut()
	{
		MainActivity.nSelectCutCopyPaste(FloatingOverlay.EDIT_CUT, mView.getCanvas());
		afterEditCanvas();
	}
	public void layerCopy()
	{
		MainActivity.nSelectCutCopyPaste(FloatingOverlay.EDIT_COPY, mView.getCanvas());
	}
	public void layerCopy2()
	{
		MainActivity.nSelectCutCopyPaste(FloatingOverlay.EDIT_COPY2, mView.getCanvas());
	}
	public void layerPaste()
	{
		MainActivity.nSelectCutCopyPaste(FloatingOverlay.EDIT_PASTE, mView.getCanvas());
		afterEditCanvas();
	}
	public void selectOption()
	{
	    FragmentManager fm = getFragmentManager();
	    DialogSelect alertDialog = new DialogSelect();
	    alertDialog.show(fm, DIALOG_STRING);
	}
	public void selectInvert()
	{
		MainActivity.nSelectInvert();
		mView.paintAndInvalidate();
	}
	/**
	 * Opens the shared extend or shrink dialog with mType 0 here; selectShrink opens it with 1.
	 */
	public void selectExtend(int px, boolean round)
	{
	    FragmentManager fm = getFragmentManager();
	    DialogSelectExtend alertDialog = new DialogSelectExtend();
	    alertDialog.mType = 0;
	    alertDialog.show(fm, DIALOG_STRING);
	}
	public void selectShrink(int px, boolean round)
	{
	    FragmentManager fm = getFragmentManager();
	    DialogSelectExtend alertDialog = new DialogSelectExtend();
	    alertDialog.mType = 1;
	    alertDialog.show(fm, DIALOG_STRING);
	}
	public void selectClear()
	{
		MainActivity.nSelectClear();
		mView.paintAndInvalidate();
	}
	public void etcBrushInit()
	{
	    FragmentManager fm = getFragmentManager();
	    DialogInitBrush alertDialog = new DialogInitBrush();
	    alertDialog.show(fm, DIALOG_STRING);
	}
	/**
	 * Clears the brush list, rebuilds the initial brushes, reselects the current brush, and
	 * refreshes both the tablet option panel and the phone option view.
	 */
	public void etcBrushInitExec()
	{
		UITablet tab = mView.UI().UITab();
		tab.panelOption().clearBrush();
		tab.panelOption().initBrush(this);
		tab.panelOption().setCurrentBrush();
		tab.panelOption().updatePanel();
		mView.UI().UISmart().option().updateAllSpring();
	}
	public void etcBrushDuplicate()
	{
		UITablet tab = mView.UI().UITab();
		tab.panelOption().duplicateBrush();
		tab.panelOption().updatePanel();
	}
	public void etcBrushPressureGamma()
	{
	    FragmentManager fm = getFragmentManager();
	    DialogPressureGamma alertDialog = new DialogPressureGamma();
	    alertDialog.show(fm, DIALOG_STRING);
	}

	// menu
	public void showFullscreenMenu()
	{
	    FragmentManager fm = getFragmentManager();
	    DialogFullscreenMenu alertDialog = new DialogFullscreenMenu();
	    alertDialog.show(fm, DIALOG_STRING);
	}

	// brush edit
	public void showAddBrushDialog()
	{
	    FragmentManager fm = getFragmentManager();
	    DialogAddBrush alertDialog = new DialogAddBrush();
	    alertDialog.show(fm, DIALOG_STRING);
	}
	public void showAddEraserDialog()
	{
		mView.UI().UITab().panelOption().addEraser();
		showBrushEdit(true);
	}
	public void showBrushEdit(boolean newBrush)
	{
	    FragmentManager fm = getFragmentManager();
	    DialogBrushEdit b = new DialogBrushEdit();
	    b.mNewBrush = newBrush;
	    b.show(fm, DIALOG_STRING);
	}

    /**
     * Saves the picked image as a PNG named by the current millisecond count in the brush bitmap
     * folder, adds it as a brush with a label chosen by type (0 bitmap, 1 bitmap WC, 2 scatter, 3
     * scatter WC; other values keep the bitmap label), and opens the editor for the new brush.
     * Without a brush folder nothing happens.
     */
    public void addMaterialBrush(int type, Bitmap bitmap)
    {
    	String bmFolder = mView.getBrushBitmapFolder();
        if (bmFolder == null) return;

        String filename = String.valueOf(System.currentTimeMillis()) + ".png";
        AppMisc.savePng(this, bmFolder + filename, bitmap);

        String desc = getString(R.string.bn_bitmap);
        if (type == 1)	desc = getString(R.string.bn_bitmap_wc);
        if (type == 2)	desc = getString(R.string.bn_scatter);
        if (type == 3)	desc = getString(R.string.bn_scatter_wc);
        mView.UI().UITab().panelOption().addBrushMaterial(type, bitmap, filename, desc);

	    FragmentManager fm = getFragmentManager();
	    DialogBrushEdit b = new DialogBrushEdit();
	    b.mNewBrush = true;
	    b.show(fm, DIALOG_STRING);
    }

	/**
	 * Types 0 to 7 open the editor for a new brush, 8 to 11 pick an image for the matching brush
	 * material request, and 12 opens the script dialog; other values do nothing.
	 */
	public void editImportBrush(int type)
	{
		if (type == 0) showBrushEdit(true);
		if (type == 1) showBrushEdit(true);
		if (type == 2) showBrushEdit(true);
		if (type == 3) showBrushEdit(true);
		if (type == 4) showBrushEdit(true);
		if (type == 5) showBrushEdit(true);
		if (type == 6) showBrushEdit(true);
		if (type == 7) showBrushEdit(true);
		if (type == 8) openGallery(MainActivity.REQUEST_GALLERY_BRUSH_BITMAP);
		if (type == 9) openGallery(MainActivity.REQUEST_GALLERY_BRUSH_BITMAP_WC);
		if (type == 10) openGallery(MainActivity.REQUEST_GALLERY_BRUSH_SCATTER);
		if (type == 11) openGallery(MainActivity.REQUEST_GALLERY_BRUSH_SCATTER_WC);
		if (type == 12) addBrushScript();
	}


    /**
     * Static so any context can open the settings screen, found by explicit class name in the
     * AppFlavor package; onResume applies what changed.
     */
    public static void goEnvActivity(Context ctx)
    {
        Intent in = new Intent();
        in.setClassName(AppFlavor.className(), "org.talvavan.layerpainthd.PrefActivity");
        ctx.startActivity(in);
    }

    public static void goGalleryActivity(Context ctx)
    {
        Intent in = new Intent();
        in.setClassName(AppFlavor.className(), "org.talvavan.layerpainthd.GalleryActivity");
        ctx.startActivity(in);
    }
    public static void goGalleryManageActivity(Context ctx)
    {
        Intent in = new Intent();
        in.setClassName(AppFlavor.className(), "org.talvavan.layerpainthd.GalleryManageActivity");
        ctx.startActivity(in);
    }

	/**
	 * Asks for any image type with ACTION_GET_CONTENT; the result returns to onActivityResult with
	 * request_id as its request code.
	 */
	public void openGallery(int request_id)
	{
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(intent, request_id);
	}

	public void addBrushScript()
	{
	    FragmentManager fm = getFragmentManager();
	    DialogBs alertDialog = new DialogBs();
	    alertDialog.show(fm, DIALOG_STRING);
	}
	/**
	 * Adds a script brush from the given path and refreshes both the tablet option panel and the
	 * phone option view.
	 */
	public void addBrushScript(String path)
	{
        mView.UI().UITab().panelOption().addBrushBS(path);
        mView.UI().UITab().panelOption().updatePanel();
    	mView.UI().UISmart().option().updateAllSpring();
	}

	private void showSaveAsDialog()
	{
	    FragmentManager fm = getFragmentManager();
	    DialogSaveAs d = new DialogSaveAs();
	    d.show(fm, DIALOG_STRING);
	}

	private void showImportExportDialog()
	{
	    FragmentManager fm = getFragmentManager();
	    DialogImportExport d = new DialogImportExport();
	    d.show(fm, DIALOG_STRING);
	}

	private void showShareDialog()
	{
	    FragmentManager fm = getFragmentManager();
	    DialogShare d = new DialogShare();
	    d.show(fm, DIALOG_STRING);
	}

	private void showCanvasDialog()
	{
	    FragmentManager fm = getFragmentManager();
	    DialogCanvas d = new DialogCanvas();
	    d.show(fm, DIALOG_STRING);
	}

	private void showLayerDialog()
	{
	    FragmentManager fm = getFragmentManager();
	    DialogLayer d = new DialogLayer();
	    d.show(fm, DIALOG_STRING);
	}

	private void showFilterDialog()
	{
	    FragmentManager fm = getFragmentManager();
	    DialogFilter d = new DialogFilter();
	    d.show(fm, DIALOG_STRING);
	}

	private void showEtcDialog()
	{
	    FragmentManager fm = getFragmentManager();
	    DialogEtc d = new DialogEtc();
	    d.show(fm, DIALOG_STRING);
	}

	public void showLayerNameDialog()
	{
	    FragmentManager fm = getFragmentManager();
	    DialogLayerName d = new DialogLayerName();
	    d.show(fm, DIALOG_STRING);
	}

	public void showLayerEffectDialog()
	{
	    FragmentManager fm = getFragmentManager();
	    DialogLayerEffect d = new DialogLayerEffect();
	    d.show(fm, DIALOG_STRING);
	}


	/**
	 * Pushes stored settings into the engine and the view; onCreate and onResume call it after the
	 * settings are loaded. Multi-threading is always turned on. Unlike the check in onCreate, this
	 * sets the cache mode both ways: 0 with the old-scroll option, otherwise 1.
	 */
	private void reflectSettings()
	{
        MainActivity.nSetMultiThread(true);
		MainActivity.nSetViewAA(mSetting.mViewAA);
		MainActivity.nSetBrushInterpolate(mSetting.mInterpolate);
		MainActivity.nSetPixelGrid(mSetting.mPixelGrid);
        mView.UI().mShowBrushSize = mSetting.mBrushSize;
        UITablet tab = mView.UI().UITab();
        tab.mToolLeft = !mSetting.mToolbarRight;
        tab.mToolAlwaysLR = mSetting.mToolbarAlwaysLR;
        tab.mShowNavi = mSetting.mNavi;
        tab.mShowBrushOpaque = mSetting.mBrushOpaque;
        tab.mUseLayerFolder = mSetting.mLayerFolder;
        tab.mWideLayerPanel = mSetting.mLayerWide;
		mView.mDebugView = mSetting.mDebugView;
		mView.mHalfResolution = mSetting.mHalfResolution;
    	if (mSetting.mOldScroll != false) mView.mCanvasCacheMode = 0;
    	else							mView.mCanvasCacheMode = 1;
	}

	public void showNewDialog()
	{
	    FragmentManager fm = getFragmentManager();
	    DialogNew d = new DialogNew();
	    d.show(fm, DIALOG_STRING);
	}
	public void showBlendDialog()
	{
	    FragmentManager fm = getFragmentManager();
	    DialogBlend d = new DialogBlend();
	    d.show(fm, DIALOG_STRING);
	}
	/**
	 * Values kept on the activity between dialog uses; the mesh starts as 2 by 2 and the selection
	 * extend starts at 0 px, not round.
	 */
	public int mMeshColumn = 2;
	public int mMeshRow = 2;
	public int mSelectExtendPx = 0;
	public boolean mSelectRound = false;
	public void showBlendFolderDialog()
	{
	    FragmentManager fm = getFragmentManager();
	    DialogBlendFolder d = new DialogBlendFolder();
	    d.show(fm, DIALOG_STRING);
	}

	/**
	 * Replaces the canvas with the image, drops the file name so a save cannot overwrite the last
	 * named file, marks the change for onStop, and lets the view refresh for a newly opened
	 * canvas.
	 */
	private void openBitmap(Bitmap bitmap)
	{
		nOpenBitmap(bitmap);
		setFilename(null);
		setChanged();
		mView.afterOpenCanvas();
	}
	/**
	 * Adds the image to the current canvas and keeps the file name, then repaints.
	 */
	private void importBitmap(Bitmap bitmap)
	{
		nImportBitmap(bitmap);
		mView.paintAndInvalidate();
	}

	/**
	 * Open and import decode the picked image at full size, while brush requests decode it through
	 * openFitBitmap within MAX_BRUSH_WIDTH by MAX_BRUSH_HEIGHT. Results other than RESULT_OK do
	 * nothing, and any exception, a missing data URI included, ends the handling without a
	 * message.
	 */
	@Override
    protected void onActivityResult(int reqCode, int resCode, Intent in)
    {
        boolean open = (reqCode == REQUEST_GALLERY_OPEN);
        boolean imp = (reqCode == REQUEST_GALLERY_IMPORT);
        boolean bb = (reqCode == REQUEST_GALLERY_BRUSH_BITMAP);
        boolean bbw = (reqCode == REQUEST_GALLERY_BRUSH_BITMAP_WC);
        boolean sc = (reqCode == REQUEST_GALLERY_BRUSH_SCATTER);
        boolean scw = (reqCode == REQUEST_GALLERY_BRUSH_SCATTER_WC);
        boolean ok = (resCode == RESULT_OK);
        if ((open || imp) && ok)
        {
            try
            {
                Uri uri = in.getData();
                InputStream imageIS = getContentResolver().openInputStream(uri);
                Bitmap bm = BitmapFactory.decodeStream(imageIS);
                imageIS.close();

                if (open) openBitmap(bm);
                if (imp) importBitmap(bm);

            } catch(Exception ex) {}
        }
        if ((bb || bbw || sc || scw) && ok)
        {
            try
            {
                int[] size = new int[2];
                Bitmap bitmap = AppMisc.openFitBitmap(this, in.getData(),
                        MAX_BRUSH_WIDTH, MAX_BRUSH_HEIGHT, size);

                if (bb) addMaterialBrush(0, bitmap);
                if (bbw) addMaterialBrush(1, bitmap);
                if (sc) addMaterialBrush(2, bitmap);
                if (scw) addMaterialBrush(3, bitmap);
            }
            catch (Exception ex) {}
        }
    }
	/**
	 * Counterpart of the restore in onCreate: copies tool positions and brush correction into the
	 * settings and saves them; onStop calls it.
	 */
	public void savePositionSettings()
	{
		mSetting.mFloatX = mView.UI().fo().mToolX;
		mSetting.mFloatY = mView.UI().fo().mToolY;
		mSetting.mUndoX = mView.UI().fu().mToolX;
		mSetting.mUndoY = mView.UI().fu().mToolY;
		mSetting.mBrushCorrection = mView.UI().fo().getBrushCorrection();
		mSetting.saveState();
	}
	/**
	 * Shows the hue dialog and starts a neutral preview: hue 0, intensity 100, brightness 100.
	 */
	public void beginFilterHue()
	{
	    FragmentManager fm = getFragmentManager();
	    DialogFilterHue b = new DialogFilterHue();
	    b.show(fm, DIALOG_STRING);
	    nFilterHuePreview(0, 100, 100);
	    mView.paintAndInvalidate();
	}
	/**
	 * Shows the blur dialog and starts the preview at 10.0.
	 */
	public void beginFilterGauss()
	{
	    FragmentManager fm = getFragmentManager();
	    DialogFilterGauss b = new DialogFilterGauss();
	    b.show(fm, DIALOG_STRING);
	    nFilterGaussPreview(10.0f);
	    mView.paintAndInvalidate();
	}
	public void beginFilterMosaic() {}

	// util
	private long minutesToMilisec(long minutes)
	{
		// Example: 15 minutes gives 15 × 60 × 1000 = 900000 ms.
		return minutes * 60 * 1000;
	}

	/**
	 * Warns only when the engine reports unsaved changes, more than 15 minutes have passed since
	 * the last save, and no warning was shown in the last 5 minutes.
	 */
	public void unsavedCaution()
	{
		if (nChanged() != true) return;	// 未保存状態じゃない

		// 一時ファイルを最後に保存してから一定時間以上たったか
		long LIMIT_COUNT = minutesToMilisec(15);
    	long now = System.currentTimeMillis();
		// Example: last save at 0, now at 16 minutes, last warning at 12 minutes: the 4 minutes
		// since that warning are under 5, so no toast. At 17 minutes the toast shows and the
		// warning time moves to 17.
		if (now - mLastSaveTmpMilisec > LIMIT_COUNT)
    	{
			// もう一定時間メッセージを出してないか
			long CAUTION_INTERVAL = minutesToMilisec(5);
			if (now - mLastCautionMilisec < CAUTION_INTERVAL) return;

			Toast.makeText(this, getString(R.string.caution_unsaved), Toast.LENGTH_LONG).show();
        	mLastCautionMilisec = System.currentTimeMillis();
    	}
	}
}
