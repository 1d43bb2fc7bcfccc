/*
 * Plays tracks on a remote device through MilinkManager while presenting the local AudioPlayer
 * interface. The constructor registers mAudioListener with the manager and resolves the device
 * from its name, and setDataSource turns a track id into a path through the PlayerStrategy.
 * prepare either plays at once when already connected, or asks the manager to connect and leaves
 * the rest to onConnected, which marks the player connected and calls prepare again. Pause and
 * resume change the remote playback rate. Remote events flow back through MilinkMusicService so
 * the app's own play state follows the device.
 */
package com.xiaomi.music.milink;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio.Media;

import com.google.common.collect.Lists;
import com.milink.api.v1.type.ReturnCode;
import com.xiaomi.music.asyncplayer.AudioPlayer;
import com.xiaomi.music.network.NetworkUtil;
import com.xiaomi.music.sql.SqlUtils;
import com.xiaomi.music.util.MusicLog;

import java.util.List;

public class MilinkPlayer implements AudioPlayer {

    static final String TAG = "MilinkPlayer";

    /**
     * Hooks back into the music service; every disconnect or failure path in the listener below
     * reports no device by calling setConnectedDevice(null, true).
     */
    public static interface MilinkMusicService {

        void toastError(int errorCode);

        boolean isPlaying();

        void pause();

        void play();

        void prev(boolean rightAway);

        void next(boolean byUser, boolean rightAway);

        void setConnectedDevice(String device, boolean force);
        void setDeviceConnectCompleted();
    }

    /**
     * Returns null when the device controller is not opened, so callers must check the result
     * before use.
     */
    public static MilinkPlayer createPlayer(
            final Context context, MilinkMusicService callback, String deviceName,
            PlayerStrategy playerStrategy, int position) {
        DeviceController deviceController = DeviceController.instance(context);
        if (!deviceController.isOpened()) {
            return null;
        }
        return new MilinkPlayer(context, callback, deviceName, playerStrategy, position);
    }

    /**
     * Used as playback rates: pause sets the rate to STOP_SPEED and start sets it back to
     * NORMAL_SPEED.
     */
    private static final int STOP_SPEED = 0;
    private static final int NORMAL_SPEED = 1;
    /**
     * Step added to or subtracted from the remote volume on each adjustVolume call.
     */
    private static final float MILINK_VOLUME_DELTA = 5.0f;

    private final Context mContext;

    private final MilinkMusicService mCallback;

    private final MilinkManager mMusicManager;

    private final String mDevice;

    private final String mDeviceName;

    private PlayerStrategy mStrategy;

    private MetaInfo mMetaInfo;

    private String mPath;

    private OnErrorListener mErrorListener;

    private OnPreparedListener mPrepareListener;

    private OnSeekedListener mSeekListener;

    /**
     * Set true when prepare begins and cleared once playback can proceed; while set, getPosition
     * returns the cached position instead of asking the device.
     */
    private boolean mBlocking;

    private int mCurrentPosition;

    private int mDuration;

    /**
     * Start offset given at construction; only the first play uses it, and play then resets it to
     * 0.
     */
    private int mFirstTimePisition = 0;

    private boolean mIsPlaying;

    /**
     * Changed only by the listener callbacks: true in onConnected, false in onStopped,
     * onDisconnected and onConnectedFailed; it gates most remote calls.
     */
    private boolean mIsConnected = false;

    private String mId = null;

    public MilinkPlayer(Context c, MilinkMusicService callback, String device,
            PlayerStrategy playerStrategy, int position) {
        mContext = c;
        mCallback = callback;
        mMusicManager = MilinkManager.instance(c);
        // The listener is registered here, so remote events reach this player from construction
        // on.
        mMusicManager.setPlayListener(mAudioListener);
        mDeviceName = device;
        mDevice = DeviceController.instance(c).getDeviceByName(device);
        mStrategy = playerStrategy;
        mFirstTimePisition = position;
    }

    @Override
    public void setDataSource(String id, Object attachment) {
        MusicLog.d(TAG, "Set data source, id=" + id);

        mId = id;
        mPath = null;

        // The network-cache flag decides which playables the strategy returns.
        mMetaInfo = mStrategy.getMetaInfo(id);
        List<Playable> paths = Lists.newArrayList();
        mStrategy.getPlayable(id, paths, NetworkUtil.getNetworkAllowCache());
        if (paths.size() != 0) {
            Uri uri = null;

            // The first playable with a non-null URI is used; if there is none, an error is shown
            // and the path stays unset.
            for (Playable playable : paths) {
                uri = playable.getUri();
                if (uri != null) {
                    break;
                }
            }
            if (uri == null) {
                mCallback.toastError(1);
                return;
            }

            // File URIs are reduced to a bare filesystem path; any other URI is kept whole, and
            // translatePath resolves content URIs later.
            if ("file".equals(uri.getScheme())) {
                mPath = uri.getPath();
            } else {
                mPath = uri.toString();
            }
            // Cached position and duration are reset so nothing from the previous track is
            // reported.
            mCurrentPosition = 0;
            mDuration = 0;
        } else {
            // With no playables, mPath stays null (it was cleared above), so a later prepare
            // reports an error.
            mCallback.toastError(1);
        }
    }

