package com.xiaomi.mipush.sdk;

import java.io.Serializable;

/**
 * Stand-in for the push SDK's pushed message, which no registry serves: its text content and the
 * topic or alias it was sent to. It reaches the app's PushMessageReceiver as the extra
 * PushMessageReceiver.EXTRA_MESSAGE of a PushMessageReceiver.ACTION_RECEIVE broadcast.
 */
public class MiPushMessage implements Serializable {
    private final String mContent;
    private final String mTopic;
    private final String mAlias;

    public MiPushMessage(String content, String topic, String alias) {
        mContent = content;
        mTopic = topic;
        mAlias = alias;
    }

    public String getContent() {
        return mContent;
    }

    public String getTopic() {
        return mTopic;
    }

    public String getAlias() {
        return mAlias;
    }

    @Override
    public String toString() {
        return "MiPushMessage{topic=" + mTopic + ", alias=" + mAlias + ", content=" + mContent + "}";
    }
}
