/*
 * Wraps a PlayerProxy so that prepare() blocks its caller until the player reports prepared or
 * error, and so that playback commands are ignored until preparation has succeeded. One
 * ReentrantReadWriteLock guards the prepare state. Commands take the write lock, while the getters
 * only try the read lock and fall back to the last value they read, so they never wait behind a
 * long prepare. The player's prepared and error callbacks come to this object, which records the
 * outcome on a background AsyncTask and signals the condition that prepare() waits on. Call
 * setDataSource, then prepare, then start; interruptPrepare can end a waiting prepare early.
 */
package com.xiaomi.music.asyncplayer;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;

import com.xiaomi.music.ffmpeg.IMediaPlayer;
import com.xiaomi.music.util.AsyncTaskExecutor;
import com.xiaomi.music.util.MusicLog;
import com.xiaomi.music.util.Numbers;

import java.io.IOException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

final class SafeMediaPlayer extends PlayerProxy implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnErrorListener {
        
    /**
     * Thrown from prepare() when the player reports an error while preparing; mWhat and mExtra are
     * the values passed to onError.
     */
    static class PrepareException extends IOException {
        private static final long serialVersionUID = 1L;
        
        public final int mWhat;
        public final int mExtra;
        
        public PrepareException(int what, int extra) {
            mWhat = what;
            mExtra = extra;
        }
        
        @Override
        public String toString() {
            return "prepare exp(" + mWhat + ", " + mExtra + ")";
        }
    }
    
    /**
     * mPrepared is NONE after a new source, stop, reset or release, and IN_PROCESS while prepare()
     * waits. It becomes SUCCESS once onPrepared runs, and ERROR after a failed, timed-out or
     * interrupted prepare or after any later error.
     */
    private static final int PREPARE_NONE = 0;
    private static final int PREPARE_IN_PROCESS = 1;
    private static final int PREPARE_SUCCESS = 2;
    private static final int PREPARE_ERROR = 3;
    
    private final Lock mReadLock;
    private final Lock mWriteLock;
    private final Condition mCondition;
    
    private int mPrepared = PREPARE_NONE;
    private Uri mDataSource = null;
    private PrepareException mPrepareException;
    private final Executor mInterruptExecutor = Executors.newSingleThreadExecutor(); 

    /**
     * These hold the last values read from the player while it was prepared. The getters return
     * them when the read lock is busy or preparation has not succeeded, and setDataSource, stop
     * and reset put them back to zero or false.
     */
    private int mLastDuration;
    private int mLastPostion;
    private boolean mLastPlaying;
    private MediaPlayer.OnPreparedListener mPrepareListener;
    private MediaPlayer.OnErrorListener mErrorListener;

    public SafeMediaPlayer(Context context, IMediaPlayer livePlayer, boolean useHiFi) {
        super(context, livePlayer, useHiFi);
        
        // The wrapped player reports to this object. The caller's listeners are kept in
        // mPrepareListener and mErrorListener and are called from onPrepared and onError.
        super.setOnPreparedListener(this);
        super.setOnErrorListener(this);

        final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
        mReadLock = lock.readLock();
        mWriteLock = lock.writeLock();
        // The condition belongs to the write lock, so prepare() must hold that lock to await, and
        // the callbacks must hold it to signal.
        mCondition = mWriteLock.newCondition();
    }
    
    @Override
    public void setOnPreparedListener(MediaPlayer.OnPreparedListener l) {
        try {
            mWriteLock.lock();
            mPrepareListener = l;
        } finally {
            mWriteLock.unlock();
        }
    }
    
    @Override
    public void setOnErrorListener(MediaPlayer.OnErrorListener l) {
        try {
            mWriteLock.lock();
            mErrorListener = l;
        } finally {
            mWriteLock.unlock();
        }
    }

