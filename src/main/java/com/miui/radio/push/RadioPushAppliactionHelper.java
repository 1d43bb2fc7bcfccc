/*
 * Wraps the MiPush client calls for the radio app: registration with the app credentials, alias
 * binding to the signed-in account name, topic subscription, and unregistering on sign-out. The
 * last alias set is kept in the "push_alias" preference. updateRegisterAndAlias compares that
 * stored alias with the current account to decide whether to register, or to unset the alias and
 * unregister. Registration itself happens only in the app's main process, while every register
 * call redirects the SDK logger to MusicLog.
 */
package com.miui.radio.push;

import android.app.ActivityManager;
import android.content.Context;
import android.text.TextUtils;

import com.miui.radio.utils.PreferenceCache;
import com.xiaomi.channel.commonutils.logger.LoggerInterface;
import com.xiaomi.mipush.sdk.Logger;
import com.xiaomi.mipush.sdk.MiPushClient;
import com.xiaomi.music.account.AccountUtils;
import com.xiaomi.music.util.MusicLog;

import java.util.List;

public class RadioPushAppliactionHelper {
    private static final String TAG = "RadioPushAppliactionHelper";

    public static final String APP_ID = "YOUR_MIPUSH_APP_ID";
    private static final String APP_KEY = "YOUR_MIPUSH_APP_KEY";
    private static final String TOPIC_ID = "MIUI_RADIO_TOPIC";
    public static final String FUTURE_LOG_PUSH = "radiopush:";

    public static void register(Context context) {
        if (shouldInit(context)) {
            MusicLog.i(TAG, FUTURE_LOG_PUSH + "register push");
            MiPushClient.registerPush(context, APP_ID, APP_KEY);
        }
        // The logger is installed even when shouldInit is false, so push SDK logs from any process
        // go to MusicLog with the push prefix; setTag is ignored.
        LoggerInterface newLogger = new LoggerInterface() {
            @Override
            public void setTag(String tag) {
            }

            @Override
            public void log(String content, Throwable t) {
                MusicLog.d(TAG, FUTURE_LOG_PUSH + content, t);
            }

            @Override
            public void log(String content) {
                MusicLog.d(TAG, FUTURE_LOG_PUSH + content);
            }
        };
        Logger.setLogger(context, newLogger);
    }

    /**
     * Returns true only when the calling pid matches a running process whose name equals the
     * package name, which is the default main process. A null process list counts as not main, so
     * registration is skipped.
     */
    private static boolean shouldInit(Context context) {
        ActivityManager am = ((ActivityManager) (context.getSystemService(Context.ACTIVITY_SERVICE)));
        List<ActivityManager.RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();
        if (processInfos == null) {
            return false;
        }
        String mainProcessName = context.getPackageName();
        int myPid = android.os.Process.myPid();
        for (ActivityManager.RunningAppProcessInfo info : processInfos) {
            if (info.pid == myPid && mainProcessName.equals(info.processName)) {
                return true;
            }
        }
        return false;
    }

    public static boolean sIsRegistered;

    /**
     * Called from the receiver after a successful register. The preference is written right after
     * the request, without waiting for its command result, so updateRegisterAndAlias can later
     * detect sign-out.
     */
    public static void setAlias(Context context) {
        MusicLog.d(TAG, FUTURE_LOG_PUSH + "set alias!");
        String nowUserId = AccountUtils.getAccountName(context);
        MiPushClient.setAlias(context, nowUserId, null);
        PreferenceCache.setPrefAsString(context, "push_alias", nowUserId);
    }

    private static String sUserId;

    public static void updateRegisterAndAlias(Context context) {
        final String nowUserId = AccountUtils.getAccountName(context);
        final String preUserId = PreferenceCache.getPrefAsString(
                context, "push_alias");
        // Only sign-in and sign-out transitions act. For example, stored empty with current "u1"
        // registers, and the alias follows through the register result. Stored "u1" with current
        // empty unsets and unregisters. A switch from "u1" to "u2" falls through to do nothing.
        if (TextUtils.isEmpty(preUserId) && !TextUtils.isEmpty(nowUserId)) {
            MusicLog.d(TAG, FUTURE_LOG_PUSH + "register!");
            register(context);
        } else if (TextUtils.isEmpty(nowUserId) && !TextUtils.isEmpty(preUserId)) {
            MusicLog.d(TAG, FUTURE_LOG_PUSH + "unset alias and unregister!");
            MiPushClient.unsetAlias(context, preUserId, null);
            MiPushClient.unregisterPush(context);
            // Clearing the preference makes the next sign-in register again.
            PreferenceCache.setPrefAsString(context, "push_alias", null);
        } else {
            MusicLog.d(TAG, FUTURE_LOG_PUSH + "do nothing, nowUserId:" + nowUserId + ", preUserId:" + preUserId);
        }
    }

    public static void setTopic(Context context) {
        MiPushClient.subscribe(context, TOPIC_ID, null);
    }
}
