/*
 * Lists the downloaded programs of one channel, which arrives in the fragment's bundle under
 * DownloadChannelFragment.BUNDLE_CHANNEL. startLoader reads that channel and starts or restarts
 * loader 0, whose GroupFileLoader reads the channel's download.dat below the ".download"
 * directory. On a non-empty result handleLoadFinished wires an ItemAdapter, item clicks and
 * multi-choice handling to the list; an empty result shows an empty view instead. The delete
 * action collects the checked items' global ids and runs removeFromDownloadPrqgram on the file
 * executor. That method deletes the matching program files and download keys, rewrites the data
 * file, removes the channel from the channel list when no program is left, and reloads on the main
 * thread.
 */
package com.miui.radio.ui;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Loader;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.miui.fmradio.R;
import com.miui.radio.data.CompleteData;
import com.miui.radio.data.MediaInfo;
import com.miui.radio.data.UIFactory;
import com.miui.radio.download.DownloadStatusManager;
import com.miui.radio.download.FileObserver;
import com.miui.radio.executor.ExecutorManager;
import com.miui.radio.loader.GroupFileLoader;
import com.miui.radio.ui.adapter.ItemAdapter;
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
import com.miui.radio.utils.StorageUtil;
import com.xiaomi.music.util.MusicLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import miui.app.ActionBar;
import miui.widget.EditableListViewWrapper;

import org.json.JSONArray;
import org.json.JSONException;

