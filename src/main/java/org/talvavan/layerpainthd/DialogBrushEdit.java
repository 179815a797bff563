/*
 * Edits the brush currently selected in the option panel. Size, minimum size, opacity and the
 * pressure flags come from the Java BrushProperty, while up to ten extra options are described by
 * native code through CanvasActivity's static n* methods. Each edit is written both into the live
 * BrushProperty and into native code, so it takes effect before the dialog closes. setOption
 * builds each option row as either a checkbox or a seek bar, and onCreateView then picks the
 * matching listener by checking which widget stayed visible. OK only saves the name and refreshes
 * the panels; Cancel, Back or a touch outside either removes a new brush or restores a snapshot
 * taken when the view was built.
 */
package org.talvavan.layerpainthd;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * The fields are public so the code that opens the dialog can set mNewBrush before it is shown; bp
 * and bpCopy are filled in only when the view is created.
 */
public class DialogBrushEdit extends DialogFragment {
	
    /**
     * The live brush taken from the option panel, not a copy; every listener below writes into it
     * directly, so changes apply immediately rather than on OK.
     */
    public BrushProperty bp;
    /**
     * Snapshot of bp taken as soon as bp is fetched. Cancel copies it back into bp and resends it
     * to native code, so it has to be taken before any listener can fire.
     */
    public BrushProperty bpCopy;
    /**
     * Read only by the Cancel button: when true, Cancel deletes the current brush instead of
     * restoring the snapshot. It defaults to false, which means restore.
     */
    public boolean mNewBrush;

	/**
	 * Fragments are recreated through a public no-argument constructor, so state is only
	 * initialised here and real values arrive in onCreateView.
	 */
	public DialogBrushEdit() {
		bp = null;
		bpCopy = null;
		mNewBrush = false;
	}

