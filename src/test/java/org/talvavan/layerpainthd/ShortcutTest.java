/*
 * Sends hardware key presses straight to CanvasActivity.onKeyDown and checks their effects through
 * canvas pixels and native state. Every test starts from Host.drawn(), whose stroke shows as
 * opaque black at (550, 300), so ink() tells whether that stroke is visible right now.
 */
package org.talvavan.layerpainthd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ShortcutTest {
    private static final int INK = 0xff000000;
    private static final int CTRL = KeyEvent.META_CTRL_ON, SHIFT = KeyEvent.META_SHIFT_ON;

    private static boolean key(CanvasActivity act, int code, int meta) {
        // Down time, event time and repeat count are all 0, and only the key code and meta state
        // vary. The return value is whether the canvas took the key.
        boolean r = act.onKeyDown(code, new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, code, 0, meta));
        Host.idle();
        return r;
    }

    private static boolean ink(CanvasActivity act) {
        return Host.pixel(act, 550, 300) == INK;
    }

    @Test
    public void editKeysUndoRedoClearCopyPasteAndTransform() {
        CanvasActivity act = Host.drawn();
        key(act, KeyEvent.KEYCODE_Z, CTRL);
        assertFalse(ink(act));
        // Ctrl+Shift+Z redoes, and so does Ctrl+Y after a new undo.
        key(act, KeyEvent.KEYCODE_Z, CTRL | SHIFT);
        assertTrue(ink(act));
        key(act, KeyEvent.KEYCODE_Z, CTRL);
        key(act, KeyEvent.KEYCODE_Y, CTRL);
        assertTrue(ink(act));
        // Forward delete clears the stroke, and the following Ctrl+Z restores it before the copy.
        key(act, KeyEvent.KEYCODE_FORWARD_DEL, 0);
        assertFalse(ink(act));
        key(act, KeyEvent.KEYCODE_Z, CTRL);
        key(act, KeyEvent.KEYCODE_A, CTRL);
        key(act, KeyEvent.KEYCODE_C, CTRL);
        // Select all, copy and paste must end with two layers, so the paste goes into a new layer.
        key(act, KeyEvent.KEYCODE_V, CTRL);
        assertEquals(2, CanvasActivity.nGetLayerNum());
        // After the cut, hiding layer 0 must leave nothing at the probe point, so no copy of the
        // stroke remains on the other layer.
        key(act, KeyEvent.KEYCODE_X, CTRL);
        CanvasActivity.nSetLayerVisible(0, false);
        // Layer visibility is changed natively, so the view is repainted by hand before its pixels
        // are read.
        act.mView.paintAndInvalidate();
        assertFalse(ink(act));
        key(act, KeyEvent.KEYCODE_D, CTRL);
        assertFalse(CanvasActivity.nSelectExists());
        key(act, KeyEvent.KEYCODE_T, CTRL);
        assertTrue(CanvasActivity.nSelectTransforming());
    }

    @Test
    public void appKeysSaveSwitchToolsColoursAndFlip() {
        CanvasActivity act = Host.drawn();
        key(act, KeyEvent.KEYCODE_S, CTRL);
        // Ctrl+S writes the current file name into the save folder, while Ctrl+Shift+S opens the
        // Save As dialog instead of saving.
        assertTrue(new File(AppMisc.getSaveFolder(act) + act.getFilename()).exists());
        key(act, KeyEvent.KEYCODE_S, CTRL | SHIFT);
        assertTrue(Host.dialog(act) instanceof DialogSaveAs);
        Host.dialog(act).dismiss();
        UITab tab = act.mView.UI().Tab();
        key(act, KeyEvent.KEYCODE_E, 0);
        assertTrue(tab.panelOption().isEraser());
        key(act, KeyEvent.KEYCODE_B, 0);
        assertTrue(tab.panelOption().isBrush());
        // Plain X swaps to white. The second X followed by D must end on black ink again.
        key(act, KeyEvent.KEYCODE_X, 0);
        assertEquals(0xffffffff, tab.panelColor().currentColor());
        key(act, KeyEvent.KEYCODE_X, 0);
        key(act, KeyEvent.KEYCODE_D, 0);
        assertEquals(INK, tab.panelColor().currentColor());
        key(act, KeyEvent.KEYCODE_H, 0);
        assertTrue(CanvasActivity.nInMirror());
    }

    /** Keys with other modifiers, repeats and keys held while a finger is on the canvas do nothing. */
    @Test
    public void keysOutsideTheBindingsOrDuringAStrokeDoNothing() {
        CanvasActivity act = Host.drawn();
        assertFalse(key(act, KeyEvent.KEYCODE_Z, CTRL | KeyEvent.META_ALT_ON));
        assertFalse(key(act, KeyEvent.KEYCODE_Q, CTRL));
        // With a repeat count of 1, an auto-repeated Ctrl+Z is refused too.
        assertFalse(act.onKeyDown(KeyEvent.KEYCODE_Z, new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_Z, 1, CTRL)));
        assertTrue(ink(act));
        Host.touch(act.mView, MotionEvent.ACTION_DOWN, 300, 600);
        // While a finger is down the key is still reported as handled, yet the stroke survives, so
        // the undo is consumed without running.
        assertTrue(key(act, KeyEvent.KEYCODE_Z, CTRL));
        Host.touch(act.mView, MotionEvent.ACTION_UP, 300, 600);
        assertTrue(ink(act));
    }
}
