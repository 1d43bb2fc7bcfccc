/*
 * Shows one channel's page as a list with two header views, the channel's title bar and an
 * operator bar, plus a floating copy of the operator bar that appears once the list scrolls. The
 * channel comes from the "data" parcelable in mBundle. If it is not complete, its detail is
 * fetched over Volley and merged in by refreshDetailInfo, which updates the titles and saves it. A
 * Favorite object tracks the favorite state and repaints both operator bars through its listener,
 * and both bars share one click listener with the action bar.
 */
package com.miui.radio.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import com.alibaba.fastjson.TypeReference;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.miui.fmradio.R;
import com.miui.radio.data.CompleteData;
import com.miui.radio.data.UIFactory;
import com.miui.radio.ui.base.BaseActivity;
import com.miui.radio.ui.view.ChannelTitleBar;
import com.miui.radio.ui.view.OperatorBar;
import com.miui.radio.ui.view.PagingListView;
import com.miui.radio.ui.view.SingleLineTitleBar;
import com.miui.radio.utils.Favorite;
import com.miui.radio.utils.RadioUtil;
import com.miui.radio.utils.StatManager;
import com.miui.radio.utils.volley.VolleyHelper;
import com.miui.radio.utils.volley.VolleyRequestFactory;
import com.xiaomi.music.util.MusicLog;
import com.xiaomi.music.volleywrapper.toolbox.FastJsonRequest;

import java.util.concurrent.atomic.AtomicInteger;

import miui.app.ActionBar;

public class ChannelFragment extends ListFragment {

    public static final String TAG = "ChannelFragment";
    private static final String PAGE_TAG = "channel";
    /**
     * Shared by all instances, so each computed tag is distinct within the process, starting at 1.
     */
    private static final AtomicInteger mCount = new AtomicInteger(1);

    private ChannelTitleBar mChannelTitleBar;
    private SingleLineTitleBar mTitleBar;
    private OperatorBar mOperatorBarFloating;
    private OperatorBar mOperatorBar;
    private CompleteData mGroup;

