/*
 * Draws a floating, draggable toolbar over the canvas and turns touches on it into settings for
 * the brush, bucket, selection and gradient tools. The static
 * CanvasActivity.nFloatingToolbarMode() picks which horizontal strip is shown. Each strip is a row
 * of mToolUnit-square cells: cell 0 is the drag handle, and the other cells show the current
 * setting or open a vertical pulldown. The touch handlers run in a fixed order. onTouchDown
 * decides which pulldown is open, onTouchMove tracks the hovered row in mSubIndex or moves the
 * strip, and onTouchUp applies the row through CanvasActivity and clears the flags. onOverlay
 * draws the strip and records mPopupRect, mOkRect and mCancelRect, which the touch handlers later
 * hit-test.
 */
package org.talvavan.layerpainthd;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import java.util.ArrayList;

public class  FloatingOption {
	/**
	 * Rows of the selection edit pulldown, in the same order as the icons added in
	 * initSelectImage. onTouchUp maps each row to a CanvasActivity action. EDIT_MAX is the row
	 * count and also the list index of the extra edit icon, which only the panel shows.
	 */
	static final int EDIT_CUT = 0;
	static final int EDIT_COPY = 1;
	static final int EDIT_COPY2 = 2;
	static final int EDIT_PASTE = 3;
	static final int EDIT_TRANSFORM = 4;
	static final int EDIT_FREE = 5;
	static final int EDIT_FREE2 = 6;
	static final int EDIT_MESH = 7;
	static final int EDIT_MAX = 8;

	/**
	 * Row count of the correction pulldown and the number of correction icons. setBrushCorrection
	 * sends the row times 5, so the last row (8) sends 40.
	 */
	static final int TEBURE_MAX = 9;

	/**
	 * Cell indexes of the brush strip, counted from the handle at cell 0. BRUSH_NUM is the total
	 * cell count and sets the strip width.
	 */
	static final int BRUSH_SNAP = 1;
	static final int BRUSH_SNAPSETTING = 2;
	static final int BRUSH_SYMM = 3;
	static final int BRUSH_AA = 4;
	static final int BRUSH_CORRECT = 5;
	static final int BRUSH_NUM = 6;

	/**
	 * Snap modes. Each value is what nSetSnapMode receives, the row index in the snap pulldown and
	 * the index into mToolSnapIcon. SNAP_MAX is the row count.
	 */
	static final int SNAP_NONE = 0;
	static final int SNAP_PARA = 1;
	static final int SNAP_XY = 2;
	static final int SNAP_RADIAL = 3;
	static final int SNAP_VANISH = 4;
	static final int SNAP_ELLIPSE = 5;
	static final int SNAP_MAX = 6;
	/**
	 * Phases of vanishing-point guide entry: no line yet, first line being dragged, first line
	 * released while waiting for the second, and second line being dragged.
	 */
	static final int VANISH_NONE = 0;
	static final int VANISH_ONE = 1;
	static final int VANISH_ONE_DONE = 2;
	static final int VANISH_TWO = 3;
	/**
	 * Cell 0 of every strip is the handle; pressing it starts a drag of the whole toolbar.
	 */
	static final int HANDLE = 0;

	/**
	 * Bucket strip cells. EXTEND_MAX is the number of rows and icons in the extend pulldown.
	 */
	static final int BUCKET_AA = 1;
	static final int BUCKET_EXTEND = 2;
	static final int EXTEND_MAX =3;

	/**
	 * Selection strip cells. The edit icon is two cells wide, so both SELECT_EDIT and SELECT_EDIT2
	 * open the edit pulldown.
	 */
	static final int SELECT_MODE = 1;
	static final int SELECT_CLEAR = 2;
	static final int SELECT_EDIT = 3;
	static final int SELECT_EDIT2 = 4;
	static final int SELECT_OPTION = 5;
	static final int SELECT_NUM = 6;

	static final int GRAD_MODE = 1;
	static final int GRAD_FILL = 2;

	/**
	 * Values returned by nFloatingToolbarMode. With FLOAT_NONE the overlay draws no strip and
	 * onTouchMove returns at once.
	 */
	static final int FLOAT_NONE = 0;
	static final int FLOAT_BRUSH = 1;
	static final int FLOAT_BUCKET = 2;
	static final int FLOAT_SELECT = 3;
	static final int FLOAT_GRAD = 4;

	/**
	 * Gate for drawing and for the up and move handlers; setEnabled changes it.
	 */
	private boolean mEnabled = false;
	/**
	 * View size in pixels, set by onSize. It bounds the strip in forceToolPos and decides whether
	 * pulldowns open above or below the strip.
	 */
	private int mWidth = 32;
	private int mHeight = 32;
	/**
	 * Pixel size of every cell and pulldown row. Every bitmap is built from this value, so
	 * changing it needs doResize to rebuild them.
	 */
	private int mToolUnit = 50;
	/**
	 * Top-left corner of the strip in view pixels. forceToolPos clamps it back inside the view
	 * before each draw and after each drag step.
	 */
	public int mToolX = 4;
	public int mToolY = 4;
	/**
	 * Finger position relative to the strip's corner when the press landed on it. Subtracting it
	 * while dragging keeps the strip from jumping under the finger.
	 */
	private int mTouchOfsX = 0;
	private int mTouchOfsY = 0;
	/**
	 * Row under the finger in the open pulldown, or -1 for none. It drives the highlight and is
	 * the value applied on touch up.
	 */
	private int mSubIndex = -1;
	/**
	 * True while the user is placing snap guide points on the canvas instead of drawing.
	 */
	private boolean mSnapSetting = false;
	/**
	 * Set false when snap-setting mode is toggled and true at the end of each brush-mode touch up.
	 * Because of this, the tap that turned the mode on does not also end it or move the guide.
	 */
	private boolean mSnapSettingUpped = false;
	/**
	 * Cleared after the first pick of the vanish or ellipse snap mode, so the automatic entry into
	 * setting mode and the centring of the ellipse happen only once per instance.
	 */
	private boolean mFirstVanishSelect = true;
	private boolean mFirstEllipseSelect = true;
	/**
	 * Local copies of the selected rows, used to pick the icon shown in each strip cell.
	 */
	private int mBrushSnapIndex = 0;
	private int mBrushAAIndex = 0;
	private int mBrushSymmIndex = 0;
	private int mBrushCorrectionIndex = 0;
	private int mBucketAAIndex = 0;
	private int mGradModeIndex = 0;
	private int mGradFillIndex = 0;
	private int mSelectModeIndex = 0;
	private int mBucketExtendIndex = 0;
	private int mSnapVanishPhase = VANISH_NONE;
	/**
	 * Set when a touch down lands on the OK or Cancel rectangle during a selection transform. The
	 * matching action runs on touch up, and the flag also makes onOverlay draw the highlight.
	 */
	private boolean mTouchTransformOk = false;
	private boolean mTouchTransformCancel = false;

	/**
	 * Guide points in view pixels, used only to draw markers while snap setting is active. Values
	 * sent to CanvasActivity are scaled separately for half resolution.
	 */
	private float mSnapParaX, mSnapParaY, mSnapParaX2, mSnapParaY2;
	private float mSnapRadialX, mSnapRadialY;
	private float mSnapVanishX, mSnapVanishY, mSnapVanishX2, mSnapVanishY2;
	private float mSnapVanishX3, mSnapVanishY3, mSnapVanishX4, mSnapVanishY4;
	private float mSnapEllipseX, mSnapEllipseY;

	/**
	 * Screen rectangle of whichever pulldown onOverlay last drew. Every pulldown shares it, and
	 * onTouchMove turns a point inside it into a row index.
	 */
	private Rect mPopupRect = null;
	private Rect mOkRect = null, mCancelRect = null;
	/**
	 * mTouching means the current press began on the strip; mDragging means it began on the handle
	 * cell.
	 */
	private boolean mTouching = false;
	private boolean mDragging = false;
	/**
	 * Which pulldown is open. Each flag is set on touch down from the pressed cell and cleared in
	 * onTouchUp after its row is applied.
	 */
	private boolean mSnapDown = false;
	private boolean mSymmDown = false;
	private boolean mAADown = false;
	private boolean mCorrectionDown = false;
	private boolean mExtendDown = false;
	private boolean mSelectModeDown = false;
	private boolean mSelectEditDown = false;
	private boolean mGradModeDown = false;
	private boolean mGradFillDown = false;
	/**
	 * Set by buttons that act at once on touch down, so the view is repainted once on touch up.
	 */
	private boolean mUpdateViewOnUp = false;

