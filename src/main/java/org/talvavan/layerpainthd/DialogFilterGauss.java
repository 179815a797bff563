/*
 * Drives a filter preview from a single seek bar. DialogFilterMosaic overrides title, label,
 * preview and apply. Building the view, showing the value, handling the buttons and ending the
 * preview on cancel are shared. Every bar change previews and repaints the canvas; OK runs apply
 * with the shown value, and any other button cancels.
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
 * Blur radius 1 to 100, starting at 10 as beginFilterGauss previews it. Each change previews, OK
 * runs the blur, and Cancel (or Back) ends the preview so the canvas is as it was.
 */
public class DialogFilterGauss extends DialogFragment
        implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
    private SeekBar mSeek;
    private TextView mText;

    protected int title() { return R.string.dlg_filter_gauss; }
    protected int label() { return R.string.dlg_radius; }
    protected void preview(int v) { CanvasActivity.nFilterGaussPreview(v); }
    protected void apply(int v) { ((CanvasActivity)getActivity()).filterGaussExecute(v); }

    @Override public View onCreateView(LayoutInflater inf, ViewGroup container, Bundle savedInstanceState) {
        View v = inf.inflate(R.layout.dialog_seek, container, false);
        getDialog().setTitle(title());
        mText = (TextView)v.findViewById(R.id.textValue);
        mSeek = (SeekBar)v.findViewById(R.id.seekValue);
        // The bar runs 0 to 99 for 1 to 100.
        mSeek.setProgress(9);
        mText.setText(getString(label(), 10));
        mSeek.setOnSeekBarChangeListener(this);
        DialogNew.buttons(v, this);
        return v;
    }

    @Override public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
        // Progress 0 shows and previews a value of 1; progress 99 gives 100.
        mText.setText(getString(label(), progress + 1));
        preview(progress + 1);
        ((CanvasActivity)getActivity()).mView.paintAndInvalidate();
    }
    @Override public void onStartTrackingTouch(SeekBar sb) { }
    @Override public void onStopTrackingTouch(SeekBar sb) { }

    @Override public void onClick(View b) {
        if (b.getId() == R.id.buttonOk) {
            // OK dismisses without going through onCancel, so nEndFilterMode is not called on this
            // path.
            apply(mSeek.getProgress() + 1);
            dismiss();
        } else {
            // Uses cancel rather than dismiss, so onCancel below ends the preview, the same path
            // Back takes.
            getDialog().cancel();
        }
    }

    @Override public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        CanvasActivity.nEndFilterMode();
        ((CanvasActivity)getActivity()).mView.paintAndInvalidate();
    }
}
