/*
 * Taps tab mode's layer panel at offsets from layerPanelRect in tool units u, then checks layer
 * state through the static n* calls and the screen through Host.pixel. The offsets assume this
 * layout: the bottom row holds buttons, the first unit row the opacity slider, the third unit row
 * clipping and lock, and the layer rows start 3u down.
 */
package org.talvavan.layerpainthd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.Rect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Tab mode's layer panel (TabLayer), touched where it draws its rows and buttons. */
@RunWith(RobolectricTestRunner.class)
public class LayerPanelTest {
    @Test
    public void layerAddedFromPanelShowsAndItsVisibilityAndOpacityApply() {
        CanvasActivity act = Host.start(Host.TABLET);
        Rect r = act.mView.UI().Tab().layerPanelRect();
        int u = act.mView.UI().toolUnit();
        // The leftmost bottom button adds a layer, which becomes active as index 1, so the
        // following stroke lands on it.
        Host.tap(act, r.left + u / 2, r.bottom - u / 2);
        assertEquals(2, CanvasActivity.nGetLayerNum());
        assertEquals(1, CanvasActivity.nGetActiveLayer());
        Host.drag(act, 560, 400, 720, 400);
        assertEquals(0xFF000000, Host.pixel(act, 640, 400));

        // 3/4 u into the first layer row hits the top layer's visibility toggle, and the second
        // tap turns it back on.
        int topRow = r.top + 3 * u + u * 3 / 4;
        Host.tap(act, r.left + u / 2, topRow);
        assertFalse(CanvasActivity.nGetLayerVisible(1));
        assertEquals(0xFFFFFFFF, Host.pixel(act, 640, 400));
        Host.tap(act, r.left + u / 2, topRow);
        // A tap 2/5 of the way along the top row sets opacity near half, 127 ± 2. The black stroke
        // over white then reads red 255 - alpha; for example, 127 gives 128.
        Host.tap(act, r.left + r.width() * 2 / 5, r.top + u / 2);
        int alpha = CanvasActivity.nGetLayerAlpha(1);
        assertEquals(127, alpha, 2);
        assertEquals(255 - alpha, Color.red(Host.pixel(act, 640, 400)));
    }

    @Test
    public void layerPanelSetsClippingLockAlphaBlendAndMovesAndDeletes() {
        CanvasActivity act = Host.start(Host.TABLET);
        TabLayer panel = act.mView.UI().Tab().panelLayer();
        Rect r = act.mView.UI().Tab().layerPanelRect();
        int u = act.mView.UI().toolUnit();
        Host.tap(act, r.left + u / 2, r.bottom - u / 2);
        // Clipping is at x = u and lock alpha at 3u, both in the third unit row. The lock is also
        // confirmed by the panel's own bitmap changing at its icon.
        Host.tap(act, r.left + u, r.top + 2 * u + u / 2);
        assertTrue(CanvasActivity.nGetLayerClipping(1));
        int unlocked = panel.view().getPixel(2 * u + u / 3, 2 * u + u / 2);
        Host.tap(act, r.left + 3 * u, r.top + 2 * u + u / 2);
        assertTrue(CanvasActivity.nGetLayerLockAlpha(1));
        assertNotEquals(unlocked, panel.view().getPixel(2 * u + u / 3, 2 * u + u / 2));

        // The centre of the second unit row opens the blend list.
        Host.tap(act, r.centerX(), r.top + u + u / 2);
        Host.clickItem(Host.dialog(act), R.id.listViewShare, 1);
        assertEquals(TabLayer.BLEND_MUL, CanvasActivity.nGetLayerBlend(1));

        // The bottom buttons at 3.5u, 2.5u and 1.5u move the layer down, move it up and delete it.
        // "Layer 2" reaching index 0 and then 1 shows the order, and deleting leaves only "Layer
        // 1".
        Host.tap(act, r.left + 3 * u + u / 2, r.bottom - u / 2);
        assertEquals("Layer 2", CanvasActivity.nGetLayerName(0));
        assertEquals(0, CanvasActivity.nGetActiveLayer());
        Host.tap(act, r.left + 2 * u + u / 2, r.bottom - u / 2);
        assertEquals("Layer 2", CanvasActivity.nGetLayerName(1));
        Host.tap(act, r.left + u + u / 2, r.bottom - u / 2);
        assertEquals(1, CanvasActivity.nGetLayerNum());
        assertEquals("Layer 1", CanvasActivity.nGetLayerName(0));
    }
}
