/*
 * Checks the rotate button of tab mode's navi panel. A drag turns the view, the middle bar's OK
 * keeps the angle, and its reset sets it back to 0. Each step is compared through rot, through
 * nViewRot and through the pixel under a stroke.
 */
package org.talvavan.layerpainthd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RotateTest {
    @Test
    public void rotateButtonTurnsTheViewOkKeepsItAndResetUndoesIt() {
        // KEY_NAVI is committed before the activity starts, since the test taps a button inside
        // naviPanel2Rect.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean(MySetting.KEY_NAVI, true).commit();
        CanvasActivity act = Host.start(Host.TABLET);
        UI ui = act.mView.UI();
        UITab tab = ui.Tab();
        int u = ui.toolUnit(), cx = ui.mWidth / 2, cy = ui.mHeight / 2;
        Host.drag(act, 560, 400, 720, 400);
        int stroke = Host.pixel(act, 600, 400);
        Rect navi = tab.naviPanel2Rect();
        // The button 2.5u below the panel top enters rotation mode.
        Host.tap(act, navi.centerX(), navi.top + u * 5 / 2);
        assertTrue(tab.rotMode());
        // The drag sweeps from right of the centre to above it, about a quarter turn, so rot
        // becomes nonzero.
        Host.drag(act, cx + 200, cy - 20, cx + 20, cy - 200);
        assertNotEquals(0, act.mView.rot(), 0.1);
        // the bar in the middle: reset, the angle, OK
        Host.tap(act, cx + u * 3 / 2, cy);
        assertFalse(tab.rotMode());
        assertEquals(act.mView.rot(), CanvasActivity.nViewRot(), 1e-6);
        assertNotEquals(stroke, Host.pixel(act, 600, 400));
        Host.tap(act, navi.centerX(), navi.top + u * 5 / 2);
        // Reset at -1.5u leaves the mode with angle 0, and the stroke's pixel is back.
        Host.tap(act, cx - u * 3 / 2, cy);
        assertFalse(tab.rotMode());
        assertEquals(0, CanvasActivity.nViewRot(), 1e-6);
        assertEquals(stroke, Host.pixel(act, 600, 400));
    }
}
