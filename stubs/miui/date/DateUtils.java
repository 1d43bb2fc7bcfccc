package miui.date;

/**
 * Stand-in for the platform framework's date text (miui.date.DateUtils), which no registry
 * serves: relative time ("5 minutes ago", "in 2 days", "Yesterday") from the platform's
 * android.text.format.DateUtils, to the minute, abbreviated when asked.
 */
public class DateUtils {
    public static String formatRelativeTime(long timeMillis, boolean abbreviate) {
        return android.text.format.DateUtils.getRelativeTimeSpanString(timeMillis,
                System.currentTimeMillis(), android.text.format.DateUtils.MINUTE_IN_MILLIS,
                abbreviate ? android.text.format.DateUtils.FORMAT_ABBREV_RELATIVE : 0).toString();
    }
}