	/**
	 * Composed strips (for example mToolBrush) are rebuilt from a stretched panel background plus
	 * the current icons. Pulldown bitmaps are single columns with one row per choice.
	 */
	private Bitmap mToolOk = null, mToolCancel = null, mToolPulldownBG = null, mToolPulldownBG2 = null, mToolPulldownHilight = null;
	private Bitmap mToolPulldownHilight2 = null;
	private Bitmap mToolBrush = null, mToolBrushPanel = null;
	private Bitmap mToolSnap = null;
	private ArrayList<Bitmap> mToolSnapIcon = null;
	private Bitmap mToolSnapButton = null;
	private Bitmap mToolSymm = null ;
	private ArrayList<Bitmap> mToolSymmIcon = null;
	private Bitmap mToolAA = null ;
	private ArrayList<Bitmap> mToolAAIcon = null;
	private Bitmap mToolCorrection = null;
	private ArrayList<Bitmap> mToolCorrectionIcon = null;
	private Bitmap mToolBucket = null, mToolBucketPanel = null, mToolExtend = null;
	private ArrayList<Bitmap> mToolExtendIcon = null;
	private Bitmap mToolSelect = null, mToolSelectPanel = null, mToolSelectMode = null;
	private ArrayList<Bitmap> mToolSelectModeIcon = null;
	private Bitmap mToolSelectClear = null;
	private Bitmap mToolSelectOption = null;
	private Bitmap mToolSelectEdit = null;
	private ArrayList<Bitmap> mToolSelectEditIcon = null;
	private Bitmap mToolGrad = null, mToolGradPanel = null, mToolGradMode = null;
	private ArrayList<Bitmap> mToolGradModeIcon = null;
	private Bitmap mToolGradFill = null;
	private ArrayList<Bitmap> mToolGradFillIcon = null;

	private Bitmap mIconOpSelect0, mIconOpSelect1, mIconOpSelect2;

	/**
	 * Bounds of the selection-operation icon. onOverlay fills it, and it is empty when the icon is
	 * not shown.
	 */
	private Rect mOpSelectRect;

	private CanvasActivity mAct=null;

	/**
	 * mAct must be assigned before doResize, because every bitmap is decoded through its
	 * resources. The rectangles are created here and then reused by set() on every draw.
	 */
	public FloatingOption(CanvasActivity c, int unit) {
		mAct = c;
		mPopupRect = new Rect();
		mOkRect = new Rect();
		mCancelRect = new Rect();
		mOpSelectRect = new Rect();
		doResize(unit);
	}
	public int toolUnit() { return mToolUnit; }

	public Rect opSelectRect() { return mOpSelectRect; }

	/**
	 * The selection-operation icon is shown for both the rectangle select and wand tools.
	 */
	public boolean showSelectOp() {
		int tool = CanvasActivity.nGetTool();
		return (tool == UITab.TOOL_SELECT || tool == UITab.TOOL_WAND);
	}
	/**
	 * With the select tool the icon sits two cells right of the strip's left edge. With the wand
	 * tool it sits at the strip's left edge.
	 */
	private int selectButtonX() {
		int tool = CanvasActivity.nGetTool();
		if (tool == UITab.TOOL_SELECT) {
			return mToolX + 2 * mToolUnit;
		}
		return mToolX;
	}
	private int selectButtonY() {
		// メインボタンの下に収まれば下に、収まらなければ上に配置する。
		int y1 = mToolY + mToolUnit + mToolUnit/3;
		// Example with mToolUnit 50 and mToolY 4: y1 is 4 + 50 + 16 = 70, and in a tall view 70 +
		// 100 fits, so the icon goes at 70. Near the bottom it goes at mToolY minus 66.
		if (y1 + mToolUnit*2 < mHeight) return y1;
		return mToolY - mToolUnit - mToolUnit/3;
	}

	/**
	 * Decodes a drawable and stretches it into a new ARGB bitmap of exactly w by h, so every icon
	 * matches the cell grid whatever the resource size.
	 */
	private Bitmap floatResource(int id, int w, int h)
	{
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Bitmap cc = BitmapFactory.decodeResource(mAct.getResources(), id);
		AppMisc.highQualityStretch(cc, b);
		return b;
	}

	/**
	 * Builds the brush strip, its panel and the four pulldowns. updateBrushImage draws
	 * mToolPulldownBG, so initEtcImage must already have run.
	 */
	private void initBrushImage() {
		mToolBrush = Bitmap.createBitmap(mToolUnit * BRUSH_NUM, mToolUnit, Bitmap.Config.ARGB_8888);
		mToolBrushPanel = Bitmap.createBitmap(mToolUnit * BRUSH_NUM, mToolUnit, Bitmap.Config.ARGB_8888);
		{
			Bitmap c = BitmapFactory.decodeResource(mAct.getResources(), R.drawable.float_5);
			AppMisc.highQualityStretch(c, mToolBrushPanel);
		}

		// One column of SNAP_MAX rows. The icons are added in the same order as the SNAP_
		// constants, so a row index equals a snap mode.
		mToolSnap = Bitmap.createBitmap(mToolUnit, mToolUnit * SNAP_MAX, Bitmap.Config.ARGB_8888);
		mToolSnapIcon = new ArrayList<Bitmap>();
		mToolSnapIcon.add(floatResource(R.drawable.snap_off , mToolUnit, mToolUnit));
		mToolSnapIcon.add(floatResource(R.drawable.snap_para, mToolUnit, mToolUnit));
		mToolSnapIcon.add(floatResource(R.drawable.snap_grid, mToolUnit, mToolUnit));
		mToolSnapIcon.add(floatResource(R.drawable.snap_radial, mToolUnit, mToolUnit));
		mToolSnapIcon.add(floatResource(R.drawable.snap_vanish, mToolUnit, mToolUnit));
		mToolSnapIcon.add(floatResource(R.drawable.snap_ellipse, mToolUnit, mToolUnit));
		mToolSnapButton = floatResource(R.drawable.snap_button, mToolUnit, mToolUnit);

		// Five symmetry rows; the row index is the value onTouchUp passes to nSetBrushSymmetry.
		mToolSymm = Bitmap.createBitmap(mToolUnit, mToolUnit * 5, Bitmap.Config.ARGB_8888);
		mToolSymmIcon = new ArrayList<Bitmap>();
		mToolSymmIcon.add(floatResource(R.drawable.symm_off,  mToolUnit, mToolUnit));
		mToolSymmIcon.add(floatResource(R.drawable.symm_x,    mToolUnit, mToolUnit));
		mToolSymmIcon.add(floatResource(R.drawable.symm_y,    mToolUnit, mToolUnit));
		mToolSymmIcon.add(floatResource(R.drawable.symm_2x2,  mToolUnit, mToolUnit));
		mToolSymmIcon.add(floatResource(R.drawable.symm_2x2hd,mToolUnit, mToolUnit));

		mToolAA = Bitmap.createBitmap(mToolUnit, mToolUnit * 2, Bitmap.Config.ARGB_8888);
		mToolAAIcon = new ArrayList<Bitmap>();
		mToolAAIcon.add(floatResource(R.drawable.aa_on    ,mToolUnit,mToolUnit));
		mToolAAIcon.add(floatResource(R.drawable.aa_off    ,              mToolUnit,mToolUnit));

		mToolCorrection = Bitmap.createBitmap(mToolUnit, mToolUnit * TEBURE_MAX, Bitmap.Config.ARGB_8888);
		mToolCorrectionIcon = new ArrayList<Bitmap>();
		mToolCorrectionIcon.add(floatResource(R.drawable.snap_correction   , mToolUnit,mToolUnit));
		mToolCorrectionIcon.add(floatResource(R.drawable.snap_correction1    ,mToolUnit,mToolUnit));
		mToolCorrectionIcon.add(floatResource(R.drawable.snap_correction2    ,mToolUnit,mToolUnit));
		mToolCorrectionIcon.add(floatResource(R.drawable.snap_correction3    ,mToolUnit,mToolUnit));
		mToolCorrectionIcon.add(floatResource(R.drawable.snap_correction4    ,mToolUnit,mToolUnit));
		mToolCorrectionIcon.add(floatResource(R.drawable.snap_correction5    ,mToolUnit,mToolUnit));
		mToolCorrectionIcon.add(floatResource(R.drawable.snap_correction6    ,mToolUnit,mToolUnit));
		mToolCorrectionIcon.add(floatResource(R.drawable.snap_correction7    ,mToolUnit,mToolUnit));
		mToolCorrectionIcon.add(floatResource(R.drawable.snap_correction8    ,mToolUnit,mToolUnit));

		updateBrushImage();
	}

