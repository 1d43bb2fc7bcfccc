/*
 * An embedded list page for online programmes that supplies its own layout and reports each page
 * open to StatManager under the "online_main" tag.
 */
package com.miui.radio.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.miui.fmradio.R;
import com.miui.radio.utils.StatManager;

public class OnlineMainFragment extends EmbedListFragment {
    public static final String TAG = "OnlineMainFragment";
    private static final String PAGE_TAG = "online_main";

    @Override
    public View inflateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.online_main_fragment, container, false);
    }
    
    @Override
    protected void statOpenPage() {
        // The page tag is passed as both the first and the last argument, with the display name in
        // between.
        StatManager.statOpenPage(PAGE_TAG, null, "发现节目", PAGE_TAG);
    }
}
