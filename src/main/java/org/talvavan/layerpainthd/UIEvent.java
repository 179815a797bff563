/*
 * Carries undo and redo requests from UI.onDown back to its caller.
 */
package org.talvavan.layerpainthd;

/**
 * What a touch down on the UI asks CanvasView to do after UI.onDown returns.
 */
public class UIEvent {
	public boolean onUndo = false;
	public boolean onRedo = false;
}
