/*
 * Checks the two UI modes and the order in which Back acts. In phone mode each bottom-bar button
 * opens a panel that Back closes, and menu_ui switches to tab mode and back, turning mUISmart off
 * and on with it. In tab mode Back first leaves rotation, then drops a filter preview, then closes
 * the open panels, and only then shows the exit dialog.
 */
package org.talvavan.layerpainthd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UiModeTest {
    private static void back(CanvasActivity act) {
        // Back must be reported as handled at every step, including the last one, which only opens
        // a dialog.
        assertTrue(act.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        Host.idle();
    }

    @Test
    public void phoneModeShowsItsBottomBarPanelsAndMenuUiSwitchesToTabAndBack() {
        CanvasActivity act = Host.start(Host.PHONE);
        UI ui = act.mView.UI();
        // The menu_ui checks below show that mMode 1 is phone mode and 0 is tab mode.
        assertEquals(1, ui.mMode);
        PhoneBottom bottom = ui.Phone().bottom();
        int w = bottom.buttonWidth(), y = bottom.rect().centerY();
        Bitmap closed = Host.screen(act);
        for (int i : new int[] { PhoneBottom.INDEX_COLOR, PhoneBottom.INDEX_LAYER, PhoneBottom.INDEX_OPTION, PhoneBottom.INDEX_TOOL }) {
            // The bottom buttons are equal-width slots, and button i is tapped at its centre, x =
            // w * i + w / 2.
            Host.tap(act, w * i + w / 2, y);
            assertTrue(ui.Phone().panelOpening());
            // The screen captured before any tap is the reference, so a different capture proves
            // the open panel is drawn.
            assertFalse(closed.sameAs(Host.screen(act)));
            back(act);
            assertFalse(ui.Phone().panelOpening());
        }
        Host.menu(act, R.id.menu_ui);
        assertEquals(0, ui.mMode);
        assertFalse(act.mSetting.mUISmart);
        int u = ui.toolUnit();
        // In tab mode the tool bar runs along the bottom, so tool t is tapped (t + 2.5) units from
        // the left and half a unit above the bottom edge.
        Host.tap(act, (UITab.TOOL_BUCKET + 2) * u + u / 2, ui.mHeight - u / 2);
        assertEquals(UITab.TOOL_BUCKET, CanvasActivity.nGetTool());
        Host.menu(act, R.id.menu_ui);
        assertEquals(1, ui.mMode);
        assertTrue(act.mSetting.mUISmart);
    }

    @Test
    public void backClosesRotateThenFilterThenPanelsThenAsksToExit() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean(MySetting.KEY_NAVI, true).commit();
        CanvasActivity act = Host.start(Host.TABLET);
        UI ui = act.mView.UI();
        UITab tab = ui.Tab();
        assertEquals(0, ui.mMode);
        Rect navi = tab.naviPanel2Rect();
        // Two and a half units down the navigator buttons is the third button, which starts
        // rotation.
        Host.tap(act, navi.centerX(), navi.top + ui.toolUnit() * 5 / 2);
        assertTrue(tab.rotMode());
        back(act);
        assertFalse(tab.rotMode());

        Host.drag(act, 170, 60, 175, 62);
        Host.drag(act, 560, 400, 720, 400);
        int stroke = Host.pixel(act, 640, 400);
        Host.menu(act, R.id.menu_filter);
        // Row 3 of the filter list previews a filter that changes the stroke pixel. Back must put
        // back the exact pixel value from before.
        Host.clickItem(Host.dialog(act), R.id.listViewShare, 3);
        assertNotEquals(stroke, Host.pixel(act, 640, 400));
        back(act);
        assertFalse(ui.openingFilter());
        assertEquals(stroke, Host.pixel(act, 640, 400));

        // One Back must close both the panel and the colour panel together.
        assertTrue(tab.openingPanel() && tab.openingColor());
        back(act);
        assertFalse(tab.openingPanel() || tab.openingColor());
        // With nothing left open, Back asks before exiting by showing DialogExit.
        back(act);
        assertEquals(DialogExit.class, Host.dialog(act).getClass());
    }
}