	/**
	 * Recomposes the brush strip from the current indexes and redraws every brush pulldown with
	 * the row at mSubIndex highlighted. It is called on each relevant touch event, so the images
	 * follow the finger.
	 */
	private void updateBrushImage()
	{
		Paint pa = new Paint();
		Paint pb = new Paint();
		if (mBrushSnapIndex == SNAP_NONE) {
			pb.setAlpha(256/8);	// ガイドなしのときは、ボタンを薄くする
		}
		if (mBrushSnapIndex == SNAP_XY) {
			pb.setAlpha(256/8);	// グリッドのときも薄く。
		}
		// The strip is cleared before the panel and icons are drawn, so transparent parts of new
		// icons never show the previous ones.
		mToolBrush.eraseColor(0);
		Canvas cc = new Canvas(mToolBrush);
		cc.drawBitmap(mToolBrushPanel, 0, 0, null);
		cc.drawBitmap(mToolSnapIcon.get(mBrushSnapIndex), mToolUnit * 1, 0, null);
		// Cell 2 opens guide editing. It is drawn at alpha 32 when the mode has no editable guide:
		// SNAP_NONE, or SNAP_XY, which onTouchDown also leaves out.
		cc.drawBitmap(mToolSnapButton, mToolUnit * 2, 0, pb);
		cc.drawBitmap(mToolSymmIcon.get(mBrushSymmIndex), mToolUnit * 3, 0, null);
		cc.drawBitmap(mToolAAIcon.get(mBrushAAIndex), mToolUnit * 4, 0, null);
		cc.drawBitmap(mToolCorrectionIcon.get(mBrushCorrectionIndex), mToolUnit * 5, 0, null);

		// Each pulldown redraws its rows over a fresh background. mSubIndex is shared, so every
		// brush pulldown gets the same highlighted row, but only the open one is drawn on screen.
		Canvas ccSnap = new Canvas(mToolSnap);
		for(int i = 0 ; i < SNAP_MAX; i++) {
			ccSnap.drawBitmap(mToolPulldownBG, 0, mToolUnit * i, pa);
			ccSnap.drawBitmap(mToolSnapIcon.get(i), 0, mToolUnit * i, pa);
			if (mSubIndex == i) {
				ccSnap.drawBitmap(mToolPulldownHilight, 0, mToolUnit  * i, pa);
			}
		}
		Canvas ccSymm = new Canvas(mToolSymm);
		for(int i = 0 ; i < 5; i++) {
			ccSymm.drawBitmap(mToolPulldownBG, 0, mToolUnit * i, pa);
			ccSymm.drawBitmap(mToolSymmIcon.get(i), 0, mToolUnit * i, pa);
			if (mSubIndex == i) {
				ccSymm.drawBitmap(mToolPulldownHilight, 0, mToolUnit  * i, pa);
			}
		}

		Canvas ccAA = new Canvas(mToolAA);
		for(int i = 0 ; i < 2; i++) {
			ccAA.drawBitmap(mToolPulldownBG, 0, mToolUnit * i, pa);
			ccAA.drawBitmap(mToolAAIcon.get(i), 0, mToolUnit * i, pa);
			if (mSubIndex == i) {
				ccAA.drawBitmap(mToolPulldownHilight, 0, mToolUnit  * i, pa);
			}
		}
		Canvas ccCor = new Canvas(mToolCorrection);
		for(int i = 0 ; i < TEBURE_MAX; i++) {
			ccCor.drawBitmap(mToolPulldownBG, 0, mToolUnit * i, pa);
			ccCor.drawBitmap(mToolCorrectionIcon.get(i), 0, mToolUnit * i, pa);
			if (mSubIndex == i) {
				ccCor.drawBitmap(mToolPulldownHilight, 0, mToolUnit  * i, pa);
			}
		}
	}

	/**
	 * Builds the bucket strip. The AA cell reuses mToolAAIcon, so initBrushImage has to run before
	 * this.
	 */
	private void initBucketImage() {
		mToolBucket = Bitmap.createBitmap(mToolUnit * 3, mToolUnit, Bitmap.Config.ARGB_8888);
		mToolBucketPanel = Bitmap.createBitmap(mToolUnit * 3, mToolUnit, Bitmap.Config.ARGB_8888);
		{
			Bitmap c = BitmapFactory.decodeResource(mAct.getResources(), R.drawable.float_2);
			AppMisc.highQualityStretch(c, mToolBucketPanel);
		}

		mToolExtend = Bitmap.createBitmap(mToolUnit, mToolUnit * EXTEND_MAX, Bitmap.Config.ARGB_8888);
		mToolExtendIcon = new ArrayList<Bitmap>();
		mToolExtendIcon.add(floatResource(R.drawable.bucket_extend0 , mToolUnit, mToolUnit));
		mToolExtendIcon.add(floatResource(R.drawable.bucket_extend1, mToolUnit, mToolUnit));
		mToolExtendIcon.add(floatResource(R.drawable.bucket_extend2, mToolUnit, mToolUnit));

		updateBucketImage();
	}

	/**
	 * Recomposes the bucket strip (AA in cell 1, extend in cell 2) and redraws the extend pulldown
	 * with the hovered row highlighted.
	 */
	private void updateBucketImage() {
		Paint pa = new Paint();
		mToolBucket.eraseColor(0);
		mToolExtend.eraseColor(0xff0000ff);

		Canvas cc = new Canvas(mToolBucket);
		cc.drawBitmap(mToolBucketPanel, 0, 0, null);
		cc.drawBitmap(mToolAAIcon.get(mBucketAAIndex), mToolUnit * 1, 0, null);
		cc.drawBitmap(mToolExtendIcon.get(mBucketExtendIndex), mToolUnit * 2, 0, null);

		Canvas ccExtend = new Canvas(mToolExtend);
		for(int i = 0 ; i < EXTEND_MAX; i++) {
			ccExtend.drawBitmap(mToolPulldownBG, 0, mToolUnit * i, pa);
			ccExtend.drawBitmap(mToolExtendIcon.get(i), 0, mToolUnit * i, pa);
			if (mSubIndex == i) {
				ccExtend.drawBitmap(mToolPulldownHilight, 0, mToolUnit  * i, pa);
			}
		}
	}

	/**
	 * Builds the selection strip. Edit icons are two cells wide to fit their labels, and the list
	 * holds EDIT_MAX + 1 icons; the last one is for the panel only.
	 */
	private void initSelectImage() {
		mToolSelect = Bitmap.createBitmap(mToolUnit * SELECT_NUM, mToolUnit, Bitmap.Config.ARGB_8888);
		mToolSelectPanel = Bitmap.createBitmap(mToolUnit * SELECT_NUM, mToolUnit, Bitmap.Config.ARGB_8888);
		{
			Bitmap c = BitmapFactory.decodeResource(mAct.getResources(), R.drawable.float_select);
			AppMisc.highQualityStretch(c, mToolSelectPanel);
		}

		mToolSelectMode = Bitmap.createBitmap(mToolUnit, mToolUnit * 3, Bitmap.Config.ARGB_8888);
		mToolSelectModeIcon = new ArrayList<Bitmap>();
		mToolSelectModeIcon.add(floatResource(R.drawable.select_rect , mToolUnit, mToolUnit));
		mToolSelectModeIcon.add(floatResource(R.drawable.select_ellipse , mToolUnit, mToolUnit));
		mToolSelectModeIcon.add(floatResource(R.drawable.select_lasso , mToolUnit, mToolUnit));
		mToolSelectClear = floatResource(R.drawable.select_clear , mToolUnit, mToolUnit);
		mToolSelectOption = floatResource(R.drawable.select_option , mToolUnit, mToolUnit);
		mToolSelectEdit = Bitmap.createBitmap(mToolUnit*2, mToolUnit * EDIT_MAX, Bitmap.Config.ARGB_8888);
		mToolSelectEditIcon = new ArrayList<Bitmap>();
		mToolSelectEditIcon.add(floatResource(R.drawable.select_edit_cut , mToolUnit*2, mToolUnit));
		mToolSelectEditIcon.add(floatResource(R.drawable.select_edit_copy , mToolUnit*2, mToolUnit));
		mToolSelectEditIcon.add(floatResource(R.drawable.select_edit_copy_merged , mToolUnit*2, mToolUnit));
		mToolSelectEditIcon.add(floatResource(R.drawable.select_edit_paste , mToolUnit*2, mToolUnit));
		mToolSelectEditIcon.add(floatResource(R.drawable.select_edit_transform , mToolUnit*2, mToolUnit));
		mToolSelectEditIcon.add(floatResource(R.drawable.select_edit_free , mToolUnit*2, mToolUnit));
		mToolSelectEditIcon.add(floatResource(R.drawable.select_edit_free2 , mToolUnit*2, mToolUnit));
		mToolSelectEditIcon.add(floatResource(R.drawable.select_edit_mesh , mToolUnit*2, mToolUnit));
		mToolSelectEditIcon.add(floatResource(R.drawable.select_edit_edit , mToolUnit*2, mToolUnit));

		updateSelectImage();
	}

