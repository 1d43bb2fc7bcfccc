package com.miui.radio.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Xfermode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.ImageView;

import com.xiaomi.music.util.MusicLog;
import com.xiaomi.music.util.StreamHelper;

import java.io.IOException;
import java.io.InputStream;

/**
 * Bitmap decoding, scaling and effects. The safe* methods return null instead of failing when
 * memory runs out.
 */
public class BitmapHelper {
    private static final String TAG = "BitmapHelper";

    /** Contrast and brightness applied by filterImage to blurred backgrounds. */
    private static final float CONTRAST = 0.8f;
    private static final float BRIGHTNESS = -20f;

    public static Bitmap safeDecodeResource(Resources res, int id) {
        try {
            return BitmapFactory.decodeResource(res, id);
        } catch (OutOfMemoryError e) {
            MusicLog.e(TAG, "decode resource out of memory", e);
            return null;
        }
    }

    /**
     * Decodes the image at uri, sampled down to about width x height, and scaled to exactly that
     * size when exact is set.
     */
    public static Bitmap decode(Context context, Uri uri, int width, int height, boolean exact) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        decodeStream(context, uri, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        options.inSampleSize = 1;
        while (width > 0 && height > 0 && options.outWidth / (options.inSampleSize * 2) >= width
                && options.outHeight / (options.inSampleSize * 2) >= height) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        Bitmap bitmap = decodeStream(context, uri, options);
        if (bitmap != null && exact && width > 0 && height > 0) {
            Bitmap scaled = safeScaleBitmap(bitmap, width, height);
            if (scaled != null && scaled != bitmap) {
                bitmap.recycle();
                bitmap = scaled;
            }
        }
        return bitmap;
    }

    private static Bitmap decodeStream(Context context, Uri uri, BitmapFactory.Options options) {
        InputStream in = null;
        try {
            in = context.getContentResolver().openInputStream(uri);
            return BitmapFactory.decodeStream(in, null, options);
        } catch (IOException | SecurityException | OutOfMemoryError e) {
            MusicLog.e(TAG, "decode failed: " + uri, e);
            return null;
        } finally {
            StreamHelper.closeSafe(in);
        }
    }

    /**
     * The bitmap itself when it already has the size, else a scaled copy.
     */
    public static Bitmap safeScaleBitmap(Bitmap src, int width, int height) {
        if (src.getWidth() == width && src.getHeight() == height) {
            return src;
        }
        try {
            return Bitmap.createScaledBitmap(src, width, height, true);
        } catch (OutOfMemoryError e) {
            MusicLog.e(TAG, "scale out of memory", e);
            return null;
        }
    }

    /**
     * A copy of src at the given size in ARGB_8888; src itself when it is both already.
     */
    public static Bitmap scaleBitmapAsARGB(Bitmap src, int width, int height) {
        if (src.getWidth() == width && src.getHeight() == height && src.getConfig() == Bitmap.Config.ARGB_8888) {
            return src;
        }
        Bitmap dst = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        new Canvas(dst).drawBitmap(src, null, new Rect(0, 0, width, height), new Paint(Paint.FILTER_BITMAP_FLAG));
        return dst;
    }

    /**
     * A box-blurred copy (a horizontal then a vertical pass), or null when memory runs out.
     */
    public static Bitmap safeFastBlur(Bitmap src, int radius) {
        try {
            int w = src.getWidth();
            int h = src.getHeight();
            int[] pixels = new int[w * h];
            src.getPixels(pixels, 0, w, 0, 0, w, h);
            int[] pass = new int[w * h];
            boxBlur(pixels, pass, w, h, radius, 1, w);
            boxBlur(pass, pixels, h, w, radius, w, 1);
            Bitmap dst = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            dst.setPixels(pixels, 0, w, 0, 0, w, h);
            return dst;
        } catch (OutOfMemoryError e) {
            MusicLog.e(TAG, "blur out of memory", e);
            return null;
        }
    }

    /** Blurs lines of length len (step apart) in lines count, each lineStep apart. */
    private static void boxBlur(int[] in, int[] out, int len, int lines, int radius, int step, int lineStep) {
        for (int line = 0; line < lines; line++) {
            int base = line * lineStep;
            for (int i = 0; i < len; i++) {
                int a = 0, r = 0, g = 0, b = 0, n = 0;
                for (int k = Math.max(0, i - radius); k <= Math.min(len - 1, i + radius); k++) {
                    int c = in[base + k * step];
                    a += c >>> 24;
                    r += (c >> 16) & 0xff;
                    g += (c >> 8) & 0xff;
                    b += c & 0xff;
                    n++;
                }
                out[base + i * step] = (a / n) << 24 | (r / n) << 16 | (g / n) << 8 | (b / n);
            }
        }
    }

    /**
     * A copy with lowered contrast and brightness, so text stays readable over it.
     */
    public static Bitmap filterImage(Bitmap src) {
        Bitmap dst = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
        ColorMatrix matrix = new ColorMatrix(new float[] {
                CONTRAST, 0, 0, 0, BRIGHTNESS,
                0, CONTRAST, 0, 0, BRIGHTNESS,
                0, 0, CONTRAST, 0, BRIGHTNESS,
                0, 0, 0, 1, 0});
        Paint paint = new Paint();
        paint.setColorFilter(new ColorMatrixColorFilter(matrix));
        new Canvas(dst).drawBitmap(src, 0, 0, paint);
        return dst;
    }

    /**
     * src drawn first, then mask stretched over it with the given transfer mode (DST_IN keeps src
     * where the mask is opaque).
     */
    public static Bitmap transferMode(Bitmap src, Bitmap mask, Xfermode mode) {
        Bitmap dst = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(dst);
        canvas.drawBitmap(src, 0, 0, null);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        paint.setXfermode(mode);
        canvas.drawBitmap(mask, null, new Rect(0, 0, src.getWidth(), src.getHeight()), paint);
        return dst;
    }

    /**
     * Clears the view's image and recycles its bitmap, unless it is the excluded drawable's.
     */
    public static void recycleImageView(ImageView view, Drawable exclude) {
        Drawable drawable = view.getDrawable();
        if (drawable instanceof BitmapDrawable && drawable != exclude) {
            Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
            if (exclude instanceof BitmapDrawable && ((BitmapDrawable) exclude).getBitmap() == bitmap) {
                return;
            }
            view.setImageDrawable(null);
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
    }
}
