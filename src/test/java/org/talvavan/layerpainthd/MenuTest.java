/*
 * Walks every option-menu item of the tablet canvas and checks what it reaches. Dialog items must
 * show the expected DialogFragment class, which is dismissed and idled before the next item. Open
 * and Settings must start activities the package manager resolves, and Help must start a view
 * intent on getHelpUrl. The remaining items act on the canvas and are checked by pixels, by a
 * saved file and by the UI mode.
 */
package org.talvavan.layerpainthd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {
    @Test
    public void everyMenuItemReachesItsHandlerAndWhatItOpensExists() {
        CanvasActivity act = Host.start(Host.TABLET);
        // Each pair is a menu id and the exact class of the dialog it must show.
        Object[][] dialogs = { { R.id.menu_new, DialogNew.class }, { R.id.menu_share, DialogShare.class },
                { R.id.menu_import_export, DialogImportExport.class }, { R.id.menu_saveas, DialogSaveAs.class },
                { R.id.menu_canvas, DialogCanvas.class }, { R.id.menu_layer, DialogLayer.class },
                { R.id.menu_filter, DialogFilter.class }, { R.id.menu_updates, DialogUpdates.class },
                { R.id.menu_others, DialogEtc.class } };
        for (Object[] m : dialogs) {
            Host.menu(act, (Integer) m[0]);
            DialogFragment d = Host.dialog(act);
            assertEquals(m[1], d.getClass());
            assertTrue(d.getDialog().isShowing());
            d.dismiss();
            // Idling lets the dismissal finish, so the next Host.dialog lookup is not left holding
            // this one.
            Host.idle();
        }
        Object[][] activities = { { R.id.menu_open, GalleryActivity.class }, { R.id.menu_settings, PrefActivity.class } };
        for (Object[] m : activities) {
            Host.menu(act, (Integer) m[0]);
            Intent i = shadowOf(act).getNextStartedActivity();
            assertEquals(((Class<?>) m[1]).getName(), i.getComponent().getClassName());
            // A non-null resolve shows the started component is registered in the app.
            assertNotNull(act.getPackageManager().resolveActivity(i, 0));
        }
        Host.menu(act, R.id.menu_help);
        Intent help = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        assertEquals(act.getHelpUrl(), help.getDataString());

        // Clear must bring back the paper colour read before the stroke.
        int paper = Host.pixel(act, 640, 400);
        Host.drag(act, 560, 400, 720, 400);
        Host.menu(act, R.id.menu_clear);
        assertEquals(paper, Host.pixel(act, 640, 400));
        // menu_bg is applied twice: the first call changes the rendered canvas, and the second
        // restores the saved copy exactly.
        Bitmap plain = act.mView.getCanvas().copy(Bitmap.Config.ARGB_8888, false);
        Host.menu(act, R.id.menu_bg);
        assertFalse(plain.sameAs(act.mView.getCanvas()));
        Host.menu(act, R.id.menu_bg);
        assertTrue(plain.sameAs(act.mView.getCanvas()));
        Host.menu(act, R.id.menu_save);
        // Save writes a file named getFilename() in the app folder.
        assertTrue(new File(act.mView.getAppFolder(), act.getFilename()).isFile());
        Host.menu(act, R.id.menu_ui);
        // menu_ui switches the UI mode from the tablet layout to mode 1.
        assertEquals(1, act.mView.UI().mMode);
    }
}
