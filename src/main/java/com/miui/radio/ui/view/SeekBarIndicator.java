/*
 * Shows one point per page in a centred row and marks a page by making only its point selected,
 * leaving the look to the drawable's selected state.
 */
package com.miui.radio.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.miui.fmradio.R;

/**
 * A row of points, one per page, the selected one marked.
 */
public class SeekBarIndicator extends LinearLayout {

    public SeekBarIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
    }

    public void setSeekPointCount(int count) {
        // Discards the old points, so every rebuild also resets the mark to point 0.
        removeAllViews();
        int gap = getResources().getDimensionPixelSize(R.dimen.seek_point_gap);
        for (int i = 0; i < count; i++) {
            ImageView point = new ImageView(getContext());
            point.setImageResource(R.drawable.seek_point);
            point.setPadding(gap, gap, gap, gap);
            addView(point);
        }
        selectSeekPoint(0);
    }

    public void selectSeekPoint(int position) {
        // A position outside the row, such as -1, leaves every point unselected.
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setSelected(i == position);
        }
    }
}
