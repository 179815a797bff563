/*
 * Draws the phone layout's button bar into an offscreen strip and turns taps on it into undo,
 * redo, mirror and panel toggles. resize sets all sizes: it stores the full area, builds a strip
 * one buttonHeight tall and rasterises every icon at iconSize. updatePanel then repaints the strip
 * from the four visibility flags and the native undo, redo and mirror state, and overlay copies
 * the strip to the bottom of the caller's canvas. The panel toggles call the layer panel's
 * resizeUI, whose height depends on which bottom panels are open.
 */
package org.talvavan.layerpainthd;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

public class PhoneBottom {
	// 親UI
	private UIPhone mParent;

	// 実際のデータ
	public static final int BG_COLOR = 0xff404040;
	/**
	 * Selects the button set and its index constants: MODE_7 uses the INDEX_* values and MODE_5
	 * uses the INDEX2_* values.
	 */
	private int mMode = MODE_7;
	/**
	 * Full drawing area, set by resize; the defaults of 100 apply only before the first resize.
	 */
	private int mFullWidth = 100;
	private int mFullHeight = 100;
	private Bitmap mView = null;
	private Bitmap mIconColor; // ボタン画像
	private Bitmap mIconUndo; // ボタン画像
	private Bitmap mIconRedo; // ボタン画像
	private Bitmap mIconFlip; // ボタン画像
	private Bitmap mIconLayer; // ボタン画像
	private Bitmap mIconOption; // ボタン画像
	private Bitmap mIconTool = null; // ボタン画像
	/**
	 * Drawn as the swatch on the colour button; a change shows only after the next updatePanel.
	 */
	public int mForeColor = 0xff000000;
	public int mBgColor = 0xffffffff;
	private Bitmap mIconHilight; // ボタン画像（ハイライト用）
	/**
	 * Each flag lights the highlight on its button. PhoneLayer.resizeUI also reads the colour,
	 * option and tool flags to shrink the layer panel.
	 */
	private boolean mLayerVisible = false;
	private boolean mColorVisible = false;
	private boolean mOptionVisible = false;
	private boolean mToolVisible = false;

	// 定数
	public static final int MODE_7 = 0;
	public static final int MODE_5 = 1;
	/**
	 * In five-button mode there are no redo or flip buttons.
	 */
	public static final int INDEX2_COLOR = 0;
	public static final int INDEX2_UNDO = 1;
	public static final int INDEX2_LAYER = 2;
	public static final int INDEX2_OPTION = 3;
	public static final int INDEX2_TOOL = 4;
	/**
	 * Seven-button order from left to right, used both by updatePanel7 and by onTouchDown7.
	 */
	public static final int INDEX_COLOR = 0;
	public static final int INDEX_UNDO = 1;
	public static final int INDEX_REDO = 2;
	public static final int INDEX_FLIP = 3;
	public static final int INDEX_LAYER = 4;
	public static final int INDEX_OPTION = 5;
	public static final int INDEX_TOOL = 6;

	public PhoneBottom(UIPhone parent) {
		mParent = parent;
	}

	// 表示モードを決定
	public void setMode(int mode) {
		// Only stores the mode. The strip and the icons keep their old size until resize runs, and
		// nothing is redrawn here.
		mMode = mode;
	}

	/**
	 * width() and height() are only valid after resize has created mView.
	 */
	public int width() {
		return mView.getWidth();
	}

	public int height() {
		return mView.getHeight();
	}

	// パレットが出ているかどうか
	public boolean layerVisible() {
		return mLayerVisible;
	}

	public boolean colorVisible() {
		return mColorVisible;
	}

	public boolean optionVisible() {
		return mOptionVisible;
	}

	public boolean toolVisible() {
		return mToolVisible;
	}

	// すべてのパレットを閉じる
	public void closePanel() {
		// Clears all four flags and redraws the strip, but unlike the toggles in the touch
		// handlers it does not call the layer panel's resizeUI.
		mLayerVisible = false;
		mColorVisible = false;
		mOptionVisible = false;
		mToolVisible = false;
		updatePanel();
	}

