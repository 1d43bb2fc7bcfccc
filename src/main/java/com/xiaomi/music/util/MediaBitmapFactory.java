/*
 * Decodes images from file paths, content URIs, byte arrays or streams into Bitmaps, optionally
 * subsampled, scaled to an exact size, or fitted to a suggested size with a centre crop, and also
 * composites bitmaps through masks. Each source is wrapped in a ResettableInputStream so
 * decodeStream can read the header once, rewind, and decode again with a power-of-two sample size.
 * The suggest variants run computSize first, decode to its output size and may crop with
 * cutBitmapFitSuggest. Shared state is two static 1080-pixel scratch bitmaps, locked while in use,
 * plus an optional bitmap offer and out-of-memory handler installed through the static setters.
 */
package com.xiaomi.music.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Xfermode;
import android.graphics.drawable.NinePatchDrawable;
import android.net.Uri;

import java.io.IOException;

import miui.io.ResettableInputStream;

public final class MediaBitmapFactory {

    private static final String TAG = "MediaBitmapFactory";

    public static final Bitmap.Config DEFAULT_CONFIG = Bitmap.Config.ARGB_8888;

    /**
     * Aspect tolerance for computSize: when the suggested aspect divided by the source aspect is
     * at most 0.8 or at least 1.25 (1 / 0.8), the decode is cropped afterwards instead of
     * stretched.
     */
    private static final float NEED_CUT_RATIO = 0.8f;

    /**
     * Side length of the scratch bitmaps; decodeStream uses one only when the subsampled size fits
     * within it in both dimensions.
     */
    private static final int TEMP_BITMAP_SIZE = 1080;

    /**
     * Allocated at class load and reused as inBitmap for any scaled decode whose config is not
     * ARGB_8888 and which fits; at 2 bytes per pixel it holds 1080 * 1080 * 2 = 2,332,800 bytes.
     */
    private static final Bitmap sTempBitmap_RGB565 = Bitmap.createBitmap(TEMP_BITMAP_SIZE, TEMP_BITMAP_SIZE, Bitmap.Config.RGB_565);

    /**
     * Scratch target for scaled ARGB_8888 decodes that fit; 1080 * 1080 * 4 = 4,665,600 bytes,
     * held for as long as the class is loaded.
     */
    private static final Bitmap sTempBitmap_ARGB8888 = Bitmap.createBitmap(TEMP_BITMAP_SIZE, TEMP_BITMAP_SIZE, Bitmap.Config.ARGB_8888);

    /**
     * Optional pool consulted for decode targets and for scale and crop destinations; while it is
     * null those paths allocate new bitmaps.
     */
    private static ReusableBitmapOffer sBitmapOffer = null;
    /**
     * Notified from decodeStream after an OutOfMemoryError is caught; the decode still returns
     * null.
     */
    private static OutOfMemoryHandler sOutOfMemoryHandler = null;

    /**
     * Supplies a bitmap to decode or draw into, or null to make the caller allocate. With
     * mustExactSize true (scaleBitmap, createBitmap) the result is used directly as the
     * destination, so it needs the requested width, height and config; with false (decodeStream)
     * it is only an inBitmap and needs enough bytes, the two modes canUseForInBitmap checks.
     */
    public static interface ReusableBitmapOffer {
        Bitmap getReusableBitmap(int width, int height, Bitmap.Config config, boolean mustExactSize);
    }

    public static interface OutOfMemoryHandler {
        void handleOutOfMemory();
    }


    /**
     * Replaces the pool for every later call; passing null goes back to plain allocation.
     */
    public static void setBitmapOffer(ReusableBitmapOffer offer) {
        sBitmapOffer = offer;
    }

    /**
     * Replaces the handler; with null, out-of-memory errors during decoding are only logged.
     */
    public static void setOutOfMemoryHandler(OutOfMemoryHandler oomHandler) {
        sOutOfMemoryHandler = oomHandler;
    }


    public static Bitmap decodeFile(String pathName) {
        return decodeFile(pathName, DEFAULT_CONFIG);
    }

