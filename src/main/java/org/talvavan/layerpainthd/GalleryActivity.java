/*
 * Lists the .mdp files in the app's save folder, newest first, with a thumbnail, the modification
 * time, the file name and the canvas size for each. Tapping a row opens that file through the
 * native loader, stores its name in MySetting and closes the activity. Thumbnails are built lazily
 * in getView and cached on each MyGalleryFile until listUpGallery rebuilds the list and recycles
 * them. On Android 10 and later a convert button is shown; its result arrives in onActivityResult,
 * which starts AsyncConvertMdp and closes the gallery.
 */
package org.talvavan.layerpainthd;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

public class GalleryActivity extends Activity {
	private ChooseAdapter mAdapter;
	/**
	 * Shared by the listing, the adapter and the click handler; row positions index straight into
	 * it, and onCreate creates it before listUpGallery runs.
	 */
	private ArrayList<MyGalleryFile> mList = null;

	// ギャラリー上のmdpファイルを一覧
	public void listUpGalleryOld() {
		// 保存フォルダー内を見る
		File dir = new File(AppMisc.getSaveFolder(this));
		// 全ファイル・ディレクトリを取得
		File files[] = dir.listFiles();
		// listFiles returns null when the folder is missing or cannot be read, and the list then
		// stays empty.
		if (files == null) {
			return;
		}
		
		// 最終更新順（新→旧）にソート
		Arrays.sort(files, new Comparator<File>() {
			@Override
			public int compare(File fa, File fb) {
				Long ia = fa.lastModified();
				Long ib = fb.lastModified();
				// Comparing ib to ia instead of ia to ib reverses the order, putting the most
				// recently modified file first.
				return ib.compareTo(ia);
			}
		});

		for (int i = 0; i < files.length; i++) {
			File f = files[i];

			String file = f.getAbsolutePath();
			
			// The test is on the path's suffix only and is case-sensitive, so a name ending in
			// ".MDP" is not listed.
			if (file.endsWith(".mdp")) {
				MyGalleryFile gf = new MyGalleryFile();
				
				gf.mFullpath = file;
				gf.mFilename = files[i].getName();
				gf.mTime = files[i].lastModified();
				mList.add(gf);
			}
		}
	}

	
	// ギャラリー上のmdpファイルを一覧(wrapper)
	public void listUpGallery() {
		// Cached thumbnails are recycled before the entries are dropped, so their pixel memory is
		// released right away and not left for the garbage collector.
		if (mList != null) {
			for (int i = 0; i < mList.size(); i++) {
				MyGalleryFile gf = mList.get(i);
				if (gf.mThumb != null) {
					gf.mThumb.recycle();
				}
			}
		}
		mList.clear();
		
		listUpGalleryOld();
	}

	
	@Override
	protected void onActivityResult(int _requestCode, int _resultCode, Intent _data) {
		// Only RESULT_CONVERT on Android 10 or later is handled; the conversion runs in the
		// background while the gallery closes.
		if (CanvasActivity.afterAndroid10() && _requestCode == AppMisc.RESULT_CONVERT) {
			new AsyncConvertMdp(this).execute(_data);

			// ギャラリーを閉じる
			finish();
		}
	}
	
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);

        mList = new ArrayList<MyGalleryFile>();
        listUpGallery();

        // Android10以上の場合、ギャラリー管理フォルダの変換ボタンを表示させる。
        Button convert = (Button) findViewById(R.id.buttonGalleryConvert);
        // Below Android 10 the button is hidden, which matches onActivityResult only acting on
        // Android 10 and later.
        if (CanvasActivity.afterAndroid10()) {
	        convert.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View view) {
	            	AppMisc.convertGallery(GalleryActivity.this);
	            }
	        });
        } else {
        	convert.setVisibility(View.GONE);
        }
        
        
        
        mAdapter = new GalleryActivity.ChooseAdapter();
        ListView listView = (ListView) findViewById(R.id.listViewGallery);
        listView.setAdapter(mAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            	MyGalleryFile gf = mList.get(position);
            	if (gf == null) {
            		return;
            	}

            	// The file is loaded into the native canvas here; the activity just closes
            	// afterwards.
            	CanvasActivity.nOpenMDP(gf.mFullpath);

            	// Only the bare file name is stored as mPassname, and mTmpUsing is set to false
            	// before the state is saved.
            	MySetting setting = new MySetting(GalleryActivity.this);
    			setting.mPassname = gf.mFilename;
    			setting.mTmpUsing = false;
    			setting.saveState();
    			
            	finish();
            }
        });
		
        
	
	}

	
	//BaseAdapter
	private class ChooseAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mList.size();
		}

		@Override
		public Object getItem(int position) {
			return mList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The id is the row position, which is also the index into mList.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if (view == null) {
				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(R.layout.list_gallery, null);
			}

			// この行をMyGalleryFileとして取得
			MyGalleryFile gf = (MyGalleryFile) getItem(position);
			if (gf == null) {
				return view;
			}

			// サムネイルの生成・表示
			ImageView imageView = (ImageView) view.findViewById(R.id.imageViewGallery);
			// A thumbnail is rebuilt when it is missing or was recycled by an earlier
			// listUpGallery.
			boolean needCreate = (gf.mThumb == null || gf.mThumb.isRecycled());
			if (needCreate) {
				// size[0] and size[1] give the source bitmap's dimensions, and size[2] and size[3]
				// give the canvas size shown in the size row.
				int[] size = CanvasActivity.nGetThumbSizeMDP(gf.mFullpath);
				
				Bitmap src = Bitmap.createBitmap(size[0], size[1], Bitmap.Config.ARGB_8888);
				// This call takes no path; it runs right after the size query for the same file
				// and fills src with its thumbnail pixels.
				CanvasActivity.nGetThumbMDP(src);
				
				if (src != null) {
					// 縦横の大きさの比を拡大/縮小率とする
					int base = 196;
					// The smaller ratio fits the longer side to 196 px and keeps the aspect ratio;
					// a 400x200 source gives sx 0.49 and sy 0.98, so s is 0.49 and the thumbnail
					// is 196x98, while a 98x98 source is scaled up by 2.
					float sx = (float) base / src.getWidth();
					float sy = (float) base / src.getHeight();
					float s = sx;
					if (sy < sx) {
						s = sy;
					}

					int xsize = (int) (src.getWidth() * s);
					int ysize = (int) (src.getHeight() * s);
					gf.mThumb = Bitmap.createBitmap(xsize, ysize, Bitmap.Config.ARGB_8888);

					// 市松模様でクリア
					int color1 = 0xffffffff;
					int color2 = 0xffe0e0e0;
					int checkerSize = 16;
					// The checker pattern is drawn first so that transparent areas of the image
					// show up against it.
					AppMisc.fillChecker(gf.mThumb, color1, color2, checkerSize);

					// 変形しながら転送
					Paint paint = new Paint();
					paint.setFilterBitmap(true);
					Canvas canvas = new Canvas(gf.mThumb);
					Matrix matrix = new Matrix();
					matrix.postScale(s, s);
					canvas.drawBitmap(src, matrix, paint);

					// These are set only when the thumbnail is rebuilt; a cached entry keeps the
					// values from its first build.
					gf.mWidth = size[2];
					gf.mHeight = size[3];
				}
			}
			if (gf.mThumb != null) {
				imageView.setImageBitmap(gf.mThumb);
			}

			// 日時の表示
			Date date = new Date(gf.mTime);
			// A new formatter is created for every row, and it uses the default locale and time
			// zone.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");
			TextView text = (TextView) view.findViewById(R.id.textViewGalleryDate);
			String datestr = sdf.format(date);
			text.setText(datestr);

			// ファイル名の表示
			TextView textFile = (TextView) view.findViewById(R.id.textViewGalleryFile);
			textFile.setText(gf.mFilename);

			// サイズ(px)の表示
			TextView textGalleryS = (TextView) view.findViewById(R.id.textViewGallerySize);
			String size = String.valueOf(gf.mWidth) + " * " + String.valueOf(gf.mHeight) + " px";
			textGalleryS.setText(size);

			return view;
		}
	}
	
}
