/*
 * Lets a thread block until a Volley request finishes, using this object's monitor: setResult,
 * setError and onCanncelled store or signal the outcome under the lock and notifyAll, while doGet
 * waits and rechecks isDone. Cancellation state is read from the request rather than kept here,
 * and cancel does not notify, so waiters wake only on one of those three calls or when a timed
 * wait runs out.
 */
package com.xiaomi.music.volleywrapper.toolbox;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.xiaomi.music.util.MusicLog;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * A Future that represents a Volley request.
 * @param <T> The type of Response
 */
class RequestFuture<T> implements Future<T> {

    private final Request<?> mRequest;

    RequestFuture(FutureRequest<?> request) {
        mRequest = request;
    }

    private boolean mResultReceived = false;

    private T mResult;

    private VolleyError mException;

    @Override
    public synchronized boolean cancel(boolean mayInterruptIfRunning) {
        MusicLog.d("FutureRequest", "Future: cancel " + this);
        // mayInterruptIfRunning is ignored; this only marks the request cancelled.
        if (!isDone()) {
            mRequest.cancel();
            return true;
        } else {
            return false;
        }
    }

    synchronized void onCanncelled() {
        MusicLog.d("FutureRequest", "Future: onCanncelled " + this);
        notifyAll();
    }

    @Override
    public T get() throws InterruptedException, ExecutionException {
        try {
            // -1 selects the unbounded wait, so no TimeoutException can occur here.
            return doGet(-1);
        } catch (TimeoutException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public T get(long timeout, TimeUnit unit) throws InterruptedException,
            ExecutionException, TimeoutException {
        // Converted with truncation: 500 microseconds becomes 0 ms, which skips waiting and throws
        // TimeoutException unless already done.
        return doGet(TimeUnit.MILLISECONDS.convert(timeout, unit));
    }

    private synchronized T doGet(long timeoutMs)
            throws InterruptedException, ExecutionException, TimeoutException {
        // A stored error wins over any result, even one received earlier.
        if (mException != null) {
            throw new ExecutionException(mException);
        }

        if (!mResultReceived) {
            if (isCancelled()) {
                throw new CancellationException("The request is cancelled when "
                                                + "try to get the value before waiting: request="
                                                + mRequest);
            }

            if (timeoutMs < 0) {
                while (!isDone()) {
                    wait();
                }
            } else {
                long start = System.nanoTime();
                long remaining = timeoutMs;
                while (!isDone() && remaining > 0) {
                    wait(remaining);
                    // Remaining time is recomputed from the start after every wakeup, so an early
                    // notify or spurious wakeup does not restart the budget: a 1000 ms wait woken
                    // after 300 ms waits 700 more.
                    remaining = timeoutMs - (System.nanoTime() - start) / 1000000L;
                }
            }

            // After waiting, cancellation is checked before the error, so a cancelled request that
            // also failed reports cancellation.
            if (isCancelled()) {
                throw new CancellationException("The request is cancelled when "
                                                + "try to get the value after waiting: request="
                                                + mRequest);
            }

            if (mException != null) {
                throw new ExecutionException(mException);
            }

            if (!mResultReceived) {
                throw new TimeoutException();
            }
        }

        return mResult;
    }

    @Override
    public boolean isCancelled() {
        return mRequest.isCanceled();
    }

    @Override
    public synchronized boolean isDone() {
        return mResultReceived || mException != null || isCancelled();
    }

    public synchronized void setResult(T response) {
        MusicLog.d("FutureRequest", "Future: setResult " + this);
        // The flag, not the value, marks completion, so a null result still ends the wait.
        mResultReceived = true;
        mResult = response;
        notifyAll();
    }

    public synchronized void setError(VolleyError error) {
        MusicLog.d("FutureRequest", "Future: setError " + this + ", error=" + error);
        mException = error;
        notifyAll();
    }
}
