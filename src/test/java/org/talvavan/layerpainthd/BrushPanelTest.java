/*
 * Drives the tablet brush panel with simulated taps and checks two things: the panel's list model
 * (TabOption) and the native brush values read through CanvasActivity's static getters. The small
 * helpers turn list rows and the bottom button strip into screen points taken from the panel
 * rectangle and the tool unit. This makes every tap land in one cell of that layout: the size band
 * is the first unit, the opacity band the second, list rows start two units down, and the buttons
 * fill the last unit. Each test starts a fresh activity. The restart test also needs the brush
 * state stored on pause and stop to be read back by a second start.
 */
package org.talvavan.layerpainthd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.widget.EditText;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowInstrumentation;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;

/** Tab mode's brush panel (TabOption) and the brush dialogs it opens. */
@RunWith(RobolectricTestRunner.class)
public class BrushPanelTest {
    /**
     * The tool unit is the pixel length that all of the panel geometry below is measured in.
     */
    private static int u(CanvasActivity act) { return act.mView.UI().toolUnit(); }
    private static Rect panel(CanvasActivity act) { return act.mView.UI().Tab().optionPanelRect(); }
    private static TabOption brushes(CanvasActivity act) { return act.mView.UI().Tab().panelOption(); }

    /** A tap on row i of the list, at x from the panel's left. */
    private static void row(CanvasActivity act, int i, int x) {
        // Rows are two thirds of a unit tall, and the tap hits a row's vertical middle; with u =
        // 60, h = 40, so row 2 is tapped at top + 120 + 80 + 20 = top + 220.
        int h = u(act) * 2 / 3;
        Host.tap(act, panel(act).left + x, panel(act).top + 2 * u(act) + i * h + h / 2);
    }

    /** A tap on button i (add, delete, up, down) under the list. */
    private static void op(CanvasActivity act, int i) {
        // Buttons are one unit wide and sit left to right from the panel's left edge, centred in
        // the panel's last unit of height; with u = 60, button 1 is tapped at left + 90, bottom -
        // 30.
        Host.tap(act, panel(act).left + i * u(act) + u(act) / 2, panel(act).bottom - u(act) / 2);
    }

    @Test
    public void brushPickedResizedAndMadeMoreOpaqueOnThePanel() {
        CanvasActivity act = Host.start(Host.TABLET);
        Rect r = panel(act);
        // A tap in the middle of a row only selects that brush, and selecting it pushes the
        // brush's size and opacity into the native state checked below.
        row(act, 2, r.width() / 2);
        assertEquals(2, brushes(act).currentBrushIndex());
        assertEquals(5f, CanvasActivity.nGetBrushSize(), 0.001);
        assertEquals(0.7f, CanvasActivity.nGetBrushOpacity(), 0.001);
        // A tap halfway across the first unit band sets the size; the tolerance of 1 allows for
        // rounding when the touch position becomes a size.
        Host.tap(act, r.left + r.width() / 2, r.top + u(act) / 2);
        assertEquals(30f, CanvasActivity.nGetBrushSize(), 1);
        // A tap at nine tenths of the second band gives opacity 0.9. Checking the stored brush as
        // well shows that the change is written back to the list entry, not only to the native
        // brush.
        Host.tap(act, r.left + r.width() * 9 / 10, r.top + u(act) * 3 / 2);
        assertEquals(0.9f, CanvasActivity.nGetBrushOpacity(), 0.01);
        assertEquals(0.9f, brushes(act).currentBrush().mOpacity, 0.01);
    }

