/*
 * Shows a grid page of further items in a category, titled from the "data" parcelable in mBundle
 * through a custom single-line action bar, and logs the page opening for statistics under the tag
 * "category_more".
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

public class CategoryMoreFragment extends GridFragment {

    public static final String TAG = "CategoryMoreFragment";
    private static final String PAGE_TAG = "category_more";

    private SingleLineTitleBar mTitleBar;

    @Override
    public View inflateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.grid_fragment, container, false);
        // The action bar is configured during inflation, before the root view is handed back.
        initTitleBar();
        return root;
    }

    private void initTitleBar() {
        ActionBar bar = getActionBar();
        bar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        bar.setCustomView(R.layout.single_line_title_bar);
        mTitleBar = (SingleLineTitleBar) bar.getCustomView();

        // When there is no bundle, no title is set.
        if (mBundle != null) {
            CompleteData data = mBundle.getParcelable("data");
            mTitleBar.setTitle(data.getTitle());
        }
        // A single click listener on the title bar switches on the view id: back arrow returns,
        // icon opens search, anything else is ignored.
        mTitleBar.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                int id = v.getId();
                switch (id) {
                    case R.id.back_arrow:
                        pressBack();
                        break;

                    case R.id.icon:
                        gotoSearchFragment();
                        break;

                    default:
                        break;
                }
            }
        });
    }

    @Override
    protected void statOpenPage() {
        // Type, id and name remain null when mData is missing, and nulls are sent.
        String type = null, id = null, name = null;
        if (mData != null) {
            type = mData.getType();
            id = mData.getId();
            name = mData.getTitle();
        }

        StatManager.statOpenPage(type, id, name, PAGE_TAG);
    }
}
