/*
 * Draws and drives the layer panel: three top rows for opacity, blend mode and the clipping and
 * alpha-lock toggles, a scrolling list of layer rows, and a bottom row of layer buttons. Layer
 * data comes from CanvasActivity's static n* calls. updateList copies it into mList, with
 * mListIndex giving each list position's absolute layer index, and updatePanel repaints the whole
 * bitmap from that cache and the active layer. Touches arrive as onDown, onMove and onUp in panel
 * coordinates; they edit layers through n* calls, rebuild the list and ask the canvas view to
 * repaint. onTimer steps the list's SpringScroll, and overlayPopup draws the add-layer popup
 * outside the panel.
 */
package org.talvavan.layerpainthd;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;

import java.util.ArrayList;

public class TabLayer {
	/**
	 * Undo/redo instruction codes compared in afterUndoRedo.
	 */
	final static int INST_RECT_S = 3;
	final static int INST_ALL = 50;
	final static int INST_RANGE = 51;
	final static int INST_ADD = 11;
	final static int INST_DELETE = 12;
	final static int INST_INSERT = 13;
	final static int INST_INSERTS = 14;
	final static int INST_MOVE = 22;
	final static int INST_MERGE = 21;
	
	/**
	 * Blend mode codes as returned by nGetLayerBlend; updatePanel turns each into its label
	 * string.
	 */
	final static int BLEND_THROUGH = 0;
	final static int BLEND_NORMAL = 1;
	final static int BLEND_MUL = 2;
	final static int BLEND_ADD = 3;
	final static int BLEND_DIV = 5;
	final static int BLEND_OVERLAY = 6;
	final static int BLEND_SCREEN = 7;
	final static int BLEND_LIGHTEN = 8;
	final static int BLEND_DARKEN = 9;
	final static int BLEND_DIFFERENCE = 10;
	final static int BLEND_EXCLUSION = 11;
	final static int BLEND_DODGE = 12;
	final static int BLEND_BURN = 13;
	final static int BLEND_SOFTLIGHT = 14;
	final static int BLEND_HARDLIGHT = 15;
	final static int BLEND_HUE = 16;
	final static int BLEND_SATURATION = 17;
	final static int BLEND_COLOR = 18;
	final static int BLEND_LUMINOSITY = 19;
	
	
	/**
	 * Slots in the bottom button row, counted in tool units from the left. onDown and updatePanel
	 * get them by dividing x by mToolUnit, and no button uses slot 4.
	 */
	final static int BUT_ADD = 0;
	final static int BUT_DELETE = 1;
	final static int BUT_UPPER = 2;
	final static int BUT_LOWER = 3;
	final static int BUT_NAME = 5;
	
	/**
	 * Strip of four add buttons, one tool unit each. mAddPopupping is true from a press on the add
	 * button, with folders enabled, until the next release.
	 */
	private Bitmap mAddPopup = null;
	private boolean mAddPopupping = false;
	

	CanvasActivity mAct = null;
	/**
	 * The whole panel image, rebuilt by resizeUI; its width is widthUnit() tool units.
	 */
	private Bitmap mView = null;
	private int mToolUnit = 10;
	/**
	 * The list strip between the top and bottom panels. It is drawn on its own and copied into
	 * mView at topPanelHeight().
	 */
	private Bitmap mScrollArea = null;
	private SpringScroll mSpring = null;
	/**
	 * True from onDown to onUp; onMove updates the drag state only while it is set.
	 */
	private boolean mTouching = false;
	private boolean mOpaqueChanging = false;
	/**
	 * Opacity shown while dragging on the top row, written to the layer on release.
	 */
	private int mDragOpaque = 255;
	/**
	 * Press point, used by moveDistance to tell a tap from a drag.
	 */
	private int mDownX = 0;
	private int mDownY = 0;
	/**
	 * Set only when the press began on an existing row; a row tap in onUp needs it.
	 */
	private boolean mLayerDown = false;
	private boolean mMoved = false;
	/**
	 * List position, not absolute index, of the pressed row; -1 when none.
	 */
	private int mHilightIndex = -1;

	// クリッピング
	private Bitmap mClipping = null;
	private Bitmap mClippingBase = null;
	private Bitmap mClippingCheck = null;
	private Bitmap mLockAlphaBase = null;
	private Bitmap mLayerOpAdd = null;
	private Bitmap mLayerOpRemove = null;
	private Bitmap mLayerOpUpper = null;
	private Bitmap mLayerOpLower = null;
	private Bitmap mLayerOpGear = null;
	private Bitmap mLayerFolderOpen = null;
	private Bitmap mLayerFolderClose = null;
	private Bitmap mAdd32 = null;
	private Bitmap mAdd8 = null;
	private Bitmap mAdd1 = null;
	private Bitmap mAddFolder = null;
	
	private Bitmap mPropIcon = null;
	
