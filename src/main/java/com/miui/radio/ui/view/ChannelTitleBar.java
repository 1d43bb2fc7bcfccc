/*
 * Shows a channel group's description and cover image in a layout inflated from a fixed internal
 * resource. The constructors inflate that layout and keep its cover and description views, and
 * init must then be called to fill them from a CompleteData and an image loader.
 */
package com.miui.radio.ui.view;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.miui.fmradio.R;
import com.miui.radio.data.CompleteData;
import com.miui.radio.utils.volley.VolleyHelper;
import com.xiaomi.music.volleywrapper.toolbox.ImageBuilder;

public class ChannelTitleBar extends RelativeLayout {
    private static final String TAG = "ChannelTitleBar";

    private ImageView mCover;
    private TextView mDescript;

    public ChannelTitleBar(Context context) {
        this(context, null);
    }

    public ChannelTitleBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ChannelTitleBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Inflating with this view as the root attaches the layout's children directly under this
        // bar, which is why findViewById below can find them.
        LayoutInflater.from(context).inflate(R.layout.channel_title_bar_internal, this);
        mCover = (ImageView) findViewById(R.id.cover);
        mDescript = (TextView) findViewById(R.id.descript);
    }

    /**
     * The description view is hidden when the group's description is null or empty, rather than
     * left as a blank line. The cover is requested at the pixel size given by the two cover
     * dimension resources, and no request is made when the group returns no URL for that size.
     */
    public void init(CompleteData group, ImageBuilder.ImageLoader loader) {
        String desc = group.getDesc();
        if (!TextUtils.isEmpty(desc)) {
            mDescript.setText(desc);
        } else {
            mDescript.setVisibility(GONE);
        }

        // 下载封面
        Resources cs = getContext().getResources();
        int width = cs.getDimensionPixelSize(R.dimen.channel_title_bar_cover_width);
        int heigh = cs.getDimensionPixelSize(R.dimen.channel_title_bar_cover_height);
        String url = group.getCoverUrl(width, heigh);
        if (!TextUtils.isEmpty(url)) {
            VolleyHelper.requestItemImage(mCover, width, heigh, loader, url, true);
        }
    }
}
