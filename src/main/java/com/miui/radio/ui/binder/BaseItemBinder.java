/*
 * Binds a single list or grid item made of an image, a title, a subtitle and a right arrow, each
 * shown or hidden by ItemBinder's show flag and by whether the data has text for it. configView
 * first cancels any image request still attached to a recycled view. It then starts a new one
 * through the static setImageConfig. Other binders also call setImageConfig to size an ImageView
 * and load a cover image.
 */
package com.miui.radio.ui.binder;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.miui.fmradio.R;
import com.miui.radio.data.CompleteData;
import com.miui.radio.ui.base.BaseActivity;
import com.miui.radio.ui.base.UIConfig;
import com.miui.radio.utils.UIHelper;
import com.miui.radio.utils.volley.VolleyHelper;
import com.xiaomi.music.volleywrapper.toolbox.DataContainer;
import com.xiaomi.music.volleywrapper.toolbox.ImageBuilder;

public class BaseItemBinder extends ItemBinder {
    private final int mLayoutId;

    /**
     * Keeps ItemBinder's default flag 23, which allows image, title, subtitle and right arrow but
     * no option.
     */
    public BaseItemBinder(int layoutResId) {
        mLayoutId = layoutResId;
    }

    public BaseItemBinder(int layoutResId, int showFlag) {
        mLayoutId = layoutResId;
        mShowFlag = showFlag;
    }

    @Override
    protected View inflateView(Context context, LayoutInflater inflater, int position, ViewGroup parent) {
        return inflater.inflate(mLayoutId, parent, false);
    }

    @Override
    protected ViewHolder getViewHolder(BaseActivity context, View v) {
        return new BaseItemHolder(context, v);
    }

    @Override
    protected void configView(CompleteData data, ViewHolder viewHolder, int position, int type,
                              BaseActivity context, ImageBuilder.ImageLoader loader, int groupType,
                              CompleteData groupData) {
        BaseItemHolder holder = (BaseItemHolder) viewHolder;
        String title = data.getTitle();
        if (supportShowTitle(holder.mTitle, title)) {
            holder.mTitle.setText(data.getTitle());
            UIHelper.setViewVisibility(holder.mTitle, View.VISIBLE);
        } else {
            UIHelper.setViewVisibility(holder.mTitle, View.GONE);
        }
        String subtitle = data.getSubtitle();
        if (supportShowSubtitle(holder.mSubtitle, subtitle)) {
            holder.mSubtitle.setText(subtitle);
            // With a subtitle shown, the title is held to one line; without one, a shown title is
            // given two lines instead.
            holder.mTitle.setSingleLine(true);
            UIHelper.setViewVisibility(holder.mSubtitle, View.VISIBLE);
        } else {
            UIHelper.setViewVisibility(holder.mSubtitle, View.GONE);
            if (supportShowTitle(holder.mTitle, title)) {
                holder.mTitle.setSingleLine(false);
                holder.mTitle.setLines(2);
            }
        }
        // This runs before the image check, so a recycled view's pending request is cancelled even
        // when the image is then hidden.
        cancelPotentialRequest(holder.mImage);
        if (supportShowImage(holder.mImage)) {
            setImageConfig(type, holder.mImage, loader, data);
        } else {
            UIHelper.setViewVisibility(holder.mImage, View.GONE);
        }
        if (supportShowRightArrow(holder.mRightArrow)) {
            UIHelper.setViewVisibility(holder.mRightArrow, View.VISIBLE);
        } else {
            UIHelper.setViewVisibility(holder.mRightArrow, View.GONE);
        }

    }

    /**
     * Convenience overload that loads the cover with no listener; the image is set by
     * VolleyHelper's default path.
     */
    public static void setImageConfig(
            int type, final ImageView imageView, ImageBuilder.ImageLoader loader, CompleteData data) {
        setImageConfig(type, imageView, loader, data, null);
    }

    /**
     * Sets the ImageView to the width and height of the image config for the type and shows its
     * default image. It then requests the data's cover URL at that exact size. When a listener is
     * given, it is handed to VolleyHelper with the request.
     */
    public static void setImageConfig(
            int type, final ImageView imageView, ImageBuilder.ImageLoader loader,
            CompleteData data, ImageBuilder.ImageListener listener) {
        UIConfig.ImageConfig imageConfig = UIConfig.getImageConfig(type);
        int width = imageConfig.getWidth();
        int height = imageConfig.getHeight();
        // The layout params are changed in place and then set back so the view lays out again at
        // the configured size.
        ViewGroup.LayoutParams lp = imageView.getLayoutParams();
        lp.width = width;
        lp.height = height;
        imageView.setLayoutParams(lp);
        // The placeholder stays in place until the request delivers a bitmap.
        imageView.setImageResource(imageConfig.getDefaultImage());
        if (listener != null) {
            VolleyHelper.requestItemImage(
                    imageView, width, height, loader, data.getCoverUrl(width, height), false, listener);
        } else {
            VolleyHelper.requestItemImage(
                    imageView, width, height, loader, data.getCoverUrl(width, height), false);
        }
        UIHelper.setViewVisibility(imageView, View.VISIBLE);
    }

    /**
     * Treats the view's tag as the DataContainer of an earlier image request and cancels that
     * request. A recycled view therefore does not later receive the previous item's bitmap; a null
     * tag is skipped.
     */
    private void cancelPotentialRequest(View view) {
        if (view != null) {
            DataContainer<Bitmap> dataContainer = null;
            if (view != null) {
                Object tag = view.getTag();
                dataContainer = (DataContainer<Bitmap>) tag;
            }
            if (dataContainer != null) {
                dataContainer.cancelRequest();
            }
        }
    }

    /**
     * Public and non-final so subclasses such as ButtonItemBinder can extend it with their own
     * lookups.
     */
    public static class BaseItemHolder extends ViewHolder {
        public ImageView mImage;
        public TextView mTitle;
        public TextView mSubtitle;
        public ImageView mRightArrow;

        public BaseItemHolder(BaseActivity context, View v) {
            mImage = (ImageView) v.findViewById(R.id.image);
            mTitle = (TextView) v.findViewById(R.id.title);
            mSubtitle = (TextView) v.findViewById(R.id.subtitle);
            mRightArrow = (ImageView) v.findViewById(R.id.right_arrow);
        }
    }
}
