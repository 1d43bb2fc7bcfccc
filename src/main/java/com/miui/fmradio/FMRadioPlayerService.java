/*
 * Runs an FM radio as an Android service that the UI drives through a bound binder and through
 * broadcasts, and it reports hardware results back as broadcast intents. Calls from the binder,
 * the broadcast receiver and the phone listener go to the current state object, which turns them
 * into messages on one Handler, and the Handler calls FMRadioPlayer. The player's command-complete
 * listener moves the state chain from uninit through init and inited to ready. The current state,
 * mute flag, volume index, audio routing and last frequency are shared by all these paths. Only
 * the ready state passes tune, seek, volume and mute on, so open must succeed before they have any
 * effect.
 */
package com.miui.fmradio;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.AudioDeviceAttributes;
import android.media.AudioManager;
import android.media.AudioSystem;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

/**
 * Provides Bluetooth FM Radio service support.
 */
public class FMRadioPlayerService extends Service {
    private static final String TAG = "RadioPlayerService";

    /**
     * Preference key holding ROUTE_HEADSET or ROUTE_SPEAKER. When the key is absent,
     * ACTION_SET_BAND picks a default from whether a wired headset is on and stores it.
     */
    private static final String PREF_FM_AUDIO_ROUTING = "pref_fm_audio_routing";

    /**
     * Values returned by curServiceState. Each state class sets one of them in its constructor,
     * and the binder reports -1 when no state object exists.
     */
    public static final int SERVICE_INIT = 0;
    public static final int SERVICE_INITED = 1;
    public static final int SERVICE_READY = 2;
    public static final int SERVICE_STANDBY = 3;
    public static final int SERVICE_UNINIT = -1;

    /**
     * What-code for headset plug events. It shares mHandler's what-space with the ACTION_ codes,
     * so it must stay distinct from them.
     */
    private static final int HEADSET_PLUG_STATE_CHANGED_MSG = 0;

    /**
     * What-codes handled by mHandler. The state classes post these instead of calling the player
     * directly, so player calls run one at a time, in posting order, on the handler's thread.
     */
    private static final int ACTION_POWERON_FMBT = 1;
    private static final int ACTION_POWEROFF_FMBT = 2;
    private static final int ACTION_INIT_FIRMWARE = 3;
    private static final int ACTION_SET_BAND = 4;
    private static final int ACTION_SET_DEMPHERSIZE = 5;
    private static final int ACTION_DEINIT_FIRMWARE = 6;
    private static final int ACTION_TUNE_CHANNEL = 7;
    private static final int ACTION_SEEK_CHANNEL = 8;
    private static final int ACTION_SET_VOLUME = 9;
    private static final int ACTION_SET_MUTE = 10;
    private static final int ACTION_SET_UNMUTE = 11;
    private static final int ACTION_SET_VOLUME_UP = 12;
    private static final int ACTION_SET_VOLUME_DOWN = 13;
    private static final int ACTION_SWITCHOFF_TIMEOUT = 14;
    private static final int ACTION_HEADSET_SPEAKER_SWITCH = 15;

    /**
     * Result actions sent by notifyCmdResults; the tune and seek results carry an int "freq"
     * extra.
     */
    public static final String FM_TUNE_SUCCEED = "com.miui.fmradio.tunesucceed";
    public static final String FM_SEEK_SUCCEED = "com.miui.fmradio.seeksucceed";
    public static final String FM_SEEK_FAILED = "com.miui.fmradio.seekfailed";
    public static final String FM_SEEK_SUCCEED_AND_REACHLIMIT = "com.miui.fmradio.seeklimit";
    public static final String FM_OPEN_SUCCEED = "com.miui.fmradio.opensucceed";
    public static final String FM_OPEN_FAILED = "com.miui.fmradio.openfailed";
    /**
     * These two actions are received, not sent: the receiver stores the chosen routing and
     * reapplies FM audio with it.
     */
    public static final String FM_ROUTE_LOUDSPEAKER = "com.miui.fmradio.routeloudspeaker";
    public static final String FM_ROUTE_HEADSET = "com.miui.fmradio.routeheadset";

    /**
     * The MIUI FM radio quit intent/broadcast
     */
    public static final String FMRADIO_QUIT = "com.miui.fmradio.quit";
    /**
     * The MIUI FM radio mute intent/broadcast
     */
    public static final String FMRADIO_MUTE = "com.miui.fmradio.mute";
    /**
     * The MIUI FM radio start to play FM intent/broadcast
     */
    public static final String FMRADIO_START_RUNNING = "com.miui.fmradio.start.running";
    /**
     * The MIUI FM radio end running FM intent/broadcast
     */
    public static final String FMRADIO_END_RUNNING = "com.miui.fmradio.end.running";
    /**
     * The action to request seek next
     */
    public static final String FMRADIO_SEEK_NEXT = "com.miui.fmradio.seeknext";
    /**
     * The action to request seek previous
     */
    public static final String FMRADIO_SEEK_PREVIOUS = "com.miui.fmradio.seekprevious";
    /**
     * The switch off timeout intent/broadcast for FM radio
     */
    public static final String FM_SWITCH_OFF_TIMEOUT = "com.miui.fmradio.switchoff.timeout";
    /**
     * Broadcaste when FM HW error got
     */
    public static final String FM_HW_ERROR_UNKNOWN = "com.miui.fmradio.hwerror";
    /**
     * Broadcast intent action indicating that the FM frequency could not be set
     */
    public static final String FM_HW_ERROR_FRQ = "com.miui.fmradio.freqerror";

    /**
     * Broadcast intent action indicating that we will quit the FM ui
     */
    public static final String FM_RADIO_QUIT = "com.miui.fmradio.quitui";
    /**
     * Broadcast intent action indicating that we will mute/unmute the FM ui
     */
    public static final String FM_RADIO_MUTE = "com.miui.fmradio.muteui";

    /**
     * Routing values stored in the preference and passed to turnOnOffFmAudio. Passing -1 there
     * instead leaves the forced media routing unchanged.
     */
    public static final int ROUTE_HEADSET = 0;
    public static final int ROUTE_SPEAKER = 1;

