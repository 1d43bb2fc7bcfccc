/*
 * The focus listener and the call listener run under the lock the service passes in, so their
 * changes do not interleave with the service's own playback calls. mPausedByUs marks a pause made
 * by autoPause, so resume restarts only playback that this class stopped. register must come
 * before onStart, because onStart requests focus only while registered. unregister stops call
 * listening, gives up focus and drops any pending resume. onPause with abandonAudioFocus gives up
 * focus and cancels any pending resume.
 */
package com.miui.radio.service;

import android.content.Context;
import android.media.AudioManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.xiaomi.music.util.MusicLog;

/**
 * Pauses playback while another app holds the audio focus or a call is in progress, and resumes
 * it afterwards when it paused it. Ducks the volume while focus is lost for a short sound.
 */
class AutoPauseManager {
    static final String TAG = "AutoPauseManager";

    /**
     * Volume limit while ducked, as a fraction of full volume; it is set back to 1 on a focus gain
     * or a granted request.
     */
    private static final float DUCK_VOLUME = 0.2f;

    private final RadioPlaybackService mService;
    private final Object mLock;
    private final AudioManager mAudioManager;
    private final TelephonyManager mTelephonyManager;
    private boolean mRegistered = false;
    private boolean mHasFocus = false;
    // paused here, to be resumed here
    private boolean mPausedByUs = false;

    private final AudioManager.OnAudioFocusChangeListener mFocusListener =
            new AudioManager.OnAudioFocusChangeListener() {
                @Override
                public void onAudioFocusChange(int focusChange) {
                    synchronized (mLock) {
                        MusicLog.d(TAG, "onAudioFocusChange " + focusChange);
                        switch (focusChange) {
                            // Regaining focus restores full volume and resumes, but only a pause
                            // made here, and only when no call is active.
                            case AudioManager.AUDIOFOCUS_GAIN:
                                mHasFocus = true;
                                mService.setVolumeMaxPercent(1f);
                                resume();
                                break;
                            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                                mService.setVolumeMaxPercent(DUCK_VOLUME);
                                break;
                            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                                autoPause();
                                break;
                            // A permanent loss pauses without marking the pause as ours, so a
                            // later gain does not restart playback. Clearing mHasFocus makes the
                            // next onStart request focus again.
                            case AudioManager.AUDIOFOCUS_LOSS:
                                mHasFocus = false;
                                mPausedByUs = false;
                                mService.pause();
                                break;
                        }
                    }
                }
            };

    private final PhoneStateListener mPhoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            synchronized (mLock) {
                // A ringing or off-hook state pauses; idle tries to resume, and resume checks the
                // call state again itself.
                if (state == TelephonyManager.CALL_STATE_IDLE) {
                    resume();
                } else {
                    autoPause();
                }
            }
        }
    };

    public AutoPauseManager(Context context, RadioPlaybackService service, Object lock) {
        mService = service;
        mLock = lock;
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        mTelephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    public void register() {
        if (!mRegistered) {
            mRegistered = true;
            mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        }
    }

    public void unregister() {
        if (mRegistered) {
            mRegistered = false;
            mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
            abandonFocus();
            mPausedByUs = false;
        }
    }

    /** True while playback is paused here and waits to be resumed. */
    public boolean isEffect() {
        return mPausedByUs;
    }

    public void onStart() {
        // A start from outside replaces any pending auto-resume.
        mPausedByUs = false;
        // Focus is requested only when registered and not already held, so repeated starts do not
        // stack requests.
        if (mRegistered && !mHasFocus) {
            mHasFocus = mAudioManager.requestAudioFocus(mFocusListener, AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
            if (mHasFocus) {
                // A granted request fires no AUDIOFOCUS_GAIN, so a duck is undone here.
                mService.setVolumeMaxPercent(1f);
            }
        }
    }

    /** A pause by the user gives the focus up and cancels any pending resume. */
    public void onPause(boolean abandonAudioFocus) {
        if (abandonAudioFocus) {
            abandonFocus();
            mPausedByUs = false;
        }
    }

    private void autoPause() {
        // Pausing only while playing means mPausedByUs is set only when there was playback to
        // bring back; a track already paused by the user stays paused after the call or focus
        // loss.
        if (mService.isPlaying()) {
            mService.pause(false, false);
            mPausedByUs = true;
        }
    }

    private void resume() {
        // The call-state check keeps a focus gain that arrives during a call from restarting
        // playback; the later idle call state resumes it instead.
        if (mPausedByUs && mTelephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE) {
            mPausedByUs = false;
            mService.play();
        }
    }

    private void abandonFocus() {
        // Focus is abandoned only when held, so unregister and onPause can both call this without
        // a second abandon.
        if (mHasFocus) {
            mAudioManager.abandonAudioFocus(mFocusListener);
            mHasFocus = false;
        }
    }
}
