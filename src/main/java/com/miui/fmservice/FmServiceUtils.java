/*
 * Groups static integer constants, including a frequency range from 87000 to 108000 and a base
 * value of 100.
 */
package com.miui.fmservice;

public class FmServiceUtils {
    public static final int FRAMEWORK_AUDIOSOURCE_FM = 99;
    public static final int FRAMEWORK_STREAM_FM = 10;
    public static final int MAX_FREQUENCY = 108000;
    public static final int MIN_FREQUENCY = 87000;
    public static final int BASE_FREQUENCY = 100;
}
