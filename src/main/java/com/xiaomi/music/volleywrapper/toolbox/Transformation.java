package com.xiaomi.music.volleywrapper.toolbox;

import android.content.Context;
import android.net.Uri;

/**
 * Transforms the original object to another object.
 *
 * @param <V> Source data type
 */
public interface Transformation<V> {
    /**
     * The unique identify of the Transformation
     */
    public String getIdentify();

    /**
     * Transform the original data to destination data or return null to indicate itself
     * can not handle correctly
     */
    public V transformFromBytes(byte[] bytes);

    /**
     * Transform the content providered from uri to destination data, or return null to
     * indicate itself can not handle correctly
     */
    public V transformFromUri(Context context, Uri uri);
}
