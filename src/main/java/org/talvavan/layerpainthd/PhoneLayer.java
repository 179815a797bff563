/*
 * Draws and drives the phone layout's layer panel: a right-aligned bitmap four tool units wide
 * holding an opacity bar, a blend mode row, clipping and lock alpha boxes, a spring-scrolled list
 * of layer rows and four layer operation buttons. resize loads the icons and then calls resizeUI,
 * which sizes the panel from the height the bottom bar leaves free and rebuilds the list.
 * updateList copies native layer state into LayerProperty rows, and updatePanel repaints
 * everything from native state. Touch points are compared with positions that start at 0, so
 * callers pass panel-local coordinates. Top-panel rows and buttons act on the down, while opacity
 * drags and row taps are settled on the up.
 */
package org.talvavan.layerpainthd;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;

import java.util.ArrayList;

public class PhoneLayer {
	/**
	 * Also the right inset for the row colour swatch and the property icon, and part of the
	 * property hit zone.
	 */
	static final int SCR_M = 8;	// scroll area margin

	private int mFullWidth = 100;
	private int mFullHeight = 100;
	private int mToolUnit = 100;

	private Bitmap mView = null;
	private Bitmap mScrollArea = null;

	/**
	 * Owns the list's vertical offset (ofsy). Both drawing and hit testing add it to row
	 * positions, so the two stay in step.
	 */
	private SpringScroll mSpring = null;
	/**
	 * Down point; moveDistance measures from here to tell a tap from a drag.
	 */
	private int mDownX = 0;
	private int mDownY = 0;
	/**
	 * Set only when the down hit a real row; only then can onTouchUp select a row or toggle it.
	 */
	private boolean mLayerDown = false;
	/**
	 * Becomes true once the pointer strays a third of a unit, and stays true until release even if
	 * the pointer comes back.
	 */
	private boolean mMoved = false;
	/**
	 * List index of the pressed row for the hover tint, or -1 when there is none.
	 */
	private int mHilightIndex = -1;

	private boolean mTouching = false;
	/**
	 * True while the touch started on the opacity row. mDragOpaque then holds the pending alpha
	 * that is shown instead of the layer's stored one.
	 */
	private boolean mOpaqueChanging = false;
	private int mDragOpaque = 255;

	private Bitmap mClipping = null;
	private Bitmap mClippingBase = null;
	private Bitmap mClippingCheck = null;
	private Bitmap mLockAlphaBase = null;

	private Bitmap mLayerOpAdd = null;
	private Bitmap mLayerOpRemove = null;
	private Bitmap mLayerOpUpper = null;
	private Bitmap mLayerOpLower = null;

	private Bitmap mLayerFolderOpen = null;
	private Bitmap mLayerFolderClose = null;
	private Bitmap mPropIcon = null;

	/**
	 * Parallel arrays: position i holds the row for absolute layer mListIndex[i]. Both stay null
	 * until the first updateList.
	 */
	private ArrayList<LayerProperty> mList = null;
	private int[] mListIndex = null;

	private UIPhone mParent;

	public PhoneLayer(UIPhone parent) {
		mParent = parent;
		mSpring = new SpringScroll();
		mToolUnit = mParent.toolUnit();
	}

	public int width() { return mView.getWidth(); }
	public int height() { return mView.getHeight(); }
	/**
	 * Rows are 1.5 units tall. The top panel holds three unit-high rows and the bottom panel one
	 * row of unit-wide buttons.
	 */
	public int layerHeight() { return (int)(mToolUnit * 1.5f); }
	public int topPanelHeight() { return mToolUnit * 3; }
	public int bottomPanelHeight() { return mToolUnit; }

	/**
	 * The leftmost unit of each row is the zone that toggles visibility.
	 */
	public int visibleWidth() { return mToolUnit; }


	public Rect scrollAreaRect() {
		int x = 0;
		int y = topPanelHeight();
		// The scroll area sits just under the top panel, in panel coordinates. It requires
		// resizeUI to have created mScrollArea.
		return new Rect(x, y, x + mScrollArea.getWidth(), y + mScrollArea.getHeight());
	}

