/*
 * A Drawable that draws nothing, ignores alpha and colour filters, and reports itself fully
 * transparent; newDrawable returns a fresh instance each call.
 */
package com.miui.radio.ui.drawable;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

/**
 * A drawable that draws nothing: the empty layer of a SwitchDrawable.
 */
public class EmptyDrawable extends Drawable {

    public static Drawable newDrawable() {
        return new EmptyDrawable();
    }

    @Override
    public void draw(Canvas canvas) {
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSPARENT;
    }
}
