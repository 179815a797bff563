/*
 * Routes every touch, timer tick, resize and overlay draw to the tab or phone panels, picked by
 * mMode, and to the floating bars. Two modal states come first in each handler: filter mode 5
 * gives all input and drawing to the lines filter, and layer-colour mode gives it to a centred
 * colour wheel. onDown records whether the press landed off the canvas, and that flag blocks
 * brushing and multitouch until onUp clears it. onResize derives the tool unit from dpi, UI scale
 * and screen size and then rebuilds the tab panels, phone panels, floating bar, filter panel,
 * colour wheel and rotate bar in that order.
 */
package org.talvavan.layerpainthd;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;
import android.view.MotionEvent;

/**
 * The screen's UI layer over the canvas. It holds the tab panels (UITab, mode 0) and the phone
 * panels (UIPhone, mode 1), and in both modes the floating tool bar (fo()) and the floating undo
 * bar (fu(), the one UIPhone builds). CanvasView hands it every touch, timer tick, resize and
 * overlay draw. On top of the panels it shows the lines filter panel, the layer colour wheel and
 * the rotate bar.
 */
public class UI {
	/**
	 * 0 selects the tab panels and 1 the phone panels; every dispatch method branches on it.
	 */
	public int mMode = 0;
	public int mDpi;
	/**
	 * Copied into the phone panels on each overlay draw, and also gates the stylus brush circle.
	 */
	public boolean mShowBrushSize = true;
	/**
	 * Holds 10 until onResize sets it from dpi, UI scale and screen size.
	 */
	public int mToolUnit = 10;
	public int mWidth = 10;
	public int mHeight = 10;
	/**
	 * Set by UITab when a press lands on the option or layer panel; cleared on every release.
	 */
	public boolean mFastRefresh = false;

	public FilterParam mFilterSample = new FilterParam();
	public FilterParam mFilterHue = new FilterParam();
	public FilterParam mFilterGauss = new FilterParam();
	public FilterParam mFilterMosaic = new FilterParam();
	public FilterLines mFilterLines;

	private CanvasActivity mAct;
	private UITab mTab;
	private UIPhone mPhone;
	private FloatingOption mFO;
	/**
	 * 0 means no filter is open; 5 sends all touches and drawing to the lines filter, and any
	 * non-zero value keeps touches off the canvas.
	 */
	private int mFilterMode = 0;
	/**
	 * True from a touch down on the UI (not the canvas) until its release.
	 */
	private boolean mTouching = false;
	/**
	 * Stylus hover state, used only to place the brush size circle in onOverlay.
	 */
	private boolean mOnStylus = false;
	private float mStylusX = 0, mStylusY = 0;
	private boolean mLayerColor = false;
	private ColorWheel mLayerWheel = new ColorWheel();
	private Bitmap mRotUI = null, mRotOk = null;

	/**
	 * The phone panels get a quarter inch (40 px at 160 dpi), which UIPhone enlarges by 1.2 and
	 * scales itself. The floating bar is sized again at the first onResize.
	 */
	public UI(int dpi, CanvasActivity act) {
		mDpi = dpi;
		mAct = act;
		mTab = new UITab(this, act);
		// dpi / 4 is the quarter inch; the floor of 8 applies at very low density, e.g. 24 dpi
		// gives 8 rather than 6.
		mPhone = new UIPhone(act, Math.max(8, dpi / 4));
		// Built at the initial unit of 10; onResize resizes it once the real unit is known.
		mFO = new FloatingOption(act, mToolUnit);
		mFO.setEnabled(true);
		mFilterLines = new FilterLines(act);
	}

	public boolean ModeTab() { return mMode == 0; }
	public boolean ModePhone() { return mMode == 1; }
	public UITab Tab() { return mTab; }
	public UIPhone Phone() { return mPhone; }
	public FloatingOption fo() { return mFO; }
	public FloatingMenu fu() { return mPhone.fm(); }
	public int toolUnit() { return mToolUnit; }

	public static void drawText(Canvas c, int size, int x, int yTop, String s) {
		UIPhone.drawText(c, size, x, yTop, s);
	}

	/**
	 * Foreground and background as two overlapping squares of 5/8 of size, the background one at
	 * the lower right, the foreground one over it at the upper left.
	 */
	public static void drawForeBG(int fore, int bg, Canvas c, int x, int y, int size) {
		// With size 48, o is 6 and s is 30, so the background square spans 12..42 and the
		// foreground 6..36 on each axis.
		int o = size / 8, s = size * 5 / 8;
		drawSwatch(c, bg, x + size - o - s, y + size - o - s, s);
		drawSwatch(c, fore, x + o, y + o, s);
	}

