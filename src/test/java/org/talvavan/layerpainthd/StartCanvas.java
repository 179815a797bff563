/*
 * Builds CanvasActivity under Robolectric, lets it run briefly and renders its decor view into
 * target/screen.png, giving a picture of the start screen and no assertions.
 */
package org.talvavan.layerpainthd;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;

/**
 * The start, not a test: the host's part only. Starts CanvasActivity as the system does, lets its
 * timer tick, and saves the window to target/screen.png. -Dscreen=phone gives a phone-sized screen.
 */
@RunWith(RobolectricTestRunner.class)
public class StartCanvas {
    @Test
    public void start() throws Exception {
        boolean phone = "phone".equals(System.getProperty("screen"));
        // The qualifiers have to be set before the activity is built. phone gives 360 x 640 dp at
        // hdpi, and anything else gives 1280 x 800 dp at mdpi.
        RuntimeEnvironment.setQualifiers(phone ? "w360dp-h640dp-hdpi" : "w1280dp-h800dp-mdpi");
        CanvasActivity act = Robolectric.buildActivity(CanvasActivity.class).setup().get();
        // Each 20 ms sleep is followed by draining the main looper, so work queued during the
        // sleep runs before the capture.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        View window = act.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        // The decor view draws into an ARGB_8888 bitmap of its own size. PNG is lossless, so the
        // quality value of 100 has no effect.
        window.draw(new Canvas(screen));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
