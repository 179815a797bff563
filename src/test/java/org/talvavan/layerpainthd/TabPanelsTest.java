/*
 * Each test starts a tablet-sized canvas and drives the tab panels by tapping and dragging at
 * points computed from the panels' own rectangles and the tool unit, so the tests follow layout
 * changes. Results are read back from panel state, from native view values, or from canvas pixels
 * under a test stroke.
 */
package org.talvavan.layerpainthd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.DialogFragment;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.preference.PreferenceManager;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Tab mode: the tool bar, navigator, zoom and rotate buttons, colour wheel and palette. */
@RunWith(RobolectricTestRunner.class)
public class TabPanelsTest {
    @Test
    public void toolBarPicksEachTool() {
        CanvasActivity act = Host.start(Host.TABLET);
        UITab tab = act.mView.UI().Tab();
        int u = act.mView.UI().toolUnit();
        Rect bar = tab.toolRect();
        // The loop counts down by one from TOOL_WAND to TOOL_BRUSH, so it visits every tool
        // constant between them.
        for (int tool = UITab.TOOL_WAND; tool >= UITab.TOOL_BRUSH; tool--) {
            // The slot of tool t starts (t + 2) units below the bar top, and y is its middle: with
            // u = 48, tool 0 is at top + 120. The bar pixel at x 3 is saved so the test can show
            // that the slot is redrawn once the tool is picked.
            int y = bar.top + (tool + 2) * u + u / 2, slot = tab.toolBar().getPixel(3, y);
            Host.tap(act, bar.left + u / 2, y);
            assertEquals(tool, tab.getTool());
            assertNotEquals(slot, tab.toolBar().getPixel(3, y));
        }
    }

    @Test
    public void navigatorMovesTheViewAndItsButtonsZoomAndRotate() throws Exception {
        // KEY_NAVI is stored before the start, so the canvas reads it and comes up with the
        // navigator shown.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean(MySetting.KEY_NAVI, true).commit();
        CanvasActivity act = Host.start(Host.TABLET);
        UITab tab = act.mView.UI().Tab();
        int w = act.mView.getWidth(), h = act.mView.getHeight(), u = act.mView.UI().toolUnit();
        Rect navi = tab.naviPanelRect();
        // Dragging from the navigator's centre to its quarter point must put the screen centre
        // near a quarter of the image on each axis, within 8 pixels.
        Host.drag(act, navi.centerX(), navi.centerY(), navi.left + navi.width() / 4, navi.top + navi.height() / 4);
        float[] centre = CanvasActivity.nClientToImage(w / 2, h / 2);
        assertEquals(CanvasActivity.nWidth() / 4f, centre[0], 8);
        assertEquals(CanvasActivity.nHeight() / 4f, centre[1], 8);

        Rect buttons = tab.naviPanel2Rect();
        float zoom = CanvasActivity.nViewZoom();
        // The first button, half a unit below the top, zooms in by 1.25.
        Host.tap(act, buttons.centerX(), buttons.top + u / 2);
        // The new zoom is read only after PanelNavi2.FIX_TIME has passed and a frame has been
        // drawn, which is why the test sleeps and then draws off screen.
        Thread.sleep(PanelNavi2.FIX_TIME + 100);
        act.mView.draw(new Canvas(Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)));
        assertEquals(zoom * 1.25f, CanvasActivity.nViewZoom(), 0.001);