    public static Bitmap decodeFile(String pathName, Bitmap.Config config) {
        // Zero sizes disable both subsampling and scaling, since calculateInSampleSize and the
        // scale check in decodeStream need positive sizes, so the image is decoded at full size.
        return decodeFile(pathName, 0, 0, config);
    }

    public static Bitmap decodeFile(String pathName, int reqWidth, int reqHeight, Bitmap.Config config) {
        Bitmap bitmap = null;
        // The resettable stream lets decodeStream rewind between its bounds pass and its pixel
        // pass; it is closed in finally even if decoding throws.
        ResettableInputStream ris = new ResettableInputStream(pathName);
        try {
            bitmap = decodeStream(ris, reqWidth, reqHeight, config);
        } finally {
            StreamHelper.closeSafe(ris);
        }
        return bitmap;
    }

    public static Bitmap decodeUri(Context context, Uri uri) {
        return decodeUri(context, uri, 0, 0);
    }

    public static Bitmap decodeUri(Context context, Uri uri, Bitmap.Config config) {
        return decodeUri(context, uri, 0, 0, config);
    }

    public static Bitmap decodeUri(Context context, Uri uri, int reqWidth, int reqHeight) {
        return decodeUri(context, uri, reqWidth, reqHeight, DEFAULT_CONFIG);
    }

    /**
     * Same flow as decodeFile, reading the URI through a ResettableInputStream built with the
     * context.
     */
    public static Bitmap decodeUri(Context context, Uri uri, int reqWidth, int reqHeight, Bitmap.Config config) {
        Bitmap bitmap = null;
        ResettableInputStream ris = new ResettableInputStream(context, uri);
        try {
            bitmap = decodeStream(ris, reqWidth, reqHeight, config);
        } finally {
            StreamHelper.closeSafe(ris);
        }
        return bitmap;
    }

    public static Bitmap decodeByteArray(byte[] data) {
        return decodeByteArray(data, DEFAULT_CONFIG);
    }

    public static Bitmap decodeByteArray(byte[] data, Bitmap.Config config) {
        return decodeByteArray(data, 0, 0, config);
    }

    public static Bitmap decodeByteArray(byte[] data, int reqWidth, int reqHeight) {
        return decodeByteArray(data, reqWidth, reqHeight, DEFAULT_CONFIG);
    }

    /**
     * Same flow for in-memory data; the array is read twice, once for bounds and once for pixels.
     */
    public static Bitmap decodeByteArray(byte[] data, int reqWidth, int reqHeight, Bitmap.Config config) {
        Bitmap bitmap = null;
        ResettableInputStream ris = new ResettableInputStream(data);
        try {
            bitmap = decodeStream(ris, reqWidth, reqHeight, config);
        } finally {
            StreamHelper.closeSafe(ris);
        }
        return bitmap;
    }

    public static Bitmap decodeStream(ResettableInputStream is, Bitmap.Config config) {
        // Negative sizes behave like zero: a full-size decode with no subsampling and no scaling.
        return decodeStream(is, -1, -1, config);
    }

