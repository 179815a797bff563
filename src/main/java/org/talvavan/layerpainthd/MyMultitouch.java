/*
 * Tracks a multi-finger gesture on the canvas. onDown and onUp count the fingers and time the
 * whole gesture. onMove reads the first two pointers of each move event and turns their midpoint,
 * spread and angle into a pan, a zoom and a rotation. The first move of a new pair anchors the
 * midpoint in image space through CanvasActivity.nClientToImage and records the start angle. Later
 * moves scale the zoom read at gesture start by the running pinch product and pass it to
 * CanvasActivity.nSetViewAt with that anchor.
 */
package org.talvavan.layerpainthd;

import android.graphics.PointF;
import android.util.Log;
import android.view.MotionEvent;

import java.util.ArrayList;

public class MyMultitouch {
    public static final int MT_UNKNOWN = 0;
    public static final int MT_MOVE = 1;
    public static final int MT_PINCH = 2;
    /**
     * MT_BOTH is MT_MOVE or-ed with MT_PINCH, value 3, and onMove reports it for every two-pointer
     * move.
     */
    public static final int MT_BOTH = MT_MOVE | MT_PINCH;

    private int mMultiTouchMode = MT_UNKNOWN;
    private int mLastMultiTouchMode = MT_MOVE;
    private int mTouchNum = 0;
    /**
     * Highest finger count since all fingers last lifted; onUp uses it to classify quick two- and
     * three-finger taps.
     */
    private int mMaxTouchNum = 0;
    /**
     * Set when a second finger comes down and cleared only when the count returns to zero, so it
     * stays true after the gesture falls back to one finger.
     */
    private boolean mThroughMultitouch = false;
    private long mTouchBeginMs = 0;
    /**
     * Finger spread from the previous move; zero means the pair is not yet anchored, so the next
     * move uses its own spread as the base.
     */
    private float mLastPinchDistance = 0;
    private boolean mFirstMultiTouch = true;
    public float mFirstZoom = 1.0f;
    private boolean mFirstTwoFinger = false;

    public float mMx = 0;
    public float mMy = 0;
    public float mMx2 = 0;
    public float mMy2 = 0;
    private float mMul = 1.0f;
    /**
     * Product of the pinch factors since the last reset; spreads of 100, 120 and 150 give factors
     * 1.2 and 1.25, so 1.5.
     */
    private float mMulSum = 1.0f;
    /**
     * Radians relative to the angle recorded at the pair's first move; rotateDeg turns π/2 into
     * 90.
     */
    private float mRotate = 0;
    public float mMxImg = 0;
    public float mMyImg = 0;
    public float mMoveDifX = 0;
    public float mMoveDifY = 0;
    double mFirstMultiTouchAngle = 0;

    private ArrayList<PointF> mDir1 = new ArrayList<PointF>();
    private ArrayList<PointF> mDir2 = new ArrayList<PointF>();
    private ArrayList<Integer> mDotBuf = new ArrayList<Integer>();

    public MyMultitouch() {}

    public int lastMode() {
        return mLastMultiTouchMode;
    }

    public boolean singleTouch() {
        return mTouchNum == 1;
    }

    public boolean multiTouch() {
        return mTouchNum >= 2;
    }

    public boolean twoFinger() {
        return mTouchNum == 2;
    }

    public int touchNum() {
        return mTouchNum;
    }

    public boolean throughMultitouch() {
        return mThroughMultitouch;
    }

    public float rotateDeg() {
        return (float)(mRotate * 360.0f / (Math.PI * 2));
    }

    public void clear() {
        mTouchNum = 0;
        mMultiTouchMode = MT_UNKNOWN;
        mFirstMultiTouch = true;
        mMul = 1.0f;
        mMulSum = 1.0f;
        mRotate = 0;
        mMoveDifX = 0;
        mMoveDifY = 0;
    }

    /**
     * Stops at the first pointer whose tool is not a finger; an event with no pointers yields
     * true.
     */
    public boolean fingerOnly(MotionEvent event) {
        boolean finger = true;
        for (int i=0; i<event.getPointerCount(); i++) {
            if (event.getToolType(i) != MotionEvent.TOOL_TYPE_FINGER) {
                finger = false;
                break;
            }
        }
        return finger;
    }

    public void onDown(MotionEvent event, boolean halfResolution) {
        // Timed only from the first finger, so onUp measures the whole gesture.
        if (mTouchNum == 0) {
            mTouchBeginMs = System.currentTimeMillis();
        }
        ++mTouchNum;
        if (mTouchNum > mMaxTouchNum) {
            mMaxTouchNum = mTouchNum;
        }
        // Exactly two fingers start a fresh pair, and the next move re-anchors the midpoint and
        // the angle; a third finger skips this and keeps the existing anchor.
        if (twoFinger()) {
            mMul = 1.0f;
            mLastPinchDistance = 0.0f;
            mFirstTwoFinger = true;
            mRotate = 0;
        }
        if (mTouchNum >= 2) {
            mThroughMultitouch = true;
        }
        mDir1.clear();
        mDir2.clear();
    }

