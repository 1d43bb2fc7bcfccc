/*
 * A ListView that loads more items when its last row, a loading footer added unless the first
 * PagingListView attribute is false, scrolls into view. computeScroll runs the check on each
 * scroll step; a hit sets mLoading and calls the PagingListener immediately when idle, or marks
 * mTryLoading so the internal scroll listener calls it once scrolling settles. The owner must then
 * call onStopLoading, true to allow the next page and false to drop the footer. Outside scroll
 * listeners are wrapped so the internal one keeps running.
 */
package com.miui.radio.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.miui.fmradio.R;

public class PagingListView extends ListView {
    private static final String TAG = "PagingListView";
    private static final boolean DEBUG = false;

    private PagingListener mListener;
    private View mFooterView;
    private boolean mLoading = false;
    private boolean mNeedLoadMore;
    /**
     * Kept current by mOnScrollListener; compute reads it to decide between loading now and
     * deferring.
     */
    private int mScrollState = OnScrollListener.SCROLL_STATE_IDLE;
    /**
     * True only between a deferred trigger and the next idle scroll state.
     */
    private boolean mTryLoading = false;

    public PagingListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPagingListView(context, attrs, defStyleAttr);
        // Calls the superclass directly so the internal listener is installed without going
        // through the wrapping override.
        super.setOnScrollListener(mOnScrollListener);
    }

    public PagingListView(Context context) {
        this(context, null);
    }

    public PagingListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Override
    public void setOnScrollListener(final android.widget.AbsListView.OnScrollListener l) {
        // The internal listener runs before l, and a null l leaves only the internal one.
        super.setOnScrollListener(new android.widget.AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                mOnScrollListener.onScrollStateChanged(view, scrollState);
                if (l != null) {
                    l.onScrollStateChanged(view, scrollState);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                mOnScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
                if (l != null) {
                    l.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
                }
            }
        });
    }

    private android.widget.AbsListView.OnScrollListener mOnScrollListener = new android.widget.AbsListView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            mScrollState = scrollState;

            // The deferred load runs once here; mLoading was already set by compute.
            if (mScrollState == OnScrollListener.SCROLL_STATE_IDLE) {
                if (mListener != null && mTryLoading) {
                    mListener.onStartLoading();
                    mTryLoading = false;
                }
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                             int visibleItemCount, int totalItemCount) {
        }

    };

    private void initPagingListView(Context context, AttributeSet attrs, int defStyleAttr) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PagingListView);
        mNeedLoadMore = a.getBoolean(0, true);
        a.recycle();

        if (mNeedLoadMore) {
            if (mFooterView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View footerView = inflater.inflate(R.layout.list_view_footer_loading_view, this, false);
                mFooterView = footerView;
            }
            // Passing false for selectable keeps the footer from acting as a clickable list item.
            this.addFooterView(mFooterView, null, false);
        }
    }

    private void removeLoadingView() {
        this.removeFooterView(mFooterView);
    }

    @Override
    public void computeScroll() {
        super.computeScroll();
        compute();
    }

    private void compute() {
        if (mNeedLoadMore) {
            final int childCount = getChildCount();

            // Zero or one attached child is skipped, so nothing triggers until at least two rows
            // are laid out.
            if (childCount == 0 || childCount == 1) {
                return;
            }

            // take last child as the parameter to compute
            final View child = getChildAt(childCount - 1);

            // make sure last one is loading view
            if (child == mFooterView) {
                // The load trigger compares against the bottom edge of the content area, inside
                // the padding.
                final int listBottom = getHeight() - getListPaddingBottom();
                final int loadingViewTop = child.getTop();

                // Example: height 800 with padding 0 gives listBottom 800, so a footer whose top
                // is at 780 triggers a load and one at 820 does not. mLoading keeps a shown footer
                // from triggering again on later scroll steps.
                if (!mLoading && listBottom >= loadingViewTop) {
                    mLoading = true;

                    if (mScrollState == OnScrollListener.SCROLL_STATE_IDLE) {
                        if (mListener != null) {
                            mListener.onStartLoading();
                        }
                    } else {
                        mTryLoading = true;
                    }
                }
            }
        }
    }

    public void setPagingListener(PagingListener l) {
        mListener = l;
    }

    /**
     * false leaves mLoading true, so compute cannot start another load, and removes the footer.
     */
    public void onStopLoading(boolean hasNext) {
        if (hasNext) {
            mLoading = false;
        } else {
            removeLoadingView();
        }
    }
}
