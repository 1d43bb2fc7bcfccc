/*
 * Supplies CompleteData banners to a looping pager, building and binding every page with the item
 * binder that ItemFactory returns for type 0. A click on a bound page is handled by UIFactory.
 * When a page is unbound, its image request is cancelled and its bitmap cleared, so a recycled
 * page does not flash the old picture. The nested transformer keeps the leaving and entering pages
 * in place while they fade, and moves each page's image by a different amount than the page.
 */
package com.miui.radio.ui.adapter;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.miui.radio.data.CompleteData;
import com.miui.radio.data.UIFactory;
import com.miui.radio.ui.base.BaseActivity;
import com.miui.radio.ui.binder.BaseItemBinder;
import com.miui.radio.ui.binder.ItemBinder;
import com.miui.radio.ui.factory.ItemFactory;
import com.miui.radio.ui.view.LoopPagerAdapter;
import com.xiaomi.music.util.MusicLog;
import com.xiaomi.music.volleywrapper.toolbox.ImageBuilder;

public class BannerAdapter extends LoopPagerAdapter<CompleteData> {
    public static final String TAG = "BannerAdapter";
    private final BaseActivity mActivity;
    private ImageBuilder.ImageLoader mImageLoader;

    public BannerAdapter(BaseActivity activity, ImageBuilder.ImageLoader imgLoader) {
        mActivity = activity;
        mImageLoader = imgLoader;
    }

    @Override
    protected View newView(int position, ViewGroup container) {
        // Binder type 0 is used for every page, whatever the item's own UI type.
        ItemBinder binder = ItemFactory.create().getBinder(0);
        return binder.newView(mActivity, mActivity.getLayoutInflater(), position, container);
    }

    @Override
    protected void bindView(final CompleteData item, final int position, View v, ViewGroup container) {
        ItemBinder binder = ItemFactory.create().getBinder(0);
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cast on null fixes the argument's type as CompleteData.
                UIFactory.handleClickByData((CompleteData) null, item, 0, mActivity);
            }
        });
        // Where ItemAdapter passes its adapter id and parent data, this passes -1 and null; ids
        // from ItemAdapter's counter start at 1, so -1 never equals one.
        binder.bindView(item, v, position, 0, mActivity, mImageLoader, -1, null);
    }

    @Override
    protected void unbindView(View v, int position, ViewGroup container) {
        // cancel covered request
        BaseItemBinder.BaseItemHolder vh = (BaseItemBinder.BaseItemHolder) (v.getTag());
        // The tag must be the BaseItemHolder set by the binder's newView, otherwise the cast
        // throws.
        ImageBuilder.tryToCancelRequest(mImageLoader, vh.mImage, true);
        vh.mImage.setImageBitmap(null);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Pages are returned as their own key objects, so a plain identity check matches them.
        return view == object;
    }

    @Override
    protected void updateSlideWindow(ViewGroup container, int position) {
        // The window logic stays in the superclass; only logging is added.
        super.updateSlideWindow(container, position);
        MusicLog.i(TAG, "updateSlideWindow, pos=" + position);
    }

    @Override
    protected void trimSlideWindow(ViewGroup container, int position) {
        super.trimSlideWindow(container, position);
        MusicLog.i(TAG, "trimSlideWindow, pos=" + position);
    }

    public static class BannerPageTransformer implements ViewPager.PageTransformer {
        @Override
        public void transformPage(View view, float position) {
            int pageWidth = view.getWidth();
            if (position < -1) { // [-inf,-1)
                // This page is waaay off-screen to the left.
            } else if (position < -0.99) { // [-1,-0.99)

                // 负负得正
                // This page is exactly to the left of the screen.
                view.setTranslationX(pageWidth * position);
            } else if (position < 0) { // [-0.99, 0)
                // Page leaving to the left: with position -0.5 and width 1000, viewOffset is 500,
                // which undoes the pager's 500 px shift so the page stays put, alpha is 0.5, and
                // the image moves round(0.25 * 1000) = 250 px left.
                float viewOffset = Math.abs(position) * pageWidth;
                float alpha = 1 + position;
                float imageOffset = -Math.round(Math.pow(position, 2) * pageWidth);

                animate(view, viewOffset, imageOffset, alpha, alpha);
            } else if (position < 1) { // [0, 1)
                // Page coming in from the right: with position 0.5 and width 1000, viewOffset -500
                // holds it in place, alpha is 0.5, and the image sits round((1 - 0.25) * 1000) =
                // 750 px right, reaching 0 at position 0.
                float viewOffset = -position * pageWidth;
                float alpha = 1 - position;
                float imageOffset = Math.round((1 - Math.pow(alpha, 2)) * pageWidth);

                animate(view, viewOffset, imageOffset, alpha, alpha);
            } else {
                // This page is waaay off-screen to the right.
                view.setAlpha(0);           // make all invisible, prevent intercept my touch event
                view.setTranslationX(0);    // ensure it's no harm to next/pre event
            }
        }

        public void animate(View view, float viewOffset, float imageOffset, float fgAlpha, float bgAlpha) {
            BaseItemBinder.BaseItemHolder vh = (BaseItemBinder.BaseItemHolder) (view.getTag());
            // The page is made fully opaque again, undoing the zero alpha set for pages at
            // position 1 or more; the fade goes on the image only.
            view.setAlpha(1);
            view.setTranslationX(viewOffset);
            vh.mImage.setTranslationX(imageOffset);
            vh.mImage.setAlpha(fgAlpha);
        }
    }

    /**
     * 当有BannerItem数据更新时调用
     */
    public static interface OnItemUpdateListener {
        void onUpdated();
    }
}
