/*
 * Shows the layer command list and sends the tapped row to the matching CanvasActivity layer
 * method, then closes. DialogShare.list makes a clicked position equal the index in the string
 * array, so the array order in onCreateView and the position tests in onItemClick must stay in
 * step.
 */
package org.talvavan.layerpainthd;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

/**
 * The commands on the active layer.
 */
public class DialogLayer extends DialogFragment implements AdapterView.OnItemClickListener {
    @Override public View onCreateView(LayoutInflater inf, ViewGroup container, Bundle savedInstanceState) {
        // The -1 gives plain rows with no row shown as chosen.
        return DialogShare.list(this, inf, container, R.string.menu_layer, new int[] {
                R.string.dlg_layer_clear, R.string.dlg_flip_v, R.string.dlg_flip_h, R.string.dlg_layer_import,
                R.string.dlg_layer_merge, R.string.dlg_layer_merge_folder, R.string.dlg_layer_merge_all,
                R.string.dlg_layer_duplicate, R.string.dlg_layer_transform, R.string.dlg_layer_mesh }, -1);
    }

    @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        CanvasActivity act = (CanvasActivity)getActivity();
        if (position == 0) act.layerClear();
        if (position == 1) act.layerVert();
        if (position == 2) act.layerHorizon();
        if (position == 3) act.layerImport();
        if (position == 4) act.layerMerge();
        if (position == 5) act.layerMergeFolder();
        if (position == 6) act.layerMergeAll();
        if (position == 7) act.layerDuplicate();
        if (position == 8) act.layerTransform(0);
        if (position == 9) act.layerMesh();
        // The dialog closes after every tap, and a position outside 0 to 9 calls nothing.
        dismiss();
    }
}
