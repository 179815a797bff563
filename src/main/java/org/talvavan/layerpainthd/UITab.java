/*
 * Lays out and drives the tab-screen panels: a ten-slot toolbar strip, the colour, second colour
 * and palette panels on the left with the option panel below them, and the navigation and layer
 * panels on the right. onResize creates every panel and bitmap, so most other methods assume it
 * has already run. Presses, moves and releases are routed by panel rectangles recomputed on each
 * call from the tool unit, screen size, sideMode and the open flags. A tool choice is mapped to a
 * native tool, with the eraser kept as the native brush plus an option-panel mode. A brush preview
 * bitmap is redrawn on size, opacity or brush changes and fades out over brushPreviewMs.
 */
package org.talvavan.layerpainthd;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

public class UITab {

	// TOOL_XXX definition: toolbar order
	public static final int TOOL_BRUSH = 0;
	public static final int TOOL_ERASER = 1;
	public static final int TOOL_MOVE = 2;
	public static final int TOOL_FILL = 3;
	public static final int TOOL_BUCKET = 4;
	public static final int TOOL_GRAD = 5;
	public static final int TOOL_SELECT = 6;
	public static final int TOOL_WAND = 7;
	public static final int TOOL_LINE = 8;
	/**
	 * TOOL_NUM counts toolbar slots, not tools: two fixed slots plus eight tool slots.
	 * updateToolbar draws exactly this many slots.
	 */
	public static final int TOOL_NUM = 10;
	public static final int TOOL_RESERV = 11;

	private UI mParent = null;
	private CanvasActivity mAct;

	// toolbar and option panel open/close buttons
	private Bitmap mToolbar = null;
	private Bitmap mOptionUp = null;
	private Bitmap mOptionDown = null;
	private Bitmap mOptionRight = null;
	private Bitmap mOptionLeft = null;

	// cached tool icons
	private Bitmap mToolBrush = null;
	private Bitmap mToolEraser = null;
	private Bitmap mToolMove = null;
	private Bitmap mToolFill = null;
	private Bitmap mToolBucket = null;
	private Bitmap mToolGrad = null;
	private Bitmap mToolSelect = null;
	private Bitmap mToolWand = null;

	// panels
	private Bitmap mShadow = null;
	private PanelColor mPanelColor = null;
	private PanelColor2 mPanelColor2 = null;
	private PanelPalette mPanelPalette = null;
	private TabOption mPanelOption = null;
	private TabNavi mPanelNavi = null;
	private PanelNavi2 mPanelNavi2 = null;
	private TabLayer mPanelLayer = null;
	/**
	 * mOpeningColor shows the colour, second colour and palette panels; mOpeningPanel shows the
	 * option and layer panels; both start open.
	 */
	private boolean mOpeningColor = true;
	private boolean mOpeningPanel = true;
	/**
	 * Stamped whenever the toolbar toggles the matching flag.
	 */
	private long mOpeningColorTime = 0;
	private long mOpeningPanelTime = 0;

	// quick brush preview for size/opacity setting
	private Bitmap mBrushPreview = null;
	private Bitmap mBrushPreviewStroke = null;
	/**
	 * Time of the last preview trigger; starting at zero, the preview reads as expired until the
	 * first trigger.
	 */
	private long mBrushPreviewShowTime = 0;

	public boolean mToolLeft = true; // default left
	public boolean mToolAlwaysLR = false;
	/**
	 * When false, both navigation panels are hidden and the layer panel moves up to y = 0.
	 */
	public boolean mShowNavi = true;
	public boolean mShowBrushOpaque = false;
	public boolean mUseLayerFolder = false;
	/**
	 * TabNavi.widthUnit reads this to widen the navigator from 4 to 6 units.
	 */
	public boolean mWideLayerPanel = false;

	/**
	 * All panels and bitmaps stay null until onResize.
	 */
	public UITab(UI ui, CanvasActivity act) {
		mParent = ui;
		mAct = act;
	}

	public Bitmap toolBar() {
		return mToolbar;
	}

	public PanelColor panelColor() {
		return mPanelColor;
	}

	public PanelColor2 panelColor2() {
		return mPanelColor2;
	}

	public PanelPalette panelPalette() {
		return mPanelPalette;
	}

	public TabOption panelOption() {
		return mPanelOption;
	}

	public TabNavi panelNavi() {
		return mPanelNavi;
	}

	public PanelNavi2 panelNavi2() {
		return mPanelNavi2;
	}

	public TabLayer panelLayer() {
		return mPanelLayer;
	}

	public boolean openingPanel() {
		return mOpeningPanel;
	}

	public void closePanel() {
		mOpeningPanel = false;
	}

