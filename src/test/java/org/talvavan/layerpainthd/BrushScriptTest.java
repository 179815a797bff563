/*
 * Imports brush scripts from a folder returned by the document picker, then adds one of them
 * through the script list. The test checks both the copied file and the native script name. The
 * addBrush helper is shared with BrushStoreTest.
 */
package org.talvavan.layerpainthd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.DialogFragment;
import android.graphics.Rect;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class BrushScriptTest {
    /** Taps the brush panel's add button and picks entry of DialogAddBrush; returns the dialog that opens. */
    static DialogFragment addBrush(CanvasActivity act, int entry) {
        Rect r = act.mView.UI().Tab().optionPanelRect();
        // Four pixels inside the panel's bottom-left corner falls in the first button of the
        // bottom strip, the add button.
        Host.tap(act, r.left + 4, r.bottom - 4);
        Host.clickItem(Host.dialog(act), R.id.listViewShare, entry);
        return Host.dialog(act);
    }

    @Test
    public void scriptImportedFromAPickedFolderIsAddedFromDialogBs() throws Exception {
        // The folder is registered with HostDocuments so the picker's answer can return it. It
        // holds a .bs file and a .txt file with the same bytes, so the test can show that only the
        // .bs file is copied.
        File past = new File(HostDocuments.register(), "scripts");
        past.mkdir();
        byte[] script = "-- mine: a dab at each point\n".getBytes();
        Files.write(new File(past, "mine.bs").toPath(), script);
        Files.write(new File(past, "notes.txt").toPath(), script);
        CanvasActivity act = Host.start(Host.TABLET);
        addBrush(act, DialogAddBrush.IDX_SCRIPT_EX);
        // The answer must go to a request with this code.
        assertEquals(80030, HostDocuments.answer(act, past).requestCode);
        String bs = act.mView.getBrushScriptFolder();
        assertArrayEquals(script, Files.readAllBytes(new File(bs + "mine.bs").toPath()));
        assertFalse(new File(bs + "notes.txt").exists());

        DialogFragment d = addBrush(act, DialogAddBrush.IDX_SCRIPT);
        ListView list = d.getView().findViewById(R.id.listViewShare);
        int at = 0;
        while (!"mine.bs".equals(list.getAdapter().getItem(at))) at++;
        Host.clickItem(d, R.id.listViewShare, at);
        BrushProperty b = act.mView.UI().Tab().panelOption().currentBrush();
        assertEquals("mine.bs", b.mName);
        assertEquals("mine.bs", CanvasActivity.nGetBrushScriptName());
    }
}
