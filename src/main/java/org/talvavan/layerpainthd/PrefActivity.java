/*
 * Fills the screen from R.xml.preferences after the base onCreate; PreferenceActivity then writes
 * each change to the key that the resource names for it.
 */
package org.talvavan.layerpainthd;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Settings screen over the pref_* keys of MySetting, stored in the default SharedPreferences.
 * CanvasActivity.onResume reads them back. Its first entry opens EnvActivity for the input keys.
 */
public class PrefActivity extends PreferenceActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
