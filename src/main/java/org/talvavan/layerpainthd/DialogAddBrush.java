/*
 * Shows a dialog listing the brush kinds that can be added, as a list of localized names shown in
 * the shared list layout. Each row's position doubles as the brush-kind index given by the IDX
 * constants. When a row is tapped, positions IDX_PEN through IDX_EDGE2 are first passed to the
 * option panel's addBrush. Every position is then passed to the activity's editImportBrush, and
 * the dialog closes.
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

public class DialogAddBrush extends DialogFragment {
    @Override public View onCreateView(LayoutInflater inf, ViewGroup container, Bundle savedInstanceState){
        View v = inf.inflate(R.layout.dialog_share, container, false);

        CanvasActivity act = ((CanvasActivity)getActivity());
        getDialog().setTitle(act.getString(R.string.add_brush));

        // The order of the add calls below sets each row's position, which must line up with the
        // IDX constants at the end of the class.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1);
        adapter.add(act.getString(R.string.bn_store));

        adapter.add(act.getString(R.string.bn_pen));
        adapter.add(act.getString(R.string.bn_air));
        adapter.add(act.getString(R.string.bn_wc));
        adapter.add(act.getString(R.string.bn_finger));
        adapter.add(act.getString(R.string.bn_blur));
        adapter.add(act.getString(R.string.bn_mix));
        adapter.add(act.getString(R.string.bn_edge));
        adapter.add(act.getString(R.string.bn_edge2));

        adapter.add(act.getString(R.string.bn_bitmap));
        adapter.add(act.getString(R.string.bn_bitmap_wc));
        adapter.add(act.getString(R.string.bn_scatter));
        adapter.add(act.getString(R.string.bn_scatter_wc));
        adapter.add(act.getString(R.string.bn_scatter_mix));
        adapter.add(act.getString(R.string.bn_roller));
        adapter.add(act.getString(R.string.bn_pattern));
        adapter.add(act.getString(R.string.bn_script));
        adapter.add(act.getString(R.string.bn_script_ex));

        ListView listView = (ListView) v.findViewById(R.id.listViewShare);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                CanvasActivity act = (CanvasActivity)getActivity();
                // Only the contiguous range 1 to 8 is passed to addBrush; for example, tapping the
                // watercolor row gives position 3 (IDX_WC), which passes, while position 9
                // (IDX_BITMAP) skips it.
                if (IDX_PEN <= position && position <= IDX_EDGE2)
                    act.mView.UI().Tab().panelOption().addBrush(position);
                // This call is reached for every position, including those already handled by
                // addBrush above.
                act.editImportBrush(position);
                dismiss();
            }
        });
        return v;
    }

    /**
     * Each value equals a row's zero-based position in the adapter, so adding or reordering rows
     * means renumbering these, and the range check in the click handler depends on pen through
     * edge2 staying consecutive.
     */
    public static final int IDX_STORE = 0;
    public static final int IDX_PEN = 1;
    public static final int IDX_AIR = 2;
    public static final int IDX_WC = 3;
    public static final int IDX_FINGER = 4;
    public static final int IDX_BLUR = 5;
    public static final int IDX_MIX = 6;
    public static final int IDX_EDGE = 7;
    public static final int IDX_EDGE2 = 8;
    public static final int IDX_BITMAP = 9;
    public static final int IDX_BITMAP_WC = 10;
    public static final int IDX_SCATTER = 11;
    public static final int IDX_SCATTER_WC = 12;
    public static final int IDX_SCATTER_MIX = 13;
    public static final int IDX_ROLLER = 14;
    public static final int IDX_PATTERN = 15;
    public static final int IDX_SCRIPT = 16;
    public static final int IDX_SCRIPT_EX = 17;
}