	private void updateScrollArea() {
		mScrollArea.eraseColor(0x00000000);

		Paint paint = new Paint();
		Canvas canvas = new Canvas(mScrollArea);

		// thumbnail frame
		Paint paint2 = new Paint();
		paint2.setColor(0xff606060);
		paint2.setStyle(Paint.Style.STROKE);

		int act = CanvasActivity.nGetActiveLayer();

		// Rows run from top to bottom starting with the last list entry, the same mapping that
		// activeIndex reverses.
		for(int i = 0; i < mList.size(); i++) {
			int idx = mList.size() - i - 1;
			int absIdx = mListIndex[idx];
			LayerProperty prop = mList.get(idx);

			int x = 0;
			// Rows outside the bitmap are still drawn, and the canvas clips them.
			int y = layerHeight() * i + mSpring.ofsy();

			Rect rect = new Rect(1, y + 1, x + mScrollArea.getWidth() - 1, y + layerHeight() - 1);

			// background
			paint.setColor(0xffffffff);
			canvas.drawRect(rect, paint);

			// The active layer's highlight is painted over the white background.
			if(absIdx == act) {
				paint.setColor(UIPhone.Hilight);
				canvas.drawRect(rect, paint);
			}

			// The hover tint is for a pressed row that is not active, and goes once the finger
			// moves.
			if(absIdx != act && idx == mHilightIndex && !mMoved) {
				paint.setColor(UIPhone.Hilight2);
				canvas.drawRect(rect, paint);
			}

			// visibility
			paint.setColor(0xffffffff);
			paint.setAntiAlias(true);
			// The outer circle (radius unit/6) is centred in the visibility unit; a grey inner dot
			// (radius unit/8) marks a visible layer.
			canvas.drawCircle(x + visibleWidth() / 2, y + layerHeight() / 2, mToolUnit / 6, paint);
			if(prop.mVisible) {
				paint.setColor(0xffc0c0c0);
				canvas.drawCircle(x + mToolUnit / 2, y + layerHeight() / 2, mToolUnit / 8, paint);
			}

			// indent for group
			int indent = CanvasActivity.nGetLayerIndent(absIdx);
			// Each nesting level shifts the row content right by half a tool unit.
			indent = indent * (mToolUnit / 2);
			// bpp 0 marks a folder throughout this class; 1, 8 and 32 are drawn as layers.
			int bpp = CanvasActivity.nGetLayerBpp(absIdx);

			int textOfsX = 0;

			// A row without a thumbnail gets neither an image nor a folder icon.
			if(prop.mThumb != null) {
				// Scale to fit 0.9 of a box 1.5 rows wide and 1 row high, keeping the smaller
				// factor so both sides fit. At a row height of 150, a 200x100 thumb gets zx 1.0125
				// and zy 1.35, so it is drawn 202x101.
				float zx = (layerHeight() * 1.5f / prop.mThumb.getWidth()) * 0.9f;
				float zy = ((float)layerHeight() / prop.mThumb.getHeight()) * 0.9f;
				float z = zx;
				if(zy < zx) { z = zy; }
				int tw = (int)(prop.mThumb.getWidth() * z);
				int th = (int)(prop.mThumb.getHeight() * z);
				// Content starts after the visibility unit plus the nesting indent.
				int dx = x + mToolUnit + indent;
				int dy = y + layerHeight() / 2 - th / 2;

				// clipping mark
				if(prop.mClipping) {
					// The clipping mark is drawn before the depth check, so folders show it too,
					// and it pushes the content right by its width.
					canvas.drawBitmap(mClipping, dx, dy, null);
					dx += mClipping.getWidth();
					textOfsX += mClipping.getWidth();
				}

				// thumbnail
				if(bpp != 0) {
					Matrix m = new Matrix();
					// Scale first, then translate, so the offset is applied in unscaled panel
					// pixels.
					m.postScale(z, z);
					m.postTranslate(dx, dy);
					Paint p2 = new Paint();
					p2.setFilterBitmap(true);
					canvas.drawBitmap(prop.mThumb, m, p2);

					// layer image frame
					canvas.drawRect(new Rect(dx, dy, dx + tw, dy + th), paint2);

					// For 1 and 8 bpp layers, a layer color swatch with its bit depth is drawn
					// near the right edge.
					if(bpp == 1 || bpp == 8) {
						// color box
						int col = CanvasActivity.nGetLayerColor(absIdx) | 0xff000000;
						Paint lc = new Paint();
						lc.setColor(col);
						int t = mToolUnit / 5;
						// The swatch is t square and sits 1.5 t in from the right margin and from
						// the row bottom; a unit of 100 gives t = 20 and a left edge of width - 8
						// - 30.
						int lx = x + width() - SCR_M - t * 3 / 2;
						int ly = y + layerHeight() - t * 3 / 2;
						canvas.drawRect(new Rect(lx, ly, lx + t, ly + t), lc);
						String bpps = "1";
						if(bpp == 8) { bpps = "8"; }
						int cs = (int)(0.25 * mToolUnit);
						UI.drawText(canvas, cs, lx - cs, ly - cs / 4, bpps);
					}

					textOfsX += (int)(prop.mThumb.getWidth() * z);
				}
				if(bpp == 0) {	// -- folder
					Bitmap f = mLayerFolderOpen;
					if(!CanvasActivity.nGetFolderOpen(absIdx)) { f = mLayerFolderClose; }
					// dx is recomputed from the row start, so the clipping shift is applied again
					// here.
					dx = x + mToolUnit + indent;
					dy = y + layerHeight() / 2 - f.getHeight() / 2;
					if(prop.mClipping) { dx += mClipping.getWidth(); }
					canvas.drawBitmap(f, dx, dy, null);

					textOfsX += f.getHeight();
				}
			}

			// property mark
			boolean drawProp = false;
			if(bpp == 1) { drawProp = true; }
			if(bpp == 8) { drawProp = true; }
			if(bpp == 32) { drawProp = true; }
			// Only the active row shows the property icon, and only for depths 1, 8 and 32;
			// onTouchUp hit-tests the same depths.
			if(absIdx == act && drawProp) {
				int dy = y + layerHeight() / 2 - mPropIcon.getHeight() / 2;
				int dx = mView.getWidth() - mPropIcon.getHeight() - SCR_M;
				canvas.drawBitmap(mPropIcon, dx, dy, null);
			}
		}

		// Called after all rows so that anything it draws lands on top of them.
		AppMisc.drawSpringScroll(mSpring, mScrollArea);
	}

