/*
 * Tests the layer dialog's entries and the layer panel's buttons on a drawn canvas. entry opens
 * the layer menu's dialog and clicks a list position. The results are then read through
 * CanvasActivity's static n* calls or through Host.image and Host.pixel. As the assertions show,
 * positions 0 to 9 are: clear, vertical flip, horizontal flip, picture import, merge down, folder
 * merge, merge all, duplicate, transform and mesh.
 */
package org.talvavan.layerpainthd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class LayerDialogsTest {
    /**
     * Opaque black, the colour the tests expect the drawn stroke to leave in the image.
     */
    private static final int INK = 0xff000000;

    private static void entry(CanvasActivity act, int position) {
        Host.menu(act, R.id.menu_layer);
        Host.clickItem(Host.dialog(act), R.id.listViewShare, position);
    }

    @Test
    public void layerDialogClearsAndFlipsTheLayer() {
        CanvasActivity act = Host.drawn();
        // The point is converted to image coordinates once, so the flips can be checked with
        // mirrored indices. A vertical flip moves y to h - 1 - y, and the horizontal flip that
        // follows moves x to w - 1 - x.
        float[] p = CanvasActivity.nClientToImage(420, 300);
        int x = (int) p[0], y = (int) p[1], w = CanvasActivity.nWidth(), h = CanvasActivity.nHeight();
        Bitmap before = Host.image();
        Host.menu(act, R.id.menu_layer);
        // Cancelling the dialog without a choice must leave the image identical pixel for pixel.
        Host.dialog(act).getDialog().cancel();
        assertTrue(before.sameAs(Host.image()));
        entry(act, 1);
        assertEquals(INK, Host.image().getPixel(x, h - 1 - y));
        entry(act, 2);
        assertEquals(INK, Host.image().getPixel(w - 1 - x, h - 1 - y));
        // After both flips, clearing must remove the ink at the doubly mirrored spot.
        entry(act, 0);
        assertNotEquals(INK, Host.image().getPixel(w - 1 - x, h - 1 - y));
    }

    @Test
    public void layerDialogImportsAPictureAsANewLayer() throws Exception {
        CanvasActivity act = Host.start(Host.PHONE);
        // Opening the phone layer panel first lets the end of the test see the new row drawn in
        // it.
        PhonePanelsTest.bottom(act, PhoneBottom.INDEX_LAYER);
        File png = new File(act.getCacheDir(), "red.png");
        Bitmap red = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        red.eraseColor(0xffff0000);
        // The 40×40 opaque red PNG is written to the cache directory, so a file Uri can be
        // returned as the picked content.
        try (FileOutputStream out = new FileOutputStream(png)) {
            red.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        entry(act, 3);
        // The entry must start an ACTION_GET_CONTENT request for a result. The test answers it
        // with the PNG's Uri and idles so the import runs before the layer count is read.
        ShadowActivity.IntentForResult pick = shadowOf(act).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        shadowOf(act).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        Host.idle();
        assertEquals(2, CanvasActivity.nGetLayerNum());
        assertEquals(0xffff0000, Host.image().getPixel(CanvasActivity.nWidth() / 2, CanvasActivity.nHeight() / 2));
        // the open phone layer panel lists it: a second row under the top panel's three units
        int u = act.mView.UI().Phone().toolUnit();
        Rect r = act.mView.UI().Phone().layer().rect();
        assertEquals(0xFFFFFFFF, Host.screen(act).getPixel(r.left + u / 8, r.top + 3 * u + u * 9 / 4));
    }

    @Test
    public void layerDialogMergesDownFolderAndAll() {
        CanvasActivity act = Host.drawn();
        CanvasActivity.nAddLayer();
        // With the stroke layer plus one added layer, merge down leaves a single layer.
        entry(act, 4);
        assertEquals(1, CanvasActivity.nGetLayerNum());
        CanvasActivity.nAddLayer();
        // One layer, an added layer and a folder make three. The folder merge keeps the count at
        // three, and the active entry then reports a nonzero bpp.
        CanvasActivity.nAddLayerFolder();
        entry(act, 5);
        assertEquals(3, CanvasActivity.nGetLayerNum());
        assertNotEquals(0, CanvasActivity.nGetLayerBpp(CanvasActivity.nGetActiveLayer()));
        entry(act, 6);
        assertEquals(1, CanvasActivity.nGetLayerNum());
        // Merge all leaves one layer, and the original stroke still shows at 550,300.
        assertEquals(INK, Host.pixel(act, 550, 300));
    }

    @Test
    public void layerDialogDuplicatesTheLayer() {
        CanvasActivity act = Host.drawn();
        entry(act, 7);
        assertEquals(2, CanvasActivity.nGetLayerNum());
        // Hiding layer 0 leaves only the copy visible, so ink on the stroke's row proves the
        // duplicate holds it.
        CanvasActivity.nSetLayerVisible(0, false);
        assertEquals(INK, Host.image().getPixel(CanvasActivity.nWidth() / 2, (int) CanvasActivity.nClientToImage(550, 300)[1]));
    }

    @Test
    public void layerDialogStartsTransformAndMesh() {
        CanvasActivity act = Host.drawn();
        entry(act, 8);
        // Transform starts a selection transform with tool 6. It is cancelled through the view so
        // that the mesh entry starts from no transform.
        assertTrue(CanvasActivity.nSelectTransforming());
        assertEquals(6, CanvasActivity.nGetTool());
        act.mView.cancelTransform();
        entry(act, 9);
        // Cancel on the mesh dialog must not start a transform. OK with 3 columns and 4 rows
        // starts it and stores both counts on the activity.
        Host.click(Host.dialog(act), R.id.buttonCancel);
        assertFalse(CanvasActivity.nSelectTransforming());
        entry(act, 9);
        DialogFragment d = Host.dialog(act);
        ((EditText) d.getView().findViewById(R.id.editColumn)).setText("3");
        ((EditText) d.getView().findViewById(R.id.editRow)).setText("4");
        Host.click(d, R.id.buttonOk);
        assertTrue(CanvasActivity.nSelectTransforming());
        assertEquals(3, act.mMeshColumn);
        assertEquals(4, act.mMeshRow);
    }

    @Test
    public void layerPanelNameButtonRenamesTheLayer() {
        // The preference is committed before the activity starts; the tap at 1256,407 relies on
        // the layout with it on.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean(MySetting.KEY_LAYER_WIDE, true).commit();
        CanvasActivity act = Host.drawn();
        String name = CanvasActivity.nGetLayerName(0);
        Host.tap(act, 1256, 407);
        DialogFragment d = Host.dialog(act);
        ((EditText) d.getView().findViewById(R.id.editText)).setText("Ink");
        // Cancel discards the typed text, and only OK renames layer 0.
        Host.click(d, R.id.buttonCancel);
        assertEquals(name, CanvasActivity.nGetLayerName(0));
        Host.tap(act, 1256, 407);
        d = Host.dialog(act);
        ((EditText) d.getView().findViewById(R.id.editText)).setText("Ink");
        Host.click(d, R.id.buttonOk);
        assertEquals("Ink", CanvasActivity.nGetLayerName(0));
    }

    @Test
    public void layerPanelEditButtonSetsTheEffect() {
        CanvasActivity act = Host.drawn();
        // The same steps run with Cancel and then OK. The effect type must stay 0 after Cancel;
        // after OK it is 1, with px 5 from the spinner and the text field.
        for (int button : new int[] { R.id.buttonCancel, R.id.buttonOk }) {
            Host.tap(act, 1254, 179);
            DialogFragment d = Host.dialog(act);
            ((Spinner) d.getView().findViewById(R.id.spinnerEffect)).setSelection(1);
            ((EditText) d.getView().findViewById(R.id.editPx)).setText("5");
            Host.click(d, button);
            if (button == R.id.buttonCancel) assertEquals(0, CanvasActivity.nGetLayerEffectType(0));
        }
        assertEquals(1, CanvasActivity.nGetLayerEffectType(0));
        assertEquals(5, CanvasActivity.nGetLayerEffectPx(0));
    }

    @Test
    public void layerPanelBlendRowSetsLayerAndFolderBlend() {
        CanvasActivity act = Host.drawn();
        // This tap opens the blend list for a layer, and row 1 sets BLEND_MUL. After a folder is
        // added and afterEditCanvas is called, the same tap opens DialogBlendFolder instead, whose
        // row 0 sets BLEND_THROUGH.
        Host.tap(act, 1180, 75);
        Host.clickItem(Host.dialog(act), R.id.listViewShare, 1);
        assertEquals(TabLayer.BLEND_MUL, CanvasActivity.nGetLayerBlend(0));
        CanvasActivity.nAddLayerFolder();
        act.afterEditCanvas();
        Host.tap(act, 1180, 75);
        assertTrue(Host.dialog(act) instanceof DialogBlendFolder);
        Host.clickItem(Host.dialog(act), R.id.listViewShare, 0);
        assertEquals(TabLayer.BLEND_THROUGH, CanvasActivity.nGetLayerBlend(CanvasActivity.nGetActiveLayer()));
    }
}