    /**
     * Two-pass decode: read bounds, rewind, then decode with a sample size and, when both target
     * sizes are positive and differ from the subsampled size, scale to exactly reqWidth by
     * reqHeight. Returns null when the header yields no size, the rewind fails, the decode fails
     * or memory runs out; a bitmap returned without scaling is the subsampled image and may be
     * larger than requested.
     */
    public static Bitmap decodeStream(ResettableInputStream is, int reqWidth, int reqHeight, Bitmap.Config config) {
        Bitmap bitmap = null;
        try {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            // Header-only pass: fills outWidth and outHeight without allocating pixels but
            // advances the stream, hence the reset below.
            BitmapFactory.decodeStream(is, null, opts);
            // Non-positive bounds mean the data was not recognised as an image; this is logged and
            // null returned.
            if ((opts.outWidth > 0) && (opts.outHeight > 0)) {
                try {
                    // The second decode must start from the first byte; if rewinding fails nothing
                    // is decoded.
                    is.reset();
                } catch (IOException e) {
                    MusicLog.e(TAG, "stream reset failed.", e);
                    return bitmap;
                }
                // Example: a 4000x3000 image requested at 500x500 gives inSampleSize 4, so the
                // pixel pass produces about 1000x750.
                int inSampleSize = calculateInSampleSize(opts, reqWidth, reqHeight);
                opts.inJustDecodeBounds = false;
                opts.inSampleSize = inSampleSize;
                opts.inPreferredConfig = config;
                // canUseForInBitmap only accepts mutable candidates, so decoded bitmaps are made
                // mutable.
                opts.inMutable = true;
                // need scale ?
                boolean scale = (reqWidth > 0) && (reqHeight > 0) &&
                                ((reqWidth != (opts.outWidth / opts.inSampleSize)) ||
                                (reqHeight != (opts.outHeight / opts.inSampleSize)));
                // Continuing the example, 1000x750 differs from 500x500, so scale is true; a
                // request equal to the subsampled size skips scaling.
                if (scale) {
                    Bitmap resuableBitmap = null;
                    // The scratch bitmap is offered only when the subsampled image fits in
                    // 1080x1080, as the example's 1000x750 does; larger images decode into a fresh
                    // allocation.
                    if (((opts.outWidth / opts.inSampleSize) <= TEMP_BITMAP_SIZE) &&
                        ((opts.outHeight / opts.inSampleSize) <= TEMP_BITMAP_SIZE)) {
                        // Every config other than ARGB_8888 uses the RGB_565 scratch bitmap.
                        if (config == Bitmap.Config.ARGB_8888) {
                            resuableBitmap = sTempBitmap_ARGB8888;
                        } else {
                            resuableBitmap = sTempBitmap_RGB565;
                        }
                    }
                    opts.inBitmap = resuableBitmap;
                    if (opts.inBitmap != null) {
                        // The decoded pixels live in the shared scratch bitmap until scaleBitmap
                        // draws them into its destination, so decode and scale both run under this
                        // lock to keep concurrent calls from overwriting the buffer midway.
                        synchronized (opts.inBitmap) {
                            try {
                                Bitmap noScaledBitmap = BitmapFactory.decodeStream(is, null, opts);
                                bitmap = scaleBitmap(noScaledBitmap, reqWidth, reqHeight, config);
                            } catch (IllegalArgumentException e) {
                                MusicLog.e(TAG, "decodeStream failed", e);
                            }
                        }
                    } else {
                        Bitmap noScaledBitmap = BitmapFactory.decodeStream(is, null, opts);
                        // scaleBitmap throws on a null source, so a failed decode leaves the
                        // result null here.
                        if (noScaledBitmap != null) {
                            bitmap = scaleBitmap(noScaledBitmap, reqWidth, reqHeight, config);
                        }
                    }
                } else {
                    // Unscaled path: the offer only needs a bitmap with enough room for the
                    // subsampled size (mustExactSize false); a null answer lets BitmapFactory
                    // allocate.
                    if (sBitmapOffer != null) {
                        Bitmap resuableBitmap = sBitmapOffer.getReusableBitmap(opts.outWidth / opts.inSampleSize,
                                opts.outHeight / opts.inSampleSize,
                                config,
                                false);
                        opts.inBitmap = resuableBitmap;
                    }
                    bitmap = BitmapFactory.decodeStream(is, null, opts);
                }
            } else {
                MusicLog.e(TAG, "invalid outWidth " + opts.outWidth + " and outHeight " + opts.outHeight);
            }
        } catch (OutOfMemoryError e) {
            MusicLog.e(TAG, "OutOfMemoryError", e);
            if (sOutOfMemoryHandler != null) {
                sOutOfMemoryHandler.handleOutOfMemory();
            }
        }
        return bitmap;
    }

