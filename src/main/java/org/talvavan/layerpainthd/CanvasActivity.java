/*
 * Hosts the painting screen: one activity binds a native drawing engine through static JNI
 * methods, owns the CanvasView and the settings objects, and sends menu choices, keys, dialogs and
 * activity results on to engine calls. Image state is held behind the native calls, so most
 * actions here call the engine and then refresh the views through afterEditCanvas or
 * mView.paintAndInvalidate. onCreate loads settings, builds the view and reopens the last file or
 * a shared image. onResume re-reads settings and applies only what changed, and onStop stores UI
 * positions and, when something changed, a temporary MDP copy. Long filters run in FilterTask, and
 * picker and storage-access results come back through onActivityResult, keyed by request codes.
 */
package org.talvavan.layerpainthd;

import android.Manifest;
import android.app.Activity;
import android.app.DialogFragment;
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
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.documentfile.provider.DocumentFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

/**
 * The native methods are static, so any of them can be called without an activity instance; the
 * image, layers, brush and view state they act on is held in no Java field of this class.
 */
public class CanvasActivity extends Activity {

    static {
        // A failed load is caught and ignored, so the class still initializes; the first native
        // call after that throws UnsatisfiedLinkError instead.
        try {
            System.loadLibrary("NativeLib");
        } catch (UnsatisfiedLinkError e) {}
    }

    // JNI Methods

    public static native void initialize(int width, int height);

    public static native long test();
    public static native String stringTest(int i);

    /**
     * View zoom, move and rotate calls; the ones that take a Bitmap get mView's canvas bitmap or a
     * caller's bitmap as their argument, the others take only numbers.
     */
    public static native void nZoom(Bitmap b, boolean t, float px, float py);
    public static native void nZoomFit();
    public static native void nZoomIn(Bitmap b);
    public static native void nZoomOut(Bitmap b);
    public static native void nZoomMul(Bitmap b, float mul, float px, float py);
    public static native void nZoomSet(Bitmap b, float zoom);
    public static native void nViewMove(float px, float py);
    public static native void nSetViewCenter(float cx, float cy);
    public static native void nSetViewAt(float x, float y, float cx, float cy, float zoom, float deg);
    public static native void nResetViewRotate(Bitmap b);
    public static native void nSetViewRotate(Bitmap b, float rad);
    public static native void nAddViewRotate(Bitmap b, boolean t, int deg);
    public static native float nViewZoom();
    public static native float nViewRot();

    public static native void nSetViewAA(boolean t);
    public static native void nSetMultiThread(boolean t);

    public static native void nNew(int width, int height, int dpi);
    public static native void nResize(int width, int height);
    public static native void nResize2(Bitmap b, int width, int height);
    public static native void nPaint(Bitmap b);
    public static native void nCanvasCrop();
    public static native void nCanvasMerge();
    public static native void nCanvasResize(int width, int height, int imode);
    public static native void nCanvasResolution(int width, int height, int dpi);
    public static native void nCanvasRotate(int mode);
    public static native void nClearDirty();
    /**
     * Read by unsavedCaution and onStop to decide whether unsaved edits exist.
     */
    public static native boolean nChanged();
    /**
     * Enabled first thing in onCreate, before the view is built or any file is opened.
     */
    public static native void nSetUpdateDirty(boolean b);
    public static native int[] nGetDirty();
    public static native float[] nClientToImage(float sx, float sy);
    public static native void nSetTmpFolder(String s);
    public static native void nSetTexFolder(String s);
    public static native void nSetBmpFolder(String s);
    public static native void nSetBsFolder(String s);

    public static native void nImportBitmap(Bitmap bmp);
    public static native void nOpenBitmap(Bitmap bmp);
    /**
     * Called from onCreate with a full path: the tmp copy or a file in the app folder.
     */
    public static native boolean nOpenMDP(String s);
    public static native int nSaveMDP(String s, boolean thumb);
    public static native int[] nGetThumbSizeMDP(String s);
    public static native int[] nGetThumbSizePSD(String s);
    public static native void nGetThumbMDP(Bitmap b);
    public static native void nGetThumbPSD(Bitmap b);

    public static native boolean nOpenPSD(String s);
    public static native boolean nSavePSD(String s);
    public static native boolean nImportMDB(String name, String cnvFolder,
                                            String texFolder);

    public static native void nSetTool(int tool);
    public static native int nGetTool();
    public static native void nSetColor(int r, int g, int b);
    public static native void nSetColorBG(int r, int g, int b);
    public static native int[] nSpoitColor(int x, int y);
    public static native void nSetPressureGamma(float f);
    public static native void nSetBrushSize(float f);
    public static native void nSetBrushOpacity(float f);
    public static native void nSetBrushMinR(float f);
    public static native void nSetBrushAA(boolean t);
    public static native void nSetBrushSoftEdge(boolean t);
    public static native void nSetBrushIriNuki(boolean t);
    public static native void nSetBrushPressTrans(boolean t);
    public static native void nSetBrushPressWidth(boolean t);
    public static native void nSetBrushInterpolate(boolean t);
    public static native int nGetBrushSymmetry();
    public static native float nGetBrushSize();
    public static native float nGetBrushOpacity();
    public static native float nGetBrushMinR();
    public static native boolean nGetBrushPressTrans();
    public static native boolean nGetBrushPressWidth();
    public static native void nSetBrushSymmetry(int symmetry);
    public static native void nSetBrushMode(int mode);
    public static native int nGetBrushMode();
    public static native void nSetBrushBlend(int blend);
    public static native int nGetBrushBlend();

    public static native void nSetBrushTexture();
    public static native void nSetBrushTextureOp(int op);
    public static native void nSetBrushTextureEffect(float f);
    public static native int nGetBrushTextureOp();
    public static native float nGetBrushTextureEffect();
    public static native void nSetBrushTextureName(String s);
    public static native String nGetBrushTextureName();

    public static native void nSetBrushDraw(int mode);
    public static native void nSetBrushScript(String s);
    public static native void nSetBrushScriptParam(boolean fixed);
    public static native void nSetBrushCorrection(int value);
    public static native void nForceBrushOptionValue();
    public static native void nSetBrushBitmap(Bitmap b);
    public static native void nSetBrushScriptLang(String code);

    public static native int nGetBrushOptionNum();
    public static native int nGetBrushOption(int index);
    public static native void nSetBrushOption(int index, int value);
    public static native String nGetBrushOptionName(int index);
    public static native int nGetBrushOptionOfs(int index);
    public static native int nGetBrushOptionMin(int index);
    public static native int nGetBrushOptionMax(int index);
    public static native String nGetBrushScriptName();
    public static native String nGetBrushBitmapName();
    public static native String nSetBrushBitmapMDP();
    public static native void nSetBrushBitmapName(String s);
    public static native void nSetGradMode(int mode);
    public static native void nSetGradFill(int mode);
    public static native void nSetBucketExtend(int i);
    public static native boolean nBrushing();
    public static native void nSetBucketAA(boolean t);
    public static native void nGetBrushPreview(Bitmap b);

    public static native void nDeleteLayer();
    public static native boolean nCanLayerAdd();
    public static native boolean nCanLayerRemove();
    public static native boolean nCanLayerMerge();
    public static native boolean nCanLayerUpper();
    public static native boolean nCanLayerLower();
    public static native void nAddLayer1();
    public static native void nAddLayer8();
    public static native void nLayerMerge();
    public static native void nLayerUpper();
    public static native void nLayerLower();
    /**
     * Undo and redo take a bitmap and return an int; the shown code reaches them only through
     * mView.doUndo and doRedo.
     */
    public static native int nUndo(Bitmap b);
    public static native int nRedo(Bitmap b);
    public static native boolean nCanUndo();
    public static native boolean nCanRedo();
    public static native void nAnts(Bitmap b);

    public static native void nClearLayer();
    public static native void nGetViewCache(Bitmap b);
    public static native float[] nGetViewCacheSize(int w, int h);
    public static native void nTouchBegin(Bitmap b, float x, float y, float p);
    public static native void nTouchMove(Bitmap b, float x, float y, float p);
    public static native void nTouchEnd(Bitmap b, float x, float y, float p);
    public static native void nCancelBrush(Bitmap b);

    public static native int nGetLayerNum();
    public static native int nGetActiveLayer();
    public static native void nSetActiveLayer(int i);
    public static native int[] nGetLayerIndex();
    public static native String nGetLayerName(int i);
    public static native void nSetLayerName(int i, String s);
    public static native void nGetLayerThumb(int i, Bitmap b);
    public static native int[] nGetLayerThumbSize(int i);
    public static native boolean nGetLayerVisible(int i);
    public static native int nGetLayerAlpha(int i);
    public static native int nGetLayerBlend(int i);
    public static native void nSetLayerVisible(int i, boolean v);
    public static native void nSetLayerAlpha(int i, int a);
    public static native void nSetLayerBlend(int i, int b);
    public static native boolean nGetLayerClipping(int i);
    public static native void nSetLayerClipping(int i, boolean b);
    public static native int nGetLayerColor(int i);
    public static native void nSetLayerColor(int i, int r);
    public static native int nGetLayerIndent(int i);
    public static native boolean nLayerClippable(int i);
    public static native boolean nGetLayerMasking(int i);
    public static native boolean nGetFolderOpen(int i);
    public static native void nSetFolderOpen(int i, boolean b);
    public static native void nLayerFlip(int m);
    public static native void nLayerDuplicate();
    public static native void nAddLayer();
    public static native void nAddLayerMask();
    public static native void nAddLayerStencil();
    public static native void nAddLayerFolder();
    public static native void nLayerMergeFolder();
    public static native int nGetLayerBpp(int i);
    public static native int nGetLayerMaskingType(int at);
    public static native boolean nGetLayerLockAlpha(int at);
    public static native void nSetLayerLockAlpha(int at, boolean t);
    public static native int nGetLayerEffectType(int at);
    public static native int nGetLayerEffectPx(int at);
    public static native void nSetLayerEffect(int at, int type, int px);

