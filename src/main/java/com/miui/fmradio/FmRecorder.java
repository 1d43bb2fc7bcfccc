/*
 * Records FM audio to an MP3 file and reports what happens to one optional FmRecorderListener.
 * startRecord first checks privacy mode and whether a recording is already running. It then starts
 * an FmStorageMonitor, configures and starts an Mp3Recorder, and undoes the monitor and recorder
 * if any step fails. stopRecord tears both down and passes the finished file and its duration to
 * SoundRecorder.notifyRecording. A non-null mRecorder is the only sign that a recording is
 * running. Errors from the monitor and from the recorder come back through callbacks that report
 * the error and then call stopRecord.
 */
package com.miui.fmradio;

import android.content.Context;
import android.util.Log;

import miui.media.Mp3Recorder;
import miui.provider.SoundRecorder;
import miui.security.ChooseLockSettingsHelper;

public class FmRecorder {

    /**
     * Values used as the what argument alongside ERR_CODE_LOCAL.
     */
    public static final int ERR_WHAT_UNKNOWN = 0;
    public static final int ERR_WHAT_STARTFAILED = 1;

    /**
     * @see FmRecorderListener#onRecordError(int, int)
     */
    public static final int ERR_CODE_LOCAL = 0;
    /**
     * Error categories passed as errCode. RECORDER carries the Mp3Recorder error number as what,
     * MONITOR carries the storage monitor's code, and ACCESS is sent with what 0 when privacy mode
     * blocks recording.
     */
    public static final int ERR_CODE_RECORDER = 1;
    public static final int ERR_CODE_MONITOR = 2;
    public static final int ERR_CODE_ACCESS = 3;

    private static final String TAG = "Fm:FmRecorder";

    /**
     * Each callback is invoked synchronously from a notify method, so it runs on whichever thread
     * triggered that notification.
     */
    public interface FmRecorderListener {

        public void onRecordStarted(String path);

        public void onRecordError(int errCode, int what);

        public void onRecordStoped(String path);
    }

    /**
     * Path of the current or most recent recording; stopRecord does not clear it, so the stop
     * notification and the SoundRecorder entry can still use it.
     */
    private String mOutFilePath;
    /**
     * Non-null exactly while a recording is active; isRecording and getRecordingTimeInMillis
     * depend on this.
     */
    private Mp3Recorder mRecorder;
    private ChooseLockSettingsHelper mLockSettings;
    /**
     * Created lazily on the first start attempt and reused afterwards.
     */
    private FmStorageMonitor mStorageMonitor;
    private FmRecorderListener mFmRecorderListener;

    private Context mContext;

    public FmRecorder(Context context) {
        mContext = context;
        mLockSettings = new ChooseLockSettingsHelper(context);
    }

    /**
     * Starting while already recording counts as a failure: the listener gets a local start-failed
     * error, and the running recording is stopped rather than restarted.
     */
    public void startRecord(int quality, String path) {
        Log.i(TAG, "startRecord quality: " + quality + " path: " + path);
        if (mLockSettings.isPrivacyModeEnabled()) {
            notifyRecordError(ERR_CODE_ACCESS, 0);
            return;
        } else if (mRecorder != null) {
            notifyRecordError(ERR_CODE_LOCAL, ERR_WHAT_STARTFAILED);
            stopRecord();
            return;
        }

        if (mStorageMonitor == null) {
            mStorageMonitor = new FmStorageMonitor(mContext);
        }

        // startMonitor runs before both checks below, so each failure branch must call stopMonitor
        // to undo it. A return of 0 lets recording go ahead; any other value is forwarded as the
        // error's what.
        int sm = mStorageMonitor.startMonitor(new FmStorageMonitor.Listener() {

            @Override
            public void onError(int errCode) {
                notifyRecordError(ERR_CODE_MONITOR, errCode);
                stopRecord();
            }
        });

        // The external-storage check runs first, so it is the one reported when both checks fail.
        if (!mStorageMonitor.isUsingExternalStorage()) {
            mStorageMonitor.stopMonitor();
            notifyRecordError(ERR_CODE_MONITOR, 2);
            return;
        }

        if (sm != 0) {
            mStorageMonitor.stopMonitor();
            notifyRecordError(ERR_CODE_MONITOR, sm);
            return;
        }

        mOutFilePath = path;
        mRecorder = new Mp3Recorder();
        // Source, sample rate and output bit rate are fixed here; only quality and path come from
        // the caller.
        mRecorder.setAudioSource(99);
        mRecorder.setQuality(quality);
        mRecorder.setAudioSamplingRate(22050);
        mRecorder.setOutBitRate(32);
        mRecorder.setOutputFile(path);
        mRecorder.setOnErrorListener(new Mp3Recorder.RecordingErrorListener() {

            @Override
            public void onError(Mp3Recorder mr, int err) {
                notifyRecordError(ERR_CODE_RECORDER, err);
                stopRecord();
            }
        });

        // prepare and start are treated as one step: an exception from either leaves ok false.
        boolean ok = false;
        try {
            mRecorder.prepare();
            mRecorder.start();
            ok = true;
        } catch (Exception e) {
            Log.e(TAG, "Start fm record failed!", e);
        }

        if (ok) {
            notifyRecordStarted();
        } else {
            // The recorder may never have started, so stop is guarded on its own. release and
            // clearing mRecorder still run, which makes isRecording return false again.
            mStorageMonitor.stopMonitor();
            notifyRecordError(ERR_CODE_LOCAL, ERR_WHAT_STARTFAILED);
            try {
                mRecorder.stop();
            } catch (Exception e) {
                Log.e(TAG, "Fm record start and stop failed!", e);
            }
            mRecorder.release();
            mRecorder = null;
        }
    }

    /**
     * Does nothing when no recording is active, so a second call reports no second stop.
     */
    public void stopRecord() {
        Log.i(TAG, "stopRecord()");
        if (mRecorder != null) {
            mStorageMonitor.stopMonitor();
            // The duration is read before stop, while the recorder is still live.
            long duration = mRecorder.getRecordingTimeInMillis();
            try {
                mRecorder.stop();
            } catch (Exception e) {
                Log.e(TAG, "Stop fm record failed!", e);
                // A failing stop is reported but does not skip release, the stop notification or
                // the SoundRecorder entry.
                notifyRecordError(ERR_CODE_LOCAL, ERR_WHAT_UNKNOWN);
            }
            mRecorder.release();
            mRecorder = null;

            notifyRecordStoped();
            SoundRecorder.notifyRecording(mContext, mOutFilePath, duration);
        }
    }

    /**
     * Returns 0 when idle instead of dereferencing the null recorder.
     */
    public long getRecordingTimeInMillis() {
        if (isRecording()) {
            return mRecorder.getRecordingTimeInMillis();
        } else {
            return 0;
        }
    }

    public boolean isRecording() {
        return null != mRecorder;
    }

    public void setRecorderListener(FmRecorderListener l) {
        mFmRecorderListener = l;
    }

    private void notifyRecordStarted() {
        if (mFmRecorderListener != null) {
            mFmRecorderListener.onRecordStarted(mOutFilePath);
        }
    }

    private void notifyRecordError(int errCode, int what) {
        if (mFmRecorderListener != null) {
            mFmRecorderListener.onRecordError(errCode, what);
        }
    }

    private void notifyRecordStoped() {
        if (mFmRecorderListener != null) {
            mFmRecorderListener.onRecordStoped(mOutFilePath);
        }
    }

}