    /**
     * Opens the file as a resettable stream for decodeStreamBySuggest and closes it in finally.
     */
    public static Bitmap decodeFileBySuggest(String pathName, int suggestWidth, int suggestHeight,
            boolean forceSuggest, Bitmap.Config config) {
        Bitmap bitmap = null;
        ResettableInputStream ris = new ResettableInputStream(pathName);
        try {
            bitmap = decodeStreamBySuggest(ris, suggestWidth, suggestHeight, forceSuggest, config);
        } finally {
            StreamHelper.closeSafe(ris);
        }
        return bitmap;
    }


    public static Bitmap decodeUriBySuggest(Context context, Uri uri, int suggestWidth, int suggestHeight,
            boolean forceSuggest, Bitmap.Config config) {
        Bitmap bitmap = null;
        ResettableInputStream ris = new ResettableInputStream(context, uri);
        try {
            bitmap = decodeStreamBySuggest(ris, suggestWidth, suggestHeight, forceSuggest, config);
        } finally {
            StreamHelper.closeSafe(ris);
        }
        return bitmap;
    }


    public static Bitmap decodeByteArrayBySuggest(byte[] data, int suggestWidth, int suggestHeight,
            boolean forceSuggest, Bitmap.Config config) {
        Bitmap bitmap = null;
        ResettableInputStream ris = new ResettableInputStream(data);
        try {
            bitmap = decodeStreamBySuggest(ris, suggestWidth, suggestHeight, forceSuggest, config);
        } finally {
            StreamHelper.closeSafe(ris);
        }
        return bitmap;
    }

    /**
     * Decodes to fit suggestWidth by suggestHeight: computSize picks a decode size and whether a
     * centre crop is needed, decodeStream produces that size, and cutBitmapFitSuggest trims the
     * result to the suggested aspect. Unlike decodeStream, the stream is rewound before the bounds
     * are checked.
     */
    public static Bitmap decodeStreamBySuggest(ResettableInputStream is, int suggestWidth, int suggestHeight,
            boolean forceSuggest, Bitmap.Config config) {
        Bitmap bitmap = null;
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;

        BitmapFactory.decodeStream(is, null, opts);

        try {
            // Rewinds so the nested decodeStream call can run its own bounds pass from the start.
            is.reset();
        } catch (IOException e) {
            MusicLog.e(TAG, "stream reset failed.", e);
            return bitmap;
        }

        if ((opts.outWidth > 0) && (opts.outHeight > 0)) {
            // The suggestion is used only when both sizes are positive and differ from the source
            // size; otherwise the image is decoded at full size.
            boolean suggestDirty = (suggestWidth > 0) &&
                    (suggestHeight > 0) &&
                    ((opts.outWidth != suggestWidth) || (opts.outHeight != suggestHeight));
            if (suggestDirty) {
                int[] outSize = new int[2];
                // Example: a 1000x500 source with suggestion 400x400 and forceSuggest false gives
                // outSize 800x400 and needCut true.
                boolean needCut = computSize(opts.outWidth,
                        opts.outHeight,
                        suggestWidth,
                        suggestHeight,
                        forceSuggest,
                        outSize);

                // decodeStream subsamples and scales to outSize; a null result passes through
                // cutBitmapFitSuggest unchanged.
                bitmap = decodeStream(is, outSize[0], outSize[1], config);
                if (needCut) {
                    // Continuing the example, the centre 400x400 of the 800x400 bitmap is kept and
                    // the 800x400 bitmap recycled.
                    bitmap = cutBitmapFitSuggest(bitmap, suggestWidth, suggestHeight, config);
                }
            } else {
                bitmap = decodeStream(is, config);
            }
        } else {
            MusicLog.e(TAG, "invalid outWidth " + opts.outWidth + " and outHeight " + opts.outHeight);
        }
        return bitmap;
    }

    public static Bitmap scaleBitmap(Bitmap source, int reqWidth, int reqHeight) {
        return scaleBitmap(source, reqWidth, reqHeight, DEFAULT_CONFIG);
    }