    @Test
    public void brushEditedInDialogAndCancelPutsItBack() {
        CanvasActivity act = Host.start(Host.TABLET);
        // A tap 4 px in from the right edge of row 0 opens the brush edit dialog instead of just
        // selecting the row.
        row(act, 0, panel(act).width() - 4);
        DialogFragment d = Host.dialog(act);
        SeekBar size = (SeekBar) d.getView().findViewById(R.id.seekBarBrushSize);
        size.setProgress(40);
        // The test invokes the stop-tracking callback by hand, the step a finger lifting would
        // trigger, so whatever the dialog does there also runs.
        shadowOf(size).getOnSeekBarChangeListener().onStopTrackingTouch(size);
        ((EditText) d.getView().findViewById(R.id.editTextBrushName)).setText("Mine");
        d.getView().findViewById(R.id.buttonBrushOk).performClick();
        assertEquals("Mine", brushes(act).currentBrush().mName);
        assertEquals(40f, CanvasActivity.nGetBrushSize(), 0.001);

        row(act, 0, panel(act).width() - 4);
        d = Host.dialog(act);
        size = (SeekBar) d.getView().findViewById(R.id.seekBarBrushSize);
        // The second edit sets 90 but is cancelled. Cancel must restore both the stored radius mR
        // and the native size to 40, the values committed by the first OK.
        size.setProgress(90);
        shadowOf(size).getOnSeekBarChangeListener().onStopTrackingTouch(size);
        d.getView().findViewById(R.id.buttonBrushCancel).performClick();
        assertEquals(40f, brushes(act).currentBrush().mR, 0.001);
        assertEquals(40f, CanvasActivity.nGetBrushSize(), 0.001);
    }

