/*
 * Asks a new canvas size, prefilled with the current native size, and an anchor mode from a
 * spinner, then passes them to canvasResize. A size outside 1 to 10000, including -1 for empty or
 * non-numeric input, keeps the dialog open.
 */
package org.talvavan.layerpainthd;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;

/**
 * Asks the new canvas size and where the image goes in it (mode 0 to 8: top left to bottom right,
 * row by row), starting from the current size.
 */
public class DialogResize extends DialogFragment implements View.OnClickListener {
    private View mView;

    @Override public View onCreateView(LayoutInflater inf, ViewGroup container, Bundle savedInstanceState) {
        mView = inf.inflate(R.layout.dialog_resize, container, false);
        getDialog().setTitle(R.string.dlg_resize);
        DialogNew.setNum(mView, R.id.editWidth, CanvasActivity.nWidth());
        DialogNew.setNum(mView, R.id.editHeight, CanvasActivity.nHeight());
        DialogNew.buttons(mView, this);
        return mView;
    }

    @Override public void onClick(View b) {
        if (b.getId() == R.id.buttonOk) {
            int w = DialogNew.getNum(mView, R.id.editWidth);
            int h = DialogNew.getNum(mView, R.id.editHeight);
            if (w < 1 || h < 1 || w > 10000 || h > 10000) return;
            // The spinner position is used directly as the mode, so the spinner's item order must
            // match the 0 to 8 layout.
            int mode = ((Spinner)mView.findViewById(R.id.spinnerMode)).getSelectedItemPosition();
            ((CanvasActivity)getActivity()).canvasResize(w, h, mode);
        }
        dismiss();
    }
}
