/*
 * Holds a station's integer frequency, its label and a favorite flag; the two-argument constructor
 * sets favorite to false.
 */
package com.miui.fmradio;

public class StationItem {
    int frequency;
    String label;
    boolean favorite;

    public StationItem(int mFreq, String mLabel) {
        this(mFreq, mLabel, false);
    }

    public StationItem(int mFreq, String mLabel, boolean isFavorite) {
        frequency = mFreq;
        label = mLabel;
        favorite = isFavorite;
    }
}
