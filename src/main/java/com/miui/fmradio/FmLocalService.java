/*
 * Runs the FM radio as a bound service that owns the tuner session and fans its events out to
 * in-process clients. initFmService obtains a manager and registers this object as its state
 * callback and scan listener; each callback updates mFmState and posts a message to mHandler,
 * which calls the registered FmStateListener clients and the single scan listener on the main
 * thread. mFmState moves from UNINITIATED through INITING to ON or OFF, through STARTING and
 * STOPING while the radio switches, and through DESTROYING back to UNINITIATED. Turning on takes
 * the foreground notification, audio focus, a wake lock, and the media-button and call-state
 * listeners; turning off releases them according to who asked. The headset receiver, call
 * listener, focus listener and sleep timer call back into turnFmOn and turnFmOff, and when no
 * client listener remains the manager is destroyed and the service stops itself.
 */
package com.miui.fmradio;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.os.SystemClock;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import com.miui.fmradio.FmRecorder.FmRecorderListener;
import com.miui.fmservice.FmServiceManager;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import miui.os.Environment;
import miui.util.RecorderNameUtils;

/**
 * Implements both callback interfaces so initFmService can hand this instance to the manager as
 * its state callback and its scan listener.
 */
public class FmLocalService extends Service implements IFmStateCallback, IFmScanListener {
    private static final String TAG = "Fm:FmLocalService";

    /**
     * Static so other code can ask whether the service exists without binding; it is set at the
     * end of onCreate and cleared in onDestroy.
     */
    private static boolean sIsInstantiated = false;

    /**
     * Message codes for mHandler: codes 1 to 16 are posted by the manager and recorder callbacks
     * below so that listener calls run on the handler's thread, and code 17 is the self-repeating
     * idle check posted after a user turn-off.
     */
    private static final int MSG_SERVICE_READY = 1;
    private static final int MSG_FM_TURNED_ON = 2;
    private static final int MSG_FM_TURNED_OFF = 3;
    private static final int MSG_SERVICE_ERROR = 4;
    private static final int MSG_FM_TUNE_COMPLETE = 5;
    private static final int MSG_FM_SEEK_COMPLETE = 6;
    private static final int MSG_FM_AUDIO_PATH_CHANGED = 7;
    private static final int MSG_FM_RDS_CHANGED = 8;
    private static final int MSG_FM_SCAN_START = 9;
    private static final int MSG_FM_STATION_SCANED = 10;
    private static final int MSG_FM_SCAN_COMPLETE = 11;
    private static final int MSG_FM_RECORD_STARTED = 12;
    private static final int MSG_FM_RECORD_ERROR = 13;
    private static final int MSG_FM_RECORD_STOPED = 14;
    private static final int MSG_FM_SLEEP_MODE_CHANGED = 15;
    private static final int MSG_HEADSET_STATE_CHANGED = 16;
    private static final int MSG_CLEAR_IN_BACKGROUND = 17;

	private static final String EXTENSION_RECORD_FILE = ".mp3";
	/**
	 * Computed once when the class loads; startRecord creates the directory on demand and writes
	 * each .mp3 recording into it.
	 */
	public static final String RECORD_DIRECTORY_PATH = 
    			Environment.getMIUIExternalStorageDirectory().getAbsolutePath()
    					+ "/sound_recorder/fm_rec";

    private static final int NOTIFICATION_ID = R.drawable.fm_statusbar_icon;

    /**
     * 500 ms is the interval between idle checks, and 300000 ms (five minutes after the last
     * turn-off) is the point at which the idle check cleans up regardless of foreground state.
     */
    private static final int MILLIS_FOREGROUND_CHECK_DELAY = 500; //ms
    private static final int MILLIS_DESTROY_WHEN_IDLE = 300000; //ms

    /**
     * Lifecycle values for mFmState: INITING until onFmServiceReady, then ON or OFF; STARTING and
     * STOPING last from the request until onFmTurnedOn or onFmTurnedOff; DESTROYING lasts until
     * onFmServiceDestroyed resets to UNINITIATED.
     */
    private static final int STATE_UNINITIATED = 0;
    private static final int STATE_INITING = 1;
    private static final int STATE_STARTING = 2;
    private static final int STATE_ON = 3;
    private static final int STATE_STOPING = 4;
    private static final int STATE_OFF = 5;
    private static final int STATE_DESTROYING = 6;

    private IFmServiceManager mFmManager;
    private IFmScanListener mFmScanListener;
    private FmRecorder mFmRecorder;

    /**
     * Every registered client; an empty list means no client is active, which the unbind, ready,
     * error and destroyed paths use to decide whether to tear the manager down.
     */
    private CopyOnWriteArrayList<FmStateListener> mFmStateListeners = new CopyOnWriteArrayList<FmStateListener>();
    private NotificationManager mNotificationManager;
    private ActivityManager mActivityManager;

    private MediaButtonListener mMediaButtonListener;
    private HeadsetListener mHeadsetListener;
    private AudioFocusListener mAudioFocusListener;
    private PhoneStateListener mPhoneStateListener;
    private TelephonyManager mTelephonyManager;
    private AudioManager mAudioManager;
    private WakeLock mWakeLock;
    private PowerManager mPowerManager;

    private int mFmState = STATE_UNINITIATED;
    /**
     * Both flags are written by turnFmOff(boolean, boolean) and read later in onFmTurnedOff, which
     * starts background cleanup only for a user turn-off that did not come from a media button.
     */
    private boolean mTurnOffByUser;
    private boolean mTurnOffByMediaButton;
    // 1 = headset, 2 = speaker
    private int mAudioPath = 1;
    private Toast mMsgToast;
    /**
     * Elapsed-realtime stamp of the last turn-off, which the idle check subtracts from the current
     * time.
     */
    private long mTurnOffAtPhoneTime;
    /**
     * Elapsed-realtime deadline of the sleep timer, or 0 when none is set; any value above 0 is
     * reported as sleep mode.
     */
    private long mSleepAtPhoneTime;
    /**
     * mIsSeeking and mIsTuning block overlapping requests; the completion callbacks and
     * onFmTurnedOn clear them.
     */
    private boolean mIsSeeking;
    private boolean mIsTuning;

