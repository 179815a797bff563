/*
 * An ArrayAdapter of strings that only passes the context and the row layout resource on to its
 * parent.
 */
package org.talvavan.layerpainthd;

import android.content.Context;
import android.widget.ArrayAdapter;

/**
 * String list adapter for the file pick dialogs.
 */
public class DisableAdapter extends ArrayAdapter<String> {
	public DisableAdapter(Context context, int resource) {
		super(context, resource);
	}
}
