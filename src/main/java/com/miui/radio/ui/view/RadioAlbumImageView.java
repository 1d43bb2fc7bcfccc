package com.miui.radio.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.animation.AnimationUtils;

import com.miui.fmradio.R;

/**
 * The album art of the playback screen: an image switcher that fades to each new bitmap.
 */
public class RadioAlbumImageView extends MemorySaveImageSwitcher {

    public RadioAlbumImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setInAnimation(AnimationUtils.loadAnimation(context, android.R.anim.fade_in));
        setOutAnimation(AnimationUtils.loadAnimation(context, android.R.anim.fade_out));
        setImageLayout(R.layout.radio_album_image);
    }

    /**
     * Shows the bitmap at the next frame, from any thread.
     */
    public void setImageBitmapAsync(final Bitmap bitmap) {
        post(new Runnable() {
            @Override
            public void run() {
                setImageBitmap(bitmap);
            }
        });
    }
}
