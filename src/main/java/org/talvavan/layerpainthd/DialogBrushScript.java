/*
 * Shows a dialog that edits the brush currently selected in the option panel: its size, minimum
 * radius, opacity, name and up to ten options defined on the native side. The dialog first fills
 * each option row from MainActivity's native getters. It then reads the brush object bp, snapshots
 * it into bpCopy, and fills the size, minimum and opacity labels and sliders. While a slider
 * moves, only bp and the on-screen label change. When the finger lifts, the value goes to the
 * native side through a MainActivity setter and the preview is rebuilt. Checkbox options do all
 * three steps at once. OK keeps the edits and refreshes the panels. Cancel either removes a
 * brand-new brush or copies the snapshot back into bp.
 */
package org.talvavan.layerpainthd;

import android.app.DialogFragment;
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
 * Dialog fragment whose whole behaviour is set up in onCreateView; the public fields below are
 * read by its click handlers after creation.
 */
public class DialogBrushScript extends DialogFragment {
    /**
     * Brush being edited, assigned in onCreateView from the option panel's current brush, so it is
     * null until the view is created. Listeners write into it directly, so it holds the edited
     * values, not a draft.
     */
    public BrushProperty bp = null;
    /**
     * Snapshot of bp taken when the view is created; the Cancel handler copies it back into bp.
     */
    public BrushProperty bpCopy = null;
    /**
     * Read only when Cancel is tapped. If true, Cancel deletes the current brush instead of
     * restoring it, so it must be set before the user can press Cancel.
     */
    public boolean mNewBrush = false;

