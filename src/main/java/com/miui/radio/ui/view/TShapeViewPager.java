/*
 * A ViewPager that also reports each scroll step to its own listener type as a pixel delta:
 * setOnPageChangeListener keeps the listener and registers it with the base pager, and
 * onScrollChanged subtracts the old offset from the new.
 */
package com.miui.radio.ui.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The pager of fragment pages; its listener also hears how far the pages scrolled.
 */
public class TShapeViewPager extends ViewPager {

    public interface OnPageChangeListener extends ViewPager.OnPageChangeListener {
        void onPageScrollBy(int x, int y);
    }

    private OnPageChangeListener mListener;

    public TShapeViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnPageChangeListener(OnPageChangeListener listener) {
        mListener = listener;
        super.setOnPageChangeListener(listener);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (mListener != null) {
            // Scrolling x from 1080 to 1100 reports (20, 0).
            mListener.onPageScrollBy(l - oldl, t - oldt);
        }
    }
}
