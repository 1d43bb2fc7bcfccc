/*
 * Binds a program row with the same play-state logic as the local binder and adds a download
 * control. On each bind, removePotentialListener drops the listener registered under the group key
 * left in the progress bar's tag. initDownloadStatus then reads the current progress and draws it.
 * It attaches a DownloadClickListener and registers a DownloadStatusListener under the new group
 * key, storing that key back in the tag. The static mChannelContent carries the parent channel
 * from configView to the click listener, which copies it when it is constructed, so configView
 * must set it before initDownloadStatus runs.
 */
package com.miui.radio.ui.binder;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.miui.fmradio.R;
import com.miui.radio.data.CompleteData;
import com.miui.radio.data.MediaInfo;
import com.miui.radio.download.AbsDownloadStatusManager.Progress;
import com.miui.radio.download.AbsDownloadStatusManager.ProgressListener;
import com.miui.radio.download.AbsDownloadStatusManager.RequestInfo;
import com.miui.radio.download.DownloadStatusManager;
import com.miui.radio.ui.base.BaseActivity;
import com.miui.radio.ui.base.ServiceHelper;
import com.miui.radio.ui.dialog.SingleChoiceDialogFragment;
import com.miui.radio.ui.view.DanceBar;
import com.miui.radio.ui.view.DownloadProgressBar;
import com.miui.radio.utils.ApplicationHelper;
import com.miui.radio.utils.GlobalIds;
import com.miui.radio.utils.PreferenceCache;
import com.miui.radio.utils.RadioUtil;
import com.miui.radio.utils.UIHelper;
import com.xiaomi.music.volleywrapper.toolbox.ImageBuilder;

import java.io.File;

public class ProgramItemBinder extends ItemBinder {
    /**
     * Static, so it holds the channel of the last item bound with a non-null parent. Each click
     * listener keeps the value it had when its row was bound.
     */
    static ChannelContent mChannelContent = null;

    /**
     * Unlike the local binder's holder, this one leaves the download views alone at creation;
     * setDownloadVisibility sets them on every bind.
     */
    public static class ItemHolder extends DataBinder.ViewHolder {
        public RadioButton mButton;
        public TextView mTitle;
        public ColorStateList mColorList;
        public TextView mSubtitle;
        public DanceBar mPlayIndicator;
        public DownloadProgressBar mProgressBar;
        public TextView mProgressHint;

        public ItemHolder(BaseActivity activity, View v) {
            mButton = (RadioButton) v.findViewById(R.id.radio_button);
            // Prevent item click handled by RadioButton check
            mButton.setClickable(false);
            mTitle = (TextView) v.findViewById(R.id.title);
            mColorList = mTitle.getTextColors();
            mSubtitle = (TextView) v.findViewById(R.id.subtitle);
            mPlayIndicator = (DanceBar) v.findViewById(R.id.play_indicator2);
            mProgressBar = (DownloadProgressBar) v.findViewById(R.id.progress_bar);
            mProgressHint = (TextView) v.findViewById(R.id.progress_hint);
        }
    }

    @Override
    protected View inflateView(Context context, LayoutInflater inflater,
                               int type, ViewGroup parent) {
        return inflater.inflate(R.layout.vertical_list_item_program, parent, false);
    }

    @Override
    protected DataBinder.ViewHolder getViewHolder(BaseActivity activity, View v) {
        return new ItemHolder(activity, v);
    }

