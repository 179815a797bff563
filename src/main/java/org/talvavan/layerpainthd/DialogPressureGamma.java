/*
 * Edits the pen pressure gamma with a seek bar whose progress p stands for a gamma of (p + 10) /
 * 100. The label follows the bar as it moves, and only OK stores the value in the settings and
 * saves them.
 */
package org.talvavan.layerpainthd;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Sets the pen pressure gamma, 0.10 to 3.00 in steps of 0.01. OK stores it in the settings; the
 * view hands it to the engine at the next stroke.
 */
public class DialogPressureGamma extends DialogFragment
		implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
	private SeekBar mSeek;
	private TextView mText;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.dialog_pressure_gamma, container, false);
		getDialog().setTitle(R.string.be_gamma_title);
		mText = (TextView) v.findViewById(R.id.textViewGamma);
		mSeek = (SeekBar) v.findViewById(R.id.seekBarGamma);
		// This is the inverse of gamma(): a stored 1.0 becomes progress 90. Rounding keeps float
		// error, such as 0.29 * 100 coming out as 28.999, from losing a step.
		mSeek.setProgress(Math.round(((CanvasActivity) getActivity()).mSetting.mPressGamma * 100) - 10);
		// Called by hand because the listener is attached only afterwards; it fills the label with
		// the starting value.
		onProgressChanged(mSeek, mSeek.getProgress(), false);
		mSeek.setOnSeekBarChangeListener(this);
		DialogNew.buttons(v, this);
		return v;
	}

	private float gamma() {
		return (mSeek.getProgress() + 10) / 100.0f;
	}

	@Override
	public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
		mText.setText(getString(R.string.be_gamma, gamma()));
	}
	@Override
	public void onStartTrackingTouch(SeekBar sb) {
	}
	@Override
	public void onStopTrackingTouch(SeekBar sb) {
	}

	@Override
	public void onClick(View b) {
		if (b.getId() == R.id.buttonOk) {
			MySetting s = ((CanvasActivity) getActivity()).mSetting;
			s.mPressGamma = gamma();
			// Cancel leaves the setting untouched, because gamma() is only read here.
			s.saveState();
		}
		dismiss();
	}
}
