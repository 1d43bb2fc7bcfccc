/*
 * Binds a group row that shows an optional title bar above a grid of the group's sub-items. The
 * layout and column count come from the constructor. GroupBinder's show flag decides whether the
 * title and the option view appear. configView hides the whole title bar only when both are off.
 * It then fills a NonScrollableGridView through a fresh ItemAdapter and sends item taps to
 * UIFactory.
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
import com.miui.radio.ui.base.UIConfig;
import com.miui.radio.ui.view.NonScrollableGridView;
import com.miui.radio.utils.UIHelper;
import com.xiaomi.music.volleywrapper.toolbox.ImageBuilder;

public class BaseGroupBinder extends GroupBinder {
    private final int mLayoutId;
    private final int mNumColumn;

    /**
     * Leaves mShowFlag at the GroupBinder default of 10, so only the title and the option can ever
     * show.
     */
    public BaseGroupBinder(int layoutResId, int column) {
        mLayoutId = layoutResId;
        mNumColumn = column;
    }

    /**
     * showFlag replaces the default bits; for example 2 allows the title but never the option.
     */
    public BaseGroupBinder(int layoutResId, int column, int showFlag) {
        mLayoutId = layoutResId;
        mNumColumn = column;
        mShowFlag = showFlag;
    }

    @Override
    protected View inflateView(Context context, LayoutInflater inflater, int position, ViewGroup parent) {
        return inflater.inflate(mLayoutId, parent, false);
    }

    @Override
    protected ViewHolder getViewHolder(BaseActivity context, View v) {
        return new BaseGridHolder(v);
    }

    @Override
    protected void configView(CompleteData data,
                              ViewHolder viewHolder, int position, int type,
                              BaseActivity context, ImageBuilder.ImageLoader loader, CompleteData groupData) {
        BaseGridHolder gridHolder = (BaseGridHolder) viewHolder;

        boolean supportTitle = supportShowTitle(gridHolder.mTitleView, data.getTitle());
        boolean supportOption = supportShowOption(gridHolder.mOptionView, data);
        // The bar stays visible if either part shows, so a group with an empty title but a valid
        // option still gets its bar.
        if (supportTitle || supportOption) {
            UIHelper.setViewVisibility(gridHolder.mTitleBar, View.VISIBLE);
        } else {
            UIHelper.setViewVisibility(gridHolder.mTitleBar, View.GONE);
        }
        if (supportTitle) {
            gridHolder.mTitleView.setText(data.getTitle());
            UIHelper.setViewVisibility(gridHolder.mTitleView, View.VISIBLE);
        } else {
            UIHelper.setViewVisibility(gridHolder.mTitleView, View.GONE);
        }
        if (supportOption) {
            // The option click passes the group data with position -1 to UIFactory.
            gridHolder.mOptionView.setOnClickListener(getOnOptionClickListener(data, context));
            UIHelper.setViewVisibility(gridHolder.mOptionView, View.VISIBLE);
            UIHelper.expandViewTouchDelegate(gridHolder.mOptionView);
        } else {
            UIHelper.setViewVisibility(gridHolder.mOptionView, View.GONE);
        }
        gridHolder.mGridView.setNumColumns(mNumColumn);
        // Grid spacing reuses the right and bottom margins of the image config for this type, so
        // spacing changes with the item image style.
        int horizontalMargin = UIConfig.getImageConfig(type).getMarginRight();
        int verticalMargin = UIConfig.getImageConfig(type).getMarginBottom();
        gridHolder.mGridView.setHorizontalSpacing(horizontalMargin);
        gridHolder.mGridView.setVerticalSpacing(verticalMargin);
        // A new adapter on each bind renders the sub-list with the same type and image loader as
        // the group.
        final ItemAdapter adapter = new ItemAdapter(context, data.getSubList(), type, loader);
        gridHolder.mGridView.setAdapter(adapter);
        // A tap sends the group data and the tapped grid position to UIFactory, which decides the
        // action.
        gridHolder.mGridView.setOnItemClickListener(getOnItemClickListener(data, context));
    }

    /**
     * Any id missing from the chosen layout leaves its field null; the supportShow checks then
     * treat that part as hidden.
     */
    static class BaseGridHolder extends ViewHolder {
        ViewGroup mTitleBar;
        TextView mOptionView;
        TextView mTitleView;
        NonScrollableGridView mGridView;

        private BaseGridHolder(View v) {
            mTitleBar = (ViewGroup) v.findViewById(R.id.group_view_title_bar);
            mTitleView = (TextView) v.findViewById(R.id.title);
            mOptionView = (TextView) v.findViewById(R.id.option);
            mGridView = (NonScrollableGridView) v.findViewById(R.id.list);
        }
    }
}
