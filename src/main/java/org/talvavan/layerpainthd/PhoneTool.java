/*
 * Draws and handles a tool picker panel: a centred grid of eight tool buttons in two rows of four,
 * plus a column of two view buttons. A touch on a tool cell sends the matching native tool id,
 * stores the panel slot as the active tool, then redraws the panel, sets the bottom bar's tool
 * icon and switches the option panel to the brush or eraser list. The view buttons reset the zoom
 * to 1 or fit the image to the view. resize must run before any drawing or hit-testing, since it
 * creates the panel bitmap and the icons.
 */
package org.talvavan.layerpainthd;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

public class PhoneTool
{
    /**
     * Owner that supplies the tool unit, the theme colour, the activity, the bottom bar and the
     * option panel.
     */
    private UIPhone mParent;
    /**
     * Panel slot of the active tool (an INDEX_ value), not the native tool id; it starts at brush.
     */
    private int mActiveTool = 0;
    /**
     * Display size from the last resize; the panel is as wide as the display.
     */
    private int mFullWidth = 100;
    private int mFullHeight = 100;
    private int mToolUnit = 10;
    /**
     * Panel bitmap three units high; null until resize.
     */
    private Bitmap mView = null;
    /**
     * Icons scaled to 80% of a unit, recreated on every resize; only slots 0 to 9 have one.
     */
    private Bitmap mIconBrush = null;
    private Bitmap mIconEraser = null;
    private Bitmap mIconLine = null;
    private Bitmap mIconRect = null;
    private Bitmap mIconSelect = null;
    private Bitmap mIconMove = null;
    private Bitmap mIconBucket = null;
    private Bitmap mIconGrad = null;
    private Bitmap mIconView100 = null;
    private Bitmap mIconViewAdjust = null;

    /**
     * Only stores the parent and the tool unit; the bitmap and icons wait for resize.
     */
    public PhoneTool(UIPhone parent)
    {
        mParent = parent;
        mToolUnit = mParent.toolUnit();
    }

    public int activeTool() { return mActiveTool; }
    /**
     * Stores the slot only; unlike setBrushTool it neither redraws nor tells the native side.
     */
    public void setActiveTool(int v) { mActiveTool = v; }
    /**
     * Only slots 0 and 1 count, matching INDEX_BRUSH and INDEX_ERASER.
     */
    public boolean brushOrEraser()
    {
        if(mActiveTool == INDEX_BRUSH) return true;
        if(mActiveTool == INDEX_ERASER) return true;
        return false;
    }

    /**
     * Both read mView, so they fail before the first resize.
     */
    int width() { return mView.getWidth(); }
    int height() { return mView.getHeight(); }

    /**
     * The panel sits just above the bottom bar. Example: full height 1000, bar 80, unit 40 makes
     * the panel 120 high, so its top is 1000 - 80 - 120 = 800.
     */
    public Rect rect()
    {
        int t = mFullHeight - mParent.bottom().height() - mView.getHeight();
        return new Rect(0, t, mView.getWidth()+0, mView.getHeight()+t);
    }

    /**
     * Slots 0 to 7 are grid cells in row-major order, slot = row*4 + column, so select (7) is the
     * last cell of the bottom row; 8 and 9 are the view buttons.
     */
    public static final int INDEX_BRUSH  = 0;
    public static final int INDEX_ERASER = 1;
    public static final int INDEX_LINE   = 2;
    public static final int INDEX_RECT   = 3;
    public static final int INDEX_MOVE   = 4;
    public static final int INDEX_BUCKET = 5;
    public static final int INDEX_GRAD   = 6;
    public static final int INDEX_SELECT = 7;
    public static final int INDEX_VIEW_100   = 8;
    public static final int INDEX_VIEW_ADJUST= 9;

