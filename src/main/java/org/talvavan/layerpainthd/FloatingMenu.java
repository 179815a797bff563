/*
 * Draws and handles the floating bar of four or five one-unit buttons, indexed HANDLE to MENU from
 * left to right. onSize must run first: it builds the icon bitmaps, and updateView returns early
 * until it has. Each overlay draw clamps the position again through forcePos and rebuilds the
 * cached bar image when undo or redo availability has changed. The touch methods share the drag
 * offset and the pick state: mSpoiting arms a pick, mPicking marks a pick in progress, and the
 * release hands the colour to the panels.
 */
package org.talvavan.layerpainthd;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * The floating undo bar over the canvas, one unit tall: a drag handle, undo, redo, colour pick
 * and, while the title bar is hidden, a menu button. Undo and redo are reported to UI through
 * pressed(). Pick arms a colour pick: the next touch on the canvas shows the colour under the
 * finger, and its release sets it as the foreground of both colour panels.
 */
public class FloatingMenu {
	/**
	 * Button indices, which are also the cell's position in units from the bar's left edge.
	 */
	static final int HANDLE = 0;
	static final int UNDO = 1;
	static final int REDO = 2;
	static final int SPOIT = 3;
	static final int MENU = 4;

	private CanvasActivity mAct;
	private UIPhone mParent;
	public int mToolX = 0;
	public int mToolY = 0;
	private int mUnit = 10;
	private int mWidth = 100, mHeight = 100;
	private Bitmap mView = null, mUndo = null, mRedo = null;
	private boolean mCanUndo = false, mCanRedo = false;
	private int mDown = -1;
	private boolean mDragging = false;
	/**
	 * The finger's offset inside the handle, kept so the bar does not jump to the finger during a
	 * drag.
	 */
	private int mTouchOfsX = 0, mTouchOfsY = 0;
	/**
	 * mSpoiting means the pick button is armed; mPicking means a finger off the bar is sampling
	 * colours while armed.
	 */
	private boolean mSpoiting = false, mPicking = false;
	private int mPickX = 0, mPickY = 0, mPickColor = Color.BLACK;

	public FloatingMenu(CanvasActivity act, UIPhone parent) {
		mAct = act;
		mParent = parent;
	}

	/**
	 * The MENU button exists only while the title bar is hidden, so the bar is 5 or 4 units wide.
	 */
	private int count() { return mAct.mSetting.mHideTitlebar ? 5 : 4; }
	/**
	 * Example: unit 80 and mToolX 100 put cell 2 from x 260 to 340.
	 */
	private Rect cell(int i) { return new Rect(mToolX + mUnit * i, mToolY, mToolX + mUnit * (i + 1), mToolY + mUnit); }
	private Rect rect() { return new Rect(mToolX, mToolY, mToolX + mUnit * count(), mToolY + mUnit); }

	public Rect menuRect() { return cell(MENU); }
	public boolean spoiting() { return mSpoiting; }
	/**
	 * The button the last touch down landed on, or -1.
	 */
	public int pressed() { return mDown; }

	/**
	 * While a pick is armed the whole view belongs to the bar, so the touch does not paint.
	 */
	public boolean contains(int x, int y) { return mSpoiting || rect().contains(x, y); }

	/**
	 * Keeps the bar inside the view, off the tab toolbar (bottom row, or left column in side
	 * mode) and off the phone bottom bar. Placed from below the view (the first start), it goes
	 * above the floating tool bar where the two would overlap.
	 */
	private void forcePos() {
		UI ui = mAct.mView.UI();
		// bottom is the lowest allowed top edge. Phone mode subtracts the bottom bar and tab mode
		// the toolbar row; side mode instead raises the left limit when the toolbar is on the
		// left.
		int left = 0, bottom = mHeight - mUnit;
		if (ui.ModePhone()) bottom -= mParent.bottom().height();
		else if (!ui.Tab().sideMode()) bottom -= ui.toolUnit();
		else if (ui.Tab().mToolLeft) left = ui.toolUnit();
		// Read before the clamp below, which would hide that the bar started below the limit.
		boolean first = mToolY > bottom;
		// The max is applied last, so when the view is narrower than the bar, the bar is pinned to
		// the left limit.
		mToolX = Math.max(left, Math.min(mToolX, mWidth - mUnit * count()));
		mToolY = Math.max(0, Math.min(mToolY, bottom));
		if (!first || !ui.fo().visible()) return;
		ui.fo().onSize(mWidth, mHeight); // places the tool bar first
		Rect fo = ui.fo().toolRect();
		// One unit above the tool bar's top puts this bar directly on top of it, clamped at 0 on a
		// short view.
		if (Rect.intersects(rect(), fo)) mToolY = Math.max(0, fo.top - mUnit);
	}

	public void onSize(int w, int h) {
		mWidth = w;
		mHeight = h;
		// The icons are rebuilt at the new unit size before updateView, which needs them.
		mUnit = mParent.toolUnitFM();
		mUndo = Bitmap.createBitmap(mUnit, mUnit, Bitmap.Config.ARGB_8888);
		UIPhone.highQualityStretch(mAct, R.drawable.bottom_undo, mUndo);
		mRedo = Bitmap.createBitmap(mUnit, mUnit, Bitmap.Config.ARGB_8888);
		UIPhone.highQualityStretch(mAct, R.drawable.bottom_redo, mRedo);
		updateView();
	}