    /**
     * Draws the whole source stretched onto a reqWidth by reqHeight bitmap with filtering; if size
     * and config already match, the source itself is returned. The destination comes from the
     * offer when it has an exact match, otherwise from a new allocation, and the source is not
     * recycled here, so the caller keeps ownership of it.
     */
    public static Bitmap scaleBitmap(Bitmap source, int reqWidth, int reqHeight, Bitmap.Config config) {
        if (((source == null) || (reqWidth <= 0) || (reqHeight <= 0))) {
            throw new IllegalArgumentException("source:" + source + ", reqWidth:" + reqWidth + ", reqHeight:" + reqHeight);
        }
        if ((source.getWidth() != reqWidth) || (source.getHeight() != reqHeight) || (source.getConfig() != config)) {
            Bitmap destination = null;
            if (sBitmapOffer != null) {
                destination = sBitmapOffer.getReusableBitmap(reqWidth, reqHeight, config, true);
            }
            if (destination == null) {
                destination = Bitmap.createBitmap(reqWidth, reqHeight, config);
            }
            Canvas canvas = new Canvas();
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setFilterBitmap(true);
            final Rect srcR = new Rect(0, 0, source.getWidth(), source.getHeight());
            final RectF dstR = new RectF(0, 0, reqWidth, reqHeight);
            canvas.setBitmap(destination);
            canvas.drawBitmap(source, srcR, dstR, paint);
            canvas.setBitmap(null);
            source = destination;
        }
        return source;
    }

    public static Bitmap createBitmap(Bitmap source, int x, int y, int width, int height) {
        return createBitmap(source, x, y, width, height, DEFAULT_CONFIG);
    }

    /**
     * Copies the x, y, width, height region of source into a width by height bitmap, without
     * filtering since the copy is one to one. Throws if the region runs past the right or bottom
     * edge; when the region is the whole bitmap, source is returned as is, even if its config
     * differs from config.
     */
    public static Bitmap createBitmap(Bitmap source, int x, int y, int width, int height, Bitmap.Config config) {
        if (((source == null) || (width <= 0) || (height <= 0))) {
            throw new IllegalArgumentException("source:" + source + ", reqWidth:" + width + ", reqHeight:" + height);
        }
        if (x + width > source.getWidth()) {
            throw new IllegalArgumentException("x + width must be <= bitmap.width()");
        }
        if (y + height > source.getHeight()) {
            throw new IllegalArgumentException("y + height must be <= bitmap.height()");
        }
        if ((x != 0) || (y != 0) || (width != source.getWidth()) || (height != source.getHeight())) {
            Bitmap destination = null;
            if (sBitmapOffer != null) {
                destination = sBitmapOffer.getReusableBitmap(width, height, config, true);
            }
            if (destination == null) {
                destination = Bitmap.createBitmap(width, height, config);
            }
            Canvas canvas = new Canvas();
            Paint paint = new Paint();
            final Rect srcR = new Rect(x, y, x + width, y + height);
            final RectF dstR = new RectF(0, 0, width, height);
            canvas.setBitmap(destination);
            canvas.drawBitmap(source, srcR, dstR, paint);
            canvas.setBitmap(null);
            source = destination;
        }
        return source;
    }

