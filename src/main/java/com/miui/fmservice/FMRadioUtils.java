package com.miui.fmservice;

import com.miui.fmradio.Utils;

/**
 * Converts between the app's stations (100 kHz units, 1015) and the tuner's frequencies in MHz
 * (101.5f).
 */
public class FMRadioUtils {

    public static boolean isValidStation(int station) {
        return Utils.isValidFrequency(station);
    }

    public static float computeFrequency(int station) {
        return station / 10f;
    }

    /**
     * Rounds, as 101.7f * 10 may fall just short of 1017.
     */
    public static int computeStation(float frequency) {
        return Math.round(frequency * 10);
    }
}
