/*
 * Binds a group block to a layout holding an optional title bar and a nested list of items. The
 * title and option are shown or hidden through inherited checks, and the title bar shows whenever
 * either of them does. Each bind builds a new ItemAdapter over the group's sub list and UI type.
 * It also attaches fresh option and item click listeners made from this group's data.
 */
package com.miui.radio.ui.binder;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.miui.fmradio.R;
import com.miui.radio.data.CompleteData;
import com.miui.radio.ui.adapter.ItemAdapter;
import com.miui.radio.ui.base.BaseActivity;
import com.miui.radio.ui.view.NonScrollableListView;
import com.miui.radio.utils.UIHelper;
import com.xiaomi.music.volleywrapper.toolbox.ImageBuilder;

public class VerticalGroupBinder extends GroupBinder {
    /**
     * The only constructor overwrites this default with its layoutId argument.
     */
    private int mLayoutId = R.layout.vertical_list_group;

    public VerticalGroupBinder(int layoutId, int showFlag) {
        mLayoutId = layoutId;
        // Stored in the inherited mShowFlag field.
        mShowFlag = showFlag;
    }

    @Override
    protected View inflateView(Context context, LayoutInflater inflater,
                               int type, ViewGroup parent) {
        return inflater.inflate(mLayoutId, parent, false);
    }

    @Override
    protected DataBinder.ViewHolder getViewHolder(BaseActivity activity, View v) {
        return new VerticalGroupHolder(v);
    }

    @Override
    protected void configView(CompleteData data, DataBinder.ViewHolder holder, int type, int position,
                              BaseActivity activity, ImageBuilder.ImageLoader loader, CompleteData internalAdapter) {
        VerticalGroupHolder groupHolder = (VerticalGroupHolder) holder;
        boolean hasTitle = supportShowTitle(groupHolder.mTitleView, data.getTitle());
        boolean hasOption = supportShowOption(groupHolder.mOptionView, data);

        // The bar is collapsed only when both its title and its option are hidden.
        if (hasTitle || hasOption) {
            UIHelper.setViewVisibility(groupHolder.mTitleBar, View.VISIBLE);
        } else {
            UIHelper.setViewVisibility(groupHolder.mTitleBar, View.GONE);
        }

        if (hasTitle) {
            groupHolder.mTitleView.setText(data.getTitle());
            UIHelper.setViewVisibility(groupHolder.mTitleView, View.VISIBLE);
        } else {
            UIHelper.setViewVisibility(groupHolder.mTitleView, View.GONE);
        }

        if (hasOption) {
            // The listener is replaced on each bind so a reused holder acts on the current group's
            // data.
            groupHolder.mOptionView.setOnClickListener(getOnOptionClickListener(data,activity));
            UIHelper.setViewVisibility(groupHolder.mOptionView, View.VISIBLE);
        } else {
            UIHelper.setViewVisibility(groupHolder.mOptionView, View.GONE);
        }

        // A new adapter per bind means the nested list always reflects this group's sub list and
        // never a previously bound one.
        ItemAdapter adapter = new ItemAdapter(activity, data.getSubList(), data.getUIType(), loader);
        groupHolder.mListView.setAdapter(adapter);
        groupHolder.mListView.setOnItemClickListener(getOnItemClickListener(data, activity));
    }

    static class VerticalGroupHolder extends DataBinder.ViewHolder {
        public ViewGroup mTitleBar;
        public TextView mTitleView;
        public TextView mOptionView;
        public NonScrollableListView mListView;

        /**
         * Private, so only code inside VerticalGroupBinder can create holders.
         */
        private VerticalGroupHolder(View v) {
            mTitleBar = (ViewGroup) v.findViewById(R.id.group_view_title_bar);
            mTitleView = (TextView) v.findViewById(R.id.title);
            mOptionView = (TextView) v.findViewById(R.id.option);
            mListView = (NonScrollableListView) v.findViewById(R.id.list);
        }
    }
}
