/*
 * Tuner-manager subclasses keep the station and scan state in the protected fields and call the
 * protected notify methods. Each notify method forwards the event to whichever receiver is set at
 * that moment. Events go to two separate receivers: the state callback gets service readiness,
 * power, tune, seek and audio-path changes, and the scan listener gets scan start, each found
 * station and completion. The public getters read the fields directly, so they report whatever a
 * subclass last stored.
 */
package com.miui.fmradio;

import android.content.Context;

/**
 * Base of the tuner managers: holds the state callback and the scan listener, the current station
 * and the scan state, and hands each event on.
 */
public abstract class AbsFmServiceManager implements IFmServiceManager {
    protected Context mContext;
    /**
     * Current station in 100 kHz units, e.g. 1015 for 101.5 MHz.
     */
    protected int mFrequency;
    /**
     * Read by isScanning; this class never changes it, so subclasses must set and clear it around
     * a scan.
     */
    protected boolean mIsScanning;
    protected int mScanedCount;

    /**
     * Each receiver field holds one receiver: setting a new one replaces the old, and setting null
     * silences that kind of event.
     */
    private IFmStateCallback mFmStateCallback;
    private IFmScanListener mFmScanListener;

    @Override
    public void setFmStateCallback(IFmStateCallback callback) {
        mFmStateCallback = callback;
    }

    @Override
    public void setFmScanListener(IFmScanListener listener) {
        mFmScanListener = listener;
    }

    @Override
    public int getCurrentFrequency() {
        return mFrequency;
    }

    @Override
    public boolean isScanning() {
        return mIsScanning;
    }

    /**
     * The null check is made when the event fires, so an event raised before a callback is set is
     * dropped, not queued.
     */
    protected void notifyServiceReady() {
        if (mFmStateCallback != null) {
            mFmStateCallback.onFmServiceReady();
        }
    }

    protected void notifyServiceDestroyed() {
        if (mFmStateCallback != null) {
            mFmStateCallback.onFmServiceDestroyed();
        }
    }

    protected void notifyFmTurnedOn() {
        if (mFmStateCallback != null) {
            mFmStateCallback.onFmTurnedOn();
        }
    }

    protected void notifyFmTurnedOff() {
        if (mFmStateCallback != null) {
            mFmStateCallback.onFmTurnedOff();
        }
    }

    protected void notifyFmTuneCompleted(int station) {
        if (mFmStateCallback != null) {
            mFmStateCallback.onFmTuneCompleted(station);
        }
    }

    protected void notifyFmSeekCompleted(int station) {
        if (mFmStateCallback != null) {
            mFmStateCallback.onFmSeekCompleted(station);
        }
    }

    protected void notifyAudioPathChanged(int path) {
        if (mFmStateCallback != null) {
            mFmStateCallback.onFmAudioPathChanged(path);
        }
    }

    protected void notifyFmScanStarted() {
        if (mFmScanListener != null) {
            mFmScanListener.onScanStart();
        }
    }

    protected void notifyFmStationScaned(int station) {
        if (mFmScanListener != null) {
            mFmScanListener.onStationScaned(station);
        }
    }

    /**
     * The count is passed on as given; nothing here compares it with mScanedCount.
     */
    protected void notifyFmScanCompleted(int count) {
        if (mFmScanListener != null) {
            mFmScanListener.onScanComplete(count);
        }
    }
}
