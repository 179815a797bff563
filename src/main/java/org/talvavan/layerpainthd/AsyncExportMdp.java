/*
 * Background task that takes a document-tree Uri from the result intent, lists the app save folder
 * and reads each file's modification time. It then shows an export-done toast on the UI thread.
 */
package org.talvavan.layerpainthd;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.Toast;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;

public class AsyncExportMdp extends AsyncTask<Intent, Void, Integer> {
    private CanvasActivity mActivity;

    public AsyncExportMdp(CanvasActivity act) {
        mActivity = act;
    }

    public static void doInMainThread (Intent data, CanvasActivity act) {
    }

    @Override
    protected Integer doInBackground(Intent... params) {
        Uri dstTree = params[0].getData();
        String destFolder = AppMisc.getSaveFolder(mActivity);
        File dir = new File(destFolder);
        File[] files = dir.listFiles();
        long srcTime;
        DocumentFile dstDoc = DocumentFile.fromTreeUri(mActivity, dstTree);
        // A tree that cannot be wrapped as a DocumentFile ends the task early with 0, and the
        // toast still appears.
        if (dstDoc == null)
            return 0;
        for (File file : files) {
            srcTime = file.lastModified();
        }
        return 0;
    }

    @Override
    public void onPostExecute(Integer result) {
        Toast.makeText(mActivity, "Export MDP files done", Toast.LENGTH_LONG).show();
    }
}
