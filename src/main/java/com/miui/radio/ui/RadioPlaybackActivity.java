/*
 * Runs the now-playing screen: a controller fragment, plus a pager that at first holds only the
 * album fragment. When the album fragment reports its first image, the callback from
 * getAlbumImageListener adds the list fragment as a second page with the current channel data and
 * local flag. It then listens to page changes, so a divider line fades with scrolling. Titles come
 * from the playback service on resume and on track-change broadcasts, the favorite button toggles
 * state for the current channel, and a WindowBackground fed by background provider 1 follows the
 * activity lifecycle.
 */
package com.miui.radio.ui;

import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.View;
import android.widget.TextView;

import com.miui.fmradio.R;
import com.miui.radio.data.CompleteData;
import com.miui.radio.service.IRadioPlaybackService;
import com.miui.radio.ui.base.BaseActivity;
import com.miui.radio.ui.base.FragmentDelegate;
import com.miui.radio.ui.listener.RadioActionModeListener;
import com.miui.radio.ui.view.FragmentPagerAdapter;
import com.miui.radio.ui.view.RadioViewPagerContainer;
import com.miui.radio.ui.view.TShapeViewPager;
import com.miui.radio.utils.Favorite;
import com.miui.radio.utils.StatManager;
import com.miui.radio.utils.UIHelper;

import java.util.ArrayList;

public class RadioPlaybackActivity extends BaseActivity implements View.OnClickListener, TShapeViewPager.OnPageChangeListener {

    private static final String TAG = "RaidoPlaybackActivity";

    public static final String CHANNEL_TYPE = "channel_type";

    /**
     * Arguments shared by the controller, album and list fragments; the album callback adds "data"
     * and "local_flag" to it just before the list fragment is added.
     */
    private Bundle mBundle;

    private RadioViewPagerContainer mViewPagerContainer;

    private TextView mProgramTitle;

    private TextView mChanelTitle;

    private TextView mFavorite;

    private View mBack;

    private CompleteData mBaseUiData; // 当前正在播放的频道带过来的数据

    private WindowBackground mWindowBackground;

    /**
     * Favorite state of the current channel; refreshed on each service resume and toggled by the
     * favorite button.
     */
    private Favorite mFavoriteState = new Favorite();

    private Favorite.OnFavoriteChangeListener mOnFavoriteChangeListener = new Favorite.OnFavoriteChangeListener() {
        // When the channel is a favorite, the button is selected and offers to unfavorite;
        // otherwise it offers to favorite.
        @Override
        public void onFavoriteChange(boolean favorite) {
            mFavorite.setSelected(favorite);
            mFavorite.setText(favorite ? R.string.unfavorite : R.string.favorite);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.playback_activity);
        initActionBar();
        mBundle = new Bundle();

        FragmentDelegate.FragmentInfo playback = new FragmentDelegate.FragmentInfo(PlayControllerFragment.class.getName(),
                "PlayControllerFragment", mBundle, R.id.nowplaying_controller_fragment);
        addFragment(playback);

        mViewPagerContainer = (RadioViewPagerContainer) findViewById(R.id.radio_view_pager_container);
        FragmentPagerAdapter adapter = new FragmentPagerAdapter(this, getFragmentManager());
        mViewPagerContainer.setAdapter(adapter);
        mViewPagerContainer.addFragment(RadioAlbumFragment.TAG, RadioAlbumFragment.class, mBundle, 0);
        mFavoriteState.setListener(mOnFavoriteChangeListener);
        StatManager.statActive(false);
    }

    private void initActionBar() {
        mBack = findViewById(R.id.back);
        mBack.setOnClickListener(this);

        mChanelTitle = (TextView) findViewById(R.id.title);
        mProgramTitle = (TextView) findViewById(R.id.sub_title);

        mFavorite = (TextView) findViewById(R.id.favorite);
        mFavorite.setClickable(true);
        mFavorite.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered here and unregistered in onPause, so broadcasts arrive only while the screen
        // is resumed.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.miui.player.metachanged");
        filter.addAction("com.miui.player.playbackcomplete");
        filter.addAction("com.miui.radio.first_program");
        registerReceiver(mServiceRecevier, filter);
    }