	/**
	 * Kept parallel to mListIndex: entry i caches the drawn state of absolute layer mListIndex[i].
	 */
	private ArrayList<LayerProperty> mList;
	private int[] mListIndex;

	
	public TabLayer(int toolunit, CanvasActivity a) {
		mList = null;
		mListIndex = null;
		mToolUnit = toolunit;
		mAct = a;
		Bitmap src;
		
		src = BitmapFactory.decodeResource(a.getResources(), R.drawable.clipping);
		// The clipping mark is scaled to a full row height, the other icons to one tool unit.
		mClipping = AppMisc.fitHeight(src, layerHeight());
		
		src = BitmapFactory.decodeResource(a.getResources(), R.drawable.clipping_base);
		mClippingBase = AppMisc.fitHeight(src, mToolUnit);
		
		src = BitmapFactory.decodeResource(a.getResources(), R.drawable.clipping_check);
		mClippingCheck = AppMisc.fitHeight(src, mToolUnit);
		
		src = BitmapFactory.decodeResource(a.getResources(), R.drawable.lockapha_base);
		mLockAlphaBase = AppMisc.fitHeight(src, mToolUnit);
		
		src = BitmapFactory.decodeResource(a.getResources(), R.drawable.layer_op_add);
		mLayerOpAdd = AppMisc.fitHeight(src, mToolUnit);
		
		src = BitmapFactory.decodeResource(a.getResources(), R.drawable.layer_op_remove);
		mLayerOpRemove = AppMisc.fitHeight(src, mToolUnit);
		
		src = BitmapFactory.decodeResource(a.getResources(), R.drawable.layer_op_upper);
		mLayerOpUpper = AppMisc.fitHeight(src, mToolUnit);
		
		src = BitmapFactory.decodeResource(a.getResources(), R.drawable.layer_op_lower);
		mLayerOpLower = AppMisc.fitHeight(src, mToolUnit);
		
		src = BitmapFactory.decodeResource(a.getResources(), R.drawable.layer_op_gear);
		mLayerOpGear = AppMisc.fitHeight(src, mToolUnit);

		src = BitmapFactory.decodeResource(a.getResources(), R.drawable.layer_folder_open);
		mLayerFolderOpen = AppMisc.fitHeight(src, mToolUnit);
		
		src = BitmapFactory.decodeResource(a.getResources(), R.drawable.layer_folder);
		mLayerFolderClose = AppMisc.fitHeight(src, mToolUnit);
		

		src = BitmapFactory.decodeResource(a.getResources(), R.drawable.layer_color);
		mAdd32 = AppMisc.fitHeight(src, mToolUnit);
		
		src = BitmapFactory.decodeResource(a.getResources(), R.drawable.layer_8bit);
		mAdd8 = AppMisc.fitHeight(src, mToolUnit);
		
		src = BitmapFactory.decodeResource(a.getResources(), R.drawable.layer_1bit);
		mAdd1 = AppMisc.fitHeight(src, mToolUnit);
		
		src = BitmapFactory.decodeResource(a.getResources(), R.drawable.layer_folder2);
		mAddFolder = AppMisc.fitHeight(src, mToolUnit);

		mAddPopup = Bitmap.createBitmap(mToolUnit * 4, mToolUnit, Bitmap.Config.ARGB_8888);
		// Needs the four add icons above to be loaded already.
		updateAddPopup(-1);

		
		src = BitmapFactory.decodeResource(a.getResources(), R.drawable.brush_prop);
		// Half a row high, so it fits inside the row it marks.
		mPropIcon = AppMisc.fitHeight(src, layerHeight() / 2);

		mSpring = new SpringScroll();
		
		// updateList and resizeUI use mSpring, and updatePanel draws every bitmap loaded above, so
		// these calls must stay last.
		updateList();

		resizeUI();
	}
	
	
	/**
	 * Six units fit the layer names and the name button; four hold only the four layer buttons.
	 */
	public int widthUnit() {
		// レイヤーに名前を表示している場合
		if (mAct.mView.UI().Tab().mWideLayerPanel) {
			return 6;
		}
		
		return 4;
	}
	
	
	
	public void resizeUI() {
		// Height grows with mLayerExtend but is capped one tool unit below the view height. With
		// unit 40 and extend 0 it needs 400; on a 360 view it is capped at 320, leaving a 160 px
		// scroll area.
		int actualHeight = mAct.mView.mHeight - mToolUnit;
		int heightNeed = mToolUnit * (mAct.mView.mLayerExtend + 9);
		if (heightNeed > actualHeight) {
			heightNeed = actualHeight;
		}
		
		if (mView != null) {
			mView.recycle();
		}
		// The old bitmaps are recycled before they are replaced, so a bitmap got earlier from
		// view() must not be drawn after this call.
		mView = Bitmap.createBitmap(mToolUnit * widthUnit(), heightNeed, Bitmap.Config.ARGB_8888);

		// Derived from the new mView, so mView has to be rebuilt first.
		int scrollAreaHeight = mView.getHeight() - topPanelHeight() - bottomPanelHeight();
		// スクロールエリア
		if (mScrollArea != null) {
			mScrollArea.recycle();
		}
		// The strip is as wide as the panel and fills the height left between the top and bottom
		// panels.
		mScrollArea = Bitmap.createBitmap(mView.getWidth(), scrollAreaHeight, Bitmap.Config.ARGB_8888);

		// The new height moves SpringScroll's lower scroll limit.
		mSpring.onResize(mScrollArea.getWidth(), mScrollArea.getHeight());
		
		updatePanel();
	}
	
	public Bitmap view() {
		return mView;
	}
	
	public int width() {
		return mView.getWidth();
	}
	
	public int height() {
		return mView.getHeight();
	}
	
