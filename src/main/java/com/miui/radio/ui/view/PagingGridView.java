/*
 * A grid with a spacer header and footer and, unless the first PagingListView attribute is false,
 * a loading footer that drives paging. On each computeScroll it checks whether the loading footer
 * has reached the visible bottom; if so it sets mLoading and asks the PagingListener for more, at
 * once when idle or deferred through mTryLoading until scrolling stops. The owner answers with
 * onStopLoading: true re-arms the check, false removes the footer. Any outside scroll listener is
 * wrapped so the internal one still runs first.
 */
package com.miui.radio.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import com.miui.fmradio.R;

public class PagingGridView extends HeaderGridView {
    private static final String TAG = "PagingGridView";
    private static final boolean DEBUG = false;

    private PagingListener mListener;
    private View mFooterView;
    private boolean mLoading = false;
    private boolean mNeedLoadMore;
    /**
     * Updated by mOnScrollListener so compute can hold back a load while the grid is moving.
     */
    private int mScrollState = OnScrollListener.SCROLL_STATE_IDLE;
    /**
     * Set when the footer came into view during a scroll; consumed once the state returns to idle.
     */
    private boolean mTryLoading = false;

    public PagingGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPagingGridView(context, attrs, defStyle);
        // Installs the internal listener on the superclass directly; a later setOnScrollListener
        // wraps it instead of dropping it.
        super.setOnScrollListener(mOnScrollListener);
    }

    public PagingGridView(Context context) {
        this(context, null);
    }

    public PagingGridView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Override
    public void setOnScrollListener(final android.widget.AbsListView.OnScrollListener l) {
        // l may be null, which leaves only the internal listener active.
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

            // Fires the load compute deferred, exactly once; mLoading stays true until
            // onStopLoading.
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

    private void initPagingGridView(Context context, AttributeSet attrs, int defStyle) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PagingListView);
        mNeedLoadMore = a.getBoolean(0, true);
        a.recycle();

        addHeaderViewSpace();

        // Added before the loading footer so the loading footer ends up last, where compute looks
        // for it.
        addFooterViewSpace();

        if (mNeedLoadMore) {
            if (mFooterView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View footerView = inflater.inflate(R.layout.list_view_footer_loading_view, this, false);
                mFooterView = footerView;
            }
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

            // With fewer than two attached children nothing is checked on this pass.
            if (childCount == 0 || childCount == 1) {
                return;
            }

            View view = getChildAt(childCount - 1);

            if (view != null && view instanceof ViewGroup) {
                // The footer is searched for by its loading_container id inside the last child; if
                // what is found is not mFooterView, the last row is ordinary content and no load
                // starts.
                View target = ((ViewGroup) view).findViewById(R.id.loading_container);
                if (target != mFooterView) {
                    return;
                }
            }

            final int listBottom = getHeight() - getListPaddingBottom();
            final int loadingViewTop = view.getTop();

            // Example: height 1000 with bottom padding 20 gives listBottom 980, so a footer top at
            // 950 starts a load and one at 990 does not. mLoading blocks repeats until
            // onStopLoading(true).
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

    public void setListener(PagingListener l) {
        mListener = l;
    }

    /**
     * Passing false leaves mLoading true, so compute starts no further loads, and also takes the
     * footer away.
     */
    public void onStopLoading(boolean hasNext) {
        if (hasNext) {
            mLoading = false;
        } else {
            removeLoadingView();
        }
    }

    private void addHeaderViewSpace() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View headerViewSpace = inflater.inflate(R.layout.grid_view_header_view_space, this, false);
        this.addHeaderView(headerViewSpace);
    }

    private void addFooterViewSpace() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Reuses the header spacer layout to add matching space at the bottom.
        View footerViewSpace = inflater.inflate(R.layout.grid_view_header_view_space, this, false);
        this.addFooterView(footerViewSpace);
    }
}