    public static boolean isInstantiated() {
        return sIsInstantiated;
    }

    /**
     * Adds recorder, sleep-timer, headset and cleanup events to the manager callbacks; clients
     * receive all of these through mHandler, except the direct calls made in registration,
     * setAudioPath and the record-directory failure.
     */
    public interface FmStateListener extends IFmStateCallback {
        public void onFmRecordError(int errCode, int what);
        public void onFmRecordStarted(String fileName);
        public void onFmRecordStop(String fileName);
        public void onFmSleepModeChange(boolean sleeping);
        public void onHeadsetStateChanged(boolean headsetPluged);
        public void onServiceClean();
    }

    /**
     * Created with no explicit looper while the service is constructed, so it binds to the main
     * thread and every notify method it calls runs there.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SERVICE_READY:
                    notifyServiceReady();
                    break;
                case MSG_FM_TURNED_ON:
                    notifyFmTurnedOn();
                    break;
                case MSG_FM_TURNED_OFF:
                    notifyFmTurnedOff();
                    break;
                case MSG_SERVICE_ERROR:
                    notifyFmServiceError(msg.arg1, msg.arg2);
                    break;
                case MSG_FM_TUNE_COMPLETE:
                    notifyFmTuneCompleted(msg.arg1);
                    break;
                case MSG_FM_SEEK_COMPLETE:
                    notifyFmSeekCompleted(msg.arg1);
                    break;
                case MSG_FM_AUDIO_PATH_CHANGED:
                    notifyFmAudioPathChanged(msg.arg1);
                    break;
                case MSG_FM_RDS_CHANGED:
                    notifyFmRdsChanged((String)msg.obj);     
                    break;
                case MSG_FM_SCAN_START:
                    notifyFmScanStarted();
                    break;
                case MSG_FM_STATION_SCANED:
                    notifyFmStationScaned(msg.arg1);
                    break;
                case MSG_FM_SCAN_COMPLETE:
                    notifyFmScanCompleted(msg.arg1);
                    break;
                case MSG_FM_RECORD_STARTED:
                    notifyFmRecordStarted((String)msg.obj);
                    break;
                case MSG_FM_RECORD_ERROR:
                    notifyFmRecordError(msg.arg1, msg.arg2);
                    break;
                case MSG_FM_RECORD_STOPED:
                    // The completed-recording notification is posted before clients hear that
                    // recording stopped.
                    String path = (String)msg.obj;
                    showRecordNotification(path);
                    notifyFmRecordStoped(path);
                    break;
                case MSG_FM_SLEEP_MODE_CHANGED:
                    notifyFmSleepModeChange();
                    break;
                case MSG_HEADSET_STATE_CHANGED:
                    notifyHeadsetStateChanged(msg.arg1 == 1);
                    break;
                // Keeps checking after a user turn-off. Turned off at t=0 while the app is in the
                // foreground, it re-checks at 0.5 s, 1 s and so on, until the app leaves the
                // foreground or until more than 300 s have passed, and then tells clients to clean
                // up.
                case MSG_CLEAR_IN_BACKGROUND:
                    // If FM was turned on again in the meantime, the message is not re-posted and
                    // the loop ends.
                    if (!isFmOn()) {
                        long pasttime = SystemClock.elapsedRealtime() - mTurnOffAtPhoneTime;
                        if (pasttime > MILLIS_DESTROY_WHEN_IDLE) {
                            Log.d(TAG, "stopSelf MSG_CLEAR_IN_BACKGROUND");
                            notifyServiceClean();
                        } else {
                            boolean back = checkProgressForeground();
                            if (back) {
                                mHandler.sendEmptyMessageDelayed(MSG_CLEAR_IN_BACKGROUND, MILLIS_FOREGROUND_CHECK_DELAY);
                            } else {
                                notifyServiceClean();
                            }
                        }
                    }
                    break;
            }
            super.handleMessage(msg);
        }
    };

    private LocalBinder mLocalBinder = new LocalBinder();
    /**
     * Gives bound clients in the same process the service object itself, on which they call the
     * public methods directly.
     */
    public class LocalBinder extends Binder {
        public FmLocalService getService() {
            return FmLocalService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "onBind");
        return mLocalBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.d(TAG, "onUnbind()");
        // Tears down the manager only when no client listener remains, FM is off and no start is
        // pending; returning true asks the system to call onRebind for later binds.
        if (!isClientActive() && !isFmOn() && mFmState != STATE_STARTING) {
            destroyFmService();
        }        
        return true;
    }

    @Override
    public void onCreate() {
        Log.i(TAG, "onCreate()");
        super.onCreate();
        mFmRecorder = new FmRecorder(this);
        mAudioManager = (AudioManager)getSystemService(AUDIO_SERVICE);
        mTelephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        mNotificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        mPowerManager = (PowerManager)getSystemService(POWER_SERVICE);
        // Partial wake lock keeps the CPU running while FM plays; onFmTurnedOn acquires it and
        // onFmTurnedOff releases it.
        mWakeLock = mPowerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, 
                getClass().getName());
        mActivityManager = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
        // The headset receiver is registered at creation so the headset state is known before any
        // client registers and reads it.
        registerHeadsetListener();

