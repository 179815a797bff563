/*
 * Asks a new width, height and dpi for the canvas, prefilled from the native side. It reuses
 * DialogNew's dialog_size layout and leaves its checkbox as the layout sets it.
 */
package org.talvavan.layerpainthd;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Asks the new pixel size and dpi of the canvas, starting from the current ones.
 */
public class DialogResolution extends DialogFragment implements View.OnClickListener {
    private View mView;

    @Override public View onCreateView(LayoutInflater inf, ViewGroup container, Bundle savedInstanceState) {
        mView = inf.inflate(R.layout.dialog_size, container, false);
        getDialog().setTitle(R.string.dlg_resolution);
        DialogNew.setNum(mView, R.id.editWidth, CanvasActivity.nWidth());
        DialogNew.setNum(mView, R.id.editHeight, CanvasActivity.nHeight());
        DialogNew.setNum(mView, R.id.editDpi, CanvasActivity.nDpi());
        DialogNew.buttons(mView, this);
        return mView;
    }

    @Override public void onClick(View b) {
        // canvasResolution ignores a size out of range and clamps the dpi.
        if (b.getId() == R.id.buttonOk)
            ((CanvasActivity)getActivity()).canvasResolution(DialogNew.getNum(mView, R.id.editWidth),
                    DialogNew.getNum(mView, R.id.editHeight), DialogNew.getNum(mView, R.id.editDpi));
        // Unlike DialogNew and DialogResize, nothing is checked here, so OK always closes the
        // dialog, and -1 from an empty field is passed on to canvasResolution.
        dismiss();
    }
}