    /**
     * Each call decodes a new bitmap at its source size. Indices outside 0..9 give null.
     */
    public Bitmap toolIconSrc(int index)
    {
        Bitmap icon = null;
        CanvasActivity act = mParent.act();
        if(index == INDEX_BRUSH)
            icon = BitmapFactory.decodeResource(act.getResources(), R.drawable.lpz_brush);
        if(index == INDEX_ERASER)
            icon = BitmapFactory.decodeResource(act.getResources(), R.drawable.lpz_eraser);
        if(index == INDEX_LINE)
            icon = BitmapFactory.decodeResource(act.getResources(), R.drawable.lpz_line);
        if(index == INDEX_RECT)
            icon = BitmapFactory.decodeResource(act.getResources(), R.drawable.lpz_fillrect);
        if(index == INDEX_MOVE)
            icon = BitmapFactory.decodeResource(act.getResources(), R.drawable.lpz_move);
        if(index == INDEX_BUCKET)
            icon = BitmapFactory.decodeResource(act.getResources(), R.drawable.lpz_bucket);
        if(index == INDEX_GRAD)
            icon = BitmapFactory.decodeResource(act.getResources(), R.drawable.lpz_gradient);
        if(index == INDEX_SELECT)
            icon = BitmapFactory.decodeResource(act.getResources(), R.drawable.lpz_selectrect);
        if(index == INDEX_VIEW_100)
            icon = BitmapFactory.decodeResource(act.getResources(), R.drawable.lpz_view100);
        if(index == INDEX_VIEW_ADJUST)
            icon = BitmapFactory.decodeResource(act.getResources(), R.drawable.lpz_viewadjust);
        return icon;
    }

    /**
     * This must run before width(), height(), rect() or updatePanel(), because mView starts out
     * null.
     */
    public void resize(int w, int h)
    {
        mFullWidth = w;
        mFullHeight = h;
        mToolUnit = mParent.toolUnit();
        // The old panel's pixels are released before the new bitmap replaces it.
        if(mView != null) mView.recycle();
        // The panel is three units high: two rows of one unit each, plus a half-unit margin above
        // and below.
        mView = Bitmap.createBitmap(mFullWidth, mToolUnit*3, Bitmap.Config.ARGB_8888);
        // Icons are 80% of a cell. A unit of 50 gives 40-pixel icons.
        int is = (int)(mToolUnit * 0.8);
        // Each icon is decoded at full size and then scaled to the target height.
        mIconBrush   = UIPhone.fitHeight(toolIconSrc(INDEX_BRUSH),  is);
        mIconEraser  = UIPhone.fitHeight(toolIconSrc(INDEX_ERASER), is);
        mIconLine    = UIPhone.fitHeight(toolIconSrc(INDEX_LINE),   is);
        mIconRect    = UIPhone.fitHeight(toolIconSrc(INDEX_RECT),   is);
        mIconMove    = UIPhone.fitHeight(toolIconSrc(INDEX_MOVE),   is);
        mIconBucket  = UIPhone.fitHeight(toolIconSrc(INDEX_BUCKET), is);
        mIconGrad    = UIPhone.fitHeight(toolIconSrc(INDEX_GRAD),   is);
        mIconSelect  = UIPhone.fitHeight(toolIconSrc(INDEX_SELECT), is);
        mIconView100 = UIPhone.fitHeight(toolIconSrc(INDEX_VIEW_100),    is);
        mIconViewAdjust = UIPhone.fitHeight(toolIconSrc(INDEX_VIEW_ADJUST), is);
        // Drawn last, because updatePanel needs the new bitmap and icons.
        updatePanel();
    }

    private Bitmap toolIcon(int index)
    {
        if(index == INDEX_BRUSH  ) return mIconBrush;
        if(index == INDEX_ERASER ) return mIconEraser;
        if(index == INDEX_LINE   ) return mIconLine;
        if(index == INDEX_RECT   ) return mIconRect;
        if(index == INDEX_MOVE   ) return mIconMove;
        if(index == INDEX_BUCKET ) return mIconBucket;
        if(index == INDEX_GRAD   ) return mIconGrad;
        if(index == INDEX_SELECT ) return mIconSelect;
        if(index == INDEX_VIEW_100   ) return mIconView100;
        if(index == INDEX_VIEW_ADJUST) return mIconViewAdjust;
        return null;
    }