	public Rect rect() {
		// The panel is right-aligned within the full width.
		int x = mFullWidth - mView.getWidth();
		int y = 0;
		return new Rect(x, y, x + mView.getWidth(), y + mView.getHeight());
	}

	//-- layer active index

	private int activeIndex(int iy) {
		int act;
		if(mList == null) {
			act = -1;
		} else {
			int num = mList.size();
			// Rows are drawn bottom-up: row 0 shows the last list entry. With 5 layers, row 0 maps
			// to index 4 and row 4 to index 0. Rows past either end give -1.
			int row = (iy - mSpring.ofsy()) / layerHeight();
			act = num - row - 1;
			if(act < 0) {
				act = -1;	// empty
			} else if(act >= num) {
				act = -1;	// empty
			}
		}
		return act;
	}

	private boolean actOk(int idx) {
		// Guards a list position before mList or mListIndex is indexed.
		return(mList != null && idx >= 0 && idx < mList.size());
	}

	//-- update

	public void updateList() {
		// Thumbnails of the previous list are released before the list is rebuilt.
		if(mList != null) {
			for(int i = 0; i < mList.size(); i++) {
				mList.get(i).clearThumb();
			}
		}

		CanvasActivity.nGetLayerNum();
		// mListIndex maps each list position to an absolute layer index. All native calls here
		// take the absolute index.
		mListIndex = CanvasActivity.nGetLayerIndex();
		int layerNum = mListIndex.length;
		mList = new ArrayList<LayerProperty>();
		for(int i = 0; i < layerNum; i++) {
			mList.add(new LayerProperty());
		}
		for(int i = 0; i < mList.size(); i++) {
			updateListUI(i);
		}

		// adjust scroll area
		mSpring.setItemSize(layerHeight(), mList.size());
		// The spring gets the new row height and count before forceOfs, so it works from the new
		// list length.
		mSpring.forceOfs();
	}