    @Test
    public void penAndGalleryBitmapBrushAdded() throws Exception {
        CanvasActivity act = Host.start(Host.TABLET);
        int n = brushes(act).currentBrushNum();
        // Button 0 is add. It opens the DialogAddBrush type list, and for the pen entry the count
        // rises only after OK in the edit dialog that follows.
        op(act, 0);
        Host.clickItem(Host.dialog(act), R.id.listViewShare, DialogAddBrush.IDX_PEN);
        ((DialogFragment) Host.dialog(act)).getView().findViewById(R.id.buttonBrushOk).performClick();
        assertEquals(n + 1, brushes(act).currentBrushNum());
        assertEquals(act.getString(R.string.bn_pen), brushes(act).currentBrush().mName);

        op(act, 0);
        Host.clickItem(Host.dialog(act), R.id.listViewShare, DialogAddBrush.IDX_BITMAP);
        // Picking the bitmap entry starts a gallery pick for a result; Robolectric records that
        // intent so the test can answer it.
        ShadowActivity.IntentForResult gallery = shadowOf(act).getNextStartedActivityForResult();
        assertEquals(CanvasActivity.REQUEST_GALLERY_BRUSH_BITMAP, gallery.requestCode);
        // A 32x32 PNG is served through the shadow content resolver at the URI that the pick
        // returns, so the activity decodes real image bytes.
        Bitmap image = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri uri = Uri.parse("content://media/external/images/media/7");
        shadowOf(act.getContentResolver()).registerInputStreamSupplier(uri,
                () -> new ByteArrayInputStream(png.toByteArray()));
        // receiveResult routes the answer, with its request code, into the activity's result
        // handling. That handling opens the edit dialog confirmed on the next line.
        shadowOf(act).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(uri));
        ((DialogFragment) Host.dialog(act)).getView().findViewById(R.id.buttonBrushOk).performClick();
        BrushProperty b = brushes(act).currentBrush();
        assertEquals(n + 2, brushes(act).currentBrushNum());
        // Type 3 and native mode 3 are the values expected for the bitmap brush. The picked image
        // must have been copied into the brush bitmap folder under mBitmapName.
        assertEquals(3, b.mType);
        assertEquals(3, CanvasActivity.nGetBrushMode());
        assertTrue(new File(act.mView.getBrushBitmapFolder() + b.mBitmapName).exists());
    }

    @Test
    public void brushDeletedAfterCautionMovedAndBroughtBackByInit() {
        CanvasActivity act = Host.start(Host.TABLET);
        TabOption o = brushes(act);
        int n = o.currentBrushNum();
        String second = o.currentBrushList().get(1).mName;
        // Button 1 is delete, and it first asks for confirmation; the count drops only after OK.
        op(act, 1);
        assertEquals(n, o.currentBrushNum());
        ((DialogFragment) Host.dialog(act)).getView().findViewById(R.id.buttonOk).performClick();
        assertEquals(n - 1, o.currentBrushNum());
        // Deleting the current brush at index 0 makes the former second brush current.
        assertEquals(second, o.currentBrush().mName);

        // Button 3 moves the current brush one place down and the selection follows it; button 2
        // moves it back up.
        op(act, 3);
        assertEquals(1, o.currentBrushIndex());
        assertEquals(second, o.currentBrushList().get(1).mName);
        op(act, 2);
        assertEquals(0, o.currentBrushIndex());
        assertEquals(second, o.currentBrushList().get(0).mName);

        // Entry 0 of the others list restores the default brush list after confirmation: pen
        // first, original count.
        Host.menu(act, R.id.menu_others);
        Host.clickItem(Host.dialog(act), R.id.listViewShare, 0);
        ((DialogFragment) Host.dialog(act)).getView().findViewById(R.id.buttonOk).performClick();
        assertEquals(n, o.currentBrushNum());
        assertEquals(act.getString(R.string.bn_pen), o.currentBrush().mName);
    }

    @Test
    public void lastEraserIsKeptAndCancelDropsANewOne() {
        CanvasActivity act = Host.start(Host.TABLET);
        Rect bar = act.mView.UI().Tab().toolRect();
        // A tap in the fourth unit cell of the tool bar switches to a tool whose brush list holds
        // two brushes.
        Host.tap(act, bar.centerX(), bar.top + 3 * u(act) + u(act) / 2);
        TabOption o = brushes(act);
        assertEquals(2, o.currentBrushNum());
        // Here add appends a brush at once, before any dialog is answered, so Cancel must remove
        // it again.
        op(act, 0);
        assertEquals(3, o.currentBrushNum());
        ((DialogFragment) Host.dialog(act)).getView().findViewById(R.id.buttonBrushCancel).performClick();
        assertEquals(2, o.currentBrushNum());
        op(act, 0);
        ((DialogFragment) Host.dialog(act)).getDialog().onBackPressed();
        Host.idle();
        assertEquals(2, o.currentBrushNum());
        op(act, 1);
        ((DialogFragment) Host.dialog(act)).getView().findViewById(R.id.buttonOk).performClick();
        // After one confirmed delete, a second delete opens no dialog and leaves one brush, so the
        // last brush of this list is kept.
        op(act, 1);
        assertNull(Host.dialog(act));
        assertEquals(1, o.currentBrushNum());
    }

    @Test
    public void brushChoiceAndListSurviveRestart() {
        CanvasActivity act = Host.start(Host.TABLET);
        int n = brushes(act).currentBrushNum();
        op(act, 1);
        ((DialogFragment) Host.dialog(act)).getView().findViewById(R.id.buttonOk).performClick();
        // Selecting row 3 and then setting its size gives the restart a non-default index, list
        // length and radius to restore.
        row(act, 3, panel(act).width() / 2);
        Host.tap(act, panel(act).left + panel(act).width() / 2, panel(act).top + u(act) / 2);
        String name = brushes(act).currentBrush().mName;
        float size = brushes(act).currentBrush().mR;
        // Pause and stop are called by hand so whatever the activity stores there is written
        // before the second start reads it.
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(act);
        ShadowInstrumentation.getInstrumentation().callActivityOnStop(act);

        CanvasActivity again = Host.start(Host.TABLET);
        TabOption o = brushes(again);
        assertEquals(n - 1, o.currentBrushNum());
        assertEquals(3, o.currentBrushIndex());
        assertEquals(name, o.currentBrush().mName);
        assertEquals(size, o.currentBrush().mR, 0.001);
    }
}
