/*
 * Lists channels that have been accessed, newest first, and lets the user remove chosen entries
 * from that history. onCreate starts a GroupCursorLoader under loader id 0 on
 * RadioStore.Channel.URI, selecting rows with a positive access_time. Each result either shows an
 * empty view or fills the GroupAdapter and starts loading live programs. The list sits in an
 * EditableListViewWrapper whose multi-choice listener is driven by the action mode listener this
 * fragment builds. After confirmation, its delete action turns the checked rows into global ids
 * and zeroes their access_time on the database executor, which moves them outside the loader's
 * selection.
 */
package com.miui.radio.ui;

import android.app.Activity;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Loader;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.google.common.collect.Lists;
import com.miui.fmradio.R;
import com.miui.radio.content.RadioStore;
import com.miui.radio.data.CompleteData;
import com.miui.radio.data.UIFactory;
import com.miui.radio.executor.ExecutorManager;
import com.miui.radio.loader.GroupCursorLoader;
import com.miui.radio.loader.LiveProgramLoader;
import com.miui.radio.ui.adapter.GroupAdapter;
import com.miui.radio.ui.base.BaseActivity;
import com.miui.radio.ui.base.BaseFragment;
import com.miui.radio.ui.dialog.DialogManager;
import com.miui.radio.ui.dialog.EmptyDialogFragment;
import com.miui.radio.ui.listener.RadioActionModeListener;
import com.miui.radio.ui.listener.RadioListMultiChoiceListener;
import com.miui.radio.ui.view.CustomListView;
import com.miui.radio.ui.view.SingleLineTitleBar;
import com.miui.radio.utils.GlobalIds;
import com.miui.radio.utils.RadioUtil;
import com.miui.radio.utils.StatManager;
import com.miui.radio.utils.volley.VolleyHelper;
import com.xiaomi.music.util.MusicLog;
import com.xiaomi.music.volleywrapper.toolbox.ImageBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import miui.app.ActionBar;
import miui.widget.EditableListViewWrapper;

