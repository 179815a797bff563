/*
 * Renders a colour wheel into a square bitmap four tool units on a side and passes touch events on
 * to that wheel. Each operation that changes the colour first redraws the bitmap from the wheel's
 * state and then sends the resulting foreground and, where relevant, background RGB to
 * CanvasActivity's static setters. When a press on this panel is released, the palette panel's
 * active index is cleared.
 */
package org.talvavan.layerpainthd;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

//------------------------------------------------------------------------------
// カラーパネル
public class PanelColor
{
	//----------------------------------------------------------------------------
	
	private CanvasActivity mAct = null;
	
	private Bitmap mView = null;
	private int mToolUnit = 10;
	
	private ColorWheel mWheel = null;
	private boolean mDown = false;
	
	//----------------------------------------------------------------------------
	
	public PanelColor(int toolUnit, CanvasActivity act)
	{
		mAct = act;
		mToolUnit = toolUnit;
		// Square side is four tool units, so a tool unit of 10 gives a 40x40 bitmap.
		mView = Bitmap.createBitmap(mToolUnit * 4, mToolUnit * 4, Bitmap.Config.ARGB_8888);
		mView.eraseColor(0xFFF0F0F0);

		mWheel = new ColorWheel();
		// The wheel is sized after the bitmap exists, because width() and height() read mView.
		mWheel.resize(width(), height(), toolUnit);
		
		updatePanel();
	}
	
	public Bitmap view() { return mView; }
	public int width() { return mView.getWidth(); }
	public int height() { return mView.getHeight(); }
	
	//----------------------------------------------------------------------------
	
	//	パネルを更新
	public void updatePanel()
	{
		// Clearing to fully transparent pixels means each redraw starts from an empty image rather
		// than layering over the previous wheel.
		mView.eraseColor(Color.argb(0,0,0,0));
		Canvas cv = new Canvas(mView);
		mWheel.draw(cv);
	}
	
	public void setColor(int col)
	{
		mWheel.setColor(col);
		updatePanel();
		CanvasActivity.nSetColor(mWheel.currentR(), mWheel.currentG(), mWheel.currentB());
	}
	public void initColor()
	{
		mWheel.initColor();
		updatePanel();
		// This sends fixed black foreground and white background values; they do not come from the
		// wheel.
		CanvasActivity.nSetColor(0, 0, 0);
		CanvasActivity.nSetColorBG(255, 255, 255);
	}
	public void swapColor()
	{
		mWheel.swapColor();
		updatePanel();
		CanvasActivity.nSetColor(mWheel.currentR(), mWheel.currentG(), mWheel.currentB());
		CanvasActivity.nSetColorBG(mWheel.bgR(), mWheel.bgG(), mWheel.bgB());
	}
	public int currentColor() { return mWheel.currentColor(); }
	public int bgColor() { return mWheel.bgColor(); }
	
	//----------------------------------------------------------------------------
	
	public void onDown(int ptx, int pty)
	{
		mWheel.onDown(ptx, pty);
		mDown = true;
	}
	
	public void onMove(int ptx, int pty)
	{
		mWheel.onMove(ptx, pty);
		// The bitmap is redrawn and the colour sent only while the wheel reports an HSV change;
		// other drags cost nothing.
		if(mWheel.hsvChanging())
		{
			updatePanel();
			CanvasActivity.nSetColor(mWheel.currentR(), mWheel.currentG(), mWheel.currentB());
		}
	}
	
	public void onUp(int ptx, int pty)
	{
		mWheel.onUp(ptx, pty);
		// mDown makes sure that an up event with no matching down on this panel leaves the palette
		// selection alone.
		if(mDown)
		{
			mAct.mView.UI().Tab().panelPalette().clearActiveIndex();
		}
		mDown = false;
	}
	
	//----------------------------------------------------------------------------
	
	//	解放
	public void recycle()
	{
		mView.recycle();
		mWheel.recycle();
	}
	
	//----------------------------------------------------------------------------
}
