/*
 * Renames the active layer. The text box starts with the current name from the native side, OK
 * sends the edited text back for the layer active at that moment and refreshes the canvas, and
 * Cancel only closes.
 */
package org.talvavan.layerpainthd;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

/**
 * Renames the active layer.
 */
public class DialogLayerName extends DialogFragment implements View.OnClickListener {
    private EditText mText;

    @Override public View onCreateView(LayoutInflater inf, ViewGroup container, Bundle savedInstanceState) {
        View v = inf.inflate(R.layout.dialog_text, container, false);
        getDialog().setTitle(R.string.dlg_layer_name);
        mText = (EditText)v.findViewById(R.id.editText);
        mText.setText(CanvasActivity.nGetLayerName(CanvasActivity.nGetActiveLayer()));
        DialogNew.buttons(v, this);
        return v;
    }

    @Override public void onClick(View b) {
        if (b.getId() == R.id.buttonOk) {
            // The text is sent untrimmed, and an empty name is sent as it is.
            CanvasActivity.nSetLayerName(CanvasActivity.nGetActiveLayer(), mText.getText().toString());
            ((CanvasActivity)getActivity()).afterEditCanvas();
        }
        dismiss();
    }
}
