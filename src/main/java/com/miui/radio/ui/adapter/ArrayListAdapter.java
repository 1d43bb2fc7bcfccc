/*
 * Base list adapter that holds a list of CompleteData and leaves row creation and binding to
 * subclasses through newView and bindView. getView inflates a new row only when no recycled view
 * is passed, then binds it every time, so bindView must reset all per-item state. swapData with a
 * different list stores a filtered copy without hidden items. Lists passed to a constructor, or
 * the same list passed again to swapData, are used as given.
 */
package com.miui.radio.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.google.common.collect.Lists;
import com.miui.radio.data.CompleteData;
import com.miui.radio.ui.base.BaseActivity;
import com.xiaomi.music.volleywrapper.toolbox.ImageBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * ArrayListAdapter means that an adapter proxies a view with an  ArrayList
 */
public abstract class ArrayListAdapter extends BaseAdapter {
    private BaseActivity mActivity;
    protected List<CompleteData> mObjects;
    protected LayoutInflater mInflater;
    protected ImageBuilder.ImageLoader mImageLoader;

    public ArrayListAdapter(BaseActivity activity, ImageBuilder.ImageLoader imgLoader) {
        super();
        init(activity, new ArrayList<CompleteData>(), imgLoader);
    }

    public ArrayListAdapter(BaseActivity activity, CompleteData[] objects, ImageBuilder.ImageLoader imgLoader) {
        super();
        // Arrays.asList returns a fixed-size view backed by the array, so the list cannot grow or
        // shrink, and writes to the array show in the adapter.
        init(activity, Arrays.asList(objects), imgLoader);
    }

    public ArrayListAdapter(BaseActivity activity, List<CompleteData> objects, ImageBuilder.ImageLoader imageLoader) {
        super();
        init(activity, objects, imageLoader);
    }

    private void init(BaseActivity activity, List<CompleteData> objects, ImageBuilder.ImageLoader imageLoader) {
        mActivity = activity;
        mObjects = objects;
        // The inflater is fetched once here so subclasses can use mInflater in newView.
        mInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mImageLoader = imageLoader;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the list view shows no rows instead of failing.
        return mObjects != null ? mObjects.size() : 0;
    }

    @Override
    public CompleteData getItem(int position) {
        // Only null is guarded; an out-of-range position still throws from List.get.
        return mObjects != null ? mObjects.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so ids shift when items are added, removed or filtered out.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        if (v == null) {
            v = this.newView(mActivity, position, parent);
        }
        this.bindView(v, mActivity, position, parent);
        return v;
    }

    public void swapData(List<CompleteData> newObjects) {
        // Passing the current list only triggers a refresh and skips filtering, so items hidden in
        // place stay visible.
        if (mObjects == newObjects) {
            notifyDataSetChanged();
        } else {
            List<CompleteData> filtedData = filterData(newObjects);
            mObjects = filtedData;
            notifyDataSetChanged();
        }
    }

    /**
     * Keeps only items whose isHidden is false, in order; for example a, hidden b, c gives a, c.
     * newObjects must not be null, because the for-each loop would throw.
     */
    private List<CompleteData> filterData(List<CompleteData> newObjects) {
        List<CompleteData> result = Lists.newArrayList();
        for (CompleteData item : newObjects) {
            if (!item.isHidden()) {
                result.add(item);
            }
        }
        return result;
    }

    /**
     * Returns the stored list itself, not a copy.
     */
    public List<CompleteData> getDatas() {
        return mObjects;
    }

    public abstract View newView(BaseActivity activity, int position, ViewGroup parent);

    public abstract void bindView(View v, Context activity, int position, ViewGroup parent);
}
