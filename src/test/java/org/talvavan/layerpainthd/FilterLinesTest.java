package org.talvavan.layerpainthd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FilterLinesTest {
    @Test
    public void linesPanelPreviewsOnTheCanvasAndOkAppliesIt() {
        CanvasActivity act = Host.start(Host.TABLET);
        UI ui = act.mView.UI();
        Host.drag(act, 170, 60, 175, 62);
        Host.drag(act, 560, 400, 720, 400);
        int before = Host.pixel(act, 640, 400);
        Host.menu(act, R.id.menu_filter);
        Host.clickItem(Host.dialog(act), R.id.listViewShare, 3);
        int preview = Host.pixel(act, 640, 400);
        assertNotEquals(before, preview);
        // the panel, six units wide from a unit below the top: min, mid and max sliders, then OK
        int u = ui.toolUnit(), left = (ui.mWidth - u * 6) / 2, maxY = u * 3 + u / 2;
        Host.drag(act, left + u * 2 + (u * 4 - u / 2) * 3 / 4, maxY, left + u * 6, maxY);
        assertEquals(100, ui.mFilterLines.getMax());
        int moved = Host.pixel(act, 640, 400);
        assertNotEquals(preview, moved);
        Host.tap(act, ui.mWidth / 2, u * 4 + u / 2);
        assertFalse(ui.openingFilter());
        assertEquals(moved, Host.pixel(act, 640, 400));
        act.mView.doUndo();
        assertEquals(before, Host.pixel(act, 640, 400));
    }

    @Test
    public void linesAtMinZeroMidHalfMaxFullKeepALightPink() throws Exception {
        HostDocuments.register();
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/png")
                .putExtra(Intent.EXTRA_STREAM, HostDocuments.uri(HostDocuments.png(40, 30, 0xFFFFAAC8)));
        CanvasActivity act = Host.launch(Host.TABLET, send).get();
        UI ui = act.mView.UI();
        Host.menu(act, R.id.menu_filter);
        Host.clickItem(Host.dialog(act), R.id.listViewShare, 3);
        int u = ui.toolUnit(), left = (ui.mWidth - u * 6) / 2;
        Host.drag(act, left + u * 3, u + u / 2, left, u + u / 2);
        Host.drag(act, left + u * 5, u * 3 + u / 2, left + u * 6, u * 3 + u / 2);
        float[] c = CanvasActivity.nImageToClient(20, 15);
        assertEquals(0xFFFFAAC8, Host.pixel(act, c[0], c[1]));
    }
}
