/*
 * Shows a web page of downloadable brushes inside an OK-only dialog. JavaScript is enabled and a
 * dialogStore object is exposed to the page, so page script can ask the hosting CanvasActivity to
 * download a brush by index.
 */
package org.talvavan.layerpainthd;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Locale;

public class DialogBrushStore extends DialogFragment {
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final CanvasActivity activity = (CanvasActivity) getActivity();
        
		WebView webview = new WebView(activity);
		WebSettings webSettings = webview.getSettings();
		webSettings.setJavaScriptEnabled(true);
		
		// Deferring to the base WebViewClient keeps link navigation inside this WebView instead of
		// handing it to an external browser.
		webview.setWebViewClient(new WebViewClient() {
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return super.shouldOverrideUrlLoading(view, url);
			}
		});

        webview.addJavascriptInterface(new dialogStore(), "dialogStore");
		
		// Any locale other than Japanese is sent as "en", so the page only ever receives one of
		// those two language codes.
		String lang = Locale.getDefault().getLanguage();
		if (!lang.equals("ja")) {
			lang = "en";
		}
		String url = "https://firealpaca.com/fa_material/?lang=" + lang + "&mode=brush&css=lp";
		webview.loadUrl(url);
		
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
		dialogBuilder.setTitle(R.string.brush_store);
		dialogBuilder.setView(webview);
		dialogBuilder.setPositiveButton(android.R.string.ok, null);
	
		
		return dialogBuilder.create();
	}
	
	public class dialogStore {
		@android.webkit.JavascriptInterface
		public void brush_dl(int index) {
			CanvasActivity act = (CanvasActivity)getActivity();
			act.brushStoreDownload(index);
		}
	}
}
