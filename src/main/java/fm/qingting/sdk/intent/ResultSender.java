/*
 * Broadcasts a result as an Intent with a fixed action, carrying an integer "type" and a string
 * "result" extra.
 */
package fm.qingting.sdk.intent;

import android.content.Context;
import android.content.Intent;

public class ResultSender {
    public static void sendResult(Context context, int type, String result) {
        // Without a Context nothing can be sent, so the call quietly does nothing.
        if (context == null) {
            return;
        }

        Intent mIntent = new Intent();
        mIntent.setAction("fm.qingting.sdk.notification");
        mIntent.putExtra("type", type);
        mIntent.putExtra("result", result);
        context.sendBroadcast(mIntent);

    }
}
