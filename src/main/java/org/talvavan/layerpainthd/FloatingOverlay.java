/*
 * Draws a floating toolbar over the painting view and turns touches on it into settings on
 * MainActivity's native calls. Each tool mode (brush, bucket, selection, gradient) has a strip of
 * square cells composed into a bitmap, plus pull-down bitmaps that open from some cells and offer
 * choices as vertical rows. A touch goes through onTouchDown, which picks the cell and opens a
 * pull-down, then onTouchMove, which tracks the hovered row or drags the bar, then onTouchUp,
 * which applies the chosen row natively and recomposes the images. onOverlay must run between
 * these calls, because it places the open pull-down and the transform OK and Cancel buttons and
 * records the rectangles that later touches are hit-tested against. The brush snap guides
 * (parallel line, radial centre, ellipse centre, two vanishing lines) are also placed on the full
 * screen through the same touch calls while snap setting is on.
 */
package org.talvavan.layerpainthd;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import java.util.ArrayList;

public class FloatingOverlay {
    /**
     * Compared against MainActivity.nFloatingToolbarMode(); visible() and onOverlay show a bar
     * only for the four non-zero modes, and toolBitmap falls back to the brush strip for any other
     * value.
     */
    static final int FLOAT_NONE = 0;
    static final int FLOAT_BRUSH = 1;
    static final int FLOAT_BUCKET = 2;
    static final int FLOAT_SELECT = 3;
    static final int FLOAT_GRAD = 4;

    /**
     * The order of these values is also the row order of the snap pull-down: onTouchUp passes the
     * chosen row index straight to nSetSnapMode, so the icon list built in initBrushImage must
     * stay in this order; SNAP_MAX is the row count.
     */
    static final int SNAP_NONE = 0;
    static final int SNAP_PARA = 1;
    static final int SNAP_XY = 2;
    static final int SNAP_RADIAL = 3;
    static final int SNAP_VANISH = 4;
    static final int SNAP_ELLIPSE= 5;
    static final int SNAP_MAX = 6;

    /**
     * Vanishing-point setup places two lines in turn: ONE while the first is dragged, ONE_DONE
     * after its release, TWO while the second is dragged; onTouchUp sends both lines once TWO is
     * released.
     */
    static final int VANISH_NONE = 0;
    static final int VANISH_ONE = 1;
    static final int VANISH_ONE_DONE = 2;
    static final int VANISH_TWO = 3;

    private boolean mEnabled = false;
    private int mWidth = 32;
    private int mHeight = 32;

    /**
     * Side of one square cell in pixels; every bitmap is sized in whole cells, and cell and row
     * indices are found by dividing touch offsets by it.
     */
    private int mToolUnit = 50;
    /**
     * Top-left corner of the bar in view pixels, moved by dragging the handle cell and clamped to
     * the view by forceToolPos.
     */
    public int mToolX = 4;
    public int mToolY = 4;

    /**
     * Finger position relative to the bar corner at touch down, so a drag keeps the same point of
     * the bar under the finger instead of jumping the corner to it.
     */
    private int mTouchOfsX = 0;
    private int mTouchOfsY = 0;

    /**
     * Row under the finger in whichever pull-down is open, or -1 for none; one value serves all
     * pull-downs and is reset on every down and move.
     */
    private int mSubIndex = -1;
    /**
     * mSnapSetting is on while the user places snap guides on the screen. mSnapSettingUpped stays
     * false until the release of the tap that turned setting on, so that release does not end the
     * setting at once.
     */
    private boolean mSnapSetting = false;
    private boolean mSnapSettingUpped = false;

    /**
     * Guide points are kept in view pixels for drawing in onOverlay; the copies sent to native
     * code are halved when the view runs at half resolution.
     */
    private float mSnapParaX;
    private float mSnapParaY;
    private float mSnapParaX2;
    private float mSnapParaY2;
    private float mSnapRadialX;
    private float mSnapRadialY;
    private float mSnapVanishX;
    private float mSnapVanishY;
    private float mSnapVanishX2;
    private float mSnapVanishY2;
    private float mSnapVanishX3;
    private float mSnapVanishY3;
    private float mSnapVanishX4;
    private float mSnapVanishY4;
    /**
     * The first choice of vanishing-point snap opens setting by itself, and the first choice of
     * ellipse snap centres it on the canvas; later choices do neither.
     */
    private boolean mFirstVanishSelect = true;
    private float mSnapEllipseX;
    private float mSnapEllipseY;
    private boolean mFirstEllipseSelect = true;

    /**
     * Currently shown choice for each button; each doubles as the index of the icon drawn in that
     * cell and mirrors the value last sent to native code.
     */
    private int mBrushSnapIndex = 0;
    private int mBrushAAIndex = 0;
    private int mBrushCorrectionIndex = 0;
    private int mBucketAAIndex = 0;
    private int mGradModeIndex = 0;
    private int mGradFillIndex = 0;
    private int mSelectModeIndex = 0;
    private int mBucketExtendIndex = 0;
    private int mSnapVanishPhase = VANISH_NONE;
    /**
     * Set when a touch lands on the transform OK or Cancel button, highlighted by onOverlay and
     * acted on at release.
     */
    private boolean mTouchTransformOk = false;
    private boolean mTouchTransformCancel = false;

    /**
     * Bounds of the pull-down, OK and Cancel buttons as last drawn by onOverlay; touch handling
     * hit-tests against these, so they are only as current as the last overlay pass.
     */
    private Rect mPopupRect = null;
    private Rect mOkRect = null;
    private Rect mCancelRect = null;

    /**
     * mTouching means the current touch began on the bar; mDragging means it began on the handle
     * cell. The Down flags say which pull-down is open and are set only by onTouchDown.
     */
    private boolean mTouching = false;
    private boolean mDragging = false;
    private boolean mSnapDown = false;
    private boolean mAADown = false;
    private boolean mCorrectionDown = false;
    private boolean mExtendDown = false;
    private boolean mSelectModeDown = false;
    private boolean mSelectEditDown = false;
    private boolean mGradModeDown = false;
    private boolean mGradFillDown = false;
    private boolean mUpdateViewOnUp = false;

    private Bitmap mToolOk = null;
    private Bitmap mToolCancel = null;
    private Bitmap mToolPulldownBG = null;
    private Bitmap mToolPulldownBG2 = null;
    private Bitmap mToolPulldownHilight = null;
    private Bitmap mToolPulldownHilight2 = null;

    private Bitmap mToolBrush = null;
    private Bitmap mToolBrushPanel = null;

    private Bitmap mToolSnap = null;
    private ArrayList<Bitmap> mToolSnapIcon = null;
    private Bitmap mToolSnapButton = null;

    private Bitmap mToolAA = null;
    private ArrayList<Bitmap> mToolAAIcon = null;

    private Bitmap mToolCorrection = null;
    private ArrayList<Bitmap> mToolCorrectionIcon = null;

    private Bitmap mToolBucket = null;
    private Bitmap mToolBucketPanel = null;
    /**
     * Column indices of the bucket strip.
     */
    static final int BUCKET_HANDLE = 0;
    static final int BUCKET_AA = 1;
    static final int BUCKET_EXTEND = 2;

    private Bitmap mToolExtend = null;
    private ArrayList<Bitmap> mToolExtendIcon = null;
    static final int EXTEND_MAX = 3;

    private Bitmap mToolSelect = null;
    private Bitmap mToolSelectPanel = null;

    private Bitmap mToolSelectMode = null;
    private ArrayList<Bitmap> mToolSelectModeIcon = null;

