/*
 * Both methods build the same explicit ComponentName for RadioMediaButtonIntentReceiver in the
 * caller's package, so a register call and its matching unregister refer to one receiver.
 */
package com.miui.radio.service;

import android.content.ComponentName;
import android.content.Context;
import android.media.AudioManager;

import com.miui.radio.utils.RadioMediaButtonIntentReceiver;

/**
 * Registers and unregisters the media button receiver through
 * android.media.AudioManager.registerMediaButtonEventReceiver(ComponentName eventReceiver).
 */
class MediaButtonRegister {

    public static void registerMediaButtonReceiver(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // The package name comes from the passed context, so it must be this app's context for the
        // receiver class to resolve.
        ComponentName componentName = new ComponentName(context.getPackageName(), RadioMediaButtonIntentReceiver.class.getName());
        audioManager.registerMediaButtonEventReceiver(componentName);
    }

    public static void unregisterMediaButtonReceiver(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        ComponentName componentName = new ComponentName(context.getPackageName(), RadioMediaButtonIntentReceiver.class.getName());
        audioManager.unregisterMediaButtonEventReceiver(componentName);
    }
}
