/*
 * Shows the album image of what the playback service is currently playing, with the view scaled
 * down from a large layout size to the normal one. Each time the service is resumed, updateAlbum
 * reads the service's update version and album URL. When something changed, or the host listener
 * is still waiting, it loads the image through Volley; for an empty URL it instead posts a message
 * that decodes the bundled default image on the handler. Loaded images are also stored in
 * background provider 1, keyed by URL or by DEFALUT_IMAGE, and the host's
 * AlbumImageReturnedListener fires once, on the first image set, and is then dropped.
 */
package com.miui.radio.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.VolleyError;
import com.miui.fmradio.R;
import com.miui.radio.service.IRadioPlaybackService;
import com.miui.radio.ui.base.BaseFragment;
import com.miui.radio.ui.base.FragmentDelegate;
import com.miui.radio.ui.view.RadioAlbumImageView;
import com.miui.radio.utils.ApplicationHelper;
import com.miui.radio.utils.BitmapHelper;
import com.miui.radio.utils.volley.VolleyHelper;
import com.xiaomi.music.util.MusicLog;
import com.xiaomi.music.volleywrapper.toolbox.DataContainer;
import com.xiaomi.music.volleywrapper.toolbox.ImageBuilder;

/**
 * A single view fragment to show the current radio album
 */
public class RadioAlbumFragment extends BaseFragment<Object> {
    public static final String TAG = "RadioAlbumFragment";

    /**
     * Key under which the default image is handed to background provider 1 when the service
     * reports no album URL.
     */
    static final String DEFALUT_IMAGE = "default_image";

    /**
     * Callback to the hosting activity; it runs at most once, after the first album or default
     * image is set, because the field is cleared right after the call.
     */
    public interface AlbumImageReturnedListener {
        void onAlbumImageReturned();
    }

    // Image containers
    private RadioAlbumImageView mImageAlbum;

    private Runnable mFirstInRunnable;
    private Handler mMainHandler;

    private View mToolBar;

    /**
     * Non-null only from attach to a RadioPlaybackActivity until the first image is set; while
     * non-null it makes updateAlbum reload even if the service version is unchanged.
     */
    private AlbumImageReturnedListener mAlbumListener;
    private int mAlbumSize;
    private int mAlbumLargeSize;

    /**
     * Scale and vertical shift that make a view laid out at the large album size display at the
     * normal size and position; both are computed in onInflateView and applied in onLoadHeavyWork.
     */
    private float mLargeToNormalSizeRatio;
    private float mLargeToNormalTranslationY;

    /**
     * Last update version read from the service; it starts at 0, so a service version of 0 counts
     * as already shown unless the listener is pending.
     */
    private int mServiceVersion;

    /**
     * Queue name and position of the last image that loaded successfully; they are written only in
     * onResponse, never on error or on the default-image path.
     */
    private int mQueuePosition = -1;
    private String mQueueName = null;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Other hosts leave the listener null, so nobody is told when the image arrives.
        if (activity instanceof RadioPlaybackActivity) {
            mAlbumListener = ((RadioPlaybackActivity) activity)
                    .getAlbumImageListener();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setThemeRes(R.style.Theme_Dark_NoTitle);
    }

