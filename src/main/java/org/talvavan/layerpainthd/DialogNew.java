/*
 * Asks the size, dpi and checker background of a new canvas, prefilled from the settings' last
 * new-canvas values, and calls newCanvas on the view when the input is valid. It also holds static
 * helpers that the other dialogs share: getNum and setNum for numeric EditTexts, and buttons,
 * which sends OK and Cancel to one listener whose onClick tells them apart by id.
 */
package org.talvavan.layerpainthd;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

/**
 * Asks the size, dpi and checker background of a new canvas, starting from the last new-canvas
 * values.
 */
public class DialogNew extends DialogFragment implements View.OnClickListener {
    private View mView;

    @Override public View onCreateView(LayoutInflater inf, ViewGroup container, Bundle savedInstanceState) {
        mView = inf.inflate(R.layout.dialog_size, container, false);
        MySetting s = ((CanvasActivity)getActivity()).mSetting;
        getDialog().setTitle(R.string.menu_new);
        setNum(mView, R.id.editWidth, s.mNewWidth);
        setNum(mView, R.id.editHeight, s.mNewHeight);
        setNum(mView, R.id.editDpi, s.mNewDpi);
        CheckBox checker = (CheckBox)mView.findViewById(R.id.checkBoxChecker);
        // dialog_size is also used by DialogResolution, which leaves the checkbox as the layout
        // sets it; only this dialog shows it.
        checker.setVisibility(View.VISIBLE);
        checker.setChecked(s.mNewChecker);
        buttons(mView, this);
        return mView;
    }

    @Override public void onClick(View b) {
        if (b.getId() == R.id.buttonOk) {
            CanvasActivity act = (CanvasActivity)getActivity();
            int w = getNum(mView, R.id.editWidth);
            int h = getNum(mView, R.id.editHeight);
            int dpi = getNum(mView, R.id.editDpi);
            // Same size limits as canvasResolution; a bad value keeps the dialog open.
            if (w < 1 || h < 1 || w > 10000 || h > 10000 || dpi < 1) return;
            act.mView.newCanvas(w, h, dpi, ((CheckBox)mView.findViewById(R.id.checkBoxChecker)).isChecked());
        }
        dismiss();
    }

    /**
     * The number typed in the EditText id of v, or -1 when it is empty or not a number.
     */
    static int getNum(View v, int id) {
        try {
            // Surrounding spaces are trimmed, and a number too large for int also throws, so it
            // becomes -1 too. Example: " 12 " gives 12, "" gives -1. A typed "-5" comes back as
            // -5, so callers reject every value below their minimum, not just -1.
            return Integer.parseInt(((EditText)v.findViewById(id)).getText().toString().trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }
    static void setNum(View v, int id, int n) {
        ((EditText)v.findViewById(id)).setText(String.valueOf(n));
    }
    /**
     * Sends the OK and Cancel buttons of the dialog_buttons include to l.
     */
    static void buttons(View v, View.OnClickListener l) {
        // Both buttons share one listener, so each onClick checks for buttonOk and treats any
        // other id as Cancel.
        v.findViewById(R.id.buttonOk).setOnClickListener(l);
        v.findViewById(R.id.buttonCancel).setOnClickListener(l);
    }
}
