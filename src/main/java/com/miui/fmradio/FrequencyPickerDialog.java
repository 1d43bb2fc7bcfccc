/*
 * Shows an FM frequency picker dialog with two wheels, one for the whole MHz part and one for a
 * single tenth digit from 0 to 9, held between the maximum and minimum passed in. Each wheel
 * change reads the combined frequency back, clamps it, narrows the tenth wheel at the ends of the
 * MHz range, and refreshes the title. Both buttons share the caller's click listener, which can
 * read the choice through getFrequency.
 */
package com.miui.fmradio;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.NumberPicker;

public class FrequencyPickerDialog extends AlertDialog implements NumberPicker.OnValueChangeListener{
    private NumberPicker mMHzPicker;
    private NumberPicker mKHzPicker;
    private int mMaxFreq;
    private int mMinFreq;

    protected FrequencyPickerDialog(Context context, int maxFreq, int minFreq, int currentFrequency, DialogInterface.OnClickListener oc) {
        super(context);
        View view = getLayoutInflater().inflate(R.layout.frequency_picker_dialog, null);
        setView(view);
        mMaxFreq = maxFreq;
        mMinFreq = minFreq;
        mMHzPicker = (NumberPicker) view.findViewById(R.id.number_mhz);
        mKHzPicker = (NumberPicker) view.findViewById(R.id.number_khz);
        mMHzPicker.setOnValueChangedListener(this);
        mKHzPicker.setOnValueChangedListener(this);
        //Init the values.
        mMHzPicker.setMaxValue(Utils.getMHZ(maxFreq));
        mMHzPicker.setMinValue(Utils.getMHZ(minFreq));
        mKHzPicker.setMaxValue(9);
        mKHzPicker.setMinValue(0);
        // The tenth wheel keeps its full 0 to 9 range here, because updatePickers first runs only
        // after the user changes a wheel.
        setFrequency(currentFrequency);
        mMHzPicker.setWrapSelectorWheel(false);
        setButton(DialogInterface.BUTTON_NEGATIVE,
                getContext().getString(android.R.string.cancel), oc);
        setButton(DialogInterface.BUTTON_POSITIVE, getContext()
                .getString(R.string.set), oc);
        updateTitle();
    }

    @Override
    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
        //Double-check the real value
        setFrequency(getFrequency());
        updatePickers();
        updateTitle();
    }

    private void updatePickers() {
        // At the lowest MHz value, the tenth wheel starts at the tenth digit of Utils' minimum
        // frequency, and wrapping is turned off.
        if (mMHzPicker.getValue() == mMHzPicker.getMinValue()) {
            mKHzPicker.setMaxValue(9);
            int k = Utils.getKHZ(Utils.getMinFrequency());
            mKHzPicker.setMinValue(k);
            if (k != 0) {
                //Workaround, so the UI will update
                mKHzPicker.setWrapSelectorWheel(false);
                mKHzPicker.invalidate();
            }
        } else if (mMHzPicker.getValue() == mMHzPicker.getMaxValue()) {
            mKHzPicker.setMinValue(0);
            int k = Utils.getKHZ(Utils.getMaxFrequency());
            mKHzPicker.setMaxValue(k);
            if (k != 9) {
                mKHzPicker.setWrapSelectorWheel(false);
                mKHzPicker.invalidate();
            }
        } else {
            // Between the two ends, all ten digits can be picked, and the wheel wraps around.
            mKHzPicker.setMinValue(0);
            mKHzPicker.setMaxValue(9);
            mKHzPicker.setWrapSelectorWheel(true);
            mKHzPicker.invalidate();
        }
    }

    /**
     * Clamps to the dialog's range, then writes the wheels only when the clamped value differs
     * from what they already show, so an in-range value leaves them untouched.
     */
    private void setFrequency(int frequency) {
        if (frequency > mMaxFreq) {
            frequency = mMaxFreq;
        } else if (frequency < mMinFreq) {
            frequency = mMinFreq;
        }
        if (frequency != getFrequency()) {
            mMHzPicker.setValue(Utils.getMHZ(frequency));
            mKHzPicker.setValue(Utils.getKHZ(frequency));
        }
    }

    private void updateTitle() {
        // Shows the wheels as MHz, then a dot, then the tenth digit; for example, 98 and 5 give
        // "98.5".
        setTitle(getContext().getString(R.string.title_select_station,
                mMHzPicker.getValue() + "." + mKHzPicker.getValue()));
    }

    public int getFrequency() {
        return Utils.getFrequency(mMHzPicker.getValue(), mKHzPicker.getValue());
    }
}