	// ツールが変更になったときなどなど
	public void updateToolIcon(Bitmap b) {
		// The previous tool icon is recycled before it is replaced, and the new one is scaled to
		// the current button height.
		if (mIconTool != null) {
			mIconTool.recycle();
		}
		// Requires resize to have run first, because iconSize needs the real area and updatePanel
		// draws into mView.
		mIconTool = UIPhone.fitHeight(b, iconSize());
		// 表示更新
		updatePanel();
	}

	// 現在の矩形を取得
	public Rect rect() {
		// The strip is anchored to the bottom edge of the full area.
		int y = mFullHeight - mView.getHeight();
		// The strip always starts at x 0 and spans the full width passed to resize.
		return new Rect(0, y, 0 + mView.getWidth(), y + mView.getHeight());
	}

	public int buttonWidth() {
		if (mMode == MODE_7) {
			// Integer division, so a width of 703 gives 100 and leaves 3 pixels at the right that
			// belong to no button.
			return mFullWidth / 7;
		} else {
			return mFullWidth / 5;
		}
	}

	public int buttonHeight() {
		// In side mode the height is split evenly among the buttons.
		if (mParent.sideMode()) {
			if (mMode == MODE_7) {
				// For example, an area 700 high in MODE_5 gives 140.
				return mFullHeight / 7;
			} else {
				return mFullHeight / 5;
			}
		} else {
			// In horizontal layout the strip is three quarters of a button's width tall. A width
			// of 700 in MODE_7 gives 75, and iconSize() then gives 60.
			return (int) (buttonWidth() * 0.75);
		}
	}

	private int iconSize() {
		// Truncated to an int, so a button 76 high also gives 60.
		return (int) (buttonHeight() * 0.8);
	}

	public void resize(int fw, int fh) {
		// フルサイズを記憶
		mFullWidth = fw;
		mFullHeight = fh;

		// ボタンを区切る
		if (mView != null) {
			mView.recycle();
		}
		// The strip's height and the icon size both come from buttonHeight(), which depends on
		// mMode. Call setMode before resize, because this bitmap is only rebuilt here.
		mView = Bitmap.createBitmap(mFullWidth, buttonHeight(),
				Bitmap.Config.ARGB_8888);

		// アイコンを作る
		CanvasActivity a = mParent.act();
		int v = iconSize();
		// Every icon is a v-by-v square, which lets the draw loops centre any icon by mIconColor's
		// size.
		mIconColor = Bitmap.createBitmap(v, v, Bitmap.Config.ARGB_8888);
		UIPhone.highQualityStretch(a, R.drawable.bottom_color, mIconColor);
		mIconUndo = Bitmap.createBitmap(v, v, Bitmap.Config.ARGB_8888);
		UIPhone.highQualityStretch(a, R.drawable.bottom_undo, mIconUndo);
		mIconRedo = Bitmap.createBitmap(v, v, Bitmap.Config.ARGB_8888);
		UIPhone.highQualityStretch(a, R.drawable.bottom_redo, mIconRedo);
		mIconFlip = Bitmap.createBitmap(v, v, Bitmap.Config.ARGB_8888);
		UIPhone.highQualityStretch(a, R.drawable.bottom_flip, mIconFlip);
		mIconLayer = Bitmap.createBitmap(v, v, Bitmap.Config.ARGB_8888);
		UIPhone.highQualityStretch(a, R.drawable.bottom_layer, mIconLayer);
		mIconOption = Bitmap.createBitmap(v, v, Bitmap.Config.ARGB_8888);
		UIPhone.highQualityStretch(a, R.drawable.bottom_option, mIconOption);
		// This green 10x10 image is shown in the tool slot until updateToolIcon supplies a tool
		// image.
		mIconTool = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
		// Every resize resets the tool slot, so a tool icon set before a resize is lost until
		// updateToolIcon runs again. The placeholder is not scaled to iconSize.
		mIconTool.eraseColor(0xff00ff00);

		mIconHilight = Bitmap.createBitmap(v, v, Bitmap.Config.ARGB_8888);
		// Drawn over an icon to mark an open panel or an active mirror.
		UIPhone.highQualityStretch(a, R.drawable.bottom_hilight, mIconHilight);

		// 表示更新
		updatePanel();
	}