	public void updateListUI(int uiIndex) {
		// Positions outside the list, and absolute indexes outside 0 to the layer count minus 1,
		// are skipped silently.
		if(uiIndex >= 0 && uiIndex < mList.size()) {
			LayerProperty prop = mList.get(uiIndex);
			int absIdx = mListIndex[uiIndex];
			if(absIdx >= 0 && absIdx < CanvasActivity.nGetLayerNum()) {
				// updateThumb reallocates only when the thumbnail size changes.
				prop.updateThumb(absIdx);
				prop.mVisible = CanvasActivity.nGetLayerVisible(absIdx);
				prop.mAlpha = CanvasActivity.nGetLayerAlpha(absIdx);
				prop.mClipping = CanvasActivity.nGetLayerClipping(absIdx);
				prop.mName = CanvasActivity.nGetLayerName(absIdx);
			}
		}
	}

	public void updateListAbs(int absIndex) {
		// Refreshes every list position whose absolute index equals absIndex.
		for(int i = 0; i < mListIndex.length; i++) {
			if(mListIndex[i] == absIndex) {
				updateListUI(i);
			}
		}
	}

	public void updateAll() {
		updateList();
		updatePanel();
	}

	public void initSpring() {
		// Needs mList, so updateList must have run first. It calls init rather than forceOfs.
		mSpring.setItemSize(layerHeight(), mList.size());
		mSpring.init();
	}

	//-- resize

	public void resizeUI() {
		// The space taken below starts with the bottom bar and grows for each open panel. With a
		// unit of 100, a 75-high bar and an open 300-high colour panel, bh is 75 + 300 + 50 = 425,
		// so a 1000-high area gives a panel 575 high.
		int bh = mParent.bottom().height();
		if(mParent.bottom().colorVisible()) {
			bh += mParent.color().height() + mToolUnit / 2;
		}
		if(mParent.bottom().optionVisible()) {
			bh += mParent.option().height() + mToolUnit / 2;
		}
		if(mParent.bottom().toolVisible()) {
			bh += mParent.tool().height() + mToolUnit / 2;
		}
		// The old bitmaps are recycled before replacement. Nothing must hold them after a resize.
		if(mView != null) { mView.recycle(); }
		// The panel height is the full height minus the bottom bar and each visible color, option
		// or tool panel, each with a half-unit gap.
		mView = Bitmap.createBitmap(mToolUnit * 4, mFullHeight - bh, Bitmap.Config.ARGB_8888);

		// The scroll area is what remains between the three-unit top and the one-unit bottom: 575
		// - 300 - 100 = 175 in the example above.
		int sh = mView.getHeight() - topPanelHeight() - bottomPanelHeight();
		// Keeps the scroll bitmap at least 10 pixels high, since createBitmap rejects zero or
		// negative sizes on short screens.
		if(sh < 10) { sh = 10; }
		if(mScrollArea != null) { mScrollArea.recycle(); }
		mScrollArea = Bitmap.createBitmap(mView.getWidth(), sh, Bitmap.Config.ARGB_8888);
		// The spring is told the new viewport before the list is rebuilt.
		mSpring.onResize(mScrollArea.getWidth(), mScrollArea.getHeight());

		updateList();
		updatePanel();
	}

	public void resize(int w, int h) {
		mFullWidth = w;
		mFullHeight = h;
		// Tool unit is re-read first because every icon size below and the panel layout in
		// resizeUI depend on it.
		mToolUnit = mParent.toolUnit();

		// load icons
		Bitmap bmp;
		CanvasActivity act = mParent.act();
		bmp = BitmapFactory.decodeResource(act.getResources(), R.drawable.clipping);
		// The clipping mark is a full row high, and the panel icons one unit high.
		mClipping = UIPhone.fitHeight(bmp, layerHeight());
		bmp = BitmapFactory.decodeResource(act.getResources(), R.drawable.clipping_base);
		mClippingBase = UIPhone.fitHeight(bmp, mToolUnit);
		bmp = BitmapFactory.decodeResource(act.getResources(), R.drawable.clipping_check);
		mClippingCheck = UIPhone.fitHeight(bmp, mToolUnit);
		bmp = BitmapFactory.decodeResource(act.getResources(), R.drawable.lockapha_base);
		mLockAlphaBase = UIPhone.fitHeight(bmp, mToolUnit);

		bmp = BitmapFactory.decodeResource(act.getResources(), R.drawable.layer_op_add);
		mLayerOpAdd = UIPhone.fitHeight(bmp, mToolUnit);
		bmp = BitmapFactory.decodeResource(act.getResources(), R.drawable.layer_op_remove);
		mLayerOpRemove = UIPhone.fitHeight(bmp, mToolUnit);
		bmp = BitmapFactory.decodeResource(act.getResources(), R.drawable.layer_op_upper);
		mLayerOpUpper = UIPhone.fitHeight(bmp, mToolUnit);
		bmp = BitmapFactory.decodeResource(act.getResources(), R.drawable.layer_op_lower);
		mLayerOpLower = UIPhone.fitHeight(bmp, mToolUnit);

		bmp = BitmapFactory.decodeResource(act.getResources(), R.drawable.layer_folder_open);
		mLayerFolderOpen = AppMisc.fitHeight(bmp, mToolUnit);
		bmp = BitmapFactory.decodeResource(act.getResources(), R.drawable.layer_folder);
		mLayerFolderClose = AppMisc.fitHeight(bmp, mToolUnit);

		bmp = BitmapFactory.decodeResource(act.getResources(), R.drawable.brush_prop);
		// The property icon is half a row high so it fits inside the active row.
		mPropIcon = AppMisc.fitHeight(bmp, layerHeight() / 2);

		// Must come after the icons load, since resizeUI ends in updatePanel, which draws them.
		resizeUI();
	}

