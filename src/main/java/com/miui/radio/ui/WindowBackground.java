/*
 * Sets the activity window background to a fading switch drawable under a fixed mask layer, then
 * swaps in new bitmaps reported by a BackgroundProvider. The first image comes from the provider's
 * cache, keyed by the service's album URL. The default background is used when there is no URL or
 * the service call throws. onResume and onPause add and remove this object as a provider listener,
 * so changes are received between those calls.
 */
package com.miui.radio.ui;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

import com.miui.fmradio.R;
import com.miui.radio.service.IRadioPlaybackService;
import com.miui.radio.ui.drawable.EmptyDrawable;
import com.miui.radio.ui.drawable.FadeAnimation;
import com.miui.radio.ui.drawable.SwitchDrawable;

public class WindowBackground implements BackgroundProvider.BackgroundChangedListener {
    private static final int DEFAULT_BG = R.drawable.radio_background_default;

    private final Activity mActivity;
    private SwitchDrawable mTransition;
    private final BackgroundProvider mProvider;
    private IRadioPlaybackService mService;

    public WindowBackground(Activity activity, BackgroundProvider provider, IRadioPlaybackService service) {
        mActivity = activity;
        mProvider = provider;
        mService = service;

        // Slot 0 is an empty drawable and slot 1 the starting image, which the switch drawable
        // fades in.
        Drawable[] followDrawables;
        Resources res = activity.getResources();
        try {
            if (mService.getAlbumUrl() != null) {
                followDrawables = new Drawable[2];
                followDrawables[0] = EmptyDrawable.newDrawable();
                followDrawables[1] = new BitmapDrawable(mProvider.mCache.get(mService.getAlbumUrl()));
            } else {
                followDrawables = new Drawable[2];
                followDrawables[0] = EmptyDrawable.newDrawable();
                followDrawables[1] = res.getDrawable(DEFAULT_BG);
            }

            mTransition = new SwitchDrawable(followDrawables, new FadeAnimation(300, null));
        } catch (Exception e) {
            mTransition = new SwitchDrawable(new Drawable[] {
                    EmptyDrawable.newDrawable(), res.getDrawable(DEFAULT_BG) }, new FadeAnimation(300, null));
        }

        // The mask layer is drawn on top of the switching image.
        Drawable[] layers = new Drawable[] {
                mTransition, res.getDrawable(R.drawable.radio_background_mask) };
        LayerDrawable layer = new LayerDrawable(layers);
        mActivity.getWindow().setBackgroundDrawable(layer);
    }

    public void onResume() {
        mProvider.addListener(this);
    }

    public void onPause() {
        mProvider.removeListener(this);
    }

    public void onDestroy() {
        mTransition = null;
    }

    @Override
    public void onChanged(String key, Bitmap bm) {
        // Ignored once the activity is finishing or when the bitmap is null; otherwise the new
        // image becomes the switch's next drawable.
        if (!mActivity.isFinishing() && bm != null) {
            Drawable current = new BitmapDrawable(mActivity.getResources(), bm);
            mTransition.setNextDrawable(current, true);
        }
    }
}
