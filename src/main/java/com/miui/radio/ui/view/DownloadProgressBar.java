/*
 * Wraps a circular progress bar from the miui widget library and tracks a download status and a
 * progress value from 0 to 100. The constructor reads four drawable ids from styled attributes,
 * falling back to light defaults, and builds the inner bar with the pause icon. setDownloadStatus
 * swaps the inner bar's drawable sets when the status changes, and setProgress clamps the value
 * before forwarding it. The getters return the last values stored here.
 */
package com.miui.radio.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.miui.fmradio.R;

import miui.widget.CircleProgressBar;

/**
 * 进度条
 */
public class DownloadProgressBar extends LinearLayout {
    /**
     * Each status is a distinct bit from 1 to 32, but setDownloadStatus compares them as whole
     * values. STATUS_AVAILABLE has no case there, so passing it only updates the stored status.
     */
    public static final int STATUS_PENDING = 1;
    public static final int STATUS_DOWNLOADING = 1 << 1; //正在下载中
    public static final int STATUS_PAUSE = 1 << 2; //下载被暂停
    public static final int STATUS_SUCCESS = 1 << 3; //下载成功
    public static final int STATUS_FAILED = 1 << 4; //下载失败
    public static final int STATUS_AVAILABLE = 1 << 5;

    /**
     * MAX sets both the inner bar's maximum and the upper clamp in setProgress.
     */
    private static int MAX = 100;
    private static int BEGIN = 0;
    private int progress;

    /**
     * 0 matches no status, so the first call to setDownloadStatus with any status passes the
     * equality check.
     */
    private int mStatus = 0;
    private int mDrawableIdBg = R.drawable.download_progress_background_light;
    private int mDrawableIdPause = R.drawable.download_status_pause_light;
    private int mDrawableIdRetry = R.drawable.download_status_retry_light;
    private int mDrawableIdRunning = R.drawable.download_status_running_light;

    private CircleProgressBar mProgressBar;

    public DownloadProgressBar(Context context) {
        this(context, null);
    }

    public DownloadProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DownloadProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DownloadProgressBar);
        // Attribute indexes 0 to 3 override the background, pause, retry and running drawables.
        // Any attribute that is absent keeps the default set by the field initializer.
        mDrawableIdBg = a.getResourceId(0, mDrawableIdBg);
        mDrawableIdPause = a.getResourceId(1, mDrawableIdPause);
        mDrawableIdRetry = a.getResourceId(2, mDrawableIdRetry);
        mDrawableIdRunning = a.getResourceId(3, mDrawableIdRunning);
        a.recycle();

        setClickable(true);
        setFocusable(true);

        // The inner bar receives the same attrs and style, so this view's XML attributes are
        // applied to it as well.
        mProgressBar = new CircleProgressBar(context, attrs, defStyle);
        mProgressBar.setMax(MAX);
        // The arrays hold the background, the running progress drawable and the status icon. Until
        // a status is set, the icon is the pause drawable.
        mProgressBar.setDrawablesForLevels(
                new int[] { mDrawableIdBg },
                new int[] { R.drawable.download_progress_running },
                new int[] { mDrawableIdPause });
        mProgressBar.setProgress(BEGIN);

        addView(mProgressBar, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    public void setProgress(int progress) {
        // Negative values throw, and values above 100 are clamped, so 150 is stored and shown as
        // 100.
        if (progress < 0) {
            throw new IllegalArgumentException("progress not less than 0");
        }
        if (progress > MAX) {
            progress = MAX;
        }

        if (progress <= MAX) {
            this.progress = progress;
            mProgressBar.setProgress(this.progress);
        }
    }

    public void setDownloadStatus(int status) {
        // A repeated status returns early, so the drawables are not rebuilt and a repeated
        // STATUS_SUCCESS does not reset the progress again.
        if (mStatus == status) {
            return;
        }
        mStatus = status;
        switch (mStatus) {
            // Pending and downloading share the running icon.
            case STATUS_DOWNLOADING:
            case STATUS_PENDING:
                mProgressBar.setDrawablesForLevels(
                        new int[] { mDrawableIdBg },
                        new int[] { R.drawable.download_progress_running },
                        new int[] { mDrawableIdRunning });
                break;

            case STATUS_PAUSE:
                mProgressBar.setDrawablesForLevels(
                        new int[] { mDrawableIdBg },
                        new int[] { R.drawable.download_progress_running },
                        new int[] { mDrawableIdPause });
                break;

            case STATUS_SUCCESS:
                mProgressBar.setDrawablesForLevels(
                        new int[] { mDrawableIdBg },
                        new int[] { R.drawable.download_progress_running },
                        new int[] { mDrawableIdPause });
                // Success shows the pause icon set and resets progress to 0 through setProgress,
                // which updates both the stored value and the inner bar.
                setProgress(0);
                break;

            // Failure replaces both the progress drawable and the icon with their retry versions.
            case STATUS_FAILED:
                mProgressBar.setDrawablesForLevels(
                        new int[] { mDrawableIdBg },
                        new int[] { R.drawable.download_progress_failed_and_retry },
                        new int[] { mDrawableIdRetry });
                break;
        }
    }

    public int getDownloadStatus() {
        return mStatus;
    }

    public int getDownloadProgress() {
        return progress;
    }

    @Override
    public void invalidate() {
        // Invalidating the child as well means a redraw request on this view also refreshes the
        // circular bar.
        super.invalidate();
        mProgressBar.invalidate();
    }
}
