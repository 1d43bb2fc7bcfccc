/*
 * A two-child image switcher that shows a new drawable or bitmap either in place on the current
 * child or by loading it into the next child and flipping with showNext. It registers itself as
 * its own recycle listener, so when the base switcher's out-animation ends, each hidden ImageView
 * goes to BitmapHelper.recycleImageView unless the styled attribute turned recycling off. Children
 * come from makeView, so setImageLayout must run before any image is set.
 */
package com.miui.radio.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ViewSwitcher;

import com.miui.fmradio.R;
import com.miui.radio.utils.BitmapHelper;

public class MemorySaveImageSwitcher
        extends MemorySaveSwitcher
        implements ViewSwitcher.ViewFactory, MemorySaveSwitcher.RecycleListener {
    public static final int SWITCH_STYLE_IMMEDIATE = 0;
    public static final int SWITCH_STYLE_ANIMATION = 1;
    private int mLayout = 0;
    /**
     * Read from the first attribute of the MemorySaveIndicator styleable in the attribute-set
     * constructor; the context-only constructor keeps true.
     */
    private boolean mNeedRecycle = true;

    public MemorySaveImageSwitcher(Context context) {
        super(context);
        init();
    }

    public MemorySaveImageSwitcher(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MemorySaveIndicator);
        mNeedRecycle = a.getBoolean(0, true);
        a.recycle();
        init();
    }

    private void init() {
        // Without this, the base class's recycleAll and onAnimationEnd have no listener and
        // recycle nothing.
        setRecycleListener(this);
    }

    public void setImageDrawable(Drawable drawable) {
        setImageDrawable(drawable, SWITCH_STYLE_ANIMATION);
    }

    public void setImageDrawable(Drawable drawable, int switch_style) {
        ImageView imageView = null;
        Drawable oldDrawable = null;

        imageView = (ImageView) getCurrentView();
        oldDrawable = imageView.getDrawable();
        // Both styles are skipped when the new drawable is the one shown or wraps the same Bitmap
        // object, so re-setting an identical image neither flips nor recycles. An unknown style
        // value reaches default and changes nothing.
        if (!equalDrawable(oldDrawable, drawable)) {
            switch (switch_style) {
                case SWITCH_STYLE_IMMEDIATE:
                    imageView = (ImageView) getCurrentView();
                    imageView.setImageDrawable(drawable);
                    break;

                case SWITCH_STYLE_ANIMATION:
                    // The hidden child is filled first and showNext then makes it current, so the
                    // old child becomes the one recycled when the out-animation ends.
                    imageView = (ImageView) getNextView();
                    imageView.setImageDrawable(drawable);
                    showNext();
                    break;

                default:
                    break;
            }
        }
    }

    public void setImageBitmap(Bitmap bm) {
        setImageBitmap(bm, SWITCH_STYLE_ANIMATION);
    }

    /**
     * Unlike setImageDrawable, only the animation style checks equality: it skips the flip when the
     * shown child already holds the same bitmap.
     */
    public void setImageBitmap(Bitmap bm, int switch_style) {
        ImageView imageView = null;

        switch (switch_style) {
            case SWITCH_STYLE_IMMEDIATE:
                imageView = (ImageView) getCurrentView();
                imageView.setImageBitmap(bm);
                break;

            case SWITCH_STYLE_ANIMATION:
                Drawable shown = ((ImageView) getCurrentView()).getDrawable();
                // Reference comparison: a different Bitmap object with identical pixels still
                // flips.
                if (shown instanceof BitmapDrawable && ((BitmapDrawable) shown).getBitmap() == bm) {
                    break;
                }
                imageView = (ImageView) getNextView();
                imageView.setImageBitmap(bm);
                showNext();
                break;

            default:
                break;
        }
    }

    public void setImageLayout(int layout) {
        // ViewSwitcher.setFactory asks makeView for its children right away, so mLayout has to be
        // assigned before the call.
        mLayout = layout;
        setFactory(this);
    }

    public View makeView() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // The parent is passed only to resolve layout params; the switcher adds the view itself.
        View view = inflater.inflate(mLayout, this, false);
        return view;
    }

    public void recycle(View view, Drawable exclude) {
        if (mNeedRecycle && view instanceof ImageView) {
            BitmapHelper.recycleImageView((ImageView) view, exclude);
        }
    }

    private boolean equalDrawable(Drawable l, Drawable r) {
        boolean ret = true;
        // The same reference, including both null, counts as equal; otherwise only two
        // BitmapDrawables holding the same Bitmap match, so a null against a BitmapDrawable is
        // unequal.
        if (l != r) {
            if (l instanceof BitmapDrawable && r instanceof BitmapDrawable) {
                final Bitmap lb = ((BitmapDrawable) l).getBitmap();
                final Bitmap rb = ((BitmapDrawable) r).getBitmap();
                if (lb != rb) {
                    ret = false;
                }
            } else {
                ret = false;
            }
        }
        return ret;
    }

}