	public boolean openingColor() {
		return mOpeningColor;
	}

	public void closeColor() {
		mOpeningColor = false;
	}

	public int getTool() {
		// The native side has no eraser tool of its own. The eraser is the brush with the option
		// panel in eraser mode, so it is reported as TOOL_ERASER here.
		int tool = CanvasActivity.nGetTool();
		if (tool == TOOL_BRUSH && panelOption().isEraser())
			tool = TOOL_ERASER;
		return tool;
	}

	public void setTool(int tool, boolean refresh) {
		// This is read before any nSetTool call, so it still holds the outgoing tool for the
		// comparison below.
		boolean old_tool_brush = isBrushTool(getTool());
		// Brush and eraser both count as brush type, so switching between them never triggers the
		// snap repaint.
		boolean new_tool_brush = isBrushTool(tool);

		// The ifs are independent; a value with no branch here, such as TOOL_LINE, changes no
		// native tool.
		if (tool == TOOL_BRUSH) {
			CanvasActivity.nSetTool(TOOL_BRUSH);
			panelOption().setBrush();
			updateBrushPreview(true);
		}
		if (tool == TOOL_ERASER) {
			// The native tool stays TOOL_BRUSH; only the option panel tells the eraser apart.
			CanvasActivity.nSetTool(TOOL_BRUSH);
			panelOption().setEraser();
			updateBrushPreview(true);
		}
		if (tool == TOOL_MOVE) {
			CanvasActivity.nSetTool(TOOL_MOVE);
		}
		if (tool == TOOL_FILL) {
			CanvasActivity.nSetTool(TOOL_FILL);
		}
		if (tool == TOOL_BUCKET) {
			CanvasActivity.nSetTool(TOOL_BUCKET);
		}
		if (tool == TOOL_GRAD) {
			CanvasActivity.nSetTool(TOOL_GRAD);
		}
		if (tool == TOOL_SELECT) {
			CanvasActivity.nSetTool(TOOL_SELECT);
		}
		if (tool == TOOL_WAND) {
			CanvasActivity.nSetTool(TOOL_WAND);
		}

		// onDown passes false because it redraws the toolbar itself after every toolbar tap.
		if (refresh)
			updateToolbar();

		// repaint in snap mode when switching between brush and non-brush tools
		if (CanvasActivity.nGetSnapMode() != FloatingOption.SNAP_NONE) {
			// A repaint happens only when crossing between brush-type and other tools, not on
			// every switch.
			if (old_tool_brush != new_tool_brush)
				mAct.mView.paintAndInvalidate();
		}
	}

	/**
	 * Side mode is forced by mToolAlwaysLR and otherwise follows landscape orientation.
	 */
	public boolean sideMode() {
		if (mToolAlwaysLR)
			return true;
		else
			return (mParent.mWidth > mParent.mHeight);
	}

	/**
	 * mHideBrushQuick shortens the preview to 500 ms instead of 1500 ms. Half of this is the
	 * fade-out time.
	 */
	private long brushPreviewMs() {
		if (mAct.mSetting.mHideBrushQuick)
			return 500;
		else
			return 1500;
	}

	public boolean toolbarLocatedRight() {
		// Right placement only applies in side mode, where the strip is vertical.
		return sideMode() && !mToolLeft;
	}

	public Rect toolRect() {
		// In bottom mode y is the last tool unit of the screen, the same as toolBarY, since the
		// bar is one unit tall.
		int x = !mToolLeft ? mParent.mWidth - mToolbar.getWidth() : 0;
		int y = !sideMode() ? mParent.mHeight - mParent.mToolUnit : 0;
		return new Rect(x, y, x + mToolbar.getWidth(), y + mToolbar.getHeight());
	}

	public int toolBarX() {
		return sideMode() && !mToolLeft ? mParent.mWidth - mToolbar.getWidth() : 0;
	}

	public int toolBarY() {
		return !sideMode() ? mParent.mHeight - mToolbar.getHeight() : 0;
	}

	/**
	 * Left panels start after the toolbar only when it is a vertical strip on the left.
	 */
	public int leftPanelX() {
		// With unit 48 and a left vertical strip, panels start at x = 48; in every other layout
		// they start at 0.
		int x = mToolbar.getWidth();
		if (!mToolLeft)
			x = 0;
		if (!sideMode())
			x = 0;
		return x;
	}

	public int rightPanelX() {
		// With a 1200 px screen, a 192 px layer panel and a 48 px strip on the right, this gives
		// 960.
		int x = mParent.mWidth - mPanelLayer.width();
		// When the toolbar is on the right, right-side panels move left by its width.
		if (sideMode() && !mToolLeft)
			x -= mToolbar.getWidth();
		return x;
	}

