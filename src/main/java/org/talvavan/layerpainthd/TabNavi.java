/*
 * Keeps the navigator panel's bitmap and turns a drag on it into a new view centre. A press goes
 * to onDown, which sets the touching flag and calls updateViewCache to fetch a new cache bitmap,
 * its zoom and the zoom ratio from the native side, along with the image point under the finger.
 * onMove keeps mapping navigator points to image points while the flag is set. onUp passes the
 * last point to nSetViewCenter, repaints, updates the title and clears the flag. The panel bitmap
 * is sized from the tool unit and widthUnit, so resizeUI must run again whenever either changes.
 */
package org.talvavan.layerpainthd;

import android.graphics.Bitmap;

//------------------------------------------------------------------------------
// 領域選択パネル
public class TabNavi
{
	//----------------------------------------------------------------------------
	
	CanvasActivity mAct = null;
	
	/**
	 * Panel bitmap, widthUnit by 4 tool units; it is replaced by resizeUI and released by recycle.
	 */
	private Bitmap mView = null;
	/**
	 * Pixel size of one grid unit, fixed at construction; a unit of 48 with the wide layer panel
	 * gives a 288 by 192 bitmap.
	 */
	private int mToolUnit = 10;
	
	/**
	 * Set only in onDown and cleared in onUp, so moves and releases are ignored unless a press on
	 * this panel came first.
	 */
	private boolean mTouching = false;
	
	private Bitmap mViewCache = null;
	private float mViewCacheZ = 1.f;
	private float mViewCacheZMul = 1.f;
	
	/**
	 * Image coordinates the view will be centred on at release; public, so other code can read
	 * them directly.
	 */
	public float mImgX = 0.f, mImgY = 0.f;
	
	//----------------------------------------------------------------------------
	
	public TabNavi(int toolUnit, CanvasActivity act)
	{
		// mToolUnit must be set before resizeUI, which sizes the bitmap from it; resizeUI also
		// reaches the activity's UI through widthUnit, so that UI must already exist.
		mToolUnit = toolUnit;
		mAct = act;
		resizeUI();
	}
	
	public Bitmap view() { return mView; }
	public int width() { return mView.getWidth(); }
	public int height() { return mView.getHeight(); }
	
	public boolean touching() { return mTouching; }
	public Bitmap viewCache() { return mViewCache; }
	public float viewCacheZ() { return mViewCacheZ; }
	public float viewCacheZMul() { return mViewCacheZMul; }
	
	public int widthUnit()
	{
		// With the wide layer panel the navigator is 6 units wide instead of 4.
		if(mAct.mView.UI().Tab().mWideLayerPanel) return 6;
		else return 4;
	}
	
	//----------------------------------------------------------------------------
	
	//	UIサイズ変更
	public void resizeUI()
	{
		// The old bitmap is recycled before replacement, so any bitmap fetched earlier through
		// view() must not be drawn after a resize.
		if(mView != null)
		{
			mView.recycle();
			mView = null;
		}
		// The height is always four units; only the width follows widthUnit.
		mView = Bitmap.createBitmap(mToolUnit * widthUnit(), mToolUnit * 4, Bitmap.Config.ARGB_8888);
		mView.eraseColor(0xF0C0C0C0);
	}
	
	public void updatePanel()
	{
		// Sends the current bitmap's size before painting into it, so after resizeUI this must run
		// again for the panel to match.
		CanvasActivity.nNaviResize(width(), height());
		CanvasActivity.nNaviPaint(mView);
	}
	
	public void updateViewCache(int ptx, int pty)
	{
		// A previously returned viewCache() bitmap is recycled here and becomes unusable.
		if(mViewCache != null) mViewCache.recycle();
		// The result holds width, height and the cache zoom in that order.
		float[] imgsz = CanvasActivity.nGetViewCacheSize(768, 768);
		// The casts drop fractions, so a reported width of 500.7 gives a 500 px bitmap.
		mViewCache = Bitmap.createBitmap((int)imgsz[0], (int)imgsz[1], Bitmap.Config.ARGB_8888);
		CanvasActivity.nGetViewCache(mViewCache);
		mViewCacheZ = imgsz[2];
		// Ratio of current view zoom to cache zoom, e.g. view zoom 2 with cache zoom 0.5 gives 4.
		mViewCacheZMul = CanvasActivity.nViewZoom() / imgsz[2];
		
		// The pressed point becomes the centre target at once, so a tap with no move still
		// recentres the view on release.
		float[] imgpt = CanvasActivity.nNaviClientToImage(ptx, pty);
		mImgX = imgpt[0];
		mImgY = imgpt[1];
	}
	
	public void updateViewCache()
	{
		// The centre computed from navigator point (0,0) is overwritten below by the main view's
		// centre.
		updateViewCache(0, 0);
		// Integer division rounds down, so an odd width of 1281 gives 640.
		int ptx = mAct.mView.mWidth / 2;
		int pty = mAct.mView.mHeight / 2;
		// In half resolution the centre is halved again, e.g. a 1280x800 view gives (320, 200).
		if(mAct.mView.mHalfResolution)
		{
			ptx /= 2;
			pty /= 2;
		}
		// Unlike the navigator mapping above, this maps a point of the main view, so mImgX and
		// mImgY end up at the image point under the view centre.
		float[] imgpt = CanvasActivity.nClientToImage(ptx, pty);
		mImgX = imgpt[0];
		mImgY = imgpt[1];
	}
	
	//----------------------------------------------------------------------------
	
	public void onDown(int ptx, int pty)
	{
		mTouching = true;
		// The cache is rebuilt on every press, so it shows the zoom and content as they are when
		// the drag starts.
		updateViewCache(ptx, pty);
	}
	
	public void onMove(int ptx, int pty)
	{
		if(mTouching)
		{
			float[] imgpt = CanvasActivity.nNaviClientToImage(ptx, pty);
			mImgX = imgpt[0];
			mImgY = imgpt[1];
		}
	}
	
	public void onUp(int ptx, int pty)
	{
		if(mTouching)
		{
			// The view moves only on release; moves just track the image point.
			CanvasActivity.nSetViewCenter(mImgX, mImgY);
			mAct.mView.paintAndInvalidate();
			mAct.mView.updateTitle();
			mTouching = false;
		}
	}
	
	//----------------------------------------------------------------------------
	
	//	解放
	public void recycle()
	{
		// The panel bitmap is unusable after this, so view(), width() and height() must not be
		// called on this object again.
		mView.recycle();
	}
	
	//----------------------------------------------------------------------------
}
