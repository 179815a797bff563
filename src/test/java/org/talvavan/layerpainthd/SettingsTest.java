/*
 * Takes the canvas into its settings screen and back, and checks that preference changes reach the
 * running canvas and that the env screen opened from the settings list stores its check boxes.
 * openSettings and back share mCanvas: openSettings launches and then stops the canvas, and back
 * restarts that same controller. So within a test, back must come after openSettings.
 */
package org.talvavan.layerpainthd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Set by openSettings and reused by back, which moves this same controller through restart,
     * start and resume.
     */
    private ActivityController<CanvasActivity> mCanvas;

    /** The canvas with a stroke, then menu_settings: the canvas stops and the settings screen it asked for starts. */
    private PrefActivity openSettings() {
        mCanvas = Host.launch(Host.TABLET, null);
        CanvasActivity act = mCanvas.get();
        Host.tap(act, 24, 120);
        Host.drag(act, 400, 300, 700, 300);
        Host.menu(act, R.id.menu_settings);
        // The settings intent is taken from the canvas's queue of started activities, so the
        // PrefActivity below is built with whatever extras the canvas put in it.
        Intent in = shadowOf(act).getNextStartedActivity();
        // The canvas is paused and stopped first, as when another screen covers it, so the later
        // restart is a legal lifecycle transition.
        mCanvas.pause().stop();
        PrefActivity pref = Robolectric.buildActivity(PrefActivity.class, in).setup().get();
        Host.idle();
        return pref;
    }

    /** The settings screen closes and the canvas comes back. */
    private CanvasActivity back(android.app.Activity settings) {
        settings.finish();
        // The tests check their effects only after this restart, start and resume, so any
        // preference the canvas rereads must be picked up on this path.
        mCanvas.restart().start().resume();
        Host.idle();
        return mCanvas.get();
    }

    @Test
    public void settingsChangesTakeEffectBackOnTheCanvas() {
        PrefActivity pref = openSettings();
        CanvasActivity act = mCanvas.get();
        // These are the values before the change. With the scale set to 150, a tool unit of 40
        // must become 40 * 3 / 2 = 60. The layer panel is checked with a strict greater-than
        // instead of equality, because both the scale and the layer-extend value change its
        // height.
        int unit = act.mView.UI().mToolUnit, layers = act.mView.UI().Tab().panelLayer().height();
        ((ListPreference) pref.findPreference(MySetting.KEY_UISCALE)).setValue("150");
        ((ListPreference) pref.findPreference(MySetting.KEY_LAYER_EXTEND)).setValue("2");
        ((CheckBoxPreference) pref.findPreference(MySetting.KEY_HALF)).setChecked(true);
        ((CheckBoxPreference) pref.findPreference(MySetting.KEY_HIDE_TITLEBAR)).setChecked(true);
        back(pref);
        assertEquals(unit * 3 / 2, act.mView.UI().mToolUnit);
        assertTrue(act.mView.UI().Tab().panelLayer().height() > layers * 3 / 2);
        assertTrue(act.mView.mHalfResolution);
        // The stroke from openSettings runs from x 400 to 700 at y 300, so opaque black at (550,
        // 300) shows the drawing survived the switch to half resolution.
        assertEquals(0xff000000, Host.pixel(act, 550, 300));
        // The hidden title bar takes effect on the next start: the current canvas only shows a
        // toast with the setting's summary, and a newly started one has FEATURE_NO_TITLE.
        assertEquals(act.getString(R.string.summ_hide_titlebar), ShadowToast.getTextOfLatestToast());
        assertTrue(Host.start(Host.TABLET).getWindow().hasFeature(Window.FEATURE_NO_TITLE));
    }

    @Test
    public void envScreenFromTheSettingsSavesItsCheckBoxes() {
        PrefActivity pref = openSettings();
        ListView list = pref.getListView();
        // Clicking row 0 of the preference list asks for the env screen. Robolectric does not
        // start activities by itself, so the intent is built into an EnvActivity here.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Intent in = shadowOf(pref).getNextStartedActivity();
        ActivityController<EnvActivity> env = Robolectric.buildActivity(EnvActivity.class, in).setup();
        int[] boxes = { R.id.checkBoxEnvPressure, R.id.checkBoxBrushInterpolate, R.id.checkBoxShowBrushSize,
                R.id.checkBoxDebugView, R.id.checkBoxIgnoreFinger };
        // toggle flips each box from its current state, so every expected value below is that
        // box's default inverted.
        for (int id : boxes) ((CheckBox) env.get().findViewById(id)).toggle();
        // Nothing else runs between stopping the env screen and resuming the canvas, so the boxes
        // must already be stored by the time the env screen is stopped.
        env.pause().stop();
        CanvasActivity act = back(pref);
        MySetting s = act.mSetting;
        assertEquals("true false false true true",
                s.mUsePressure + " " + s.mInterpolate + " " + s.mBrushSize + " " + s.mDebugView + " " + s.mIgnoreFinger);
        // The toggle turned mBrushSize false, and the view's mShowBrushSize is expected to follow
        // it.
        assertFalse(act.mView.UI().mShowBrushSize);
    }
}