	//-- panel

	public void updatePanel() {
		mView.eraseColor(UIPhone.PanelBG);

		Canvas canvas = new Canvas(mView);
		Paint paint = new Paint();

		int ofsy = 0;

		int act = CanvasActivity.nGetActiveLayer();
		// The top panel always shows the active layer's values.
		int alpha = CanvasActivity.nGetLayerAlpha(act);

		if(mOpaqueChanging) { alpha = mDragOpaque; }
		// Label text is 0.4 of a unit high.
		int cs = (int)(0.4 * mToolUnit);
		// Bar length is 0.8 of the view width at full alpha. At width 400, alpha 255 ends at 318
		// and alpha 128 at about 158.
		Rect r = new Rect(2, 2, (int)(0.8f * alpha * mView.getWidth() / 255) - 2, ofsy + mToolUnit - 2);
		paint.setColor(0xffffffff);
		canvas.drawRect(r, paint);

		// Integer percent, so alpha 128 shows 50% and 254 shows 99%.
		String per = String.valueOf(alpha * 100 / 255) + "%";
		UIPhone.drawText(canvas, cs,
				r.left + cs / 4,
				r.top + mToolUnit / 2 - cs / 2,
				per);

		// blend mode
		ofsy = mToolUnit;
		Rect r2;
		// The blend row spans all four units.
		r2 = new Rect(2, ofsy + 2, mToolUnit * 4 - 2, ofsy + mToolUnit - 2);
		paint.setColor(0xffe0e0e0);
		canvas.drawRect(r2, paint);

		int bm = CanvasActivity.nGetLayerBlend(act);
		// Codes not listed below, including 1 and 4, show the normal label.
		String s = mParent.act().getString(R.string.blend_normal);
		if(bm == TabLayer.BLEND_THROUGH) { s = mParent.act().getString(R.string.blend_through); }
		if(bm == TabLayer.BLEND_MUL) { s = mParent.act().getString(R.string.blend_mul); }
		if(bm == TabLayer.BLEND_ADD) { s = mParent.act().getString(R.string.blend_add); }
		if(bm == TabLayer.BLEND_DIV) { s = mParent.act().getString(R.string.blend_div); }
		if(bm == TabLayer.BLEND_OVERLAY) { s = mParent.act().getString(R.string.blend_overlay); }
		if(bm == TabLayer.BLEND_SCREEN) { s = mParent.act().getString(R.string.blend_screen); }
		if(bm == TabLayer.BLEND_LIGHTEN) { s = mParent.act().getString(R.string.blend_lighten); }
		if(bm == TabLayer.BLEND_DARKEN) { s = mParent.act().getString(R.string.blend_darken); }
		if(bm == TabLayer.BLEND_DIFFERENCE) { s = mParent.act().getString(R.string.blend_difference); }
		if(bm == TabLayer.BLEND_EXCLUSION) { s = mParent.act().getString(R.string.blend_exclusion); }
		if(bm == TabLayer.BLEND_DODGE) { s = mParent.act().getString(R.string.blend_dodge); }
		if(bm == TabLayer.BLEND_BURN) { s = mParent.act().getString(R.string.blend_burn); }
		if(bm == TabLayer.BLEND_SOFTLIGHT) { s = mParent.act().getString(R.string.blend_softlight); }
		if(bm == TabLayer.BLEND_HARDLIGHT) { s = mParent.act().getString(R.string.blend_hardlight); }
		if(bm == TabLayer.BLEND_HUE) { s = mParent.act().getString(R.string.blend_hue); }
		if(bm == TabLayer.BLEND_SATURATION) { s = mParent.act().getString(R.string.blend_saturation); }
		if(bm == TabLayer.BLEND_COLOR) { s = mParent.act().getString(R.string.blend_color); }
		if(bm == TabLayer.BLEND_LUMINOSITY) { s = mParent.act().getString(R.string.blend_luminosity); }

		UIPhone.drawText(canvas, cs, r2.left + cs / 4, ofsy + mToolUnit / 2 - cs / 2, s);

		// clipping and lock alpha
		boolean clippable = CanvasActivity.nLayerClippable(act);
		Paint cp = new Paint();
		if(!clippable) {
			// A dimmed clipping box marks a layer that cannot clip; onTouchDown then ignores taps
			// on it.
			cp.setAlpha(64);
		}
		ofsy = mToolUnit * 2;
		// The lock alpha box starts right after the clipping box, which touch handling expects at
		// twice a tool unit wide.
		int lockx = mClippingBase.getWidth();
		canvas.drawBitmap(mClippingBase, 0, ofsy, cp);
		canvas.drawBitmap(mLockAlphaBase, lockx, ofsy, null);
		if(CanvasActivity.nGetLayerClipping(act)) {
			// One check bitmap marks both boxes; the clipping check is dimmed together with its
			// box.
			canvas.drawBitmap(mClippingCheck, 0, ofsy, cp);
		}
		if(CanvasActivity.nGetLayerLockAlpha(act)) {
			canvas.drawBitmap(mClippingCheck, lockx, ofsy, null);
		}

		// scroll area
		updateScrollArea();
		Canvas canvas1 = new Canvas(mView);
		// The scroll area is copied under the top panel; its rows were already shifted by the
		// spring offset.
		canvas1.drawBitmap(mScrollArea, 0, topPanelHeight(), null);

		// op buttons
		ofsy = mView.getHeight() - mToolUnit;
		paint.setColor(UIPhone.OpBG);
		for(int i = 0; i < 4; i++) {
			int dx = i * mToolUnit;
			// Each button face is a unit square with a 1-pixel inset, filled with OpBG.
			Rect fr = new Rect(dx + 1, ofsy + 1, dx + mToolUnit - 1, ofsy + mToolUnit - 1);
			canvas1.drawRect(fr, paint);

			Bitmap src = mLayerOpAdd;
			if(i == 1) { src = mLayerOpRemove; }
			if(i == 2) { src = mLayerOpUpper; }
			if(i == 3) { src = mLayerOpLower; }
			Paint p = new Paint();
			// A dimmed button marks an operation the native side reports as unavailable.
			if(i == 0 && !CanvasActivity.nCanLayerAdd()) { p.setAlpha(UIPhone.DisableOpaque); }
			if(i == 1 && !CanvasActivity.nCanLayerRemove()) { p.setAlpha(UIPhone.DisableOpaque); }
			if(i == 2 && !CanvasActivity.nCanLayerUpper()) { p.setAlpha(UIPhone.DisableOpaque); }
			if(i == 3 && !CanvasActivity.nCanLayerLower()) { p.setAlpha(UIPhone.DisableOpaque); }

			canvas1.drawBitmap(src, dx, ofsy, p);
		}
	}

