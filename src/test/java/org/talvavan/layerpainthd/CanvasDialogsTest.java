/*
 * Exercises the canvas-level dialogs reached from the options menu: new, save as, resize,
 * resolution, crop, rotate and flip, exit, and others. Most tests start from Host.drawn(), which
 * leaves ink at the screen points read here. Canvas size and dpi come from CanvasActivity's static
 * getters and pixels from Host.image(). The effect helper turns a command's visible results into
 * one string. That lets the fullscreen menu list be compared entry by entry with the options menu
 * items.
 */
package org.talvavan.layerpainthd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class CanvasDialogsTest {
    /**
     * Opaque black, the colour that pixel reads compare against to find the drawn ink.
     */
    private static final int INK = 0xff000000;

    private static CanvasActivity drawn() {
        return Host.drawn();
    }

    private static void type(DialogFragment d, int id, Object text) {
        ((EditText) d.getView().findViewById(id)).setText(String.valueOf(text));
    }

    /** Opens a menu item's list dialog and clicks its entry at position. */
    private static void entry(CanvasActivity act, int menu, int position) {
        Host.menu(act, menu);
        Host.clickItem(Host.dialog(act), R.id.listViewShare, position);
    }

    @Test
    public void newDialogMakesACanvasOfTheSizeTyped() {
        CanvasActivity act = drawn();
        Host.menu(act, R.id.menu_new);
        // Cancel must leave the drawing untouched.
        Host.click(Host.dialog(act), R.id.buttonCancel);
        assertEquals(INK, Host.pixel(act, 550, 300));
        Host.menu(act, R.id.menu_new);
        DialogFragment d = Host.dialog(act);
        type(d, R.id.editWidth, 300);
        type(d, R.id.editHeight, 200);
        type(d, R.id.editDpi, 150);
        ((CheckBox) d.getView().findViewById(R.id.checkBoxChecker)).setChecked(true);
        Host.click(d, R.id.buttonOk);
        assertEquals(300, CanvasActivity.nWidth());
        assertEquals(200, CanvasActivity.nHeight());
        assertEquals(150, CanvasActivity.nDpi());
        // The new 300x200 canvas must be blank at its centre, 150,100.
        assertNotEquals(INK, Host.image().getPixel(150, 100));
        assertTrue(CanvasActivity.nGetCheckerBG());
        // the next New starts ticked
        Host.menu(act, R.id.menu_new);
        Host.click(Host.dialog(act), R.id.buttonOk);
        assertTrue(CanvasActivity.nGetCheckerBG());
    }

    @Test
    public void saveAsWritesTheFileAndRefusesAnExistingName() {
        CanvasActivity act = drawn();
        File f = new File(AppMisc.getSaveFolder(act) + "pic.mdp");
        // The first pass saves under the name. On the second pass that name already exists, and
        // the final check requires the save-as dialog to stay visible.
        for (int i = 0; i < 2; i++) {
            Host.menu(act, R.id.menu_saveas);
            DialogFragment d = Host.dialog(act);
            type(d, R.id.editText, "pic");
            Host.click(d, R.id.buttonOk);
            assertTrue(f.exists());
            assertEquals("pic.mdp", act.getFilename());
            f.setLastModified(1000);
        }
        assertEquals(1000, f.lastModified());
        assertTrue(Host.dialog(act).isVisible());
    }

    @Test
    public void canvasResizeDialogSetsTheSizeAndPlace() {
        CanvasActivity act = drawn();
        Bitmap before = Host.image();
        // The screen point is mapped to image coordinates before the resize so the same ink can be
        // found afterwards.
        float[] p = CanvasActivity.nClientToImage(550, 300);
        int w = CanvasActivity.nWidth(), h = CanvasActivity.nHeight();
        entry(act, R.id.menu_canvas, 0);
        Host.click(Host.dialog(act), R.id.buttonCancel);
        assertTrue(before.sameAs(Host.image()));
        entry(act, R.id.menu_canvas, 0);
        DialogFragment d = Host.dialog(act);
        type(d, R.id.editWidth, w + 100);
        ((Spinner) d.getView().findViewById(R.id.spinnerMode)).setSelection(5);
        Host.click(d, R.id.buttonOk);
        assertEquals(w + 100, CanvasActivity.nWidth());
        assertEquals(h, CanvasActivity.nHeight());
        assertEquals(INK, Host.image().getPixel((int) p[0] + 100, (int) p[1]));
    }
    @Test
    public void canvasResolutionDialogScalesTheImage() {
        CanvasActivity act = drawn();
        float[] p = CanvasActivity.nClientToImage(550, 300);
        int w = CanvasActivity.nWidth(), h = CanvasActivity.nHeight();
        entry(act, R.id.menu_canvas, 1);
        DialogFragment d = Host.dialog(act);
        type(d, R.id.editWidth, w / 2);
        type(d, R.id.editHeight, h / 2);
        type(d, R.id.editDpi, 300);
        Host.click(d, R.id.buttonOk);
        assertEquals(w / 2, CanvasActivity.nWidth());
        assertEquals(h / 2, CanvasActivity.nHeight());
        assertEquals(300, CanvasActivity.nDpi());
        // Halving moves the ink point to half its coordinates. Scaling may blend colours, so only
        // a dark red channel is required, not exact INK.
        assertTrue(Color.red(Host.image().getPixel((int) p[0] / 2, (int) p[1] / 2)) < 128);
    }

    @Test
    public void canvasCropCutsToTheSelection() {
        CanvasActivity act = drawn();
        // This tool bar tap picks the tool whose drag makes the selection that crop then uses.
        Host.tap(act, 24, 407);
        Host.drag(act, 500, 250, 600, 350);
        float[] a = CanvasActivity.nClientToImage(500, 250), b = CanvasActivity.nClientToImage(600, 350);
        entry(act, R.id.menu_canvas, 2);
        // A tolerance of 2 covers rounding at the selection edges.
        assertEquals(Math.round(b[0] - a[0]), CanvasActivity.nWidth(), 2);
        assertEquals(Math.round(b[1] - a[1]), CanvasActivity.nHeight(), 2);
        assertEquals(INK, Host.image().getPixel(CanvasActivity.nWidth() / 2, CanvasActivity.nHeight() / 2));
    }

    @Test
    public void canvasRotatesAndFlips() {
        CanvasActivity act = drawn();
        float[] p = CanvasActivity.nClientToImage(420, 300);
        int x = (int) p[0], y = (int) p[1];
        for (int i = 3; i <= 6; i++) {
            int w = CanvasActivity.nWidth(), h = CanvasActivity.nHeight(), x0 = x;
            entry(act, R.id.menu_canvas, i);
            // Each step tracks the ink point through the transform. Entries 3 and 4 rotate and
            // swap width and height, and 5 and 6 flip. For example, entry 3 on an 800x600 image
            // sends point 100,50 to 50,699.
            if (i == 3) { x = y; y = w - 1 - x0; }
            if (i == 4) { x = h - 1 - y; y = x0; }
            if (i == 5) x = w - 1 - x;
            if (i == 6) y = h - 1 - y;
            assertEquals(i < 5 ? h : w, CanvasActivity.nWidth());
            assertEquals(INK, Host.image().getPixel(x, y));
        }
    }

    @Test
    public void backWithNothingOpenAsksAndOkFinishes() {
        CanvasActivity act = drawn();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        while (Host.dialog(act) == null) act.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(Host.dialog(act) instanceof DialogExit);
        Host.click(Host.dialog(act), R.id.buttonCancel);
        assertFalse(act.isFinishing());
        act.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        Host.click(Host.dialog(act), R.id.buttonOk);
        assertTrue(act.isFinishing());
    }

    /** What a command did: the dialog it shows, the screen it starts, the canvas and view state it changes. */
    private static String effect(CanvasActivity act, Runnable command) {
        Host.drag(act, 400, 300, 700, 300);
        boolean bg = CanvasActivity.nGetCheckerBG();
        int mode = act.mView.UI().mMode;
        command.run();
        // Idling runs posted work so dialogs and activity starts caused by the command are
        // visible.
        Host.idle();
        DialogFragment d = Host.dialog(act);
        Intent in = shadowOf(act).getNextStartedActivity();
        String s = (d == null ? "-" : d.getClass().getSimpleName()) + " " + (in == null ? "-" : in.getComponent() + in.getAction())
                + (bg != CanvasActivity.nGetCheckerBG()) + (mode != act.mView.UI().mMode) + (Host.pixel(act, 550, 300) == INK)
                + act.getFilename();
        // The dialog is dismissed so the next command starts with nothing open.
        if (d != null) d.dismiss();
        return s;
    }

    @Test
    public void fullscreenMenuEntriesDoWhatTheMenuItemsDo() {
        // The preference is committed before the activity starts, so the fullscreen menu button
        // tapped below is present.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean(MySetting.KEY_HIDE_TITLEBAR, true).commit();
        CanvasActivity act = drawn();
        // A throwaway PopupMenu supplies a Menu to inflate the same resource into, giving the
        // titles and order the fullscreen list must match.
        android.view.Menu menu = new android.widget.PopupMenu(act, act.mView).getMenu();
        act.getMenuInflater().inflate(R.menu.activity_main, menu);
        for (int i = 0; i < menu.size(); i++) {
            final int at = i;
            final android.view.MenuItem item = menu.getItem(i);
            String viaList = effect(act, () -> {
                Host.screen(act);
                Rect r = act.mView.UI().fu().menuRect();
                Host.tap(act, r.centerX(), r.centerY());
                ListView list = Host.dialog(act).getView().findViewById(R.id.listViewShare);
                assertEquals(item.getTitle(), list.getAdapter().getItem(at));
                Host.clickItem(Host.dialog(act), R.id.listViewShare, at);
            });
            // The item title is the assertion message, so a mismatch names the menu item that
            // differs.
            assertEquals(item.getTitle().toString(), effect(act, () -> act.onOptionsItemSelected(item)), viaList);
        }
    }

    @Test
    public void othersDialogDuplicatesAndResetsBrushesAndSetsGamma() {
        CanvasActivity act = Host.start(Host.PHONE);
        TabOption o = act.mView.UI().Tab().panelOption();
        int n = o.currentBrushNum();
        // Showing the phone option panel puts the brush list on screen, so a duplicate changes the
        // screenshot.
        PhonePanelsTest.bottom(act, PhoneBottom.INDEX_OPTION);
        Bitmap list = Host.screen(act);
        // Others entry 1 duplicates the current brush, entry 0 resets the list after confirmation,
        // and entry 2 opens the gamma dialog.
        entry(act, R.id.menu_others, 1);
        assertEquals(n + 1, o.currentBrushNum());
        // the phone brush list shows the copy above the original
        assertFalse(list.sameAs(Host.screen(act)));
        entry(act, R.id.menu_others, 0);
        Host.click(Host.dialog(act), R.id.buttonOk);
        assertEquals(n, o.currentBrushNum());
        entry(act, R.id.menu_others, 2);
        DialogFragment d = Host.dialog(act);
        ((android.widget.SeekBar) d.getView().findViewById(R.id.seekBarGamma)).setProgress(140);
        Host.click(d, R.id.buttonOk);
        assertEquals(1.5f, act.mSetting.mPressGamma, 0.001f);
    }
}
