package com.miui.fmradio;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Start command of the older FM screen (not a test):
 * mvn -q test -Dtest=FMRadioMainStart [-Dfm.stations=88.1,101.7]
 * starts FMRadioMain by an explicit intent, with the chip's stand-in library and the given
 * stations on air, seeks up once, and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {HeadsetAudioSystem.class, PlatformViewAnimator.class})
public class FMRadioMainStart {

    @Test
    public void start() throws Exception {
        FMRadioMainHost host = new FMRadioMainHost(System.getProperty("fm.stations", ""),
                FMRadioUtils.LOW_FREQUENCY);
        print("Started", host);
        host.click(R.id.btn_seekforward);
        print("After seek up", host);
    }

    private static void print(String when, FMRadioMainHost host) {
        StringBuilder out = new StringBuilder(when + ": " + host.activity.getTitle() + "\n  "
                + host.shownFrequency() + " MHz\n");
        FmRadioStart.walk(host.activity.findViewById(android.R.id.content), out);
        System.out.print(out);
    }
}