	// 7つのアイコンを表示
	private void updatePanel7(Paint p, Canvas c) {
		// bw equals buttonWidth() in MODE_7, and y is the strip height, so each face spans the
		// full height less the 2-pixel inset.
		int bw = mFullWidth / 7;
		int y = mView.getHeight();

		for (int i = 0; i < 7; i++) {
			int x = bw * i;
			// Each button is inset by 2 pixels, so the BG_COLOR gaps separate the buttons.
			Rect r = new Rect(x + 2, 0 + 2, x + bw - 2, y + 0 - 2);
			c.drawRect(r, p);

			// Every icon is offset using mIconColor's size, since all icons from resize share the
			// square size iconSize().
			r.left += buttonWidth() / 2 - mIconColor.getWidth() / 2;
			// With a button 100 wide, 75 high and a 60-pixel icon, the icon lands at x + 2 + 20
			// and 2 + 7, because the 2-pixel inset adds to the centring offset.
			r.top += buttonHeight() / 2 - mIconColor.getHeight() / 2;

			// 一番左は現在の前景・背景カラー
			if (i == INDEX_COLOR) {
				// For an 80-pixel icon: wi = 68, ri = 40 - 34 = 6, vi = 8. The swatch is drawn at
				// left + 6, top - 2, so it sits slightly above centre.
				int wi = (int) (mIconColor.getWidth() * 0.85); // 幅
				int ri = mIconColor.getWidth() / 2 - wi / 2; // 左端までの距離
				int vi = wi / 8; // 上寄りにする幅
				int fcx = r.left + ri; // 描画位置
				int fcy = r.top + ri - vi; // 描画位置
				// The icon is drawn first, then the highlight, then the swatch on top, so the
				// colours stay visible while the colour panel is open.
				c.drawBitmap(mIconColor, r.left, r.top, null);
				if (colorVisible()) {
					c.drawBitmap(mIconHilight, r.left, r.top, null);
				}
				UI.drawForeBG(mForeColor, mBgColor, c, fcx, fcy, wi);
			}

			// アンドゥ
			if (i == INDEX_UNDO) {
				Paint pa = new Paint();
				// The undo icon is drawn faded when there is nothing to undo, but a tap still
				// calls onUndo.
				if (!CanvasActivity.nCanUndo()) {
					pa.setAlpha(64);
				}
				c.drawBitmap(mIconUndo, r.left, r.top, pa);
			}

			// リドゥ
			if (i == INDEX_REDO) {
				Paint pa = new Paint();
				// Redo fades the same way, following nCanRedo.
				if (!CanvasActivity.nCanRedo()) {
					pa.setAlpha(64);
				}
				c.drawBitmap(mIconRedo, r.left, r.top, pa);
			}

			// フリップ
			if (i == INDEX_FLIP) {
				c.drawBitmap(mIconFlip, r.left, r.top, null);
				// The flip button has no panel flag; its highlight follows the native mirror state
				// only.
				if (CanvasActivity.nInMirror()) {
					c.drawBitmap(mIconHilight, r.left, r.top, null);
				}
			}

			// レイヤー
			if (i == INDEX_LAYER) {
				c.drawBitmap(mIconLayer, r.left, r.top, null);
				if (layerVisible()) {
					c.drawBitmap(mIconHilight, r.left, r.top, null);
				}
			}

			// オプション
			if (i == INDEX_OPTION) {
				c.drawBitmap(mIconOption, r.left, r.top, null);
				if (optionVisible()) {
					c.drawBitmap(mIconHilight, r.left, r.top, null);
				}
			}

			// ツール
			if (i == INDEX_TOOL) {
				// The tool slot shows the placeholder until updateToolIcon runs, and its highlight
				// marks the open tool panel.
				c.drawBitmap(mIconTool, r.left, r.top, null);
				if (toolVisible()) {
					c.drawBitmap(mIconHilight, r.left, r.top, null);
				}
			}
		}
	}