    private Bitmap mToolSelectClear = null;
    private Bitmap mToolSelectOption = null;

    private Bitmap mToolSelectEdit = null;
    private ArrayList<Bitmap> mToolSelectEditIcon = null;

    private Bitmap mToolGrad = null;
    private Bitmap mToolGradPanel = null;

    private Bitmap mToolGradMode = null;
    private ArrayList<Bitmap> mToolGradModeIcon = null;

    private Bitmap mToolGradFill = null;
    private ArrayList<Bitmap> mToolGradFillIcon = null;

    /**
     * Number of stroke-correction levels, and so the row count of the correction pull-down.
     */
    static final int TEBURE_MAX = 6;
    /**
     * Column indices of the selection strip. The edit icon is two cells wide, so SELECT_EDIT and
     * SELECT_EDIT2 both open the edit pull-down; SELECT_NUM is the strip width in cells.
     */
    static final int SELECT_HANDLE = 0;
    static final int SELECT_MODE = 1;
    static final int SELECT_CLEAR = 2;
    static final int SELECT_EDIT = 3;
    static final int SELECT_EDIT2 = 4;
    static final int SELECT_OPTION = 5;
    static final int SELECT_NUM = 6;
    /**
     * Rows of the edit pull-down; the same values are passed to nSelectCutCopyPaste. EDIT_MAX is
     * the row count and also the index of the extra icon shown on the strip's edit cell.
     */
    static final int EDIT_CUT = 0;
    static final int EDIT_COPY = 1;
    static final int EDIT_COPY2 = 2;
    static final int EDIT_PASTE = 3;
    static final int EDIT_TRANSFORM = 4;
    static final int EDIT_FREE = 5;
    static final int EDIT_FREE2 = 6;
    static final int EDIT_MAX = 7;

    static final int GRAD_HANDLE = 0;
    static final int GRAD_MODE = 1;
    static final int GRAD_FILL = 2;

    static final int BRUSH_HANDLE = 0;
    static final int BRUSH_SNAP = 1;
    static final int BRUSH_SNAPSETTING = 2;
    static final int BRUSH_AA = 3;
    static final int BRUSH_CORRECT = 4;

    private MainActivity mAct = null;

    /**
     * The rectangles are created before doResize because onOverlay and touch handling read them
     * without null checks, and doResize builds every bitmap for the starting cell size.
     */
    public FloatingOverlay(MainActivity act, int toolUnit) {
        mAct = act;
        mPopupRect = new Rect();
        mOkRect = new Rect();
        mCancelRect = new Rect();
        doResize(toolUnit);
    }

    /**
     * Decodes a drawable and stretches it into a new w by h ARGB bitmap, so icons always match the
     * current cell size whatever the resource's own size.
     */
    private Bitmap floatResource(int id, int w, int h) {
        Bitmap dest = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Bitmap bmp = BitmapFactory.decodeResource(mAct.getResources(), id);
        AppMisc.highQualityStretch(bmp, dest);
        return dest;
    }

    /**
     * The brush strip is five cells wide: handle, snap, snap setting, anti-aliasing and
     * correction. Each pull-down is one cell wide and one cell tall per row, e.g. 50 by 300 for
     * the six snap modes at a 50-pixel cell.
     */
    private void initBrushImage() {
        mToolBrush = Bitmap.createBitmap(mToolUnit * 5, mToolUnit, Bitmap.Config.ARGB_8888);
        mToolBrushPanel = Bitmap.createBitmap(mToolUnit * 5, mToolUnit, Bitmap.Config.ARGB_8888);
        Bitmap bmp = BitmapFactory.decodeResource(mAct.getResources(), R.drawable.float_brush);
        AppMisc.highQualityStretch(bmp, mToolBrushPanel);

        mToolSnap = Bitmap.createBitmap(mToolUnit, mToolUnit * SNAP_MAX, Bitmap.Config.ARGB_8888);
        mToolSnapIcon = new ArrayList<Bitmap>();
        // Added in SNAP_ order, since a snap value is used directly as an index here.
        mToolSnapIcon.add(floatResource(R.drawable.snap_off, mToolUnit, mToolUnit));
        mToolSnapIcon.add(floatResource(R.drawable.snap_para, mToolUnit, mToolUnit));
        mToolSnapIcon.add(floatResource(R.drawable.snap_grid, mToolUnit, mToolUnit));
        mToolSnapIcon.add(floatResource(R.drawable.snap_radial, mToolUnit, mToolUnit));
        mToolSnapIcon.add(floatResource(R.drawable.snap_vanish, mToolUnit, mToolUnit));
        mToolSnapIcon.add(floatResource(R.drawable.snap_ellipse, mToolUnit, mToolUnit));
        mToolSnapButton = floatResource(R.drawable.snap_button, mToolUnit, mToolUnit);

        mToolAA = Bitmap.createBitmap(mToolUnit, mToolUnit * 2, Bitmap.Config.ARGB_8888);
        mToolAAIcon = new ArrayList<Bitmap>();
        // Row 0 turns anti-aliasing on and row 1 off, as onTouchUp reads them; this list is also
        // used by the bucket strip.
        mToolAAIcon.add(floatResource(R.drawable.aa_on, mToolUnit, mToolUnit));
        mToolAAIcon.add(floatResource(R.drawable.aa_off, mToolUnit, mToolUnit));

        mToolCorrection = Bitmap.createBitmap(mToolUnit, mToolUnit * TEBURE_MAX, Bitmap.Config.ARGB_8888);
        mToolCorrectionIcon = new ArrayList<Bitmap>();
        mToolCorrectionIcon.add(floatResource(R.drawable.snap_correction, mToolUnit, mToolUnit));
        mToolCorrectionIcon.add(floatResource(R.drawable.snap_correction1, mToolUnit, mToolUnit));
        mToolCorrectionIcon.add(floatResource(R.drawable.snap_correction2, mToolUnit, mToolUnit));
        mToolCorrectionIcon.add(floatResource(R.drawable.snap_correction3, mToolUnit, mToolUnit));
        mToolCorrectionIcon.add(floatResource(R.drawable.snap_correction4, mToolUnit, mToolUnit));
        mToolCorrectionIcon.add(floatResource(R.drawable.snap_correction5, mToolUnit, mToolUnit));

        // Needs the pull-down background and highlight images, so initEtcImage must already have
        // run.
        updateBrushImage();
    }

