/*
 * Draws and drives a phone-layout color picker: an off-screen panel bitmap holding a hue ring with
 * a saturation/value square inside it, a column of four buttons, and a grid of palette swatches.
 * resize must run before anything else, because it creates every bitmap that the drawing,
 * hit-testing and color methods read. Touch handlers take panel-local coordinates, change the
 * foreground color and the wheel markers, then push the result to the native layer through
 * CanvasActivity, to the bottom bar through refrectForeBgToBottom, and redraw through updatePanel.
 * The palette list lives in the tab's palette panel, which this class edits and asks to save.
 */
package org.talvavan.layerpainthd;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;

import java.util.ArrayList;

// My color panel
public class PhoneColor {
	
		private int mFullWidth = 100, mFullHeight = 100;
		private int mToolUnit = 10;
		private int mForeColor = Color.BLACK, mBGColor = Color.WHITE;
		private Bitmap mView;
		private boolean mTouching = false;
		/**
		 * Index of the selected palette swatch, or -1 when none is selected; the remove button is
		 * dimmed while it is -1.
		 */
		public int mTouchColor = 0;
		private int mActiveIndex = -1;
		private boolean mColorChanging = false;
		/**
		 * Hue angle in radians as returned by atan2, so it can be negative; mWheelX and mWheelY
		 * are the marker position inside mColorGrad.
		 */
		private double mWheelRad = 0;
		private int mWheelX = 0, mWheelY = 0;
		/**
		 * Wheel state for the background color, exchanged with the foreground set by swapColor.
		 */
		private double mWheelRad2 = 0;
		private int mWheelX2 = 0, mWheelY2 = 0;
		/**
		 * Thickness of the hue ring; resize sets it to 65% of the tool unit.
		 */
		private int mWheelH = mToolUnit;
		private boolean mHueChanging = false;
		private boolean mSVChanging = false;
		private Bitmap mColorWheel = null, mColorGrad = null;
		private Bitmap mIconColor = null, mIconAdd = null, mIconRemove = null, mIconTheme = null;
		private UIPhone mParent;
	
	public PhoneColor(UIPhone parent) {
		mParent = parent;
		mToolUnit = mParent.toolUnitColor();
	}
	
	public int activeIndex() { return mActiveIndex; }
	public void setActiveIndex(int activeIndex) { mActiveIndex = activeIndex; updatePanel(); }
		
	int width() { return mView.getWidth(); }
	int height() { return mView.getHeight(); }
	public Rect rect() {
		// Places the panel directly above the bottom bar, flush with the left edge.
		int top = mFullHeight - mParent.bottom().height() - mView.getHeight();
		return new Rect(0, top, mView.getWidth(), top + mView.getHeight());
	}
	/**
	 * Hit boxes of the four buttons, stacked one tool unit apart in the column just right of the
	 * wheel square.
	 */
	private Rect colorRect() { return new Rect(height(), 0, height() + mToolUnit, 0 + mToolUnit); }
	private Rect addRect() { return new Rect(height(), mToolUnit, height() + mToolUnit, mToolUnit + mToolUnit); }
	private Rect removeRect() { return new Rect(height(), mToolUnit * 2, height() + mToolUnit, mToolUnit * 2 + mToolUnit); }
	private Rect themeRect() { return new Rect(height(), mToolUnit * 3, height() + mToolUnit, mToolUnit * 3 + mToolUnit); }
	
	public ArrayList<Integer> Colors() { return mParent.act().mView.UI().Tab().panelPalette().Colors(); }
	
