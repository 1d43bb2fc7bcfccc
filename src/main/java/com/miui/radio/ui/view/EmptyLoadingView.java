/*
 * Placeholder that shows one of four states: loading, no network, no network with an option to
 * open the FM radio, or nothing to display with a custom image and text. The constructor inflates
 * a fixed layout and keeps its containers and child views. Each show method makes its own
 * container visible and hides the other three containers. All visibility changes go through
 * showView and hideView, which skip null views and change only views that are in the opposite
 * state.
 */
package com.miui.radio.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.miui.fmradio.R;
import com.miui.radio.data.UIFactory;

public class EmptyLoadingView extends FrameLayout {
    private static final String TAG = "EmptyLoadingView";
    private Context mContext;
    private View mProgressContainer;
    private ProgressBar mProgressBar;
    private TextView mProgressText;
    private View mNoNetworkContainer;
    private ImageView mNoNetworkImage;
    private TextView mNoNetworkText;
    private Button mNoNetworkButtonRefresh;
    private View mNoNetworkOnlineContainer;
    private ImageView mNoNetworkOnlineImage1;
    private TextView mNoNetworkOnlineText;
    private Button mNoNetworkOnlineButtonRefresh;
    private Button mNoNetworkOnlineButtonRadio;
    private View mNoDisplayContainer;
    private ImageView mNoDisplayImage;
    private TextView mNoDisplayText;

    public EmptyLoadingView(Context context) {
        this(context, null);
    }

    public EmptyLoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The context is kept for the radio button's click handler, which passes it to
        // UIFactory.startFM.
        mContext = context;
        // Passing true attaches the inflated children to this frame, so the lookups below find
        // them.
        LayoutInflater.from(context).inflate(R.layout.empty_loading_view, this, true);

        mProgressContainer = findViewById(R.id.progress_container);
        mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);
        mProgressText = (TextView) findViewById(R.id.progress_text);
        mNoNetworkContainer = findViewById(R.id.no_network_container);
        mNoNetworkImage = (ImageView) findViewById(R.id.no_network_image);
        mNoNetworkText = (TextView) findViewById(R.id.no_network_text);
        mNoNetworkButtonRefresh = (Button) findViewById(R.id.no_network_button_refresh);

        mNoNetworkOnlineContainer = findViewById(R.id.no_network_online_container);
        mNoNetworkOnlineImage1 = (ImageView) findViewById(R.id.no_network_online_image1);
        mNoNetworkOnlineText = (TextView) findViewById(R.id.no_network_online_text);
        mNoNetworkOnlineButtonRefresh = (Button) findViewById(R.id.no_network_online_button_refresh);

        mNoNetworkOnlineButtonRadio = (Button) findViewById(R.id.no_network_online_button_radio);

        mNoDisplayContainer = findViewById(R.id.no_display_container);
        mNoDisplayImage = (ImageView) findViewById(R.id.no_display_image);
        mNoDisplayText = (TextView) findViewById(R.id.no_display_text);
    }

    public void showProgress() {
        showView(mProgressContainer);
        hideView(mNoNetworkContainer);
        hideView(mNoNetworkOnlineContainer);
        hideView(mNoDisplayContainer);
    }

    /**
     * The listener replaces any earlier one on the refresh button. hintTextId must be a string
     * resource id, because it goes to setText(int).
     */
    public void showNoNetwork(OnClickListener l, int hintTextId) {
        hideView(mProgressContainer);

        showView(mNoNetworkContainer);
        mNoNetworkText.setText(hintTextId);

        hideView(mNoNetworkOnlineContainer);
        hideView(mNoDisplayContainer);

        mNoNetworkButtonRefresh.setOnClickListener(l);
    }

    public void showNoNetworkOnline(OnClickListener l, int hintTextId) {
        hideView(mProgressContainer);
        hideView(mNoNetworkContainer);

        showView(mNoNetworkOnlineContainer);

        mNoNetworkOnlineText.setText(hintTextId);
        hideView(mNoDisplayContainer);
        mNoNetworkOnlineButtonRefresh.setOnClickListener(l);
        // The radio button is set up again on every call, so its visibility follows
        // UIFactory.canStartFM at the moment this state is shown.
        showRadioButton();
    }

    private void showRadioButton() {
        // When FM cannot be started, the button is set to GONE so it takes no space, rather than
        // being left visible.
        if (UIFactory.canStartFM()) {
            mNoNetworkOnlineButtonRadio.setVisibility(VISIBLE);
            mNoNetworkOnlineButtonRadio.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    UIFactory.startFM(mContext);
                }
            });
        } else {
            mNoNetworkOnlineButtonRadio.setVisibility(GONE);
        }

    }

    public void showNoDisplay(int imageId, int textId) {
        hideView(mProgressContainer);
        hideView(mNoNetworkContainer);
        hideView(mNoNetworkOnlineContainer);

        // An id of 0 or below leaves the current image or text in place. This keeps the layout's
        // default or whatever an earlier call set.
        if (imageId > 0) {
            mNoDisplayImage.setImageResource(imageId);
        }

        if (textId > 0) {
            mNoDisplayText.setText(textId);
        }

        showView(mNoDisplayContainer);
    }

    private void showView(View view) {
        // Only GONE views are made visible. A view that is INVISIBLE stays invisible.
        if (view != null && view.getVisibility() == GONE) {
            view.setVisibility(VISIBLE);
        }
    }

    private void hideView(View view) {
        // Only VISIBLE views are hidden. They are set to GONE, so a hidden container takes no
        // space in the frame.
        if (view != null && view.getVisibility() == VISIBLE) {
            if (view.isShown()) {
            }
            view.setVisibility(GONE);
        }
    }
}
