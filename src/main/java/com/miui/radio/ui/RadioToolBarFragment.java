/*
 * Provides the playback-screen toolbar with download, share, projection and sleep buttons. The
 * current track's global id comes from the bound IRadioPlaybackService (mService). It drives the
 * download button's enabled and selected state through DownloadStatusManager. One progress
 * listener is kept per group key, and that key is stored in the download button's tag. A
 * track-change broadcast receiver is registered in onFragmentResumed and unregistered in
 * onFragmentPaused, where the progress listener is also dropped. Sleep mode is persisted in
 * PreferenceCache and pushed to the service.
 */
package com.miui.radio.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.alibaba.fastjson.JSON;
import com.miui.fmradio.R;
import com.miui.radio.content.RadioStore;
import com.miui.radio.data.CompleteData;
import com.miui.radio.download.AbsDownloadStatusManager;
import com.miui.radio.download.DownloadStatusManager;
import com.miui.radio.service.IRadioPlaybackService;
import com.miui.radio.ui.base.BaseFragment;
import com.miui.radio.ui.binder.ProgramItemBinder;
import com.miui.radio.ui.dialog.SingleChoiceDialogFragment;
import com.miui.radio.utils.ApplicationHelper;
import com.miui.radio.utils.GlobalIds;
import com.miui.radio.utils.PreferenceCache;
import com.miui.radio.utils.RadioAirkanUIHelper;
import com.miui.radio.utils.RadioUtil;
import com.miui.radio.utils.StatManager;
import com.miui.radio.utils.UIHelper;

