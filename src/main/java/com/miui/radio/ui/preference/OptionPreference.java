package com.miui.radio.ui.preference;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;

/**
 * A row that opens a choice of options when tapped (its click listener shows the choice).
 */
public class OptionPreference extends Preference {
    public OptionPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
