/*
 * Wraps a native FM tuner library: the public native methods issue commands such as open, tune,
 * seek and volume changes, and events come back from native code through the static
 * postEventFromNative. That callback turns each event into a Message on an EventHandler bound to
 * the constructing thread's looper, or else the main looper, so listener callbacks run on that
 * thread. The constructor hands native code a weak reference to the player, and finalizeSelf
 * releases the native side through native_finalize.
 */
package com.miui.fmradio;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;

public class FMRadioPlayer {
    public static final int FMRADIO_BAND_EUROPE_USA = 0;
    public static final int FMRADIO_BAND_JAPAN = 1;

    public static final int FMRADIO_SEEK_DIRECTION_DOWN = 0;
    public static final int FMRADIO_SEEK_DIRECTION_UP = 1;
    
    
    public static final int FMRADIO_AUDIO_MODE_STEREO = 0;  
    public static final int FMRADIO_AUDIO_MODE_MONO = 1;   
    
    public static final int FMRADIO_AUDIO_TARGET_NONE = 0;  
    public static final int FMRADIO_AUDIO_TARGET_I2S = 2;   
    public static final int FMRADIO_AUDIO_TARGET_ANALOG = 4;
    
    public static final int FMRADIO_MUTE = 0;    
    public static final int FMRADIO_UNMUTE = 1;  
    public static final int FMRADIO_MUTE_ATTENUATE = 2; 
    
    public static final int FMRADIO_EMPHASIS_FILTER_NONE = 0;
    public static final int FMRADIO_EMPHASIS_FILTER_50_USEC = 1;
    public static final int FMRADIO_EMPHASIS_FILTER_75_USEC= 2;
    
    private static final String TAG = "RadioPlayer";
    private EventHandler mEventHandler;
    /**
     * Only read in this class: handleMessage drops every event while it is 0.
     */
    private int mNativeContext;
    private OnCommandCompleteListener mOnCommandCompleteListener;
    private OnErrorListener mOnErrorListener;

    static {
        System.loadLibrary("fmradio_jni");
    }

    public FMRadioPlayer() {
        Looper looper;
        // Events are delivered on the constructing thread when it has a looper, otherwise on the
        // main thread; with neither, the handler stays null and postEventFromNative discards every
        // event.
        if ((looper = Looper.myLooper()) != null) {
            Log.d(TAG, "Looper = Looper.myLooper()!");
            mEventHandler = new EventHandler(this, looper);
        } else if ((looper = Looper.getMainLooper()) != null) {
            mEventHandler = new EventHandler(this, looper);
        } else {
            mEventHandler = null;
        }

        // A weak reference lets the player be collected even though native code holds onto it;
        // postEventFromNative then finds null and returns.
        native_setup(new WeakReference<FMRadioPlayer>(this));
    }

    public void setOnCommandCompleteListener(OnCommandCompleteListener l) {
        mOnCommandCompleteListener = l;
    }

    public void setOnErrorListener(OnErrorListener l) {
        mOnErrorListener = l;
    }

    public void finalizeSelf() {
        // Commands issued after this go to whatever state native_finalize leaves behind.
        native_finalize();
    }

    public interface FMRadioPlayerOPT {
        int FM_CMD_NONE = -1;
        int FM_CMD_OPEN = 0;
        int FM_CMD_CLOSE = 1;
        int FM_CMD_GET_BAND = 2;
        int FM_CMD_SET_BAND = 3;
        int FM_CMD_TUNE = 4;
        int FM_CMD_CURRENT_FREQ = 5;
        int FM_CMD_SET_AUDIO_MODE = 6;
        int FM_CMD_GET_AUDIO_MODE = 7;
        int FM_CMD_SEEK = 8;
        int FM_CMD_STOP_SEEK = 9;
        int FM_CMD_SET_VOLUME = 10;
        int FM_CMD_GET_VOLUME = 11;
        int FM_CMD_SET_DEEMPHASIS_FILTER = 12;
        int FM_CMD_GET_DEEMPHASIS_FILTER = 13;
        int FM_CMD_SET_MUTE = 14;
        int FM_CMD_IS_MUTE = 15;
        int FM_CMD_ENABLE_AUDIO_TARGET = 16;
        int FM_CMD_DISABLE_AUDIO_TARGET = 17; 
        int FM_CMD_POWERON = 18;
        int FM_CMD_POWEROFF = 19;
    }

