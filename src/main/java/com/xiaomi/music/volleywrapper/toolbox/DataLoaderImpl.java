package com.xiaomi.music.volleywrapper.toolbox;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicInteger;

import miui.util.Pools;

/**
 * Not thread-safe. The request maps and mRunnable are touched only from the main thread: get()
 * enforces it, and batch delivery is posted to the main looper. Network callbacks stay on the main
 * thread under Volley's default delivery.
 */
abstract class DataLoaderImpl<V> implements DataLoader<String, V> {

    /**
     * Gives each singleton request its own cache key suffix, so two singleton calls never share a
     * key.
     */
    private static final AtomicInteger sSequenceGenerator = new AtomicInteger();

    private final RequestQueue mRequestQueue;
    private final DataCache<String, V> mCache;
    private int mBatchResponseDelayMs = 100;
    private Runnable mRunnable;

    /**
     * HashMap of Cache keys -> BatchedDataRequest used to track in-flight requests so
     * that we can coalesce multiple requests to the same URL into a single network request.
     */
    private final HashMap<String, BatchedDataRequest> mInFlightRequests =
            new HashMap<String, BatchedDataRequest>();

    /** HashMap of the currently pending responses (waiting to be delivered). */
    private final HashMap<String, BatchedDataRequest> mBatchedResponses =
            new HashMap<String, BatchedDataRequest>();

    /** Handler to the main thread. */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public DataLoaderImpl(RequestQueue requestQueue, DataCache<String, V> cache) {
        mRequestQueue = requestQueue;
        mCache = cache;
    }

