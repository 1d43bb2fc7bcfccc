/*
 * Blurs a source bitmap into a small background image and hands it, with a string key, to weakly
 * held listeners on the main thread. setBitmap either reuses the cached blurred result for the key
 * or runs transform on an AsyncTask. A request sequence number lets only the latest call publish
 * its result. setBitmapInternal stores the pair in mCurrent and posts a 400 ms delayed message, so
 * a burst of changes collapses into one notifyChanged of the last pair. Two shared instances are
 * reached by index through getBackgroundProvider; the now-playing one has a one-entry cache, a
 * smaller blur radius, and does no work while it has no listeners.
 */
package com.miui.radio.ui;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.LruCache;

import com.google.common.collect.Lists;
import com.miui.radio.utils.AsyncTaskExecutor;
import com.miui.radio.utils.BitmapHelper;
import com.xiaomi.music.util.MusicLog;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.List;

public class BackgroundProvider {

    public static final int MAIN_PROVIDER = 0;
    public static final int NOW_PLAYING = 1;

    static final String TAG = "BackgroundProvder";

    static final int MSG_NOTIFY = 1; // notify 400ms later

    static final int BITMAP_SIZE = 25;

    /**
     * Maps a key to its already blurred bitmap; the size counts entries, 4 for the main provider
     * and 1 for now playing.
     */
    final LruCache<String, Bitmap> mCache;
    /**
     * Listeners are held weakly, so one referenced only here can be collected; add, remove and
     * notify prune cleared references as they scan.
     */
    final List<WeakReference<BackgroundChangedListener>> mListeners = Lists.newArrayList();

