/*
 * Lists the brush-script files (those ending in ".bs") from the brush-script folder, newest first.
 * When one is tapped, its file name goes to the activity's addBrushScript and the dialog closes.
 * The mList field links building the list to handling the click: row positions index straight into
 * it.
 */
package org.talvavan.layerpainthd;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

public class DialogBs extends DialogFragment {
    @Override public View onCreateView(LayoutInflater inf, ViewGroup container, Bundle savedInstanceState){
        View v = inf.inflate(R.layout.dialog_share, container, false);
        CanvasActivity act = ((CanvasActivity)getActivity());
        getDialog().setTitle("LayerPaintHD/bs");
        // フォルダ取得
        String bsFolder = act.mView.getBrushScriptFolder();

        DisableAdapter adapter = new DisableAdapter(getActivity(), android.R.layout.simple_list_item_1);
        mList = new ArrayList<MyGalleryFile>();
        // listFiles returns null when the path is not a readable directory, and then the list
        // simply stays empty.
        File[] files = (new File(bsFolder)).listFiles();
        if (files != null) {
            // 日付で降順ソート
            Arrays.sort(files, new Comparator<File>() {
                @Override public int compare(File lhs, File rhs) {
                    // Comparing rhs to lhs reverses the order; with lhs modified at 100 and rhs at
                    // 200, the result is positive, so the newer rhs sorts first.
                    return Long.valueOf(rhs.lastModified()).compareTo(lhs.lastModified());
                }
            });

            for (int i = 0; i < files.length; i++) {
                String fullPath = files[i].getAbsolutePath();
                // Only the name's suffix is checked, and it is case sensitive, so "a.BS" is
                // skipped.
                if (!fullPath.endsWith(".bs")) {
                    // .bs以外はスキップ
                    continue;
                }
                MyGalleryFile fi = new MyGalleryFile();
                fi.mFullpath = fullPath;
                fi.mFilename = files[i].getName();
                fi.mTime = files[i].lastModified();
                mList.add(fi);
            }
        }
        // filenameをリスト
        for (int i = 0; i < mList.size(); i++)
            adapter.add(mList.get(i).mFilename);   // ファイル名リスト作成
        ListView listView = (ListView) v.findViewById(R.id.listViewShare);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                CanvasActivity act = (CanvasActivity)getActivity();
                // Only the bare file name is passed, not mFullpath.
                act.addBrushScript(mList.get(position).mFilename);
                dismiss();
            }
        });
        return v;
    }

    /**
     * Rebuilt on every onCreateView and read later by the click listener.
     */
    ArrayList<MyGalleryFile> mList = null;
}
