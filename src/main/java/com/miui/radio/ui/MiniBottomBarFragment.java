/*
 * A compact playing bar that shows a play/pause icon, the current track name and the elapsed time,
 * all read from the bound radio playback service. Service resume, service broadcasts and becoming
 * visible each refresh the three views, but only while the fragment is not hidden. A main-thread
 * Handler re-posts the time refresh every 500 ms while playing. Hiding or pausing posts a delayed
 * MSG_CLEAR that drops the pending refresh, unless showing or resuming cancels it first. Tapping
 * the icon toggles play/pause, and tapping the title opens the playback screen when the service
 * reports a current item.
 */
package com.miui.radio.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.miui.fmradio.R;
import com.miui.radio.service.IRadioPlaybackService;
import com.miui.radio.ui.base.BaseFragment;
import com.miui.radio.utils.UIHelper;

import java.util.Set;

public class MiniBottomBarFragment extends BaseFragment<Void> {
    
    public static final String TAG = "SmallPlayingBarFragment";
    private static final boolean DEBUG = false;
    
    private static final int MSG_REFRESH = 1;
    private static final int MSG_CLEAR = 2;
    /**
     * This value is both the refresh period while playing and the grace delay before MSG_CLEAR
     * stops refreshing.
     */
    private static final int MSG_DELAY_TIME = 500;
    
    private View mPlayIcon;
    private TextView mTitle;
    private TextView mTimeIndicator;
    
    /*
     * the handler below is used for progress refresh; MSG_CLEAR stops the
     * pending refresh messages.
     */
    private final Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Each MSG_REFRESH run schedules the next one, so removing the single pending message
            // ends the loop until another refresh call starts it again.
            switch (msg.what) {
                case MSG_REFRESH: {
                    refreshTimeIndicator();
                    break;
                }
                case MSG_CLEAR: {
                    removeMessages(MSG_REFRESH);
                    break;
                }
            }
        }
    };

    /**
     * Only the icon and the title take clicks; the time indicator is for display only.
     */
    public View onInflateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.mini_bottom_bar_fragment, container, false);

        mPlayIcon = root.findViewById(R.id.play_icon);
        mTitle = (TextView) root.findViewById(R.id.title);
        mTimeIndicator = (TextView) root.findViewById(R.id.time_indicator);

        mPlayIcon.setOnClickListener(mClickListener);
        mTitle.setOnClickListener(mClickListener);

        return root;
    }
    
    @Override
    public void getServiceActions(Set<String> actions) {
        // The meta, completion and play-state actions are added on top of the base set, so
        // handleServiceNotification runs for each of them.
        super.getServiceActions(actions);
        actions.add("com.miui.player.metachanged");
        actions.add("com.miui.player.playbackcomplete");
        actions.add("com.miui.player.playstatechanged");
    }

    @Override
    protected void onResumedService(IRadioPlaybackService service) {
        super.onResumedService(service);
        if (!isHidden()) {
            // Dropping a pending MSG_CLEAR stops a quick pause and resume from killing the refresh
            // loop that refreshTimeIndicator is about to restart.
            mHandler.removeMessages(MSG_CLEAR);
            refreshPlayIcon();
            refreshTitle();
            refreshTimeIndicator();
        }
    }
    
    @Override
    public void handleServiceNotification(Intent intent) {
        // All registered actions trigger the same full refresh, and the intent's contents are not
        // read.
        if (!isHidden()) {
            refreshPlayIcon();
            refreshTitle();
            refreshTimeIndicator();
        }
    }
    
    @Override
    protected void onFragmentPaused() {
        // The clear waits 500 ms, so a resume or show inside that window can cancel it through
        // removeMessages(MSG_CLEAR).
        mHandler.sendEmptyMessageDelayed(MSG_CLEAR, MSG_DELAY_TIME);
        super.onFragmentPaused();
    }
    
    @Override
    public void onVisibilityChanged(boolean visible) {
        if (!visible) {
            mHandler.sendEmptyMessageDelayed(MSG_CLEAR, MSG_DELAY_TIME);
        } else {
            mHandler.removeMessages(MSG_CLEAR);
            refreshPlayIcon();
            refreshTitle();
            refreshTimeIndicator();
        }
        super.onVisibilityChanged(visible);
    }
    
    private void refreshPlayIcon() {
        if (mService != null) {
            try {
                // The selected state carries the playing look of the icon. If the remote call
                // fails, the icon keeps its previous state.
                mPlayIcon.setSelected(mService.isPlaying());
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }
    
    private void refreshTitle() {
        if (mService != null) {
            try {
                String title = mService.getTrackName();
                // A null or empty track name shows the click-to-play prompt instead.
                if (TextUtils.isEmpty(title)) {
                    mTitle.setText(R.string.click_to_play);
                } else {
                    mTitle.setText(title);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    private void refreshTimeIndicator() {
        if (mService != null) {
            // If a remote call fails before a value is read, that value stays at 0 or false. A
            // false isPlaying means no further refresh is queued.
            long position = 0;
            boolean isPlaying = false;
            try {
                position = mService.position();
                isPlaying = mService.isPlaying();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            String text = UIHelper.makeTimeString(getThemedContext(), position,
                    R.string.durationformatshort_padding_with_0);
            mTimeIndicator.setText(text);
            // Removing first keeps at most one refresh pending, even when notifications and timer
            // ticks both land here. For example, while playing, a tick at time t posts the next
            // one for t+500 ms.
            mHandler.removeMessages(MSG_REFRESH);
            if (isPlaying) {
                Message msg = mHandler.obtainMessage(MSG_REFRESH);
                mHandler.sendMessageDelayed(msg, MSG_DELAY_TIME);
            }
        }
    }
    
    private void togglePlayingState(){
        if (mService != null) {
            try {
                boolean isPlaying = mService.isPlaying();
                // The icon is set from the state read before the toggle. It shows the new state
                // only when a later refresh runs, such as on a playstatechanged notification.
                mPlayIcon.setSelected(isPlaying);
                if (isPlaying) {
                    mService.pause();
                } else {
                    mService.play();
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }
    
    private void clickTitle() {
        if (mService != null) {
            try {
                // The playback screen opens only when the service returns a non-null global id,
                // and the id itself is not passed along.
                Object key = mService.getGlobalId();
                if (key != null) {
                    Activity activity = getActivity();
                    Intent intent = new Intent(activity, RadioPlaybackActivity.class);
                    activity.startActivity(intent);
                    // Zero animation resources make the switch to the playback screen instant.
                    activity.overridePendingTransition(0, 0);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }
    
    private View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            switch (id) {
                case R.id.play_icon: {
                    togglePlayingState();
                    break;
                }
                case R.id.title: {
                    clickTitle();
                    break;
                }
                default:
                    break;
            }
        }
    };
}