    /**
     * Recomposes the brush strip and its three pull-downs from the current indices and mSubIndex;
     * called after every change of choice or hovered row.
     */
    private void updateBrushImage() {
        Paint paint = new Paint();
        Paint paintSB = new Paint();
        // The snap-setting button is drawn at alpha 32 for no-snap and grid snap, the modes for
        // which onTouchDown refuses to open setting.
        if (mBrushSnapIndex == SNAP_NONE) {
            paintSB.setAlpha(128 / 4);
        }
        if (mBrushSnapIndex == SNAP_XY) {
            paintSB.setAlpha(128 / 4);
        }

        // The strip is cleared first because it is redrawn in place; otherwise transparent parts
        // of new icons would show the old ones through.
        mToolBrush.eraseColor(Color.TRANSPARENT);
        Canvas canvas = new Canvas(mToolBrush);
        canvas.drawBitmap(mToolBrushPanel, 0, 0, null);
        canvas.drawBitmap(mToolSnapIcon.get(mBrushSnapIndex), mToolUnit * BRUSH_SNAP, 0, null);
        canvas.drawBitmap(mToolSnapButton, mToolUnit * BRUSH_SNAPSETTING, 0, paintSB);
        canvas.drawBitmap(mToolAAIcon.get(mBrushAAIndex), mToolUnit * BRUSH_AA, 0, null);
        canvas.drawBitmap(mToolCorrectionIcon.get(mBrushCorrectionIndex), mToolUnit * BRUSH_CORRECT, 0, null);

        Canvas snapCanvas = new Canvas(mToolSnap);
        // Row i goes at y = i * cell: background, icon, then the highlight over the row matching
        // mSubIndex.
        for (int i = 0; i < SNAP_MAX; i++) {
            snapCanvas.drawBitmap(mToolPulldownBG, 0, mToolUnit * i, paint);
            snapCanvas.drawBitmap(mToolSnapIcon.get(i), 0, mToolUnit * i, paint);
            if (mSubIndex == i) {
                snapCanvas.drawBitmap(mToolPulldownHilight, 0, mToolUnit * i, paint);
            }
        }

        Canvas aaCanvas = new Canvas(mToolAA);
        for (int i = 0; i < 2; i++) {
            aaCanvas.drawBitmap(mToolPulldownBG, 0, mToolUnit * i, paint);
            aaCanvas.drawBitmap(mToolAAIcon.get(i), 0, mToolUnit * i, paint);
            if (mSubIndex == i) {
                aaCanvas.drawBitmap(mToolPulldownHilight, 0, mToolUnit * i, paint);
            }
        }

        Canvas correctionCanvas = new Canvas(mToolCorrection);
        for (int i = 0; i < TEBURE_MAX; i++) {
            correctionCanvas.drawBitmap(mToolPulldownBG, 0, mToolUnit * i, paint);
            correctionCanvas.drawBitmap(mToolCorrectionIcon.get(i), 0, mToolUnit * i, paint);
            if (mSubIndex == i) {
                correctionCanvas.drawBitmap(mToolPulldownHilight, 0, mToolUnit * i, paint);
            }
        }
    }

    /**
     * The bucket strip is three cells wide: handle, anti-aliasing and fill extension. It reuses
     * mToolAAIcon, so initBrushImage must run first.
     */
    private void initBucketImage() {
        mToolBucket = Bitmap.createBitmap(mToolUnit * 3, mToolUnit, Bitmap.Config.ARGB_8888);
        mToolBucketPanel = Bitmap.createBitmap(mToolUnit * 3, mToolUnit, Bitmap.Config.ARGB_8888);
        Bitmap bmp = BitmapFactory.decodeResource(mAct.getResources(), R.drawable.float_bucket);
        AppMisc.highQualityStretch(bmp, mToolBucketPanel);

        mToolExtend = Bitmap.createBitmap(mToolUnit, mToolUnit * EXTEND_MAX, Bitmap.Config.ARGB_8888);
        mToolExtendIcon = new ArrayList<Bitmap>();
        mToolExtendIcon.add(floatResource(R.drawable.bucket_extend0, mToolUnit, mToolUnit));
        mToolExtendIcon.add(floatResource(R.drawable.bucket_extend1, mToolUnit, mToolUnit));
        mToolExtendIcon.add(floatResource(R.drawable.bucket_extend2, mToolUnit, mToolUnit));

        updateBucketImage();
    }

    /**
     * Recomposes the bucket strip and its extension pull-down; the anti-aliasing pull-down drawn
     * for the bucket is the brush one, built in updateBrushImage.
     */
    private void updateBucketImage() {
        Paint paint = new Paint();
        mToolBucket.eraseColor(Color.TRANSPARENT);
        mToolExtend.eraseColor(Color.BLUE);
        Canvas canvas = new Canvas(mToolBucket);
        canvas.drawBitmap(mToolBucketPanel, 0, 0, null);
        canvas.drawBitmap(mToolAAIcon.get(mBucketAAIndex), mToolUnit * BUCKET_AA, 0, null);
        canvas.drawBitmap(mToolExtendIcon.get(mBucketExtendIndex), mToolUnit * BUCKET_EXTEND, 0, null);

        Canvas extendCanvas = new Canvas(mToolExtend);
        for (int i = 0; i < EXTEND_MAX; i++) {
            extendCanvas.drawBitmap(mToolPulldownBG, 0, mToolUnit * i, paint);
            extendCanvas.drawBitmap(mToolExtendIcon.get(i), 0, mToolUnit * i, paint);
            if (mSubIndex == i) {
                extendCanvas.drawBitmap(mToolPulldownHilight, 0, mToolUnit * i, paint);
            }
        }
    }

    /**
     * The selection strip is six cells wide. Edit icons are two cells wide and eight are loaded:
     * seven pull-down rows plus the one shown on the strip.
     */
    private void initSelectImage() {
        mToolSelect = Bitmap.createBitmap(mToolUnit * SELECT_NUM, mToolUnit, Bitmap.Config.ARGB_8888);
        mToolSelectPanel = Bitmap.createBitmap(mToolUnit * SELECT_NUM, mToolUnit, Bitmap.Config.ARGB_8888);
        Bitmap bmp = BitmapFactory.decodeResource(mAct.getResources(), R.drawable.float_select);
        AppMisc.highQualityStretch(bmp, mToolSelectPanel);

        mToolSelectMode = Bitmap.createBitmap(mToolUnit, mToolUnit * 2, Bitmap.Config.ARGB_8888);
        mToolSelectModeIcon = new ArrayList<Bitmap>();
        mToolSelectModeIcon.add(floatResource(R.drawable.select_rect, mToolUnit, mToolUnit));
        mToolSelectModeIcon.add(floatResource(R.drawable.select_lasso, mToolUnit, mToolUnit));

        mToolSelectClear = floatResource(R.drawable.select_clear, mToolUnit, mToolUnit);

        mToolSelectOption = floatResource(R.drawable.select_option, mToolUnit, mToolUnit);

        mToolSelectEdit = Bitmap.createBitmap(mToolUnit * 2, mToolUnit * EDIT_MAX, Bitmap.Config.ARGB_8888);
        mToolSelectEditIcon = new ArrayList<Bitmap>();
        mToolSelectEditIcon.add(floatResource(R.drawable.select_edit_cut, mToolUnit * 2, mToolUnit));
        mToolSelectEditIcon.add(floatResource(R.drawable.select_edit_copy, mToolUnit * 2, mToolUnit));
        mToolSelectEditIcon.add(floatResource(R.drawable.select_edit_copy_merged, mToolUnit * 2, mToolUnit));
        mToolSelectEditIcon.add(floatResource(R.drawable.select_edit_paste, mToolUnit * 2, mToolUnit));
        mToolSelectEditIcon.add(floatResource(R.drawable.select_edit_transform, mToolUnit * 2, mToolUnit));
        mToolSelectEditIcon.add(floatResource(R.drawable.select_edit_free, mToolUnit * 2, mToolUnit));
        mToolSelectEditIcon.add(floatResource(R.drawable.select_edit_free2, mToolUnit * 2, mToolUnit));
        mToolSelectEditIcon.add(floatResource(R.drawable.select_edit_edit, mToolUnit * 2, mToolUnit));

        updateSelectImage();
    }

