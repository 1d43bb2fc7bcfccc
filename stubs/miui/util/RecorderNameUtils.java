package miui.util;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Stand-in for the platform framework's miui.util.RecorderNameUtils: an FM recording's file name
 * is the station name, the start time and the extension, e.g. "FM 101.7_20240101_120000.mp3".
 */
public class RecorderNameUtils {

    public static String generatFMRecordName(Context context, String stationName, String extension) {
        String time = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        return stationName + "_" + time + extension;
    }
}
