/*
 * Copies a PSD document picked through a content Uri into a fixed temp file in the app folder,
 * then hands that path to the native PSD loader. doInMainThread does the copy and the open in one
 * call on the caller's thread. The AsyncTask path copies in doInBackground and opens in
 * onPostExecute on the UI thread; it signals a failed copy by returning null. Both paths write the
 * same temp path, so each import overwrites the previous copy.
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

public class AsyncImportPsd extends AsyncTask<Intent, Void, String> {
	/**
	 * Supplies the Context and ContentResolver for the copy, and its view is refreshed after the
	 * open.
	 */
	private CanvasActivity mActivity;
	
	public AsyncImportPsd(CanvasActivity _activity) {
		mActivity = _activity;
	}

	public static void doInMainThread(CanvasActivity _activity, Intent _data) {
		
		// copy import.psd from doc to tmp
		DocumentFile srcFile = DocumentFile.fromSingleUri(_activity, _data.getData());
		if (!srcFile.exists()) {
			Toast.makeText(_activity, "srcFile not exists", Toast.LENGTH_SHORT).show();
			return;
		}
		
		String importPsd = AppMisc.getAppFolder(_activity, "LayerPaintHD/tmp") + "/psd_import.psd";
		File dstFile = new File(importPsd);
		// try-with-resources closes the descriptor even if the copy throws; the streams read from
		// and write through it.
		try (ParcelFileDescriptor pfd = _activity.getContentResolver().openFileDescriptor(srcFile.getUri(), "r")) {
			AppMisc.copyStream(new FileInputStream(pfd.getFileDescriptor()), new FileOutputStream(dstFile));
		} catch (IOException e) {
			Toast.makeText(_activity, "srcFile not exists", Toast.LENGTH_SHORT).show();
			return;
		}
		
		// The native loader reads the temp copy, so it may only run after the copy has finished.
		CanvasActivity.nOpenPSD(importPsd);
		_activity.setFilename(null);
	}

	@Override
	protected String doInBackground(Intent... _data) {

		// copy import.psd from doc to tmp
		Uri uri = _data[0].getData();
		DocumentFile srcFile = DocumentFile.fromSingleUri(mActivity, uri);
		// null tells onPostExecute, on the UI thread, that there is nothing to open.
		if (!srcFile.exists()) {
			return null;
		}
				
		String importPsd = AppMisc.getAppFolder(mActivity, "LayerPaintHD/tmp") + "/psd_import.psd";
		File dstFile = new File(importPsd);
		try (ParcelFileDescriptor pfd = mActivity.getContentResolver().openFileDescriptor(srcFile.getUri(), "r")) {
			AppMisc.copyStream(new FileInputStream(pfd.getFileDescriptor()), new FileOutputStream(dstFile));
		} catch (IOException e) {
			return null;
		}
		
		
		// This path reaches onPostExecute, which opens it on the UI thread.
		return importPsd;
	}

	@Override
	public void onPostExecute(String _filename) {
		if (_filename == null) {
			Toast.makeText(mActivity, "srcFile not exists", Toast.LENGTH_SHORT).show();
			return;
		}
		CanvasActivity.nOpenPSD(_filename);
		mActivity.setFilename(null);
		// This path also refits the view and runs the after-open hook, which doInMainThread does
		// not.
		mActivity.mView.fitAndInvalidate();
		mActivity.mView.afterOpenCanvas();
	}

}