    @Override
    protected void configView(CompleteData data, DataBinder.ViewHolder viewHolder, int position, int type,
                              BaseActivity activity, ImageBuilder.ImageLoader loader, int belongId,
                              CompleteData parent) {
        ItemHolder holder = (ItemHolder) viewHolder;

        holder.mTitle.setText(data.getTitle());
        holder.mSubtitle.setText(data.getSubtitle());

        // With no parent, lastCpId stays null and the fallback comparison matches only a row with
        // a null id.
        String lastCpId = null;
        if (parent != null) {
            lastCpId = RadioUtil.getChannelLastPlayedId(parent);
        }
        boolean isCurrentPlaying = shouldShowPlayIndicator(data, lastCpId);
        holder.mTitle.setSelected(isCurrentPlaying);
        holder.mTitle.setEllipsize(isCurrentPlaying ? TextUtils.TruncateAt.MARQUEE : null);
        holder.mSubtitle.setSelected(isCurrentPlaying);
        holder.mButton.setChecked(isCurrentPlaying);
        // Holders can be rebound for another row, so activated is cleared first and set again only
        // by the check further down.
        holder.mTitle.setActivated(false);

        //设置正在播放动画
        if (isCurrentPlaying) {
            holder.mPlayIndicator.setVisibility(View.VISIBLE);

            // With a parent, the dance bar animates only while the service plays that parent's
            // channel; otherwise it animates whenever anything plays.
            if (parent != null) {
                boolean isParentCurrentPlaying = ServiceHelper.isPlaying() &&
                        TextUtils.equals(ServiceHelper.getChannelId(), parent.getId());
                holder.mPlayIndicator.setDanceState(isParentCurrentPlaying);
            } else {
                holder.mPlayIndicator.setDanceState(ServiceHelper.isPlaying());
            }
        } else {
            holder.mPlayIndicator.setVisibility(View.INVISIBLE);
        }

        // isSelected() mirrors isCurrentPlaying here, so only played rows that are not current are
        // marked.
        if (parent != null && RadioUtil.isProgramPlayed(data) && !holder.mTitle.isSelected()) {
            holder.mTitle.setActivated(true);
        }

        // Show download progress and handle onClick for the progress bar
        if (supportShowDownloadIcon(data.getType())) {
            // The tag still holds the group key from this holder's previous row; removing that
            // listener first keeps the old row's progress updates off this view.
            removePotentialListener(holder);
            if(parent != null) {
                // Set before initDownloadStatus so the DownloadClickListener created there copies
                // this parent's channel. With a null parent, the value from the last row bound
                // with a parent stays in place.
                mChannelContent = new ChannelContent(parent.getType(), parent.getId(), parent.getName(), parent.getCover(), parent.getThumb(), parent.getDesc());
            }
            initDownloadStatus(activity, holder, data ,belongId);
        } else {
            removePotentialListener(holder);
            // Clearing the tag leaves no key for removePotentialListener to act on when this
            // holder is bound again.
            holder.mProgressBar.setTag(null);
            setDownloadVisibility(holder, View.GONE);
        }
    }

    /**
     * While the service plays the row's parent channel, live broadcasts always match, and other
     * rows match only as "VirtualProgram" items whose global id, built from the id and numeric
     * server type, equals the current global id. Otherwise the row matches when its id equals the
     * channel's last played id.
     */
    private boolean shouldShowPlayIndicator(CompleteData<?> data, String lastCpid) {
        String cpId = data.getId();
        String serverType = data.getType();
        int type = GlobalIds.convertServerTypeToNum(serverType);
        String globalId = GlobalIds.toGlobalId(cpId, type);
        String currentId = ServiceHelper.getCurrentGlobalId();

        if (ServiceHelper.isPlaying() &&
                TextUtils.equals(ServiceHelper.getChannelId(), data.getCp_parentid())) {
            if (data.isLiveProgramBroadcast()) {//数据列表点击直播节目时，不需要globalId判断
                return true;
            } else {
                return TextUtils.equals("VirtualProgram", serverType) && TextUtils.equals(globalId, currentId);
            }
        } else {
            return TextUtils.equals(lastCpid, cpId);
        }
    }

    /**
     * Holds the parent channel's fields. A copy captured per click listener is passed to
     * DownloadStatusManager.startDownload.
     */
    public static class ChannelContent
    {
        public ChannelContent()
        {

        }
        public ChannelContent(String _ctType, String _ctId, String _ctName, String _ctCover, String _ctThumb, String _ctDescript)
        {
            channelType = _ctType;
            channelId = _ctId;
            channelName = _ctName;
            channelCover = _ctCover;
            channelThumb = _ctThumb;
            channelDescript = _ctDescript;
        }
        public String channelType;
        public String channelId;
        public String channelName;
        public String channelCover;
        public String channelThumb;
        public String channelDescript;
    }

    /**
     * Only the exact type "Program" is excluded; any other type, including null, gets the download
     * control because TextUtils.equals(null, "Program") is false.
     */
    public boolean supportShowDownloadIcon(String type) {
        return !TextUtils.equals(type, "Program");
    }

