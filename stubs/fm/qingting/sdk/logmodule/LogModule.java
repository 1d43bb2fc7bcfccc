/*
 * Stand-in for the Qingting SDK's LogModule (not served by any registry), which uploads play
 * logs to the vendor's analytics server. That is not rebuilt: the logs are written to the log only.
 */
package fm.qingting.sdk.logmodule;

import android.content.Context;
import android.util.Log;

public final class LogModule {

    private static final String TAG = "LogModule";
    private static final LogModule INSTANCE = new LogModule();

    private LogModule() {
    }

    public static LogModule getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
    }

    public void send(String type, String log) {
        Log.d(TAG, type + ": " + log);
    }
}
