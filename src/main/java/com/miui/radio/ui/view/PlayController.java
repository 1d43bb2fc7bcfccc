/*
 * Previous, play/pause and next controls bound to an IRadioPlaybackService. Drawables and spacing
 * come from the PlayController styled attributes; a button with no drawable is hidden, and the
 * item padding decides whether prev and next sit beside the pause button or at the parent's edges.
 * Clicks and play-state broadcasts act only once setService has supplied a service; until then
 * clicks do nothing and the toggle keeps its pause drawable.
 */
package com.miui.radio.ui.view;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.RemoteException;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.miui.fmradio.R;
import com.miui.radio.service.IRadioPlaybackService;
import com.miui.radio.ui.listener.ServiceListener;

import java.util.Set;

public class PlayController extends RelativeLayout implements ServiceListener,
        View.OnClickListener {
    static final String TAG = "PlayController";

    private Drawable mDrawableNext;
    private Drawable mDrawablePrev;
    private Drawable mDrawablePlay;
    private Drawable mDrawablePause;
    private int mItemPadding;
    public ImageView mViewNext;
    public ImageView mViewPrev;
    private ImageView mViewPause;

    private IRadioPlaybackService mService;

    public PlayController(Context context) {
        this(context, null);
    }

    public PlayController(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PlayController(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.PlayController);
        // The numbers are positions in the PlayController styleable; a missing attribute yields
        // null and hides that button, and the toggle's visibility follows the pause drawable only.
        mDrawableNext = a.getDrawable(1);
        mDrawablePrev = a.getDrawable(0);
        mDrawablePlay = a.getDrawable(3);
        mDrawablePause = a.getDrawable(2);
        // Zero or a negative value selects the edge-aligned layout below.
        mItemPadding = a.getDimensionPixelOffset(4, 0);
        a.recycle();

        initButtons();
    }

    private void initButtons() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.radio_play_controller, this, true);

        mViewNext = (ImageView) findViewById(R.id.next);
        mViewPrev = (ImageView) findViewById(R.id.prev);
        mViewPause = (ImageView) findViewById(R.id.pause);

        mViewNext.setVisibility(mDrawableNext != null ? View.VISIBLE : View.GONE);
        mViewNext.setImageDrawable(mDrawableNext);
        mViewNext.setOnClickListener(this);

        mViewPrev.setVisibility(mDrawablePrev != null ? View.VISIBLE : View.GONE);
        mViewPrev.setImageDrawable(mDrawablePrev);
        mViewPrev.setOnClickListener(this);

        mViewPause.setVisibility(mDrawablePause != null ? View.VISIBLE : View.GONE);
        mViewPause.setImageDrawable(mDrawablePause);
        mViewPause.setOnClickListener(this);

        RelativeLayout.LayoutParams ivParamsPrev = (RelativeLayout.LayoutParams) mViewPrev
                .getLayoutParams();
        RelativeLayout.LayoutParams ivParamsNext = (RelativeLayout.LayoutParams) mViewNext
                .getLayoutParams();

        // Example: a padding of 24px places prev 24px to the left of pause and next 24px to its
        // right; with 0 they are pinned to the parent's left and right edges.
        if (mItemPadding > 0) {
            ivParamsPrev.rightMargin = mItemPadding;
            ivParamsPrev.addRule(RelativeLayout.LEFT_OF, R.id.pause);

            ivParamsNext.leftMargin = mItemPadding;
            ivParamsNext.addRule(RelativeLayout.RIGHT_OF, R.id.pause);
        } else {
            ivParamsPrev.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

            ivParamsNext.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        }

        updateButtons();
    }

    @Override
    public void getServiceActions(Set<String> actions) {
        // These are the two actions handleServiceNotification reacts to; both only refresh the
        // toggle icon.
        actions.add("com.miui.player.playbackcomplete");
        actions.add("com.miui.player.playstatechanged");
    }

    @Override
    public void handleServiceNotification(Intent intent) {
        final String action = intent.getAction();
        if ("com.miui.player.playbackcomplete".equals(action)
                || "com.miui.player.playstatechanged".equals(action)) {
            updateButtons();
        }
    }

    @Override
    public void setService(IRadioPlaybackService service) {
        mService = service;
        updateButtons();
    }

    public void updateButtons() {
        if (mService != null) {
            try {
                // A RemoteException leaves the icon as it was.
                mViewPause.setImageDrawable(mService.isPlaying() ? mDrawablePause : mDrawablePlay);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (mService != null) {
            try {
                // Any view other than next or prev counts as the toggle, which asks the service
                // for its state before choosing pause or play.
                if (v == mViewNext) {
                    mService.next();
                } else if (v == mViewPrev) {
                    mService.prev();
                } else if (mService.isPlaying()) {
                    mService.pause();
                } else {
                    mService.play();
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

}