    private void enableDisable(View v) {
        // 今は何もしていない
    }
    /**
     * Turns a checkbox state into the integer option value: true gives 1 and false gives 0. This
     * matches the 0..1 range that setOption treats as a toggle.
     */
    private int boolToValue(boolean b) {
        int v = 0;
        if (b) {
            v = 1;
        }
        return v;
    }
    /**
     * Sets up one option row from native option number index. The row shows either a checkbox or a
     * slider with a value label, depending on the option's range, and it hides the widgets of the
     * kind it does not use. The visibility it leaves on cb is what onCreateView later checks to
     * pick the listener.
     */
    private void setOption(int index, LinearLayout lo, TextView name, TextView value, CheckBox cb, SeekBar sb) {
        // Indexes at or past the native option count hide the whole row. With three native
        // options, rows 3 to 9 are GONE. Their checkbox and slider visibility is left untouched.
        if (index >= MainActivity.nGetBrushOptionNum()) {
            lo.setVisibility(View.GONE);
        } else {
            name.setText(MainActivity.nGetBrushOptionName(index));
            int v = MainActivity.nGetBrushOption(index);
            int min = MainActivity.nGetBrushOptionMin(index);
            int max = MainActivity.nGetBrushOptionMax(index);
            // A range of exactly 0 to 1 is shown as a checkbox, checked only when the value equals
            // 1. Any other range, even 0 to 2, gets a slider.
            if (min == 0 && max == 1) {
                cb.setChecked(v == 1);
                value.setVisibility(View.GONE);
                sb.setVisibility(View.GONE);
            } else {
                value.setText(String.valueOf(v));
                // SeekBar progress starts at 0, so the range is shifted down by min. With min -5,
                // max 5 and value 2, the bar gets max 10 and progress 7. The listeners add min
                // back to read the value.
                sb.setMax(max - min);
                sb.setProgress(v - min);
                cb.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The cast assumes the host activity is MainActivity; the native option and brush calls
        // are all static members of it.
        final MainActivity act = (MainActivity)getActivity();

        getDialog().setTitle(act.getString(R.string.brush_prop));

        View view = inflater.inflate(R.layout.dialog_brush_script, container, false);
        // Preview of the brush, rebuilt and redrawn after every value that is sent to the native
        // side.
        final BrushPreviewView bpv = (BrushPreviewView)view.findViewById(R.id.brushPreviewScript);

        final TextView textViewPx = (TextView)view.findViewById(R.id.textViewBrushScriptSizePx);
        final TextView textViewMin = (TextView)view.findViewById(R.id.textViewBrushScriptMinPer);
        final TextView textViewOpaque = (TextView)view.findViewById(R.id.textViewBrushScriptOpaquePer);

        // Each of the ten rows follows the same pattern: look up its layout, name, value label,
        // checkbox and slider, then let setOption fill them. The rows must be set up before the
        // listener wiring below, because that wiring checks the checkbox visibility that setOption
        // sets.
        LinearLayout lo0 = (LinearLayout)view.findViewById(R.id.layoutBrushScript0);
        TextView name0 = (TextView)view.findViewById(R.id.textViewBrushScript0);
        final TextView value0 = (TextView)view.findViewById(R.id.textViewBrushScriptValue0);
        CheckBox cb0 = (CheckBox)view.findViewById(R.id.checkBoxBrushScript0);
        final SeekBar sl0 = (SeekBar)view.findViewById(R.id.seekBarBrushScript0);
        // Row 0 is set up from native option 0; rows 1 to 9 below repeat this with their own ids
        // and index.
        setOption(0, lo0, name0, value0, cb0, sl0);

        LinearLayout lo1 = (LinearLayout)view.findViewById(R.id.layoutBrushScript1);
        TextView name1 = (TextView)view.findViewById(R.id.textViewBrushScript1);
        final TextView value1 = (TextView)view.findViewById(R.id.textViewBrushScriptValue1);
        CheckBox cb1 = (CheckBox)view.findViewById(R.id.checkBoxBrushScript1);
        final SeekBar sl1 = (SeekBar)view.findViewById(R.id.seekBarBrushScript1);
        setOption(1, lo1, name1, value1, cb1, sl1);

        LinearLayout lo2 = (LinearLayout)view.findViewById(R.id.layoutBrushScript2);
        TextView name2 = (TextView)view.findViewById(R.id.textViewBrushScript2);
        final TextView value2 = (TextView)view.findViewById(R.id.textViewBrushScriptValue2);
        CheckBox cb2 = (CheckBox)view.findViewById(R.id.checkBoxBrushScript2);
        final SeekBar sl2 = (SeekBar)view.findViewById(R.id.seekBarBrushScript2);
        setOption(2, lo2, name2, value2, cb2, sl2);

        LinearLayout lo3 = (LinearLayout)view.findViewById(R.id.layoutBrushScript3);
        TextView name3 = (TextView)view.findViewById(R.id.textViewBrushScript3);
        final TextView value3 = (TextView)view.findViewById(R.id.textViewBrushScriptValue3);
        CheckBox cb3 = (CheckBox)view.findViewById(R.id.checkBoxBrushScript3);
        final SeekBar sl3 = (SeekBar)view.findViewById(R.id.seekBarBrushScript3);
        setOption(3, lo3, name3, value3, cb3, sl3);

        LinearLayout lo4 = (LinearLayout)view.findViewById(R.id.layoutBrushScript4);
        TextView name4 = (TextView)view.findViewById(R.id.textViewBrushScript4);
        final TextView value4 = (TextView)view.findViewById(R.id.textViewBrushScriptValue4);
        CheckBox cb4 = (CheckBox)view.findViewById(R.id.checkBoxBrushScript4);
        final SeekBar sl4 = (SeekBar)view.findViewById(R.id.seekBarBrushScript4);
        setOption(4, lo4, name4, value4, cb4, sl4);

        LinearLayout lo5 = (LinearLayout)view.findViewById(R.id.layoutBrushScript5);
        TextView name5 = (TextView)view.findViewById(R.id.textViewBrushScript5);
        final TextView value5 = (TextView)view.findViewById(R.id.textViewBrushScriptValue5);
        CheckBox cb5 = (CheckBox)view.findViewById(R.id.checkBoxBrushScript5);
        final SeekBar sl5 = (SeekBar)view.findViewById(R.id.seekBarBrushScript5);
        setOption(5, lo5, name5, value5, cb5, sl5);

        LinearLayout lo6 = (LinearLayout)view.findViewById(R.id.layoutBrushScript6);
        TextView name6 = (TextView)view.findViewById(R.id.textViewBrushScript6);
        final TextView value6 = (TextView)view.findViewById(R.id.textViewBrushScriptValue6);
        CheckBox cb6 = (CheckBox)view.findViewById(R.id.checkBoxBrushScript6);
        final SeekBar sl6 = (SeekBar)view.findViewById(R.id.seekBarBrushScript6);
        setOption(6, lo6, name6, value6, cb6, sl6);

        LinearLayout lo7 = (LinearLayout)view.findViewById(R.id.layoutBrushScript7);
        TextView name7 = (TextView)view.findViewById(R.id.textViewBrushScript7);
        final TextView value7 = (TextView)view.findViewById(R.id.textViewBrushScriptValue7);
        CheckBox cb7 = (CheckBox)view.findViewById(R.id.checkBoxBrushScript7);
        final SeekBar sl7 = (SeekBar)view.findViewById(R.id.seekBarBrushScript7);
        setOption(7, lo7, name7, value7, cb7, sl7);

        LinearLayout lo8 = (LinearLayout)view.findViewById(R.id.layoutBrushScript8);
        TextView name8 = (TextView)view.findViewById(R.id.textViewBrushScript8);
        final TextView value8 = (TextView)view.findViewById(R.id.textViewBrushScriptValue8);
        CheckBox cb8 = (CheckBox)view.findViewById(R.id.checkBoxBrushScript8);
        final SeekBar sl8 = (SeekBar)view.findViewById(R.id.seekBarBrushScript8);
        setOption(8, lo8, name8, value8, cb8, sl8);

        LinearLayout lo9 = (LinearLayout)view.findViewById(R.id.layoutBrushScript9);
        TextView name9 = (TextView)view.findViewById(R.id.textViewBrushScript9);
        final TextView value9 = (TextView)view.findViewById(R.id.textViewBrushScriptValue9);
        CheckBox cb9 = (CheckBox)view.findViewById(R.id.checkBoxBrushScript9);
        final SeekBar sl9 = (SeekBar)view.findViewById(R.id.seekBarBrushScript9);
        setOption(9, lo9, name9, value9, cb9, sl9);

        // Name field. Its text is written to bp only when OK is pressed, not as the user types.
        final EditText et = (EditText)view.findViewById(R.id.editTextBrushScriptName);

        // Brush read after the option rows are filled. Those rows take their starting values from
        // the native getters, not from the mOptionBs fields of bp.
        bp = act.mView.UI().UITab().panelOption().currentBrush();
        // Fills a fresh BrushProperty from bp, so Cancel can later copy it back with the same
        // getProperty call in the other direction.
        bpCopy = new BrushProperty();
        bpCopy.getProperty(bp);

        // A null name leaves the field with whatever text the layout gives it.
        if (bp.mName != null) {
            et.setText(bp.mName);
        }
        // Float values are cut to whole numbers for display. A radius of 12.7 shows "12 px"; a
        // minimum radius of 0.355 shows "35 %".
        String s = String.valueOf((int)bp.mR) + " px";
        textViewPx.setText(s);
        s = String.valueOf((int)(bp.mMinR * 100.0f)) + " %";
        textViewMin.setText(s);
        s = String.valueOf((int)(bp.mOpaque * 100.0f)) + " %";
        textViewOpaque.setText(s);

        SeekBar sb = (SeekBar)view.findViewById(R.id.seekBarBrushScriptSize);
        // Progress is the radius in pixels, truncated. It is set before the listener is attached,
        // so this starting value causes no callback.
        sb.setProgress((int)bp.mR);
        // Size slider: onProgressChanged keeps bp and its label in step while dragging.
        // onStopTrackingTouch sends the final progress to the native side once and then rebuilds
        // and redraws the preview.
        sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar arg0) {
                // The native side receives the slider progress as a whole number, the same value
                // onProgressChanged has stored in bp.mR.
                MainActivity.nSetBrushSize(arg0.getProgress());
                bpv.updatePreview();
                bpv.invalidate();
            }
            @Override
            public void onStartTrackingTouch(SeekBar arg0) {
            }
            @Override
            public void onProgressChanged(SeekBar arg0, int arg1, boolean arg2) {
                // Reads getProgress rather than arg1; for a SeekBar both give the current
                // progress.
                bp.mR = arg0.getProgress();
                textViewPx.setText(String.valueOf((int)bp.mR) + " px");
            }
        });

