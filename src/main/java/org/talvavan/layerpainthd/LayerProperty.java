/*
 * Caches one layer row's display state. updateThumb asks the native side for the thumbnail size
 * and pixels, and reuses the bitmap while the size stays the same. clearThumb recycles the bitmap
 * and drops it.
 */
package org.talvavan.layerpainthd;

import android.graphics.Bitmap;

/**
 * One row of the layer panels: the layer's thumbnail and the properties the row shows. A folder
 * gets a thumbnail too, which tells the panels to draw its icon.
 */
public class LayerProperty {
	public Bitmap mThumb = null;
	public boolean mVisible = true;
	public int mAlpha = 255;
	public boolean mClipping = false;
	public String mName = null;

	public void updateThumb(int index) {
		int[] size = CanvasActivity.nGetLayerThumbSize(index);
		// A zero size from the native side is raised to 1, because createBitmap rejects zero
		// dimensions.
		int w = Math.max(1, size[0]);
		int h = Math.max(1, size[1]);
		// A new bitmap is made only on the first call or when the size changes; the old one is
		// recycled first.
		if (mThumb == null || mThumb.getWidth() != w || mThumb.getHeight() != h) {
			clearThumb();
			mThumb = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		}
		CanvasActivity.nGetLayerThumb(index, mThumb);
	}

	public void clearThumb() {
		if (mThumb != null) mThumb.recycle();
		mThumb = null;
	}
}
