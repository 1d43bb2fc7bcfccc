/*
 * Stand-in for the platform framework's miui.analytics.Analytics, the vendor's usage analytics
 * service (not served by any registry, and not rebuilt): events are written to the log only.
 */
package miui.analytics;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class Analytics {

    private static final String TAG = "Analytics";
    private static final Analytics INSTANCE = new Analytics();

    private Analytics() {
    }

    public static Analytics getInstance() {
        return INSTANCE;
    }

    public void startSession(Context context) {
    }

    public void trackEvent(String id, long value) {
        Log.d(TAG, id + "=" + value);
    }

    public void trackEvent(String id, Map<String, String> params) {
        Log.d(TAG, id + " " + params);
    }

    public void endSession() {
    }
}
