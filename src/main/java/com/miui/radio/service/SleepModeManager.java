/*
 * Runs a one-shot sleep timer that, when it expires, broadcasts a SLEEP_MODE_FIRE intent
 * restricted to this app's own package. setTimeInMinutes arms or cancels it, storing the deadline
 * on the uptime clock and posting a message for that instant to a main-looper Handler; isEnabled
 * and getRemainTime only read the stored deadline.
 */
package com.miui.radio.service;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import com.xiaomi.music.util.MusicLog;

class SleepModeManager {

    static final String TAG = "SleepModeManager";

    static final int MSG_FIRE = 1;

    private final Context mContext;
    private final Handler mHandler;

    /**
     * Deadline in SystemClock.uptimeMillis() terms, with 0 meaning no timer; firing does not reset
     * it, so isEnabled stays true afterwards while getRemainTime clamps to 0.
     */
    private long mSleepTime;

    public SleepModeManager(Context context) {
        mContext = context;
        mHandler = new Handler(Looper.getMainLooper()) {

            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_FIRE:
                        Intent intent = new Intent("com.miui.radio.SLEEP_MODE_FIRE");
                        intent.setPackage(mContext.getPackageName());
                        mContext.sendBroadcast(intent);
                        break;
                }
            }
        };
    }

    public boolean isEnabled() {
        return mSleepTime > 0;
    }

    public void setTimeInMinutes(long sleepAfterMinutes) {
        if (sleepAfterMinutes > 0) {
            setTimer(sleepAfterMinutes);
        } else {
            deleteTimer();
        }
    }

    public long getRemainTime() {
        // Example: armed for 5 minutes, the deadline is now plus 300000; 120000 ms later this
        // returns 180000.
        return Math.max(mSleepTime - SystemClock.uptimeMillis(), 0);
    }

    private void setTimer(long sleepAfterMinutes) {
        MusicLog.d(TAG, "set timer, sleepAfterMinutes=" + sleepAfterMinutes);
        long updateTime = sleepAfterMinutes * 60 * 1000;
        mSleepTime = SystemClock.uptimeMillis() + updateTime;
        // Removing first keeps at most one pending fire, so re-arming replaces the old timer
        // instead of adding another.
        mHandler.removeMessages(MSG_FIRE);
        mHandler.sendMessageAtTime(mHandler.obtainMessage(MSG_FIRE), mSleepTime);
    }

    private void deleteTimer() {
        MusicLog.d(TAG, "delete timer");
        mSleepTime = 0;
        mHandler.removeMessages(MSG_FIRE);
    }
}
