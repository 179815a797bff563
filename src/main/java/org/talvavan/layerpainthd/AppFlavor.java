/*
 * Answers build-flavor questions from the generated BuildConfig: whether this build is the free
 * one, which package the activities are started in, and whether a layer may be added, which only
 * the pro flavor allows.
 */
package org.talvavan.layerpainthd;

import android.app.Activity;
import android.widget.Toast;

/**
 * Flavor switches read from BuildConfig.FLAVOR. Any flavor other than "pro" counts as free.
 */
public class AppFlavor {
	public static boolean freeVersion() {
		// The literal comes first, so a null FLAVOR counts as free instead of throwing.
		return !"pro".equals(BuildConfig.FLAVOR);
	}

	/**
	 * The package the app's activities are started in with setClassName.
	 */
	public static String className() {
		return BuildConfig.APPLICATION_ID;
	}

	/**
	 * Asked by the layer panels before adding a layer. The free flavor refuses with a toast.
	 */
	public static boolean canAddLayer(Activity act) {
		if (freeVersion()) {
			Toast.makeText(act, act.getString(R.string.caution_switch_ui), Toast.LENGTH_LONG).show();
			return false;
		}
		return true;
	}
}
