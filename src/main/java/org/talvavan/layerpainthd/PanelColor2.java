/*
 * Renders a column of five colour and palette buttons into its own bitmap and turns taps on it
 * into colour or palette actions. updatePanel reads colours and the palette selection from the tab
 * UI's colour and palette panels each time it runs, so the bitmap must be redrawn after any
 * change; onDown does this itself after every action. setColorMode sends the active mode's
 * foreground and background to the native drawing side.
 */
package org.talvavan.layerpainthd;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

/**
 * The one-unit strip beside the colour wheel: five buttons stacked down it, each four fifths of a
 * unit tall. They swap foreground and background, reset them to black and white, add the current
 * colour to the palette, add a colour by RGB in a dialog, and remove the palette's selected colour.
 */
public class PanelColor2 {
	private CanvasActivity mAct;
	private Bitmap mView;
	private int mToolUnit;
	private int mCell;
	private Bitmap mAdd, mRemove;

	public PanelColor2(int toolUnit, CanvasActivity act) {
		mAct = act;
		mToolUnit = toolUnit;
		// Five cells of four fifths of a unit fill the four-unit-high view exactly: a unit of 100
		// gives 80-pixel cells in a 100x400 bitmap.
		mCell = toolUnit * 4 / 5;
		mView = Bitmap.createBitmap(toolUnit, toolUnit * 4, Bitmap.Config.ARGB_8888);
		mAdd = UIPhone.fitHeight(BitmapFactory.decodeResource(act.getResources(), R.drawable.op_add), mCell);
		mRemove = UIPhone.fitHeight(BitmapFactory.decodeResource(act.getResources(), R.drawable.op_remove), mCell);
		updatePanel();
	}

	public Bitmap view() { return mView; }
	public int width() { return mView.getWidth(); }
	public int height() { return mView.getHeight(); }

	private UITab tab() { return mAct.mView.UI().Tab(); }

	public void updatePanel() {
		mView.eraseColor(0xF0C0C0C0);
		Canvas c = new Canvas(mView);
		PanelColor pc = tab().panelColor();
		// Centres the cell-wide swatches across the strip: a unit of 100 and a cell of 80 give x =
		// 10.
		int x = (mToolUnit - mCell) / 2;
		UI.drawForeBG(pc.currentColor(), pc.bgColor(), c, x, 0, mCell);
		UI.drawForeBG(Color.BLACK, Color.WHITE, c, x, mCell, mCell);
		c.drawBitmap(mAdd, (mToolUnit - mAdd.getWidth()) / 2, mCell * 2, null);
		UI.drawText(c, mCell / 3, x, mCell * 3 + mCell / 3, mAct.getString(R.string.ui_palette_rgb));
		// Remove is faded while no palette colour is selected.
		Paint p = new Paint();
		if (tab().panelPalette().activeIndex() < 0) p.setAlpha(48);
		c.drawBitmap(mRemove, (mToolUnit - mRemove.getWidth()) / 2, mCell * 4, p);
	}

	public void onDown(int x, int y) {
		// The row index comes from y: with 80-pixel cells, y = 170 gives 2 (add colour). Each
		// check is separate, so exactly one action runs for rows 0 to 4.
		int i = y / mCell;
		if (i == 0) onSwap();
		if (i == 1) onInit();
		if (i == 2) tab().panelPalette().addColor();
		if (i == 3) tab().panelPalette().addColorDialog();
		if (i == 4) tab().panelPalette().removeColor();
		// Redraws after every tap so that the swatch and the faded remove button follow the new
		// palette state, then refreshes the toolbar.
		updatePanel();
		tab().updateToolbar();
	}

	public void onInit() {
		tab().panelColor().initColor();
		updatePanel();
	}

	public void onSwap() {
		tab().panelColor().swapColor();
		updatePanel();
	}

	/**
	 * Tab and phone mode each keep their own colours; this sends the current mode's foreground and
	 * background to the native side, e.g. after switching modes.
	 */
	public void setColorMode() {
		UI ui = mAct.mView.UI();
		int f = ui.ModeTab() ? tab().panelColor().currentColor() : ui.Phone().color().currentColor();
		int b = ui.ModeTab() ? tab().panelColor().bgColor() : ui.Phone().color().bgColor();
		// Only the RGB channels are sent; the alpha of f and b is dropped.
		CanvasActivity.nSetColor(Color.red(f), Color.green(f), Color.blue(f));
		CanvasActivity.nSetColorBG(Color.red(b), Color.green(b), Color.blue(b));
	}

	public void recycle() {
		// Once this runs, updatePanel must not be called again, because it would draw into the
		// recycled bitmap.
		mView.recycle();
	}
}