    /**
     * Values other than these three are ignored. The hint shows only for INVISIBLE. INVISIBLE
     * makes the bar unclickable, and GONE drops the bar's click listener.
     */
    private static void setDownloadVisibility(ItemHolder holder, int visibility) {
        switch (visibility) {
            case View.VISIBLE:
                holder.mProgressBar.setClickable(true);
                holder.mProgressBar.setVisibility(View.VISIBLE);
                holder.mProgressHint.setVisibility(View.INVISIBLE);
                break;
            case View.INVISIBLE:
                holder.mProgressBar.setClickable(false);
                holder.mProgressBar.setVisibility(View.INVISIBLE);
                holder.mProgressHint.setVisibility(View.VISIBLE);
                break;
            case View.GONE:
                holder.mProgressBar.setOnClickListener(null);
                // GONE still leaves the bar INVISIBLE rather than GONE, so it keeps its space in
                // the row.
                holder.mProgressBar.setVisibility(View.INVISIBLE);
                holder.mProgressHint.setVisibility(View.INVISIBLE);
                break;
        }
    }

    /**
     * The RequestInfo built from the row's cp id, type, parent id, name and the media info parsed
     * from its JSON string is shared by the first draw, the click listener and the progress
     * listener.
     */
    private static void initDownloadStatus(BaseActivity activity, ItemHolder holder, CompleteData<?> data , int belongId) {
        // Init download progress
        // for both firstly display and listener callback
        final String id = data.getCp_id();
        final String type = data.getType();
        final String parentId = data.getCp_parentid();
        final String name = data.getName();
        MediaInfo mediaInfo = JSON.parseObject(data.getMediainfo(), MediaInfo.class);

        RequestInfo info = new RequestInfo(id, type, parentId, name, mediaInfo);
        // Get exist status
        Progress curProgress = DownloadStatusManager.getDownloadProgressOfAny(info);
        // for firstly display existence
        updateDownloadStatus(holder, curProgress);

        // Listen progress change after onClick()
        holder.mProgressBar.setOnClickListener(new DownloadClickListener(activity, holder, info, data));

        // for removing listener when the view is rebound
        String groupKey = info.getGroupKey();
        // Storing the group key lets removePotentialListener find and drop this listener when the
        // holder is rebound.
        holder.mProgressBar.setTag(groupKey);
        DownloadStatusManager.addProgressListener(groupKey, new DownloadStatusListener(holder, info ,belongId));
    }

    private static void updateDownloadStatus(ItemHolder holder, Progress progress) {
        // A status of 8 hides the bar and shows the hint. Any other status shows the clickable bar
        // with that status and percent.
        if (progress.status == 8) {
            ProgramItemBinder.setDownloadVisibility(holder, View.INVISIBLE);
        } else {
            setDownloadVisibility(holder, View.VISIBLE);
            holder.mProgressBar.setDownloadStatus(progress.status);
            holder.mProgressBar.setProgress(progress.percent);
            // Forces a redraw so the new status and percent appear at once.
            holder.mProgressBar.invalidate();
        }
    }

    /**
     * On each update it ignores the progress passed in and re-reads the progress for the whole
     * RequestInfo, then redraws the row it was bound to.
     */
    private static class DownloadStatusListener implements ProgressListener {
        private ItemHolder mHolder;
        private RequestInfo mInfo;
        private int mAdapterId;

        public DownloadStatusListener(ItemHolder holder, RequestInfo info,int belongId) {
            mHolder = holder;
            mInfo = info;
            mAdapterId = belongId;
        }

        @Override
        public void onProgressUpdate(Progress progress) {
            Progress p = DownloadStatusManager.getDownloadProgressOfAny(mInfo);
            ProgramItemBinder.updateDownloadStatus(mHolder, p);
        }

        @Override
        public int getBelongId() {
            return mAdapterId;
        }
    }

    private static class DownloadClickListener implements View.OnClickListener {
        private BaseActivity mActivity;
        private ItemHolder mHolder;
        private RequestInfo mInfo;
        private CompleteData mProgramData;
        /**
         * The field initializer runs at construction, so each listener keeps the channel as it was
         * when its row was bound, unaffected by later binds.
         */
        private ChannelContent mRowChannelContent = mChannelContent;

