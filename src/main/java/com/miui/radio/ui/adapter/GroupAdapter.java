/*
 * Lists the sub-items of one CompleteData group as channel rows. Each row shows a title, a
 * subtitle, an updated marker, an optional right arrow and an image that BaseItemBinder sets up
 * for the item's UI type. getView inflates a row with a ViewHolder tag only when no recycled view
 * is given, then binds the item at that position. swapData sets the group and showRightArrow
 * changes a flag bit; both refresh the list.
 */
package com.miui.radio.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.miui.fmradio.R;
import com.miui.radio.data.CompleteData;
import com.miui.radio.ui.base.BaseActivity;
import com.miui.radio.ui.binder.BaseItemBinder;
import com.xiaomi.music.volleywrapper.toolbox.ImageBuilder;

import java.util.List;

public class GroupAdapter extends BaseAdapter {
    private CompleteData mGroup;

    private LayoutInflater mInflater;
    private BaseActivity mActivity;
    private ImageBuilder.ImageLoader mImageLoader;

    /**
     * Only bit 0x10 is read in this code, and the default 0x13 has it set, so arrows show until
     * showRightArrow(false) is called.
     */
    protected int mShowFlag = 0x13;   // 0x10 shows the right arrow

    public GroupAdapter(BaseActivity activity, ImageBuilder.ImageLoader imgLoader) {
        super();
        mActivity = activity;
        mInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mImageLoader = imgLoader;
    }

    /**
     * Caches the row's child views so each bind avoids repeated findViewById lookups.
     */
    static class ViewHolder {
        public final ImageView mImage;
        public final TextView mTitle;
        public final TextView mSubtitle;
        public final ImageView mUpdated;
        public final View mRightArrow;

        public ViewHolder(View rootView) {
            mImage = (ImageView) rootView.findViewById(R.id.image);
            mTitle = (TextView) rootView.findViewById(R.id.title);
            mSubtitle = (TextView) rootView.findViewById(R.id.subtitle);
            mUpdated = (ImageView) rootView.findViewById(R.id.updated);
            mRightArrow = rootView.findViewById(R.id.right_arrow);
        }
    }

    @SuppressWarnings("unused")
    public View newView(Context context, int position, ViewGroup container) {
        // attachToRoot is false because the list attaches the row itself; the container only
        // supplies layout params.
        View v = mInflater.inflate(R.layout.vertical_list_item_channel, container, false);
        ViewHolder vh = new ViewHolder(v);
        v.setTag(vh);
        return v;
    }

    @SuppressWarnings("unused")
    public void bindView(View v, int position, Context context, CompleteData item) {
        // Relies on the ViewHolder tag set in newView.
        ViewHolder vh = (ViewHolder) v.getTag();
        vh.mTitle.setText(item.getTitle());
        vh.mSubtitle.setText(item.getSubtitle());

        // 数据更新
        if (item.hasUpdated()) {
            vh.mUpdated.setVisibility(View.VISIBLE);
        } else {
            vh.mUpdated.setVisibility(View.GONE);
        }

        // Both branches set visibility because a recycled row keeps its last item's state; for
        // example, 0x13 & 0x10 is nonzero so the arrow shows, while 0x03 & 0x10 is 0 so it is
        // hidden.
        if ((mShowFlag & 0x10) != 0) {
            vh.mRightArrow.setVisibility(View.VISIBLE);
        } else {
            vh.mRightArrow.setVisibility(View.GONE);
        }

        int UIType = item.getUIType();
        // The image's setup depends on the item's UI type, not on this adapter.
        BaseItemBinder.setImageConfig(UIType, vh.mImage, mImageLoader, item);
    }

    @Override
    public int getCount() {
        // A missing group or a missing sub-list gives zero rows.
        return (mGroup != null && mGroup.getSubList() != null) ? mGroup.getSubList().size() : 0;
    }

    @Override
    public Object getItem(int position) {
        // A position at or past the end gives null instead of throwing.
        return (mGroup != null && mGroup.getSubList() != null && position < mGroup.getSubList().size())
                ? mGroup.getSubList().get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        if (v == null) {
            v = this.newView(mActivity, position, parent);
        }

        Object item = this.getItem(position);
        this.bindView(v, position, mActivity, (CompleteData) item);
        return v;
    }

    public void swapData(CompleteData newData) {
        // The same group instance may have changed in place, so the list is still refreshed.
        if (mGroup == newData) {
            notifyDataSetChanged();
        } else {
            mGroup = newData;
            notifyDataSetChanged();
        }
    }

    public CompleteData getData() {
        return mGroup;
    }

    public void showRightArrow(boolean showRightArrow) {
        if (showRightArrow) {
            mShowFlag |= 0x10;
        } else {
            // Clears only the arrow bit, for example 0x13 becomes 0x03, and leaves the other bits
            // unchanged.
            mShowFlag &= ~0x10;
        }
        notifyDataSetChanged();
    }
}