        SeekBar sb2 = (SeekBar)view.findViewById(R.id.seekBarBrushScriptMin);
        // Minimum radius is kept as a fraction and shown on the slider as a percent: 0.35 becomes
        // progress 35. It is set before the listener, as with the size slider.
        sb2.setProgress((int)(bp.mMinR * 100));
        sb2.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar arg0) {
                // Float division turns progress back into a fraction: progress 35 gives 0.35f.
                MainActivity.nSetBrushMinR(arg0.getProgress() / 100.0f);
                bpv.updatePreview();
                bpv.invalidate();
            }
            @Override
            public void onStartTrackingTouch(SeekBar arg0) {
            }
            @Override
            public void onProgressChanged(SeekBar arg0, int arg1, boolean arg2) {
                int p = arg0.getProgress();
                // bp stores the fraction, while the label shows the raw percent. Progress 40
                // stores 0.4 and shows "40 %".
                bp.mMinR = p / 100.0f;
                textViewMin.setText(String.valueOf(p) + " %");
            }
        });

        SeekBar sb3 = (SeekBar)view.findViewById(R.id.seekBarBrushScriptOpaque);
        // Opacity uses the same percent scale as the minimum radius: 0.8 becomes progress 80.
        sb3.setProgress((int)(bp.mOpaque * 100));
        sb3.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar arg0) {
                // Progress 80 is sent as 0.8f, and then the preview is rebuilt.
                MainActivity.nSetBrushOpaque(arg0.getProgress() / 100.0f);
                bpv.updatePreview();
                bpv.invalidate();
            }
            @Override
            public void onStartTrackingTouch(SeekBar arg0) {
            }
            @Override
            public void onProgressChanged(SeekBar arg0, int arg1, boolean arg2) {
                int p = arg0.getProgress();
                // As with the minimum radius, bp gets p / 100 and the label gets p unchanged.
                bp.mOpaque = p / 100.0f;
                textViewOpaque.setText(String.valueOf(p) + " %");
            }
        });

        // The branch depends on the visibility that setOption gave cb0. For a toggle or a hidden
        // row the checkbox is still VISIBLE, so the checkbox listener is attached. A slider row
        // has a GONE checkbox, so the slider listener is attached.
        if (cb0.getVisibility() == View.VISIBLE) {
            cb0.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // A checkbox change goes to bp, the native option and the preview, as the
                    // slider path does.
                    bp.mOptionBs0 = boolToValue(isChecked);
                    MainActivity.nSetBrushOption(0, bp.mOptionBs0);
                    bpv.updatePreview();
                    bpv.invalidate();
                }
            });
        } else {
            // Slider option: the same two-step pattern as the size slider, but every reading adds
            // the option's native minimum back onto the progress.
            sl0.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStopTrackingTouch(SeekBar arg0) {
                    // The value sent is progress plus min, undoing the shift from setOption. With
                    // min -5 and progress 7, option 0 is set to 2.
                    int v = arg0.getProgress() + MainActivity.nGetBrushOptionMin(0);
                    MainActivity.nSetBrushOption(0, v);
                    bpv.updatePreview();
                    bpv.invalidate();
                }
                @Override
                public void onStartTrackingTouch(SeekBar arg0) {
                }
                @Override
                public void onProgressChanged(SeekBar arg0, int arg1, boolean arg2) {
                    // bp holds the real option value, not the shifted progress, and the label
                    // shows that same value.
                    int v = arg0.getProgress() + MainActivity.nGetBrushOptionMin(0);
                    bp.mOptionBs0 = v;
                    value0.setText(String.valueOf(v));
                }
            });
        }
        // Option 1 is wired the same way as option 0, using index 1 and field mOptionBs1.
        if (cb1.getVisibility() == View.VISIBLE) {
            cb1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    bp.mOptionBs1 = boolToValue(isChecked);
                    MainActivity.nSetBrushOption(1, bp.mOptionBs1);
                    bpv.updatePreview();
                    bpv.invalidate();
                }
            });
        } else {
            sl1.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStopTrackingTouch(SeekBar arg0) {
                    // The minimum is read again from the native side on each release rather than
                    // kept from setOption.
                    int v = arg0.getProgress() + MainActivity.nGetBrushOptionMin(1);
                    MainActivity.nSetBrushOption(1, v);
                    bpv.updatePreview();
                    bpv.invalidate();
                }
                @Override
                public void onStartTrackingTouch(SeekBar arg0) {
                }
                @Override
                public void onProgressChanged(SeekBar arg0, int arg1, boolean arg2) {
                    int v = arg0.getProgress() + MainActivity.nGetBrushOptionMin(1);
                    bp.mOptionBs1 = v;
                    value1.setText(String.valueOf(v));
                }
            });
        }
        // Option 2 is wired the same way, with index 2 and mOptionBs2.
        if (cb2.getVisibility() == View.VISIBLE) {
            cb2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    bp.mOptionBs2 = boolToValue(isChecked);
                    MainActivity.nSetBrushOption(2, bp.mOptionBs2);
                    bpv.updatePreview();
                    bpv.invalidate();
                }
            });
        } else {
            sl2.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStopTrackingTouch(SeekBar arg0) {
                    int v = arg0.getProgress() + MainActivity.nGetBrushOptionMin(2);
                    MainActivity.nSetBrushOption(2, v);
                    bpv.updatePreview();
                    bpv.invalidate();
                }
                @Override
                public void onStartTrackingTouch(SeekBar arg0) {
                }
                @Override
                public void onProgressChanged(SeekBar arg0, int arg1, boolean arg2) {
                    int v = arg0.getProgress() + MainActivity.nGetBrushOptionMin(2);
                    bp.mOptionBs2 = v;
                    value2.setText(String.valueOf(v));
                }
            });
        }
        // Option 3 is wired the same way, with index 3 and mOptionBs3.
        if (cb3.getVisibility() == View.VISIBLE) {
            cb3.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    bp.mOptionBs3 = boolToValue(isChecked);
                    MainActivity.nSetBrushOption(3, bp.mOptionBs3);
                    bpv.updatePreview();
                    bpv.invalidate();
                }
            });
        } else {
            sl3.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStopTrackingTouch(SeekBar arg0) {
                    int v = arg0.getProgress() + MainActivity.nGetBrushOptionMin(3);
                    MainActivity.nSetBrushOption(3, v);
                    bpv.updatePreview();
                    bpv.invalidate();
                }
                @Override
                public void onStartTrackingTouch(SeekBar arg0) {
                }
                @Override
                public void onProgressChanged(SeekBar arg0, int arg1, boolean arg2) {
                    int v = arg0.getProgress() + MainActivity.nGetBrushOptionMin(3);
                    bp.mOptionBs3 = v;
                    value3.setText(String.valueOf(v));
                }
            });
        }
        // Option 4 is wired the same way, with index 4 and mOptionBs4.
        if (cb4.getVisibility() == View.VISIBLE) {
            cb4.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    bp.mOptionBs4 = boolToValue(isChecked);
                    MainActivity.nSetBrushOption(4, bp.mOptionBs4);
                    bpv.updatePreview();
                    bpv.invalidate();
                }
            });
        } else {
            sl4.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStopTrackingTouch(SeekBar arg0) {
                    int v = arg0.getProgress() + MainActivity.nGetBrushOptionMin(4);
                    MainActivity.nSetBrushOption(4, v);
                    bpv.updatePreview();
                    bpv.invalidate();
                }
                @Override
                public void onStartTrackingTouch(SeekBar arg0) {
                }
                @Override
                public void onProgressChanged(SeekBar arg0, int arg1, boolean arg2) {
                    int v = arg0.getProgress() + MainActivity.nGetBrushOptionMin(4);
                    bp.mOptionBs4 = v;
                    value4.setText(String.valueOf(v));
                }
            });
        }
        // Option 5 is wired the same way, with index 5 and mOptionBs5.
        if (cb5.getVisibility() == View.VISIBLE) {
            cb5.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    bp.mOptionBs5 = boolToValue(isChecked);
                    MainActivity.nSetBrushOption(5, bp.mOptionBs5);
                    bpv.updatePreview();
                    bpv.invalidate();
                }
            });
        } else {
            sl5.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStopTrackingTouch(SeekBar arg0) {
                    int v = arg0.getProgress() + MainActivity.nGetBrushOptionMin(5);
                    MainActivity.nSetBrushOption(5, v);
                    bpv.updatePreview();
                    bpv.invalidate();
                }
                @Override
                public void onStartTrackingTouch(SeekBar arg0) {
                }
                @Override
                public void onProgressChanged(SeekBar arg0, int arg1, boolean arg2) {
                    int v = arg0.getProgress() + MainActivity.nGetBrushOptionMin(5);
                    bp.mOptionBs5 = v;
                    value5.setText(String.valueOf(v));
                }
            });
        }
        // Option 6 is wired the same way, with index 6 and mOptionBs6.
        if (cb6.getVisibility() == View.VISIBLE) {
            cb6.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    bp.mOptionBs6 = boolToValue(isChecked);
                    MainActivity.nSetBrushOption(6, bp.mOptionBs6);
                    bpv.updatePreview();
                    bpv.invalidate();
                }
            });
        } else {
            sl6.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStopTrackingTouch(SeekBar arg0) {
                    int v = arg0.getProgress() + MainActivity.nGetBrushOptionMin(6);
                    MainActivity.nSetBrushOption(6, v);
                    bpv.updatePreview();
                    bpv.invalidate();
                }
                @Override
                public void onStartTrackingTouch(SeekBar arg0) {
                }
                @Override
                public void onProgressChanged(SeekBar arg0, int arg1, boolean arg2) {
                    int v = arg0.getProgress() + MainActivity.nGetBrushOptionMin(6);
                    bp.mOptionBs6 = v;
                    value6.setText(String.valueOf(v));
                }
            });
        }
        // Option 7 is wired the same way, with index 7 and mOptionBs7.
        if (cb7.getVisibility() == View.VISIBLE) {
            cb7.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    bp.mOptionBs7 = boolToValue(isChecked);
                    MainActivity.nSetBrushOption(7, bp.mOptionBs7);
                    bpv.updatePreview();
                    bpv.invalidate();
                }
            });
        } else {
            sl7.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStopTrackingTouch(SeekBar arg0) {
                    int v = arg0.getProgress() + MainActivity.nGetBrushOptionMin(7);
                    MainActivity.nSetBrushOption(7, v);
                    bpv.updatePreview();
                    bpv.invalidate();
                }
                @Override
                public void onStartTrackingTouch(SeekBar arg0) {
                }
                @Override
                public void onProgressChanged(SeekBar arg0, int arg1, boolean arg2) {
                    int v = arg0.getProgress() + MainActivity.nGetBrushOptionMin(7);
                    bp.mOptionBs7 = v;
                    value7.setText(String.valueOf(v));
                }
            });
        }
        // Option 8 is wired the same way, with index 8 and mOptionBs8.
        if (cb8.getVisibility() == View.VISIBLE) {
            cb8.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    bp.mOptionBs8 = boolToValue(isChecked);
                    MainActivity.nSetBrushOption(8, bp.mOptionBs8);
                    bpv.updatePreview();
                    bpv.invalidate();
                }
            });
        } else {
            sl8.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStopTrackingTouch(SeekBar arg0) {
                    int v = arg0.getProgress() + MainActivity.nGetBrushOptionMin(8);
                    MainActivity.nSetBrushOption(8, v);
                    bpv.updatePreview();
                    bpv.invalidate();
                }
                @Override
                public void onStartTrackingTouch(SeekBar arg0) {
                }
                @Override
                public void onProgressChanged(SeekBar arg0, int arg1, boolean arg2) {
                    int v = arg0.getProgress() + MainActivity.nGetBrushOptionMin(8);
                    bp.mOptionBs8 = v;
                    value8.setText(String.valueOf(v));
                }
            });
        }
        // Option 9, the last row, is wired the same way, with index 9 and mOptionBs9.
        if (cb9.getVisibility() == View.VISIBLE) {
            cb9.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    bp.mOptionBs9 = boolToValue(isChecked);
                    MainActivity.nSetBrushOption(9, bp.mOptionBs9);
                    bpv.updatePreview();
                    bpv.invalidate();
                }
            });
        } else {
            sl9.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStopTrackingTouch(SeekBar arg0) {
                    int v = arg0.getProgress() + MainActivity.nGetBrushOptionMin(9);
                    MainActivity.nSetBrushOption(9, v);
                    bpv.updatePreview();
                    bpv.invalidate();
                }
                @Override
                public void onStartTrackingTouch(SeekBar arg0) {
                }
                @Override
                public void onProgressChanged(SeekBar arg0, int arg1, boolean arg2) {
                    int v = arg0.getProgress() + MainActivity.nGetBrushOptionMin(9);
                    bp.mOptionBs9 = v;
                    value9.setText(String.valueOf(v));
                }
            });
        }

        // Called once, after all rows are filled and wired, with the root view of the dialog.
        enableDisable(view);

        Button b1 = (Button)view.findViewById(R.id.buttonBrushScriptOk);
        // OK writes only the name. Every other value is already in bp, and sliders and checkboxes
        // already sent theirs to the native side. A slider still being dragged has not been sent
        // yet, because sending happens only on release.
        b1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bp.mName = et.getText().toString();
                // Fetches the activity again instead of using the act captured above; both refer
                // to the host activity.
                MainActivity act = (MainActivity)getActivity();
                // Refreshes the option panel and the option springs so they show the edited brush
                // before the dialog closes.
                act.mView.UI().UITab().panelOption().updatePanel();
                act.mView.UI().UISmart().option().updateAllSpring();
                dismiss();
            }
        });
        Button b2 = (Button)view.findViewById(R.id.buttonBrushScriptCancel);
        b2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel for a new brush removes it from the panel outright, so there is nothing
                // to restore, and it refreshes the springs as OK does.
                if (mNewBrush) {
                    MainActivity act = (MainActivity)getActivity();
                    act.mView.UI().UITab().panelOption().removeCurrentBrush();
                    act.mView.UI().UISmart().option().updateAllSpring();
                } else {
                    // For an existing brush, bp gets every value from the snapshot back. setNative
                    // follows because slider releases and checkbox changes have already sent edits
                    // to the native side through MainActivity setters.
                    bp.getProperty(bpCopy);
                    bp.setNative();
                }
                dismiss();
            }
        });

        // Returns the inflated layout with every row, label and listener set up; the dialog shows
        // it as its content.
        return view;
    }
}