    /**
     * Recomposes the selection strip and its mode and edit pull-downs; it asks native code each
     * time, so it is rerun after touches that may change the selection.
     */
    private void updateSelectImage() {
        Paint paint = new Paint();
        Paint paintClear = new Paint();
        // The clear button is drawn at alpha 32 when native code reports no selection.
        if (!MainActivity.nSelectExists()) {
            paintClear.setAlpha(128 / 4);
        }

        mToolSelect.eraseColor(Color.TRANSPARENT);
        Canvas canvas = new Canvas(mToolSelect);
        canvas.drawBitmap(mToolSelectPanel, 0, 0, null);
        canvas.drawBitmap(mToolSelectModeIcon.get(mSelectModeIndex), mToolUnit * SELECT_MODE, 0, null);
        canvas.drawBitmap(mToolSelectClear, mToolUnit * SELECT_CLEAR, 0, paintClear);
        // Index EDIT_MAX is the eighth icon, drawn across columns 3 and 4 of the strip.
        canvas.drawBitmap(mToolSelectEditIcon.get(EDIT_MAX), mToolUnit * SELECT_EDIT, 0, null);
        canvas.drawBitmap(mToolSelectOption, mToolUnit * SELECT_OPTION, 0, null);

        Canvas modeCanvas = new Canvas(mToolSelectMode);
        for (int i = 0; i < 2; i++) {
            modeCanvas.drawBitmap(mToolPulldownBG, 0, mToolUnit * i, paint);
            modeCanvas.drawBitmap(mToolSelectModeIcon.get(i), 0, mToolUnit * i, paint);
            if (mSubIndex == i) {
                modeCanvas.drawBitmap(mToolPulldownHilight, 0, mToolUnit * i, paint);
            }
        }

        Canvas editCanvas = new Canvas(mToolSelectEdit);
        // Rows that native code reports as unavailable are drawn at alpha 48; alpha is set back to
        // 255 after each icon so the next row's background and highlight are not dimmed.
        for (int i = 0; i < EDIT_MAX; i++) {
            editCanvas.drawBitmap(mToolPulldownBG2, 0, mToolUnit * i, paint);
            paint.setAlpha(255);
            if (!MainActivity.nSelectCutCopyPasteEnabled(i)) {
                paint.setAlpha(48);
            }
            editCanvas.drawBitmap(mToolSelectEditIcon.get(i), 0, mToolUnit * i, paint);
            paint.setAlpha(255);
            if (mSubIndex == i) {
                editCanvas.drawBitmap(mToolPulldownHilight2, 0, mToolUnit * i, null);
            }
        }
    }

    /**
     * The gradient strip is three cells wide: handle, mode and fill, each opening a two-row
     * pull-down.
     */
    private void initGradImage() {
        mToolGrad = Bitmap.createBitmap(mToolUnit * 3, mToolUnit, Bitmap.Config.ARGB_8888);
        mToolGradPanel = Bitmap.createBitmap(mToolUnit * 3, mToolUnit, Bitmap.Config.ARGB_8888);
        Bitmap bmp = BitmapFactory.decodeResource(mAct.getResources(), R.drawable.float_grad);
        AppMisc.highQualityStretch(bmp, mToolGradPanel);

        mToolGradMode = Bitmap.createBitmap(mToolUnit, mToolUnit * 2, Bitmap.Config.ARGB_8888);
        mToolGradModeIcon = new ArrayList<Bitmap>();
        mToolGradModeIcon.add(floatResource(R.drawable.grad_linear, mToolUnit, mToolUnit));
        mToolGradModeIcon.add(floatResource(R.drawable.grad_circular, mToolUnit, mToolUnit));

        mToolGradFill = Bitmap.createBitmap(mToolUnit, mToolUnit * 2, Bitmap.Config.ARGB_8888);
        mToolGradFillIcon = new ArrayList<Bitmap>();
        mToolGradFillIcon.add(floatResource(R.drawable.grad_forebg, mToolUnit, mToolUnit));
        mToolGradFillIcon.add(floatResource(R.drawable.grad_fore, mToolUnit, mToolUnit));

        updateGradImage();
    }

    private void updateGradImage() {
        Paint paint = new Paint();

        mToolGrad.eraseColor(Color.TRANSPARENT);
        Canvas canvas = new Canvas(mToolGrad);
        canvas.drawBitmap(mToolGradPanel, 0, 0, null);
        canvas.drawBitmap(mToolGradModeIcon.get(mGradModeIndex), mToolUnit * GRAD_MODE, 0, null);
        canvas.drawBitmap(mToolGradFillIcon.get(mGradFillIndex), mToolUnit * GRAD_FILL, 0, null);

        Canvas modeCanvas = new Canvas(mToolGradMode);
        for (int i = 0; i < 2; i++) {
            modeCanvas.drawBitmap(mToolPulldownBG, 0, mToolUnit * i, paint);
            modeCanvas.drawBitmap(mToolGradModeIcon.get(i), 0, mToolUnit * i, paint);
            if (mSubIndex == i) {
                modeCanvas.drawBitmap(mToolPulldownHilight, 0, mToolUnit * i, paint);
            }
        }

        Canvas fillCanvas = new Canvas(mToolGradFill);
        for (int i = 0; i < 2; i++) {
            fillCanvas.drawBitmap(mToolPulldownBG, 0, mToolUnit * i, paint);
            fillCanvas.drawBitmap(mToolGradFillIcon.get(i), 0, mToolUnit * i, paint);
            if (mSubIndex == i) {
                fillCanvas.drawBitmap(mToolPulldownHilight, 0, mToolUnit * i, paint);
            }
        }
    }

    /**
     * Shared images used by every strip: OK and Cancel buttons and two-cell variants of the
     * pull-down background and highlight for the wide edit and transform rows.
     */
    private void initEtcImage() {
        mToolOk = Bitmap.createBitmap(mToolUnit * 2, mToolUnit, Bitmap.Config.ARGB_8888);
        Bitmap bmp = BitmapFactory.decodeResource(mAct.getResources(), R.drawable.float_ok);
        AppMisc.highQualityStretch(bmp, mToolOk);

        mToolCancel = Bitmap.createBitmap(mToolUnit * 2, mToolUnit, Bitmap.Config.ARGB_8888);
        bmp = BitmapFactory.decodeResource(mAct.getResources(), R.drawable.float_cancel);
        AppMisc.highQualityStretch(bmp, mToolCancel);

        mToolPulldownBG = Bitmap.createBitmap(mToolUnit, mToolUnit, Bitmap.Config.ARGB_8888);
        bmp = BitmapFactory.decodeResource(mAct.getResources(), R.drawable.pd_bg);
        AppMisc.highQualityStretch(bmp, mToolPulldownBG);

        mToolPulldownBG2 = Bitmap.createBitmap(mToolUnit * 2, mToolUnit, Bitmap.Config.ARGB_8888);
        bmp = BitmapFactory.decodeResource(mAct.getResources(), R.drawable.pd_bg2);
        AppMisc.highQualityStretch(bmp, mToolPulldownBG2);

        mToolPulldownHilight = Bitmap.createBitmap(mToolUnit, mToolUnit, Bitmap.Config.ARGB_8888);
        bmp = BitmapFactory.decodeResource(mAct.getResources(), R.drawable.pd_hilight);
        AppMisc.highQualityStretch(bmp, mToolPulldownHilight);

        mToolPulldownHilight2 = Bitmap.createBitmap(mToolUnit * 2, mToolUnit, Bitmap.Config.ARGB_8888);
        bmp = BitmapFactory.decodeResource(mAct.getResources(), R.drawable.pd_hilight2);
        AppMisc.highQualityStretch(bmp, mToolPulldownHilight2);
    }

