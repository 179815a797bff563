/*
 * Checks sharing in both directions. Sharing the canvas in each offered format must hand a chooser
 * a content Uri whose bytes match the file written to the temp folder. An image received through
 * ACTION_SEND must open as a new drawing without overwriting the one saved last.
 */
package org.talvavan.layerpainthd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    @Test
    public void shareHandsTheChooserAProviderUriOfEachKindWrittenUnderTmp() throws Exception {
        CanvasActivity act = Host.start(Host.TABLET);
        Host.drag(act, 560, 400, 720, 400);
        // Index i matches row i of the share list. Rows 0 and 1 both write share_tmp.png, and only
        // the paper's alpha tells them apart.
        String[] names = {"share_tmp.png", "share_tmp.png", "share_tmp.jpg", "share_tmp.mdp", "share_tmp.psd"};
        // Each entry is the first three bytes expected for that format. They are read as
        // ISO-8859-1 below, so each byte maps to exactly one char.
        String[] magic = {"\u0089PN", "\u0089PN", "\u00ff\u00d8\u00ff", "SMD", "8BP"};
        for (int i = 0; i < 5; i++) {
            Host.menu(act, R.id.menu_share);
            Host.clickItem(Host.dialog(act), R.id.listViewShare, i);
            Intent chooser = shadowOf(act).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, send.getAction());
            Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
            // The authority is the package name plus .provider, so the Uri has to come from the
            // app's own content provider and not from a file path.
            assertEquals(act.getPackageName() + ".provider", uri.getAuthority());
            byte[] got;
            try (InputStream in = act.getContentResolver().openInputStream(uri)) {
                got = in.readAllBytes();
            }
            // The bytes served through the provider must equal the temp file byte for byte, so the
            // provider serves the file that was just written.
            assertArrayEquals(Files.readAllBytes(new File(act.mView.getTmpFolder() + names[i]).toPath()), got);
            assertEquals(magic[i], new String(got, 0, 3, "ISO-8859-1"));
            // the paper is white in the PNG and transparent in the transparent PNG
            if (i < 2) assertEquals(i == 0 ? 0xFF : 0, Color.alpha(BitmapFactory.decodeByteArray(got, 0, got.length).getPixel(0, 0)));
        }
    }

    @Test
    public void imageSentToTheAppOpensOnTheCanvasAndSavesAsANewFile() throws Exception {
        // The bytes of this saved drawing are kept so the last assertion can prove the received
        // image did not overwrite it.
        CanvasActivity open = Host.drawn();
        Host.menu(open, R.id.menu_save);
        File kept = new File(open.mView.getAppFolder() + open.getFilename());
        byte[] drawing = Files.readAllBytes(kept.toPath());
        HostDocuments.register();
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/png")
                .putExtra(Intent.EXTRA_STREAM, HostDocuments.uri(HostDocuments.png(40, 30, Color.BLUE)));
        CanvasActivity act = Host.launch(Host.TABLET, send).get();
        assertEquals(40, CanvasActivity.nWidth());
        assertEquals(30, CanvasActivity.nHeight());
        // The image centre (20, 15) is mapped to view coordinates, so the pixel check does not
        // depend on the current zoom or scroll.
        float[] c = CanvasActivity.nImageToClient(20, 15);
        assertEquals(Color.BLUE, Host.pixel(act, c[0], c[1]));
        Host.menu(act, R.id.menu_save);
        assertNotEquals(kept.getName(), act.getFilename());
        assertArrayEquals(drawing, Files.readAllBytes(kept.toPath()));
    }
}
