/*
 * Shows a remote updates page in a WebView inside an OK-only dialog, with caching turned off so
 * every open fetches the page again.
 */
package org.talvavan.layerpainthd;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

public class DialogUpdates extends DialogFragment {
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		CanvasActivity activity = (CanvasActivity) getActivity();
        
		WebView webview = new WebView(activity);
		WebSettings webSettings = webview.getSettings();
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		
		String url = "https://talvavan.org/lphd_updates/";
		webview.loadUrl(url);
		
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
		dialogBuilder.setTitle(R.string.menu_updates);
		dialogBuilder.setView(webview);
		dialogBuilder.setPositiveButton(android.R.string.ok, null);
		
		return dialogBuilder.create();
	}
	
}