    private Favorite mFavoriteState = new Favorite();
    /**
     * The middle button toggles the favorite state of mGroup, the right one opens the parent group
     * from getParentGroup with position -1, and the left one shares mData.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            int id = v.getId();
            switch (id) {
                case R.id.operator_middle:
                    mFavoriteState.changeState(mGroup);
                    break;

                case R.id.operator_right:
                    CompleteData data = getParentGroup(mGroup);
                    UIFactory.handleClickByData(data, -1, (BaseActivity) getActivity());
                    break;

                case R.id.operator_left:
                    RadioUtil.handleShare(getActivity(), mService, true, mData);
                    break;

                case R.id.back_arrow:
                    pressBack();
                    break;

                case R.id.icon:
                    gotoSearchFragment();
                    break;

                default:
                    break;
            }
        }
    };

    @Override
    protected View inflateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.channel_fragment, container, false);
        initialTitleBar(inflater, root);
        return root;
    }

    public static String computeTag(String uri) {
        // Example: successive calls return "ChannelFragment#1", then "ChannelFragment#2".
        return TAG + "#" + mCount.getAndIncrement();
    }

    private void initialTitleBar(LayoutInflater inflater, View root) {
        mGroup = mBundle.getParcelable("data");

        mFavoriteState.setListener(mOnFavoriteChangeListener);
        mFavoriteState.refresh(mGroup);

        ActionBar bar = getActionBar();
        bar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        bar.setCustomView(R.layout.single_line_title_bar);
        mTitleBar = (SingleLineTitleBar) bar.getCustomView();
        mTitleBar.setOnClickListener(mOnClickListener);

        mListView = ((PagingListView) root.findViewById(R.id.list));
        mChannelTitleBar = (ChannelTitleBar) inflater.inflate(R.layout.channel_title_bar, null);
        mOperatorBar = (OperatorBar) inflater.inflate(R.layout.operator_bar, null);
        mOperatorBarFloating = (OperatorBar) root.findViewById(R.id.operator_bar_floating);

        mOperatorBar.setOnClickListener(mOnClickListener);
        mOperatorBarFloating.setOnClickListener(mOnClickListener);

        // Header order matters to the scroll listener: the channel title bar is item 0 and the
        // operator bar item 1.
        mListView.addHeaderView(mChannelTitleBar);
        mListView.addHeaderView(mOperatorBar);
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Example: at firstVisibleItem 0 the channel header is still at least partly on
                // screen and the floating bar is hidden; from 1 onward it is shown as the header
                // operator bar scrolls toward the top.
                if (firstVisibleItem >= 1) {
                    mOperatorBarFloating.setVisibility(View.VISIBLE);
                } else {
                    mOperatorBarFloating.setVisibility(View.GONE);
                }
            }
        });

        refreshTitleBar();
    }

    private void refreshTitleBar() {
        // A complete group is shown at once; an incomplete one starts a network request whose
        // response reaches refreshDetailInfo through mListener.
        if (!mGroup.isCompleted()) {
            loadChannelDetail(mGroup);
        } else {
            refreshDetailInfo(mGroup);
        }
    }

    private void refreshDetailInfo(CompleteData group) {
        if (CompleteData.isInValid(group)) {
            return;
        }
        // mGroup is updated in place, so the click handlers and the favorite state see the fetched
        // details.
        mGroup.updateData(group);

        mTitleBar.setTitle(mGroup.getTitle());
        mChannelTitleBar.init(mGroup, mImageLoader);

        // The passed group is what gets persisted, not mGroup.
        group.saveOrUpdate(false, true, false);
    }

    private Favorite.OnFavoriteChangeListener mOnFavoriteChangeListener = new Favorite.OnFavoriteChangeListener() {

        @Override
        public void onFavoriteChange(boolean result) {
            // True means the channel is a favorite: both bars then show the unfavorite label and a
            // selected button.
            mOperatorBar.setButtonText(result ? R.string.unfavorite : R.string.favorite);
            mOperatorBar.setButtonSelected(result);

            mOperatorBarFloating.setButtonText(!result ? R.string.favorite : R.string.unfavorite);
            mOperatorBarFloating.setButtonSelected(result);
        }
    };

    private Response.Listener<CompleteData> mListener = new Response.Listener<CompleteData>() {

        @Override
        public void onResponse(CompleteData response) {
            refreshDetailInfo(response);
        }
    };

    private Response.ErrorListener mErrorListener = new Response.ErrorListener() {

        @Override
        public void onErrorResponse(VolleyError error) {
            // The failure is only logged; the header keeps whatever mGroup already held.
            MusicLog.e(TAG, "load channel detail failed.");
        }
    };

    public void loadChannelDetail(CompleteData data) {
        String url = VolleyRequestFactory.getChannelDetailUrl(data);
        // The anonymous TypeReference captures CompleteData as the type that fastjson parses the
        // response into.
        FastJsonRequest<CompleteData> request = new FastJsonRequest<CompleteData>(url,
                new TypeReference<CompleteData>() {
                }.getType(), mListener, mErrorListener);
        VolleyHelper.get().add(request);
    }

    @Override
    protected int getDataSizeEmptyViewType() {
        return 5;
    }

    @Override
    protected void hideEmptyView(View contentView, int visibleType) {
        super.hideEmptyView(contentView, visibleType);
        // After the empty view hides, the title bar is refreshed again, which sends another detail
        // request if mGroup is still incomplete.
        refreshTitleBar();
    }

    private CompleteData getParentGroup(CompleteData child) {
        // Builds a minimal group holding only the child's parent cp id, its parent type and a name
        // formatted from the like_channel string with the child's title.
        CompleteData group = new CompleteData();
        group.setCp_id(child.getCp_parentid());
        group.setType(child.getCpParentType());
        String name = child.getTitle();
        group.setName(getString(R.string.like_channel, name));

        return group;
    }

    @Override
    protected void statOpenPage() {
        // Null fields are reported when mData is absent.
        String type = null, id = null, name = null;
        if (mData != null) {
            type = mData.getType();
            id = mData.getId();
            name = mData.getTitle();
        }

        StatManager.statOpenPage(type, id, name, PAGE_TAG);
    }
}
