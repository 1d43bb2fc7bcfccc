/*
 * Binds a flat list of CompleteData with one ItemBinder, chosen by the type given at construction
 * and used for every row. Each binder call gets the adapter's id and an optional parent data
 * object. Each instance takes a distinct id from a shared counter.
 */
package com.miui.radio.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.miui.radio.data.CompleteData;
import com.miui.radio.ui.base.BaseActivity;
import com.miui.radio.ui.binder.ItemBinder;
import com.miui.radio.ui.factory.ItemFactory;
import com.xiaomi.music.volleywrapper.toolbox.ImageBuilder;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class ItemAdapter extends ArrayListAdapter {
    private int mType;
    private int mAdapterId;

    private CompleteData mData;

    private BaseActivity mActivity;
    /**
     * The shared atomic counter gives distinct ids even across threads; the first adapter gets 1,
     * the next 2.
     */
    private static final AtomicInteger mSeed = new AtomicInteger(1);

    public ItemAdapter(BaseActivity activity, int type, ImageBuilder.ImageLoader imgLoader, CompleteData data) {
        super(activity, imgLoader);
        mAdapterId = mSeed.getAndIncrement();
        mActivity = activity;
        mType = type;
        // Only this constructor sets mData; the list constructor leaves it null.
        mData = data;
    }

    /**
     * The given list is used unfiltered until swapData replaces it.
     */
    public ItemAdapter(BaseActivity activity, List<CompleteData> objects, int type, ImageBuilder.ImageLoader imgLoader) {
        super(activity, objects, imgLoader);
        mAdapterId = mSeed.getAndIncrement();
        mActivity = activity;
        mType = type;
    }

    @Override
    public View newView(BaseActivity activity, int position, ViewGroup container) {
        ItemFactory factory = ItemFactory.create();
        ItemBinder binder = factory.getBinder(mType);
        return binder.newView(activity, mInflater, position, container);
    }

    @Override
    public void bindView(View v, Context context, int position, ViewGroup container) {
        CompleteData item = getItem(position);

        // populate the view with the data
        ItemFactory factory = ItemFactory.create();
        ItemBinder binder = factory.getBinder(mType);
        // The adapter id and parent data go to the binder so it can tell which adapter and group a
        // row belongs to.
        binder.bindView(item, v, position, mType, mActivity, mImageLoader, mAdapterId, mData);
    }

    @Override
    public int getViewTypeCount() {
        // getItemViewType keeps BaseAdapter's default of 0 for every row, which lies within this
        // count.
        return 15;
    }

    /**
     * Returns the same id that is passed to the binder for each row.
     */
    public int getAdapterId() {
        return mAdapterId;
    }
}
