/*
 * Receives push-service callbacks. For a pass-through message it reads a JSON string from the
 * "content" key of the message body, turns it into a CompleteData with fastjson, and launches the
 * radio main activity with it as the "data" parcelable. For command results it records the
 * registration id, alias, topic or accepted time window, but only when the command succeeded. A
 * successful "register" result also triggers alias setup through RadioPushAppliactionHelper. The
 * fields are per-instance state written only by these two callbacks.
 */
package com.miui.radio.push;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.miui.radio.data.CompleteData;
import com.xiaomi.mipush.sdk.MiPushClient;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;
import com.xiaomi.music.util.MusicLog;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class RadioMessageReceiver extends PushMessageReceiver {
    private String mRegId;
    private String mTopic;
    private String mStartTime;
    private String mEndTime;
    private String mAlias;
    private String mMessage;
    private String mReason;
    private String mCommand;
    private long mResultCode = -1;
    private static final String TAG = "RadioMessageReceiver";

    static class Content {
        String content;
    }

    @Override
    public void onReceiveMessage(Context context, MiPushMessage message) {
        if (message == null) {
            MusicLog.e(TAG, RadioPushAppliactionHelper.FUTURE_LOG_PUSH + "onReceiveMessage, message is null");
            return;
        }
        MusicLog.d(TAG, RadioPushAppliactionHelper.FUTURE_LOG_PUSH + "onReceiveMessage:" + message);
        // Topic takes precedence: the alias is recorded only when the message carries no topic.
        if (!TextUtils.isEmpty(message.getTopic())) {
            mTopic = message.getTopic();
        } else if (!TextUtils.isEmpty(message.getAlias())) {
            mAlias = message.getAlias();
        }
        mMessage = message.getContent();
        if (!TextUtils.isEmpty(mMessage)) {
            try {
                Intent intent = new Intent();
                intent.setComponent(new ComponentName("com.miui.fmradio",
                        "com.miui.radio.ui.RadioMainActivity"));
                Bundle b = new Bundle();//存放数据
                // The body must be a JSON object with a "content" key. A body that is not JSON, or
                // getString on a missing key, throws JSONException, and the catch below drops the
                // message without starting the activity.
                JSONObject jsonObject = new JSONObject(mMessage);
                String extr = jsonObject.getString("content");
                // An empty content string still launches the activity, just without a "data"
                // extra.
                if(!TextUtils.isEmpty(extr)){
                    CompleteData data = JSON.parseObject(extr, CompleteData.class);
                    b.putParcelable("data", data);
                }
                intent.putExtras(b);
                // Starting an activity from a non-activity context needs FLAG_ACTIVITY_NEW_TASK,
                // otherwise Android refuses the launch.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("allow_use_metered",true);
                context.startActivity(intent);
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (com.alibaba.fastjson.JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onCommandResult(Context context, MiPushCommandMessage message) {
        MusicLog.d(TAG, RadioPushAppliactionHelper.FUTURE_LOG_PUSH + "onCommandResult:" + message);
        String command = message.getCommand();
        List<String> arguments = message.getCommandArguments();
        // Arguments are optional: a missing or short list gives null for the absent positions
        // instead of throwing. For example, a one-item list for "accept-time" leaves cmdArg2 null.
        String cmdArg1 = ((arguments != null && arguments.size() > 0) ? arguments.get(0) : null);
        String cmdArg2 = ((arguments != null && arguments.size() > 1) ? arguments.get(1) : null);
        if ("register".equals(command)) {
            // Only result code 0 is acted on; any other code leaves the fields unchanged. After a
            // successful register, the alias is bound to the current account name.
            if (message.getResultCode() == 0L) {
                mRegId = cmdArg1;
                RadioPushAppliactionHelper.setAlias(context);
            }
        } else if ("set-alias".equals(command)) {
            if (message.getResultCode() == 0L) {
                mAlias = cmdArg1;
            }
        } else if ("unset-alias".equals(command)) {
            if (message.getResultCode() == 0L) {
                mAlias = cmdArg1;
            }
        } else if (MiPushClient.COMMAND_SUBSCRIBE_TOPIC.equals(command)) {
            if (message.getResultCode() == 0L) {
                mTopic = cmdArg1;
            }
        } else if (MiPushClient.COMMAND_UNSUBSCRIBE_TOPIC.equals(command)) {
            if (message.getResultCode() == 0L) {
                mTopic = cmdArg1;
            }
        } else if ("accept-time".equals(command)) {
            if (message.getResultCode() == 0L) {
                // Start and end come from the first two arguments, so either may be null when the
                // list is short.
                mStartTime = cmdArg1;
                mEndTime = cmdArg2;
            }
        }
    }
}
