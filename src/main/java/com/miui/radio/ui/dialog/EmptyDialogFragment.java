/*
 * A fragment placed in a container view to show an empty or error state (loading, no network,
 * metered network, nothing to display) through EmptyLoadingView. addAsContent and removeAsContent
 * find an instance by a tag built from the container id, first in the FragmentManager and then in
 * sPending, which holds instances whose add transaction has not yet run. onAttach drops the
 * instance from sPending once the manager owns it. onCreateView inflates the layout and applies
 * the status code through setEmptyInfo. Status and listener are plain fields, so they can be set
 * before the view exists and are applied when it is created.
 */
package com.miui.radio.ui.dialog;

import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.miui.fmradio.R;
import com.miui.radio.ui.view.EmptyLoadingView;

import java.util.HashMap;

public class EmptyDialogFragment extends DialogFragment {
    public static final String TAG = "EmptyDialogFragment";
    /**
     * These are the status codes passed to addAsContent. LOADING, INVALID and any unknown value
     * leave the empty view as inflated.
     */
    public static final int INVALID = -1;
    public static final int LOADING = 0;
    public static final int NO_NETWORK_NORMAL = 1;
    public static final int METERED_NETWORK_NORMAL = 2;
    public static final int NO_NETWORK_ONLINE = 3;
    public static final int METERED_NETWORK_ONLINE = 4;
    public static final int EMPTY_CHANNEL = 5;
    public static final int EMPTY_OTHER = 6;
    public static final int NO_HISTORY = 7;
    public static final int NO_DOWNLOAD = 8;
    /**
     * Container 42 gives "EmptyDialogFragment#42". Add and remove must build the same tag to find
     * each other's instance.
     */
    public static String computeTag(int containerViewId) {
        return "EmptyDialogFragment#" + containerViewId;
    }

    public static void addAsContent(FragmentManager fm, int containerViewId, int statusCode,
            View.OnClickListener listener) {
        final String tag = computeTag(containerViewId);
        EmptyDialogFragment df = (EmptyDialogFragment) fm.findFragmentByTag(tag);
        if (df == null) {
            df = sPending.get(tag);
        }
        // An existing instance is updated and redrawn in place instead of stacking a second
        // fragment in the same container; one still waiting for its transaction draws itself.
        if (df != null) {
            df.mListener = listener;
            df.mEmptyImageFlag = statusCode;
            // mEmptyView is null until onCreateView runs, and that call applies the fields just
            // set.
            if (df.mEmptyView != null) {
                df.setEmptyInfo();
            }
        } else {
            df = new EmptyDialogFragment();
            df.mListener = listener;
            df.mEmptyImageFlag = statusCode;

            FragmentTransaction ft = fm.beginTransaction();
            ft.add(containerViewId, df, tag);
            // Allowing state loss lets this run after the activity saved its state. The
            // transaction runs later, which is why the instance is also kept in sPending.
            ft.commitAllowingStateLoss();
            sPending.put(tag, df);
        }
    }

    public static boolean removeAsContent(FragmentManager fm, int containerViewId) {
        final String tag = computeTag(containerViewId);
        Fragment f = fm.findFragmentByTag(tag);
        if (f == null) {
            // A still-pending instance is taken out of sPending and its removal is queued after
            // its add.
            f = sPending.remove(tag);
        }
        if (f == null) {
            return false;
        } else {
            FragmentTransaction ft = fm.beginTransaction();
            ft.remove(f);
            ft.commitAllowingStateLoss();
            return true;
        }
    }

    /**
     * Added ones whose transaction has not run yet, which findFragmentByTag does not find: loader
     * results that come one after another would otherwise each add another.
     */
    private static final HashMap<String, EmptyDialogFragment> sPending = new HashMap<>();

    private int mEmptyImageFlag;
    private EmptyLoadingView mEmptyView;
    private View.OnClickListener mListener;

    public EmptyDialogFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // getTag returns the tag given at add, so this clears the pending entry once the fragment
        // is attached.
        sPending.remove(getTag());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.dialog_empty_view, container, false);
        mEmptyView = (EmptyLoadingView) root.findViewById(R.id.empty_view);
        setEmptyInfo();
        return root;
    }

    /**
     * Needs mEmptyView to be set, so it is called only from onCreateView or after checking the
     * view exists.
     */
    private void setEmptyInfo(){
        switch (mEmptyImageFlag) {
            // The layout is left as inflated.
            case LOADING:
                break;
            // The NORMAL and ONLINE variants differ only in which EmptyLoadingView method they
            // call. Only the network cases receive the click listener.
            case NO_NETWORK_NORMAL:
                int noNetworkTextResId = R.string.no_network_text;
                mEmptyView.showNoNetwork(mListener, noNetworkTextResId);
                break;
            case METERED_NETWORK_NORMAL:
                int meteredNetworkTextResId = R.string.metered_network_text;
                mEmptyView.showNoNetwork(mListener, meteredNetworkTextResId);
                break;
            case NO_NETWORK_ONLINE:
                noNetworkTextResId = R.string.no_network_text;
                mEmptyView.showNoNetworkOnline(mListener, noNetworkTextResId);
                break;
            case METERED_NETWORK_ONLINE:
                meteredNetworkTextResId = R.string.metered_network_text;
                mEmptyView.showNoNetworkOnline(mListener, meteredNetworkTextResId);
                break;
            case EMPTY_CHANNEL:
                mEmptyView.showNoDisplay(
                        R.drawable.no_display_image,
                        R.string.no_display_channel_text);
                break;
            case EMPTY_OTHER:
                mEmptyView.showNoDisplay(
                        R.drawable.no_display_image,
                        R.string.no_display_other_text);
                break;
            case NO_HISTORY:
                mEmptyView.showNoDisplay(
                        R.drawable.no_display_history_image,
                        R.string.no_display_history_text);
                break;
            case NO_DOWNLOAD:
                mEmptyView.showNoDisplay(
                        R.drawable.no_display_image,
                        R.string.no_download_text);
                break;
            case INVALID:
                break;
            default:
                break;
        }
    }

}
