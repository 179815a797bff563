/*
 * Shows a confirmation view. OK has the activity run etcBrushInitExec and redraws the canvas view,
 * and any button closes the dialog.
 */
package org.talvavan.layerpainthd;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Asks before the brush and eraser lists are put back to the defaults; OK does it.
 */
public class DialogInitBrush extends DialogFragment implements View.OnClickListener {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.dialog_init_brush, container, false);
		getDialog().setTitle(R.string.be_init_title);
		DialogNew.buttons(v, this);
		return v;
	}

	@Override
	public void onClick(View b) {
		if (b.getId() == R.id.buttonOk) {
			CanvasActivity act = (CanvasActivity) getActivity();
			act.etcBrushInitExec();
			act.mView.invalidate();
		}
		dismiss();
	}
}
