/*
 * Pager adapter that loops without end. For two or more items it stores the list with the last
 * item copied in front and the first item copied at the end, so swiping past either end lands on a
 * duplicate page. Pages are views tagged with their position and kept as children of the
 * container. destroyItem only hides a page, and instantiateItem reuses it. A second tag on each
 * view records the item it is bound to. Each instantiation binds every existing page and its copy
 * through the subclass's bindView, and trimSlideWindow unbinds all pages except one and its copy.
 */
package com.miui.radio.ui.view;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.collect.Lists;
import com.miui.fmradio.R;
import com.xiaomi.music.util.MusicLog;

import java.util.List;

public abstract class LoopPagerAdapter<T> extends PagerAdapter {
    static final String TAG = "LoopPagerAdapter";
    static final int ID_POSITION =  R.id.loop_page_adapter_pos;
    static final int ID_BIND_STATE =  R.id.loop_page_adapter_binded;

    /**
     * This is the padded list. Items A, B, C are stored as C, A, B, C, A, while zero or one item
     * is stored unchanged.
     */
    private final List<T> mItems = Lists.newArrayList();

    public void setItems(List<T> items) {
        mItems.clear();
        if (items != null) {
            int size = items.size();
            if (size <= 1) {
                mItems.addAll(items);
            } else {
                mItems.add(items.get(size - 1));
                mItems.addAll(items);
                mItems.add(items.get(0));
            }
        }
    }

    public T getItem(int index) {
        return mItems.get(index);
    }

    public int getActualCount() {
        int size = mItems.size();
        // The count subtracts the two copies, so 5 stored entries mean 3 real items. Sizes 0 and 1
        // are unpadded and returned as they are.
        return size > 2 ? size - 2 : size;
    }

    /**
     * Maps a padded position to an index in the list given to setItems. With C, A, B, C, A (count
     * 5), position 0 maps to 2 (C), position 4 maps to 0 (A) and position 2 maps to 1 (B).
     */
    public int getActualIndex(int index) {
        int count = getCount();
        if (count > 2) {
            if (index == 0) {
                index = count - 3;
            } else if (index == count - 1) {
                index = 0;
            } else {
                index -= 1;
            }
        }
        return index;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Object instantiateItem(View container, int position) {
        ViewGroup parent = (ViewGroup) container;

        // A page hidden by destroyItem is found again through its position tag and shown, instead
        // of being created anew.
        View view = findView(position, parent);

        // 第一次加载？
        if (view != null) {
            view.setVisibility(View.VISIBLE);

        } else {
            // try to create a new one
            view = newView(position, parent);
            // findView unboxes this tag on every child it checks, so every child of the container
            // must carry a position tag, or the lookup throws NullPointerException.
            view.setTag(ID_POSITION, position);

            parent.addView(view);
        }

        // 刷新窗口
        updateSlideWindow(parent, position);

        return view;
    }

    public final View findView(int position, ViewGroup parent) {
        View view = null;
        int count = parent.getChildCount();
        for (int i = 0; i < count; i++) {
            view = parent.getChildAt(i);
            if ((Integer) view.getTag(ID_POSITION) == position) {
                break;
            }
            view = null;
        }
        return view;
    }

    /**
     * 滑动窗口，优化绑定过程
     */
    protected void updateSlideWindow(ViewGroup parent, int position) {
        // Binds every position that already has a view, together with its copy; position is not
        // used and views already bound to their item are skipped.
        int count = getCount();
        if (count > 1) {
            // 滑动窗口
            for (int i = 0; i < count; i ++) {
                tryToBindView(i, parent);
            }
        }
    }

    /**
     * 滑动窗口，优化绑定过程
     */
    protected void trimSlideWindow(ViewGroup parent, int position) {
        // Keeps the given page and its copy bound and unbinds every other page together with that
        // page's copy. Copies pair symmetrically, so no unbind can reach the kept pair. With 5
        // pages and position 1, pages 1 and 4 stay bound, and 0, 2 and 3 are unbound.
        int count = getCount();
        if (count > 1) {
            // 滑动窗口
            for (int i = 0, idx = getCopyPosition(position); i < count; i ++) {
                if (i != idx && i != position) {
                    // Clean the view first
                    tryToUnbindView(i, parent);
                }
            }
        }
    }

    private void tryToBindView(int position, ViewGroup parent) {
        doBindView(position, parent);

        // Binding the duplicate as well makes a real page and its copy show the same item.
        int another = getCopyPosition(position);
        if (another >= 0) {
            doBindView(another, parent);
        }
    }

    private void doBindView(int position, ViewGroup parent) {
        View view = findView(position, parent);
        T item = mItems.get(position);
        // The bind-state tag holds the item bound, so an item is bound once until doUnbindView
        // clears it, and a page whose item setItems has replaced is bound again.
        if (view != null && view.getTag(ID_BIND_STATE) != item) {
            view.setTag(ID_BIND_STATE, item);

            bindView(item, position, view, parent);

            MusicLog.i(TAG, "do bindview, pos=" + position);
        }
    }

    private void tryToUnbindView(int position, ViewGroup parent) {
        doUnbindView(position, parent);

        int another = getCopyPosition(position);
        if (another >= 0) {
            doUnbindView(another, parent);
        }
    }

    private int getCopyPosition(int position) {
        // Pairs each copy with its real page. With 5 entries, 0 pairs with 3 and 1 pairs with 4.
        // Other positions, and lists of 0 or 1 entries, return -1.
        int idx = -1, size = mItems.size();
        if (size > 1) {
            if (position == 0) {
                idx = size - 2;
            } else if (position == size - 2) {
                idx = 0;
            } else if (position == 1) {
                idx = size - 1;
            } else if (position == size - 1) {
                idx = 1;
            }
        }
        return idx;
    }

    private void doUnbindView(int position, ViewGroup parent) {
        View view = findView(position, parent);
        // Only bound views are unbound. Clearing the tag lets doBindView bind the view again
        // later.
        if (view != null && view.getTag(ID_BIND_STATE) != null) {
            view.setTag(ID_BIND_STATE, null);

            unbindView(view, position, parent);

            MusicLog.i(TAG, "do unbindview, pos=" + position);
        }
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        View view = (View) object;
        // The view is left in the container, only hidden, so instantiateItem can find and reuse
        // it. This method does not remove it.
        view.setVisibility(View.GONE);
    }

    /**
     * newView must return a view that has no parent yet, because instantiateItem tags it and adds
     * it to the container.
     */
    abstract protected View newView(int position, ViewGroup parent);
    abstract protected void bindView(T item, int position, View view, ViewGroup parent);
    abstract protected void unbindView(View view, int position, ViewGroup parent);
}