        sIsInstantiated = true;
    }

    /**
     * Only acts in UNINITIATED. During DESTROYING it does nothing, and onFmServiceDestroyed
     * re-initialises if clients are still registered; the result of initialisation arrives later
     * through onFmServiceReady.
     */
    public synchronized void initFmService() {
        Log.i(TAG, "initFmService()");
        if (mFmState == STATE_DESTROYING) {
            Log.i(TAG, "Destroying, pending init!");
        } else if (mFmState != STATE_UNINITIATED) {
            Log.e(TAG, "Do not init service mFmState = " + mFmState);
        } else {
            mFmState = STATE_INITING;
            mFmManager = FmServiceManager.getFmServiceManager(this);
            mFmManager.setFmStateCallback(this);
            mFmManager.setFmScanListener(this);
        }
    }

    /**
     * Skipped while INITING, because onFmServiceReady checks for clients again and destroys then;
     * otherwise it marks DESTROYING, and the manager's destroy leads back to onFmServiceDestroyed.
     */
    private synchronized void destroyFmService() {
        Log.d(TAG, "destroyFmService()");
        if (mFmState == STATE_INITING) {
            Log.d(TAG, "Service initing!");
        } else if (mFmState == STATE_DESTROYING) {
            Log.d(TAG, "Destroying, skip!");
        } else {
            mFmState = STATE_DESTROYING;
            mFmManager.destroy();
        }
    }

    /**
     * Returns the foreground importance of this package's process; if the process list exists but
     * holds no entry for this package it returns true, and if the list is null it returns false.
     */
    private boolean checkProgressForeground() {
        List<RunningAppProcessInfo> pInfos = mActivityManager.getRunningAppProcesses();
        if (pInfos != null) {
            for (RunningAppProcessInfo info : pInfos) {
                if (info.processName.equals(getPackageName())) {
                    return info.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand");
        // START_NOT_STICKY: the system does not recreate the service after killing it, since it
        // runs only while bound.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "FmLocalService onDestory()");
        super.onDestroy();
        // Each unregister method checks its own field first, so calling them when nothing was
        // registered does nothing.
        unregisterHeadsetListener();
        unregisterFmPhoneStateListener();
        unregisterFmMediaButtonListener();
        abandonAudioFoucus();
        sIsInstantiated = false;
    }

    /**
     * Adds the listener once, comparing with equals, then replays service readiness and the
     * current headset state so a late client starts in sync.
     */
    public void registerFmStateListener(FmStateListener l) {
        Log.i(TAG, "registerFmStateListener l: " + l);
        synchronized (mFmStateListeners) {
            boolean hasListener = false;
            for (FmStateListener listener : mFmStateListeners) {
                if (listener.equals(l)) {
                    hasListener = true;
                    break;
                }
            }

            if (!hasListener) {
                mFmStateListeners.add(l);
            }
        }

        // The replay runs outside the lock and goes straight to the new listener, not through
        // mHandler.
        if (mFmManager != null && mFmManager.isFmServiceReady()) {
            Log.d(TAG, "registerFmStateListener onFmServiceReady()");
            l.onFmServiceReady();
        }
        // mHeadsetListener is non-null here because onCreate registers it before any client can
        // bind.
        l.onHeadsetStateChanged(mHeadsetListener.mIsHeadsetPluged);
    }

    /**
     * Removing the last listener does not tear anything down by itself; that happens in onUnbind
     * or in the next manager callback that checks isClientActive.
     */
    public void unregisterFmStateListener(FmStateListener l) {
        Log.i(TAG, "unregisterFmStateListener l: " + l);
        synchronized (mFmStateListeners) {
            mFmStateListeners.remove(l);
        }
        Log.i(TAG, "fmStateListener size = " + mFmStateListeners.size());
    }

    /**
     * Holds one scan listener only; a later registration replaces the earlier one.
     */
    public void registerFmScanListener(IFmScanListener l) {
        Log.i(TAG, "registerFmScanListener l: " + l);
        mFmScanListener = l;
    }

    public void unregisterFmScanListener(IFmScanListener l) {
        Log.i(TAG, "unregisterFmScanListener l: " + l);
        mFmScanListener = null;
    }

    private void notifyServiceReady() {
        synchronized (mFmStateListeners) {
            for (FmStateListener l : mFmStateListeners) {
                l.onFmServiceReady();
            }
        }
    }

    private void notifyFmTurnedOn() {
        synchronized (mFmStateListeners) {
            for (FmStateListener l : mFmStateListeners) {
                l.onFmTurnedOn();
            }
        }
    }

    private void notifyFmTurnedOff() {
        synchronized (mFmStateListeners) {
            for (FmStateListener l : mFmStateListeners) {
                l.onFmTurnedOff();
            }
        }
    }

    private void notifyFmTuneCompleted(int frequency) {
        synchronized (mFmStateListeners) {
            for (FmStateListener l : mFmStateListeners) {
                l.onFmTuneCompleted(frequency);
            }
        }
    }

    private void notifyFmSeekCompleted(int frequency) {
        synchronized (mFmStateListeners) {
            for (FmStateListener l : mFmStateListeners) {
                l.onFmSeekCompleted(frequency);
            }
        }
    }

    private void notifyFmAudioPathChanged(int audiopath) {
        synchronized (mFmStateListeners) {
            for (FmStateListener l : mFmStateListeners) {
                l.onFmAudioPathChanged(audiopath);
            }
        }
    }

    private void notifyFmRdsChanged(String rds) {
        synchronized (mFmStateListeners) {
            for (FmStateListener l : mFmStateListeners) {
                l.onFmRdsChanged(rds);
            }
        }
    }

    private void notifyFmServiceError(int errCode, int what) {
        synchronized (mFmStateListeners) {
            for (FmStateListener l : mFmStateListeners) {
                l.onFmServiceError(errCode, what);
            }
        }
    }

    private void notifyFmScanStarted() {
        if (mFmScanListener != null) {
            mFmScanListener.onScanStart();
        }
    }

    private void notifyFmStationScaned(int freq) {
        if (mFmScanListener != null) {
            mFmScanListener.onStationScaned(freq);
        }
    }

    private void notifyFmScanCompleted(int count) {
        if (mFmScanListener != null) {
            mFmScanListener.onScanComplete(count);
        }
    }

    private void notifyFmRecordStarted(String fileName) {
        synchronized (mFmStateListeners) {
            for (FmStateListener l : mFmStateListeners) {
                l.onFmRecordStarted(fileName);
            }
        }
    }

    private void notifyFmRecordError(int errCode, int what) {
        synchronized (mFmStateListeners) {
            for (FmStateListener l : mFmStateListeners) {
                l.onFmRecordError(errCode, what);
            }
        }
    }

    private void notifyFmRecordStoped(String fileName) {
        synchronized (mFmStateListeners) {
            for (FmStateListener l : mFmStateListeners) {
                l.onFmRecordStop(fileName);
            }
        }
    }

    private void notifyFmSleepModeChange() {
        synchronized (mFmStateListeners) {
            for (FmStateListener l : mFmStateListeners) {
                // Sleep mode is derived from the deadline, so a cleared timer (0) reports false.
                l.onFmSleepModeChange(mSleepAtPhoneTime > 0);
            }
        }
    }

    private void notifyHeadsetStateChanged(boolean connected) {
        synchronized (mFmStateListeners) {
            for (FmStateListener l : mFmStateListeners) {
                l.onHeadsetStateChanged(connected);
            }
        }
    }

    private void notifyServiceClean() {
        synchronized (mFmStateListeners) {
            for (FmStateListener l : mFmStateListeners) {
                l.onServiceClean();
            }
        }
    }

    @Override
    public synchronized void onFmServiceReady() {
        Log.d(TAG, "onFmServiceReady");
        
        mFmState = mFmManager.isFmOn() ? STATE_ON : STATE_OFF;
        
        Log.d(TAG, "isClientActive = " + isClientActive());
        if (!isClientActive()) {
            Log.d(TAG, "Pending stoped or clients disconnected!");
            destroyFmService();
        } else {
            mHandler.sendEmptyMessage(MSG_SERVICE_READY);
        }
    }

    @Override
    public synchronized void onFmServiceDestroyed() {
        Log.d(TAG, "onFmServiceDestroyed()");
        mFmManager = null;
        mFmState = STATE_UNINITIATED;
        if (isClientActive()) {
            initFmService();
        } else {
            stopSelf();
        }
    }

    @Override
    public void onFmTurnedOn() {
        Log.d(TAG, "onFmTurnedOn()");
        mFmState = STATE_ON;
        mIsSeeking = false;
        mIsTuning = false;
        if (!checkSysState()) {
            turnFmOff();
        } else {
            registerFmMediaButtonListener();
            registerFmPhoneStateListener();
            showFmNotification(mFmManager.getCurrentFrequency());
            requestAudioFocus();
            mHandler.sendEmptyMessage(MSG_FM_TURNED_ON);
            // The isHeld check keeps the wake lock, which counts references by default, from being
            // acquired twice.
            if (mWakeLock != null && !mWakeLock.isHeld()) {
                mWakeLock.acquire();
            }
            if (mAudioPath != getAudioPathInner()) {
                setAudioPathInner(mAudioPath);
            }
        }
    }

    @Override
    public void onFmTurnedOff() {
        Log.d(TAG, "onFmTurnedOff()");
        mFmState = STATE_OFF;
        mTurnOffAtPhoneTime = SystemClock.elapsedRealtime();
        cancelFmNotification();
        stopRecord();
        if (mTurnOffByUser && !mTurnOffByMediaButton) {
            mHandler.sendEmptyMessageDelayed(MSG_CLEAR_IN_BACKGROUND, MILLIS_FOREGROUND_CHECK_DELAY);
        }
        if (isClientActive()) {
            mHandler.sendEmptyMessage(MSG_FM_TURNED_OFF);
        } else if (mTurnOffByUser && !mTurnOffByMediaButton) {
            destroyFmService();
        }
        
        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
        }
    }

    @Override
    public void onFmServiceError(int errCode, int what) {
        Log.d(TAG, "onFmServiceError errCode = " + errCode + " what = " + what);
        if (isClientActive()) {
            Message msg = mHandler.obtainMessage(MSG_SERVICE_ERROR);
            msg.arg1 = errCode; 
            msg.arg2 = what;
            mHandler.sendMessage(msg);
        } else {        
            destroyFmService();
        }
    }

    @Override
    public void onFmTuneCompleted(int frequency) {
        Log.i(TAG, "onFmTuneCompleted(" + frequency + ")");
        showFmNotification(frequency);
        mIsTuning = false;
        Message msg = mHandler.obtainMessage(MSG_FM_TUNE_COMPLETE);
        msg.arg1 = frequency;
        mHandler.sendMessage(msg);
    }

    @Override
    public void onFmSeekCompleted(int frequency) {
        Log.i(TAG, "onFmSeekCompleted(" + frequency + ")");
        showFmNotification(frequency);
        mIsSeeking = false;
        Message msg = mHandler.obtainMessage(MSG_FM_SEEK_COMPLETE);
        msg.arg1 = frequency;
        mHandler.sendMessage(msg);
    }

    @Override
    public void onFmAudioPathChanged(int audiopath) {
        mAudioPath = audiopath;
        Message msg = mHandler.obtainMessage(MSG_FM_AUDIO_PATH_CHANGED);
        msg.arg1 = audiopath;
        mHandler.sendMessage(msg);
    }

    @Override
    public void onFmRdsChanged(String rds) {
        Message msg = mHandler.obtainMessage(MSG_FM_RDS_CHANGED);
        // A null RDS text is passed to clients as an empty string.
        msg.obj = rds == null ? "" : rds;
        mHandler.sendMessage(msg);
    }

    @Override
    public void onScanStart() {
        Log.d(TAG, "onScanStart()");
        mHandler.sendEmptyMessage(MSG_FM_SCAN_START);
    }

    @Override
    public void onStationScaned(int freq) {
        Log.d(TAG, "onStationScaned(" + freq + ")");
        Message msg = mHandler.obtainMessage(MSG_FM_STATION_SCANED);
        msg.arg1 = freq;
        mHandler.sendMessage(msg);
    }

    @Override
    public void onScanComplete(int count) {
        Log.d(TAG, "onScanComplete(" + count + ")");
        Message msg = mHandler.obtainMessage(MSG_FM_SCAN_COMPLETE);
        msg.arg1 = count;
        mHandler.sendMessage(msg);
    }

    /**
     * The only system condition that blocks turning on is a call that is ringing or off-hook.
     */
    private boolean checkSysState() {
        return !isInCall();
    }

    public boolean isFmServiceReady() {
        return mFmManager != null && mFmManager.isFmServiceReady();
    }

    public boolean isFmOn() {
        return mFmManager != null && mFmManager.isFmOn();
    }

    /**
     * Starts on the frequency that StationItemHelper reports as current.
     */
    public void turnFmOn() {
        turnFmOn(StationItemHelper.getCurrentFrequency(this));
    }

    /**
     * Acts only in OFF; in any other state, including STARTING, INITING and UNINITIATED, it shows
     * the starting toast instead. The headset serves as the antenna, so a missing headset only
     * warns and does not block.
     */
    public void turnFmOn(int frequency) {
        Log.d(TAG, "turnFmOn + SysState = " + checkSysState());
        if (checkSysState()) {
            if (mFmState == STATE_OFF) {
                if (mFmManager != null) {
                    mFmState = STATE_STARTING;
                    if (!mHeadsetListener.mIsHeadsetPluged) {
                        Toast.makeText(this, R.string.msg_noantenna_message, Toast.LENGTH_SHORT).show();
                    }
                    mFmManager.turnFmOn(frequency);
                    if (mAudioPath != getAudioPathInner()) {
                        setAudioPathInner(mAudioPath);
                    }
                }
            } else {
                Log.d(TAG, "mFmState = "  + mFmState);
                updateToast(getString(R.string.toast_fm_starting));
            }
        }
    }

    public void turnFmOff() {
        Log.d(TAG, "turnFmOff");
        turnFmOff(true, false);
    }

    /**
     * Acts only in ON. A non-user stop (call, transient focus loss) keeps the call listener and
     * audio focus so call end or focus regain can restart, and a media-button stop keeps the
     * button receiver so a later play key can restart.
     */
    public void turnFmOff(boolean fromUser, boolean fromMediaButton) {
        Log.i(TAG, "turnFmOff fromUser: " + fromUser + " formMediaButton: " + fromMediaButton);
        if (mFmState != STATE_ON) {
            Log.i(TAG, "FM is not on, skip.");
        } else {
            mTurnOffByUser = fromUser;
            mTurnOffByMediaButton = fromMediaButton;
            if (fromUser) {
                unregisterFmPhoneStateListener();
                // A user turn-off also ends the sleep timer, so it cannot stop a later session.
                mHandler.removeCallbacks(mDelayStopRunnable);
                mSleepAtPhoneTime = 0;
            }

            if (!fromMediaButton) {
                unregisterFmMediaButtonListener();
            }

            if (fromUser) {
                abandonAudioFoucus();
            }

            if (mFmManager != null) {
                mFmState = STATE_STOPING;
                mFmManager.turnFmOff();
            }
        }
    }

    /**
     * Ignored unless FM is ON; a second seek while one is running only shows a toast, and
     * onFmSeekCompleted clears the flag.
     */
    public void seekFm(boolean forward) {
        Log.d(TAG, "seekFm(" + forward + ")");
        if (mFmState == STATE_ON) {
            if (mIsSeeking) {
                updateToast(getString(R.string.toast_fm_seeking));
            } else if (mFmManager != null) {
                mIsSeeking = true;
                mFmManager.seekFm(forward);
            }
        }
    }

    public void tuneFm(int frequency) {
        Log.d(TAG, "tuneFm(" + frequency + ")");
        if (mFmState == STATE_ON) {
            if (mIsSeeking || mIsTuning) {
                updateToast(getString(R.string.toast_fm_seeking));
            } else if (mFmManager != null && getCurrentFrequency() != frequency) {
                mIsTuning = true;
                mFmManager.tuneFm(frequency);
            }
        }
    }

    private void setAudioPathInner(int audiopath) {
        Log.d(TAG, "setAudioPathInner(" + audiopath + ")");
        if (mFmManager != null) {
            mFmManager.setAudioPath(audiopath);
        }
    }

    /**
     * Without a headset only path 2 is kept, and clients are told directly; with FM on the request
     * goes to the manager and mAudioPath updates when onFmAudioPathChanged reports back; otherwise
     * the value is stored and applied at the next turn-on.
     */
    public void setAudioPath(int audiopath) {
        Log.d(TAG, "setAudioPath(" + audiopath + ")");
        if (!mHeadsetListener.mIsHeadsetPluged) {
            // without a headset only the speaker path is possible
            if (mAudioPath != 2) {
                mAudioPath = 2;
                notifyFmAudioPathChanged(mAudioPath);
            }
        } else if (mFmManager != null && mFmManager.isFmOn()) {
            setAudioPathInner(audiopath);
        } else {
            mAudioPath = audiopath;
            notifyFmAudioPathChanged(audiopath);
        }
    }

    private int getAudioPathInner() {
        // Falls back to path 1 when no manager exists.
        return mFmManager != null ? mFmManager.getAudioPath() : 1;
    }

    public int getAudioPath() {
        // Reports 2 whenever no wired headset is connected, whatever value is stored.
        return mAudioManager.isWiredHeadsetOn() ? mAudioPath : 2;
    }

    /**
     * Clears the deadline first so listeners see sleep mode off, then stops as a user turn-off,
     * which also starts the idle cleanup.
     */
    private Runnable mDelayStopRunnable = new Runnable() {
        @Override
        public void run() {
            Log.d(TAG, "Delayed stop time out.");
            mSleepAtPhoneTime = 0;
            turnFmOff();
        }
    };

    /**
     * Arms only while FM is on and replaces any earlier timer. For 1800000 ms, the deadline
     * becomes now plus 1800000 and isInSleepMode turns true; the change message is sent even when
     * FM is off so clients refresh their display.
     */
    public void setDelayedStop(long delayedMillis) {
        if (isFmOn()) {
            Log.d(TAG, "SetDelayedStop delayedMillis: " + delayedMillis);
            mSleepAtPhoneTime = SystemClock.elapsedRealtime() + delayedMillis;
            mHandler.removeCallbacks(mDelayStopRunnable);
            mHandler.postDelayed(mDelayStopRunnable, delayedMillis);
        }
        mHandler.sendEmptyMessage(MSG_FM_SLEEP_MODE_CHANGED);
    }

    /**
     * Cancels the pending stop and clears the deadline, then tells clients and the user that sleep
     * mode has ended.
     */
    public void cancelDelayedStop() {
        mHandler.removeCallbacks(mDelayStopRunnable);
        mSleepAtPhoneTime = 0;
        mHandler.sendEmptyMessage(MSG_FM_SLEEP_MODE_CHANGED);
        Toast.makeText(this, R.string.toast_sleep_mode_exit, Toast.LENGTH_SHORT).show();
    }

    public boolean isInSleepMode() {
        return mSleepAtPhoneTime > 0;
    }

    /**
     * Relays recorder events through mHandler; null file names become empty strings before they
     * reach clients.
     */
    private FmRecorderListener mFmRecorderListener = new FmRecorderListener() {

        @Override
        public void onRecordStoped(String fileName) {
            Message msg = mHandler.obtainMessage(MSG_FM_RECORD_STOPED);
            msg.obj = fileName == null ? "" : fileName; 
            mHandler.sendMessage(msg);
        }

        @Override
        public void onRecordStarted(String fileName) {
            Message msg = mHandler.obtainMessage(MSG_FM_RECORD_STARTED);
            msg.obj = fileName == null ? "" : fileName;
            mHandler.sendMessage(msg);
        }

        @Override
        public void onRecordError(int errCode, int what) {
            Log.i(TAG, "onRecordError errCode = " + errCode + " what = " + what);
            Message msg = mHandler.obtainMessage(MSG_FM_RECORD_ERROR);
            msg.arg1 = errCode;
            msg.arg2 = what;
            mHandler.sendMessage(msg);
            // Maps codes to toasts. Error 0 or 1 with what 1 gives the start-failed text, any
            // other what gives the internal-error text, 2 means storage full and 3 an access
            // error; any other code leaves res at 0 and shows nothing.
            int res = 0;
            switch (errCode) {
                case 0:
                case 1:
                    switch (what) {
                        case 1:
                            res = R.string.toast_fm_error_startfailed;
                            break;
                        default:
                            res = R.string.toast_fm_recorder_internal_error;
                            break;
                    }
                    break;
                case 2:
                    res = R.string.toast_fm_recorder_storage_full;
                    break;
                case 3:
                    res = R.string.toast_fm_recorder_access_error;
                    break;
            }
            if (res != 0) {
                Toast.makeText(FmLocalService.this, res, Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Starts only while FM is on and nothing is recording; the recorder is rebuilt if it was
     * cleared, and the file name is generated from the current station label.
     */
    public void startRecord() {
        if (isFmOn() && !isRecording()) {
            if (mFmRecorder == null) {
                mFmRecorder = new FmRecorder(this);
            }

            // record quality; the framework integer 0x0608000E it was read from is not on this
            // platform
            int quality = getResources().getInteger(R.integer.fm_record_quality);
            File dir = new File(RECORD_DIRECTORY_PATH);
            if (!dir.exists()) {
                if (!dir.mkdirs()) {
                    // A directory that cannot be created is reported to clients directly as error
                    // 0/1, without the toast that the recorder listener would show.
                    notifyFmRecordError(0, 1);
                    return;
                }
            }
            int freq = getCurrentFrequency();
            String stationName = getString(R.string.station_freq_format, 
                    Utils.formatFrequency(freq));
            File file = new File(dir, 
                    RecorderNameUtils.generatFMRecordName(this, stationName, EXTENSION_RECORD_FILE));
            // The listener is set before starting so the started or error callback from this start
            // reaches clients.
            mFmRecorder.setRecorderListener(mFmRecorderListener);
            mFmRecorder.startRecord(quality, file.getAbsolutePath());
        }
    }

    public void stopRecord() {
        // The stopped callback then posts MSG_FM_RECORD_STOPED, which shows the
        // completed-recording notification.
        if (isRecording()) {
            mFmRecorder.stopRecord();
        }
    }

    public long getRecordingTimeInMillis() {
        // Returns 0 when no recorder exists.
        return mFmRecorder != null ? mFmRecorder.getRecordingTimeInMillis() : 0;
    }

    public boolean isRecording() {
        return mFmRecorder != null && mFmRecorder.isRecording();
    }

    public int getCurrentFrequency() {
        return mFmManager != null ? mFmManager.getCurrentFrequency() : 0;
    }

    public boolean isScanning() {
        return mFmManager != null && mFmManager.isScanning();
    }

    public void scanStations() {
        if (mFmManager != null) {
            mFmManager.scanStations();
        }
    }

    public void abortScanStations() {
        Log.d(TAG, "abortScanStations");
        if (mFmManager != null) {
            mFmManager.abortScanStation();
        }
    }

    /**
     * A client counts as active while at least one state listener is registered; registering a
     * scan listener alone does not count.
     */
    private boolean isClientActive() {
        return !mFmStateListeners.isEmpty();
    }

    private void showFmNotification(int frequency) {
        // Only in ON; each call repeats startForeground with the same id, so tune and seek results
        // replace the notification content instead of adding new ones.
        if (mFmState == STATE_ON) {
            Intent intent = new Intent(this, FmRadioActivity.class);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);
            String freq = getString(R.string.frequency_mhz_fomart, Utils.formatFrequency(frequency).trim());
            String tickerText = getString(R.string.app_name) + " (" + freq + ")";
            Notification.Builder builder = new Notification.Builder(this);
            builder.setSmallIcon(R.drawable.fm_statusbar_icon);
            builder.setWhen(0);
            builder.setTicker(tickerText);
            builder.setContentTitle(freq);
            builder.setContentText(getString(R.string.app_name));
            builder.setContentIntent(pendingIntent);
            startForeground(R.drawable.fm_statusbar_icon, builder.build());
        }
    }

    private void showRecordNotification(String fileUrl) {
		 Intent intent = new Intent();
		 intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		 intent.addCategory(Intent.CATEGORY_DEFAULT);
		 intent.setAction(Intent.ACTION_PICK);
		 intent.setData(Uri.parse("fmrec://" + fileUrl));
		 PendingIntent pi = PendingIntent.getActivity(this, 0, intent, 0);

		 Notification.Builder b = new Notification.Builder(this);
		 b.setAutoCancel(true);
		 b.setSmallIcon(R.drawable.fm_statusbar_icon);
		 b.setContentTitle(getString(R.string.record_file_location_format, 
		        		 fileUrl));
		 b.setTicker(getString(R.string.record_file_location_format, 
		        		 fileUrl));
		 b.setContentText(getString(R.string.record_completed));
		 b.setContentIntent(pi);
		 b.setWhen(System.currentTimeMillis());
		 mNotificationManager.notify((int)SystemClock.elapsedRealtime(), b.build());
    }

    private void cancelFmNotification() {
        // Drops foreground status and removes the radio notification together.
        stopForeground(true);
    }

    private void updateToast(String msg) {
        // Cancels the previous toast so repeated taps do not queue a backlog of messages.
        if (mMsgToast != null) {
            mMsgToast.cancel();
        }

        mMsgToast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
        mMsgToast.show();
    }

    private void registerFmMediaButtonListener() {
        // Idempotent by the null check; it registers a dynamic receiver for the app's own button
        // action and also names the manifest receiver component to AudioManager as the
        // media-button target.
        if (mMediaButtonListener == null) {
            Log.i(TAG, "registerFmMediaButtonListener()");
            IntentFilter mediabuttonfilter = new IntentFilter();
            mediabuttonfilter.addAction("com.miui.fmradio.action.MEDIA_BUTTON");
            mMediaButtonListener = new MediaButtonListener();
            registerReceiver(mMediaButtonListener, mediabuttonfilter);
            ComponentName fmRadio = new ComponentName(getPackageName(), 
                    FmMediaButtonIntentReceiver.class.getName());
            mAudioManager.registerMediaButtonEventReceiver(fmRadio);
        }
    }

    private void unregisterFmMediaButtonListener() {

        // Clears the field and withdraws the component from AudioManager, so a later register
        // starts fresh.
        if (mMediaButtonListener != null) {
            Log.i(TAG, "unregisterFmMediaButtonListener");
            unregisterReceiver(mMediaButtonListener);
            mMediaButtonListener = null;
            ComponentName fmRadio = new ComponentName(getPackageName(), 
                    FmMediaButtonIntentReceiver.class.getName());
            mAudioManager.unregisterMediaButtonEventReceiver(fmRadio);
        }
    }

    private void registerHeadsetListener() {
        // The new receiver is stored before registration, so the first delivery, including the
        // sticky headset state, already finds mHeadsetListener set.
        if (mHeadsetListener == null) {
            Log.i(TAG, "registerHeadsetListener()");
            mHeadsetListener = new HeadsetListener();
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_HEADSET_PLUG);
            filter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
            registerReceiver(mHeadsetListener, filter);
        }
    }

    private void unregisterHeadsetListener() {
        if (mHeadsetListener != null) {
            Log.i(TAG, "unregisterHeadsetListener()");
            unregisterReceiver(mHeadsetListener);
            mHeadsetListener = null;
        }
    }

    private void requestAudioFocus() {
        // A non-null listener doubles as the mark that focus is held; the call-idle handler checks
        // it before resuming.
        if (mAudioFocusListener == null) {
            mAudioFocusListener = new AudioFocusListener();
            
            // stream type 10 is the platform's FM stream
            mAudioManager.requestAudioFocus(mAudioFocusListener, 
                    10, AudioManager.AUDIOFOCUS_GAIN);
        }
    }

    private void abandonAudioFoucus() {
        if (mAudioFocusListener != null) {
            mAudioManager.abandonAudioFocus(mAudioFocusListener);
            mAudioFocusListener = null;
        }
    }

    private void registerFmPhoneStateListener() {
        // Always installs the same listener instance, so listen with LISTEN_NONE in the unregister
        // method removes exactly what was added.
        if (mPhoneStateListener == null) {
            mPhoneStateListener = mStablePhoneStateListener;
            mTelephonyManager.listen(mPhoneStateListener, 
                    PhoneStateListener.LISTEN_CALL_STATE);
        }
    }

    private void unregisterFmPhoneStateListener() {

        if (mPhoneStateListener != null) {
            mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
        mPhoneStateListener = null;
    }

    private boolean isInCall() {
    	// Ringing and off-hook both count as being in a call.
    	return mTelephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE;
    }

    private PhoneStateListener mStablePhoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state,String incomingNumber){
            // A call start stops FM as a non-user turn-off, which keeps this listener and audio
            // focus. When the call ends, FM restarts only if focus is still held and its last
            // change was a gain; a transient loss recorded during the call leaves the restart to
            // the focus listener.
            switch(state){
                case TelephonyManager.CALL_STATE_RINGING:
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    Log.i(TAG, "PhoneStateChange RINGING or OFFHOOK");
                    if (isFmOn()) {
                        turnFmOff(false, false);
                    }
                    break;
                case TelephonyManager.CALL_STATE_IDLE:
                    Log.i(TAG, "PhoneStateChange CALL_STATE_IDLE");
                    // resume only while the audio focus is still held
                    if (!isFmOn() && mAudioFocusListener != null 
                            && mAudioFocusListener.mAudioState == AudioManager.AUDIOFOCUS_GAIN) {
                        turnFmOn();
                    }
                    break;
            }
       }
    };

    /**
     * Tracks headset state; the first delivery after registration is applied even if it matches
     * the default. Unplugging while FM is on stops it as a user turn-off, then the path is forced
     * to 2; plugging in selects path 1 only while clients are registered.
     */
    private class HeadsetListener extends BroadcastReceiver {
        boolean mIsHeadsetPluged = false;
        boolean mIsFirstLaunch = true;
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean heasset = false;
            String action = intent.getAction();
            if (Intent.ACTION_HEADSET_PLUG.equals(action)) {
                int state = intent.getIntExtra("state", 0);
                heasset = state == 1;
            } else if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
                heasset = false;
            }

            Log.i(TAG, "HeadsetListener action = " + action + " heasset = " + heasset);
            // Example: with a headset plugged and FM on, a plug broadcast with state 0 yields
            // heasset false, which differs from the stored true, so FM is turned off before the
            // path switches to 2.
            if (!heasset && mIsHeadsetPluged != heasset 
                    && !mIsFirstLaunch && isFmOn()) {
                turnFmOff();
            } 

            if (mIsHeadsetPluged != heasset || mIsFirstLaunch) {
                mIsHeadsetPluged = heasset;
                Log.i(TAG, "Headset changed mIsHeadsetPluged = " + mIsHeadsetPluged);
                if (!mIsHeadsetPluged) {
                    setAudioPath(2);
                } else {
                    if (isClientActive()) {
                        setAudioPath(1);
                    }
                }
                Message msg = mHandler.obtainMessage(MSG_HEADSET_STATE_CHANGED);
                msg.arg1 = mIsHeadsetPluged ? 1 : 0;
                mHandler.sendMessage(msg);
            }

            // From here on, only real changes in the headset state pass the check above.
            mIsFirstLaunch = false;
        }
    }

    private class MediaButtonListener extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Keys are ignored until a manager exists. Play/pause and the headset hook toggle FM,
            // pause and play act in only one direction, and next and previous seek while FM is on;
            // media-button stops pass fromMediaButton so this receiver stays registered.
            if (mFmManager != null) {
                KeyEvent event = (KeyEvent) intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                Log.i(TAG, "KeyEvent = " + event);
                switch (event.getKeyCode()) {
                    case KeyEvent.KEYCODE_HEADSETHOOK:
                    case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                        if (isFmOn()) {
                            turnFmOff(true, true);
                        } else {
                            turnFmOn();
                        }
                        break;
                    case KeyEvent.KEYCODE_MEDIA_PAUSE:
                        if (isFmOn()) {
                            turnFmOff(true, true);
                        }
                        break;
                    case KeyEvent.KEYCODE_MEDIA_PLAY:
                        if (!isFmOn()) {
                            turnFmOn();
                        }
                        break;
                    case KeyEvent.KEYCODE_MEDIA_NEXT:
                        if (isFmOn()) {
                            seekFm(true);
                        }
                        break;
                    case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                        if (isFmOn()) {
                            seekFm(false);
                        }
                        break;
                }
            }
        }
    };

    /**
     * Permanent focus loss stops FM as a user turn-off, which abandons focus; transient loss stops
     * it as a non-user turn-off, keeping this listener so a later gain or gain-transient restarts
     * the radio.
     */
    private class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {

        private int mAudioState = AudioManager.AUDIOFOCUS_GAIN;

        @Override
        public void onAudioFocusChange(int focusChange) {
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_LOSS:
                    Log.d(TAG, "onAudioFocusChange AUDIOFOCUS_LOSS");
                    if (isFmOn()) {
                        turnFmOff();
                    }
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    Log.d(TAG, "onAudioFocusChange AUDIOFOCUS_LOSS_TRANSIENT");
                    if (isFmOn()) {
                        turnFmOff(false, false);
                    }
                    break;
                case AudioManager.AUDIOFOCUS_GAIN:
                case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
                    Log.d(TAG, "onAudioFocusChange AUDIOFOCUS_GAIN");
                    if (!isFmOn()) {
                        turnFmOn();
                    }
                    break;
            }
            // Recorded after handling, so the call-idle handler sees the latest focus change.
            mAudioState = focusChange;
        }
    }
}