	public void overlay(Canvas canvas) {
		Rect r = rect();
		canvas.drawBitmap(mView, r.left, r.top, null);
	}

	//-- touch

	private void afterEdit(boolean doPaint) {
		// Rebuilding the list fetches every thumbnail again, so adds, deletes and moves are all
		// covered.
		updateList();
		updatePanel();
		if(doPaint) { mParent.act().mView.paintAndInvalidate(); }
	}

	public void onTouchDown(int ix, int iy) {
		mDownX = ix;
		mDownY = iy;
		// mTouching lets onTouchMove act only between a down and its up.
		mTouching = true;

		int act = CanvasActivity.nGetActiveLayer();
		if(iy < topPanelHeight()) {
			int bpp = CanvasActivity.nGetLayerBpp(act);
			// The top panel has three unit-high rows: opacity, blend mode, then clipping and lock
			// alpha split into halves two units wide.
			int yidx = iy / mToolUnit;
			if(yidx == 0) {
				mOpaqueChanging = true;
				// Applies the opacity at the touch point at once, without waiting for a move.
				onTouchMove(ix, iy);
			}
			if(yidx == 1) {
				// blend mode
				if(bpp != 0) { // != folder
					mParent.act().showBlendDialog();
				} else {
					mParent.act().showBlendFolderDialog();
				}
			}
			if(yidx == 2) {
				// clipping or lock alpha
				int idx = ix / (mToolUnit * 2);
				if(idx == 0) {
					boolean clippable = CanvasActivity.nLayerClippable(act);
					if(clippable) {
						boolean b = CanvasActivity.nGetLayerClipping(act);
						CanvasActivity.nSetLayerClipping(act, !b);
						afterEdit(true);
					}
				}
				if(idx == 1) {
					boolean b = CanvasActivity.nGetLayerLockAlpha(act);
					// No afterEdit here; the updatePanel call at the end of this method redraws
					// the check mark.
					CanvasActivity.nSetLayerLockAlpha(act, !b);
				}
			}
		}

		Rect sr = scrollAreaRect();
		// Only a down on an existing row sets up a row tap and the spring; empty space below the
		// rows does nothing.
		if(sr.contains(ix, iy)) {
			int x = ix - sr.left;
			int y = iy - sr.top;
			if(activeIndex(y) != -1) {
				mLayerDown = true;
				// The spring receives scroll-area coordinates.
				mSpring.onDown(x, y);
				mHilightIndex = activeIndex(y);
			}
		}

		// Buttons are one unit wide in the order add, remove, upper, lower, the same as drawn in
		// updatePanel.
		if(iy >= mView.getHeight() - bottomPanelHeight()) {
			// The panel is four units wide, so idx runs from 0 to 3.
			int idx = ix / mToolUnit;
			if(idx == 0) {
				if(AppFlavor.canAddLayer(mParent.act())) {
					CanvasActivity.nAddLayer();
				}
			}
			if(idx == 1) { CanvasActivity.nDeleteLayer(); }
			if(idx == 2) { CanvasActivity.nLayerUpper(); }
			if(idx == 3) { CanvasActivity.nLayerLower(); }

			// Only an add skips repainting the canvas.
			afterEdit(idx != 0);
		}

		// Always redrawn, so the hover tint and the opacity bar appear on the down.
		updatePanel();
	}

