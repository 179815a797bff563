/*
 * Shows a painting canvas that native code renders into a screen-sized bitmap, passes touch and
 * stylus hover events to native brush, selection and view calls, and draws UI overlays on top.
 * Touch goes through FuncTouch to either the rotate-mode handler or FuncTouchNormal.
 * FuncTouchNormal sends single-finger moves to nTouchMove and two-finger gestures to MyMultitouch,
 * which previews pans and zooms from cached bitmaps until release commits the new view to native
 * code. A daemon timer posts to the UI thread to step selection ants, apply delayed navigator
 * updates and invalidate. mCanvas is shared by all native draw calls, is recreated on each size
 * change, and can be half the view size; then input coordinates are halved and the bitmap is drawn
 * scaled by two.
 */
package org.talvavan.layerpainthd;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class CanvasView extends View {

	/**
	 * View size in pixels, set in onSizeChanged. It drives UI layout, the rotate UI position and
	 * the pinch center in drawScrollCacheView.
	 */
	public int mWidth = 10;
	public int mHeight = 10;

	
	
	// Canvas.
	private Bitmap mCanvas;
	
	/**
	 * 1000 / 60 is 16 ms by integer division. It is both the timer period and the interval used
	 * while the UI is fast refreshing.
	 */
	private final int mFastFps = 60;
	private final int mFastInterval = 1000 / mFastFps;
	private long mLastInvalidate = 0;
	/**
	 * Minimum gap between timer-driven refreshes when not fast refreshing; updateInterval sets it
	 * to either 200 or mFastInterval.
	 */
	private long mInterval = 200; // (ms).
	/**
	 * Random 0..9 from the last timer refresh, used only to shift the red debug square so each
	 * refresh is visible.
	 */
	private int mTimerRnd = 0;
	/**
	 * Counts timer refreshes that were not skipped; the ants step runs only when the count is
	 * even.
	 */
	private int mAntsCount = 0;
	private int mUsedMemory = 0;
	/**
	 * Text for the last partial invalidation, shown in the debug title.
	 */
	private String mRectStr = "Full";
	public Paint mPaint; // ant, navi, rot
	public Matrix mMatrix;

	private MyBench mBench;
	
	/**
	 * Pending navigator refresh set by editNavi and applied by checkNavi after a quiet period.
	 */
	private boolean mNaviChanged = false;
	private long mNaviChangedTime = 0; // milisec.

	
	
	// Minor.
	public boolean mDebugView = true;
	/**
	 * Passed to mUI.onResize as the UI scale.
	 */
	public int mUIScale = 100;
	/**
	 * When true, mCanvas is half the view size, so touch coordinates are divided by two and onDraw
	 * scales the bitmap by two.
	 */
	public boolean mHalfResolution = false;
	public int mLayerExtend = 0;
	/**
	 * Chooses the gesture preview: 0 uses a copy of mCanvas (mCanvasCache), 1 uses the native view
	 * cache (mCanvasCache2), 2 draws the mipmap cache first and the mCanvas copy over it.
	 */
	public int mCanvasCacheMode = 1;
	private Bitmap mCanvasCache; // two-finger-translate.
	private Bitmap mCanvasCache2; // zoom and rotate.
	/**
	 * Pan offset in mCanvas pixels accumulated during a two-finger gesture. It is reset at the
	 * first two-finger down, zeroed by pinch steps in mipmap mode, and passed to nViewMove on
	 * release.
	 */
	private float mCanvasOfsX = 0; // two-finger-translate.
	private float mCanvasOfsY = 0; // two-finger-translate.
	/**
	 * Zoom at which mCanvasCache2 was rendered. mCanvasCacheZMul is the current view zoom divided
	 * by it, so scaling the cache by that ratio matches the screen; view zoom 2 and cache zoom 0.5
	 * give 4.
	 */
	private float mCanvasCacheZ = 1; // mCanvasCache2 only.
	private float mCanvasCacheZMul = 1; // mCanvasCache2 only.
	/**
	 * Client position of the image center relative to the center of mCanvas, captured at gesture
	 * start.
	 */
	private float mCanvasCacheX = 0; // mCanvasCache2 only.
	private float mCanvasCacheY = 0; // mCanvasCache2 only.
	
	private Handler mHandler;
	private Timer mTimer;

	// Mode.
	private float mRot = 0; // radian.
	/**
	 * Previous touch position in rotate mode; each move measures its angle against this point
	 * around the view center.
	 */
	private float mRotLastX = 0;
	private float mRotLastY = 0;
	private boolean mRotDown = false;
	/**
	 * Holds the start timestamp between beginPaintTime and endPaintTime, then the elapsed
	 * milliseconds shown in the debug title.
	 */
	private long mPaintTime = 0;
	private int mLastPointerCount = 0;
	/**
	 * Set on each accepted pointer-down. On the final ACTION_UP it causes the gesture to be
	 * committed to the native view, and it is then cleared.
	 */
	public boolean mThroughMultiTouch = false;

	private int mOldTool = -1;

	// Touch.
	private long mStrokeTime = 0; // average stroke time (microseconds).
	
	
	/**
	 * Recomputed on every normal touch event; tells nativeMoveFunc whether to feed history
	 * samples.
	 */
	private boolean mInHistorical = false;
	/**
	 * Whether the last ACTION_DOWN landed inside the canvas. It gates the native stroke start, the
	 * repaint after release and the navigator refresh.
	 */
	private boolean mOnCanvas = false;

	private UI mUI;
	private MyMultitouch mMT;

	/**
	 * Durations in nanoseconds of the last 30 nativeMoveFunc calls at most, cleared on each
	 * ACTION_UP.
	 */
	private ArrayList<Long> mStrokeTimes;

	/**
	 * Set when a stylus hovers in while a finger touches and fingers are not ignored. Later touch
	 * events are then treated as pointer-down, and hover exit ends the finger's stroke.
	 */
	private boolean mStylusWhileTouching = false;


	
	
	public CanvasView(Context context) {
		this(context, null);
	}

	public CanvasView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * Requires a CanvasActivity context, because getContext() is cast to it here and in most
	 * methods.
	 */
	public CanvasView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		// Native initialization runs before any other native call made by this view.
		CanvasActivity.initialize(1200, 1200);
		
		mPaint = new Paint();
		mMatrix = new Matrix();
		mStrokeTimes = new ArrayList<Long>();
		
		CanvasActivity main = (CanvasActivity)getContext();
		
		// The default 100 is replaced by the display's horizontal dpi, truncated to int, before UI
		// is built with it.
		int dpi = 100;
		{
			DisplayMetrics metrics = new DisplayMetrics();
			CanvasActivity act = (CanvasActivity)getContext();
			Display d = act.getWindowManager().getDefaultDisplay();
			d.getMetrics(metrics);
			dpi = (int)metrics.xdpi;
		}
		mUI = new UI(dpi, main);
		mBench = new MyBench();
		mMT = new MyMultitouch();
		
		
		
		
		// Called only for its side effect: it passes the app folder to nSetTmpFolder, or shows a
		// toast when the folder can't be obtained.
		getAppFolder();

		
		
		// FuncTouch returns true for ACTION_DOWN, so the rest of the gesture keeps coming to this
		// listener.
		setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				return FuncTouch(v, event);
			}
		});

		setOnHoverListener(new View.OnHoverListener() {
			public boolean onHover(View v, MotionEvent event) {
				CanvasActivity act = (CanvasActivity)getContext();
				
				// Only ACTION_HOVER_ENTER counts as entered; every branch of this listener returns
				// false.
				boolean entered = false;
				if(event.getAction() == MotionEvent.ACTION_HOVER_ENTER) entered = true;
				
				// Cancel.
				if(act.mSetting.mIgnoreFinger) {
					// With fingers ignored, a stylus arriving during a one-finger touch clears the
					// tracked touches and calls nCancelBrush, so the finger's stroke stops.
					if(mMT.singleTouch() && entered) {
						mMT.clear();
						CanvasActivity.nCancelBrush(mCanvas);
						invalidate();
						debugToast("ST Canceled");
						return false;
					}
					// During a two-finger gesture, nPaint redraws mCanvas from native state in
					// place of the scroll-cache preview.
					if(mMT.multiTouch() && entered) {
						mMT.clear();
						CanvasActivity.nPaint(mCanvas);
						invalidate();
						debugToast("MT Canceled");
						return false;
					}
				} else {
					// Fingers are accepted here, so the touch is kept and flagged. A single-finger
					// touch is repainted at once, and FuncTouchNormal then routes the following
					// events as pointer-down.
					if(mMT.touchNum() > 0 && entered) {
						mStylusWhileTouching = true;
						if(mMT.multiTouch() == false) {
							CanvasActivity.nPaint(mCanvas);
							invalidate();
						}
						debugToast("StylusWhileTouching");
						return false;
					}
				}
				
				// Update Stylus Position.
				for(int i = 0; i < event.getPointerCount(); i++) {
					boolean stylus = false;
					boolean eraser = false;
					// A pointer counts as stylus when its tool type is stylus or eraser.
					if(event.getToolType(i) == MotionEvent.TOOL_TYPE_STYLUS) stylus = true;
					if(event.getToolType(i) == MotionEvent.TOOL_TYPE_ERASER) eraser = true;
					boolean onStylus = stylus || eraser;

					if(event.getAction() == MotionEvent.ACTION_HOVER_MOVE) {
						mUI.setOnStylus(onStylus, event.getX(i), event.getY(i));
						mUI.onHoverOrMove(event);
						
					}
					// On hover exit after a stylus-while-touching episode, the pending finger
					// stroke is finished as a lift would finish it: MT and UI up, then native
					// touch end at pressure 0 and a repaint.
					if(event.getAction() == MotionEvent.ACTION_HOVER_EXIT) {
						if(mStylusWhileTouching) {
							// Exec MouseUp.
							mMT.onUp(true);
							mUI.onUp(event);
							// Divides by 2 in half resolution; view x 800 becomes 400 in mCanvas
							// pixels.
							float s = mHalfResolution ? 2.0f : 1.0f;
							CanvasActivity.nTouchEnd(mCanvas, event.getX() / s, event.getY() / s, 0);
							CanvasActivity.nPaint(mCanvas);
							invalidate();
						}
						mUI.setOnStylus(false, event.getX(i), event.getY(i));
						mStylusWhileTouching = false;
					}
					
					// With the brush-size setting on, each stylus hover event invalidates so the
					// overlay follows the pen.
					if(onStylus && act.mSetting.mBrushSize) {
						invalidate();
					}
				}
				
				// Eraser.
				boolean eraserStart = false;
				boolean eraserEnd = false;
				// Only pointer 0 decides; a finger or mouse hover sets neither flag and leaves the
				// saved tool alone.
				if(event.getToolType(0) == MotionEvent.TOOL_TYPE_ERASER) eraserStart = true;
				if(event.getToolType(0) == MotionEvent.TOOL_TYPE_STYLUS) eraserEnd = true;
				// mOldTool -1 means no tool is saved. The eraser end switches to the eraser tool once
				// and remembers the previous tool; the stylus end restores it once.
				if(eraserStart && mOldTool == -1) {
					mOldTool = UI().Tab().getTool();
					UI().Tab().setTool(UITab.TOOL_ERASER, true);
					debugToast("Eraser");
				}
				if(eraserEnd && mOldTool != -1) {
					UI().Tab().setTool(mOldTool, true);
					mOldTool = -1;
					debugToast("Revert");
				}
				
				return false;
			}
		});
		
		
		
		
		
		
		// The Handler belongs to the constructing UI thread, so work posted from the timer thread
		// runs there with the view and native calls.
		mHandler = new Handler();
		mTimer = new Timer(true);
		// Daemon timer firing every mFastInterval ms after an equal delay; each tick only posts
		// the runnable below.
		mTimer.schedule(
			new TimerTask() {
				@Override
				public void run() {
					mHandler.post(
						new Runnable() {
							public void run() {
								updateInterval();
								// In fast mode every tick proceeds. Otherwise a tick is skipped
								// until mInterval ms have passed since the last refresh, and also
								// while brushing or during multitouch.
								if(mInterval != mFastInterval) {
									if(System.currentTimeMillis() - mLastInvalidate < mInterval)
										return;
									if(UI().brushing(mMT))
										return;
									if(mMT.multiTouch())
										return;
								}
								
								// Ants step only with no tracked touch, no UI touch, no fast
								// refresh and an even count, so at the 200 ms interval they move
								// at most every second refresh.
								boolean invalidate = true;
								if(MT().touchNum() > 0) invalidate = false;
								if(UI().touching()) invalidate = false;
								if(UI().fastRefreshing()) invalidate = false;
								if(mAntsCount % 2 != 0) invalidate = false;
								if(invalidate) {
									CanvasActivity.nAnts(mCanvas);
								}
								
								mAntsCount++;
								// debug inc.
								mTimerRnd = (int)(10 * Math.random());
								mLastInvalidate = System.currentTimeMillis();
								
								// Runs any delayed navigator and title update before the repaint
								// request.
								checkNavi();
								
								invalidate();
							}
						}
					);
				}
			}
		, mFastInterval, mFastInterval);
		
		
		
		
	}
	
	// The view leaves its window when the screen is destroyed; its timer ends with it.
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		mTimer.cancel();
	}
	
	
	
	
	/**
	 * The bitmap is replaced on every resizeCanvas, and the old one is recycled.
	 */
	public Bitmap getCanvas() {
		return mCanvas;
	}
	
	public float rot() {
		return mRot;
	}
	
	public MyMultitouch MT() {
		return mMT;
	}
	
	public UI UI() {
		return mUI;
	}

	/**
	 * Governed by the activity setting mDebugView, not by this view's mDebugView field.
	 */
	public void debugToast(String str) {
		CanvasActivity act = (CanvasActivity)getContext();
		if(act.mSetting.mDebugView) {
			Toast.makeText(act, str, Toast.LENGTH_SHORT).show();
		}
	}

	
	
	
	/**
	 * Recomputed on every timer tick, so a change in fastRefreshing takes effect within one
	 * period.
	 */
	public void updateInterval() {
		int interval = 200;
		
		if(mUI.fastRefreshing()) interval = mFastInterval;
		
		mInterval = interval;
	}
	
	/**
	 * Returns the raw pressure when the pressure setting is on or the tool is stylus or eraser,
	 * otherwise 1. When isDeviceSHIELD() is true it is doubled and capped: 0.3 gives 0.6, and 0.7
	 * gives 1.0.
	 */
	public float defaultPressure(int tool, float pressure) {
		boolean stylus = false;
		CanvasActivity act = (CanvasActivity)getContext();
		
		if(tool == MotionEvent.TOOL_TYPE_STYLUS || tool == MotionEvent.TOOL_TYPE_ERASER) stylus = true;
		
		if(act.mSetting.mUsePressure || stylus) {
			if(act.mSetting.isDeviceSHIELD()) {
				pressure *= 2.0f;
				if(pressure > 1.0f) pressure = 1.0f;
			}
			
			return pressure;
		}
		
		return 1.0f;
	}
	
	// TouchPart is common. Native Code. Use after decided one finger brush.
	private void nativeMoveFunc(MotionEvent event, boolean historicalUse, float defaultPressure, int index) {
		long stime = System.nanoTime();
		// History is fed only when the event carries samples and native brushing is active. Each
		// sample uses its own pressure through defaultPressure, while the current point uses the
		// pressure passed in, taken from pointer 0.
		if(event.getHistorySize() == 0) historicalUse = false;
		if(CanvasActivity.nBrushing() == false) historicalUse = false;
		if(historicalUse) {
			int histnum = event.getHistorySize();
			for(int i = 0; i < histnum; i++) {

				float x = event.getHistoricalX(index, i);
				float y = event.getHistoricalY(index, i);
				float pressure = event.getHistoricalPressure(index, i);
				int tool = event.getToolType(index);

				if(mHalfResolution) {
					x = x / 2.0f;
					y = y / 2.0f;
				}

				CanvasActivity.nTouchMove(mCanvas, x, y, defaultPressure(tool, pressure));
			}
		}
		// The event's own position comes after its history samples.
		{

			float x = event.getX(index);
			float y = event.getY(index);
			float pressure = defaultPressure;

			if(mHalfResolution) {
				x = x / 2.0f;
				y = y / 2.0f;
			}

			CanvasActivity.nTouchMove(mCanvas, x, y, pressure);
			// While a selection is being moved, ants are redrawn after each move.
			if(CanvasActivity.nSelectMoving()) {
				CanvasActivity.nAnts(mCanvas);
			}
		}
		

		// Speed Log.
		mStrokeTimes.add(System.nanoTime() - stime);
		if(mStrokeTimes.size() > 30) mStrokeTimes.remove(0);
		mStrokeTime = 0;
		for(int i = 0; i < mStrokeTimes.size(); i++) {
			mStrokeTime += mStrokeTimes.get(i);
		}
		mStrokeTime = mStrokeTime / mStrokeTimes.size() / 1000;
	}

	
	
	
	public void doUndo() {
		afterUndoRedo(CanvasActivity.nUndo(mCanvas));
	}
	
	public void doRedo() {
		afterUndoRedo(CanvasActivity.nRedo(mCanvas));
	}
	
	/**
	 * UI is told the native result first. Only results 13, 0 and 30 trigger a repaint, and the
	 * navigator update is always deferred through editNavi.
	 */
	private void afterUndoRedo(int ret) {
		mUI.afterUndoRedo(ret);

		if(ret == 13) paintAndInvalidate();
		if(ret == 0) paintAndInvalidate();
		if(ret == 30) paintAndInvalidate();
		
		editNavi();
	}

	public void cancelTransform() {
		// Repaints only when native code reports that a transform was canceled.
		if(CanvasActivity.nCancelSelectTransform()) {
			paintAndInvalidate();
			debugToast("Transform Canceled");
		}
	}

	/**
	 * The native dirty box is x, y, width, height in mCanvas pixels, padded by 8 on every side.
	 * (100,50,20,10) becomes (92,42,36,26); in half resolution that is (184,84,72,52), so
	 * Rect(184,84,256,136). Dirty is cleared after use so the next move reports only new area;
	 * null invalidates nothing.
	 */
	private void minInvalidate() {
		int[] dirty = CanvasActivity.nGetDirty();
		if(dirty != null) {

			dirty[0] -= 8;
			dirty[1] -= 8;
			dirty[2] += 16;
			dirty[3] += 16;

			if(mHalfResolution) {
				dirty[0] *= 2;
				dirty[1] *= 2;
				dirty[2] *= 2;
				dirty[3] *= 2;
			}

			Rect rect = new Rect(dirty[0], dirty[1], dirty[0] + dirty[2], dirty[1] + dirty[3]);


			CanvasActivity act = (CanvasActivity)getContext();
			// When isDeviceSHIELD() is true the whole view is invalidated instead of the
			// rectangle.
			if(act.mSetting.isDeviceSHIELD()) {
				invalidate();
				CanvasActivity.nClearDirty();

				mRectStr = "Full";
			} else {
				invalidate(rect);
				CanvasActivity.nClearDirty();

				mRectStr = "(" + String.valueOf(dirty[0]) + "," + String.valueOf(dirty[1])
						  + "," + String.valueOf(dirty[2]) + "," + String.valueOf(dirty[3]) + ")";
			}

		} else {
			mRectStr = "No Invalidate";
		}
	}


	/**
	 * Partial invalidation happens only for a single touch inside the canvas with a brush tool, no
	 * spoiting, and no large brush while brush size is shown; any other case invalidates the whole
	 * view.
	 */
	private void minInvalidateInBrush(MotionEvent event) {
		boolean min = UI().insideCanvas(event);

		if(mMT.multiTouch()) min = false;
		if(mUI.Tab().inBrushTool() == false) min = false;
		if(mUI.fu().spoiting()) min = false;

		CanvasActivity act = (CanvasActivity)getContext();
		if(act.mSetting.mBrushSize == true && mUI.Tab().panelOption().largeBrush()) min = false;

		if(min) {
			minInvalidate();
		} else {
			invalidate();
		}
	}

	
	
	
	
	
	
	/**
	 * Must be paired with endPaintTime; between the two, mPaintTime holds a timestamp rather than
	 * a duration.
	 */
	public void beginPaintTime() {
		mPaintTime = System.currentTimeMillis();
	}
	public void endPaintTime() {
		mPaintTime = System.currentTimeMillis() - mPaintTime;
	}
	
	
	// Both Navi and RotMode.
	public boolean FuncTouch(View v, MotionEvent event) {
		if(UI().Tab().rotMode()) {
			return FuncTouchRot(v, event);
		} else {
			return FuncTouchNormal(v, event);
		}
	}

	
	

	/**
	 * Edits only stamp the time; the timer's checkNavi applies them once 1500 ms have passed since
	 * the last one. Edits at 0 and 1000 ms give one update no earlier than 2500 ms.
	 */
	private void editNavi() {
		mNaviChanged = true;
		mNaviChangedTime = System.currentTimeMillis();
	}
	private void checkNavi() {
		if(mNaviChanged == false) return;

		long diff = System.currentTimeMillis() - mNaviChangedTime;
		if(diff < 1500) {
			return;
		}

		updateUsedMemory();
		updateTitle();
		// The navigator panel is refreshed only when it is shown.
		if(mUI.Tab().mShowNavi) mUI.Tab().panelNavi().updatePanel();
		
		mNaviChanged = false;
	}
	// Invalidates the area around the brush at the given client position.
	private void minInvalidate(int x, int y) {
		// Half the brush size in client pixels plus a 100-pixel margin; size 60 gives 130, a
		// 260-pixel square around the touch.
		int size = (int)(mUI.Tab().panelOption().currentBrush().sizeInClient() / 2) + 100;
		invalidate(new Rect(x - size, y - size, x + size, y + size));
	}
	
	
	/**
	 * Draws mCanvasCache, the copy of mCanvas made at gesture start, onto mCanvas transformed for
	 * the mode. With clear true it first erases to opaque black and, in move mode, adds this
	 * event's pan delta.
	 */
	private void drawScrollCacheView(int mode, boolean clear) {
		Canvas cv = new Canvas(mCanvas);
		Matrix mat = new Matrix();
		float mul = 1;
		if(mode == MyMultitouch.MT_PINCH) {
			mul = mMT.mulSum();
			// Scales about the view center: width 1000 and mul 1.5 give 500 - 750 = -250, so the
			// center stays in place. In half resolution the offset is halved because mCanvas is
			// half size.
			float ofsx = mWidth / 2 - mWidth * mul / 2;
			float ofsy = mHeight / 2 - mHeight * mul / 2;
			if(mHalfResolution) {
				ofsx = ofsx / 2;
				ofsy = ofsy / 2;
			}
			mat.postScale(mul, mul);
			mat.postTranslate(ofsx, ofsy);
			if(clear) mCanvas.eraseColor(0xff000000);
			cv.drawBitmap(mCanvasCache, mat, null);
		}
		if(mode == MyMultitouch.MT_MOVE) {
			if(clear) {
				mCanvasOfsX += mMT.mMoveDifX;
				mCanvasOfsY += mMT.mMoveDifY;
			}
			if(clear) mCanvas.eraseColor(0xff000000);
			cv.drawBitmap(mCanvasCache, (int)mCanvasOfsX, (int)mCanvasOfsY, null);
		}
		if(mode == MyMultitouch.MT_BOTH) {
			mul = mMT.mulSum();
			// Makes the start midpoint land on the current midpoint. mMx 400, mul 2 and mMx2 500
			// give an offset of -300, and 400 * 2 - 300 = 500.
			float ofsx = mMT.mMx2 - mMT.mMx * mul;
			float ofsy = mMT.mMy2 - mMT.mMy * mul;
			mat.postScale(mul, mul);
			mat.postTranslate(ofsx, ofsy);
			if(clear) mCanvas.eraseColor(0xff000000);
			cv.drawBitmap(mCanvasCache, mat, null);
		}
	}
	
	private void drawScrollCache(int mode) {
		// Returns without drawing when mCanvas or the cache the mode needs is missing.
		if(mCanvas == null) return;
		
		Canvas cv = new Canvas(mCanvas);
		if(mCanvasCacheMode == 0) {
			if(mCanvasCache == null) return;
			
			drawScrollCacheView(mode, true);
		}
		if(mCanvasCacheMode == 1) {
			if(mCanvasCache2 == null) return;
			
			drawScrollCacheMipmap(mode);
		}
		if(mCanvasCacheMode == 2) {
			if(mCanvasCache == null) return;
			if(mCanvasCache2 == null) return;
			
			drawScrollCacheMipmap(mode);
			// This must come after the mipmap draw. With clear false it neither erases nor adds the
			// pan delta again, since drawScrollCacheMipmap already added it this event.
			drawScrollCacheView(mode, false);
		}
	}
	
	
	
	/**
	 * Returns true only for ACTION_DOWN. Down starts the stroke and UI, move brushes or previews
	 * gestures, up commits the view and finishes the stroke, and the last block tracks extra
	 * fingers.
	 */
	public boolean FuncTouchNormal(View v, MotionEvent event) {
		boolean ret = false;
		CanvasActivity act = ((CanvasActivity)getContext());
		int action;
		// One pressure for the whole event, from pointer 0's tool and pressure.
		float defaultPressure = defaultPressure(event.getToolType(0), event.getPressure());

		// Shown as cyan squares in the debug overlay.
		mLastPointerCount = event.getPointerCount();
		
		// Historical.
		mInHistorical = UI().Tab().inBrushTool();
		if(UI().Tab().panelOption().historicalBrush() == false) mInHistorical = false;
		if(act.mSetting.mHistorical == false) mInHistorical = false;
		
		
		// IndexedAction.
		action = event.getAction() & MotionEvent.ACTION_MASK;

		boolean touch = true;
		boolean finger = false;
		if(event.getToolType(0) == MotionEvent.TOOL_TYPE_FINGER) finger = true;
		// An ignored finger never starts a native stroke, though UI may still receive it.
		if(finger && act.mSetting.mIgnoreFinger) touch = false;
		
		// Ignore rest pointer of MultiTouch.
		if(mStylusWhileTouching) {
			// A stylus-while-touching event during multitouch is dropped; otherwise it falls to
			// the multitouch block below instead of brushing.
			if(mMT.multiTouch()) {
				return false;
			} else {
				// Force TwoFinger.
				action = MotionEvent.ACTION_POINTER_DOWN;
			}
		}
		
		
		boolean processUI = false;
		// With the ignore-UI setting, single-finger events skip UI unless the titlebar is hidden
		// and the touch is inside the menu rectangle; without the setting UI gets every event.
		if(act.mSetting.mIgnoreUI) {
			processUI = true;
			if(event.getPointerCount() == 1 && finger) processUI = false;
			
			if(act.mSetting.mHideTitlebar) {
				if(UI().fu().menuRect().contains((int)event.getX(), (int)event.getY())) {
					processUI = true;
				}
			}
		} else {
			processUI = true;
		}
		
		
		if(action == MotionEvent.ACTION_DOWN) {
			// Clearing dirty here makes the first move report only the new stroke's area.
			CanvasActivity.nClearDirty();

			mMT.onDown(event, mHalfResolution);
			
			// Pressure gamma is reapplied at each stroke start, so a changed setting takes effect
			// on the next touch.
			CanvasActivity.nSetPressureGamma(act.mSetting.mPressGamma);
			

			mOnCanvas = mUI.insideCanvas(event);

			if(mOnCanvas && touch) {
				float x = event.getX();
				float y = event.getY();

				if(mHalfResolution) {
					x = x / 2.0f;
					y = y / 2.0f;
				}

				CanvasActivity.nTouchBegin(mCanvas, x, y, defaultPressure);
			}

			// UI may ask for undo or redo through UIEvent flags, which run before the area around
			// the touch is invalidated.
			if(processUI) {
				UIEvent ue = new UIEvent();
				mUI.onDown(event, finger, ue);
				if(ue.onUndo) doUndo();
				if(ue.onRedo) doRedo();

				minInvalidate((int)event.getX(), (int)event.getY());
			}
			ret = true;
		}

		
		
		if(action == MotionEvent.ACTION_MOVE) {
			mBench.beginBench();
			
			boolean brushed = false;
			
			// SingleTouch.
			if(mMT.singleTouch() && mUI.canBrush()) {
				// Brushes only with one touch, UI permission, and MyMultitouch not passing the
				// touch through.
				if(mMT.throughMultitouch() == false) {
					nativeMoveFunc(event, mInHistorical, defaultPressure, 0);
					brushed = true;
				}
			}
			
			// MultiTouch.
			if(mMT.touchNum() == 2 && mMT.fingerOnly(event)) // All touch is finger.
			if(act.mSetting.mIgnoreMulti == false) {
				// Insert in MoveEvent.
				int mode = mMT.onMove(event, mHalfResolution, act.mSetting.mIgnoreRot == false && act.mSetting.mOldScroll == false);
				drawScrollCache(mode);
			}
			
			mBench.endBench();
			
			// UI.
			if(processUI) {
				mUI.onMove(event);
			}

			minInvalidateInBrush(event);

			// The debug title shows stroke timing only after a move that brushed.
			updateTitle(brushed ? 1 : 0);
		}

		
		
		if(action == MotionEvent.ACTION_UP) {
			act.unsavedCaution();
			

			boolean mustPaint = false;

			// Kept because mThroughMultiTouch is cleared below, yet memory and title must still
			// refresh after the stroke end.
			boolean justMultitouchEnd = mThroughMultiTouch;
			if(mThroughMultiTouch) {
				mThroughMultiTouch = false;
				beginPaintTime();

				if(mMT.lastMode() == MyMultitouch.MT_PINCH) {
					// Native zoom is multiplied about the start midpoint, then the gesture's
					// multiplier is reset.
					CanvasActivity.nZoomMul(mCanvas, mMT.mulSum(), mMT.mMx, mMT.mMy);
					mMT.initMulSum();

					updateNaviPanel();
				}
				if(mMT.lastMode() == MyMultitouch.MT_MOVE) {
					// The pan accumulated in mCanvasOfsX and mCanvasOfsY becomes the native view
					// move.
					CanvasActivity.nViewMove(mCanvasOfsX, mCanvasOfsY);

					CanvasActivity.nPaint(mCanvas);
					
					updateNaviPanel();
				}
				if(mMT.lastMode() == MyMultitouch.MT_BOTH) {
					// Absolute zoom is the starting zoom times the gesture multiplier, so 0.5 and
					// 3 give 1.5. The image point under the start midpoint is placed at the
					// current midpoint, and the rotation is negated, then negated again when
					// mirrored.
					float mul = mMT.mFirstZoom * mMT.mulSum();
					float mx2 = mMT.mMx2;
					float my2 = mMT.mMy2;
					float rotateDeg = 0;
					
					if(act.mSetting.mIgnoreRot == false && act.mSetting.mOldScroll == false) {
						rotateDeg = -mMT.rotateDeg();
						if(CanvasActivity.nInMirror()) rotateDeg = -rotateDeg;
					}

					CanvasActivity.nSetViewAt(mMT.mMxImg, mMT.mMyImg, mx2, my2, mul, rotateDeg);
					CanvasActivity.nPaint(mCanvas);
					mMT.initMulSum();
					
					updateNaviPanel();
				}
				endPaintTime();
			}
			
			// Tap count from MyMultitouch; with tap undo on, 1 runs undo and 2 runs redo.
			int tap = mMT.onUp(true);
			mUI.onUp(event);
			mUI.setOnStylus(false, 0, 0);


			if(act.mSetting.mTapUndo) {
				if(tap == 1) {
					doUndo();
				}
				if(tap == 2) doRedo();
			}

			float x = event.getX();
			float y = event.getY();

			if(mHalfResolution) {
				x = x / 2.0f;
				y = y / 2.0f;
			}

			// Runs on every ACTION_UP, whether or not nTouchBegin ran for this touch.
			CanvasActivity.nTouchEnd(mCanvas, x, y, defaultPressure);

			
			// Gradient, wand and move tools need a full native repaint after release; move also
			// refreshes the layer panel. The repaint happens only when the touch began on the
			// canvas.
			if(CanvasActivity.nGetTool() == UITab.TOOL_GRAD) mustPaint = true;
			if(CanvasActivity.nGetTool() == UITab.TOOL_WAND) mustPaint = true;
			if(CanvasActivity.nGetTool() == UITab.TOOL_MOVE) {
				mUI.Tab().panelLayer().updateAll();
				mustPaint = true;
			}
			
			if(mustPaint && mOnCanvas) CanvasActivity.nPaint(mCanvas);

			
			// Mode 0 refreshes the tab layout's layer panel and view, and mode 1 the phone
			// layout's layer and bottom panels.
			if(mUI.mMode == 0) {
				mUI.Tab().panelLayer().afterEditLayer();

				mUI.fu().updateView();
			}
			if(mUI.mMode == 1) {
				mUI.Phone().layer().afterEditLayer();
				mUI.Phone().bottom().updatePanel();
			}

			mUI.fo().onTouchUpAfterNativeUp(); // Behind afterEditLayer.
			
			if(justMultitouchEnd) {
				updateUsedMemory();
				updateTitle();
			}

			if(mOnCanvas) editNavi();

			invalidate();
			// Emptied so the next stroke's average starts fresh.
			mStrokeTimes.clear();
		}
		
		
		
		// Common MultiTouch.
		if(mUI.canMultiTouch() && act.mSetting.mIgnoreMulti == false) {
			if(action == MotionEvent.ACTION_POINTER_DOWN) {
				// Insert in DownEvent.
				mMT.onDown(event, mHalfResolution);

				// First MultiTouch.
				if(mMT.twoFinger() && mThroughMultiTouch == false) {
					// Runs before the copy below, so the cache holds mCanvas as it is after the
					// cancel.
					CanvasActivity.nCancelBrush(mCanvas); // drawDirty.

					if(mCanvasCacheMode == 0 || mCanvasCacheMode == 2) {
						createScrollCache(); // prepare mCanvasCache.
						if(mCanvasCache != null) {
							Canvas cache = new Canvas(mCanvasCache);
							cache.drawBitmap(mCanvas, 0, 0, null); // copy.
						}

					}

					// The native view cache is limited by 768 and 768. Its offset is the client
					// position of the image center minus the center of mCanvas; a client point
					// (700,400) with a 1200x800 mCanvas gives (100,0).
					if(mCanvasCacheMode == 1 || mCanvasCacheMode == 2) {
						createScrollCache(768, 768);
						float sx = CanvasActivity.nWidth();
						float sy = CanvasActivity.nHeight();
						float[] client = CanvasActivity.nImageToClient(sx * 0.5f, sy * 0.5f);
						mCanvasCacheX = client[0] - mCanvas.getWidth() * 0.5f;
						mCanvasCacheY = client[1] - mCanvas.getHeight() * 0.5f;
					}

					// Pan offsets restart only when a new two-finger gesture begins.
					mCanvasOfsX = 0;
					mCanvasOfsY = 0;
				}

				mThroughMultiTouch = true;
			}
			if(action == MotionEvent.ACTION_POINTER_UP) {
				// false marks a non-final pointer lift; only the final ACTION_UP passes true and
				// uses the tap count.
				mMT.onUp(false);
			}
		}
		
		return ret;
	}
	
	
	

	
	
	/**
	 * Reuses mCanvasCache when its size matches mCanvas, otherwise recycles and reallocates it; it
	 * is marked opaque like mCanvas.
	 */
	private void createScrollCache() {
		int w = mCanvas.getWidth(), h = mCanvas.getHeight();
		if(mCanvasCache != null) {
			if(w != mCanvasCache.getWidth() || h != mCanvasCache.getHeight()) {
				
				mCanvasCache.recycle();
				mCanvasCache = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			}
		} else {
			mCanvasCache = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		}

		if(mCanvasCache != null) {
			mCanvasCache.setHasAlpha(false);
		}
	}

	
	/**
	 * Native code returns width, height and zoom for the cache. The bitmap is reused when the size
	 * matches, but its pixels are refilled by nGetViewCache on each call.
	 */
	private void createScrollCache(int maxsize, int ramsize) {
		float[] viewcache = CanvasActivity.nGetViewCacheSize(maxsize, ramsize);
		mCanvasCacheZ = viewcache[2];
		mCanvasCacheZMul = CanvasActivity.nViewZoom() / mCanvasCacheZ;
		int cacheW = (int)viewcache[0];
		int cacheH = (int)viewcache[1];
		
		if(mCanvasCache2 != null) {
			if(cacheW != mCanvasCache2.getWidth() || cacheH != mCanvasCache2.getHeight()) {

				mCanvasCache2.recycle();
				mCanvasCache2 = Bitmap.createBitmap(cacheW, cacheH, Bitmap.Config.ARGB_8888);
			}
		} else {
			mCanvasCache2 = Bitmap.createBitmap(cacheW, cacheH, Bitmap.Config.ARGB_8888);
		}

		if(mCanvasCache2 != null) {
			mCanvasCache2.setHasAlpha(false);

			CanvasActivity.nGetViewCache(mCanvasCache2);
		}
	}
	
	private void drawScrollCacheMipmap(int mode) {
		Canvas cv = new Canvas(mCanvas);
		Matrix mat;

		// Converts native rotation in radians to negated degrees: π/2 gives -90. The sign flips
		// first when mirrored.
		float deg = CanvasActivity.nViewRot();
		if(CanvasActivity.nInMirror()) deg = -deg;
		deg = -360.0f * deg / 2.0f / 3.14159265f;
		
		float mul = 1;
		if(mode == MyMultitouch.MT_PINCH) {
			mul = mMT.mulSum();

			// Pinch zeroes the pan so scaling centers on the view, while move adds this event's
			// delta.
			mCanvasOfsX = 0;
			mCanvasOfsY = 0;
		}

		if(mode == MyMultitouch.MT_MOVE) {
			mCanvasOfsX += mMT.mMoveDifX;
			mCanvasOfsY += mMT.mMoveDifY;
		}
		
		// Centers the cache on the origin, rotates it, scales by the cache-to-view ratio times the
		// gesture multiplier, then moves it to the center of mCanvas plus the cache offset and
		// pan, all scaled by mul so the pan grows with zoom. A flat fill covers what the cache
		// doesn't.
		if(mode == MyMultitouch.MT_PINCH || mode == MyMultitouch.MT_MOVE) {
			final Bitmap bmp = mCanvasCache2;
			final float zoomMul = mCanvasCacheZMul;
			final float x = mCanvasCacheX;
			final float y = mCanvasCacheY;
			
			mat = new Matrix();
			float dx = bmp.getWidth() * -0.5f;
			float dy = bmp.getHeight() * -0.5f;
			mat.postTranslate(dx, dy);
			mat.postRotate(deg);
			mat.postScale(zoomMul * mul, zoomMul * mul);
			float tx = mCanvas.getWidth() * 0.5f;
			float ty = mCanvas.getHeight() * 0.5f;
			mat.postTranslate(tx + (x + mCanvasOfsX) * mul, ty + (y + mCanvasOfsY) * mul);
			
			mPaint.setColor(0xff707070);
			cv.drawRect(new Rect(0, 0, mCanvas.getWidth(), mCanvas.getHeight()), mPaint);
			cv.drawBitmap(bmp, mat, mPaint);
		}
		
		// Image pixels map to cache pixels by zoom and to the screen by zoomMul. The image point
		// under the start midpoint, with x taken from the right edge when mirrored, goes to the
		// current midpoint, then everything rotates about that midpoint by view plus gesture
		// rotation.
		if(mode == MyMultitouch.MT_BOTH) {
			final Bitmap bmp = mCanvasCache2;
			final float zoomMul = mCanvasCacheZMul * mMT.mulSum();
			final float x = mMT.mMxImg;
			final float y = mMT.mMyImg;
			final float zoom = mCanvasCacheZ;
			
			float ix = x;
			if(CanvasActivity.nInMirror()) ix = CanvasActivity.nWidth() - ix;
			
			float dx = mMT.mMx2 - ix * zoom * zoomMul;
			float dy = mMT.mMy2 - y * zoom * zoomMul;
			
			deg = deg + mMT.rotateDeg();
			
			mat = new Matrix();
			mat.postScale(zoomMul, zoomMul);
			mat.postTranslate(dx, dy);
			
			mat.postRotate(deg, mMT.mMx2, mMT.mMy2);

			mPaint.setColor(0xff707070);
			cv.drawRect(new Rect(0, 0, mCanvas.getWidth(), mCanvas.getHeight()), mPaint);
			cv.drawBitmap(bmp, mat, mPaint);
		}
	}
	
	
	
	
	
	/**
	 * Dragging around the view center changes mRot; taps on the OK or reset rectangles of the
	 * rotate UI commit the angle.
	 */
	public boolean FuncTouchRot(View v, MotionEvent event) {
		int action;
		boolean ret = false;

		// IndexedAction.
		action = event.getAction() & MotionEvent.ACTION_MASK;
		
		if(action == MotionEvent.ACTION_DOWN) {
			ret = true;
			
			mRotDown = true;
			mRotLastX = event.getX();
			mRotLastY = event.getY();
			
			Rect r = mUI.rotOkRect();
			// The button rectangles are moved by the rotate UI's position to reach view
			// coordinates.
			r.offset(rotUILeft(), rotUITop());
			if(r.contains((int)mRotLastX, (int)mRotLastY)) {
				endRot();
				mRotDown = false;
			}
			r = mUI.rotResetRect();
			r.offset(rotUILeft(), rotUITop());
			if(r.contains((int)mRotLastX, (int)mRotLastY)) {
				// Reset commits only when the angle is nonzero. mRotDown is cleared either way, so
				// this tap doesn't rotate.
				if(rot() != 0.0f) {
					mRot = 0.0f;
					endRot();
				}
				mRotDown = false;
			}
		}
		
		if(action == MotionEvent.ACTION_UP) {
			mRotDown = false;
		}
		
		if(action == MotionEvent.ACTION_MOVE && mRotDown) {
			// The center is computed in view pixels, so in half resolution the half-size bitmap's
			// center is doubled.
			float cx = mCanvas.getWidth() / 2, cy = mCanvas.getHeight() / 2;
			if(mHalfResolution) {
				cx = cx * 2;
				cy = cy * 2;
			}
			
			float preY = mRotLastY - cy;
			float preX = mRotLastX - cx;
			float nowY = event.getY() - cy;
			float nowX = event.getX() - cx;
			
			// Skipped when any coordinate relative to the center is exactly 0. The delta is old
			// angle minus new angle, then wrapped: a delta of -0.2 applied to 0.1 gives -0.1,
			// which becomes about 6.18.
			if(preY * preX * nowY * nowX != 0) {
				double a = Math.atan2(preY, preX) - Math.atan2(nowY, nowX);
				if(CanvasActivity.nInMirror()) a = -a;
				mRot += a;
				if(mRot > Math.PI * 2) mRot -= Math.PI * 2;
				if(mRot < 0) mRot += Math.PI * 2;
				
				invalidate();
			}
			
			
			mRotLastX = event.getX();
			mRotLastY = event.getY();
			
			updateTitle();
			mUI.updateRotUI();
		}
		
		return ret;
	}
	
	/**
	 * Does nothing outside rotate mode; otherwise it commits mRot to the native view, refreshes
	 * the navigator and clears the tracked touches.
	 */
	public void endRot() {
		if(UI().Tab().rotMode() == false) return;
		UI().Tab().panelNavi2().endRot();
		
		CanvasActivity.nSetViewRotate(mCanvas, mRot);
		invalidate();
		UI().Tab().panelNavi().updatePanel();
		
		mMT.clear();
	}
	
	
	
	
	
	public void updateUsedMemory() {
		// Native memory use in KB, shown in the title.
		mUsedMemory = CanvasActivity.nUseKB();
	}
	
	// Add image size and used-memory to title.
	public void updateTitle() {
		updateTitle(0);
	}
	private void updateTitle(int type) {
		
		CanvasActivity act = (CanvasActivity)getContext();
		
		// The title is left unchanged while any touch is tracked.
		if(this.MT().touchNum() > 0) {
			return;
		}

		boolean debug = showDebug();
		// Type 1 shows timing only with debug on. It lists stroke microseconds, "*" once the
		// 30-sample window is full, "Hst," when history is in use, and the last invalidation
		// rectangle.
		if(debug == false) type = 0;

		if(type == 0) {
			String str = "";
			// Zoom percent is native zoom times gesture multiplier times navigator touch zoom,
			// truncated; 0.5 * 1 * 1 gives "50% ".
			float zoom = CanvasActivity.nViewZoom() * this.MT().mulSum() * this.UI().Tab().panelNavi2().touchZoom();
			str += String.valueOf((int)(zoom * 100)) + "% ";
			if(CanvasActivity.nInMirror()) str += act.getString(R.string.flip) + " ";

			str += String.valueOf(CanvasActivity.nWidth()) + " * "
					+ String.valueOf(CanvasActivity.nHeight());

			str += " - ";
			if(debug) {
				str += String.valueOf(mPaintTime) + " ms - ";
			}

			if(act.getFilename() == null) {
				str += "Untitled";
			} else {
				str += act.getFilename();
			}

			str += " - " + String.valueOf(mUsedMemory) + " KB";
			act.setTitle(str);
		}

		else if(type == 1) {

			String str = "";
			str += String.valueOf(mStrokeTime);
			if(mStrokeTimes.size() == 30) str += " *";

			if(mInHistorical) str += " Hst, ";
			str += mRectStr;

			act.setTitle(str);
		}

	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		mWidth = w;
		mHeight = h;
		// UI is laid out before the canvas is recreated and native state is resized.
		resizeUI();
		resizeCanvas();
		
		CanvasActivity act = (CanvasActivity)getContext();
		// On first launch fixed tool positions are set, then the flag is cleared and saved so
		// later size changes skip this.
		if(act.mSetting.mFirst) {
			UI().fu().mToolX = -999;
			UI().fu().mToolY = 9999;
			UI().fo().mToolX = 9999;
			UI().fo().mToolY = 9999;
			
			act.mSetting.mFirst = false;
			act.mSetting.saveState();
		}
	}
	
	public void resizeUI() {
		mUI.onResize(mWidth, mHeight, mUIScale);
		updateNaviPanel();
	}
	
	public void resizeCanvas() {
		// The bitmap and native buffer both get the view size, or half of it: 1600x1000 becomes
		// 800x500. The zoom is refit and the canvas repainted.
		int w = mWidth, h = mHeight;
		if(mHalfResolution) {
			w = w / 2;
			h = h / 2;
		}
		if(mCanvas != null) mCanvas.recycle();
		mCanvas = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		mCanvas.setHasAlpha(false);

		CanvasActivity.nResize(w, h);
		CanvasActivity.nZoomFit();
		
		paintAndInvalidate();
	}

	/**
	 * Native code creates the document, the chosen size, dpi and checker choice are saved in
	 * settings, and the filename is cleared before the shared after-open refresh.
	 */
	public void newCanvas(int w, int h, int dpi, boolean checker) {

		CanvasActivity.nSetCheckerBG(checker);
		CanvasActivity.nNew(w, h, dpi);
		
		CanvasActivity act = (CanvasActivity)getContext();
		act.mSetting.mNewWidth = w;
		act.mSetting.mNewHeight = h;
		act.mSetting.mNewDpi = dpi;
		act.mSetting.mNewChecker = checker;
		act.mSetting.saveState();

		
		act.setFilename(null);
		act.setChanged();

		afterOpenCanvas();
	}

	/**
	 * Resets rotation and fits the view, refreshes the layer panels for the active layout, and
	 * restarts both save timers from now.
	 */
	public void afterOpenCanvas() {
		mRot = 0;

		fitAndInvalidate();

		if(UI().ModeTab()) {
			UI().Tab().panelLayer().initSpring();
			UI().Tab().panelLayer().updateAll();
			UI().fu().updateView();
		}
		if(UI().ModePhone()) {
			UI().Phone().layer().initSpring();
			UI().Phone().layer().updateAll();
			UI().Phone().bottom().updatePanel();
		}


		updateUsedMemory();
		updateTitle();

		CanvasActivity act = (CanvasActivity)getContext();
		act.mLastSaveMilisec = System.currentTimeMillis();
		act.mLastSaveTmpMilisec = System.currentTimeMillis();
	}

	
	
	
	
	
	// --- Save ---
	
	private boolean saveMdp(String fpath) {
		if(fpath == null) return false;
		
		// A positive result is a native error code; it is shown in a toast and false is returned.
		// Success repaints.
		int error = CanvasActivity.nSaveMDP(fpath, false);
		if(error > 0) {
			Toast.makeText(getContext(), "SaveMDP Failed (Error = " + String.valueOf(error) + ")", Toast.LENGTH_SHORT).show();
			return false;
		}
		paintAndInvalidate();
		return true;
	}
	
	/**
	 * Returns null when the folder is missing or, with fileCaution, when the file already exists.
	 * Otherwise it returns the path even when writing failed, and it marks the tmp file as in use
	 * regardless.
	 */
	public String saveMdp(String filename, boolean fileCaution) {
		String folder = getAppFolder();
		if(folder == null) return null;
		
		CanvasActivity act = (CanvasActivity)getContext();
		String fpath = folder + filename;
		if (fileCaution) if (new File(fpath).exists()) {
			String msg = act.getString(R.string.error_file_exists);
			Toast.makeText(getContext(), msg, Toast.LENGTH_LONG).show();
			return null;
		}
		boolean succeed = saveMdp(fpath);
		act.setChanged();
		
		
		if(succeed) {
			act.syncTmpFile(filename);
			afterSave_ToastScan(fpath, true);
		}
		
		act.mSetting.mTmpUsing = true;
		act.mSetting.saveState();
		
		return fpath;
	}
	
	/**
	 * Also points the native tmp folder at the app folder. The trailing slash lets file names be
	 * appended directly.
	 */
	public String getAppFolder() {
		String parent = AppMisc.getAppFolder((CanvasActivity)getContext(), "LayerPaintHD");
		if(parent == null) {
			String msg = "Failed to get app folder"
					+ " (API Level " + android.os.Build.VERSION.SDK_INT + ")";
			Toast.makeText(getContext(), msg, Toast.LENGTH_LONG).show();
			return null;
		}
		
		String folder = parent + "/";
		CanvasActivity.nSetTmpFolder(folder);
		return folder;
	}

	/**
	 * Sets the same native tmp folder as getAppFolder, so whichever of the two ran last decides
	 * it.
	 */
	public String getTmpFolder() {
		// Use a middle folder "tmp".
		String parent = AppMisc.getAppFolder((CanvasActivity)getContext(), "LayerPaintHD/tmp");
		if(parent == null) {
			Toast.makeText(getContext(), "Failed to get app folder (tmp)", Toast.LENGTH_LONG).show();
			return null;
		}
		
		String folder = parent + "/";
		CanvasActivity.nSetTmpFolder(folder);
		return folder;
	}
	/**
	 * This and the next two folder helpers differ only in subfolder and in which native folder
	 * setter they call.
	 */
	public String getBrushBitmapFolder() {
		String parent = AppMisc.getAppFolder((CanvasActivity)getContext(), "LayerPaintHD/bb");
		if(parent == null) {
			Toast.makeText(getContext(), "Failed to get app folder (bb)", Toast.LENGTH_LONG).show();
			return null;
		}
		
		String folder = parent + "/";
		CanvasActivity.nSetBmpFolder(folder);
		return folder;
	}
	public String getBrushTextureFolder() {
		String parent = AppMisc.getAppFolder((CanvasActivity)getContext(), "LayerPaintHD/bt");
		if(parent == null) {
			Toast.makeText(getContext(), "Failed to get app folder (bt)", Toast.LENGTH_LONG).show();
			return null;
		}
		
		String folder = parent + "/";
		CanvasActivity.nSetTexFolder(folder);
		return folder;
	}
	public String getBrushScriptFolder() {
		String parent = AppMisc.getAppFolder((CanvasActivity)getContext(), "LayerPaintHD/bs");
		if(parent == null) {
			Toast.makeText(getContext(), "Failed to get app folder (bs)", Toast.LENGTH_LONG).show();
			return null;
		}
		
		String folder = parent + "/";
		CanvasActivity.nSetBsFolder(folder);
		return folder;
	}
	
	/**
	 * Returns the path whether or not saveMdp succeeded.
	 */
	private String saveTmpMdp(String filename) {
		
		String folder = getTmpFolder();
		if(folder == null) return null;
		String fpath = folder + filename;
		
		saveMdp(fpath);
		
		return fpath;
	}
	
	// Saves the current document to the temporary "unsaved" file.
	public String saveTmpMdp_Unsaved() {
		CanvasActivity act = (CanvasActivity)getContext();
		// The timestamp and in-use flag are saved before the file is written.
		act.mLastSaveTmpMilisec = System.currentTimeMillis();
		
		act.mSetting.mTmpUsing = true;
		act.mSetting.saveState();
		
		return saveTmpMdp(CanvasActivity.TMP_NAME);
	}
	
	public String saveTmpMdp_Share() {
		return saveTmpMdp(CanvasActivity.SHARE_TMP_NAME);
	}

	public String exportPsd(String filename, boolean tmpFolder, boolean toast) {
		// getAppFolder runs even when tmpFolder is true, so the native tmp folder ends up set to
		// the tmp subfolder. The native PSD result is not checked.
		String folder = getAppFolder();
		if(tmpFolder) folder = getTmpFolder();
		if(folder == null) return null;
		
		String fpath = folder + filename;
		
		CanvasActivity.nSavePSD(fpath);
		afterSave_ToastScan(fpath, toast);
		
		return fpath;
	}


	
	
	/**
	 * The media scan runs whether or not the toast is shown.
	 */
	private void afterSave_ToastScan(String fpath, boolean toast) {
		if(toast) {
			Toast.makeText(getContext(), fpath, Toast.LENGTH_LONG).show();
		}
		
		AppMisc.mediaScan((CanvasActivity)getContext(), fpath);
	}
	
	
	
	
	
	// ---
	
	private boolean showDebug() {
		return mDebugView;
	}
	
	/**
	 * Refreshes only when the navigator is shown and exists.
	 */
	public void updateNaviPanel() {
		if(UI().Tab().mShowNavi) {
			TabNavi navi = UI().Tab().panelNavi();
			if(navi != null) {
				navi.updatePanel();
			}
		}
	}









	/**
	 * Times the native paint for the debug title before refreshing the navigator and invalidating.
	 */
	public void paintAndInvalidate() {
		beginPaintTime();
		CanvasActivity.nPaint(mCanvas);
		endPaintTime();
		updateNaviPanel();

		invalidate();
	}

	public void fitAndInvalidate() {
		CanvasActivity.nZoomFit();
		paintAndInvalidate();
	}

	public void viewZoom(float zoom) {
		beginPaintTime();
		CanvasActivity.nZoomSet(mCanvas, zoom);
		endPaintTime();
		updateNaviPanel();
		invalidate();
	}
	public void viewZoomMul(float mul) {
		// Relative zoom on top of the current one: 0.8 * 1.25 gives 1.0.
		viewZoom(CanvasActivity.nViewZoom() * mul);
	}

	public void viewFlip() {
		beginPaintTime();
		CanvasActivity.nMirror(mCanvas);
		endPaintTime();
		invalidate();
	}



	/**
	 * Filters 1 to 5 each reset their panel and start the native preview with its initial values;
	 * filter 1 uses fixed 100, 100 for the last two arguments. Any other value only sets the UI
	 * mode before the repaint.
	 */
	public void beginFilter(int filter) {



		mUI.setFilterMode(filter);

		if(filter == 1) {
			mUI.mFilterSample.initValue();
			CanvasActivity.nFilterHuePreview(mUI.mFilterSample.getHue(), 100, 100);
		}
		if(filter == 2) {
			mUI.mFilterHue.initValue();
			CanvasActivity.nFilterHuePreview(mUI.mFilterHue.getHue(),
											 mUI.mFilterHue.getSat(),
											 mUI.mFilterHue.getBright());
		}
		if(filter == 3) {
			mUI.mFilterGauss.initValue();
			CanvasActivity.nFilterGaussPreview(mUI.mFilterGauss.getStrength());
		}
		if(filter == 4) {
			mUI.mFilterMosaic.initValue();
			CanvasActivity.nFilterMosaicPreview(mUI.mFilterMosaic.getStrength());
		}
		if(filter == 5) {
			FilterLines panel = mUI.mFilterLines;
			panel.initValue();
			CanvasActivity.nFilterLinesPreview(panel.getMin(), panel.getMid(), panel.getMax());
		}

		CanvasActivity.nPaint(mCanvas);
	}

	public void cancelFilter() {
		CanvasActivity.nEndFilterMode();
		CanvasActivity.nPaint(mCanvas);
	}





	/**
	 * Centers the rotate UI bitmap in the view.
	 */
	private int rotUILeft() {
		Bitmap rotUI = mUI.rotUI();
		return mWidth / 2 - rotUI.getWidth() / 2;
	}
	private int rotUITop() {
		Bitmap rotUI = mUI.rotUI();
		return mHeight / 2 - rotUI.getHeight() / 2;
	}

	
	
	@Override
	protected void onDraw(Canvas canvas) {
		
		
		if(mCanvas == null) return;
		mMatrix.reset();
		
		if(mHalfResolution) {
			mMatrix.postScale(2.0f, 2.0f);
		}
		
		
		// While the navigator is touched, or in navi or rotate mode, the navigator's view cache is
		// drawn instead of mCanvas.
		boolean naviOnce = UI().Tab().panelNavi().touching();
		if(UI().Tab().naviMode()) naviOnce = true;
		if(UI().Tab().rotMode()) naviOnce = true;
		
		
		
		if(naviOnce) {
			TabNavi navi = UI().Tab().panelNavi();
			// Cache-to-view ratio times the navigator's touch zoom, doubled in half resolution
			// like the sizes below.
			float zoom = navi.viewCacheZMul() * UI().Tab().panelNavi2().touchZoom();
			
			int w = mCanvas.getWidth();
			int h = mCanvas.getHeight();
			float cx = mCanvas.getWidth() * 0.5f;
			float cy = mCanvas.getHeight() * 0.5f;
			
			if(mHalfResolution) {
				zoom = zoom * 2;
				w = w * 2;
				h = h * 2;
				cx = cx * 2;
				cy = cy * 2;
			}
			
			Bitmap viewCache = navi.viewCache();
			
			Matrix mat = new Matrix();
			float rot = mRot;
			
			if(rot != 0) {
				if(CanvasActivity.nInMirror()) rot = -rot;
				
				// Centers the cache, rotates it by mRot in negated degrees, scales it and moves it
				// to the view center. It then shifts by the rotated offset of the navigation point
				// from the image center, so that point ends at the center: offset (100,0) at π/2
				// rotates to (0,-100).
				mat.postTranslate(-viewCache.getWidth() / 2, -viewCache.getHeight() / 2);
				mat.postRotate(-360.0f * rot / 2.0f / 3.14159265f);
				mat.postScale(zoom, zoom);
				mat.postTranslate(cx, cy);
				
				// Rotate the offset of the navigation point from the image center.
				double scale = navi.viewCacheZ() * zoom;
				float ofsx = navi.mImgX - CanvasActivity.nWidth() / 2;
				float ofsy = navi.mImgY - CanvasActivity.nHeight() / 2;
				if(CanvasActivity.nInMirror()) ofsx = -ofsx;
				double rx = ofsx * Math.cos(-rot) - ofsy * Math.sin(-rot);
				double ry = ofsx * Math.sin(-rot) + ofsy * Math.cos(-rot);
				mat.postTranslate(-(float)(rx * scale), -(float)(ry * scale));
				
			} else {
				// Without rotation the navigation point, scaled to view pixels, is moved to the
				// center. When mirrored, x is measured from the right edge as -(width - mImgX)
				// scaled.
				mat.postScale(zoom, zoom);
				mat.postTranslate(cx, cy);
				
				if(CanvasActivity.nInMirror()) {
					float x = navi.mImgX * navi.viewCacheZ() * zoom;
					float y = navi.mImgY * navi.viewCacheZ() * zoom;
					mat.postTranslate(x - CanvasActivity.nWidth() * navi.viewCacheZ() * zoom, -y);
				} else {
					mat.postTranslate(-(navi.mImgX * navi.viewCacheZ() * zoom),
					-(navi.mImgY * navi.viewCacheZ() * zoom));
				}
			}
			
			mPaint.setColor(0xff707070);
			canvas.drawRect(new Rect(0, 0, w, h), mPaint);
			canvas.drawBitmap(viewCache, mat, mPaint);
			
		} else {	
			if(mHalfResolution) {
				canvas.drawBitmap(mCanvas, mMatrix, mPaint);
			} else {
				canvas.drawBitmap(mCanvas, 0, 0, null);
			}
		}
		
		// UI timer work runs once per frame, and rotate mode draws its own UI in place of the
		// overlay.
		mUI.onTimer();
		if(UI().Tab().rotMode()) {
			canvas.drawBitmap(mUI.rotUI(), rotUILeft(), rotUITop(), null);
		} else {
			mUI.onOverlay(canvas);
		}
		
		if(showDebug()) {
			drawDebug(canvas);
		}
		
		mBench.updateCycle();
	}
	
	/**
	 * Debug bars sit one tool unit above the bottom, or two without side mode. The blue bar is 5
	 * pixels per fps with a yellow tick every 10 fps, so 60 fps gives a 300-pixel bar with 7
	 * ticks. Green squares count tracked touches and cyan squares count the last event's pointers.
	 */
	private void drawDebug(Canvas canvas) {
		int y = mHeight - UI().toolUnit();
		if(UI().Tab().sideMode() == false) y = y - UI().toolUnit();
		
		Paint paint = new Paint();
		Rect rect;
		
		// Timer (red).
		paint.setColor(0xffff0000);
		rect = new Rect(100, y - mTimerRnd, 108, y - mTimerRnd + 8);
		canvas.drawRect(rect, paint);
		
		// FrameRate (blue), Budget (yellow).
		paint.setColor(0xff0000ff);
		rect = new Rect(120, y, 120 + mBench.cycleFps() * 5, y + 8);
		canvas.drawRect(rect, paint);
		
		paint.setColor(0xffffff00);
		for(int i = 0; i <= mBench.cycleFps() / 10; i++) {
			rect = new Rect(120 + i * 10 * 5, y, 120 + i * 10 * 5 + 2, y + 8);
			canvas.drawRect(rect, paint);
		}
		
		// StylusInfo (green, light blue).
		paint.setColor(0xff00ff00);
		for(int i = 0; i < mMT.touchNum(); i++) {
			rect = new Rect(100 + i * 14, y + 10, 100 + i * 14 + 8, y + 10 + 8);
			canvas.drawRect(rect, paint);
		}
		paint.setColor(0xff00ffff);
		for(int i = 0; i < mLastPointerCount; i++) {
			rect = new Rect(100 + i * 14, y + 25, 100 + i * 14 + 8, y + 25 + 8);
			canvas.drawRect(rect, paint);
		}
	}
	
}