        public DownloadClickListener(BaseActivity activity, ItemHolder holder, RequestInfo info , CompleteData programData) {
            mActivity = activity;
            mHolder = holder;
            mInfo = info;
            mProgramData = programData;
        }

        @Override
        public void onClick(View v) {
            // The status is checked in order against flags 1, 2, 4 and 16. The first flag that
            // matches decides the action; if none matches, a new download starts.
            Progress progress = DownloadStatusManager.getDownloadProgressOfAny(mInfo);
            int status = progress.status;

            if (DownloadStatusManager.checkStatus(status, 1)) {
                // pending to pause
                pauseDownload();
            } else if (DownloadStatusManager.checkStatus(status, 2)) {
                // running to pause
                pauseDownload();
            } else if (DownloadStatusManager.checkStatus(status, 4)
                    && progress.id > 0) {
                // When a file path is known and the file still exists, the click does nothing.
                if (!TextUtils.isEmpty(progress.filePath)) {
                    File downloadFile = new File(progress.filePath);
                    if (!downloadFile.exists()) {
                        startDownload();
                    }
                } else {
                    // paused to resume
                    resumeDownload();
                }
            }
            else if (DownloadStatusManager.checkStatus(status, 16)) {
                // failed to restart
                restartDownload();
            } else {
                // start a new download
                int sel = PreferenceCache.getPrefAsInteger(ApplicationHelper.instance().getContext(), "key_download_quality");
                // Only a negative stored quality leads to the dialog; zero or more starts at once.
                if (sel >= 0) {
                    // already has value
                    startDownload();
                } else {
                    // show dialog to let user choose the download quality
                    SingleChoiceDialogFragment.showDownloadQualityDialog(mActivity.getFragmentManager(), mInfo, new DialogInterface.OnClickListener() {
                        Context mContext = ApplicationHelper.instance().getContext();
                        // Starts from the stored quality and is replaced by a tapped list
                        // position. For example, tapping item 1 sets mPosition to 1, and the
                        // positive button then saves 1 and starts the download. Confirming while
                        // mPosition is still negative only shows a toast.
                        int mPosition = PreferenceCache.getPrefAsInteger(mContext, "key_download_quality");

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Non-negative values are list positions; the button constants checked
                            // below are negative.
                            if (which >= 0) {
                                // position, not button
                                mPosition = which;
                                return;
                            }
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    if (mPosition < 0) {
                                        UIHelper.toastSafe(R.string.download_quality_toast);
                                    } else {
                                        PreferenceCache.put(mContext, "key_download_quality", mPosition);
                                        // DownloadClickListener.this reaches the outer listener's
                                        // method from inside the anonymous dialog listener.
                                        DownloadClickListener.this.startDownload();
                                    }
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    // do nothing
                                    break;
                            }
                        }
                    });
                }
            }
        }

        private void startDownload() {
            // Does nothing when no channel was known when this row was bound, or when no
            // program data was given.
            if (mRowChannelContent != null && mProgramData != null) {
                DownloadStatusManager.startDownload(mProgramData, mRowChannelContent);
            }
        }

        private void resumeDownload() {
            // Acts on every key the request reports, not just the group key used for the progress
            // listener; pause and restart below do the same.
            String[] groupKeys = mInfo.getAllKeys();
            for (String mKey : groupKeys) {
                DownloadStatusManager.resumeDownload(mKey);
            }
        }

        private void pauseDownload() {
            String[] groupKeys = mInfo.getAllKeys();
            for (String mKey : groupKeys) {
                DownloadStatusManager.pauseDownload(mKey);
            }
        }

        private void restartDownload() {
            String[] groupKeys = mInfo.getAllKeys();
            for (String mKey : groupKeys) {
                DownloadStatusManager.restartDownload(mKey);
            }
        }
    }

    private void removePotentialListener(ItemHolder holder) {
        String oldKey = (String) holder.mProgressBar.getTag();
        // An empty or null tag, as left by the no-download branch, skips the removal.
        if (!TextUtils.isEmpty(oldKey)) {
            DownloadStatusManager.removeProgressListener(oldKey);
        }
    }
}