public class DownloadProgramFragment extends ListFragment implements
		FileObserver {

	protected int mContainerId;
	private CustomListView mListView;
	private RadioListMultiChoiceListener mMultiChoiceListener;
	private EditableListViewWrapper mEditableListViewWrapper;
	private SingleLineTitleBar mTitleBar;
	private RadioActionModeListener mActionModeListener;
	/**
	 * The channel whose programs are shown, read from mBundle in startLoader; onCreateLoader,
	 * initTitleBar and onItemClick all use it.
	 */
	private CompleteData channel;

	@Override
	protected void startLoader() {
		// When mBundle is null, channel keeps whatever value it had before.
		if (mBundle != null) {
			channel = (CompleteData) mBundle.get(DownloadChannelFragment.BUNDLE_CHANNEL);
		}
		LoaderManager lm = getLoaderManager();
		Loader loader = lm.getLoader(0);
		if (loader == null) {
			lm.initLoader(0, null, this);
		} else {
			lm.restartLoader(0, null, this);
		}
	}

	/** channel is set by startLoader, which reads the file afresh. */
	@Override
	protected void initLoader() {
		startLoader();
	}

	@Override
	public void onAttach(Activity activity) {
		MusicLog.d("ListFragment", ": onAttach()");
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
	public View onInflateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.history_fragment, container,
                false);
        // Generated id used as the container into which EmptyDialogFragment is added and from
        // which it is removed.
        mContainerId = View.generateViewId();
        root.setId(mContainerId);
        initTitleBar();
		mListView = (CustomListView) root.findViewById(R.id.list);
		// Paired with the unregister in onDestroy; each DownloadStatusManager change notification
		// calls onDataChange while registered.
		DownloadStatusManager.registerFileObserver(this);
		return root;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		DownloadStatusManager.unregisterFileObserver(this);
	}

	@Override
	public void onDataChange() {
		startLoader();
	}

	private void initTitleBar() {
		ActionBar bar = getActionBar();
		bar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		bar.setCustomView(R.layout.single_line_title_bar);
		mTitleBar = (SingleLineTitleBar) bar.getCustomView();
		// The title comes from channel, so channel has to be set from the bundle before the view
		// is inflated.
		mTitleBar.setTitle(channel.getName());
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
	public Loader<List<CompleteData>> onCreateLoader(int id, Bundle args) {
		Context context = getActivity();
		// For a channel with type 3 and cp_id 42 this builds the ".download" directory path
		// followed by 3@42 and then download.dat.
		String path = StorageUtil.getSubFilePath(".download") + File.separator
				+ channel.getType() + "@"
				+ channel.getCp_id() + File.separator
				+ "download.dat";

		return new GroupFileLoader(context, path);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The channel is marked local before UIFactory.handleClickByData handles the tapped
		// position with this adapter.
		channel.setIsLocal(true);

		UIFactory.handleClickByData(mAdapter, channel, position,
				(BaseActivity) getActivity());
	}

	@Override
	protected void handleLoadFinished(int loaderId,
			final List<CompleteData> data) {
		if (data == null || data.size() == 0) {
			showEmptyView();
		} else {
			hideEmptyView();
			// The adapter is created only on the first non-empty load; later loads reuse it and
			// only swap its data.
			if (mAdapter == null) {
				mAdapter = new ItemAdapter((BaseActivity) getActivity(), data,
						14, mImageLoader);
			}
			mListView.setAdapter(mAdapter);
			mListView.setOnItemClickListener(this);
			// A new multi-choice listener and wrapper are built on every non-empty load and
			// attached to the same list view.
			mMultiChoiceListener = new RadioListMultiChoiceListener(this,
					getActionModeListener(), mAdapter);
			mEditableListViewWrapper = new EditableListViewWrapper(mListView);

			mEditableListViewWrapper
					.setMultiChoiceModeListener(mMultiChoiceListener);

			mEditableListViewWrapper.setAdapter(mAdapter);
			mAdapter.swapData(data);
		}
	}

	private void showEmptyView() {
		mListView.setVisibility(View.INVISIBLE);
		EmptyDialogFragment.addAsContent(getFragmentManager(), mContainerId,
				8, null);
	}

	private void hideEmptyView() {
		mListView.setVisibility(View.VISIBLE);
		EmptyDialogFragment.removeAsContent(getFragmentManager(), mContainerId);
	}

	/**
	 * Runs on the file executor from the delete action. For each id it finds the matching programs
	 * in the channel's data file and deletes their files and download keys, one per bitrate. It
	 * then rewrites the file with the programs that remain and restarts the loader on the main
	 * thread.
	 */
	public void removeFromDownloadPrqgram(List<String> ids, String channelId,String channelType) {
		 List<CompleteData> list = Lists.newArrayList();
		 String path = RadioUtil.getDownloadProgramDataPath(channelType, channelId);
	     File file = new File(path);
		 JSONArray dataJsonArray = RadioUtil.readFromFile(file);
		 // An empty array leaves list empty; if conversion throws, list keeps its empty value, so
		 // no program matches.
		 if(dataJsonArray.length() > 0) {
			 try {
				 list = RadioUtil.transferJson2Group(dataJsonArray);
			 }catch(JSONException e){
			 }
		 }
		 List<CompleteData> listSave = Lists.newArrayList();
		 // Matches are collected in listSave and removed from list after each id, so later ids are
		 // only compared against programs that are still in the list.
		 for (String id : ids) {
			 for (CompleteData data : list) {
				 if(TextUtils.equals(id, GlobalIds.toGlobalId(data.getCp_id(),data.getType()))) {
					 listSave.add(data);
                     // The program's mediainfo JSON gives its bitrates, and each bitrate has its
                     // own download directory and status key.
                     MediaInfo mediaInfo = JSON.parseObject(
                             data.getMediainfo(), MediaInfo.class);
                     List<MediaInfo.BitratesUrl> listBitratesUrl = mediaInfo.bitrates_url;
					 int[] bitrates = new int[listBitratesUrl.size()];
                     for(int i = 0;i < listBitratesUrl.size();i++) {
                         bitrates[i] = listBitratesUrl.get(i).bitrate;
                     }
					 String fileName = data.getName();
					 for(int i = 0; i < bitrates.length; i++) {
						 String pathDir = RadioUtil.getDownloadChannelPath(channelType, channelId, bitrates[i]);
						 RadioUtil.deleteLikeFile(pathDir, fileName);
						 // For example, cp_id 7, type 2 and bitrate 64 give the key 7$2$64.
						 String downloadKey = data.getCp_id() + "$" + data.getType() + "$" + bitrates[i];
						 DownloadStatusManager.deleteDownloadKey(downloadKey);
					 }
				 }
			 }
			 list.removeAll(listSave);
		 }
		 // The old file is deleted and then written again with only the remaining programs, so
		 // removed programs no longer load.
		 DownloadStatusManager.deleteDownloadPath();
		 RadioUtil.delete(file);
		 RadioUtil.saveToFileAfterDelete(path,list);
		 // With no programs left, the channel's global id is removed from the channel list so the
		 // channel page stops showing it.
		 if(list.isEmpty()) {
			 String id = GlobalIds.toGlobalId(channelId,channelType);
			 List<String> listDelete = new ArrayList<String>();
			 listDelete.add(id);
			 RadioUtil.removeFromDownloadChannel(listDelete);
		 }
		 // This method runs off the main thread, so the loader restart is posted to the main
		 // looper.
		 new Handler(Looper.getMainLooper()).post(new Runnable() {
			 @Override
			 public void run() {
				 startLoader();
			 }
		 });
	}

	@Override
	public RadioActionModeListener getActionModeListener() {

		return new RadioActionModeListener() {
			@Override
			public boolean supportActionMode() {
				return true;
			}

			@Override
			public boolean onActionItemClicked(int actionId, final int[] checkedPositions) {
				switch (actionId) {
				case R.id.action_delete:
					DialogManager.confirmDelete(getActivity(),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// The adapter is read here, on the thread that swaps its data.
									final List<String> ids = Lists.newArrayList();
									for (int position : checkedPositions) {
										CompleteData item = mAdapter
												.getItem(position);
										ids.add(GlobalIds.toGlobalId(item.getCp_id(), item.getType()));
									}
									// The first row provides the parent channel id and type, since
									// every row was loaded from this one channel's file.
									final CompleteData data = mAdapter
											.getItem(0);
									Runnable runnable = new Runnable() {
										@Override
										public void run() {
											// The channel type passed on is derived from the
											// item's type through GlobalIds.getChannelType.
											removeFromDownloadPrqgram(ids, data.getCp_parentid(), GlobalIds.getChannelType(data.getType()));
										}
									};
									ExecutorManager.forFile().execute(runnable);
								}
							}, getString(R.string.confirm_delete_history_text));
					break;
				default:
					return false;
				}
				return true;
			}

			@Override
			public void onEnterActionMode() {
				// The bottom padding is set to zero for the selection; this page has no row arrows
				// to toggle.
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
				if (mListView != null) {
					// The bottom padding is restored to the norm_bottom_bar_height dimension when
					// selection ends.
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
