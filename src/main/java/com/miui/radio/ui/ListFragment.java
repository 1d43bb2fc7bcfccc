/*
 * Shows one page of radio items as a paging list. The rows come either from a network loader that
 * can fetch further pages or from a file of downloaded items. onCreate reads the page data and a
 * local flag from the arguments, then starts a loader keyed by a page id. handleLoadFinished
 * builds the adapter once, swaps in the rows, and sets up paging, retry and the live-program
 * lookup. When the playback service is playing the channel shown here, the loaded programs are
 * saved and their ids are pushed to the service through a main-thread handler.
 */
package com.miui.radio.ui;

import android.app.LoaderManager;
import android.content.Intent;
import android.content.Loader;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.miui.fmradio.R;
import com.miui.radio.data.CompleteData;
import com.miui.radio.data.UIFactory;
import com.miui.radio.download.DownloadStatusManager;
import com.miui.radio.executor.ExecutorManager;
import com.miui.radio.loader.GroupFileLoader;
import com.miui.radio.loader.LiveProgramLoader;
import com.miui.radio.loader.MergeVolleyLoader;
import com.miui.radio.service.IRadioPlaybackService;
import com.miui.radio.ui.adapter.ItemAdapter;
import com.miui.radio.ui.base.BaseActivity;
import com.miui.radio.ui.base.BaseFragment;
import com.miui.radio.ui.view.PagingListView;
import com.miui.radio.ui.view.PagingListener;
import com.miui.radio.utils.StorageUtil;
import com.miui.radio.utils.volley.VolleyHelper;
import com.xiaomi.music.util.MusicLog;
import com.xiaomi.music.volleywrapper.toolbox.ImageBuilder;

import java.io.File;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The loader result for network pages is a list whose first element carries the rows in its
 * sub-list; local pages hand the whole list to the adapter.
 */
public class ListFragment extends BaseFragment<List<CompleteData>> implements AdapterView.OnItemClickListener {
    public static final String TAG = "ListFragment";

    protected PagingListView mListView;
    protected ItemAdapter mAdapter;
    protected ImageBuilder.ImageLoader mImageLoader;
    /**
     * Loader id derived from the page type, so pages of the same type share one LoaderManager
     * slot; it stays 0 when no data argument was given.
     */
    protected int mPageId;
    protected CompleteData mData;
    /**
     * True for pages read from the download file; such pages get no paging, no empty view and no
     * retry.
     */
    protected boolean mIsLocal = false;
    /**
     * Id generated for the root view at each inflation and passed to checkShowEmptyView in
     * handleLoadFinished.
     */
    protected int mContainerId;

    /**
     * Counter behind computeTag; it starts at 1 and is shared by every instance in the process.
     */
    private static final AtomicInteger mCount = new AtomicInteger(1);

    private static final int MSG_UPDATE_SERVICE = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the page keeps id 0, a null mData and the network source.
        if (mBundle != null) {
            CompleteData data = mBundle.getParcelable("data");
            if (data != null) {
                mPageId = UIFactory.getPageId(data.getType());
                mData = data;
            }

            mIsLocal = mBundle.getBoolean("local_flag");
        }
        initLoader();
        mImageLoader = VolleyHelper.newImageLoader();