	public Rect colorPanelRect() {
		int x = leftPanelX();
		int y = 0;
		return new Rect(x, y, x + mPanelColor.width(), y + mPanelColor.height());
	}

	public Rect colorPanel2Rect() {
		// The second colour panel sits right next to the first.
		int x = leftPanelX() + mPanelColor.width();
		int y = 0;
		return new Rect(x, y, x + mPanelColor2.width(), y + mPanelColor2.height());
	}

	public Rect palettePanelRect() {
		int x = leftPanelX();
		// The palette sits directly under the first colour panel.
		int y = mPanelColor.height();
		return new Rect(x, y, x + mPanelPalette.width(), y + mPanelPalette.height());
	}

	public Rect optionPanelRect() {
		int x = leftPanelX();
		int y = mPanelColor.height() + mPanelPalette.height();
		// With the color panels closed, the option panel moves up to the top.
		if (!mOpeningColor)
			y = 0;
		return new Rect(x, y, x + mPanelOption.width(), y + mPanelOption.height());
	}

	public Rect naviPanelRect() {
		int x = rightPanelX();
		int y = 0;
		return new Rect(x, y, x + mPanelNavi.width(), y + mPanelNavi.height());
	}

	public Rect naviPanel2Rect() {
		// The second navigation panel sits left of the first, so its right edge is rightPanelX.
		int x = rightPanelX() - mPanelNavi2.width();
		int y = 0;
		return new Rect(x, y, x + mPanelNavi2.width(), y + mPanelNavi2.height());
	}

	public Rect layerPanelRect() {
		int x = rightPanelX();
		int y = 0;
		// The layer panel starts below the navigation panel only while that panel is shown.
		if (mShowNavi)
			y += mPanelNavi.height();
		return new Rect(x, y, x + mPanelLayer.width(), y + mPanelLayer.height());
	}

	private boolean showColorPanel() {
		return mOpeningColor;
	}

	public boolean showPanel() {
		return mOpeningPanel;
	}

	public void initToolbar() {
		// button_w sizes the four arrow buttons at three quarters of a tool unit.
		int button_w = (int)(mParent.mToolUnit * 0.75);
		mOptionUp = Bitmap.createBitmap(button_w, button_w, Bitmap.Config.ARGB_8888);
		mOptionDown = Bitmap.createBitmap(button_w, button_w, Bitmap.Config.ARGB_8888);
		mOptionRight = Bitmap.createBitmap(button_w, button_w, Bitmap.Config.ARGB_8888);
		mOptionLeft = Bitmap.createBitmap(button_w, button_w, Bitmap.Config.ARGB_8888);
		AppMisc.highQualityStretch(mAct, R.drawable.panel_up, mOptionUp);
		AppMisc.highQualityStretch(mAct, R.drawable.panel_down, mOptionDown);
		AppMisc.highQualityStretch(mAct, R.drawable.panel_right, mOptionRight);
		AppMisc.highQualityStretch(mAct, R.drawable.panel_left, mOptionLeft);

		// Tool icons fill a whole slot, one unit square.
		int icon_w = mParent.mToolUnit;
		mToolBrush = Bitmap.createBitmap(icon_w, icon_w, Bitmap.Config.ARGB_8888);
		mToolEraser = Bitmap.createBitmap(icon_w, icon_w, Bitmap.Config.ARGB_8888);
		mToolMove = Bitmap.createBitmap(icon_w, icon_w, Bitmap.Config.ARGB_8888);
		mToolFill = Bitmap.createBitmap(icon_w, icon_w, Bitmap.Config.ARGB_8888);
		mToolBucket = Bitmap.createBitmap(icon_w, icon_w, Bitmap.Config.ARGB_8888);
		mToolGrad = Bitmap.createBitmap(icon_w, icon_w, Bitmap.Config.ARGB_8888);
		mToolSelect = Bitmap.createBitmap(icon_w, icon_w, Bitmap.Config.ARGB_8888);
		mToolWand = Bitmap.createBitmap(icon_w, icon_w, Bitmap.Config.ARGB_8888);
		AppMisc.highQualityStretch(mAct, R.drawable.tool_brush, mToolBrush);
		AppMisc.highQualityStretch(mAct, R.drawable.tool_eraser, mToolEraser);
		AppMisc.highQualityStretch(mAct, R.drawable.tool_move, mToolMove);
		AppMisc.highQualityStretch(mAct, R.drawable.tool_fill, mToolFill);
		AppMisc.highQualityStretch(mAct, R.drawable.tool_bucket, mToolBucket);
		AppMisc.highQualityStretch(mAct, R.drawable.tool_grad, mToolGrad);
		AppMisc.highQualityStretch(mAct, R.drawable.tool_select, mToolSelect);
		AppMisc.highQualityStretch(mAct, R.drawable.tool_wand, mToolWand);

		// The shadow strip is one tool unit wide and a quarter unit tall. It is tiled side by side
		// under panels.
		mShadow = Bitmap.createBitmap(icon_w, icon_w / 4, Bitmap.Config.ARGB_8888);
		AppMisc.highQualityStretch(mAct, R.drawable.shadow, mShadow);

		// Runs last, so the strip is sized from the current sideMode and parent size.
		resizeToolbar();
	}

