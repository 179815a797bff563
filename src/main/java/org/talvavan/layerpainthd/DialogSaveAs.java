/*
 * Takes a file name, adds the .mdp extension when it is missing, and saves through saveMdp. Only
 * when that succeeds does it adopt the name as the current file, update the title and reset both
 * save timestamps.
 */
package org.talvavan.layerpainthd;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

/**
 * Saves the canvas under a new name in the app folder. An existing file is refused (saveMdp shows
 * why) and the dialog stays open for another name.
 */
public class DialogSaveAs extends DialogFragment implements View.OnClickListener {
    private EditText mText;

    @Override public View onCreateView(LayoutInflater inf, ViewGroup container, Bundle savedInstanceState) {
        View v = inf.inflate(R.layout.dialog_text, container, false);
        getDialog().setTitle(R.string.menu_saveas);
        mText = (EditText)v.findViewById(R.id.editText);
        mText.setHint(R.string.dlg_file_name);
        DialogNew.buttons(v, this);
        return v;
    }

    @Override public void onClick(View b) {
        if (b.getId() == R.id.buttonOk) {
            CanvasActivity act = (CanvasActivity)getActivity();
            String name = mText.getText().toString().trim();
            if (name.length() == 0) return;
            // The check ignores case, so "Pic.MDP" is kept as it is while "pic" becomes "pic.mdp".
            if (!name.toLowerCase().endsWith(".mdp")) name = name + ".mdp";
            // A null result means the file was not saved; returning here keeps the dialog open and
            // the current filename unchanged.
            if (act.mView.saveMdp(name, true) == null) return;
            act.setFilename(name);
            act.mView.updateTitle();
            act.mLastSaveMilisec = System.currentTimeMillis();
            act.mLastSaveTmpMilisec = act.mLastSaveMilisec;
        }
        dismiss();
    }
}
