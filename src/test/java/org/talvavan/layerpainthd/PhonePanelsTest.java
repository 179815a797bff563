/*
 * Drives phone mode with taps and drags at points computed from the panels' rects and the tool
 * unit u. Results are checked through the static n* calls, the panels' getters and rendered
 * screens. bottom taps a bar button by index. screen renders the whole view into a new bitmap so
 * that rows can be compared before and after. Several tests call Host.screen before tapping, so a
 * frame has been drawn and the panels placed.
 */
package org.talvavan.layerpainthd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Phone mode: the bottom bar and the tool, layer, brush and colour panels it opens. */
@RunWith(RobolectricTestRunner.class)
public class PhonePanelsTest {
    /** Taps the phone bottom bar's button. */
    static void bottom(CanvasActivity act, int button) {
        // The tap lands at the centre of the button; for example, index 2 with buttonWidth 100
        // gives x 250.
        PhoneBottom b = act.mView.UI().Phone().bottom();
        Host.tap(act, b.buttonWidth() * button + b.buttonWidth() / 2, b.rect().centerY());
    }

    @Test
    public void bottomBarOpensPanelsAndUndoesRedoesFlips() {
        CanvasActivity act = Host.start(Host.PHONE);
        PhoneBottom b = act.mView.UI().Phone().bottom();
        // The colour, option and tool panels replace one another, while layer opens alongside
        // tool. Tapping layer and then tool again closes both, so no panel is left opening.
        bottom(act, PhoneBottom.INDEX_COLOR);
        assertTrue(b.colorVisible());
        bottom(act, PhoneBottom.INDEX_OPTION);
        assertTrue(b.optionVisible() && !b.colorVisible());
        bottom(act, PhoneBottom.INDEX_TOOL);
        assertTrue(b.toolVisible() && !b.optionVisible());
        bottom(act, PhoneBottom.INDEX_LAYER);
        assertTrue(b.layerVisible() && b.toolVisible());
        bottom(act, PhoneBottom.INDEX_LAYER);
        bottom(act, PhoneBottom.INDEX_TOOL);
        assertFalse(act.mView.UI().Phone().panelOpening());

        // The stroke from x 60 to 220 is checked at its middle, 140: undo whitens it and redo
        // brings it back.
        Host.drag(act, 60, 400, 220, 400);
        bottom(act, PhoneBottom.INDEX_UNDO);
        assertEquals(0xFFFFFFFF, Host.pixel(act, 140, 400));
        bottom(act, PhoneBottom.INDEX_REDO);
        assertEquals(0xFF000000, Host.pixel(act, 140, 400));
        // Flip mirrors the view, so the ink appears at width - 140; flipping again returns it to
        // 140.
        bottom(act, PhoneBottom.INDEX_FLIP);
        assertTrue(CanvasActivity.nInMirror());
        assertEquals(0xFFFFFFFF, Host.pixel(act, 140, 400));
        assertEquals(0xFF000000, Host.pixel(act, act.mView.getWidth() - 140, 400));
        bottom(act, PhoneBottom.INDEX_FLIP);
        assertFalse(CanvasActivity.nInMirror());
        assertEquals(0xFF000000, Host.pixel(act, 140, 400));
    }

    @Test
    public void undoAndRedoOfALayerAddShowInTheLayerPanel() {
        CanvasActivity act = Host.start(Host.PHONE);
        UIPhone ph = act.mView.UI().Phone();
        int u = ph.toolUnit();
        bottom(act, PhoneBottom.INDEX_LAYER);
        Rect r = ph.layer().rect();
        // Add is the bottom-left button. The second row is probed u/8 in and 3u + 9/4 u down, and
        // the third row 3/2 u below that.
        Host.tap(act, r.left + u / 2, r.bottom - u / 2);
        int x = r.left + u / 8, second = r.top + 3 * u + u * 9 / 4, third = second + u * 3 / 2;
        // The new second row draws white. After undo it matches the third row, where no layer is
        // listed, and redo brings it back.
        assertEquals(0xFFFFFFFF, screen(act).getPixel(x, second));
        bottom(act, PhoneBottom.INDEX_UNDO);
        assertEquals(1, CanvasActivity.nGetLayerNum());
        Bitmap s = screen(act);
        assertEquals(s.getPixel(x, third), s.getPixel(x, second));
        bottom(act, PhoneBottom.INDEX_REDO);
        assertEquals(0xFFFFFFFF, screen(act).getPixel(x, second));
    }

    private static Bitmap screen(CanvasActivity act) {
        Bitmap b = Bitmap.createBitmap(act.mView.getWidth(), act.mView.getHeight(), Bitmap.Config.ARGB_8888);
        act.mView.draw(new Canvas(b));
        return b;
    }

