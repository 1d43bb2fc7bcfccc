package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.Collections;
import java.util.UUID;

/**
 * Stand-in for the push SDK's client, which no registry serves. There is no push server: this
 * class is the push service. Registration gives the app a registration id, kept until
 * unregisterPush; each command is answered to the app's PushMessageReceiver by a broadcast (see
 * PushMessageReceiver), with result 0, or RESULT_ERROR when the app is not registered or the
 * alias or topic is empty.
 */
public class MiPushClient {
    public static final String COMMAND_REGISTER = "register";
    public static final String COMMAND_SET_ALIAS = "set-alias";
    public static final String COMMAND_UNSET_ALIAS = "unset-alias";
    public static final String COMMAND_SUBSCRIBE_TOPIC = "subscribe-topic";
    public static final String COMMAND_UNSUBSCRIBE_TOPIC = "unsubscribe-topic";
    public static final long RESULT_ERROR = 1;

    private static final String PREFS = "mipush_client";
    private static final String KEY_REG_ID = "reg_id";

    public static void registerPush(Context context, String appId, String appKey) {
        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(appKey)) {
            answer(context, COMMAND_REGISTER, null, RESULT_ERROR);
            return;
        }
        SharedPreferences prefs = prefs(context);
        String regId = prefs.getString(KEY_REG_ID, null);
        if (regId == null) {
            regId = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_REG_ID, regId).apply();
        }
        answer(context, COMMAND_REGISTER, regId, 0);
    }

    public static void unregisterPush(Context context) {
        prefs(context).edit().remove(KEY_REG_ID).apply();
        Logger.log("unregistered");
    }

    public static void setAlias(Context context, String alias, String category) {
        answerIfRegistered(context, COMMAND_SET_ALIAS, alias);
    }

    public static void unsetAlias(Context context, String alias, String category) {
        answerIfRegistered(context, COMMAND_UNSET_ALIAS, alias);
    }

    public static void subscribe(Context context, String topic, String category) {
        answerIfRegistered(context, COMMAND_SUBSCRIBE_TOPIC, topic);
    }

    private static void answerIfRegistered(Context context, String command, String argument) {
        boolean ok = prefs(context).contains(KEY_REG_ID) && !TextUtils.isEmpty(argument);
        answer(context, command, argument, ok ? 0 : RESULT_ERROR);
    }

    private static void answer(Context context, String command, String argument, long resultCode) {
        MiPushCommandMessage message = new MiPushCommandMessage(command,
                Collections.singletonList(argument), resultCode);
        Logger.log(message.toString());
        context.sendBroadcast(new Intent(PushMessageReceiver.ACTION_RECEIVE)
                .setPackage(context.getPackageName())
                .putExtra(PushMessageReceiver.EXTRA_COMMAND, message));
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
