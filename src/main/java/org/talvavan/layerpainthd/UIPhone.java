/*
 * Runs the phone-layout overlay of the drawing activity: it owns a bottom bar, four panels (layer,
 * color, option, tool) and a floating menu, and passes each of them the screen size, touches and
 * the canvas to draw on. The bottom bar decides which of the four panels are visible, and that
 * decides hit testing, drawing and touch-down dispatch. Panel sizes come from a tool unit that is
 * clamped to the shorter screen side in onResize; until then the size stays at its 100x100
 * default. The color theme is kept in the default SharedPreferences and pushed to the bottom and
 * tool panels when it changes.
 */
package org.talvavan.layerpainthd;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.preference.PreferenceManager;
import android.view.MotionEvent;

public class UIPhone
// /////////////////////////////////////////////////////////////////////////////
{
	/**
	 * Shared panel colors, packed as Android ARGB ints.
	 */
	public static final int Hilight = 0x300095FF;
	public static final int Hilight2 = 0x180095FF;
	public static final int PanelBG = 0xF0C0C0C0;
	public static final int OpBG = 0xFF606060;
	public static final int SliderBG = 0xFFA0A0A0;
	public static final int DisableOpaque = 0x20;

	public int colorTheme() { return mColorTheme; }
	public CanvasActivity act() { return mAct; }
	public int toolUnit() { return mToolUnit; }

	/**
	 * Turns the view's mUIScale percentage into a factor, falling back to 1 while the activity or
	 * its view is absent.
	 */
	private double panelZoom()
	{ if (mAct==null) return 1;
	if (mAct.mView == null) return 1;
	return ((double)mAct.mView.mUIScale / 100); }

	/**
	 * Each of these per-panel getters scales the clamped unit by the same factor and truncates;
	 * with mUIScale 75 and mToolUnit 25 the result is 18.75, stored as 18.
	 */
	public int toolUnitLayer() { return (int)(panelZoom() * mToolUnit); }
	public int toolUnitTool() { return (int)(panelZoom() * mToolUnit); }
	public int toolUnitOption() { return (int)(panelZoom() * mToolUnit); }
	public int toolUnitColor() { return (int)(panelZoom() * mToolUnit); }
	public int toolUnitFM() { return (int)(panelZoom() * mToolUnit); }

	/**
	 * Landscape only when strictly wider than tall; a square screen counts as portrait.
	 */
	public boolean sideMode() { return mWidth > mHeight; }

	public PhoneBottom bottom() { return mBottom; }
	public PhoneLayer layer() { return mLayer; }
	public PhoneColor color() { return mColor; }
	public PhoneOption option() { return mOption; }
	public PhoneTool tool() { return mTool; }

	public boolean touching() { return mTouching; }
	public FloatingMenu fm() { return mFM; }

	/**
	 * y is taken as the top of the text, so cy is added because Canvas.drawText places text by its
	 * baseline.
	 */
	public static void drawText(Canvas c, int cy, int x, int y, String s)
	{ Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
	p.setTextSize(cy);
	p.setColor(0xFF000000);
	c.drawText(s, x, y + cy, p); }

	/**
	 * Draws src, filtered, into a new transparent bitmap whose size is the scaled size, truncated;
	 * f 0.5 on 101x40 gives 50x20. A factor small enough to make either side 0 makes createBitmap
	 * throw.
	 */
	public static Bitmap fitM(Bitmap src, float f)
	{ int dx = (int)(src.getWidth() * f);
	int dy = (int)(src.getHeight() * f);
	Bitmap bitmap_raw = Bitmap.createBitmap(dx, dy, Bitmap.Config.ARGB_8888);
	bitmap_raw.eraseColor(0x00000000);
	Canvas canvas_raw = new Canvas(bitmap_raw);
	Paint pnt = new Paint();
	pnt.setFilterBitmap(true);
	Matrix m = new Matrix();
	m.postScale(f, f);
	canvas_raw.drawBitmap(src, m, pnt);
	return bitmap_raw; }

	/**
	 * Keeps the aspect ratio: a 200x100 source fitted to height 50 gets factor 0.5 and becomes
	 * 100x50.
	 */
	public static Bitmap fitHeight(Bitmap src, int dy)
	{ float f = (float)dy / src.getHeight();
	return fitM(src, f); }

	public static Bitmap fitWidth(Bitmap src, int dx)
	{ float f = (float)dx / src.getWidth();
	return fitM(src, f); }

	/**
	 * Scales each axis on its own to fill dst exactly, so the aspect ratio is not kept; dst is
	 * cleared first so that transparent source pixels do not leave old content showing.
	 */
	public static void highQualityStretch(Bitmap src, Bitmap dst)
	{ dst.eraseColor(0x00000000);
	Canvas canvas_raw = new Canvas(dst);
	Paint pnt = new Paint();
	pnt.setFilterBitmap(true);
	Matrix m = new Matrix();
	float sx = (float)dst.getWidth() / src.getWidth();
	float sy = (float)dst.getHeight() / src.getHeight();
	m.postScale(sx, sy);
	canvas_raw.drawBitmap(src, m, pnt); }

	/**
	 * Decodes the resource on every call before stretching it into dst.
	 */
	public static void highQualityStretch(Activity act, int id, Bitmap dst)
	{ Bitmap bitmap_raw = BitmapFactory.decodeResource(act.getResources(), id);
	highQualityStretch(bitmap_raw, dst); }

	private CanvasActivity mAct;
	private int mColorTheme = 0xFFF46E33;
	/**
	 * mToolUnitSrc holds the unclamped unit from the constructor, and mToolUnit holds the copy
	 * that onResize limits by screen size.
	 */
	private int mToolUnitSrc = 10;
	private int mToolUnit = mToolUnitSrc;
	public boolean mShowBrushSize = true;

	private PhoneBottom mBottom;
	private PhoneLayer mLayer;
	private PhoneColor mColor;
	private PhoneOption mOption;
	private PhoneTool mTool;

	/**
	 * Screen size used by resizeUI; it stays 100x100 until the first onResize.
	 */
	private int mWidth = 100;
	private int mHeight = 100;
	private boolean mTouching = false;

	private FloatingMenu mFM;

	// /////////////////////////////////////////////////////////////////////////////
	public void setColorTheme(int ct)
	// /////////////////////////////////////////////////////////////////////////////
	{ mColorTheme = ct;
	// Only the bottom and tool panels are refreshed before the new theme is written out.
	bottom().updatePanel();
	tool().updatePanel();
	savePref(); }

	// /////////////////////////////////////////////////////////////////////////////
	public void openPref()
	// /////////////////////////////////////////////////////////////////////////////
	{ SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(act());
	// The fallback matches the field initializer, so a first run with no saved value keeps the
	// same theme.
	mColorTheme = settings.getInt("ColorTheme", 0xFFF46E33); }

	// /////////////////////////////////////////////////////////////////////////////
	public void savePref()
	// /////////////////////////////////////////////////////////////////////////////
	{ SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(act());
	SharedPreferences.Editor editor = settings.edit();
	editor.putInt("ColorTheme", mColorTheme);
	// commit writes synchronously on the calling thread.
	editor.commit(); }

	// /////////////////////////////////////////////////////////////////////////////
	public UIPhone(CanvasActivity act, int unit)
	// /////////////////////////////////////////////////////////////////////////////
	{ mAct = act;
	// The incoming unit is enlarged by 1.2 and truncated: unit 20 gives 24.
	mToolUnitSrc = (int)(unit * 1.2);
	mToolUnit = mToolUnitSrc;

	// Every panel gets this object as its owner; the preferences are read only after all of them
	// exist.
	mBottom = new PhoneBottom(this);
	mLayer = new PhoneLayer(this);
	mColor = new PhoneColor(this);
	mOption = new PhoneOption(this);
	mTool = new PhoneTool(this);
	mFM = new FloatingMenu(act, this);
	// Loads the saved theme without calling updatePanel on any panel.
	openPref(); }

	// /////////////////////////////////////////////////////////////////////////////
	public boolean panelOpening()
	// /////////////////////////////////////////////////////////////////////////////
	{ if (mBottom.colorVisible()) return true;
	if (mBottom.layerVisible()) return true;
	if (mBottom.optionVisible()) return true;
	if (mBottom.toolVisible()) return true;
	return false; }

	// /////////////////////////////////////////////////////////////////////////////
	public void closePanel()
	// /////////////////////////////////////////////////////////////////////////////
	{ mBottom.closePanel(); }

	// /////////////////////////////////////////////////////////////////////////////
	public boolean layerPanelOpening()
	// /////////////////////////////////////////////////////////////////////////////
	{ return mBottom.layerVisible(); }

	// /////////////////////////////////////////////////////////////////////////////
	public int layerPanelWidth()
	// /////////////////////////////////////////////////////////////////////////////
	{ return mLayer.width(); }

	// /////////////////////////////////////////////////////////////////////////////
	public boolean insideCanvas(MotionEvent ev)
	// /////////////////////////////////////////////////////////////////////////////
	{ return insideCanvas((int)ev.getX(), (int)ev.getY()); }

	// /////////////////////////////////////////////////////////////////////////////
	public boolean insideCanvas(int x, int y)
	// /////////////////////////////////////////////////////////////////////////////
	{ { Rect r = mBottom.rect();
	if (r.contains(x, y)) return false; }
	if (mBottom.layerVisible()) {
		Rect r = mLayer.rect();
		if (r.contains(x, y)) return false; }
	if (mBottom.colorVisible()) {
		Rect r = mColor.rect();
		if (r.contains(x, y)) return false; }
	if (mBottom.optionVisible()) {
		Rect r = mOption.rect();
		if (r.contains(x, y)) return false; }
	if (mBottom.toolVisible()) {
		Rect r = mTool.rect();
		if (r.contains(x, y)) return false; }
	if (mFM.contains(x, y)) return false;
	return true; }

	// /////////////////////////////////////////////////////////////////////////////
	public void resizeUI()
	// /////////////////////////////////////////////////////////////////////////////
	{ mBottom.resize(mWidth, mHeight);
	mLayer.resize(mWidth, mHeight);
	mColor.resize(mWidth, mHeight);
	mOption.resize(mWidth, mHeight);
	mTool.resize(mWidth, mHeight);
	mTool.refreshBottomTool();
	mFM.onSize(mWidth, mHeight); }

	// /////////////////////////////////////////////////////////////////////////////
	public void onResize(int w, int h)
	// /////////////////////////////////////////////////////////////////////////////
	{ mWidth = w; mHeight = h;

	// The unit is capped at one eighth of the shorter side: a 480x800 screen with a source unit of
	// 72 gets 60. Resetting from mToolUnitSrc first lets the unit grow back after a rotation or
	// resize.
	int shorter;
	if (mHeight < mWidth) shorter = mHeight;
	else shorter = mWidth;
	mToolUnit = mToolUnitSrc;
	if (mToolUnit > shorter / 8) mToolUnit = shorter / 8;

	// Panels are resized only after the new unit is set, because their sizes depend on it.
	resizeUI(); }

	// /////////////////////////////////////////////////////////////////////////////
	public void onOverlay(Canvas canvas)
	// /////////////////////////////////////////////////////////////////////////////
	{ mBottom.overlay(canvas);
	// Drawn in order, so later layers cover earlier ones: bottom bar first, then the visible
	// panels, with the floating menu on top.
	if (mBottom.layerVisible()) mLayer.overlay(canvas);
	if (mBottom.colorVisible()) mColor.overlay(canvas);
	if (mBottom.optionVisible()) mOption.overlay(canvas);
	if (mBottom.toolVisible()) mTool.overlay(canvas);
	mFM.onOverlay(canvas); }

	// /////////////////////////////////////////////////////////////////////////////
	public void onTimer()
	// /////////////////////////////////////////////////////////////////////////////
	{
	}

	// /////////////////////////////////////////////////////////////////////////////
	public void onDown(MotionEvent ev)
	// /////////////////////////////////////////////////////////////////////////////
	{ onDown((int)ev.getX(), (int)ev.getY()); }

	// /////////////////////////////////////////////////////////////////////////////
	public boolean onDown(int x, int y)
	// /////////////////////////////////////////////////////////////////////////////
	{ mTouching = true;
	boolean ret = false;
	{ Rect r = mBottom.rect();
	// Dispatch does not stop at the first hit: every visible panel containing the point receives
	// the down, in panel-local coordinates.
	if (r.contains(x, y)) {
		mBottom.onTouchDown(x - r.left, y - r.top);
		ret = true; } }

	if (mBottom.layerVisible()) {
		Rect r = mLayer.rect();
		if (r.contains(x, y)) { mLayer.onTouchDown(x - r.left, y - r.top);
		ret = true; } }

	if (mBottom.colorVisible()) {
		Rect r = mColor.rect();
		if (r.contains(x, y)) { mColor.onTouchDown(x - r.left, y - r.top);
		ret = true; } }

	if (mBottom.toolVisible()) {
		Rect r = mTool.rect();
		if (r.contains(x, y)) { mTool.onTouchDown(x - r.left, y - r.top);
		ret = true; } }

	if (mBottom.optionVisible()) {
		Rect r = mOption.rect();
		if (r.contains(x, y)) {
			mOption.onTouchDown(x - r.left, y - r.top);
			ret = true; } }

	// The floating menu always receives the down in screen coordinates, and its result does not
	// affect the return value.
	mFM.onTouchDown(x, y);
	// True if the bottom bar or any visible panel contained the point.
	return ret; }

	// /////////////////////////////////////////////////////////////////////////////
	public void onMove(MotionEvent ev)
	// /////////////////////////////////////////////////////////////////////////////
	{ onMove((int)ev.getX(), (int)ev.getY()); }

	// /////////////////////////////////////////////////////////////////////////////
	public void onMove(int x, int y)
	// /////////////////////////////////////////////////////////////////////////////
	{ { Rect r = mLayer.rect();
	mLayer.onTouchMove(x - r.left, y - r.top); }

	{ Rect r = mColor.rect();
	mColor.onTouchMove(x - r.left, y - r.top); }

	{ Rect r = mOption.rect();
	mOption.onTouchMove(x - r.left, y - r.top); }

	mFM.onTouchMove(x, y); }

	// /////////////////////////////////////////////////////////////////////////////
	public void onUp(MotionEvent ev)
	// /////////////////////////////////////////////////////////////////////////////
	{ onUp((int)ev.getX(), (int)ev.getY()); }

	// /////////////////////////////////////////////////////////////////////////////
	public void onUp(int x, int y)
	// /////////////////////////////////////////////////////////////////////////////
	{ { Rect r = mBottom.rect();
	mBottom.onTouchUp(x - r.left, y - r.top); }

	{ Rect r = mLayer.rect();
	mLayer.onTouchUp(x - r.left, y - r.top); }

	{ Rect r = mColor.rect();
	mColor.onTouchUp(x - r.left, y - r.top); }

	{ Rect r = mOption.rect();
	mOption.onTouchUp(x - r.left, y - r.top); }

	mFM.onTouchUp(x, y);
	// Cleared last, so the handlers above still see the touch as active.
	mTouching = false; }

	// /////////////////////////////////////////////////////////////////////////////
	public boolean fastRefreshing()
	// /////////////////////////////////////////////////////////////////////////////
	{ if (mFM.spoiting()) return true;
	return false; }

	// /////////////////////////////////////////////////////////////////////////////
	public void updateAll()
	// /////////////////////////////////////////////////////////////////////////////
	{ mLayer.initSpring();
	mLayer.updateAll();
	mBottom.updatePanel(); }
}
