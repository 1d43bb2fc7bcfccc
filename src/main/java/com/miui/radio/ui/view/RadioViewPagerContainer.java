/*
 * Builds its children in code: a full-size TShapeViewPager, a SeekBarIndicator centred at the
 * bottom, and a divider line along the bottom that starts at alpha 0. They are added in that
 * order, so the points and the line draw over the pager. The pager's page-change events are
 * forwarded to one outside listener, and a page selection also moves the indicator's mark. Adding
 * pages through the container keeps the adapter and the number of points in step.
 */
package com.miui.radio.ui.view;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.miui.fmradio.R;

/**
 * A pager of fragment pages with its seek points and a dividing line along the bottom.
 */
public class RadioViewPagerContainer extends FrameLayout {
    private final TShapeViewPager mPager;
    private final SeekBarIndicator mIndicator;
    private final View mLine;
    private FragmentPagerAdapter mAdapter;
    private TShapeViewPager.OnPageChangeListener mListener;

    public RadioViewPagerContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPager = new TShapeViewPager(context, null);
        // FragmentPagerAdapter adds fragments into the container's id, so the pager must have one;
        // generateViewId provides an id that is not already in use.
        mPager.setId(View.generateViewId());
        addView(mPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mIndicator = new SeekBarIndicator(context, null);
        addView(mIndicator, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        mLine = new View(context);
        mLine.setBackgroundResource(R.color.radio_divider);
        // Stays invisible until setLineAlpha raises it.
        mLine.setAlpha(0);
        addView(mLine, new LayoutParams(LayoutParams.MATCH_PARENT,
                getResources().getDimensionPixelSize(R.dimen.divider_height), Gravity.BOTTOM));
        // Every callback is forwarded to mListener, which may be null until
        // setOnPageChangeListener is called.
        mPager.setOnPageChangeListener(new TShapeViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float offset, int offsetPixels) {
                if (mListener != null) {
                    mListener.onPageScrolled(position, offset, offsetPixels);
                }
            }

            @Override
            public void onPageSelected(int position) {
                // The indicator is updated before the outside listener runs.
                mIndicator.selectSeekPoint(position);
                if (mListener != null) {
                    mListener.onPageSelected(position);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                if (mListener != null) {
                    mListener.onPageScrollStateChanged(state);
                }
            }

            @Override
            public void onPageScrollBy(int x, int y) {
                if (mListener != null) {
                    mListener.onPageScrollBy(x, y);
                }
            }
        });
    }

    /**
     * Must be called before addFragment or getItemPositionByTag, both of which use mAdapter
     * directly.
     */
    public void setAdapter(FragmentPagerAdapter adapter) {
        mAdapter = adapter;
        mPager.setAdapter(adapter);
    }

    /**
     * Inserts a page at index; the page shown stays shown.
     */
    public void addFragment(String tag, Class<?> clazz, Bundle args, int index) {
        mAdapter.addFragment(tag, clazz, args, index);
        // setSeekPointCount rebuilds the points and marks point 0, so the current page is marked
        // again right after.
        mIndicator.setSeekPointCount(mAdapter.getCount());
        mIndicator.selectSeekPoint(mPager.getCurrentItem());
    }

    public void setOnPageChangeListener(TShapeViewPager.OnPageChangeListener listener) {
        mListener = listener;
    }

    public void setLineAlpha(float alpha) {
        mLine.setAlpha(alpha);
    }

    public void selectSeekPoint(int position) {
        mIndicator.selectSeekPoint(position);
    }

    public int getItemPositionByTag(String tag) {
        // Gives POSITION_NONE when no page has the tag.
        return mAdapter.getItemPositionByTag(tag);
    }
}
