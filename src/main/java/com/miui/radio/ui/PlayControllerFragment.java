/*
 * A dark-themed control panel for the playing screen that pairs a PlayController for the transport
 * buttons with a TimeIndicatorController for time display and seeking. Both controllers receive
 * the service in onResumedService, which also shows or hides the time views and the next/previous
 * buttons according to the channel type. Time refresh runs as a Handler loop: refresh returns the
 * delay to the next update, and queueNextRefresh posts MSG_REFRESH only while the fragment is
 * resumed, a service is bound and the delay is positive. Seeks made on the indicator reach the
 * service through OnPlayerSeekListener.
 */
package com.miui.radio.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.miui.fmradio.R;
import com.miui.radio.service.IRadioPlaybackService;
import com.miui.radio.ui.base.BaseFragment;
import com.miui.radio.ui.controller.TimeIndicatorController;
import com.miui.radio.ui.view.PlayController;

import java.util.Set;

public class PlayControllerFragment extends BaseFragment<Object> {
    
    public static final String TAG = "PlayControllerFragment";
    private PlayController mPlayController;
    private TimeIndicatorController mTimeIndicator;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is set in onCreate, so it is chosen before onInflateView runs.
        setThemeRes(R.style.Theme_Dark_NoTitle);
    }

    public View onInflateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.radioplaying_controller_fragment, container, false);
        mPlayController = (PlayController) v.findViewById(R.id.play_control);
        // The indicator finds its views in the inflated root and reports user seeks to the
        // listener class below.
        mTimeIndicator = new TimeIndicatorController(v, new OnPlayerSeekListener());
        return v;
    }
    
    @Override
    public void onFragmentResumed() {
        super.onFragmentResumed();
        // On resume the buttons are refreshed and the time loop restarts, with refresh(false)
        // giving the first delay.
        mPlayController.updateButtons();
        queueNextRefresh(mTimeIndicator.refresh(false));
    }
    
    @Override
    public void getServiceActions(Set<String> actions) {
        super.getServiceActions(actions);
        mPlayController.getServiceActions(actions);
        // These two actions let handleServiceNotification restart the time loop when playback
        // completes or its state changes.
        actions.add("com.miui.player.playbackcomplete");
        actions.add("com.miui.player.playstatechanged");
    }
    
    @Override
    public void handleServiceNotification(Intent intent) {
        super.handleServiceNotification(intent);
        mPlayController.handleServiceNotification(intent);
        String action = intent.getAction();
        if ("com.miui.player.playbackcomplete".equals(action)
                || "com.miui.player.playstatechanged".equals(action)) {
            if (isResumed()) {
                // These notifications use refresh(true), and the returned delay is queued only
                // while resumed.
                queueNextRefresh(mTimeIndicator.refresh(true));
            }
        }
    }
    
    @Override
    protected void onResumedService(IRadioPlaybackService service) {
        super.onResumedService(service);
        mPlayController.setService(service);
        mTimeIndicator.setService(service);
        if (isResumed()) {
            queueNextRefresh(mTimeIndicator.refresh(false));
        }

        // If the remote call fails, type stays null, so a bound service gets the visible branch.
        String type = null;
        if (mService != null) {
            try {
                type = mService.getChannelType();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        // For the "Channel" type, the time views and the next/previous buttons are hidden. For
        // other types they are shown; without a service the screen keeps what it shows.
        if (TextUtils.equals(type, "Channel")) {
            mTimeIndicator.mCurrentTimeTextView.setVisibility(View.INVISIBLE);
            mTimeIndicator.mTotalTimeTextView.setVisibility(View.INVISIBLE);
            mTimeIndicator.mTimeIndicatorView.setVisibility(View.INVISIBLE);
            mPlayController.mViewNext.setVisibility(View.INVISIBLE);
            mPlayController.mViewPrev.setVisibility(View.INVISIBLE);
        } else if (mService != null) {
            mTimeIndicator.mCurrentTimeTextView.setVisibility(View.VISIBLE);
            mTimeIndicator.mTotalTimeTextView.setVisibility(View.VISIBLE);
            mTimeIndicator.mTimeIndicatorView.setVisibility(View.VISIBLE);
            mPlayController.mViewNext.setVisibility(View.VISIBLE);
            mPlayController.mViewPrev.setVisibility(View.VISIBLE);
        }
    }

    static final int MSG_REFRESH = 1;

    final Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_REFRESH: {
                    // A zero or negative delay ends the loop. The next resume, notification or
                    // service bind starts it again.
                    long next = mTimeIndicator.refresh(false);
                    if (next > 0) {
                        queueNextRefresh(next);
                    }
                    break;
                }
            }
        }
    };

    void queueNextRefresh(long delay) {
        // A message already queued before a pause still fires once, but its follow-up is dropped
        // here. Removing first keeps at most one MSG_REFRESH queued.
        if (isResumed() && mService != null) {
            if (delay > 0) {
                mHandler.removeMessages(MSG_REFRESH);
                Message msg = mHandler.obtainMessage(MSG_REFRESH);
                mHandler.sendMessageDelayed(msg, delay);
            }
        }
    }

    /**
     * This is an inner class, so it can reach the fragment's mService and mTimeIndicator.
     */
    class OnPlayerSeekListener implements TimeIndicatorController.OnProgressSeekListener {

        @Override
        public void seek(int progress, int max) {
            if (mService != null) {
                try {
                    long duration = mService.duration();
                    // The seek bar fraction is mapped onto the duration as long arithmetic. For
                    // example, duration 600000 with progress 250 of max 1000 seeks to 150000.
                    mService.seek(duration * progress / max);
                    if (!mService.isPlaying()) {
                        // refresh the indicator once while paused
                        mTimeIndicator.refresh(true);
                    }
                } catch (RemoteException e) {

                }
            }
        }
    }

}