	/**
	 * Mixes each channel as col0*rate + col1*(255-rate), divided by 255, and forces alpha to 255.
	 * For example, blend(pure red, white, 128) gives red 255 and green (255*127)/255 = 127.
	 */
	public static int blend(int col0, int col1, int rate255) {
		int rev = 255 - rate255;
		int r = ((((col0 >> 16) & 0xFF) * rate255 + ((col1 >> 16) & 0xFF) * rev) / 255);
		int g = ((((col0 >> 8) & 0xFF) * rate255 + ((col1 >> 8) & 0xFF) * rev) / 255);
		int b = ((((col0 >> 0) & 0xFF) * rate255 + ((col1 >> 0) & 0xFF) * rev) / 255);
		return (255 << 24) + (r << 16) + (g << 8) + b;
	}
	/**
	 * Brute-force scan of every pixel for the smallest squared RGB distance, ignoring alpha;
	 * because the test is strict, the first pixel in row order wins a tie.
	 */
	public static Point nearestPos(Bitmap bmp, int col) {
		Point ret = new Point();
		int r0 = (col & 0xFF0000) >> 16;
		int g0 = (col & 0x00FF00) >> 8;
		int b0 = (col & 0x0000FF) >> 0;
		int dist = 999999999;
		for (int y = 0; y < bmp.getHeight(); ++y) {
			for (int x = 0; x < bmp.getWidth(); ++x) {
				col = bmp.getPixel(x, y);
				int r = (col & 0xFF0000) >> 16;
				int g = (col & 0x00FF00) >> 8;
				int b = (col & 0x0000FF) >> 0;
				r -= r0;
				g -= g0;
				b -= b0;
				int dist2 = r * r + g * g + b * b;
				if (dist2 < dist) { ret.x = x; ret.y = y; dist = dist2; }
			}
		}
		return ret;
	}
	
	public int currentColor() { return mForeColor; }
	public int currentR() { return (mForeColor >> 16) & 0xFF; }
	public int currentG() { return (mForeColor >> 8) & 0xFF; }
	public int currentB() { return (mForeColor >> 0) & 0xFF; }
	public int bgColor() { return mBGColor; }
	public int bgR() { return (mBGColor >> 16) & 0xFF; }
	public int bgG() { return (mBGColor >> 8) & 0xFF; }
	public int bgB() { return (mBGColor >> 0) & 0xFF; }
	private void applyForeBgNative() {
		CanvasActivity.nSetColor(currentR(), currentG(), currentB());
		CanvasActivity.nSetColorBG(bgR(), bgG(), bgB());
	}
	
	/**
	 * The wheel angle and marker are swapped along with the colors, so the wheel shows where the
	 * new foreground color sits; the gradient must then be rebuilt for the swapped hue.
	 */
	public void swapColor() {
		int col = mForeColor;
		mForeColor = mBGColor;
		mBGColor = col;
		applyForeBgNative();
		double tmpR = mWheelRad; mWheelRad = mWheelRad2; mWheelRad2 = tmpR;
		int tmpX = mWheelX; mWheelX = mWheelX2; mWheelX2 = tmpX;
		int tmpY = mWheelY; mWheelY = mWheelY2; mWheelY2 = tmpY;
		updateSV();
		setActiveIndex(-1);
		refrectForeBgToBottom();
	}
	public void initColor() {
		mForeColor = Color.BLACK;
		mBGColor = Color.WHITE;
		applyForeBgNative();
		mWheelRad = 0;
		updateSV();
		mWheelX = 0;
		// The bottom-left corner of the gradient is black, which matches the default foreground
		// color; the square has equal sides, so its width also serves as its height.
		mWheelY = mColorGrad.getWidth() - 1;
		updatePanel();
		refrectForeBgToBottom();
	}
	public void setColor(int col) {
		float[] hsv = { 0, 0, 0 };
		Color.colorToHSV(col, hsv);
		// colorToHSV gives hue in degrees; this converts it to radians to match the atan2 angle
		// used by the wheel.
		mWheelRad = (hsv[0] * 2) * Math.PI / 360;
		updateSV();
		// The marker goes to the closest matching pixel, so the shown position can be approximate
		// while mForeColor keeps the exact color.
		Point p = nearestPos(mColorGrad, col);
		mWheelX = p.x; mWheelY = p.y;
		mForeColor = col;
		updatePanel();
		applyForeBgNative();
	}
	
