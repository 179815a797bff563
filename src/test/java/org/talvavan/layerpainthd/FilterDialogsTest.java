package org.talvavan.layerpainthd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.DialogFragment;
import android.graphics.Color;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FilterDialogsTest {
    /** Starts with a red stroke: the colour square's top right corner, then the brush. */
    private static CanvasActivity redDrawn() {
        CanvasActivity act = Host.start(Host.TABLET);
        Host.drag(act, 186, 52, 190, 50);
        Host.tap(act, 24, 120);
        Host.drag(act, 400, 300, 700, 300);
        return act;
    }

    private static DialogFragment filter(CanvasActivity act, int position) {
        Host.menu(act, R.id.menu_filter);
        Host.clickItem(Host.dialog(act), R.id.listViewShare, position);
        return Host.dialog(act);
    }

    /** Opens the filter's dialog again and cancels it: what stays is what OK applied, not a preview. */
    private static void reopenAndCancel(CanvasActivity act, int position) {
        filter(act, position).getDialog().cancel();
        Host.idle();
    }

    private static void seek(DialogFragment d, int id, int progress) {
        ((SeekBar) d.getView().findViewById(id)).setProgress(progress);
        Host.idle();
    }

    @Test
    public void hueDialogPreviewsAppliesAndCancelKeepsTheCanvas() {
        CanvasActivity act = redDrawn();
        int red = Host.pixel(act, 550, 300);
        DialogFragment d = filter(act, 0);
        seek(d, R.id.seekHue, 300);
        assertTrue(Color.green(Host.pixel(act, 550, 300)) > 200);
        d.getDialog().cancel();
        Host.idle();
        assertEquals(red, Host.pixel(act, 550, 300));
        d = filter(act, 0);
        seek(d, R.id.seekHue, 300);
        Host.click(d, R.id.buttonOk);
        reopenAndCancel(act, 0);
        assertTrue(Color.green(Host.pixel(act, 550, 300)) > 200);
    }

    /** The gauss and mosaic dialogs: the preview shows at once and with each change, cancel undoes it, OK applies. */
    @Test
    public void gaussAndMosaicDialogsPreviewAndApply() throws Exception {
        for (int position = 1; position <= 2; position++) {
            CanvasActivity act = redDrawn();
            int near = Host.pixel(act, 550, 306);
            DialogFragment d = filter(act, position);
            assertNotEquals(near, Host.pixel(act, 550, 306));
            Host.click(d, R.id.buttonCancel);
            assertEquals(near, Host.pixel(act, 550, 306));
            d = filter(act, position);
            seek(d, R.id.seekValue, 29);
            int preview = Host.pixel(act, 550, 310);
            assertNotEquals(Color.WHITE, preview);
            Host.click(d, R.id.buttonOk);
            Host.settle();
            reopenAndCancel(act, position);
            assertEquals(preview, Host.pixel(act, 550, 310));
        }
    }

    @Test
    public void linesEntryOpensTheLinesPanel() {
        CanvasActivity act = redDrawn();
        filter(act, 3);
        assertEquals(5, act.mView.UI().filterMode());
    }

    @Test
    public void monoCloudAndSandChangeTheLayer() throws Exception {
        CanvasActivity act = redDrawn();
        filter(act, 4);
        int mono = Host.pixel(act, 550, 300);
        assertTrue(Color.red(mono) == Color.green(mono) && Color.green(mono) == Color.blue(mono));
        for (int position = 5; position <= 6; position++) {
            int before = Host.pixel(act, 300, 600);
            filter(act, position);
            Host.settle();
            assertNotEquals(before, Host.pixel(act, 300, 600));
        }
    }
}