    public static final int FM_VOLUME_DOWN_KEY_DOWN = 0;
    public static final int FM_VOLUME_DOWN_KEY_UP = 1;
    public static final int FM_VOLUME_UP_KEY_DOWN = 2;
    public static final int FM_VOLUME_UP_KEY_UP = 3;

    // 5mins timeout for switch off FM radio
    private static final int TIMEOUT_TO_POWER_OFF = 300000;

    private AudioManager mAudioManager;
    private static final int NOTIFICATION_ID = 123456;
    private NotificationManager mNM;
    private TelephonyManager mPhone;
    /**
     * Player handle, created in onCreate and set to null in onDestroy after finalizeSelf.
     */
    private FMRadioPlayer mFMRadioPlayer = null;
    /**
     * Current state object, replaced at each power-on stage. It is null after onDestroy, which is
     * why most callers check for null first.
     */
    private FMServiceStateBase mServiceState = null;
    // Record the current playing frequency value
    private int mLastFrequency = 87500;

    /**
     * Loaded from the preference in onCreate. It is changed by the route broadcasts, by
     * ACTION_SET_BAND when no preference is stored, and by getAudioRouting.
     */
    private int mFMAudioRouting = ROUTE_HEADSET;
    /**
     * Read by isMute. FMStateReady.setMute sets it before posting its message, and
     * ACTION_SET_UNMUTE clears it when it runs.
     */
    private boolean misMuted = false;

    /**
     * True once FMStateReady.close has run; onDestroy uses it to decide whether audio still has to
     * be torn down.
     */
    private boolean mIsPoweroffCalled = false;
    /**
     * Set through the binder's setFMSwitchOffFlag. While it is true, the end of a call does not
     * schedule an unmute.
     */
    private boolean mFMSwitchOffFlag = false;

    private AudioManager mAudioMgr;

    /**
     * Broadcast of FM_SWITCH_OFF_TIMEOUT, armed by setFMSwitchOffFlag(true). When it fires, the
     * receiver posts ACTION_SWITCHOFF_TIMEOUT; close and onDestroy cancel it.
     */
    private PendingIntent mPeriodicPending;
    private AlarmManager mAlarmManager;

    /**
     * Volume on the player's 0..VOLUME_LEVEL scale. getLastPlayStatus initialises it from the
     * stream volume, and adjustVolumeUpOrDown moves it by mVolumeStep.
     */
    private int mVolumeIndex = 2;
    /**
     * Amount added or subtracted per system volume change, set by convertVolumeStep.
     */
    private int mVolumeStep;
    private static final int VOLUME_LEVEL = 14;
    private SharedPreferences mPref;

    /**
     * Converts the size of a volume change on stream 10 into steps on the player's 0..14 scale.
     * The math is done in float, so a small change is rounded instead of truncated to zero.
     */
    private void convertVolumeStep(int newValue, int oldValue) {
        float step = Math.abs(newValue - oldValue);
        // Stream 10 is the FM audio stream
        float fmMaxValue = mAudioManager.getStreamMaxVolume(10);

        Log.d(TAG, "The fm max volume value is: "+fmMaxValue+" step is:"+step);
        // Example: stream max 15, volume 5 to 7, so step 2 and round(2 * 14 / 15) = round(1.87) =
        // 2.
        mVolumeStep =(Math.round(step * VOLUME_LEVEL / fmMaxValue));
    }

