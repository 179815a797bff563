/*
 * Shows a list of six import and export actions in a dialog and forwards the tapped row to the
 * matching CanvasActivity method. Whichever row is chosen, the canvas is then repainted, the layer
 * panel is refreshed and the dialog is dismissed.
 */
package org.talvavan.layerpainthd;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

public class DialogImportExport extends DialogFragment {
	// カスタムダイアログ上のアクションリスナを実装します。
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.dialog_import_export, container, false);
		
		final CanvasActivity activity = (CanvasActivity) getActivity();
		
		Dialog dialog = getDialog();
		String title = activity.getString(R.string.menu_import_export);
		dialog.setTitle(title);
		// The order of these adds sets the row positions 0 to 5 that the click listener tests, so
		// adding or reordering an entry means changing both places.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1);
		adapter.add(activity.getString(R.string.import_from_gallery));
		adapter.add(activity.getString(R.string.import_psd));
		adapter.add(activity.getString(R.string.export_psd));
		adapter.add(activity.getString(R.string.export_png));
		adapter.add(activity.getString(R.string.export_png_trans));
		adapter.add(activity.getString(R.string.export_jpeg));
		ListView listView = (ListView)view.findViewById(R.id.listViewImportExport);
		listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				CanvasActivity act = (CanvasActivity) getActivity();
				// The position checks are independent ifs; each position matches exactly one of
				// them, so one action runs per tap.
				if (position == 0) {
					act.openGallery(CanvasActivity.REQUEST_GALLERY_OPEN);
				}
				if (position == 1) {
					act.importPsd();
				}
				if (position == 2) {
					act.exportPsd();
				}
				if (position == 3) {
					act.exportPng(false);
				}
				if (position == 4) {
					act.exportPng(true);
				}
				if (position == 5) {
					act.exportJpeg();
				}
				// This runs after every action, including those that only start another activity,
				// so the canvas and the layer panel are redrawn each time.
				act.mView.paintAndInvalidate();
				act.mView.UI().Tab().panelLayer().updatePanel();
				dismiss();
			}
		});
		return view;
	}
}