	/**
	 * The previous toolbar bitmap is recycled first. The new one spans the full height in side
	 * mode, or the full width otherwise.
	 */
	public void resizeToolbar() {
		if (mToolbar != null)
			mToolbar.recycle();
		if (sideMode())
			mToolbar = Bitmap.createBitmap(mParent.mToolUnit, mParent.mHeight, Bitmap.Config.ARGB_8888);
		else
			mToolbar = Bitmap.createBitmap(mParent.mWidth, mParent.mToolUnit, Bitmap.Config.ARGB_8888);
	}

	public boolean inBrushTool() {
		// Reads the native tool, so eraser mode, which keeps the native brush, also counts as a
		// brush tool here.
		if (CanvasActivity.nGetTool() == TOOL_BRUSH) {
			return true;
		}
		if (CanvasActivity.nGetTool() == TOOL_ERASER) {
			return true;
		}
		return false;
	}

	private boolean showOptionPanel() {
		// The option panel is shown only for brush-type tools.
		return inBrushTool();
	}

	public boolean naviMode() {
		return mPanelNavi2.zoomChanging();
	}

	public boolean rotMode() {
		return mPanelNavi2.rotChanging();
	}

	public void afterAddBrush() {
		updateBrushPreview(true);
	}

	private void updateBrushPreview(boolean actual_stroke) {
		// The preview is cleared to white before the null-brush return, so a missing brush leaves
		// a blank preview.
		mBrushPreview.eraseColor(0xffffffff);

		// A null brush returns here, leaving a white preview with no border.
		BrushProperty brush = mPanelOption.currentBrush();
		if (brush == null)
			return;

		int h = mBrushPreview.getHeight();
		Paint pnt = new Paint();

		// draw brush cursor
		pnt.setColor(0xff000000);
		pnt.setAntiAlias(true);
		// The radius is half of brush.mR scaled by the view zoom, doubled in half-resolution mode.
		// mR 20 at zoom 1.5 gives 15.
		float cur_r = brush.mR * 0.5f * CanvasActivity.nViewZoom();
		if (mAct.mView.mHalfResolution)
			cur_r *= 2;
		Canvas cntCur = new Canvas(mBrushPreview);
		// The circle is centred in the left square of side h; a radius above h / 2 is cut off by
		// the bitmap edges.
		cntCur.drawCircle(h / 2, h / 2, cur_r, pnt);

		// draw brush stroke
		if (actual_stroke) {
			// setNative must come before nGetBrushPreview so the stroke uses this brush; with
			// actual_stroke false the last stroke bitmap is reused.
			brush.setNative();
			CanvasActivity.nGetBrushPreview(mBrushPreviewStroke);
		}
		// Drawn at x = h, right of the cursor square.
		cntCur.drawBitmap(mBrushPreviewStroke, mBrushPreview.getHeight(), 0, pnt);

		// draw border
		pnt.setStyle(Paint.Style.STROKE);
		// The stroke style outlines the whole preview in black.
		cntCur.drawRect(new Rect(0, 0, mBrushPreview.getWidth(), mBrushPreview.getHeight()), pnt);
	}

	public boolean brushPreviewShowing() {
		if (mPanelOption == null)
			return false;
		// The preview stays visible for brushPreviewMs after the last show time. Before onResize
		// creates the panels, it reports false.
		return (System.currentTimeMillis() - mBrushPreviewShowTime < brushPreviewMs());
	}

