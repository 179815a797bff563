package org.talvavan.layerpainthd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FloatingTest {
    private CanvasActivity act;
    private int u;

    /** Cell i of the floating bar as the screen shows it. */
    private Bitmap cell(int i) {
        Bitmap screen = Host.screen(act);
        Rect r = act.mView.UI().fo().toolRect();
        return Bitmap.createBitmap(screen, r.left + i * u, r.top, u, u);
    }

    /** Opens the pulldown of cell i and lets go k rows away from the bar (it opens upwards from a bar in the lower half). */
    private void pull(int i, int k) {
        Rect r = act.mView.UI().fo().toolRect();
        int x = r.left + i * u + u / 2;
        int y = r.top < act.mView.UI().mHeight / 2 ? r.bottom + k * u + u / 2 : r.top - k * u - u / 2;
        Host.touch(act.mView, MotionEvent.ACTION_DOWN, x, r.centerY());
        Host.screen(act);
        Host.touch(act.mView, MotionEvent.ACTION_MOVE, x, y);
        Host.touch(act.mView, MotionEvent.ACTION_UP, x, y);
    }

    @Test
    public void floatingBarShowsForItsToolsAndEachPulldownChangesIt() {
        act = Host.start(Host.TABLET);
        UI ui = act.mView.UI();
        u = ui.toolUnit();
        // a tool, then the cells of its bar that open a pulldown
        int[][] tools = { { UITab.TOOL_BRUSH, 1, 3, 4, 5 }, { UITab.TOOL_BUCKET, 1, 2 }, { UITab.TOOL_SELECT, 1 },
                { UITab.TOOL_GRAD, 1, 2 } };
        for (int[] t : tools) {
            Host.tap(act, u / 2, (t[0] + 2) * u + u / 2);
            assertTrue(ui.fo().visible());
            for (int k = 1; k < t.length; k++) {
                Bitmap before = cell(t[k]);
                pull(t[k], 0);
                assertFalse("tool " + t[0] + " cell " + t[k], before.sameAs(cell(t[k])));
            }
            if (t[0] == UITab.TOOL_BRUSH) assertEquals(FloatingOption.SNAP_ELLIPSE, CanvasActivity.nGetSnapMode());
        }
        // the gradient is circular now: behind its start it is no longer the start colour
        Host.drag(act, 640, 400, 740, 400);
        assertNotEquals(Host.pixel(act, 640, 400), Host.pixel(act, 590, 400));
        // the select tools' op icon steps the selection op
        Host.tap(act, u / 2, (UITab.TOOL_SELECT + 2) * u + u / 2);
        Bitmap screen = Host.screen(act);
        Rect op = ui.fo().opSelectRect();
        Bitmap icon = Bitmap.createBitmap(screen, op.left, op.top, op.width(), op.height());
        Host.tap(act, op.centerX(), op.centerY());
        assertEquals(1, CanvasActivity.nGetSelectOp());
        assertFalse(icon.sameAs(Bitmap.createBitmap(Host.screen(act), op.left, op.top, op.width(), op.height())));
        Host.tap(act, u / 2, (UITab.TOOL_MOVE + 2) * u + u / 2);
        assertFalse(ui.fo().visible());
    }

    @Test
    public void floatingMenuUndoesRedoesAndPicksAColourFromTheCanvas() {
        act = Host.start(Host.TABLET);
        UITab tab = act.mView.UI().Tab();
        int paper = Host.pixel(act, 640, 400);
        Host.drag(act, 170, 60, 175, 62);
        Host.drag(act, 560, 400, 720, 400);
        int stroke = Host.pixel(act, 640, 400);
        Host.drag(act, 110, 130, 112, 132);
        assertNotEquals(stroke, tab.panelColor().currentColor());
        Host.screen(act);
        FloatingMenu fm = act.mView.UI().fu();
        int w = act.mView.UI().Phone().toolUnitFM(), y = fm.mToolY + w / 2;
        Host.tap(act, fm.mToolX + w * FloatingMenu.UNDO + w / 2, y);
        assertEquals(paper, Host.pixel(act, 640, 400));
        Host.tap(act, fm.mToolX + w * FloatingMenu.REDO + w / 2, y);
        assertEquals(stroke, Host.pixel(act, 640, 400));
        Host.tap(act, fm.mToolX + w * FloatingMenu.SPOIT + w / 2, y);
        Host.tap(act, 640, 400);
        assertEquals(stroke, tab.panelColor().currentColor());
        assertEquals(stroke, act.mView.UI().Phone().color().currentColor());
        assertEquals(stroke, Host.pixel(act, 640, 400));
    }

    @Test
    public void snapGuidePlacementTakesItsDragsWithoutPainting() {
        act = Host.start(Host.TABLET);
        FloatingOption fo = act.mView.UI().fo();
        u = act.mView.UI().toolUnit();
        Host.screen(act);
        int paper = Host.pixel(act, 550, 550);
        pull(FloatingOption.BRUSH_SNAP, 4);
        assertEquals(FloatingOption.SNAP_PARA, CanvasActivity.nGetSnapMode());
        assertFalse(fo.snapSetting());
        Rect r = fo.toolRect();
        Host.tap(act, r.left + FloatingOption.BRUSH_SNAPSETTING * u + u / 2, r.centerY());
        assertTrue(fo.snapSetting());
        Host.drag(act, 400, 300, 700, 350);
        assertFalse(fo.snapSetting());
        // vanish opens the placement itself the first time and takes two lines
        pull(FloatingOption.BRUSH_SNAP, 1);
        assertTrue(fo.snapSetting());
        Host.drag(act, 400, 500, 700, 450);
        assertTrue(fo.snapSetting());
        Host.drag(act, 400, 600, 700, 650);
        assertFalse(fo.snapSetting());
        for (int y : new int[] { 325, 475, 625 }) assertEquals(paper, Host.pixel(act, 550, y));
        Host.drag(act, 400, 550, 700, 550);
        assertNotEquals(paper, Host.pixel(act, 550, 550));
    }

    @Test
    public void aScreenBuiltAgainFindsTheEngineAtItsBarsAndToolsStart() {
        act = Host.start(Host.TABLET);
        u = act.mView.UI().toolUnit();
        Host.screen(act);
        // the grid both times: this bar opens its pulldown upwards, the next one (at the top) downwards
        pull(FloatingOption.BRUSH_SNAP, 3);
        assertEquals(FloatingOption.SNAP_XY, CanvasActivity.nGetSnapMode());
        Host.tap(act, u / 2, (UITab.TOOL_MOVE + 2) * u + u / 2);
        act = Host.start(Host.TABLET);
        assertTrue(act.mView.UI().fo().visible());
        Bitmap off = cell(FloatingOption.BRUSH_SNAP);
        pull(FloatingOption.BRUSH_SNAP, 2);
        assertFalse(off.sameAs(cell(FloatingOption.BRUSH_SNAP)));
    }
}