    /**
     * The order matters: the shared images come first because each update method draws them, and
     * the brush images come before the bucket ones because the bucket strip uses the brush
     * anti-aliasing icons. Every bitmap is rebuilt for the new cell size.
     */
    public void doResize(int toolUnit) {
        mToolUnit = toolUnit;

        initEtcImage();
        initBrushImage();
        initBucketImage();
        initSelectImage();
        initGradImage();
    }

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    /**
     * Picks the strip for the current native mode; any mode other than bucket, selection or
     * gradient gets the brush strip, which sets the size used for hit tests and clamping.
     */
    private Bitmap toolBitmap() {
        int mode = MainActivity.nFloatingToolbarMode();
        Bitmap src = mToolBrush;
        if (mode == FLOAT_BUCKET) {
            src = mToolBucket;
        }
        if (mode == FLOAT_SELECT) {
            src = mToolSelect;
        }
        if (mode == FLOAT_GRAD) {
            src = mToolGrad;
        }
        return src;
    }

    /**
     * Returns the cell column under a point, or -1 outside the strip. With a 50-pixel cell and the
     * bar at x 4, gx 130 gives (130 - 4) / 50 = 2, the third cell.
     */
    private int insideIndex(float gx, float gy) {
        Bitmap src = toolBitmap();
        if (gx < mToolX || gy < mToolY) return -1;
        if (mToolX+src.getWidth() < gx || mToolY+src.getHeight() < gy) return -1;
        return (int)((gx-mToolX)/mToolUnit);
    }

    /**
     * Built fresh from the current position and strip size, so callers can keep or change it.
     */
    public Rect toolRect() {
        Bitmap src = toolBitmap();
        return new Rect(mToolX,mToolY,mToolX+src.getWidth(),mToolY+src.getHeight());
    }
    public Rect okRect() {
        return mOkRect;
    }
    public Rect cancelRect() {
        return mCancelRect;
    }
    /**
     * Only counts while native code reports a selection transform in progress, using rectangles
     * that onOverlay set while drawing the buttons.
     */
    public boolean insideOkCancel(int x, int y) {
        if (MainActivity.nSelectTransforming()) {
            if (okRect().contains(x,y)) return true;
            else
            if (cancelRect().contains(x,y)) return true;
        }
        return false;
    }

    /**
     * Keeps the strip inside the view. Maximum limits are applied before minimum ones, so when the
     * view is smaller than the strip the top or left edge stays on screen.
     */
    private void forceToolPos() {
        Bitmap src = toolBitmap();
        int maxy = mHeight - src.getHeight();
        // Outside side mode, one cell at the bottom of the view is kept clear.
        if (mAct.mView.UI().UITab().sideMode() == false) {
            maxy -= mToolUnit;
        }
        if (mToolX>mWidth-src.getWidth()) {
            mToolX=mWidth-src.getWidth();
        }
        if (mToolY>maxy) {
            mToolY=maxy;
        }
        // In side mode one cell is kept clear on the left when mToolLeft is set; otherwise the bar
        // may reach x 0.
        if (mAct.mView.UI().UITab().sideMode()) {
            int minx = mToolUnit;
            if (mAct.mView.UI().UITab().mToolLeft == false) minx=0;
            if (mToolX<minx) {
                mToolX=minx;
            }
        }
        else
        {
            if (mToolX<0) {
                mToolX=0;
            }
        }
        if (mToolY<0) {
            mToolY=0;
        }
    }

    public boolean snapSetting() {
        return mSnapSetting;
    }
    public boolean touching() { return mTouching; }
    /**
     * Enabled and in one of the four toolbar modes; onOverlay draws under the same conditions.
     */
    public boolean visible() {
        if (mEnabled == false) return false;

        int floatingMode = MainActivity.nFloatingToolbarMode();
        if (floatingMode == FLOAT_BRUSH) return true;
        if (floatingMode == FLOAT_BUCKET) return true;
        if (floatingMode == FLOAT_SELECT) return true;
        if (floatingMode == FLOAT_GRAD) return true;
        return false;
    }

