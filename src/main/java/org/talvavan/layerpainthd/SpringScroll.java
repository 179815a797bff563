/*
 * Keeps one float offset and one velocity in px per ms. While a finger is down, onMove sets the
 * offset from the drag distance and keeps a smoothed velocity, and onUp keeps that velocity only
 * after a recent move. onTimer, called again and again, then applies the velocity with exponential
 * decay and pulls any overshoot back into the range minOfs() to 0. Sizes must be set through
 * onResize and setItemSize before the range means anything. The ratio methods describe the shown
 * window against the whole list.
 */
package org.talvavan.layerpainthd;

import android.os.SystemClock;

/**
 * Vertical scroll of a list of equal rows in a view: the list follows the finger, flies on after
 * a flick and springs back when it is pulled past either end. ofsy() is the list's y offset,
 * 0 at the top and negative when scrolled down. onTimer moves it between touches.
 */
public class SpringScroll {
	private int mViewH = 0;
	private int mItemH = 1;
	private int mItemNum = 0;
	private float mOfs = 0;
	/**
	 * Positive means the list moves down, the same sign as a growing touch y.
	 */
	private float mVel = 0;	// px per ms
	private boolean mDown = false;
	private int mDownY = 0;
	private float mDownOfs = 0;
	private int mLastY = 0;
	private long mMoveTime = 0;
	private long mTimerTime = 0;

	public void onResize(int w, int h) {
		mViewH = h;
	}

	public void setItemSize(int h, int num) {
		mItemH = h;
		mItemNum = num;
	}

	private int listHeight() {
		return mItemH * mItemNum;
	}

	/**
	 * Lowest allowed offset. With a 300 px view and 10 rows of 60 px, it is 300 - 600 = -300. A
	 * list shorter than the view gets 0, so it cannot scroll.
	 */
	private float minOfs() {
		return Math.min(0, mViewH - listHeight());
	}

	public int ofsy() {
		return (int) mOfs;
	}

	// Back to the top, at rest.
	public void init() {
		mOfs = 0;
		mVel = 0;
		mDown = false;
	}

	// Into the scroll range at once, at rest.
	public void forceOfs() {
		mVel = 0;
		mOfs = Math.max(minOfs(), Math.min(0, mOfs));
	}

	public void onDown(int x, int y) {
		mDown = true;
		mDownY = y;
		mLastY = y;
		mDownOfs = mOfs;
		mVel = 0;
		mMoveTime = SystemClock.uptimeMillis();
	}

	// With follow the list moves with the finger; past an end it moves at half the pace.
	public void onMove(int x, int y, boolean follow) {
		if (!mDown) return;
		long now = SystemClock.uptimeMillis();
		if (now > mMoveTime) {
			// Half the old velocity plus half the newest sample. Starting from 0, a move of 20 px
			// in 10 ms gives 0 * 0.5 + 20 * 0.5 / 10 = 1 px per ms.
			mVel = mVel * 0.5f + (y - mLastY) * 0.5f / (now - mMoveTime);
			mLastY = y;
			mMoveTime = now;
		}
		if (follow) {
			float o = mDownOfs + y - mDownY;
			float min = minOfs();
			// Rubber band: past either end, only half of the extra drag distance is applied.
			if (o > 0) o /= 2;
			if (o < min) o = min + (o - min) / 2;
			mOfs = o;
		}
	}

	// A finger held still for 100 ms before lifting gives no flick.
	public void onUp(int x, int y) {
		if (!mDown) return;
		mDown = false;
		if (SystemClock.uptimeMillis() - mMoveTime > 100) mVel = 0;
	}

	public void onTimer() {
		long now = SystemClock.uptimeMillis();
		// The time is recorded even while the finger is down, so the first tick after release sees
		// a short step. The 50 ms cap also limits the first call, when the last time is still 0.
		long dt = Math.min(now - mTimerTime, 50);
		mTimerTime = now;
		if (dt <= 0) dt = 16;	// a frame, when the clock stands still
		if (mDown) return;
		mOfs += mVel * dt;
		// At 16 ms per frame the velocity keeps about 0.996^16 = 0.94 of itself per frame.
		mVel *= Math.pow(0.996, dt);
		if (Math.abs(mVel) < 0.02f) mVel = 0;
		float end = Math.max(minOfs(), Math.min(0, mOfs));
		if (mOfs != end) {
			mVel = 0;
			// Velocity is dropped outside the range, so a flick stops at the end. The overshoot
			// then shrinks by 0.985^dt: a 40 px overshoot becomes about 31 px after a 16 ms step,
			// and it snaps to the end once it is under 1 px.
			mOfs = end + (mOfs - end) * (float) Math.pow(0.985, dt);
			if (Math.abs(mOfs - end) < 1) mOfs = end;
		}
	}

	public boolean canScroll() {
		return listHeight() > mViewH;
	}

	// Top of the shown part and its height, as fractions of the list height.
	public float scrollPosRatio() {
		// The offset is negated because it runs negative as the list scrolls down. An empty list
		// reports top 0 and a full-height window.
		return listHeight() == 0 ? 0 : Math.max(0, Math.min(1, -mOfs / listHeight()));
	}

	public float scrollAreaRatio() {
		return listHeight() == 0 ? 1 : Math.min(1, (float) mViewH / listHeight());
	}
}
