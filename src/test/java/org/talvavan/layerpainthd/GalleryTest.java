package org.talvavan.layerpainthd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {
    private static void saveAs(CanvasActivity act, String name) {
        Host.menu(act, R.id.menu_saveas);
        DialogFragment d = Host.dialog(act);
        ((EditText) d.getView().findViewById(R.id.editText)).setText(name);
        Host.click(d, R.id.buttonOk);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void openListsTheSavedFilesAndATapOpensOne() throws Exception {
        ActivityController<CanvasActivity> canvas = Host.launch(Host.TABLET, null);
        CanvasActivity act = canvas.get();
        Host.tap(act, 24, 120);
        Host.drag(act, 400, 300, 700, 300);
        CanvasActivity.nAddLayer();
        int w = CanvasActivity.nWidth(), h = CanvasActivity.nHeight();
        saveAs(act, "stroke");
        new File(AppMisc.getSaveFolder(act) + "stroke.mdp").setLastModified(1000000000000L);
        act.mView.newCanvas(300, 200, 72, false);
        saveAs(act, "empty");
        new FileOutputStream(new File(AppMisc.getSaveFolder(act) + "note.png")).close();

        Host.menu(act, R.id.menu_open);
        Intent in = shadowOf(act).getNextStartedActivity();
        canvas.pause().stop();
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, in).setup().get();
        ListView list = gallery.findViewById(R.id.listViewGallery);
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("stroke.mdp", text(row, R.id.textViewGalleryFile));
        assertEquals(w + " * " + h + " px", text(row, R.id.textViewGallerySize));
        assertEquals(new java.text.SimpleDateFormat("yyyy/MM/dd HH:mm").format(new java.util.Date(1000000000000L)),
                text(row, R.id.textViewGalleryDate));
        Bitmap thumb = ((BitmapDrawable) ((ImageView) row.findViewById(R.id.imageViewGallery)).getDrawable()).getBitmap();
        assertEquals(196, thumb.getWidth());
        assertTrue(Color.red(thumb.getPixel(98, thumb.getHeight() * 300 / 736)) < 128);
        assertEquals("300 * 200 px", text(list.getAdapter().getView(0, null, list), R.id.textViewGallerySize));

        list.performItemClick(row, 1, 1);
        assertTrue(gallery.isFinishing());
        canvas.restart().start().resume();
        Host.idle();
        assertEquals(w, CanvasActivity.nWidth());
        assertEquals(2, CanvasActivity.nGetLayerNum());
        assertEquals("stroke.mdp", act.getFilename());
        assertEquals(0xff000000, Host.pixel(act, 550, 300));
    }
}
