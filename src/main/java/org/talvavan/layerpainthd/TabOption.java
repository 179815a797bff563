/*
 * Keeps two ordered lists of brush settings, one for brushes and one for erasers, and draws the
 * tool panel that edits them into one bitmap: a width bar, an optional opacity bar, a scrolling
 * list of entries and a bottom row of four buttons. The mode field decides which list and which
 * selected index every accessor, edit and drawing call uses, so switching mode swaps the whole
 * panel. The constructor fills built-in defaults, then replaces them with any lists saved in the
 * default SharedPreferences, then sizes the bitmaps and selects the brush mode. Touches arrive as
 * onDown, onMove and onUp in that order: they drag the width or opacity, scroll and pick list
 * rows, and fire the buttons. Every change ends in updatePanel, which redraws the bitmap that
 * view() hands out.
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

// Tool panel
public class TabOption {

	/**
	 * Values of mMode; each method that touches a list checks it to choose between
	 * mBrushList/mBrushIndex and mEraserList/mEraserIndex.
	 */
	static final int MODE_BRUSH = 0;
	static final int MODE_ERASER = 1;
	final public float SCALE = 2.0f;
	private int mMode = MODE_BRUSH;
	// Base size unit of the panel
	private int mToolUnit = 10;
	/**
	 * Whole panel image, four tool units wide and six or seven tall depending on whether the
	 * opacity bar is shown.
	 */
	private Bitmap mView;
	static final int BRUSH_SELECT_W = 4;
	static final int BRUSH_SELECT_H = 3;
	private boolean mTouching = false;
	private boolean mSizeDragging = false;
	private boolean mOpaqueDragging = false;
	/**
	 * Set by a list tap in onUp and cleared by the next brushChanged() call, so each selection is
	 * reported once.
	 */
	private boolean mBrushChanged = false;
	/**
	 * After loadBrush each list holds at least one entry, which currentBrush relies on.
	 */
	private ArrayList<BrushProperty> mBrushList;
	private ArrayList<BrushProperty> mEraserList;

	// Brush list contents
	private Bitmap mViewBrushList;
	private CanvasActivity mAct;

	/**
	 * Selected position in each list; moves, removals and loading keep it inside the list's
	 * bounds.
	 */
	private int mBrushIndex = 0;
	private int mEraserIndex = 0;

	private int mDownX = 0;
	private int mDownY = 0;
	/**
	 * True only while a press that began inside the list area is held; onUp selects a row only
	 * when this is set.
	 */
	private boolean mListDown = false;

	/**
	 * Becomes true once the finger has travelled a third of a tool unit from the press point; it
	 * suppresses the pressed-row tint and the tap selection.
	 */
	private boolean mMoved = false;
	private Bitmap mOpAdd;
	private Bitmap mOpRemove;
	private Bitmap mOpUpper;
	private Bitmap mOpLower;
	private Bitmap mProp;
	/**
	 * Placeholder stamp shown when a brush's image file is missing or unreadable; unlike the
	 * button images it keeps its own size.
	 */
	private Bitmap mBrushBatsu;
	/**
	 * Scroll state of the brush list; all coordinates passed to it are relative to the top of the
	 * list area.
	 */
	private SpringScroll mSpring;
	/**
	 * The single decoded stamp image for the current brush; loading another one recycles it first.
	 */
	private Bitmap mBrushBitmap;

	/**
	 * Key prefixes and count keys for the saved lists in the default SharedPreferences.
	 */
	static final String STR_BRUSH = "Brush";
	static final String STR_BRUSH_NUM = "BrushNum";
	static final String STR_ERASER = "Eraser";
	static final String STR_ERASER_NUM = "EraserNum";
	/**
	 * Row under a press that has not yet moved, tinted lightly; -1 means none.
	 */
	private int mHilightIndex = -1;

	/**
	 * The order matters: mProp is sized from brushListHeight, and resizeView must run before
	 * setBrush because updatePanel draws into mView and reads mSpring.
	 */
	public TabOption(int toolunit, CanvasActivity act) {
		mAct = act;
		mToolUnit = toolunit;

		mBrushList = new ArrayList<BrushProperty>();
		mEraserList = new ArrayList<BrushProperty>();

		initBrush(act);
		loadBrush();

		mOpAdd = AppMisc.fitHeight(BitmapFactory.decodeResource(act.getResources(), R.drawable.op_add), mToolUnit);
		mOpRemove = AppMisc.fitHeight(BitmapFactory.decodeResource(act.getResources(), R.drawable.op_remove), mToolUnit);
		mOpUpper = AppMisc.fitHeight(BitmapFactory.decodeResource(act.getResources(), R.drawable.op_upper), mToolUnit);
		mOpLower = AppMisc.fitHeight(BitmapFactory.decodeResource(act.getResources(), R.drawable.op_lower), mToolUnit);
		mProp = AppMisc.fitHeight(BitmapFactory.decodeResource(act.getResources(), R.drawable.brush_prop), brushListHeight());
		mBrushBatsu = BitmapFactory.decodeResource(act.getResources(), R.drawable.brush_batsu);

		resizeView();
		setBrush();
	}

	// Re-create bitmap
	public void resizeView() {
		// Height in tool units is 1 for the width bar, 1 more if opacity is shown, 4 for the list
		// and 1 for the buttons; with a unit of 90 and no opacity bar the panel is 360 by 540.
		int w = 4;
		int h = 1; // width bar
		boolean showopaque = mAct.mView.UI().Tab().mShowBrushOpaque;
		if (showopaque) {
			h++;
		}
		h += 4; // brush list
		h++; // op buttons

		mView = Bitmap.createBitmap(mToolUnit * w, mToolUnit * h,
				Bitmap.Config.ARGB_8888);

		mViewBrushList = Bitmap.createBitmap(mToolUnit * w,
				mToolUnit * 4, Bitmap.Config.ARGB_8888);
		// A fresh SpringScroll drops any scroll offset whenever the panel is resized.
		mSpring = new SpringScroll();
		mSpring.onResize(mView.getWidth(), mViewBrushList.getHeight());
	}

	/**
	 * Leaves both lists empty; currentBrush indexes into them, so entries must be added again
	 * before the panel is used.
	 */
	public void clearBrush() {
		mBrushList.clear();
		mEraserList.clear();
		mBrushIndex = 0;
		mEraserIndex = 0;
	}

	// Create .nomedia file in the folder
	private void createNoMedia(String path) {
		// Writes an empty .nomedia file so Android's media scanner skips the folder; IO errors are
		// ignored.
		try {
			File file = new File(path + "/.nomedia");
			file.createNewFile();
			FileWriter fw = new FileWriter(file);
			fw.flush();
			fw.close();
		} catch (IOException e) {
		}
	}

	public void initBrushAsset(CanvasActivity act) {
		String bbFolder = AppMisc.getAppFolder(act, "LayerPaintHD/bb");
		String bsFolder = AppMisc.getAppFolder(act, "LayerPaintHD/bs");
		String btFolder = AppMisc.getAppFolder(act, "LayerPaintHD/bt");

		createNoMedia(bbFolder);
		createNoMedia(btFolder);

		// Copies bundled asset folders into the app folder; setCurrentBrush later reads stamp
		// images from the bb copy.
		AppMisc.copyAssets(act, "bb", bbFolder);
		AppMisc.copyAssets(act, "bs", bsFolder);
		AppMisc.copyAssets(act, "bt", btFolder);
	}

	// Initialize brushdata
	public void initBrush(CanvasActivity act) {

		// Copy bb bs bt assets
		initBrushAsset(act);

		// Folder for brushscript
		act.mView.getBrushScriptFolder();

		// Localized names, some joined by concatenation such as the hard and soft watercolor
		// entries.
		String bn_pen = act.getString(R.string.bn_pen);
		String bn_pen_iri = act.getString(R.string.bn_pen_iri);
		String bn_pencil = act.getString(R.string.bn_pencil);
		String bn_air = act.getString(R.string.bn_air);
		String bn_wc = act.getString(R.string.bn_wc);
		String bn_hard = act.getString(R.string.bn_hard);
		String bn_soft = act.getString(R.string.bn_soft);
		String bn_eraser = act.getString(R.string.bn_eraser);
		String bn_finger = act.getString(R.string.bn_finger);
		String bn_blur = act.getString(R.string.bn_blur);
		String bn_mix = act.getString(R.string.bn_mix);
		String bn_edge = act.getString(R.string.bn_edge);
		String bn_flat = act.getString(R.string.bn_flat);
		String bn_droid = act.getString(R.string.bn_droid);
		String bn_particle = act.getString(R.string.bn_particle);
		String bn_bichu = act.getString(R.string.bn_bichu);
		String bn_kakeami = act.getString(R.string.bn_kakeami);
		String bn_scatter_wc = act.getString(R.string.bn_scatter_wc);
		String bn_scatter_mix = act.getString(R.string.bn_scatter_mix);
		String bn_leaf = act.getString(R.string.bn_leaf);
		String bn_flower = act.getString(R.string.bn_flower);
		String bn_star = act.getString(R.string.bn_star);
		String bn_hue = act.getString(R.string.bn_hue);

		// brush
		BrushProperty b = new BrushProperty(0, true,
				false, false, 8, 0.0f, 1.0f, bn_pen);
		BrushProperty b2 = new BrushProperty(0,
				true, false, false, 8, 0.0f, 1.0f, bn_pen_iri);
		// Differs from the first pen only in mIriNuki.
		b2.mIriNuki = true;
		mBrushList.add(b);
		mBrushList.add(b2);

		mBrushList
				.add(new BrushProperty(0, true,
						true, false, 5, 0.3f, 0.7f, bn_pencil));
		mBrushList.add(new BrushProperty(2, true,
				true, true, 30, 0.5f, 0.3f, bn_air));
		mBrushList.add(new BrushProperty(1, true,
				true, false, 30, 0.5f, 1.0f, bn_wc + bn_hard));
		mBrushList.add(new BrushProperty(1, true,
				true, true, 30, 0.5f, 1.0f, bn_wc + bn_soft));
		mBrushList.add(new BrushProperty(
				7, true, false, true, 50, 0.0f,
				1.0f, bn_finger));
		mBrushList.add(new BrushProperty(
				9, true, true, false, 50, 0.7f,
				0.7f, bn_blur));
		mBrushList.add(new BrushProperty(
				11, true, true, false, 70, 0.7f,
				0.3f, bn_mix));
		mBrushList.add(new BrushProperty(
				12, true, false, false, 10, 0.3f,
				1.0f, bn_edge));

		b = new BrushProperty(13,
				true, false, false, 20, 0.3f, 1.0f, bn_edge + "2");
		mBrushList.add(b);

		// Flat brush
		b = new BrushProperty(10, true,
				true, false, 80, 0.5f, 1.0f, bn_flat);
		// File name inside the bb app folder; setCurrentBrush decodes it when this brush becomes
		// current.
		b.mBitmapName = "hirafude_rnd.png";
		b.setInterval(10);
		b.setRotateAlong(1);
		b.setRotateRandom(0);
		mBrushList.add(b);

		// Bichu
		b = new BrushProperty(3, true,
				false, false, 100, 0.8f, 1.0f, bn_bichu);
		b.mBitmapName = "bichu.png";
		b.setInterval(50);
		mBrushList.add(b);

		// Kakeami
		b = new BrushProperty(3, true,
				false, false, 100, 0.8f, 1.0f, bn_kakeami);
		b.mBitmapName = "kakeami.png";
		b.setInterval(65);
		mBrushList.add(b);

		// Droid
		b = new BrushProperty(3, true,
				false, false, 100, 0.8f, 1.0f, bn_droid);
		b.mBitmapName = "droid.png";
		b.setInterval(100);
		b.setApplyColor(0);
		mBrushList.add(b);

		// Particle
		b = new BrushProperty(4, true,
				true, false, 100, 0.5f, 1.0f, bn_particle);
		b.mBitmapName = "particle.png";
		b.setParticleSizeRandom(100);
		b.setColorJitter(40);
		mBrushList.add(b);

		b = new BrushProperty(4, true,
				true, false, 100, 0.5f, 1.0f, bn_particle + bn_hue);
		b.mBitmapName = "particle.png";

		b.setHueJitter(30);
		mBrushList.add(b);

		b = new BrushProperty(4, true,
				false, false, 100, 0.5f, 1.0f, bn_leaf);
		b.mBitmapName = "leaf.png";
		b.setParticleSizeRandom(50);
		b.setColorJitter(30);
		mBrushList.add(b);

		b = new BrushProperty(4, true,
				false, false, 100, 0.5f, 1.0f, bn_flower);
		b.mBitmapName = "flower4.png";
		b.setParticleSizeRandom(50);
		b.setColorJitter(30);
		mBrushList.add(b);

		// Droplet
		b = new BrushProperty(6, true,
				true, false, 100, 0.5f, 1.0f, bn_scatter_wc);
		b.mBitmapName = "water.png";
		mBrushList.add(b);

		b = new BrushProperty(6, true,
				true, false, 100, 0.5f, 1.0f, bn_leaf + "2");
		b.mBitmapName = "leaf.png";
		b.setParticleSize(40);
		mBrushList.add(b);

		b = new BrushProperty(6, true,
				true, false, 100, 0.5f, 1.0f, bn_leaf + "3");
		b.mBitmapName = "leaf2.png";
		b.setParticleSize(40);
		mBrushList.add(b);

		b = new BrushProperty(15, true,
				true, false, 100, 0.5f, 1.0f, bn_scatter_mix);
		b.mBitmapName = "water.png";
		mBrushList.add(b);

		b = new BrushProperty(4, true,
				true, false, 100, 0.5f, 1.0f, bn_star);
		b.mBitmapName = "star1.png";
		b.setParticleSizeRandom(70);
		b.setColorJitter(70);
		mBrushList.add(b);

		b = new BrushProperty(4, true,
				true, false, 100, 0.5f, 1.0f, bn_star + "2");
		b.mBitmapName = "star2.png";
		b.setParticleSizeRandom(40);
		b.setColorJitter(40);
		mBrushList.add(b);

		b = new BrushProperty(4, true,
				true, false, 100, 0.5f, 1.0f, bn_star + "3");
		b.mBitmapName = "star3.png";
		b.setParticleSizeRandom(30);
		b.setColorJitter(40);
		mBrushList.add(b);

		// eraser
		mEraserList.add(new BrushProperty(
				5, true, false, false, 40, 0.0f,
				1.0f, bn_eraser + bn_hard));
		mEraserList.add(new BrushProperty(
				5, true, false, true, 50, 0.3f,
				1.0f, bn_eraser + bn_soft));
	}

	// Save brushdata
	public void saveBrush() {
		// Each entry is stored under its prefix and list position; the counts written afterwards
		// tell loadBrush how many positions to read back.
		for (int i = 0; i < mBrushList.size(); i++) {
			mBrushList.get(i).saveProperty(mAct, STR_BRUSH, i);
		}
		for (int i = 0; i < mEraserList.size(); i++) {
			mEraserList.get(i).saveProperty(mAct, STR_ERASER, i);
		}
		SharedPreferences pref_data = PreferenceManager
				.getDefaultSharedPreferences(mAct);
		SharedPreferences.Editor editor = pref_data.edit();
		editor.putInt(STR_BRUSH_NUM, mBrushList.size());
		editor.putInt(STR_ERASER_NUM, mEraserList.size());
		// commit writes synchronously before returning.
		editor.commit();
	}

	// Load brushdata
	public void loadBrush() {
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(mAct);
		// A count of 0 means nothing was saved, so the defaults from initBrush stay; a saved index
		// beyond the loaded list, such as 5 with 3 entries, falls back to 0.
		int bnum = pref.getInt(STR_BRUSH_NUM, 0);
		if (bnum > 0) {
			mBrushList.clear();
			for (int i = 0; i < bnum; i++) {
				BrushProperty b = new BrushProperty();
				b.loadProperty(mAct, STR_BRUSH, i);
				mBrushList.add(b);
			}
			mBrushIndex = mAct.mSetting.mBrushIndex;
			if (mBrushIndex >= mBrushList.size()) {
				mBrushIndex = 0;
			}
		}
		int enum_num = pref.getInt(STR_ERASER_NUM,
				0);
		if (enum_num > 0) {
			mEraserList.clear();
			for (int i = 0; i < enum_num; i++) {
				BrushProperty b = new BrushProperty();
				b.loadProperty(mAct, STR_ERASER, i);
				mEraserList.add(b);
			}
			mEraserIndex = mAct.mSetting.mEraserIndex;
			if (mEraserIndex >= mEraserList.size()) {
				mEraserIndex = 0;
			}
		}
		// Guarantees a non-empty list even if nothing was saved and the defaults were empty.
		if (mBrushList.size() == 0) {
			mBrushList.add(new BrushProperty());
		}
		if (mEraserList.size() == 0) {
			mEraserList.add(new BrushProperty());
		}
	}

	public Bitmap view() {
		return mView;
	}

	public int width() {
		return mView.getWidth();
	}

	public int height() {
		return mView.getHeight();
	}

	public boolean touching() {
		return mTouching;
	}

	/**
	 * Row height of the list, two thirds of a unit: with a unit of 90 each row is 60 px and the
	 * four-unit list area shows six rows.
	 */
	public int brushListHeight() {
		return mToolUnit * 2 / 3;
	}

	/**
	 * Switching mode reloads the current entry's stamp and redraws the panel for the other list.
	 */
	public void setBrush() {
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
		return (mMode == MODE_BRUSH);
	}

	public boolean isEraser() {
		return (mMode == MODE_ERASER);
	}

	/**
	 * Both index fields must already be inside their lists; nothing here checks bounds.
	 */
	public BrushProperty currentBrush() {
		if (isEraser()) {
			return mEraserList.get(mEraserIndex);
		} else {
			return mBrushList.get(mBrushIndex);
		}
	}

	/**
	 * For an entry with an image name it loads that file from the bb folder: a readable .png
	 * becomes its stamp, an unreadable one or a missing file gets the placeholder with
	 * setApplyColor(0), and an existing file not ending in .png leaves mBitmap unchanged.
	 * setNative runs on the entry in every case, after the stamp is chosen.
	 */
	public void setCurrentBrush() {
		BrushProperty b = currentBrush();
		if (b.mBitmapName != null) {
			String folder = AppMisc.getAppFolder(mAct,
					"LayerPaintHD/bb");
			if (folder != null) {
				String path = folder + "/" + b.mBitmapName;
				File file = new File(path);
				if (file.exists()) {
					if (b.mBitmapName.toLowerCase().endsWith(".png")) {
						try {
							Uri uri = Uri.fromFile(file);
							InputStream in = mAct
									.getContentResolver().openInputStream(uri);
							// Only one decoded stamp is kept alive; the earlier one is recycled
							// before the next decode.
							if (mBrushBitmap != null) {
								mBrushBitmap.recycle();
							}
							mBrushBitmap = BitmapFactory.decodeStream(in);
							in.close();
						} catch (Exception e) {
							// Any failure while opening or decoding leaves no stamp, which the
							// null check below turns into the placeholder.
							mBrushBitmap = null;
						}
						b.mBitmap = mBrushBitmap;
						// A file that can't be read shows as a missing one.
						if (mBrushBitmap == null) {
							b.mBitmap = mBrushBatsu;
							b.setApplyColor(0);
						}
					}
				} else {
					b.mBitmap = mBrushBatsu;
					b.setApplyColor(0);
				}
			}
		}
		b.setNative();
	}

	public ArrayList<BrushProperty> currentBrushList() {
		ArrayList<BrushProperty> list = mBrushList;
		if (isEraser()) {
			list = mEraserList;
		}
		return list;
	}

	public int currentBrushIndex() {
		return isEraser() ? mEraserIndex : mBrushIndex;
	}

	public int brushIndex() {
		return mBrushIndex;
	}

	public int eraserIndex() {
		return mEraserIndex;
	}

	/**
	 * Sets only the index of the current mode and does no range check.
	 */
	public void setIndex(int index) {
		if (this.mMode == MODE_BRUSH) {
			mBrushIndex = index;
		}
		if (mMode == MODE_ERASER) {
			mEraserIndex = index;
		}
	}

	public int currentBrushNum() {
		int n = mBrushList.size();
		if (isEraser())
			n = mEraserList.size();
		return n;
	}

	/**
	 * Swaps the entry with the one above and moves the index along, so the same entry stays
	 * selected; index 3 swaps with 2 and the index becomes 2.
	 */
	public void currentBrushUpper() {
		if (currentBrushNum() < 2)
			return;
		int index = currentBrushIndex();
		if (index == 0)
			return;
		ArrayList<BrushProperty> list = currentBrushList();
		BrushProperty t = list.get(index - 1);
		list.set(index - 1, list.get(index));
		list.set(index, t);
		if (mMode == MODE_BRUSH) {
			mBrushIndex--;
		}
		if (mMode == MODE_ERASER) {
			mEraserIndex--;
		}
		setCurrentBrush();
	}

	/**
	 * Mirror of currentBrushUpper; an entry already at the bottom, such as index 4 of 5, stays
	 * put.
	 */
	public void currentBrushLower() {
		int num = currentBrushNum();
		if (num < 2)
			return;
		int index = currentBrushIndex();
		if (index >= num - 1)
			return;

		ArrayList<BrushProperty> list = currentBrushList();
		BrushProperty t = list.get(index + 1);
		list.set(index + 1, list.get(index));
		list.set(index, t);
		if (mMode == MODE_BRUSH) {
			mBrushIndex++;
		}
		if (mMode == MODE_ERASER) {
			mEraserIndex++;
		}
		setCurrentBrush();
	}

	/**
	 * Opens the delete confirmation only when the list has more than one entry.
	 */
	public void removeCurrentBrushCaution() {
		if (cantBrushRemove() == false) {
			FragmentManager fm = mAct.getFragmentManager();
			DialogDeleteBrush dialog = new DialogDeleteBrush();
			dialog.show(fm, CanvasActivity.DIALOG_STRING);
		}
	}

	/**
	 * The last remaining entry is never removed; after removing the final position the index wraps
	 * to 0, so removing index 2 of 3 leaves index 0 selected.
	 */
	public void removeCurrentBrush() {
		if (isBrush()) {
			if (mBrushList.size() == 1)
				return;
			mBrushList.remove(mBrushIndex);
			if (mBrushIndex >= mBrushList.size()) {
				mBrushIndex = 0;
			}
		}
		if (isEraser()) {
			if (mEraserList.size() == 1)
				return;
			mEraserList.remove(mEraserIndex);
			if (mEraserIndex >= mEraserList.size()) {
				mEraserIndex = 0;
			}
		}
		setCurrentBrush();
		updatePanel();
		mAct.mView.UI().Phone().option().updateAllSpring();
	}

	public boolean historicalBrush() {
		return currentBrush().historicalBrush();
	}

	public boolean largeBrush() {
		return currentBrush().largeBrush();
	}

	/**
	 * Reads and clears the flag in one call.
	 */
	public boolean brushChanged() {
		boolean changed = mBrushChanged;
		mBrushChanged = false;
		return changed;
	}

	public boolean sizeDragging() {
		return mSizeDragging;
	}

	public boolean opaqueDragging() {
		return mOpaqueDragging;
	}

	/**
	 * Fills the panel background first, then both modes draw through the same routine.
	 */
	public void updatePanel() {
		mView.eraseColor(0xF0C0C0C0);

		if (isBrush()) {
			updatePanelBrush();
		}
		if (isEraser()) {
			updatePanelBrush();
		}
	}

	/**
	 * Maps the dialog choice to a type number; a choice not listed keeps the default type and the
	 * name New Brush. Insertion at the current index puts the new entry in the selected slot and
	 * pushes the old one down one.
	 */
	public void addBrush(int type) {
		BrushProperty n = new BrushProperty();
		if (type == DialogAddBrush.IDX_PEN) {
			n.mType = 0;
		}
		if (type == DialogAddBrush.IDX_AIR) {
			n.mType = 2;
		}
		if (type == DialogAddBrush.IDX_WC) {
			n.mType = 1;
		}
		if (type == DialogAddBrush.IDX_FINGER) {
			n.mType = 7;
		}
		if (type == DialogAddBrush.IDX_BLUR) {
			n.mType = 9;
		}
		if (type == DialogAddBrush.IDX_MIX) {
			n.mType = 11;
		}
		if (type == DialogAddBrush.IDX_EDGE) {
			n.mType = 12;
		}
		if (type == DialogAddBrush.IDX_EDGE2) {
			n.mType = 13;
		}
		n.setDefault();
		n.mName = "New Brush";
		if (type == DialogAddBrush.IDX_PEN) {
			n.mName = mAct.getString(R.string.bn_pen);
		}
		if (type == DialogAddBrush.IDX_AIR) {
			n.mName = mAct.getString(R.string.bn_air);
		}
		if (type == DialogAddBrush.IDX_WC) {
			n.mName = mAct.getString(R.string.bn_wc);
		}
		if (type == DialogAddBrush.IDX_FINGER) {
			n.mName = mAct.getString(R.string.bn_finger);
		}
		if (type == DialogAddBrush.IDX_BLUR) {
			n.mName = mAct.getString(R.string.bn_blur);
		}
		if (type == DialogAddBrush.IDX_MIX) {
			n.mName = mAct.getString(R.string.bn_mix);
		}
		if (type == DialogAddBrush.IDX_EDGE) {
			n.mName = mAct.getString(R.string.bn_edge);
		}
		if (type == DialogAddBrush.IDX_EDGE2) {
			n.mName = mAct.getString(R.string.bn_edge2);
		}
		mBrushList.add(mBrushIndex, n);
		n.setNative();
		afterAddBrush();
	}

	/**
	 * Like addBrush but inserts a default eraser into the eraser list at the selected slot.
	 */
	public void addEraser() {
		BrushProperty n = new BrushProperty();
		n.mType = 5;
		n.setDefault();
		n.mName = mAct.getString(R.string.bn_eraser);
		mEraserList.add(mEraserIndex, n);
		n.setNative();
		afterAddBrush();
	}

	/**
	 * Material types 0 to 6 map to stamp-based type numbers; any other value keeps the default
	 * type.
	 */
	public void addBrushMaterial(int type, Bitmap bitmap,
			String filename, String name) {
		BrushProperty n = new BrushProperty();
		if (type == 0) {
			n.mType = 3;
		}
		if (type == 1) {
			n.mType = 10;
		}
		if (type == 2) {
			n.mType = 4;
		}
		if (type == 3) {
			n.mType = 6;
		}
		if (type == 4) {
			n.mType = 15;
		}
		if (type == 5) {
			n.mType = 14;
		}
		if (type == 6) {
			n.mType = 16;
		}
		n.setDefault();
		n.mName = name;
		n.mBitmap = bitmap;
		n.mBitmapName = filename;
		mBrushList.add(mBrushIndex, n);
		n.setNative();
		afterAddBrush();
	}

	/**
	 * Script brush: the script name doubles as the display name, and setNative is called with
	 * true.
	 */
	public void addBrushBS(String scriptname) {
		BrushProperty n = new BrushProperty();
		n.mType = 8;
		n.setDefault();
		n.mScriptName = scriptname;
		n.mName = scriptname;
		mBrushList.add(mBrushIndex, n);
		n.setNative(true);
		afterAddBrush();
	}

	/**
	 * Properties come from getNative instead of setDefault, and no setNative follows.
	 */
	public void addBrushMDB(String name) {
		BrushProperty n = new BrushProperty();
		n.getNative();
		n.mName = name;
		mBrushList.add(mBrushIndex, n);
		afterAddBrush();
	}

	private void afterAddBrush() {
		mAct.mView.UI().Tab().afterAddBrush();
	}

	/**
	 * The copy goes into the selected slot, so the copy becomes selected and the original moves
	 * down one; the panel is not redrawn here.
	 */
	public void duplicateBrush() {
		BrushProperty n = new BrushProperty();
		n.getProperty(currentBrush());
		ArrayList<BrushProperty> list = currentBrushList();
		list.add(currentBrushIndex(), n);
	}

	/**
	 * Always false, so the add button is never dimmed.
	 */
	public boolean cantBrushAdd() {
		return false;
	}

	public boolean cantBrushRemove() {
		int n = currentBrushNum();
		return (n <= 1) ? true : false;
	}

	/**
	 * Dimmed when there is nothing to swap with: one entry, or the top one selected.
	 */
	public boolean cantBrushUpper() {
		int n = currentBrushNum();
		if (n <= 1)
			return true;
		if (currentBrushIndex() == 0)
			return true;
		return false;
	}

	public boolean cantBrushLower() {
		int n = currentBrushNum();
		if (n <= 1)
			return true;
		if (currentBrushIndex() == currentBrushNum() - 1)
			return true;
		return false;
	}

	/**
	 * Top of the list area: below the width bar, and below the opacity bar when it is shown.
	 */
	private int brushListY() {
		int ofs = mToolUnit; // margin
		boolean showopaque = mAct.mView.UI().Tab().mShowBrushOpaque;
		if (showopaque) {
			ofs += mToolUnit;
		}
		return ofs;
	}

	// Update brush list panel
	public void updatePanelBrush() {
		ArrayList<BrushProperty> list = currentBrushList();
		int index = currentBrushIndex();

		mSpring.setItemSize(
				brushListHeight(), list.size() + 1);

		Canvas c = new Canvas(mView);
		Paint p = new Paint();
		p.setColor(0xFFFFFFFF);

		// Width & opacity bar
		BrushProperty b = currentBrush();
		int ofs = mToolUnit; // margin
		int x = 0;
		int h = mToolUnit;
		int margin = 2;
		// Bar length follows the width scale of BrushWidthToPos, with a 2 px inset on every side.
		c.drawRect(new Rect(x + margin, margin, BrushWidthToPos(b.mR) - margin,
				h - margin), p);

		// Widths of 10 or more show as whole numbers, smaller ones with one decimal, so 12.7 shows
		// as 12 and 3.5 as 3.5.
		String text = String.valueOf((int) b.mR);
		if (b.mR < 10) {
			text = String.format("%.1f", b.mR);
		}
		int fontsize = (int) (mToolUnit * 0.4);
		// The label sits at the end of the bar, but from a width of 100 the bar passes 83 percent
		// of the panel and the label moves to the left edge.
		x = BrushWidthToPos(b.mR);
		if (b.mR >= 100) {
			x = 0;
		}
		UI.drawText(c, fontsize, x + fontsize / 4, mToolUnit / 2 - fontsize / 2, text);

		if (mAct.mView.UI().Tab().mShowBrushOpaque) {
			c.drawRect(new Rect(margin, ofs + margin, BrushOpaqueToPos(b.mOpacity)
					- margin, ofs + h - margin), p);
			// Opacity is shown as a truncated percentage, so 0.456 shows as 45 %.
			text = String.valueOf((int) (b.mOpacity * 100));
			text += " %";
			UI.drawText(c, fontsize, fontsize / 4, ofs + mToolUnit / 2 - fontsize / 2,
					text);
		}

		// add, remove, up, down
		for (int i = 0; i < BRUSH_SELECT_W; i++) {
			x = mToolUnit * i;
			// Button background
			int ofsy = mView.getHeight() - mToolUnit;
			Rect rc = new Rect(x + 1, ofsy + 1, x + mToolUnit - 1, ofsy 
					+ mToolUnit - 1);
			p.setColor(0xFF606060);
			c.drawRect(rc, p);
			Bitmap mark = mOpAdd;
			if (i == 1)
				mark = mOpRemove;
			if (i == 2)
				mark = mOpUpper;
			if (i == 3)
				mark = mOpLower;
			Paint p0 = new Paint();
			if (i == 0 && cantBrushAdd())
				p0.setAlpha(32);
			if (i == 1 && cantBrushRemove())
				p0.setAlpha(32);
			if (i == 2 && cantBrushUpper())
				p0.setAlpha(32);
			if (i == 3 && cantBrushLower())
				p0.setAlpha(32);
			c.drawBitmap(mark, x, ofsy, p0);
		}
		// Brush list
		mViewBrushList.eraseColor(0);
		Canvas bc = new Canvas(mViewBrushList);
		int num = list.size();
		for (int i = 0; i < num; i++) {
			int bx = 0;
			p.setColor(0xFFFFFFFF);
			BrushProperty bb = list.get(i);
			int h2 = brushListHeight();
			// Row position includes the spring scroll offset; activeBrushIndex uses the same
			// formula in reverse for hits.
			int by = h2 * i + mSpring.ofsy();
			Rect rcinner = new Rect(bx + 1, by + 1,
					bx + mView.getWidth() - 1, by + h2 - 1);
			bc.drawRect(rcinner, p);
			if (i == index) {
				p.setColor(0x300095FF);
				bc.drawRect(rcinner, p);
			}
			// The lighter tint marks a pressed row that is not the selected one, only until the
			// finger moves.
			if (i != index && i == mHilightIndex && !mMoved) {
				p.setColor(0x180095FF);
				bc.drawRect(rcinner, p);
			}

			// Color swatch is three fifths of the row height and centred in a square at the row
			// start; a 60 px row gives a 36 px square centred 30 px in.
			int cr = h2 / 5 * 3;
			Rect rcInfo = new Rect(bx + h2 / 2 - cr / 2, by + h2 / 2 - cr / 2, bx
					+ h2 / 2 + cr / 2, by + h2 / 2 + cr / 2);
			p.setColor(bb.viewColor());
			bc.drawRect(rcInfo, p);
			p.setColor(0xFF404040);
			p.setStrokeWidth(1);
			p.setStyle(Paint.Style.STROKE);
			bc.drawRect(rcInfo, p);
			p.setStyle(Paint.Style.FILL);
			int fontsize2 = mToolUnit / 3;
			UI.drawText(bc, fontsize2, bx + h2, by + h2 / 2 - fontsize2 / 2,
					String.valueOf((int) bb.mR));
			UI.drawText(bc, fontsize2, bx + h2 + (int) (mToolUnit * 0.75), by + h2 / 2
					- fontsize2 / 2, bb.mName);

			// property button
			if (i == index)
				bc.drawBitmap(mProp, mView.getWidth() - mProp.getHeight() - AppMisc.SCR_M, 
						by, null);
		}
		AppMisc.drawSpringScroll(mSpring, mViewBrushList);

		c.drawBitmap(mViewBrushList, 0, brushListY(), null);
	}

	/**
	 * Everything between the list top and the button row counts as list.
	 */
	private boolean insideBrushList(int y) {
		int ofsy = brushListY();
		int h = mToolUnit;
		return (y >= ofsy && y < mView.getHeight() - h);
	}

	private boolean insideBrushOp(int y) {
		int h = mToolUnit;
		return (y >= mView.getHeight() - h);
	}

	// x >> Width
	private float PosToBrushWidth(int x) {
		float r = 0;
		float r2 = (float) x / mView.getWidth();
		double a = 0.333;
		if (r2 < a) {
			r = r2 * 3 * 10;
			if (r < 0.5f)
				r = 0.5f;
		} else if (r2 < 0.666) {
			// 10 to 50
			r = (float) (r2 - a) * 3 * 40 + 10;
		} else if (r2 < 1) {
			// 50 to 150
			r = (float) (r2 - 0.666) * 3 * 100 + 50;
		} else {
			// over 150
			r = (float) ((r2 - 1) * 850 + 150);
			if (r > 1000)
				r = 1000;
		}
		return r;
	}

	// x >> opacity
	private float PosToBrushOpaque(int x) {
		float r2 = (float) x / mView.getWidth();
		if (r2 < 0)
			r2 = 0;
		if (r2 > 1)
			r2 = 1;
		return r2;
	}

	// Width >> x
	private int BrushWidthToPos(float val) {
		int x = 0;
		double a = 0.333, b = 0.666;
		if (val < 10) {
			x = (int) (mView.getWidth() * (val / 10) * a);
		} else {
			if (val < 50) {
				x = (int) (mView.getWidth() * (0.333 + ((val - 10) / 40)
						* 0.333));
			} else {
				if (val < 150) {
					x = (int) (mView.getWidth() * (0.666 + ((val - 50) / 100)
							* 0.333));
				} else {
					x = mView.getWidth();
				}
			}
		}
		return x;
	}

	private int BrushOpaqueToPos(float val) {
		return (int) (mView.getWidth() * val);
	}

	/**
	 * Buttons act on press, not release. In the bar area the first unit starts a width drag and
	 * rows below it an opacity drag, each applied at once through onMove; a press exactly at y
	 * equal to one unit starts neither.
	 */
	public void onDown(int x, int y) {
		mTouching = true;
		mDownX = x;
		mDownY = y;

		if (isBrush() || isEraser()) {
			int ofsy = brushListY();
			mSpring.onDown(x, y - ofsy);
			if (y < ofsy) {
				if (y < mToolUnit) {
					mSizeDragging = true;
					onMove(x, y);
				}
				if (y > mToolUnit) {
					mOpaqueDragging = true;
					onMove(x, y);
				}
			}
			if (insideBrushList(y)) {
				mListDown = true;
				mHilightIndex = activeBrushIndex(y - ofsy);
			}
			if (insideBrushOp(y)) {
				// x divided by the unit picks the button; unavailable actions are still called,
				// and each guards itself.
				int index = x / mToolUnit;
				if (index == 0) {
					if (isBrush()) {
						mAct.showAddBrushDialog();
					}
					if (isEraser()) {
						mAct.showAddEraserDialog();
					}
				}
				if (index == 1) {
					removeCurrentBrushCaution();
				}
				if (index == 2) {
					currentBrushUpper();
				}
				if (index == 3) {
					currentBrushLower();
				}
			}
		}
	}

	/**
	 * Drags write straight into the current entry and redraw on every move; setNative waits until
	 * onUp.
	 */
	public void onMove(int x, int y) {
		if (mTouching == false)
			return;
		if (isBrush() || isEraser()) {
			ArrayList<BrushProperty> list = currentBrushList();
			int index = currentBrushIndex();

			int ofsy = brushListY();
			mSpring.onMove(x, y - ofsy, true);

			BrushProperty b = list.get(index);
			if (mSizeDragging) {
				b.mR = PosToBrushWidth(x);
			}
			if (mOpaqueDragging) {
				b.mOpacity = PosToBrushOpaque(x);
			}
			updatePanel();
		}
		// The threshold uses integer division, so a unit of 10 gives 3 px.
		if (moveDistance(x, y) >= mToolUnit / 3) {
			mMoved = true;
		}
	}

	/**
	 * Straight-line distance from the press point.
	 */
	public double moveDistance(int x, int y) {
		double dist = (x - mDownX) * (x - mDownX) + (y - mDownY)
				* (y - mDownY);
		if (dist != 0)
			dist = Math.sqrt(dist);
		return dist;
	}

	/**
	 * Integer division truncates toward zero, so a list offset between minus one row and 0 still
	 * yields row 0.
	 */
	private int activeBrushIndex(int y) {
		return (y - mSpring.ofsy()) / brushListHeight();
	}

	/**
	 * Releasing a width or opacity drag is where the changed entry goes to setNative.
	 */
	public void onUp(int x, int y) {
		mTouching = false;
		if (isBrush() || isEraser()) {
			if (mSizeDragging || mOpaqueDragging) {
				BrushProperty b = currentBrushList().get(currentBrushIndex());
				b.setNative();
				mSizeDragging = false;
				mOpaqueDragging = false;
			}

			int ofsy = brushListY();
			mSpring.onUp(x, y - ofsy);
			updatePanel();
			// Choose brush
			if (mListDown && !mMoved) {
				boolean props = false;
				if (x >= mView.getWidth() - mProp.getWidth() - AppMisc.SCR_M) {
					props = true;
				}
				boolean changed = false;
				if (moveDistance(x, y) < mToolUnit / 3) {
					ArrayList<BrushProperty> list = currentBrushList();
					int newindex = activeBrushIndex(y - ofsy);
					if (newindex >= 0 && newindex < list.size()) {
						if (currentBrushIndex() != newindex) {
							changed = true; // Brush change sought
						}
						if (mMode == MODE_BRUSH) {
							mBrushIndex = newindex;
						}
						if (mMode == MODE_ERASER) {
							mEraserIndex = newindex;
						}
						// Brush change events
						setCurrentBrush();
						mBrushChanged = true;
					} else {
						// A tap below the last row counts as a change, which keeps the editor
						// closed.
						changed = true;
					}
				} else {
					changed = true;
				}
				if (props && changed == false) {
					mAct.showBrushEdit(false);
					mBrushChanged = false;
				}
			}
			// Gesture state is reset after every release, whatever the press did.
			mListDown = false;
			mMoved = false;
			mHilightIndex = -1;
		}
	}

	/**
	 * Advances the scroll animation; it does not redraw the panel itself.
	 */
	public void onTimer() {
		mSpring.onTimer();
	}

	/**
	 * Frees the panel, list and button bitmaps and empties both lists, so the panel cannot be
	 * drawn or used afterwards.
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