    @Override
    public DataContainer<V> get(Context context, final String requestUrl,
            Transformation<V> transformation, DataListener<V> dataListener, boolean singleton,
            Request.Priority priority) {
        // only fulfill requests that were initiated from the main thread.
        throwIfNotOnMainThread();

        DataContainer<V> dataContainer = null;
        // An empty URL gets an immediate error and a container with no URL or key, so nothing is
        // queued or cached.
        if (TextUtils.isEmpty(requestUrl)) {
            if (dataListener != null)
                dataListener.onErrorResponse(new VolleyError("empty url"));
            dataContainer = new DataContainerImpl(null, null, null, dataListener);
        } else {
            final String cacheKey = getCacheKey(requestUrl, transformation, singleton);
            if (singleton) {
                dataContainer = getSingleton(context, requestUrl, transformation, priority,
                        dataListener, cacheKey);
            } else {
                // If the data is cached, return a DataContainer with the cached value.
                V cachedDataValue = mCache
                        .get(cacheKey);
                if (cachedDataValue != null) {
                    DataContainer<V> container = new DataContainerImpl(cachedDataValue,
                            requestUrl, cacheKey, dataListener);
                    // A cache hit is delivered synchronously, before get() returns.
                    if (dataListener != null)
                        dataListener.onResponse(container, true);
                    dataContainer = container;
                } else {
                    DataContainerImpl container = new DataContainerImpl(null, requestUrl, cacheKey,
                            dataListener);

                    dataContainer = container;

                    // Update the caller to let them know that they should use the default value.
                    if (dataListener != null)
                        dataListener.onResponse(container, true);

                    // Check to see if a request is already in-flight.
                    BatchedDataRequest request = mInFlightRequests.get(cacheKey);
                    // Requests for the same key share one network request; the late caller's
                    // container joins the batch and is answered with the others.
                    if (request != null) {
                        // If it is, add this request to the list of listeners.
                        request.addContainer(container);
                    } else {
                        // The request is not already in flight. Send the new request to the network.
                        Response.Listener<V> listener = new Response.Listener<V>() {
                            @Override
                            public void onResponse(V response) {
                                onGetDataSuccess(cacheKey, response);
                            }
                        };
                        Response.ErrorListener errListener = new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // Runs first so an out-of-memory parse failure compacts the cache
                                // before callers are told.
                                handleError(error);
                                onGetDataError(cacheKey, error);
                            }
                        };

                        Request<?> newRequest = createRequest(context, requestUrl, transformation,
                                cacheKey, singleton, priority, listener, errListener);

                        mRequestQueue.add(newRequest);
                        // The batch is tracked until onGetDataSuccess or onGetDataError removes
                        // it.
                        mInFlightRequests.put(cacheKey,
                                new BatchedDataRequest(newRequest, container));
                    }
                }
            }
        }

        return dataContainer;
    }

    /**
     * Result holder for singleton loads. The value is set before the listener runs; there is no
     * batching or shared cancellation.
     */
    static class SingletonDataContainer<V> implements DataContainer<V> {
        public Request<?> mRequest;

        private V mValue;

        public void setValue(V v) {
            mValue = v;
        }

        @Override
        public void cancelRequest() {
            if (mRequest != null) {
                mRequest.cancel();
            }
        }

        @Override
        public String getCacheKey() {
            return mRequest.getCacheKey();
        }

        @Override
        public V getData() {
            return mValue;
        }
    }

    /**
     * Singleton loads skip the cache lookup and mInFlightRequests. The response goes straight to
     * the listener without the batch delay, and errors go through handleError as well.
     */
    private DataContainer<V> getSingleton(Context context, final String requestUrl,
            Transformation<V> transformation, Request.Priority priority,
            final DataListener<V> dataListener, final String cacheKey) {
        final SingletonDataContainer<V> dataContainer = new SingletonDataContainer<>();
        Response.Listener<V> listener = new Response.Listener<V>() {
            @Override
            public void onResponse(V response) {
                dataContainer.setValue(response);
                if (dataListener != null)
                    dataListener.onResponse(dataContainer, false);
            }
        };
        Response.ErrorListener errListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                handleError(error);
                if (dataListener != null)
                    dataListener.onErrorResponse(error);
            }
        };
        Request<?> request =  createRequest(context, requestUrl, transformation, cacheKey, true, priority, listener,
                errListener);
        dataContainer.mRequest = request;
        mRequestQueue.add(request);
        return dataContainer;
    }

    /**
     * DataContainer that contains the data response for a data load
     * as well as the information required to cancel the request.
     */
    final class DataContainerImpl implements DataContainer<V> {

        private V mValue;

        /** The listener for this container */
        private final DataListener<V> mListener;

        /** The URL that was requested */
        private final String mRequestUrl;

        /** The cache key that was associated with the request */
        private final String mCacheKey;

        /**
         * Constructs a DataContainerImpl.
         */
        public DataContainerImpl(V value, String requestUrl, String cacheKey,
                DataListener<V> listener) {
            mValue = value;
            mRequestUrl = requestUrl;
            mCacheKey = cacheKey;
            mListener = listener;
        }

        public void setValue(V value) {
            mValue = value;
        }

        @Override
        public void cancelRequest() {
            // Containers with no listener are never cancelled, so clear() skips them too.
            if (mListener == null) {
                // Nothing to do without a listener
                return;
            }

            // See if this request is in-flight.
            BatchedDataRequest request = mInFlightRequests.get(mCacheKey);
            if (request != null) {
                // Remove this request container. If we removed the last one, cancel the network request.
                boolean canceled = request.removeContainerAndCancelIfNecessary(this);
                // Only when the last container leaves is the network request cancelled and the key
                // freed, so a new get() starts a fresh request.
                if (canceled) {
                    mInFlightRequests.remove(mCacheKey);
                }
            } else {
                // This request was not in-flight. Look in the batched responses.
                BatchedDataRequest batchedResponse = mBatchedResponses.get(mCacheKey);
                // The request has finished but delivery is still pending; removing the container
                // stops it from getting a callback.
                if (batchedResponse != null) {
                    // Remove this container.
                    batchedResponse.removeContainerAndCancelIfNecessary(this);

                    // If we removed the last one, remove the request entirely from the pending response list
                    if (batchedResponse.mContainers.size() == 0) {
                        mBatchedResponses.remove(mCacheKey);
                    }
                }
            }
        }

        /**
         * Returns the data associated with the request URL if it has been loaded, null otherwise.
         */
        @Override
        public V getData() {
            return mValue;
        }

        /**
         * Returns the requested URL for this container.
         */
        public String getRequestUrl() {
            return mRequestUrl;
        }

        /**
         * Returns the cache key associated with this request
         */
        @Override
        public String getCacheKey() {
            return mCacheKey;
        }
    }

    /**
     * Wrapper class used to map a Request to the set of active DataContainer objects that are
     * interested in its results.
     */
    final class BatchedDataRequest {
        /** The request being tracked */
        private final Request<?> mRequest;

        /** The response data, if it has been fetched. */
        private V mResponseData;

        /** The error for this response, if it failed. */
        private VolleyError mError;

        /** List of all of the active DataContainers that are interested in the request */
        private final LinkedList<DataContainerImpl> mContainers = new LinkedList<DataContainerImpl>();

        /** Constructs a new BatchedDataRequest object */
        public BatchedDataRequest(Request<?> request, DataContainerImpl container) {
            mRequest = request;
            mContainers.add(container);
        }

        /**
         * Sets the error of this batched request.
         */
        public void setError(VolleyError error) {
            mError = error;
        }

        /**
         * Returns the error for this batched request.
         */
        public VolleyError getError() {
            return mError;
        }

        /**
         * Adds another DataContainer to the list of existing containers.
         */
        public void addContainer(DataContainerImpl container) {
            mContainers.add(container);
        }

        /**
         * Detaches the data container from the request and cancels the request if no one is left listening.
         *
         * @param container The container to remove from the list
         * @return True if the request was canceled, false otherwise.
         */
        public boolean removeContainerAndCancelIfNecessary(DataContainer<V> container) {
            // Containers have no equals override, so removal is by identity.
            mContainers.remove(container);
            if (mContainers.size() == 0) {
                mRequest.cancel();
                return true;
            }
            return false;
        }

        void copyContainersTo(Collection<DataContainerImpl> coll) {
            coll.addAll(mContainers);
        }
    }

    /**
     * Builds the cache key from the URL and the transformation; singleton requests get a unique suffix.
     */
    private static <V> String getCacheKey(String requestUrl, Transformation<V> transformation, boolean isSingleton) {
        String filterName = (transformation == null ?  "NONE"
                : transformation.getIdentify());
        Pools.Pool<StringBuilder> pool = Pools.getStringBuilderPool();
        StringBuilder sb = pool.acquire();
        sb.append(requestUrl.length()).append("#K")
                .append(requestUrl).append("#T").append(filterName);
        if (isSingleton) {
            sb.append("#S").append(sSequenceGenerator.incrementAndGet());
        }
        // The builder goes back to the pool only after the string is built; it must not be used
        // after release.
        String result = sb.toString();
        pool.release(sb);
        return result;
    }

    /**
     * Creates and returns an individual data request.
     */
    protected abstract Request<?> createRequest(Context context, String requestUrl,
            Transformation<V> transformation, String cacheKey, boolean isSingleton,
            Request.Priority priority, Response.Listener<V> listener,
            Response.ErrorListener errListener);

    /**
     * Sets the amount of time to wait after the first response arrives before delivering all responses.
     * @param newBatchedResponseDelayMs The time in milliseconds to wait.
     */
    protected void setBatchedResponseDelay(int newBatchedResponseDelayMs) {
        // Only runnables posted after this call use the new delay.
        mBatchResponseDelayMs = newBatchedResponseDelayMs;
    }

    protected void onGetDataSuccess(String cacheKey, V response) {
        // cache the data that was fetched.
        mCache.put(cacheKey, response);

        // remove the request from the list of in-flight requests.
        BatchedDataRequest request = mInFlightRequests.remove(cacheKey);
        if (request != null) {
            // Update the response data.
            request.mResponseData = response;
            batchResponse(cacheKey, request);
        }
    }

    protected void onGetDataError(String cacheKey, VolleyError error) {
        // remove the request from the list of in-flight requests.
        BatchedDataRequest request = mInFlightRequests.remove(cacheKey);

        if (request != null) {
            // Set the mError for the request
            request.setError(error);
            batchResponse(cacheKey, request);
        }
    }

    /**
     * The first response posts one delayed runnable; responses that arrive before it runs join the
     * same delivery. Example: with a 100 ms delay, responses at 0 ms and 40 ms are both delivered
     * at 100 ms.
     */
    private void batchResponse(String cacheKey, BatchedDataRequest request) {
        mBatchedResponses.put(cacheKey, request);
        // If we don't already have a batch delivery runnable in flight, make a new one.
        // Note that this will be used to deliver responses to all callers in mBatchedResponses.
        if (mRunnable == null) {
            mRunnable = new Runnable() {
                @Override
                public void run() {
                    for (BatchedDataRequest bir : mBatchedResponses.values()) {
                        for (DataContainerImpl container : bir.mContainers) {
                            // Skip containers without a listener.
                            if (container.mListener == null) {
                                // Do nothing
                            } else {
                                // A set error wins over any response data for every container in
                                // the batch.
                                if (bir.getError() == null) {
                                    container.setValue(bir.mResponseData);
                                    container.mListener.onResponse(container, false);
                                } else {
                                    container.mListener.onErrorResponse(bir.getError());
                                }

                            }
                        }
                    }
                    // Clearing the map and resetting mRunnable lets the next response schedule a
                    // new delivery.
                    mBatchedResponses.clear();
                    mRunnable = null;
                }
            };
            // Post the runnable.
            mHandler.postDelayed(mRunnable, mBatchResponseDelayMs);
        }
    }

    private void throwIfNotOnMainThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("DataLoader must be invoked from the main thread.");
        }
    }

    private void handleError(VolleyError e) {
        // Only out-of-memory failures during parsing trigger compaction; other errors leave the
        // cache as is.
        if (e instanceof ParseError) {
            Throwable t = ((ParseError) e).getCause();
            if (t instanceof OutOfMemoryError) {
                mCache.compact();
            }
        }
    }

    public final DataCache<String, V> getCache() {
        return mCache;
    }

    @Override
    public void clear() {
        // clear all of request in flight
        ArrayList<BatchedDataRequest> inFlightRequests =
                new ArrayList<>(mInFlightRequests.values());

        ArrayList<DataContainerImpl> containers = new ArrayList<>();
        for (BatchedDataRequest r: inFlightRequests) {
            containers.clear();
            // Copied, because cancelRequest removes containers from the batch's own list.
            r.copyContainersTo(containers);
            for(DataContainerImpl c:containers) {
                c.cancelRequest();
            }
        }

        // clear all of cached data
        mCache.restoreAll();
    }

}