public class HistoryFragment
        extends BaseFragment<CompleteData>
        implements AdapterView.OnItemClickListener {
    public static final String TAG = "HistoryFragment";

    @SuppressWarnings("unused")
    private static final boolean DEBUG = false;

    private static final String PAGE_TAG = "history";

    private RadioListMultiChoiceListener mMultiChoiceListener;

    /**
     * Outer listener taken from the parent fragment or the activity in onAttach; it is checked for
     * null before enter and exit events are forwarded to it.
     */
    private RadioActionModeListener mActionModeListener;

    private EditableListViewWrapper mEditableListViewWrapper;

    private ImageBuilder.ImageLoader mImageLoader;

    protected int mContainerId;

    private SingleLineTitleBar mTitleBar;

    private GroupAdapter mAdapter;

    private CustomListView mListView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The loader id is fixed at 0: the first call creates the loader through onCreateLoader,
        // and if a loader with id 0 already exists it is restarted, so the data is queried again.
        startLoader();
        // Created before onInflateView, which passes it to the GroupAdapter.
        mImageLoader = VolleyHelper.newImageLoader();
        statOpenPage();
    }

    @Override
    public void onAttach(Activity activity) {
        MusicLog.d(TAG, ": onAttach()");
        super.onAttach(activity);
        // A fragment nested in a parent takes the parent's listener, and otherwise the host
        // activity's; the casts require a BaseFragment parent or a BaseActivity host.
        Fragment parentFragment = getParentFragment();
        if (parentFragment != null) {
            mActionModeListener = ((BaseFragment)parentFragment).getActionModeListener();
        } else {
            mActionModeListener = ((BaseActivity) activity).getActionModeListener();
        }
    }

    private void startLoader() {
        LoaderManager manager = getLoaderManager();
        Loader<?> loader = manager.getLoader(0);
        if (loader == null) {
            manager.initLoader(0, null, this);
        } else {
            manager.restartLoader(0, null, this);
        }
    }

    /**
     * Inflate the history layout and set up the editable list.
     */
    @Override
    public View onInflateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.history_fragment, container, false);
        mContainerId = View.generateViewId();
        view.setId(mContainerId);
        // Replaces the action bar content with a single-line title bar for this page.
        initTitleBar();
        mListView = (CustomListView) view.findViewById(R.id.list);
        mAdapter = new GroupAdapter((BaseActivity) getActivity(), mImageLoader);
        mListView.setOnItemClickListener(this);
        // getActionModeListener builds a fresh listener for this fragment, so multi-choice mode
        // uses this fragment's delete handling rather than the outer listener.
        mMultiChoiceListener =
                new RadioListMultiChoiceListener(this, getActionModeListener(), mAdapter);
        mEditableListViewWrapper = new EditableListViewWrapper(mListView);
        mEditableListViewWrapper.setMultiChoiceModeListener(mMultiChoiceListener);
        mEditableListViewWrapper.setAdapter(mAdapter);
        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        BaseActivity activity = (BaseActivity) getActivity();
        // don't need to minus head view count
        UIFactory.handleClickByData(mAdapter.getData(), position, activity);
    }

    @Override
    public Loader<CompleteData> onCreateLoader(int id, Bundle args) {
        Context context = getActivity();
        // Rows with access_time 0 count as not in history, and removeFromHistory relies on this by
        // setting 0; the descending order on access_time puts the most recent entries first.
        String selection = "access_time > 0";
        String orderBy = "access_time DESC";
        return new GroupCursorLoader(context, RadioStore.Channel.URI, null, selection, null, orderBy);
    }

    @Override
    protected void handleLoadFinished(int loaderId, CompleteData data) {
        // A null or empty group list shows the empty view instead of the list.
        List<CompleteData> groupList = data.getSubList();
        if (groupList == null || groupList.size() == 0) {
            showEmptyView();
        } else {
            hideEmptyView();
            mAdapter.swapData(data);
            // auto load live program.
            List<CompleteData> allList = Lists.newArrayList();
            allList.add(data);
            LiveProgramLoader.loadAll(allList, mAdapter);
        }
    }

    private void initTitleBar() {
        ActionBar bar = getActionBar();
        bar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        bar.setCustomView(R.layout.single_line_title_bar);
        mTitleBar = (SingleLineTitleBar) bar.getCustomView();
        mTitleBar.setTitle(R.string.access_history);
        // One listener serves the whole bar and branches on the id of the view passed in: the back
        // arrow goes back, the icon opens search, and any other id does nothing.
        mTitleBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int id = v.getId();
                switch (id) {
                    case R.id.back_arrow:
                        pressBack();
                        break;
                    case R.id.icon:
                        gotoSearchFragment();
                        break;
                }
            }
        });
    }

    private void showEmptyView() {
        // INVISIBLE keeps the list's space in the layout while an empty-content fragment is added
        // into the container view with id mContainerId; hideEmptyView reverses both steps.
        mListView.setVisibility(View.INVISIBLE);
        EmptyDialogFragment.addAsContent(getFragmentManager(), mContainerId,
                7, null);
    }

    private void hideEmptyView() {
        mListView.setVisibility(View.VISIBLE);
        EmptyDialogFragment.removeAsContent(getFragmentManager(), mContainerId);
    }

    private void statOpenPage() {
        StatManager.statOpenPage("history", null,
                "\u5386\u53f2\u9875", "history");
    }

    /**
     * Remove from access history.
     */
    public static void removeFromHistory(Collection<String> globalIds) {
        // Entries leave the history by having access_time set to 0, not by deleting the channel
        // rows. The WHERE clause compares the global id column built from cp_id and type with a
        // quoted list: ids a and o'k give IN ( 'a','o''k' ). String.valueOf turns a null id into
        // the text null.
        ContentValues values = new ContentValues();
        values.put("access_time", 0);
        RadioUtil.safeUpdate(RadioStore.Channel.URI, values,
                GlobalIds.toSQLGlobalIdColumn("cp_id",
                        "type") +
                        " IN ( " +
                        RadioUtil.concatAll(globalIds, ",",
                                new RadioUtil.ConcatConverter<String>() {
                                    @Override
                                    public String convertToString(String globalId) {
                                        // escape quotes to keep the literal intact
                                        return "'" + String.valueOf(globalId).replace("'", "''") + "'";
                                    }
                                })
                        + " ) ",
                null);
    }

    @Override
    public RadioActionModeListener getActionModeListener() {
        // A new listener is built on each call and keeps no state of its own; it reads mAdapter
        // and mListView only when its callbacks run.
        RadioActionModeListener actionModeListener = new RadioActionModeListener() {
            @Override
            public boolean supportActionMode() {
                return true;
            }

            @Override
            public boolean onActionItemClicked(int actionId, final int[] checkedPositions) {
                boolean handled = true;
                // Only the delete action is handled; any other action id makes this return false.
                switch (actionId) {
                    case R.id.action_delete:
                        // Nothing is removed until the user confirms; checkedPositions is final so
                        // that the dialog's click listener can still read it later.
                        DialogManager.confirmDelete(getActivity(),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Checked positions are turned into global ids from
                                        // cp_id and type only after the delete is confirmed,
                                        // on the thread that handles the dialog click.
                                        final List<String> globalIds = Lists.newArrayList();
                                        for (int position : checkedPositions) {
                                            CompleteData entry =
                                                    (CompleteData) mAdapter.getItem(position);
                                            globalIds.add(GlobalIds.toGlobalId(
                                                    entry.getCp_id(), entry.getType()));
                                        }
                                        // remove from history on the database executor
                                        Runnable r = new Runnable() {
                                            @Override
                                            public void run() {
                                                removeFromHistory(globalIds);
                                            }
                                        };
                                        ExecutorManager.forDatabase().execute(r);
                                    }
                                }, getString(R.string.confirm_delete_history_text));
                        break;
                    default:
                        handled = false;
                        break;
                }
                return handled;
            }

            @Override
            public void onEnterActionMode() {
                // hide right arrow in center-active view
                mAdapter.showRightArrow(false);

                // no bottom padding while editing
                if (mListView != null) {
                    // Left, top and right padding stay as they are; onExitActionMode puts the
                    // bottom back to norm_bottom_bar_height.
                    mListView.setPadding(mListView.getPaddingLeft(),
                            mListView.getPaddingTop(),
                            mListView.getPaddingRight(), 0
                    );
                }

                // Forwarded after the local changes, and only when an outer listener was found in
                // onAttach.
                if (mActionModeListener != null)
                    mActionModeListener.onEnterActionMode();
            }

            @Override
            public void onExitActionMode() {
                // show right arrow in center-active view
                mAdapter.showRightArrow(true);

                // restore bottom padding for the bottom bar
                if (mListView != null) {
                    int bottomPadding = getResources()
                            .getDimensionPixelSize(R.dimen.norm_bottom_bar_height);
                    mListView.setPadding(mListView.getPaddingLeft(),
                            mListView.getPaddingTop(),
                            mListView.getPaddingRight(), bottomPadding
                    );
                }

                if (mActionModeListener != null)
                    mActionModeListener.onExitActionMode();
            }

            @Override
            public ArrayList<Integer> getUnsupportActions() {
                return null;
            }
        };
        return actionModeListener;
    }
}
