/*
 * Keeps an offscreen bitmap the size of the view and has the engine draw the current brush's
 * sample stroke into it. onDraw copies that bitmap to the screen. The bitmap is rebuilt and
 * redrawn on every size change.
 */
package org.talvavan.layerpainthd;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

/**
 * Sample stroke of the engine's current brush, for the brush dialog. updatePreview draws it anew
 * after the brush has been pushed to the engine.
 */
public class BrushPreviewView extends View {
	private Bitmap mPreview = null;

	public BrushPreviewView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// The old bitmap no longer matches the size, so its pixels are freed before the new one is
		// made.
		if (mPreview != null) mPreview.recycle();
		// A zero width or height leaves no bitmap, and updatePreview and onDraw then do nothing.
		mPreview = (w > 0 && h > 0) ? Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888) : null;
		updatePreview();
	}

	public void updatePreview() {
		if (mPreview == null) return;
		mPreview.eraseColor(0xFFFFFFFF);
		// updatePreview does not call invalidate itself.
		CanvasActivity.nGetBrushPreview(mPreview);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mPreview != null) canvas.drawBitmap(mPreview, 0, 0, null);
	}
}