    @Override
    public void prepareNext(String id) {
    }

    @Override
    public void abandonNext() {
    }

    @Override
    public void prepare() {
        MusicLog.d(TAG, "Prepare, id=" + mId + ", path="
                + mPath);
        if (mPath != null) {
            setBlocking(true);
            // When not yet connected, the flow continues asynchronously: onConnected calls prepare
            // again, and it then takes this branch, notifies the prepared listener, clears
            // blocking and plays.
            if (mIsConnected) {
                if (mPrepareListener != null) {
                    mPrepareListener.onPrepared(mId);
                }
                setBlocking(false);
                play();
            } else {
                // A non-OK return code makes the service drop the device; mBlocking stays true
                // here.
                if(mMusicManager.connect(mDevice, 6000) != ReturnCode.OK) {
                    MusicLog.d(TAG, "connect ReturnCode != OK");
                    if (mCallback != null) {
                        mCallback.setConnectedDevice(null, true);
                    }
                }
            }
        } else {
            // With no path, the error listener gets what=Integer.MAX_VALUE and extra=1.
            mErrorListener.onError(mId, Integer.MAX_VALUE,
                    1, null);
        }
    }

    private void play() {
        MusicLog.d(TAG, "Play, id=" + mId + ", path="
                + mPath);
        // Content URIs must be mapped to a file path here before the remote device is told what to
        // play.
        String path = translatePath(mPath);
        // Example: built with position 30000, the first play starts at 30000, the seek listener
        // hears of it, and the field becomes 0, so later tracks start from 0.
        if (mFirstTimePisition != 0) {
            mMusicManager.play(path, mMetaInfo.mTitle, mFirstTimePisition, 0.0);
            mSeekListener.onSeeked(mId, mFirstTimePisition, true);
            mFirstTimePisition = 0;
        } else {
            mMusicManager.play(path, mMetaInfo.mTitle, 0, 0.0);
        }
        mIsPlaying = true;
    }

    @Override
    public void start() {
        MusicLog.d(TAG,
                "Start, id=" + mId + ", path=" + mPath);
        // Resumes a paused remote track by restoring the rate instead of re-sending the path; it
        // does nothing while disconnected or already playing.
        if (mIsConnected && !mIsPlaying) {
            mMusicManager.setPlaybackRate(NORMAL_SPEED);
            mIsPlaying = true;
        }
    }

    @Override
    public void pause() {
        MusicLog.d(TAG,
                "Pause, id=" + mId + ", path=" + mPath);
        if (mIsConnected && mIsPlaying) {
            mMusicManager.setPlaybackRate(STOP_SPEED);
            mIsPlaying = false;
        }
    }
    @Override
    public void interruptPrepare() {
    }

    @Override
    public void stop() {
        MusicLog.d(TAG,
                "Stop, id=" + mId + ", path=" + mPath);
    }

    @Override
    public void release() {
        MusicLog.d(TAG,
                "Release, id=" + mId + ", path=" + mPath);

        // Stop and disconnect are sent only while connected; mIsConnected itself is changed only
        // by the listener callbacks.
        if (mIsConnected) {
            mMusicManager.stopPlay();
            mMusicManager.disconnect();
        }
    }

    @Override
    public void seekTo(int pos) {
        MusicLog.d(TAG, "Seek, id=" + mId + ", path=" + mPath + ", pos=" + pos);
        // Seeks are ignored while disconnected; the seek listener is notified as soon as the
        // request is sent, not after the device confirms it.
        if (mIsConnected) {
            mMusicManager.setPlaybackProgress(pos);
            mSeekListener.onSeeked(mId, pos, true);
        }
    }

    @Override
    public String getDataSource() {
        return mId;
    }

    @Override
    public int getBitrate() {
        return 0;
    }

    @Override
    public int getDuration() {
        if (!mIsConnected) {
            return 0;
        }
        // The duration is fetched from the device on each call and cached in mDuration.
        mDuration = mMusicManager.getPlaybackDuration();
        return mDuration;
    }

    @Override
    public int getPosition() {
        if (!mIsConnected) {
            return 0;
        }
        if (mBlocking) {
            return mCurrentPosition;
        } else {
            mCurrentPosition = mMusicManager.getPlaybackProgress();
            // A reported progress beyond the duration counts as 0; for example, progress 200000
            // with duration 180000 gives 0. This call also refreshes mDuration.
            if (mCurrentPosition > getDuration()) {
                mCurrentPosition = 0;
            }
            return mCurrentPosition;
        }
    }

    @Override
    public float getBufferedPercent() {
        // Buffering is always reported as complete, since the remote device does its own loading.
        return 1.0f;
    }

