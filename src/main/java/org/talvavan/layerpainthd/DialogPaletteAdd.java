/*
 * Mixes an RGB colour with three bars and adds it to the tab palette panel. The bars start from
 * the settings' mPaletteR, mPaletteG and mPaletteB, and every change writes all three back, so the
 * mix is kept even on Cancel. The swatch and the RGB label are redrawn from the same values.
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
 * Mixes a colour from red, green and blue, starting from the settings' palette colour, which
 * follows the bars. OK adds the colour, opaque, to the palette.
 */
public class DialogPaletteAdd extends DialogFragment
		implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
	private SeekBar mR, mG, mB;
	private View mColor;
	private TextView mText;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.dialog_palette_add, container, false);
		getDialog().setTitle(R.string.be_palette_title);
		MySetting s = ((CanvasActivity) getActivity()).mSetting;
		mColor = v.findViewById(R.id.viewPaletteColor);
		mText = (TextView) v.findViewById(R.id.textViewPaletteRGB);
		mR = (SeekBar) v.findViewById(R.id.seekBarPaletteR);
		mG = (SeekBar) v.findViewById(R.id.seekBarPaletteG);
		mB = (SeekBar) v.findViewById(R.id.seekBarPaletteB);
		// The bars are set before the listener is attached, so these calls do not reach
		// onProgressChanged; the call below runs it once by hand to paint the swatch and label.
		mR.setProgress(s.mPaletteR);
		mG.setProgress(s.mPaletteG);
		mB.setProgress(s.mPaletteB);
		onProgressChanged(mR, s.mPaletteR, false);
		mR.setOnSeekBarChangeListener(this);
		mG.setOnSeekBarChangeListener(this);
		mB.setOnSeekBarChangeListener(this);
		DialogNew.buttons(v, this);
		return v;
	}

	private int color() {
		// Packs the bars as 0xAARRGGBB with full alpha. Each bar value must fit in 8 bits or it
		// spills into the next channel. Example: 255, 128, 0 gives 0xFFFF8000.
		return 0xFF000000 | mR.getProgress() << 16 | mG.getProgress() << 8 | mB.getProgress();
	}

	@Override
	public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
		MySetting s = ((CanvasActivity) getActivity()).mSetting;
		// All three bars are read, not only sb, so one handler serves every bar.
		s.mPaletteR = mR.getProgress();
		s.mPaletteG = mG.getProgress();
		s.mPaletteB = mB.getProgress();
		mColor.setBackgroundColor(color());
		mText.setText(getString(R.string.be_rgb, s.mPaletteR, s.mPaletteG, s.mPaletteB));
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
			CanvasActivity act = (CanvasActivity) getActivity();
			act.mView.UI().Tab().panelPalette().addColor(color());
			// Invalidates the view so the palette panel is redrawn with the added colour.
			act.mView.invalidate();
		}
		dismiss();
	}
}
