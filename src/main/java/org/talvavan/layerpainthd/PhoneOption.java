/*
 * Draws and handles an option panel for the brush and eraser tools: a width slider and an opacity
 * slider on the left, and on the right a spring-scrolled brush list above four buttons (add,
 * remove, move up, move down). The brush list, the current index and the current brush are read on
 * every call from the tab UI's option panel, so both views edit the same BrushProperty objects.
 * resize must run first, since it creates every bitmap. Touches go down, move, up: down picks the
 * target and sets mode flags, move drags or scrolls, and up commits a tap selection and pushes
 * slider changes to the native brush.
 */
package org.talvavan.layerpainthd;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import java.util.ArrayList;

/** LayerPaint の option view です。 */
public class PhoneOption {
	/** scroller幅 */
	static final int SCR_M = 8;
	
	/**
	 * Owner that supplies the tool unit, the activity, and the bottom bar whose height places this
	 * panel.
	 */
	private UIPhone mParent;
	/**
	 * Display size from the last resize; the panel width and the centre of the width preview
	 * circle come from it.
	 */
	private int mFullWidth = 100;
	private int mFullHeight = 100;
	/**
	 * Base size in pixels for every layout measure; resize reads it again from the parent.
	 */
	private int mToolUnit = 10;
	/**
	 * Scroll state of the brush list; its offset ofsy() shifts every drawn row and the row lookup
	 * in activeBrushIndex.
	 */
	private SpringScroll mSpring = null;	// スプリングスクロール
	/**
	 * Panel bitmap that overlay draws; it stays null until the first resize.
	 */
	private Bitmap mView = null;			// 描画 bitmap
	/**
	 * Off-screen brush list, four units wide and one unit shorter than the panel, which leaves the
	 * bottom row for the buttons.
	 */
	private Bitmap mViewBrushList = null;
	/**
	 * Touch-down point, the origin moveDistance measures from.
	 */
	private int mDownX = 0;
	private int mDownY = 0;
	private boolean mTouching = false;		// touch 中
	/**
	 * Set only when the touch began on the list left of the property icon strip; onTouchUp then
	 * treats the gesture as a possible tap.
	 */
	private boolean mScrolling = false;		// scroll 中
	/**
	 * Set once the finger has moved a third of a unit; it hides the hover highlight and stops the
	 * lift from selecting a row.
	 */
	private boolean mMoved = false;			// move 中
	/**
	 * Row under the finger while scrolling, -1 when none. It may be out of range, and then no
	 * drawn row matches it.
	 */
	private int mHilightIndex = -1;			// ハイライトの index
	/**
	 * A width drag is in progress; overlay also uses this flag to draw the size preview circle.
	 */
	private boolean mWidthChanging = false;	// 幅を変更中
	private boolean mOpaqueChanging = false;// 不透明度を変更中
	// icons
	private Bitmap mIconAdd = null;
	private Bitmap mIconRemove = null;
	private Bitmap mIconUpper = null;
	private Bitmap mIconLower = null;
	/**
	 * Slider bitmaps 3.5 units wide and one unit high, repainted by updateSlider and copied into
	 * the panel by updatePanel.
	 */
	private Bitmap mSliderWidth = null;
	private Bitmap mSliderOpaque = null;
	/**
	 * Drawn on the current list row only; its width also sets where the strip that opens the brush
	 * editor begins.
	 */
	private Bitmap mProp = null;
	
	/**
	 * Only wires up the parent and spring; every bitmap stays null until resize.
	 */
	public
	PhoneOption(UIPhone parent)
	{
		mParent = parent;
		mSpring = new SpringScroll();
		mToolUnit = mParent.toolUnit();
	}
	
	public int
	brushListHeight()
	{
		// Row height of the brush list uses integer math: a unit of 100 gives 66.
		return mToolUnit * 2 / 3;
	}
	
	/**
	 * This accessor and the ones below forward to the tab UI's option panel, which owns the list
	 * and the selection.
	 */
	public ArrayList<BrushProperty>
	currentBrushList()
	{
		return mParent.act().mView.UI().Tab().panelOption().currentBrushList();
	}
	
