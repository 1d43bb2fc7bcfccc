/*
 * Holds the app's one shared Volley RequestQueue and one in-memory bitmap cache, each created
 * lazily under the class lock on first use. get() builds the queue with a disk cache in the app's
 * cache directory and a URL rewriter. newImageLoader() pairs that queue with the memory cache. The
 * requestItemImage overloads fill in a LOW priority and a default listener when none is given,
 * then configure the single shared ImageBuilder to load a URL into a view. The cache maintenance
 * methods do nothing until the memory cache exists.
 */
package com.miui.radio.utils.volley;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HurlStack;
import com.google.common.collect.Lists;
import com.miui.radio.utils.ApplicationHelper;
import com.miui.radio.utils.PreferenceCache;
import com.xiaomi.music.util.MusicLog;
import com.xiaomi.music.volleywrapper.CompositeRequestHandler;
import com.xiaomi.music.volleywrapper.RequestHandler;
import com.xiaomi.music.volleywrapper.RequestQueues;
import com.xiaomi.music.volleywrapper.toolbox.DataCache;
import com.xiaomi.music.volleywrapper.toolbox.DataContainer;
import com.xiaomi.music.volleywrapper.toolbox.ImageBuilder;

import java.io.File;
import java.util.Arrays;
import java.util.List;

public class VolleyHelper {

    public static final String TAG = "VolleyHelper";

    /**
     * 20 * 1024 * 1024 = 20,971,520 bytes for the on-disk Volley cache.
     */
    private static final int DISK_CACHE_SIZE = 20 * 1024 * 1024;
    /**
     * 40 * 1024 * 1024 = 41,943,040 for the in-memory bitmap cache passed to
     * ImageBuilder.newDataCache.
     */
    private static final int MEMORY_CACHE_SIZE = 40 * 1024 * 1024;

    private static RequestQueue sSingleQueue = null;
    /**
     * Created only by getImageCache, which only newImageLoader calls, so compact, clean and dump
     * see null until a loader has been made.
     */
    private static DataCache<String, Bitmap> sImageCache = null;

    private static synchronized DataCache<String, Bitmap> getImageCache() {
        if (sImageCache == null) {
            sImageCache = ImageBuilder.newDataCache(MEMORY_CACHE_SIZE);
        }
        return sImageCache;
    }

    private static final HurlStack.UrlRewriter URL_REWRITER = new MyUrlRewriter();

    /**
     * The composite wraps an empty list, so it carries no handlers of its own.
     */
    private static RequestHandler getHandler() {
        List<RequestHandler> list = Lists.newArrayList();
        return new CompositeRequestHandler(list);
    }

    /**
     * Synchronized so that concurrent first calls create and start exactly one queue; later calls
     * return the same started queue.
     */
    public static synchronized RequestQueue get() {
        
        if (sSingleQueue == null) {
            long begin = SystemClock.elapsedRealtime();
            Context context = ApplicationHelper.instance().getContext();
            File cacheDir = new File(context.getCacheDir(), "volley_main");
            // The queue writes its disk cache under <cacheDir>/volley_main and passes every URL
            // through URL_REWRITER.
            sSingleQueue = RequestQueues.newRequstQueue(context, cacheDir, DISK_CACHE_SIZE, getHandler(), URL_REWRITER);
            sSingleQueue.start();
            long end = SystemClock.elapsedRealtime();

            MusicLog.p(TAG, "volley init, cost=" + (end - begin));
        }
        return sSingleQueue;
    }

    /**
     * Each call makes a new loader, but every loader shares the same queue and the same memory
     * cache.
     */
    public static ImageBuilder.ImageLoader newImageLoader() {
        return ImageBuilder.newImageLoader(get(), new ImageBuilder.ImageCache(getImageCache()));
    }

    public static DataContainer<Bitmap> requestItemImage(View view,
                                                         int reqMaxWidth,
                                                         int reqMaxHeight,
                                                         ImageBuilder.ImageLoader imageLoader,
                                                         final String url,
                                                         boolean cacheDisable) {
        return requestItemImage(view, reqMaxWidth, reqMaxHeight, imageLoader, url, Request.Priority.LOW, cacheDisable);
    }

    public static DataContainer<Bitmap> requestItemImage(View view,
                                                         int reqMaxWidth,
                                                         int reqMaxHeight,
                                                         ImageBuilder.ImageLoader imageLoader,
                                                         final String url,
                                                         Request.Priority priority,
                                                         boolean cacheDisable) {
        // Supplies a listener from ImageBuilder that binds results to the view through
        // IMAGE_BINDER.
        return requestItemImage(view, reqMaxWidth, reqMaxHeight, imageLoader, url,
                ImageBuilder.getImageListener(view, IMAGE_BINDER, null, null, 0, 0), priority, cacheDisable);
    }

