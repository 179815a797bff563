/*
 * Drives the hue, saturation and brightness preview from three seek bars. A change on any bar
 * re-sends all three values to nFilterHuePreview and repaints, so the preview always shows the
 * combined setting. OK applies those values with nFilterHue and lets the activity follow up. Any
 * other button cancels, and onCancel leaves filter mode.
 */
package org.talvavan.layerpainthd;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Hue (-180 to 180), saturation and brightness (0 to 200, 100 unchanged). beginFilterHue started
 * the preview at 0, 100, 100; each change previews again, OK applies, and Cancel (or Back) ends
 * the preview so the canvas is as it was.
 */
public class DialogFilterHue extends DialogFragment
        implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
    private SeekBar mHue, mSat, mBright;
    private TextView mHueText, mSatText, mBrightText;

    @Override public View onCreateView(LayoutInflater inf, ViewGroup container, Bundle savedInstanceState) {
        View v = inf.inflate(R.layout.dialog_filter_hue, container, false);
        getDialog().setTitle(R.string.dlg_filter_hue);
        mHueText = (TextView)v.findViewById(R.id.textHue);
        mSatText = (TextView)v.findViewById(R.id.textSaturation);
        mBrightText = (TextView)v.findViewById(R.id.textBrightness);
        mHue = (SeekBar)v.findViewById(R.id.seekHue);
        mSat = (SeekBar)v.findViewById(R.id.seekSaturation);
        mBright = (SeekBar)v.findViewById(R.id.seekBrightness);
        // The hue bar is offset by 180: progress 180 means hue 0, 270 means +90, and 0 means -180.
        mHue.setProgress(180);
        mSat.setProgress(100);
        // The bars are set before the listeners are attached, so building the view sends no
        // preview.
        mBright.setProgress(100);
        // The labels are filled once here, since no listener reports these first settings.
        showValues();
        mHue.setOnSeekBarChangeListener(this);
        mSat.setOnSeekBarChangeListener(this);
        mBright.setOnSeekBarChangeListener(this);
        DialogNew.buttons(v, this);
        return v;
    }

    private void showValues() {
        // Saturation and brightness are shown and sent as the raw progress, with 100 meaning
        // unchanged.
        mHueText.setText(getString(R.string.dlg_hue, mHue.getProgress() - 180));
        mSatText.setText(getString(R.string.dlg_saturation, mSat.getProgress()));
        mBrightText.setText(getString(R.string.dlg_brightness, mBright.getProgress()));
    }

    @Override public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
        showValues();
        CanvasActivity.nFilterHuePreview(mHue.getProgress() - 180, mSat.getProgress(), mBright.getProgress());
        ((CanvasActivity)getActivity()).mView.paintAndInvalidate();
    }
    @Override public void onStartTrackingTouch(SeekBar sb) { }
    @Override public void onStopTrackingTouch(SeekBar sb) { }

    @Override public void onClick(View b) {
        if (b.getId() == R.id.buttonOk) {
            CanvasActivity.nFilterHue(mHue.getProgress() - 180, mSat.getProgress(), mBright.getProgress());
            ((CanvasActivity)getActivity()).afterEditCanvas();
            dismiss();
        } else {
            // Uses cancel rather than dismiss, so onCancel runs just as it does for Back.
            getDialog().cancel();
        }
    }

    @Override public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Leaves the engine's filter mode after the framework's cancel handling, then repaints
        // without the preview.
        CanvasActivity.nEndFilterMode();
        ((CanvasActivity)getActivity()).mView.paintAndInvalidate();
    }
}