	public int
	currentBrushIndex()
	{
		return mParent.act().mView.UI().Tab().panelOption().currentBrushIndex();
	}
	
	public BrushProperty
	currentBrush()
	{
		return mParent.act().mView.UI().Tab().panelOption().currentBrush();
	}
	
	/**
	 * Applies the option panel's stored selection; onTouchUp calls it right after setIndex.
	 */
	public void
	setCurrentBrush()
	{
		mParent.act().mView.UI().Tab().panelOption().setCurrentBrush();
	}

	/** ツールはブラシである */
	public boolean
	isBrush() { return mParent.act().mView.UI().Tab().panelOption().isBrush(); }
	
	/** ツールは消しゴムである */
	public boolean
	isEraser() { return mParent.act().mView.UI().Tab().panelOption().isEraser(); }
	
	
	/** スクロールエリア座標 */
	private Rect
	brushListRect()
	{
		// All rects from here on are in panel-bitmap coordinates, the same space the touch
		// handlers test against; the list is right-aligned at the panel top.
		int x = width() - mViewBrushList.getWidth();
		return new Rect(x, 0, x + mViewBrushList.getWidth(), 0 + mViewBrushList.getHeight());
	}
	
	/** ブラシ幅スライダーポジション */
	private Rect
	widthSliderRect()
	{
		// Centred in the area left of the brush list, which is unit * 4 wide. A width of 1000 and
		// unit 100 give (1000-400)/2 - 175 = 125.
		int x = (width() - mToolUnit * 4) / 2 - mSliderWidth.getWidth() / 2;
		int y = mToolUnit / 2;
		return new Rect(x, y, x + mSliderWidth.getWidth(), y + mSliderOpaque.getHeight());
	}
	
	/** ブラシ不透明度スライダーポジション */
	private Rect
	opaqueSliderRect()
	{
		int x = (width() - mToolUnit * 4) / 2 - mSliderWidth.getWidth() / 2;
		// With sliders one unit high, the width slider spans 0.5–1.5 units and the opacity slider
		// 2–3 units, so the two never overlap vertically.
		int y = mToolUnit * 2;
		return new Rect(x, y, x + mSliderOpaque.getWidth(), y + mSliderOpaque.getHeight());
	}
	
	//
	// buttons
	//
	/** ブラシポジション共通処理 */
	private Rect
	brushButtonRect(int i)
	{
		// Button i is the i-th one-unit cell from the list's left edge in the panel's bottom row;
		// i from 0 to 3 fills the list's four-unit width.
		int x = width() - mViewBrushList.getWidth() + mToolUnit * i;
		int y = height() - mToolUnit;
		return new Rect(x, y, x + mToolUnit, y + mToolUnit);
	}
	
	/** ブラシ追加 */
	private Rect
	brushAddRect()
	{
		return brushButtonRect(0);
	}
	
	/** ブラシ削除 */
	private Rect
	brushRemoveRect()
	{
		return brushButtonRect(1);
	}
	
	/** ブラシ上移動 */
	private Rect
	brushUpperRect()
	{
		return brushButtonRect(2);
	}
	
	/** ブラシ下移動 */
	private Rect
	brushLowerRect()
	{
		return brushButtonRect(3);
	}
	
	/** bitmap 幅 */
	int width() { return mView.getWidth(); }
	
	/** bitmap 高さ */
	int height() { return mView.getHeight(); }
	
	/** this rect */
	public Rect
	rect()
	{
		// The panel sits at the bottom of the full area, directly above the bottom bar.
		int ofsy = mFullHeight - mParent.bottom().height() - mView.getHeight();
		return new Rect(0, ofsy, 0 + mView.getWidth(), ofsy + mView.getHeight());
	}
	
	
	/** spring size 更新 */
	public void
	initSpring()
	{
		// The spring's viewport is the list bitmap, so this needs the bitmap that resize creates.
		mSpring.onResize(mViewBrushList.getWidth(), mViewBrushList.getHeight());
		// The spring is given one item more than the brush list holds.
		mSpring.setItemSize(brushListHeight(), currentBrushList().size() + 1);
		mSpring.init();
	}
	
