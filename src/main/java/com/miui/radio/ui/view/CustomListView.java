/*
 * Reports, after each scroll computation, whether the first and last child rows sit inside or past
 * the list's top and bottom padding edges. computeScroll lets the list run its own scrolling
 * first. compute then builds a mask from the four SCROLLING_ flags and passes it to the listener
 * given to setListener. Every report holds exactly one top flag and one bottom flag, and no report
 * is made while the list has no children or no listener.
 */
package com.miui.radio.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

public class CustomListView extends ListView {
    private static final String TAG = "CustomListView";

    /**
     * The values are single bits (1, 2, 4 and 8), so a top flag and a bottom flag can be OR-ed
     * into one mask without overlapping.
     */
    public static final int SCROLLING_INSIDE_TOP    = 1;
    public static final int SCROLLING_OUTSIDE_TOP   = SCROLLING_INSIDE_TOP << 1;
    public static final int SCROLLING_INSIDE_BOTTOM = SCROLLING_OUTSIDE_TOP << 1;
    public static final int SCROLLING_OUTSIDE_BOTTOM = SCROLLING_INSIDE_BOTTOM << 1;

    public interface Listener {
        void onScrollStateChanged(int scrollState);
    }

    private Listener mListener;

    public CustomListView(Context context) {
        this(context, null);
    }

    public CustomListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CustomListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void computeScroll() {
        super.computeScroll();
        compute();
    }

    private void compute() {
        int flag = 0;

        // top
        int paddingTop = getListPaddingTop();
        View child = getChildAt(0);
        // With no child there is no row to measure, so no callback is made. When a first child
        // exists, the last child exists too.
        if (child != null) {
            int childTop = child.getTop();
            // With 8 px of top padding, a first row whose top is at 8 counts as inside. A row
            // whose top is at -20 has been scrolled partly above the padding, so it counts as
            // outside.
            if (paddingTop <= childTop) {
                // It's scrolling inside top
                flag |= SCROLLING_INSIDE_TOP;
            } else {
                // It's scrolling outside top
                flag |= SCROLLING_OUTSIDE_TOP;
            }

            // bottom
            int paddingBottom = getListPaddingBottom();
            child = getChildAt(getChildCount() - 1);
            int childBottom = child.getBottom();
            // The last row is compared against the height minus the bottom padding. With a height
            // of 500 and a padding of 10, a row ending at 490 is inside and a row ending at 520
            // runs outside.
            if (getHeight() - paddingBottom >= childBottom) {
                // It's scrolling inside bottom
                flag |= SCROLLING_INSIDE_BOTTOM;
            } else {
                // It's scrolling outside bottom
                flag |= SCROLLING_OUTSIDE_BOTTOM;
            }

            if (mListener != null) {
                mListener.onScrollStateChanged(flag);
            }
        }
    }

    public void setListener(Listener l) {
        mListener = l;
    }
}
