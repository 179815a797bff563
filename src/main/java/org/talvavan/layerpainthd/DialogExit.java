/*
 * Shows a confirm view with the app name as its title. Both buttons close the dialog, and OK then
 * finishes the hosting activity.
 */
package org.talvavan.layerpainthd;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Asks before Back closes the app; OK finishes the activity.
 */
public class DialogExit extends DialogFragment implements View.OnClickListener {
    @Override public View onCreateView(LayoutInflater inf, ViewGroup container, Bundle savedInstanceState) {
        View v = inf.inflate(R.layout.dialog_exit, container, false);
        getDialog().setTitle(R.string.app_name);
        DialogNew.buttons(v, this);
        return v;
    }

    @Override public void onClick(View b) {
        dismiss();
        if (b.getId() == R.id.buttonOk) getActivity().finish();
    }
}
