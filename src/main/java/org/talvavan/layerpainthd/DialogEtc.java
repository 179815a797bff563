/*
 * Lists brush reset, brush duplicate and pressure gamma, and hands the tapped row to the matching
 * etc method of CanvasActivity before closing.
 */
package org.talvavan.layerpainthd;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

/**
 * The other commands: brush reset, brush duplicate, pressure gamma.
 */
public class DialogEtc extends DialogFragment implements AdapterView.OnItemClickListener {
    @Override public View onCreateView(LayoutInflater inf, ViewGroup container, Bundle savedInstanceState) {
        return DialogShare.list(this, inf, container, R.string.menu_others, new int[] {
                R.string.dlg_brush_init, R.string.dlg_brush_duplicate, R.string.dlg_pressure_gamma }, -1);
    }

    @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions follow the order of the string array above, so the two change together.
        CanvasActivity act = (CanvasActivity)getActivity();
        if (position == 0) act.etcBrushInit();
        if (position == 1) act.etcBrushDuplicate();
        if (position == 2) act.etcBrushPressureGamma();
        dismiss();
    }
}
