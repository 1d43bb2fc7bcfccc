/*
 * Base for binders that render one item, mirroring GroupBinder's newView and bindView tag
 * plumbing. Unlike GroupBinder, it passes groupType on to configView. Its option check uses only
 * the flag bit. newView must run on a view before bindView, since the holder is read back from the
 * tag.
 */
package com.miui.radio.ui.binder;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.miui.radio.data.CompleteData;
import com.miui.radio.ui.base.BaseActivity;
import com.xiaomi.music.volleywrapper.toolbox.ImageBuilder;

public abstract class ItemBinder implements DataBinder<CompleteData> {
    // Show flag bits: 1 image, 2 title, 4 subtitle, 8 option, 0x10 right arrow
    protected int mShowFlag = 23;

    @Override
    public View newView(BaseActivity context, LayoutInflater inflater, int position,
                        ViewGroup parent) {
        View v = inflateView(context, inflater, position, parent);
        ViewHolder holder = getViewHolder(context, v);
        v.setTag(holder);
        return v;
    }

    @Override
    public void bindView(CompleteData data, View view, int position, int type, BaseActivity context,
                         ImageBuilder.ImageLoader loader, int groupType, CompleteData groupData) {
        ViewHolder holder = (ViewHolder) view.getTag();
        // The holder stored by newView is read back, and groupType is passed through for
        // item-specific styling.
        configView(data, holder, position, type, context, loader, groupType, groupData);
    }

    @Override
    public boolean supportShowTitle(View view, String title) {
        return (mShowFlag & 2) != 0 && view != null
                && !TextUtils.isEmpty(title);
    }

    @Override
    public boolean supportShowImage(View view) {
        return (mShowFlag & 1) != 0 && view != null;
    }

    @Override
    public boolean supportShowSubtitle(View view, String subtitle) {
        return (mShowFlag & 4) != 0 && view != null
                && !TextUtils.isEmpty(subtitle);
    }

    @Override
    public boolean supportShowOption(View view, CompleteData data) {
        // Only the flag bit counts here; the view and the data are not examined.
        return (mShowFlag & 8) != 0;
    }

    @Override
    public boolean supportShowRightArrow(View view) {
        return (mShowFlag & 0x10) != 0 && view != null;
    }

    protected abstract View inflateView(
            Context context, LayoutInflater inflater, int position, ViewGroup parent);

    protected abstract ViewHolder getViewHolder(BaseActivity context, View v);

    protected abstract void configView(
            CompleteData data, ViewHolder viewHolder, int position, int type, BaseActivity context,
            ImageBuilder.ImageLoader loader, int groupType, CompleteData groupData);
}
