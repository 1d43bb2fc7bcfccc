/*
 * Stands in for image decoding by returning one shared 1x1 ALPHA_8 bitmap whenever the source
 * exists, and null otherwise; the source's content is never read.
 */
package com.xiaomi.music.volleywrapper.toolbox;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.xiaomi.music.util.StreamHelper;

import java.io.FileNotFoundException;

public class SpaceImageTransformation implements Transformation<Bitmap> {
    static final String TAG = "SpaceImageTransformation";
    /**
     * Created once and returned to every caller.
     */
    final private static Bitmap SPACE = Bitmap.createBitmap(1, 1, Bitmap.Config.ALPHA_8);

    private static final SpaceImageTransformation sInstance = new SpaceImageTransformation();

    public static SpaceImageTransformation get() {
        return sInstance;
    }

    private SpaceImageTransformation() {
    }

    @Override
    public String getIdentify() {
        return TAG;
    }

    @Override
    public Bitmap transformFromBytes(byte[] src) {
        return (src != null) ? SPACE : null;
    }

    @Override
    public Bitmap transformFromUri(Context context, Uri uri) {
        ParcelFileDescriptor pfd = null;
        try {
            // The descriptor is opened only to test that the Uri can be read, then closed in
            // finally.
            pfd = context.getContentResolver().openFileDescriptor(uri, "r");
            return (pfd != null) ? SPACE : null;
        } catch (FileNotFoundException e) {
            return null;
        } finally {
            StreamHelper.closeSafe(pfd);
        }
    }
}