	private int currentHue() {
		double r = mWheelRad;
		// atan2 yields -PI..PI; shifting into 0..2PI keeps the degree value in HSVToColor's 0..360
		// range.
		if (r < 0) { r += Math.PI * 2; }
		return Color.HSVToColor(new float[]{ (float)((r * 360) / (Math.PI * 2)), 1f, 1f });
	}
	
	private void updateHue(Paint p) {
		// A white disc with a black disc inset by the ring thickness leaves a white ring on black.
		mColorWheel.eraseColor(Color.BLACK);
		Canvas c = new Canvas(mColorWheel);
		p.setColor(Color.WHITE);
		c.drawOval(new RectF(0, 0, height(), height()), p);
		p.setColor(Color.BLACK);
		c.drawOval(new RectF(mWheelH, mWheelH, height() - mWheelH, height() - mWheelH), p);
		int[] pix = new int[mColorWheel.getWidth()];
		int xc = mColorWheel.getWidth() / 2;
		int yc = mColorWheel.getHeight() / 2;
		for (int y = 0; y < mColorWheel.getHeight(); ++y) {
			mColorWheel.getPixels(pix, 0, pix.length, 0, y, pix.length, 1);
			for (int x = 0; x < mColorWheel.getWidth(); ++x) {
				int a = pix[x];
				// Pure black means outside the ring and becomes fully transparent.
				if (a == Color.BLACK) { pix[x] = 0; continue; }
				double r = Math.atan2(y - yc, x - xc);
				if (r < 0) { r += Math.PI * 2; }
				// The low (blue) byte of the anti-aliased white-on-black pixel is shifted into
				// alpha, so the ring's edges fade smoothly; the hue comes from the pixel's angle
				// around the center.
				pix[x] = (a << 24) | (0xFFFFFF & Color.HSVToColor(new float[]{ (float)((r * 360) / (Math.PI * 2)), 1f, 1f }));
			}
			mColorWheel.setPixels(pix, 0, pix.length, 0, y, pix.length, 1);
		}
	}
	
	private void updateSV() {
		mColorGrad.eraseColor(Color.WHITE);
		int hue = currentHue();
		int[] pix = new int[mColorGrad.getWidth()];
		// Top row runs from white at the left toward the full hue at the right.
		for (int x = 0; x < mColorGrad.getWidth(); ++x) { mColorGrad.setPixel(x, 0, blend(hue, Color.WHITE, (x * 255) / mColorGrad.getWidth())); }
		// Both side columns then darken from their top pixel toward black at the bottom.
		for (int y = 0; y < mColorGrad.getHeight(); ++y) { mColorGrad.setPixel(0, y, blend(Color.BLACK, mColorGrad.getPixel(0, 0), (y * 255) / mColorGrad.getHeight())); }
		for (int y = 0; y < mColorGrad.getHeight(); ++y) { mColorGrad.setPixel(mColorGrad.getWidth() - 1, y, blend(Color.BLACK, mColorGrad.getPixel(mColorGrad.getWidth() - 1, 0), (y * 255) / mColorGrad.getHeight())); }
		// Row 0 is already the white-to-hue ramp, so rows start at 1; each row blends from the
		// left column color to the right one. The pix buffer is offset by 1, so indices 1..width-2
		// line up with x.
		for (int y = 1; y < mColorGrad.getHeight(); ++y) {
			int x0 = mColorGrad.getPixel(0           , y);
			int x1 = mColorGrad.getPixel(mColorGrad.getWidth() - 1, y);
			mColorGrad.getPixels(pix, 1, pix.length, 1, y, pix.length - 2, 1);
			for (int x = 1; x < mColorGrad.getWidth() - 1; ++x) { pix[x] = blend(x1, x0, (x * 255) / mColorGrad.getHeight()); }
			mColorGrad.setPixels(pix, 1, pix.length, 1, y, pix.length - 2, 1);
		}
	}
	
