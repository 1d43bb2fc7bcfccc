package com.xiaomi.mipush.sdk;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the push SDK's command result, which no registry serves: the command (see the
 * COMMAND_ names of MiPushClient), its arguments, and a result code, 0 on success.
 */
public class MiPushCommandMessage implements Serializable {
    private final String mCommand;
    private final ArrayList<String> mArguments;
    private final long mResultCode;

    MiPushCommandMessage(String command, List<String> arguments, long resultCode) {
        mCommand = command;
        mArguments = new ArrayList<>(arguments);
        mResultCode = resultCode;
    }

    public String getCommand() {
        return mCommand;
    }

    public List<String> getCommandArguments() {
        return mArguments;
    }

    public long getResultCode() {
        return mResultCode;
    }

    @Override
    public String toString() {
        return "MiPushCommandMessage{command=" + mCommand + ", arguments=" + mArguments
                + ", resultCode=" + mResultCode + "}";
    }
}
