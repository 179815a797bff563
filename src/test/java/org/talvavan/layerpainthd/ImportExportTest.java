/*
 * Drives the canvas activity's import/export dialog under Robolectric and checks what each list
 * row produces. pick opens the dialog from the menu and clicks a row. HostDocuments.register is
 * called first in every test. answer then hands a file back to the activity and returns the
 * request it answered, whose code the tests compare. Pixel checks go through nClientToImage or
 * nImageToClient because screen and image coordinates differ. As the assertions show, row 0
 * imports a picture, row 1 imports a layered file, row 2 exports one, and rows 3 to 5 export flat
 * images.
 */
package org.talvavan.layerpainthd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ImportExportTest {
    private static void pick(CanvasActivity act, int position) {
        Host.menu(act, R.id.menu_import_export);
        Host.clickItem(Host.dialog(act), R.id.listViewImportExport, position);
    }

    /**
     * Maps a screen point to image coordinates, truncated to int, and reads the exported bitmap
     * there; this relies on the file having the canvas size, which is checked just before each
     * call.
     */
    private static int imagePixel(Bitmap b, CanvasActivity act, float x, float y) {
        float[] p = CanvasActivity.nClientToImage(x, y);
        return b.getPixel((int) p[0], (int) p[1]);
    }

    @Test
    public void imageFromTheGalleryOpensOnTheCanvas() throws Exception {
        HostDocuments.register();
        CanvasActivity act = Host.start(Host.TABLET);
        File png = HostDocuments.png(64, 48, Color.RED);
        pick(act, 0);
        // The 64×48 picture replaces the canvas size, and its centre (32, 24) is mapped back to
        // the screen to read the red.
        assertEquals(100, HostDocuments.answer(act, png).requestCode);
        assertEquals(64, CanvasActivity.nWidth());
        assertEquals(48, CanvasActivity.nHeight());
        float[] c = CanvasActivity.nImageToClient(32, 24);
        assertEquals(Color.RED, Host.pixel(act, c[0], c[1]));
    }

    @Test
    public void exportedPngTransparentPngAndJpegHoldTheDrawing() throws Exception {
        File root = HostDocuments.register();
        CanvasActivity act = Host.start(Host.TABLET);
        Host.drag(act, 560, 400, 720, 400);
        int ink = Host.pixel(act, 640, 400);
        // Expected request codes for rows 3, 4 and 5 in that order. Only i == 2 is JPEG, and only
        // i == 1 keeps transparency, so at 640,300, off the stroke, its alpha is 0 where the
        // others read 0xff.
        int[] codes = {80020, 80021, 80010};
        for (int i = 0; i < 3; i++) {
            File f = new File(root, "out" + i);
            pick(act, 3 + i);
            assertEquals(codes[i], HostDocuments.answer(act, f).requestCode);
            BitmapFactory.Options o = new BitmapFactory.Options();
            Bitmap b = BitmapFactory.decodeStream(new java.io.FileInputStream(f), null, o);
            assertEquals(i == 2 ? "image/jpeg" : "image/png", o.outMimeType);
            assertEquals(CanvasActivity.nWidth(), b.getWidth());
            int at = imagePixel(b, act, 640, 400), off = imagePixel(b, act, 640, 300);
            assertEquals(i == 1 ? 0 : 0xff, Color.alpha(off));
            // JPEG is lossy, so the ink is matched by the summed red and blue difference staying
            // under 16 rather than by equality.
            assertTrue(Math.abs(Color.red(at) - Color.red(ink)) + Math.abs(Color.blue(at) - Color.blue(ink)) < 16);
        }
    }

    @Test
    public void exportedPsdListsItsLayersInIdentifyAndImportsBack() throws Exception {
        File root = HostDocuments.register();
        CanvasActivity act = Host.start(Host.TABLET);
        Host.drag(act, 560, 400, 720, 400);
        CanvasActivity.nAddLayer();
        Host.drag(act, 560, 300, 720, 300);
        int ink = Host.pixel(act, 640, 400), w = CanvasActivity.nWidth();
        // Index 1 is the layer added by nAddLayer, which holds the second stroke at y 300.
        String top = CanvasActivity.nGetLayerName(1);
        File psd = new File(root, "out.psd");
        pick(act, 2);
        assertEquals(80001, HostDocuments.answer(act, psd).requestCode);
        Process p = new ProcessBuilder("identify", "-format", "%l;", psd.getPath()).start();
        // Expects an empty first entry and then each layer's name in stack order, every entry
        // followed by ';'.
        assertEquals(";" + CanvasActivity.nGetLayerName(0) + ";" + top + ";", new String(p.getInputStream().readAllBytes()));

        // Shrinking the canvas to 10×10 first means the width check after the import proves the
        // size came from the file.
        CanvasActivity.nNew(10, 10, 72);
        pick(act, 1);
        assertEquals(80000, HostDocuments.answer(act, psd).requestCode);
        assertEquals(w, CanvasActivity.nWidth());
        assertEquals(2, CanvasActivity.nGetLayerNum());
        assertEquals(top, CanvasActivity.nGetLayerName(1));
        assertEquals(ink, Host.pixel(act, 640, 400));
        assertEquals(ink, Host.pixel(act, 640, 300));

        // A file that was never written makes the import show this toast, and the 10-pixel canvas
        // is left as it was.
        CanvasActivity.nNew(10, 10, 72);
        pick(act, 1);
        HostDocuments.answer(act, new File(root, "gone.psd"));
        assertEquals(10, CanvasActivity.nWidth());
        assertEquals("srcFile not exists", ShadowToast.getTextOfLatestToast());
    }
}