	/** resize */
	public void
	resize(int width, int height)
	{
		mFullWidth = width;
		mFullHeight = height;
		mToolUnit = mParent.toolUnit();
		
		int unit = mToolUnit;
		if (mView != null) {
			// The old bitmap's pixels are released before it is replaced, so nothing may draw the
			// old object afterwards.
			mView.recycle();
		}
		// Four units high: the sliders on the left, and on the right the list over one row of
		// buttons.
		mView = Bitmap.createBitmap(mFullWidth, unit * 4, Bitmap.Config.ARGB_8888);
		
		// ブラシリストの。最低サイズは 10。
		int vh = height() - unit;
		// createBitmap rejects a height of zero or less, so a very small tool unit still gets a
		// list at least 10 px high.
		if (vh < 10) { vh = 10; }
		if (mViewBrushList != null) {
			mViewBrushList.recycle();
		}
		mViewBrushList = Bitmap.createBitmap(unit * 4, vh, Bitmap.Config.ARGB_8888);
		
		// icon
		CanvasActivity act = mParent.act();
		// Icons are decoded and scaled again on every resize, so they follow the new tool unit.
		mIconAdd = UIPhone.fitHeight(BitmapFactory.decodeResource(act.getResources(), R.drawable.op_add), unit);
		mIconRemove = UIPhone.fitHeight(BitmapFactory.decodeResource(act.getResources(), R.drawable.op_remove), unit);
		mIconUpper = UIPhone.fitHeight(BitmapFactory.decodeResource(act.getResources(), R.drawable.op_upper), unit);
		mIconLower = UIPhone.fitHeight(BitmapFactory.decodeResource(act.getResources(), R.drawable.op_lower), unit);
		// The property icon is scaled to one list row, not to a full unit.
		mProp = UIPhone.fitHeight(BitmapFactory.decodeResource(act.getResources(), R.drawable.brush_prop), brushListHeight());
		
		// sliders bitmap
		mSliderWidth = Bitmap.createBitmap((int)(unit * 3.5), unit, Bitmap.Config.ARGB_8888);
		mSliderOpaque = Bitmap.createBitmap((int)(unit * 3.5), unit, Bitmap.Config.ARGB_8888);
		
		// initSpring must run before updateScroll, which reads mSpring.ofsy(). updateSlider and
		// updateScroll must run before updatePanel, which copies their bitmaps into mView.
		initSpring();
		updateSlider();
		updateScroll();
		updatePanel();
	}
	
	
	/** スクロール部分更新 */
	private void
	updateScroll()
	{
		// Repaints the whole list bitmap: each row is a white box inset by one pixel, tinted for
		// the current or hovered row, then a colour swatch, the width and the name.
		ArrayList<BrushProperty> list = currentBrushList();
		int current = currentBrushIndex();
		Paint p = new Paint();
		mViewBrushList.eraseColor(0xffa0a0a0);
		Canvas cv = new Canvas(mViewBrushList);
		
		for (int i = 0; i < list.size(); ++i) {
			p.setColor(0xffffffff);
			BrushProperty br = list.get(i);
			int h = brushListHeight();
			// Rows are placed from the spring offset, so rows scrolled outside the bitmap are
			// still drawn and are simply clipped.
			int y = mSpring.ofsy() + i * h;
			Rect dst = new Rect(0 + 1, y + 1, 0 + mView.getWidth() - 1, y + h - 1);
			cv.drawRect(dst, p);
			
			if (i == current) {	// current を青でマーク
				p.setColor(UIPhone.Hilight);
				cv.drawRect(dst, p);
			}
			// The hover tint needs a row that isn't current and a touch that hasn't moved, so it
			// disappears as soon as a drag starts.
			if (i != current && i == mHilightIndex && !mMoved) {
				p.setColor(UIPhone.Hilight2);	// highlight
				cv.drawRect(dst, p);
			}
			
			// 描画色、ブラシ名などを表示
			int szColor = h / 5 * 3 / 2;
			Rect dstColor = new Rect(0 + h/2 - szColor, y + h/2 - szColor, 0 + h/2 + szColor, y + h/2 + szColor);
			p.setColor(br.viewColor());
			cv.drawRect(dstColor, p);
			p.setColor(0xff404040);
			p.setStrokeWidth(1.f);
			p.setStyle(Paint.Style.STROKE);
			cv.drawRect(dstColor, p);
			p.setStyle(Paint.Style.FILL);
			
			// Text is a third of a unit high; the width starts one row height from the left, and
			// the name starts 0.75 unit after it.
			int fh = mToolUnit / 3;
			int fx = 0 + h;
			int fy = y + h/2 - fh/2;
			UIPhone.drawText(cv, fh, fx, fy, String.valueOf((int)br.mR));
			UIPhone.drawText(cv, fh, fx + (int)(mToolUnit * 0.75), fy, br.mName);
			if (i == current) {
				// property icon
				cv.drawBitmap(mProp, mViewBrushList.getWidth() - mProp.getHeight() - SCR_M, y, null);
			}
		}
		
		// 右端スクロール表示
		if (mSpring.canScroll()) {
			// The bar appears only when the spring says the list can scroll; it fills the
			// rightmost SCR_M pixels, which is why the property icon sits SCR_M in from the edge.
			int w = mViewBrushList.getWidth();
			int srcx = w - SCR_M;
			int sl = mViewBrushList.getHeight();
			Rect dst = new Rect(srcx, 0, w, sl);
			// Thumb position and length are the spring's ratios scaled to the list's pixel height.
			int sp = (int)(sl * mSpring.scrollPosRatio());
			int ss = (int)(sl * mSpring.scrollAreaRatio());
			Rect sc = new Rect(srcx + 1, sp, w - 1, sp + ss);
			Paint pp = new Paint();
			pp.setColor(0xff808080);
			cv.drawRect(dst, pp);
			pp.setColor(0xffd0d0d0);
			cv.drawRect(sc, pp);
		}
	}
	