    /**
     * Draws the strip, the open pull-down, the transform buttons and the snap-setting layer, and
     * records their rectangles for touch handling.
     */
    public void onOverlay(Canvas canvas) {
        if (mEnabled == false) return;

        int floatingMode = MainActivity.nFloatingToolbarMode();

        // Clamping here applies any change in view size or strip width since the last frame before
        // anything is placed.
        forceToolPos();
        if (floatingMode == FLOAT_BRUSH) {
            canvas.drawBitmap(mToolBrush, mToolX, mToolY, null);
        }
        if (floatingMode == FLOAT_BUCKET) {
            canvas.drawBitmap(mToolBucket, mToolX, mToolY, null);
        }
        if (floatingMode == FLOAT_SELECT) {
            canvas.drawBitmap(mToolSelect, mToolX, mToolY, null);
        }
        if (floatingMode == FLOAT_GRAD) {
            canvas.drawBitmap(mToolGrad, mToolX, mToolY, null);
        }
        // A pull-down opens under its cell: above the bar by its own height, or just below it when
        // the bar is in the top half. With a 1000-pixel view, the bar at y 800 and a 300-pixel
        // snap pull-down, it is drawn at y 500.
        if (mSnapDown) {
            Bitmap src = mToolSnap;
            int x=mToolX + mToolUnit * BRUSH_SNAP;
            int y=mToolY - src.getHeight();
            if (mToolY < mHeight / 2) {
                y = mToolY + mToolUnit;
            }
            canvas.drawBitmap(src, x, y, null);
            mPopupRect.set(x,y, x+src.getWidth(),y+src.getHeight());
        }

        // One anti-aliasing pull-down serves both strips; only its column differs, 3 for brush and
        // 1 for bucket.
        if (mAADown) {
            int idx = BRUSH_AA;
            if (floatingMode == FLOAT_BUCKET) idx = BUCKET_AA;

            Bitmap src = mToolAA;
            int x=mToolX + mToolUnit * idx;
            int y=mToolY - src.getHeight();
            if (mToolY < mHeight / 2) {
                y = mToolY + mToolUnit;
            }
            canvas.drawBitmap(src, x,y, null);
            mPopupRect.set(x,y, x+src.getWidth(),y+src.getHeight());
        }

        if (mCorrectionDown) {
            Bitmap src = mToolCorrection;
            int x=mToolX + mToolUnit * BRUSH_CORRECT;
            int y=mToolY - src.getHeight();
            if (mToolY < mHeight / 2) {
                y = mToolY + mToolUnit;
            }
            canvas.drawBitmap(src, x,y, null);
            mPopupRect.set(x,y, x+src.getWidth(),y+src.getHeight());
        }

        if (mExtendDown) {
            Bitmap src = mToolExtend;
            int x=mToolX + mToolUnit * BUCKET_EXTEND;
            int y=mToolY - src.getHeight();
            if (mToolY < mHeight / 2) {
                y = mToolY + mToolUnit;
            }
            canvas.drawBitmap(src, x,y, null);
            mPopupRect.set(x,y, x+src.getWidth(),y+src.getHeight());
        }

        if (mSelectModeDown) {
            Bitmap src = mToolSelectMode;
            int x=mToolX + mToolUnit * SELECT_MODE;
            int y=mToolY - src.getHeight();
            if (mToolY < mHeight / 2) {
                y = mToolY + mToolUnit;
            }
            canvas.drawBitmap(src, x,y, null);
            mPopupRect.set(x,y, x+src.getWidth(),y+src.getHeight());
        }

        if (mSelectEditDown) {
            Bitmap src = mToolSelectEdit;
            int x=mToolX + mToolUnit * SELECT_EDIT;
            int y=mToolY - src.getHeight();
            if (mToolY < mHeight / 2) {
                y = mToolY + mToolUnit;
            }
            canvas.drawBitmap(src, x,y, null);
            mPopupRect.set(x,y, x+src.getWidth(),y+src.getHeight());
        }

        // During a selection transform, OK and Cancel are stacked in two rows above the edit cell,
        // or below the bar in the top half, independent of any Down flag.
        if (MainActivity.nSelectTransforming()) {
            int x=mToolX + mToolUnit * SELECT_EDIT;
            int y=mToolY - mToolOk.getHeight() * 2;
            if (mToolY < mHeight / 2) {
                y = mToolY + mToolUnit;
            }
            canvas.drawBitmap(mToolPulldownBG2, x, y, null);
            canvas.drawBitmap(mToolOk, x, y, null);
            if (mTouchTransformOk) {
                canvas.drawBitmap(mToolPulldownHilight2, x, y, null);
            }
            mOkRect.set(x,y, x+mToolOk.getWidth(),y+mToolOk.getHeight());
            canvas.drawBitmap(mToolPulldownBG2, x, y + mToolUnit, null);
            canvas.drawBitmap(mToolCancel, x, y + mToolUnit, null);
            if (mTouchTransformCancel) {
                canvas.drawBitmap(mToolPulldownHilight2, x, y + mToolUnit, null);
            }
            mCancelRect.set(x,y + mToolUnit, x+mToolCancel.getWidth(),y + mToolUnit +mToolCancel.getHeight());
        }

        if (mGradModeDown) {
            Bitmap src = mToolGradMode;
            int x=mToolX + mToolUnit * GRAD_MODE;
            int y=mToolY - src.getHeight();
            if (mToolY < mHeight / 2) {
                y = mToolY + mToolUnit;
            }
            canvas.drawBitmap(src, x,y, null);
            mPopupRect.set(x,y, x+src.getWidth(),y+src.getHeight());
        }

        if (mGradFillDown) {
            Bitmap src = mToolGradFill;
            int x=mToolX + mToolUnit * GRAD_FILL;
            int y=mToolY - src.getHeight();
            if (mToolY < mHeight / 2) {
                y = mToolY + mToolUnit;
            }
            canvas.drawBitmap(src, x,y, null);
            mPopupRect.set(x,y, x+src.getWidth(),y+src.getHeight());
        }

        // Setting mode dims the whole view with black at alpha 64 and draws the guide for the
        // native snap mode in red: a line, a centre dot of radius 10, or the vanishing lines
        // placed so far.
        if (mSnapSetting) {
            Rect rect = new Rect();
            rect.set(0, 0, mWidth, mHeight);
            Paint paint = new Paint();
            paint.setColor(Color.BLACK);
            paint.setAlpha(128 / 2);
            canvas.drawRect(rect, paint);
            int snapMode = MainActivity.nGetSnapMode();
            if (snapMode == SNAP_PARA) {
                paint.setColor(Color.RED);
                paint.setStrokeWidth(5);
                canvas.drawLine(mSnapParaX, mSnapParaY, mSnapParaX2, mSnapParaY2, paint);
            }
            if (snapMode == SNAP_RADIAL) {
                paint.setColor(Color.RED);
                canvas.drawCircle(mSnapRadialX,mSnapRadialY,10,paint);
            }
            if (snapMode == SNAP_ELLIPSE) {
                paint.setColor(Color.RED);
                canvas.drawCircle(mSnapEllipseX,mSnapEllipseY,10,paint);
            }
            if (snapMode == SNAP_VANISH) {
                paint.setColor(Color.RED);
                paint.setStrokeWidth(5);
                // The first line shows from phase ONE onward, the second only in phase TWO.
                if (mSnapVanishPhase >= VANISH_ONE) {
                    canvas.drawLine(mSnapVanishX, mSnapVanishY, mSnapVanishX2, mSnapVanishY2, paint);
                }
                if (mSnapVanishPhase == VANISH_TWO) {
                    canvas.drawLine(mSnapVanishX3, mSnapVanishY3, mSnapVanishX4, mSnapVanishY4, paint);
                }
            }
        }
    }

    /**
     * Receives the view size, which bounds the bar and chooses which side pull-downs open on.
     */
    public void onSize(int w, int h) {
        mWidth = w;
        mHeight = h;
        forceToolPos();
    }

    /**
     * Works out the cell under the finger and sets the pull-down and button flags for it. Outside
     * the bar while snap setting is on, it starts a guide at the finger instead.
     */
    public void onTouchDown(float gx, float gy) {
        int floatingMode = MainActivity.nFloatingToolbarMode();
        int ix=(int)gx;
        int iy=(int)gy;
        int idx = insideIndex(gx, gy);
        mTouching = idx != -1;
        // The start point doubles as the end point so a guide exists even if the finger does not
        // move; onTouchMove moves the end.
        if (mSnapSetting && mTouching == false) {
            if (mBrushSnapIndex == SNAP_PARA) {
                mSnapParaX = gx;
                mSnapParaY = gy;
                mSnapParaX2 = gx;
                mSnapParaY2 = gy;
            }
            if (mBrushSnapIndex == SNAP_RADIAL) {
                mSnapRadialX = gx;
                mSnapRadialY = gy;
            }
            if (mBrushSnapIndex == SNAP_ELLIPSE) {
                mSnapEllipseX = gx;
                mSnapEllipseY = gy;
            }
            // The two ifs run in order, so a touch in phase NONE starts only the first line, and a
            // touch after the first release starts the second; a touch in phase ONE or TWO changes
            // nothing here.
            if (mBrushSnapIndex == SNAP_VANISH) {
                if (mSnapVanishPhase == VANISH_NONE) {
                    mSnapVanishX = gx;
                    mSnapVanishY = gy;
                    mSnapVanishX2 = gx;
                    mSnapVanishY2 = gy;
                    mSnapVanishPhase = VANISH_ONE;
                }
                if (mSnapVanishPhase == VANISH_ONE_DONE) {
                    mSnapVanishX3 = gx;
                    mSnapVanishY3 = gy;
                    mSnapVanishX4 = gx;
                    mSnapVanishY4 = gy;
                    mSnapVanishPhase = VANISH_TWO;
                }
            }
        }

        // Only set for touches on the bar, since it is only used when dragging the handle.
        if (mTouching) {
            mTouchOfsX = (int)gx-mToolX;
            mTouchOfsY = (int)gy-mToolY;
        }
        // Column 0 is the handle; a miss gives -1 and so no drag.
        mDragging = idx == 0;
        mSubIndex = -1;
        if (floatingMode == FLOAT_BRUSH) {
            mAADown = idx == BRUSH_AA;
            mCorrectionDown = idx == BRUSH_CORRECT;
            mSnapDown = idx == BRUSH_SNAP;
            // Opening the snap pull-down leaves snap setting, since the mode may be about to
            // change.
            if (mSnapDown) {
                mSnapSetting = false;
            }
            // The setting button toggles setting only for modes with a guide to place, and each
            // time restarts the vanishing phases and marks the press as not yet released.
            if (idx == BRUSH_SNAPSETTING) {
                boolean canSetting = false;
                if (MainActivity.nGetSnapMode() == SNAP_PARA) {
                    canSetting = true;
                }
                if (MainActivity.nGetSnapMode() == SNAP_RADIAL) {
                    canSetting = true;
                }
                if (MainActivity.nGetSnapMode() == SNAP_VANISH) {
                    canSetting = true;
                }
                if (MainActivity.nGetSnapMode() == SNAP_ELLIPSE) {
                    canSetting = true;
                }
                if (canSetting) {
                    mSnapSetting = !mSnapSetting;
                    mSnapVanishPhase = VANISH_NONE;
                    mSnapSettingUpped = false;
                }
            }
            updateBrushImage();
        }
        if (floatingMode == FLOAT_BUCKET) {
            mAADown = idx == BUCKET_AA;
            mExtendDown = idx == BUCKET_EXTEND;
            updateBucketImage();
        }
        // While a transform is in progress the selection strip ignores touches; only the OK and
        // Cancel buttons below respond.
        if (floatingMode == FLOAT_SELECT) {
            if (MainActivity.nSelectTransforming() == false) {
                mSelectModeDown = idx == SELECT_MODE;
                // Clear and the options action run at once on touch down; the view repaint is left
                // to the release through mUpdateViewOnUp.
                if (idx == SELECT_CLEAR) {
                    mUpdateViewOnUp = true;
                    MainActivity.nSelectClear();
                }
                if (idx == SELECT_EDIT) {
                    mSelectEditDown = true;
                }
                if (idx == SELECT_EDIT2) {
                    mSelectEditDown = true;
                }
                if (idx == SELECT_OPTION) {
                    mUpdateViewOnUp = true;
                    mAct.selectOption();
                }
                updateSelectImage();
            }
        }
        // Tested against the rectangles from the last overlay pass, where the buttons were last
        // drawn.
        if (MainActivity.nSelectTransforming()) {
            if (mOkRect.contains(ix,iy)) {
                mTouchTransformOk = true;
            }
            if (mCancelRect.contains(ix,iy)) {
                mTouchTransformCancel = true;
            }
        }
        if (floatingMode == FLOAT_GRAD) {
            mGradModeDown = idx == GRAD_MODE;
            mGradFillDown = idx == GRAD_FILL;
            updateGradImage();
        }
    }