    /**
     * Returns 1 for a two-finger tap under 200 ms, 2 for a three-finger tap under 250 ms, else 0;
     * always ends the gesture at once and drops the accumulated pinch.
     */
    public int onUp(boolean always) {
        int tap = 0;
        if (always) {
            //ピンチ捨て
            mLastMultiTouchMode = MT_MOVE;
            mMulSum = 1.0f;
            mFirstMultiTouch = true;
            mMultiTouchMode = MT_UNKNOWN;
            mDotBuf.clear();
        }
        // A lift from two or more fingers may leave another pair: the next move anchors it anew.
        if (mTouchNum >= 2) {
            mLastPinchDistance = 0.0f;
            mFirstTwoFinger = true;
        }
        mTouchNum--;
        if (mTouchNum < 0) {
            mTouchNum = 0;
        }

        if (mTouchNum == 0) {
            long timeToUp = System.currentTimeMillis() - mTouchBeginMs;
            // Uses the peak count, so fingers lifted one by one still count when the last leaves
            // within 200 ms of the first down.
            if (mMaxTouchNum == 2 && timeToUp < 200) {
                tap = 1;
            }
            if (mMaxTouchNum == 3 && timeToUp < 250) {
                tap = 2;
            }
        }
        // Applied after the tap check, so a forced release reports a tap only when it lifts the
        // last finger.
        if (always) {
            mTouchNum = 0;
            mMoveDifX = 0;
            mMoveDifY = 0;
        }
        if (mTouchNum == 0) {
            mThroughMultitouch = false;
            mMaxTouchNum = 0;
        }

        return tap;
    }

    public void initMulSum() {
        mMulSum = 1.0f;
    }

    public float mulSum() {
        return mMulSum;
    }

    private static float fingerWay(ArrayList<PointF> dir1, ArrayList<PointF> dir2, int i) {
        float dx1 = dir1.get(i+1).x - dir1.get(i).x;
        float dy1 = dir1.get(i+1).y - dir1.get(i).y;
        float dx2 = dir2.get(i+1).x - dir2.get(i).x;
        float dy2 = dir2.get(i+1).y - dir2.get(i).y;
        float dot = dx1 * dx2 + dy1 * dy2;
        Log.d("dot", String.valueOf(dot));
        return dot;
    }

    /**
     * One tracked finger or one pointer returns MT_MOVE with state untouched; otherwise only
     * pointers 0 and 1 drive the update.
     */
    public int onMove(MotionEvent event, boolean halfResolution, boolean enableRotate) {
        if (singleTouch()) {
            return MT_MOVE;
        }
        if (event.getPointerCount() <= 1) {
            return MT_MOVE;
        }
        float mx1 = event.getX(0);
        float my1 = event.getY(0);
        float mx2 = event.getX(1);
        float my2 = event.getY(1);

        float dist1 = (mx1 - mx2) * (mx1 - mx2) + (my1 - my2) * (my1 - my2);
        if (dist1 != 0) {
            dist1 = (float)Math.sqrt(dist1);
        }
        if (mLastPinchDistance == 0) {
            mLastPinchDistance = dist1;
        }
        float mul = dist1 / mLastPinchDistance;
        mMul = mul;
        mMulSum *= mul;
        float mx = (mx1 + mx2) / 2;
        float my = (my1 + my2) / 2;

        float r = 0;
        // Halves the midpoint before anchoring and viewing, so (800, 600) becomes (400, 300).
        if (halfResolution) {
            mx /= 2;
            my /= 2;
        }
        if (mFirstTwoFinger) {
            mFirstTwoFinger = false;
            mMx = mx;
            mMy = my;
            float[] f = CanvasActivity.nClientToImage(mx, my);
            mMxImg = f[0];
            mMyImg = f[1];
            mFirstMultiTouchAngle = Math.atan2(event.getY(1) - event.getY(0), event.getX(1) - event.getX(0));
        }

        // The first multi-touch move only reads the zoom. Only clear and onUp(always) re-arm this,
        // so mFirstZoom spans new pairs within one gesture.
        if (mFirstMultiTouch) {
            //view zoom init
            mFirstMultiTouch = false;
            mFirstZoom = CanvasActivity.nViewZoom();
        } else {
            // A start zoom of 2.0 with mMulSum 1.5 gives 3.0.
            float zoom = mFirstZoom * mMulSum;

            // r stays 0, so the rotation only reaches callers through rotateDeg.
            CanvasActivity.nSetViewAt(mMxImg, mMyImg, mx, my, zoom, r);
        }
        mMx2 = mx;
        mMy2 = my;

        mLastMultiTouchMode = MT_BOTH;
        mLastPinchDistance = dist1;

        // current angle between the two fingers
        double nowRad= Math.atan2(event.getY(1) - event.getY(0), event.getX(1) - event.getX(0));
        mRotate = 0;
        // With rotation disabled mRotate stays 0.
        if (enableRotate) {
            mRotate = (float) (nowRad - mFirstMultiTouchAngle);
        }

        return MT_BOTH;
    }
}
