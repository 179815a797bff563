/*
 * Looks up a key press in a fixed table by its key code and the exact set of Ctrl, Shift and Alt
 * held, and returns the first matching command code.
 */
package org.talvavan.layerpainthd;

import android.view.KeyEvent;

/**
 * Fixed keyboard shortcuts. Each row is a key code, the modifiers it needs and the command code
 * CanvasActivity.onKeyDown acts on.
 */
public class ShortcutSettings {
	/**
	 * Bit flags OR-ed into one modifier mask, so one int comparison checks all three keys at once.
	 */
	private static final int CTRL = 1;
	private static final int SHIFT = 2;
	private static final int ALT = 4;

	/**
	 * Ctrl+Y and Ctrl+Shift+Z give the same command, as do Delete and forward delete. No row needs
	 * Alt, so any key pressed with Alt held returns -1.
	 */
	private static final int[][] KEYS = {
		{KeyEvent.KEYCODE_Z, CTRL, 0},
		{KeyEvent.KEYCODE_Y, CTRL, 1},
		{KeyEvent.KEYCODE_Z, CTRL | SHIFT, 1},
		{KeyEvent.KEYCODE_DEL, 0, 2},
		{KeyEvent.KEYCODE_FORWARD_DEL, 0, 2},
		{KeyEvent.KEYCODE_X, CTRL, 3},
		{KeyEvent.KEYCODE_C, CTRL, 4},
		{KeyEvent.KEYCODE_V, CTRL, 5},
		{KeyEvent.KEYCODE_T, CTRL, 6},
		{KeyEvent.KEYCODE_H, 0, 10},
		{KeyEvent.KEYCODE_D, 0, 11},
		{KeyEvent.KEYCODE_X, 0, 12},
		{KeyEvent.KEYCODE_B, 0, 20},
		{KeyEvent.KEYCODE_E, 0, 21},
		{KeyEvent.KEYCODE_S, CTRL, 30},
		{KeyEvent.KEYCODE_S, CTRL | SHIFT, 31},
		{KeyEvent.KEYCODE_A, CTRL, 40},
		{KeyEvent.KEYCODE_D, CTRL, 41},
	};

	/**
	 * Returns the command bound to the key with exactly these modifiers held, or -1.
	 */
	public int check(int keyCode, KeyEvent event) {
		int mods = (event.isCtrlPressed() ? CTRL : 0) | (event.isShiftPressed() ? SHIFT : 0)
				| (event.isAltPressed() ? ALT : 0);
		for (int[] k : KEYS) {
			// The mask must match exactly: Ctrl+Shift+S gives 31 and never 30, even though Ctrl is
			// held in both.
			if (k[0] == keyCode && k[1] == mods) return k[2];
		}
		return -1;
	}
}
