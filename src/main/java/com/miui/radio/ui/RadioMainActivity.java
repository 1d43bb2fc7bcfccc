/*
 * Hosts the radio main screen: a content fragment chosen by UIFactory from optional "data" in the
 * activity bundle, plus a bottom bar fragment in its own container. Creation also reads whether
 * metered networks may be used, starts the download status manager, which onDestroy tears down,
 * and records activity statistics. Child fragments get theme listeners from getFragmentListener,
 * search replaces the content with a sliding search fragment, and action mode hides the bottom bar
 * while it is active.
 */
package com.miui.radio.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.miui.fmradio.R;
import com.miui.radio.data.CompleteData;
import com.miui.radio.data.UIFactory;
import com.miui.radio.download.DownloadStatusManager;
import com.miui.radio.ui.base.BaseActivity;
import com.miui.radio.ui.base.BaseFragment;
import com.miui.radio.ui.base.FragmentDelegate;
import com.miui.radio.ui.listener.FragmentInterface;
import com.miui.radio.ui.listener.RadioActionModeListener;
import com.miui.radio.utils.PositionHelper;
import com.miui.radio.utils.StatManager;

import java.util.ArrayList;

public class RadioMainActivity extends BaseActivity {
    private static final String TAG = "RadioMainActivity";
    private final static boolean DEBUG = false;

    private View mBottomBarContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.radio_main_activity);
        CompleteData data = null;
        // Static flag read by every BaseFragment; an intent without the extra resets it to false.
        BaseFragment.sIsShowInMeteredNetWork = getIntent().getBooleanExtra("allow_use_metered", false);
        // The bundle may be absent, in which case UIFactory receives null data.
        if (mBundle != null) {
            data = mBundle.getParcelable("data");
        }
        FragmentDelegate.FragmentInfo info = UIFactory.getFragmentInfo(null, data, 0, this, mBundle, false);
        if (info != null) {
            addFragment(info);
        } else {
            // finish() only schedules closing, so the bottom bar and the rest of the setup below
            // still run.
            finish();
        }
        FragmentDelegate.FragmentInfo bottomBarInfo = new FragmentDelegate.FragmentInfo(NormBottomBarFragment.class.getName(),
                "NormBottomBarFragment", null, R.id.bottom_bar_container);
        addFragment(bottomBarInfo);
        mBottomBarContainer = findViewById(R.id.bottom_bar_container);
        // Paired with destroy() in onDestroy, so the manager lives as long as this activity.
        DownloadStatusManager.create();
        PositionHelper.updateAddress(this);
        StatManager.statActive(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        DownloadStatusManager.destroy();
    }

    @Override
    public FragmentInterface.FragmentBaseListener getFragmentListener(String tag, int type) {
        // Registered listeners are keyed by tag and type joined as text; for example,
        // "NormBottomBarFragment" with type 1 becomes "NormBottomBarFragment1". When none is
        // registered, type 1 falls back to a theme listener: the two bar fragments get the
        // no-title light theme and every other tag gets the plain light theme. Any other type
        // yields null. Fallbacks are created anew on each call and are not stored.
        FragmentInterface.FragmentBaseListener listener = mFragmentListeners.get(tag + type);
        if (listener == null) {
            if (type == 1) {
                if (TextUtils.equals("NormBottomBarFragment", tag) ||
                        TextUtils.equals("SmallPlayingBarFragment", tag)) {
                    return new FragmentInterface.FragmentThemeListener() {
                        @Override
                        public int getThemeRes() {
                            return R.style.Theme_Light_NoTitle;
                        }
                    };
                }
                return new FragmentInterface.FragmentThemeListener() {
                    @Override
                    public int getThemeRes() {
                        return R.style.Theme_Light;
                    }
                };
            } else {
                return null;
            }
        }
        return listener;
    }

    @Override
    protected String[] getAllFragmentTags() {
        // Tags of the two fragments added in onCreate, assuming UIFactory's content fragment uses
        // RadioMainFragment's tag.
        return new String[] { RadioMainFragment.TAG, "NormBottomBarFragment" };
    }

    @Override
    public void gotoSearchFragment() {
        Bundle args = new Bundle();
        FragmentDelegate.FragmentInfo info = new FragmentDelegate.FragmentInfo(RadioSearchMainFragment.class.getName(),
                "RadioSearchMainFragment", args, R.id.fragment_container, true);
        info.setAnimation(R.animator.slide_right_enter, R.animator.slide_left_exit, R.animator.slide_left_enter, R.animator.slide_right_exit);
        replaceFragment(info);
    }

    @Override
    public RadioActionModeListener getActionModeListener() {
        return new RadioActionModeListener() {

            @Override
            public boolean onActionItemClicked(int actionId, int[] checkedPositions) {
                return false;
            }

            @Override
            public boolean supportActionMode() {
                return true;
            }

            @Override
            public void onEnterActionMode() {
                // INVISIBLE rather than GONE keeps the bar's space in the layout while action mode
                // is on.
                mBottomBarContainer.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onExitActionMode() {
                mBottomBarContainer.setVisibility(View.VISIBLE);
            }

            @Override
            public ArrayList<Integer> getUnsupportActions() {
                return null;
            }
        };
    }

}
