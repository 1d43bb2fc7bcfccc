/*
 * Turns media-button key events into app broadcasts while no call is active. Stop maps to a quit
 * action, headset hook and play/pause to mute, and next and previous to seeks. Only the key
 * release sends the broadcast, so one press yields one command. Handled media-button intents are
 * then aborted so later receivers of the ordered broadcast do not act on them.
 */
package com.miui.fmradio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;

public class MediaButtonIntentReceiver extends BroadcastReceiver {
    private static final String TAG = "com.miui.fmradio.MediaButtonIntentReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        String intentAction = intent.getAction();
        Log.d(TAG, "come in action:" + intentAction);

        TelephonyManager telephonyManager = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        int state = telephonyManager.getCallState();

        // During a ringing or active call nothing is sent or aborted, which leaves the button to
        // other receivers.
        if (state == TelephonyManager.CALL_STATE_IDLE) {
            Log.d(TAG, "handle action:" + intentAction);
            String command = null;
            if (Intent.ACTION_MEDIA_BUTTON.equals(intentAction)) {
                KeyEvent event = (KeyEvent) intent
                        .getParcelableExtra(Intent.EXTRA_KEY_EVENT);

                // An intent without a key event returns early, without sending or aborting.
                if (null == event) {
                    return;
                }

                int keycode = event.getKeyCode();
                int actionEvent = event.getAction();

                switch (keycode) {
                    case KeyEvent.KEYCODE_MEDIA_STOP:
                        command = "com.miui.fmradio.quit";
                        break;
                    case KeyEvent.KEYCODE_HEADSETHOOK:
                    case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                        command = "com.miui.fmradio.mute";
                        break;
                    case KeyEvent.KEYCODE_MEDIA_NEXT:
                        command = "com.miui.fmradio.seeknext";
                        break;
                    case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                        command = "com.miui.fmradio.seekprevious";
                        break;
                }

                Log.d(TAG, "actionEvent:" + actionEvent);
                Log.d(TAG, "eventRepeatCount:" + event.getRepeatCount());
                Log.d(TAG, "command:" + command);
                // Only the key release triggers the command
                if (command != null) {
                    if (actionEvent == KeyEvent.ACTION_UP) {
                        context.sendBroadcast(new Intent(command));
                    }
                }
                // Aborts even for unmapped keys and key-down events, so the whole press is taken
                // from later receivers.
                this.abortBroadcast();
            }
        }
    }

}