	public void onTouchMove(int ix, int iy) {
		if(mTouching) {
			if(mOpaqueChanging) {
				// Maps x back through the 0.8 width scale of the opacity bar and clamps to 0..255.
				// At view width 400, x=160 gives 0.4/0.8 = 0.5, so alpha 127.
				float f = (float)ix / mView.getWidth();
				f = f / 0.8f;
				int alpha = (int)(f * 255.0f);
				if(alpha < 0) { alpha = 0; }
				if(alpha > 255) { alpha = 255; }
				mDragOpaque = alpha;
			}

			// Touch y is shifted into scroll-area coordinates.
			mSpring.onMove(ix, iy - topPanelHeight(), true);
			updatePanel();
		}

		double len = moveDistance(ix, iy);
		if(len >= mToolUnit / 3) {
			mMoved = true;
		}
	}

	private double moveDistance(int ix, int iy) {
		double len = (ix - mDownX) * (ix - mDownX)
			+ (iy - mDownY) * (iy - mDownY);

		// Zero is returned as it is; its square root would be 0 anyway.
		if(len != 0.0) {
			len = Math.sqrt(len);
		}
		return len;
	}

	public void onTouchUp(int ix, int iy) {
		// Uses the same coordinate shift as onTouchMove.
		mSpring.onUp(ix, iy - topPanelHeight());

		// During the drag only mDragOpaque changes and updatePanel shows it. The layer alpha is
		// written once, here on release.
		if(mOpaqueChanging) {
			int act = CanvasActivity.nGetActiveLayer();
			// The alpha is written to whichever layer is active at release.
			CanvasActivity.nSetLayerAlpha(act, mDragOpaque);
			mParent.act().mView.paintAndInvalidate();
		}

		// A tap counts only if the pointer never went a third of a tool unit from the down point.
		// With a tool unit of 100 that is 33 pixels.
		if(mLayerDown && !mMoved) {
			double len = moveDistance(ix, iy);

			// Checked again with the release point, because mMoved only reflects the moves that
			// were delivered.
			if(len < mToolUnit / 3) {
				// The row comes from the release point, not the down point, so a small move across
				// a row boundary picks the neighbouring row.
				int act = activeIndex(iy - topPanelHeight());
				if(actOk(act)) {
					int absIdx = mListIndex[act];
					// Taps right of the visibility unit select the row; taps inside it only toggle
					// visibility.
					if(ix >= visibleWidth()) {

						// Taken before nSetActiveLayer so it tells whether the tapped row was
						// already active. A second tap on the active row toggles a folder and can
						// open its property UI.
						boolean touchSame =
							(absIdx == CanvasActivity.nGetActiveLayer());

						CanvasActivity.nSetActiveLayer(absIdx);
						// openCloseFolder acts only on folders and rebuilds the list there, so
						// mListIndex can change after it.
						if(touchSame) { openCloseFolder(absIdx); }

						// property icon: color mode or layer effect
						if(touchSame) {
							int bpp = CanvasActivity.nGetLayerBpp(absIdx);

							boolean lc = false;
							if(bpp == 1 || bpp == 8) { lc = true; }
							int effect;
							// effect is 1 only for 32-bit layers; colour mode applies to 1- and
							// 8-bit layers.
							if(bpp == 32) { effect = 1; } else { effect = 0; }
							// The hit zone is the icon width plus SCR_M from the right edge,
							// matching where updateScrollArea draws mPropIcon on the active row.
							int m = mPropIcon.getWidth() + SCR_M;
							// An icon 50 wide with SCR_M 8 on a 400-wide panel makes the zone x >=
							// 342.
							if((lc || effect != 0) && width() - m <= ix) {
								if(lc) {
									mParent.act().mView.UI().setLayerColorMode(true);
								}
								if(effect != 0) {
									mParent.act().showLayerEffectDialog();
								}
							}
						}
					}

					if(ix < visibleWidth()) {
						CanvasActivity.nSetLayerVisible(absIdx,
								!CanvasActivity.nGetLayerVisible(absIdx));
						// A visibility change repaints the canvas and rebuilds the list so the
						// row's dot follows.
						afterEdit(true);
					}
				}
			}
		}

		// All gesture state is reset on every release, whatever the touch started on.
		mTouching = false;
		// Resetting mOpaqueChanging makes updatePanel show the stored alpha again.
		mOpaqueChanging = false;
		mLayerDown = false;
		mMoved = false;
		mHilightIndex = -1;

		updatePanel();
	}