	public int layerHeight() { 
		// With a tool unit of 40 a row is 60 px high.
		return (int)(mToolUnit * 1.5F);
	}
	
	public int topPanelHeight() {
		// With a tool unit of 40 the top panel is 120 px high.
		return mToolUnit * 3; // アルファ、ブレンド、マスク
	}
	
	public int bottomPanelHeight() {
		return mToolUnit; // レイヤー操作ボタン
	}
	
	public int visibleWidth() {
		return mToolUnit;
	}
	
	/**
	 * In panel coordinates; onDown tests raw touches against it and subtracts its top-left corner.
	 */
	public Rect scrollAreaRect() {
		int x = 0;
		int y = topPanelHeight();
		return new Rect(x, y, x + mScrollArea.getWidth(), y + mScrollArea.getHeight());
	}

	private void updateScrollArea() {
		mScrollArea.eraseColor(0x00000000);
		
		Paint p = new Paint();
		Canvas c = new Canvas(mScrollArea);
		Paint fp = new Paint();
		fp.setColor(0xFF606060);
		fp.setStyle(Paint.Style.STROKE);
		
		// Absolute layer index; it is compared with mListIndex values, never with list positions.
		int act = CanvasActivity.nGetActiveLayer();
		
		for (int i = 0; i < mList.size(); i++) {
			// Rows are drawn in reverse, so the last entry of mList sits in the top row;
			// activeIndex() applies the same inversion when mapping a touch back to a list index.
			int idx = mList.size() - i - 1;
			int absIdx = mListIndex[idx];
			LayerProperty prop = mList.get(idx);
			
			
			// 高さ
			int x = 0;
			// Scrolled rows can lie partly or wholly outside the strip; the canvas clips whatever
			// falls outside the bitmap.
			int y = layerHeight() * i + mSpring.ofsy();
			
			// 背景
			Rect rect = new Rect(1, y + 1, mScrollArea.getWidth() + x - 1, layerHeight() + y - 1);
			
			p.setColor(0xFFFFFFFF);
			c.drawRect(rect, p);

			
			// アクティブレイヤー
			if (absIdx == act) {
				p.setColor(0x300095FF);
				c.drawRect(rect, p);
			}

			// The hover highlight is shown only on rows that are not active, and it disappears
			// once the finger has moved.
			if (absIdx != act) {
				// 選択ハイライト
				if (idx == mHilightIndex) {
					if (!mMoved) {
						p.setColor(0x180095FF);
						c.drawRect(rect, p);
					}
				}
			}
			
			// 可視チェック
			p.setColor(0xFFFFFFFF);
			p.setAntiAlias(true);
			// Visibility mark in the left tool-unit column: a white disc, with a grey dot added
			// when the layer is visible.
			c.drawCircle(x + visibleWidth() / 2, y + layerHeight() / 2, mToolUnit / 6, p);
			
			if (prop.mVisible) {
				p.setColor(0xFFC0C0C0);
				c.drawCircle(x + mToolUnit / 2, y + layerHeight() / 2, mToolUnit / 8, p);
			}

			
			{
				// アイコン
				int indent = CanvasActivity.nGetLayerIndent(absIdx);
				// Each indent level shifts the row content by half a tool unit.
				indent *= mToolUnit / 2;
				
				// 0 marks a folder, which gets the folder icon and the folder blend dialog; 1, 8
				// and 32 are pixel layers.
				int bpp = CanvasActivity.nGetLayerBpp(absIdx);
				
				// アイコン位置のテキスト右側へのオフセット
				int textOfsX = 0;
				
				// The thumbnail and the folder icon are both drawn only when the entry holds a
				// thumbnail.
				if (prop.mThumb != null) {
					// Uniform scale that fits the thumbnail into a box 1.5 rows wide and 1 row
					// tall, with a 10% margin. With layerHeight 60 and a 200x100 thumbnail, zx =
					// 90/200*0.9 = 0.405 and zy = 0.54, so z = 0.405 and it draws at 81x40.
					float zx = (layerHeight() * 1.5f) / prop.mThumb.getWidth() * 0.9f;
					float zy = ((float)layerHeight()) / prop.mThumb.getHeight() * 0.9f;
					float z = zx;
					if (zy < zx) {
						z = zy;
					}
					int tw = (int)(prop.mThumb.getWidth() * z);
					int th = (int)(prop.mThumb.getHeight() * z);
					
					int dx = mToolUnit + x + indent;
					int dy = layerHeight() / 2 + y - th / 2;
					
					// The clipping mark goes first and pushes the thumbnail and the text right by
					// its width.
					if (prop.mClipping) {
						c.drawBitmap(mClipping, dx, dy, null);
						dx += mClipping.getWidth();
						textOfsX += mClipping.getWidth();
					}

					if (bpp != 0) {
						Matrix m = new Matrix();
						m.postScale(z, z);
						m.postTranslate(dx, dy);
						
						Paint p2 = new Paint();
						p2.setFilterBitmap(true);
						c.drawBitmap(prop.mThumb, m, p2);
						c.drawRect(new Rect(dx, dy, dx + tw, dy + th), fp);
						
						// 8bit、1bitのみサムネイルに色を表示
						if (bpp == 1 || bpp == 8) {
							// The alpha is forced to opaque so the color swatch is always visible.
							int col = CanvasActivity.nGetLayerColor(absIdx) | 0xFF000000;
							Paint np = new Paint();
							np.setColor(col);
							
							int t = mToolUnit / 5;
							// Swatch in the row's bottom-right corner, with the 1 or 8 label drawn
							// just up and left of it. With a tool unit of 40 the swatch is 8 px
							// and its left edge sits SCR_M + 12 px from the right edge.
							int lx = width() + x - AppMisc.SCR_M - t * 3 / 2;
							int ly = layerHeight() + y - t * 3 / 2;
							c.drawRect(new Rect(lx, ly, lx + t, ly + t), np);
							
							String bpps = "1";
							if (bpp == 8) bpps = "8";
							
							int cs = (int)(0.25 * mToolUnit);
							UI.drawText(c, cs, lx - cs, ly - cs / 4, bpps);
						}
						
						textOfsX += (int)(prop.mThumb.getWidth() * z);
					}
					
					// フォルダアイコン
					if (bpp == 0) {
						Bitmap f = mLayerFolderOpen;
						if (!CanvasActivity.nGetFolderOpen(absIdx)) {
							f = mLayerFolderClose;
						}

						dx = mToolUnit + x + indent;
						dy = layerHeight() / 2 + y - f.getHeight() / 2;
						
						if (prop.mClipping) {
							dx += mClipping.getWidth();
						}
						c.drawBitmap(f, dx, dy, null);
						
						textOfsX += f.getHeight();
					}
				}
				
				// タブレット拡張
				if (mAct.mView.UI().Tab().mWideLayerPanel) {
					if (prop.mName != null) {
						// The name starts after the visibility column, the indent and the icons,
						// plus a fifth of a row as a gap.
						int tw = textOfsX + layerHeight() / 5;

						int cs = (int)(0.5 * mToolUnit);
						int tx = visibleWidth() + x + tw + indent;
						int ty = layerHeight() / 2 + y - cs / 2;
						UI.drawText(c, cs, tx, ty, prop.mName);
					}
				}

				
				// アクティブレイヤーのプロパティ

				boolean drawProp = false;
				if (bpp == 1) drawProp = true;
				if (bpp == 8) drawProp = true;
				if (bpp == 32) drawProp = true;
				
				// The property icon marks only the active row, and only when it is a 1, 8 or 32
				// bpp layer; onUp tests taps against the same right edge.
				if (absIdx == act && drawProp) {				
					int dy = layerHeight() / 2 + y - mPropIcon.getHeight() / 2;
					int dx = mView.getWidth() - mPropIcon.getHeight() - AppMisc.SCR_M;
					c.drawBitmap(mPropIcon, dx, dy, null);
				}
			}
		}

		AppMisc.drawSpringScroll(mSpring, mScrollArea);
	}
	