	public void refrectForeBgToBottom() {
		PhoneBottom bottom = mParent.bottom();
		bottom.mForeColor = currentColor();
		bottom.mBgColor = bgColor();
		bottom.updatePanel();
	}
	
	/**
	 * Swatches are 75% of a tool unit; the palette takes whatever width remains after the wheel
	 * square and the button column.
	 */
	private int palUnit() { return (int)(mToolUnit * 0.75); }
	private int palWidth() { return width() - height() - mToolUnit; }
	public void updatePanel() {
		mView.eraseColor(0xC0E6E6E6);
		Paint p = new Paint();
		p.setAntiAlias(true);
		Canvas c = new Canvas(mView);
		RectF rf = new RectF(4, 4, height() - 4, height() - 4);
		p.setColor(0xFFE0E0E0);
		c.drawRect(rf, p);
		c.drawBitmap(mColorWheel, 0, 0, p);
		// The gradient is centered in the wheel square, so the wheel center and the gradient
		// center coincide.
		int gradX = height() / 2 - mColorGrad.getWidth() / 2;
		int gradY = height() / 2 - mColorGrad.getHeight() / 2;
		c.drawBitmap(mColorGrad, gradX, gradY, p);
		// The hue marker sits halfway through the ring band, at radius height/2 - mWheelH/2 along
		// mWheelRad.
		c.drawCircle(
			mColorGrad.getWidth() / 2 + gradX + (float)(height() / 2 - mWheelH / 2) * (float)Math.cos((float)mWheelRad)
			, mColorGrad.getHeight() / 2 + gradY + (float)(height() / 2 - mWheelH / 2) * (float)Math.sin((float)mWheelRad)
			, mWheelH / 4, p);
		c.drawCircle(gradX + mWheelX, gradY + mWheelY, mWheelH / 4, p);
		int u = mToolUnit;
		mIconColor.eraseColor(Color.WHITE);
		UI.drawForeBG(currentColor(), bgColor(), new Canvas(mIconColor), 0, 0, u);
		p.setColor(UIPhone.OpBG);
		c.drawRect(new Rect(height() + 2, u * 1 + 2, height() + u - 2, u * 2 - 2), p);
		c.drawRect(new Rect(height() + 2, u * 2 + 2, height() + u - 2, u * 3 - 2), p);
		c.drawRect(new Rect(height() + 2, u * 3 + 2, height() + u - 2, u * 4 - 2), p);
		Paint p2 = new Paint();
		if (activeIndex() == -1) { p2.setAlpha(UIPhone.DisableOpaque); }
		c.drawBitmap(mIconColor, height(), u * 0, null);
		c.drawBitmap(mIconAdd, height(), u * 1, null);
		c.drawBitmap(mIconRemove, height(), u * 2, p2);
		c.drawBitmap(mIconTheme, height(), u * 3, null);
		
		int pal_pad = palUnit() / 8;
		int pal_unit = palUnit();
		int pal_width = palWidth();
		ArrayList<Integer> pal = Colors();
		// Swatches fill row-major with at least one column. For example, with palUnit 60 and
		// palWidth 600 there are 10 columns, so index 13 lands at column 3, row 1; each cell is
		// inset by palUnit/8 and shifted down by palUnit/4.
		for (int i = 0; i < pal.size(); ++i) {
			int pal_columns = pal_width / pal_unit;
			if (pal_columns < 1) { pal_columns = 1; }
			int x = i % pal_columns;
			int y = i / pal_columns;
			Rect r = new Rect(height() + mToolUnit + x * pal_unit + pal_pad, y * pal_unit + pal_unit / 4 + pal_pad, height() + mToolUnit + x * pal_unit + pal_unit - pal_pad, y * pal_unit + pal_unit - pal_pad + pal_unit / 4);
			p.setColor(pal.get(i));
			c.drawRect(r, p);
			// The selected swatch gets a black outline with a white one just inside it, so it
			// shows on both light and dark colors.
			if (activeIndex() == i) {
				Paint pa = new Paint();
				pa.setStyle(Paint.Style.STROKE);
				pa.setColor(0xFF000000);
				c.drawRect(r, pa);
				pa.setColor(0xFFFFFFFF);
				c.drawRect(new Rect(r.left + 1, r.top + 1, r.right - 1, r.bottom - 1), pa);
			}
		}
	}
	
