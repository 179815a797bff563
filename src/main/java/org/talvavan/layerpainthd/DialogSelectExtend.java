/*
 * Asks how many pixels to extend or shrink the selection by and whether corners are round. The
 * caller sets mType before the dialog is shown; it picks the title and which native call OK makes.
 * Valid input is stored on the activity so DialogSelect can repeat it without asking.
 */
package org.talvavan.layerpainthd;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

/**
 * Extends (mType 0) or shrinks (mType 1) the selection. The pixels and round corners are kept in
 * the activity for the next time.
 */
public class DialogSelectExtend extends DialogFragment implements View.OnClickListener {
    public int mType = 0;
    private View mView;

    @Override public View onCreateView(LayoutInflater inf, ViewGroup container, Bundle savedInstanceState) {
        mView = inf.inflate(R.layout.dialog_select_extend, container, false);
        CanvasActivity act = (CanvasActivity)getActivity();
        getDialog().setTitle(mType == 0 ? R.string.dlg_select_extend : R.string.dlg_select_shrink);
        DialogNew.setNum(mView, R.id.editPx, act.mSelectExtendPx);
        ((CheckBox)mView.findViewById(R.id.checkRound)).setChecked(act.mSelectRound);
        DialogNew.buttons(mView, this);
        return mView;
    }

    @Override public void onClick(View b) {
        if (b.getId() == R.id.buttonOk) {
            CanvasActivity act = (CanvasActivity)getActivity();
            int px = DialogNew.getNum(mView, R.id.editPx);
            // 0 is allowed. Only -1 from empty or non-numeric text, or a typed negative, keeps the
            // dialog open with the stored values unchanged.
            if (px < 0) return;
            act.mSelectExtendPx = px;
            act.mSelectRound = ((CheckBox)mView.findViewById(R.id.checkRound)).isChecked();
            if (mType == 0) CanvasActivity.nSelectExtend(px, act.mSelectRound);
            if (mType == 1) CanvasActivity.nSelectShrink(px, act.mSelectRound);
            act.mView.paintAndInvalidate();
        }
        dismiss();
    }
}