    /**
     * cmdType carries one of the inherited FM_CMD_* codes and cmdStatus one of the FM_STATUS_*
     * codes below, taken from the event's arg1 and arg2.
     */
    public interface OnCommandCompleteListener extends FMRadioPlayerOPT {
        int FM_STATUS_SUCCESS = 0;
        int FM_STATUS_FAILED = 1;
        int FM_STATUS_SEEK_REACH_BAND_LIMITE = 2;
        int FM_STATUS_SEEK_STOPPED = 3;

        void onCommandComplete(int cmdType, int cmdStatus, Object data);
    }

    public interface OnErrorListener {
        boolean onError(int extra, int delayMillis);
    }

    private native void native_setup(Object thiz);

    private native void native_finalize();

    public native boolean open();

    public native boolean close();

    public native boolean getBand();

    public native boolean setBand(int band);

    public native boolean tune(int freq);

    public native boolean currentFreq();

    public native boolean setAudioMode(int audioMode);

    public native boolean getAudioMode();

    public native boolean seek(int direction);

    public native boolean stopSeek();

    public native boolean setVolume(int value);

    public native boolean getVolume();

    public native boolean setEmphasisFilter(int value);

    public native boolean getEmphasisFilter();

    public native boolean setMute(int muteMode);

    public native boolean isMute();
    
    public native boolean enableAudioTarget(int target);
    
    public native boolean disableAudioTarget(int target);

    public native boolean powerOnDevice();

    public native boolean powerOffDevice();

    /**
     * Inner class, so it can reach the player's private listener fields through mFMRadioPlayer.
     */
    private class EventHandler extends Handler {
        private static final int FM_EVENT_CMD_DONE = 0;
        private static final int FM_EVENT_CMD_ALREADY_DONE = 1;
        private static final int FM_EVENT_CMD_NOT_SUPPORTED = 2;
        private static final int FM_EVENT_MONO_STEREO_MODE_CHANGED = 3;
        private static final int FM_EVENT_HARDWARE_ERR = 10;
        private static final int FM_EVENT_AUDIO_PATH_CHANGED = 11;
        private FMRadioPlayer mFMRadioPlayer;

        public EventHandler(FMRadioPlayer mp, Looper looper) {
            super(looper);
            mFMRadioPlayer = mp;
        }

        @Override
        public void handleMessage(Message msg) {
            // Events arriving before the native context is set, or after it is cleared, are logged
            // and dropped.
            if (mFMRadioPlayer.mNativeContext == 0) {
                Log.w(TAG, "FM Radio Core with unhandled events !");
                return;
            }
            Log.w(TAG, "handleMessage is : " + msg.what);
            switch (msg.what) {
                case FM_EVENT_CMD_DONE:
                // Both done and already-done events reach the same listener call; events with no
                // listener registered are logged and dropped.
                case FM_EVENT_CMD_ALREADY_DONE: {
                    if (mFMRadioPlayer.mOnCommandCompleteListener == null) {
                        Log.w(TAG, "Command listener is not registered!");
                        return;
                    }
                    mFMRadioPlayer.mOnCommandCompleteListener.onCommandComplete(msg.arg1, msg.arg2, msg.obj);
                    break;
                }
                // Hardware error and audio path events are consumed without reaching any listener;
                // not-supported and mono/stereo change events fall to the default branch and are
                // logged as unknown.
                case FM_EVENT_HARDWARE_ERR: {
                    break;
                }
                case FM_EVENT_AUDIO_PATH_CHANGED: {
                    break;
                }

                default: {
                    Log.e(TAG, "Unknown message type " + msg.what);
                    break;
                }
            }
        }
    }

    /**
     * Called from native code with the weak reference given to native_setup; it only queues a
     * message, so listeners run later on the handler's thread, not the native caller's.
     */
    private static void postEventFromNative(Object fmradio_ref, int what, int arg1, int arg2,
            int obj) {
        FMRadioPlayer mp = (FMRadioPlayer) ((WeakReference) fmradio_ref).get();
        if (mp == null || mp.mEventHandler == null) {
            return;
        }
        // The int obj is boxed, so listeners receive it as an Integer in the data argument.
        Message m = mp.mEventHandler.obtainMessage(what, arg1, arg2, obj);
        mp.mEventHandler.sendMessage(m);
    }
}
