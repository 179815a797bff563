/*
 * Keeps a list of ARGB palette colours, saves it to the default shared preferences and draws it as
 * a grid of half-unit swatches, eight per row, on a bitmap. Adding or removing a colour rebuilds
 * the bitmap to fit the new count and then saves the list. Touches are mapped back to a swatch
 * index, which becomes the selected colour. Each change to the selection also redraws a second
 * colour panel reached through the activity.
 */
package org.talvavan.layerpainthd;

import android.app.FragmentManager;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.preference.PreferenceManager;

import java.util.ArrayList;

public class PanelPalette {
	private CanvasActivity mAct = null;
	
	public static final int W = 4;
	public static final int H = 2;
	
	private Bitmap mView = null;

	private int mToolUnit = 10;
	private int mToolUnitH = 5;

	private ArrayList<Integer> mColors = null;
	public int mTouchColor = 0;
	
	private int mActiveIndex = -1;
	
	public ArrayList<Integer> Colors() {return mColors;}
	public int activeIndex(){return mActiveIndex;}
	
	public PanelPalette(int toolUnit, CanvasActivity act) {
		mAct = act;
		mToolUnit = toolUnit;
		mToolUnitH = mToolUnit / 2;
		
		mColors = new ArrayList<Integer>();
		// Black and white are the defaults, and openPalette replaces them only when a saved
		// palette exists.
		mColors.add(0xFF000000);
		mColors.add(0xFFFFFFFF);
		
		openPalette();
		
		// Runs after loading, so the bitmap height fits the loaded colour count.
		onResize();
	}

	public Bitmap view(){return mView;}
	public int width() {return mView.getWidth();}
	public int height() {return mView.getHeight();}
	
	public int widthNum(){return W * 2;}

	public void openPalette() {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mAct);
		int palNum = pref.getInt("PalNum", 0);
		// A missing or zero count keeps the current list; otherwise saved entries load in order,
		// and any absent entry becomes 0.
		if (palNum == 0) return;
		
		mColors.clear();
		
		for (int i = 0; i < palNum; i ++) {
			int c = pref.getInt("Pal" + String.valueOf(i), 0);
			mColors.add(c);
		}
	}
	
	public void savePalette() {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mAct);
		SharedPreferences.Editor editor = pref.edit();
		
		editor.putInt("PalNum", mColors.size());
		
		for (int i = 0; i < mColors.size(); i ++) {
			String item = "Pal" + String.valueOf(i);
			int c = mColors.get(i);
			editor.putInt(item, c);
		}
		
		editor.commit();
	}
    
	public void onResize() {
		// Each row of mToolUnit height holds two rows of half-unit swatches
		int h = (mColors.size() / (W * H * 2)) + 1;
		recycle();
		mView = Bitmap.createBitmap(mToolUnit * W, mToolUnit * h, Bitmap.Config.ARGB_8888);

		updatePanel();
	}

	public void addColor() {
    	addColor(mAct.mView.UI().Tab().panelColor().currentColor());
	}
	public void addColor(int c) {
		mColors.add(c);
		mActiveIndex = mColors.size() - 1;
		onResize();
		savePalette();
	}

    public void addColorDialog() {
		int c = mAct.mView.UI().Tab().panelColor().currentColor();
		// Only the RGB bytes go to the settings, so the alpha of the current colour is dropped.
		mAct.mSetting.mPaletteR = (c >> 16) & 0xFF;
		mAct.mSetting.mPaletteG = (c >> 8) & 0xFF;
		mAct.mSetting.mPaletteB = (c >> 0) & 0xFF;
    			
		FragmentManager fm = mAct.getFragmentManager();
		new DialogPaletteAdd().show(fm, "dialog");
	}
    
    public void removeColor() {
    	if (mActiveIndex < 0) return;
    	if (mActiveIndex >= mColors.size()) return;
    	
    	mColors.remove(mActiveIndex);
    	// The index is cleared because it would now point at the next colour or past the end.
    	setActiveIndex(-1);
    	onResize();
    	savePalette();
    }

    public void clearActiveIndex() {
    	setActiveIndex(-1);
    }
    public void setActiveIndex(int i) {
    	mActiveIndex = i;
    	// The other colour panel is redrawn first, then this panel is redrawn to move the
    	// selection frame.
    	mAct.mView.UI().Tab().panelColor2().updatePanel();
    	updatePanel();
    }
    
    public void updatePanel() {
    	AppMisc.fillChecker(mView, Color.WHITE, 0xFFD0D0D0, 8);

    	Canvas canvas = new Canvas(mView);
    	Paint pt = new Paint();
    	
    	int ss = 2;
    	for (int i = 0; i < mColors.size(); i ++) {
    		int col = i % widthNum();
    		int row = i / widthNum();
    		int x0 = col * mToolUnitH;
    		int y0 = row * mToolUnitH;
    		// Each swatch is inset by ss pixels on all sides, so with a half unit of 5 a swatch at
    		// column 1 fills x 7 to 8.
    		Rect rc = new Rect(x0 + ss, y0 + ss, x0 + mToolUnitH - ss, y0 + mToolUnitH - ss);
    		pt.setColor(mColors.get(i));
    		canvas.drawRect(rc, pt);
    		
    		if (mActiveIndex == i) {
    			Paint ptFrame = new Paint();
    			ptFrame.setStyle(Paint.Style.STROKE);
    			ptFrame.setColor(Color.BLACK);
    			// A black outer frame and a white frame one pixel inside keep the selection
    			// visible on both light and dark colours.
    			canvas.drawRect(rc, ptFrame);
    			ptFrame.setColor(Color.WHITE);
    			rc = new Rect(x0 + ss + 1, y0 + ss + 1, x0 + mToolUnitH - ss - 1, y0 + mToolUnitH - ss - 1);
    			canvas.drawRect(rc, ptFrame);
    		}
    	}
	}
    
	public void onDown(int pX, int pY) {
		int x = pX / mToolUnitH;
		int y = pY / mToolUnitH;
		// With mToolUnit 10, a touch at (12, 7) gives column 2 and row 1, so i = 1 * 8 + 2 = 10.
		int i = y * widthNum() + x;
		
		if (i < 0) return;
		if (i >= mColors.size()) return;
		
		mTouchColor = mColors.get(i);
		setActiveIndex(i);
		updatePanel();
	}
    
	public void recycle() {
		if (mView != null) mView.recycle();
		mView = null;
	}
}