	/**
	 * Redraws the bar; undo and redo are faded while there is nothing to undo or redo.
	 */
	public void updateView() {
		if (mUndo == null) return;
		// The image is recreated only when its width changes, for example when the title bar
		// setting moves count() between 4 and 5.
		if (mView == null || mView.getWidth() != mUnit * count()) {
			if (mView != null) mView.recycle();
			mView = Bitmap.createBitmap(mUnit * count(), mUnit, Bitmap.Config.ARGB_8888);
		}
		mView.eraseColor(UIPhone.PanelBG);
		Canvas c = new Canvas(mView);
		Paint p = new Paint();
		p.setColor(0xFF606060);
		// Three short lines at a quarter, half and three quarters of the height draw the grip in
		// the handle cell.
		for (int i = 1; i <= 3; i++) c.drawRect(mUnit / 4, mUnit * i / 4 - 1, mUnit * 3 / 4, mUnit * i / 4 + 1, p);
		// The flags cached here let onOverlay notice a change and redraw only then.
		mCanUndo = CanvasActivity.nCanUndo();
		mCanRedo = CanvasActivity.nCanRedo();
		Paint pa = new Paint();
		// Alpha 48 out of 255 fades an unavailable button to about a fifth.
		pa.setAlpha(mCanUndo ? 255 : 48);
		c.drawBitmap(mUndo, mUnit * UNDO, 0, pa);
		pa.setAlpha(mCanRedo ? 255 : 48);
		c.drawBitmap(mRedo, mUnit * REDO, 0, pa);
		if (mSpoiting) {
			p.setColor(UIPhone.Hilight);
			c.drawRect(mUnit * SPOIT, 0, mUnit * (SPOIT + 1), mUnit, p);
		}
		int fs = mUnit / 3;
		UI.drawText(c, fs, mUnit * SPOIT + fs / 2, mUnit / 2 - fs / 2, mAct.getString(R.string.ui_pick));
		if (count() > MENU) UI.drawText(c, fs, mUnit * MENU + fs / 2, mUnit / 2 - fs / 2, mAct.getString(R.string.ui_menu));
	}

	public void onOverlay(Canvas c) {
		forcePos();
		// The native state is checked on every overlay draw, so the undo and redo fades stay
		// current without callers telling the bar.
		if (mCanUndo != CanvasActivity.nCanUndo() || mCanRedo != CanvasActivity.nCanRedo()) updateView();
		c.save();
		// The phone panels' boundary path is clipped out, so the bar is hidden where it passes
		// under them.
		c.clipOutPath(mAct.mView.UI().phonePanels().getBoundaryPath());
		c.drawBitmap(mView, mToolX, mToolY, null);
		c.restore();
		if (mPicking) {
			// The picked colour is shown in a circle one unit above the finger.
			Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
			p.setColor(mPickColor);
			c.drawCircle(mPickX, mPickY - mUnit, mUnit / 2, p);
			p.setStyle(Paint.Style.STROKE);
			p.setColor(Color.BLACK);
			c.drawCircle(mPickX, mPickY - mUnit, mUnit / 2, p);
		}
	}

	private void pick(int x, int y) {
		// Screen coordinates are halved at half resolution to reach canvas pixels. Example: a
		// touch at (400, 300) samples (200, 150).
		float s = mAct.mView.mHalfResolution ? 0.5f : 1.0f;
		int[] c = CanvasActivity.nSpoitColor((int)(x * s), (int)(y * s));
		// A null result leaves the previous colour and state as they were, so a pick that never
		// got a colour does not start.
		if (c == null) return;
		// The first three entries are taken as red, green and blue, and the colour is always
		// opaque.
		mPickColor = Color.rgb(c[0], c[1], c[2]);
		mPickX = x;
		mPickY = y;
		mPicking = true;
	}

	public void onTouchDown(int x, int y) {
		mDown = -1;
		// Touches on the phone panels are ignored, matching the clip in onOverlay.
		if (mAct.mView.UI().phonePanels().contains(x, y)) return;
		if (!rect().contains(x, y)) {
			// Off the bar, a touch matters only while a pick is armed, and then it starts
			// sampling.
			if (mSpoiting) pick(x, y);
			return;
		}
		// Integer division maps x to a cell index. Example: unit 80, mToolX 100 and x 275 give 2,
		// REDO.
		mDown = (x - mToolX) / mUnit;
		if (mDown == HANDLE) {
			mDragging = true;
			mTouchOfsX = x - mToolX;
			mTouchOfsY = y - mToolY;
		}
		// The pick button toggles, so a second tap disarms it.
		if (mDown == SPOIT) mSpoiting = !mSpoiting;
		if (mDown == MENU) mAct.showFullscreenMenu();
		// Redrawn so the armed pick's highlight appears or disappears.
		updateView();
	}

	public void onTouchMove(int x, int y) {
		if (mPicking) pick(x, y);
		if (mDragging) {
			mToolX = x - mTouchOfsX;
			mToolY = y - mTouchOfsY;
			// Clamped again on every move so the bar cannot be dragged off screen or onto the
			// toolbars.
			forcePos();
		}
	}

	/**
	 * A finished pick sets the colour in both modes' panels, then sends the current mode's
	 * colours to the native side.
	 */
	public void onTouchUp(int x, int y) {
		// A drag ends on any release; the colour hand-off runs only when a sample was taken.
		mDragging = false;
		if (!mPicking) return;
		mPicking = false;
		// Both flags are cleared, so each armed pick takes a single colour.
		mSpoiting = false;
		UITab tab = mAct.mView.UI().Tab();
		tab.panelColor().setColor(mPickColor);
		mParent.color().setColor(mPickColor);
		mParent.color().refrectForeBgToBottom();
		tab.panelColor2().setColorMode();
		tab.panelColor2().updatePanel();
		tab.updateToolbar();
		updateView();
	}
}