	private boolean insideHue(float x, float y) {
		float dx = x - height() / 2;
		float dy = y - height() / 2;
		double r = dx * dx + dy * dy;
		if (r != 0) { r = Math.sqrt(r); }
		// A touch counts from the ring's inner edge to a third of a ring width beyond its outer
		// edge, which gives some slack for fingers.
		if (r < height() / 2 - mWheelH) { return false; }
		if (r > height() / 2 + mWheelH / 3) { return false; }
		return true;
	}
	
	private boolean insideSV(float x, float y) {
		// Converts to gradient-local coordinates using the same offset updatePanel draws with.
		x -= height() / 2 - mColorGrad.getWidth() / 2;
		y -= height() / 2 - mColorGrad.getHeight() / 2;
		if (x < 0) { return false; }
		if (y < 0) { return false; }
		if (x >= mColorGrad.getWidth()) { return false; }
		if (y >= mColorGrad.getHeight()) { return false; }
		return true;
	}
	
	private double getWheelRad(float x, float y) {
		float dx = x - height() / 2;
		float dy = y - height() / 2;
		// The y axis points down, so the angle grows clockwise on screen; updateHue and the marker
		// in updatePanel use the same convention.
		return Math.atan2(dy, dx);
	}
	
	private void savePalette() { mParent.act().mView.UI().Tab().panelPalette().savePalette(); }
	
	/**
	 * Duplicates are allowed; the new color becomes the selected swatch.
	 */
	private void addPalette() { Colors().add(currentColor()); mActiveIndex = Colors().size() - 1; savePalette(); updatePanel(); }
	
	private void removePalette() {
		ArrayList<Integer> pal = Colors();
		if (mActiveIndex < 0) { return; }
		if (mActiveIndex >= pal.size()) { return; }
		// mActiveIndex is an int, so this removes by position rather than by value.
		pal.remove(mActiveIndex);
		setActiveIndex(-1);
		savePalette();
	}
	
	public void resize(int full_width, int full_height) {
		mFullWidth = full_width;
		mFullHeight = full_height;
		mToolUnit = mParent.toolUnitColor();
		int u = mToolUnit;
		// Only the previous panel bitmap is recycled before it is replaced.
		if (mView != null) { mView.recycle(); }
		// The panel is the full screen width and four tool units high, so height() equals the
		// wheel diameter.
		mView = Bitmap.createBitmap(mFullWidth, u * 4, Bitmap.Config.ARGB_8888);
		mWheelH = (int)(u * 0.65);
		// Largest square that fits inside the ring's inner circle. For example, with u = 100 the
		// height is 400 and mWheelH is 65, so the inner diameter is 270 and the side is
		// 270/sqrt(2) = 190.
		int gradSize = (int)((height() - mWheelH * 2) / Math.sqrt(2));
		mColorWheel = Bitmap.createBitmap(height(), height(), Bitmap.Config.ARGB_8888);
		mColorGrad = Bitmap.createBitmap(gradSize, gradSize, Bitmap.Config.ARGB_8888);
		mWheelY = gradSize - 1;
		Paint p = new Paint();
		p.setAntiAlias(true);
		mIconColor = Bitmap.createBitmap(u, u, Bitmap.Config.ARGB_8888);
		CanvasActivity act = mParent.act();
		mIconAdd = UIPhone.fitHeight(BitmapFactory.decodeResource(act.getResources(), R.drawable.op_add), u);
		mIconRemove = UIPhone.fitHeight(BitmapFactory.decodeResource(act.getResources(), R.drawable.op_remove), u);
		mIconTheme = UIPhone.fitHeight(BitmapFactory.decodeResource(act.getResources(), R.drawable.colortheme), u);
		// The ring and gradient must be rebuilt before updatePanel, which draws them.
		updateHue(p);
		updateSV();
		updatePanel();
	}
	