    /**
     * This centres a block 5.5 units wide: four tool columns, a half-unit gap, and one column of
     * view buttons. Example: width 600 and unit 40 give 300 - 110 = 190.
     */
    private int toolOfsCenter()
    {
        int x = width() / 2;
        // The cast comes before the halving: a unit of 45 gives (int)247.5 = 247, then 247/2 =
        // 123.
        x -= (int)(mToolUnit * 5.5) / 2;
        return x;
    }

    private Rect toolRect(int x, int y)
    {
        // Turns grid column x and row y into a one-unit cell; rows start half a unit down, so row
        // 0 spans 0.5–1.5 units and row 1 spans 1.5–2.5.
        x = toolOfsCenter() + mToolUnit * x;
        int yh = mToolUnit / 2;
        y = yh + mToolUnit * y;
        return new Rect(x, y, x+mToolUnit, y+mToolUnit);
    }

    private Rect toolRect2(int y)
    {
        int x = toolOfsCenter();
        // The view buttons start 4.5 units from the block's left edge, after the four columns and
        // the gap.
        x += (int)(mToolUnit * 4.5);
        int yh = mToolUnit / 2;
        y = yh + mToolUnit * y;
        return new Rect(x, y, x+mToolUnit, y+mToolUnit);
    }

    public void updatePanel()
    {
        // The whole panel is cleared first, so every call redraws all cells from scratch.
        mView.eraseColor(0xFF404040);
        Canvas canvas = new Canvas(mView);

        Paint paint = new Paint();
        // Cell backgrounds use the parent's theme colour.
        paint.setColor(mParent.colorTheme());
        for(int y=0; y<2; y++)
        {
            for(int x=0; x<4; x++)
            {
                // Alpha is reset on every cell because it is lowered to 64 for the active tool's
                // icon below.
                paint.setAlpha(255);
                int toolIndex = y*4 + x;
                // Slots 0..7 always have icons once resize has run, so icon is not null here.
                Bitmap icon = toolIcon(toolIndex);
                Rect rc = toolRect(x, y);
                // Shrinking each cell by one pixel on every side leaves a two-pixel gap between
                // neighbouring cells.
                rc.left  += 1; rc.top += 1;
                rc.right -= 1; rc.bottom -= 1;
                canvas.drawRect(rc, paint);
                // Centres the icon in its cell: a unit of 50 and a 40-pixel-wide icon give 25 - 20
                // = 5.
                int x_ofs = mToolUnit/2 - icon.getWidth() / 2;
                int y_ofs = mToolUnit/2 - icon.getHeight()/ 2;
                Rect rcDst = toolRect(x, y);
                // In this panel the active tool differs from the others only by its faded icon.
                if(toolIndex == mActiveTool) paint.setAlpha(64);
                canvas.drawBitmap(icon, rcDst.left+x_ofs, rcDst.top+y_ofs, paint);
            }
        }
        // View buttons are drawn at full alpha; they have no active state.
        paint.setAlpha(255);
        for(int y=0; y<2; y++)
        {
            Rect rc = toolRect2(y);
            rc.left  += 1; rc.top += 1;
            rc.right -= 1; rc.bottom -= 1;
            canvas.drawRect(rc, paint);

            // The top row shows INDEX_VIEW_100 and the bottom row INDEX_VIEW_ADJUST.
            Bitmap icon = toolIcon(y + INDEX_VIEW_100);
            int x_ofs = mToolUnit/2 - icon.getWidth() / 2;
            int y_ofs = mToolUnit/2 - icon.getHeight()/ 2;
            Rect rcDst = toolRect2(y);
            canvas.drawBitmap(icon, rcDst.left+x_ofs, rcDst.top+y_ofs, paint);
        }
    }