	private static void drawSwatch(Canvas c, int col, int x, int y, int s) {
		// Fills the square, then outlines the same bounds in black.
		Paint p = new Paint();
		p.setColor(col);
		c.drawRect(x, y, x + s, y + s, p);
		p.setStyle(Paint.Style.STROKE);
		p.setColor(0xFF000000);
		c.drawRect(x, y, x + s, y + s, p);
	}

	/**
	 * The tab unit is 0.3 inch (48 px at 160 dpi) times the UI scale, capped at a tenth of the
	 * shorter side so the ten toolbar slots fit. UITab rebuilds its colour panel, so its colours
	 * are carried over, and the mode's colours are sent to the native side.
	 */
	public void onResize(int w, int h, int uiScale) {
		mWidth = w;
		mHeight = h;
		// mDpi * 3 / 10 truncates first: 320 dpi at scale 100 gives 96, but on an 800x600 screen
		// the cap of 60 wins, and the floor is 8.
		mToolUnit = Math.max(8, Math.min(mDpi * 3 / 10 * uiScale / 100, Math.min(w, h) / 10));
		// Read before mTab.onResize replaces the colour panel; it is null on the first resize,
		// when black and white are used.
		PanelColor old = mTab.panelColor();
		int fore = old != null ? old.currentColor() : 0xFF000000;
		int bg = old != null ? old.bgColor() : 0xFFFFFFFF;
		mTab.onResize(w, h, w);
		// The order bg, swap, fore is how both saved colours reach the new panel; reordering these
		// three calls would mix them up.
		mTab.panelColor().setColor(bg);
		mTab.panelColor().swapColor();
		mTab.panelColor().setColor(fore);
		mTab.panelColor2().updatePanel();
		mTab.updateToolbar();
		mPhone.onResize(w, h);
		mTab.panelColor2().setColorMode();
		// The floating bar is rebuilt only when the unit actually changed; onSize runs every time.
		if (mFO.toolUnit() != mToolUnit) mFO.doResize(mToolUnit);
		mFO.onSize(w, h);
		mFilterLines.onResize(mToolUnit, w);
		mLayerWheel.resize(mToolUnit * 4, mToolUnit * 4, mToolUnit);
		if (mRotUI != null) mRotUI.recycle();
		// Five units by one: reset in units 0..2, the angle in 2..3 and OK in 3..5, matching
		// rotResetRect and rotOkRect.
		mRotUI = Bitmap.createBitmap(mToolUnit * 5, mToolUnit, Bitmap.Config.ARGB_8888);
		mRotOk = Bitmap.createBitmap(mToolUnit * 2, mToolUnit, Bitmap.Config.ARGB_8888);
		AppMisc.highQualityStretch(mAct, R.drawable.float_ok, mRotOk);
		// Must follow the bitmap creation, since it draws into mRotUI and pastes mRotOk.
		updateRotUI();
	}

	// rotate mode: a bar with reset, the angle and OK, which CanvasView centres in the view
	public Bitmap rotUI() { return mRotUI; }
	/**
	 * Each call returns a new Rect, so updateRotUI can inset its copy without changing later hit
	 * tests.
	 */
	public Rect rotResetRect() { return new Rect(0, 0, mToolUnit * 2, mToolUnit); }
	public Rect rotOkRect() { return new Rect(mToolUnit * 3, 0, mToolUnit * 5, mToolUnit); }

	public void updateRotUI() {
		int u = mToolUnit;
		mRotUI.eraseColor(0xF0C0C0C0);
		Canvas c = new Canvas(mRotUI);
		Paint p = new Paint();
		p.setColor(0xFFE0E0E0);
		Rect r = rotResetRect();
		r.inset(2, 2);
		c.drawRect(r, p);
		drawText(c, u / 3, u / 4, u / 3, mAct.getString(R.string.ui_reset));
		// rot() is in radians and is converted and rounded, e.g. 0.5236 shows as 30°.
		drawText(c, u / 3, u * 2 + u / 8, u / 3, Math.round(Math.toDegrees(mAct.mView.rot())) + "\u00b0");
		c.drawBitmap(mRotOk, u * 3, 0, null);
	}

	// filters
	public int filterMode() { return mFilterMode; }
	public void setFilterMode(int mode) { mFilterMode = mode; }
	public boolean openingFilter() { return mFilterMode != 0; }
	public void closeFilter() { mFilterMode = 0; }

	// layer colour: a colour wheel in the middle of the view sets the active 1- or 8-bit layer's
	// colour; a touch outside it or Back ends the mode.
	public boolean layerColorMode() { return mLayerColor; }

