/*
 * Builds one image load for a View: setters collect options, and build() turns them into a request
 * through the ImageLoader and records the result on the view. The view's tag is the state shared
 * between loads, since build() first hands the previously tagged DataContainer to
 * tryToCancelRequest and then tags the view with the new one. setImageLoader and setView must be
 * called before build(), because both values are dereferenced there. The static helpers make
 * listeners that bind a drawable to a weakly held view, and they create the loader and its
 * byte-sized bitmap cache.
 */
package com.xiaomi.music.volleywrapper.toolbox;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.xiaomi.music.util.MediaBitmapFactory;
import com.xiaomi.music.util.MusicLog;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;

public final class ImageBuilder {
    static final String TAG = "volleywrapper.toolbox.ImageBuilder";

    private ImageLoader mLoader;
    private String mUrl;
    private View mView;
    private boolean mCancelLast;
    private ImageListener mListener;
    private int mWidth;
    private int mHeight;
    private boolean mForceSize;
    private float mScale;
    private Bitmap.Config mConfig;
    private boolean mIsSingleton;
    private Transformation<Bitmap> mTransformation;
    private Request.Priority mPriority;
    private Context mContext;

    private ImageBuilder() {
    }

    public static ImageBuilder create() {
        // Returns a builder already holding the defaults from reset(), so only non-default options
        // need setting.
        return new ImageBuilder().reset();
    }

    /**
     * Restores the defaults so one builder can be reused for the next view; mContext is left as it
     * was.
     */
    public ImageBuilder reset() {
        mLoader = null;
        mUrl = null;
        mView = null;
        mCancelLast = false;
        mListener = null;

        // -1 marks "no size given"; build() compares against -1 and 1f to decide whether any
        // resizing was asked for.
        mWidth = -1;
        mHeight = -1;
        // Passed on to ImageTransformation only when build() creates one itself.
        mForceSize = true;
        mScale = 1f;
        mConfig = MediaBitmapFactory.DEFAULT_CONFIG;
        mIsSingleton = false;
        mTransformation = null;
        mPriority = Request.Priority.LOW;
        return this;
    }

    public ImageBuilder setImageLoader(ImageLoader loader) {
        mLoader = loader;
        return this;
    }

    public ImageBuilder setUrl(String url) {
        mUrl = url;
        return this;
    }

    public ImageBuilder setView(View iv) {
        mView = iv;
        return this;
    }

    /**
     * When true, tryToCancelRequest also cancels the request behind the container already tagged
     * on the view.
     */
    public ImageBuilder setCancelLastRequest(boolean cancel) {
        mCancelLast = cancel;
        return this;
    }

    public ImageBuilder setListener(ImageListener l) {
        mListener = l;
        return this;
    }

    public ImageBuilder setSize(int w, int h) {
        mWidth = w;
        mHeight = h;
        return this;
    }

    public ImageBuilder setForceSize(boolean forceSize) {
        mForceSize = forceSize;
        return this;
    }

    public ImageBuilder setScale(float scale) {
        mScale = scale;
        return this;
    }

    public ImageBuilder setConfig(Bitmap.Config config) {
        mConfig = config;
        return this;
    }

    public ImageBuilder setSingleton(boolean isSingleton) {
        mIsSingleton = isSingleton;
        return this;
    }

    /**
     * An explicit transformation wins: build() then ignores size, scale, forceSize and config.
     */
    public ImageBuilder setTransformation(Transformation<Bitmap> transformation) {
        mTransformation = transformation;
        return this;
    }

    public ImageBuilder setContext(Context context) {
        mContext = context;
        return this;
    }

    public ImageBuilder setPriority(Request.Priority priority) {
        mPriority = priority;
        return this;
    }

    public DataContainer<Bitmap> build() {
        Transformation<Bitmap> t = mTransformation;
        // Example: setSize(200, 200) without a transformation gives ImageTransformation(200, 200,
        // 1f, true, DEFAULT_CONFIG); with no size and scale 1f, t stays null and the loader gets
        // no transformation.
        if (t == null && (mWidth != -1 || mHeight != -1 || mScale != 1f)) {
            t = new ImageTransformation(mWidth, mHeight, mScale, mForceSize, mConfig);
        }
        DataContainer<Bitmap> ic = mLoader.get(mContext, mUrl, t, mListener, mIsSingleton, mPriority);
        // Must run before setTag, because it reads the old container from the tag that the next
        // line overwrites.
        tryToCancelRequest(mLoader, mView, mCancelLast);
        // Storing the container on the view lets the next build() or tryToCancelRequest on this
        // view find and release it.
        mView.setTag(ic);
        return ic;
    }


    /**
     * Does nothing when the view has no tag; otherwise it optionally cancels, gives the old bitmap
     * and key back to the loader's cache through restore() when both the cache and the key are
     * non-null, and clears the tag.
     */
    public static void tryToCancelRequest(ImageLoader loader, View view, boolean cancelRequest) {
        DataContainer<Bitmap> last = (DataContainer<Bitmap>)view.getTag();
        if (last != null) {
            if (cancelRequest) {
                last.cancelRequest();
            }
            Bitmap bm = last.getData();
            String key = last.getCacheKey();
            DataCache<String, Bitmap> cache = loader.getCache();
            if (cache != null && key != null) {
                cache.restore(key, bm);
            }
            view.setTag(null);
        }
    }

    /**
     * Passes null bitmaps, so only the resource ids choose the default and error images.
     */
    public static ImageListener getImageListener(final View view, final ImageBinder binder,
            int defaultImageResId, int errorImageResId) {
        return getImageListener(view, binder, null, null, defaultImageResId, errorImageResId);
    }

