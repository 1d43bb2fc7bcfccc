/*
 * Binds a button-like item that shows only a title. It reuses BaseItemBinder's layout inflation
 * and the show flag given to the constructor. configView sets just the title text and its
 * visibility. The image, subtitle and arrow views keep whatever the layout declares.
 */
package com.miui.radio.ui.binder;

import android.view.View;
import android.widget.TextView;

import com.miui.fmradio.R;
import com.miui.radio.data.CompleteData;
import com.miui.radio.ui.base.BaseActivity;
import com.miui.radio.utils.UIHelper;
import com.xiaomi.music.volleywrapper.toolbox.ImageBuilder;

public class ButtonItemBinder extends BaseItemBinder {

    public ButtonItemBinder(int layoutResId, int showFlag) {
        super(layoutResId, showFlag);
    }

    @Override
    protected ViewHolder getViewHolder(BaseActivity context, View v) {

        return new ItemViewHolder(context, v);
    }

    @Override
    protected void configView(CompleteData data, ViewHolder viewHolder, int position,
                              int type, BaseActivity context, ImageBuilder.ImageLoader loader, int groupType,
                              CompleteData groupData) {
        // The cast holds because getViewHolder above always creates an ItemViewHolder.
        ItemViewHolder holder = (ItemViewHolder) viewHolder;
        if (supportShowTitle(holder.mTitle, data.getTitle())) {
            holder.mTitle.setText(data.getTitle());
            UIHelper.setViewVisibility(holder.mTitle, View.VISIBLE);
        } else {
            UIHelper.setViewVisibility(holder.mTitle, View.GONE);
        }
    }

    private static class ItemViewHolder extends BaseItemHolder {
        /**
         * This field shadows BaseItemHolder.mTitle; both come from the same id, and configView
         * reads this one.
         */
        public TextView mTitle;

        public ItemViewHolder(BaseActivity context, View v) {
            super(context, v);
            mTitle = (TextView) v.findViewById(R.id.title);
        }
    }
}