	/**
	 * Turning on loads the active layer's colour into the wheel; turning off lets the current
	 * mode's layer panel refresh after the edit.
	 */
	public void setLayerColorMode(boolean on) {
		mLayerColor = on;
		// OR-ing 0xFF000000 makes the wheel colour opaque; onMove strips the alpha again with &
		// 0xFFFFFF before writing back.
		if (on) mLayerWheel.setColor(CanvasActivity.nGetLayerColor(CanvasActivity.nGetActiveLayer()) | 0xFF000000);
		else if (mMode == 0) mTab.panelLayer().afterEditLayer();
		else mPhone.layer().afterEditLayer();
	}

	private Rect layerColorRect() {
		int s = mToolUnit * 4;
		// A four-unit square centred in the view; unit 48 on a 1200x800 screen gives 504..696 by
		// 304..496.
		return new Rect((mWidth - s) / 2, (mHeight - s) / 2, (mWidth - s) / 2 + s, (mHeight - s) / 2 + s);
	}

	public boolean insideCanvas(MotionEvent ev) {
		return insideCanvas((int)ev.getX(), (int)ev.getY());
	}

	public boolean insideCanvas(int x, int y) {
		// Modal states are checked first, then the floating bars, and the mode's own panels last.
		if (mFilterMode != 0 || mLayerColor) return false;
		if (fu().contains(x, y)) return false;
		// The tool and OK/cancel areas block only while the bar is visible, and while
		// snapSetting() is true the whole screen is kept off the canvas.
		if (mFO.visible() && (mFO.toolRect().contains(x, y) || mFO.insideOkCancel(x, y) || mFO.snapSetting())) return false;
		if (mFO.opSelectRect().contains(x, y)) return false;
		if (mMode == 1) return mPhone.insideCanvas(x, y);
		// In tab mode the toolbar rect counts as UI even where no panel is open.
		return !mTab.onPanel(x, y) && !mTab.toolRect().contains(x, y);
	}

	/**
	 * On the phone screen the bottom bar and the open panel lie over both floating bars and take
	 * their touches alone; on the tab screen this is empty.
	 */
	public Region phonePanels() {
		// An empty region on the tab screen lets onDown and onOverlay skip the cut-out without a
		// mode check.
		Region r = new Region();
		if (mMode != 1) return r;
		PhoneBottom b = mPhone.bottom();
		r.op(b.rect(), Region.Op.UNION);
		if (b.layerVisible()) r.op(mPhone.layer().rect(), Region.Op.UNION);
		if (b.colorVisible()) r.op(mPhone.color().rect(), Region.Op.UNION);
		if (b.optionVisible()) r.op(mPhone.option().rect(), Region.Op.UNION);
		if (b.toolVisible()) r.op(mPhone.tool().rect(), Region.Op.UNION);
		return r;
	}

	public boolean canBrush() { return !mTouching; }
	public boolean canMultiTouch() { return !mTouching; }
	/**
	 * Brushing needs one finger and a press that did not start on UI.
	 */
	public boolean brushing(MyMultitouch mt) { return mt.singleTouch() && !mTouching; }
	public boolean touching() { return mTouching; }
	/**
	 * Any of the three makes the canvas refresh in its fast way.
	 */
	public boolean fastRefreshing() { return mFastRefresh || fu().spoiting() || mFO.touching(); }

	public void setOnStylus(boolean on, float x, float y) {
		mOnStylus = on;
		mStylusX = x;
		mStylusY = y;
	}

	public void onHoverOrMove(MotionEvent ev) {
		mStylusX = ev.getX();
		mStylusY = ev.getY();
	}

	/**
	 * A tap on the select-op icon steps the selection op: new, add, subtract.
	 */
	public void onDown(MotionEvent ev, boolean finger, UIEvent ue) {
		int x = (int)ev.getX(), y = (int)ev.getY();
		// Taken from the hit test before dispatch, so canBrush and canMultiTouch stay false for
		// the whole gesture once a press lands on UI.
		mTouching = !insideCanvas(x, y);
		if (mFilterMode == 5) {
			// The lines filter takes the press alone; no other panel sees it.
			mFilterLines.onDown(x, y);
			return;
		}
		if (mLayerColor) {
			Rect r = layerColorRect();
			// Wheel coordinates are relative to the centred square; a press outside ends the mode
			// and goes nowhere else.
			if (r.contains(x, y)) mLayerWheel.onDown(x - r.left, y - r.top);
			else setLayerColorMode(false);
			return;
		}
		boolean onPanel = phonePanels().contains(x, y);
		if (mFO.visible() && !onPanel) mFO.onTouchDown(x, y);
		// With ops 0..2, (op + 1) % 3 cycles 0, 1, 2, 0, so op 2 becomes 0.
		if (!onPanel && mFO.opSelectRect().contains(x, y)) CanvasActivity.nSetSelectOp((CanvasActivity.nGetSelectOp() + 1) % 3);
		if (mMode == 0) {
			mTab.onDown(x, y);
			// In tab mode fu() gets the press directly; in phone mode only mPhone is called.
			fu().onTouchDown(x, y);
		} else {
			mPhone.onDown(x, y);
		}
		// Read after dispatch, so a press on undo or redo reaches CanvasView through ue.
		if (fu().pressed() == FloatingMenu.UNDO) ue.onUndo = true;
		if (fu().pressed() == FloatingMenu.REDO) ue.onRedo = true;
	}