	// ５つ表示
	private void updatePanel5(Paint p, Canvas c) {
		// Draws the same way as updatePanel7 but with five columns; redo and flip are not drawn,
		// so their native state is not queried.
		int bw = mFullWidth / 5;
		int y = mView.getHeight();

		for (int i = 0; i < 5; i++) {
			int x = bw * i;
			Rect r = new Rect(x + 2, 0 + 2, x + bw - 2, y + 0 - 2);
			c.drawRect(r, p);

			r.left += buttonWidth() / 2 - mIconColor.getWidth() / 2;
			r.top += buttonHeight() / 2 - mIconColor.getHeight() / 2;

			// 一番左は現在の前景・背景カラー
			if (i == INDEX2_COLOR) {
				int wi = (int) (mIconColor.getWidth() * 0.85); // 幅
				int ri = mIconColor.getWidth() / 2 - wi / 2; // 左端までの距離
				int vi = wi / 8; // 上寄りにする幅
				int fcx = r.left + ri; // 描画位置
				int fcy = r.top + ri - vi; // 描画位置
				c.drawBitmap(mIconColor, r.left, r.top, null);
				if (colorVisible()) {
					c.drawBitmap(mIconHilight, r.left, r.top, null);
				}
				UI.drawForeBG(mForeColor, mBgColor, c, fcx, fcy, wi);
			}

			// アンドゥ
			if (i == INDEX2_UNDO) {
				Paint pa = new Paint();
				if (!CanvasActivity.nCanUndo()) {
					pa.setAlpha(64);
				}
				c.drawBitmap(mIconUndo, r.left, r.top, pa);
			}

			// レイヤー
			if (i == INDEX2_LAYER) {
				c.drawBitmap(mIconLayer, r.left, r.top, null);
				if (layerVisible()) {
					c.drawBitmap(mIconHilight, r.left, r.top, null);
				}
			}

			// オプション
			if (i == INDEX2_OPTION) {
				c.drawBitmap(mIconOption, r.left, r.top, null);
				if (optionVisible()) {
					c.drawBitmap(mIconHilight, r.left, r.top, null);
				}
			}

			// ツール
			if (i == INDEX2_TOOL) {
				c.drawBitmap(mIconTool, r.left, r.top, null);
				if (toolVisible()) {
					c.drawBitmap(mIconHilight, r.left, r.top, null);
				}
			}
		}
	}

	// 表示更新
	public void updatePanel() {
		// とりあえずすべて背景を塗る
		mView.eraseColor(BG_COLOR);

		// パネル
		Canvas c = new Canvas(mView);
		Paint p = new Paint();
		// Every button face takes the parent's theme colour; the gaps keep the BG_COLOR from the
		// erase above.
		p.setColor(mParent.colorTheme());

		// モード7
		if (mMode == MODE_7) {
			// Only one of the two branches runs; any other mode value leaves the strip plain
			// BG_COLOR.
			updatePanel7(p, c);
		}

		// モード5
		if (mMode == MODE_5) {
			updatePanel5(p, c);
		}
	}

	// 現在の状態を反映して表示
	public void overlay(Canvas c) {
		Rect r = rect();
		// Copies the last rendered strip without redrawing it, so any state change needs
		// updatePanel first.
		c.drawBitmap(mView, r.left, r.top, null);
	}

	// アンドゥ
	public void onUndo() {
		// The panel is redrawn so the faded state of undo and redo follows the new history.
		mParent.act().mView.doUndo();
		updatePanel();
	}

