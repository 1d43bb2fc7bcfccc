/*
 * A Volley request whose results go into a RequestFuture, so a caller thread can block on
 * waitForResult instead of using a listener. Successful responses reach only the future; errors go
 * to both the super-class error listener and the future, and cancellation also marks the future
 * cancelled. The cache key is built once through the shared key wrapper with the anonymous flag.
 * markAnonymous therefore only takes effect if called before the first getCacheKey.
 */
package com.xiaomi.music.volleywrapper.toolbox;

import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.xiaomi.music.util.MusicLog;
import com.xiaomi.music.volleywrapper.AnonymousKeyWrapper;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

public abstract class FutureRequest<T> extends Request<T> {
    public static final AnonymousKeyWrapper KEY_WRAPPER = new AnonymousKeyWrapper();

    static final String TAG = "FutureRequest";

    private final RequestFuture<T> mFuture = new RequestFuture<T>(this);
    private String mCacheKey;
    private boolean mAnonymous;

    public FutureRequest(int method, String url, Response.ErrorListener listener) {
        super(method, url, listener);
    }

    public void markAnonymous() {
        if (mCacheKey != null) {
            // Logs only; the already cached key keeps its non-anonymous form.
            MusicLog.e(TAG, "mark anonymous before getCacheKey first call! key=" + mCacheKey);
        }
        mAnonymous = true;
    }

    @Override
    public String getCacheKey() {
        if (mCacheKey != null) {
            return mCacheKey;
        }

        // Computed lazily and cached, so later changes to mAnonymous do not alter it.
        mCacheKey = KEY_WRAPPER.wrap(super.getCacheKey(), mAnonymous);
        return mCacheKey;
    }

    @Override
    protected void deliverResponse(T response) {
        MusicLog.d(TAG, "deliverResponse " + this);
        // No listener is called; the future is the only consumer of a successful result.
        mFuture.setResult(response);
    }

    @Override
    public void deliverError(VolleyError error) {
        MusicLog.d(TAG, "deliverError " + this);
        super.deliverError(error);
        mFuture.setError(error);
    }

    @Override
    public void cancel() {
        MusicLog.d(TAG, "cancel " + this);
        super.cancel();
        mFuture.onCanncelled();
    }

    public T waitForResult() throws InterruptedException, ExecutionException {
        MusicLog.d(TAG, "enter waitForResult " + this);
        try {
            return mFuture.get();
        } finally {
            MusicLog.d(TAG, "leave waitForResult " + this);
        }
    }

    /**
     * Returns null on interruption, execution failure or cancellation, so callers cannot tell
     * these apart from a null result.
     */
    public T waitForResultSilently() {
        try {
            return waitForResult();
        } catch (InterruptedException e) {
            Log.e(TAG, "request=" + this, e);
        } catch (ExecutionException e) {
            Log.e(TAG, "request=" + this, e);
        } catch (CancellationException e) {
            Log.e(TAG, "request=" + this, e);
        }
        return null;
    }
}
