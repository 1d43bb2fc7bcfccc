/*
 * Binds one program row of a vertical list: it inflates the program item layout, caches the row's
 * child views in an ItemHolder, and on each bind sets the title and subtitle and decides whether
 * this row is the one playing. That decision combines the playback state read from ServiceHelper
 * with the parent channel's last played id. It drives the title's selected state and marquee, the
 * subtitle's selected state, the radio button's checked state and the dance bar. Rows already
 * played but not current get the activated state instead.
 */
package com.miui.radio.ui.binder;

import android.content.Context;
import android.content.res.ColorStateList;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import com.miui.fmradio.R;
import com.miui.radio.data.CompleteData;
import com.miui.radio.ui.base.BaseActivity;
import com.miui.radio.ui.base.ServiceHelper;
import com.miui.radio.ui.view.DanceBar;
import com.miui.radio.ui.view.DownloadProgressBar;
import com.miui.radio.utils.GlobalIds;
import com.miui.radio.utils.RadioUtil;
import com.xiaomi.music.volleywrapper.toolbox.ImageBuilder;

public class LocalProgramItemBinder extends ItemBinder {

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

        // Without a parent, lastCpId stays null, so the fallback branch of shouldShowPlayIndicator
        // matches only a row whose id is also null.
        String lastCpId = null;
        if(parent != null) {
            lastCpId = RadioUtil.getChannelLastPlayedId(parent);
        }
        boolean isCurrentPlaying = shouldShowPlayIndicator(data, lastCpId);
        holder.mTitle.setSelected(isCurrentPlaying);
        holder.mTitle.setEllipsize(isCurrentPlaying ? TextUtils.TruncateAt.MARQUEE : null);
        holder.mSubtitle.setSelected(isCurrentPlaying);
        holder.mButton.setChecked(isCurrentPlaying);
        // A holder can be bound again for a different row, so activated is cleared here and set
        // again only by the check at the end.
        holder.mTitle.setActivated(false);

        //设置正在播放动画
        if (isCurrentPlaying) {
            holder.mPlayIndicator.setVisibility(View.VISIBLE);

            // With a parent, the bars dance only while the service plays that parent's channel;
            // without one, they dance whenever anything is playing.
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

        // mTitle.isSelected() was just set from isCurrentPlaying, so this marks played rows other
        // than the current one.
        if (parent != null && RadioUtil.isProgramPlayed(data) && !holder.mTitle.isSelected()) {
            holder.mTitle.setActivated(true);
        }
    }


    /**
     * While the service plays the row's parent channel, a live broadcast row always matches, and
     * any other row matches only if its type is "VirtualProgram" and its global id equals the
     * current one. Otherwise the row matches when its id equals the channel's last played id. For
     * example, with playback stopped, lastCpid "42" and row id "42", the result is true.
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

            // configView never touches these two views, so every row bound by this binder keeps
            // them hidden and shows no download control.
            mProgressBar.setVisibility(View.INVISIBLE);
            mProgressHint.setVisibility(View.INVISIBLE);
        }
    }
}