	/**
	 * Redraws the popup, dimming the button at activeIndex to half alpha as the pressed one; -1
	 * dims none. Slots run left to right as folder, 1 bit, 8 bit, 32 bit, matching the layer that
	 * onUp creates.
	 */
	private void updateAddPopup(int activeIndex) {
		mAddPopup.eraseColor(0xF0C0C0C0);
		Paint p = new Paint();
		p.setColor(0xFF606060);
		Canvas c = new Canvas(mAddPopup);

		// ボタン
		for (int i = 0; i < 4; i++) {
			int dx = mToolUnit * i;

			// ボタン背景
			Rect r = new Rect(dx + 2, 2, dx + mToolUnit - 2, mToolUnit - 2);
			
			p.setAlpha(255);
			if (i == activeIndex) {
				p.setAlpha(128);
			}
			c.drawRect(r, p);
			
			if (i == 0) c.drawBitmap(mAddFolder, dx, 0, null);
			if (i == 1) c.drawBitmap(mAdd1, dx, 0, null);
			if (i == 2) c.drawBitmap(mAdd8, dx, 0, null);
			if (i == 3) c.drawBitmap(mAdd32, dx, 0, null);
		}
	}
	
	
	/**
	 * Sends the list back to the top. updateList, by contrast, keeps the current offset and only
	 * clamps it into range.
	 */
	public void initSpring() {
		mSpring.setItemSize(layerHeight(), mList.size());
		mSpring.init();
	}
	
	
	public void updateList() {
		if (mList != null) {
			// Old entries' thumbnails are cleared before the list is replaced.
			for (int i = 0; i < mList.size(); i++) {
				LayerProperty prop = mList.get(i);
				prop.clearThumb();
			}
		}
		
		int layerNum = CanvasActivity.nGetLayerNum(); 
		// Entries are absolute layer indexes in list order, and the list is drawn bottom-up from
		// this array.
		mListIndex = CanvasActivity.nGetLayerIndex();
		// The list length follows the index array, so mList and mListIndex always have the same
		// length.
		layerNum = mListIndex.length;

		mList = new ArrayList<LayerProperty>();

		int i;
		for (i = 0; i < layerNum; i++) {
			mList.add(new LayerProperty());
		}
		
		for (i = 0; i < mList.size(); i++) {
			updateListUI(i);
		}
		
		mSpring.setItemSize(layerHeight(), mList.size());
		// Clamps the current offset into the new range, so a shrunken list is not left scrolled
		// past its end.
		mSpring.forceOfs();
	}
	
