/*
 * Serves an ordered list of page descriptions (tag, fragment class, arguments) to a ViewPager as
 * fragments. instantiateItem and destroyItem queue their add, attach or detach on one shared
 * transaction, which finishUpdate commits and runs at once. Pages leaving the pager are detached,
 * not removed, so a returning page gets its old fragment back by tag. getItemPosition maps a
 * fragment to the current index of its tag, which lets inserted pages shift the others without
 * rebuilding them.
 */
package com.miui.radio.ui.view;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * Pages of fragments: each page is created in the pager under exactly the tag it was added with,
 * and found again by that tag when the pager asks for it a second time.
 */
public class FragmentPagerAdapter extends PagerAdapter {
    private final Context mContext;
    private final FragmentManager mFragmentManager;
    private final ArrayList<Page> mPages = new ArrayList<Page>();
    /**
     * Open from the first instantiate or destroy of an update until finishUpdate, and null
     * otherwise.
     */
    private FragmentTransaction mCurTransaction;

    private static class Page {
        final String mTag;
        final Class<?> mClass;
        final Bundle mArgs;

        Page(String tag, Class<?> clazz, Bundle args) {
            mTag = tag;
            mClass = clazz;
            mArgs = args;
        }
    }

    public FragmentPagerAdapter(Context context, FragmentManager fm) {
        mContext = context;
        mFragmentManager = fm;
    }

    /**
     * Adds a page at the end, or in front of the others when atFront.
     */
    public void addFragment(String tag, Class<?> clazz, Bundle args, boolean atFront) {
        addFragment(tag, clazz, args, atFront ? 0 : mPages.size());
    }

    /**
     * index must be between 0 and the page count, otherwise ArrayList.add throws
     * IndexOutOfBoundsException.
     */
    void addFragment(String tag, Class<?> clazz, Bundle args, int index) {
        mPages.add(index, new Page(tag, clazz, args));
        notifyDataSetChanged();
    }

    /**
     * Linear scan in which the first match wins, so a duplicate tag resolves to its earliest page;
     * TextUtils.equals also accepts null tags. POSITION_NONE tells the pager that the fragment no
     * longer has a page.
     */
    int getItemPositionByTag(String tag) {
        for (int i = 0; i < mPages.size(); i++) {
            if (TextUtils.equals(mPages.get(i).mTag, tag)) {
                return i;
            }
        }
        return POSITION_NONE;
    }

    @Override
    public int getCount() {
        return mPages.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        if (mCurTransaction == null) {
            mCurTransaction = mFragmentManager.beginTransaction();
        }
        Page page = mPages.get(position);
        // The tag is the only key, so a fragment detached by an earlier destroyItem is reattached
        // instead of built again.
        Fragment fragment = mFragmentManager.findFragmentByTag(page.mTag);
        if (fragment != null) {
            mCurTransaction.attach(fragment);
        } else {
            fragment = Fragment.instantiate(mContext, page.mClass.getName(), page.mArgs);
            // Needs a real container id; RadioViewPagerContainer gives its pager one with
            // generateViewId.
            mCurTransaction.add(container.getId(), fragment, page.mTag);
        }
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        if (mCurTransaction == null) {
            mCurTransaction = mFragmentManager.beginTransaction();
        }
        mCurTransaction.detach((Fragment) object);
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (mCurTransaction != null) {
            // Committing while allowing state loss avoids an exception after the activity has
            // saved its state. Executing pending transactions right away creates the fragment
            // views before isViewFromObject compares them.
            mCurTransaction.commitAllowingStateLoss();
            mCurTransaction = null;
            mFragmentManager.executePendingTransactions();
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return ((Fragment) object).getView() == view;
    }

    @Override
    public int getItemPosition(Object object) {
        // Example: with pages [a, b], adding c in front moves fragment b's tag to index 2, which
        // the pager then uses.
        return getItemPositionByTag(((Fragment) object).getTag());
    }
}