    /**
     * Current phone call state, used to mute playback during calls.
     */
    private int mPhoneState = TelephonyManager.CALL_STATE_IDLE;
    /**
     * Registered by listenPhoneState. It mutes FM when a call starts and schedules an unmute once
     * the phone goes idle.
     */
    private PhoneStateListener mPhoneListener = new PhoneStateListener() {
        // Listen call state changes
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);
            if (mServiceState == null) {
                Log.d(TAG, "Radio service state is null, will return!");
                return;
            }
            // A repeated report of the same state is ignored, so a single transition never posts
            // mute or unmute twice.
            if (mPhoneState == state) {
                return;
            }
            mPhoneState = state;
            // The unmute is posted 4000 ms ahead as a message so that a call starting in that
            // window can remove it (see the else branch). Audio focus on stream 10 is requested
            // again at the same time.
            if (mPhoneState == TelephonyManager.CALL_STATE_IDLE && !mFMSwitchOffFlag) {
                Log.d(TAG, "Phone call state goes to idle now, will set unmute after 4 seconds");
                Message msg = Message.obtain(mHandler, ACTION_SET_UNMUTE);
                mHandler.sendMessageDelayed(msg, 4000);
                mAudioManager.requestAudioFocus(mAudioFocusListener, 10,
                        AudioManager.AUDIOFOCUS_GAIN);
            } else {
                Log.d(TAG, "Phone call state is not idle now, will mute FM radio!");
                // This branch runs for any non-idle state. If an unmute is still pending, the
                // previous call ended less than 4 s ago and the radio is still muted, so dropping
                // the pending unmute is enough.
                if (mHandler.hasMessages(ACTION_SET_UNMUTE)) {
                    mHandler.removeMessages(ACTION_SET_UNMUTE);
                } else {
                    // Only FMStateReady acts on setMute; in earlier states the call just logs.
                    mServiceState.setMute(0);
                }
            }
        }
    };

    /**
     * Null means not registered, so calling register or unregister twice in a row has no further
     * effect.
     */
    private BroadcastReceiver mReceiver = null;
    private void unregisterBroadcastListener() {
        if (mReceiver != null) {
            unregisterReceiver(mReceiver);
            mReceiver = null;
        }
    }

    /**
     * Called from onCreate and again on power-on; the null check keeps it to a single
     * registration.
     */
    private void registerBroadcastListener() {
        if (mReceiver == null) {
            mReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    Log.d(TAG, "Received intent: " + action);
                    if (action.equals(Intent.ACTION_HEADSET_PLUG)) {
                        // The plug state goes to the handler as arg1. A missing extra defaults to
                        // 0, which the handler treats as unplugged.
                        Message message = Message.obtain(mHandler, HEADSET_PLUG_STATE_CHANGED_MSG,
                                intent.getIntExtra("state", 0), 0);
                        mHandler.sendMessage(message);
                    } else if (action.equals(FM_ROUTE_HEADSET)) {
                        mFMAudioRouting = ROUTE_HEADSET;
                        // The choice is stored with commit, which writes synchronously, before the
                        // switch is posted, so getAudioRouting and later starts see it.
                        mPref.edit().putInt(PREF_FM_AUDIO_ROUTING, mFMAudioRouting).commit();
                        mHandler.sendEmptyMessage(ACTION_HEADSET_SPEAKER_SWITCH);
                    } else if (action.equals(FM_ROUTE_LOUDSPEAKER)) {
                        mFMAudioRouting = ROUTE_SPEAKER;
                        mPref.edit().putInt(PREF_FM_AUDIO_ROUTING, mFMAudioRouting).commit();
                        mHandler.sendEmptyMessage(ACTION_HEADSET_SPEAKER_SWITCH);
                    } else if (action.equals("android.media.VOLUME_CHANGED_ACTION")) {
                        // Only changes to stream 10 are handled. The value extras default to
                        // mVolumeIndex, so if both are missing the values are equal and nothing
                        // changes.
                        int streamType = intent.getIntExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", -1);
                        int iType = -1;
                        if (streamType == 10) {
                            int newValue = intent.getIntExtra("android.media.EXTRA_VOLUME_STREAM_VALUE", mVolumeIndex);
                            int oldValue = intent.getIntExtra("android.media.EXTRA_PREV_VOLUME_STREAM_VALUE", mVolumeIndex);
                            // Example: new 3 and old 5 give iType 0, so a volume-down is posted.
                            // Equal values leave iType at -1, which falls to the default case.
                            if (newValue < oldValue) {
                                convertVolumeStep(newValue, oldValue);
                                iType = 0; //volume down
                            } else if (newValue > oldValue) {
                                convertVolumeStep(newValue, oldValue);
                                iType = 2; //volume up
                            }

                            switch (iType) {
                                case FM_VOLUME_DOWN_KEY_DOWN:
                                    // The posted message reads mVolumeStep when it runs, so a
                                    // second change within these 100 ms replaces the step first.
                                    mHandler.sendEmptyMessageDelayed(ACTION_SET_VOLUME_DOWN, 100);
                                    break;

                                case FM_VOLUME_DOWN_KEY_UP:
                                case FM_VOLUME_UP_KEY_UP:
                                    break;

                                case FM_VOLUME_UP_KEY_DOWN:
                                    mHandler.sendEmptyMessageDelayed(ACTION_SET_VOLUME_UP, 100);
                                    break;

                                default:
                                    Log.d(TAG, "iType is not supported!");
                                    break;

                            }
                        }
                    } else if (action.equals(FM_SWITCH_OFF_TIMEOUT)) {
                        mHandler.sendEmptyMessage(ACTION_SWITCHOFF_TIMEOUT);
                    } else if (action.equals(FMRADIO_QUIT)) {
                        if (mServiceState != null) {
                            mServiceState.close();
                        }
                        notifyCmdResults(FM_RADIO_QUIT, null);
                        stopSelf();
                    } else if (action.equals(FMRADIO_MUTE)) {
                        // Toggles: a muted radio gets setMute(1), which unmutes, and an unmuted
                        // one gets setMute(0). The UI is then told to refresh.
                        if (mServiceState != null) {
                            if (mServiceState.isMute()) {
                                mServiceState.setMute(1);
                            } else {
                                mServiceState.setMute(0);
                            }
                            notifyCmdResults(FM_RADIO_MUTE, null);
                        }
                    } else if (action.equals(FMRADIO_SEEK_NEXT)) {
                        // Seeks are ignored while muted; 1 seeks to the next station and 0 to the
                        // previous one.
                        if (mServiceState != null && !mServiceState.isMute()) {
                            mServiceState.seek(1);
                        }
                    } else if (action.equals(FMRADIO_SEEK_PREVIOUS)) {
                        if (mServiceState != null && !mServiceState.isMute()) {
                            mServiceState.seek(0);
                        }
                    }
                }
            };
            // Covers the app's own actions plus the system headset and volume broadcasts.
            IntentFilter iFilter = new IntentFilter();
            iFilter.addAction(Intent.ACTION_HEADSET_PLUG);
            iFilter.addAction(FM_ROUTE_HEADSET);
            iFilter.addAction(FM_ROUTE_LOUDSPEAKER);
            iFilter.addAction(FMRADIO_QUIT);
            iFilter.addAction(FMRADIO_MUTE);
            iFilter.addAction(FMRADIO_SEEK_NEXT);
            iFilter.addAction(FMRADIO_SEEK_PREVIOUS);
            iFilter.addAction(AudioManager.VOLUME_CHANGED_ACTION);
            iFilter.addAction(FM_SWITCH_OFF_TIMEOUT);
            registerReceiver(mReceiver, iFilter);
        }
    }

    /**
     * Gain restores FM audio on the stored routing. A transient loss only cuts the FM device. A
     * permanent loss also mutes, sets the switch-off flag through FMRadioUtils and notifies the
     * UI.
     */
    private AudioManager.OnAudioFocusChangeListener mAudioFocusListener =
            new AudioManager.OnAudioFocusChangeListener() {
                public void onAudioFocusChange(int focusChange) {
                    if (mServiceState != null) {
                        switch (focusChange) {
                            case AudioManager.AUDIOFOCUS_GAIN:
                                Log.v(TAG, "AudioFocus: received AUDIOFOCUS_GAIN");
                                turnOnOffFmAudio(true, mFMAudioRouting);
                                break;
                            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                                turnOnOffFmAudio(false, mFMAudioRouting);
                                break;
                            case AudioManager.AUDIOFOCUS_LOSS:
                                turnOnOffFmAudio(false, mFMAudioRouting);
                                mServiceState.setMute(0);
                                FMRadioUtils.setFMSwitchOffFlag(true);
                                notifyCmdResults(FM_RADIO_MUTE, null);
                                break;
                            default:
                                Log.d(TAG, "Audio focus change code " + focusChange);
                                break;
                        }
                    }
                }
    };

    private void audioPrepare(int routing) {
        if ((routing == ROUTE_HEADSET || routing == ROUTE_SPEAKER) || mServiceState != null) {
            // -1 and 0 are SERVICE_UNINIT and SERVICE_INIT, so audio is only prepared once the
            // stack is inited or ready.
            if (mServiceState.curServiceState() != -1 && mServiceState.curServiceState() != 0) {
                Log.d(TAG, "Will execute audio prepare");
                turnOnOffFmAudio(true, routing);
            } else {
                Log.d(TAG, "Service state not ready, could not execute audio prepare");
            }
        }
    }

    /**
     * ROUTE_HEADSET clears forced media routing, any other value except -1 forces the speaker, and
     * -1 leaves forced use as it is. When on is true, it requests focus and then marks the FM
     * device unavailable and then available. When on is false, it clears forced use and
     * disconnects the device.
     */
    private void turnOnOffFmAudio(boolean on, int routing) {
        if (routing != -1) {
            if (routing == ROUTE_HEADSET) {
                AudioSystem.setForceUse(AudioSystem.FOR_MEDIA, AudioSystem.FORCE_NONE);
            } else {
                AudioSystem.setForceUse(AudioSystem.FOR_MEDIA, AudioSystem.FORCE_SPEAKER);
            }
            Log.d(TAG, "Set FM speaker routing: " + routing);
        }
        Log.d(TAG, "Set FM Launch " + on);
        if (on) {
            mAudioManager.requestAudioFocus(mAudioFocusListener, 10,
                    AudioManager.AUDIOFOCUS_GAIN);
            // Device 32768 is the FM output device
            AudioSystem.setDeviceConnectionState(new AudioDeviceAttributes(32768, ""),
                        AudioSystem.DEVICE_STATE_UNAVAILABLE, AudioSystem.AUDIO_FORMAT_DEFAULT);
            // The disconnect just before makes this connect a real state change even if the device
            // was already marked available, so the audio system re-opens the path with the new
            // routing.
            AudioSystem.setDeviceConnectionState(new AudioDeviceAttributes(32768, ""),
                        AudioSystem.DEVICE_STATE_AVAILABLE, AudioSystem.AUDIO_FORMAT_DEFAULT);
        } else {
            // Turning off always resets forced use, whatever routing was passed.
            AudioSystem.setForceUse(AudioSystem.FOR_MEDIA, AudioSystem.FORCE_NONE);
            AudioSystem.setDeviceConnectionState(new AudioDeviceAttributes(32768, ""),
                        AudioSystem.DEVICE_STATE_UNAVAILABLE, AudioSystem.AUDIO_FORMAT_DEFAULT);
        }
    }

    // Handler of internal action messages.
    private final Handler mHandler = new Handler() {
        // The Handler is built without a Looper, so it runs on the looper of the thread that
        // constructed the service. Messages are handled one at a time in posting order, which
        // keeps sequences such as deinit followed by power off in order.
        @Override
        public void handleMessage(Message msg) {
            Log.d(TAG, "Receive message in handleMessage(), msg = " + msg.what);
            switch (msg.what) {
                case HEADSET_PLUG_STATE_CHANGED_MSG:
                    // Headset unplugged: shut down FM radio
                    if (mServiceState != null && msg.arg1 == 0) {
                        mServiceState.close();
                        stopSelf();
                    }
                    break;
                case ACTION_SWITCHOFF_TIMEOUT:
                    // Acts only in the ready state. The state is replaced with UNInit so that a
                    // later binder open starts power-on again.
                    if (mServiceState != null
                            && mServiceState.curServiceState() == SERVICE_READY) {
                        mServiceState.close();
                        mServiceState = new FMStateUNInit();
                    }
                    break;
                case ACTION_POWERON_FMBT:
                    // Goes to the foreground and makes sure the receiver is registered before
                    // power-on. Power-on runs in an AsyncTask so the handler thread is not
                    // blocked; its result arrives later at the listener as command 18.
                    showNotification(true);
                    registerBroadcastListener();
                    new AsyncTask() {
                        @Override
                        protected Object doInBackground(Object... params) {
                                if (mFMRadioPlayer != null) {
                                    mFMRadioPlayer.powerOnDevice();
                                }
                            return null;
                        }
                    }.execute();
                    break;

                case ACTION_POWEROFF_FMBT:
                    mFMRadioPlayer.powerOffDevice();
                    break;

                case ACTION_INIT_FIRMWARE:
                    mFMRadioPlayer.open();
                    break;

                case ACTION_SET_BAND:
                    // On a first run, the default routing follows whether a wired headset or
                    // headphone is on. It is stored so later runs keep it.
                    if (!mPref.contains(PREF_FM_AUDIO_ROUTING)) {
                        if (FMRadioUtils.isWiredHeadsetOrHeadphoneOn()) {
                            mFMAudioRouting = ROUTE_HEADSET;
                        } else {
                            mFMAudioRouting = ROUTE_SPEAKER;
                        }
                        mPref.edit().putInt(PREF_FM_AUDIO_ROUTING, mFMAudioRouting).commit();
                    }
                    // The value comes from FMStateInitED.prepare, which posts 0.
                    mFMRadioPlayer.setBand((Integer) msg.obj);
                    break;

                case ACTION_SET_DEMPHERSIZE:
                    // The value comes from FMStateInitED.prepare, which posts 2.
                    mFMRadioPlayer.setEmphasisFilter((Integer) msg.obj);
                    break;

                case ACTION_DEINIT_FIRMWARE:
                    mFMRadioPlayer.close();
                    break;

                case ACTION_TUNE_CHANNEL:
                    mFMRadioPlayer.tune((Integer) msg.obj);
                    break;

                case ACTION_SEEK_CHANNEL:
                    mFMRadioPlayer.seek((Integer) msg.obj);
                    break;

                case ACTION_SET_VOLUME:
                    mFMRadioPlayer.setVolume((Integer) msg.obj);
                    break;

                case ACTION_SET_VOLUME_UP:
                    adjustVolumeUpOrDown(true);
                    break;

                case ACTION_SET_VOLUME_DOWN:
                    adjustVolumeUpOrDown(false);
                    break;

                case ACTION_HEADSET_SPEAKER_SWITCH:
                    // audioPrepare skips this while the state is uninit or init.
                    audioPrepare(mFMAudioRouting);
                    break;
                case ACTION_SET_MUTE:
                    // 0 is the mute mode; listeners are also told that FM stopped running.
                    mFMRadioPlayer.setMute(0);
                    notifyCmdResults(FMRADIO_END_RUNNING, null);
                    break;

                case ACTION_SET_UNMUTE:
                    // The state can already be uninit here, for example after the switch-off
                    // timeout replaced it; then nothing is done.
                    if (mServiceState.curServiceState() == SERVICE_UNINIT) {
                        Log.w(TAG, "try to set FM unmute whill FM service status is uninit!");
                        break;
                    }
                    // The unmute after a call comes here without setMute(1): the flag follows
                    misMuted = false;
                    // Routing is reapplied and the start is announced before the 300 ms sleep, and
                    // the player is only unmuted after it. The sleep blocks the handler's thread
                    // for that time.
                    audioPrepare(mFMAudioRouting);
                    notifyCmdResults(FMRADIO_START_RUNNING, null);
                    // Wait briefly before unmuting.
                    try {
                        Thread.sleep(300);
                    } catch (InterruptedException e) {
                        Log.d(TAG, "Catch exception");
                    }
                    // 1 is the unmute mode.
                    mFMRadioPlayer.setMute(1);
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Handles command completion results from the FM radio player.
     */
    private final FMRadioPlayer.OnCommandCompleteListener mCommandCompllistener = new FMRadioPlayer.OnCommandCompleteListener() {
        // Set in onCreate and cleared in onDestroy. Each call carries a command code, a status and
        // a result value. Command 18 moves the state to INIT and opens the stack, and command 0
        // moves it through INITED to READY.
        @Override
        public void onCommandComplete(int what, int status, Object value) {

            Log.d(TAG, "Command complete listener receive : " + what);
            switch (what) {
                case 0: // stack open completed
                    if (status == 0) {
                        Log.d(TAG, "Open FM radio stack succeed!");
                        // INITED lives only long enough to post the band and emphasis messages
                        // before READY replaces it. Because everything goes through the same
                        // queue, band and emphasis run before the volume, mute and tune messages
                        // posted below.
                        mServiceState = new FMStateInitED();
                        mServiceState.prepare();
                        mServiceState = new FMStateReady();
                        Log.d(TAG,
                                "Notify the PhoneWindowManager to set flag since FM Radio will start playing");
                        notifyCmdResults(FMRADIO_START_RUNNING, null);
                        listenPhoneState(true);
                        // Apply the current volume level.
                        mServiceState.setVolume(mVolumeIndex);
                        notifyCmdResults(FM_OPEN_SUCCEED, null);
                        // Mute or unmute is chosen from the phone state at open time. Unmute goes
                        // through ACTION_SET_UNMUTE, which also prepares audio routing.
                        if (mPhoneState != TelephonyManager.CALL_STATE_IDLE) {
                            Log.d(TAG, "Phone is not in IDLE state, will mute FM Radio");
                            mServiceState.setMute(0);
                        } else {
                            Log.d(TAG, "Phone is in IDLE state, will unmute FM Radio");
                            mServiceState.setMute(1);
                        }
                        // Tunes to the frequency loaded from the saved row or left by an earlier
                        // tune or seek.
                        mServiceState.tune(mLastFrequency);
                    } else {
                        Log.e(TAG, "Open fmradio stack failed!");
                        // On failure the UI is told and the service stops; onDestroy does the
                        // cleanup.
                        notifyCmdResults(FM_OPEN_FAILED, null);
                        stopSelf();
                    }
                    break;

                case 18: // power on completed
                    if (status == 0) {
                        // On success the state moves to INIT, whose open posts the stack
                        // initialisation; its completion arrives as command 0.
                        mServiceState = new FMStateInit();
                        Log.d(TAG, "Power on FM radio succeed, open FM radio stack now!");
                        mServiceState.open();
                    } else {
                        Log.e(TAG, "Power on failed!  Bluetooth enables failed!");
                        notifyCmdResults(FM_OPEN_FAILED, null);
                        stopSelf();
                    }
                    break;

                case 4: // tune
                    // For tune, only status 1 is a failure. Any other status counts as success,
                    // and the value is kept as the new frequency.
                    if (status == 1) {
                        Log.e(TAG, "FM radio set frequency failed!");
                        notifyCmdResults(FM_HW_ERROR_FRQ, null);
                    } else {
                        mLastFrequency = (Integer) value;
                        notifyCmdResults(FM_TUNE_SUCCEED, value);
                        Log.d(TAG, "FM radio set frequency succeed!");
                    }
                    break;

                case 8: // seek
                    Log.d(TAG, "OnCommandCompleteListener : FM_CMD_SEEK");
                    // Status 0 is a normal success and 2 means the band edge was reached but still
                    // gives a frequency. Only these two update mLastFrequency; any other status
                    // reports a failure.
                    if (status == 0) {
                        Log.d(TAG, "Seek completed, frequency = " + value.toString());
                        mLastFrequency = (Integer) value;
                        notifyCmdResults(FM_SEEK_SUCCEED, value);
                    } else if (status == 2) {
                        Log.d(TAG, "Seek opt reach limit");
                        mLastFrequency = (Integer) value;
                        notifyCmdResults(FM_SEEK_SUCCEED_AND_REACHLIMIT, value);
                    } else {
                        Log.e(TAG, "Seek failed!, frequency:" + value.toString());
                        notifyCmdResults(FM_SEEK_FAILED, value);
                    }
                    break;

                // These codes are acknowledged without any broadcast.
                case 1:
                case 3:
                case 12:
                case 16:
                case 19:
                    break;
                default:
                    Log.d(TAG, "FM radio default cmd, value = " + what);
                    // -1 and 10 only get extra log lines. Any unlisted code whose status is 1 is
                    // broadcast as an unknown hardware error.
                    if (what == -1) {
                        Log.d(TAG, "OnCommandCompleteListener : FM_CMD_NONE = " + status);
                    } else if (what == 10) {
                        Log.d(TAG, "OnCommandCompleteListener : FM_CMD_SET_VOLUME = " + status);
                    }
                    if (status == 1) {
                        // Unknown hardware error reported by the driver
                        Log.e(TAG, "OnCommandCompleteListener : FM_HW_ERROR_UNKNOWN");
                        notifyCmdResults(FM_HW_ERROR_UNKNOWN, null);
                    }
                    break;
            }
        }
    };

    /**
     * FM radio state machine work function.
     */
    private class FMServiceStateBase {
        private static final String TAG = "ServiceStateBase";
        /**
         * Set by each subclass constructor and read by curServiceState.
         */
        protected int curState = SERVICE_UNINIT;

        /**
         * Every command here just logs and returns false. Subclasses override only the commands
         * valid in their state, so for example a tune in INIT does nothing and the binder returns
         * false.
         */
        protected boolean open() {
            Log.d(TAG, "SM State is : " + curState);
            return false;
        }

        protected boolean close() {
            Log.d(TAG, "SM State is : " + curState);
            return false;
        }

        protected boolean prepare() {
            Log.d(TAG, "SM State is : " + curState);
            return false;
        }

        protected boolean tune(int freq) {
            Log.d(TAG, "SM State is : " + curState);
            return false;
        }

        protected boolean seek(int direction) {
            Log.d(TAG, "SM State is : " + curState);
            return false;
        }

        protected boolean setVolume(int volume) {
            Log.d(TAG, "SM State is : " + curState);
            return false;
        }

        protected boolean setMute(int mode) {
            Log.d(TAG, "SM State is : " + curState);
            return false;
        }

        protected boolean isMute() {
            Log.d(TAG, "Mute is : " + misMuted);
            return misMuted;
        }

        protected int curServiceState() {
            return curState;
        }

        /**
         * Reloads the preference into mFMAudioRouting, so a UI read also resyncs the field with
         * the stored value.
         */
        protected int getAudioRouting() {
            mFMAudioRouting = mPref.getInt(PREF_FM_AUDIO_ROUTING, ROUTE_HEADSET);
            return mFMAudioRouting;
        }

    }

    /**
     * FM radio state un-inited.
     */
    private class FMStateUNInit extends FMServiceStateBase {
        private static final String TAG = "StateUnInit";

        public FMStateUNInit() {
            curState = SERVICE_UNINIT;
        }

        /**
         * Clears the power-off flag and posts power-on; completion arrives at the listener as
         * command 18.
         */
        protected boolean open() {
            Log.d(TAG, "open(): Power on FM radio BT device");
            mIsPoweroffCalled = false;
            mHandler.sendEmptyMessage(ACTION_POWERON_FMBT);
            return true;
        }

    }

    /**
     * FM radio state inited.
     */
    private class FMStateInit extends FMServiceStateBase {
        private static final String TAG = "StateInit";

        public FMStateInit() {
            curState = SERVICE_INIT;
        }

        /**
         * Posts the stack initialisation; its result arrives as command 0.
         */
        protected boolean open() {
            Log.d(TAG, "open(), initialize FM radio server stack service");
            mHandler.sendEmptyMessage(ACTION_INIT_FIRMWARE);
            return true;
        }

        /**
         * Powers off without a deinit because the stack was never opened in this state.
         */
        protected boolean close() {
            Log.d(TAG, "close(), power off fmradio BT device");
            mHandler.sendEmptyMessage(ACTION_POWEROFF_FMBT);
            return true;
        }

    }

    /**
     * FM radio state stack inited.
     */
    private class FMStateInitED extends FMServiceStateBase {
        private static final String TAG = "StateInitED";

        public FMStateInitED() {
            curState = SERVICE_INITED;
        }

        /**
         * Posts band 0 and then emphasis 2; the handler runs them in that order.
         */
        protected boolean prepare() {
            Log.d(TAG, "Prepare(), setBand and setDemphersize for FM radio Bluetooth");
            Message msg = Message.obtain(mHandler, ACTION_SET_BAND, Integer.valueOf(0));
            mHandler.sendMessage(msg);
            msg = Message.obtain(mHandler, ACTION_SET_DEMPHERSIZE,
                    Integer.valueOf(2));
            mHandler.sendMessage(msg);
            return true;
        }

        /**
         * The deinit is posted before power off so the stack closes while the device is still on.
         */
        protected boolean close() {
            Log.d(TAG, "close(), close FM radio server stack first");
            mHandler.sendEmptyMessage(ACTION_DEINIT_FIRMWARE);
            mHandler.sendEmptyMessage(ACTION_POWEROFF_FMBT);
            return true;
        }

    }

    /**
     * FM radio state ready.
     */
    private class FMStateReady extends FMServiceStateBase {
        private static final String TAG = "RadioStateReady";

        public FMStateReady() {
            curState = SERVICE_READY;
        }

        protected boolean open() {
            Log.d(TAG, "open(), Already opened, just retun OK");
            return true;
        }

        /**
         * Announces the end, stops the phone listener and disconnects FM audio while clearing
         * forced use. It then unregisters the receiver, so headset and quit broadcasts are no
         * longer seen, and posts deinit and power off. mIsPoweroffCalled keeps onDestroy from
         * repeating the audio teardown. mServiceState itself is left unchanged here.
         */
        protected boolean close() {
            Log.d(TAG, "close() called");
            notifyCmdResults(FMRADIO_END_RUNNING, null);
            listenPhoneState(false);
            turnOnOffFmAudio(false, -1);
            unregisterBroadcastListener();
            mHandler.sendEmptyMessage(ACTION_DEINIT_FIRMWARE);
            mHandler.sendEmptyMessage(ACTION_POWEROFF_FMBT);
            mIsPoweroffCalled = true;
            return true;
        }

        protected boolean tune(int freq) {
            // freq is boxed into msg.obj, and the handler unboxes it with an Integer cast.
            Message msg = Message.obtain(mHandler, ACTION_TUNE_CHANNEL, freq);
            Log.d(TAG, "Tune(), tune FM radio or set FM channel frequency = "
                    + Integer.toString(freq));
            mHandler.sendMessage(msg);
            return true;
        }

        protected boolean seek(int direction) {
            // The receiver passes 1 for next and 0 for previous.
            Message msg = Message.obtain(mHandler, ACTION_SEEK_CHANNEL, direction);
            mHandler.sendMessage(msg);
            return true;
        }

        protected boolean setVolume(int volume) {
            Message msg = Message.obtain(mHandler, ACTION_SET_VOLUME, volume);
            mHandler.sendMessage(msg);
            return true;
        }

        /**
         * Mute/Unmute the fmradio
         * @param mode 0:Mute   1:Unmute
         */
        protected boolean setMute(int mode) {
            // misMuted changes at once on the caller's thread, before the message runs, so isMute
            // reflects the request immediately. Any mode other than 1 mutes.
            Log.d(TAG, "setMute(): mode = " + mode);
            Message msg = null;
            if (mode == 1) {
                misMuted = false;
                msg = Message.obtain(mHandler, ACTION_SET_UNMUTE);
            } else {
                misMuted = true;
                msg = Message.obtain(mHandler, ACTION_SET_MUTE);
            }
            mHandler.sendMessage(msg);
            return true;
        }

    }

    /**
     * The value is turned into a string and parsed back, so it must print as a plain integer. The
     * Integer frequencies from the listener do.
     */
    private void notifyCmdResults(String what, Object value) {
        Intent i = new Intent(what);
        if (null != value) {
            i.putExtra("freq", Integer.parseInt(value.toString()));
        }
        sendBroadcast(i);
    }

    /**
     * Runs the service in the foreground with an ongoing notification, or cancels the
     * notification.
     * 
     * @param yesno true to start foreground with the notification, false to cancel it
     */
    private void showNotification(boolean yesno) {
        // The notification opens FMRadioMain as single-top. Passing false cancels it by
        // NOTIFICATION_ID.
        if (yesno) {
            Intent i = new Intent(this, FMRadioMain.class);
            i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent contentIntent = PendingIntent.getActivity(this, 0, i, 0);

            Notification notification = new Notification.Builder(this)
                    .setSmallIcon(R.drawable.fm_statusbar_icon)
                    .setContentTitle(getText(R.string.fmradio_service_label)).setOngoing(true)
                    .setContentIntent(contentIntent).getNotification();
            startForeground(NOTIFICATION_ID, notification);
        } else {
            mNM.cancel(NOTIFICATION_ID);
        }
    }

    /**
     * true raises the volume and false lowers it, clamped to 0..VOLUME_LEVEL. Example: index 13
     * with step 2 gives 15, which is clamped to 14. The change goes through the state, so only
     * READY passes it to the player.
     */
    private void adjustVolumeUpOrDown(boolean direction) {
        if (mServiceState != null) {
            if (direction) {
                mVolumeIndex += mVolumeStep;
                if (mVolumeIndex > VOLUME_LEVEL) {
                    mVolumeIndex = VOLUME_LEVEL;
                }
            } else {
                mVolumeIndex -= mVolumeStep;
                if (mVolumeIndex < 0) {
                    mVolumeIndex = 0;
                }
            }
            mServiceState.setVolume(mVolumeIndex);
        }
    }

    @Override
    public void onCreate() {
        Log.d(TAG, "******** onCreate() called**********");
        super.onCreate();
        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        mFMRadioPlayer = new FMRadioPlayer();
        mFMRadioPlayer.setOnCommandCompleteListener(mCommandCompllistener);

        mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        mAudioMgr = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        mAlarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

        mPhone = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // The current call state is read first, so a call already in progress mutes the radio as
        // soon as it opens.
        mPhoneState = mPhone.getCallState();
        listenPhoneState(true);

        // FLAG_CANCEL_CURRENT replaces any earlier pending intent for the same broadcast.
        mPeriodicPending = PendingIntent.getBroadcast(this, 0, new Intent(FM_SWITCH_OFF_TIMEOUT),
                PendingIntent.FLAG_CANCEL_CURRENT);

        // Must be set before getLastPlayStatus, which calls setVolume on it; in UNInit that call
        // only logs.
        mServiceState = new FMStateUNInit();

        registerBroadcastListener();

        getLastPlayStatus();
        mPref = PreferenceManager.getDefaultSharedPreferences(this);
        mFMAudioRouting = mPref.getInt(PREF_FM_AUDIO_ROUTING, ROUTE_HEADSET);
    }

    private void listenPhoneState(boolean yesno) {
        Log.d(TAG, "listen phone state, yes or no = " + yesno);
        if (yesno) {
            mPhone.listen(mPhoneListener, PhoneStateListener.LISTEN_CALL_STATE);
        } else {
            mPhone.listen(mPhoneListener, PhoneStateListener.LISTEN_NONE);
        }
    }

    /**
     * Takes column 2 of the first saved row as the last frequency. It then maps the stream 10
     * volume onto 0..14. Example: volume 8 of max 15 gives round(14 * 8 / 15) = round(7.47) = 7.
     */
    private void getLastPlayStatus() {
        Cursor saved_cur = getContentResolver().query(FMRadioUtils.SAVED_CONTENT_URI,
                FMRadioUtils.SAVED_PROJECTION, null, null, null);
        if (saved_cur != null) {
            saved_cur.moveToFirst();
            if (saved_cur.getString(2) != null) {
                mLastFrequency = Integer.parseInt(saved_cur.getString(2));
            }
            saved_cur.close();
        }
        float fmMaxVolume = mAudioManager.getStreamMaxVolume(10);
        float currentIndex = mAudioManager.getStreamVolume(10);

        mVolumeIndex = Math.round(VOLUME_LEVEL * currentIndex / fmMaxVolume);

        mServiceState.setVolume(mVolumeIndex);
    }

    /**
     * Writes the string "true" into column 5 of the row with _id 0.
     */
    private void saveCurrentStatus() {
        ContentValues cv = new ContentValues();
        cv.put(FMRadioUtils.SAVED_PROJECTION[5], Boolean.toString(true));
        getContentResolver().update(FMRadioUtils.SAVED_CONTENT_URI, cv, "_id=0", null);
    }

    /**
     * service method.
     * 
     * @param intent the service intent
     * @param flags the flag
     * @param startId the id
     * @return start mode
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand() called");
        // START_STICKY asks the system to recreate the service if it is killed.
        return START_STICKY;
    }

    /**
     * Logs rebinding.
     * 
     * @param intent the intent
     */
    @Override
    public void onRebind(Intent intent) {
        Log.d(TAG, "onRebind() called");
    }

    /**
     * service method.
     * 
     * @param intent the intent
     * @return the binder
     */
    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "onBind() called");
        return mBinder;
    }

    /**
     * Logs unbinding.
     * 
     * @param intent the intent
     * @return true
     */
    @Override
    public boolean onUnbind(Intent intent) {
        Log.d(TAG, "onUnbind() called");
        super.onUnbind(intent);
        // Returning true makes the system call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    /**
     * Releases audio focus, listeners and the FM radio player.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy() called");

        mAlarmManager.cancel(mPeriodicPending);

        mAudioManager.abandonAudioFocus(mAudioFocusListener);
        showNotification(false);

        // If the service is destroyed while ready without close having run, the player is called
        // directly, because pending handler messages are removed below.
        if (!mIsPoweroffCalled && mServiceState.curServiceState() == SERVICE_READY) {
            Log.d(TAG, "Killed by TaskManager");
            mFMRadioPlayer.setMute(1);
            notifyCmdResults(FMRADIO_END_RUNNING, null);
            listenPhoneState(false);
            turnOnOffFmAudio(false, -1);
        }
        listenPhoneState(false);
        unregisterBroadcastListener();
        // Drops every pending message, including a delayed unmute or volume change, before the
        // player is finalized and set to null.
        mHandler.removeCallbacksAndMessages(null);
        SleepModeManager.deleteTimer(this, FMRADIO_QUIT);
        SleepModeManager.setSelectTime(this, 0);

        saveCurrentStatus();

        // Storing headset here means the next start finds the key present, so ACTION_SET_BAND does
        // not recompute a default.
        mPref.edit().putInt(PREF_FM_AUDIO_ROUTING, ROUTE_HEADSET).commit();
        mFMRadioPlayer.setOnCommandCompleteListener(null);
        mFMRadioPlayer.finalizeSelf();
        mFMRadioPlayer = null;
        mServiceState = null;
    }

    int getCurrentServiceStatus() {
        return mServiceState.curServiceState();
    }

    // UI side interaction
    private final IFMRadioPlayerService.Stub mBinder = new IFMRadioPlayerService.Stub() {

        /**
         * UI side interface.
         * @return the serivce status.
         */
        @Override
        public int getServiceStatus() {
            // Calls from another process arrive on binder threads. Each method forwards to the
            // current state, which posts to mHandler, so player calls still run on the handler's
            // thread.
            return mServiceState != null ? mServiceState.curServiceState() : -1;
        }

        /**
         * UI side interface.
         * @return true for successful.
         */
        @Override
        public boolean open() {
            return mServiceState != null ? mServiceState.open() : false;
        }

        /**
         * UI side interface.
         * @return true for close
         */
        @Override
        public boolean close() {
            // The timeout alarm is cancelled first so it cannot close the radio a second time.
            mAlarmManager.cancel(mPeriodicPending);
            return mServiceState != null ? mServiceState.close() : false;
        }

        /**
         * UI side interface.
         * @param freq the frequency.
         * @return true for successful.
         */
        @Override
        public boolean tune(int freq) {
            return mServiceState != null ? mServiceState.tune(freq) : false;
        }

        /**
         * UI side interface.
         * 
         * @param direction the seek direction.
         * @return true for successful.
         */
        @Override
        public boolean seek(int direction) {
            return mServiceState != null ? mServiceState.seek(direction) : false;
        }

        /**
         * UI side interface.
         * 
         * @param volume the volume need to set.
         * @return true for successful.
         */
        @Override
        public boolean setVolume(int volume) {
            return mServiceState != null ? mServiceState.setVolume(volume) : false;
        }

        /**
         * UI side interface.
         * 
         * @param mode 0 for mute and 1 for unmute.
         * @return true for successful.
         */
        @Override
        public boolean setMute(int mode) {
            return mServiceState != null ? mServiceState.setMute(mode) : false;
        }

        /**
         * UI side interface.
         * 
         * @return true if muted.
         */
        @Override
        public boolean isMute() {
            return mServiceState != null ? mServiceState.isMute() : false;
        }

        @Override
        public int getAudioRouting() {
            return mServiceState != null ? mServiceState.getAudioRouting() : -1;
        }

        @Override
        public boolean setFMSwitchOffFlag(boolean flag) {
            // true removes any pending unmute, arms a wakeup alarm TIMEOUT_TO_POWER_OFF ahead and
            // cuts FM audio. For example, a call at elapsed time 1,000,000 ms sets the alarm for
            // 1,300,000 ms. false cancels the alarm and restores audio on the stored routing.
            mFMSwitchOffFlag = flag;
            if (flag) {
                mHandler.removeMessages(ACTION_SET_UNMUTE);
                // Set alarm 5 minutes later.
                long when = SystemClock.elapsedRealtime() + TIMEOUT_TO_POWER_OFF;
                mAlarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, when, mPeriodicPending);

                turnOnOffFmAudio(false, mFMAudioRouting);
            } else {
                mAlarmManager.cancel(mPeriodicPending);
                turnOnOffFmAudio(true, mFMAudioRouting);
            }
            return true;
        }

        @Override
        public boolean isPhoneStatusIdle() {
            // Reflects the last state recorded by the phone listener or by onCreate.
            return mPhoneState == TelephonyManager.CALL_STATE_IDLE;
        }

        @Override
        public void unmuteFMOnResume() {
            // -1 keeps the forced routing unchanged; this only requests focus and reconnects the
            // FM device.
            turnOnOffFmAudio(true, -1);
        }
    };

}
