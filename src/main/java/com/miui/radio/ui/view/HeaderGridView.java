/*
 * Wraps the caller's adapter in FixedViewAdapter, which orders positions as header rows, then item
 * cells padded to whole rows, then footer rows. Each fixed row costs columns() positions.
 * Arithmetic on columns() maps every position to an item, a header or footer container, or a blank
 * cell. Header and footer changes, and changes reported by the wrapped adapter through its
 * observer, all notify the wrapper so the grid asks again. Containers are measured to the grid's
 * inner width, while blank cells copy the height of their row's first cell.
 */
package com.miui.radio.ui.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;

import java.util.ArrayList;

/**
 * A grid with full-width header and footer rows. Each header or footer takes a whole row, that is
 * getNumColumns() adapter positions: the first shows the view across the grid, the others are
 * empty. The items' last row is filled up with empty cells so that footers start a row.
 */
public class HeaderGridView extends GridView {

    /**
     * mContainer is what the grid shows; mView is kept so removeFooterView can find the entry,
     * mData is returned by getItem and mSelectable by isEnabled.
     */
    private static class FixedView {
        View mView;
        ViewGroup mContainer;
        Object mData;
        boolean mSelectable;
    }

    private final ArrayList<FixedView> mHeaders = new ArrayList<FixedView>();
    private final ArrayList<FixedView> mFooters = new ArrayList<FixedView>();
    private final FixedViewAdapter mWrapper = new FixedViewAdapter();
    /** Set from the constructor of GridView too, so it takes no initial value here. */
    private int mRequestedColumns;

    public HeaderGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Headers always carry null data and are always selectable.
     */
    public void addHeaderView(View v) {
        mHeaders.add(newFixedView(v, null, true));
        mWrapper.notifyDataSetChanged();
    }

    public void addFooterView(View v) {
        addFooterView(v, null, true);
    }

    public void addFooterView(View v, Object data, boolean isSelectable) {
        mFooters.add(newFixedView(v, data, isSelectable));
        mWrapper.notifyDataSetChanged();
    }

    /**
     * Compares by identity with the view that was passed in, not with its container, and removes
     * only the first match.
     */
    public boolean removeFooterView(View v) {
        for (int i = 0; i < mFooters.size(); i++) {
            if (mFooters.get(i).mView == v) {
                mFooters.remove(i);
                mWrapper.notifyDataSetChanged();
                return true;
            }
        }
        return false;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // The wrapper takes the adapter before GridView does, so the first count GridView reads
        // already includes it.
        mWrapper.setAdapter(adapter);
        super.setAdapter(mWrapper);
    }

    private FixedView newFixedView(View v, Object data, boolean selectable) {
        FixedView info = new FixedView();
        info.mView = v;
        info.mData = data;
        info.mSelectable = selectable;
        // The view is placed inside a new container, so a view that already has a parent makes
        // addView throw IllegalStateException.
        info.mContainer = new FullWidthLayout(getContext());
        info.mContainer.addView(v);
        return info;
    }

    @Override
    public void setNumColumns(int numColumns) {
        // Kept apart from GridView's own column count so the wrapper knows the column count before
        // layout.
        mRequestedColumns = numColumns;
        super.setNumColumns(numColumns);
    }

    /**
     * A requested value of 0 or AUTO_FIT (-1) falls back to the laid-out count, never below 1, so
     * the divisions below never divide by zero.
     */
    private int columns() {
        return mRequestedColumns > 0 ? mRequestedColumns : Math.max(1, getNumColumns());
    }

    /** Lays its view out across the whole grid, not only its own cell. */
    private class FullWidthLayout extends FrameLayout {
        FullWidthLayout(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Ignores the one-cell width spec that GridView passes and forces the grid's full
            // inner width, so the container spans every column from the first column's left edge.
            int width = HeaderGridView.this.getMeasuredWidth() - HeaderGridView.this.getPaddingLeft()
                    - HeaderGridView.this.getPaddingRight();
            super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
        }
    }

    /** An empty cell as tall as the first cell of its row. */
    private class EmptyCell extends View {
        private final int mRowStart;

