/*
 * Plain data holder with public fields and no behaviour; each field keeps its Java default until
 * it is set.
 */
package org.talvavan.layerpainthd;

import android.graphics.Bitmap;

/**
 * One file row of a gallery list: path, name, modified time, thumbnail and canvas size in px.
 */
public class MyGalleryFile {
	public String mFullpath;
	public String mFilename;
	public long mTime;
	public Bitmap mThumb;
	public int mWidth;
	public int mHeight;
}
