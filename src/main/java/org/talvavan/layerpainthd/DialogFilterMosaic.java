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
 * Mosaic size 1 to 100, starting at 10 as beginFilterMosaic previews it. Each change previews, OK
 * applies it, and Cancel (or Back) ends the preview so the canvas is as it was.
 */
public class DialogFilterMosaic extends DialogFragment
        implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
    private SeekBar mSeek;
    private TextView mText;

    @Override public View onCreateView(LayoutInflater inf, ViewGroup container, Bundle savedInstanceState) {
        View v = inf.inflate(R.layout.dialog_seek, container, false);
        getDialog().setTitle(R.string.dlg_filter_mosaic);
        mText = (TextView)v.findViewById(R.id.textValue);
        mSeek = (SeekBar)v.findViewById(R.id.seekValue);
        // The bar runs 0 to 99 for size 1 to 100.
        mSeek.setProgress(9);
        mText.setText(getString(R.string.dlg_mosaic_size, 10));
        mSeek.setOnSeekBarChangeListener(this);
        DialogNew.buttons(v, this);
        return v;
    }

    @Override public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
        mText.setText(getString(R.string.dlg_mosaic_size, progress + 1));
        CanvasActivity.nFilterMosaicPreview(progress + 1);
        ((CanvasActivity)getActivity()).mView.paintAndInvalidate();
    }
    @Override public void onStartTrackingTouch(SeekBar sb) { }
    @Override public void onStopTrackingTouch(SeekBar sb) { }

    @Override public void onClick(View b) {
        if (b.getId() == R.id.buttonOk) {
            CanvasActivity.nFilterMosaic(mSeek.getProgress() + 1);
            ((CanvasActivity)getActivity()).afterEditCanvas();
            dismiss();
        } else {
            getDialog().cancel();
        }
    }

    @Override public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        CanvasActivity.nEndFilterMode();
        ((CanvasActivity)getActivity()).mView.paintAndInvalidate();
    }
}
