package com.miui.radio.ui;

import android.app.LoaderManager;
import android.content.Loader;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.miui.fmradio.R;
import com.miui.radio.data.CompleteData;
import com.miui.radio.data.UIFactory;
import com.miui.radio.loader.LiveProgramLoader;
import com.miui.radio.loader.MergeVolleyLoader;
import com.miui.radio.ui.adapter.GroupListAdapter;
import com.miui.radio.ui.base.BaseActivity;
import com.miui.radio.ui.base.BaseFragment;
import com.miui.radio.ui.view.LoopViewPager;
import com.miui.radio.ui.view.PagingListView;
import com.miui.radio.ui.view.PagingListener;
import com.miui.radio.utils.volley.VolleyHelper;
import com.xiaomi.music.volleywrapper.toolbox.ImageBuilder;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A Fragment live in another fragment or activity.
 */
public abstract class EmbedListFragment extends BaseFragment<List<CompleteData>> {

    /**
     * The fields below must be in place before the view is built: onInflateView hands mImageLoader
     * to the adapter, and onCreateLoader passes mData to the loader.
     */
    private static final String TAG = "EmbedListFragment";

    /**
     * Page id, used as loader id.
     */
    protected int mPageId;

    /**
     * Fetch data after create, handle result and bind with view.
     */
    protected CompleteData mData;

    /**
     * Image loader of volley, used for loading image asynchronously
     */
    protected ImageBuilder.ImageLoader mImageLoader;

    /**
     * Containing most components.
     */
    protected int mContainerId;

    /**
     * Listview presenting data of fragment, virtual component.
     *
     * @see #onInflateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
     * @see #mContainerId
     */
    protected PagingListView mListView;

    /**
     * Adapter for listview.
     */
    protected GroupListAdapter mAdapter;

    /**
     * Counter used to build fragment tags.
     */
    private static final AtomicInteger mCount = new AtomicInteger(1);

    /**
     * The special listener to catch load more items event in normal list.
     */
    protected PagingListener mOnLoadMoreListener = new PagingListener() {
        // Only a MergeVolleyLoader can fetch further pages. If there is no loader for mPageId, or
        // it is another kind, the request to load more is ignored.
        @Override
        public void onStartLoading() {
            Loader<List<CompleteData>> loader = getLoaderManager().getLoader(mPageId);
            if (loader != null && loader instanceof MergeVolleyLoader) {
                ((MergeVolleyLoader) loader).loadNextPage();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        createLoader();
        statOpenPage();
    }

    protected void createLoader() {
        // Without a "data" argument the loader id stays 0 and mData is an empty CompleteData.
        // mData is never null here, so onCreateLoader and handleLoadFinished can use it.
        mPageId = 0;
        mData = new CompleteData();
        if (mBundle != null) {
            Parcelable parcelable = mBundle.getParcelable("data");
            if (parcelable != null) {
                CompleteData data = (CompleteData) parcelable;
                mPageId = UIFactory.getPageId(data.getType());
                mData = data;
            }
        }
        // mImageLoader is created after the loader is started but still within onCreate, so it
        // exists by the time onInflateView builds the adapter. A loader kept across a
        // configuration change is taken up with its data.
        getLoaderManager().initLoader(mPageId, null, this);
        mImageLoader = VolleyHelper.newImageLoader();
    }

    /**
     * If no loader bound to page, start a new one, otherwise just refresh data.
     */
    protected void startLoader() {
        // initLoader keeps an existing loader and its cached result. restartLoader discards it and
        // builds a new one through onCreateLoader, so a second call here, such as from the retry
        // button, always refetches.
        LoaderManager manager = getLoaderManager();
        Loader<?> loader = manager.getLoader(mPageId);
        if (loader == null) {
            manager.initLoader(mPageId, null, this);
        } else {
            manager.restartLoader(mPageId, null, this);
        }
    }

    /**
     * Inflate view from custom xml.
     */
    public abstract View inflateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState);

    @Override
    public View onInflateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflateView(inflater, container, savedInstanceState);
        // Each instance gets a unique container id, so the empty view is placed into this fragment
        // even when several embedded lists share one screen.
        mContainerId = View.generateViewId();
        view.setId(mContainerId);
        // The layout from inflateView must contain a PagingListView with id R.id.list, or this
        // cast or the calls that follow fail.
        mListView = (PagingListView) view.findViewById(R.id.list);
        mAdapter = new GroupListAdapter((BaseActivity) getActivity(), mImageLoader);
        mListView.setAdapter(mAdapter);
        mListView.setPagingListener(mOnLoadMoreListener);
        mListView.setOnTouchListener(getVerticalScrollListener());
        return view;
    }

    /**
     * Vertical scroll touch listener of the hosting activity, or null when detached.
     */
    protected View.OnTouchListener getVerticalScrollListener() {
        BaseActivity activity = (BaseActivity) getActivity();
        return activity == null ? null : activity.getVerticalScrollListener();
    }

    @Override
    public Loader<List<CompleteData>> onCreateLoader(int id, Bundle args) {
        // The loader shares mData with handleLoadFinished, which reads its paging provider to
        // decide whether more pages remain.
        return new MergeVolleyLoader(id, mData);
    }

    @Override
    protected void handleLoadFinished(int loaderId, List<CompleteData> data) {
        super.handleLoadFinished(loaderId, data);
        // Tapping the empty view restarts the loader, so the data is fetched again.
        boolean showEmptyView = checkShowEmptyView(data,
                mListView, mContainerId, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startLoader();
            }
        });
        if (!showEmptyView) {
            // The flag passed to onStopLoading follows whether the paging provider reports another
            // page.
            if (mData.getPagingProvider().hasNextPage()) {
                mListView.onStopLoading(true);
            } else {
                mListView.onStopLoading(false);
            }
            mAdapter.swapData(getResultData(data));
            // Live programs are looked up in the full loaded list, not only in the part returned
            // by getResultData.
            LiveProgramLoader.loadAll(data, mAdapter);
        }
    }

    @Override
    protected void onFragmentResumed() {
        super.onFragmentResumed();
        checkViewPager(true);
    }

    @Override
    protected void onFragmentPaused() {
        super.onFragmentPaused();
        checkViewPager(false);
    }

    @Override
    protected BaseAdapter getAdapter() {
        return mAdapter;
    }

    @Override
    protected ImageBuilder.ImageLoader getImageLoader() {
        return mImageLoader;
    }

    /**
     * Utility method to create surrogate tag of fragment.
     */
    public static String computeTag(String parentTag) {
        // parentTag is ignored. All instances share one counter starting at 1, giving
        // "EmbedListFragment#1", then "#2", and so on.
        return "EmbedListFragment#" + mCount.getAndIncrement();
    }

    @Override
    public void onVisibilityChanged(boolean visible) {
        super.onVisibilityChanged(visible);
        checkViewPager(visible);
    }

    /**
     * Enable the auto scroll of remote image viewpager inside list view.
     */
    private void checkViewPager(boolean visible) {
        // getView() must not be null when this runs. Layouts without a banner pager are allowed;
        // then nothing happens.
        LoopViewPager vp = (LoopViewPager) getView().findViewById(R.id.banner_viewpager_ex);
        if (vp != null) {
            vp.setLoopEnabled(visible);
        }
    }

    /**
     * Called once per onCreate, after the loader has been started.
     */
    protected abstract void statOpenPage();

}