	public void overlay(Canvas c) {
		Rect r = rect();
		c.drawBitmap(mView, r.left, r.top, null);
	}
	
	public void onTouchDown(int x, int y) {
		mTouching = true;
		// Hue and SV areas only set drag flags here; the onTouchMove call at the end applies the
		// first value at once.
		if (insideHue(x, y)) {
			mHueChanging = true;
			mWheelRad = getWheelRad(x, y);
			mColorChanging = true;
		}
		if (insideSV(x, y)) { mSVChanging = true; mColorChanging = true; }
		if (colorRect().contains(x, y)) { swapColor(); }
		if (addRect().contains(x, y)) { addPalette(); }
		if (removeRect().contains(x, y)) { removePalette(); }
		if (themeRect().contains(x, y)) {
			int col = currentColor();
			// When the current color is nearly white (an average channel above 230), a fixed color
			// is used for the theme instead.
			if ((currentR() + currentG() + currentB()) / 3 > 230) { col = 0xFFF46E33; }
			mParent.setColorTheme(col);
		}
		Rect r = new Rect(width() - palWidth(), palUnit() / 4, width(), height());
		if (r.contains(x, y)) {
			// Swatch index = column + row * columns, with the same palUnit/4 top offset the
			// drawing uses. For example, local x 130 and y 70 with 10 columns of 60 gives 2 + 1*10
			// = 12.
			int n = (x - r.left) / palUnit() + ((y - r.top) / palUnit()) * (palWidth() / palUnit());
			ArrayList<Integer> pal = Colors();
			if (n >= 0) { if (n < pal.size()) { mActiveIndex = n; setColor(pal.get(n)); refrectForeBgToBottom(); } }
			updatePanel();
		}
		onTouchMove(x, y);
	}
	
	public void onTouchMove(int x, int y) {
		if (!mTouching) { return; }
		// Changing the hue keeps the SV marker where it is and re-reads its pixel, so saturation
		// and value follow along with the new hue.
		if (mHueChanging) { mWheelRad = getWheelRad(x, y); updateSV(); mForeColor = mColorGrad.getPixel(mWheelX, mWheelY); applyForeBgNative(); updatePanel(); refrectForeBgToBottom(); }
		if (mSVChanging) {
			int x2 = x - (height() / 2 - mColorGrad.getWidth() / 2);
			int y2 = y - (height() / 2 - mColorGrad.getHeight() / 2);
			// Clamping lets a drag that leaves the square keep picking colors along its edge.
			if (x2 < 0) { x2 = 0; }
			if (y2 < 0) { y2 = 0; }
			if (x2 >= mColorGrad.getWidth()) { x2 = mColorGrad.getWidth() - 1; }
			if (y2 >= mColorGrad.getHeight()) { y2 = mColorGrad.getHeight() - 1; }
			mWheelX = x2;
			mWheelY = y2;
			updateSV();
			mForeColor = mColorGrad.getPixel(mWheelX, mWheelY);
			applyForeBgNative();
			updatePanel();
			refrectForeBgToBottom();
		}
		CanvasActivity.nSetColor(currentR(), currentG(), currentB());
	}
	public void onTouchUp(int x, int y) {
		mTouching = false;
		mHueChanging = false;
		mSVChanging = false;
		// A color edited on the wheel no longer matches a swatch, so the palette selection is
		// cleared on release.
		if (mColorChanging) { setActiveIndex(-1); }
		mColorChanging = false;
	}
}
