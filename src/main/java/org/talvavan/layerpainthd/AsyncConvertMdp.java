/*
 * Imports .mdp files from a document tree the user picked into the app's save folder. Both entry
 * points first take a persistable read/write grant on the tree and record it with
 * MySetting.setGrantFolder, then copy only files not already present. doInMainThread does this
 * synchronously and discards the count. The task does it in the background and reports the count
 * in a toast.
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

public class AsyncConvertMdp extends AsyncTask<Intent, Void, Integer> {
    private GalleryActivity mActivity;
    private String mDebugStr1;
    private String mDebugStr2;
    private String mDebugStr3;
    private int mNumMDP = 0, mNumBs = 0, mNumBt = 0, mNumBb =0;

    public AsyncConvertMdp(GalleryActivity act) {
        mActivity = act;
    }

    /**
     * Compares canonical paths, so ".." parts and symbolic links are resolved first. The appended
     * separator keeps a sibling such as /a/bc from matching the folder /a/b. Any error while
     * resolving counts as outside.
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

    /**
     * destFolder must end with a separator because names are appended to it directly. pickedExt
     * must be lowercase with its dot, as getExt returns it, or null to take every file. Existing
     * targets are skipped, and each copy gets the source's modification time. A file that fails to
     * open is skipped without stopping the loop, and the return value is the number copied.
     */
    private static int copyFiles(GalleryActivity act, String destFolder, Uri srcTree, String pickedExt) {
        DocumentFile srcDoc = DocumentFile.fromTreeUri(act, srcTree);  // ぶっちゃけ単なるUri wrapper
        int num = 0;
        if (srcDoc == null)
            return 0;
        for (DocumentFile file : srcDoc.listFiles()) {
            long srcTime = file.lastModified();
            String srcName = file.getName();
            File dest = new File(destFolder + srcName);
            if (pickedExt != null) {
                if (!AppMisc.getExt(srcName).equals(pickedExt))
                    continue;
            }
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

    public static void doInMainThread (Intent data, GalleryActivity act) {
        Uri srcTree = data.getData();
        // Keeps only the read and write grant bits from the result; takePersistableUriPermission
        // keeps the tree accessible after the app restarts.
        int takeFlags = data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        act.getContentResolver().takePersistableUriPermission(srcTree, takeFlags);
        MySetting.setGrantFolder(act, srcTree.toString());
        // destination w/アプリ領域
        String destFolder = AppMisc.getSaveFolder(act);
        Toast.makeText(act, "dest: " + destFolder, Toast.LENGTH_SHORT).show();
        copyFiles(act, destFolder, srcTree, ".mdp");
    }

    @Override
    protected Integer doInBackground(Intent... params) {
        Uri srcTree = params[0].getData();
        int takeFlags = params[0].getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        mActivity.getContentResolver().takePersistableUriPermission(srcTree, takeFlags);
        MySetting.setGrantFolder(mActivity, srcTree.toString());
        // destination w/アプリ領域
        String destFolder = AppMisc.getSaveFolder(mActivity);
        // The count goes into a field because onPostExecute reads it on the UI thread;
        // onPostExecute ignores the returned 0.
        mNumMDP = copyFiles(mActivity, destFolder, srcTree, ".mdp");
        return 0;
    }

    @Override
    public void onPostExecute(Integer result) {
        String str = "Import past works done (" + String.valueOf(mNumMDP) + " files)";
        Toast.makeText(mActivity, str, Toast.LENGTH_LONG).show();
    }
}