    public static native boolean nGetCheckerBG();
    public static native void nSetCheckerBG(boolean t);
    public static native void nSetCurveBarIcon(int i, Bitmap b);
    public static native void nSetCurveBarHeight(int h);
    public static native void nNaviPaint(Bitmap b);
    public static native void nNaviResize(int w, int h);
    public static native float[] nNaviClientToImage(int x, int y);
    public static native int nWidth();
    public static native int nHeight();
    public static native int nDpi();
    /**
     * Used by savePng and saveJpeg to fill a bitmap sized nWidth() by nHeight(); its second
     * argument carries the transparency flag from those callers.
     */
    public static native void nRasterize(Bitmap b, boolean thumb);
    public static native float []nImageToClient(float x, float y);

    public static native boolean nSelectExists();
    public static native boolean nSelectMoving();
    public static native boolean nSelectTransforming();
    public static native void nSelectClear();
    public static native void nSelectShrink(int size, boolean infSelect);
    public static native void nSelectExtend(int size, boolean infSelect);
    public static native void nSelectInvert();
    /**
     * mode is one of FloatingOption's EDIT_CUT, EDIT_COPY, EDIT_COPY2 or EDIT_PASTE, and the
     * bitmap is mView.getCanvas().
     */
    public static native void nSelectCutCopyPaste(int mode, Bitmap b);
    public static native boolean nSelectCutCopyPasteEnabled(int mode);

    public static native void nBeginSelectTransform(int mode, int fmode);
    public static native void nDoneSelectTransform(int mode);
    public static native boolean nCancelSelectTransform();
    public static native int nTransformMode();
    public static native int []nTransformAnchor();
    public static native int []nTransformAnchorMesh();
    public static native void nBeginSelectMesh(int px, int py, int range);
    public static native void nSetAnchorRange(int range);
    public static native int nGetSnapMode();
    public static native void nSetSnapMode(int ope);
    public static native int nGetSelectOp();
    public static native void nSetSelectOp(int ope);
    public static native int nGetSelectMode();
    public static native void nSetSelectMode(int mode);
    public static native int nFloatingToolbarMode();
    public static native int nGetSelectTarget();
    public static native void nSetSelectTarget(int t);

    public static native void nEndFilterMode();
    public static native void nFilterCloud();
    public static native void nFilterSand();
    public static native void nFilterMono();
    public static native void nFilterGauss(float r);
    public static native void nFilterGaussPreview(float r);
    public static native void nFilterHue(int h, int s, int b);
    public static native void nFilterHuePreview(int h, int s, int b);
    public static native void nFilterMosaic(int r);
    public static native void nFilterMosaicPreview(int r);
    public static native void nFilterLines(int r, int w, int t);
    public static native void nFilterLinesPreview(int r, int w, int t);
    public static native void nSetShowUpdateRegion(boolean r);

    public static native int nUseKB();
    public static native void nSetPixelGrid(boolean t);
    public static native boolean nInMirror();
    public static native void nMirror(Bitmap b);

    public static native void nSetBrushSnapVanish1(float x0, float y0, float x1, float y1);
    public static native void nSetBrushSnapVanish2(float x0, float y0, float x1, float y1);
    public static native void nSetBrushSnapEllipse(float cx, float cy);
    public static native void nSetBrushSnapRadial(float cx, float cy);
    public static native void nSetBrushSnapPara(float x0, float y0, float dx, float dy);

    // end Native Method

    private UITab Tab() { return mView.UI().Tab(); }
    private UIPhone Phone() { return mView.UI().Phone(); }

    private AppFlavor mFlavor;

    /**
     * Created in onCreate and used by nearly every method; it supplies the UI objects, the folders
     * and the canvas bitmap.
     */
    public CanvasView mView;
    /**
     * Persistent settings; fields are changed in memory and written with saveState, and onResume
     * reloads them with openState(false).
     */
    public MySetting mSetting;
    /**
     * Maps key events to shortcut codes in onKeyDown; -1 means no shortcut matched.
     */
    public ShortcutSettings mSC;

    /**
     * Passed as the second argument to nBeginSelectTransform each time layerTransform starts a
     * transform.
     */
    public int mTransformFilterIndex = 1;
    /**
     * Wall-clock times in milliseconds. onCreate sets all three to the same moment, so the unsaved
     * caution cannot fire in the first 15 minutes.
     */
    public long mLastSaveMilisec = 0;
    public long mLastSaveTmpMilisec = 0;
    public long mLastCautionMilisec = 0;

    /**
     * Starts true; onCreate sets it false on Android 6 and later until the write permission is
     * found or granted. Open, save, save-as and import/export are refused while it is false.
     */
    public boolean mFilePermission = true;

    public int mMeshColumn = 2;
    public int mMeshRow = 2;
    public int mSelectExtendPx = 0;
    public boolean mSelectRound = false;