	// リドゥ
	public void onRedo() {
		// Redraws for the same reason as onUndo.
		mParent.act().mView.doRedo();
		updatePanel();
	}

	// 7つのアイコンモードを押した
	private void onTouchDown7(int x) {
		// アンドゥ
		if (x == INDEX_UNDO) {
			onUndo();
		}

		// リドゥ
		if (x == INDEX_REDO) {
			onRedo();
		}

		// 反転
		if (x == INDEX_FLIP) {
			// The strip is not redrawn in this method, so the flip highlight changes at the next
			// updatePanel.
			mParent.act().mView.viewFlip();
		}

		// レイヤー
		if (x == INDEX_LAYER) {
			// The layer panel toggles without closing any other panel.
			mLayerVisible = !mLayerVisible;
			// The flag must flip before resizeUI, because the layer panel reads the bottom flags
			// to size itself.
			mParent.layer().resizeUI();
		}

		// カラーなど
		if (x == INDEX_COLOR) {
			// Color, option and tool panels are mutually exclusive: opening one closes the other
			// two. The layer panel toggles on its own.
			mOptionVisible = false;
			mToolVisible = false;
			mColorVisible = !mColorVisible;
			mParent.layer().resizeUI();
		}

		// オプション
		if (x == INDEX_OPTION) {
			mColorVisible = false;
			mToolVisible = false;
			mOptionVisible = !mOptionVisible;
			mParent.layer().resizeUI();
		}

		// ツール
		if (x == INDEX_TOOL) {
			mColorVisible = false;
			mOptionVisible = false;
			mToolVisible = !mToolVisible;
			mParent.layer().resizeUI();
		}
	}

	// 5つのアイコンモードを押した
	private void onTouchDown5(int x) {
		// アンドゥ
		if (x == INDEX2_UNDO) {
			onUndo();
		}

		// レイヤー
		if (x == INDEX2_LAYER) {
			// Five-button layout: there is no redo or flip, and the indices follow INDEX2_*.
			mLayerVisible = !mLayerVisible;
			mParent.layer().resizeUI();
		}

		// カラーなど
		if (x == INDEX2_COLOR) {
			mOptionVisible = false;
			mToolVisible = false;
			mColorVisible = !mColorVisible;
			mParent.layer().resizeUI();
		}

		// オプション
		if (x == INDEX2_OPTION) {
			mColorVisible = false;
			mToolVisible = false;
			mOptionVisible = !mOptionVisible;
			mParent.layer().resizeUI();
		}

		// ツール
		if (x == INDEX2_TOOL) {
			mColorVisible = false;
			mOptionVisible = false;
			mToolVisible = !mToolVisible;
			mParent.layer().resizeUI();
		}
	}

	// タッチした
	public void onTouchDown(int x, int y) {
		// 7つモード
		if (mMode == MODE_7) {
			// The touch x becomes a column index. For example, with a width of 700 in MODE_7 each
			// button is 100 wide, so x = 350 gives 3 (INDEX_FLIP). A touch past the last full
			// column, such as x = 702 when the width is 703, gives 7 and matches no button.
			x /= buttonWidth();
			// y is not used; a touch anywhere in the strip counts by its column alone. The strip
			// starts at x 0, so screen x and strip x are the same.
			onTouchDown7(x);
		}

		// 5つモード
		if (mMode == MODE_5) {
			// In MODE_5 a width of 700 gives buttons 140 wide, so x = 300 gives 2 (INDEX2_LAYER).
			x /= buttonWidth();
			onTouchDown5(x);
		}
	}

	// タッチアップした
	public void onTouchUp(int x, int y) {
		// 7つモード
		if (mMode == MODE_7) {
			// Only MODE_7 reacts on release; in MODE_5 a touch up does nothing.
			x /= buttonWidth();

			// 反転
			if (x == INDEX_FLIP) {
				// The title is refreshed on touch up, after the flip that was applied on touch
				// down.
				mParent.act().mView.updateTitle();
			}
		}
	}

}
