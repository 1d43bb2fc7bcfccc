/*
 * An alert dialog that either adds a station from a typed frequency and label or renames an
 * existing station, then reports the result to an EditStationListener when OK is pressed. The
 * public constructor always starts without the error flag. onCreate picks one of two layouts, sets
 * hints and title, and wires the OK button. When adding, a frequency outside the allowed range
 * opens a fresh dialog through the private constructor with the error flag set, carrying the typed
 * label in a StationItem with frequency 0.
 */
package com.miui.fmradio;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;

public class StationEditDialog extends AlertDialog {
    private CheckBox mFavorCheckBox;
    private EditText mFreq;
    private boolean mHasFavorChekc;
    private boolean mHasFreqError;
    private boolean mIsAddNewStation;
    private EditText mLabel;
    private EditStationListener mListener;
    private StationItem mStationItem;

    public interface EditStationListener {
        void onStationChanged(int frequency, String label, boolean favorite);
    }

    public StationEditDialog(Context context, boolean addNewStation, boolean isFavorite, StationItem mStationItem, EditStationListener listener) {
        this(context, addNewStation, false, isFavorite, mStationItem, listener);
    }

    /**
     * Only the OK handler calls this with hasFreqErr true. mStationItem is read when editing or
     * when hasFreqErr is set, and is not read in a plain add.
     */
    private StationEditDialog(Context context, boolean addNewStation, boolean hasFreqErr, boolean isFavorite, StationItem mStationItem, EditStationListener listener) {
        super(context);
        this.mStationItem = mStationItem;
        this.mListener = listener;
        this.mIsAddNewStation = addNewStation;
        this.mHasFreqError = hasFreqErr;
        this.mHasFavorChekc = isFavorite;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        View layout;
        if (this.mIsAddNewStation) {
            layout = getLayoutInflater().inflate(R.layout.station_add_dialog, null);
            this.mFreq = (EditText) layout.findViewById(R.id.station_freq);
            // The hint shows the allowed range, built from Utils' minimum and maximum frequencies.
            this.mFreq.setHint(getContext().getString(R.string.hint_frequency, Utils.formatFrequency(Utils.getMinFrequency()), Utils.formatFrequency(Utils.getMaxFrequency())));
            this.mLabel = (EditText) layout.findViewById(R.id.station_label);
            this.mLabel.setHint(R.string.hint_label);
            setTitle(R.string.menu_new_station);
            if (this.mHasFreqError) {
                setMessage(getContext().getString(R.string.alert_invalid_frequency));
                // Restores the label typed before the rejected attempt; the frequency field starts
                // empty again.
                this.mLabel.setText(this.mStationItem.label);
            }
        } else {
            layout = getLayoutInflater().inflate(R.layout.station_edit_dialog, null);
            this.mLabel = (EditText) layout.findViewById(R.id.station_label);
            // The current label is a hint rather than text, so an untouched field reads as empty
            // and keeps the old label on OK.
            this.mLabel.setHint(this.mStationItem.label);
            setTitle(getContext().getString(R.string.frequency_mhz_fomart, Utils.formatFrequency(this.mStationItem.frequency)));
        }
        this.mFavorCheckBox = (CheckBox) layout.findViewById(R.id.station_favor_check);
        // The checkbox is only made visible when isFavorite was passed as true; otherwise it keeps
        // the layout's own visibility.
        if (this.mHasFavorChekc) {
            this.mFavorCheckBox.setVisibility(View.VISIBLE);
        }
        setView(layout);
        // A null listener lets Cancel simply dismiss the dialog.
        setButton(DialogInterface.BUTTON_NEGATIVE, getContext().getString(android.R.string.cancel), (DialogInterface.OnClickListener) null);
        setButton(DialogInterface.BUTTON_POSITIVE, getContext().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // A checkbox that is not visible yields false even if it is checked.
                boolean isFavorite = StationEditDialog.this.mFavorCheckBox.getVisibility() == View.VISIBLE
                        && StationEditDialog.this.mFavorCheckBox.isChecked();
                if (StationEditDialog.this.mIsAddNewStation) {
                    // Text that won't parse, such as "abc", leaves 0.0f, which then faces the same
                    // range check as any typed value.
                    float freq = 0.0f;
                    try {
                        freq = Float.parseFloat(StationEditDialog.this.mFreq.getText().toString());
                    } catch (NumberFormatException e) {
                    }
                    int fmfreq = Utils.getFrequency(freq);
                    String label = StationEditDialog.this.mLabel.getText().toString();
                    // Both bounds are inclusive, so the exact minimum and maximum are accepted.
                    if (fmfreq < Utils.getMinFrequency() || fmfreq > Utils.getMaxFrequency()) {
                        // Reopen the dialog with an error message, keeping the typed label
                        new StationEditDialog(StationEditDialog.this.getContext(), StationEditDialog.this.mIsAddNewStation, true, StationEditDialog.this.mHasFavorChekc, new StationItem(0, label), StationEditDialog.this.mListener).show();
                    } else if (StationEditDialog.this.mListener != null) {
                        // An empty label is replaced by the new_frequency string before the
                        // listener sees it.
                        if (TextUtils.isEmpty(label)) {
                            label = StationEditDialog.this.getContext().getString(R.string.new_frequency);
                        }
                        StationEditDialog.this.mListener.onStationChanged(fmfreq, label, isFavorite);
                    }
                } else {
                    String label = StationEditDialog.this.mLabel.getText().toString();
                    // An empty field means the user kept the old label, which is passed back
                    // unchanged.
                    if (TextUtils.isEmpty(label)) {
                        label = StationEditDialog.this.mStationItem.label;
                    }
                    StationEditDialog.this.mListener.onStationChanged(StationEditDialog.this.mStationItem.frequency, label, isFavorite);
                }
            }
        });
        // Show the soft keyboard when the dialog opens
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        // setView and both buttons must be set before this call, because AlertDialog builds its
        // content from them here.
        super.onCreate(savedInstanceState);
    }
}
