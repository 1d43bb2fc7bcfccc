/*
 * Converts and checks FM frequencies stored as ints in units of 100 kHz, so 876 stands for 87.6
 * MHz. formatFrequency splits such a value into MHz and tenths through getMHZ and getKHZ,
 * isValidFrequency bounds it to 870..1080, and getFrequency builds it back from parts or from a
 * float. Audio-path and error-code constants are kept here too.
 */
package com.miui.fmradio;

import java.util.Locale;

public class Utils {

    /**
     * If you are using MediaPlayer to play streaming media, you must define
     * this.
     */
    public static final int FRAMEWORK_STREAM_FM = 10;

    /**
     * If you are using AudioRecord to play stream media, you must define this.
     */
    public static final int FRAMEWORK_AUDIOSOURCE_FM = 99;

    public static final int AUDIO_PATH_HEADSET = 1;

    public static final int AUDIO_PATH_SPEAKER = 2;

    public static final int ERROR_UNKNOWN = 0;

    public static final int ERROR_START_FAILED = 1;

    public static final int ERROR_STOP_FAILED = 2;

    public static final int ERROR_TUNE_FAILED = 3;

    public static final int ERROR_DONOT_SUPPORT = 4;

    private static final int FREQ_STEP_50KHZ = 0;

    private static final int FREQ_STEP_100KHZ = 1;

    private static final int BASE_MHZ = 10; // Unit: MHz
  
    private static final int BASE_KHZ = 1; // Unit: KHz

    private static final int BASE_STEP_100KHZ = 10; // Unit: 100KHz

    private static final int BASE_FREQUENCY = 100; // Unit 100KHz

    private static final int MIN_FREQUENCY = 870; // Unit 100KHz

    private static final int MAX_FREQUENCY = 1080; // Unit 100KHz

    public static final String formatFrequency(int freq) {
        // %3d pads the MHz part to three characters: 876 gives 87 and 6, formatted as " 87.6",
        // while 1080 gives "108.0".
        return String.format(Locale.US, "%3d.%d", getMHZ(freq), getKHZ(freq));
    }

    public static final boolean isValidFrequency(int freq) {
        // Both bounds are inclusive.
        return (freq <= getMaxFrequency() && freq >= getMinFrequency());
    }

    private static int getBaseMHZ() {
    	return 10;
    }

    private static int getBaseKHZ() {
    	return 1;
    }

    private static int getBaseStep() {
    	return 10;
    }

    public static final int getMaxFrequency() {
        return MAX_FREQUENCY;
    }

    public static final int getMinFrequency() {
        return MIN_FREQUENCY;
    }

    public static final int getMHZ(int frequency) {
        return frequency / getBaseMHZ();
    }

    /**
     * Dividing by 1 leaves the value unchanged, so this is the last digit, the tenths of a MHz;
     * 1013 gives 3.
     */
    public static final int getKHZ(int frequency) {
        // for 100khz
        return (frequency / getBaseKHZ() % getBaseStep());
    }

    /**
     * Reverses getMHZ and getKHZ: 87 and 6 give 876.
     */
    public static final int getFrequency(int mhz, int khz) {
        return (mhz * getBaseMHZ() + khz * getBaseKHZ());
    }

    public static final int getFrequency(float freq) {
        // The cast truncates toward zero rather than rounding.
        return (int) (freq * 10);
    }

    /**
     * Always reports the 100 kHz step constant, which is 1.
     */
    public static final int getFrequencyStep() {
        return FREQ_STEP_100KHZ;
    }

    public static final int getDefaultFrequency() {
        return 876;
    }

    /**
     * Default frequency, 87.6 MHz.
     */
    private static final int DEFAULT_FREQ = 876;

}
