/*
 * Lists the channels that have downloaded programs and opens a DownloadProgramFragment for the
 * channel the user taps. A GroupFileLoader reads the download-channel data file under loader id 0.
 * That loader is started or restarted when visibility changes and when DownloadStatusManager
 * reports a file change through onDataChange. handleLoadFinished wraps the loaded channels in one
 * CompleteData group and swaps it into the GroupAdapter, or shows an empty view instead.
 * Multi-choice mode uses the listener from getActionModeListener, whose delete action removes the
 * checked channels from the data file on the file executor and then reloads.
 */
package com.miui.radio.ui;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.google.common.collect.Lists;
import com.miui.fmradio.R;
import com.miui.radio.data.CompleteData;
import com.miui.radio.download.DownloadStatusManager;
import com.miui.radio.download.FileObserver;
import com.miui.radio.executor.ExecutorManager;
import com.miui.radio.loader.GroupFileLoader;
import com.miui.radio.ui.adapter.GroupAdapter;
import com.miui.radio.ui.base.BaseActivity;
import com.miui.radio.ui.base.BaseFragment;
import com.miui.radio.ui.base.FragmentDelegate;
import com.miui.radio.ui.dialog.DialogManager;
import com.miui.radio.ui.dialog.EmptyDialogFragment;
import com.miui.radio.ui.listener.RadioActionModeListener;
import com.miui.radio.ui.listener.RadioListMultiChoiceListener;
import com.miui.radio.ui.view.CustomListView;
import com.miui.radio.ui.view.SingleLineTitleBar;
import com.miui.radio.utils.GlobalIds;
import com.miui.radio.utils.RadioUtil;
import com.miui.radio.utils.StatManager;
import com.xiaomi.music.util.MusicLog;

import java.util.ArrayList;
import java.util.List;

import miui.app.ActionBar;
import miui.widget.EditableListViewWrapper;