    public View onInflateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.radio_album_fragment, container,
                false);
        mToolBar = v.findViewById(R.id.tool_bar);
        mToolBar.setVisibility(View.VISIBLE);
        mImageAlbum = (RadioAlbumImageView) v.findViewById(R.id.album);
        mAlbumSize = getResources().getDimensionPixelSize(
                R.dimen.nowplaying_album_size);
        mAlbumLargeSize = getResources().getDimensionPixelSize(
                R.dimen.nowplaying_album_large_size);
        int mAlbumMarginTop = getResources().getDimensionPixelSize(
                R.dimen.nowplaying_album_margin_top);
        int mAlbumLargeMarginTop = getResources().getDimensionPixelSize(
                R.dimen.nowplaying_album_large_margin_top);
        // Worked example: normal size 300 px, large 400 px, normal top margin 40 px and large top
        // margin 20 px give a ratio of 0.75 and a shift of -400 + 300 + (40 - 20) = -80 px, moving
        // the scaled view up.
        mLargeToNormalSizeRatio = (float) mAlbumSize / mAlbumLargeSize;
        mLargeToNormalTranslationY = -mAlbumLargeSize + mAlbumSize
                + (mAlbumMarginTop - mAlbumLargeMarginTop);
        return v;
    }

    @Override
    protected void onLoadHeavyWork() {
        FragmentDelegate.FragmentInfo info = new FragmentDelegate.FragmentInfo(
                RadioToolBarFragment.class.getName(),
                "RadioToolBarFragment", mBundle,
                R.id.tool_bar);
        addFragment(info);
        // Pivot at the bottom centre of the large box, so scaling shrinks the image toward its
        // bottom edge and keeps it centred horizontally before the translation applies.
        mImageAlbum.setPivotX(mAlbumLargeSize * 0.5f);
        mImageAlbum.setPivotY(mAlbumLargeSize);
        mImageAlbum.setTranslationY(mLargeToNormalTranslationY);
        mImageAlbum.setScaleX(mLargeToNormalSizeRatio);
        mImageAlbum.setScaleY(mLargeToNormalSizeRatio);
    }

    @Override
    protected void onResumedService(IRadioPlaybackService service) {
        super.onResumedService(service);
        // The album is refreshed every time the service connection resumes, not only on the first
        // bind.
        updateAlbum();
    }

    @Override
    public void onDestroy() {
        if (mMainHandler != null) {
            mMainHandler.removeCallbacks(mFirstInRunnable);
        }
        super.onDestroy();
    }

    @Override
    protected String[] getAllChildrenFragmentTags() {
        return new String[] { "RadioToolBarFragment" };
    }

    /**
     * Does nothing while the service is unbound; a RemoteException from any service call is only
     * printed, and no image is requested.
     */
    private void updateAlbum() {
        if (mService != null) {
            try {
                int version = mService.getUpdateVersion();
                // Reload when the service reports a new version, or while the host still waits for
                // its first image.
                if (mServiceVersion != version || mAlbumListener != null) {
                    mServiceVersion = version;
                    mService.getAbsolutePath();
                    final String newQueueName = mService.getQueueName();
                    final int newQueuePosition = mService.getQueuePosition();
                    mService.getQueueSize();
                    final String albumUrl = mService.getAlbumUrl();

                    ImageBuilder.ImageListener listener = new ImageBuilder.ImageListener() {

                        // A load failure shows the dark default image; unlike the success path, it
                        // stores nothing in the background provider.
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            MusicLog.i(TAG, "the url is null");
                            Bitmap bitmap = BitmapHelper.safeDecodeResource(
                                    ApplicationHelper.instance().getContext()
                                            .getResources(),
                                    R.drawable.default_image_dark);
                            setImageBitmap(bitmap);
                        }

                        @Override
                        public void onResponse(DataContainer<Bitmap> response,
                                boolean isImmediate) {
                            // A response without data passes null both to the view and to the
                            // background provider for this URL.
                            Bitmap showBitmap = null;
                            if (response.getData() != null) {
                                showBitmap = response.getData();
                            }
                            setImageBitmap(showBitmap);
                            // Provider 1 is the same one RadioPlaybackActivity passes to its
                            // WindowBackground, so the album image also feeds the window
                            // background.
                            BackgroundProvider.getBackgroundProvider(1)
                                    .setBitmap(albumUrl, showBitmap, false);
                            mQueueName = newQueueName;
                            mQueuePosition = newQueuePosition;
                        }
                    };

                    if (!TextUtils.isEmpty(albumUrl)) {
                        VolleyHelper.requestItemImage(
                                mImageAlbum.getCurrentView(), -1, -1,
                                VolleyHelper.newImageLoader(), albumUrl, true,
                                listener);
                    } else {
                        // Dropping any queued default-image message first keeps at most one
                        // pending, so quick repeated updates decode the default image once.
                        mHandler.removeMessages(MSG_SET_DEFAULTIMAGE);
                        Message msg = mHandler
                                .obtainMessage(MSG_SET_DEFAULTIMAGE);
                        mHandler.sendMessage(msg);
                    }
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Shared by both Volley outcomes; nulling the listener after its call makes it fire only once.
     */
    private void setImageBitmap(Bitmap bitmap) {
        mImageAlbum.setImageBitmapAsync(bitmap);
        if (mAlbumListener != null) {
            mAlbumListener.onAlbumImageReturned();
            mAlbumListener = null;
        }
    }

    static final int MSG_SET_DEFAULTIMAGE = 1;

    /**
     * Built with the no-argument constructor, so it handles messages on the looper of the thread
     * that constructs this fragment.
     */
    final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_SET_DEFAULTIMAGE:
                // Mirrors setImageBitmap, but also stores the default bitmap in background
                // provider 1 under DEFALUT_IMAGE instead of a URL.
                Bitmap bitmap = BitmapHelper.safeDecodeResource(
                        ApplicationHelper.instance().getContext()
                                .getResources(), R.drawable.default_image);
                mImageAlbum.setImageBitmapAsync(bitmap);
                if (mAlbumListener != null) {
                    mAlbumListener.onAlbumImageReturned();
                    mAlbumListener = null;
                }
                BackgroundProvider.getBackgroundProvider(1)
                        .setBitmap(DEFALUT_IMAGE, bitmap, false);
                break;
            }
        }
    };
}
