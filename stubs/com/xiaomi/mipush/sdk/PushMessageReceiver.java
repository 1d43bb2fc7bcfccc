package com.xiaomi.mipush.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for the push SDK's receiver base, which no registry serves. The app declares its
 * subclass in the manifest for the action ACTION_RECEIVE; a broadcast carrying EXTRA_COMMAND
 * (a MiPushCommandMessage, sent by MiPushClient) reaches onCommandResult, one carrying
 * EXTRA_MESSAGE (a MiPushMessage, a pushed message) reaches onReceiveMessage.
 */
public abstract class PushMessageReceiver extends BroadcastReceiver {
    public static final String ACTION_RECEIVE = "com.xiaomi.mipush.sdk.RECEIVE";
    public static final String EXTRA_COMMAND = "command";
    public static final String EXTRA_MESSAGE = "message";

    @Override
    public final void onReceive(Context context, Intent intent) {
        Object command = intent.getSerializableExtra(EXTRA_COMMAND);
        if (command instanceof MiPushCommandMessage) {
            onCommandResult(context, (MiPushCommandMessage) command);
        } else if (intent.hasExtra(EXTRA_MESSAGE)) {
            onReceiveMessage(context, (MiPushMessage) intent.getSerializableExtra(EXTRA_MESSAGE));
        }
    }

    public void onReceiveMessage(Context context, MiPushMessage message) {
    }

    public void onCommandResult(Context context, MiPushCommandMessage message) {
    }
}
