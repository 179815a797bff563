/*
 * Collects mesh column and row counts and stores them on the activity for the next time. It then
 * switches the native side, the tab toolbar and the phone tool bar to the select tool, and starts
 * the native mesh selection with a grab range taken from the tool unit.
 */
package org.talvavan.layerpainthd;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Asks the columns and rows of the mesh, kept in the activity for the next time, then starts the
 * mesh transform with the transform tool, as layerTransform does for the other transforms.
 */
public class DialogMesh extends DialogFragment implements View.OnClickListener {
    private View mView;

    @Override public View onCreateView(LayoutInflater inf, ViewGroup container, Bundle savedInstanceState) {
        mView = inf.inflate(R.layout.dialog_mesh, container, false);
        CanvasActivity act = (CanvasActivity)getActivity();
        getDialog().setTitle(R.string.dlg_layer_mesh);
        DialogNew.setNum(mView, R.id.editColumn, act.mMeshColumn);
        DialogNew.setNum(mView, R.id.editRow, act.mMeshRow);
        DialogNew.buttons(mView, this);
        return mView;
    }

    @Override public void onClick(View b) {
        if (b.getId() == R.id.buttonOk) {
            CanvasActivity act = (CanvasActivity)getActivity();
            int c = DialogNew.getNum(mView, R.id.editColumn);
            int r = DialogNew.getNum(mView, R.id.editRow);
            // Zero, negative or non-numeric counts (getNum gives -1) keep the dialog open and
            // change nothing.
            if (c < 1 || r < 1) return;
            act.mMeshColumn = c;
            act.mMeshRow = r;
            UI ui = act.mView.UI();
            // The tool is switched on the native side and in both the tab toolbar and the phone
            // tool bar, so either layout shows the select tool.
            CanvasActivity.nSetTool(UITab.TOOL_SELECT);
            ui.Tab().updateToolbar();
            ui.Phone().tool().setActiveTool(PhoneTool.INDEX_SELECT);
            ui.Phone().tool().afterToolChanged();
            ui.Phone().updateAll();
            // The anchor range setAnchorRange gave (layerMesh called it).
            int range = ui.fo().toolUnit() / 2;
            // At half resolution a canvas pixel covers two screen pixels, so the range is halved.
            // Example: a tool unit of 96 gives 48, halved to 24, and 25 is passed.
            if (act.mView.mHalfResolution) range /= 2;
            CanvasActivity.nBeginSelectMesh(c, r, range + 1);
            act.mView.paintAndInvalidate();
        }
        dismiss();
    }
}
