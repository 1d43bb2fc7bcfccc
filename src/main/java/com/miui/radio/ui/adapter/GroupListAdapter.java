/*
 * Shows a list of groups. For each row it picks a GroupBinder from GroupFactory by the item's UI
 * type, which serves both as the view type and as the binder key. Rows are for display only and
 * report themselves disabled to the list.
 */
package com.miui.radio.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.miui.radio.data.CompleteData;
import com.miui.radio.ui.base.BaseActivity;
import com.miui.radio.ui.binder.GroupBinder;
import com.miui.radio.ui.factory.GroupFactory;
import com.xiaomi.music.volleywrapper.toolbox.ImageBuilder;

public class GroupListAdapter extends ArrayListAdapter {
    protected BaseActivity mActivity;

    public GroupListAdapter(BaseActivity activity, ImageBuilder.ImageLoader imgLoader) {
        super(activity, imgLoader);
        mActivity = activity;
    }

    @Override
    public View newView(BaseActivity activity, int position, ViewGroup container) {
        // Android requires view types from 0 to getViewTypeCount() - 1, so UI types must stay
        // below 15 for rows to be recycled correctly.
        int viewType = this.getItemViewType(position);
        GroupFactory factory = GroupFactory.create();
        GroupBinder binder = factory.getBinder(viewType);
        return binder.newView(activity, mInflater, position, container);
    }

    @Override
    public void bindView(View v, Context activity, int position, ViewGroup container) {
        int viewType = this.getItemViewType(position);
        CompleteData item = getItem(position);

        // populate the view with the data
        GroupFactory factory = GroupFactory.create();
        GroupBinder binder = factory.getBinder(viewType);
        // No adapter id or parent data are passed, so -1 and null are given.
        binder.bindView(item, v, position, viewType, mActivity, mImageLoader, -1, null);
    }

    @Override
    public int getItemViewType(int position) {
        // getItem does not guard against a null list, so this needs a list that is present and a
        // position within it.
        return getItem(position).getUIType();
    }

    @Override
    public int getViewTypeCount() {
        return 15;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        // Disabled rows are not selectable or clickable as list items; views inside a row can
        // still handle their own clicks.
        return false;
    }
}
