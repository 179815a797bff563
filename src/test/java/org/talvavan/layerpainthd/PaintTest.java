package org.talvavan.layerpainthd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PaintTest {
    @Test
    public void strokeShowsOnTheCanvasAndUndoTakesItBack() {
        CanvasActivity act = Host.start(Host.TABLET);
        int before = Host.pixel(act, 640, 400);
        Host.drag(act, 560, 400, 720, 400);
        assertNotEquals(before, Host.pixel(act, 640, 400));
        act.mView.doUndo();
        assertEquals(before, Host.pixel(act, 640, 400));
    }
}
