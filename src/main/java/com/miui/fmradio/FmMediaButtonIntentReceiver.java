package com.miui.fmradio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

/**
 * The media-button receiver that FmLocalService registers with the audio manager. It hands each
 * press on, once, to FmLocalService's listener as com.miui.fmradio.action.MEDIA_BUTTON; the
 * release and the repeats of a held key are dropped, since the listener toggles on every event.
 */
public class FmMediaButtonIntentReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
            KeyEvent event = (KeyEvent) intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            if (event != null && event.getAction() == KeyEvent.ACTION_DOWN
                    && event.getRepeatCount() == 0) {
                Intent i = new Intent("com.miui.fmradio.action.MEDIA_BUTTON");
                i.setPackage(context.getPackageName());
                i.putExtra(Intent.EXTRA_KEY_EVENT, event);
                context.sendBroadcast(i);
            }
        }
    }
}
