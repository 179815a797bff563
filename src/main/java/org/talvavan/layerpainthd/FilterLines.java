/*
 * Draws the lines filter panel on the canvas overlay and turns touches into its three values.
 * onResize must run before drawing or touching to place the panel, and initValue resets the values
 * to 25, 50 and 75. A touch on a slider row starts a drag that changes one value and runs the
 * native preview on each change; a touch on OK applies the native filter and leaves filter mode.
 */
package org.talvavan.layerpainthd;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * The lines filter's panel on the canvas (filter mode 5): three sliders from 0 to 100 (min, mid,
 * max) over an OK button, six units wide and four tall, centred one unit below the top. Each slider
 * change previews the filter; OK applies it and ends the filter mode. Back cancels it through
 * CanvasActivity.onKeyDown.
 */
public class FilterLines {
	private CanvasActivity mAct;
	private int mUnit = 10;
	private Rect mRect = new Rect();
	private int[] mValue = { 0, 0, 0 };
	private int mDrag = -1;

	public FilterLines(CanvasActivity act) {
		mAct = act;
	}

	public void initValue() {
		mValue = new int[] { 25, 50, 75 };
	}

	public int getMin() { return mValue[0]; }
	public int getMid() { return mValue[1]; }
	public int getMax() { return mValue[2]; }

	public void onResize(int unit, int w) {
		mUnit = unit;
		// Example: unit 100 and width 1080 give left 240, right 840, top 100 and bottom 500, which
		// is four rows of one unit each.
		mRect.set((w - unit * 6) / 2, unit, (w + unit * 6) / 2, unit * 5);
	}

	private int barLeft() { return mRect.left + mUnit * 2; }
	private int barRight() { return mRect.right - mUnit / 2; }
	/**
	 * The OK button sits in row 3, from the bar's left edge to two units from the right, inset 4
	 * pixels at top and bottom.
	 */
	private Rect okRect() { return new Rect(mRect.left + mUnit * 2, mRect.top + mUnit * 3 + 4, mRect.right - mUnit * 2, mRect.bottom - 4); }

	public void onOverlay(Canvas c) {
		Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
		p.setColor(0xF0C0C0C0);
		c.drawRect(mRect, p);
		int[] names = { R.string.ui_lines_min, R.string.ui_lines_mid, R.string.ui_lines_max };
		int fs = mUnit / 3;
		for (int i = 0; i < 3; i++) {
			// The centre of row i is half a unit into that unit row, matching the row index that
			// onDown computes.
			int y = mRect.top + mUnit * i + mUnit / 2;
			UI.drawText(c, fs, mRect.left + mUnit / 4, y - fs / 2, mAct.getString(names[i]) + " " + mValue[i]);
			p.setColor(0xFF606060);
			c.drawRect(barLeft(), y - 2, barRight(), y + 2, p);
			p.setColor(0xFF0095FF);
			// The knob's x is the value's share of the bar length. Example: value 50 on a bar from
			// 440 to 790 puts it at 615.
			c.drawCircle(barLeft() + (barRight() - barLeft()) * mValue[i] / 100f, y, mUnit / 4, p);
		}
		Rect ok = okRect();
		p.setColor(0xFFE0E0E0);
		c.drawRect(ok, p);
		UI.drawText(c, fs, ok.left + mUnit / 4, ok.centerY() - fs / 2, mAct.getString(R.string.ok));
	}

	public void onDown(int x, int y) {
		mDrag = -1;
		if (okRect().contains(x, y)) {
			// OK applies the three current values with the final native filter call rather than
			// the preview.
			CanvasActivity.nFilterLines(getMin(), getMid(), getMax());
			mAct.mView.UI().setFilterMode(0);
			mAct.afterEditCanvas();
			return;
		}
		if (!mRect.contains(x, y)) return;
		// Row 3 holds the OK button, so only rows 0 to 2 start a drag. A touch there moves the
		// knob straight to the finger.
		int row = (y - mRect.top) / mUnit;
		if (row < 3) {
			mDrag = row;
			onMove(x, y);
		}
	}

	public void onMove(int x, int y) {
		if (mDrag < 0) return;
		// Example: barLeft 440, barRight 790 and x 615 give 175 * 100 / 350 = 50. A point outside
		// the bar is clamped to 0 or 100.
		int v = (x - barLeft()) * 100 / (barRight() - barLeft());
		v = Math.max(0, Math.min(100, v));
		// An unchanged value skips the native preview and the repaint, so small moves within one
		// step cost nothing.
		if (v == mValue[mDrag]) return;
		mValue[mDrag] = v;
		CanvasActivity.nFilterLinesPreview(getMin(), getMid(), getMax());
		mAct.mView.paintAndInvalidate();
	}

	public void onUp() {
		mDrag = -1;
	}
}
