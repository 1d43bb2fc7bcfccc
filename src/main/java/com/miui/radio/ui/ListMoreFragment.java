/*
 * Variant of the list page that uses its own layout, a custom action-bar title and a page-open
 * statistic. The title bar is installed during view inflation and shows the title of the data
 * argument. Taps on it lead back or to search. The statistic sends the type, id and title of the
 * page data, which ListFragment.onCreate has already read.
 */
package com.miui.radio.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.miui.fmradio.R;
import com.miui.radio.data.CompleteData;
import com.miui.radio.ui.view.SingleLineTitleBar;
import com.miui.radio.utils.StatManager;

import miui.app.ActionBar;

public class ListMoreFragment extends ListFragment {

    private SingleLineTitleBar mTitleBar;
    private static final String PAGE_TAG = "list_more";
    public static final String TAG = "ListMoreFragment";

    @Override
    public View inflateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.list_fragment_with_bottom, container, false);
        // Set up here because inflateView is called from ListFragment.onInflateView, once the
        // host's action bar is available.
        initTitleBar();
        return view;
    }

    private void initTitleBar() {
        ActionBar actionBar = getActionBar();
        // show the custom view only
        actionBar.setDisplayOptions(16);
        actionBar.setCustomView(R.layout.single_line_title_bar);
        mTitleBar = (SingleLineTitleBar) actionBar.getCustomView();
        if (mBundle != null) {
            CompleteData data = (CompleteData) mBundle.getParcelable("data");
            mTitleBar.setTitle(data.getTitle());
        }
        mTitleBar.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Acts on the id of the tapped view; ids other than the back arrow and the icon
                // are ignored.
                int id = v.getId();
                switch (id) {
                case R.id.back_arrow:
                    pressBack();
                    break;
                case R.id.icon:
                    gotoSearchFragment();
                    break;
                }
            }
        });
    }

    @Override
    protected void statOpenPage() {
        // Nulls are reported when the page was opened without data.
        String type = null;
        String id = null;
        String name = null;
        if (mData != null) {
            type = mData.getType();
            id = mData.getId();
            name = mData.getTitle();
        }
        StatManager.statOpenPage(type, id, name, PAGE_TAG);
    }
}
