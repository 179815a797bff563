/*
 * Edits the active layer's effect type and width. onCreateView loads both from the native side for
 * the active layer, and OK writes them back together through nSetLayerEffect and refreshes the
 * canvas.
 */
package org.talvavan.layerpainthd;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;

/**
 * Sets the active layer's effect: its type (the position in dlg_layer_effects, 0 none) and width
 * in pixels.
 */
public class DialogLayerEffect extends DialogFragment implements View.OnClickListener {
    private View mView;

    @Override public View onCreateView(LayoutInflater inf, ViewGroup container, Bundle savedInstanceState) {
        mView = inf.inflate(R.layout.dialog_layer_effect, container, false);
        getDialog().setTitle(R.string.dlg_layer_effect);
        // The layer index is read again on OK rather than kept, so the effect goes to whichever
        // layer is active when OK is pressed.
        int at = CanvasActivity.nGetActiveLayer();
        ((Spinner)mView.findViewById(R.id.spinnerEffect)).setSelection(CanvasActivity.nGetLayerEffectType(at));
        DialogNew.setNum(mView, R.id.editPx, CanvasActivity.nGetLayerEffectPx(at));
        DialogNew.buttons(mView, this);
        return mView;
    }

    @Override public void onClick(View b) {
        if (b.getId() == R.id.buttonOk) {
            int px = DialogNew.getNum(mView, R.id.editPx);
            // getNum gives -1 for empty or non-numeric text, so that input and a typed negative
            // keep the dialog open; 0 is accepted.
            if (px < 0) return;
            int type = ((Spinner)mView.findViewById(R.id.spinnerEffect)).getSelectedItemPosition();
            CanvasActivity.nSetLayerEffect(CanvasActivity.nGetActiveLayer(), type, px);
            ((CanvasActivity)getActivity()).afterEditCanvas();
        }
        dismiss();
    }
}
