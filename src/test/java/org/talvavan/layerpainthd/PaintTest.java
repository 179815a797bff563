/*
 * Checks painting through real touch events on the tablet canvas. A stroke changes the screen and
 * doUndo reverts it. strokeWidth measures finger strokes at a given pressure, so widths can be
 * compared with pen pressure off and on.
 */
package org.talvavan.layerpainthd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PaintTest {
    @Test
    public void strokeShowsOnTheCanvasAndUndoTakesItBack() {
        CanvasActivity act = Host.start(Host.TABLET);
        int before = Host.pixel(act, 640, 400);
        Host.drag(act, 560, 400, 720, 400);
        assertNotEquals(before, Host.pixel(act, 640, 400));
        act.mView.doUndo();
        assertEquals(before, Host.pixel(act, 640, 400));
    }

    /** A finger stroke along y at the given pressure; returns how many pixels tall it is drawn. */
    private static int strokeWidth(CanvasActivity act, int y, float pressure) {
        // Eleven events run from x 560 to 720 in steps of 16: DOWN at i 0, UP at i 10 and MOVE
        // between, all at one pressure. This puts x 640 (i 5) under the stroke.
        for (int i = 0; i <= 10; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 10 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            long t = SystemClock.uptimeMillis();
            MotionEvent e = MotionEvent.obtain(t, t, action, 560 + 16 * i, y, pressure, 1f, 0, 1f, 1f, 0, 0);
            act.mView.dispatchTouchEvent(e);
            e.recycle();
        }
        Host.idle();
        Bitmap s = Host.screen(act);
        int n = 0;
        // Counts non-white pixels in a 61-pixel column at x 640 around y. Each call uses its own y
        // so that earlier strokes are not counted.
        for (int k = -30; k <= 30; k++) if (s.getPixel(640, y + k) != 0xFFFFFFFF) n++;
        return n;
    }

    @Test
    public void penPressureOffKeepsAFingerStrokesWidth() {
        CanvasActivity act = Host.start(Host.TABLET);
        // With mUsePressure off, pressures 1.0 and 0.2 give the same height; once it is on, 0.2
        // draws thinner than 1.0.
        assertEquals(strokeWidth(act, 200, 1f), strokeWidth(act, 300, 0.2f));
        act.mSetting.mUsePressure = true;
        assertTrue(strokeWidth(act, 400, 0.2f) < strokeWidth(act, 500, 1f));
    }
}
