package com.miui.radio.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miui.fmradio.R;

/**
 * A row of tabs, each inflated from the tab layout with its title (id title) and an "updated"
 * mark (id updated). A tapped tab is selected and reported to the TabListener; selectTab only
 * shows the selection and reports nothing.
 */
public class TabGroup extends LinearLayout implements View.OnClickListener {

    public interface TabListener {
        void onTabSelected(View tab, int position);
    }

    private int mTabLayoutRes;
    private TabListener mListener;

    public TabGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTabLayoutRes(int layoutRes) {
        mTabLayoutRes = layoutRes;
    }

    public void addTab(int titleRes) {
        View tab = LayoutInflater.from(getContext()).inflate(mTabLayoutRes, this, false);
        ((TextView) tab.findViewById(R.id.title)).setText(titleRes);
        tab.findViewById(R.id.updated).setVisibility(GONE);
        tab.setOnClickListener(this);
        addView(tab);
    }

    public void setTabListener(TabListener listener) {
        mListener = listener;
    }

    public void selectTab(int position) {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setSelected(i == position);
        }
    }

    public void setUpdatedIconVisibility(int position, int visibility) {
        getChildAt(position).findViewById(R.id.updated).setVisibility(visibility);
    }

    @Override
    public void onClick(View tab) {
        int position = indexOfChild(tab);
        selectTab(position);
        if (mListener != null) {
            mListener.onTabSelected(tab, position);
        }
    }
}