	public void updateToolbar() {
		// The dark fill shows through the line_w gaps as separators between slots.
		mToolbar.eraseColor(0xff202020);

		Canvas toolcnt = new Canvas(mToolbar);
		Paint pnt = new Paint();

		// The separator width is one twentieth of a tool unit, at least 2 px. A unit of 30 gives
		// 2, and 80 gives 4.
		int line_w = mParent.mToolUnit / 20;
		if (line_w < 2)
			line_w = 2;
		// Unit 48 in side mode gives line_w 2, so slot 3 covers 2,146 to 46,190.
		for (int i = 0; i < TOOL_NUM; i++) {
			// Slots stack vertically in side mode and run horizontally otherwise.
			Rect clip_rect = new Rect(
					0 + line_w,
					0 + mParent.mToolUnit * i + line_w,
					0 + mParent.mToolUnit - line_w,
					0 + mParent.mToolUnit * (i + 1) - line_w
			);
			if (!sideMode())
				clip_rect = new Rect(
						0 + mParent.mToolUnit * i + line_w,
						0 + line_w,
						0 + mParent.mToolUnit * (i + 1) - line_w,
						0 + mParent.mToolUnit - line_w
				);
			// Every slot gets a faint highlight; the selected tool's slot gets a brighter one.
			pnt.setColor(0x40ffffff);

			// Slots 0 and 1 hold the color swatch and the option-panel button, so tool N sits in
			// slot N + 2. The eraser (1) lights up slot 3.
			if (i - 2 == getTool())
				pnt.setColor(0x80ffffff);
			toolcnt.drawRect(clip_rect, pnt);

			if (i == 0) {
				// foreground
				UI.drawForeBG(panelColor().currentColor(), panelColor().bgColor(),
						toolcnt,
						clip_rect.left, clip_rect.top,
						mParent.mToolUnit);
			}

			if (i == 1) {
				// option panel open/close button
				Paint btnPnt = new Paint();
				// Alpha 200 of 255 leaves the arrow slightly see-through.
				btnPnt.setAlpha(200);
				// The button is centered in its slot. With a unit of 80 the button is 60, so the
				// offset is 10.
				int x = mParent.mToolUnit / 2 - mOptionLeft.getWidth() / 2;
				// The arrow shows which way a tap moves the panels: with the strip on the left,
				// open panels show a left arrow and closed ones a right arrow; a right strip
				// mirrors this.
				if (sideMode()) {
					if (mOpeningPanel) {
						if (mToolLeft)
							toolcnt.drawBitmap(mOptionLeft, 0 + x, mParent.mToolUnit + x, btnPnt);
						if (!mToolLeft)
							toolcnt.drawBitmap(mOptionRight, 0 + x, mParent.mToolUnit + x, btnPnt);
					} else {
						if (mToolLeft)
							toolcnt.drawBitmap(mOptionRight, 0 + x, mParent.mToolUnit + x, btnPnt);
						if (!mToolLeft)
							toolcnt.drawBitmap(mOptionLeft, 0 + x, mParent.mToolUnit + x, btnPnt);
					}
				} else {
					// In bottom mode open panels show a down arrow and closed ones an up arrow,
					// drawn in slot 1.
					if (mOpeningPanel)
						toolcnt.drawBitmap(mOptionDown, 0 + mParent.mToolUnit + x, 0 + x, btnPnt);
					else
						toolcnt.drawBitmap(mOptionUp, 0 + mParent.mToolUnit + x, 0 + x, btnPnt);
				}
			}

			// tool icons
			Bitmap icon = null;
			if (i == 2)
				icon = mToolBrush;
			if (i == 3)
				icon = mToolEraser;
			if (i == 4)
				icon = mToolMove;
			if (i == 5)
				icon = mToolFill;
			if (i == 6)
				icon = mToolBucket;
			if (i == 7)
				icon = mToolGrad;
			if (i == 8)
				icon = mToolSelect;
			if (i == 9)
				icon = mToolWand;
			if (icon != null) {
				// Icons are drawn at the slot's unpadded origin at full unit size, over the inset
				// highlight.
				int dx = i * mParent.mToolUnit;
				int dy = 0;
				if (sideMode()) {
					dx = 0;
					dy = i * mParent.mToolUnit;
				}
				toolcnt.drawBitmap(
						icon,
						dx, dy,
						null
				);
			}
		}
	}

