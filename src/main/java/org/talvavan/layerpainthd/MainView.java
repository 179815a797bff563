/*
 * A custom View hosts the painting surface. It owns an opaque bitmap, mCanvas, which the native
 * MainActivity calls paint into. onDraw copies that bitmap to the screen, doubled when
 * mHalfResolution is on, and then draws the UI overlay. Touches go through FuncTouch to a
 * rotate-mode handler or a normal handler: the normal path sends single-pointer strokes to
 * nTouchBegin/Move/End, and turns two-finger gestures into a cached preview that is committed to
 * the native view when the last finger lifts. A 16 ms daemon timer posts refresh work to the UI
 * thread, and the remaining methods wrap zoom, filters and saving.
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
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class MainView extends View {
	public MainView(Context context) {
		this(context, null);
	}
	public MainView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	public MainView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// The native side is initialized here, before getAppFolder below passes its first folder
		// to native code.
		MainActivity.initialize( 1200, 1200 );
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) { // L later
			mAfterLollipop = true; 
		}
		mPaint = new Paint();
		mMatrix = new Matrix();
		mStrokeTimes = new ArrayList<Long>();
		
	    // The cast requires the view to live inside MainActivity; any other host context throws
	    // ClassCastException here and in every later getContext() cast.
	    MainActivity context2 = (MainActivity)getContext();
	    
	    // dpi for ui
		DisplayMetrics metrics = new DisplayMetrics();
		context2.getWindowManager().getDefaultDisplay().getMetrics(metrics);
    	// xdpi is truncated to an int, and the same value sizes both the UI and the multitouch
    	// helper.
    	int xdpi = (int)metrics.xdpi;
		mUI = new UI( xdpi, context2 );
		mBench = new MyBench();
		mMT = new MyMultitouch( xdpi );

		// getAppFolder also sets the native temp folder. On failure it shows a toast and returns
		// null, and the constructor carries on anyway.
		getAppFolder(); //create app folder

		this.setOnTouchListener( new View.OnTouchListener(){	public boolean onTouch(View v, MotionEvent event) {
			return FuncTouch( v, event );	
		}});
		
		this.setOnHoverListener(new View.OnHoverListener() {
			@Override
			public boolean onHover(View v, MotionEvent event) {

				MainActivity context = (MainActivity)getContext();

				// stylus & finger
				boolean is_enter = (event.getAction() == MotionEvent.ACTION_HOVER_ENTER);
				// A stylus entering hover while fingers are down sets mStylusWhileTouching.
				// FuncTouchNormal then treats the next touch event as a pointer-down. The repaint
				// is skipped during a multi-touch gesture so that its cached preview stays on
				// screen.
				if ( context.mSetting.mIgnoreFinger == false 
						&& MT().touchNum() > 0
						&& is_enter == true) {
					mStylusWhileTouching = true;
					
					if ( MT().multiTouch() == false ) {
						MainActivity.nPaint(mCanvas);
						invalidate();
					}
					debugToast("StylusWhileTouching");
					return false;
				}
				// When fingers are ignored, a stylus approaching during a one-finger touch cancels
				// that finger's native brush stroke.
				if ( context.mSetting.mIgnoreFinger == true 
						&& MT().singleTouch() == true
						&& is_enter == true) {
					MT().clear();
					MainActivity.nCancelBrush(mCanvas);
					invalidate();
					debugToast("ST Canceled");
					return false;
				}
				// In the multi-touch case the gesture is cleared and the canvas repainted rather
				// than a brush cancelled. Each of the three branches returns early and skips the
				// UI and eraser handling below.
				if ( context.mSetting.mIgnoreFinger == true 
						&& MT().multiTouch() == true
						&& is_enter == true) {
					MT().clear();
					MainActivity.nPaint(mCanvas);
					invalidate();
					debugToast("MT Canceled");
					return false;
				}
				
				// Ui
				for ( int i=0; i<event.getPointerCount(); i++ )	{

					boolean is_stylus = event.getToolType(i) == MotionEvent.TOOL_TYPE_STYLUS;
					boolean is_eraser = event.getToolType(i) == MotionEvent.TOOL_TYPE_ERASER;
					boolean is_pen = is_stylus || is_eraser;
					
					if ( event.getAction() == MotionEvent.ACTION_HOVER_MOVE )	{
						mUI.setOnStylus( is_pen, event.getX(i), event.getY(i) );
						mUI.onHoverOrMove(event);
					}
					if ( event.getAction() == MotionEvent.ACTION_HOVER_EXIT )	{
						// The stylus left after arriving mid-touch, so the gesture it turned into
						// is closed here: the multitouch state, the UI, and a native touch end
						// with pressure 0. Example: with half resolution, an exit at (800,600)
						// ends the stroke at (400,300).
						if ( mStylusWhileTouching == true ) {
							MT().onUp(true);
							mUI.onUp(event);
							float s = mHalfResolution ? 2.0f : 1.0f;
							MainActivity.nTouchEnd(mCanvas, event.getX() / s, event.getY() / s, 0 );
							MainActivity.nPaint(mCanvas);
							invalidate();
						}
						mUI.setOnStylus( false, event.getX(i), event.getY(i) );
						mStylusWhileTouching = false;
					}
					// update brush size
					if ( is_pen && context.mSetting.mBrushSize == true ) {
						invalidate();
					}
				}
				
				// switch auto eraser
				boolean is_first_eraser = event.getToolType(0) == MotionEvent.TOOL_TYPE_ERASER;
				// Only pointer 0's tool type decides the eraser switch.
				boolean is_first_stylus = event.getToolType(0) == MotionEvent.TOOL_TYPE_STYLUS;
				// mOldTool is -1 when no tool is saved. The eraser end switches to the eraser tool
				// once and the stylus tip restores the saved tool.
				if( is_first_eraser && mOldTool == -1 ) {
					mOldTool = UI().UITab().getTool();
					UI().UITab().setTool( UITab.TOOL_ERASER, true );
					debugToast("Eraser");
				}
				if( is_first_stylus && mOldTool != -1 ) {
					UI().UITab().setTool( mOldTool, true );
					mOldTool = -1;
					debugToast("Revert");
				}
				return false;
			}
		});
		// Timer Update
		mHandler = new Handler();
		mTimer = new Timer(true);
		mTimer.schedule(new TimerTask() {
	            public void run() {
	                mHandler.post( new Runnable() {	
	                    public void run() {
	                    	
	                    	// In slow mode (200 ms) a tick is dropped if less than 200 ms have
	                    	// passed since the last refresh, if a brush stroke is running, or
	                    	// during zoom or scroll. In fast mode every 16 ms tick proceeds.
	                    	updateInterval();
	                    	if ( mInterval != mFastInterval ) {
	                    		if ( (System.currentTimeMillis() - mLastInvalidate) < mInterval )
	                    			return;
	                    		if ( UI().brushing( MT() ) )
	                    			return;
		                    	if ( MT().multiTouch() )// when zoom/scroll
		                    		return;							
	                    	}

	                    	// ants & ui	
		                	boolean do_ants = ( MT().touchNum() == 0 );	//disable when touch	
		                	if ( UI().touching() )	do_ants = false;
		                	if( UI().fastRefreshing() ) do_ants = false;
	                    	// Ants are drawn on even counts only. At the fast interval that gives
	                    	// about one ants frame every 32 ms.
	                    	if ( mAntsCount % 2 != 0 )		do_ants = false;
		                	if ( do_ants )
		                		MainActivity.nAnts( mCanvas );
		                	mAntsCount ++;				

	                		// mTimerRnd ranges from 0 to 9 and jitters the red square in
	                		// drawDebug, which shows that the timer is still firing.
	                		mTimerRnd = (int)(Math.random() * 10);
							mLastInvalidate = System.currentTimeMillis();

	                		// checkNavi runs on each tick that gets this far, and acts only once
	                		// editNavi has gone quiet for 1500 ms.
	                		checkNavi();
	                		
	                		invalidate();
	                	}});
	            }
	        }, mFastInterval, mFastInterval );	// 60 FPS
	}
	
	// The view leaves its window when the screen is destroyed; its timer ends with it.
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// A cancelled java.util.Timer cannot be scheduled again, so this refresh loop does not
		// restart if the same view is attached again.
		mTimer.cancel();
	}
	
    /**
     * This toast is gated by the setting mSetting.mDebugView, not by this view's own mDebugView
     * field, which drives showDebug.
     */
    public void debugToast( String str ) {

    	MainActivity context = (MainActivity)getContext();
    	if(context.mSetting.mDebugView==false) return;
    	
		Toast.makeText( context, str, Toast.LENGTH_SHORT ).show();
	}

    /**
     * Called on every timer tick: 200 ms unless the UI reports fast refreshing, which selects the
     * 16 ms fast interval.
     */
    public void updateInterval() {
    	mInterval = 200;
    	if ( mUI.fastRefreshing() ) {
    		mInterval = mFastInterval;
    	}
    }
    /**
     * With pressure off, every sample counts as full pressure 1.0. When isDeviceSHIELD() holds,
     * pressure is doubled and clamped: 0.3 becomes 0.6, and 0.7 becomes 1.4 and then 1.0.
     */
    public float defaultPressure( float press ) {
    	MainActivity context = (MainActivity)getContext();
    	if ( context.mSetting.mUsePressure ) {
    		if ( context.mSetting.isDeviceSHIELD() ) {
    			press *= 2.0f;
    			if ( press > 1.0f ) press = 1.0f;
    		}
    		return press;
    	}
    	return 1.0f;
    }
	/**
	 * Keeps a rolling window of the last 5 values and returns their integer mean. Example: window
	 * [10,20,30,40,50] plus 60 drops 10 and returns (20+30+40+50+60)/5 = 40.
	 */
	public long updateTimeList( ArrayList<Integer> times, long now )	{
		times.add( (int)now );
		int max_array = 5;
		if ( times.size() > max_array )
			times.remove(0); 
		long l = 0;
		for ( int i = 0; i<times.size(); i++ ) {
			l += times.get(i).intValue();
		}
		l /= times.size();
		return l; // ms
	}
	/**
	 * History samples are replayed only if cond is set, the native brush is active and the event
	 * carries history. Each sample is sent with its own pressure through defaultPressure. press
	 * comes from the caller, already passed through defaultPressure.
	 */
	private void nativeMoveFunc(MotionEvent event, boolean cond, float press, int pointerIndex) {
		
		boolean is_history = event.getHistorySize() != 0;
		if ( !MainActivity.nBrushing() )	is_history = false;
		
		long last_move_time = System.nanoTime();
		if ( is_history && cond ) {
			for ( int j=0; j<event.getHistorySize(); j++ ) {
				float x = event.getHistoricalX(pointerIndex,j);
				float y = event.getHistoricalY(pointerIndex,j);
				float press_ = event.getHistoricalPressure(pointerIndex,j);
				if( mHalfResolution ) {
					x /= 2;
					y /= 2;
				}
				MainActivity.nTouchMove(mCanvas, x, y, defaultPressure(press_) );
			}
		}
		// The event's own position comes after its history samples.
		{
			float x = event.getX( pointerIndex );
			float y = event.getY( pointerIndex );
			if( mHalfResolution ) {
				x /= 2;
				y /= 2;
			}
			MainActivity.nTouchMove(mCanvas, x, y, press );
			// While a selection is being moved, the ants are redrawn on every move so the outline
			// follows it.
			if( MainActivity.nSelectMoving() )    MainActivity.nAnts( mCanvas );
		}
		
		// The time spent in native move calls is kept for the last 30 events. Their mean,
		// converted from ns to µs, is mStrokeTime, which the stroke debug title shows. Example: a
		// mean of 2,500,000 ns gives 2500.
		mStrokeTimes.add( System.nanoTime() - last_move_time );
		if( mStrokeTimes.size() > 30 ) mStrokeTimes.remove(0);
		mStrokeTime = 0;
		for ( int i=0; i<mStrokeTimes.size(); i++ ) {
			mStrokeTime += mStrokeTimes.get(i); 
		}
		mStrokeTime /= mStrokeTimes.size();
		mStrokeTime /= 1000; // us
	}
	
	public void doUndo() {
		afterUndoRedo( MainActivity.nUndo(mCanvas) );
	}
	public void doRedo() {
		afterUndoRedo( MainActivity.nRedo(mCanvas) );
	}
	/**
	 * The UI sees the native result first. Only results 13, 0 and 30 repaint the canvas, and every
	 * result schedules a delayed navigator and title refresh.
	 */
	private void afterUndoRedo(int result) {
		
		mUI.afterUndoRedo( result );
		
		if ( result == 13 )	paintAndInvalidate();
		if ( result == 0 ) 	paintAndInvalidate();
		if ( result == 30 ) 	paintAndInvalidate();
		editNavi();
	}
	public void cancelTransform() {
		// The repaint and toast happen only when native reports that a transform was actually
		// cancelled.
		if ( MainActivity.nCancelSelectTransform() ) {
			paintAndInvalidate();
			debugToast("Transform Canceled");
		}
	}
	
	// min invalidate
	private String mRectStr = "Full";
	private final int mFastFps = 60;
	private final int mFastInterval = 1000/mFastFps;
	private long mLastInvalidate = 0;
	/**
	 * Current timer throttle, switched between 200 ms and mFastInterval by updateInterval.
	 */
	private long mInterval = 200; // slow
	private int mTimerRnd = 0;

	/**
	 * Native returns the dirty area as x, y, width, height. It is padded 8 px on each side and
	 * then scaled to view coordinates. Example: (100,50,20,10) becomes (92,42,36,26), and with
	 * half resolution (184,84,72,52), which gives Rect(184,84,256,136).
	 */
	private void minInvalidate() {
		
		int r[] = MainActivity.nGetDirty();
		// null means native has nothing dirty, so no invalidate happens at all.
		if ( r == null ) {
			mRectStr = "No Invalidate";
			return;
		}
		r[0] -= 8;
		r[1] -= 8;
		r[2] += 16;
		r[3] += 16;
	
		// invalidate へ渡す座標は MainView での座標
		if ( mHalfResolution ) r[0] *= 2;
		if ( mHalfResolution ) r[1] *= 2;
		if ( mHalfResolution ) r[2] *= 2;
		if ( mHalfResolution ) r[3] *= 2;
		final Rect rect = new Rect( r[0], r[1], r[0]+r[2], r[1]+r[3] );
		
		MainActivity context = (MainActivity)getContext();
		// When isDeviceSHIELD() holds, the whole view is redrawn. The native dirty area is still
		// cleared so the next move reports only new damage.
		if ( context.mSetting.isDeviceSHIELD() ) {
			invalidate();
			MainActivity.nClearDirty();
			mRectStr = "Full";
			return;
		}
		
		invalidate( rect );
		MainActivity.nClearDirty();
		mRectStr = "(" 
				+ String.valueOf(r[0]) + "," 
				+ String.valueOf(r[1]) + "," 
				+ String.valueOf(r[2]) + "," 
				+ String.valueOf(r[3]) + ")";
	}
	/**
	 * Invalidates a square around a screen point, half the brush's client size plus a 100 px
	 * margin. Example: brush size 40 at (300,200) gives r = 120 and Rect(180,80,420,320). The
	 * point is in view coordinates, so it is not halved.
	 */
	private void minInvalidate(int x, int y) {
		
		int r = (int)(mUI.UITab().panelOption().currentBrush().sizeInClient() / 2);
		r += 100;
		invalidate( new Rect( x-r,y-r,x+r,y+r ) );
	}

	/**
	 * Set on API 21 and later. It moves mUI.onTimer from every onDraw to each touch-up.
	 */
	private boolean mAfterLollipop = false;
	
	// brush
	private int mLastPointerCount = 0;
	/**
	 * Set by a pointer-down in multi mode. On ACTION_UP it triggers the commit of the previewed
	 * zoom or move and clears itself.
	 */
	public boolean mThroughMultiTouch = false;
	/**
	 * Tool saved by the hover eraser switch; -1 means none is saved.
	 */
	private int mOldTool = -1;
	private boolean mInHistorical = false; // debug display
	
	/**
	 * Whether the last ACTION_DOWN landed inside the canvas. It gates nTouchBegin, the repaint
	 * after a stroke and the navigator refresh.
	 */
	private boolean mOnCanvas = false;
	private boolean mStylusWhileTouching = false;
	
	private long mStrokeTime = 0;
	private ArrayList<Long> mStrokeTimes = null;
	
	// canvas
	public Paint mPaint = null;
	public Matrix mMatrix = null;
	public int mWidth = 10;
	public int mHeight = 10;
	public int mToolH = 100;

	private int mAntsCount = 0;
	private int mUsedMemory = 0;
	/**
	 * A dirty flag and its time for the navigator and title. Every editNavi restarts the 1500 ms
	 * wait, so a burst of edits refreshes once.
	 */
	private boolean mNaviChanged = false;
	private long mNaviChangedTime = 0;
	
	public int mUIScale = 100;
	private UI mUI = null;
	private MyBench mBench = null;
	private MyMultitouch mMT = null;
	public MyMultitouch MT() { return mMT; }
	public UI UI() { return mUI; }

	public boolean mDebugView = true;
	/**
	 * When true, mCanvas is half the view's size on each axis. Touch points are halved before
	 * native calls, dirty rects are doubled, and onDraw scales by 2.
	 */
	public boolean mHalfResolution = false;
	
	public int mLayerExtend = 0;
	/**
	 * Target bitmap for every native paint call. It is recreated in resizeCanvas and read by
	 * onDraw.
	 */
	private Bitmap mCanvas = null;
	public Bitmap getCanvas() { return mCanvas; }
	
	/**
	 * 0 uses the full-screen snapshot mCanvasCache, 1 uses the native view cache mCanvasCache2,
	 * and 2 draws both, the snapshot on top.
	 */
	public int mCanvasCacheMode = 1; //0 buffer, 1 mipmap, 2 both
	/**
	 * Pan offset accumulated during a two-finger move. It is reset when a gesture starts or a
	 * pinch begins, and passed to nViewMove on lift.
	 */
	private float mCanvasOfsX = 0;
	private float mCanvasOfsY = 0;
	/**
	 * mCanvasCacheZ is the zoom at which native rendered mCanvasCache2. mCanvasCacheZMul is the
	 * view zoom divided by it, which scales the cache up to the view.
	 */
	private float mCanvasCacheZ = 1;
	private float mCanvasCacheZMul = 1;
	/**
	 * Offset of the image centre from the bitmap centre in client pixels, captured when the
	 * gesture starts.
	 */
	private float mCanvasCacheX = 0;
	private float mCanvasCacheY = 0;
	private Bitmap mCanvasCache = null;
	private Bitmap mCanvasCache2 = null;
	
	// rotate
	private float mRot = 0;
	public float rot() { return mRot; }
	private float mRotLastX = 0;
	private float mRotLastY = 0;
	private boolean mRotDown = false;
	
	// thread
	private Handler mHandler;
	private Timer mTimer;
	
	/**
	 * beginPaintTime stores the start time and endPaintTime overwrites it with the elapsed ms, so
	 * the two calls must be paired.
	 */
	private long mPaintTime = 0;
	public void beginPaintTime() {
		mPaintTime = System.currentTimeMillis();
	}
	public void endPaintTime() {
		mPaintTime = System.currentTimeMillis() - mPaintTime;
	}

	public boolean FuncTouch(View v, MotionEvent event) {
		
		boolean ret = false;
		
		if ( UI().UITab().rotMode() ) {
			ret = FuncTouchRot( v, event );
		} else {
			ret = FuncTouchNormal( v, event );
		}
		return ret;
	}
	/**
	 * Marks the navigator, memory and title as stale. checkNavi refreshes them once 1500 ms pass
	 * without another edit.
	 */
	private void editNavi() {
		mNaviChanged = true;
		mNaviChangedTime = System.currentTimeMillis();
	}
	private void checkNavi() {
		if ( mNaviChanged == false )	return;
		if ( (System.currentTimeMillis() - mNaviChangedTime) < 1500 ) return;

		updateUsedMemory();
		updateTitle();
		if ( mUI.UITab().mShowNavi )	mUI.UITab().panelNavi().updatePanel();

		mNaviChanged = false;	
	}
	/**
	 * Preview built from the full-screen snapshot. A pinch scales about the view centre: with z =
	 * 2 and mWidth = 1000, x = 500 - 1000 = -500. The offset is halved for the half-size bitmap.
	 */
	private void drawScrollCacheView( int mt, boolean clear ) {
		Canvas canvas = new Canvas( mCanvas );
		if( mt == MyMultitouch.MT_PINCH ) { // buffer
			Matrix matrix = new Matrix();

			float z = mMT.mulSum();
			float x = mWidth/2 - mWidth*z/2;	//画面中心のまま拡大縮小
			float y = mHeight/2 - mHeight*z/2;
			if ( mHalfResolution ) x /= 2;
			if ( mHalfResolution ) y /= 2;
			matrix.postScale( z,z );
			matrix.postTranslate(x, y);
			// Erasing to opaque black first keeps areas the scaled cache no longer covers from
			// showing stale pixels.
			if( clear ) mCanvas.eraseColor( 0xFF000000 );
			canvas.drawBitmap( mCanvasCache, matrix, null );
		}
		if( mt == MyMultitouch.MT_MOVE ) { // buffer
			// The move offset is accumulated only when clearing. In mode 2 the mipmap pass has
			// already added this event's delta, so it is not added twice.
			if( clear ) {
				mCanvasOfsX += mMT.mMoveDifX;
				mCanvasOfsY += mMT.mMoveDifY;
			}
			if( clear ) mCanvas.eraseColor( 0xFF000000 );
			canvas.drawBitmap( mCanvasCache, 
					(int)mCanvasOfsX, 
					(int)mCanvasOfsY, 
					null );
		}
		if( mt == MyMultitouch.MT_BOTH ) { // buffer
			Matrix matrix = new Matrix();

			float z = mMT.mulSum();

			// This keeps the pinch start centre under the current finger midpoint. Example: mMx =
			// 400, mMx2 = 450, z = 1.5 gives x = 450 - 600 = -150, and 400·1.5 - 150 = 450.
			float x = mMT.mMx2 - mMT.mMx * z;	// ピンチアウトの中心のまま拡大縮小
			float y = mMT.mMy2 - mMT.mMy * z;

			matrix.postScale( z,z );
			matrix.postTranslate(x, y);
			if( clear ) mCanvas.eraseColor( 0xFF000000 );
			canvas.drawBitmap( mCanvasCache, matrix, null );
		}
	}
	/**
	 * Preview built from the native view cache, drawn with the current view rotation.
	 */
	private void drawScrollCacheMipmap( int mt ) {
		Canvas canvas = new Canvas( mCanvas );

		float z2 = 1;
		float ang = MainActivity.nViewRot();
		if ( MainActivity.nInMirror() ) 
			ang = - ang;
		// Radians become negated degrees, with the sign flipped first when mirrored. Example: π/2
		// gives -90°.
		ang = - ang * 360 / 2 / (float)Math.PI;
		
		if( mt == MyMultitouch.MT_PINCH ) { // buffer
			z2 = mMT.mulSum();
			// A pinch discards any pan offset, so the preview scales about the canvas centre.
			mCanvasOfsX = 0; // 拡大縮小時リセット
			mCanvasOfsY = 0; // 拡大縮小時リセット
		}
		if( mt == MyMultitouch.MT_MOVE ) { // buffer
			mCanvasOfsX += mMT.mMoveDifX;
			mCanvasOfsY += mMT.mMoveDifY;
		}
		if( mt == MyMultitouch.MT_PINCH || mt == MyMultitouch.MT_MOVE ) {
			Bitmap bitmap = mCanvasCache2;

			float z = mCanvasCacheZMul;
			z *= z2;

			// The cache bitmap is centred on the origin, rotated, scaled by the cache-to-view
			// ratio times the gesture zoom, and moved to the canvas centre. It is then shifted by
			// the cache offset plus the pan, both multiplied by the gesture zoom.
			Matrix matrix = new Matrix();
			matrix.postTranslate( -bitmap.getWidth()*0.5f, -bitmap.getHeight()*0.5f);
			matrix.postRotate( ang );
			matrix.postScale( z, z );
			matrix.postTranslate(mCanvas.getWidth()*0.5f, mCanvas.getHeight()*0.5f);
			matrix.postTranslate(
					(mCanvasCacheX + mCanvasOfsX)*z2, 
					(mCanvasCacheY + mCanvasOfsY)*z2);
			
			// A grey fill covers the area outside the rotated, scaled cache.
			mPaint.setColor( 0xFF707070 ); 
			canvas.drawRect( new Rect( 0, 0, mCanvas.getWidth(), mCanvas.getHeight() ), mPaint );
			canvas.drawBitmap(bitmap, matrix, mPaint);
		}

		if( mt == MyMultitouch.MT_BOTH ) {
			Bitmap bitmap = mCanvasCache2;
			
			float z = mCanvasCacheZMul;
			z2 = mMT.mulSum();
			z *= z2;

			float cx = mMT.mMxImg;
			float cy = mMT.mMyImg;

			if( MainActivity.nInMirror() )
				cx = MainActivity.nWidth() - cx; 
			
			// Puts image point (mMxImg, mMyImg), reflected across the image width when mirrored,
			// under the current finger midpoint. Rotation is then applied about that midpoint.
			float x = mMT.mMx2 - cx * mCanvasCacheZ * z;
			float y = mMT.mMy2 - cy * mCanvasCacheZ * z;
			
			Matrix matrix = new Matrix();
			matrix.postScale( z, z );
			matrix.postTranslate(x, y);
			matrix.postRotate( ang, mMT.mMx2, mMT.mMy2 );
			
			mPaint.setColor( 0xFF707070 ); 
			canvas.drawRect( new Rect( 0, 0, mCanvas.getWidth(), mCanvas.getHeight() ), mPaint );
			canvas.drawBitmap(bitmap, matrix, mPaint);

		}
	}
	/**
	 * Draws the gesture preview according to mCanvasCacheMode. It returns silently if the bitmap
	 * or a needed cache is missing. In mode 2 the mipmap pass fills the background first and the
	 * snapshot is drawn over it without clearing.
	 */
	private void drawScrollCache(int mt) {
		
		if( mCanvas == null ) return;
		Canvas canvas = new Canvas( mCanvas );
		
		if( mCanvasCacheMode == 0 ) {
			if( mCanvasCache == null ) return;
			drawScrollCacheView( mt, true );
		}
		if( mCanvasCacheMode == 1 ) {
			if( mCanvasCache2 == null ) return;
			drawScrollCacheMipmap( mt );
		}			
		if( mCanvasCacheMode == 2 ) {
			if( mCanvasCache == null ) return;
			if( mCanvasCache2 == null ) return;
			drawScrollCacheMipmap( mt );
			drawScrollCacheView( mt, false );
		}
	}

	public boolean FuncTouchNormal(View v, MotionEvent event) {
		// Masking drops the pointer-index bits, so secondary pointer events compare as
		// POINTER_DOWN and POINTER_UP.
		int action = ( event.getAction() & MotionEvent.ACTION_MASK );
		
		MainActivity context = (MainActivity)getContext();
		float press = defaultPressure( event.getPressure() );

		mLastPointerCount = event.getPointerCount();
		
		// History samples are replayed only with a brush tool, the brush's historical option and
		// the global setting all on.
		boolean inHistorical = UI().UITab().inBrushTool();
		if ( !UI().UITab().panelOption().historicalBrush() ) inHistorical = false;
		if ( !context.mSetting.mHistorical ) inHistorical = false;
		mInHistorical = inHistorical;
 
		boolean enableBrush = true;
		boolean onFinger = false;
		// Only pointer 0's tool type counts. A finger under mIgnoreFinger loses the brush but
		// still reaches the UI.
		if( event.getToolType(0)==MotionEvent.TOOL_TYPE_FINGER ) {
			if( context.mSetting.mIgnoreFinger )	enableBrush = false;
			onFinger = true;
		}
		// A stylus that arrived during a finger touch is turned into a pointer-down, entering the
		// multi-touch path below, unless a multi-touch gesture already runs.
		if( mStylusWhileTouching ) {
			if( this.MT().multiTouch() ) return false;			
			action = MotionEvent.ACTION_POINTER_DOWN; 
		}
		
		boolean enableUI = true;
		// Single-finger touches skip the UI, except on the menu rect when the title bar is hidden.
		if( context.mSetting.mIgnoreUI ) {
			if( (event.getPointerCount() == 1) && (onFinger) ) enableUI = false;
			if( (context.mSetting.mHideTitlebar) && (UI().fu().menuRect().contains((int)event.getX(), (int)event.getY())) ) enableUI = true; 
		}

		boolean ret = false;

		// finger down
		if ( action == MotionEvent.ACTION_DOWN ) {

			// The dirty area is reset at each stroke start, so minInvalidate only covers this
			// stroke.
			MainActivity.nClearDirty(); // per stroke

			// The multitouch state is updated before nTouchBegin, as the comment requires.
			MT().onDown(event,mHalfResolution);// mt before strokedown

			MainActivity.nSetPressureGamma( context.mSetting.mPressGamma );

			mOnCanvas = mUI.insideCanvas(event);
			if ( mOnCanvas && enableBrush) {
				float x = event.getX();
		    	float y = event.getY();
				if( mHalfResolution ) {
					x /= 2;
					y /= 2;
				}
				MainActivity.nTouchBegin(mCanvas, x, y, press );
			}
			if( enableUI ) {
				UIEvent uiEvent = new UIEvent();
				// The UI reports undo and redo requests through uiEvent instead of calling the
				// native side itself.
				mUI.onDown( event, onFinger, uiEvent );
				if ( uiEvent.onUndo )	doUndo();
				if ( uiEvent.onRedo )	doRedo();
			
				minInvalidate( (int)event.getX(), (int)event.getY() );
			}
			ret = true;
		}
		// touch move
		if ( action == MotionEvent.ACTION_MOVE ) {

			mBench.beginBench();
			
			boolean onebrush = false;

			// A stroke move is sent only for a single touch the UI allows to paint, and only if
			// that touch has not been taken over by a multi-touch gesture.
			if( this.MT().singleTouch() && mUI.canBrush() && (!MT().throughMultitouch()) ) {
				nativeMoveFunc( event, inHistorical, press, 0 );
				onebrush = true;
			}
			// Two fingers, both fingers and multi not ignored: onMove returns the gesture mode,
			// which picks the preview transform.
			if ( MT().touchNum() == 2 
					&& MT().fingerOnly(event) 
					&& (!context.mSetting.mIgnoreMulti) ) 
				drawScrollCache( MT().onMove(event,mHalfResolution) );

			mBench.endBench();
			
			if( enableUI ) mUI.onMove(event);
            
			minInvalidateInBrush( event );

			// Passing 1 asks for the stroke-statistics title after a brush move, and 0 asks for
			// the normal title.
			updateTitle( onebrush ? 1 : 0 );
		}
		// finger up
		if ( action == MotionEvent.ACTION_UP ) {

			context.unsavedCaution();

			// multi
			boolean need_reload = false;
			// Commits the previewed gesture. A pinch zooms by the accumulated factor about the
			// start centre. A move applies the pan offsets. Both uses zoom mFirstZoom × mulSum:
			// 0.5 × 3 = 1.5, keeping image point (mMxImg, mMyImg) at the final midpoint.
			if ( mThroughMultiTouch == true ) {  // 2 finger
				mThroughMultiTouch = false;
		    	
		    	beginPaintTime();
		    	
				if(MT().lastMode() == MyMultitouch.MT_PINCH ) {
					MainActivity.nZoomMul( mCanvas, MT().mulSum(), MT().mMx, MT().mMy );
					MT().initMulSum();
					updateNaviPanel();
				}
				if( MT().lastMode() == MyMultitouch.MT_MOVE ) {	
					MainActivity.nViewMove( mCanvasOfsX, mCanvasOfsY );
					MainActivity.nPaint(mCanvas);
					updateNaviPanel();
				}
				if( MT().lastMode() == MyMultitouch.MT_BOTH ) {	
					float z = MT().mFirstZoom * MT().mulSum();
					float x = MT().mMx2;
					float y = MT().mMy2;
					
					MainActivity.nSetViewAt( MT().mMxImg, MT().mMyImg, x,y,z );
					MainActivity.nPaint(mCanvas);

					MT().initMulSum();
					updateNaviPanel();
				}
		    	
				endPaintTime();
				
				need_reload = true;
			}
		    // lastMode is read above before onUp, so the commit sees the finished gesture's mode.
		    MT().onUp( true );
			
			mUI.onUp(event);

			if( mAfterLollipop ) mUI.onTimer();

			mUI.setOnStylus( false, 0, 0 ); // after up
			
			float x = event.getX();
	    	float y = event.getY();
			if( mHalfResolution ) {
				x /= 2;
				y /= 2;
			}
			// The native touch end is sent on every lift, including touches that began off the
			// canvas or under multi-touch.
			MainActivity.nTouchEnd(mCanvas, x, y, press );
			
			boolean do_paint = false;
			// Only the gradient, wand and move tools repaint after the stroke ends, and only if it
			// began on the canvas.
			if ( MainActivity.nGetTool() == UITab.TOOL_GRAD )
				do_paint = true;
			if ( MainActivity.nGetTool() == UITab.TOOL_WAND )
				do_paint = true;
			if ( MainActivity.nGetTool() == UITab.TOOL_MOVE )
			{
				mUI.UITab().panelLayer().updateAll();
				do_paint = true;
			}
			if( do_paint && mOnCanvas )	// after end touch
				MainActivity.nPaint(mCanvas);
			
			// Mode 0 and mode 1 each refresh their own layer panel after the edit.
			if ( mUI.mMode == 0 )	{ // tablet
				mUI.UITab().panelLayer().afterEditLayer();
				mUI.fu().updateView();
			}
			if ( mUI.mMode == 1 )	{ // smart
				mUI.UISmart().layer().afterEditLayer();
				mUI.UISmart().bottom().updatePanel();
			}
			mUI.fo().onTouchUpAfterNativeUp();
			
			// After a view gesture, memory and title refresh at once instead of waiting for
			// checkNavi.
			if ( need_reload ) {
		    	updateUsedMemory();
		    	updateTitle();
			}
			if (mOnCanvas)
				editNavi();
			invalidate();
			
			// Each stroke starts a fresh timing window, so the "*" full-window marker restarts.
			mStrokeTimes.clear();
		}
		// multi stroke
		if ( UI().canMultiTouch() ) {	
			
			if ( context.mSetting.mIgnoreMulti == false ) {	// enable multi
			
				if ( action == MotionEvent.ACTION_POINTER_DOWN ) {	//2f
					MT().onDown( event,mHalfResolution );

					// On the first pointer-down of a two-finger gesture, the stroke the first
					// finger began is cancelled. The caches for the mode are refreshed and the pan
					// offset is reset.
					if ( MT().twoFinger() ) {
						if ( mThroughMultiTouch == false ) {
							
							MainActivity.nCancelBrush( mCanvas );
							
							if ( mCanvasCacheMode == 0 || mCanvasCacheMode == 2 ) {
								createScrollCache();
								if ( mCanvasCache != null ) {
									// The snapshot copies what is on screen right now, so the
									// preview starts identical to it.
									Canvas canvas2 = new Canvas( mCanvasCache );
									canvas2.drawBitmap( mCanvas, 0, 0, null );
								}
							}
							if ( mCanvasCacheMode == 1 || mCanvasCacheMode == 2 ) {
								createScrollCache( 3*256,3*256 );
								// A 768×768 cache is requested, and native picks the real size and
								// zoom. The client position of the image centre, measured from the
								// canvas centre, anchors the mipmap preview.
								float[] xy = MainActivity.nImageToClient(
										0.5f*MainActivity.nWidth(), 
										0.5f*MainActivity.nHeight()); 
								mCanvasCacheX = xy[0] - mCanvas.getWidth() * 0.5f;
								mCanvasCacheY = xy[1] - mCanvas.getHeight() * 0.5f;
							}
							
							mCanvasOfsX = 0;
							mCanvasOfsY = 0;
						}
					}
					mThroughMultiTouch = true;
				}
				//fingerup
				if ( action == MotionEvent.ACTION_POINTER_UP ) {

					MT().onUp( false );
				}
			}
		} 
		return ret;
	}
	
    /**
     * Reuses the snapshot bitmap while its size matches mCanvas. Otherwise it recycles the old one
     * and allocates a new opaque bitmap.
     */
    private void createScrollCache() {
		int w = mCanvas.getWidth();
		int h = mCanvas.getHeight();
		if( mCanvasCache != null ) {
			if( w != mCanvasCache.getWidth() || h != mCanvasCache.getHeight() ) {
				mCanvasCache.recycle();
				mCanvasCache = Bitmap.createBitmap( w, h, Bitmap.Config.ARGB_8888 );
			}
		} else {
			mCanvasCache = Bitmap.createBitmap( w, h, Bitmap.Config.ARGB_8888 );
		}
		if ( mCanvasCache != null ) mCanvasCache.setHasAlpha(false);
    }
    /**
     * Native returns {width, height, zoom}. Example: view zoom 2.0 with cache zoom 0.5 gives
     * mCanvasCacheZMul = 4. The bitmap is reused or reallocated, then filled by nGetViewCache.
     */
    private void createScrollCache( int w, int h ) {

		float[] buf = MainActivity.nGetViewCacheSize(w, h);
		mCanvasCacheZ = buf[2];
		mCanvasCacheZMul = MainActivity.nViewZoom() / mCanvasCacheZ;

		w = (int)buf[0];
		h = (int)buf[1];

		if( mCanvasCache2 != null ) {
			if( w != mCanvasCache2.getWidth() || h != mCanvasCache2.getHeight() ) {
				mCanvasCache2.recycle();
				mCanvasCache2 = Bitmap.createBitmap( w, h, Bitmap.Config.ARGB_8888 );
			}
		} else {
			mCanvasCache2 = Bitmap.createBitmap( w, h, Bitmap.Config.ARGB_8888 );
		}
		if ( mCanvasCache2 != null ) {
			mCanvasCache2.setHasAlpha(false);
			MainActivity.nGetViewCache( mCanvasCache2 );
		}
    }
	/**
	 * Partial redraw applies only on the canvas, outside multi-touch, with a brush tool, and when
	 * spoiting() is false. It is not used while a large brush's size preview is shown, because the
	 * preview reaches beyond the dirty rect.
	 */
	private void minInvalidateInBrush(MotionEvent event) {
		boolean brushLimit = UI().insideCanvas(event);
		brushLimit = brushLimit && ( MT().multiTouch() == false );
		brushLimit = brushLimit && ( mUI.UITab().inBrushTool() );
		brushLimit = brushLimit && ( mUI.fu().spoiting() == false );
		
		MainActivity context = (MainActivity)getContext();
		if ( context.mSetting.mBrushSize )
			if ( mUI.UITab().panelOption().largeBrush() )
				brushLimit = false;
		
		if ( brushLimit )
			minInvalidate();
		else
			invalidate();
	}
	/////////////////////////////////////////////////////////////////////////
	// rotate
	/////////////////////////////////////////////////////////////////////////
	public boolean FuncTouchRot(View v, MotionEvent event) {
		boolean ret = false;
		
		int action = ( event.getAction() & MotionEvent.ACTION_MASK );
		
		// finger down
		if ( action == MotionEvent.ACTION_DOWN ) {
			mRotDown = true;
			mRotLastX = event.getX();
			mRotLastY = event.getY();
			ret = true;
			
			// The button rects are in rotate-UI bitmap coordinates and are shifted by the bitmap's
			// centred position before the hit test.
			Rect r = mUI.rotOkRect();
			r.offset( rotUILeft(), rotUITop() );
			if ( r.contains((int)mRotLastX, (int)mRotLastY) ) {
				endRot();
				// Tapping OK commits the rotation and stops dragging for this touch.
				mRotDown = false;
			}
			r = mUI.rotResetRect();
			r.offset( rotUILeft(), rotUITop() );
			if ( r.contains((int)mRotLastX, (int)mRotLastY) ) {
				// Reset commits only when the view is actually rotated.
				if( rot() != 0 ) {
					mRot = 0;
					endRot();
				}
				mRotDown = false;
			}
		}
		// finger up
		if ( action == MotionEvent.ACTION_UP ) {
			mRotDown = false;
		}
		// touch move
		if ( action == MotionEvent.ACTION_MOVE && mRotDown ) {
			double diff;
			// The rotation centre is the view centre, so half-resolution bitmap sizes are doubled
			// back to view pixels.
			float ox = mCanvas.getWidth()/2;
			float oy = mCanvas.getHeight()/2;
			
			if ( mHalfResolution ) ox *= 2;
			if ( mHalfResolution ) oy *= 2;
			float lastX = mRotLastX - ox; // Orign - current
			float lastY = mRotLastY - oy;
			float thisX = event.getX() - ox;
			float thisY = event.getY() - oy;
			// The product is zero when either point lies on an axis through the centre. That move
			// is skipped, and the last point is still updated below.
			if( lastY*lastX*thisY*thisX != 0 ) {
				double last = Math.atan2(lastY, lastX );
				double rot = Math.atan2(thisY, thisX );
				
				// The angle change is the difference of the two atan2 angles, negated when
				// mirrored.
				if ( MainActivity.nInMirror() ) 
					diff = -( last - rot );
				else
					diff = ( last - rot );
				mRot += diff;
				// Wraps back into [0, 2π): 6.2 + 0.2 = 6.4 becomes about 0.117.
				if ( mRot > Math.PI*2 ) mRot -= Math.PI*2;
				if ( mRot < 0 ) mRot += Math.PI*2;
			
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
	 * Does nothing outside rotate mode. Otherwise it sends mRot to native, which repaints mCanvas,
	 * and clears leftover multitouch state.
	 */
	public void endRot() {
		if ( UI().UITab().rotMode() == false ) return;
			
		UI().UITab().panelNavi2().endRot();
		MainActivity.nSetViewRotate( mCanvas, mRot );
		invalidate();
		UI().UITab().panelNavi().updatePanel();
		MT().clear();
	}
	public void updateUsedMemory() {
		mUsedMemory = MainActivity.nUseKB();
	}
    public void updateTitle() {
    	updateTitle(0);
    }
    public void updateTitle(String str) {
    	((MainActivity)getContext()).setTitle(str);
    }
	/**
	 * Returns while any touch is tracked. With debug off, the normal title is forced.
	 */
	private void updateTitle( int dirty ) {
		MainActivity context = (MainActivity)getContext();
	    
		if ( MT().touchNum() > 0 ) return; //disable when touch
	    //disable
		if( showDebug() == false ) dirty = 0;
	    //if dirty
		if ( dirty == 0 ) {
			// The zoom includes the unfinished gesture and navigator zoom: 0.5 × 1.2 × 1.0 × 100
			// gives "60% ".
			float view_zoom = MainActivity.nViewZoom();
			view_zoom *= MT().mulSum();
			view_zoom *= UI().UITab().panelNavi2().touchZoom();
			view_zoom *= 100;
			
			String s = String.valueOf( (int)view_zoom ) + "% ";
			if ( MainActivity.nInMirror() )	s += context.getString(R.string.flip) + " ";
			s += String.valueOf( MainActivity.nWidth() ) 
				+ " * " + String.valueOf( MainActivity.nHeight() );
			s += " - ";
			
			if( showDebug() )
				s += String.valueOf( mPaintTime ) + " ms - ";
	
			if ( context.getFilename() == null )
				s += "Untitled - ";
			else
				s += context.getFilename() + " - ";
	
			s += String.valueOf( mUsedMemory ) + " KB";
			context.setTitle( s );
		}
		if ( dirty == 1 ) {
			// Mean stroke time in µs. "*" marks a full 30-sample window, "Hst" marks history
			// replay, and the text ends with mRectStr.
			String s = String.valueOf( mStrokeTime);
			if( mStrokeTimes.size() == 30 )	s += " *";
			if( mInHistorical ) s += " Hst, ";
			context.setTitle( s + mRectStr );
		}
	}
	
	@Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
	    mWidth = w;
	    mHeight = h;

	    resizeUI();
	    resizeCanvas();
	    
	    MainActivity context = (MainActivity)getContext();
	    if ( context.mSetting.mFirst ) {
	    	UI().fu().mToolX = -999;
	    	UI().fu().mToolY = 9999;
	    	UI().fo().mToolX = 9999;
	    	UI().fo().mToolY = 9999;
	    	context.mSetting.mFirst = false;
	    	context.mSetting.saveState();
	    }
	}
	// on rotate
	public void resizeUI() {
		mUI.onResize( mWidth, mHeight, mUIScale );
		updateNaviPanel();
	}
	/**
	 * Example: with half resolution, a 1920×1200 view gives a 960×600 bitmap. The old bitmap is
	 * recycled before native resizes, fits and repaints into the new one.
	 */
	public void resizeCanvas() {
		int w = mWidth;
		int h = mHeight;
		
		if( mHalfResolution ) {
			w /= 2;
			h /= 2;
		}

		if( mCanvas != null )	mCanvas.recycle();
		mCanvas = Bitmap.createBitmap( w, h, Bitmap.Config.ARGB_8888 );
		mCanvas.setHasAlpha( false );
		// create canvas
		MainActivity.nResize( w, h );
		
		MainActivity.nZoomFit(); 
		paintAndInvalidate();
	}

	// create canvas
	public void newCanvas( int width, int height, int dpi, boolean checker )
	{
		// Native creates the document, and the parameters are stored in the settings. The filename
		// is cleared, the document is marked changed, and the view is reset by afterOpenCanvas.
		MainActivity.nSetCheckerBG( checker );
		MainActivity.nNew( width, height, dpi );
		MainActivity context = (MainActivity)getContext();
		context.mSetting.mNewWidth = width;
		context.mSetting.mNewHeight = height;
		context.mSetting.mNewDpi = dpi;
		context.mSetting.mNewChecker = checker;
		context.mSetting.saveState();
		context.setFilename( null );
		context.setChanged();
		afterOpenCanvas();
	}
	/**
	 * Resets rotation and fit, refreshes the layer panel for the active UI mode and the memory and
	 * title, and restarts both save timers.
	 */
	public void afterOpenCanvas() 
	{
		mRot = 0;

		fitAndInvalidate();

		if( UI().ModeTablet() )	{
			UI().UITab().panelLayer().initSpring();
			UI().UITab().panelLayer().updateAll();
			UI().fu().updateView();
		}
		if( UI().ModeSmart() ) {
			UI().UISmart().layer().initSpring();
			UI().UISmart().layer().updateAll();
			UI().UISmart().bottom().updatePanel();
		}
    	updateUsedMemory();
    	updateTitle();
		
    	MainActivity context = (MainActivity)getContext();
		context.mLastSaveMilisec = System.currentTimeMillis();
		context.mLastSaveTmpMilisec = System.currentTimeMillis();
	}
	
	// save
	public String getAppFolder()
	{
		String app_folder = AppMisc.getAppFolder( "LayerPaintHD" );
		if ( app_folder == null ) {
			Toast.makeText( getContext(), "Failed to get app folder", Toast.LENGTH_LONG).show();
			return null;
		}
		app_folder += "/";
		MainActivity.nSetTmpFolder( app_folder );
		return app_folder;
	}
	private void saveMdp( String full_path )
	{
        // A null path, from a failed folder lookup, skips the save. The repaint after saving
        // restores the view.
        if( full_path == null ) return; 
		MainActivity.nSaveMDP( full_path );
        paintAndInvalidate();
	}
	/**
	 * Returns the full saved path. It returns null if there is no folder, or if show_exists is set
	 * and the file already exists. After saving it marks the document, syncs the temp file, shows
	 * the path and media-scans it.
	 */
	public String saveMdp( String filename, boolean show_exists )
	{
		String folder = getAppFolder();
		if( folder == null ) return null;
		MainActivity context = (MainActivity)getContext();
		folder += filename;
		
		if ( show_exists ) {
			if ( new File ( folder ).exists() ) {
				String str = context.getString( R.string.error_file_exists );
				Toast.makeText( getContext(), str, Toast.LENGTH_LONG).show();
				return null;
			}
		}
		saveMdp( folder );
		context.setChanged();
		context.syncTmpFile( filename );
		afterSave_ToastScan( folder );
		context.mSetting.mTmpUsing = true;
		context.mSetting.saveState();
		
		return folder;
	}
	
	public String getBrushBitmapFolder()
	{
		// Unlike the bs folder, this folder is not passed to native code.
		String app_folder = AppMisc.getAppFolder( "LayerPaintHD/bb" );
		if ( app_folder == null ) {
			Toast.makeText( getContext(), "Failed to get app folder (bb)", Toast.LENGTH_LONG).show();
			return null;
		}
		app_folder += "/";
		return app_folder;
	}
	public String getBrushScriptFolder()
	{
		String app_folder = AppMisc.getAppFolder( "LayerPaintHD/bs" );
		if ( app_folder == null ) {
			Toast.makeText( getContext(), "Failed to get app folder (bs)", Toast.LENGTH_LONG).show();
			return null;
		}
		app_folder += "/";
		MainActivity.nSetBsFolder( app_folder );
		return app_folder;
	}
	public String getTmpFolder()
	{
		String app_folder = AppMisc.getAppFolder( "LayerPaintHD/tmp" );
		if ( app_folder == null ) {
			Toast.makeText( getContext(), "Failed to get app folder (tmp)", Toast.LENGTH_LONG).show();
			return null;
		}
		app_folder += "/";
		MainActivity.nSetTmpFolder( app_folder );
		return app_folder;
	}
	private String saveTmpMdp( String filename )
	{
		String folder = getTmpFolder();
		if( folder == null ) return null;
		folder += filename;
		saveMdp( folder );
		return folder;
	}
	public String saveTmpMdp_Unsaved()
	{
		MainActivity context = (MainActivity)getContext();
		// The timestamp and the mTmpUsing flag are saved before the file is written.
		context.mLastSaveTmpMilisec = System.currentTimeMillis();
		context.mSetting.mTmpUsing = true;
		context.mSetting.saveState();
		return saveTmpMdp( MainActivity.TMP_NAME );
	}
	public String saveTmpMdp_Share()
	{
		return saveTmpMdp( MainActivity.SHARE_TMP_NAME );
	}
	/**
	 * getAppFolder runs even when tmp is set, so the native temp folder ends up being the tmp
	 * folder.
	 */
	public String exportPsd( String filename, boolean tmp )
	{
		String folder = getAppFolder();
		if( tmp ) folder = getTmpFolder();
		if( folder == null ) return null;
		folder += filename;
		MainActivity.nSavePSD( folder );
		afterSave_ToastScan( folder );
		return folder;
	}
	private void afterSave_ToastScan( String folder ) {
		
		Toast.makeText( getContext(), folder, Toast.LENGTH_LONG).show();
		
		MainActivity context = (MainActivity)getContext();
		AppMisc.mediaScan( context, folder );
	}

	// debug	
	private boolean showDebug() {
    	return mDebugView;
	}
	
	// update
	public void updateNaviPanel() {
		if ( UI().UITab().mShowNavi ) {
			PanelNavi panel = UI().UITab().panelNavi();
			if( panel != null ) panel.updatePanel();
		}
	}
	/**
	 * The paint time measured here is what the debug title shows.
	 */
	public void paintAndInvalidate() {
    	beginPaintTime();
		MainActivity.nPaint( mCanvas );
		endPaintTime();
		updateNaviPanel();
		invalidate();
	}
	public void fitAndInvalidate() {
    	MainActivity.nZoomFit();
		paintAndInvalidate();
	}
	public void viewZoom(float mul) {
    	beginPaintTime();
		MainActivity.nZoomSet( mCanvas, mul );
    	endPaintTime();
		updateNaviPanel();
		invalidate();
	}
	/**
	 * Relative zoom: a current zoom of 1.5 with mul 1.2 sets 1.8.
	 */
	public void viewZoomMul(float mul) {
		viewZoom( MainActivity.nViewZoom() * mul );
	}
	public void viewFlip() {
    	beginPaintTime();
		MainActivity.nMirror(mCanvas);
    	endPaintTime();
		invalidate();
	}
	/**
	 * Modes 1 to 5 each reset their filter UI and start a native preview. Mode 1 passes saturation
	 * and brightness fixed at 100. Every mode, including others, ends with a repaint.
	 */
	public void beginFilter(int mode) {
		mUI.setFilterMode(mode);
		if( mode == 1 ) {
			mUI.mFilterSample.initValue();
			MainActivity.nFilterHuePreview(
				mUI.mFilterSample.getHue(), 100, 100
			);
		}
		if( mode == 2 ) {
			mUI.mFilterHue.initValue();
			MainActivity.nFilterHuePreview(
				mUI.mFilterHue.getHue(), mUI.mFilterHue.getSat(), mUI.mFilterHue.getBright() 
			);
		}
		if( mode == 3 ) {
			mUI.mFilterGauss.initValue();
			MainActivity.nFilterGaussPreview(
				mUI.mFilterGauss.getStrength()
			);
		}
		if( mode == 4 ) {
			mUI.mFilterMosaic.initValue();
			MainActivity.nFilterMosaicPreview(
				mUI.mFilterMosaic.getStrength()
			);
		}
		if( mode == 5 ) {
			FilterLines filter = mUI.mFilterLines;
			filter.initValue();
			MainActivity.nFilterLinesPreview(
				filter.getMin(), filter.getMid(), filter.getMax()
			);
		}
		MainActivity.nPaint(mCanvas);
	}
	public void cancelFilter() {
		// The native side ends filter mode and the repaint drops the preview.
		MainActivity.nEndFilterMode();
		MainActivity.nPaint(mCanvas);
	}
	/**
	 * Left and top place the rotate UI bitmap centred in the view.
	 */
	private int rotUILeft() {
		Bitmap bmp = mUI.rotUI();
		return ( mWidth/2 - bmp.getWidth()/2 );
	}
	private int rotUITop() {
		Bitmap bmp = mUI.rotUI();
		return ( mHeight/2 - bmp.getHeight()/2 );
	}
	@Override
	protected void onDraw(Canvas c) {

		if ( mCanvas == null )	return;
		
		mMatrix.reset();
		if ( mHalfResolution ) mMatrix.postScale(2, 2);

		// The navigator's view cache replaces mCanvas while the navigator is touched, in navi mode
		// and in rotate mode.
		boolean useViewCache = UI().UITab().panelNavi().touching();
		if ( UI().UITab().naviMode() )	useViewCache = true;
		if ( UI().UITab().rotMode() )	useViewCache = true;
		if ( useViewCache ) {
			PanelNavi navi = UI().UITab().panelNavi();
			float z = navi.viewCacheZMul() * UI().UITab().panelNavi2().touchZoom();
			int w = mCanvas.getWidth();
			int h = mCanvas.getHeight();
			float x = mCanvas.getWidth() * 0.5f; 
			float y = mCanvas.getHeight() * 0.5f;

			// The drawing here is in view pixels, so all sizes are doubled under half resolution.
			if ( mHalfResolution ) z *= 2;
			if ( mHalfResolution ) w *= 2;
			if ( mHalfResolution ) h *= 2;
			if ( mHalfResolution ) x *= 2;
			if ( mHalfResolution ) y *= 2;

			Bitmap bitmap = navi.viewCache();

			Matrix matrix = new Matrix();
			// The cache is centred at the origin, rotated by -mRot in degrees (π/2 gives -90°),
			// scaled and moved to the centre. The navigator's image point, relative to the image
			// centre, is rotated the same way and subtracted so that it lands at the centre.
			if ( mRot != 0 ) {
				float ang = mRot;
				if ( MainActivity.nInMirror() ) 
					ang = - ang;

				matrix.postTranslate( -bitmap.getWidth()/2, -bitmap.getHeight()/2);
				matrix.postRotate( -360 * ang / 2 / 3.1415927f );
				matrix.postScale( z, z );
				matrix.postTranslate(x, y);
			
				double scale = navi.viewCacheZ() * z;
				float fx = navi.mImgX - MainActivity.nWidth()/2;
				float fy = navi.mImgY - MainActivity.nHeight()/2;
				if( MainActivity.nInMirror() )
					fx = -fx;
				double nx = fx;
				double ny = fy;
				// xa = x * cos(a) - y * sin(a) 
				double rx = nx * Math.cos( -ang ) - ny * Math.sin( -ang );
				// ya = x * sin(a) + y * cos(a)
				double ry = nx * Math.sin( -ang ) + ny * Math.cos( -ang );
				matrix.postTranslate( -(float)(rx*scale), -(float)(ry*scale) );
			} else {
				matrix.postScale( z, z );
				matrix.postTranslate(x, y);

				// When mirrored, x is measured from the right edge: (mImgX - nWidth) × cacheZ × z
				// is a negative distance, and adding it moves the point to the centre.
				if( MainActivity.nInMirror() ) { 
					float xx = navi.mImgX * navi.viewCacheZ() * z;
					float yy = navi.mImgY * navi.viewCacheZ() * z;
					xx -= MainActivity.nWidth() * navi.viewCacheZ() * z;
					matrix.postTranslate( xx, -yy );
				} else {
					float xx = navi.mImgX * navi.viewCacheZ() * z;
					float yy = navi.mImgY * navi.viewCacheZ() * z;
					matrix.postTranslate( -xx, -yy );
				}
			}
			
			mPaint.setColor( 0xFF707070 ); //BG
			c.drawRect( new Rect( 0, 0, w, h ), mPaint );
			
			c.drawBitmap( bitmap, matrix, mPaint ); 
		} 
		else {
			// The half-size bitmap is doubled through mMatrix. At full size it is copied unscaled.
			if ( mHalfResolution ) c.drawBitmap(mCanvas, mMatrix, mPaint);
			else c.drawBitmap(mCanvas, 0, 0, null); //on screen
		}
		// Before Lollipop, the UI timer runs on every draw rather than on touch-up.
		if ( mAfterLollipop == false )
			mUI.onTimer();
		
		boolean run_ui = true;
		// Rotate mode draws only the rotate controls, without the normal overlay.
		if ( UI().UITab().rotMode() ) {
			run_ui = false;
			c.drawBitmap( mUI.rotUI(), rotUILeft(), rotUITop(), null );
		}
		if ( run_ui )	mUI.onOverlay( c );

		if ( showDebug() ) drawDebug( c );
    
		mBench.updateCycle();
	}
	/**
	 * Red jitter shows the timer is firing. The blue bar is 5 px per fps with yellow ticks every
	 * 10 fps, so 60 fps gives a 300 px bar and ticks 0 to 6. Green marks tracked touches and cyan
	 * marks the last event's pointers.
	 */
	private void drawDebug( Canvas c ) {
		int y = mHeight - UI().toolUnit();
		if( UI().UITab().sideMode() == false ) y -= UI().toolUnit();
		
		Paint paint = new Paint();
		paint.setColor( 0xFFFF0000 );
		c.drawRect( 
			new Rect( 100, y - mTimerRnd, 108, y - mTimerRnd + 8 ), 
			paint 
		);
		paint.setColor( 0xFF0000FF );
		c.drawRect( 
			new Rect( 120, y, 120 + mBench.cycleFps() * 5, y + 8 ), 
			paint 
		);
		paint.setColor( 0xFFFFFF00 );

		for( int i=0; i<= mBench.cycleFps()/10; i++ ) {
			c.drawRect( 
				new Rect( 120 + i * 5 * 10, y, 120 + i * 5 * 10 + 2, y + 8 ), 
				paint 
			);
		}

		paint.setColor( 0xFF00FF00 );
		for ( int i=0; i<MT().touchNum(); i++  ) {
			c.drawRect( 
					new Rect( 100 + 14*i, y+10, 100+8 + 14*i, y+10+8 ), 
					paint 
				);
		}
		paint.setColor( 0xFF00FFFF );
		for ( int i=0; i<mLastPointerCount; i++  ) {
			c.drawRect( 
					new Rect( 100 + 14*i, y+25, 100+8 + 14*i, y+25+8 ), 
					paint 
				);
		}
	}
}
