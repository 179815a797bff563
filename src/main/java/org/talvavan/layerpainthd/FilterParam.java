/*
 * Holds the start values of the hue, saturation, brightness and strength filter parameters.
 * initValue sets them to 0, 100, 100 and 10; until it is called, all four read 0.
 */
package org.talvavan.layerpainthd;

/**
 * Start values of the hue, gauss and mosaic filter previews that CanvasView.beginFilter reads
 * (the same values CanvasActivity.beginFilterHue, beginFilterGauss and beginFilterMosaic use).
 */
public class FilterParam {
	private int mHue, mSat, mBright, mStrength;

	public void initValue() {
		mHue = 0;
		mSat = 100;
		mBright = 100;
		mStrength = 10;
	}

	public int getHue() { return mHue; }
	public int getSat() { return mSat; }
	public int getBright() { return mBright; }
	public int getStrength() { return mStrength; }
}
