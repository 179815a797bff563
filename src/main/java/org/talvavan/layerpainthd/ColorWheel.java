/*
 * Draws a colour picker and turns touches on it into a foreground colour. resize sets the size and
 * ring width that outer, inner and svRect derive all geometry from, so draw, onDown and onMove
 * always agree on where the ring and square are. onDown picks in mDrag which part a drag edits,
 * onMove changes the HSV according to that choice, and onUp ends the drag. swapColor exchanges
 * foreground and background through int colours.
 */
package org.talvavan.layerpainthd;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;

/**
 * A hue ring around a saturation/value square, drawn at (0, 0) of the canvas it is given. It holds
 * the foreground colour (as HSV, so the hue survives grey) and the background colour. A drag that
 * starts on the ring or the square changes the colour on each move.
 */
public class ColorWheel {
	private static final int[] HUES = { 0xFFFF0000, 0xFFFFFF00, 0xFF00FF00, 0xFF00FFFF, 0xFF0000FF,
			0xFFFF00FF, 0xFFFF0000 };

	private float[] mHsv = { 0, 0, 0 };
	private int mBg = Color.WHITE;
	private int mW = 10, mH = 10, mRing = 2;
	/**
	 * 0 none, 1 dragging the hue ring, 2 dragging the square.
	 */
	private int mDrag = 0;

	public void resize(int w, int h, int toolUnit) {
		mW = w;
		mH = h;
		// Example: 200 by 160 with toolUnit 40 gives a ring of 20, outer 160 / 2 - 2 = 78, inner
		// 58, and a square half-width of 58 * 0.68 = 39.44.
		mRing = toolUnit / 2;
	}

	private float outer() { return Math.min(mW, mH) / 2f - 2; }
	private float inner() { return outer() - mRing; }

	/**
	 * The square fits inside the ring's inner circle with a small margin (0.68 of its radius on
	 * each side of the centre, where 0.707 would touch it).
	 */
	private RectF svRect() {
		float h = inner() * 0.68f;
		return new RectF(mW / 2f - h, mH / 2f - h, mW / 2f + h, mH / 2f + h);
	}

	public void draw(Canvas c) {
		Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
		p.setColor(0xF0C0C0C0);
		c.drawRect(0, 0, mW, mH, p);
		// The stroke is centred on r, so its width spans from inner to outer.
		float cx = mW / 2f, cy = mH / 2f, r = outer() - mRing / 2f;
		p.setStyle(Paint.Style.STROKE);
		p.setStrokeWidth(mRing);
		p.setShader(new SweepGradient(cx, cy, HUES, null));
		c.drawCircle(cx, cy, r, p);
		RectF sv = svRect();
		p.setStyle(Paint.Style.FILL);
		// Left to right, white to the pure hue, for saturation. The next gradient, transparent to
		// black going down, is drawn over it for value.
		p.setShader(new LinearGradient(sv.left, 0, sv.right, 0, Color.WHITE,
				Color.HSVToColor(new float[] { mHsv[0], 1, 1 }), Shader.TileMode.CLAMP));
		c.drawRect(sv, p);
		p.setShader(new LinearGradient(0, sv.top, 0, sv.bottom, 0, Color.BLACK, Shader.TileMode.CLAMP));
		c.drawRect(sv, p);
		p.setShader(null);
		p.setStyle(Paint.Style.STROKE);
		p.setStrokeWidth(2);
		p.setColor(Color.BLACK);
		double a = Math.toRadians(mHsv[0]);
		// Hue marker on the ring at the hue's angle, in the same direction onMove reads it.
		c.drawCircle(cx + r * (float)Math.cos(a), cy + r * (float)Math.sin(a), mRing / 3f, p);
		// Saturation marker: x counts from the left and value from the bottom, as onMove sets
		// them.
		c.drawCircle(sv.left + mHsv[1] * sv.width(), sv.bottom - mHsv[2] * sv.height(), mRing / 4f, p);
	}

	public void setColor(int col) { Color.colorToHSV(col, mHsv); }

	public void initColor() {
		mHsv = new float[] { 0, 0, 0 };
		mBg = Color.WHITE;
	}

	public void swapColor() {
		int f = currentColor();
		// The background becomes the current foreground as an int, and the old background is
		// turned into the HSV foreground.
		Color.colorToHSV(mBg, mHsv);
		mBg = f;
	}

	public int currentColor() { return Color.HSVToColor(mHsv); }
	public int currentR() { return Color.red(currentColor()); }
	public int currentG() { return Color.green(currentColor()); }
	public int currentB() { return Color.blue(currentColor()); }
	public int bgColor() { return mBg; }
	public int bgR() { return Color.red(mBg); }
	public int bgG() { return Color.green(mBg); }
	public int bgB() { return Color.blue(mBg); }

	public boolean hsvChanging() { return mDrag != 0; }

	/**
	 * Picks what the drag changes; the colour itself changes from the first move on. The ring
	 * takes touches up to a third of its width outside it.
	 */
	public void onDown(int x, int y) {
		float dx = x - mW / 2f, dy = y - mH / 2f;
		double d = Math.sqrt(dx * dx + dy * dy);
		mDrag = 0;
		// A touch in the gap between the square and the ring leaves mDrag at 0, so the moves that
		// follow change nothing.
		if (d >= inner() && d <= outer() + mRing / 3f) mDrag = 1;
		if (svRect().contains(x, y)) mDrag = 2;
	}

	/**
	 * The hue follows the angle around the centre (0 to the right, growing clockwise, as the
	 * ring's sweep is drawn); the square's x gives saturation and its height value, clamped to it.
	 */
	public void onMove(int x, int y) {
		if (mDrag == 1) {
			// A point straight below the centre gives an atan2 of 90 degrees, so hue 90. Straight
			// above gives -90, which + 360 and % 360 turn into 270.
			mHsv[0] = (float)((Math.toDegrees(Math.atan2(y - mH / 2f, x - mW / 2f)) + 360) % 360);
		}
		if (mDrag == 2) {
			RectF sv = svRect();
			mHsv[1] = Math.max(0, Math.min(1, (x - sv.left) / sv.width()));
			mHsv[2] = Math.max(0, Math.min(1, (sv.bottom - y) / sv.height()));
		}
	}

	public void onUp(int x, int y) { mDrag = 0; }

	/**
	 * The wheel is drawn with shaders and holds no bitmap, so there is nothing to free.
	 */
	public void recycle() { }
}
