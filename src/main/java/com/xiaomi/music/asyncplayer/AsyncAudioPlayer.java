/*
 * Wraps another AudioPlayer so that commands from any thread run one at a time on a private
 * single-thread scheduled executor, while the wrapped player's callbacks are re-posted to the main
 * looper. Each command method wraps a Runnable in a Command with its type and adds it to mQueue,
 * then schedules mFlashCommand, which polls the queue and either runs the command it gets or
 * re-schedules itself after the wait it gets. Queries such as getDuration go straight to the
 * wrapped player without queuing, so they can show state from before pending commands have run.
 * mId and mSeekTo hold the latest requested source and seek target on the caller's side.
 */
package com.xiaomi.music.asyncplayer;

import android.os.Looper;
import android.util.Pair;

import com.xiaomi.music.util.MusicLog;
import com.xiaomi.music.util.SafeHandler;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class AsyncAudioPlayer implements AudioPlayer, AudioPlayer.OnSeekedListener, AudioPlayer.OnCompletedListener,
        AudioPlayer.OnErrorListener, AudioPlayer.OnBlockChangedListener, AudioPlayer.OnPreparedListener {

    static final boolean DEBUG = false;

    static final String TAG = "AsyncAudioPlayer";

    /**
     * Queued commands reach this player only on the worker thread, but the getters and
     * interruptPrepare call it directly on the caller's thread.
     */
    final AudioPlayer mPlayer;

    private final SafeHandler mHandler;

    /**
     * A single thread means two queued commands never run at the same time on the wrapped player.
     */
    private final ScheduledExecutorService mWorkExecutor = Executors
            .newSingleThreadScheduledExecutor(new DefaultThreadFactory());

    private final PollQueue mQueue = new PollQueue();

    @Override
    public float getBufferedPercent() {
        return mPlayer.getBufferedPercent();
    }

    /**
     * Runs once for each scheduling: an empty poll does nothing, a wait of zero or less runs the
     * command on the worker thread, and a positive wait re-schedules this same runnable after that
     * many milliseconds, so the worker is not blocked.
     */
    private final Runnable mFlashCommand = new Runnable() {

        @Override
        public void run() {
            Pair<Command, Long> r = mQueue.poll();
            if (r != null) {
                if (r.second <= 0) {
                    r.first.run();
                } else {
                    mWorkExecutor.schedule(this, r.second, TimeUnit.MILLISECONDS);
                }
            }
        }

    };

    private void execute(int type, Runnable r) {
        executeDelayed(type, r, 0);
    }

    /**
     * Every added command schedules its own flush after the same delay; with execute the delay is
     * 0, so the flush is queued to run as soon as the worker is free.
     */
    private void executeDelayed(int type, Runnable r, long delay) {
        Command cmd = new Command(type, r, delay);
        mQueue.add(cmd);
        mWorkExecutor.schedule(mFlashCommand, delay, TimeUnit.MILLISECONDS);
    }

    @Override
    public int getDuration() {
        return mPlayer.getDuration();
    }

    @Override
    public int getPosition() {
        // While a seek is pending, the target is reported instead of the player's position: after
        // seekTo(30000), this returns 30000 until onSeeked reports 30000, even if the worker has
        // not yet run the seek.
        return mSeekTo >= 0 ? mSeekTo : mPlayer.getPosition();
    }

    @Override
    public int getBitrate() {
        return mPlayer.getBitrate();
    }

    @Override
    public boolean isBlocked() {
        return mPlayer.isBlocked();
    }

    @Override
    public boolean isPlaying() {
        return mPlayer.isPlaying();
    }

    @Override
    public void onSeeked(String id, long position, boolean isSuccessed) {
        // Cleared on whatever thread the wrapped player calls back on, before posting, so
        // getPosition falls back to the player once the latest requested seek reports; an earlier
        // seek's report leaves the newer target in place.
        synchronized (this) {
            // Only a report for the latest target clears it: after seekTo(10000) and then
            // seekTo(20000), a report for 10000 leaves 20000 pending.
            if (position == mSeekTo) {
                mSeekTo = -1;
            }
        }
        // The outer check avoids posting when nobody listens; the check inside run repeats it
        // because the listener may be set to null between posting and running.
        if (mSeekListener != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mSeekListener != null) {
                        mSeekListener.onSeeked(id, position, isSuccessed);
                    }
                }

            });
        }
    }

    @Override
    public void onPrepared(String id) {
        if (mPrepareListener != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mPrepareListener != null) {
                        mPrepareListener.onPrepared(id);
                    }
                }

            });
        }
    }

    @Override
    public void onCompleted(String id) {
        if (mCompletedListener != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mCompletedListener != null) {
                        mCompletedListener.onCompleted(id);
                    }
                }

            });
        }
    }

    @Override
    public void onError(String id, int what, int extra, ErrorInfo errorInfo) {
        if (mErrorListener != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mErrorListener != null) {
                        mErrorListener.onError(id, what, extra, errorInfo);
                    }
                }

            });
        }
    }

    @Override
    public void onBlockChanged(String id, boolean isBlocked) {
        if (mBlockListener != null) {
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    if (mBlockListener != null) {
                        mBlockListener.onBlockChanged(id, isBlocked);
                    }
                }

            });
        }
    }

    private OnBlockChangedListener mBlockListener;
    private OnCompletedListener mCompletedListener;
    private OnErrorListener mErrorListener;
    private OnPreparedListener mPrepareListener;

    private String mId;

    @Override
    public void setOnBlockChangedListener(OnBlockChangedListener l) {
        mBlockListener = l;
    }

    @Override
    public void setOnCompletedListener(OnCompletedListener l) {
        mCompletedListener = l;
    }

    @Override
    public void setOnErrorListener(OnErrorListener l) {
        mErrorListener = l;
    }

    @Override
    public void setOnPreparedListener(OnPreparedListener l) {
        mPrepareListener = l;
    }

    @Override
    public void interruptPrepare() {
    }

    private OnSeekedListener mSeekListener;

    @Override
    public void setOnSeekedListener(OnSeekedListener l) {
        mSeekListener = l;
    }

    /**
     * Registers this object as all five listeners of the wrapped player, so every callback passes
     * through the main-looper forwarding below.
     */
    public AsyncAudioPlayer(Object lock, AudioPlayer player) {
        mHandler = new SafeHandler(lock, Looper.getMainLooper());
        mPlayer = player;

        // A RemoteProxyPlayer gets the same worker executor that runs the queued commands.
        if (mPlayer instanceof RemoteProxyPlayer) {
            ((RemoteProxyPlayer) mPlayer).setExecutor(mWorkExecutor);
        }
        mPlayer.setOnSeekedListener(this);
        mPlayer.setOnCompletedListener(this);
        mPlayer.setOnErrorListener(this);
        mPlayer.setOnBlockChangedListener(this);
        mPlayer.setOnPreparedListener(this);
    }

    @Override
    public void pause() {
        MusicLog.i(TAG, "Pause, id=" + mId);

        Runnable r = new Runnable() {
            @Override
            public void run() {
                mPlayer.pause();
            }
        };

        execute(Command.TYPE_PAUSE, r);
    }

    @Override
    public void prepare() {
        MusicLog.i(TAG, "Prepare, id=" + mId);

        Runnable r = new Runnable() {
            @Override
            public void run() {
                mPlayer.prepare();

            }
        };

        execute(Command.TYPE_PREPARE, r);
    }

    @Override
    public void release() {
        MusicLog.i(TAG, "Release, id=" + mId);

        Runnable r = new Runnable() {
            @Override
            public void run() {
                mPlayer.release();

            }
        };

        execute(Command.TYPE_RELEASE, r);

    }

    /**
     * -1 means no seek is pending; any value of 0 or more is the last requested target.
     */
    private int mSeekTo = -1;

    @Override
    public void seekTo(final int pos) {
        MusicLog.i(TAG, "Seek to, id=" + mId);

        // Locked together with onSeeked, so a report arriving on another thread cannot interleave
        // with setting the new target.
        synchronized (this) {
            mSeekTo = pos;
        }
        Runnable r = new Runnable() {
            @Override
            public void run() {
                mPlayer.seekTo(pos);
            }
        };

        execute(Command.TYPE_SEEK, r);
    }

    @Override
    public void setDataSource(final String id, final Object attachment) {
        // Called directly rather than queued, so it reaches the wrapped player even while the
        // single worker is still busy with an earlier command.
        mPlayer.interruptPrepare();

        // Set before the command runs, so getDataSource and hasDataSource report the new id at
        // once, and any old seek target is dropped.
        mId = id;
        mSeekTo = -1;
        MusicLog.i(TAG, "Set data source, id=" + mId);

        Runnable r = new Runnable() {

            @Override
            public void run() {
                mPlayer.setDataSource(id, attachment);
            }
        };

        execute(Command.TYPE_SET_SOURCE, r);

    }

    @Override
    public void start() {
        MusicLog.i(TAG, "Start, id=" + mId);

        Runnable r = new Runnable() {
            @Override
            public void run() {
                mPlayer.start();
            }

        };

        execute(Command.TYPE_START, r);
    }

    @Override
    public void stop() {
        mPlayer.interruptPrepare();
        MusicLog.i(TAG, "Stop, id=" + mId);

        // Cleared at once, so hasDataSource returns false before the queued stop has reached the
        // wrapped player.
        mId = null;
        Runnable r = new Runnable() {
            @Override
            public void run() {
                mPlayer.stop();
            }
        };

        execute(Command.TYPE_STOP, r);
    }

    @Override
    public void prepareNext(final String id) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                mPlayer.prepareNext(id);
            }
        };

        execute(Command.TYPE_PREPARE_NEXT, r);
    }

    @Override
    public void abandonNext() {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                mPlayer.abandonNext();
            }
        };

        execute(Command.TYPE_ABANDON_NEXT, r);
    }

    @Override
    public boolean adjustVolume(boolean shouldIncrease) {
        // Not queued: the volume change happens on the caller's thread, ahead of any pending
        // commands.
        return mPlayer.adjustVolume(shouldIncrease);
    }

    @Override
    public int getAudioSessionId() {
        return mPlayer.getAudioSessionId();
    }

    @Override
    public boolean hasDataSource() {
        // Reflects the last setDataSource or stop call on this wrapper, not the wrapped player's
        // own state.
        return mId != null;
    }

    @Override
    public String getDataSource() {
        return mId;
    }

    @Override
    public void setVolumeFadeMode(final int mode) {
        MusicLog.i(TAG, "Mode, mode=" + mode);

        Runnable r = new Runnable() {
            @Override
            public void run() {
                mPlayer.setVolumeFadeMode(mode);
            }

        };

        // Queued as TYPE_FADE_MODE, whose remove set in Command contains only its own type.
        execute(Command.TYPE_FADE_MODE, r);
    }

    @Override
    public void setVolumeMaxPercent(final float percent) {
        MusicLog.i(TAG, "MaxPercent, percent=" + percent);

        Runnable r = new Runnable() {
            @Override
            public void run() {
                mPlayer.setVolumeMaxPercent(percent);
            }

        };

        execute(Command.TYPE_VOLUME_MAX, r);
    }

}
