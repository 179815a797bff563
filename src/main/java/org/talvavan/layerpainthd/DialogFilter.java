/*
 * Lists the filters and, on a tap, calls the matching CanvasActivity method. The first three begin
 * a preview that their own dialogs then adjust; the other four are single calls.
 */
package org.talvavan.layerpainthd;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

/**
 * The filters; hue, gauss and mosaic open their own dialog, lines opens its panel.
 */
public class DialogFilter extends DialogFragment implements AdapterView.OnItemClickListener {
    @Override public View onCreateView(LayoutInflater inf, ViewGroup container, Bundle savedInstanceState) {
        return DialogShare.list(this, inf, container, R.string.menu_filter, new int[] {
                R.string.dlg_filter_hue, R.string.dlg_filter_gauss, R.string.dlg_filter_mosaic, R.string.dlg_filter_lines,
                R.string.dlg_filter_mono, R.string.dlg_filter_cloud, R.string.dlg_filter_sand }, -1);
    }

    @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions 0 to 6 follow the string array in onCreateView, so the list and these checks
        // change together.
        CanvasActivity act = (CanvasActivity)getActivity();
        if (position == 0) act.beginFilterHue();
        if (position == 1) act.beginFilterGauss();
        if (position == 2) act.beginFilterMosaic();
        if (position == 3) act.filterLines();
        if (position == 4) act.filterMono();
        if (position == 5) act.filterCloud();
        if (position == 6) act.filterSand();
        dismiss();
    }
}