    @Test
    public void toolPanelPicksEachToolAndTheViewButtonsZoom() {
        CanvasActivity act = Host.start(Host.PHONE);
        UIPhone ph = act.mView.UI().Phone();
        int u = ph.toolUnit();
        Host.drag(act, 60, 400, 220, 400);
        bottom(act, PhoneBottom.INDEX_TOOL);
        Host.screen(act);
        Rect r = ph.tool().rect();
        // The tool grid is 5.5u wide and centred in the panel, with four slots per row. Each tap
        // lands u/2 into its slot, offset 3/4 u below the panel top plus the row.
        int left = r.centerX() - (int) (u * 5.5) / 2;
        // Slots 0 and 1 both set tool 0, and slot 1 also turns the option panel to eraser. Tapping
        // from the last slot down ends on slot 0.
        int[] tools = { 0, 0, UITab.TOOL_LINE, UITab.TOOL_FILL, UITab.TOOL_MOVE, UITab.TOOL_BUCKET,
                UITab.TOOL_GRAD, UITab.TOOL_SELECT };
        for (int i = tools.length - 1; i >= 0; i--) {
            Host.tap(act, left + u * (i % 4) + u / 2, r.top + u / 2 + u * (i / 4) + u * 3 / 4);
            assertEquals(i, ph.tool().activeTool());
            assertEquals(tools[i], CanvasActivity.nGetTool());
            assertEquals(i == 1, act.mView.UI().Tab().panelOption().isEraser());
        }
        // the floating undo bar under the panel took none of these taps
        assertEquals(0xFF000000, Host.pixel(act, 140, 400));
        // Nothing to redo shows that no tap reached the undo bar.
        assertFalse(CanvasActivity.nCanRedo());
        float fit = CanvasActivity.nViewZoom();
        // The view buttons sit 4.5u into the grid row. The upper one sets zoom 1.0, and the lower
        // one returns to the fit zoom read before.
        Host.tap(act, left + (int) (u * 4.5) + u / 2, r.top + u);
        assertEquals(1.0f, CanvasActivity.nViewZoom(), 0.001);
        Host.tap(act, left + (int) (u * 4.5) + u / 2, r.top + 2 * u);
        assertEquals(fit, CanvasActivity.nViewZoom(), 0.001);
    }

    @Test
    public void layerPanelAddsHidesSetsOpacityLockAndMovesAndDeletes() {
        CanvasActivity act = Host.start(Host.PHONE);
        UIPhone ph = act.mView.UI().Phone();
        int u = ph.toolUnit();
        bottom(act, PhoneBottom.INDEX_LAYER);
        Rect r = ph.layer().rect();
        Host.screen(act);
        // a press on Add that slides up the panel adds a layer and nothing else
        int x = r.left + u / 2, y = r.bottom - u / 2;
        // The press is sent by hand, with a render between DOWN and MOVE, and the finger slides up
        // 2u before lifting. Still exactly one layer is added, and snap mode stays SNAP_NONE.
        Host.touch(act.mView, MotionEvent.ACTION_DOWN, x, y);
        Host.screen(act);
        Host.touch(act.mView, MotionEvent.ACTION_MOVE, x, y - 2 * u);
        Host.touch(act.mView, MotionEvent.ACTION_UP, x, y - 2 * u);
        assertEquals(2, CanvasActivity.nGetLayerNum());
        assertEquals(FloatingOption.SNAP_NONE, CanvasActivity.nGetSnapMode());
        Host.drag(act, 60, 400, 220, 400);
        int topRow = r.top + 3 * u + u * 3 / 4;
        Host.tap(act, r.left + u / 2, topRow);
        assertFalse(CanvasActivity.nGetLayerVisible(1));
        assertEquals(0xFFFFFFFF, Host.pixel(act, 140, 400));
        Host.tap(act, r.left + u / 2, topRow);
        // The same opacity spot as in tab mode: about 127 leaves red 255 - alpha on the black
        // stroke.
        Host.tap(act, r.left + r.width() * 2 / 5, r.top + u / 2);
        int alpha = CanvasActivity.nGetLayerAlpha(1);
        assertEquals(127, alpha, 2);
        assertEquals(255 - alpha, Color.red(Host.pixel(act, 140, 400)));
        Host.tap(act, r.left + 3 * u, r.top + 2 * u + u / 2);
        assertTrue(CanvasActivity.nGetLayerLockAlpha(1));

        // The bottom button at 3.5u moves the new layer to index 0, and the one at 1.5u deletes
        // it, leaving "Layer 1".
        Host.tap(act, r.left + 3 * u + u / 2, r.bottom - u / 2);
        assertEquals(0, CanvasActivity.nGetActiveLayer());
        assertEquals("Layer 2", CanvasActivity.nGetLayerName(0));
        Host.tap(act, r.left + u + u / 2, r.bottom - u / 2);
        assertEquals(1, CanvasActivity.nGetLayerNum());
        assertEquals("Layer 1", CanvasActivity.nGetLayerName(0));
    }