	public void onMove(MotionEvent ev) {
		int x = (int)ev.getX(), y = (int)ev.getY();
		if (mFilterMode == 5) {
			mFilterLines.onMove(x, y);
			return;
		}
		if (mLayerColor) {
			Rect r = layerColorRect();
			mLayerWheel.onMove(x - r.left, y - r.top);
			if (mLayerWheel.hsvChanging()) {
				// The alpha is dropped before writing, and the canvas repaints on each change, so
				// the layer shows the colour while dragging.
				CanvasActivity.nSetLayerColor(CanvasActivity.nGetActiveLayer(), mLayerWheel.currentColor() & 0xFFFFFF);
				mAct.mView.paintAndInvalidate();
			}
			return;
		}
		// Moves reach the floating bar without the visibility and panel checks used on press.
		mFO.onTouchMove(x, y);
		if (mMode == 0) {
			mTab.onMove(x, y);
			fu().onTouchMove(x, y);
		} else {
			mPhone.onMove(x, y);
		}
	}

	public void onUp(MotionEvent ev) {
		int x = (int)ev.getX(), y = (int)ev.getY();
		if (mFilterMode == 5) {
			mFilterLines.onUp();
		} else if (mLayerColor) {
			mLayerWheel.onUp(x, y);
		} else {
			mFO.onTouchUp(x, y);
			if (mMode == 0) {
				mTab.onUp(x, y);
				fu().onTouchUp(x, y);
			} else {
				mPhone.onUp(x, y);
			}
		}
		// Cleared on every release, whichever branch ran.
		mTouching = false;
		mFastRefresh = false;
	}

	public void onTimer() {
		if (mMode == 0) mTab.onTimer();
		else mPhone.onTimer();
	}

	public void afterUndoRedo(int ret) {
		if (mMode == 0) mTab.panelLayer().afterUndoRedo(ret);
		else mPhone.layer().afterUndoRedo(ret);
		// fu() is refreshed after the panel in both modes.
		fu().updateView();
	}

	/**
	 * While the lines filter is open only its panel shows. Otherwise the mode's panels, the
	 * floating bars (cut out of the open phone panels), the layer colour wheel, and the brush
	 * size around a hovering stylus.
	 */
	public void onOverlay(Canvas c) {
		// Copied on every draw, so a change to mShowBrushSize reaches the phone panels on the next
		// frame.
		mPhone.mShowBrushSize = mShowBrushSize;
		if (mFilterMode == 5) {
			mFilterLines.onOverlay(c);
			return;
		}
		if (mMode == 0) {
			mTab.onOverlay(c);
			c.drawBitmap(mTab.toolBar(), mTab.toolBarX(), mTab.toolBarY(), null);
			fu().onOverlay(c);
		} else {
			mPhone.onOverlay(c);
		}
		c.save();
		// Cutting out the phone panels keeps the floating bar under them; on the tab screen the
		// region is empty and nothing is cut.
		c.clipOutPath(phonePanels().getBoundaryPath());
		mFO.onOverlay(c);
		c.restore();
		// Drawn after the floating bar, so the brush preview sits above it.
		if (mMode == 0) mTab.onOverlay2(c);
		if (mLayerColor) {
			Rect r = layerColorRect();
			c.save();
			c.translate(r.left, r.top);
			mLayerWheel.draw(c);
			c.restore();
		}
		// The brush always comes from the tab option panel, even in phone mode.
		BrushProperty brush = mTab.panelOption().currentBrush();
		if (mShowBrushSize && mOnStylus && mTab.inBrushTool() && brush != null) {
			Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
			p.setStyle(Paint.Style.STROKE);
			p.setColor(0xFF000000);
			// A black ring at the brush radius and a white one a pixel outside keep the outline
			// visible on both light and dark pixels.
			c.drawCircle(mStylusX, mStylusY, brush.sizeInClient() / 2, p);
			p.setColor(0xFFFFFFFF);
			c.drawCircle(mStylusX, mStylusY, brush.sizeInClient() / 2 + 1, p);
		}
	}
}
