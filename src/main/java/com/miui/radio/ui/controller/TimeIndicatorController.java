/*
 * Drives a playback time indicator made of a seek bar scaled to 0..1000, a current-time label and
 * a total-time label, all filled from the playback service. Public refresh(boolean) reads
 * position, duration, buffered fraction and playing state over the service interface, then hands
 * them to the private refresh that writes the views. It returns 500 while a valid track plays or
 * is still buffering, and -1 otherwise. setService stores the service and runs one forced refresh.
 * While the user drags the bar, mUserTouch keeps polling from moving the thumb, and on release the
 * seek goes to OnProgressSeekListener as progress and max.
 */
package com.miui.radio.ui.controller;

import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.miui.fmradio.R;
import com.miui.radio.service.IRadioPlaybackService;
import com.miui.radio.ui.listener.ServiceListener;
import com.miui.radio.utils.GlobalIds;
import com.miui.radio.utils.UIHelper;
import com.xiaomi.music.util.MusicLog;

import java.util.Set;

public class TimeIndicatorController implements ServiceListener {

    static final String TAG = "TimeIndicatorController";
    private static final int REFRESH_INTERVAL = 500;
    final OnProgressSeekListener mSeekListener;
    final Context mContext;
    public final View mTimeIndicatorView;
    private final SeekBar mProgressBar;
    public final TextView mCurrentTimeTextView;
    public final TextView mTotalTimeTextView;
    private IRadioPlaybackService mService;
    /**
     * Last positive duration seen. Only setTotalTime sets it, so 0 means no duration has arrived
     * yet, and a later duration of 0 or less leaves the old value in place.
     */
    long mDuration = 0L;
    /**
     * True between onStartTrackingTouch and onStopTrackingTouch.
     */
    boolean mUserTouch = false;

    public TimeIndicatorController(View itemView, OnProgressSeekListener l) {
        mContext = itemView.getContext();
        mSeekListener = l;
        mTimeIndicatorView = itemView.findViewById(R.id.time_indicator);
        mProgressBar = (SeekBar) mTimeIndicatorView.findViewById(android.R.id.progress);
        // Per-mille resolution. For example, position 30000 of duration 120000 gives progress 250.
        mProgressBar.setMax(1000);
        mProgressBar.setOnSeekBarChangeListener(new OnSeekPlayerPositionListener());
        mProgressBar.setProgressDrawable(mContext.getResources().getDrawable(
                R.drawable.time_indicator_progress));
        mCurrentTimeTextView = (TextView) mTimeIndicatorView.findViewById(R.id.currenttime);
        mTotalTimeTextView = (TextView) mTimeIndicatorView.findViewById(R.id.totaltime);
    }

    private void refresh(long pos, long dur, float bufferedPer, boolean needRefresh, boolean isBuffering,
            boolean forceRefreshTotal) {
        MusicLog.d(TAG, "Refresh time indicator, pos=" + pos + ", dur=" + dur + ", buf=" + bufferedPer);

        if (pos >= 0) {
            // The total label is redrawn only when forced or when the duration differs from the
            // stored one. Because mDuration keeps its last positive value, a duration of 0
            // arriving after a known one redraws on every call.
            if (forceRefreshTotal || mDuration != dur) {
                setTotalTime(dur);
            }

            // This returns before the secondary progress is set, so buffering is not shown until a
            // duration is known.
            if (mDuration <= 0) {
                // No duration information
                return;
            }

            if (needRefresh) {
                mCurrentTimeTextView.setVisibility(View.VISIBLE);
            }
            // While dragging, the label shows the drag target written by onProgressChanged, so
            // polling must not overwrite it.
            if (!mUserTouch) {
                // pos is a long, so 1000 * pos does not overflow int before the division. The
                // quotient fits because pos normally stays within mDuration.
                mProgressBar.setProgress((int) (1000 * pos / mDuration));
                mCurrentTimeTextView
                        .setText(UIHelper.makeTimeString(mContext, pos, R.string.durationformatshort_padding_with_0));
            }
        } else {
            // A negative position shows the placeholder and resets the bar.
            mCurrentTimeTextView.setText("--:--");
            mProgressBar.setProgress(0);
        }
        // bufferedPer is read as a fraction, for example 0.4 gives secondary progress 400.
        mProgressBar.setSecondaryProgress((int) (bufferedPer * 1000));
    }

