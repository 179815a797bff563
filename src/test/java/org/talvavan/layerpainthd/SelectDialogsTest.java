/*
 * Checks selection options through the floating bar's Option list and through Ctrl+A. selected
 * draws a stroke and then selects a rectangle around it. option picks an entry and returns the
 * dialog it leaves open. clearShows clears inside the selection, samples row 300 and undoes, so
 * every check starts from the same drawing.
 */
package org.talvavan.layerpainthd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.DialogFragment;
import android.view.KeyEvent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SelectDialogsTest {
    private static final int INK = 0xff000000;

    /** A stroke, then the select tool's rectangle from (500, 250) to (600, 350) around its middle. */
    private static CanvasActivity selected() {
        CanvasActivity act = Host.drawn();
        // The tap at 24,407 switches to the select tool before the drag.
        Host.tap(act, 24, 407);
        Host.drag(act, 500, 250, 600, 350);
        return act;
    }

    /** The floating bar's Option button, then the entry at position. A frame is drawn first, as the system would: it places the bar. */
    private static DialogFragment option(CanvasActivity act, int position) {
        Host.screen(act);
        Host.tap(act, 1256, 712);
        Host.clickItem(Host.dialog(act), R.id.listViewShare, position);
        return Host.dialog(act);
    }

    /** Clears the layer inside the selection and tells which of the points kept their ink. */
    private static String clearShows(CanvasActivity act, int... xs) {
        Host.menu(act, R.id.menu_clear);
        String s = "";
        // Each sampled x adds "ink " or "- "; for example, ink at 550 and none at 420 gives "ink -
        // ".
        for (int x : xs) s += Host.pixel(act, x, 300) == INK ? "ink " : "- ";
        act.mView.doUndo();
        return s;
    }

    @Test
    public void selectOptionInvertsAndClears() {
        CanvasActivity act = selected();
        option(act, 0);
        // Entry 0 inverts the selection, so clear keeps the ink inside at 550 and removes it at
        // 420. Entry 3 then removes the selection.
        assertEquals("ink - ", clearShows(act, 550, 420));
        option(act, 3);
        assertFalse(CanvasActivity.nSelectExists());
    }

    @Test
    public void selectOptionExtendsAndShrinks() {
        CanvasActivity act = selected();
        DialogFragment d = option(act, 1);
        ((EditText) d.getView().findViewById(R.id.editPx)).setText("60");
        Host.click(d, R.id.buttonCancel);
        // Cancel leaves the 500–600 rectangle, so only 550 is cleared. OK with 60 grows it to
        // 440–660, which takes in 480, and stores 60 in mSelectExtendPx. Shrinking by 100 gives
        // 540–560, which puts 480 outside again.
        assertEquals("ink ink - ", clearShows(act, 420, 480, 550));
        d = option(act, 1);
        ((EditText) d.getView().findViewById(R.id.editPx)).setText("60");
        Host.click(d, R.id.buttonOk);
        assertEquals("ink - - ", clearShows(act, 420, 480, 550));
        assertEquals(60, act.mSelectExtendPx);
        d = option(act, 2);
        ((EditText) d.getView().findViewById(R.id.editPx)).setText("100");
        Host.click(d, R.id.buttonOk);
        assertEquals("ink ink - ", clearShows(act, 420, 480, 550));
    }

    @Test
    public void ctrlASelectsTheWholeCanvas() {
        CanvasActivity act = Host.drawn();
        // Ctrl+A selects the whole canvas, so clear removes the ink at both 420 and 690.
        act.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A, 0, KeyEvent.META_CTRL_ON));
        assertTrue(CanvasActivity.nSelectExists());
        assertEquals("- - ", clearShows(act, 420, 690));
    }
}
