/*
 * Reuses DialogFilterGauss's seek-bar dialog with the mosaic title, label and engine calls.
 */
package org.talvavan.layerpainthd;

/**
 * Mosaic size 1 to 100, starting at 10 as beginFilterMosaic previews it. Each change previews, OK
 * applies it, and Cancel (or Back) ends the preview so the canvas is as it was.
 */
public class DialogFilterMosaic extends DialogFilterGauss {
    @Override protected int title() { return R.string.dlg_filter_mosaic; }
    @Override protected int label() { return R.string.dlg_mosaic_size; }
    @Override protected void preview(int v) { CanvasActivity.nFilterMosaicPreview(v); }
    @Override protected void apply(int v) {
        // Unlike the blur, whose apply hands off to filterGaussExecute, the mosaic runs on the
        // engine here, and afterEditCanvas is called after it.
        CanvasActivity.nFilterMosaic(v);
        ((CanvasActivity)getActivity()).afterEditCanvas();
    }
}