    public void overlay(Canvas canvas)
    {
        // The panel bitmap is drawn at the position from rect().
        Rect rcView = rect();
        canvas.drawBitmap(mView, rcView.left, rcView.top, null);
    }

    public void refreshBottomTool()
    {
        // Decodes a fresh full-size icon for the bottom bar on each call rather than reusing the
        // scaled one.
        Bitmap icon = toolIconSrc(mActiveTool);
        mParent.bottom().updateToolIcon(icon);
    }

    /**
     * The native tool is always set to 0 here, whatever index is stored as the active slot.
     */
    public void setBrushTool(int index)
    {
        mActiveTool = index;
        CanvasActivity.nSetTool(UITab.TOOL_BRUSH);
        // The same redraw, bottom-icon and option sequence that afterToolChanged runs.
        updatePanel();
        refreshBottomTool();
        setOptionMode();
    }

    /**
     * Brush (0) and line (2) use the brush options, and eraser (1) uses the eraser options. Other
     * tools leave the option panel unchanged.
     */
    private void setOptionMode()
    {
        // The option panel is fetched through the activity's view, the same object PhoneOption
        // reads its brush list from.
        TabOption panel = mParent.act().mView.UI().Tab().panelOption();
        if(mActiveTool == INDEX_BRUSH)
        {
            panel.setBrush();
            // updateAllSpring resizes the option list's scroller for the newly chosen list before
            // redrawing it.
            mParent.option().updateAllSpring();
        }
        if(mActiveTool == INDEX_LINE)
        {
            panel.setBrush();
            mParent.option().updateAllSpring();
        }
        if(mActiveTool == INDEX_ERASER)
        {
            panel.setEraser();
            mParent.option().updateAllSpring();
        }
    }

    public void afterToolChanged()
    {
        // Call after mActiveTool changes: the panel fade, the bottom icon and the option list all
        // read it.
        updatePanel();
        refreshBottomTool();
        setOptionMode();
    }

    /**
     * Each slot's rectangle is tested separately. The cells of one unit each don't overlap, so a
     * touch selects at most one slot.
     */
    public void onTouchDown(int x, int y)
    {
        for(int ty=0; ty<2; ty++)
        {
            for(int tx=0; tx<4; tx++)
            {
                // Every cell is tested with no early exit; cells don't overlap, so at most one
                // slot acts.
                Rect rc = toolRect(tx, ty);
                if(rc.contains(x, y))
                {
                    // mActiveTool keeps the panel slot, not the native id. Slots 0 and 1 (brush
                    // and eraser) both send native tool 0.
                    int toolIndex = ty*4 + tx;
                    // map panel slot to the native tool id
                    int nativeTool = UITab.TOOL_BRUSH;
                    if(toolIndex == INDEX_LINE) nativeTool = UITab.TOOL_LINE;
                    if(toolIndex == INDEX_RECT) nativeTool = UITab.TOOL_FILL;
                    if(toolIndex == INDEX_MOVE) nativeTool = UITab.TOOL_MOVE;
                    if(toolIndex == INDEX_BUCKET) nativeTool = UITab.TOOL_BUCKET;
                    if(toolIndex == INDEX_GRAD) nativeTool = UITab.TOOL_GRAD;
                    if(toolIndex == INDEX_SELECT) nativeTool = UITab.TOOL_SELECT;
                    CanvasActivity.nSetTool(nativeTool);
                    // mActiveTool must be set before afterToolChanged, which reads it for the
                    // fade, the icon and the option mode.
                    mActiveTool = toolIndex;
                    afterToolChanged();
                }
            }
        }
        // The view buttons neither change the active tool nor redraw this panel.
        for(int ti=0; ti<2; ti++)
        {
            Rect rc = toolRect2(ti);
            if(rc.contains(x, y))
            {
                if(ti == 0) { mParent.act().mView.viewZoom(1.0f); }
                if(ti == 1) { mParent.act().mView.fitAndInvalidate(); }
            }
        }
    }

}
