/*
 * Builds the main page: two tabs in the action bar's custom view, next to a search icon, and a
 * pager below holding the online and local fragments in the same order as the tabs. Tab selection
 * and page selection each drive the other. The local fragment can report updates through a
 * listener registered under its tag, which shows a badge on the local tab; the badge is hidden
 * again when the local page is selected.
 */
package com.miui.radio.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.miui.fmradio.R;
import com.miui.radio.ui.base.BaseFragment;
import com.miui.radio.ui.listener.FragmentInterface;
import com.miui.radio.ui.view.FragmentPagerAdapter;
import com.miui.radio.ui.view.TShapeViewPager;
import com.miui.radio.ui.view.TabGroup;
import com.xiaomi.music.util.MusicLog;

import miui.app.ActionBar;

public class RadioMainFragment extends BaseFragment<Object> implements
        TabGroup.TabListener, TShapeViewPager.OnPageChangeListener {

    public static final String TAG = "RadioMainFragment";
    private static final boolean DEBUG = true;

    /**
     * These indices must match the order of the addTab calls and of the adapter's addFragment
     * calls.
     */
    private static final int INDEX_ONLINE_FRAGMENT = 0;
    private static final int INDEX_LOCAL_FRAGMENT = 1;

    private TabGroup mTabGroup;
    private TShapeViewPager mViewPager;
    private FragmentPagerAdapter mAdapter;

    public View onInflateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater
                .inflate(R.layout.radio_main_fragment, container, false);
        initTitleBar();
        initViewPager(view);
        return view;
    }

    /**
     * Replaces the action bar content with the custom title view; the online tab starts selected,
     * and the search icon opens search through gotoSearchFragment.
     */
    private void initTitleBar() {
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(R.layout.radio_main_fragment_title_bar);
        View customView = actionBar.getCustomView();
        mTabGroup = (TabGroup) customView.findViewById(R.id.group);
        View searchIcon = customView.findViewById(R.id.search_icon);
        mTabGroup.setTabLayoutRes(R.layout.radio_main_fragment_tab_view);
        mTabGroup.addTab(R.string.find_program);
        mTabGroup.addTab(R.string.my_program);
        mTabGroup.setTabListener(this);
        mTabGroup.selectTab(INDEX_ONLINE_FRAGMENT);

        searchIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoSearchFragment();
            }
        });
    }

    /**
     * The adapter uses the child fragment manager, so the pages are owned by this fragment rather
     * than by the activity.
     */
    private void initViewPager(View view) {
        mAdapter = new FragmentPagerAdapter(getThemedContext(),
                getChildFragmentManager());
        mAdapter.addFragment("OnlineMainFragment", OnlineMainFragment.class, null,
                false);
        mAdapter.addFragment("LocalMainFragment", LocalMainFragment.class, null,
                false);
        mViewPager = (TShapeViewPager) view.findViewById(R.id.view_pager);
        mViewPager.setOnPageChangeListener(this);
        mViewPager.setAdapter(mAdapter);
        // Registered under the local fragment's tag with type 2; each showUpdateIcon call makes
        // the local tab's badge visible until that page is next selected.
        addFragmentListener("LocalMainFragment", 2, new FragmentInterface.FragmentUpdateListener() {

            @Override
            public void showUpdateIcon() {
                if (DEBUG) {
                    MusicLog.d(TAG, "show update icon");
                }
                mTabGroup.setUpdatedIconVisibility(
                        INDEX_LOCAL_FRAGMENT, View.VISIBLE);
            }
        });
    }

    @Override
    public void onTabSelected(View tab, int position) {
        // A tab click moves the pager to the same index, since tabs and pages share positions.
        mViewPager.setCurrentItem(position);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset,
            int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Keeps the tab strip in step when the page changes by swiping.
        mTabGroup.selectTab(position);
        // Reaching the local page counts as seeing the update, so its badge is hidden.
        if (position == INDEX_LOCAL_FRAGMENT) {
            if (DEBUG) {
                MusicLog.d(TAG, "hide update icon");
            }
            mTabGroup.setUpdatedIconVisibility(
                    INDEX_LOCAL_FRAGMENT, View.GONE);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    protected String[] getAllChildrenFragmentTags() {
        // Tags match the names given to the pager adapter.
        return new String[] { "OnlineMainFragment", "LocalMainFragment" };
    }

    @Override
    public void onPageScrollBy(int x, int y) {
    }
}