	/** 太さスライダーの値→実際の太さ */
	private float
	PosToBrushWidth(int value)
	{
		// Slider position maps to width in three equal thirds: 0–1/3 gives 0–10 (floored at 0.5),
		// 1/3–2/3 gives 10–50, 2/3–1 gives 50–150. With a 350 px slider, position 175 gives ratio
		// 0.5 and a width of about 30.
		float ratio = (float)value / mSliderWidth.getWidth();
		float BrushWidthMax = 1000.f;	// ブラシ幅の最大値
		if (ratio < 0.333) {
			float br = ratio * 3.f * 10.f;
			if (br < 0.5f) { br = 0.5f; }//最低幅は .5pix
			return br;
		} else if (ratio < 0.666) {
			return (float)(ratio - 0.333) * 3.f * 40.f + 10.f;
		} else if (ratio < 1.0f) {
			return (float)(ratio - 0.666) * 3.f * 100.f + 50.f;
		}
		// A position past the slider's right end keeps growing at 850 per slider width from 150,
		// capped at BrushWidthMax.
		float br = (ratio - 1.f) * 850.f + 150.f;
		if (br > BrushWidthMax) { br = BrushWidthMax; }
		return br;
	}
	
	/** 実際の太さ→スライダーの値 */
	private int
	BrushWidthToPos(float value)
	{
		// Inverse of PosToBrushWidth for the three thirds. Any width of 150 or more pins the bar
		// to the full slider width.
		float width = mSliderWidth.getWidth();
		if (value < 10.f) {
			// Example: width 5 on a 350-pixel slider gives 5/10 * 350 * 0.333 = 58.
			return (int)(value / 10.f * width * 0.333);
		} else if (value < 50.f) {
			return (int)(width * (((value - 10.f) / 40.f) * 0.333 + 0.333));
		} else if (value < 150.f) {
			return (int)(width * (((value - 50.f) / 100.f) * 0.333 + 0.666));
		}
		return (int)width;
	}
	
