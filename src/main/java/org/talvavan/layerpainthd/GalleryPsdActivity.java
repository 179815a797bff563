/*
 * Lists the .psd files in the app's save folder, newest first, using the same row layout as the
 * MDP gallery, with thumbnails and sizes taken from the native PSD calls. Tapping a row opens that
 * file, stores its name in MySetting and closes the activity. deleteGallery removes a file and its
 * row in the same pass. Thumbnails are cached on each MyGalleryFile and recycled when
 * listUpGallery rebuilds the list.
 */
package org.talvavan.layerpainthd;

import android.app.Activity;
import android.content.Context;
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

public class GalleryPsdActivity extends Activity {
	private ChooseAdapter mAdapter;
	/**
	 * Backs the adapter directly, so a row position is an index into this list; onCreate creates
	 * it before the first listing.
	 */
	private ArrayList<MyGalleryFile> mList = null;

	// ギャラリー上のpsdファイルを一覧
	public void listUpGallery() {
		// Old thumbnails are recycled before the clear so that their pixel memory is freed at
		// once.
		if (mList != null) {
			for (int i = 0; i < mList.size(); i++) {
				MyGalleryFile gf = mList.get(i);
				if (gf.mThumb != null) {
					gf.mThumb.recycle();
				}
			}
		}
		mList.clear();

		// 保存フォルダー内を見る
		File dir = new File(AppMisc.getSaveFolder(this));
		// 全ファイル・ディレクトリを取得
		File files[] = dir.listFiles();
		// A missing or unreadable folder makes listFiles return null, which leaves an empty list.
		if (files == null) {
			return;
		}
		
		// 最終更新順（新→旧）にソート
		Arrays.sort(files, new Comparator<File>() {
			@Override
			public int compare(File fa, File fb) {
				Long ia = fa.lastModified();
				Long ib = fb.lastModified();
				// The reversed comparison sorts newest first.
				return ib.compareTo(ia);
			}
		});

		for (int i = 0; i < files.length; i++) {
			File f = files[i];

			String file = f.getAbsolutePath();
			
			// Only names ending exactly in lowercase ".psd" are listed.
			if (file.endsWith(".psd")) {
				MyGalleryFile gf = new MyGalleryFile();
				
				gf.mFullpath = file;
				gf.mFilename = files[i].getName();
				gf.mTime = files[i].lastModified();
				mList.add(gf);
			}
		}
	}

	// ギャラリー上のPSDを削除
	public void deleteGallery(int _index) {
		// _index is a row position; the file is deleted, its entry is removed, and the adapter is
		// told to redraw so the rows match mList again.
		MyGalleryFile gf = mList.get(_index);
		if (gf == null) {
			return;
		}
		File file = new File(gf.mFullpath);
		file.delete();
		mList.remove(gf);
		mAdapter.notifyDataSetChanged();
		
		AppMisc.mediaScan(this);
	}

	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);

        mList = new ArrayList<MyGalleryFile>();
        listUpGallery();

        Button convert = (Button) findViewById(R.id.buttonGalleryConvert);
        // The shared layout includes the MDP convert button, which has no use here, so it is
        // always hidden.
        convert.setVisibility(View.GONE);
        

        mAdapter = new GalleryPsdActivity.ChooseAdapter();
        ListView listView = (ListView) findViewById(R.id.listViewGallery);
        listView.setAdapter(mAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            	MyGalleryFile gf = mList.get(position);
            	if (gf == null) {
            		return;
            	}

            	CanvasActivity.nOpenPSD(gf.mFullpath);

            	// Unlike the MDP gallery, only mPassname is changed, and mTmpUsing keeps whatever
            	// value MySetting already holds.
            	MySetting setting = new MySetting(GalleryPsdActivity.this);
    			setting.mPassname = gf.mFilename;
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
			// A rebuild happens on first display and after listUpGallery has recycled the bitmap.
			boolean needCreate = (gf.mThumb == null || gf.mThumb.isRecycled());
			if (needCreate) {
				int[] size = CanvasActivity.nGetThumbSizePSD(gf.mFullpath);
				
				Bitmap src = Bitmap.createBitmap(size[0], size[1], Bitmap.Config.ARGB_8888);
				// This fill takes no path and follows the size query for the same row, which holds
				// the thumbnail dimensions in size[0] and size[1] and the canvas size in size[2]
				// and size[3].
				CanvasActivity.nGetThumbPSD(src);
				
				if (src != null) {
					// 縦横の大きさの比を拡大/縮小率とする
					int base = 196;
					// s is the smaller ratio so that the longer side becomes 196 px; a 100x400
					// source gives s = 196/400 = 0.49 and a 49x196 thumbnail.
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
					// The checker background makes transparent PSD pixels visible in the
					// thumbnail.
					AppMisc.fillChecker(gf.mThumb, color1, color2, checkerSize);

					// 変形しながら転送
					Paint paint = new Paint();
					paint.setFilterBitmap(true);
					Canvas canvas = new Canvas(gf.mThumb);
					Matrix matrix = new Matrix();
					matrix.postScale(s, s);
					canvas.drawBitmap(src, matrix, paint);

					// The canvas size is recorded only on a rebuild, and a cached row reuses it.
					gf.mWidth = size[2];
					gf.mHeight = size[3];
				}
			}
			if (gf.mThumb != null) {
				imageView.setImageBitmap(gf.mThumb);
			}

			// 日時の表示
			Date date = new Date(gf.mTime);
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
