/*
 * Decodes bitmaps to a target size in two passes: a bounds-only decode reads the source
 * dimensions, then MediaBitmapFactory decodes with a suggested size, forceSize and config. The
 * target is the fixed maximum when both maximums are positive; otherwise it is the source size
 * times the scale. Byte arrays and content URIs follow the same steps. getIdentify returns a
 * string built from the size, scale and forceSize settings.
 */
package com.xiaomi.music.volleywrapper.toolbox;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.xiaomi.music.util.MediaBitmapFactory;

import miui.io.ResettableInputStream;

public class ImageTransformation implements Transformation<Bitmap> {
    static final String TAG = "ImageTransformation";

    private static final float NEED_CUT_RATIO = 0.8f;

    private final String mIdentify;
    private final int mMaxWidth;
    private final int mMaxHeight;
    private final float mScale;
    private final boolean mForceSize;
    private final Bitmap.Config mConfig;

    /**
     * Make new transformation for images with the default bitmap config.
     */
    public ImageTransformation(int w, int h, float scale, boolean forceSize) {
        this(w, h, scale, forceSize, MediaBitmapFactory.DEFAULT_CONFIG);
    }

    /**
     * Make new transformation for images.
     */
    public ImageTransformation(int w, int h, float scale, boolean forceSize,
            Bitmap.Config config) {
        mMaxWidth = w;
        mMaxHeight = h;
        mScale = scale;
        mForceSize = forceSize;
        // Example: (200, 100, 1f, true) gives "SIZE=[200x100]&SCALE=[1.000000]&FROCE_SIZE=[1]";
        // the config is not part of the string.
        mIdentify = String.format("SIZE=[%dx%d]&SCALE=[%f]&FROCE_SIZE=[%d]", w, h, scale, forceSize ? 1 : 0);
        mConfig = config;
    }

    @Override
    public String getIdentify() {
        return mIdentify;
    }


    @Override
    public Bitmap transformFromBytes(byte[] src) {
        int w = -1;
        int h = -1;
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // Fills only outWidth and outHeight, without allocating pixels.
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(src, 0, src.length, opts);
        if (opts != null) {
            int srcWidth = opts.outWidth;
            int srcHeight = opts.outHeight;
            // Both maximums must be positive to be used; otherwise, for example, an 800x600 source
            // with scale 0.5 gives a 400x300 target and the scale is ignored in the fixed case.
            if (mMaxWidth > 0 && mMaxHeight > 0) {
                w = mMaxWidth;
                h = mMaxHeight;
            } else {
                w = (int)(srcWidth * mScale);
                h = (int)(srcHeight * mScale);
            }
        }
        return MediaBitmapFactory.decodeByteArrayBySuggest(src, w, h, mForceSize, mConfig);
    }

    @Override
    public Bitmap transformFromUri(Context context, Uri uri) {
        int w = -1;
        int h = -1;
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        // This stream is used only for the bounds pass and is closed here; decodeUriBySuggest
        // reads the URI again for the full decode.
        ResettableInputStream boundsStream = new ResettableInputStream(context, uri);
        try {
            BitmapFactory.decodeStream(boundsStream, null, opts);
        } finally {
            try {
                boundsStream.close();
            } catch (Exception e) {
                // Ignore close failure; the bounds have already been read.
            }
        }
        if (opts != null) {
            int srcWidth = opts.outWidth;
            int srcHeight = opts.outHeight;
            // Same rule as in transformFromBytes: fixed maximums when both are positive, otherwise
            // the source size times the scale.
            if (mMaxWidth > 0 && mMaxHeight > 0) {
                w = mMaxWidth;
                h = mMaxHeight;
            } else {
                w = (int)(srcWidth * mScale);
                h = (int)(srcHeight * mScale);
            }
        }
        return MediaBitmapFactory.decodeUriBySuggest(context, uri, w, h, mForceSize, mConfig);
    }
}