    @Test
    public void brushPanelPicksAndSizesTheBrush() {
        CanvasActivity act = Host.start(Host.PHONE);
        UIPhone ph = act.mView.UI().Phone();
        // row is 2/3 u. The tap 2.5 rows down and 2u from the right edge must pick the pencil, at
        // size 5.
        int u = ph.toolUnit(), row = u * 2 / 3;
        bottom(act, PhoneBottom.INDEX_OPTION);
        Rect r = ph.option().rect();
        // the panel, its button row included, shows over both floating bars
        Bitmap shown = Bitmap.createBitmap(screen(act), r.left, r.top, r.width(), r.height());
        // The panel area is compared again with fo disabled and fu moved to the panel top. Equal
        // crops prove the panel draws over both bars.
        act.mView.UI().fo().setEnabled(false);
        act.mView.UI().fu().mToolY = r.top;
        assertTrue(shown.sameAs(Bitmap.createBitmap(screen(act), r.left, r.top, r.width(), r.height())));
        act.mView.UI().fo().setEnabled(true);
        Host.tap(act, r.right - 2 * u, r.top + 2 * row + row / 2);
        assertEquals(act.getString(R.string.bn_pencil), act.mView.UI().Tab().panelOption().currentBrush().mName);
        assertEquals(5f, CanvasActivity.nGetBrushSize(), 0.001);
        // Both taps land at (width - 4u)/2, the middle of a 3.5u-wide slider, so size reads 30 ± 1
        // and opacity 0.5 ± 0.02.
        int slider = (r.width() - 4 * u) / 2 - (int) (u * 3.5) / 2;
        Host.tap(act, r.left + slider + (int) (u * 3.5) / 2, r.top + u);
        assertEquals(30f, CanvasActivity.nGetBrushSize(), 1);
        // The render is taken before the opacity tap, so the comparison after it needs no further
        // redraw step.
        Bitmap full = screen(act);
        Host.tap(act, r.left + slider + (int) (u * 3.5) / 2, r.top + 2 * u + u / 2);
        assertEquals(0.5f, CanvasActivity.nGetBrushOpacity(), 0.02);
        // the opacity slider and its label show the tap at once
        assertFalse(full.sameAs(screen(act)));
    }

    @Test
    public void atTheFirstStartPickAndTheToolBarEachTakeTheirOwnTouches() {
        CanvasActivity act = Host.start(Host.PHONE);
        UI ui = act.mView.UI();
        Host.screen(act);
        FloatingMenu fm = ui.fu();
        Rect fo = ui.fo().toolRect();
        // The spoit button is FloatingMenu.SPOIT widths of toolUnitFM past mToolX and is hit at
        // its centre. A 4-pixel drag on it turns spoiting on without moving fo's toolRect.
        int w = ui.Phone().toolUnitFM(), x = fm.mToolX + w * FloatingMenu.SPOIT + w / 2, y = fm.mToolY + w / 2;
        Host.drag(act, x, y, x + 4, y + 4);
        assertTrue(fm.spoiting());
        assertEquals(fo, ui.fo().toolRect());
        // After a tap at the same spot, a drag from fo's left edge moves its rect up by 40 and
        // leaves spoiting off.
        Host.tap(act, x, y);
        int u = ui.toolUnit();
        Host.drag(act, fo.left + u / 2, fo.centerY(), fo.left + u / 2 - 40, fo.centerY() - 40);
        assertFalse(fm.spoiting());
        assertEquals(fo.top - 40, ui.fo().toolRect().top);
    }

    @Test
    public void colourPanelSetsTheColourAndAddsItToThePalette() {
        CanvasActivity act = Host.start(Host.PHONE);
        UIPhone ph = act.mView.UI().Phone();
        int u = ph.toolUnit();
        bottom(act, PhoneBottom.INDEX_COLOR);
        Rect r = ph.color().rect();
        int h = r.height();
        // The drag runs from the centre of the h×h colour square to its top-right corner and must
        // give full red, with green and blue under 8. The colour also reaches the bottom bar's
        // mForeColor and the next stroke.
        Host.drag(act, r.left + h / 2, r.top + h / 2, r.left + h, r.top);
        int red = ph.color().currentColor();
        assertEquals(0xFF, Color.red(red));
        assertTrue(Color.green(red) < 8 && Color.blue(red) < 8);
        assertEquals(red, ph.bottom().mForeColor);
        Host.drag(act, 60, 400, 220, 400);
        assertEquals(red, Host.pixel(act, 140, 400));
        // The button h + u/2 across, in the second unit row, adds the colour, which appears at
        // palette index 2.
        Host.tap(act, r.left + h + u / 2, r.top + u + u / 2);
        assertEquals(Integer.valueOf(red), act.mView.UI().Tab().panelPalette().Colors().get(2));
        // Palette cells are 3/4 u. This tap, at a column offset of h + u + pu and just inside the
        // second row, must pick white.
        int pu = (int) (u * 0.75);
        Host.tap(act, r.left + h + u + pu + pu / 2, r.top + pu + pu / 16);
        assertEquals(Color.WHITE, ph.color().currentColor());
    }
}