	/**
	 * Recomposes the selection strip and edit pulldown. Both depend on selection state read from
	 * CanvasActivity, so this also runs after a native touch up.
	 */
	private void updateSelectImage() {
		Paint pa = new Paint();
		Paint pb = new Paint();
		// The clear button fades to alpha 32 when no selection exists.
		if (!CanvasActivity.nSelectExists()) {
			pb.setAlpha(256/8);
		}
		mToolSelect.eraseColor(0);

		Canvas cc = new Canvas(mToolSelect);
		cc.drawBitmap(mToolSelectPanel, 0, 0, null);
		cc.drawBitmap(mToolSelectModeIcon.get(mSelectModeIndex), mToolUnit * 1, 0, null);
		cc.drawBitmap(mToolSelectClear, mToolUnit * 2, 0, pb);
		// 最後のアイコン(編集)はプルダウンには出さず、パネルにだけ表示する
		cc.drawBitmap(mToolSelectEditIcon.get(EDIT_MAX), mToolUnit * 3, 0, null);
		// The option button sits in cell 5, because the double-width edit icon fills cells 3 and
		// 4.
		cc.drawBitmap(mToolSelectOption, mToolUnit * 5, 0, null);

		Canvas ccMode = new Canvas(mToolSelectMode);
		for(int i = 0 ; i < 3; i++) {
			ccMode.drawBitmap(mToolPulldownBG, 0, mToolUnit * i, pa);
			ccMode.drawBitmap(mToolSelectModeIcon.get(i), 0, mToolUnit * i, pa);
			if (mSubIndex == i) {
				ccMode.drawBitmap(mToolPulldownHilight, 0, mToolUnit  * i, pa);
			}
		}

		// Edit rows use the double-width background and highlight. Each row is dimmed to alpha 48
		// when nSelectCutCopyPasteEnabled reports it unavailable.
		Canvas ccEdit = new Canvas(mToolSelectEdit);
		for(int i = 0 ; i < EDIT_MAX; i++) {
			ccEdit.drawBitmap(mToolPulldownBG2, 0, mToolUnit * i, pa);

			boolean enabled = CanvasActivity.nSelectCutCopyPasteEnabled(i);
			pa.setAlpha(0xff);
			if (!enabled) {
				pa.setAlpha(48);
			}
			ccEdit.drawBitmap(mToolSelectEditIcon.get(i), 0, mToolUnit * i, pa);
			// Alpha goes back to opaque after each icon, so the next row's background is not
			// dimmed.
			pa.setAlpha(0xff);
			if (mSubIndex == i) {
				ccEdit.drawBitmap(mToolPulldownHilight2, 0, mToolUnit  * i, null);
			}
		}
	}

