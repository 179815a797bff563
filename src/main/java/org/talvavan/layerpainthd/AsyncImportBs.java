/*
 * Copies .bs brush files from a user-picked document tree into the bs/ subfolder of the app save
 * folder on a background thread, then reports in a toast how many were copied. Only files without
 * a same-named copy already there are added, and each copy keeps its source's modification time.
 */
package org.talvavan.layerpainthd;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.ParcelFileDescriptor;
import android.widget.Toast;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class AsyncImportBs extends AsyncTask<Intent, Void, Integer> {
    private CanvasActivity mActivity;
    private int mNum = 0;

    public AsyncImportBs(CanvasActivity act) {
        mActivity = act;
    }

    /**
     * Same canonical-prefix check as in AsyncConvertMdp, so a name that resolves outside
     * destFolder, for example through "..", is rejected.
     */
    private static boolean isInFolder(File folder, File file) {
        try {
            String base = folder.getCanonicalPath();
            String path = file.getCanonicalPath();
            return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    private static int copyFiles(CanvasActivity act, String destFolder, Uri srcTree) {
        DocumentFile srcDoc = DocumentFile.fromTreeUri(act, srcTree);  // ぶっちゃけ単なるUri wrapper
        int num = 0;
        if (srcDoc == null)
            return 0;
        for (DocumentFile file : srcDoc.listFiles()) {
            long srcTime = file.lastModified();
            String srcName = file.getName();
            // The source name is compared case-insensitively because getExt lowercases it, so
            // Brush.BS is accepted.
            if (!AppMisc.getExt(srcName).equals(".bs"))
                continue;
            File dest = new File(destFolder + srcName);
            if (!isInFolder(new File(destFolder), dest))
                continue;
            if (dest.exists())
                continue;  // 既存のものは破壊せず、新しく追加されたものだけ追加する
            try (ParcelFileDescriptor fd = act.getContentResolver().openFileDescriptor(file.getUri(),"r")) {
                AppMisc.copyStream(new FileInputStream(fd.getFileDescriptor()), new FileOutputStream(dest));
                dest.setLastModified(srcTime);  // pattern-listの並び順ソート
                num++;
            } catch (IOException e) {
            }
        }
        return num;
    }

    @Override
    protected Integer doInBackground(Intent... params) {
        Uri srcTree = params[0].getData();
        // destination w/アプリ領域
        String destFolder = AppMisc.getSaveFolder(mActivity) + "bs/";
        mNum = copyFiles(mActivity, destFolder, srcTree);
        return 0;
    }

    @Override
    public void onPostExecute(Integer result) {
        String str = "Import bs files done (" + String.valueOf(mNum) + " files)";
        Toast.makeText(mActivity, str, Toast.LENGTH_LONG).show();
    }
}