        EmptyCell(Context context, int rowStart) {
            super(context);
            mRowStart = rowStart;
            setVisibility(INVISIBLE);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // mRowStart is an adapter position; subtracting the first visible position turns it
            // into a child index. The height is 0 when that child is not on screen or is this cell
            // itself.
            View first = getChildAt(mRowStart - getFirstVisiblePosition());
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec),
                    first != null && first != this ? first.getMeasuredHeight() : 0);
        }
    }

    private class FixedViewAdapter extends BaseAdapter {
        private ListAdapter mAdapter;
        private final DataSetObserver mObserver = new DataSetObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                notifyDataSetInvalidated();
            }
        };

        void setAdapter(ListAdapter adapter) {
            if (mAdapter != null) {
                mAdapter.unregisterDataSetObserver(mObserver);
            }
            mAdapter = adapter;
            if (adapter != null) {
                adapter.registerDataSetObserver(mObserver);
            }
            notifyDataSetChanged();
        }

        private int itemCount() {
            // A null adapter counts as zero items.
            return mAdapter == null ? 0 : mAdapter.getCount();
        }

        /** The items' positions, their last row filled up. */
        private int itemCells() {
            int cols = columns();
            // Rounds up to whole rows: 7 items in 3 columns give (7 + 2) / 3 * 3 = 9.
            return (itemCount() + cols - 1) / cols * cols;
        }

        @Override
        public int getCount() {
            // Example: 1 header, 1 footer, 3 columns and 7 items give (1 + 1) * 3 + 9 = 15
            // positions.
            return (mHeaders.size() + mFooters.size()) * columns() + itemCells();
        }

        /** The header or footer at this position, or null for an item or an empty cell. */
        private FixedView fixedViewAt(int position) {
            int cols = columns();
            int headerCells = mHeaders.size() * cols;
            if (position < headerCells) {
                // Only the first column of a header row hosts the header; with 3 columns, position
                // 3 is header 1 and position 4 is a blank cell.
                return position % cols == 0 ? mHeaders.get(position / cols) : null;
            }
            // Offset from the first footer position; a negative offset lies among the items. In
            // the example above, footers start at 3 + 9 = 12.
            int footer = position - headerCells - itemCells();
            if (footer >= 0) {
                return footer % cols == 0 ? mFooters.get(footer / cols) : null;
            }
            return null;
        }

        /** The adapter's position of an item, or -1. */
        private int itemPosition(int position) {
            int item = position - mHeaders.size() * columns();
            // Padding positions after the last item (10 and 11 in the example) give -1 and become
            // blank cells.
            return item >= 0 && item < itemCount() ? item : -1;
        }

        @Override
        public Object getItem(int position) {
            int item = itemPosition(position);
            if (item >= 0) {
                return mAdapter.getItem(item);
            }
            FixedView fixed = fixedViewAt(position);
            return fixed != null ? fixed.mData : null;
        }

        @Override
        public long getItemId(int position) {
            int item = itemPosition(position);
            return item >= 0 ? mAdapter.getItemId(item) : -1;
        }

        @Override
        public boolean hasStableIds() {
            return mAdapter != null && mAdapter.hasStableIds();
        }

        @Override
        public boolean areAllItemsEnabled() {
            // False because fixed rows and padding cells include positions that are not enabled.
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            int item = itemPosition(position);
            if (item >= 0) {
                return mAdapter.isEnabled(item);
            }
            FixedView fixed = fixedViewAt(position);
            return fixed != null && fixed.mSelectable;
        }

        @Override
        public int getViewTypeCount() {
            // Only the wrapped adapter's types are declared; fixed views and blank cells report
            // IGNORE_ITEM_VIEW_TYPE, so GridView neither recycles them nor hands them back as
            // convertView.
            return mAdapter == null ? 1 : mAdapter.getViewTypeCount();
        }

        @Override
        public int getItemViewType(int position) {
            int item = itemPosition(position);
            return item >= 0 ? mAdapter.getItemViewType(item) : IGNORE_ITEM_VIEW_TYPE;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int item = itemPosition(position);
            if (item >= 0) {
                return mAdapter.getView(item, convertView, parent);
            }
            FixedView fixed = fixedViewAt(position);
            if (fixed != null) {
                return fixed.mContainer;
            }
            int cols = columns();
            // A new cell is made each time because ignored types are not recycled; in 3 columns,
            // position 10 gets a row start of 9.
            return new EmptyCell(parent.getContext(), position / cols * cols);
        }
    }
}