public class DownloadChannelFragment extends ListFragment implements
		FileObserver {

	private static final boolean DEBUG = false;
	public static final String TAG = "DownloadFragment";
	public static final String BUNDLE_CHANNEL = "bundle_channel";

	/**
	 * Id generated for the inflated root so the empty view can be added into it and removed from
	 * it as a child fragment container.
	 */
	protected int mContainerId;
	private CustomListView mListView;
	private RadioListMultiChoiceListener mMultiChoiceListener;
	private EditableListViewWrapper mEditableListViewWrapper;
	private SingleLineTitleBar mTitleBar;
	/**
	 * The host's listener, taken from the parent fragment if there is one and from the activity
	 * otherwise; enter and exit of action mode are passed on to it.
	 */
	private RadioActionModeListener mActionModeListener;
	private GroupAdapter mAdapter;
    private static final String PAGE_TAG = "download_manage";

	/**
	 * FileObserver callback from DownloadStatusManager; it reloads the channel file so the list
	 * matches what is on disk.
	 */
	@Override
	public void onDataChange() {
		startLoader();
	}

	// mListView and mAdapter hide ListFragment's: the base's refreshes are given this list's
	@Override
	protected BaseAdapter getAdapter() {
		return mAdapter;
	}

	/**
	 * Rows are redrawn after the base class handles the notification, so adapter rows reflect the
	 * new service state without reloading the file.
	 */
	@Override
	public void handleServiceNotification(Intent intent) {
		super.handleServiceNotification(intent);
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * The parent fragment is preferred; without one the activity is cast to BaseActivity, so a
	 * host of another type would throw ClassCastException here.
	 */
	@Override
	public void onAttach(Activity activity) {
		MusicLog.d(TAG, ": onAttach()");
		super.onAttach(activity);
		BaseFragment parent = (BaseFragment) getParentFragment();
		if (parent != null) {
			mActionModeListener = (parent).getActionModeListener();
		} else {
			BaseActivity base = (BaseActivity) activity;
			mActionModeListener = (base).getActionModeListener();
		}
	}

	@Override
	public void onVisibilityChanged(boolean visible) {
		super.onVisibilityChanged(visible);
		startLoader();
	}

	/**
	 * The first call creates the loader through onCreateLoader; later calls restart it so the file
	 * is read again instead of the cached result being delivered.
	 */
	@Override
	protected void startLoader() {
		LoaderManager lm = getLoaderManager();
		Loader loader = lm.getLoader(0);
		if (loader == null) {
			lm.initLoader(0, null, this);
		} else {
			lm.restartLoader(0, null, this);
		}
	}

	@Override
	protected void statOpenPage() {
		StatManager.statOpenPage(PAGE_TAG, null, "下载管理页", PAGE_TAG);
	}

	@Override
	public View onInflateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View root = inflater.inflate(R.layout.history_fragment, container,
				false);
		// A new id is generated on each inflation, so each new root view gets its own container
		// id.
		mContainerId = View.generateViewId();
		root.setId(mContainerId);
		initTitleBar();
		mListView = (CustomListView) root.findViewById(R.id.list);
		mAdapter = new GroupAdapter((BaseActivity) getActivity(), mImageLoader);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);
		mMultiChoiceListener = new RadioListMultiChoiceListener(this,
				getActionModeListener(), mAdapter);
		// The wrapper gets the same adapter as the list so checked positions line up with the rows
		// the user sees.
		mEditableListViewWrapper = new EditableListViewWrapper(mListView);
		mEditableListViewWrapper.setMultiChoiceModeListener(mMultiChoiceListener);

		mEditableListViewWrapper.setAdapter(mAdapter);
		// Paired with the unregister in onDestroy; until then every file change triggers
		// startLoader.
		DownloadStatusManager.registerFileObserver(this);
		return root;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		DownloadStatusManager.unregisterFileObserver(this);
	}

	private void initTitleBar() {
		ActionBar bar = getActionBar();
		bar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		bar.setCustomView(R.layout.single_line_title_bar);
		mTitleBar = (SingleLineTitleBar) bar.getCustomView();
		mTitleBar.setTitle(R.string.local_program);
		// Switches on the id of the view passed in: the back arrow leaves the page, the icon opens
		// search, and any other id is ignored.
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
				default:
					break;
				}
			}
		});
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The adapter holds the single group built in handleLoadFinished, so the clicked position
		// indexes that group's sub list.
		startProgramDownloadFragment(mAdapter.getData(), position);
	}

	private void startProgramDownloadFragment(CompleteData groupData,
			int position) {
		BaseActivity activity = ((BaseActivity) getActivity());
		Bundle bundle = new Bundle();
		// For example, tapping row 2 puts the third loaded channel under BUNDLE_CHANNEL, and
		// DownloadProgramFragment reads it back in its startLoader.
		bundle.putParcelable(BUNDLE_CHANNEL,
				(CompleteData) groupData.getSubList().get(position));
		FragmentDelegate.FragmentInfo info = new FragmentDelegate.FragmentInfo(
				DownloadProgramFragment.class.getName(),
				ListFragment.class.getSimpleName(), bundle,
				R.id.fragment_container, true);
		info.setDefaultAnimation();
		activity.replaceFragment(info);
	}

	private void showEmptyView() {
		// The list is hidden but keeps its layout space while EmptyDialogFragment is placed in the
		// mContainerId view.
		mListView.setVisibility(View.INVISIBLE);
		EmptyDialogFragment.addAsContent(getFragmentManager(), mContainerId,
				8, null);
	}

	private void hideEmptyView() {
		mListView.setVisibility(View.VISIBLE);
		EmptyDialogFragment.removeAsContent(getFragmentManager(), mContainerId);
	}

	@Override
	protected void handleLoadFinished(int loaderId,
			final List<CompleteData> data) {
		// Null and empty results both show the empty view; the adapter is not swapped then, so it
		// keeps its previous data.
		if (data == null || data.size() == 0) {
			showEmptyView();
		} else {
			hideEmptyView();
			// GroupAdapter takes one CompleteData whose sub list holds the rows, so the loaded
			// list is wrapped in a fresh group.
			CompleteData group = new CompleteData();
			group.setSubList(data);
			mAdapter.swapData(group);
		}
	}

	@Override
	public Loader<List<CompleteData>> onCreateLoader(int id, Bundle args) {
		Context context = getActivity();
		// This is the same channel file that RadioUtil.removeFromDownloadChannel edits in the
		// delete action, so a restart after a delete shows the change.
		String path = RadioUtil.getDownloadChannelDat();
		GroupFileLoader loader = new GroupFileLoader(context, path);
		return loader;
	}

	@Override
	public RadioActionModeListener getActionModeListener() {
		// A new listener is built on each call; the one given to RadioListMultiChoiceListener in
		// onInflateView handles this list's action mode.
		return new RadioActionModeListener() {

			@Override
			public boolean supportActionMode() {
				return true;
			}

			@Override
			public boolean onActionItemClicked(int actionId,
					final int[] checkedPositions) {
				switch (actionId) {
				case R.id.action_delete:
					DialogManager.confirmDelete(getActivity(),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// Runs on the file executor after confirmation. It removes the
									// ids from the channel file, then restarts the loader on the
									// main thread so the list is read again.
									final List<String> ids = Lists
											.newArrayList();

									// Each checked position becomes a global id built from the
									// item's cp_id and type before any background work starts.
									for (int position : checkedPositions) {
										CompleteData item = (CompleteData) mAdapter
												.getItem(position);
										ids.add(GlobalIds.toGlobalId(
												item.getCp_id(),
												item.getType()));
									}
									// The activity is captured now because getActivity can return
									// null once the fragment is detached, while the runnable runs
									// later.
									final Activity activity = getActivity();
									Runnable runnable = new Runnable() {
										@Override
										public void run() {
											RadioUtil
													.removeFromDownloadChannel(ids);
											// The loader is restarted through the UI thread
											// because LoaderManager calls are made from the main
											// thread.
											activity.runOnUiThread(new Runnable() {
												@Override
												public void run() {
													startLoader();
												}
											});
										}
									};
									ExecutorManager.forFile().execute(runnable);
								}
							}, getString(R.string.confirm_delete_history_text));
					break;
				default:
					// Other action ids return false so the caller treats them as not handled.
					return false;
				}
				return true;
			}

			@Override
			public void onEnterActionMode() {
				// Row arrows are hidden and the bottom padding is set to zero while items are
				// being selected.
				DownloadChannelFragment.this.mAdapter.showRightArrow(false);

				if (mListView != null) {
					mListView.setPadding(mListView.getPaddingLeft(),
							mListView.getPaddingTop(),
							mListView.getPaddingRight(), 0);
				}
				if (mActionModeListener != null)
					mActionModeListener.onEnterActionMode();
			}

			@Override
			public void onExitActionMode() {
				DownloadChannelFragment.this.mAdapter.showRightArrow(true);
				if (mListView != null) {
					// On exit the arrows return and the bottom padding is set back to the
					// norm_bottom_bar_height dimension.
					int paddingBottom = getResources()
							.getDimensionPixelSize(
									R.dimen.norm_bottom_bar_height);
					mListView
							.setPadding(mListView.getPaddingLeft(),
									mListView.getPaddingTop(),
									mListView.getPaddingRight(), paddingBottom);
				}
				if (mActionModeListener != null)
					mActionModeListener.onExitActionMode();
			}

			@Override
			public ArrayList<Integer> getUnsupportActions() {
				return null;
			}

		};
	}

}
