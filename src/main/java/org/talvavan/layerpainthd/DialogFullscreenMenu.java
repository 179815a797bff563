/*
 * Shows the options menu's commands as a list. A tap first ends any rotation and any running
 * filter preview, in both the UI and the engine. It then calls the CanvasActivity menu method at
 * that position and closes the dialog.
 */
package org.talvavan.layerpainthd;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

/**
 * The options menu as a list, for when the title bar is hidden. Each entry goes where the menu
 * item goes in onOptionsItemSelected, after the same ending of rotation and filter preview.
 */
public class DialogFullscreenMenu extends DialogFragment implements AdapterView.OnItemClickListener {
    @Override public View onCreateView(LayoutInflater inf, ViewGroup container, Bundle savedInstanceState) {
        return DialogShare.list(this, inf, container, R.string.dlg_menu, new int[] {
                R.string.menu_clear, R.string.menu_new, R.string.menu_share, R.string.menu_import_export,
                R.string.menu_save, R.string.menu_saveas, R.string.menu_open, R.string.menu_canvas,
                R.string.menu_layer, R.string.menu_filter, R.string.menu_bg, R.string.menu_ui,
                R.string.menu_updates, R.string.menu_others, R.string.menu_help, R.string.menu_settings }, -1);
    }

    @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        CanvasActivity act = (CanvasActivity)getActivity();
        // Runs before every command, whichever one is picked.
        act.mView.endRot();
        if (act.mView.UI().filterMode() != 0) {
            // The UI and the engine are both reset and the canvas is repainted, so the view stops
            // showing the preview.
            act.mView.UI().setFilterMode(0);
            CanvasActivity.nEndFilterMode();
            act.mView.paintAndInvalidate();
        }
        // Cases follow the order of the string array in onCreateView, so a new entry needs both.
        switch (position) {
            case 0: act.menuClear(); break;
            case 1: act.menuNew(); break;
            case 2: act.menuShare(); break;
            case 3: act.menuImportExport(); break;
            case 4: act.menuSave(); break;
            case 5: act.menuSaveAs(); break;
            case 6: act.menuOpen(); break;
            case 7: act.menuCanvas(); break;
            case 8: act.menuLayer(); break;
            case 9: act.menuFilter(); break;
            case 10: act.menuBg(); break;
            case 11: act.menuUI(); break;
            case 12: act.menuUpdates(); break;
            case 13: act.menuOthers(); break;
            case 14: act.menuHelp(); break;
            case 15: act.menuSettings(); break;
        }
        dismiss();
    }
}
