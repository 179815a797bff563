/*
 * Lists four selection commands and sends the tapped row to CanvasActivity. Extend and shrink
 * reuse the pixel amount and round flag last stored on the activity by DialogSelectExtend, so no
 * amount is asked here.
 */
package org.talvavan.layerpainthd;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

/**
 * The selection commands of the floating bar: invert, extend, shrink, clear.
 */
public class DialogSelect extends DialogFragment implements AdapterView.OnItemClickListener {
    @Override public View onCreateView(LayoutInflater inf, ViewGroup container, Bundle savedInstanceState) {
        return DialogShare.list(this, inf, container, R.string.dlg_select, new int[] {
                R.string.dlg_select_invert, R.string.dlg_select_extend, R.string.dlg_select_shrink,
                R.string.dlg_select_clear }, -1);
    }

    @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        CanvasActivity act = (CanvasActivity)getActivity();
        if (position == 0) act.selectInvert();
        if (position == 1) act.selectExtend(act.mSelectExtendPx, act.mSelectRound);
        if (position == 2) act.selectShrink(act.mSelectExtendPx, act.mSelectRound);
        if (position == 3) act.selectClear();
        // Closes after any row, including a position outside 0 to 3.
        dismiss();
    }
}