    /**
     * Rebuilds the selection strip after native code has handled a release, since a stroke may
     * have created or removed the selection and so changed which buttons are dimmed.
     */
    public void onTouchUpAfterNativeUp() {
        if (mEnabled == false) return;
        int floatingMode = MainActivity.nFloatingToolbarMode();
        if (floatingMode == FLOAT_SELECT) {
            updateSelectImage();
        }
    }

    public int getBrushCorrection() {
        return mBrushCorrectionIndex;
    }

    /**
     * Native code gets twice the level: level 3 is sent as 6, while the index kept here stays 3
     * for the icon.
     */
    public void setBrushCorrection(int value) {
        MainActivity.nSetBrushCorrection(value * 2);
        mBrushCorrectionIndex = value;
        updateBrushImage();
    }

    /**
     * Applies the row chosen in any open pull-down, finishes snap setting or a transform, and
     * closes everything. Returns true when the touch began on the bar, so the caller can keep it
     * from the canvas.
     */
    public boolean onTouchUp(float gx, float gy) {
        if (mEnabled == false) return false;

        boolean result = mTouching;

        int floatingMode = MainActivity.nFloatingToolbarMode();
        if (floatingMode == FLOAT_BRUSH) {
            // A row picked in the snap pull-down is the new mode; choosing the current mode again
            // does nothing.
            if (mSnapDown && mSubIndex != -1) {
                int mode = mSubIndex;
                if (mode != MainActivity.nGetSnapMode()) {
                    MainActivity.nSetSnapMode(mode);
                    mBrushSnapIndex = mode;
                    updateBrushImage();
                    // The first switch to vanishing-point snap opens setting so the user places
                    // the lines straight away.
                    if (mode == SNAP_VANISH) {
                        if (mFirstVanishSelect) {
                            mSnapSetting = true;
                        }
                        mFirstVanishSelect = false;
                    }
                    if (mode == SNAP_ELLIPSE) {
                        if (mFirstEllipseSelect) {
                            // Places the ellipse centre at half the canvas width and height, in
                            // canvas units.
                            MainActivity.nSetBrushSnapEllipse(mAct.mView.getCanvas().getWidth() / 2, mAct.mView.getCanvas().getHeight() / 2);
                        }
                        mFirstEllipseSelect = false;
                    }

                    mAct.mView.paintAndInvalidate();
                }
            }

            // Row 0 turns anti-aliasing on and row 1 off; the row also becomes the shown icon
            // index.
            if (mAADown && mSubIndex != -1) {
                if (mSubIndex == 0) {
                    MainActivity.nSetBrushAA(true);
                }
                if (mSubIndex == 1) {
                    MainActivity.nSetBrushAA(false);
                }
                mBrushAAIndex = mSubIndex;
                updateBrushImage();
            }
            if (mCorrectionDown && mSubIndex != -1) {
                setBrushCorrection(mSubIndex);
            }

            mSnapDown = false;
            mCorrectionDown = false;
            // Ends a guide placement on release, but not on the release right after setting was
            // switched on, while mSnapSettingUpped is still false. Non-vanishing guides finish on
            // one release; the guide values were already sent during the drag.
            if (mSnapSetting && mSnapSettingUpped) {
                if (mBrushSnapIndex != SNAP_VANISH) {
                    mSnapSetting = false;
                    mAct.mView.paintAndInvalidate();
                }
                else {
                    // The first release only closes the first line; the second release sends both
                    // lines and leaves setting.
                    if (mSnapVanishPhase == VANISH_ONE ){
                        mSnapVanishPhase = VANISH_ONE_DONE;
                    }
                    if (mSnapVanishPhase == VANISH_TWO) {
                        // Guide points are kept in view pixels and halved for native code at half
                        // resolution: a point at 800, 600 is sent as 400, 300.
                        float m = 1f;
                        if (mAct.mView.mHalfResolution) m *= 0.5f;
                        MainActivity.nSetBrushSnapVanish1(mSnapVanishX*m, mSnapVanishY*m, mSnapVanishX2*m, mSnapVanishY2*m);
                        MainActivity.nSetBrushSnapVanish2(mSnapVanishX3*m, mSnapVanishY3*m, mSnapVanishX4*m, mSnapVanishY4*m);
                        mSnapSetting = false;
                        mAct.mView.paintAndInvalidate();
                    }
                }
            }
            // Set only after the checks above, so the tap that opened setting is not taken as the
            // end of a placement.
            mSnapSettingUpped = true;
        }

        if (floatingMode == FLOAT_BUCKET) {
            if (mAADown && mSubIndex != -1) {
                if (mSubIndex == 0) {
                    MainActivity.nSetBucketAA(true);
                }
                if (mSubIndex == 1) {
                    MainActivity.nSetBucketAA(false);
                }
                mBucketAAIndex = mSubIndex;
                updateBucketImage();
            }
            if (mExtendDown && mSubIndex != -1) {
                MainActivity.nSetBucketExtend(mSubIndex);
                mBucketExtendIndex = mSubIndex;
                updateBucketImage();
            }
            mExtendDown = false;
        }
        // Runs in every mode, since the transform buttons show whenever a transform is in
        // progress.
        if (mTouchTransformOk) {
            MainActivity.nDoneSelectTransform(mAct.mTransformFilterIndex);
            mAct.mView.paintAndInvalidate();
            mTouchTransformOk = false;
        }
        if (mTouchTransformCancel) {
            MainActivity.nCancelSelectTransform();
            mAct.mView.paintAndInvalidate();
            mTouchTransformCancel = false;
        }
        // Row values 0 and 1 are passed to native code as the select mode and become the shown
        // icon.
        if (floatingMode == FLOAT_SELECT) {
            if (mSelectModeDown && mSubIndex != -1) {
                if (mSubIndex == 0) {
                    MainActivity.nSetSelectMode(0);
                }
                if (mSubIndex == 1) {
                    MainActivity.nSetSelectMode(1);
                }
                mSelectModeIndex = mSubIndex;
            }

            if (mSelectEditDown && mSubIndex != -1) {
                if (mSubIndex == EDIT_CUT) {
                    MainActivity.nSelectCutCopyPaste(EDIT_CUT, mAct.mView.getCanvas());
                    // Cut and paste change the pixels, so the activity is told the canvas was
                    // edited; the two copies do not.
                    mAct.afterEditCanvas();
                }
                if (mSubIndex == EDIT_COPY) {
                    MainActivity.nSelectCutCopyPaste(EDIT_COPY, mAct.mView.getCanvas());
                }
                if (mSubIndex == EDIT_COPY2) {
                    MainActivity.nSelectCutCopyPaste(EDIT_COPY2, mAct.mView.getCanvas());
                }
                if (mSubIndex == EDIT_PASTE) {
                    MainActivity.nSelectCutCopyPaste(EDIT_PASTE, mAct.mView.getCanvas());
                    mAct.afterEditCanvas();
                }
                // The plain transform is type 0, EDIT_FREE type 1 and EDIT_FREE2 type 2.
                if (mSubIndex == EDIT_TRANSFORM || mSubIndex == EDIT_FREE || mSubIndex == EDIT_FREE2) {
                    int type = 0;
                    if (mSubIndex == EDIT_FREE) {
                        type = 1;
                    }
                    if (mSubIndex == EDIT_FREE2) {
                        type = 2;
                    }
                    MainActivity.nBeginSelectTransform(type);
                    mAct.mView.paintAndInvalidate();
                    // Native code gets half a cell, halved again at half resolution, plus one: a
                    // 50-pixel cell gives 26, or 13 at half resolution.
                    int range = mToolUnit / 2;
                    if (mAct.mView.mHalfResolution) range = range / 2;
                    ++range;
                    MainActivity.nSetAnchorRange(range);
                }
            }

            mSelectModeDown = false;
            mSelectEditDown = false;
        }
        if (floatingMode == FLOAT_GRAD) {
            if (mGradModeDown && mSubIndex != -1) {
                if (mSubIndex == 0) {
                    MainActivity.nSetGradMode(0);
                }
                if (mSubIndex == 1) {
                    MainActivity.nSetGradMode(1);
                }
                mGradModeIndex = mSubIndex;
                updateGradImage();
            }
            if (mGradFillDown && mSubIndex != -1) {
                if (mSubIndex == 0) {
                    MainActivity.nSetGradFill(0);
                }
                if (mSubIndex == 1) {
                    MainActivity.nSetGradFill(1);
                }
                mGradFillIndex = mSubIndex;
                updateGradImage();
            }

            mGradModeDown = false;
            mGradFillDown = false;
        }

        // Repaint deferred from onTouchDown for clear and options.
        if (mUpdateViewOnUp) {
            mAct.mView.paintAndInvalidate();
        }
        mUpdateViewOnUp = false;

        // mAADown is cleared here for both strips; the other Down flags were cleared in their
        // mode's branch.
        mAADown = false;
        cancelOperation();
        return result;
    }