	/**
	 * Maps a list position to an absolute layer index through mListIndex; an entry whose index is
	 * out of range keeps its defaults.
	 */
	public void updateListUI(int uiIndex) {
		if (uiIndex < 0) return;
		if (uiIndex >= mList.size()) return;

		LayerProperty prop = mList.get(uiIndex);
		
		int absIdx = mListIndex[uiIndex];
		if (absIdx < 0) return;
		if (absIdx >= CanvasActivity.nGetLayerNum()) return;

		prop.updateThumb(absIdx);
		
		prop.mVisible = CanvasActivity.nGetLayerVisible(absIdx);
		prop.mAlpha = CanvasActivity.nGetLayerAlpha(absIdx);
		prop.mClipping = CanvasActivity.nGetLayerClipping(absIdx);
		prop.mName = CanvasActivity.nGetLayerName(absIdx);
	}
	
	/**
	 * Refreshes every list entry that shows the given absolute layer.
	 */
	public void updateListAbs(int absIndex) {
		for (int i = 0; i < mListIndex.length; i++) {
			if (mListIndex[i] == absIndex) {
				updateListUI(i);
			}
		}
	}
	
	/**
	 * The list first, so the panel draws from the fresh cache.
	 */
	public void updateAll() {
		updateList();
		updatePanel();
	}
	
	/**
	 * Bottom button row: one tool unit high, across the full panel width.
	 */
	private Rect opRect() {
		int x = 0;
		int y = mView.getHeight() - mToolUnit;
		return new Rect(x, y, x + width(), y + mToolUnit);
	}
	
	/**
	 * Paints in order: top rows, then the list strip, then the button row over it. The top rows
	 * read the active layer straight from the n* calls, not from mList.
	 */
	public void updatePanel() {
		mView.eraseColor(0xF0C0C0C0);
		Canvas c = new Canvas(mView);
		Paint p = new Paint();
		p.setColor(0xFFFFFFFF);

		int ofsy = 0;
		int act = CanvasActivity.nGetActiveLayer();
		int alpha = CanvasActivity.nGetLayerAlpha(act);
		int bpp = CanvasActivity.nGetLayerBpp(act);
		
		// While dragging, the bar shows the dragged value; it is written to the layer only in
		// onUp.
		if (mOpaqueChanging) {
			alpha = mDragOpaque;
		}
		
		// アルファ
		int cs = (int)(0.4 * mToolUnit);
		// At alpha 255 the bar spans 80% of the panel width, leaving the rest for the label. With
		// width 160 and alpha 128 the right edge is 64 - 2 = 62 and the label reads 50%.
		Rect r = new Rect(2, 2, (int)(0.8f * alpha * mView.getWidth() / 255.0f) - 2, mToolUnit + ofsy - 2);
		c.drawRect(r, p);
		// Integer percent: 255 gives 100% and 128 gives 50%.
		String per = String.valueOf(alpha * 100 / 255) + "%";
		UI.drawText(c, cs, r.left + cs / 4, r.top + mToolUnit / 2 - cs / 2, per);

		
		
		ofsy = mToolUnit;
		// The blend row spans the full panel width; a tap anywhere on it opens a blend dialog.
		r = new Rect(2, ofsy + 2, mToolUnit * widthUnit() - 2, mToolUnit + mToolUnit - 2);
		p.setColor(0xFFE0E0E0);
		c.drawRect(r, p);
		
		int bm = CanvasActivity.nGetLayerBlend(act);
		// Any value not listed below is shown as normal.
		String s = mAct.getString(R.string.blend_normal);
		if (bm == BLEND_THROUGH) s = mAct.getString(R.string.blend_through);
		if (bm == BLEND_MUL) s = mAct.getString(R.string.blend_mul);
		if (bm == BLEND_ADD) s = mAct.getString(R.string.blend_add);
		if (bm == BLEND_DIV) s = mAct.getString(R.string.blend_div);
		if (bm == BLEND_OVERLAY) s = mAct.getString(R.string.blend_overlay);
		if (bm == BLEND_SCREEN) s = mAct.getString(R.string.blend_screen);
		if (bm == BLEND_LIGHTEN) s = mAct.getString(R.string.blend_lighten);
		if (bm == BLEND_DARKEN) s = mAct.getString(R.string.blend_darken);
		if (bm == BLEND_DIFFERENCE) s = mAct.getString(R.string.blend_difference);
		if (bm == BLEND_EXCLUSION) s = mAct.getString(R.string.blend_exclusion);
		if (bm == BLEND_DODGE) s = mAct.getString(R.string.blend_dodge);
		if (bm == BLEND_BURN) s = mAct.getString(R.string.blend_burn);
		if (bm == BLEND_SOFTLIGHT) s = mAct.getString(R.string.blend_softlight);
		if (bm == BLEND_HARDLIGHT) s = mAct.getString(R.string.blend_hardlight);
		if (bm == BLEND_HUE) s = mAct.getString(R.string.blend_hue);
		if (bm == BLEND_SATURATION) s = mAct.getString(R.string.blend_saturation);
		if (bm == BLEND_COLOR) s = mAct.getString(R.string.blend_color);
		if (bm == BLEND_LUMINOSITY) s = mAct.getString(R.string.blend_luminosity);
		UI.drawText(c, cs, r.left + cs / 4, mToolUnit / 2 + ofsy - cs / 2, s);

		
		boolean clippable = CanvasActivity.nLayerClippable(act);

		Paint cp = new Paint();
		// Unavailable options stay drawn but dimmed.
		if (!clippable) cp.setAlpha(0x40);
		
		Paint lp = new Paint();
		if (bpp != 32) lp.setAlpha(0x40);
		
		ofsy = mToolUnit * 2;
		// The alpha-lock toggle is drawn just right of the clipping toggle, and both share the
		// same check mark image.
		int lockx = mClippingBase.getWidth();
		c.drawBitmap(mClippingBase, 0, ofsy, cp);
		c.drawBitmap(mLockAlphaBase, lockx, ofsy, lp);
		if (CanvasActivity.nGetLayerClipping(act)) {
			c.drawBitmap(mClippingCheck, 0, ofsy, cp);
		}
		if (CanvasActivity.nGetLayerLockAlpha(act)) {
			c.drawBitmap(mClippingCheck, lockx, ofsy, lp);
		}
		
		
		updateScrollArea();
		
		c = new Canvas(mView);
		c.drawBitmap(mScrollArea, 0, topPanelHeight(), null);
		
		Rect or = opRect();
		p.setColor(0xFF606060);
		for (int i = 0; i < widthUnit(); i++) {
			boolean showOp = true;
			
			// In the wide panel slot 4 is a gap and slot 5 is the name button; the narrow panel
			// shows only slots 0 to 3.
			if (mAct.mView.UI().Tab().mWideLayerPanel) {
				if (i == 4) {
					showOp = false;
				}
			}
			else {
				if (i >= 4) {
					showOp = false;
				}
			}
			
			if (showOp) {
				int dx = i * mToolUnit;
				int dy = or.top;
				Rect fr = new Rect(dx + 1, dy + 1, dx + mToolUnit - 1, dy + mToolUnit - 1);
				c.drawRect(fr, p);
				
				Bitmap src = mLayerOpAdd;
				if (i == BUT_DELETE) src = mLayerOpRemove;
				if (i == BUT_UPPER) src = mLayerOpUpper;
				if (i == BUT_LOWER) src = mLayerOpLower;
				if (i == BUT_NAME) src = mLayerOpGear;

				Paint p2 = new Paint();
				if (i == BUT_ADD && !CanvasActivity.nCanLayerAdd()) p2.setAlpha(32);
				if (i == BUT_DELETE && !CanvasActivity.nCanLayerRemove()) p2.setAlpha(32);
				if (i == BUT_UPPER && !CanvasActivity.nCanLayerUpper()) p2.setAlpha(32);
				if (i == BUT_LOWER && !CanvasActivity.nCanLayerLower()) p2.setAlpha(32);
				
				c.drawBitmap(src, dx, dy, p2);
			}
		}
	}
	
	
	/**
	 * Maps a y in strip coordinates to a list position. With row height 60, offset -30, iy 100 and
	 * 6 entries, idx = 130 / 60 = 2, giving position 6 - 2 - 1 = 3. A y below the last row gives
	 * -1.
	 */
	private int activeIndex(int iy) {
		if (mList == null) return -1;

		int num = mList.size();
		
		// Inverse of the row layout in updateScrollArea: subtract the spring offset, divide by row
		// height, then flip, because the top row holds the last list entry.
		int idx = (iy - mSpring.ofsy()) / layerHeight();
		int act = num - idx - 1;
		if (act < 0) return -1;
		else if (act >= num) return -1;
		
		return act;
	}
	
