package org.talvavan.layerpainthd;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

/**
 * The host's part for the tests: starts the screen as the system does and hands it what a user's
 * finger, the options menu and the dialogs would.
 */
final class Host {
    static final String TABLET = "w1280dp-h800dp-mdpi";
    static final String PHONE = "w360dp-h640dp-hdpi";

    private Host() {}

    static CanvasActivity start(String screen) {
        return launch(screen, null).get();
    }

    /** Starts the screen with the given Intent; the user allowed file access when it was asked. */
    static ActivityController<CanvasActivity> launch(String screen, Intent intent) {
        RuntimeEnvironment.setQualifiers(screen);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityController<CanvasActivity> c = Robolectric.buildActivity(CanvasActivity.class, intent).setup();
        idle();
        return c;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until background tasks (AsyncTask) have posted their results. */
    static void settle() throws InterruptedException {
        for (int i = 0; i < 50; i++) {
            Thread.sleep(20);
            idle();
        }
    }

    static void touch(View v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
        idle();
    }

    static void tap(CanvasActivity act, float x, float y) {
        touch(act.mView, MotionEvent.ACTION_DOWN, x, y);
        touch(act.mView, MotionEvent.ACTION_UP, x, y);
    }

    static void drag(CanvasActivity act, float x0, float y0, float x1, float y1) {
        touch(act.mView, MotionEvent.ACTION_DOWN, x0, y0);
        for (int i = 1; i <= 10; i++) {
            touch(act.mView, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10);
        }
        touch(act.mView, MotionEvent.ACTION_UP, x1, y1);
    }

    static void menu(CanvasActivity act, int id) {
        act.onOptionsItemSelected(new RoboMenuItem(id));
        idle();
    }

    /** The DialogFragment the activity shows under its one tag, or null. */
    @SuppressWarnings("unchecked")
    static <T extends DialogFragment> T dialog(Activity act) {
        idle();
        return (T) act.getFragmentManager().findFragmentByTag(CanvasActivity.DIALOG_STRING);
    }

    static void clickItem(DialogFragment d, int listId, int position) {
        ListView list = d.getView() != null ? (ListView) d.getView().findViewById(listId)
                : (ListView) d.getDialog().findViewById(listId);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
    }

    /** The colour the screen's canvas bitmap shows at a view point. */
    static int pixel(CanvasActivity act, float x, float y) {
        int s = act.mView.mHalfResolution ? 2 : 1;
        return act.mView.getCanvas().getPixel((int) x / s, (int) y / s);
    }

    /** Draws the view as the next frame would (its onDraw lays out the floating bars) and returns it. */
    static Bitmap screen(CanvasActivity act) {
        Bitmap b = Bitmap.createBitmap(act.mView.getWidth(), act.mView.getHeight(), Bitmap.Config.ARGB_8888);
        act.mView.draw(new Canvas(b));
        return b;
    }

    /** Clicks the view id of a dialog's layout (its OK or Cancel button, ...). */
    static void click(DialogFragment d, int id) {
        d.getView().findViewById(id).performClick();
        idle();
    }

    /** The whole image as the engine composes it, one bitmap pixel an image pixel. */
    static Bitmap image() {
        Bitmap b = Bitmap.createBitmap(CanvasActivity.nWidth(), CanvasActivity.nHeight(), Bitmap.Config.ARGB_8888);
        CanvasActivity.nRasterize(b, false);
        return b;
    }

    /** Starts the tablet screen, picks the brush on the tool bar and draws a black stroke from (400, 300) to (700, 300). */
    static CanvasActivity drawn() {
        CanvasActivity act = start(TABLET);
        tap(act, 24, 120);
        drag(act, 400, 300, 700, 300);
        return act;
    }
}