    public static ImageListener getImageListener(final View view, final ImageBinder binder,
            Bitmap defaultImage, Bitmap errorImage,
            int defaultImageResId, int errorImageResId) {
        // The view is held weakly so a pending request does not keep it alive; once it is
        // collected, both callbacks do nothing.
        final WeakReference<View> viewRef = new WeakReference<View>(view);
        return new ImageListener() {
            public void onErrorResponse(VolleyError error) {
                View v = viewRef.get();
                if (v != null) {
                    Drawable dr = null;
                    // Order of choice: the error bitmap, then the error resource (0 means none),
                    // otherwise a null drawable is bound.
                    if (errorImage != null) {
                        dr = new BitmapDrawable(v.getResources(), errorImage);
                    } else if (errorImageResId != 0) {
                        dr = v.getResources().getDrawable(errorImageResId);
                    }
                    binder.bindImage(v, dr, false, false);
                }
            }

            public void onResponse(DataContainer<Bitmap> response, boolean isImmediate) {
                View v = viewRef.get();
                if (v != null) {
                    Drawable dr = null;
                    // Loaded data comes first, then the default bitmap, then the default resource;
                    // success is reported as true even when a default image is shown.
                    if (response.getData() != null) {
                        dr = new BitmapDrawable(v.getResources(), response.getData());
                    } else if (defaultImage != null) {
                        dr = new BitmapDrawable(v.getResources(), defaultImage);
                    } else if (defaultImageResId != 0) {
                        dr = v.getResources().getDrawable(defaultImageResId);
                    }
                    binder.bindImage(v, dr, true, isImmediate);
                }
            }
        };
    }

    /**
     * Receives the drawable to show, which may be null, with success false for errors and
     * isImmediate as reported by the load.
     */
    public interface ImageBinder {
        public void bindImage(View iv, Drawable dr, boolean success, boolean isImmediate);
    }

    public interface ImageListener extends DataListener<Bitmap> {
    }

    public static final class ImageCache extends SharedDataCache<String, Bitmap> {
        public ImageCache(DataCache<String, Bitmap> cache) {
            super(cache);
        }
    }

    /**
     * Loader whose requests are ImageRequests; it records the stack of its creator for the report
     * in finalize.
     */
    public static final class ImageLoader extends DataLoaderImpl<Bitmap> {
        private final StackTraceElement[] mStacks;
        public ImageLoader(
                RequestQueue queue, DataCache<String, Bitmap> dataCache) {
            super(queue, dataCache);
            // Captured at construction so a loader collected with a non-empty cache can log where
            // it was made.
            mStacks = Thread.currentThread().getStackTrace();
        }

        @Override
        protected Request<?> createRequest(
                Context context, String requestUrl, Transformation<Bitmap> transformation,
                String cacheKey, boolean isSingleton, Request.Priority priority,
                Response.Listener<Bitmap> listener, Response.ErrorListener errListener) {
            // Only the context, URL, transformation, priority and listeners reach the request; the
            // cache key and singleton flag stay with the loader.
            return new ImageRequest(context, requestUrl, transformation, priority, listener, errListener);
        }

        @Override
        public void finalize() throws Throwable {
            // Report where this loader was created if its cache was never cleared.
            if (getCache().size() > 0) {
                MusicLog.w(TAG, "ImageLoader does not clear!");
                for (StackTraceElement e : mStacks) {
                    MusicLog.w(TAG, "    " + e);
                }
                // Clears the cache left behind before the loader goes away.
                clear();
            }
            super.finalize();
        }
    }

    /**
     * The recycler here only logs and never frees the bitmap; sizes are counted in bytes, so
     * maxSizeInBytes caps the total of getAllocationByteCount over the entries.
     */
    public static DataCache<String, Bitmap> newDataCache(int maxSizeInBytes) {
        return newDataCache(maxSizeInBytes,
                new DataCache.Recycler<String, Bitmap>() {
                    @Override
                    public void recycle(String key, Bitmap bm) {
                        // Logs only when the "BitmapRecycler" tag is loggable at level 3
                        // (Android's DEBUG), and includes the getBuffer result.
                        if (bm != null && MusicLog.isLoggable("BitmapRecycler", 3)) {
                            MusicLog.e(TAG, "BitmapRecycler: bm=" + bm + ", success=" + getBuffer(bm) + ", key=" + key);
                        }
                    }
                },
                new DataCache.SizeOf<String, Bitmap>() {
                    @Override
                    public long sizeOf(String key, Bitmap value) {
                        // A null value counts as 0; for example, a 100x100 ARGB_8888 bitmap counts
                        // as 40000 bytes.
                        return value == null ? 0 : value.getAllocationByteCount();
                    }
                });
    }

    public static ImageLoader newImageLoader(RequestQueue queue, DataCache<String, Bitmap> imageCache) {
        return new ImageLoader(queue, imageCache);
    }

    public static DataCache<String, Bitmap> newDataCache(
            int maxSizeInBytes, DataCache.Recycler<String, Bitmap> recycler, DataCache.SizeOf<String, Bitmap> sizeOf) {
        return new DataCacheImpl<String, Bitmap>(maxSizeInBytes, recycler, sizeOf);
    }

    /**
     * Reads Bitmap's private mBuffer by reflection and returns -2 for a null bitmap, -1 if the
     * field cannot be read, 0 if the buffer is null, or else its length.
     */
    static long getBuffer(Bitmap bm) {
        if (bm == null) {
            return -2;
        }
        long length = -1;
        try {
            Field f = Bitmap.class.getDeclaredField("mBuffer");
            f.setAccessible(true);
            byte[] buffer = (byte[])f.get(bm);
            length = buffer != null ? buffer.length : 0;
        } catch (Exception e) {
        }
        return length;
    }
}