	/** スライダー部分を更新 */
	private void
	updateSlider()
	{
		mSliderWidth.eraseColor(UIPhone.SliderBG);
		mSliderOpaque.eraseColor(UIPhone.SliderBG);
		
		Paint p = new Paint();
		p.setColor(0xffffffff);
		BrushProperty br = currentBrush();
		int wd = BrushWidthToPos(br.mR);
		// The opacity bar is a straight fraction of the slider: opacity 0.5 on a 350-pixel slider
		// fills to 175, drawn to 173 after the two-pixel inset.
		int wo = (int)(mSliderOpaque.getWidth() * br.mOpacity);
		Canvas cv = new Canvas(mSliderWidth);
		cv.drawRect(new Rect(2, 2, wd - 2, mSliderWidth.getHeight() - 2), p);
		Canvas cvo = new Canvas(mSliderOpaque);
		cvo.drawRect(new Rect(2, 2, wo - 2, mSliderOpaque.getHeight() - 2), p);
		
		// 値を文字表示
		String strW = String.valueOf((int)br.mR);
		// Widths under 10 show one decimal, since they go down to 0.5.
		if (br.mR < 10.f) {
			strW = String.format("%.1f", br.mR);
		}
		// Opacity is 0.01–1 here, so the label reads 1–100 %.
		int opaquePercent = (int)(br.mOpacity * 100.f);
		int fh = mToolUnit / 3;
		int fx = fh / 2;
		// Text position: fh = unit/3, fx = fh/2, fy = unit/2 - fx; a unit of 90 gives fh 30, fx
		// 15, fy 30.
		int fy = mToolUnit / 2 - fx;
		UIPhone.drawText(cv, fh, fx, fy, strW);
		UIPhone.drawText(cvo, fh, fx, fy, String.valueOf(opaquePercent) + " %");
	}
	
	/** panel bitmap を更新 */
	public void
	updatePanel()
	{
		// Composes the panel from the slider and list bitmaps as they are, so updateSlider and
		// updateScroll must run first for current values to show.
		mView.eraseColor(UIPhone.PanelBG);
		Paint p = new Paint();
		Paint pp = new Paint();
		p.setColor(UIPhone.OpBG);
		Canvas cv = new Canvas(mView);
		
		int unit = mToolUnit;
		// slider
		Rect dst = widthSliderRect();
		cv.drawBitmap(mSliderWidth, dst.left, dst.top, null);
		dst = opaqueSliderRect();
		cv.drawBitmap(mSliderOpaque, dst.left, dst.top, null);
		// brush list
		cv.drawBitmap(mViewBrushList, width() - mViewBrushList.getWidth(), 0.f, null);
		
		// 4つのボタン
		TabOption op = mParent.act().mView.UI().Tab().panelOption();
		// Four buttons of one unit each fill the bottom row under the brush list. These are the
		// same cells brushButtonRect hit-tests.
		for (int i = 0; i < 4; ++i) {
			int x = width() - unit * 4 + i * unit;
			int y = height() - unit;
			Rect r = new Rect(x + 2, y + 2, x + unit - 2, y + unit - 2);
			cv.drawRect(r, p);
			
			// Alpha is reset per button so that a dimmed icon doesn't dim the next one.
			pp.setAlpha(255);
			Bitmap b = null;
			
			if (i == 0) {	// add
				b = mIconAdd;
			}
			if (i == 1) {	// remove
				b = mIconRemove;
				if (op.cantBrushRemove()) { pp.setAlpha(48); }
			}
			if (i == 2) {	// upper
				b = mIconUpper;
				if (op.cantBrushUpper()) { pp.setAlpha(48); }
			}
			if (i == 3) {	// lower
				b = mIconLower;
				// Moves that are not allowed are drawn at alpha 48 but are still hit-tested.
				if (op.cantBrushLower()) { pp.setAlpha(48); }
			}
			cv.drawBitmap(b, x, y, pp);
		}
	}
	