	private boolean actOk(int idx) {
		if (mList == null) return false;
		if (idx < 0) return false;
		if (idx >= mList.size()) return false;

		return true;
	}
	
	public void onTimer() {
		mSpring.onTimer();
	}
	
	/**
	 * Always rebuilds the list cache; doPaint also re-renders the canvas. The panel bitmap is not
	 * repainted here.
	 */
	private void afterEdit(boolean doPaint) {
		updateList();
		if (doPaint) {
			mAct.mView.paintAndInvalidate();
		}
	}
	
	/**
	 * Sorts the press by region: top panel rows, the list strip, or the button row. Each region's
	 * handler edits the active layer or arms a drag, and the panel is repainted at the end
	 * whatever was hit.
	 */
	public void onDown(int ix, int iy) {
		mDownX = ix;
		mDownY = iy;

		mTouching = true;
		int act = CanvasActivity.nGetActiveLayer();
		
		if (iy < topPanelHeight()) {
			int bpp = CanvasActivity.nGetLayerBpp(act);
			
			// 不透明度
			int yidx = iy / mToolUnit;
			if (yidx == 0) {
				mOpaqueChanging = true;
				// Applies the touch position right away, so a tap without dragging still sets the
				// opacity.
				onMove(ix, iy);
			}
			
			// ブレンド
			if (yidx == 1) {
				if (bpp != 0) {
					// 通常レイヤー
					mAct.showBlendDialog();
				}
				else {
					// フォルダー
					mAct.showBlendFolderDialog();
				}
			}
			
			if (yidx == 2) {
				// The third row is split into two hit areas, each two tool units wide: clipping on
				// the left, alpha lock on the right.
				int idx = ix / (mToolUnit * 2);
				if (idx == 0) {
					// クリッピング
					boolean clippable = CanvasActivity.nLayerClippable(act);
					if (clippable) {
						boolean b = CanvasActivity.nGetLayerClipping(act);
						CanvasActivity.nSetLayerClipping(act, !b);
						afterEdit(true);
					}
				}
				
				// Alpha lock applies only to 32 bpp layers, matching the dimmed icon drawn in
				// updatePanel.
				if (idx == 1 && bpp == 32) {
					// アルファマスク保護
					boolean b = CanvasActivity.nGetLayerLockAlpha(act);
					CanvasActivity.nSetLayerLockAlpha(act, !b);
				}
			}
		}
		
		
		// Only a press on an existing row starts scrolling and highlighting; a press below the
		// last row leaves the list still.
		Rect sr = scrollAreaRect();
		if (sr.contains(ix, iy)) {
			int x = ix - sr.left;
			int y = iy - sr.top;
			
			if (activeIndex(y) != -1) {
				// スクロール
				mLayerDown = true;
				mSpring.onDown(x, y);
				
				// ハイライト用
				mHilightIndex = activeIndex(y);
			}
		}
		
		Rect or = opRect();
		if (or.contains(ix, iy)) {
			// レイヤー操作
			int idx = ix / mToolUnit;
			
			// With layer folders enabled, add only opens the popup; the layer is created in onUp
			// depending on where the touch is released.
			if (idx == 0 && AppFlavor.canAddLayer(mAct)) {
				// レイヤー追加
				if (!mAct.mView.UI().Tab().mUseLayerFolder) {
					// Without folders, a 32 bpp style add happens right on the press through
					// nAddLayer, with no popup.
					CanvasActivity.nAddLayer();
				}
				else {
					mAddPopupping = true;
					updateAddPopup(-1);
					mAct.mView.invalidate();
				}
			}

			if (idx == BUT_DELETE) {
				// レイヤー削除
				CanvasActivity.nDeleteLayer();
			}
			if (idx == BUT_UPPER) {
				// レイヤー上移動
				CanvasActivity.nLayerUpper();
			}
			if (idx == BUT_LOWER) {
				// レイヤー下移動
				CanvasActivity.nLayerLower();
			}
			if (idx == BUT_NAME) {
				// レイヤー名
				mAct.showLayerNameDialog();
			}
			
			// Repaints the canvas for every button except add; the list is rebuilt after any tap
			// on the button row.
			afterEdit(idx != BUT_ADD);
		}
		
		updatePanel();
	}
	
