/*
 * Receives the audio player's prepare, error, seek and block callbacks and turns them into calls
 * on RadioPlaybackService. It tracks one id at a time: init marks that id as buffering, and
 * prepare or error events for any other id are ignored. setPlayAfterBuffer must follow init,
 * because init resets that flag; onPrepared then either starts playback or only reports the paused
 * state.
 */
package com.miui.radio.service;

import android.text.TextUtils;

import com.miui.fmradio.R;
import com.miui.radio.utils.UIHelper;
import com.xiaomi.music.asyncplayer.AudioPlayer;
import com.xiaomi.music.util.MusicLog;

class PlayerListener implements AudioPlayer.OnPreparedListener, AudioPlayer.OnBlockChangedListener,
        AudioPlayer.OnErrorListener, AudioPlayer.OnSeekedListener {

    private final RadioPlaybackService mService;
    private String mBufferingGlobalId;
    private boolean mIsBuffering = false;
    private boolean mPlayAfterBuffer = false;
    private int mOpenFailedCounter = 0;

    public PlayerListener(RadioPlaybackService service) {
        mService = service;
    }

    public void init(String globalId) {
        mBufferingGlobalId = globalId;
        mIsBuffering = true;
        mPlayAfterBuffer = false;
    }

    public void stop() {
        mIsBuffering = false;
        mPlayAfterBuffer = false;
    }

    public boolean isBuffering(String globalId) {
        // True only for the id passed to the last init, and only until stop, onPrepared or an
        // error that reaches the toast ends buffering.
        return mIsBuffering && TextUtils.equals(globalId, mBufferingGlobalId);
    }

    public void setPlayAfterBuffer(boolean playAfterBuffer) {
        mPlayAfterBuffer = playAfterBuffer;
    }

    @Override
    public void onError(String id, int what, int extra, AudioPlayer.ErrorInfo errInfo) {
        if (TextUtils.equals(id, mBufferingGlobalId)) {
            mService.onPlayStateChanged(false, false);
            // With what at Integer.MAX_VALUE, extra 7 and 9 end here after the play state update:
            // there is no toast, no stop, and buffering stays set; 9 also shows the network alert.
            if (what == Integer.MAX_VALUE) {
                MusicLog.e("RadioPlaybackService", "OnError, what=" + what + ", code=" + extra);
                if (extra == 7) {
                    return;
                } else if (extra == 9) {
                    mService.showNetworkDisallowAlert(id, errInfo);
                    return;
                }
            }

            toastError(extra);
            mIsBuffering = false;
            mService.stop(true, true);
            // For what of Integer.MAX_VALUE or 1, listeners are only told about the queue; any
            // other what reopens the current item.
            if (what == Integer.MAX_VALUE || what == 1) {
                mService.notifyChange("com.miui.player.queuechanged");
            } else {
                mService.openCurrent();
            }
            mOpenFailedCounter++;
            mService.notifyMetaChange("meta_changed_buffer");
            mService.notifyChange("com.miui.player.playstatechanged");
        }
    }

    /** Tells the user why playback failed, by the player's error code. */
    public void toastError(int code) {
        int messageId;
        switch (code) {
            case AudioPlayer.CODE_NETWORK_ERROR:
            case AudioPlayer.CODE_ONLINE_FILE_NOT_FOUND:
                messageId = R.string.play_error_network;
                break;
            case AudioPlayer.CODE_FILE_NOT_FOUND:
                messageId = R.string.play_error_file_not_found;
                break;
            case AudioPlayer.CODE_UNSUPPORT_FORMAT:
                messageId = R.string.play_error_unsupported;
                break;
            default:
                messageId = R.string.play_error_unknown;
                break;
        }
        UIHelper.toastSafe(messageId);
    }

    @Override
    public void onPrepared(String id) {
        MusicLog.i("RadioPlaybackService", "Prepare success, id=" + id);
        if (TextUtils.equals(id, mBufferingGlobalId)) {
            mService.clearError();
            // The flag is read before it is cleared, so playback starts only if this prepare ends
            // a buffering started by init and setPlayAfterBuffer(true) was called. After stop, the
            // track is only reported as not playing.
            boolean wasBuffering = mIsBuffering;
            mIsBuffering = false;
            mOpenFailedCounter = 0;
            if (wasBuffering && mPlayAfterBuffer) {
                mService.play();
            } else {
                mService.onPlayStateChanged(false, false);
            }
            mService.notifyMetaChange("meta_changed_buffer");
        }
    }

    @Override
    public void onBlockChanged(String id, boolean block) {
        // Unlike prepare and error, this callback and onSeeked do not check the id; any event just
        // asks listeners to refresh progress.
        mService.notifyChange("com.miui.player.refreshprogress");
    }

    @Override
    public void onSeeked(String id, long position, boolean ret) {
        mService.notifyChange("com.miui.player.refreshprogress");
    }
}