    @Override
    public boolean isBlocked() {
        return mBlocking;
    }

    @Override
    public boolean isPlaying() {
        return mIsPlaying;
    }

    @Override
    public boolean hasDataSource() {
        return mId != null;
    }

    @Override
    public int getAudioSessionId() {
        return 0;
    }

    @Override
    public boolean adjustVolume(boolean increase) {
        // Example: a remote volume of 40 becomes 45 on increase and 35 on decrease; the cast
        // truncates any fraction, and no range is enforced here.
        float offset = increase ? MILINK_VOLUME_DELTA : -MILINK_VOLUME_DELTA;
        int volume = (int) (mMusicManager.getVolume() + offset);
        mMusicManager.setVolume(volume);
        return true;
    }

    @Override
    public void setOnErrorListener(OnErrorListener l) {
        mErrorListener = l;
    }

    @Override
    public void setOnCompletedListener(OnCompletedListener l) {
    }

    @Override
    public void setOnBlockChangedListener(OnBlockChangedListener l) {

    }

    @Override
    public void setOnSeekedListener(OnSeekedListener l) {
        mSeekListener = l;
    }

    @Override
    public void setOnPreparedListener(OnPreparedListener l) {
        mPrepareListener = l;
    }

    void setBlocking(boolean blocking) {
        mBlocking = blocking;
    }

    /**
     * For a content URI under the MediaStore authority, this reads the DATA column of the first
     * matching row. It returns null when the cursor is null or empty, or when the authority
     * differs. File and other schemes come back unchanged.
     */
    private String translatePath(String path) {
        Uri uri = Uri.parse(path);
        String result = null;
        if ("content".equals(uri.getScheme())) {
            if (MediaStore.AUTHORITY.equals(uri.getAuthority())) {
                Cursor cursor = SqlUtils.query(mContext, uri,
                        new String[] {
                            Media.DATA
                        }, null,
                        null, null, 1);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        result = cursor.getString(0);
                    }
                    cursor.close();
                }
            }
        } else if ("file".equals(uri.getScheme())) {
            result = path;
        } else {
            result = path;
        }
        return result;
    }

    @Override
    public void setVolumeFadeMode(int mode) {
    }

    @Override
    public void setVolumeMaxPercent(float percent) {
    }

    /**
     * Translates remote device events into calls on the music service and into this player's
     * connection state.
     */
    private final MilinkManager.PlayListener mAudioListener = new MilinkManager.PlayListener() {
        @Override
        public void onStopped() {
            MusicLog.d(TAG, "onStoped");
            // The guard makes the service hear of a lost device only once per connection, even if
            // several of these callbacks fire.
            if (mIsConnected) {
                mIsConnected = false;
                if (mCallback != null) {
                    mCallback.setConnectedDevice(null, true);
                }
            }
        }

        @Override
        public void onRequestPrevItem(boolean isAuto) {
            if (mCallback != null) {
                mCallback.prev(isAuto);
            }
        }

        @Override
        public void onPlayed() {
            MusicLog.d(TAG, "onPlayed");
            // The service is told to play or pause only when its state differs from the device's,
            // so an echo of its own command changes nothing.
            if (!mCallback.isPlaying()) {
                mCallback.play();
            }
        }

        @Override
        public void onPaused() {
            MusicLog.d(TAG, "onPaused");
            if (mCallback.isPlaying()) {
                mCallback.pause();
            }
        }

        @Override
        public void onRequestNextItem(boolean isAuto) {
            if (mCallback != null) {
                // Next-item requests from the device are marked as not by user, with isAuto passed
                // as rightAway.
                mCallback.next(false, isAuto);
            }
        }

        @Override
        public void onLoading() {
            MusicLog.d(TAG, "onLoading");
        }

        @Override
        public void onDisconnected() {
            MusicLog.d(TAG, "onDisconnected");

            if (mIsConnected) {
                mIsConnected = false;
                if (mCallback != null) {
                    mCallback.setConnectedDevice(null, true);
                }
            }
        }

        @Override
        public void onConnected() {
            MusicLog.d(TAG, "onConnected");
            // The order matters: mIsConnected is set before prepare so that prepare takes the
            // connected branch and starts playback; afterwards the app is told through a broadcast
            // limited to its own package.
            mIsConnected = true;
            if (mCallback != null) {
                mCallback.setDeviceConnectCompleted();
            }
            setBlocking(false);
            prepare();
            Intent intent = new Intent("AIRKAN_CONNECTED_DEVICE_CHANGED");
            intent.setPackage(mContext.getPackageName());
            mContext.sendBroadcast(intent);
        }

        @Override
        public void onConnectedFailed() {
            MusicLog.d(TAG, "onConnectedFailed");
            // mIsConnected is set false here, and the service is told no device is connected.
            mIsConnected = false;
            if (mCallback != null) {
                mCallback.setConnectedDevice(null, true);
            }
        }

        @Override
        public void onVolume(int volume) {
        }
    };
}