    /**
     * Ends the current touch without applying anything; pull-downs stay open until onTouchUp
     * clears their flags.
     */
    public void cancelOperation() {
        mTouching = false;
        mDragging = false;
    }

    /**
     * Updates the hovered row of the open pull-down, moves a snap guide or drags the bar. Returns
     * true when the move belongs to the toolbar rather than the canvas.
     */
    public boolean onTouchMove(float gx, float gy) {
        if (mEnabled == false) return false;

        int ix=(int)gx;
        int iy=(int)gy;

        int floatingMode = MainActivity.nFloatingToolbarMode();
        if (floatingMode == FLOAT_NONE) {
            return false;
        }

        // The hovered row is the offset below the pull-down top divided by the cell size: with the
        // top at 500 and a 50-pixel cell, y 640 gives row 2. Outside the pull-down it stays -1, so
        // a release there picks nothing.
        mSubIndex = -1;
        if (mSnapDown) {
            if (mPopupRect.contains(ix, iy)) {
                mSubIndex = (iy-mPopupRect.top)/mToolUnit;
            }
            updateBrushImage();
        }
        if (mAADown) {
            if (mPopupRect.contains(ix, iy)) {
                mSubIndex = (iy-mPopupRect.top)/mToolUnit;
            }
            updateBrushImage();
        }
        if (mCorrectionDown) {
            if (mPopupRect.contains(ix, iy)) {
                mSubIndex = (iy-mPopupRect.top)/mToolUnit;
            }
            updateBrushImage();
        }
        if (mExtendDown) {
            if (mPopupRect.contains(ix, iy)) {
                mSubIndex = (iy-mPopupRect.top)/mToolUnit;
            }
            updateBucketImage();
        }
        // While placing a guide, the finger sets the end of the parallel line or the centre of the
        // radial or ellipse snap, and these are sent to native code on each move. Vanishing lines
        // are only stored here and sent on the final release.
        if (mSnapSetting && mSnapSettingUpped) {
            float m = 1f;
            if (mAct.mView.mHalfResolution) m *= 0.5f;
            int snapMode = MainActivity.nGetSnapMode();
            if (snapMode == SNAP_PARA) {
                MainActivity.nSetBrushSnapPara(mSnapParaX*m,mSnapParaY*m,gx*m,gy*m);
                mSnapParaX2 = gx;
                mSnapParaY2 = gy;
            }
            if (snapMode == SNAP_RADIAL) {
                MainActivity.nSetBrushSnapRadial(gx*m,gy*m);
                mSnapRadialX = gx;
                mSnapRadialY = gy;
            }
            if (snapMode == SNAP_ELLIPSE) {
                MainActivity.nSetBrushSnapEllipse(gx*m,gy*m);
                mSnapEllipseX = gx;
                mSnapEllipseY = gy;
            }
            if (snapMode == SNAP_VANISH) {
                // The end that moves belongs to the line being placed: the second one in phase
                // TWO, the first one otherwise.
                if (mSnapVanishPhase == VANISH_TWO) {
                    mSnapVanishX4 = gx;
                    mSnapVanishY4 = gy;
                }
                else {
                    mSnapVanishX2 = gx;
                    mSnapVanishY2 = gy;
                }
            }
            // Returns at once, so no pull-down or bar drag is handled while a guide is being
            // placed.
            return true;
        }
        if (mSelectModeDown) {
            if (mPopupRect.contains(ix, iy)) {
                mSubIndex = (iy - mPopupRect.top) / mToolUnit;
            }
            updateSelectImage();
        }
        if (mSelectEditDown) {
            if (mPopupRect.contains(ix, iy)) {
                mSubIndex = (iy - mPopupRect.top) / mToolUnit;
            }
            updateSelectImage();
        }
        if (mGradModeDown) {
            if (mPopupRect.contains(ix,iy)) {
                mSubIndex = (iy-mPopupRect.top)/ mToolUnit;
            }
            updateGradImage();
        }
        if (mGradFillDown) {
            if (mPopupRect.contains(ix,iy)) {
                mSubIndex = (iy-mPopupRect.top)/ mToolUnit;
            }
            updateGradImage();
        }

        // The bar corner follows the finger minus the down offset, then is clamped to the view.
        if (mDragging) {
            mToolX = (int)gx-mTouchOfsX;
            mToolY = (int)gy-mTouchOfsY;
            forceToolPos();
        }

        return mTouching;
    }
}