	public void onOverlay(Canvas cnt) {
		// Panels exist only after onResize, so nothing is drawn before it.
		if (mPanelColor == null)
			return;
		if (showColorPanel()) {
			cnt.drawBitmap(mPanelColor.view(),
					colorPanelRect().left, colorPanelRect().top, null);
			cnt.drawBitmap(mPanelColor2.view(),
					colorPanel2Rect().left, colorPanel2Rect().top, null);
			cnt.drawBitmap(mPanelPalette.view(),
					palettePanelRect().left, palettePanelRect().top, null);

			boolean overlay_shadow = true;
			// The option panel sits directly below the palette, so the palette shadow is skipped
			// when that panel is drawn.
			if (showPanel() && showOptionPanel())
				overlay_shadow = false;
			if (overlay_shadow) {
				int y = palettePanelRect().bottom;
				int x = colorPanelRect().left;
				// Four tiles of one unit each span four units from the colour panel's left edge.
				int w = 4;
				for (int i = 0; i < w; i++) {
					cnt.drawBitmap(mShadow, x + mShadow.getWidth() * i, y, null);
				}
			}

			// One tile goes under the second colour panel.
			cnt.drawBitmap(mShadow,
					colorPanel2Rect().left, colorPanel2Rect().bottom, null);
		}
		if (mShowNavi) {
			Rect r = naviPanelRect();
			cnt.drawBitmap(mPanelNavi.view(), r.left, r.top, null);
			r = naviPanel2Rect();
			cnt.drawBitmap(mPanelNavi2.view(), r.left, r.top, null);
			// shadow
			if (!showPanel()) {
				r = naviPanelRect();
				int w = mPanelLayer.widthUnit();
				for (int i = 0; i < w; i++) {
					cnt.drawBitmap(mShadow, r.left + mShadow.getWidth() * i, r.bottom, null);
				}
			}
			r = naviPanel2Rect();
			cnt.drawBitmap(mShadow, r.left, r.bottom, null);
		}
		// The option panel and layer panel share the mOpeningPanel flag.
		if (showPanel()) {
			if (showOptionPanel()) {
				int x = optionPanelRect().left;
				cnt.drawBitmap(mPanelOption.view(), x, optionPanelRect().top, null);
				// shadow
				int w = 4;
				for (int i = 0; i < w; i++) {
					cnt.drawBitmap(mShadow, x + mShadow.getWidth() * i, optionPanelRect().bottom, null);
				}
			}

			Rect r = layerPanelRect();
			cnt.drawBitmap(mPanelLayer.view(), r.left, r.top, null);
			// The popup is drawn after the layer bitmap so it lies on top, and gets the panel
			// origin to position itself.
			mPanelLayer.overlayPopup(cnt, r.left, r.top);
			// shadow
			int w = mPanelLayer.widthUnit();
			for (int i = 0; i < w; i++) {
				cnt.drawBitmap(mShadow, r.left + mShadow.getWidth() * i, r.bottom, null);
			}
		}
	}

	public void onOverlay2(Canvas cnt) {
		if (brushPreviewShowing()) {
			long ms = System.currentTimeMillis() - mBrushPreviewShowTime;
			long half_ms = brushPreviewMs() / 2;
			Paint pnt = new Paint();
			// fade out during the second half
			if (ms > half_ms) {
				// Alpha falls linearly from 255 at the halfway point to 0 at the end. With 1500
				// ms, half_ms is 750, and at ms = 1125 the alpha is 255 - 127 = 128.
				int a = (int)( 255 - (255 * (ms - half_ms) / half_ms) );
				// Before the halfway point the paint keeps its default alpha of 255.
				pnt.setAlpha(a);
			}
			// Centred horizontally in the screen.
			int x = mParent.mWidth / 2 - mBrushPreview.getWidth() / 2;
			int y;
			// The preview sits near the top in side mode or while the color panel is open, and is
			// centered vertically otherwise.
			if (sideMode() || openingColor())
				y = mParent.mToolUnit / 2;
			else
				y = mParent.mHeight / 2 - mBrushPreview.getHeight() / 2;
			cnt.drawBitmap(mBrushPreview, x, y, pnt);
		}
	}

	public boolean onPanel(int x, int y) {
		// Only visible panels count; the option panel also needs a brush-type tool.
		if (mOpeningPanel) {
			if (showOptionPanel())
			if (optionPanelRect().contains(x, y))
				return true;
			if (layerPanelRect().contains(x, y))
				return true;
		}
		if (mShowNavi) {
			if (naviPanelRect().contains(x, y))
				return true;
			if (naviPanel2Rect().contains(x, y))
				return true;
		}
		if (mOpeningColor) {
			if (colorPanelRect().contains(x, y))
				return true;
			if (colorPanel2Rect().contains(x, y))
				return true;
			if (palettePanelRect().contains(x, y))
				return true;
		}
		return false;
	}