public class RadioToolBarFragment extends BaseFragment<Object> implements
        View.OnClickListener {

    public static final String TAG = "RadioToolBarFragment";
    private ImageView mDownload;
    private ImageView mShare;
    private ImageView mAirkan;
    private ImageView mSleep;
    private RadioAirkanUIHelper mAirkanUIHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is set in onCreate so that it is in place before onInflateView builds the
        // views.
        setThemeRes(R.style.Theme_Dark_NoTitle);
    }

    public View onInflateView(LayoutInflater inflater, ViewGroup container,
                              Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.radio_play_tool_bar, container,
                false);
        mDownload = (ImageView) view.findViewById(R.id.download);
        mDownload.setOnClickListener(this);

        mShare = (ImageView) view.findViewById(R.id.share);
        mShare.setOnClickListener(this);

        mAirkan = (ImageView) view.findViewById(R.id.airkan);
        mAirkan.setOnClickListener(this);

        mSleep = (ImageView) view.findViewById(R.id.sleep);
        mSleep.setOnClickListener(this);
        // The helper takes over the projection button; its onResume and onPause are called from
        // this fragment's resume and pause.
        mAirkanUIHelper = new RadioAirkanUIHelper(getActivity(), mAirkan,
                R.string.project_device);
        return view;
    }

    @Override
    public void onFragmentResumed() {
        super.onFragmentResumed();
        final IntentFilter filter = new IntentFilter();
        filter.addAction("com.miui.player.metachanged");
        // The receiver exists only between resume and pause, and the two calls must stay paired,
        // because unregistering a receiver that was never registered throws.
        getActivity().registerReceiver(mServiceRecevier, filter);
        // Sleep state is re-read on every resume, so a change made elsewhere shows up when the
        // screen returns.
        boolean isSleepMode = PreferenceCache.getPrefAsBoolean(getActivity(),
                "key_sleep_mode");
        mSleep.setSelected(isSleepMode);
        mAirkanUIHelper.onResume();
    }

    @Override
    public void onFragmentPaused() {
        super.onFragmentPaused();
        getActivity().unregisterReceiver(mServiceRecevier);
        // Clearing the tag after dropping the listener makes the next refreshDownload see a
        // changed key and register a fresh listener after resume.
        removeDownloadStatusListener((String) mDownload.getTag());
        mDownload.setTag(null);
        mAirkanUIHelper.onPause();
    }

    final BroadcastReceiver mServiceRecevier = new BroadcastReceiver() {

        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.miui.player.metachanged"
                    .equals(action)) {
                String reason = intent.getStringExtra("other");
                // Only a "metachanged" broadcast whose "other" extra is "meta_changed_track"
                // refreshes the button; other change reasons are ignored.
                if ("meta_changed_track".equals(reason)) {
                    refreshDownload();
                }
            }
        }
    };

    @Override
    protected void onResumedService(IRadioPlaybackService service) {
        super.onResumedService(service);
        String channelType = null;
        try {
            // A RemoteException is swallowed and leaves channelType null, so a bound service then
            // still shows the button.
            if (mService != null) {
                channelType = mService.getChannelType();
            }
        } catch (RemoteException e) {
        }
        // Only the "Channel" type hides downloading; any other type shows the button.
        if (TextUtils.equals(channelType, "Channel")) {
            mDownload.setVisibility(View.GONE);
        } else if (mService != null) {
            mDownload.setVisibility(View.VISIBLE);
        }
        // refreshDownload runs after the visibility choice, even when the button is hidden, so its
        // listener and tag stay current.
        refreshDownload();
    }

    @Override
    public void onClick(View v) {
        // The click event is applied for every click; a view matching none of the buttons sends it
        // without a button id.
        StatManager.TrackEvent event = new StatManager.TrackEvent(StatManager.STAT_CLICK_BUTTON);
        if (v == mDownload) {
            toggleDownload();
            event.put(StatManager.STAT_BUTTON_ID, "download");
        } else if (v == mShare) {
            RadioUtil.handleShare(getActivity(), mService, false, null);
            event.put(StatManager.STAT_BUTTON_ID, "share");
        } else if (v == mAirkan) {
            mAirkanUIHelper.handleAirkan();
            event.put(StatManager.STAT_BUTTON_ID, "airkan");
        } else if (v == mSleep) {
            toggleSleep();
            event.put(StatManager.STAT_BUTTON_ID, "sleep");
        }
        StatManager.apply(event);
    }

    private void toggleDownload() {
        // Clicks on a disabled button are ignored; refreshDownload disables it for live ids and
        // for status 8.
        if (!mDownload.isEnabled()) {
            return;
        }
        // A selected button (status 1 or 2 in refreshDownload) does nothing when clicked; only an
        // unselected one starts a download.
        boolean downloaded = mDownload.isSelected();
        if (!downloaded && mService != null) {
            String globalId = getGlobalId();
            if (!TextUtils.isEmpty(globalId)) {
                final AbsDownloadStatusManager.RequestInfo info = AbsDownloadStatusManager.getRequestInfo(globalId);
                if (info == null) return;
                final ProgramItemBinder.ChannelContent cc = AbsDownloadStatusManager.getChannelContent(globalId);

                Context context = ApplicationHelper.instance().getContext();
                int prefPosition = PreferenceCache.getPrefAsInteger(context, "key_download_quality");
                // A negative stored quality means no quality has been chosen yet, so the dialog is
                // shown; otherwise the download starts at once without asking.
                boolean needShowDialog = prefPosition < 0;
                if (!needShowDialog) {
                    ProgramSubTitle subTitle = getProgramSubTitle(info);
                    // With no matching program row nothing is downloaded, because CompleteData
                    // needs its update time and duration.
                    if (subTitle == null) return;
                    CompleteData data = new CompleteData(info.cpId, info.type,
                            info.filename, info.directory, subTitle.updateTime,
                            subTitle.duration, JSON.toJSONString(info.mediaInfo));
                    DownloadStatusManager.startDownload(data, cc);
                } else {
                    SingleChoiceDialogFragment.showDownloadQualityDialog(getFragmentManager(), info, new DialogInterface.OnClickListener() {
                        private Context mContext = ApplicationHelper.instance().getContext();
                        // The dialog starts from the stored position; tapping a list item (which
                        // >= 0) only records the choice, and the positive button commits it.
                        private int mPosition = PreferenceCache.getPrefAsInteger(mContext, "key_download_quality");

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which >= 0) {
                                mPosition = which;
                            } else {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Tapping OK with nothing chosen: the position stays at,
                                        // say, -1 and a toast asks for a quality, and nothing is
                                        // saved.
                                        if (mPosition >= 0) {
                                            PreferenceCache.put(mContext, "key_download_quality", mPosition);
                                            // The position is saved before downloading, so the
                                            // next click takes the direct path. The bitrate it
                                            // maps to picks the key and file path whose status is
                                            // checked; status 8 shows the success toast instead of
                                            // starting a second download.
                                            int bitrate = RadioUtil.getBitrateByPosition(mPosition);
                                            String globalId = info.getKey(bitrate);
                                            String filePath = info.getFilePathByBitrate(bitrate);
                                            int status = DownloadStatusManager.getDownloadStatus(globalId, filePath);
                                            if (status == 8) {
                                                UIHelper.toastSafe(R.string.download_successful);
                                            } else {
                                                ProgramSubTitle subTitle = getProgramSubTitle(info);
                                                if (subTitle == null) return;
                                                CompleteData data = new CompleteData(info.cpId, info.type,
                                                        info.filename, info.directory, subTitle.updateTime,
                                                        subTitle.duration, JSON.toJSONString(info.mediaInfo));
                                                DownloadStatusManager.startDownload(data, cc);
                                            }
                                        } else {
                                            UIHelper.toastSafe(R.string.download_quality_toast);
                                        }
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        break;
                                }
                            }
                        }
                    });
                }
            }
        }
    }

    private ProgramSubTitle getProgramSubTitle(AbsDownloadStatusManager.RequestInfo info) {
        String[] projection = new String[]{"updatetime",
                "duration"};
        // At most one row is read for the program's cp_id and type; columns are read by index in
        // projection order, 0 updatetime and 1 duration.
        return RadioUtil.safeQuery(RadioUtil.getLimitUri(RadioStore.Program.URI, 1), projection, "cp_id = ?  and type = ? ",
                new String[] { info.cpId, info.type }, null, new RadioUtil.QueryHandler<ProgramSubTitle>() {
                    @Override
                    public ProgramSubTitle handle(Cursor c) {
                        if (c != null && c.getCount() > 0 && c.moveToFirst()) {
                            long updateTime = c.getLong(0);
                            double duration = c.getDouble(1);
                            return new ProgramSubTitle(updateTime, duration);
                        }
                        return null;
                    }
                });
    }

    /**
     * Holds the two program columns that CompleteData needs besides the fields of RequestInfo.
     */
    public class ProgramSubTitle {
        public long updateTime;
        public double duration;

        public ProgramSubTitle(long updateTime, double duration) {
            this.updateTime = updateTime;
            this.duration = duration;
        }
    }

    private void refreshDownload() {
        String globalId = getGlobalId();
        // An empty id (service unbound or remote failure) leaves the button unchanged; a live id
        // disables it and registers no listener.
        if (TextUtils.isEmpty(globalId)) {
            return;
        } else if (GlobalIds.isLive(globalId)) {
            mDownload.setEnabled(false);
            return;
        }
        AbsDownloadStatusManager.RequestInfo info = AbsDownloadStatusManager.getRequestInfo(globalId);
        if (info == null) return;
        AbsDownloadStatusManager.Progress progress = DownloadStatusManager.getDownloadProgressOfAny(info);
        int downloadStatus = progress.status;
        // Status 1 or 2 gives enabled and selected, 4 gives enabled and unselected, and 8 disables
        // the button; any other status leaves the previous state.
        switch (downloadStatus) {
            case 1:
            case 2:
                mDownload.setEnabled(true);
                mDownload.setSelected(true);
                break;
            case 4:
                mDownload.setEnabled(true);
                mDownload.setSelected(false);
                break;
            case 8:
                mDownload.setEnabled(false);
                break;
            default:
                break;
        }
        String downloadGlobalId = (String) mDownload.getTag();
        // Listeners are keyed by group key, which the tag remembers; a new listener is added only
        // when the key changes, after the old key's listener is removed.
        final String newGlobalId = info.getGroupKey();
        if (!TextUtils.equals(downloadGlobalId, newGlobalId)) {
            removeDownloadStatusListener(downloadGlobalId);
            mDownload.setTag(newGlobalId);
            DownloadStatusManager.addProgressListener(newGlobalId,
                    new AbsDownloadStatusManager.ProgressListener() {
                        @Override
                        public int getBelongId() {
                            return 0;
                        }

                        @Override
                        public void onProgressUpdate(AbsDownloadStatusManager.Progress progress) {
                            // Each progress update re-runs refreshDownload; the key is unchanged
                            // then, so no further listener is added.
                            refreshDownload();
                        }
                    });
        }
    }


    private void removeDownloadStatusListener(String key) {
        // A null or empty key, as when the tag was never set, is skipped.
        if (!TextUtils.isEmpty(key)) {
            DownloadStatusManager.removeProgressListener(key);
        }
    }

    private String getGlobalId() {
        // Stays null when the service is unbound or the remote call fails, and callers treat that
        // as having no track.
        String globalId = null;
        if (mService != null) {
            try {
                globalId = mService.getGlobalId();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return globalId;
    }

    private void toggleSleep() {
        Context context = getActivity();
        boolean sleep = PreferenceCache.getPrefAsBoolean(
                context, "key_sleep_mode");
        sleep = !sleep;
        // The icon and preference are updated before the service call; a RemoteException puts
        // them back.
        mSleep.setSelected(sleep);
        PreferenceCache.setPrefAsBoolean(context,
                "key_sleep_mode", sleep);

        try {
            if (sleep) {
                // The stored sleep time in minutes is read as an int and widened to long for the
                // service call.
                long minutes = PreferenceCache.getPrefAsInteger(context, "radio_sleep_time");
                mService.setSleepInMinutes(minutes);
            } else {
                UIHelper.toastSafe(getString(R.string.sleep_mode_canceled));
                // Zero minutes is passed to the service when sleep mode is turned off.
                mService.setSleepInMinutes(0);
            }
        } catch (RemoteException e) {
            mSleep.setSelected(!sleep);
            PreferenceCache.setPrefAsBoolean(context,
                    "key_sleep_mode", !sleep);
        }
    }

    private void toggleAirkan() {
    }
}
