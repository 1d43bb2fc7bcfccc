/*
 * Binds the "more" cell of a category grid: a fixed layout with a title and an image. The title is
 * always set from the data, with no show-flag check. The image is sized and requested through
 * BaseItemBinder.setImageConfig with a listener. That listener places the loaded bitmap itself and
 * makes the image visible.
 */
package com.miui.radio.ui.binder;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.miui.fmradio.R;
import com.miui.radio.data.CompleteData;
import com.miui.radio.ui.base.BaseActivity;
import com.miui.radio.utils.UIHelper;
import com.xiaomi.music.volleywrapper.toolbox.DataContainer;
import com.xiaomi.music.volleywrapper.toolbox.ImageBuilder;

public class CategoryMoreItemBinder extends ItemBinder {

    @Override
    protected ViewHolder getViewHolder(BaseActivity context, View v) {

        return new ItemHolder(context, v);
    }

    @Override
    protected View inflateView(Context context, LayoutInflater inflater, int position, ViewGroup parent) {
        return inflater.inflate(R.layout.grid_view_item_category_more, parent, false);
    }

    @Override
    protected void configView(
            CompleteData data, ViewHolder viewHolder, int position, int type,
            BaseActivity context, ImageBuilder.ImageLoader loader, int groupType, CompleteData groupData) {
        final ItemHolder holder = (ItemHolder) viewHolder;
        // Unlike BaseItemBinder, the title is set without consulting supportShowTitle, so an empty
        // title still clears the text.
        holder.mTitle.setText(data.getTitle());

        // Keep the image hidden until the bitmap has loaded
        UIHelper.setViewVisibility(holder.mImage, View.GONE);
        final ImageView image = holder.mImage;
        // Passing a listener makes VolleyHelper call back here instead of filling the view itself.
        BaseItemBinder.setImageConfig(type, image, loader, data, new ImageBuilder.ImageListener() {
            @Override
            public void onResponse(DataContainer<Bitmap> dataContainer, boolean isImmediate) {
                // The bitmap from the container is placed directly on the captured ImageView and
                // the view is shown.
                Bitmap bitmap = dataContainer.getData();
                image.setImageBitmap(bitmap);
                UIHelper.setViewVisibility(image, View.VISIBLE);
            }

            @Override
            public void onErrorResponse(VolleyError error) {}
        });
    }

    /**
     * Caches the image, title and mask views of grid_view_item_category_more.
     */
    private static class ItemHolder extends ViewHolder {
        public ImageView mImage;
        public TextView mTitle;
        public ImageView mMask;

        public ItemHolder(BaseActivity context, View v) {
            mImage = (ImageView) v.findViewById(R.id.image);
            mTitle = (TextView) v.findViewById(R.id.title);
            mMask = (ImageView) v.findViewById(R.id.mask);
        }
    }
}