    public View getView() {
        return mTimeIndicatorView;
    }

    private void setTotalTime(long dur) {
        // Without a service the total label shows zero time.
        if (mService == null) {
            mTotalTimeTextView.setText(UIHelper.makeTimeString(mContext, 0, R.string.durationformatshort_padding_with_0));
            return;
        }
        // An unknown duration reads as buffering while playing, and as zero when stopped. If the
        // service call fails, the label is left unchanged.
        if (dur <= 0) {
            try {
                if (mService.isPlaying()) {
                    mTotalTimeTextView.setText(R.string.buffering);
                } else {
                    mTotalTimeTextView.setText(UIHelper.makeTimeString(mContext, 0,
                            R.string.durationformatshort_padding_with_0));
                }
            } catch (RemoteException e) {
            }
        } else {
            mDuration = dur;
            mTotalTimeTextView.setText(UIHelper.makeTimeString(mContext, dur,
                    R.string.durationformatshort_padding_with_0));
        }
    }

    /**
     * @return the delay for next refresh in ms.
     */
    public long refresh(boolean forceRefreshTotal) {
        boolean needRefresh = false;
        if (mService != null) {
            try {
                long pos = 0L, dur = 0L;
                // pos and dur stay 0 unless the service reports a valid global id.
                final boolean validTrack = GlobalIds.isValid(mService.getGlobalId());
                if (validTrack) {
                    pos = mService.position();
                    dur = mService.duration();
                }
                final float bufferedPer = mService.getBufferedPercent();
                // Polling continues for a valid track while it plays or while the buffer is below
                // 100 percent.
                needRefresh = validTrack && (mService.isPlaying() || bufferedPer < 1.0f);
                final boolean isBuffering = mService.isBlocking();
                refresh(pos, dur, bufferedPer, needRefresh, isBuffering, forceRefreshTotal);
            } catch (RemoteException e) {
            }
        }
        // With no service, or a track that is neither playing nor still buffering, this returns
        // -1.
        return needRefresh ? REFRESH_INTERVAL : -1L;
    }

    @Override
    public void handleServiceNotification(Intent intent) {
    }

    @Override
    public void getServiceActions(Set<String> set) {
    }

    @Override
    public void setService(IRadioPlaybackService radioService) {
        mService = radioService;
        // Forced, so the total label is redrawn for the new service even if the duration matches
        // the stored one.
        refresh(true);
    }

    class OnSeekPlayerPositionListener implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // This also runs for the setProgress calls made by refresh. For example, progress 250
            // with duration 120000 shows 30000 ms.
            if (mDuration > 0) {
                long newPosition = mDuration * progress / 1000;
                mCurrentTimeTextView.setText(UIHelper.makeTimeString(mContext, newPosition,
                        R.string.durationformatshort_padding_with_0));
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            mUserTouch = true;
        }

        @Override
        public void onStopTrackingTouch(SeekBar bar) {
            int pos = bar.getProgress();
            // The flag is cleared first so the next refresh resumes moving the bar.
            mUserTouch = false;
            if (mSeekListener != null) {
                int max = bar.getMax();
                // The raw progress and max (1000) are passed, leaving the listener to map them
                // onto its own position.
                mSeekListener.seek(pos, max);
            }
            if (mDuration > 0) {
                long newPosition = mDuration * pos / 1000;
                mCurrentTimeTextView.setText(UIHelper.makeTimeString(mContext, newPosition,
                        R.string.durationformatshort_padding_with_0));
            }
        }

    }

    public interface OnProgressSeekListener {
        void seek(int currentProgress, int maxProgress);
    }
}
