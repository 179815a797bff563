/*
 * Shows the share formats as a list, sends the tapped row to the activity's share methods, then
 * closes. Its static list helper builds the titled list view that the menu dialogs use and sends
 * clicks back to the fragment.
 */
package org.talvavan.layerpainthd;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Shares the canvas as PNG, transparent PNG, JPEG, MDP or PSD.
 */
public class DialogShare extends DialogFragment implements AdapterView.OnItemClickListener {
    @Override public View onCreateView(LayoutInflater inf, ViewGroup container, Bundle savedInstanceState) {
        return list(this, inf, container, R.string.menu_share, new int[] {
                R.string.dlg_share_png, R.string.dlg_share_png_trans, R.string.dlg_share_jpeg,
                R.string.dlg_share_mdp, R.string.dlg_share_psd }, -1);
    }

    @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        CanvasActivity act = (CanvasActivity)getActivity();
        // Rows 0 and 1 both call sharePng; the flag is true only for row 1, the transparent PNG.
        if (position <= 1) act.sharePng(position == 1);
        if (position == 2) act.shareJpeg();
        if (position == 3) act.shareMdp();
        if (position == 4) act.sharePsd();
        dismiss();
    }

    /**
     * The dialog_share list of the menu dialogs: the strings items in order, so a clicked position
     * is the index in items, sent to f. With checked 0 or more the list shows that row chosen.
     */
    static <T extends DialogFragment & AdapterView.OnItemClickListener> View list(T f,
            LayoutInflater inf, ViewGroup container, int title, int[] items, int checked) {
        View v = inf.inflate(R.layout.dialog_share, container, false);
        f.getDialog().setTitle(title);
        // A checked value of 0 or more switches to radio-button rows; -1 gives plain rows.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(f.getActivity(), checked < 0
                ? android.R.layout.simple_list_item_1 : android.R.layout.simple_list_item_single_choice);
        // Rows are added in array order, which is why callers can take the clicked position as the
        // index into items.
        for (int i : items) adapter.add(f.getString(i));
        ListView listView = (ListView)v.findViewById(R.id.listViewShare);
        listView.setAdapter(adapter);
        // The row can be shown as chosen only in single choice mode, so the mode is set before
        // setItemChecked.
        if (checked >= 0) {
            listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            listView.setItemChecked(checked, true);
        }
        // The fragment itself gets the clicks; the bound on T makes it both a DialogFragment and
        // an item click listener.
        listView.setOnItemClickListener(f);
        return v;
    }
}