	public void onMove(int ix, int iy) {
		if (mTouching) {
			if (mOpaqueChanging) {
				// Inverse of the bar in updatePanel: a touch at 80% of the width gives 255. With
				// width 160, ix 64 gives 0.5 and alpha 127; the value is clamped to 0..255.
				float f = (float)ix / mView.getWidth() / 0.8f;
				
				int alpha = (int)(f * 255.0f);
				if (alpha < 0) alpha = 0;
				if (alpha > 255) alpha = 255;
				
				mDragOpaque = alpha;
			}
			
			if (mAddPopupping) {
				int idx = -1;
				Rect r = addPopupRect();
				if (r.contains(ix, iy)) {
					idx = (ix - r.left) / mToolUnit;
				}
				
				updateAddPopup(idx);
				mAct.mView.invalidate();
			}
			
			// The spring works in scroll-area coordinates, hence the top panel height is
			// subtracted.
			mSpring.onMove(ix, iy - topPanelHeight(), true);
			// The whole panel is repainted on every move while touching, so the opacity bar, the
			// scroll and the highlight follow the finger.
			updatePanel();
		}
		
		double len = moveDistance(ix, iy);
		// Once the touch has moved a third of a tool unit (13 px at 40), the gesture stops
		// counting as a tap until onUp resets it.
		if (len >= mToolUnit / 3) {
			mMoved = true;
		}
	}
	
	/**
	 * Straight-line distance from the press point: dx 3 and dy 4 give 5.
	 */
	public double moveDistance(int ix, int iy) {
		// The squares are computed in int before being widened to double.
		double len = (ix - mDownX) * (ix - mDownX) + (iy - mDownY) * (iy - mDownY);
		if (len != 0.0) {
			len = Math.sqrt(len);
		}
		return len;
	}
	
	private Rect addPopupRect() {
		// Same offsets overlayPopup uses, in panel coordinates: the popup sits left of the panel
		// with a half-unit gap, level with the button row.
		int dx = -mToolUnit * 4 - mToolUnit / 2;
		// With a tool unit of 40 the popup covers x -180 to -20, left of the panel, level with the
		// bottom button row.
		int dy = height() - mToolUnit;
		return new Rect(dx, dy, dx + mAddPopup.getWidth(), dy + mAddPopup.getHeight());
	}
	