        // Runs after mData is set, so overriding classes can report the page's type, id and title.
        statOpenPage();
    }

    /** Takes up a loader kept across a configuration change, with the pages it loaded. */
    protected void initLoader() {
        getLoaderManager().initLoader(mPageId, null, this);
    }

    /**
     * Hook with no body here; ListMoreFragment overrides it to record the page opening.
     */
    protected void statOpenPage() {

    }

    /**
     * Used as the retry action of the empty view: restartLoader makes a fresh loader, whereas
     * initLoader on an existing one would just redeliver its last result.
     */
    protected void startLoader() {
        // 缓存页面的数据，所以获取的数据根据页面来区分
        LoaderManager loaderManager = getLoaderManager();
        Loader<?> loader = loaderManager.getLoader(mPageId);
        if (loader == null)
            loaderManager.initLoader(mPageId, null, this);
        else
            loaderManager.restartLoader(mPageId, null, this);
    }

    public View onInflateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflateView(inflater, container, savedInstanceState);
        mContainerId = View.generateViewId();
        view.setId(mContainerId);

        mListView = (PagingListView) view.findViewById(R.id.list);
        // Scrolling to the end calls mPaingListener, which asks the loader for the next page.
        mListView.setPagingListener(mPaingListener);
        mListView.setOnItemClickListener(this);
        return view;
    }

    @Override
    public Loader<List<CompleteData>> onCreateLoader(int id, Bundle args) {
        Loader<List<CompleteData>> loader = null;
        if (!mIsLocal) {
            // Network pages: the loader gets the page id and the parent item, and merges later
            // pages into its result.
            loader = new MergeVolleyLoader(id, mData);
        } else {
            // Local pages read download.dat inside a folder named type@cp_id under the download
            // directory; for example, type "album" and cp_id "12" give .../album@12/download.dat.
            String filepath = StorageUtil.getSubFilePath(".download") + File.separator + mData.getType() + "@"
                    + mData.getCp_id() + File.separator + "download.dat";
            loader = new GroupFileLoader(getActivity(), filepath);

        }
        return loader;
    }

    protected PagingListener mPaingListener = new PagingListener() {
        @Override
        public void onStartLoading() {
            // Only the network loader pages; for the file loader a request for more does nothing,
            // and handleLoadFinished has already told the list that there are no more pages.
            Loader<List<CompleteData>> loader = getLoaderManager().getLoader(mPageId);
            if (loader instanceof MergeVolleyLoader) {
                ((MergeVolleyLoader) loader).loadNextPage();
            }
        }
    };

    // Pushes the ids of the loaded programs to the playback service
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Messages are dropped if the service is gone by the time they arrive, and null id
            // arrays are skipped.
            if (mService != null) {
                String[] cids = (String[]) msg.obj;
                if (cids != null) {
                    try {
                        mService.updateList(cids, 3);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    };

    @Override
    protected void onResumedService(IRadioPlaybackService service) {
        super.onResumedService(service);
    }

    @Override
    public void getServiceActions(Set<String> actions) {
        super.getServiceActions(actions);
        actions.add("com.miui.player.metachanged");
        actions.add("com.miui.player.playstatechanged");
    }

    @Override
    public void handleServiceNotification(Intent intent) {
        super.handleServiceNotification(intent);
        // Notifications that arrive before the first load has finished are ignored, since no
        // adapter exists yet.
        if (mAdapter != null) {
            String action = intent.getAction();
            if ("com.miui.player.metachanged".equals(action)) {
                String otherAction = intent.getStringExtra("other");
                // Of the meta broadcasts, only track changes rebind the rows.
                if ("meta_changed_track".equals(otherAction)) {
                    mAdapter.notifyDataSetChanged();
                }
            } else if ("com.miui.player.playstatechanged".equals(action)) {
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    protected List<CompleteData> getResultData(List<CompleteData> data) {
        // The first element is the parent, and its sub-list holds the rows shown; a null load
        // stays null.
        return data == null ? null : data.get(0).getSubList();
    }

    @Override
    protected void handleLoadFinished(int loaderId, final List<CompleteData> data) {
        super.handleLoadFinished(loaderId, data);

        if (!mIsLocal) {
            // If the helper shows the empty view, the rest is skipped; tapping that view reruns
            // startLoader.
            if (checkShowEmptyView(data, mListView, mContainerId, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startLoader();
                }
            })) {
                return;
            }

            // Tells the footer whether to keep offering more pages, based on the parent's paging
            // state.
            if (mData.getPagingProvider().hasNextPage()) {
                mListView.onStopLoading(true);
            } else {
                mListView.onStopLoading(false);
            }
            // The adapter is made on the first delivery only, and its UI type is taken from the
            // first element's type; later pages just swap data.
            if (mAdapter == null) {
                String type = data.get(0).getType();

                int uiType = UIFactory.getUIType(type);
                mAdapter = new ItemAdapter((BaseActivity) getActivity(), uiType, mImageLoader, mData);
                mListView.setAdapter(mAdapter);
            }
            mAdapter.swapData(getResultData(data));
        } else {
            // An empty local file leaves the list as it was.
            if (data == null || data.size() == 0) {
                return;
            }
            if (mAdapter == null) {
                mAdapter = new ItemAdapter((BaseActivity) getActivity(), data, 14,
                        mImageLoader);
            }
            // Unlike the network path, the adapter and click listener are set again on every
            // delivery, and paging is turned off.
            mListView.setAdapter(mAdapter);
            mListView.setOnItemClickListener(this);
            mListView.onStopLoading(false);
            mAdapter.swapData(data);
        }
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    // Runs on the service executor because each mService call is a binder call; it
                    // proceeds only while the service plays this very channel, matched on both
                    // type and id.
                    if (mService != null && mService.isPlaying() && TextUtils.equals(mService.getChannelType(), mData.getType())
                            && TextUtils.equals(mService.getChannelId(), mData.getId())
                            ) {
                        CompleteData parent = data.get(0);
                        String[] cids = null;
                        // When the parent is not a channel, cids stays null and the handler drops
                        // the message.
                        if (parent != null && parent.isChannel()) {
                            MusicLog.d(TAG, "come from normal");
                            parent.saveOrUpdate(false, true, false);
                            List<CompleteData> children = parent.getSubList();
                            // The parent and each program are saved before the ids are sent; for
                            // example, three programs give an array of three ids in list order.
                            cids = new String[children.size()];
                            for (int i = 0; i < children.size(); i++) {
                                CompleteData program = children.get(i);
                                program.saveOrUpdate(false, true, false);
                                cids[i] = program.getId();
                            }
                        }


                        // The service update is posted to the main-looper handler rather than made
                        // here.
                        Message msg = mHandler.obtainMessage(MSG_UPDATE_SERVICE, cids);
                        mHandler.sendMessage(msg);
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        };
        // The check needs mService: it runs now if the service is here, and again whenever the
        // base class hands the service on.
        setServiceConnectedCallback(runnable);
        // Runs at once only while connected; otherwise the callback set above fires when the
        // service arrives.
        if (mService != null) {
            ExecutorManager.forService().execute(runnable);
        }

        // Live pages also look up the current program of each channel and feed it to the adapter.
        if (mData.isLive()) {
            // 如果是直播，查询频道的直播节目
            LiveProgramLoader.loadAll(data, mAdapter);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mAdapter != null) {
            // Stops download-progress updates keyed by this adapter's id; nothing is removed if no
            // load ever finished.
            DownloadStatusManager.removeProgressListener(mAdapter.getAdapterId());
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

    public static String computeTag(String type) {
        // Each call yields a new tag, "ListFragment#1" then "ListFragment#2" and so on, so the
        // tags never repeat within the process.
        return TAG + "#" + mCount.getAndIncrement();
    }

    protected View inflateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Overriding layouts must still contain a PagingListView with id list, because
        // onInflateView looks it up.
        return inflater.inflate(R.layout.list_fragment, container,false);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions include header views; subtracting them gives the adapter index, and taps on
        // headers (a negative index) do nothing.
        int itemPostion = position - getHeaderCount();
        if (itemPostion < 0)
            return;
        BaseActivity activity = (BaseActivity) getActivity();
        CompleteData data = null;
        if (!mIsLocal) {
            // Network pages pass the first sub-item of the page data, and local pages pass the
            // page data itself, together with the adapter index.
            data = (CompleteData) mData.getSubList().get(0);
        } else {
            data = mData;
        }
        UIFactory.handleClickByData(mAdapter, data, itemPostion, activity);
    }

    private int getHeaderCount() {
        return mListView.getHeaderViewsCount();
    }
}
