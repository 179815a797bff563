/*
 * Shows a list of canvas commands and, on a tap, calls the matching CanvasActivity method before
 * closing.
 */
package org.talvavan.layerpainthd;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

/**
 * The canvas commands: size, resolution, crop, rotate and flip.
 */
public class DialogCanvas extends DialogFragment implements AdapterView.OnItemClickListener {
    @Override public View onCreateView(LayoutInflater inf, ViewGroup container, Bundle savedInstanceState) {
        // Passes -1 as the checked row, where DialogBlend passes the row of the current mode.
        return DialogShare.list(this, inf, container, R.string.menu_canvas, new int[] {
                R.string.dlg_resize, R.string.dlg_resolution, R.string.dlg_crop, R.string.dlg_rotate_left,
                R.string.dlg_rotate_right, R.string.dlg_flip_h, R.string.dlg_flip_v }, -1);
    }

    @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Each position is the index of its string in the list above, so the list and these checks
        // must change together.
        CanvasActivity act = (CanvasActivity)getActivity();
        if (position == 0) act.canvasResize();
        if (position == 1) act.canvasResolution();
        if (position == 2) act.canvasCrop();
        if (position == 3) act.canvasRotateLeft();
        if (position == 4) act.canvasRotateRight();
        if (position == 5) act.canvasFlipHorizon();
        if (position == 6) act.canvasFlipVert();
        dismiss();
    }
}