    /**
     * Returns 1 when either requested size is not positive or the source already fits. Example:
     * 1920x1080 requested at 1000x1000 enters the branch because 1920 > 1000, but half the height,
     * 540, is not above 1000, so the result stays 1.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        if ((reqWidth > 0) && (reqHeight > 0)) {
            final int height = options.outHeight;
            final int width = options.outWidth;
            if ((height > reqHeight) || (width > reqWidth)) {
                // Half of the source height and width
                final int heightRatio = height / 2;
                final int widthRatio = width / 2;
                // Largest power of two that keeps both decoded dimensions
                // larger than the requested height and width.
                while ((heightRatio > (reqHeight * inSampleSize)) && (widthRatio > (reqWidth * inSampleSize))) {
                    inSampleSize *= 2;
                }
            }
        }
        return inSampleSize;
    }

    /**
     * Exact mode needs matching width, height and config. Otherwise the candidate passes when it
     * has at least width * height * 4 bytes, counting ARGB_8888 whatever config is asked; 500x500
     * needs 1,000,000 bytes. Immutable candidates and non-positive sizes are rejected in both
     * modes.
     */
    public static boolean canUseForInBitmap(
            Bitmap candidate, int width, int height, Bitmap.Config config, boolean mustExactSize) {
        boolean canUse = false;
        if (candidate.isMutable() && (width > 0) && (height > 0)) {
            if (mustExactSize) {
                canUse = (candidate.getWidth() == width) && (candidate.getHeight() == height) && (candidate.getConfig() == config);
            } else {
                canUse = ((width * height * getBytesPerPixel(Bitmap.Config.ARGB_8888)) <= candidate.getAllocationByteCount());
            }
        }
        return canUse;
    }

    /**
     * Configs not listed fall back to 1 byte per pixel.
     */
    private static int getBytesPerPixel(Bitmap.Config config) {
        int bytesperPixel = 1;
        if (config == Bitmap.Config.ARGB_8888) {
            bytesperPixel = 4;
        } else if ((config == Bitmap.Config.RGB_565) || (config == Bitmap.Config.ARGB_4444)) {
            bytesperPixel = 2;
        } else if (config == Bitmap.Config.ALPHA_8) {
            bytesperPixel = 1;
        }
        return bytesperPixel;
    }

    /**
     * Returns whether the decoded image must be centre cropped and writes the decode size to
     * outSize[0] (width) and outSize[1] (height). ratio is the suggested aspect divided by the
     * source aspect. When cropping, the size covers the suggestion on its tighter side; otherwise
     * it is stretched to the suggestion. keepSource (forceSuggest false and a suggestion at least
     * as large as the source in one dimension) keeps the source size when cropping, or one source
     * side with the other set to the suggested aspect when not.
     */
    private static boolean computSize(int srcWidth, int srcHeight, int suggestWidth, int suggestHeight, boolean forceSuggest, int[] outSize) {
        boolean cut = false;
        final float ratio = (((float) suggestWidth) * srcHeight) / (suggestHeight * srcWidth);

        // Cut only when the aspect ratios differ too much
        if (ratio < 1) {
            // Example: source 1000x500 with suggestion 400x400 gives ratio 0.5, at or below 0.8,
            // so the image is cropped; a ratio of exactly 0.8 also crops.
            cut = !(ratio > NEED_CUT_RATIO);
        } else {
            cut = !(ratio < (1 / NEED_CUT_RATIO));
        }

        final boolean keepSource = !forceSuggest && (suggestWidth >= srcWidth || suggestHeight >= srcHeight);

        if (cut) {
            if (keepSource) {
                outSize[0] = srcWidth;
                outSize[1] = srcHeight;
            } else if ((suggestWidth * srcHeight) > (suggestHeight * srcWidth)) {
                outSize[0] = suggestWidth;
                outSize[1] = (int) Math.floor((suggestWidth * srcHeight) / srcWidth + 0.5f);
            } else {
                outSize[1] = suggestHeight;
                outSize[0] = (int) Math.floor((suggestHeight * srcWidth) / srcHeight + 0.5f);
            }
        } else {
            // Example: source 1000x900 with suggestion 2000x2000 gives ratio 0.9, no crop, and
            // keepSource true, so the size becomes 1000x1000, the source width at the suggested
            // aspect.
            if (keepSource) {
                if ((suggestWidth * srcHeight) > (suggestHeight * srcWidth)) {
                    outSize[1] = srcHeight;
                    outSize[0] = (int) Math.floor((srcHeight * suggestWidth) / suggestHeight + 0.5f);
                } else {
                    outSize[0] = srcWidth;
                    outSize[1] = (int) Math.floor((srcWidth * suggestHeight) / suggestWidth + 0.5f);
                }
            } else {
                // Aspect close enough and source not kept: stretch to exactly the suggestion, as
                // with 1000x900 into 500x500.
                outSize[0] = suggestWidth;
                outSize[1] = suggestHeight;
            }
        }
        return cut;
    }