    public static DataContainer<Bitmap> requestItemImage(View view,
                                                         int reqMaxWidth,
                                                         int reqMaxHeight,
                                                         ImageBuilder.ImageLoader imageLoader,
                                                         final String url,
                                                         boolean cacheDisable,
                                                         ImageBuilder.ImageListener listener) {
        return requestItemImage(view, reqMaxWidth, reqMaxHeight, imageLoader, url, listener, Request.Priority.LOW,
                cacheDisable);
    }

    public static DataContainer<Bitmap> requestItemImage(final View view,
                                                         int reqMaxWidth,
                                                         int reqMaxHeight,
                                                         ImageBuilder.ImageLoader imageLoader,
                                                         final String url,
                                                         ImageBuilder.ImageListener listener,
                                                         Request.Priority priority,
                                                         boolean cacheDisable) {
        // Stays null when no request is built: empty URL, null view, or a URL without a host.
        DataContainer<Bitmap> cc = null;
        // 特殊URL预防
        if (!TextUtils.isEmpty(url) && view != null) {
            // A URL must have a host; for example, "images/a.png" parses with no host and gets the
            // "invalid url" error instead of a request.
            Uri uri = Uri.parse(url);
            String host = uri.getHost();
            if (TextUtils.isEmpty(host)) {
                if (listener != null) {
                    listener.onErrorResponse(new VolleyError("invalid url"));
                }
            } else {
                Context context = ApplicationHelper.instance().getContext();
                // sImageBuilder is one static instance shared by every call; reset clears the
                // previous call's settings before the chain below sets new ones.
                sImageBuilder.reset();
                // The default listener casts the view to ImageView, so with no listener given the
                // view must be an ImageView; a null bitmap leaves the view unchanged.
                if (listener == null) {
                    listener = new ImageBuilder.ImageListener() {
                        @Override
                        public void onResponse(DataContainer<Bitmap> response, boolean isImmediate) {
                            Bitmap bmp = response.getData();
                            if (bmp != null) {
                                ((ImageView) view).setImageBitmap(bmp);
                            }
                        }

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // nothing to do
                        }
                    };
                }

                // The cacheDisable flag is passed to setSingleton unchanged.
                cc = sImageBuilder.setCancelLastRequest(true)
                        .setContext(context)
                        .setImageLoader(imageLoader)
                        .setSingleton(cacheDisable)
                        .setUrl(url)
                        .setPriority(priority)
                        .setView(view)
                        .setSize(reqMaxWidth, reqMaxHeight)
                        .setListener(listener)
                        .build();
            }
        } else {
            // An empty URL and a null view take the same branch. For example, a valid URL with a
            // null view still reports "empty url".
            if (listener != null) {
                listener.onErrorResponse(new VolleyError("empty url"));
            }
        }
        return cc;
    }

    /**
     * Returns 0 when no cache has been created yet; otherwise it returns whatever compact()
     * reports.
     */
    public static long compactImageCache() {
        return sImageCache != null ? sImageCache.compact() : 0L;
    }

    public static void cleanImageCache() {
        if (sImageCache != null) {
            sImageCache.restoreAll();
        }
    }

    public static void dumpImageCache() {
        MusicLog.d(TAG, "ImageCache dump: ");
        if (sImageCache != null) {
            sImageCache.dump();
        } else {
            MusicLog.d(TAG, "ImageCache dump is null");
        }
    }


    private static final ImageBuilder sImageBuilder = ImageBuilder.create();
    /**
     * Casts the view to ImageView, so it only suits ImageView targets; a null drawable leaves the
     * current image in place.
     */
    public static final ImageBuilder.ImageBinder IMAGE_BINDER = new ImageBuilder.ImageBinder() {

        @Override
        public void bindImage(View view, Drawable drawable, boolean explicit,
                              boolean immediate) {
            if (drawable != null) {
                ((ImageView) view).setImageDrawable(drawable);
            }
        }
    };

    public static interface ResponseListener {
        public void onResponse(VolleyError error, boolean isImmediate);
    }


    /**
     * Hosts of the backend: app data, search and hot list, index config, search clicks.
     */
    private static final String[] BACKEND_HOSTS = {
            "fm.service.example", "lookup.service.example", "config.example", "search.radio.example"};

    /**
     * Sends the backend hosts' requests to the address in the preference
     * PreferenceCache.PREF_BACKEND_HOST ("host:port") when it is set; every other URL, and every
     * URL while it is unset, stays unchanged.
     */
    private static final class MyUrlRewriter implements HurlStack.UrlRewriter {
        @Override
        public String rewriteUrl(String url) {
            String backend = PreferenceCache.getPrefAsString(ApplicationHelper.instance().getContext(),
                    PreferenceCache.PREF_BACKEND_HOST);
            if (!TextUtils.isEmpty(backend)) {
                Uri uri = Uri.parse(url);
                if (Arrays.asList(BACKEND_HOSTS).contains(uri.getHost())) {
                    return uri.buildUpon().encodedAuthority(backend).build().toString();
                }
            }
            return url;
        }
    }
}