	// after dialog

	public void afterEditLayer() {
		// Refreshes only the active layer's rows, with no full rebuild.
		int act = CanvasActivity.nGetActiveLayer();
		updateListAbs(act);
		updatePanel();
	}

	private void openCloseFolder(int absIdx) {
		int bpp = CanvasActivity.nGetLayerBpp(absIdx);
		if(bpp == 0) { // folder
			boolean b = CanvasActivity.nGetFolderOpen(absIdx);
			CanvasActivity.nSetFolderOpen(absIdx, !b);
			// The list is rebuilt because the folder's open state changed.
			updateList();
		}
	}

	public void afterUndoRedo(int instType) {
		// Other types leave the list and its thumbnails as they are; no panel redraw happens here.
		boolean b = false;
		// Only these instruction types rebuild the layer list after undo or redo.
		if(instType == TabLayer.INST_ADD) { b = true; }
		if(instType == TabLayer.INST_DELETE) { b = true; }
		if(instType == TabLayer.INST_INSERT) { b = true; }
		if(instType == TabLayer.INST_INSERTS) { b = true; }
		if(instType == TabLayer.INST_ALL) { b = true; }
		if(instType == TabLayer.INST_MERGE) { b = true; }
		if(instType == TabLayer.INST_MOVE) { b = true; }

		if(b) { updateList(); }
	}
}
