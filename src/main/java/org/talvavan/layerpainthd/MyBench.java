/*
 * Keeps two separate timers. One is a nanosecond span between beginBench and endBench. The other
 * is a frame rate that updateCycle refreshes about once a second.
 */
package org.talvavan.layerpainthd;

/**
 * Times the move handling (beginBench/endBench) and counts frames per second (updateCycle once a
 * frame, cycleFps for the last full second).
 */
public class MyBench {
	private long mBegin = 0;
	private long mBenchNs = 0;
	private long mCycleStart = System.currentTimeMillis();
	private int mFrames = 0;
	private int mFps = 0;

	public void beginBench() {
		mBegin = System.nanoTime();
	}

	public void endBench() {
		mBenchNs = System.nanoTime() - mBegin;
	}

	public void updateCycle() {
		mFrames++;
		long t = System.currentTimeMillis();
		if (t - mCycleStart >= 1000) {
			// Frames are divided by the elapsed milliseconds and scaled to one second, so 45
			// frames in 1500 ms gives 45*1000/1500 = 30.
			mFps = (int)(mFrames * 1000 / (t - mCycleStart));
			mFrames = 0;
			mCycleStart = t;
		}
	}

	public int cycleFps() {
		return mFps;
	}
}