	/**
	 * Builds the gradient strip: mode in cell 1 and fill in cell 2, each with a two-row pulldown.
	 */
	private void initGradImage() {
		mToolGrad = Bitmap.createBitmap(mToolUnit * 3, mToolUnit, Bitmap.Config.ARGB_8888);
		mToolGradPanel = Bitmap.createBitmap(mToolUnit * 3, mToolUnit, Bitmap.Config.ARGB_8888);
		{
			Bitmap c = BitmapFactory.decodeResource(mAct.getResources(), R.drawable.float_2);
			AppMisc.highQualityStretch(c, mToolGradPanel);
		}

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

	/**
	 * Recomposes the gradient strip and both of its pulldowns from the current indexes and
	 * mSubIndex.
	 */
	private void updateGradImage() {
		Paint pa = new Paint();
		mToolGrad.eraseColor(0);
		Canvas cc = new Canvas(mToolGrad);
		cc.drawBitmap(mToolGradPanel, 0, 0, null);
		cc.drawBitmap(mToolGradModeIcon.get(mGradModeIndex), mToolUnit * 1, 0, null);
		cc.drawBitmap(mToolGradFillIcon.get(mGradFillIndex), mToolUnit * 2, 0, null);

		Canvas ccMode = new Canvas(mToolGradMode);
		for(int i = 0 ; i < 2; i++) {
			ccMode.drawBitmap(mToolPulldownBG, 0, mToolUnit * i, pa);
			ccMode.drawBitmap(mToolGradModeIcon.get(i), 0, mToolUnit * i, pa);
			if (mSubIndex == i) {
				ccMode.drawBitmap(mToolPulldownHilight, 0, mToolUnit  * i, pa);
			}
		}
		Canvas ccFill = new Canvas(mToolGradFill);
		for(int i = 0 ; i < 2; i++) {
			ccFill.drawBitmap(mToolPulldownBG, 0, mToolUnit * i, pa);
			ccFill.drawBitmap(mToolGradFillIcon.get(i), 0, mToolUnit * i, pa);
			if (mSubIndex == i) {
				ccFill.drawBitmap(mToolPulldownHilight, 0, mToolUnit  * i, pa);
			}
		}
	}

	/**
	 * Builds the shared OK/Cancel buttons and the pulldown backgrounds and highlights in single
	 * and double width. Every update method draws with these, so this runs first.
	 */
	private void initEtcImage() {
		{
			mToolOk = Bitmap.createBitmap(mToolUnit*2, mToolUnit, Bitmap.Config.ARGB_8888);
			Bitmap c = BitmapFactory.decodeResource(mAct.getResources(), R.drawable.float_ok);
			AppMisc.highQualityStretch(c, mToolOk);
		}
		{
			mToolCancel = Bitmap.createBitmap(mToolUnit*2, mToolUnit, Bitmap.Config.ARGB_8888);
			Bitmap c = BitmapFactory.decodeResource(mAct.getResources(), R.drawable.float_cancel);
			AppMisc.highQualityStretch(c, mToolCancel);
		}
		{
			mToolPulldownBG = Bitmap.createBitmap(mToolUnit, mToolUnit, Bitmap.Config.ARGB_8888);
			Bitmap c = BitmapFactory.decodeResource(mAct.getResources(), R.drawable.pd_bg);
			AppMisc.highQualityStretch(c, mToolPulldownBG);
		}
		{
			mToolPulldownBG2 = Bitmap.createBitmap(mToolUnit*2, mToolUnit, Bitmap.Config.ARGB_8888);
			Bitmap c = BitmapFactory.decodeResource(mAct.getResources(), R.drawable.pd_bg2);
			AppMisc.highQualityStretch(c, mToolPulldownBG2);
		}
		{
			mToolPulldownHilight = Bitmap.createBitmap(mToolUnit, mToolUnit, Bitmap.Config.ARGB_8888);
			Bitmap c = BitmapFactory.decodeResource(mAct.getResources(), R.drawable.pd_hilight);
			AppMisc.highQualityStretch(c, mToolPulldownHilight);
		}
		{
			mToolPulldownHilight2 = Bitmap.createBitmap(mToolUnit*2, mToolUnit, Bitmap.Config.ARGB_8888);
			Bitmap c = BitmapFactory.decodeResource(mAct.getResources(), R.drawable.pd_hilight2);
			AppMisc.highQualityStretch(c, mToolPulldownHilight2);
		}
	}

	/**
	 * Rebuilds every bitmap at the new unit size. The order matters: shared images first, then the
	 * brush images before the bucket images that reuse the brush AA icons.
	 */
	public void doResize(int unit) {
		mToolUnit = unit;
		initEtcImage();

		initBrushImage();

		initBucketImage();

		initSelectImage();

		initGradImage();

		{
			// The three selection-operation icons, picked in onOverlay by nGetSelectOp values 0, 1
			// and 2.
			mIconOpSelect0 = Bitmap.createBitmap(mToolUnit, mToolUnit, Bitmap.Config.ARGB_8888);
			Bitmap c = BitmapFactory.decodeResource(mAct.getResources(), R.drawable.select_reg_new);
			AppMisc.highQualityStretch(c, mIconOpSelect0);
		}
		{
			mIconOpSelect1 = Bitmap.createBitmap(mToolUnit, mToolUnit, Bitmap.Config.ARGB_8888);
			Bitmap c = BitmapFactory.decodeResource(mAct.getResources(), R.drawable.select_reg_add);
			AppMisc.highQualityStretch(c, mIconOpSelect1);
		}
		{
			mIconOpSelect2 = Bitmap.createBitmap(mToolUnit, mToolUnit, Bitmap.Config.ARGB_8888);
			Bitmap c = BitmapFactory.decodeResource(mAct.getResources(), R.drawable.select_reg_sub);
			AppMisc.highQualityStretch(c, mIconOpSelect2);
		}

	}
	public void setEnabled(boolean en) {
		mEnabled = en;
	}

	/**
	 * Picks the strip bitmap for the current mode. Any mode other than bucket, select or gradient
	 * falls back to the brush strip, so size checks always have a bitmap.
	 */
	private Bitmap toolBitmap() {
		int tool = CanvasActivity.nFloatingToolbarMode();
		Bitmap f = mToolBrush;
		if (tool == FLOAT_BUCKET) f = mToolBucket;
		if (tool == FLOAT_SELECT) f = mToolSelect;
		if (tool == FLOAT_GRAD) f = mToolGrad;
		return f;
	}

	/**
	 * Returns the cell under a point, or -1 outside the strip. Example: mToolX 4 and unit 50, so x
	 * 130 gives (130 - 4) / 50 = cell 2.
	 */
	private int insideIndex(float x, float y) {
		Bitmap f = toolBitmap();
		if (x < mToolX) return -1;
		if (y < mToolY) return -1;
		if (mToolX + f.getWidth() < x) return -1;
		if (mToolY + f.getHeight() < y) return -1;
		return (int)((x - mToolX)/mToolUnit);
	}

	/**
	 * A new Rect is built on each call from the current position and strip size, so callers can
	 * keep it.
	 */
	public Rect toolRect() {
		Bitmap f = toolBitmap();
		return new Rect(mToolX,mToolY,mToolX+f.getWidth(),mToolY+f.getHeight());
	}
	/**
	 * Returns the shared rectangle that onOverlay updates; it holds the last drawn position of the
	 * OK button.
	 */
	public Rect okRect() {
		return mOkRect;
	}
	public Rect cancelRect() {
		return mCancelRect;
	}

	/**
	 * The OK and Cancel rectangles are only checked while a selection transform is in progress.
	 * Outside a transform they may still hold old positions.
	 */
	public boolean insideOkCancel(int x, int y) {
		if (!CanvasActivity.nSelectTransforming()) return false;
		if (okRect().contains(x,y)) return true;
		if (cancelRect().contains(x,y)) return true;
		return false;
	}

	/**
	 * ウインドウからはみ出している位置にあれば戻す
	 */
	private void forceToolPos() {
		Bitmap f = toolBitmap();
		// Outside side mode, one more unit is kept free at the bottom of the view.
		int boundaryButtomTop = mHeight - f.getHeight();
		if (!mAct.mView.UI().Tab().sideMode()) {
			boundaryButtomTop -= mToolUnit;
		}
		// Right and bottom are clamped first and left and top last. If the view is smaller than
		// the strip, the strip ends at the top-left bound.
		if (mToolX > mWidth - f.getWidth()) { mToolX = mWidth - f.getWidth(); }
		if (mToolY > boundaryButtomTop) { mToolY = boundaryButtomTop; }

		if (mAct.mView.UI().Tab().sideMode()) {
			int boundaryLeft=0;
			// In side mode with the tab bar on the left, the strip stays one unit right of the
			// view's left edge.
			if (mAct.mView.UI().Tab().mToolLeft) {
				boundaryLeft = mToolUnit;
			}
			if (mToolX < boundaryLeft) { mToolX = boundaryLeft; }
		} else {
			if (mToolX < 0) { mToolX = 0; }
		}
		if (mToolY < 0) { mToolY = 0; }
	}

	public boolean snapSetting() {
		return mSnapSetting;
	}
	public boolean touching() {
		return mTouching;
	}
	/**
	 * Shows the toolbar only when it is enabled and the mode is one of the four strips.
	 */
	public boolean visible() {
		if (mEnabled == false) return false;
		int tool = CanvasActivity.nFloatingToolbarMode();
		if (tool == FLOAT_BRUSH) { return true; }
		if (tool == FLOAT_BUCKET) { return true; }
		if (tool == FLOAT_SELECT) { return true; }
		if (tool == FLOAT_GRAD) { return true; }
		return false;
	}
	/**
	 * Draws the strip, any open pulldown, the transform buttons, the snap-setting overlay and the
	 * selection-operation icon. It also stores the rectangles that the touch handlers hit-test.
	 */
	public void onOverlay(Canvas cc) {
		if (mEnabled == false) return;
		int tool = CanvasActivity.nFloatingToolbarMode();

		// Clamping here keeps the drawn strip and the recorded rectangles inside the view after a
		// resize or a mode change.
		forceToolPos();

		if (tool == FLOAT_BRUSH) { cc.drawBitmap(mToolBrush, mToolX, mToolY, null); }
		if (tool == FLOAT_BUCKET) { cc.drawBitmap(mToolBucket, mToolX, mToolY, null); }
		if (tool == FLOAT_SELECT) { cc.drawBitmap(mToolSelect, mToolX, mToolY, null); }
		if (tool == FLOAT_GRAD) { cc.drawBitmap(mToolGrad, mToolX, mToolY, null); }

		int mLeft, mTop;
		// Each pulldown opens above the strip and aligns with its cell, unless the strip is in the
		// upper half of the view. Example: mHeight 1000 and mToolY 300 give top = 350, just below
		// the strip.
		if (mSnapDown) {
			Bitmap img = mToolSnap;
			mLeft = mToolX + 1 * mToolUnit;
			mTop = mToolY - img.getHeight();
			if (mToolY < mHeight / 2) {
				mTop = mToolY + mToolUnit;
			}
			cc.drawBitmap(img, mLeft, mTop, null);
			mPopupRect.set(mLeft, mTop, mLeft + img.getWidth(), mTop + img.getHeight());
		}
		if (mSymmDown) {
			Bitmap img = mToolSymm;
			mLeft = mToolX + 3 * mToolUnit;
			mTop = mToolY - img.getHeight();
			if (mToolY < mHeight / 2) {
				mTop = mToolY + mToolUnit;
			}
			cc.drawBitmap(img, mLeft, mTop, null);
			mPopupRect.set(mLeft, mTop, mLeft + img.getWidth(), mTop + img.getHeight());
		}
		if (mAADown) {
			// The AA cell is cell 4 on the brush strip but cell 1 on the bucket strip, so the
			// pulldown follows it.
			int posIndex=4;
			if (tool == FLOAT_BUCKET) posIndex=1;
			Bitmap img = mToolAA;
			mLeft = mToolX + posIndex * mToolUnit;
			mTop = mToolY - img.getHeight();
			if (mToolY < mHeight / 2) {
				mTop = mToolY + mToolUnit;
			}
			cc.drawBitmap(img, mLeft, mTop, null);
			mPopupRect.set(mLeft, mTop, mLeft + img.getWidth(), mTop + img.getHeight());
		}
		if (mCorrectionDown) {
			Bitmap img = mToolCorrection;
			mLeft = mToolX + 5 * mToolUnit;
			mTop = mToolY - img.getHeight();
			if (mToolY < mHeight / 2) {
				mTop = mToolY + mToolUnit;
			}
			cc.drawBitmap(img, mLeft, mTop, null);
			mPopupRect.set(mLeft, mTop, mLeft + img.getWidth(), mTop + img.getHeight());
		}

		if (mExtendDown) {
			Bitmap img = mToolExtend;
			mLeft = mToolX + 2 * mToolUnit;
			mTop = mToolY - img.getHeight();
			if (mToolY < mHeight / 2) {
				mTop = mToolY + mToolUnit;
			}
			cc.drawBitmap(img, mLeft, mTop, null);
			mPopupRect.set(mLeft, mTop, mLeft + img.getWidth(), mTop + img.getHeight());
		}

		if (mSelectModeDown) {
			Bitmap img = mToolSelectMode;
			mLeft = mToolX + 1 * mToolUnit;
			mTop = mToolY - img.getHeight();
			if (mToolY < mHeight / 2) {
				mTop = mToolY + mToolUnit;
			}
			cc.drawBitmap(img, mLeft, mTop, null);
			mPopupRect.set(mLeft, mTop, mLeft + img.getWidth(), mTop + img.getHeight());
		}
		if (mSelectEditDown) {
			Bitmap img = mToolSelectEdit;
			mLeft = mToolX + 3 * mToolUnit;
			mTop = mToolY - img.getHeight();
			if (mToolY < mHeight / 2) {
				mTop = mToolY + mToolUnit;
			}
			cc.drawBitmap(img, mLeft, mTop, null);
			mPopupRect.set(mLeft, mTop, mLeft + img.getWidth(), mTop + img.getHeight());

		}
		// During a transform, OK and Cancel are stacked at cell 3, two rows above the strip or
		// just below it, using the same half-view rule as the pulldowns.
		if (CanvasActivity.nSelectTransforming()) {
			int left = mToolX + 3 * mToolUnit;
			int top = mToolY - mToolOk.getHeight()*2;
			if (mToolY < mHeight / 2) {
				top = mToolY + mToolUnit;
			}
			cc.drawBitmap(mToolPulldownBG2, left, top, null);
			cc.drawBitmap(mToolOk, left, top, null);
			if (mTouchTransformOk) {
				cc.drawBitmap(mToolPulldownHilight2, left, top, null);
			}
			// These rectangles are recorded only here, so onTouchDown hit-tests where the buttons
			// were last drawn.
			mOkRect.set(left, top, left+mToolOk.getWidth(), top + mToolOk.getHeight());

			cc.drawBitmap(mToolPulldownBG2, left, top + mToolUnit, null);
			cc.drawBitmap(mToolCancel, left, top + mToolUnit, null);
			if (mTouchTransformCancel) {
				cc.drawBitmap(mToolPulldownHilight2, left, top + mToolUnit, null);
			}
			mCancelRect.set(left, top + mToolUnit, left + mToolCancel.getWidth(), top + mToolUnit + mToolCancel.getHeight());
		}

		if (mGradModeDown) {
			Bitmap img = mToolGradMode;
			mLeft = mToolX + 1 * mToolUnit;
			mTop = mToolY - img.getHeight();
			if (mToolY < mHeight / 2) {
				mTop = mToolY + mToolUnit;
			}
			cc.drawBitmap(img, mLeft, mTop, null);
			mPopupRect.set(mLeft, mTop, mLeft + img.getWidth(), mTop + img.getHeight());
		}
		if (mGradFillDown) {
			Bitmap img = mToolGradFill;
			mLeft = mToolX + 2 * mToolUnit;
			mTop = mToolY - img.getHeight();
			if (mToolY < mHeight / 2) {
				mTop = mToolY + mToolUnit;
			}
			cc.drawBitmap(img, mLeft, mTop, null);
			mPopupRect.set(mLeft, mTop, mLeft + img.getWidth(), mTop + img.getHeight());
		}

		// Snap-setting mode dims the whole view and marks the guide being placed, using the stored
		// view-pixel points.
		if (mSnapSetting) {
			Rect r = new Rect();
			r.set(0, 0, mWidth, mHeight);
			Paint paint = new Paint();
			paint.setColor(Color.BLACK);
			// The dim layer is black at alpha 64 (256 / 4).
			paint.setAlpha(256/4);
			cc.drawRect(r, paint);

			int snapMode = CanvasActivity.nGetSnapMode();
			if (snapMode == SNAP_PARA) {
				paint.setColor(Color.RED);
				paint.setStrokeWidth(5);
				cc.drawLine(mSnapParaX, mSnapParaY, mSnapParaX2, mSnapParaY2, paint);
			}
			if (snapMode == SNAP_RADIAL) {
				paint.setColor(Color.RED);
				cc.drawCircle(mSnapRadialX, mSnapRadialY, 10, paint);
			}
			if (snapMode == SNAP_ELLIPSE) {
				paint.setColor(Color.RED);
				cc.drawCircle(mSnapEllipseX, mSnapEllipseY, 10, paint);
			}
			if (snapMode == SNAP_VANISH) {
				paint.setColor(Color.RED);
				paint.setStrokeWidth(5);
				// The first vanish line is drawn from VANISH_ONE on, and the second only after its
				// drag has begun.
				if (mSnapVanishPhase >= VANISH_ONE) {
					cc.drawLine(mSnapVanishX, mSnapVanishY, mSnapVanishX2, mSnapVanishY2, paint);
				}
				if (mSnapVanishPhase == VANISH_TWO) {
					cc.drawLine(mSnapVanishX3, mSnapVanishY3, mSnapVanishX4, mSnapVanishY4, paint);
				}
			}
		}

		// The selection-operation rectangle is emptied when the icon is hidden, so hit tests
		// against it fail.
		if (showSelectOp()) {
			int x = selectButtonX();
			int y = selectButtonY();
			mOpSelectRect.set(x, y, x+mIconOpSelect0.getWidth(), y + mIconOpSelect0.getHeight());
			Paint p = new Paint();
			Bitmap icon = mIconOpSelect0;
			// Any op value other than 1 or 2 keeps the default icon.
			if (CanvasActivity.nGetSelectOp() == 1) {
				icon = mIconOpSelect1;
			}
			if (CanvasActivity.nGetSelectOp() == 2) {
				icon = mIconOpSelect2;
			}
			cc.drawBitmap(icon, mOpSelectRect.left, mOpSelectRect.top, p);
		} else {
			mOpSelectRect.setEmpty();
		}

	}

	/**
	 * Stores the new view size and clamps the strip into it at once.
	 */
	public void onSize(int x, int y) {
		mWidth = x;
		mHeight = y;

		forceToolPos();
	}

	/**
	 * Sets the open-pulldown flags from the pressed cell and records snap guide start points.
	 * Unlike the up and move handlers, it does not check mEnabled.
	 */
	public void onTouchDown(float x,float y) {
		int tool = CanvasActivity.nFloatingToolbarMode();

		int sx = (int)x;
		int sy = (int)y;
		int insideIndex = insideIndex(x,y);
		mTouching = (insideIndex != -1);
		// In snap-setting mode, a press off the strip starts a guide. The start and end points
		// begin at the same spot, and onTouchMove then drags the end point.
		if (mSnapSetting && !mTouching) {
			// スナップ設定連動

			if (mBrushSnapIndex==SNAP_PARA)
			{
				mSnapParaX = mSnapParaX2 = x;
				mSnapParaY = mSnapParaY2 = y;
			}
			if (mBrushSnapIndex==SNAP_RADIAL)
			{
				mSnapRadialX = x;
				mSnapRadialY = y;
			}
			if (mBrushSnapIndex==SNAP_ELLIPSE)
			{
				mSnapEllipseX = x;
				mSnapEllipseY = y;
			}
			// The two checks run in order. A fresh press in phase NONE starts the first line and
			// moves to ONE, which the second check does not match. A press after the first line
			// was released starts the second line.
			if (mBrushSnapIndex==SNAP_VANISH) {
				// 一点目
				if (mSnapVanishPhase == VANISH_NONE) {
					mSnapVanishX = mSnapVanishX2 = x;
					mSnapVanishY = mSnapVanishY2 = y;
					mSnapVanishPhase = VANISH_ONE;
				}
				// 二点目
				if (mSnapVanishPhase == VANISH_ONE_DONE) {
					mSnapVanishX3 = mSnapVanishX4 = x;
					mSnapVanishY3 = mSnapVanishY4 = y;
					mSnapVanishPhase = VANISH_TWO;
				}
			}
		}
		// The offset is recorded only for presses on the strip, so a drag keeps the grab point.
		if (mTouching) {
			mTouchOfsX = sx - mToolX;
			mTouchOfsY = sy - mToolY;
		}
		// Only the handle cell starts a drag.
		mDragging = (insideIndex == HANDLE);
		// Each press starts with no row hovered, so a tap without a move applies nothing on touch
		// up.
		mSubIndex = -1;
		if (tool == FLOAT_BRUSH) {
			mAADown = (insideIndex == BRUSH_AA);
			mCorrectionDown = (insideIndex == BRUSH_CORRECT);
			mSnapDown = (insideIndex == BRUSH_SNAP);
			// Opening the snap mode pulldown leaves guide setting, so a mode change never mixes
			// with a half-placed guide.
			if (mSnapDown) mSnapSetting = false;
			mSymmDown = (insideIndex == BRUSH_SYMM);
			// The guide button toggles setting mode only for modes with placeable points. Toggling
			// restarts vanish entry and makes the next touch up skip the end-of-setting check.
			if (insideIndex == BRUSH_SNAPSETTING) {
				boolean hasGuide = CanvasActivity.nGetSnapMode() == SNAP_PARA;
				hasGuide |= CanvasActivity.nGetSnapMode() == SNAP_RADIAL;
				hasGuide |= CanvasActivity.nGetSnapMode() == SNAP_VANISH;
				hasGuide |= CanvasActivity.nGetSnapMode() == SNAP_ELLIPSE;
				if (hasGuide) {
					mSnapSetting = !mSnapSetting;
					mSnapVanishPhase = VANISH_NONE;
					mSnapSettingUpped = false;
				}
			}
			updateBrushImage();
		}
		if (tool == FLOAT_BUCKET) {
			mAADown = (insideIndex == BUCKET_AA);
			mExtendDown = (insideIndex == BUCKET_EXTEND);
			updateBucketImage();
		}
		// The selection strip ignores presses while a transform is running; only OK and Cancel
		// respond.
		if (tool == FLOAT_SELECT && !CanvasActivity.nSelectTransforming()) {
			mSelectModeDown = (insideIndex == SELECT_MODE);
			// Clearing acts at once on touch down, and the repaint waits for touch up.
			if (insideIndex == SELECT_CLEAR) {
				mUpdateViewOnUp = true;
				CanvasActivity.nSelectClear();
			}
			if (insideIndex == SELECT_EDIT) {
				mSelectEditDown = true;
			}
			if (insideIndex == SELECT_EDIT2) {
				mSelectEditDown = true;
			}
			if (insideIndex == SELECT_OPTION) {
				mUpdateViewOnUp = true;
				mAct.selectOption();
			}
			updateSelectImage();
		}
		// Either press flag stays set until onTouchUp runs the matching action.
		if (CanvasActivity.nSelectTransforming()) {
			if (mOkRect.contains(sx,sy)) {
				mTouchTransformOk = true;
			}
			if (mCancelRect.contains(sx,sy)) {
				mTouchTransformCancel = true;
			}
		}

		if (tool == FLOAT_GRAD) {
			mGradModeDown = ( insideIndex == GRAD_MODE);
			mGradFillDown = ( insideIndex == GRAD_FILL);
			updateGradImage();
		}

	}

	/**
	 * Redraws the selection strip after the native handler has processed the up, so the clear fade
	 * and the edit row enablement reflect the new selection.
	 */
	public void onTouchUpAfterNativeUp() {
		if (mEnabled == false) return;
		int tool = CanvasActivity.nFloatingToolbarMode();
		if (tool == FLOAT_SELECT) {
			updateSelectImage();
		}
	}

	public int getBrushCorrection() { return mBrushCorrectionIndex; }
	/**
	 * The row is scaled by 5 for CanvasActivity (row 3 sends 15). The row itself is stored for the
	 * icon.
	 */
	public void setBrushCorrection(int row) {
		CanvasActivity.nSetBrushCorrection(row * 5);
		mBrushCorrectionIndex = row;
		updateBrushImage();
	}
	/**
	 * Applies the hovered pulldown row and finishes guide setting and transform buttons. It
	 * returns whether the press started on the strip, read before cancelOperation clears
	 * mTouching.
	 */
	public boolean onTouchUp(float x,float y) {
		if (mEnabled == false) return false;

		boolean result = mTouching;
		int tool = CanvasActivity.nFloatingToolbarMode();

		if (tool == FLOAT_BRUSH) {
			if (mSnapDown) {
				if (mSubIndex != -1) {
                    // A snap row is applied only when it differs from the current mode, so
                    // choosing the same mode again does not re-trigger the first-time setup.
                    if (mSubIndex != CanvasActivity.nGetSnapMode()) {
                        CanvasActivity.nSetSnapMode(mSubIndex);
                        mBrushSnapIndex = mSubIndex;
                        updateBrushImage();

                        if (mSubIndex == SNAP_VANISH) {
                            // The first time vanish mode is chosen, setting mode starts at once,
                            // so the user places both lines.
                            if (mFirstVanishSelect) {
                                mSnapSetting = true;
                            }
                            mFirstVanishSelect = false;
                        }
                        if (mSubIndex == SNAP_ELLIPSE) {
                            if (mFirstEllipseSelect) {
                                // The first time ellipse mode is chosen, its centre goes to the
                                // middle of the canvas: half its width and height.
                                CanvasActivity.nSetBrushSnapEllipse(mAct.mView.getCanvas().getWidth() / 2, mAct.mView.getCanvas().getHeight() / 2);
                            }
                            mFirstEllipseSelect = false;
                        }
                        mAct.mView.paintAndInvalidate();
                    }
				}
			}
			if (mSymmDown) {
				if (mSubIndex != -1) {
					// Rows 0 to 4 are passed to nSetBrushSymmetry unchanged.
					if (mSubIndex == 0) {
						CanvasActivity.nSetBrushSymmetry(0);
					}
					if (mSubIndex == 1) {
						CanvasActivity.nSetBrushSymmetry(1);
					}
					if (mSubIndex == 2) {
						CanvasActivity.nSetBrushSymmetry(2);
					}
					if (mSubIndex == 3) {
						CanvasActivity.nSetBrushSymmetry(3);
					}
					if (mSubIndex == 4) {
						CanvasActivity.nSetBrushSymmetry(4);
					}
					mAct.mView.paintAndInvalidate();
					mBrushSymmIndex = mSubIndex;
					updateBrushImage();
				}
			}

			if (mAADown) {
				if (mSubIndex != -1) {
					if (mSubIndex == 0) {
						CanvasActivity.nSetBrushAA(true);
					}
					if (mSubIndex == 1) {
						CanvasActivity.nSetBrushAA(false);
					}
					mBrushAAIndex = mSubIndex;
					updateBrushImage();
				}
			}

			if (mCorrectionDown) {
				if (mSubIndex != -1) {
					// The row index is held to 0 to TEBURE_MAX - 1 before it is stored and scaled.
					if (mSubIndex < 0) mSubIndex = 0;
					if (mSubIndex >= TEBURE_MAX) mSubIndex = TEBURE_MAX -1;
					setBrushCorrection(mSubIndex);
				}
			}
			// The brush pulldown flags are cleared here; AA is cleared for every tool at the end
			// of the method.
			mSnapDown = false;
			mSymmDown = false;
			mCorrectionDown = false;

			// Setting is only checked for ending after at least one up since it was entered.
			// Non-vanish modes end on this up, because onTouchMove already sent their guide.
			if (mSnapSetting && mSnapSettingUpped) {
				if (mBrushSnapIndex != SNAP_VANISH) {
					mSnapSetting = false;
					mAct.mView.paintAndInvalidate();
				} else {
					// 一点目完了
					if (mSnapVanishPhase == VANISH_ONE) {
						mSnapVanishPhase = VANISH_ONE_DONE;
					}
					// 二点目完了
					if (mSnapVanishPhase == VANISH_TWO) {
						// At half resolution the view points are halved before sending; a point at
						// 800, 600 becomes 400, 300.
						float resolution = 1.0f;
						if (mAct.mView.mHalfResolution) {
							resolution = 0.5f;
						}
						CanvasActivity.nSetBrushSnapVanish1(mSnapVanishX * resolution, mSnapVanishY * resolution, mSnapVanishX2 * resolution, mSnapVanishY2 * resolution);
						CanvasActivity.nSetBrushSnapVanish2(mSnapVanishX3 * resolution, mSnapVanishY3 * resolution, mSnapVanishX4 * resolution, mSnapVanishY4 * resolution);
						mSnapSetting = false;
						mAct.mView.paintAndInvalidate();
					}
				}
			}
			// Marks that a brush up has happened, so later moves edit the guide and a later up can
			// end setting.
			mSnapSettingUpped = true;
		}
		if (tool == FLOAT_BUCKET) {
			if (mAADown) {
				if (mSubIndex != -1) {
					if (mSubIndex == 0) {
						CanvasActivity.nSetBucketAA(true);
					}
					if (mSubIndex == 1) {
						CanvasActivity.nSetBucketAA(false);
					}
					mBucketAAIndex = mSubIndex;
					updateBucketImage();
				}
			}
			if (mExtendDown) {
				if (mSubIndex != -1) {
					// The extend row is passed to nSetBucketExtend as it is and kept for the icon.
					CanvasActivity.nSetBucketExtend(mSubIndex);
					mBucketExtendIndex = mSubIndex;
					updateBucketImage();
				}
			}
			mExtendDown = false;
		}

		// 変形選択/キャンセルボタン
		if (mTouchTransformOk) {
			// OK commits the transform with the activity's current filter index. Cancel reverts
			// it, and both repaint.
			CanvasActivity.nDoneSelectTransform(mAct.mTransformFilterIndex);
			mAct.mView.paintAndInvalidate();
			mTouchTransformOk = false;
		}
		if (mTouchTransformCancel) {
			CanvasActivity.nCancelSelectTransform();
			mAct.mView.paintAndInvalidate();
			mTouchTransformCancel = false;
		}

		if (tool == FLOAT_SELECT) {

			if (mSelectModeDown) {
				if (mSubIndex != -1) {
					if (mSubIndex == 0) {
						CanvasActivity.nSetSelectMode(0);
					}
					if (mSubIndex == 1) {
						CanvasActivity.nSetSelectMode(1);
					}
					if (mSubIndex == 2) {
						CanvasActivity.nSetSelectMode(2);
					}
					// The mode row is stored here, and the strip image is refreshed by the
					// updateSelectImage calls on the following down and native up.
					mSelectModeIndex = mSubIndex;
				}
			}
			if (mSelectEditDown) {
				if (mSubIndex != -1) {
					if (mSubIndex == EDIT_CUT) {
						mAct.layerCut();
					}
					if (mSubIndex == EDIT_COPY) {
						mAct.layerCopy();
					}
					if (mSubIndex == EDIT_COPY2) {
						mAct.layerCopy2();
					}
					if (mSubIndex == EDIT_PASTE) {
						mAct.layerPaste();
					}
					if (mSubIndex == EDIT_TRANSFORM
							|| mSubIndex == EDIT_FREE
							|| mSubIndex == EDIT_FREE2
							|| mSubIndex == EDIT_MESH) {
						// Transform rows map to a query: TRANSFORM 0, FREE 1, FREE2 2. MESH (3)
						// calls layerMesh instead of layerTransform.
						int query = (mSubIndex == EDIT_FREE) ? 1 :0;
						if (mSubIndex == EDIT_FREE2) query=2;
						if (mSubIndex == EDIT_MESH) query=3;
						if (query != 3) {
							mAct.layerTransform(query);
						} else {
							mAct.layerMesh();
						}
					}
				}
			}
			mSelectModeDown = false;
			mSelectEditDown = false;

		}

		if (tool == FLOAT_GRAD) {
			if (mGradModeDown) {
				if (mSubIndex != -1) {
					if (mSubIndex == 0) {
						CanvasActivity.nSetGradMode(0);
					}
					if (mSubIndex == 1) {
						CanvasActivity.nSetGradMode(1);
					}
					mGradModeIndex = mSubIndex;
					updateGradImage();
				}
			}
			if (mGradFillDown) {
				if (mSubIndex != -1) {
					if (mSubIndex == 0) {
						CanvasActivity.nSetGradFill(0);
					}
					if (mSubIndex == 1) {
						CanvasActivity.nSetGradFill(1);
					}
					mGradFillIndex = mSubIndex;
					updateGradImage();
				}
			}
			mGradModeDown = false;
			mGradFillDown = false;
		}


		// Repaints once for the clear and option buttons, which acted on touch down.
		if (mUpdateViewOnUp) {
			mAct.mView.paintAndInvalidate();
		}
		mUpdateViewOnUp = false;
		mAADown = false;
		cancelOperation();
		return result;
	}

	/**
	 * タッチダウン中はtrueだけど、
	 * タッチアップしたらfalseになる。
	 */
	public void cancelOperation() {
		// With these cleared, onTouchMove stops moving the strip and returns false. The pulldown
		// flags are not touched here.
		mTouching = false;
		mDragging = false;
	}
	/**
	 * Tracks the hovered pulldown row, edits the snap guide live or drags the strip. Returns true
	 * when the touch belongs to the toolbar.
	 */
	public boolean onTouchMove(float x,float y)
	{
		if (mEnabled == false) return false;
		int i= (int)x;
		int j= (int)y;
		int tool = CanvasActivity.nFloatingToolbarMode();
		if (tool == FLOAT_NONE) return false;
		// The row is recomputed on every move. Leaving the popup sets it back to -1, so releasing
		// outside applies nothing.
		mSubIndex = -1;
		if (mSnapDown) {
			if (mPopupRect.contains(i,j)) {
				// Rect.contains excludes the bottom edge, so the row stays below the row count.
				// Example: top 200 and unit 50 with y 327 give row 2.
				mSubIndex = (j - mPopupRect.top)/mToolUnit;
			}
			updateBrushImage();
		}
		if (mSymmDown) {
			if (mPopupRect.contains(i,j)) {
				mSubIndex = (j - mPopupRect.top)/mToolUnit;
			}
			updateBrushImage();
		}
		if (mAADown) {
			if (mPopupRect.contains(i,j)) {
				mSubIndex = (j - mPopupRect.top)/mToolUnit;
			}
			updateBrushImage();
		}
		if (mCorrectionDown) {
			if (mPopupRect.contains(i,j)) {
				mSubIndex = (j - mPopupRect.top)/mToolUnit;
			}
			updateBrushImage();
		}

		if (mExtendDown) {
			if (mPopupRect.contains(i,j)) {
				mSubIndex = (j - mPopupRect.top)/mToolUnit;
			}
			updateBucketImage();
		}

		if (mSnapSetting && mSnapSettingUpped) {
			float xx = x;
			float yy = y;
			// Guide values for CanvasActivity are halved at half resolution. The view-pixel copies
			// used for drawing keep the raw point.
			float resolution = 1.0f;
			if (mAct.mView.mHalfResolution) {
				xx = xx * 0.5f;
				yy = yy * 0.5f;
				resolution = 0.5f;
			}
			int mode = CanvasActivity.nGetSnapMode();
			if (mode == SNAP_PARA) {
				// The parallel guide is sent on every move, from its scaled start point to the
				// current point.
				CanvasActivity.nSetBrushSnapPara(mSnapParaX * resolution,mSnapParaY * resolution, xx, yy);
				mSnapParaX2 = x;
				mSnapParaY2 = y;
			}
			if (mode == SNAP_RADIAL) {
				CanvasActivity.nSetBrushSnapRadial(xx,yy);
				mSnapRadialX = x;
				mSnapRadialY = y;
			}

			if (mode == SNAP_ELLIPSE) {
				CanvasActivity.nSetBrushSnapEllipse(xx,yy);
				mSnapEllipseX = x;
				mSnapEllipseY = y;
			}


			// Vanish lines are only drawn while dragging. Both are sent scaled when the second
			// line is released in onTouchUp.
			if (mode == SNAP_VANISH) {
				if (mSnapVanishPhase == VANISH_TWO) {
					mSnapVanishX4 = x;
					mSnapVanishY4 = y;
				} else{
					mSnapVanishX2 = x;
					mSnapVanishY2 = y;
				}
			}
			// While a guide is being edited, the rest of the move handling is skipped, so the
			// strip cannot be dragged at the same time.
			return true;
		}

		if (mSelectModeDown) {
			if (mPopupRect.contains(i,j)) {
				mSubIndex = (j - mPopupRect.top)/mToolUnit;
			}
			updateSelectImage();
		}
		if (mSelectEditDown) {
			if (mPopupRect.contains(i,j)) {
				mSubIndex = (j - mPopupRect.top)/mToolUnit;
			}
			updateSelectImage();
		}

		if (mGradModeDown) {
			if (mPopupRect.contains(i,j)) {
				mSubIndex = (j - mPopupRect.top)/mToolUnit;
			}
			updateGradImage();
		}
		if (mGradFillDown) {
			if (mPopupRect.contains(i,j)) {
				mSubIndex = (j - mPopupRect.top)/mToolUnit;
			}
			updateGradImage();
		}
		// The strip follows the finger minus the grab offset and is clamped back into the view.
		if (mDragging) {
			mToolX = i - mTouchOfsX;
			mToolY = j - mTouchOfsY;
			forceToolPos();
		}
		return mTouching;
	}


}
