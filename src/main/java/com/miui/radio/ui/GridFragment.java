/*
 * Shows one page of items in a paged grid, with the page data taken from the "data" argument.
 * onCreate turns the data's type into a loader id and starts a MergeVolleyLoader under it, and the
 * grid's paging listener asks that same loader for each further page. Every result reaches
 * handleLoadFinished, which either shows an empty view with a retry or updates the paging state,
 * builds the adapter on the first result, and swaps in the first entry's sub list. Item clicks are
 * shifted past the header rows before UIFactory handles them.
 */
package com.miui.radio.ui;

import android.app.LoaderManager;
import android.content.Loader;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.miui.fmradio.R;
import com.miui.radio.data.CompleteData;
import com.miui.radio.data.UIFactory;
import com.miui.radio.loader.MergeVolleyLoader;
import com.miui.radio.service.IRadioPlaybackService;
import com.miui.radio.ui.adapter.ItemAdapter;
import com.miui.radio.ui.base.BaseActivity;
import com.miui.radio.ui.base.BaseFragment;
import com.miui.radio.ui.view.PagingGridView;
import com.miui.radio.ui.view.PagingListener;
import com.miui.radio.utils.volley.VolleyHelper;
import com.xiaomi.music.volleywrapper.toolbox.ImageBuilder;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class GridFragment extends BaseFragment<List<CompleteData>>
        implements AdapterView.OnItemClickListener {
    public static final String TAG = "GridFragment";

    /**
     * Subtracted from click positions in onItemClick, so a click at position 5 is passed on as
     * index 3.
     */
    private static final int HEADER_VIEW_COUNT = 2;

    /**
     * Shared by every GridFragment; computeTag takes the next value atomically, so tags run
     * GridFragment#1, GridFragment#2 and so on, with no repeats across threads.
     */
    private static final AtomicInteger mCount = new AtomicInteger(1);

    protected int mPageId;

    protected CompleteData mData;

    protected ImageBuilder.ImageLoader mImageLoader;

    protected int mContainerId;

    protected PagingGridView mListView;

    protected ItemAdapter mAdapter;

    /**
     * Looks up the loader by mPageId at the time of the call; only a MergeVolleyLoader can fetch a
     * next page, and that page comes back through handleLoadFinished.
     */
    protected PagingListener mPagingListener = new PagingListener() {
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
        if (mBundle != null) {
            Parcelable parcelable = mBundle.getParcelable("data");
            if (parcelable != null) {
                CompleteData data = (CompleteData) parcelable;
                mPageId = UIFactory.getPageId(data.getType());
                mData = data;
            }
        }
        // initLoader returns a loader already kept under this id, along with its data, or else
        // calls onCreateLoader; the image loader is made right after, before any result can build
        // the adapter that needs it.
        getLoaderManager().initLoader(mPageId, null, this);
        mImageLoader = VolleyHelper.newImageLoader();
        statOpenPage();
    }

    protected void statOpenPage() {
    }

    /**
     * Retry path for the empty view: restartLoader discards the existing loader and fetches again,
     * and initLoader covers the case where no loader exists.
     */
    private void startLoader() {
        LoaderManager manager = getLoaderManager();
        Loader<?> loader = manager.getLoader(mPageId);
        if (loader == null) {
            manager.initLoader(mPageId, null, this);
        } else {
            manager.restartLoader(mPageId, null, this);
        }
    }

    @Override
    public View onInflateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflateView(inflater, container, savedInstanceState);
        mContainerId = View.generateViewId();
        view.setId(mContainerId);
        // No adapter is set here; handleLoadFinished sets one once the first result shows which
        // item type, and therefore how many columns, the grid needs.
        mListView = (PagingGridView) view.findViewById(R.id.list);
        mListView.setListener(mPagingListener);
        mListView.setOnItemClickListener(this);
        return view;
    }

    @Override
    public Loader<List<CompleteData>> onCreateLoader(int id, Bundle args) {
        return new MergeVolleyLoader(id, mData);
    }

    @Override
    protected void onResumedService(IRadioPlaybackService service) {
        super.onResumedService(service);
    }

    @Override
    protected List<CompleteData> getResultData(List<CompleteData> data) {
        // The grid's items are the sub list of the result's first entry; a null result gives null.
        return data == null ? null : data.get(0).getSubList();
    }

    @Override
    protected void handleLoadFinished(int loaderId, List<CompleteData> data) {
        super.handleLoadFinished(loaderId, data);
        boolean showEmptyView = checkShowEmptyView(data,
                mListView, mContainerId, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startLoader();
            }
        });
        if (!showEmptyView) {
            // Tells the grid whether mData's paging provider still has a next page, so that
            // further scrolling can ask for more.
            if (mData.getPagingProvider().hasNextPage()) {
                mListView.onStopLoading(true);
            } else {
                mListView.onStopLoading(false);
            }

            // Built once: the ui type, and from it the column count, come from the type of the
            // first result entry, and later pages only swap data into the same adapter.
            if (mAdapter == null) {
                String type = data.get(0).getType();
                int uiType = UIFactory.getUIType(type);
                mAdapter = new ItemAdapter((BaseActivity) getActivity(), uiType, mImageLoader, null);
                int numCols = UIFactory.getNumColumns(uiType);
                mListView.setNumColumns(numCols);
                mListView.setAdapter(mAdapter);
            }
            mAdapter.swapData(getResultData(data));
        }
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
        return "GridFragment#" + mCount.getAndIncrement();
    }

    /**
     * Inflate view from custom xml.
     */
    protected View inflateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.grid_fragment, container, false);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Clicks are resolved against the first sub entry of mData, with the grid position moved
        // back past the header rows.
        CompleteData data = (CompleteData) mData.getSubList().get(0);
        // minus head view count
        UIFactory.handleClickByData(mAdapter, data, position - HEADER_VIEW_COUNT, (BaseActivity) getActivity());
    }

}
