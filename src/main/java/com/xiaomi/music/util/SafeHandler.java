/*
 * A Handler that, when given a lock, dispatches each message while holding it, serializing
 * handling with other code synchronized on that object; with a null lock it dispatches normally.
 */
package com.xiaomi.music.util;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class SafeHandler extends Handler {

    private final Object mLock;

    public SafeHandler(Object lock, Looper looper) {
        super(looper);
        mLock = lock;
    }

    @Override
    public void dispatchMessage(Message msg) {
        if (mLock == null) {
            super.dispatchMessage(msg);
        } else {
            synchronized (mLock) {
                super.dispatchMessage(msg);
            }
        }
    }

}