	/**
	 * Releases the scroll, commits any opacity drag, handles a row tap, then the add popup, and
	 * finally clears all gesture state.
	 */
	public void onUp(int ix, int iy) {
		mSpring.onUp(ix, iy - topPanelHeight());
		// Repainted before the state is cleared, so this frame still shows the dragged opacity and
		// the highlight.
		updatePanel();
		
		if (mOpaqueChanging) {
			int act = CanvasActivity.nGetActiveLayer();
			CanvasActivity.nSetLayerAlpha(act, mDragOpaque);
			mAct.mView.paintAndInvalidate();
		}

		// A row counts as tapped only if the press began on an existing row and the touch never
		// passed the move threshold.
		if (mLayerDown && !mMoved) {
			double len = moveDistance(ix, iy);
			if (len < mToolUnit / 3) {
				// Converted to strip coordinates, matching how onDown found the row.
				int act = activeIndex(iy - topPanelHeight());
				if (actOk(act)) {
					int absIdx = mListIndex[act];

					// アクティブレイヤーの切替え
					if (ix >= visibleWidth()) {
						// Must be checked before nSetActiveLayer, or every tap would look like a
						// tap on the active layer.
						boolean touchSame = false;
						if (absIdx == CanvasActivity.nGetActiveLayer()) {
							touchSame = true;
						}
						
						CanvasActivity.nSetActiveLayer(absIdx);
						
						// アクティブレイヤーのプロパティ編集
						int bpp = 0;
						if (touchSame) {
							// A second tap on the active row opens or closes a folder;
							// openCloseFolder does nothing for other layer types.
							openCloseFolder(absIdx);
						}
						
						if (touchSame) {
							bpp = CanvasActivity.nGetLayerBpp(absIdx);
							
							boolean lc = false;
							if (bpp == 1 || bpp == 8) lc = true;

							boolean effect = false;
							if (bpp == 32) effect = true;
							
							// プロパティアイコンをタップ
							int m = mPropIcon.getWidth() + AppMisc.SCR_M;
							if (lc || effect) {
								// The hit area is the rightmost icon width plus SCR_M of the row,
								// the same place updateScrollArea draws the property icon.
								if (width() - m <= ix) {
									if (lc) {
										mAct.mView.UI().setLayerColorMode(true);
									}
									if (effect) {
										mAct.showLayerEffectDialog();
									}
								}
							}
						}
					}
					
					// 可視チェック
					if (ix < visibleWidth()) {
						CanvasActivity.nSetLayerVisible(absIdx, !CanvasActivity.nGetLayerVisible(absIdx));
						afterEdit(true);
					}
				}
			}
		}

		// Only checked with folders enabled, since only then did onDown open the popup.
		if (mAct.mView.UI().Tab().mUseLayerFolder) {
			// レイヤー追加ポップアップ
			if (mAddPopupping) {
				Rect r = addPopupRect();
				
				// Releasing outside the popup adds nothing; the popup closes with the reset below.
				if (r.contains(ix, iy)) {
					// The popup slot is found the same way as in onMove, so the dimmed button is
					// the one that gets created.
					int idx = (ix - r.left) / mToolUnit;

					if (idx == 0) {
						CanvasActivity.nAddLayerFolder();
					}
					if (idx == 1) {
						CanvasActivity.nAddLayer1();
					}
					if (idx == 2) {
						CanvasActivity.nAddLayer8();
					}
					if (idx == 3) {
						CanvasActivity.nAddLayer();
					}
					
					afterEdit(false);
				}
			}
		}

		
		// Gesture state is cleared on every release, whatever branch ran.
		mTouching = false;
		mOpaqueChanging = false;
		mLayerDown = false;
		mMoved = false;
		mHilightIndex = -1;
		mAddPopupping = false;
	}
	
	/**
	 * Does nothing unless the layer is a folder; otherwise flips its open flag and rebuilds the
	 * list so the rows match.
	 */
	private void openCloseFolder(int absIdx) {
		int bpp = CanvasActivity.nGetLayerBpp(absIdx);
		if (bpp == 0) {
			boolean b = CanvasActivity.nGetFolderOpen(absIdx);
			CanvasActivity.nSetFolderOpen(absIdx, !b);
			
			updateList();
		}
	}
	
	/**
	 * Frees the panel and strip bitmaps; view() must not be drawn after this.
	 */
	public void recycle() {
		mView.recycle();
		mScrollArea.recycle();
	}
	
	/**
	 * x and y are where the caller draws the panel. The popup goes left of it with a half-unit
	 * gap, its bottom level with the panel's bottom, as addPopupRect assumes.
	 */
	public void overlayPopup(Canvas c, int x, int y) {
		if (mAddPopupping) {
			int dx = x - mAddPopup.getWidth() - mToolUnit / 2;
			int dy = height() + y - mAddPopup.getHeight();
			c.drawBitmap(mAddPopup, dx, dy, null);
		}
	}
	
	/**
	 * Refreshes only the rows showing the active layer, without rebuilding the whole list, then
	 * repaints the panel.
	 */
	public void afterEditLayer() {
		int act = CanvasActivity.nGetActiveLayer();
		updateListAbs(act);
		updatePanel();
	}
	
	/**
	 * Only undo or redo steps that change the layer structure rebuild the list; other instruction
	 * types leave it as it is.
	 */
	public void afterUndoRedo(int instType) {
		boolean b = false;
		if (instType == INST_ADD) b = true;
		if (instType == INST_DELETE) b = true;
		if (instType == INST_INSERT) b = true;
		if (instType == INST_INSERTS) b = true;
		if (instType == INST_ALL) b = true;
		if (instType == INST_MERGE) b = true;
		if (instType == INST_MOVE) b = true;
		
		if (b) {
			updateList();
		}
	}
}