    @Override
    public void setDataSource(Context context, Uri uri) {
        MusicLog.i("RemoteProxyPlayer", "setDataSource");
        try {
            mWriteLock.lock();
            
            mLastDuration = 0;
            mLastPostion = 0;
            mLastPlaying = false;

            // A new source needs a fresh prepare() before start, pause, seekTo or the getters act
            // on the player.
            mPrepared = PREPARE_NONE;
            mDataSource = uri;
            super.setDataSource(context, uri);
        } finally {
            mWriteLock.unlock();
        }
    }
    
    public boolean isRemoteUriSet() {
        try {
            mReadLock.lock();
            return isRemoteUri(mDataSource);
        } finally {
            mReadLock.unlock();
        }
    }

    /**
     * Waits up to 32 seconds (32 * 1000 ms). await releases the write lock, which lets the
     * background onPrepared or onError task take it, set mPrepared and signal. Whatever ends the
     * wait (a signal, interruptPrepare or the timeout), only SUCCESS returns normally. Otherwise
     * the state becomes ERROR and the PrepareException from onError is thrown, or an
     * IllegalArgumentException when there is none.
     */
    @Override
    public void prepare() throws IOException, InterruptedException {
        final long startMillis = System.currentTimeMillis();
        try {
            mWriteLock.lock();
            
            mPrepared = PREPARE_IN_PROCESS;
            // Cleared so that an exception left from an earlier attempt is not thrown for this
            // one.
            mPrepareException = null;
            super.prepare();
            
            try {
                mCondition.await(32 * 1000, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                MusicLog.i("RemoteProxyPlayer", "interrupt by user");
                // Marking ERROR makes a late onPrepared leave the state alone and skip the
                // listener.
                mPrepared = PREPARE_ERROR;
                throw e;
            }
            if (mPrepared != PREPARE_SUCCESS) {
                mPrepared = PREPARE_ERROR;
                if (mPrepareException != null) {
                    final PrepareException e = mPrepareException;
                    mPrepareException = null;
                    throw e;
                }
                throw new IllegalArgumentException("prepared failed");
            }
            MusicLog.i("RemoteProxyPlayer", "Prepare cost " + (System.currentTimeMillis() - startMillis));
        } finally {
            mWriteLock.unlock();
        }
    }
    
    /**
     * tryLock succeeds while prepare() is inside await, because await has released the lock;
     * signalAll then wakes prepare() with the state still IN_PROCESS, so it fails. When the lock
     * is held, for example during super.prepare(), the signal goes to mInterruptExecutor. Its task
     * blocks on the lock until prepare reaches await, and signals only if the state is still
     * IN_PROCESS.
     */
    public void interruptPrepare() {
        if (mWriteLock.tryLock()) {
            try {
                if (mPrepared == PREPARE_IN_PROCESS) {
                    mCondition.signalAll();
                }
            } finally {
                mWriteLock.unlock();
            }
        } else {
            mInterruptExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        mWriteLock.lock();
                        if (mPrepared == PREPARE_IN_PROCESS) {
                            mCondition.signalAll();
                        }
                    } finally {
                        mWriteLock.unlock();
                    }
                }
            });
        }
    }

    @Override
    public void start() {
        try {
            mWriteLock.lock();
            // start and pause are dropped without notice unless preparation has succeeded.
            if (mPrepared == PREPARE_SUCCESS) {
                super.start();
            }
        } finally {
            mWriteLock.unlock();
        }
    }

    @Override
    public void pause() {
        try {
            mWriteLock.lock();
            if (mPrepared == PREPARE_SUCCESS) {
                super.pause();
            }
        } finally {
            mWriteLock.unlock();
        }
    }

    @Override
    public void stop() {
        try {
            mWriteLock.lock();
            
            mLastDuration = 0;
            mLastPostion = 0;
            mLastPlaying = false;
            // Only a prepared player is stopped, and the state returns to NONE, so another
            // prepare() is needed before playing.
            if (mPrepared == PREPARE_SUCCESS) {
            	mPrepared = PREPARE_NONE;
                super.stop();
            }
        } finally {
            mWriteLock.unlock();
        }
    }

    @Override
    public void release() {
        try {
            mWriteLock.lock();
            
            mPrepared = PREPARE_NONE;
            mDataSource = null;
            super.release();
        } finally {
            mWriteLock.unlock();
        }
    }

    @Override
    public void reset() {
        try {
            mWriteLock.lock();
            
            mLastPlaying = false;
            mLastDuration = 0;
            mLastPostion = 0;
            
            mPrepared = PREPARE_NONE;
            // super.reset() runs only when a source was set since the last reset or release.
            if (mDataSource != null) {
                mDataSource = null;
                super.reset();
            }
        } finally {
            mWriteLock.unlock();
        }
    }

    @Override
    public void seekTo(long seek) {
        try {
            mWriteLock.lock();
            
            if (mPrepared == PREPARE_SUCCESS) {
                // The write lock is held here, and ReentrantReadWriteLock lets its holder take the
                // read lock too, so getDuration reads a fresh value. Example: with duration
                // 240000, seek 300000 becomes 240000 and seek -5 becomes 0.
                super.seekTo(Numbers.clamp(seek, 0L, getDuration()));
            }
        } finally {
            mWriteLock.unlock();
        }
    }

    @Override
    public int getDuration() {
        // tryLock keeps the getter from waiting on a command that holds the write lock; in that
        // case the cached value is returned.
        if (mReadLock.tryLock()) {
            try {
                if (mPrepared == PREPARE_SUCCESS) {
                    mLastDuration = super.getDuration();
                }
            } finally {
                mReadLock.unlock();
            }
        }
        return mLastDuration;
    }

    @Override
    public int getCurrentPosition() {
        if (mReadLock.tryLock()) {
            try {
                if (mPrepared == PREPARE_SUCCESS) {
                    mLastPostion = super.getCurrentPosition();
                }
            } finally {
                mReadLock.unlock();
            }
        }
        return mLastPostion;
    }

    @Override
    public boolean isPlaying() {
        if (mReadLock.tryLock()) {
            try {
                if (mPrepared == PREPARE_SUCCESS) {
                    mLastPlaying = super.isPlaying();
                }
            } finally {
                mReadLock.unlock();
            }
        }
        return mLastPlaying;
    }

    @Override
    public void onPrepared(final MediaPlayer mp) {
        AsyncTaskExecutor.execute(new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                mWriteLock.lock();
                try {
                    // ERROR means prepare() has already given up after an interrupt or timeout, so
                    // the late success is ignored.
                    if (mPrepared == PREPARE_ERROR) {
                        return null;
                    }
                    mPrepared = PREPARE_SUCCESS;
                    mCondition.signalAll();
                    if (mPrepareListener != null) {
                        mPrepareListener.onPrepared(mp);
                    }
                } finally {
                    mWriteLock.unlock();
                }
                return null;
            }
        });
    }

    @Override
    public boolean onError(final MediaPlayer mp, final int what, final int extra) {
        AsyncTaskExecutor.execute(new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                mWriteLock.lock();
                
                try {
                    MusicLog.d("RemoteProxyPlayer", "SafePlayer error, what=" + what + ", extra=" + extra);
                    // An error while prepare() waits is handed to prepare() as a PrepareException;
                    // any other error goes to the caller's error listener. Both paths leave the
                    // state ERROR, so start, pause and seekTo are ignored until the next
                    // successful prepare.
                    if (mPrepared == PREPARE_IN_PROCESS) {
                        mPrepared = PREPARE_ERROR;
                        mPrepareException = new PrepareException(what, extra);
                        mCondition.signalAll();
                    } else {
                        mPrepared = PREPARE_ERROR;
                        if (mErrorListener != null) {
                            mErrorListener.onError(mp, what, extra);
                        }
                    }
                } finally {
                    mWriteLock.unlock();
                }
                
                return null;
            }
        });
        return true;
    }
}