    /**
     * Sets up option row i from native data: count, name, current value, range and display offset.
     * A 0..1 range becomes a checkbox; any other range becomes a zero-based seek bar. For example,
     * min -5, max 5, value 2 and offset 0 give seek bar max 10, progress 7 and label "2".
     */
    private void setOption(int i, LinearLayout layout,
    		TextView title, TextView value, CheckBox box, SeekBar sb) {
    	// Rows at or beyond the native option count are hidden whole, and the method returns
    	// before reading any native value for them. With a count of 3, rows 3 to 9 disappear.
    	if (i >= CanvasActivity.nGetBrushOptionNum()) {
    		layout.setVisibility(View.GONE);
    		return;
    	}
    	// This native name is only the default; onCreateView replaces it for several brush types.
    	title.setText(CanvasActivity.nGetBrushOptionName(i));

    	int v, min, max;
    	int ofs;
    	v = CanvasActivity.nGetBrushOption(i);
    	min = CanvasActivity.nGetBrushOptionMin(i);
    	max = CanvasActivity.nGetBrushOptionMax(i);
		ofs = CanvasActivity.nGetBrushOptionOfs(i);

    	// a 0..1 option is shown as a checkbox, anything else as a seek bar
    	if (min == 0 && max == 1) {
    		// Only a stored 1 checks the box; 0 or any other value leaves it unchecked.
    		box.setChecked(v==1);
    		value.setVisibility(View.GONE);
    		sb.setVisibility(View.GONE);
    	} else {
    		// The offset changes only the displayed number, never what is stored or sent to native
    		// code. A value of 4 with offset 1 shows "5".
    		value.setText(String.valueOf(ofs + v)); 
    		// A seek bar always starts at 0, so the range is shifted down by min here, and the
    		// listeners add min back. For min 1 and max 10 the bar spans 0..9.
    		sb.setMax(max-min);
    		sb.setProgress(v-min);
        	// onCreateView tests this checkbox's visibility to decide whether to attach a checkbox
        	// listener or a seek bar listener to the row.
        	box.setVisibility(View.GONE);
    	}
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The host activity must be a CanvasActivity; any other host throws ClassCastException
        // here.
        final CanvasActivity c = (CanvasActivity)getActivity();
		getDialog().setTitle(c.getString(R.string.brush_prop));
        // attachToRoot is false because the dialog fragment attaches the returned view itself.
        View v=inflater.inflate(R.layout.dialog_brush_edit, container, false);
        
        final BrushPreviewView bpv = (BrushPreviewView)v.findViewById(R.id.brushPreview);
        final TextView textViewPx = (TextView)v.findViewById(R.id.textViewBrushSizePx);
        final TextView textViewMin = (TextView)v.findViewById(R.id.textViewBrushMinPer);
        final TextView textViewOpaque = (TextView)v.findViewById(R.id.textViewBrushOpaquePer);
        final LinearLayout layoutBrush0 = (LinearLayout)v.findViewById(R.id.layoutBrush0);
        final TextView opt0 = (TextView)v.findViewById(R.id.textViewBrush0);
        final TextView val0 = (TextView)v.findViewById(R.id.textViewBrushValue0);
        final CheckBox check0 = (CheckBox)v.findViewById(R.id.checkBoxBrush0);
        final SeekBar seekBar0 = (SeekBar)v.findViewById(R.id.seekBarBrush0);
        // Rows 0 to 9 are configured in the same way. Their values are read from native state, not
        // from bp, so native state must already describe the brush being edited.
        setOption(0, layoutBrush0, opt0, val0, check0, seekBar0);
        final LinearLayout layoutBrush1 = (LinearLayout)v.findViewById(R.id.layoutBrush1);
        final TextView opt1 = (TextView)v.findViewById(R.id.textViewBrush1);
        final TextView val1 = (TextView)v.findViewById(R.id.textViewBrushValue1);
        final CheckBox check1 = (CheckBox)v.findViewById(R.id.checkBoxBrush1);
        final SeekBar seekBar1 = (SeekBar)v.findViewById(R.id.seekBarBrush1);
        setOption(1, layoutBrush1, opt1, val1, check1, seekBar1);
        final LinearLayout layoutBrush2 = (LinearLayout)v.findViewById(R.id.layoutBrush2);
        final TextView opt2 = (TextView)v.findViewById(R.id.textViewBrush2);
        final TextView val2 = (TextView)v.findViewById(R.id.textViewBrushValue2);
        final CheckBox check2 = (CheckBox)v.findViewById(R.id.checkBoxBrush2);
        final SeekBar seekBar2 = (SeekBar)v.findViewById(R.id.seekBarBrush2);
        setOption(2, layoutBrush2, opt2, val2, check2, seekBar2);
        final LinearLayout layoutBrush3 = (LinearLayout)v.findViewById(R.id.layoutBrush3);
        final TextView opt3 = (TextView)v.findViewById(R.id.textViewBrush3);
        final TextView val3 = (TextView)v.findViewById(R.id.textViewBrushValue3);
        final CheckBox check3 = (CheckBox)v.findViewById(R.id.checkBoxBrush3);
        final SeekBar seekBar3 = (SeekBar)v.findViewById(R.id.seekBarBrush3);
        setOption(3, layoutBrush3, opt3, val3, check3, seekBar3);
        final LinearLayout layoutBrush4 = (LinearLayout)v.findViewById(R.id.layoutBrush4);
        final TextView opt4 = (TextView)v.findViewById(R.id.textViewBrush4);
        final TextView val4 = (TextView)v.findViewById(R.id.textViewBrushValue4);
        final CheckBox check4 = (CheckBox)v.findViewById(R.id.checkBoxBrush4);
        final SeekBar seekBar4 = (SeekBar)v.findViewById(R.id.seekBarBrush4);
        setOption(4, layoutBrush4, opt4, val4, check4, seekBar4);
        final LinearLayout layoutBrush5 = (LinearLayout)v.findViewById(R.id.layoutBrush5);
        final TextView opt5 = (TextView)v.findViewById(R.id.textViewBrush5);
        final TextView val5 = (TextView)v.findViewById(R.id.textViewBrushValue5);
        final CheckBox check5 = (CheckBox)v.findViewById(R.id.checkBoxBrush5);
        final SeekBar seekBar5 = (SeekBar)v.findViewById(R.id.seekBarBrush5);
        setOption(5, layoutBrush5, opt5, val5, check5, seekBar5);
        final LinearLayout layoutBrush6 = (LinearLayout)v.findViewById(R.id.layoutBrush6);
        final TextView opt6 = (TextView)v.findViewById(R.id.textViewBrush6);
        final TextView val6 = (TextView)v.findViewById(R.id.textViewBrushValue6);
        final CheckBox check6 = (CheckBox)v.findViewById(R.id.checkBoxBrush6);
        final SeekBar seekBar6 = (SeekBar)v.findViewById(R.id.seekBarBrush6);
        setOption(6, layoutBrush6, opt6, val6, check6, seekBar6);
        final LinearLayout layoutBrush7 = (LinearLayout)v.findViewById(R.id.layoutBrush7);
        final TextView opt7 = (TextView)v.findViewById(R.id.textViewBrush7);
        final TextView val7 = (TextView)v.findViewById(R.id.textViewBrushValue7);
        final CheckBox check7 = (CheckBox)v.findViewById(R.id.checkBoxBrush7);
        final SeekBar seekBar7 = (SeekBar)v.findViewById(R.id.seekBarBrush7);
        setOption(7, layoutBrush7, opt7, val7, check7, seekBar7);
        final LinearLayout layoutBrush8 = (LinearLayout)v.findViewById(R.id.layoutBrush8);
        final TextView opt8 = (TextView)v.findViewById(R.id.textViewBrush8);
        final TextView val8 = (TextView)v.findViewById(R.id.textViewBrushValue8);
        final CheckBox check8 = (CheckBox)v.findViewById(R.id.checkBoxBrush8);
        final SeekBar seekBar8 = (SeekBar)v.findViewById(R.id.seekBarBrush8);
        setOption(8, layoutBrush8, opt8, val8, check8, seekBar8);
        final LinearLayout layoutBrush9 = (LinearLayout)v.findViewById(R.id.layoutBrush9);
        final TextView opt9 = (TextView)v.findViewById(R.id.textViewBrush9);
        final TextView val9 = (TextView)v.findViewById(R.id.textViewBrushValue9);
        final CheckBox check9 = (CheckBox)v.findViewById(R.id.checkBoxBrush9);
        final SeekBar seekBar9 = (SeekBar)v.findViewById(R.id.seekBarBrush9);
        setOption(9, layoutBrush9, opt9, val9, check9, seekBar9);

        final EditText eText = (EditText)v.findViewById(R.id.editTextBrushName);
        
        // Fetched after the option rows are built, so the rows rely on native state and bp
        // describing the same brush.
        bp = c.mView.UI().Tab().panelOption().currentBrush();
        bpCopy = new BrushProperty();
        // Fills bpCopy from bp; Cancel makes the same call in the opposite direction to undo the
        // edits.
        bpCopy.getProperty(bp);
        // For the mType values matched below, the first rows get fixed labels in place of the
        // native names. Types that are not listed keep the names set by setOption.
        if (bp.mType == 1) {
        	opt0.setText(getString(R.string.ui_wc_mix));
        	opt1.setText(getString(R.string.ui_wc_load));
        }
        if (bp.mType == 9) {
        	opt0.setText(getString(R.string.ui_blur_intensity));
        }
        if (bp.mType == 3) {
        	opt0.setText(getString(R.string.ui_brush_interval));
        	opt1.setText(getString(R.string.ui_rot_along));
        	opt2.setText(getString(R.string.ui_rot_angle));
        	opt3.setText(getString(R.string.ui_rot_random));
        	opt4.setText(getString(R.string.ui_apply_fore));
        	opt5.setText(getString(R.string.ui_color_jitter));
        	opt6.setText(getString(R.string.ui_hue_jitter));
        }
        if (bp.mType == 10) {
        	opt0.setText(getString(R.string.ui_brush_interval));
        	opt1.setText(getString(R.string.ui_rot_along));
        	opt2.setText(getString(R.string.ui_rot_angle));
        	opt3.setText(getString(R.string.ui_rot_random));
        	opt4.setText(getString(R.string.ui_wc_mix));
        	opt5.setText(getString(R.string.ui_wc_load));
        }
        if (bp.mType == 4) {
        	opt0.setText(getString(R.string.ui_scatter_strength));
        	opt1.setText(getString(R.string.ui_scatter_ps));
        	opt2.setText(getString(R.string.ui_scatter_pr));
        	opt3.setText(getString(R.string.ui_rot_along));
        	opt4.setText(getString(R.string.ui_rot_angle));
        	opt5.setText(getString(R.string.ui_rot_random));
        	opt6.setText(getString(R.string.ui_apply_fore));
        	opt7.setText(getString(R.string.ui_color_jitter));
        	opt8.setText(getString(R.string.ui_hue_jitter));
        }
        if (bp.mType == 6) {
        	opt0.setText(getString(R.string.ui_scatter_strength));
        	opt1.setText(getString(R.string.ui_scatter_ps));
        	opt2.setText(getString(R.string.ui_scatter_pr));
        	opt3.setText(getString(R.string.ui_rot_along));
        	opt4.setText(getString(R.string.ui_rot_angle));
        	opt5.setText(getString(R.string.ui_rot_random));
        	opt6.setText(getString(R.string.ui_wc_mix));
        	opt7.setText(getString(R.string.ui_wc_load));
        }
        if (bp.mType == 15) {
        	opt0.setText(getString(R.string.ui_scatter_strength));
        	opt1.setText(getString(R.string.ui_scatter_ps));
        	opt2.setText(getString(R.string.ui_scatter_pr));
        	opt3.setText(getString(R.string.ui_rot_along));
        	opt4.setText(getString(R.string.ui_rot_angle));
        	opt5.setText(getString(R.string.ui_rot_random));
        }
        if (bp.mType == 14) {
        	opt0.setText(getString(R.string.ui_apply_fore));
        	opt1.setText(getString(R.string.ui_roller_hue));
        	opt2.setText(getString(R.string.ui_hue_jitter));
        	opt3.setText(getString(R.string.ui_roller_once));
        	opt4.setText(getString(R.string.ui_roller_repeat));
        	opt5.setText(getString(R.string.ui_roller_random));
        }
        if (bp.mType == 16) {
        	opt0.setText(getString(R.string.ui_apply_fore));
        	opt1.setText(getString(R.string.ui_as_tone));
        }
        if (bp.mType == 12) {
        	opt0.setText(getString(R.string.ui_edge_per));
        }
        if (bp.mType == 13) {
        	opt0.setText(getString(R.string.ui_edge_px));
        }
		// showIriNuki is true only for types 0, 1, 2, 3, 5, 10, 12 and 13; for every other type
		// its checkbox is hidden.
		boolean showIriNuki = false;
		if (bp.mType == 0) {
			showIriNuki = true;
		}
		if (bp.mType == 5) {
			showIriNuki = true;
		}
		if (bp.mType == 2) {
			showIriNuki = true;
		}
		if (bp.mType == 1) {
			showIriNuki = true;
		}
		if (bp.mType == 3) {
			showIriNuki = true;
		}
        if (bp.mType == 10) {
            showIriNuki = true;
        }
		if (bp.mType == 12) {
			showIriNuki = true;
		}
		if (bp.mType == 13) {
			showIriNuki = true;
		}
		if (!showIriNuki) {
			final CheckBox cbIri = (CheckBox)v.findViewById(R.id.checkBoxPenIri);
			cbIri.setVisibility(View.GONE);
		}else {
			final CheckBox cbIri = (CheckBox)v.findViewById(R.id.checkBoxPenIri);
			cbIri.setChecked(bp.mIriNuki);
			// A click listener fires only on user taps, so setChecked on the line above sends
			// nothing to native code. Unlike the other flags, this one does not refresh the
			// preview.
			cbIri.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					bp.mIriNuki = cbIri.isChecked();
					CanvasActivity.nSetBrushIriNuki(bp.mIriNuki);
				}
			});
		}

        // The soft-edge checkbox is shown only for types 1, 5 and 11.
        boolean showSoftEdge = false;
		if (bp.mType == 1) {
            showSoftEdge = true;
		}
        if (bp.mType == 5) {
            showSoftEdge = true;
        }
        if (bp.mType == 11) {
            showSoftEdge = true;
        }
        if (!showSoftEdge) {
            final CheckBox cbSoft = (CheckBox)v.findViewById(R.id.checkBoxWcSoft);
            cbSoft.setVisibility(View.GONE);
        } else {
            final CheckBox cbSoft = (CheckBox)v.findViewById(R.id.checkBoxWcSoft);
            cbSoft.setChecked(bp.mSoftEdge);
            // A tap writes the flag into bp, sends it to native code, and then redraws the preview
            // so the change is visible right away.
            cbSoft.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    bp.mSoftEdge = cbSoft.isChecked();
                    CanvasActivity.nSetBrushSoftEdge(bp.mSoftEdge);
                    bpv.updatePreview();
                    bpv.invalidate();
                }
            });
        }

		// Type 8 hides the pressure-opacity checkbox. Its listener further down is still attached,
		// but it cannot be tapped while hidden.
		if (bp.mType == 8) {
			v.findViewById(R.id.checkBoxPenOpaque).setVisibility(View.GONE);
		}
        
        // A null name leaves the text field as inflated; OK later stores whatever the field holds.
        if (bp.mName != null) {
        	eText.setText(bp.mName);
        }
        // The casts truncate: a radius of 12.7 shows "12 px", and a minimum size of 0.255 shows
        // "25 %".
        textViewPx.setText(String.valueOf((int)bp.mR)+" px");
        textViewMin.setText(String.valueOf((int)(bp.mMinR*100))+" %");
        textViewOpaque.setText(String.valueOf((int)(bp.mOpacity*100))+" %");
        
        SeekBar seekBar;
        seekBar = (SeekBar)v.findViewById(R.id.seekBarBrushSize);
        // The progress is set before the listener is attached, so setup triggers no callback.
        // Fractional radii are truncated on the bar.
        seekBar.setProgress((int)bp.mR);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
        	@Override
        	public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
        		// While dragging, bp and the label follow every step, but native code and the
        		// preview are updated only when the touch stops, so native code lags until
        		// release.
        		bp.mR = sb.getProgress();
        		textViewPx.setText(String.valueOf((int)bp.mR)+" px");
        	}
        	@Override
        	public void onStartTrackingTouch(SeekBar seekBar) {
        	}
        	@Override
        	public void onStopTrackingTouch(SeekBar sb) {
				// Native code and the preview are updated once per drag gesture instead of on
				// every progress step.
				CanvasActivity.nSetBrushSize(sb.getProgress());
				bpv.updatePreview();
				bpv.invalidate();
        	}
        });
        seekBar = (SeekBar)v.findViewById(R.id.seekBarBrushMin);
        // The minimum size is stored as a 0..1 fraction and shown as a percentage, so 0.4 becomes
        // progress 40.
        seekBar.setProgress((int)(bp.mMinR*100));
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
        	@Override
        	public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
        		int percent = sb.getProgress();
        		// Progress 37 stores 0.37.
        		bp.mMinR = percent / 100.0f;
        		textViewMin.setText(String.valueOf(percent)+" %");
        	}
        	@Override
        	public void onStartTrackingTouch(SeekBar seekBar) {
        	}
        	@Override
        	public void onStopTrackingTouch(SeekBar sb) {
				// The same division as onProgressChanged, so native code and bp get the same
				// fraction.
				CanvasActivity.nSetBrushMinR(sb.getProgress() / 100.0f);
				bpv.updatePreview();
				bpv.invalidate();
        	}
        });
        seekBar = (SeekBar)v.findViewById(R.id.seekBarBrushOpaque);
        // Opacity uses the same percent mapping as the minimum size: 0.8 becomes progress 80.
        seekBar.setProgress((int)(bp.mOpacity*100));
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
        	@Override
        	public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
        		int percent = sb.getProgress();
        		bp.mOpacity = percent / 100.0f;
        		textViewOpaque.setText(String.valueOf(percent)+" %");
        	}
        	@Override
        	public void onStartTrackingTouch(SeekBar seekBar) {
        	}
        	@Override
        	public void onStopTrackingTouch(SeekBar sb) {
				// Sent to native code only on release, like the other two sliders.
				CanvasActivity.nSetBrushOpacity(sb.getProgress() / 100.0f);
        		bpv.updatePreview();
        		bpv.invalidate();
        	}
        });
        final CheckBox cbSize = (CheckBox)v.findViewById(R.id.checkBoxPenSize);
        // Pressure-to-size and pressure-to-opacity flags are sent to native code on each tap and
        // redraw the preview immediately.
        cbSize.setChecked(bp.mPressWidth);
		cbSize.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
        		bp.mPressWidth = cbSize.isChecked();
				CanvasActivity.nSetBrushPressWidth(bp.mPressWidth);
        		bpv.updatePreview();
        		bpv.invalidate();
			}
		});
        final CheckBox cbOpa = (CheckBox)v.findViewById(R.id.checkBoxPenOpaque);
        cbOpa.setChecked(bp.mPressTrans);
		cbOpa.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
        		bp.mPressTrans = cbOpa.isChecked();
				CanvasActivity.nSetBrushPressTrans(bp.mPressTrans);
        		bpv.updatePreview();
        		bpv.invalidate();
			}
		});

		// setOption leaves the checkbox visible only for 0..1 options, so this test picks the
		// row's kind. The checkbox listener is attached after setOption has set the initial state,
		// so setup causes no callback. Unlike the seek bars, checkbox changes go to native code at
		// once.
		if (check0.getVisibility() == View.VISIBLE) {
			check0.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton cb, boolean s) {
					bp.mOption0 = boolToValue(s);
					CanvasActivity.nSetBrushOption(0, bp.mOption0);
	        		bpv.updatePreview();
	        		bpv.invalidate();
				}
			});
		}else{
			seekBar0.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
				@Override
				public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
					// Turns progress back into the option value by adding min. For progress 7 with
					// min -5 the value is 2; the offset is added only for the label.
					int v = sb.getProgress() + CanvasActivity.nGetBrushOptionMin(0);
					int ofs = CanvasActivity.nGetBrushOptionOfs(0);
					bp.mOption0 = v;
					val0.setText(String.valueOf(v+ofs));
				}
				@Override
	        	public void onStartTrackingTouch(SeekBar seekBar) {
				}
	        	@Override
	        	public void onStopTrackingTouch(SeekBar seekBar) {
					// Recomputes the value from progress rather than reading bp.mOption0; both
					// give the same number.
					CanvasActivity.nSetBrushOption(0, seekBar.getProgress() + CanvasActivity.nGetBrushOptionMin(0));
					bpv.updatePreview();
					bpv.invalidate();
	        	}
			});
		}
		// Rows 1 to 9 repeat row 0's wiring, each with its own option index and mOption field.
		if (check1.getVisibility() == View.VISIBLE) {
			check1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton cb, boolean s) {
					bp.mOption1 = boolToValue(s);
					CanvasActivity.nSetBrushOption(1, bp.mOption1);
	        		bpv.updatePreview();
	        		bpv.invalidate();
				}
			});
		}else{
			seekBar1.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
				@Override
				public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
					int v = sb.getProgress() + CanvasActivity.nGetBrushOptionMin(1);
					int ofs = CanvasActivity.nGetBrushOptionOfs(1);
					bp.mOption1 = v;
					val1.setText(String.valueOf(v+ofs));
				}
				@Override
	        	public void onStartTrackingTouch(SeekBar seekBar) {
				}
	        	@Override
	        	public void onStopTrackingTouch(SeekBar seekBar) {
					CanvasActivity.nSetBrushOption(1, seekBar.getProgress() + CanvasActivity.nGetBrushOptionMin(1));
					bpv.updatePreview();
					bpv.invalidate();
	        	}
			});
		}
		// Option index 2 uses the same min and offset handling as row 0.
		if (check2.getVisibility() == View.VISIBLE) {
			check2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton cb, boolean s) {
					bp.mOption2 = boolToValue(s);
					CanvasActivity.nSetBrushOption(2, bp.mOption2);
	        		bpv.updatePreview();
	        		bpv.invalidate();
				}
			});
		}else{
			seekBar2.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
				@Override
				public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
					int v = sb.getProgress() + CanvasActivity.nGetBrushOptionMin(2);
					int ofs = CanvasActivity.nGetBrushOptionOfs(2);
					bp.mOption2 = v;
					val2.setText(String.valueOf(v+ofs));
				}
				@Override
	        	public void onStartTrackingTouch(SeekBar seekBar) {
				}
	        	@Override
	        	public void onStopTrackingTouch(SeekBar seekBar) {
					CanvasActivity.nSetBrushOption(2, seekBar.getProgress() + CanvasActivity.nGetBrushOptionMin(2));
					bpv.updatePreview();
					bpv.invalidate();
	        	}
			});
		}
		if (check3.getVisibility() == View.VISIBLE) {
			check3.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton cb, boolean s) {
					bp.mOption3 = boolToValue(s);
					CanvasActivity.nSetBrushOption(3, bp.mOption3);
	        		bpv.updatePreview();
	        		bpv.invalidate();
				}
			});
		}else{
			seekBar3.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
				@Override
				public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
					int v = sb.getProgress() + CanvasActivity.nGetBrushOptionMin(3);
					int ofs = CanvasActivity.nGetBrushOptionOfs(3);
					bp.mOption3 = v;
					val3.setText(String.valueOf(v+ofs));
				}
				@Override
	        	public void onStartTrackingTouch(SeekBar seekBar) {
				}
	        	@Override
	        	public void onStopTrackingTouch(SeekBar seekBar) {
					CanvasActivity.nSetBrushOption(3, seekBar.getProgress() + CanvasActivity.nGetBrushOptionMin(3));
					bpv.updatePreview();
					bpv.invalidate();
	        	}
			});
		}
		// Option index 4; its seek bar range and label offset come from native code.
		if (check4.getVisibility() == View.VISIBLE) {
			check4.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton cb, boolean s) {
					bp.mOption4 = boolToValue(s);
					CanvasActivity.nSetBrushOption(4, bp.mOption4);
	        		bpv.updatePreview();
	        		bpv.invalidate();
				}
			});
		}else{
			seekBar4.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
				@Override
				public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
					int v = sb.getProgress() + CanvasActivity.nGetBrushOptionMin(4);
					int ofs = CanvasActivity.nGetBrushOptionOfs(4);
					bp.mOption4 = v;
					val4.setText(String.valueOf(v+ofs));
				}
				@Override
	        	public void onStartTrackingTouch(SeekBar seekBar) {
				}
	        	@Override
	        	public void onStopTrackingTouch(SeekBar seekBar) {
					CanvasActivity.nSetBrushOption(4, seekBar.getProgress() + CanvasActivity.nGetBrushOptionMin(4));
					bpv.updatePreview();
					bpv.invalidate();
	        	}
			});
		}
		if (check5.getVisibility() == View.VISIBLE) {
			check5.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton cb, boolean s) {
					bp.mOption5 = boolToValue(s);
					CanvasActivity.nSetBrushOption(5, bp.mOption5);
	        		bpv.updatePreview();
	        		bpv.invalidate();
				}
			});
		}else{
			seekBar5.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
				@Override
				public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
					int v = sb.getProgress() + CanvasActivity.nGetBrushOptionMin(5);
					int ofs = CanvasActivity.nGetBrushOptionOfs(5);
					bp.mOption5 = v;
					val5.setText(String.valueOf(v+ofs));
				}
				@Override
	        	public void onStartTrackingTouch(SeekBar seekBar) {
				}
	        	@Override
	        	public void onStopTrackingTouch(SeekBar seekBar) {
					CanvasActivity.nSetBrushOption(5, seekBar.getProgress() + CanvasActivity.nGetBrushOptionMin(5));
					bpv.updatePreview();
					bpv.invalidate();
	        	}
			});
		}
		// Option index 6; a boolean option sends 1 or 0 through boolToValue.
		if (check6.getVisibility() == View.VISIBLE) {
			check6.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton cb, boolean s) {
					bp.mOption6 = boolToValue(s);
					CanvasActivity.nSetBrushOption(6, bp.mOption6);
	        		bpv.updatePreview();
	        		bpv.invalidate();
				}
			});
		}else{
			seekBar6.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
				@Override
				public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
					int v = sb.getProgress() + CanvasActivity.nGetBrushOptionMin(6);
					int ofs = CanvasActivity.nGetBrushOptionOfs(6);
					bp.mOption6 = v;
					val6.setText(String.valueOf(v+ofs));
				}
				@Override
	        	public void onStartTrackingTouch(SeekBar seekBar) {
				}
	        	@Override
	        	public void onStopTrackingTouch(SeekBar seekBar) {
					CanvasActivity.nSetBrushOption(6, seekBar.getProgress() + CanvasActivity.nGetBrushOptionMin(6));
					bpv.updatePreview();
					bpv.invalidate();
	        	}
			});
		}
		if (check7.getVisibility() == View.VISIBLE) {
			check7.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton cb, boolean s) {
					bp.mOption7 = boolToValue(s);
					CanvasActivity.nSetBrushOption(7, bp.mOption7);
	        		bpv.updatePreview();
	        		bpv.invalidate();
				}
			});
		}else{
			seekBar7.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
				@Override
				public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
					int v = sb.getProgress() + CanvasActivity.nGetBrushOptionMin(7);
					int ofs = CanvasActivity.nGetBrushOptionOfs(7);
					bp.mOption7 = v;
					val7.setText(String.valueOf(v+ofs));
				}
				@Override
	        	public void onStartTrackingTouch(SeekBar seekBar) {
				}
	        	@Override
	        	public void onStopTrackingTouch(SeekBar seekBar) {
					CanvasActivity.nSetBrushOption(7, seekBar.getProgress() + CanvasActivity.nGetBrushOptionMin(7));
					bpv.updatePreview();
					bpv.invalidate();
	        	}
			});
		}
		// Option index 8; as with the others, native code sees the value only on release.
		if (check8.getVisibility() == View.VISIBLE) {
			check8.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton cb, boolean s) {
					bp.mOption8 = boolToValue(s);
					CanvasActivity.nSetBrushOption(8, bp.mOption8);
	        		bpv.updatePreview();
	        		bpv.invalidate();
				}
			});
		}else{
			seekBar8.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
				@Override
				public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
					int v = sb.getProgress() + CanvasActivity.nGetBrushOptionMin(8);
					int ofs = CanvasActivity.nGetBrushOptionOfs(8);
					bp.mOption8 = v;
					val8.setText(String.valueOf(v+ofs));
				}
				@Override
	        	public void onStartTrackingTouch(SeekBar seekBar) {
				}
	        	@Override
	        	public void onStopTrackingTouch(SeekBar seekBar) {
					CanvasActivity.nSetBrushOption(8, seekBar.getProgress() + CanvasActivity.nGetBrushOptionMin(8));
					bpv.updatePreview();
					bpv.invalidate();
	        	}
			});
		}
		// Option index 9, the last row the layout provides; native options beyond ten have no row.
		if (check9.getVisibility() == View.VISIBLE) {
			check9.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton cb, boolean s) {
					bp.mOption9 = boolToValue(s);
					CanvasActivity.nSetBrushOption(9, bp.mOption9);
	        		bpv.updatePreview();
	        		bpv.invalidate();
				}
			});
		}else{
			seekBar9.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
				@Override
				public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
					int v = sb.getProgress() + CanvasActivity.nGetBrushOptionMin(9);
					int ofs = CanvasActivity.nGetBrushOptionOfs(9);
					bp.mOption9 = v;
					val9.setText(String.valueOf(v+ofs));
				}
				@Override
	        	public void onStartTrackingTouch(SeekBar seekBar) {
				}
	        	@Override
	        	public void onStopTrackingTouch(SeekBar seekBar) {
					CanvasActivity.nSetBrushOption(9, seekBar.getProgress() + CanvasActivity.nGetBrushOptionMin(9));
					bpv.updatePreview();
					bpv.invalidate();
	        	}
			});
		}

        // Every other property has already been applied live, so OK only needs to store the name
        // and refresh the panels that show brushes.
        Button b = (Button)v.findViewById(R.id.buttonBrushOk);
        b.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// The text is stored exactly as typed, so an empty field gives an empty name.
				bp.mName = eText.getText().toString();
				CanvasActivity c = (CanvasActivity)getActivity();
				c.mView.UI().Tab().panelOption().updatePanel();
				c.mView.UI().Phone().option().updateAllSpring();
				DialogBrushEdit.this.dismiss();
			}
        });
        b = (Button)v.findViewById(R.id.buttonBrushCancel);
        b.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// A brush created just for this dialog is removed instead of restored, so its
				// snapshot is never used.
				if (mNewBrush){
					CanvasActivity c = (CanvasActivity)getActivity();
					c.mView.UI().Tab().panelOption().removeCurrentBrush();
					c.mView.UI().Phone().option().updateAllSpring();
				}else{
					// restore the brush as it was before editing
					bp.getProperty(bpCopy);
					// Native code also received the edits, so the restored values have to be sent
					// again.
					bp.setNative();
				}
				DialogBrushEdit.this.dismiss();
			}
        });
		return v;
	}

	/**
	 * Back or a touch outside the dialog undoes the edits as Cancel does.
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		// Running the Cancel button's listener keeps a single path for the remove-or-restore
		// logic. getView is non-null here because the view was created in onCreateView.
		getView().findViewById(R.id.buttonBrushCancel).performClick();
	}

	/**
	 * Maps a checkbox state to 1 or 0, the same encoding that setOption checks for with v==1.
	 */
	private int boolToValue(boolean s) {
		return s ? 1 : 0;
	}
	
}
