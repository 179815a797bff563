/*
 * Copies a finished PSD file into a document the user chose, off the UI thread, through
 * AppMisc.copyFile; params[0] must be the source File and params[1] the target DocumentFile, in
 * that order.
 */
package org.talvavan.layerpainthd;

import android.os.AsyncTask;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;

public class AsyncExportPsd extends AsyncTask<java.lang.Object, Void, Integer> {
    private CanvasActivity mActivity;

    public AsyncExportPsd(CanvasActivity act) {
        mActivity = act;
    }

    @Override
    protected Integer doInBackground(Object... params) {
        File srcFile = (File)params[0];
        DocumentFile dstFile = (DocumentFile)params[1];
        AppMisc.copyFile(mActivity, srcFile, dstFile);
        return 0;
    }

    @Override
    public void onPostExecute(Integer result) {
    }
}
