/*
 * Shows a confirmation titled with the option panel's current brush name. OK has that panel remove
 * its current entry and redraws the view; any other button only closes.
 */
package org.talvavan.layerpainthd;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Asks before the current brush or eraser, named in the title, is deleted; OK deletes it.
 */
public class DialogDeleteBrush extends DialogFragment implements View.OnClickListener {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.dialog_delete_brush, container, false);
		CanvasActivity act = (CanvasActivity) getActivity();
		// The title is set once, as the view is built.
		getDialog().setTitle(act.mView.UI().Tab().panelOption().currentBrush().mName);
		DialogNew.buttons(v, this);
		return v;
	}

	@Override
	public void onClick(View b) {
		if (b.getId() == R.id.buttonOk) {
			CanvasActivity act = (CanvasActivity) getActivity();
			act.mView.UI().Tab().panelOption().removeCurrentBrush();
			// The view is redrawn after the panel has changed.
			act.mView.invalidate();
		}
		dismiss();
	}
}
