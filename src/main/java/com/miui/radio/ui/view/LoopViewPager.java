/*
 * A ViewPager that goes round in a circle: when a scroll comes to rest on page 0 or on the last
 * page, it jumps without animation to the item that page copies. While loop is enabled and the
 * view is attached, a Runnable reposted every LOOP_INTERVAL moves one page forward with animation.
 * Attaching restarts that timer and detaching stops it. Optional fixed width and height override
 * the measure specs, and a default bitmap is decoded on first request and kept.
 */
package com.miui.radio.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

import com.miui.fmradio.R;

/**
 * The banner pager over a LoopPagerAdapter, whose first and last pages are copies of the last and
 * first items: settling on a copy jumps to the item it copies, so the pages go round. With loop
 * enabled, it turns to the next page every few seconds.
 */
public class LoopViewPager extends ViewPager {
    /**
     * Milliseconds, used both for the first delay and for every repost.
     */
    private static final long LOOP_INTERVAL = 5000;

    private int mWidth;
    private int mHeight;
    private boolean mLoopEnabled;
    private Bitmap mDefaultBitmap;

    private final Runnable mLoop = new Runnable() {
        @Override
        public void run() {
            // With 0 or 1 pages it does not turn the page; it only reposts.
            if (getAdapter() != null && getAdapter().getCount() > 1) {
                setCurrentItem(getCurrentItem() + 1, true);
            }
            // Reposts on every run, so the timer keeps going until setLoopEnabled(false) or
            // onDetachedFromWindow removes it.
            postDelayed(this, LOOP_INTERVAL);
        }
    };

    public LoopViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        addOnPageChangeListener(new SimpleOnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
                if (state == SCROLL_STATE_IDLE && getAdapter() != null) {
                    int count = getAdapter().getCount();
                    // Needs at least one real page plus two copies. With count 5 (copy, A, B, C,
                    // copy), resting on 0 jumps to 3 and resting on 4 jumps to 1.
                    if (count > 2) {
                        int current = getCurrentItem();
                        if (current == 0) {
                            setCurrentItem(count - 2, false);
                        } else if (current == count - 1) {
                            setCurrentItem(1, false);
                        }
                    }
                }
            }
        });
    }

    public void setWidth(int width) {
        mWidth = width;
        requestLayout();
    }

    public void setHeight(int height) {
        mHeight = height;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A value of 0 or less leaves the parent's spec as it is.
        if (mWidth > 0) {
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(mWidth, MeasureSpec.EXACTLY);
        }
        if (mHeight > 0) {
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(mHeight, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setLoopEnabled(boolean enabled) {
        mLoopEnabled = enabled;
        // Removing first means repeated calls never leave two timers running.
        removeCallbacks(mLoop);
        // While detached, only the flag is kept; onAttachedToWindow calls this again to start the
        // timer.
        if (enabled && isAttachedToWindow()) {
            postDelayed(mLoop, LOOP_INTERVAL);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        setLoopEnabled(mLoopEnabled);
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(mLoop);
        super.onDetachedFromWindow();
    }

    /**
     * The default image as a bitmap, decoded once.
     */
    public Bitmap getDefaultBitmap() {
        // Decoded on the first call and reused for the rest of the view's life.
        if (mDefaultBitmap == null) {
            mDefaultBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.default_image);
        }
        return mDefaultBitmap;
    }
}
