/*
 * Base for binders that render a whole group of data. newView inflates the view through the
 * subclass and stores the subclass's ViewHolder in the view's tag. bindView reads that tag back,
 * so a view must come from newView before it is bound. Visibility of the title, image, subtitle,
 * option and arrow is decided from mShowFlag bits, and both click listeners route through
 * UIFactory.handleClickByData.
 */
package com.miui.radio.ui.binder;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.miui.radio.data.CompleteData;
import com.miui.radio.data.UIFactory;
import com.miui.radio.ui.base.BaseActivity;
import com.xiaomi.music.volleywrapper.toolbox.ImageBuilder;

public abstract class GroupBinder implements DataBinder<CompleteData> {
    public static final String PARCELABLE_DATA_KEY = "data";
    // Show flag bits: 1 image, 2 title, 4 subtitle, 8 option, 0x10 right arrow
    protected int mShowFlag = 10;

    @Override
    public View newView(BaseActivity context, LayoutInflater inflater, int position, ViewGroup parent) {
        View v = inflateView(context, inflater, position, parent);
        ViewHolder holder = getViewHolder(context, v);
        v.setTag(holder);
        return v;
    }

    @Override
    public void bindView(CompleteData data, View view, int position, int type, BaseActivity context,
                         ImageBuilder.ImageLoader loader, int groupType, CompleteData groupData) {
        // The tag set in newView is the holder; groupType is dropped because group configView
        // takes no such argument.
        ViewHolder holder = (ViewHolder) view.getTag();
        configView(data, holder, position, type, context, loader, groupData);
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
        // The option also needs an id or a type other than "LiveCategory"; for example a
        // LiveCategory group with an empty id gets no option.
        return (mShowFlag & 8) != 0 && view != null
                && (!TextUtils.isEmpty(data.getId()) || !data.getType().equals("LiveCategory"));
    }

    @Override
    public boolean supportShowRightArrow(View view) {
        return (mShowFlag & 0x10) != 0 && view != null;
    }

    protected AdapterView.OnItemClickListener getOnItemClickListener(
            final CompleteData data, final BaseActivity context) {
        return new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The group data and the tapped position go to UIFactory, which picks what to
                // open.
                UIFactory.handleClickByData(data, position, context);
            }
        };
    }

    protected View.OnClickListener getOnOptionClickListener(
            final CompleteData data, final BaseActivity context) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Position -1 marks a tap on the option rather than on a grid item.
                UIFactory.handleClickByData(data, -1, context);
            }
        };
    }

    /**
     * Subclasses supply the layout, the holder and the binding; GroupBinder handles only the tag
     * plumbing.
     */
    protected abstract View inflateView(
            Context context, LayoutInflater inflater, int position, ViewGroup parent);

    protected abstract ViewHolder getViewHolder(BaseActivity context, View v);

    protected abstract void configView(
            CompleteData data, ViewHolder viewHolder, int position, int type, BaseActivity context,
            ImageBuilder.ImageLoader loader, CompleteData groupData);
}
