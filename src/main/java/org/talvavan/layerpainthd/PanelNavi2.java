/*
 * Draws a vertical strip of three square buttons, each one tool unit in size: zoom in, zoom out
 * and rotate. Taps on the zoom rows build up a pending zoom factor. zoomChanging(), which callers
 * poll, applies that factor to the view once FIX_TIME milliseconds have passed since the last tap
 * and the navigation panel is not being touched. The rotate row and beginRotation() both toggle
 * rotation mode. mDownTime is the shared clock that links onDown, updateTime and zoomChanging.
 */
package org.talvavan.layerpainthd;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

//------------------------------------------------------------------------------
// 領域選択パネル その２
public class PanelNavi2
{
	//----------------------------------------------------------------------------
	
	CanvasActivity mAct = null;
	
	private Bitmap mView = null;
	private int mToolUnit = 10;
	private Bitmap mZoomIn = null;
	private Bitmap mZoomOut = null;
	private Bitmap mRot = null;
	
	private long mDownTime = 0;
	/**
	 * The pending zoom multiplier stays at 1 until the zoom buttons are tapped, and it returns to
	 * 1 after it is applied or when a new burst of taps begins.
	 */
	private float mTouchZoom = 1.f;
	private boolean mZoomChanging = false;
	private boolean mRotChanging = false;
	
	//----------------------------------------------------------------------------
	
	public PanelNavi2(int toolUnit, CanvasActivity act)
	{
		mToolUnit = toolUnit;
		mAct = act;
		
		mZoomIn = Bitmap.createBitmap(mToolUnit, mToolUnit, Bitmap.Config.ARGB_8888);
		AppMisc.highQualityStretch(mAct, R.drawable.view_zoomin, mZoomIn);
		mZoomOut = Bitmap.createBitmap(mToolUnit, mToolUnit, Bitmap.Config.ARGB_8888);
		AppMisc.highQualityStretch(mAct, R.drawable.view_zoomout, mZoomOut);
		mRot = Bitmap.createBitmap(mToolUnit, mToolUnit, Bitmap.Config.ARGB_8888);
		AppMisc.highQualityStretch(mAct, R.drawable.view_rot, mRot);
		
		// One unit wide and three units tall: rows 0, 1 and 2 hold zoom in, zoom out and rotate.
		mView = Bitmap.createBitmap(mToolUnit, mToolUnit * 3, Bitmap.Config.ARGB_8888);
		updatePanel();
	}
	
	public Bitmap view() { return mView; }
	public int width() { return mView.getWidth(); }
	public int height() { return mView.getHeight(); }
	
	public static final long FIX_TIME = 500;
	public float touchZoom() { return mTouchZoom; }
	
	//----------------------------------------------------------------------------
	
	public void updatePanel()
	{
		mView.eraseColor(0xF0C0C0C0);
		Canvas cv = new Canvas(mView);
		Paint paint = new Paint();
		paint.setColor(0xFF606060);
		// A dark square, inset by one pixel on each side, sits behind each icon so the buttons
		// look separate.
		cv.drawRect(new Rect(0+1, 0+1, 0+mToolUnit-1, 0+mToolUnit-1), paint);
		cv.drawBitmap(mZoomIn, 0, 0, null);
		cv.drawRect(new Rect(0+1, 0+mToolUnit+1, 0+mToolUnit-1, 0+mToolUnit+mToolUnit-1), paint);
		cv.drawBitmap(mZoomOut, 0, mToolUnit, null);
		cv.drawRect(new Rect(0+1, 0+mToolUnit*2+1, 0+mToolUnit-1, 0+mToolUnit*2+mToolUnit-1), paint);
		cv.drawBitmap(mRot, 0, mToolUnit*2, null);
	}
	
	public boolean zoomChanging()
	{
		if(!mZoomChanging) return false;
		// Within FIX_TIME of the last tap this returns true. After that time, it keeps returning
		// true while panelNavi is touched. Otherwise it applies the multiplier, resets it,
		// refreshes the title and the navi panel, and returns false.
		if(System.currentTimeMillis() - mDownTime > FIX_TIME)
		{
			CanvasView mv = mAct.mView;
			if(mv.UI().Tab().panelNavi().touching()) return true;
			mv.viewZoomMul(mTouchZoom);
			mTouchZoom = 1.f;
			mv.updateTitle();
			mv.UI().Tab().panelNavi().updatePanel();
			mZoomChanging = false;
		}
		else return true;
		return false;
	}
	public boolean rotChanging()
	{
		return mRotChanging;
	}
	public void endRot()
	{
		mRotChanging = false;
	}
	public void updateTime()
	{
		mDownTime = System.currentTimeMillis();
	}
	
	//	回転を開始/終了する
	public void beginRotation()
	{
		mTouchZoom = 1.f;
		mAct.mView.UI().Tab().panelNavi().updateViewCache();
		// Because this is a toggle, a second call ends rotation mode.
		mRotChanging = !mRotChanging;
		mAct.mView.UI().updateRotUI();
		mAct.mView.MT().clear();
	}
	
	//----------------------------------------------------------------------------
	
	public void onDown(int ptx, int pty)
	{
		boolean tmr = false;
		// A tap more than 500 ms after the previous one starts a new burst. For example, two quick
		// taps on row 0 give 1.25*1.25=1.5625, and a later tap on row 1 gives 1/1.25=0.8.
		if((System.currentTimeMillis() - mDownTime > FIX_TIME)) tmr = true;
		if(tmr)
		{
			mTouchZoom = 1.f;
			mAct.mView.UI().Tab().panelNavi().updateViewCache();
		}
		// Integer division picks the row: with a tool unit of 10, pty 25 gives row 2. A row of 3
		// or more matches no button.
		int row = pty / mToolUnit;
		if(row == 0) mTouchZoom *= 1.25f;
		if(row == 1) mTouchZoom /= 1.25f;
		// Every tap, including one on the rotate row or below it, restarts the FIX_TIME window.
		updateTime();
		mAct.mView.updateTitle();
		if(row == 0) mZoomChanging = true;
		if(row == 1) mZoomChanging = true;
		if(row == 2)
		{
			mRotChanging = !mRotChanging;
			mAct.mView.UI().updateRotUI();
			mAct.mView.MT().clear();
		}
	}
	
	//----------------------------------------------------------------------------
	
	//	解放
	public void recycle()
	{
		mView.recycle();
	}
	
	//----------------------------------------------------------------------------
}
