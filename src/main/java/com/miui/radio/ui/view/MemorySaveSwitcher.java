/*
 * A ViewSwitcher that frees memory held by its children through a pluggable RecycleListener.
 * Setting an out-animation hooks this class as its listener, so when that animation ends every
 * child except the current one is passed to the listener along with the exclude drawable.
 * recycleAll does the same for all children. Nothing is recycled until setRecycleListener has been
 * called.
 */
package com.miui.radio.ui.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ViewSwitcher;

public class MemorySaveSwitcher
        extends ViewSwitcher implements Animation.AnimationListener {
    private RecycleListener mRecycler;
    private Drawable mDefaultDrawable;

    public MemorySaveSwitcher(Context context) {
        super(context);
    }

    public MemorySaveSwitcher(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setOutAnimation(Animation outAnimation) {
        super.setOutAnimation(outAnimation);
        // The animation must not be null here, and any listener already attached to it is
        // replaced.
        outAnimation.setAnimationListener(this);
    }

    public void setRecycleListener(RecycleListener l) {
        mRecycler = l;
    }

    public void setExcludeDrawable(Drawable d) {
        mDefaultDrawable = d;
    }

    public void recycleAll() {
        if (mRecycler != null) {
            final int count = getChildCount();
            View v = null;
            for (int i = 0; i < count; i++) {
                v = getChildAt(i);

                // Every child gets the same exclude drawable, which is null until
                // setExcludeDrawable is called.
                mRecycler.recycle(v, mDefaultDrawable);
            }
        }
    }

    @Override
    public void onAnimationEnd(Animation anim) {
        if (mRecycler != null) {
            final int count = getChildCount();
            View c = getCurrentView();
            View v = null;
            for (int i = 0; i < count; i++) {
                v = getChildAt(i);
                // After the flip the current view is the one just shown, so only the outgoing
                // child is recycled.
                if (v != c) {
                    mRecycler.recycle(v, mDefaultDrawable);
                }
            }
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    public static interface RecycleListener {
        public void recycle(View view, Drawable exclude);
    }
}
