/*
 * Lists blend modes for the active layer from the parallel BLENDS and NAMES arrays, starting at
 * mFirst, and writes the picked mode to the engine. onCreateView works out which row to check from
 * the layer's current blend. onItemClick adds mFirst back to the row to find the mode, lets the
 * activity follow up, and closes.
 */
package org.talvavan.layerpainthd;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

/**
 * Sets the active layer's blend mode from the modes the layer panel names, the current one
 * checked (normal if it is none of them). A folder's list (DialogBlendFolder) starts with
 * pass-through.
 */
public class DialogBlend extends DialogFragment implements AdapterView.OnItemClickListener {
    /**
     * BLENDS and NAMES must stay in the same order, index for index.
     */
    static final int[] BLENDS = { TabLayer.BLEND_THROUGH, TabLayer.BLEND_NORMAL, TabLayer.BLEND_MUL,
            TabLayer.BLEND_ADD, TabLayer.BLEND_DIV, TabLayer.BLEND_OVERLAY, TabLayer.BLEND_SCREEN,
            TabLayer.BLEND_LIGHTEN, TabLayer.BLEND_DARKEN, TabLayer.BLEND_DIFFERENCE, TabLayer.BLEND_EXCLUSION,
            TabLayer.BLEND_DODGE, TabLayer.BLEND_BURN, TabLayer.BLEND_SOFTLIGHT, TabLayer.BLEND_HARDLIGHT,
            TabLayer.BLEND_HUE, TabLayer.BLEND_SATURATION, TabLayer.BLEND_COLOR, TabLayer.BLEND_LUMINOSITY };
    static final int[] NAMES = { R.string.blend_through, R.string.blend_normal, R.string.blend_mul,
            R.string.blend_add, R.string.blend_div, R.string.blend_overlay, R.string.blend_screen,
            R.string.blend_lighten, R.string.blend_darken, R.string.blend_difference, R.string.blend_exclusion,
            R.string.blend_dodge, R.string.blend_burn, R.string.blend_softlight, R.string.blend_hardlight,
            R.string.blend_hue, R.string.blend_saturation, R.string.blend_color, R.string.blend_luminosity };

    /**
     * Index in BLENDS of the first entry listed: 1 for a layer, 0 (pass-through) for a folder.
     */
    int mFirst = 1;

    @Override public View onCreateView(LayoutInflater inf, ViewGroup container, Bundle savedInstanceState) {
        int bm = CanvasActivity.nGetLayerBlend(CanvasActivity.nGetActiveLayer());
        // 1 - mFirst is BLEND_NORMAL's row in the shortened list: row 0 for a layer, row 1 for a
        // folder.
        int checked = 1 - mFirst;
        // A layer set to BLEND_MUL matches i = 2 and checks row 2 - 1 = 1. A layer with
        // pass-through never matches, since i starts at 1.
        for (int i = mFirst; i < BLENDS.length; i++) if (BLENDS[i] == bm) checked = i - mFirst;
        return DialogShare.list(this, inf, container, R.string.dlg_blend,
                java.util.Arrays.copyOfRange(NAMES, mFirst, NAMES.length), checked);
    }

    @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The row is counted from mFirst, so adding mFirst back gives the BLENDS index.
        CanvasActivity.nSetLayerBlend(CanvasActivity.nGetActiveLayer(), BLENDS[position + mFirst]);
        ((CanvasActivity)getActivity()).afterEditCanvas();
        dismiss();
    }
}