	/**
	 * Moves go to every panel whether or not the point is inside it, so drags keep tracking after
	 * leaving a panel. Local coordinates may be negative.
	 */
	public void onMove(int x, int y) {
		// The colour panel receives every move in its own coordinates, inside or not.
		Rect r = colorPanelRect();
		mPanelColor.onMove(x - r.left, y - r.top);
		// The toolbar swatch and second colour panel are redrawn only while the finger is over the
		// colour panel, not on every move.
		if (r.contains(x, y)) {
			updateToolbar();
			mPanelColor2.updatePanel();
		}

		if (mShowNavi) {
			r = naviPanelRect();
			mPanelNavi.onMove(x - r.left, y - r.top);
		}
		// The option panel gets moves even when hidden or with a non-brush tool.
		r = optionPanelRect();
		mPanelOption.onMove(x - r.left, y - r.top);
		// While size or opacity is being dragged, the preview is redrawn from the cached stroke
		// bitmap and its timer restarts.
		if (mPanelOption.sizeDragging() || mPanelOption.opaqueDragging()) {
			updateBrushPreview(false);
			mBrushPreviewShowTime = System.currentTimeMillis();
		}
		r = layerPanelRect();
		mPanelLayer.onMove(x - r.left, y - r.top);
	}

	public boolean onDown(int orig_x, int orig_y) {
		boolean result = false;
		// orig_x and orig_y are kept because each matching panel shifts x and y to its own origin.
		// They are reset before every later test.
		int x = orig_x, y = orig_y;

		Rect r = toolRect();
		if (r.contains(x, y)) {
			// The slot index is the touch offset along the toolbar divided by one tool unit. Slot
			// 2 maps to TOOL_BRUSH through sel - 2.
			int sel = (y - r.top) / mParent.mToolUnit;
			// In bottom mode the slot comes from x instead, e.g. x = 150 with unit 48 gives slot
			// 3, the eraser.
			if (!sideMode())
				sel = (x - r.left) / mParent.mToolUnit;
			if (sel == 0) {
				mOpeningColor = !mOpeningColor;
				mOpeningColorTime = System.currentTimeMillis();
			}
			if (sel == 1) {
				mOpeningPanel = !mOpeningPanel;
				mOpeningPanelTime = System.currentTimeMillis();
			}
			if (sel >= 2) {
				// sel 2 maps to tool 0, so slots 2..9 give tools 0..7.
				setTool(sel - 2, false);
			}
			updateToolbar();
			result = true;
		}

		// Later tests still run after a toolbar hit, so a point inside two rects reaches both.
		if (mOpeningColor) {
			r = colorPanelRect();
			if (r.contains(x, y)) {
				x -= r.left;
				y -= r.top;
				mPanelColor.onDown(x, y);
				result = true;
			}

			x = orig_x;
			y = orig_y;
			r = colorPanel2Rect();
			if (r.contains(x, y)) {
				x -= r.left;
				y -= r.top;
				mPanelColor2.onDown(x, y);
				result = true;
			}

			x = orig_x;
			y = orig_y;
			r = palettePanelRect();
			if (r.contains(x, y)) {
				x -= r.left;
				y -= r.top;
				mPanelPalette.onDown(x, y);
				// A palette tap copies the touched color into the color panel and refreshes the
				// second color panel to match.
				mPanelColor.setColor(mPanelPalette.mTouchColor);
				panelColor2().updatePanel();
				result = true;
			}
		}

		// Navigator presses leave result false and mFastRefresh unchanged.
		if (mShowNavi) {
			x = orig_x;
			y = orig_y;
			r = naviPanelRect();
			if (r.contains(x, y)) {
				x -= r.left;
				y -= r.top;
				mPanelNavi.onDown(x, y);
			}

			x = orig_x;
			y = orig_y;
			r = naviPanel2Rect();
			if (r.contains(x, y)) {
				x -= r.left;
				y -= r.top;
				mPanelNavi2.onDown(x, y);
			}
		}
		if (mOpeningPanel) {
			if (showOptionPanel()) {
				x = orig_x;
				y = orig_y;
				r = optionPanelRect();
				if (r.contains(x, y)) {
					x -= r.left;
					y -= r.top;
					mPanelOption.onDown(x, y);
					// Drags on the option or layer panel ask UI for fast refresh until the
					// release.
					mParent.mFastRefresh = true;
					result = true;
				}
			}

			x = orig_x;
			y = orig_y;
			r = layerPanelRect();
			if (r.contains(x, y)) {
				x -= r.left;
				y -= r.top;
				mPanelLayer.onDown(x, y);
				mParent.mFastRefresh = true;
				result = true;
			}
		}
		// True when the press hit the toolbar or a colour, palette, option or layer panel;
		// navigator hits alone give false.
		return result;
	}

