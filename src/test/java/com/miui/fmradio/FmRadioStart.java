package com.miui.fmradio;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.miui.fmservice.FmService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Start command of the FM screen (not a test):
 * mvn -q test -Dtest=FmRadioStart [-Dfm.stations=88.1,101.7]
 * starts FmRadioActivity as the launcher does, with the tuner stand-in and the given stations on
 * air, seeks up once, and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class FmRadioStart {

    @Test
    public void start() throws Exception {
        FmHost host = new FmHost(System.getProperty(FmService.PROPERTY_STATIONS, ""),
                Utils.getDefaultFrequency());
        print("Started", host);
        host.click(R.id.btn_seekforward);
        print("After seek up", host);
    }

    private static void print(String when, FmHost host) {
        StringBuilder out = new StringBuilder(when + ": " + host.activity.getTitle() + "\n");
        walk(host.activity.findViewById(android.R.id.content), out);
        System.out.print(out);
    }

    static void walk(View v, StringBuilder out) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.append("  ").append(((TextView) v).getText().toString().trim()).append('\n');
        } else if (v instanceof ImageView && v.getContentDescription() != null) {
            out.append("  [").append(v.getContentDescription()).append("]\n");
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                walk(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }
}
