package com.miui.fmradio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.os.SystemClock;

import miui.os.Environment;

/**
 * Used to monitor storage, including internal and external.
 */
public class FmStorageMonitor {
    /**
     * Free space on external storage below this many bytes counts as low storage.
     */
    public static final int LOW_STORAGE_ABS_THRESHOLD = 1048576;

    /**
     * Chosen when monitoring starts. It decides both how free space is measured and whether the
     * media receiver is registered.
     */
    private Context mContext;
    private boolean mIsUsingExternalStorage; //Saving to external(external SD card) or internal(internal storage)

    private Listener mListener;

    public static final int EVENT_CHECK_STORAGE_SPACE = 0;
    //The delay between two check of storage space.
    public static final int CHECK_STORAGE_SPACE_DELAY = 60 * 1000;

    /**
     * Error code used in onError() of Listener
     */
    public static final int ERROR_SUCCESS = 0;
    public static final int ERROR_LOW_STORAGE = 1;
    public static final int ERROR_SDCARD_UNMOUNTED = 2;

    /**
     * Interface used to notify event.
     */
    public interface Listener {
        /**
         * Called when a storage error occurs.
         * @param errorCode one of {@link FmStorageMonitor#ERROR_LOW_STORAGE},
         * {@link FmStorageMonitor#ERROR_SDCARD_UNMOUNTED}
         */
        void onError(int errorCode);
    }

    /**
     * Drives the periodic check. Each check that finds enough space posts the next one, so at most
     * one check is pending while monitoring.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case EVENT_CHECK_STORAGE_SPACE:
                    checkStorageSpace();
                    break;
            }
        }
    };

    private boolean mReceiverRegistered = false;
    /**
     * Registered only while monitoring external storage. Any broadcast it gets ends the
     * monitoring, and an eject or unmount is also reported to the listener first.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_MEDIA_EJECT.equals(action)
                    || Intent.ACTION_MEDIA_UNMOUNTED.equals(action)) {
                mListener.onError(ERROR_SDCARD_UNMOUNTED);
            }
            stopMonitor();
        }
    };

    long time;

    public FmStorageMonitor(Context ctx) {
        mContext = ctx;
        mIsUsingExternalStorage = Environment.isExternalStorageMounted();
    }

    /**
     * External storage counts as low below 1048576 free bytes. For example, 4096-byte blocks times
     * 200 available blocks is 819200 bytes, which is low.
     */
    private boolean isStorageSpaceLow() {
        boolean isLow;
        if (!mIsUsingExternalStorage) {
            isLow = Environment.isInternalStorageLow(mContext.getContentResolver());
        } else {
            StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
            long blockSize = stat.getBlockSize();
            long availableBlocks = stat.getAvailableBlocks();
            isLow = blockSize * availableBlocks < LOW_STORAGE_ABS_THRESHOLD;
        }
        return isLow;
    }

    /**
     * Repeats every CHECK_STORAGE_SPACE_DELAY (60000 ms) until space runs low. It then reports
     * once and stops, so there is no repeated low-storage error.
     */
    private void checkStorageSpace() {
        if (isStorageSpaceLow()) {
            if (mListener != null) {
                mListener.onError(ERROR_LOW_STORAGE);
            }
            stopMonitor();
        } else {
            mHandler.sendEmptyMessageDelayed(EVENT_CHECK_STORAGE_SPACE,
                    CHECK_STORAGE_SPACE_DELAY);
        }
    }

    public boolean isUsingExternalStorage() {
        return mIsUsingExternalStorage;
    }

    /**
     * @return {@link #ERROR_SUCCESS}, or {@link #ERROR_LOW_STORAGE} if the storage is already low
     */
    public int startMonitor(Listener listener) {
        // The mount state is read again here because it can change between runs. If storage is
        // already low, nothing is registered or scheduled. With a null listener, only this
        // one-time check happens.
        time = SystemClock.elapsedRealtime();
        int result = ERROR_SUCCESS;
        //Update Is using external storage
        mIsUsingExternalStorage = Environment.isExternalStorageMounted();

        //Check the storage currently in use
        if (isStorageSpaceLow()) {
            result = ERROR_LOW_STORAGE;
        } else {
            if (listener != null) {
                //Only check the sdcard when we are using it.
                mListener = listener;
                if (mIsUsingExternalStorage) {
                    IntentFilter iFilter = new IntentFilter();
                    iFilter.addAction(Intent.ACTION_MEDIA_EJECT);
                    iFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
                    iFilter.addDataScheme("file");
                    mContext.registerReceiver(mReceiver, iFilter);
                    mReceiverRegistered = true;
                }
                mHandler.sendEmptyMessageDelayed(EVENT_CHECK_STORAGE_SPACE,
                        CHECK_STORAGE_SPACE_DELAY);
            }
        }

        return result;
    }

    /**
     * Must stop the monitor. Can be called when already stopped.
     */
    public void stopMonitor() {
        // Pending checks are removed first so that no check runs after stopping.
        mHandler.removeMessages(EVENT_CHECK_STORAGE_SPACE);
        // The flag keeps repeated stop calls from unregistering the same receiver twice.
        if (mIsUsingExternalStorage && mReceiverRegistered) {
            mContext.unregisterReceiver(mReceiver);
            mReceiverRegistered = false;
        }
        mListener = null;
    }
}