        // The third button starts rotation. The drag from right of centre to below centre is a
        // quarter turn, which nViewRot must report as 1.5 pi within 0.02.
        Host.tap(act, buttons.centerX(), buttons.top + 2 * u + u / 2);
        Host.drag(act, w / 2 + 200, h / 2 + 1, w / 2 + 1, h / 2 + 200);
        Rect ok = act.mView.UI().rotOkRect();
        // rotOkRect is relative to the rotation UI, which sits centred in the view, so the rect is
        // shifted by that UI's top-left corner.
        ok.offset(w / 2 - act.mView.UI().rotUI().getWidth() / 2, h / 2 - act.mView.UI().rotUI().getHeight() / 2);
        Host.tap(act, ok.centerX(), ok.centerY());
        assertEquals(1.5 * Math.PI, CanvasActivity.nViewRot(), 0.02);
    }

    @Test
    public void colourWheelAndPaletteSetTheColour() {
        CanvasActivity act = Host.start(Host.TABLET);
        UITab tab = act.mView.UI().Tab();
        Rect wheel = tab.colorPanelRect(), buttons = tab.colorPanel2Rect(), palette = tab.palettePanelRect();
        // r = wheel width * 41 / 96, so a 96 px wheel gives 41. Each palette button is a square
        // cell 4/5 of the button column's width.
        int r = wheel.width() * 41 / 96, cell = buttons.width() * 4 / 5;
        // Dragging from the centre to the top-right corner must pick pure red, which the following
        // stroke checks.
        Host.drag(act, wheel.centerX(), wheel.centerY(), wheel.right, wheel.top);
        Host.drag(act, 500, 300, 700, 300);
        assertEquals(0xFFFF0000, Host.pixel(act, 600, 300));
        // Dragging from r below the centre to r left of it moves the colour to cyan.
        Host.drag(act, wheel.centerX(), wheel.centerY() + r, wheel.centerX() - r, wheel.centerY());
        Host.drag(act, 500, 340, 700, 340);
        assertEquals(0xFF00FFFF, Host.pixel(act, 600, 340));

        // The third cell, 2.5 cells down, adds the current cyan to the palette at index 2.
        Host.tap(act, buttons.centerX(), buttons.top + 2 * cell + cell / 2);
        assertEquals(Integer.valueOf(0xFF00FFFF), tab.panelPalette().Colors().get(2));
        // A tap at 3/16 of the palette width selects a white swatch, which the vertical stroke
        // confirms.
        Host.tap(act, palette.left + palette.width() * 3 / 16, palette.top + palette.height() / 4);
        Host.drag(act, 600, 280, 600, 360);
        assertEquals(0xFFFFFFFF, Host.pixel(act, 600, 300));
        // The fifth cell removes an entry. The palette drops to two entries with cyan now at index
        // 1, so the removed entry was in front of it.
        Host.tap(act, buttons.centerX(), buttons.top + 4 * cell + cell / 2);
        assertEquals(2, tab.panelPalette().Colors().size());
        assertEquals(Integer.valueOf(0xFF00FFFF), tab.panelPalette().Colors().get(1));
    }

    @Test
    public void paletteAddsColourThroughDialog() {
        CanvasActivity act = Host.start(Host.TABLET);
        UITab tab = act.mView.UI().Tab();
        Rect buttons = tab.colorPanel2Rect();
        int cell = buttons.width() * 4 / 5;
        // The fourth cell opens the palette dialog. R 10 and B 200, with G left at 0, give
        // 0xFF0A00C8.
        Host.tap(act, buttons.centerX(), buttons.top + 3 * cell + cell / 2);
        DialogFragment d = Host.dialog(act);
        ((SeekBar) d.getView().findViewById(R.id.seekBarPaletteR)).setProgress(10);
        ((SeekBar) d.getView().findViewById(R.id.seekBarPaletteB)).setProgress(200);
        d.getView().findViewById(R.id.buttonOk).performClick();
        Host.idle();
        assertEquals(Integer.valueOf(0xFF0A00C8), tab.panelPalette().Colors().get(2));
        Rect palette = tab.palettePanelRect();
        // 5/16 of the width is one swatch to the right of the 3/16 tap above, which is index 2,
        // where the new colour was added.
        Host.tap(act, palette.left + palette.width() * 5 / 16, palette.top + palette.height() / 4);
        Host.drag(act, 500, 300, 700, 300);
        assertEquals(0xFF0A00C8, Host.pixel(act, 600, 300));
    }
}
