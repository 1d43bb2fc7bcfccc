/*
 * A full-size bottom bar that shows the current channel name, track name and album art from the
 * radio playback service, and hosts a PlayController for the transport buttons. The controller
 * receives the service on resume and is passed every broadcast this fragment gets, and its own
 * actions are added to the registered set. Track text and art reload on resume and on metachanged
 * broadcasts whose "other" extra marks a track or album change. Tapping anywhere on the bar opens
 * the playback screen with a push-up animation when the service reports a current item.
 */
package com.miui.radio.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.miui.fmradio.R;
import com.miui.radio.service.IRadioPlaybackService;
import com.miui.radio.ui.base.BaseFragment;
import com.miui.radio.ui.base.UIConfig;
import com.miui.radio.ui.view.PlayController;
import com.miui.radio.utils.BitmapHelper;
import com.miui.radio.utils.volley.VolleyHelper;
import com.xiaomi.music.util.MusicLog;
import com.xiaomi.music.volleywrapper.toolbox.ImageBuilder;

import java.util.Set;

public class NormBottomBarFragment extends BaseFragment<Void> implements View.OnClickListener{

    public static final String TAG = "NormBottomBarFragment";

    private TextView mTitle;
    private TextView mSubtitle;
    private ImageView mImage;
    private int mImageWidth;
    private int mImageHeight;
    private PlayController mPlayController;
    private ImageBuilder.ImageLoader mImageLoader;
    private Bitmap mAlbumDefault = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The size from image config 11 is used for the album view's layout params, the default
        // bitmap and the remote image requests, so all three match.
        mImageWidth = UIConfig.getImageConfig(11).getWidth();
        mImageHeight = UIConfig.getImageConfig(11).getHeight();
    }

    public View onInflateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.norm_bottom_bar_fragment, container, false);
        v.setOnClickListener(this);
        mPlayController = (PlayController) v.findViewById(R.id.play_control);

        mImage = (ImageView) v.findViewById(R.id.album);
        // The width and height read in onCreate override the layout's own size for the album
        // image.
        ViewGroup.LayoutParams gp = mImage.getLayoutParams();
        gp.width = mImageWidth;
        gp.height = mImageHeight;
        mTitle = (TextView) v.findViewById(R.id.primary_text);
        mSubtitle = (TextView) v.findViewById(R.id.secondary_text);
        Resources res = getThemedContext().getResources();
        int resId = R.drawable.default_image_dark;
        // This builds an android.resource URI of package, type and entry name for the dark default
        // image, so BitmapHelper can decode it at the album size.
        Uri uri = new Uri.Builder()
                .scheme("android.resource")
                .authority(res.getResourcePackageName(resId))
                .appendPath(res.getResourceTypeName(resId))
                .appendPath(res.getResourceEntryName(resId)).build();
        mAlbumDefault = BitmapHelper.decode(getThemedContext(), uri, mImageWidth, mImageHeight, true);
        mImage.setImageBitmap(mAlbumDefault);
        // A new loader is created on each inflation and is what getImageLoader hands to the base
        // class.
        mImageLoader =  VolleyHelper.newImageLoader();
        return v;
    }

    @Override 
    public void getServiceActions(Set<String> actions) {
        actions.add("com.miui.player.metachanged");
        actions.add("com.miui.player.playbackcomplete");
        actions.add("com.miui.player.playstatechanged");
        mPlayController.getServiceActions(actions);
    }
    
    @Override
    protected void onResumedService(IRadioPlaybackService service) {
        // The controller gets the service first. updateTrack is then forced with the track marker,
        // so the text and art load without waiting for a broadcast.
        mPlayController.setService(service);
        updateTrack("meta_changed_track");
    };

    @Override
    protected ImageBuilder.ImageLoader getImageLoader() {
        return mImageLoader;
    }
    
    @Override
    public void handleServiceNotification(Intent intent) {
        super.handleServiceNotification(intent);
        mPlayController.handleServiceNotification(intent);
        String action = intent.getAction();
        if ("com.miui.player.metachanged".equals(action)) {
            // The "other" extra says which part changed, and updateTrack acts only on the track
            // and album values.
            updateTrack(intent.getStringExtra("other"));
        }
    }
    
    private void updateTrack(String extra) {
        if (mService != null) {
            try {
                // Any other extra value, including null, leaves the bar unchanged.
                if ("meta_changed_track".equals(extra)
                            || "meta_changed_album".equals(extra)) {
                    Object key = mService.getGlobalId();
                    // A null global id means nothing is current, so the title shows the
                    // click-to-play prompt and the subtitle is hidden and cleared. Otherwise the
                    // channel name goes in the title and the track name in the subtitle.
                    if (key != null) {
                        mTitle.setText(mService.getChanelName());
                        mSubtitle.setText(mService.getTrackName());
                        mSubtitle.setVisibility(View.VISIBLE);
                    } else {
                        mTitle.setText(R.string.click_to_play);
                        mSubtitle.setVisibility(View.GONE);
                        mSubtitle.setText(null);
                    }
                    // Art is requested in both branches, so the image follows whatever album URL
                    // the service reports, even when there is no current item.
                    updateAlbum();
                }
            } catch (RemoteException e) {
                MusicLog.e(TAG, "extra=" + extra, e);
            }
        }
    }
    
    private void updateAlbum() throws RemoteException {
        String albumUrl = mService.getAlbumUrl();
        VolleyHelper.requestItemImage(mImage, mImageWidth, mImageHeight, mImageLoader, albumUrl, true);
    }

    @Override
    public void onClick(View v) {
        // Clicks do nothing until a service is bound.
        if (mService != null) {
            v.getContext();
            try {
                Object key = mService.getGlobalId();
                if (key != null) {
                    Activity activity = getActivity();
                    Intent intent = new Intent(activity, RadioPlaybackActivity.class);
                    activity.startActivity(intent);
                    activity.overridePendingTransition(R.animator.push_up_in, R.animator.push_static);
                }
            } catch (RemoteException e) {
                MusicLog.e(TAG, "onClick", e);
            }
        }
    }
}
