package com.miui.radio.service;

import android.os.SystemClock;

/**
 * Calculate the forward or backward duration from last valid operation time.
 */
class BackForwardPolicy {

    /**
     * A streak counts presses each within 2000 ms of the previous one. The 11th press in a streak
     * returns 10000 instead of 5000.
     */
    private static final int BACKWARD_FORWARD_QUICK_MODE_THRESHOLD = 10;

    // we define forward and backward operations are valid if the duration between with last operation is lower than 2000 milliseconds.
    private long mLastRewindTime;
    private long mLastForwardTime;
    private int mRewindCount;
    private int mForwardCount;

    private static final int BACKWARD_FORWARD_VALID_DURTION = 2000;

    private static final int BACKWARD_FORWARD_DELTA = 5000;
    private static final int BACKWARD_FORWARD_QUICK_DELTA = 10000;

    /**
     * Calculate the rewind duration or rewind step.
     *  if there are too many rewind operation in short time, we will need to increase the rewind step size.
     * @return rewind duration.
     */
    public long backward() {
        long currentUpTime = SystemClock.uptimeMillis();
        // The gap is measured from the previous press, not the first, so steady presses keep the
        // streak alive. Uptime does not advance during deep sleep.
        if (currentUpTime - mLastRewindTime > BACKWARD_FORWARD_VALID_DURTION) {
            mRewindCount = 1;
        } else {
            mRewindCount++;
        }
        mLastRewindTime = currentUpTime;
        if (mRewindCount > BACKWARD_FORWARD_QUICK_MODE_THRESHOLD) {
            return BACKWARD_FORWARD_QUICK_DELTA;
        } else {
            return BACKWARD_FORWARD_DELTA;
        }
    }

    /**
     * Calculate the forward duration or forward step as same as backward().
     * @return forward duration
     */
    public long forward() {
        long currentUpTime = SystemClock.uptimeMillis();
        if (currentUpTime - mLastForwardTime > BACKWARD_FORWARD_VALID_DURTION) {
            mForwardCount = 1;
        } else {
            mForwardCount++;
        }
        mLastForwardTime = currentUpTime;
        if (mForwardCount > BACKWARD_FORWARD_QUICK_MODE_THRESHOLD) {
            return BACKWARD_FORWARD_QUICK_DELTA;
        } else {
            return BACKWARD_FORWARD_DELTA;
        }
    }
}
