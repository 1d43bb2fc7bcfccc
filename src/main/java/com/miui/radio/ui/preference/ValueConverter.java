package com.miui.radio.ui.preference;

import android.content.Context;

/**
 * Turns a ComboPreference's progress into the text that the preference shows.
 */
public interface ValueConverter {
    CharSequence convert(Context context, int progress);
}