    @Override
    protected void onResumedService(IRadioPlaybackService service) {
        super.onResumedService(service);
        // null on disconnect: the screen keeps what it shows
        if (mService == null) {
            return;
        }
        refreshTrackInfo();
        try {
            // On RemoteException the previous channel data is kept (null on the first resume), and
            // the favorite refresh uses that.
            mBaseUiData = new CompleteData(mService.getChannelId(), 
                    mService.getChanelName(), 
                    mService.getChannelType(), 
                    mService.getAlbumUrl());
        } catch (RemoteException e) {
        }
        mFavoriteState.refresh(mBaseUiData);
        // Built once, with the service from the first resume, and resumed on every later one.
        if (mWindowBackground == null) {
            mWindowBackground = new WindowBackground(this, BackgroundProvider.getBackgroundProvider(1), mService);
        }
        mWindowBackground.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mWindowBackground != null) {
            mWindowBackground.onPause();
        }
        // Must stay paired with the registration in onResume; unregistering a receiver that is not
        // registered throws.
        unregisterReceiver(mServiceRecevier);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mWindowBackground != null) {
            mWindowBackground.onDestroy();
        }
    }

    @Override
    protected String[] getAllFragmentTags() {
        return new String[] { "PlayControllerFragment", RadioAlbumFragment.TAG, "ListFragment" };
    }

    private void refreshTrackInfo() {
        if (mService != null) {
            try {
                mChanelTitle.setText(mService.getChanelName());
                mProgramTitle.setText(mService.getTrackName());
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    private BroadcastReceiver mServiceRecevier = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.miui.player.metachanged".equals(action)) {
                String what = intent.getStringExtra("other");
                // Only track changes refresh the titles; other kinds of meta change are ignored.
                if ("meta_changed_track".equals(what)) {
                    refreshTrackInfo();
                }
            } else if ("com.miui.player.playbackcomplete".equals(action)) {
                // Playback-complete and first-program notices only show a toast.
                UIHelper.toastSafe(R.string.no_program);
            } else if ("com.miui.radio.first_program".equals(action)) {
                UIHelper.toastSafe(R.string.first_program);
            }
        }
    };

    @Override
    public void onClick(View v) {
        if (v == mBack) {
            animatorToFinish();
        } else if (v == mFavorite) {
            mFavoriteState.changeState(mBaseUiData);
        }
    }

    @Override
    public void onBackPressed() {
        FragmentManager mFm = getFragmentManager();
        // With nothing on the fragment back stack, back closes the screen through animatorToFinish
        // instead of the default transition.
        if (mFm.getBackStackEntryCount() == 0) {
            animatorToFinish();
        } else {
            super.onBackPressed();
        }
    }

    public void animatorToFinish() {
        finish();
        // Called right after finish() so that these two animations replace the default exit
        // transition.
        overridePendingTransition(R.animator.push_static, R.animator.push_down_out);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // During a drag, position is the left of the two visible pages. With the album at index 0,
        // dragging 30% toward the list gives alpha 0.3. With the album at index 1, offset 0.3
        // gives alpha 0.7, falling to 0 as the album fills the screen.
        float alpha = getAlbumIndex() == position ? positionOffset : 1 - positionOffset;
        mViewPagerContainer.setLineAlpha(alpha);
    }

    @Override
    public void onPageSelected(int position) {
        int albumIndex = getAlbumIndex();
        // The line is hidden on the album page and fully shown on any other page.
        mViewPagerContainer.setLineAlpha(position == albumIndex ? 0 : 1);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
    
    @Override
    public void onPageScrollBy(int scrollState, int scrollDirection) {
        
    }

    /**
     * Handed to the album fragment on attach; its callback runs once, after the first album image
     * is set.
     */
    public RadioAlbumFragment.AlbumImageReturnedListener getAlbumImageListener() {
        return new RadioAlbumFragment.AlbumImageReturnedListener() {
            @Override
            public void onAlbumImageReturned() {
                mBundle.putParcelable("data", mBaseUiData);
                // The line starts hidden, matching the album page that is showing.
                mViewPagerContainer.setLineAlpha(0);
                try {
                    // A RemoteException leaves "local_flag" unset in the bundle.
                    boolean isLocal = mService.getLocalFlag();
                    mBundle.putBoolean("local_flag", isLocal);
                } catch (RemoteException e) {
                }
                mViewPagerContainer.addFragment("ListFragment", ListFragment.class, mBundle, 0);
                // The page listener is attached only now, after the list page exists, so alpha
                // changes start once there is a second page.
                mViewPagerContainer.setOnPageChangeListener(RadioPlaybackActivity.this);
                mViewPagerContainer.selectSeekPoint(getAlbumIndex());
            }
        };
    }

    private int getAlbumIndex() {
        // Looks the album page up by its tag, so the scroll callbacks above do not depend on a
        // fixed page index.
        return mViewPagerContainer.getItemPositionByTag(RadioAlbumFragment.TAG);
    }

    @Override
    public RadioActionModeListener getActionModeListener() {
        // Action mode is not supported on this screen: every callback is empty or returns false.
        return new RadioActionModeListener() {

            @Override
            public boolean supportActionMode() {
                return false;
            }

            @Override
            public void onExitActionMode() {
            }

            @Override
            public void onEnterActionMode() {
            }

            @Override
            public ArrayList<Integer> getUnsupportActions() {
                return null;
            }

            @Override
            public boolean onActionItemClicked(int actionId, int[] checkedPosition) {
                return false;
            }
        };
    }

}
