/*
 * Starts the blend list at index 0, so pass-through is listed too.
 */
package org.talvavan.layerpainthd;

/**
 * DialogBlend for a folder: its list also has pass-through.
 */
public class DialogBlendFolder extends DialogBlend {
    public DialogBlendFolder() { mFirst = 0; }
}