	/** display に重ねる */
	public void
	overlay(Canvas cv)
	{
		// The panel bitmap is drawn at the position from rect(); the preview circle is centred on
		// the whole display, not on the panel.
		Rect drect = rect();
		cv.drawBitmap(mView, drect.left, drect.top, null);
		
		// ブラシの大きさを表示
		if (mWidthChanging) {
			Paint p = new Paint();
			p.setAntiAlias(true);
			p.setStyle(Paint.Style.STROKE);
			// mR is a diameter in image pixels; scaling by the view zoom gives the on-screen
			// radius. The white ring one pixel outside the black one keeps it visible on any
			// background.
			float radius = currentBrush().mR * CanvasActivity.nViewZoom() / 2;
			p.setColor(0xffffffff);
			cv.drawCircle(mFullWidth / 2, mFullHeight / 2, radius + 1, p);
			p.setColor(0xff000000);
			cv.drawCircle(mFullWidth / 2, mFullHeight / 2, radius, p);
		}
	}
	
	
	/* ***** 以下タッチ処理系 ***** */

	/** スライダー上の位置を lo〜hi の比率に変換 */
	private float
	sliderValue(Rect rt, int x, float lo, float hi)
	{
		// Fraction of the rect's width at x, clamped to lo..hi; x at left + width/4 gives 0.25.
		// The y coordinate plays no part.
		float ret = (float)(x - rt.left) / rt.width();
		if (ret < lo) { ret = lo; }
		if (ret > hi) { ret = hi; }
		return ret;
	}
	
	/** touch 開始 */
	public void
	onTouchDown(int x, int y)
	{
		// Saved for moveDistance, which tells a tap from a drag.
		mDownX = x;
		mDownY = y;
		mTouching = true;
		TabOption op = mParent.act().mView.UI().Tab().panelOption();
		
		// Only the brush and eraser tools react; for other tools only the down point and the
		// touching flag are recorded.
		if (isBrush() || isEraser()) {
			Rect r = brushListRect();
			if (r.contains(x, y)) {
				// _x and _y are relative to the list bitmap, the frame that the spring and
				// activeBrushIndex use.
				int _x = x - r.left;
				int _y = y - r.top;
				// Touches left of the property icon and scroller margin start a scroll. Touches in
				// that strip open the brush editor only on the current row.
				if (_x < mViewBrushList.getWidth() - mProp.getWidth() - SCR_M) {
					mSpring.onDown(_x, _y);
					mScrolling = true;
					// Marks the pressed row for the hover tint until the finger moves or lifts.
					mHilightIndex = activeBrushIndex(_y);
				} else {	// プロパティアイコン
					if (activeBrushIndex(_y) == currentBrushIndex()) {
						// The editor opens only when the touched row is current, which matches the
						// one row where updateScroll draws the icon.
						mParent.act().showBrushEdit(false);
					}
				}
				updateAll();
			}
			r = widthSliderRect();
			if (r.contains(x, y)) {
				// The width comes straight from the touch offset through PosToBrushWidth, the same
				// formula the drag uses.
				currentBrush().mR = PosToBrushWidth(x - r.left);
				mWidthChanging = true;
				updateAll();
			}
			r = opaqueSliderRect();
			if (r.contains(x, y)) {
				// Opacity is clamped to at least 0.01, so the slider never sets it to zero.
				currentBrush().mOpacity = sliderValue(r, x, 0.01f, 1.f);
				mOpaqueChanging = true;
				updateAll();
			}
			r = brushAddRect();
			if (r.contains(x, y)) {
				if (isBrush()) {
					mParent.act().showAddBrushDialog();
				}
				if (isEraser()) {
					mParent.act().showAddEraserDialog();
				}
			}
			// Add and remove hand off to the activity and the option panel and don't redraw here;
			// up and down redraw at once.
			r = brushRemoveRect();
			if (r.contains(x, y)) {
				op.removeCurrentBrushCaution();
			}
			r = brushUpperRect();
			if (r.contains(x, y)) {
				op.currentBrushUpper();
				updateAll();
			}
			r = brushLowerRect();
			if (r.contains(x, y)) {
				op.currentBrushLower();
				updateAll();
			}
		}
	}
	
