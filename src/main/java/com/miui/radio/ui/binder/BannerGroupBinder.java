/*
 * Binds a group whose children appear as a looping, horizontally swiping banner with a page
 * indicator underneath. GroupBinder.newView inflates banner_group and caches the pager and
 * indicator in a BannerHolder. configView then sizes the pager from the image config of the row
 * type and builds a fresh BannerAdapter over the group's sub-list. It wires a page listener that
 * keeps the indicator in step with the pager. The adapter and the indicator count are set before
 * the pager is moved to page 1.
 */
package com.miui.radio.ui.binder;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.miui.fmradio.R;
import com.miui.radio.data.CompleteData;
import com.miui.radio.ui.BackgroundProvider;
import com.miui.radio.ui.adapter.BannerAdapter;
import com.miui.radio.ui.base.BaseActivity;
import com.miui.radio.ui.base.UIConfig;
import com.miui.radio.ui.view.LoopViewPager;
import com.miui.radio.ui.view.SeekBarIndicator;
import com.xiaomi.music.volleywrapper.toolbox.ImageBuilder;

import java.util.List;

public class BannerGroupBinder extends GroupBinder {
    @Override
    protected View inflateView(Context context, LayoutInflater inflater, int position, ViewGroup parent) {
        return inflater.inflate(R.layout.banner_group, parent, false);
    }

    @Override
    protected ViewHolder getViewHolder(BaseActivity context, View v) {
        return new BannerHolder(context, v);
    }

    @Override
    protected void configView(
            final CompleteData data, ViewHolder viewHolder, int position, int type,
            BaseActivity context, final ImageBuilder.ImageLoader loader, CompleteData groupData) {
        // The cast holds because getViewHolder below creates a BannerHolder for every view this
        // binder inflates.
        final BannerHolder bannerHolder = (BannerHolder) viewHolder;
        final List<CompleteData> items = data.getSubList();
        // Both pager dimensions come from the UIConfig image config for this row type, the same
        // lookup the item binders use for their images.
        bannerHolder.mPager.setHeight(UIConfig.getImageConfig(type).getHeight());
        bannerHolder.mPager.setWidth(UIConfig.getImageConfig(type).getWidth());
        bannerHolder.mPager.setPageTransformer(true, new BannerAdapter.BannerPageTransformer());
        // A new adapter is built on every bind, so a recycled banner row never keeps the previous
        // group's pages.
        final BannerAdapter adapter = new BannerAdapter(context, loader);
        adapter.setItems(items);

        bannerHolder.mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i2) {}

            @Override
            public void onPageSelected(int i) {
                // A zero count means the adapter has no pages, so the indicator is left untouched.
                int itemCount = getItemCount();
                if (itemCount != 0) {
                    // When looping, the adapter adds one extra page at each end
                    if (adapter.getActualCount() != adapter.getCount()) {
                        // For example, with 3 items the looping adapter reports 5 pages: page 1
                        // selects point 0 and page 3 selects point 2, while the extra pages 0 and
                        // 4 leave the indicator as it was.
                        if (i > 0 && i < itemCount - 1) {
                            bannerHolder.mIndicateView.selectSeekPoint(i - 1);
                        }
                    } else {
                        // Without the extra pages, page index and indicator point match one to
                        // one.
                        bannerHolder.mIndicateView.selectSeekPoint(i);
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {}

            int getItemCount() {
                return adapter != null ? adapter.getCount() : 0;
            }

            // Copies the current page's loaded bitmap into background provider 0, keyed by that
            // item's image URL. Nothing happens when the page view is not found, its drawable is
            // not a BitmapDrawable, or the bitmap is the pager's default placeholder.
            void updateBackgroundImage() {
                if (getItemCount() > 0) {
                    int currentItem = bannerHolder.mPager.getCurrentItem();
                    View firstView = adapter.findView(currentItem, bannerHolder.mPager);
                    if (firstView != null) {
                        ImageView firstImageView = (ImageView) firstView.findViewById(R.id.image);
                        Drawable drawable = firstImageView.getDrawable();
                        if (drawable instanceof BitmapDrawable) {
                            Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
                            if (bitmap != null && bitmap != bannerHolder.mPager.getDefaultBitmap()) {
                                CompleteData completeData = adapter.getItem(currentItem);
                                String url = completeData.getImageUrl(0, 0);
                                BackgroundProvider backgroundProvider = BackgroundProvider.getBackgroundProvider(0);
                                backgroundProvider.setBitmap(url, bitmap, false);
                            }
                        }
                    }
                }
            }
        });
        bannerHolder.mPager.setAdapter(adapter);
        // The indicator gets one point per real item rather than per adapter page, which is why
        // the looping branch above shifts the page index by one.
        bannerHolder.mIndicateView.setSeekPointCount(items.size());
        bannerHolder.mPager.setLoopEnabled(true);
        bannerHolder.mPager.setBackground(null);
        // Page 1 is the first real item once the extra leading page is present; the adapter is
        // attached earlier so the pager has pages to move to.
        bannerHolder.mPager.setCurrentItem(1);
    }

    /**
     * Caches the looping pager and its seek-point indicator, looked up by id in banner_group.
     */
    class BannerHolder extends ViewHolder {
        private LoopViewPager mPager;
        private SeekBarIndicator mIndicateView;

        private BannerHolder(BaseActivity context, View v) {
            mPager = (LoopViewPager) v.findViewById(R.id.banner_viewpager_ex);
            mIndicateView = (SeekBarIndicator) v.findViewById(R.id.banner_indicator);
        }
    }
}
