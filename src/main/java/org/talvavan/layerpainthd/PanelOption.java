/*
 * Keeps two ordered lists of brush settings, one for painting brushes and one for erasers, and
 * draws a tool panel bitmap for them: a size slider, an optional opacity slider, a scrollable list
 * of entries and a row of four operation buttons. The constructor builds the built-in brushes,
 * lets loadBrush replace them with any saved set, then sizes the panel and selects brush mode.
 * mMode decides which list and which selected index every accessor, edit and drawing call works
 * on, and each mode keeps its own index. Touches arrive as onDown, onMove, onUp: onDown picks the
 * region, onMove applies slider values live and scrolls, and onUp pushes changes with setNative
 * and selects a tapped row. updatePanel redraws mView after each change and must run after
 * resizeView has created the bitmaps and the scroller.
 */
package org.talvavan.layerpainthd;

import android.app.FragmentManager;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class PanelOption {
	final static int BRUSH_SELECT_H = 3;
	final static int BRUSH_SELECT_W = 4;
	
	final static int MODE_BRUSH = 0;
	final static int MODE_ERASER = 1;
	
	/**
	 * Key and prefix strings for the default shared preferences; saveBrush and loadBrush must use
	 * the same ones to find each other's data.
	 */
	final static String STR_BRUSH = "Brush";
	final static String STR_ERASER = "Eraser";
	final static String STR_BRUSH_NUM = "BrushNum";
	final static String STR_ERASER_NUM = "EraserNum";
	
	private int mMode = MODE_BRUSH;
	
	private MainActivity mAct = null;

	private Bitmap mView = null;
	
	private Bitmap mViewBrushList = null;
	
	private Bitmap mBrushBitmap = null;
	private Bitmap mBrushBatsu = null;
	
	/**
	 * Side length in pixels of one panel cell; every region of the panel is laid out in multiples
	 * of it.
	 */
	private int mToolUnit = 10;
	
	private boolean mTouching = false;
	private boolean mSizeDragging = false;
	private boolean mOpaqueDragging = false;
	
	public final float SCALE = 2.0f;
	
	private boolean mBrushChanged = false;

	/**
	 * Order matters: the lists must exist before initBrush fills them, loadBrush needs mAct, and
	 * setBrush draws through updatePanel, which needs the bitmaps and scroller made by resizeView.
	 */
	public PanelOption(int iToolUnit, MainActivity act) {
		mAct = act;
		
		mToolUnit = iToolUnit;
		
		mBrushList = new ArrayList<BrushProperty>();
		mEraserList = new ArrayList<BrushProperty>();
		
		initBrush(act);
		loadBrush();
		
		mOpAdd = AppMisc.fitHeight(BitmapFactory.decodeResource(act.getResources(), R.drawable.op_add), mToolUnit);
		mOpRemove = AppMisc.fitHeight(BitmapFactory.decodeResource(act.getResources(), R.drawable.op_remove), mToolUnit);
		mOpUpper = AppMisc.fitHeight(BitmapFactory.decodeResource(act.getResources(), R.drawable.op_upper), mToolUnit);
		mOpLower = AppMisc.fitHeight(BitmapFactory.decodeResource(act.getResources(), R.drawable.op_lower), mToolUnit);
		
		// The property icon is scaled to one list row's height so it fits inside the selected row.
		mProp = AppMisc.fitHeight(BitmapFactory.decodeResource(act.getResources(), R.drawable.brush_prop), brushListHeight());
		mBrushBatsu = BitmapFactory.decodeResource(act.getResources(), R.drawable.brush_batsu);
		
		resizeView();

		setBrush();
	}
	
	public void resizeView() {
		// Example with mToolUnit 10: the panel is 40 by 60, or 40 by 70 with the opacity row. The
		// list bitmap is always 40 by 40, which exactly fills the space between the sliders and
		// the bottom button row.
		int w = mToolUnit * 4;
		int h = mToolUnit * 6;

		if (mAct.mView.UI().UITab().mShowBrushOpaque)
			h += mToolUnit;

		mView = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		mViewBrushList = Bitmap.createBitmap(w, mToolUnit * 4, Bitmap.Config.ARGB_8888);
		
		// A new scroller replaces the old one on every resize, so the old scroller's state is
		// dropped.
		mSpring = new SpringScroll();
		mSpring.onResize(mView.getWidth(), mViewBrushList.getHeight());
	}
	
	/**
	 * Leaves both lists empty; currentBrush throws IndexOutOfBoundsException until an entry is
	 * added again.
	 */
	public void clearBrush() {
		mBrushList.clear();
		mEraserList.clear();
		mBrushIndex = 0;
		mEraserIndex = 0;
	}
	
	public void initBrushAsset(final MainActivity act) {
		final String ADIR = "bb";
		String bbFolder = AppMisc.getAppFolder("LayerPaintHD/" + ADIR);
		final String SDIR = "bs";
		String bsFolder = AppMisc.getAppFolder("LayerPaintHD/" + SDIR);

		// place an empty .nomedia file in the brush bitmap folder
		try {
			// createNewFile does nothing if the file already exists, and opening a FileWriter then
			// truncates it to empty. Android's media scanner skips folders that hold a .nomedia
			// file. Any IOException is ignored, so the asset copy still runs.
			File file = new File(bbFolder + "/" +".nomedia");
			file.createNewFile();
			FileWriter filewriter;
			filewriter = new FileWriter(file);
			filewriter.flush();
			filewriter.close();
		} catch (IOException e) {
		}
		
		AppMisc.copyAssets(act, ADIR, bbFolder);
		
		// init brush script
		AppMisc.copyAssets(act, SDIR, bsFolder);
	}
	
	public void initBrush(final MainActivity act) {
		initBrushAsset(act);
		
		act.mView.getBrushScriptFolder();
		
		String pw = act.getString(R.string.bn_pen);
		String pi = act.getString(R.string.bn_pen_iri);
		String pencil = act.getString(R.string.bn_pencil);
		String air = act.getString(R.string.bn_air);
		String wc = act.getString(R.string.bn_wc);
		String h = act.getString(R.string.bn_hard);
		String s = act.getString(R.string.bn_soft);
		String er = act.getString(R.string.bn_eraser);
		String fn = act.getString(R.string.bn_finger);
		String blr = act.getString(R.string.bn_blur);
		String mx = act.getString(R.string.bn_mix);
		String ed = act.getString(R.string.bn_edge);
		String fl = act.getString(R.string.bn_flat);
		String dr = act.getString(R.string.bn_droid);
		String prt = act.getString(R.string.bn_particle);
		String bc = act.getString(R.string.bn_bichu);
		String km = act.getString(R.string.bn_kakeami);
		String scw = act.getString(R.string.bn_scatter_wc);
		String lf = act.getString(R.string.bn_leaf);
		String fw = act.getString(R.string.bn_flower);
		String sa = act.getString(R.string.bn_star);
		String hu = act.getString(R.string.bn_hue);
		
		BrushProperty pi1;
		// The first constructor argument is the type code that addBrush and addBrushMaterial also
		// set. In this list air uses 2, watercolour 1, finger 7, blur 9, mix 11, the edge brushes
		// 12 and 13, flat 10, bichu 3, particles 4, scatter 6 and erasers 5.
		pi1 = new BrushProperty(0, true, false, false, 8.0f, 0.0f, 1.0f, pi);
		pi1.mIriNuki = true;

		// Insertion order fixes each entry's index, and saveBrush stores each entry under that
		// index.
		mBrushList.add(new BrushProperty(0, true, false, false, 8.0f, 0.0f, 1.0f, pw));
		mBrushList.add(pi1);
		mBrushList.add(new BrushProperty(0, true, true, false, 5.0f, 0.3f, 0.7f,pencil));
		mBrushList.add(new BrushProperty(2, true, true, true, 30.0f, 0.5f, 0.3f, air));
		mBrushList.add(new BrushProperty(1, true, true, false, 30.0f, 0.5f, 1.0f, wc+h));
		mBrushList.add(new BrushProperty(1, true, true, true, 30.0f, 0.5f, 1.0f, wc+s));
		mBrushList.add(new BrushProperty(7, true, false, true, 50.0f, 0.0f, 1.0f, fn));
		mBrushList.add(new BrushProperty(9, true, true, false, 50.0f, 0.7f, 0.7f, blr));
		mBrushList.add(new BrushProperty(11, true, true, false, 70.0f, 0.7f, 0.3f, mx));
		mBrushList.add(new BrushProperty(12, true, false, false, 10.0f, 0.3f, 1.0f, ed));
		mBrushList.add(new BrushProperty(13, true, false, false, 20.0f, 0.3f, 1.0f, ed+"2"));
		
		BrushProperty fl1 = new BrushProperty(10, true, true, false, 80.0f, 0.5f, 1.0f, fl);
		// Brushes that name a bitmap file get the image loaded from the bitmap folder by
		// setCurrentBrush when they are selected.
		fl1.mBitmapName = "hirafude_rnd.png";
		fl1.setInterval(10);
		fl1.setRotateAlong(1);
		fl1.setRotateRandom(0);
		mBrushList.add(fl1);

		BrushProperty bc1 = new BrushProperty(3, true, false, false, 100.0f, 0.8f, 1.0f, bc);
		bc1.mBitmapName = "bichu.png"; bc1.setInterval(50); mBrushList.add(bc1);
		BrushProperty km1 = new BrushProperty(3, true, false, false, 100.0f, 0.8f, 1.0f, km);
		km1.mBitmapName = "kakeami.png"; km1.setInterval(65); mBrushList.add(km1);
		BrushProperty dr1 = new BrushProperty(3, true, false, false, 100.0f, 0.8f, 1.0f, dr);
		dr1.mBitmapName = "droid.png"; dr1.setInterval(100); dr1.setApplyColor(0); mBrushList.add(dr1);
		
		BrushProperty pt1 = new BrushProperty(4, true, true, false, 100.0f, 0.5f, 1.0f, prt);
		pt1.mBitmapName = "particle.png"; pt1.setParticleSizeRandom(100); pt1.setColorJitter(40); mBrushList.add(pt1);
		BrushProperty pt2 = new BrushProperty(4, true, true, false, 100.0f, 0.5f, 1.0f, prt+hu);
		pt2.mBitmapName = "particle.png"; pt2.setHueJitter(30); mBrushList.add(pt2);

		BrushProperty pt3 = new BrushProperty(4, true, false, false, 100.0f, 0.5f, 1.0f, lf);
		pt3.mBitmapName = "leaf.png"; pt3.setParticleSizeRandom(50); pt3.setColorJitter(30); mBrushList.add(pt3);
		BrushProperty pt4 = new BrushProperty(4, true, false, false, 100.0f, 0.5f, 1.0f, fw);
		pt4.mBitmapName = "flower4.png"; pt4.setParticleSizeRandom(50); pt4.setColorJitter(30); mBrushList.add(pt4);
		
		BrushProperty pt5 = new BrushProperty(6, true, true, false, 100.0f, 0.5f, 1.0f, scw);
		pt5.mBitmapName = "water.png"; mBrushList.add(pt5);
		BrushProperty pt6 = new BrushProperty(6, true, true, false, 100.0f, 0.5f, 1.0f, lf+"2");
		pt6.mBitmapName = "leaf.png"; pt6.setParticleSize(40); mBrushList.add(pt6);
		BrushProperty pt7 = new BrushProperty(6, true, true, false, 100.0f, 0.5f, 1.0f, lf+"3");
		pt7.mBitmapName = "leaf2.png"; pt7.setParticleSize(40); mBrushList.add(pt7);
		
		BrushProperty pt8 = new BrushProperty(4, true, true, false, 100.0f, 0.5f, 1.0f, sa);
		pt8.mBitmapName = "star1.png"; pt8.setParticleSizeRandom(70); pt8.setColorJitter(70); mBrushList.add(pt8);
		BrushProperty pt9 = new BrushProperty(4, true, true, false, 100.0f, 0.5f, 1.0f, sa+"2");
		pt9.mBitmapName = "star2.png"; pt9.setParticleSizeRandom(40); pt9.setColorJitter(40); mBrushList.add(pt9);
		BrushProperty pt10 = new BrushProperty(4, true, true, false, 100.0f, 0.5f, 1.0f, sa+"3");
		pt10.mBitmapName = "star3.png"; pt10.setParticleSizeRandom(30); pt10.setColorJitter(40); mBrushList.add(pt10);
		
		mEraserList.add(new BrushProperty(5, true, false, false, 40.0f, 0.0f, 1.0f, er+h));
		mEraserList.add(new BrushProperty(5, true, false, true, 50.0f, 0.3f, 1.0f, er+s));
	}
	
	public void saveBrush() {
		int i;
		// Each entry is saved under its list prefix and position, so saving after reordering
		// stores the new order.
		for (i = 0; i < mBrushList.size(); i++) {
			mBrushList.get(i).saveProperty(mAct, STR_BRUSH, i);
		}
		for (i = 0; i < mEraserList.size(); i++) {
			mEraserList.get(i).saveProperty(mAct, STR_ERASER, i);
		}
		
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mAct);
		SharedPreferences.Editor edit = pref.edit();
		// The counts tell loadBrush how many indexed entries to read back.
		edit.putInt(STR_BRUSH_NUM, mBrushList.size());
		edit.putInt(STR_ERASER_NUM, mEraserList.size());
		edit.commit();
	}
	
	public void loadBrush() {
		int i;
		
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mAct);
		
		// A count of 0, which is also the result when nothing was ever saved, keeps the built-in
		// list from initBrush. Any positive count replaces the whole list.
		int bn = pref.getInt(STR_BRUSH_NUM, 0);
		if (bn > 0) {
			mBrushList.clear();

			for (i = 0; i < bn; i++) {
				BrushProperty bp = new BrushProperty();
				bp.loadProperty(mAct, STR_BRUSH, i);
				mBrushList.add(bp);
			}
		}
		
		int en = pref.getInt(STR_ERASER_NUM, 0);
		if (en > 0) {
			mEraserList.clear();

			for (i = 0; i < en; i++) {
				BrushProperty bp = new BrushProperty();
				bp.loadProperty(mAct, STR_ERASER, i);
				mEraserList.add(bp);
			}
		}
		
		// Both lists are guaranteed at least one entry, so index 0 is always valid for
		// currentBrush after loading.
		if (mBrushList.size() == 0) {
			mBrushList.add(new BrushProperty());
		}
		if (mEraserList.size() == 0) {
			mEraserList.add(new BrushProperty());
		}
	}
	
	public Bitmap view() { return mView; }
	
	public int width() { return mView.getWidth(); }
	public int height() { return mView.getHeight(); }
	
	public boolean touching() { return mTouching; }
	
	/**
	 * Integer arithmetic: with mToolUnit 10 a row is 20 / 3 = 6 pixels high.
	 */
	public int brushListHeight() { return mToolUnit * 2 / 3; }
	
	/*
	 * Brush
	 */
	public void setBrush() {
		// Switching modes keeps each list's own selected index, so returning to brushes reselects
		// the same brush.
		mMode = MODE_BRUSH;
		
		setCurrentBrush();
		updatePanel();
	}
	
	public void setEraser() {
		mMode = MODE_ERASER;
		
		setCurrentBrush();
		updatePanel();
	}
	
	public boolean isBrush() {
		return mMode == MODE_BRUSH;
	}
	public boolean isEraser() {
		return mMode == MODE_ERASER;
	}
	
	/**
	 * The caller relies on the selected index being below the list size; the add, move and remove
	 * methods keep it that way.
	 */
	public BrushProperty currentBrush() {
		if (isEraser())
			return mEraserList.get(mEraserIndex);
		else
			return mBrushList.get(mBrushIndex);
	}
	
	public void setCurrentBrush() {
		BrushProperty br = currentBrush();
		
		// load bitmap into brush
		if (br.mBitmapName != null) {
			// If the app folder is null, nothing is loaded and the brush keeps whatever bitmap it
			// already had.
			Uri uri = null;
			InputStream insm = null;
			
			String folder = AppMisc.getAppFolder("LayerPaintHD/bb");
			String sPath = null;
			if (folder != null) {
				sPath = folder +"/" + br.mBitmapName;
				File file = new File(sPath);
				// A missing file gets the placeholder bitmap, and setApplyColor(0) is applied to
				// it.
				if (!file.exists()) {
					// bitmap file does not exist.
					br.mBitmap = mBrushBatsu;
					br.setApplyColor(0);
				} else {
					try {
						uri = Uri.fromFile(file);
						insm = mAct.getContentResolver().openInputStream(uri);
						// Only one decoded brush image is kept alive in mBrushBitmap; the image
						// from the previous selection is recycled before the next one is decoded.
						if (mBrushBitmap != null)
							mBrushBitmap.recycle();
						mBrushBitmap = BitmapFactory.decodeStream(insm);
						insm.close();
					} catch (Exception e) {
						// A decode that throws is handled the same way as decodeStream returning
						// null for unreadable data.
						mBrushBitmap = null;
					}

					br.mBitmap = mBrushBitmap;
					// A file that can't be read shows as a missing one.
					if (mBrushBitmap == null) {
						br.mBitmap = mBrushBatsu;
						br.setApplyColor(0);
					}
				}
			}
		}
		
		// Runs for every brush, including ones with no bitmap, to pass the selected settings on
		// through setNative.
		br.setNative();
	}

	private ArrayList<BrushProperty> mBrushList = null;
	private ArrayList<BrushProperty> mEraserList = null;

	
	public ArrayList<BrushProperty> currentBrushList() {
		ArrayList<BrushProperty> list = mBrushList;

		if (isEraser())
			list = mEraserList;
		
		return list;
	}
	
	public int currentBrushIndex() {
		if (isEraser())
			return mEraserIndex;
		else
			return mBrushIndex;
	}

	private int mBrushIndex = 0;
	private int mEraserIndex = 0;
	
	/**
	 * Performs no bounds check and does not reload the brush; callers must pass a valid index and
	 * call setCurrentBrush themselves.
	 */
	public void setIndex(int k) {
		if (mMode == MODE_BRUSH)
			mBrushIndex = k;
		if (mMode == MODE_ERASER)
			mEraserIndex = k;
	}
	
	public int currentBrushNum() {
		if (isEraser())
			return mEraserList.size();
		else
			return mBrushList.size();
	}
	
	/**
	 * Swaps the entry with the one above it and moves the index along with it, so the same brush
	 * stays selected. Example: index 3 swaps with index 2 and the index becomes 2. No redraw
	 * happens here; when the button row triggers it, onUp redraws.
	 */
	public void currentBrushUpper() {
		if (currentBrushNum() < 2)
			return;

		int index = currentBrushIndex();
		if (index == 0)
			return;

		ArrayList<BrushProperty> list = currentBrushList();
		
		BrushProperty b1 = list.get(index - 1);
		
		list.set(index - 1, list.get(index));
		list.set(index, b1);

		if (mMode == MODE_BRUSH)
			mBrushIndex--;
		if (mMode == MODE_ERASER)
			mEraserIndex--;

		setCurrentBrush();
	}
	
	/**
	 * Mirror of currentBrushUpper: swaps with the entry below and increments the index, and does
	 * nothing on the last entry.
	 */
	public void currentBrushLower() {
		int num = currentBrushNum();
		if (num < 2)
			return;

		int index = currentBrushIndex();
		if (index >= num - 1)
			return;

		ArrayList<BrushProperty> list = currentBrushList();
		
		BrushProperty b1 = list.get(index + 1);
		
		list.set(index + 1, list.get(index));
		list.set(index, b1);

		if (mMode == MODE_BRUSH)
			mBrushIndex++;
		if (mMode == MODE_ERASER)
			mEraserIndex++;

		setCurrentBrush();
	}
	
	/**
	 * Opens DialogDeleteBrush instead of removing the entry, and shows no dialog when only one
	 * entry is left.
	 */
	public void removeCurrentBrushCaution() {
		if (cantBrushRemove())
			return;
		
		FragmentManager fm = mAct.getFragmentManager();
		DialogDeleteBrush dlg = new DialogDeleteBrush();
		dlg.show(fm, MainActivity.DIALOG_STRING);
	}
	
	/**
	 * At least one entry always stays. After a removal the index points at the entry that followed
	 * the removed one, unless the last entry was removed: with 5 entries and index 4, the size
	 * drops to 4 and the index wraps to 0.
	 */
	public void removeCurrentBrush() {
		if (isBrush()) {
			if (mBrushList.size() == 1)
				return;
			mBrushList.remove(mBrushIndex);

			if (mBrushIndex >= mBrushList.size())
				mBrushIndex = 0;
		}
		if (isEraser()) {
			if (mEraserList.size() == 1)
				return;
			
			mEraserList.remove(mEraserIndex);
			if (mEraserIndex >= mEraserList.size())
				mEraserIndex = 0;
		}
		
		setCurrentBrush();
		updatePanel();

		mAct.mView.UI().UISmart().option().updateAllSpring();
	}

	public boolean historicalBrush() {
		return currentBrush().historicalBrush();
	}

	public boolean largeBrush() {
		return currentBrush().largeBrush();
	}

	/**
	 * Reads and clears the flag, so a second call returns false until onUp sets it again.
	 */
	public boolean brushChanged() {
		boolean b = mBrushChanged;
		mBrushChanged = false;
		return b;
	}
	public boolean sizeDragging() {
		return mSizeDragging;
	}
	public boolean opaqueDragging() {
		return mOpaqueDragging;
	}
	
	/*
	 * Panel
	 */
	public void updatePanel() {
		// The whole panel is cleared to its background colour first, because the slider bars only
		// paint over part of their rows.
		mView.eraseColor( 0xF0C0C0C0 );
		
		if (isBrush())
			updatePanelBrush();
		
		if (isEraser())
			updatePanelBrush();
	}
	
	/**
	 * Maps menu choice n to a type code and a name: 0 pen, 1 air, 2 watercolour, 3 finger, 4 blur,
	 * 5 mix, 6 edge, 7 edge2. Any other n keeps the default type and the name "New Brush". This
	 * always adds to the brush list, whatever the mode.
	 */
	public void addBrush(int n) {
		BrushProperty bp = new BrushProperty();

		if (n == 0)
			bp.mType = 0;
		
		if (n == 1)
			bp.mType = 2;

		if (n == 2)
			bp.mType = 1;
		
		if (n == 3)
			bp.mType = 7;
		
		if (n == 4)
			bp.mType = 9;
		
		if (n == 5)
			bp.mType = 11;
		
		if (n == 6)
			bp.mType = 12;

		if (n == 7)
			bp.mType = 13;

		bp.setDefault();
		
		bp.mName = "New Brush";
		
		if (n == 0)
			bp.mName = mAct.getString(R.string.bn_pen);
		if (n == 1)
			bp.mName = mAct.getString(R.string.bn_air);
		if (n == 2)
			bp.mName = mAct.getString(R.string.bn_wc);
		if (n == 3)
			bp.mName = mAct.getString(R.string.bn_finger);
		if (n == 4)
			bp.mName = mAct.getString(R.string.bn_blur);
		if (n == 5)
			bp.mName = mAct.getString(R.string.bn_mix);
		if (n == 6)
			bp.mName = mAct.getString(R.string.bn_edge);
		if (n == 7)
			bp.mName = mAct.getString(R.string.bn_edge2);


		// Inserting at the selected index puts the new brush in the selected slot and pushes the
		// old selection down one place. The index is unchanged, so the new brush becomes current.
		mBrushList.add(mBrushIndex, bp);
		
		bp.setNative();
		
		afterAddBrush();
	}
	
	public void addEraser() {
		BrushProperty bp = new BrushProperty();

		bp.mType = 5;
		bp.setDefault();
		bp.mName = mAct.getString(R.string.bn_eraser);

		mEraserList.add(mEraserIndex, bp);
		
		bp.setNative();
		
		afterAddBrush();
	}
	
	/**
	 * n maps to type 3, 10, 4 or 6. Only the file name is stored in the brush, so setCurrentBrush
	 * can reload the image later. The given bitmap is handed to the native side after setNative.
	 */
	public void addBrushMaterial(int n, Bitmap bmp,String filename, String name) {
		BrushProperty bp = new BrushProperty();
		
		if (n == 0)
			bp.mType = 3;
		if (n == 1)
			bp.mType = 10;
		if (n == 2)
			bp.mType = 4;
		if (n == 3)
			bp.mType = 6;

		bp.setDefault();
		
		bp.mBitmapName = filename;
		bp.mName = name;

		mBrushList.add(mBrushIndex, bp);
		
		bp.setNative();
		MainActivity.nSetBrushBitmap(bmp);
		
		afterAddBrush();
	}

	/**
	 * Script brushes use type 8, and the script name doubles as the display name; setNative is
	 * called with true for this type.
	 */
	public void addBrushBS(String name) {
		BrushProperty bp = new BrushProperty();
		
		bp.mType = 8;

		bp.setDefault();
		
		bp.mScriptName = name;
		bp.mName = name;

		mBrushList.add(mBrushIndex, bp);
		
		bp.setNative(true);

		afterAddBrush();
	}
	
	private void afterAddBrush() {
		mAct.mView.UI().UITab().afterAddBrush();
	}
	
	public boolean cantBrushAdd() {
		return false;
	}
	
	/**
	 * The copy is inserted at the selected index, so it takes the selected slot and the original
	 * moves down one place. Nothing is reloaded or redrawn here.
	 */
	public void duplicateBrush() {
		BrushProperty bp = new BrushProperty();
		
		bp.getProperty(currentBrush());
		
		currentBrushList().add(currentBrushIndex(), bp);
	}

	/**
	 * These checks decide when the operation buttons are drawn dimmed. cantBrushAdd always returns
	 * false, so the add button is never dimmed.
	 */
	public boolean cantBrushRemove() {
		if (currentBrushNum() <= 1)
			return true;
		return false;
	}
	
	public boolean cantBrushUpper() {
		if (currentBrushNum() <= 1)
			return true;
		if (currentBrushIndex() == 0)
			return true;
		return false;
	}
	public boolean cantBrushLower() {
		if (currentBrushNum() <= 1)
			return true;
		if (currentBrushIndex() == currentBrushNum() - 1)
			return true;
		return false;
	}

	private Bitmap mOpAdd = null;
	private Bitmap mOpRemove = null;
	private Bitmap mOpUpper = null;
	private Bitmap mOpLower = null;
	private Bitmap mProp = null;
	
	/**
	 * Top of the list region: mToolUnit below the size row, or 2 * mToolUnit when the opacity row
	 * is shown, e.g. 10 or 20 with mToolUnit 10.
	 */
	private int brushListY() {
		int y = mToolUnit;
		
		if (mAct.mView.UI().UITab().mShowBrushOpaque)
			y += mToolUnit;
		
		return y;
	}
	
	public void updatePanelBrush() {
		BrushProperty br = currentBrush();
		int i;
		
		ArrayList<BrushProperty> list = currentBrushList();
		
		int index = currentBrushIndex();
		
		mSpring.setItemSize(brushListHeight(), list.size() + 1);

		// draw brush size
		Canvas v = new Canvas(mView);
		
		Paint p = new Paint();
		p.setColor(0xffffffff);
		
		int x = 0;
		int y = 0;

		int h = mToolUnit;
		
		// The size bar runs from the left edge to the slider position. Example with width 40 and
		// mR 30: BrushWidthToPos gives 19, so the bar fills x 2 to 17.
		v.drawRect(new Rect(x+2,y+2, BrushWidthToPos(br.mR)-2,h - 2), p);
		
		String s = String.valueOf((int) br.mR);
		
		// Sizes below 10 are shown with one decimal, e.g. 2.5, and larger sizes are truncated to
		// whole numbers. String.format uses the default locale, so the decimal separator can be a
		// comma.
		if (br.mR < 10.0f)
			s = String.format("%.1f", br.mR);
		int fontsize = (int) (mToolUnit * 0.4);

		
		int tx = 0;
		int ty = h / 2 - fontsize / 2;
		
		tx = BrushWidthToPos(br.mR);
		// The label normally sits just right of the bar's end. At 100 or more the bar nearly fills
		// the row, so the label moves to the left edge to stay visible.
		if (br.mR >= 100.0f)
			tx = 0;

		tx += 0 + fontsize / 4;
		ty = mToolUnit / 2 - fontsize / 2;
		UI.drawText(v, fontsize, tx,ty,s);

		
		// draw opaque size
		if (mAct.mView.UI().UITab().mShowBrushOpaque) {
			v.drawRect(new Rect(x+2,y+h+2, BrushOpaqueToPos(br.mOpaque)-2, h*2 - 2), p);

			// Opacity is shown as a truncated percentage, e.g. 0.555 becomes 55 %.
			s = String.valueOf((int)(br.mOpaque * 100.0f)) +" %";
			
			tx = 0 + fontsize / 4;
			ty = mToolUnit + mToolUnit / 2 - fontsize / 2;
			UI.drawText(v, fontsize, tx,ty, s);
		}
		
		
		// draw operate button
		for (i = 0; i < BRUSH_SELECT_W; i++) {
			x = mToolUnit * i;
			y = mView.getHeight() - mToolUnit;
			int m = 1;
			Rect r = new Rect(x + m, y + m, x + mToolUnit - m, y + mToolUnit - m);
			p.setColor(0xff606060);
			v.drawRect(r, p);
			
			Bitmap a = mOpAdd;
			if (i == 1) a = mOpRemove;
			if (i == 2) a = mOpUpper;
			if (i == 3) a = mOpLower;
			
			Paint dp = new Paint();
			if (i == 0 && cantBrushAdd())
				dp.setAlpha(32);
			if (i == 1 && cantBrushRemove())
				dp.setAlpha(32);
			if (i == 2 && cantBrushUpper())
				dp.setAlpha(32);
			if (i == 3 && cantBrushLower())
				dp.setAlpha(32);
			
			v.drawBitmap(a, x,  y, dp);
		}
		
		// The list is drawn into its own transparent bitmap and then copied in at brushListY, so
		// scrolled rows outside the bitmap's bounds are cut off and never cover the sliders or
		// buttons.
		mViewBrushList.eraseColor( 0x00000000 );
		Canvas bv = new Canvas(mViewBrushList);
		
		// draw brush list
		for (i = 0; i < list.size(); i++) {
			p.setColor(0xFFFFFFFF);
			br = list.get(i);

			h = brushListHeight();
			x = 0;
			// Rows are shifted by the scroll offset. Example with row height 6 and offset -12: row
			// 2 is drawn at y 0.
			y = i * h + mSpring.ofsy();
			Rect r = new Rect(x + 1, y + 1, mView.getWidth() + x - 1, y + h - 1);
			
			bv.drawRect(r, p);

			// draw background
			if (i == index) {
				// draw selected brush
				p.setColor(0x300095FF);
				bv.drawRect(r, p);
			}
			
			if (i != index) {
				// The touch highlight is only shown while the finger has not moved far enough to
				// count as a scroll.
				if (!mMoved && i == mHilightIndex) {
					// draw lightened brush
					p.setColor(0x180095FF);
					bv.drawRect(r, p);
				}
			}

			/*
			 * draw color sample
			 * 
			 */
			int cs = h/5 * 3 / 2;

			
			Rect rc = new Rect(x + h/2 - cs,y + h/2 - cs,x + h/2 + cs,y+h/2 + cs);
			p.setColor(br.viewColor());
			bv.drawRect(rc, p);
			p.setColor(0xff404040);
			p.setStrokeWidth(1.0f);
			p.setStyle(Paint.Style.STROKE);
			bv.drawRect(rc, p);
			p.setStyle(Paint.Style.FILL);
			
			/*
			 * draw text
			 * 
			 */
			int fontsize2 = mToolUnit / 3;
			int bx = h + x;
			int by = y + h/2 - fontsize2 / 2;
			UI.drawText(bv, fontsize2,bx,by, String.valueOf((int)br.mR));

			bx = h + x + (int)(mToolUnit * 0.75);
			UI.drawText(bv, fontsize2,bx,by, br.mName);

			if (i == index) {
				// Only the selected row carries the property icon; onUp opens the brush editor
				// when this area of the selected row is tapped.
				bv.drawBitmap(mProp, mView.getWidth() - mProp.getHeight() - AppMisc.SCR_M, y,null);
			}
		}
		
		AppMisc.drawSpringScroll(mSpring, mViewBrushList);
		
		v.drawBitmap(mViewBrushList, 0.0f, brushListY(), null);
	}
	
	private boolean mListDown;
	private boolean mMoved;
	private int mHilightIndex;
	
	/**
	 * The list region lies between the slider rows and the button row, e.g. 20 <= y < 60 with
	 * mToolUnit 10 and the opacity row shown.
	 */
	private boolean insideBrushList(int y) {
		int s = brushListY();
		int e = mView.getHeight() - mToolUnit;
		if (y >= s && y < e)
			return true;
		return false;
	}
	private boolean insideBrushOp(int y) {
		int s = mView.getHeight() - mToolUnit;
		if (y >= s)
			return true;
		return false;
	}
	
	/**
	 * Piecewise scale: the first, second and last thirds of the width cover 0.5 to 10, 10 to 50
	 * and 50 to 150. Dragging past the right edge goes on up to 1000. Examples with width 40: x 10
	 * gives 7.5, x 20 about 30, x 35 about 112.7, x 60 gives 575. Negative x clamps to 0.5.
	 */
	private float PosToBrushWidth(int x) {
		float r = (float) x / mView.getWidth();
		if (r < 0.333) {
			float a = r * 3 * 10.0f;
			if (a < 0.5f) a = 0.5f;
			return a;
		} else if (r < 0.666) {
			return 10.0f + (float) (r - 0.333) * 3 * 40.0f;
		} else if (r < 1.0f) {
			return 50.0f + (float) (r - 0.666) * 3 * 100.0f;
		} else {
			float a = 150.0f + (float) (r - 1.0f) * 850.0f;
			if (a > 1000.0f)
				a = 1000.0f;
			return a;
		}
	}
	
	private float PosToBrushOpaque(int x) {
		float r = (float) x / mView.getWidth();
		if (r < 0.0f)
			r = 0.0f;
		if (r > 1.0f)
			r = 1.0f;
		return r;
	}
	
	/**
	 * Approximate inverse of PosToBrushWidth; any size of 150 or more maps to the full width.
	 * Example: w 5 with width 40 gives 6.
	 */
	private int BrushWidthToPos(float w) {
		float width = mView.getWidth();
		double pos;
		if (w < 10.0f) {
			pos = width * (w / 10.0f);
			return (int) (pos * 0.333);
		} else if (w < 50.0f) {
			pos = width * (((w - 10.0f) / 40.0f) * 0.333 + 0.333);
			return (int) pos;
		} else if (w < 150.0f) {
			pos = width * (((w - 50.0f) / 100.0f) * 0.333 + 0.666);
			return (int) pos;
		}
		return (int)width;
	}
	
	private int BrushOpaqueToPos(float opaque) {
		return (int) (mView.getWidth() * opaque);
	}
	
	private int mDownX = 0; private int mDownY = 0;
	
	/**
	 * The scroller receives y relative to the list region. A tap on a slider row calls onMove at
	 * once, so tapping sets a value without dragging.
	 */
	public void onDown(int x, int y) {
		mTouching = true;
		mDownX = x;
		mDownY = y;
		
		if (isBrush() || isEraser()) {
			int bl = brushListY();
			
			mSpring.onDown(x, y - bl);
			
			// size, opaque
			if (y < bl) {
				// A y exactly equal to mToolUnit starts neither drag. Without the opacity row, bl
				// equals mToolUnit, so only the size branch can run.
				if (y < mToolUnit) {
					mSizeDragging = true;
					onMove(x,y);
				}
				
				if (y > mToolUnit) {
					mOpaqueDragging = true;
					onMove(x,y);
				}
			}
			
			if (insideBrushList(y)) {
				mListDown = true;
				mHilightIndex = activeBrushIndex(y - bl);
			}
			
			if (insideBrushOp(y)) {
				// x beyond the fourth column matches no button and does nothing.
				int n = x / mToolUnit;
				if (n == 0) {
					if (isBrush())
						mAct.showAddBrushDialog();
					if (isEraser())
						mAct.showAddEraserDialog();
				}
				if (n == 1)
					removeCurrentBrushCaution();
				if (n == 2)
					currentBrushUpper();
				if (n == 3)
					currentBrushLower();
				
			}
		}
	}
	
	public void onMove(int x, int y) {
		if (!mTouching)
			return;
		
		if (isBrush() || isEraser()) {
			ArrayList<BrushProperty> list = currentBrushList();
			int index = currentBrushIndex();

			int bl = brushListY();
			mSpring.onMove(x, y - bl, true);

			BrushProperty br = list.get(index);

			// Slider values change only the Java-side property while dragging; setNative is called
			// once, in onUp.
			if (mSizeDragging) br.mR = PosToBrushWidth(x);
			if (mOpaqueDragging) br.mOpaque = PosToBrushOpaque(x);

			updatePanel();
		}

		// Integer division sets the threshold, e.g. mToolUnit 60 gives 20 pixels. Once it is
		// passed, the touch counts as a scroll, so onUp skips row selection and the highlight is
		// hidden.
		if (moveDistance(x, y) >= mToolUnit / 3)
			mMoved = true;
	}
	
	public double moveDistance(int x, int y) {
		double a = (x - mDownX) * (x - mDownX) + (y - mDownY) * (y - mDownY);
		if (a != 0.0)
			a = Math.sqrt(a);
		return a;
	}

	/**
	 * Integer division truncates toward zero, so offsets from -(row height - 1) to -1 also map to
	 * row 0.
	 */
	private int activeBrushIndex(int y) {
		return (y - mSpring.ofsy()) / brushListHeight();
	}
	
	public void onUp(int x, int y) {
		mTouching = false;
		if (isBrush() || isEraser()) {
			// Pushes the final slider values with setNative before the drag flags are cleared.
			if (mSizeDragging || mOpaqueDragging) {
				BrushProperty bp = currentBrushList().get(currentBrushIndex());
				bp.setNative();
				
				mSizeDragging = false;
				mOpaqueDragging = false;
			}

			int bl = brushListY();
			mSpring.onUp(x, y - bl);
			
			updatePanel();
			
			if (mListDown && !mMoved) {
				boolean inside_prop = false;
				boolean changed = false;
				
				// The hit area starts at the property icon's left edge, counting the same margin
				// used when the icon is drawn.
				if (x >= mView.getWidth() - mProp.getWidth() - AppMisc.SCR_M)
					inside_prop = true;

				if (moveDistance(x, y) < mToolUnit / 3) {
					ArrayList<BrushProperty> list = currentBrushList();
					
					int index = activeBrushIndex(y - bl);
					if (index >= 0 && index < list.size()) {
						// Selecting a different row counts as a change, so the same tap cannot
						// also open the editor.
						if (currentBrushIndex() != index)
							changed = true;
						
						if (mMode == MODE_BRUSH)
							mBrushIndex = index;
						if (mMode == MODE_ERASER)
							mEraserIndex = index;
						
						setCurrentBrush();
						mBrushChanged = true;
					} else {
						// A tap below the last row or outside the rows only blocks the editor; the
						// selection stays as it was.
						changed = true;
					}
				} else {
					changed = true;
				}

				if (inside_prop && !changed) {
					// Reached only for a still tap on the icon of the row that was already
					// selected.
					mAct.showBrushEdit(false);
					// cancel the brush change notification
					mBrushChanged = false;
				}
			}
			
			// The touch state is reset on every release, so the next onDown starts fresh.
			mListDown = false;
			mMoved = false;
			
			// hilight is complete
			mHilightIndex = -1;
		}
	}

	public void onTimer() {
		mSpring.onTimer();
	}
	
	private SpringScroll mSpring = null;
	
	/**
	 * After this the object must not be drawn or touched again, because the bitmaps are recycled
	 * and both lists are empty.
	 */
	public void recycle() {
		mView.recycle();
		mViewBrushList.recycle();
		
		mOpAdd.recycle();
		mOpRemove.recycle();
		mOpUpper.recycle();
		mOpLower.recycle();
		
		mProp.recycle();
		
		mBrushBatsu.recycle();

		mBrushList.clear();
		mEraserList.clear();
	}
}