	/**
	 * Order matters: the slider and list bitmaps are redrawn before updatePanel copies them.
	 */
	private void
	updateAll()
	{
		updateSlider();
		updateScroll();
		updatePanel();
	}
	
	/** spring update */
	public void
	updateAllSpring()
	{
		// Used when the list itself may have changed, as on a tool switch: it resizes the spring
		// to the new item count before redrawing.
		initSpring();
		updateAll();
	}
	
	/** touch 移動 */
	public void
	onTouchMove(int x, int y)
	{
		if (isBrush() || isEraser()) {
			Rect r = brushListRect();
			// The spring gets every move, even when the touch began outside the list.
			mSpring.onMove(x - r.left, y - r.top, true);
			// A redraw happens only while a scroll or slider drag is active; other moves just
			// update the spring and the moved flag.
			if (mScrolling || mWidthChanging || mOpaqueChanging) {
				if (mWidthChanging) {
					currentBrush().mR = PosToBrushWidth(x - widthSliderRect().left);
				}
				if (mOpaqueChanging) {
					currentBrush().mOpacity = sliderValue(opaqueSliderRect(), x, 0.01f, 1.f);
				}
				updateSlider();
				updateScroll();
				updatePanel();
			}
			// 移動量が一定以上になったらタップとみなさない
			if (moveDistance(x, y) >= mToolUnit / 3) {
				mMoved = true;
			}
		}
	}
	
	/** touch ダウン位置から現在位置までの距離 */
	public double
	moveDistance(int x, int y)
	{
		// The squares are summed in int and then widened to double; sqrt is taken only for a
		// non-zero sum, so no movement gives 0.
		double d =
			(x - mDownX) * (x - mDownX) +
			(y - mDownY) * (y - mDownY);	// ピタゴラスの距離は２乗
		if (d != 0.0) { d = Math.sqrt(d); }
		return d;
	}
	
	/** y 成分から active bush index を算出 */
	private int
	activeBrushIndex(int y)
	{
		// The result can be negative or past the list end; onTouchUp range-checks it. Division
		// truncates toward zero, so y up to one row above the first row also gives 0.
		return (y - mSpring.ofsy()) / brushListHeight();
	}
	
	/** touch 終了 */
	public void
	onTouchUp(int x, int y)
	{
		// Every touch-up releases the spring, including touches that began on a slider or a
		// button.
		if (isBrush() || isEraser()) {
			Rect r = brushListRect();
			mSpring.onUp(x - r.left, y - r.top);
			if (mScrolling) {
				// Only a tap, not a drag, on a row makes that brush current.
				if (!mMoved) {
					ArrayList<BrushProperty> list = currentBrushList();
					// Uses the lift point, not the down point; since the finger moved less than a
					// third of a unit, both fall in the same row except near a row border.
					int index = activeBrushIndex(y - r.top);
					if (index >= 0 && index < list.size()) {
						// setIndex must come before setCurrentBrush so that the tapped brush is
						// the one applied.
						mParent.act().mView.UI().Tab().panelOption().setIndex(index);
						setCurrentBrush();
					}
				}
				updateSlider();
				updateScroll();
				updatePanel();
				mScrolling = false;
			}
			if (mWidthChanging) {
				// Dragging only changes mR or mOpacity. The native brush is updated once, on
				// release.
				currentBrush().setNative();	// ネイティブのブラシに pen 更新
				mWidthChanging = false;
			}
			if (mOpaqueChanging) {
				currentBrush().setNative();	// ネイティブのブラシに pen 更新
				mOpaqueChanging = false;
			}
			// Reset so the next touch starts as a tap with no hovered row.
			mMoved = false;
			mHilightIndex = -1;
		}
		mTouching = false;
	}
}