	public void onUp(int orig_x, int orig_y) {
		int x = orig_x, y = orig_y;

		// The colour, option, navigator and layer panels each get the release in their own
		// coordinates, hit or not.
		Rect r = colorPanelRect();
		mPanelColor.onUp(x - r.left, y - r.top);
		// This runs before mPanelOption.onUp, so it sees the drag state from before the release.
		// The stroke is re-rendered natively once.
		if (mPanelOption.sizeDragging() || mPanelOption.opaqueDragging()) {
			updateBrushPreview(true);
			mBrushPreviewShowTime = System.currentTimeMillis();
		}

		r = optionPanelRect();
		mPanelOption.onUp(x - r.left, y - r.top);
		// A brush change on release triggers a native stroke render and restarts the preview
		// timer.
		if (mPanelOption.brushChanged()) {
			updateBrushPreview(true);
			mBrushPreviewShowTime = System.currentTimeMillis();
		}

		r = naviPanelRect();
		mPanelNavi.onUp(x - r.left, y - r.top);

		r = layerPanelRect();
		mPanelLayer.onUp(x - r.left, y - r.top);
	}

	/**
	 * All panels are rebuilt at one tool unit of width. They must exist before updateToolbar,
	 * which reads colors from panelColor().
	 */
	public void onResize(int w, int h, int drawing_w) {
		// Every panel gets one tool unit as its unit width.
		int panel_w = mParent.mToolUnit;
		if (mPanelColor != null)
			mPanelColor.recycle();
		mPanelColor = new PanelColor(panel_w, mAct);
		if (mPanelPalette != null)
			mPanelPalette.recycle();
		mPanelPalette = new PanelPalette(panel_w, mAct);
		if (mPanelColor2 != null)
			mPanelColor2.recycle();
		mPanelColor2 = new PanelColor2(panel_w, mAct);
		if (mPanelOption != null) {
			// saveBrush is called before the old option panel is recycled and replaced.
			mPanelOption.saveBrush();
			mPanelOption.recycle();
		}
		mPanelOption = new TabOption(panel_w, mAct);
		if (mPanelNavi != null)
			mPanelNavi.recycle();
		// TabNavi reaches this object's mWideLayerPanel through the activity during construction.
		mPanelNavi = new TabNavi(panel_w, mAct);
		if (mPanelNavi2 != null)
			mPanelNavi2.recycle();
		mPanelNavi2 = new PanelNavi2(panel_w, mAct);
		if (mPanelLayer != null)
			mPanelLayer.recycle();
		mPanelLayer = new TabLayer(panel_w, mAct);

		// updateToolbar reads panelColor(), so the panels above must already exist.
		initToolbar();
		updateToolbar();

		// The preview is two thirds of w, and two thirds again in landscape. With w = 1200 in
		// landscape: 800, then 532 wide and 177 tall.
		int brush_preview_w = w / 3 * 2;
		// Landscape is judged from the parent's stored size, which UI.onResize sets before calling
		// here.
		if (mParent.mWidth > mParent.mHeight)
			brush_preview_w = brush_preview_w / 3 * 2;
		if (mBrushPreview != null)
			mBrushPreview.recycle();
		// The preview is three times as wide as tall.
		mBrushPreview = Bitmap.createBitmap(brush_preview_w, brush_preview_w / 3, Bitmap.Config.ARGB_8888);
		if (mBrushPreviewStroke != null)
			mBrushPreviewStroke.recycle();
		// The preview is split into a square of its height on the left for the cursor circle, and
		// the rest for the stroke. That is why the stroke is drawn at x = height.
		mBrushPreviewStroke = Bitmap.createBitmap(mBrushPreview.getWidth() - mBrushPreview.getHeight(), mBrushPreview.getHeight(), Bitmap.Config.ARGB_8888);
		// This runs last because it needs the new option panel and both preview bitmaps.
		updateBrushPreview(true);
	}

	public void onTimer() {
		// Each panel's timer step is followed by a redraw of its bitmap.
		mPanelLayer.onTimer();
		mPanelLayer.updatePanel();
		mPanelOption.onTimer();
		mPanelOption.updatePanel();
		// The show time keeps being refreshed during a size or opacity drag, so the preview does
		// not fade while the finger is held still.
		if (mPanelOption.sizeDragging() || mPanelOption.opaqueDragging())
			mBrushPreviewShowTime = System.currentTimeMillis();
	}

	/**
	 * Each flag flips on its own, so if one is open and the other closed, they swap.
	 */
	public void onTab() {
		// The same toggles the toolbar's slots 0 and 1 do, but without timestamps or a toolbar
		// redraw.
		mOpeningColor = !mOpeningColor;
		mOpeningPanel = !mOpeningPanel;
	}

	/**
	 * This relies on brush and eraser being the two lowest constants.
	 */
	public static boolean isBrushTool(int tool) {
		// Brush (0) and eraser (1) give true; move (2) and higher give false.
		return (tool <= TOOL_ERASER);
	}
}