    /**
     * Bound to the main looper, so listener callbacks run on the main thread; the message reads
     * mCurrent when it fires, not when it was posted.
     */
    final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_NOTIFY: {
                    MessageObj mo = mCurrent;
                    if (mo != null) {
                        notifyChanged(mo.mKey, mo.mBitmap);
                    }
                    break;
                }
                default:
                    break;
            }
        }
    };

    private static final BackgroundProvider[] sProvider = {new BackgroundProvider(4), new NowplayingProvider()};
    private MessageObj mCurrent;
    /**
     * Incremented by each setBitmap call that reaches this class, cache hits included, so a cache
     * hit also stops an older pending blur from publishing.
     */
    private int mRequestSeq;

    protected BackgroundProvider(int maxSize) {
        mCache = new LruCache<String, Bitmap>(maxSize);
    }

    public void setBitmap(final String key, final Bitmap bm, final boolean forceUpdate) {
        // With forceUpdate the cache is skipped and the bitmap is blurred again; without it, a
        // cached key wins whichever bm is passed.
        Bitmap b = forceUpdate ? null : mCache.get(key);
        final int requestSeq = ++mRequestSeq;
        if (b == null) {
            AsyncTaskExecutor.execute(new AsyncTask<Void, Void, Bitmap>() {

                @Override
                protected Bitmap doInBackground(Void... params) {
                    return transform(bm, getBlurRadius());
                }

                @Override
                protected void onPostExecute(Bitmap result) {
                    // A null result, from a null bm, is not cached but is still published below,
                    // so listeners receive the key with a null bitmap.
                    if (result != null) {
                        mCache.put(key, result);
                    }
                    // Example: call A misses the cache (seq 1), then call B hits it (seq 2); when
                    // A's blur finishes it is cached, but 1 != 2, so B's bitmap stays current.
                    if (requestSeq == mRequestSeq) {
                        setBitmapInternal(key, result);
                    }
                }
            });
        } else {
            setBitmapInternal(key, b);
        }
    }

    private void setBitmapInternal(String key, Bitmap b) {
        if (mCurrent == null || mCurrent.mBitmap != b || !TextUtils.equals(mCurrent.mKey, key)) {
            // Only a new bitmap instance or a different key gets here; dropping the pending
            // message restarts the 400 ms wait, so rapid calls produce one callback.
            mHandler.removeMessages(MSG_NOTIFY);
            mCurrent = new MessageObj(key, b);
            final Message msg = Message.obtain(mHandler, MSG_NOTIFY);
            mHandler.sendMessageDelayed(msg, 400);
        }
    }

    public void addListener(BackgroundChangedListener l) {
        boolean flag = false;
        for (Iterator<WeakReference<BackgroundChangedListener>> iter = mListeners.iterator(); iter
                .hasNext();) {
            WeakReference<BackgroundChangedListener> ref = iter.next();
            BackgroundChangedListener listener = ref.get();
            if (listener == null) {
                iter.remove();
            } else if (listener == l) {
                flag = true;
                break;
            }
        }

        if (!flag) {
            mListeners.add(new WeakReference<BackgroundChangedListener>(l));

            // A new listener gets the current pair at once, so if a notification is still pending
            // it may receive the same pair again when that fires.
            if (mCurrent != null) {
                l.onChanged(mCurrent.mKey, mCurrent.mBitmap);
            }
        }
    }

    public void removeListener(BackgroundChangedListener l) {
        for (Iterator<WeakReference<BackgroundChangedListener>> iter = mListeners.iterator(); iter
                .hasNext();) {
            WeakReference<BackgroundChangedListener> ref = iter.next();
            BackgroundChangedListener listener = ref.get();
            if (listener == null) {
                iter.remove();
            } else if (listener == l) {
                iter.remove();
                return;
            }
        }
    }

    protected void notifyChanged(String key, Bitmap bitmap) {
        for (Iterator<WeakReference<BackgroundChangedListener>> iter = mListeners.iterator(); iter
                .hasNext();) {
            WeakReference<BackgroundChangedListener> ref = iter.next();
            BackgroundChangedListener i = ref.get();
            if (i != null) {
                i.onChanged(key, bitmap);
            } else {
                iter.remove();
            }
        }
    }

    public static interface BackgroundChangedListener {

        void onChanged(String key, Bitmap bitmap);
    }

    /**
     * Scales src so its shorter side is BITMAP_SIZE, keeping the aspect ratio, then blurs it and
     * runs filterImage; a null src gives null.
     */
    protected static Bitmap transform(Bitmap src, int radius) {
        if (src == null) {
            return null;
        }

        final long start = SystemClock.elapsedRealtime();
        int height = src.getHeight();
        int width = src.getWidth();

        int newW;
        int newH;
        // Example: a 400x300 source has height < width, so newH = 25 and newW = 400 * 25 / 300 =
        // 33 by integer division. A zero height or width reaches a division by zero and throws
        // ArithmeticException.
        if (height < width) {
            newH = BITMAP_SIZE;
            newW = width * newH / height;
        } else {
            newW = BITMAP_SIZE;
            newH = height * newW / width;
        }

        Bitmap bm = BitmapHelper.scaleBitmapAsARGB(src, newW, newH);

        Bitmap afterBlur = BitmapHelper.safeFastBlur(bm, radius);

        // never recycle the caller's bitmap
        if (bm != src) {
            bm.recycle();
        }

        bm = afterBlur;

        Bitmap contras = BitmapHelper.filterImage(bm);
        if (bm != contras) {
            bm.recycle();
        }

        bm = contras;

        MusicLog.p(TAG, "transform cost=" + (SystemClock.elapsedRealtime() - start));

        return bm;
    }

    protected int getBlurRadius() {
        return 25;
    }

    /**
     * Only 0 (MAIN_PROVIDER) and 1 (NOW_PLAYING) are accepted; any other index throws.
     */
    public static BackgroundProvider getBackgroundProvider(int index) {
        if (index < 0 || index >= sProvider.length) {
            throw new miui.reflect.IllegalArgumentException("index out of bounds: unsupport background provider index.");
        }
        return sProvider[index];
    }

    static final class MessageObj {

        public final String mKey;
        public final Bitmap mBitmap;

        public MessageObj(String key, Bitmap bm) {
            mKey = key;
            mBitmap = bm;
        }
    }

    static final class NowplayingProvider extends BackgroundProvider {

        protected NowplayingProvider() {
            super(1);
        }

        @Override
        public void removeListener(BackgroundChangedListener l) {
            super.removeListener(l);
            // Once the list is empty the cached blurred bitmap is dropped.
            if (mListeners.isEmpty()) {
                mCache.evictAll();
            }
        }

        @Override
        public void setBitmap(String key, Bitmap bm, boolean forceUpdate) {
            if (mListeners.isEmpty()) {
                // Returns before the sequence number changes, so nothing is blurred, cached or
                // stored while the list is empty.
                return;
            }
            super.setBitmap(key, bm, forceUpdate);
        }

        @Override
        protected int getBlurRadius() {
            return 12;
        }
    }
}
