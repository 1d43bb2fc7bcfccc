package com.miui.radio.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miui.fmradio.R;

/**
 * The title bar of a sub page (layout single_line_title_bar): a back arrow, one line of title and
 * a search icon. A click listener set on the bar goes to the arrow and the icon, which the caller
 * tells apart by id.
 */
public class SingleLineTitleBar extends LinearLayout {
    private TextView mTitle;
    private View mBackArrow;
    private View mIcon;

    public SingleLineTitleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mTitle = (TextView) findViewById(R.id.title);
        mBackArrow = findViewById(R.id.back_arrow);
        mIcon = findViewById(R.id.icon);
    }

    public void setTitle(CharSequence title) {
        mTitle.setText(title);
    }

    public void setTitle(int resId) {
        mTitle.setText(resId);
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        mBackArrow.setOnClickListener(l);
        mIcon.setOnClickListener(l);
    }
}