    /**
     * Centre-crops bitmap to the suggested aspect ratio at the largest size that fits, keeping the
     * full width or the full height. Null input gives null, and an input whose aspect already
     * matches is returned untouched.
     */
    private static Bitmap cutBitmapFitSuggest(Bitmap bitmap, int suggestWidth, int suggestHeight, Bitmap.Config config) {
        Bitmap dstBitmap = null;
        if (bitmap != null) {
            dstBitmap = bitmap;
            final int width = bitmap.getWidth();
            final int height = bitmap.getHeight();
            if ((suggestWidth * height) != (suggestHeight * width)) {
                int startX = 0;
                int startY = 0;
                int outWidth = 0;
                int outHeight = 0;

                // Example: 800x400 with suggestion 400x400 takes the else branch: outHeight 400,
                // outWidth 400, startX (800 - 400) / 2 = 200.
                if ((suggestWidth * height) > (suggestHeight * width)) {
                    outWidth = width;
                    outHeight = (int) Math.floor((outWidth * suggestHeight) / suggestWidth + 0.5f);
                    startX = 0;
                    startY = (height - outHeight) / 2;
                } else {
                    outHeight = height;
                    outWidth = (int) Math.floor((outHeight * suggestWidth) / suggestHeight + 0.5f);
                    startX = (width - outWidth) / 2;
                    startY = 0;
                }

                dstBitmap = MediaBitmapFactory.createBitmap(bitmap, startX, startY,
                        outWidth, outHeight, config);

                // createBitmap returns its input when the region is the whole bitmap, so recycling
                // is skipped in that case to avoid freeing the returned bitmap.
                if (bitmap != dstBitmap) {
                    bitmap.recycle();
                }
            }
        }
        return dstBitmap;
    }

    /**
     * Returns a new bitmap sized like mask in src's config: src is stretched to fill it, then mask
     * is drawn at the origin through xfermode to composite with it. A null xfermode gives only the
     * stretched copy of src.
     */
    public static Bitmap transferMode(Bitmap src, Bitmap mask, Xfermode xfermode) {
        int width = mask.getWidth();
        int height = mask.getHeight();
        Bitmap dst = Bitmap.createBitmap(width, height, src.getConfig());
        Canvas canvas = new Canvas(dst);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        int srcWidth = src.getWidth();
        int srcHeight = src.getHeight();
        canvas.drawBitmap(src, new Rect(0, 0, srcWidth, srcHeight), new Rect(0, 0, width, height), paint);
        if (xfermode != null) {
            paint.setXfermode(xfermode);
            canvas.drawBitmap(mask, 0, 0, paint);
        }
        canvas.setBitmap(null);
        return dst;
    }

    /**
     * Like transferMode, but the output size is given and the mask is a nine-patch stretched to
     * it. The drawable's own Paint serves both draws, its xfermode cleared first so src is drawn
     * plainly; that Paint keeps anti-aliasing, filtering and the new xfermode after this returns.
     */
    public static Bitmap transferModeCompatibleWithNinePatchDrawable(Bitmap src, int width, int height, NinePatchDrawable mask, Xfermode xfermode) {
        Bitmap dst = Bitmap.createBitmap(width, height, src.getConfig());
        Canvas canvas = new Canvas(dst);
        Paint paint = mask.getPaint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setXfermode(null);
        int srcWidth = src.getWidth();
        int srcHeight = src.getHeight();
        canvas.drawBitmap(src, new Rect(0, 0, srcWidth, srcHeight), new Rect(0, 0, width, height), paint);
        if (xfermode != null) {
            paint.setXfermode(xfermode);
            mask.setBounds(0, 0, width, height);
            mask.draw(canvas);
        }
        canvas.setBitmap(null);
        return dst;
    }
}
