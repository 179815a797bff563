/*
 * Edits five boolean options held by a MySetting object through checkboxes on one screen. onCreate
 * loads the settings and copies each flag into its checkbox, and onPause copies the checkbox
 * states back and saves them, so no separate save action is needed.
 */
package org.talvavan.layerpainthd;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.widget.CheckBox;

public class EnvActivity extends Activity {

	/**
	 * Created in onCreate and reused in onPause, which relies on onCreate having run first.
	 */
	public MySetting mSetting = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_env);

		// 環境設定を読み込み
		mSetting = new MySetting(this);
		// One local variable is reused for each view lookup.
		CheckBox checkBox;

		checkBox = (CheckBox)findViewById(R.id.checkBoxEnvPressure);
		checkBox.setChecked(mSetting.mUsePressure);

		checkBox = (CheckBox)findViewById(R.id.checkBoxBrushInterpolate);
		checkBox.setChecked(mSetting.mInterpolate);
		
		checkBox = (CheckBox)findViewById(R.id.checkBoxShowBrushSize);
		checkBox.setChecked(mSetting.mBrushSize);

		checkBox = (CheckBox)findViewById(R.id.checkBoxDebugView);
		checkBox.setChecked(mSetting.mDebugView);

		checkBox = (CheckBox)findViewById(R.id.checkBoxIgnoreFinger);
		checkBox.setChecked(mSetting.mIgnoreFinger);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_env, menu);
		return true;
	}

	@Override
	protected void onPause() {
		// Each checkbox maps to the same field it was filled from in onCreate, so the two lists
		// must stay in step when an option is added.
		CheckBox checkBox;
		checkBox = (CheckBox)findViewById(R.id.checkBoxEnvPressure);
		mSetting.mUsePressure = checkBox.isChecked();

		checkBox = (CheckBox)findViewById(R.id.checkBoxBrushInterpolate);
		mSetting.mInterpolate = checkBox.isChecked();

		checkBox = (CheckBox)findViewById(R.id.checkBoxShowBrushSize);
		mSetting.mBrushSize= checkBox.isChecked();
		
		checkBox = (CheckBox)findViewById(R.id.checkBoxDebugView);
		mSetting.mDebugView = checkBox.isChecked();
		
		checkBox = (CheckBox)findViewById(R.id.checkBoxIgnoreFinger);
		mSetting.mIgnoreFinger = checkBox.isChecked();

		// Called only after all five fields are copied, so the saved state includes every checkbox
		// change made on this screen.
		mSetting.saveState();
		super.onPause();
	}
	
}