    /**
     * True on API 19 and later, where export and PSD import go through the storage access
     * framework; older devices write into the app folder instead.
     */
    static public boolean afterSAF() { return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT); }
    static public boolean afterAndroid10() { return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q); }

    public String getFilename() {	return mSetting.mEditname; }
    /**
     * Saves at once, so the edit name survives a restart; null means the canvas has no file name.
     */
    public void setFilename(String s) {
        mSetting.mEditname = s;
        mSetting.saveState();
    }

    /**
     * Clearing first makes the inversion cover the whole canvas; inverting an existing selection
     * would only flip it.
     */
    public void selectAll() { nSelectClear(); nSelectInvert(); mView.paintAndInvalidate(); }

    static public final String DIALOG_STRING = "dialog";

    /**
     * Name of the working copy in the tmp folder that onCreate reopens and that syncTmpFile
     * overwrites.
     */
    static public final String TMP_NAME = "unsaved.mdp";
    static public final String SHARE_TMP_NAME = "share_tmp.mdp";

    /**
     * Copies a file from the app folder over the tmp working copy, e.g. srcname "a.mdp" copies
     * appFolder + "a.mdp" to tmpFolder + "unsaved.mdp". Does nothing when there is no app folder.
     */
    public void syncTmpFile(String srcname) {
        String src = mView.getAppFolder();
        if (src == null) return;
        src = src + srcname;
        AppMisc.copyFileFast(src, tmpFullPath());
    }

    public String tmpFullPath() {
        return mView.getTmpFolder() + TMP_NAME;
    }

    /**
     * Java-side change flag, set when a file or image is opened or handed over; onStop saves the
     * tmp copy when this or nChanged() is true and then clears it.
     */
    private boolean mChanged = false;
    public void setChanged() { mChanged = true; }

    /**
     * UI density of 250 dpi or more counts as high.
     */
    public boolean isHighDpi() { return (mView.UI().mDpi >= 250); }

    /**
     * e.g. 15 minutes gives 15 * 60 * 1000 = 900000 ms.
     */
    private long minutesToMilisec(long m) { return m * 60 * 1000; }
    /**
     * Warns only when there are unsaved engine changes, the last tmp save is more than 15 minutes
     * old, and no warning was shown in the last 5 minutes. Example: tmp save 20 minutes ago and a
     * warning 3 minutes ago returns silently; with the warning 6 minutes ago the toast shows and
     * the cooldown restarts.
     */
    public void unsavedCaution() {
        if (!nChanged()) return;
        long interval = minutesToMilisec(15);
        if (System.currentTimeMillis() - mLastSaveTmpMilisec > interval) {
            long cool = minutesToMilisec(5);
            if (System.currentTimeMillis() - mLastCautionMilisec < cool) return;

            Toast.makeText(this, getString(R.string.caution_unsaved), Toast.LENGTH_LONG).show();
            mLastCautionMilisec = System.currentTimeMillis();
        }
    }

    /**
     * Explains the refusal with a toast and asks for the permission again, so the user can retry
     * the same menu afterwards.
     */
    private void noFilePermission() {
        Toast.makeText(this, getString(R.string.error_file_permission), Toast.LENGTH_LONG).show();
        requestPermission();
    }

    /**
     * Request code that onRequestPermissionsResult matches to recognise this permission's answer.
     */
    private static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 10;
    /**
     * Both branches make the same request; the answer arrives in onRequestPermissionsResult with
     * code 10.
     */
    private void requestPermission() {
        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);

        } else {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
        }
    }

    /**
     * Only the first grant result is read, since one permission is requested. On a grant the flag
     * is set and the brush assets are loaded; a denial leaves mFilePermission false.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch(requestCode) {
            case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    mFilePermission = true;
                    Tab().panelOption().initBrushAsset(this);
                }
            }
        }
    }

    /**
     * Order matters: window flags come before setContentView, the view must exist before UI state
     * is restored, and the file is opened only after the view and settings are ready.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        nSetUpdateDirty(true);
        mFlavor = new AppFlavor();
        // Runtime permissions exist only from API 23; below that the field keeps its initial true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mFilePermission = false;
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                requestPermission();

            } else {
                mFilePermission = true;
            }
        }
        mLastSaveMilisec = System.currentTimeMillis();
        mLastSaveTmpMilisec = mLastSaveMilisec;
        mLastCautionMilisec = mLastSaveMilisec;
        // Settings load here and are used by every later step of onCreate.
        mSetting = new MySetting(this);
        mSC = new ShortcutSettings();

        // FLAG_FULLSCREEN and FEATURE_NO_TITLE have to be requested before setContentView below,
        // or the window feature request fails.
        if (mSetting.mHideTitlebar) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        }

        mView = new CanvasView(this);
        setContentView(mView);

        mView.getBrushBitmapFolder();
        mView.getBrushTextureFolder();

        if (mSetting.mFirstExec) {
            Display display = getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            // Squared pixel diagonal; e.g. 1080x1920 gives 1166400 + 3686400 = 4852800, whose
            // square root is about 2203 px. With xdpi 440 that is about 5.0 inches, so the phone
            // UI is chosen.
            float diag = size.x * size.x + size.y * size.y;
            if (diag != 0) diag = (float) Math.sqrt(diag);
            DisplayMetrics metrics = new DisplayMetrics();
            display.getMetrics(metrics);
            // xdpi is cut to an int, and the check below is skipped when it is 0 so the division
            // never runs on a zero.
            int dpi = (int) metrics.xdpi;
            // screens under 7 inches start with the phone UI
            if (dpi != 0 && diag / dpi < 7.0f) {
                mSetting.mUISmart = true;
                mSetting.saveState();
            }
        }

        // Mode 1 is the phone UI; mode 0, the tab UI, is otherwise kept.
        if (mSetting.mUISmart) {
            mView.UI().mMode = 1;
        }

        // Restores the floating toolbar and undo bar positions that savePositionSettings stored in
        // onStop.
        mView.UI().fo().mToolX = mSetting.mFloatX;
        mView.UI().fo().mToolY = mSetting.mFloatY;
        mView.UI().fo().setBrushCorrection(mSetting.mBrushCorrection);
        mView.UI().fu().mToolX = mSetting.mUndoX;
        mView.UI().fu().mToolY = mSetting.mUndoY;

        // Old scroll forces canvas cache mode 0; reflectSettings at the end of onCreate sets the
        // mode again from the same setting.
        if (mSetting.mOldScroll) mView.mCanvasCacheMode = 0;

        updateUIScale();
        updateLayerExtend();

        final Locale locale = Locale.getDefault();
        // Sends the language code of the default locale, e.g. "ja" or "en", to the brush script
        // engine.
        nSetBrushScriptLang(locale.getLanguage());

        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();
        // A shared image replaces the usual reopen of the last file; other send types are ignored
        // and nothing is opened.
        if (Intent.ACTION_SEND.equals(action) && type != null) {
            if (type.startsWith("image/")) {
                handleSendImage(intent);
            }
        } else if (!mSetting.mBadInit) {
            // stays set if opening the file below does not return
            mSetting.mBadInit = true;
            mSetting.saveState();

            String filename = tmpFullPath();
            // The tmp copy is the default. The named file in the app folder is opened instead only
            // when the tmp copy is not marked in use and an edit name exists.
            if (!mSetting.mTmpUsing && mSetting.mEditname != null) {
                // Example: edit name "pic.mdp" gives appFolder + "pic.mdp".
                filename = mView.getAppFolder() + mSetting.mEditname;
            }
            File file = new File(filename);
            // When the file is missing nothing is opened and no toast is shown, leaving the empty
            // canvas.
            if (file.exists()) {
                nOpenMDP(filename);
                if (mSetting.mEditname != null) {
                    Toast.makeText(this, mSetting.mEditname, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(this, getString(R.string.unsaved_file), Toast.LENGTH_LONG).show();
                }
            }
        } else {
            // Reached when the last launch left mBadInit set, so it never got past opening the
            // file; the canvas starts with no file name instead of trying that file again.
            setFilename(null);
        }
        // Cleared and saved once the open step has returned, so the next launch reopens normally.
        mSetting.mBadInit = false;
        mSetting.saveState();

        // Last step: pushes the loaded settings into the engine, the view and the tab UI.
        reflectSettings();
    }

    /**
     * Returns the text after the last dot, lowercased; "a.B.PSD" gives "psd". A name with no dot
     * comes back whole and lowercased.
     */
    private String getFileExt(String fn) {
        String exts[] = fn.split("\\.");
        return exts[exts.length-1].toLowerCase(Locale.getDefault());
    }

    /**
     * Snapshots the values that need layout work, reloads settings, then compares each one so only
     * what changed is resized or rebuilt.
     */
    @Override
    protected void onResume() {

        boolean revHalf = mView.mHalfResolution;
        boolean revAlwaysLR = Tab().mToolAlwaysLR;
        boolean revOpaque = Tab().mShowBrushOpaque;
        boolean revHideTitlebar = mSetting.mHideTitlebar;
        boolean revWideLayer = mSetting.mLayerWide;

        // Reloads settings that another activity, such as the preferences screen, may have
        // changed.
        mSetting.openState(false);
        reflectSettings();

        boolean revUIScale = false;

        // Scale and layer extension are both compared around their update calls; a change in
        // either causes a single resizeUI.
        int before = mView.mUIScale;
        updateUIScale();
        int after = mView.mUIScale;
        if (before != after) {
            revUIScale = true;
            Toast.makeText(this, "UI Scale Changed (" + String.valueOf(mView.mUIScale) + " %)", Toast.LENGTH_SHORT).show();
        }
        before = mView.mLayerExtend;
        updateLayerExtend();
        after = mView.mLayerExtend;
        if (before != after) revUIScale = true;

        if (revUIScale) {
            mView.resizeUI();
        }
        // Half resolution changes the canvas bitmap size, so the canvas is rebuilt and the title
        // refreshed.
        if (revHalf != mView.mHalfResolution) {
            mView.resizeCanvas();
            mView.updateTitle();
            Toast.makeText(this, "View Resolution Changed", Toast.LENGTH_SHORT).show();
        }
        if (revAlwaysLR != Tab().mToolAlwaysLR) {
            Tab().resizeToolbar();
            Tab().updateToolbar();
        }

        UITab tabUI = Tab();

        if (revOpaque != tabUI.mShowBrushOpaque) {
            if (tabUI.panelOption() != null) {
                tabUI.panelOption().resizeView();
                tabUI.panelOption().updatePanel();
            }
        }

        if (revWideLayer != tabUI.mWideLayerPanel) {
            if (tabUI.panelLayer() != null) {
                tabUI.panelLayer().resizeUI();
                tabUI.panelLayer().updatePanel();
            }
            if (tabUI.panelNavi() != null) {
                tabUI.panelNavi().resizeUI();
                tabUI.panelNavi().updatePanel();
            }
        }

        // A file name handed over through the settings becomes the edit name; it is cleared and
        // saved so it is used once, the named file is copied over the tmp copy, and the canvas is
        // marked changed.
        if (mSetting.mPassname != null){
            setFilename(mSetting.mPassname);
            mSetting.mPassname = null;
            mSetting.saveState();
            syncTmpFile(getFilename());
            setChanged();
            // Only MDP keeps its name; e.g. "x.psd" gives "psd", the name is cleared, and Save
            // asks for or makes a new MDP name.
            if (!getFileExt(getFilename()).equals("mdp")) {
                setFilename(null);
            }
            mView.afterOpenCanvas();
        } else {
            mView.paintAndInvalidate();
        }

        // A pending request for a new canvas is cleared and saved first, then the canvas is made
        // from the stored width, height and dpi and fitted to the view.
        if (mSetting.mForceNew) {
            mSetting.mForceNew = false;
            mSetting.saveState();
            mView.newCanvas(mSetting.mNewWidth, mSetting.mNewHeight, mSetting.mNewDpi, false);
            mView.fitAndInvalidate();
            Toast.makeText(this, "New", Toast.LENGTH_SHORT).show();
        }

        // The title bar flag is applied only in onCreate, so a changed value just shows a notice
        // here.
        if (mSetting.mHideTitlebar != revHideTitlebar) {
            Toast.makeText(this, getString(R.string.summ_hide_titlebar), Toast.LENGTH_LONG).show();
        }

        TabLayer tabLayer = tabUI.panelLayer();
        if (tabLayer != null) {
            tabLayer.updateAll();
        }

        super.onResume();
    }

    /**
     * Positions are stored and any open transform is cancelled before the tmp save, so the saved
     * MDP does not hold an unfinished transform.
     */
    @Override
    protected void onStop() {
        mView.debugToast("onStop (LayerPaint HD)");
        savePositionSettings();
        beforeExecMenu();
        Tab().panelOption().saveBrush();

        if (nChanged() || mChanged) {
            // A non-null path from the tmp save triggers the debug toast; mChanged is cleared
            // either way.
            if (mView.saveTmpMdp_Unsaved() != null)
                mView.debugToast("Tmp File Saved (LayerPaint HD)");
            mChanged = false;
        }

        super.onStop();
    }

    /**
     * Only the listed strings change the scale; null or any other value, e.g. "120", leaves 100.
     */
    public void updateUIScale() {
        int s = 100;
        if (mSetting.mUIScale != null) {
            if (mSetting.mUIScale.equals("300")) s = 300;
            if (mSetting.mUIScale.equals("200")) s = 200;
            if (mSetting.mUIScale.equals("150")) s = 150;

            if (mSetting.mUIScale.equals("85")) s = 85;
            if (mSetting.mUIScale.equals("75")) s = 75;
            if (mSetting.mUIScale.equals("65")) s = 65;
            if (mSetting.mUIScale.equals("50")) s = 50;
        }

        mView.mUIScale = s;
    }

    /**
     * "1" to "8" give that count; null or any other string gives 0.
     */
    public void updateLayerExtend() {
        int n = 0;
        if (mSetting.mLayerExtend != null) {
            if (mSetting.mLayerExtend.equals("1")) n = 1;
            if (mSetting.mLayerExtend.equals("2")) n = 2;
            if (mSetting.mLayerExtend.equals("3")) n = 3;
            if (mSetting.mLayerExtend.equals("4")) n = 4;
            if (mSetting.mLayerExtend.equals("5")) n = 5;
            if (mSetting.mLayerExtend.equals("6")) n = 6;
            if (mSetting.mLayerExtend.equals("7")) n = 7;
            if (mSetting.mLayerExtend.equals("8")) n = 8;
        }
        mView.mLayerExtend = n;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_main, menu);
        return true;
    }

    /**
     * Ends any selection transform in progress so the menu action does not run on top of it.
     */
    private void beforeExecMenu() {
        mView.cancelTransform();
    }

    public void menuClear() {
        beforeExecMenu();
        layerClear();
    }
    public void menuNew() {
        beforeExecMenu();
        showNewDialog();
    }
    public void menuImportExport() {
        // File menus stop here without permission; noFilePermission shows a toast and asks again.
        if (!mFilePermission) {
            noFilePermission();
            return;
        }
        beforeExecMenu();
        showImportExportDialog();
    }
    public void menuShare() {
        beforeExecMenu();
        showShareDialog();
    }
    /**
     * An untitled canvas gets the current milliseconds plus ".mdp" as its name. Both save times
     * reset, so unsavedCaution starts a new 15-minute window.
     */
    public void menuSave() {
        if (!mFilePermission) {
            noFilePermission();
            return;
        }
        beforeExecMenu();
        if (getFilename() == null) {
            setFilename(String.valueOf(System.currentTimeMillis()) + ".mdp");
        }
        mView.saveMdp(getFilename(), false);
        mView.updateTitle();
        mLastSaveMilisec = System.currentTimeMillis();
        mLastSaveTmpMilisec = mLastSaveMilisec;
    }
    public void menuSaveAs() {
        if (!mFilePermission) {
            noFilePermission();
            return;
        }
        beforeExecMenu();
        showSaveAsDialog();
    }
    public void menuOpen() {
        if (!mFilePermission) {
            noFilePermission();
            return;
        }
        beforeExecMenu();
        goGalleryActivity(this);
    }
    public void menuCanvas() {
        beforeExecMenu();
        showCanvasDialog();
    }
    public void menuLayer() {
        beforeExecMenu();
        showLayerDialog();
    }
    public void menuFilter() {
        beforeExecMenu();
        showFilterDialog();
    }
    /**
     * Toggles the checker background and repaints at once.
     */
    public void menuBg() {
        nSetCheckerBG(!nGetCheckerBG());
        mView.paintAndInvalidate();
    }
    public void menuUpdates() {
        final FragmentManager manager = getFragmentManager();
        final DialogFragment dialog = new DialogUpdates();
        dialog.show(manager, DIALOG_STRING);
    }
    /**
     * The free flavor only shows a caution. Otherwise the UI flips between tab and phone, the tool
     * resets to the brush in both, the panels of both UIs are refreshed, and the choice is saved
     * as mUISmart.
     */
    public void menuUI() {
        if (AppFlavor.freeVersion()) {
            Toast.makeText(this, getString(R.string.caution_switch_ui), Toast.LENGTH_LONG).show();
        } else {
            // 1 - mode turns 0 into 1 and 1 into 0.
            mView.UI().mMode = 1 - mView.UI().mMode;
            Tab().setTool(UITab.TOOL_BRUSH, true);
            Tab().panelOption().updatePanel();
            Tab().panelPalette().updatePanel();
            Tab().panelLayer().updateAll();
            Tab().panelColor2().setColorMode();
            Tab().panelColor2().updatePanel();
            Phone().tool().setActiveTool(PhoneTool.INDEX_BRUSH);
            Phone().tool().updatePanel();
            Phone().option().updateAllSpring();
            Phone().color().updatePanel();
            Phone().layer().updateAll();
            mView.paintAndInvalidate();
            mSetting.mUISmart = (mView.UI().mMode == 1);
            mSetting.saveState();
        }
    }
    public void menuOthers() {
        beforeExecMenu();
        showEtcDialog();
    }
    public void menuSettings() {
        beforeExecMenu();
        goEnvActivity(this);
    }
    /**
     * Locale.JAPAN is ja_JP and equals needs an exact match, so any other default locale, even
     * Japanese without a country, gets the manual through a web translation service from Japanese
     * to English.
     */
    public String getHelpUrl() {
        String helpURL = "http://manual.example/lphd_man/";
        if (!Locale.JAPAN.equals(Locale.getDefault())) {
            final String transApi =
                    "http://translate.google.com/translate?hl=ja&sl=ja&tl=en&u=";
            helpURL = transApi + helpURL;
        }
        return helpURL;
    }
    public void menuHelp() {
        Uri uri = Uri.parse(getHelpUrl());
        startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }
    /**
     * Ends view rotation and leaves any filter mode before dispatching, so no menu runs during
     * those states. Unknown items go to the superclass; handled ones return true.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        mView.endRot();
        if (mView.UI().filterMode() != 0) {
            mView.UI().setFilterMode(0);
            nEndFilterMode();
            mView.paintAndInvalidate();
        }
        switch (item.getItemId()) {
            case R.id.menu_clear:
                menuClear();
                break;
            case R.id.menu_new:
                menuNew();
                break;
            case R.id.menu_share:
                menuShare();
                break;
            case R.id.menu_import_export:
                menuImportExport();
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
            case R.id.menu_updates:
                menuUpdates();
                break;
            case R.id.menu_others:
                menuOthers();
                break;
            case R.id.menu_help:
                menuHelp();
                break;
            case R.id.menu_settings:
                menuSettings();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes the innermost open state in this order: rotation, filter, layer color mode,
        // tab panels in mode 0, then the phone panel in mode 1. Only when none is open does it
        // show the exit dialog, and the key is always consumed.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (Tab().panelNavi2().rotChanging()) {
                mView.endRot();
                return true;
            }

            if (mView.UI().openingFilter()) {
                mView.cancelFilter();
                mView.UI().closeFilter();
                mView.invalidate();
                return true;
            }
            if (mView.UI().layerColorMode()) {
                mView.UI().setLayerColorMode(false);
                mView.invalidate();
                return true;
            }

            if (mView.UI().mMode == 0) {
                UITab tab = Tab();
                if (tab.openingPanel() || tab.openingColor()) {
                    tab.closePanel();
                    tab.closeColor();
                    tab.updateToolbar();
                    mView.invalidate();
                    return true;
                }
            }

            if (mView.UI().mMode == 1) {
                UIPhone phone = Phone();
                if (phone.panelOpening()) {
                    phone.closePanel();
                    phone.updateAll();
                    mView.invalidate();
                    return true;
                }
            }

            final FragmentManager manager = getFragmentManager();
            final DialogFragment dialog = new DialogExit();
            dialog.show(manager, DIALOG_STRING);
            return true;
        }
        // With volume undo on, volume keys undo and redo. Repeats are consumed without acting, so
        // holding the key neither repeats the action nor changes the volume.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN && mSetting.mVolumeUndo) {
            if (event.getRepeatCount() == 0) onUndo();
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP && mSetting.mVolumeUndo) {
            if (event.getRepeatCount() == 0) onRedo();
            return true;
        }
        // A shortcut code of -1 means no match and the key goes on to the system. Any other code
        // is consumed, even one with no action here, such as 7. Repeat events are not consumed.
        if (mSC != null) {
            if (event.getRepeatCount() == 0) {
                int r = mSC.check(keyCode, event);
                if (r == 0) onUndo();
                if (r == 1) onRedo();
                if (r == 2) onClear();
                if (r == 3) layerCut();
                if (r == 4) layerCopy();
                if (r == 5) layerPaste();
                if (r == 6) layerTransform(0);
                if (r == 10) onFlip();
                if (r == 11) onColorInit();
                if (r == 12) onColorSwap();
                if (r == 20) onTool(UITab.TOOL_BRUSH);
                if (r == 21) onTool(UITab.TOOL_ERASER);
                if (r == 30) menuSave();
                if (r == 31) menuSaveAs();
                if (r == 40) selectAll();
                if (r == 41) selectClear();
                if (r != -1) return true;
            }
            return false;
        }
        return false;
    }

    /**
     * True while any finger touches the canvas; shortcuts that change the canvas or colors return
     * early then.
     */
    private boolean avoidShortcut() {return mView.MT().touchNum() != 0;}
    /**
     * In the phone UI the bottom panel is refreshed after undo or redo; the tab UI needs only the
     * invalidate.
     */
    private void afterUndoRedo() {
        if (mView.UI().ModePhone()) {
            Phone().bottom().updatePanel();
        }
        mView.invalidate();
    }
    private void afterColorShortcut() {
        if (mView.UI().ModeTab())
            Tab().updateToolbar();
        mView.invalidate();
    }

    private void onUndo() {
        if (avoidShortcut()) {return;}
        mView.doUndo();
        afterUndoRedo();
    }
    private void onRedo() {
        if (avoidShortcut()) {return;}
        mView.doRedo();
        afterUndoRedo();
    }
    private void onClear() {
        if (avoidShortcut()) {return;}
        menuClear();
    }
    private void onFlip() {
        if (avoidShortcut()) {return;}
        mView.viewFlip();
    }
    /**
     * Resets colors in whichever UI is active, then refreshes the tab toolbar if shown.
     */
    private void onColorInit() {
        if (avoidShortcut()) {return;}
        boolean tab = mView.UI().ModeTab();
        if (tab) Tab().panelColor2().onInit();
        if (!tab) Phone().color().initColor();
        afterColorShortcut();
    }
    private void onColorSwap() {
        if (avoidShortcut()) {return;}
        boolean tab = mView.UI().ModeTab();
        if (tab) Tab().panelColor2().onSwap();
        if (!tab) Phone().color().swapColor();
        afterColorShortcut();
    }
    /**
     * In tab mode the tool is set on the tab UI; in phone mode the phone tool panel picks the
     * brush or eraser.
     */
    private void onTool(int tool) {
        boolean tab = mView.UI().ModeTab();
        if (tab) Tab().setTool(tool, true);
        if (!tab) Phone().tool().setBrushTool(tool);
    }
    private void onTab() {
        if (avoidShortcut()) {return;}
        Tab().onTab();
    }

    /**
     * SAF devices pick a PSD through the document picker, and the result arrives in
     * onActivityResult; older devices open the PSD gallery activity.
     */
    public void importPsd() {
        if (afterSAF()) {
            AppMisc.importPSD_SAF(this);
        } else {
            Intent intent = new Intent();
            intent.setClassName(AppFlavor.className(), "org.talvavan.layerpainthd.GalleryPsdActivity");
            startActivity(intent);
        }
    }

    /**
     * The PSD name comes from the edit name without its last extension: "pic.mdp" gives "pic.psd",
     * and no name gives "Untitled.psd". Older devices write a PSD with a millisecond name into the
     * app folder.
     */
    public void exportPsd() {
        if (afterSAF()) {
            String fn = mSetting.mEditname;
            if (fn == null) fn = "Untitled";
            int dot = fn.lastIndexOf('.');
            if (dot != -1) {
                fn = fn.substring(0, dot);
            }
            fn = fn + ".psd";
            AppMisc.exportPSD_SAF(this, fn);

        } else {
            String fn = String.valueOf(System.currentTimeMillis()) + ".psd";
            mView.exportPsd(fn, false, true);
        }
    }

    /**
     * Rasterizes the whole image into a new ARGB_8888 bitmap at 4 bytes per pixel, e.g. 4000x3000
     * takes 48000000 bytes, then writes it as PNG to path.
     */
    public void savePng(String path, boolean trans) {
        Bitmap b = Bitmap.createBitmap(nWidth(), nHeight(), Bitmap.Config.ARGB_8888);
        nRasterize(b, trans);
        AppMisc.savePng(this, path, b);
    }
    /**
     * Prefixes the tmp or app folder and returns the full path, or null without writing when that
     * folder is missing.
     */
    public String savePng(String path, boolean tmp, boolean trans) {
        String folder = mView.getAppFolder();
        if (tmp) folder = mView.getTmpFolder();
        if (folder == null) return null;
        path = folder + path;
        savePng(path, trans);
        return path;
    }
    /**
     * The name is the current milliseconds plus ".png"; on SAF devices it is the suggested name
     * for the picker, and the file is written in onActivityResult.
     */
    public void exportPng(boolean trans) {
        String path = String.valueOf(System.currentTimeMillis()) + ".png";
        if (afterSAF()) {
            if (trans) AppMisc.exportPngTrans_SAF(this, path);
            if (!trans) AppMisc.exportPng_SAF(this, path);
        } else {
            savePng(path, false, trans);
        }
    }

    /**
     * Same rasterizing as savePng but with no transparency flag, then JPEG output.
     */
    private void saveJpeg(String path) {
        Bitmap b = Bitmap.createBitmap(nWidth(), nHeight(), Bitmap.Config.ARGB_8888);
        nRasterize(b, false);
        AppMisc.saveJpeg(this, path, b);
    }
    private String saveJpeg(String path, boolean tmp) {
        String folder = mView.getAppFolder();
        if (tmp) folder = mView.getTmpFolder();
        if (folder == null) return null;
        path = folder + path;
        saveJpeg(path);
        return path;
    }
    public void exportJpeg() {
        String path = String.valueOf(System.currentTimeMillis()) + ".jpg";
        if (afterSAF()) {
            AppMisc.exportJpeg_SAF(this, path);
        } else {
            saveJpeg(path, false);
        }
    }

    public void exportMdp() {
        AppMisc.exportMDP(this);
    }

    /**
     * The authority must equal the package name plus ".provider" as declared for the FileProvider,
     * or getUriForFile throws. The read grant lets the receiving app open the URI.
     */
    private void shareFile(String path, String type) {
        File shareFile = new File(path);
        final android.net.Uri uri = FileProvider.getUriForFile(this,
                getApplicationContext().getPackageName() + ".provider", shareFile);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(type);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Intent chooser = Intent.createChooser(intent, null);
        startActivity(chooser);
    }
    /**
     * Reuses a fixed tmp name, so each share overwrites the last one; nothing is shared when the
     * tmp folder is missing.
     */
    public void sharePng(boolean trans) {
        String path = savePng("share_tmp.png", true, trans);
        if (path == null) return;
        shareFile(path, "image/png");
    }
    public void shareJpeg() {
        String path = saveJpeg("share_tmp.jpg", true);
        if (path == null) return;
        shareFile(path, "image/jpg");
    }
    /**
     * The tmp MDP comes from the view's share save; a null path means it failed and nothing is
     * shared.
     */
    public void shareMdp() {
        String path = mView.saveTmpMdp_Share();
        if (path == null) return;
        shareFile(path, "image/mdp");
    }
    public void sharePsd() {
        String path = mView.exportPsd("share_tmp.psd", true, false);
        if (path == null) return;
        shareFile(path, "image/psd");
    }

    /**
     * Common refresh after any edit that can change canvas size or layers: repaint, update the
     * layer panel of the active UI when it exists, then memory use and title.
     */
    public void afterEditCanvas() {
        mView.paintAndInvalidate();
        if (mView.UI().ModeTab()) {
            TabLayer layer = Tab().panelLayer();
            if (layer != null) layer.updateAll();
            mView.UI().fu().updateView();
        }
        if (mView.UI().ModePhone()) {
            PhoneLayer layer = Phone().layer();
            if (layer != null) layer.updateAll();
            Phone().bottom().updatePanel();
        }
        mView.updateUsedMemory();
        mView.updateTitle();
    }

    public void canvasCrop() {
        nCanvasCrop();
        afterEditCanvas();
    }

    public void canvasResize() {
        final FragmentManager manager = getFragmentManager();
        final DialogFragment dialog = new DialogResize();
        dialog.show(manager, DIALOG_STRING);
    }
    public void canvasResize(int w, int h, int mode) {
        nCanvasResize(w, h, mode);
        afterEditCanvas();
    }

    public void canvasResolution() {
        final FragmentManager manager = getFragmentManager();
        final DialogFragment dialog = new DialogResolution();
        dialog.show(manager, DIALOG_STRING);
    }
    /**
     * Sizes outside 1 to 10000 are dropped without notice; dpi is clamped, e.g. 5 becomes 10 and
     * 3000 becomes 2400.
     */
    public void canvasResolution(int w, int h, int dpi) {
        if (w < 1) return;
        if (h < 1) return;
        if (w > 10000) return;
        if (h > 10000) return;

        if (dpi < 10) dpi = 10;
        if (dpi > 2400) dpi = 2400;
        nCanvasResolution(w, h, dpi);
        afterEditCanvas();
    }

    /**
     * Mode codes: 0 rotates left, 1 rotates right, 2 flips horizontally and 3 flips vertically, as
     * the four methods show.
     */
    public void canvasRotateLeft() {
        nCanvasRotate(0);
        afterEditCanvas();
    }
    public void canvasRotateRight() {
        nCanvasRotate(1);
        afterEditCanvas();
    }
    public void canvasFlipHorizon() {
        nCanvasRotate(2);
        afterEditCanvas();
    }
    public void canvasFlipVert() {
        nCanvasRotate(3);
        afterEditCanvas();
    }

    /**
     * Half the tool unit, halved again at half resolution, plus one so the range is never 0.
     * Example: 48 gives 24, then 12, then 13; a unit of 1 gives 0 and then 1.
     */
    public void setAnchorRange() {
        int range = (mView.UI().fo().toolUnit() / 2);
        if (mView.mHalfResolution) range /= 2;
        range++;
        nSetAnchorRange(range);
    }

    /**
     * Runs code 2 in the background with the given radius.
     */
    public void filterGaussExecute(float radius) {
        FilterTask task = new FilterTask(this);
        task.mGaussValue = radius;
        task.execute(2);
    }
    /**
     * Mono runs on the calling thread, unlike cloud, sand and gauss.
     */
    public void filterMono() {
        nFilterMono();
        afterEditCanvas();
    }
    public void filterCloud() {
        new FilterTask(this).execute(0);
    }
    public void filterSand() {
        new FilterTask(this).execute(1);
    }
    /**
     * Starts interactive filter mode 5 in the view; nothing changes until the filter is applied.
     */
    public void filterLines() {
        mView.beginFilter(5);
    }

    public void layerClear() {
        nClearLayer();
        afterEditCanvas();
    }
    public void layerVert() {
        nLayerFlip(0);
        afterEditCanvas();
    }
    public void layerHorizon() {
        nLayerFlip(1);
        afterEditCanvas();
    }
    /**
     * The chosen image comes back through onActivityResult with REQUEST_GALLERY_IMPORT, which
     * calls importBitmap.
     */
    public void layerImport() {
        openGallery(REQUEST_GALLERY_IMPORT);
        afterEditCanvas();
    }
    public void layerMerge() {
        nLayerMerge();
        afterEditCanvas();
    }
    public void layerMergeFolder() {
        nLayerMergeFolder();
        afterEditCanvas();
    }
    public void layerMergeAll() {
        nCanvasMerge();
        afterEditCanvas();
    }
    public void layerDuplicate() {
        nLayerDuplicate();
        afterEditCanvas();
    }
    public void layerMesh() {
        setAnchorRange();
        final FragmentManager manager = getFragmentManager();
        final DialogFragment dialog = new DialogMesh();
        dialog.show(manager, DIALOG_STRING);
    }
    /**
     * The engine tool is switched to select, and the toolbars of both UIs are synced, before the
     * transform begins with the current filter index.
     */
    public void layerTransform(int mode) {
        setAnchorRange();
        nSetTool(UITab.TOOL_SELECT);
        Tab().updateToolbar();
        Phone().tool().setActiveTool(PhoneTool.INDEX_SELECT);
        Phone().tool().afterToolChanged();
        Phone().updateAll();
        nBeginSelectTransform(mode, mTransformFilterIndex);
        mView.paintAndInvalidate();
    }

    public void layerCut() {
        // Only cut and paste change the canvas and need the refresh.
        nSelectCutCopyPaste(FloatingOption.EDIT_CUT, mView.getCanvas());
        afterEditCanvas();
    }
    public void layerCopy() {
        nSelectCutCopyPaste(FloatingOption.EDIT_COPY, mView.getCanvas());
    }
    public void layerCopy2() {
        nSelectCutCopyPaste(FloatingOption.EDIT_COPY2, mView.getCanvas());
    }
    public void layerPaste() {
        nSelectCutCopyPaste(FloatingOption.EDIT_PASTE, mView.getCanvas());
        afterEditCanvas();
    }
    public void selectOption() {
        final FragmentManager manager = getFragmentManager();
        final DialogFragment dialog = new DialogSelect();
        dialog.show(manager, DIALOG_STRING);
    }
    public void selectInvert() {
        nSelectInvert();
        mView.paintAndInvalidate();
    }
    /**
     * Type 0 opens the selection dialog for extending, type 1 for shrinking.
     */
    public void selectExtend(int len, boolean trans) {
        final FragmentManager manager = getFragmentManager();
        final DialogSelectExtend dialog = new DialogSelectExtend();
        dialog.mType = 0;
        dialog.show(manager, DIALOG_STRING);
    }
    public void selectShrink(int len, boolean trans) {
        final FragmentManager manager = getFragmentManager();
        final DialogSelectExtend dialog = new DialogSelectExtend();
        dialog.mType = 1;
        dialog.show(manager, DIALOG_STRING);
    }
    public void selectClear() {
        nSelectClear();
        mView.paintAndInvalidate();
    }

    public void etcBrushInit() {
        final FragmentManager manager = getFragmentManager();
        final DialogFragment dialog = new DialogInitBrush();
        dialog.show(manager, DIALOG_STRING);
    }
    /**
     * Clears and rebuilds the brush list, selects the current brush, then refreshes the tab panel
     * and the phone option panel.
     */
    public void etcBrushInitExec() {
        UITab tab = Tab();

        tab.panelOption().clearBrush();
        tab.panelOption().initBrush(this);
        tab.panelOption().setCurrentBrush();
        tab.panelOption().updatePanel();

        Phone().option().updateAllSpring();
    }
    public void etcBrushDuplicate() {
        UITab tab = Tab();
        tab.panelOption().duplicateBrush();
        tab.panelOption().updatePanel();
        Phone().option().updateAllSpring();
    }
    public void etcBrushPressureGamma() {
        final FragmentManager manager = getFragmentManager();
        final DialogFragment dialog = new DialogPressureGamma();
        dialog.show(manager, DIALOG_STRING);
    }
    public void showFullscreenMenu() {
        final FragmentManager manager = getFragmentManager();
        final DialogFragment dialog = new DialogFullscreenMenu();
        dialog.show(manager, DIALOG_STRING);
    }

    public void showAddBrushDialog() {
        final FragmentManager manager = getFragmentManager();
        final DialogFragment dialog = new DialogAddBrush();
        dialog.show(manager, DIALOG_STRING);
    }
    /**
     * Adds an eraser entry first, then opens the editor for it as a new brush.
     */
    public void showAddEraserDialog() {
        UITab tab = Tab();
        tab.panelOption().addEraser();
        showBrushEdit(true);
    }
    public void showBrushEdit(boolean newBrush) {
        final FragmentManager manager = getFragmentManager();
        final DialogBrushEdit dialog = new DialogBrushEdit();
        dialog.mNewBrush = newBrush;
        dialog.show(manager, DIALOG_STRING);
    }
    /**
     * Saves the picked image as a millisecond-named PNG in the brush bitmap folder, returning at
     * once when that folder is missing. It then adds a brush whose label follows type; types
     * outside 1 to 6, 0 among them, keep the plain bitmap label. Example: type 3 gives the scatter
     * watercolor label.
     */
    public void addMaterialBrush(int type, Bitmap b) {
        String bmpFolder = mView.getBrushBitmapFolder();
        if (bmpFolder == null) return;
        String name = String.valueOf(System.currentTimeMillis()) + ".png";
        AppMisc.savePng(this, bmpFolder + name, b);

        String typeName = getString(R.string.bn_bitmap);
        if (type == 1) typeName = getString(R.string.bn_bitmap_wc);
        if (type == 2) typeName = getString(R.string.bn_scatter);
        if (type == 3) typeName = getString(R.string.bn_scatter_wc);
        if (type == 4) typeName = getString(R.string.bn_scatter_mix);
        if (type == 5)  typeName = getString(R.string.bn_roller);
        if (type == 6) typeName = getString(R.string.bn_pattern);

        UITab tab = Tab();
        tab.panelOption().addBrushMaterial(type, b, name, typeName);

        final FragmentManager manager = getFragmentManager();
        final DialogBrushEdit dialog = new DialogBrushEdit();
        dialog.mNewBrush = true;
        dialog.show(manager, DIALOG_STRING);
    }

    /**
     * Request codes for gallery picks, matched in onActivityResult.
     */
    public static final int REQUEST_GALLERY_OPEN = 100;
    public static final int REQUEST_GALLERY_IMPORT = 101;
    public static final int REQUEST_GALLERY_BRUSH_BITMAP = 102;
    public static final int REQUEST_GALLERY_BRUSH_BITMAP_WC = 103;
    public static final int REQUEST_GALLERY_BRUSH_SCATTER = 104;
    public static final int REQUEST_GALLERY_BRUSH_SCATTER_WC = 105;
    public static final int REQUEST_GALLERY_BRUSH_SCATTER_MIX = 106;
    public static final int REQUEST_GALLERY_BRUSH_ROLLER = 107;
    public static final int REQUEST_GALLERY_BRUSH_PATTERN = 108;

    /**
     * Picked brush images are fitted within 512x512 by openFitBitmap before use.
     */
    public static final int MAX_BRUSH_WIDTH = 512;
    public static final int MAX_BRUSH_HEIGHT = 512;

    /**
     * Built-in brush kinds open the editor at once, image-based kinds pick an image first, and
     * script kinds open the script dialog or the SAF import.
     */
    public void editImportBrush(int cmd) {
        if (cmd == DialogAddBrush.IDX_STORE)
            addBrushStore();
        if (cmd == DialogAddBrush.IDX_PEN)
            showBrushEdit(true);
        if (cmd == DialogAddBrush.IDX_AIR)
            showBrushEdit(true);

        if (cmd == DialogAddBrush.IDX_WC) showBrushEdit(true);
        if (cmd == DialogAddBrush.IDX_FINGER) showBrushEdit(true);
        if (cmd == DialogAddBrush.IDX_BLUR) showBrushEdit(true);
        if (cmd == DialogAddBrush.IDX_MIX) showBrushEdit(true);
        if (cmd == DialogAddBrush.IDX_EDGE) showBrushEdit(true);
        if (cmd == DialogAddBrush.IDX_EDGE2) showBrushEdit(true);

        if (cmd == DialogAddBrush.IDX_BITMAP) openGallery(REQUEST_GALLERY_BRUSH_BITMAP);
        if (cmd == DialogAddBrush.IDX_BITMAP_WC) openGallery(REQUEST_GALLERY_BRUSH_BITMAP_WC);
        if (cmd == DialogAddBrush.IDX_SCATTER) openGallery(REQUEST_GALLERY_BRUSH_SCATTER);
        if (cmd == DialogAddBrush.IDX_SCATTER_WC) openGallery(REQUEST_GALLERY_BRUSH_SCATTER_WC);
        if (cmd == DialogAddBrush.IDX_SCATTER_MIX) openGallery(REQUEST_GALLERY_BRUSH_SCATTER_MIX);
        if (cmd == DialogAddBrush.IDX_ROLLER) openGallery(REQUEST_GALLERY_BRUSH_ROLLER);
        if (cmd == DialogAddBrush.IDX_PATTERN) openGallery(REQUEST_GALLERY_BRUSH_PATTERN);

        if (cmd == DialogAddBrush.IDX_SCRIPT) addBrushScript();
        if (cmd == DialogAddBrush.IDX_SCRIPT_EX) addBrushScriptEx();
    }

    /**
     * Starts the activity by class name in the package that AppFlavor.className() returns, so each
     * flavor opens its own copy.
     */
    public static void goEnvActivity(Context context) {
        Intent intent = new Intent();
        intent.setClassName(AppFlavor.className(), "org.talvavan.layerpainthd.PrefActivity");
        context.startActivity(intent);
    }
    public static void goGalleryActivity(Context context) {
        Intent intent = new Intent();
        intent.setClassName(AppFlavor.className(), "org.talvavan.layerpainthd.GalleryActivity");
        context.startActivity(intent);
    }
    public static void goGalleryManageActivity(Context context) {
        Intent intent = new Intent();
        intent.setClassName(AppFlavor.className(), "org.talvavan.layerpainthd.GalleryManageActivity");
        context.startActivity(intent);
    }
    public void openGallery(int request) {
        AppMisc.openGallery(this, request);
    }

    public void addBrushScript() {
        final FragmentManager manager = getFragmentManager();
        final DialogFragment dialog = new DialogBs();
        dialog.show(manager, DIALOG_STRING);
    }
    public void addBrushScriptEx() {
        AppMisc.importBS_SAF(this);
    }
    public void addBrushScript(String path) {
        UITab tab = Tab();
        tab.panelOption().addBrushBS(path);
        tab.panelOption().updatePanel();
        Phone().option().updateAllSpring();
    }

    public void addBrushStore() {
        final FragmentManager manager = getFragmentManager();
        final DialogFragment dialog = new DialogBrushStore();
        dialog.show(manager, DIALOG_STRING);
    }
    /**
     * The free flavor stops with a caution; otherwise the brush id goes into the request query and
     * AsyncHttpRequest performs the fetch.
     */
    public void brushStoreDownload(int id) {
        if (AppFlavor.freeVersion()) {
            Toast.makeText(this, getString(R.string.caution_switch_ui), Toast.LENGTH_LONG).show();
            return;
        }
        String url = "https://brushstore.example/fa_request?lang=ja&kind=brush&id="
                + String.valueOf(id);
        new AsyncHttpRequest(this).execute(url);
    }
    public void asyncBrushStoreDownloadDone(ByteArrayOutputStream stream, String name) {
        // The whole response is written to brush.mdb in the app folder before the native import
        // reads it. Any exception ends the import with a toast and leaves the brush list unchanged
        // from that point.
        String mdbName = mView.getAppFolder() + "brush.mdb";
        try {
            File mdbFile = new File(mdbName);
            // try-with-resources closes the file before the native import reads it.
            try (FileOutputStream fos = new FileOutputStream(mdbFile)) {
                fos.write(stream.toByteArray());
                fos.flush();
            }

            nImportMDB(mdbName, mView.getBrushBitmapFolder(), mView.getBrushTextureFolder());
            UITab tab = Tab();
            tab.panelOption().addBrushMDB(name);
            tab.panelOption().updatePanel();
            Phone().option().updateAllSpring();
            tab.panelOption().setCurrentBrush();
        } catch (Exception e) {
            Toast.makeText(this, "Brush download failed", Toast.LENGTH_LONG).show();
        }
    }

    private void showSaveAsDialog() {
        final FragmentManager manager = getFragmentManager();
        final DialogFragment dialog = new DialogSaveAs();
        dialog.show(manager, DIALOG_STRING);
    }
    private void showImportExportDialog() {
        final FragmentManager manager = getFragmentManager();
        final DialogFragment dialog = new DialogImportExport();
        dialog.show(manager, DIALOG_STRING);
    }
    private void showShareDialog() {
        final FragmentManager manager = getFragmentManager();
        final DialogFragment dialog = new DialogShare();
        dialog.show(manager, DIALOG_STRING);
    }
    private void showCanvasDialog() {
        final FragmentManager manager = getFragmentManager();
        final DialogFragment dialog = new DialogCanvas();
        dialog.show(manager, DIALOG_STRING);
    }
    private void showLayerDialog() {
        final FragmentManager manager = getFragmentManager();
        final DialogFragment dialog = new DialogLayer();
        dialog.show(manager, DIALOG_STRING);
    }
    private void showFilterDialog() {
        final FragmentManager manager = getFragmentManager();
        final DialogFragment dialog = new DialogFilter();
        dialog.show(manager, DIALOG_STRING);
    }
    private void showEtcDialog() {
        final FragmentManager manager = getFragmentManager();
        final DialogFragment dialog = new DialogEtc();
        dialog.show(manager, DIALOG_STRING);
    }
    public void showLayerNameDialog() {
        final FragmentManager manager = getFragmentManager();
        final DialogFragment dialog = new DialogLayerName();
        dialog.show(manager, DIALOG_STRING);
    }
    public void showLayerEffectDialog() {
        final FragmentManager manager = getFragmentManager();
        final DialogFragment dialog = new DialogLayerEffect();
        dialog.show(manager, DIALOG_STRING);
    }

    // settings >>
    private void reflectSettings() {
        nSetMultiThread(true);
        nSetViewAA(mSetting.mViewAA);
        nSetBrushInterpolate(mSetting.mInterpolate);
        nSetPixelGrid(mSetting.mPixelGrid);

        mView.UI().mShowBrushSize = mSetting.mBrushSize;
        UITab tab = Tab();
        tab.mToolLeft = !mSetting.mToolbarRight;
        tab.mToolAlwaysLR = mSetting.mToolbarAlwaysLR;
        tab.mShowNavi = mSetting.mNavi;
        tab.mShowBrushOpaque = mSetting.mBrushOpaque;
        tab.mUseLayerFolder = mSetting.mLayerFolder;
        tab.mWideLayerPanel = mSetting.mLayerWide;

        mView.mDebugView = mSetting.mDebugView;
        nSetShowUpdateRegion(mSetting.mDebugView2);

        // Half resolution is also copied to the static BrushProperty flag, so brush code reads the
        // same value.
        mView.mHalfResolution = mSetting.mHalfResolution;
        BrushProperty.sHalfResolution = mSetting.mHalfResolution;
        if (mSetting.mOldScroll) {
            mView.mCanvasCacheMode = 0;
        } else {
            mView.mCanvasCacheMode = 1;
        }
    }
    // << settings

    public void showNewDialog() {
        final FragmentManager manager = getFragmentManager();
        final DialogFragment dialog = new DialogNew();
        dialog.show(manager, DIALOG_STRING);
    }

    public void showBlendDialog() {
        final FragmentManager manager = getFragmentManager();
        final DialogFragment dialog = new DialogBlend();
        dialog.show(manager, DIALOG_STRING);
    }
    public void showBlendFolderDialog() {
        final FragmentManager manager = getFragmentManager();
        final DialogFragment dialog = new DialogBlendFolder();
        dialog.show(manager, DIALOG_STRING);
    }

    /**
     * Decodes the shared image and opens it as an untitled, changed canvas. Read errors are
     * printed and the canvas stays empty.
     */
    void handleSendImage(Intent intent) {
        Uri imageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        if (imageUri != null) {
            Bitmap bitmap = null;
            try {
                bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), imageUri);
                nOpenBitmap(bitmap);
                // As openBitmap does. In onCreate the panels are not built yet; the first layout
                // builds and fills them.
                setFilename(null);
                setChanged();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Replaces the canvas with the bitmap, clears the file name and marks it changed, so Save asks
     * for a new name.
     */
    private void openBitmap(Bitmap bmp) {
        nOpenBitmap(bmp);
        setFilename(null);
        setChanged();
        mView.afterOpenCanvas();
    }
    /**
     * Passes the bitmap to nImportBitmap and refreshes; the file name is kept.
     */
    private void importBitmap(Bitmap bmp) {
        nImportBitmap(bmp);
        afterEditCanvas();
    }

    /**
     * Keeps only the read and write grant bits from the result flags before taking the persistent
     * permission, then stores the tree URI string in settings.
     */
    public void granExternalFolder(Intent data) {
        Uri uri = data.getData();
        Toast.makeText(this, uri.getPath(), Toast.LENGTH_LONG).show();
        int takeFlags = data.getFlags();
        takeFlags &= Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
        getContentResolver().takePersistableUriPermission(uri, takeFlags);
        mSetting.mGrantFolder = uri.toString();
        mSetting.saveState();

        DocumentFile doc = DocumentFile.fromTreeUri(this, uri);
        final String fname = doc.getName();
        Toast.makeText(this, fname, Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results are dropped before any request code is looked at.
        if (resultCode != RESULT_OK) return;

        // Each group below tests the request code on its own; a code matches at most one flag.
        boolean open = (requestCode == REQUEST_GALLERY_OPEN);
        boolean imp = (requestCode == REQUEST_GALLERY_IMPORT);
        if (open || imp) {
            try {
                Uri uri = data.getData();
                // The stream is closed before the bitmap is used. Any failure, a null URI or
                // decode among them, is ignored and nothing opens.
                InputStream is = getContentResolver().openInputStream(uri);
                Bitmap bmp = BitmapFactory.decodeStream(is);
                is.close();
                if (open) openBitmap(bmp);
                if (imp) importBitmap(bmp);
            } catch (Exception e) {}
        }

        boolean bb = (requestCode == REQUEST_GALLERY_BRUSH_BITMAP);
        boolean bbw = (requestCode == REQUEST_GALLERY_BRUSH_BITMAP_WC);
        boolean sc = (requestCode == REQUEST_GALLERY_BRUSH_SCATTER);
        boolean scw = (requestCode == REQUEST_GALLERY_BRUSH_SCATTER_WC);
        boolean scm = (requestCode == REQUEST_GALLERY_BRUSH_SCATTER_MIX);
        boolean ro = (requestCode == REQUEST_GALLERY_BRUSH_ROLLER);
        boolean pa = (requestCode == REQUEST_GALLERY_BRUSH_PATTERN);

        boolean brush = false;
        if (bb || bbw) brush = true;
        if (sc || scw || scm) brush = true;
        if (ro) brush = true;
        if (pa) brush = true;
        if (brush) {
            try {
                // Filled by openFitBitmap; the shown code does not read it afterwards.
                int s[] = new int[2];
                Bitmap b = AppMisc.openFitBitmap(this, data.getData(),
                        MAX_BRUSH_WIDTH, MAX_BRUSH_HEIGHT, s);
                if (bb) addMaterialBrush(0, b);
                if (bbw) addMaterialBrush(1, b);
                if (sc) addMaterialBrush(2, b);
                if (scw) addMaterialBrush(3, b);
                if (scm) addMaterialBrush(4, b);
                if (ro) addMaterialBrush(5, b);
                if (pa) addMaterialBrush(6, b);
            } catch (Exception e) {}
        }

        // SAF result codes are checked only on API 19 and later.
        if (afterSAF()) {
            boolean expPsd = (requestCode == AppMisc.RESULT_EXPORT_PSD);
            boolean impPsd = (requestCode == AppMisc.RESULT_IMPORT_PSD);
            boolean impBs = (requestCode == AppMisc.RESULT_IMPORT_BS);
            boolean expMdp = (requestCode == AppMisc.RESULT_EXPORT_MDP);
            boolean jpeg = (requestCode == AppMisc.RESULT_EXPORT_JPG);
            boolean png = (requestCode == AppMisc.RESULT_EXPORT_PNG);
            boolean pngT = (requestCode == AppMisc.RESULT_EXPORT_PNG_TRANS);
            boolean gran = (requestCode == AppMisc.RESULT_TREE);
            if (gran) {
                granExternalFolder(data);
            }

            if (impPsd) {
                new AsyncImportPsd(this).execute(data);
            }
            if (expMdp) {
                new AsyncExportMdp(this).execute(data);
            }
            if (impBs) {
                new AsyncImportBs(this).execute(data);
            }

            // The PSD is first written to a millisecond-named file in the tmp folder, then
            // AsyncExportPsd copies it to the chosen document.
            if (expPsd) {
                DocumentFile doc = DocumentFile.fromSingleUri(this, data.getData());
                String name = String.valueOf(System.currentTimeMillis()) + ".psd";
                String fnPsd = mView.exportPsd(name, true, false);
                File psdTmp = new File(fnPsd);
                new AsyncExportPsd(this).execute(psdTmp, doc);
            }

            // The image is rendered into tmp.jpg or tmp.png in the app's tmp folder, then copied
            // to the chosen document on this thread.
            if (jpeg || png || pngT) {
                DocumentFile doc = DocumentFile.fromSingleUri(this, data.getData());
                String tmp = AppMisc.getAppFolder(this, "LayerPaintHD/tmp") + "/";
                if (jpeg) {
                    tmp = tmp + "tmp.jpg";
                    saveJpeg(tmp);
                }
                if (png || pngT) {
                    tmp = tmp + "tmp.png";
                    savePng(tmp, pngT);
                }
                AppMisc.copyFile(this, new File(tmp), doc);
            }

        }
    }

    /**
     * Mirror of the restore in onCreate; also stores the brush correction and the current brush
     * and eraser indexes, then saves.
     */
    public void savePositionSettings() {
        mSetting.mFloatX = mView.UI().fo().mToolX;
        mSetting.mFloatY = mView.UI().fo().mToolY;
        mSetting.mUndoX = mView.UI().fu().mToolX;
        mSetting.mUndoY = mView.UI().fu().mToolY;
        mSetting.mBrushCorrection = mView.UI().fo().getBrushCorrection();
        mSetting.mBrushIndex = mView.UI().Tab().panelOption().brushIndex();
        mSetting.mEraserIndex = mView.UI().Tab().panelOption().eraserIndex();
        mSetting.saveState();
    }

    /**
     * The dialog is shown first, then a first preview with 0, 100, 100 is painted behind it.
     */
    public void beginFilterHue() {
        final FragmentManager manager = getFragmentManager();
        final DialogFragment dialog = new DialogFilterHue();
        dialog.show(manager, DIALOG_STRING);
        nFilterHuePreview(0, 100, 100);
        mView.paintAndInvalidate();
    }
    /**
     * First preview uses radius 10.0.
     */
    public void beginFilterGauss() {
        final FragmentManager manager = getFragmentManager();
        final DialogFragment dialog = new DialogFilterGauss();
        dialog.show(manager, DIALOG_STRING);
        nFilterGaussPreview(10.0f);
        mView.paintAndInvalidate();
    }
    /**
     * First preview uses a mosaic size of 10.
     */
    public void beginFilterMosaic() {
        final FragmentManager manager = getFragmentManager();
        final DialogFragment dialog = new DialogFilterMosaic();
        dialog.show(manager, DIALOG_STRING);
        nFilterMosaicPreview(10);
        mView.paintAndInvalidate();
    }

    /**
     * Inner class, so it uses this activity for its progress dialog and afterEditCanvas. The
     * filter runs on a worker thread, and the refresh waits for onPostExecute on the main thread.
     */
    public class FilterTask extends AsyncTask<Integer, Void, String> {
        public float mGaussValue = 1.0f;
        ProgressDialog dlg = new ProgressDialog(CanvasActivity.this);
        public FilterTask(Context context) { }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            dlg.setMessage("Processing...");
            // Not cancelable, so the user cannot touch the canvas while the filter runs.
            dlg.setCancelable(false);
            dlg.show();
        }

        @Override
        protected String doInBackground(Integer... integers) {
            // Codes 0 cloud, 1 sand and 2 gauss with mGaussValue; any other code runs nothing but
            // still refreshes afterwards.
            int c = integers[0].intValue();
            if (c == 0) nFilterCloud();
            if (c == 1) nFilterSand();
            if (c == 2) nFilterGauss(mGaussValue);
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            dlg.dismiss();
            afterEditCanvas();
        }
    }
}
