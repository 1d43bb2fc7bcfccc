/*
 * Shows the page from the url extra in a WebView, with a title bar, a reload button and a loading
 * spinner. Links on the starting page's host load in place; others go to another app through an
 * ACTION_VIEW intent. Page script reaches the app through an object registered as MM. It can read
 * the account name, open account settings, launch intents built from URI strings and recolour the
 * title bar. The account name is re-read on resume and at each page start, so script sees the
 * current login.
 */
package com.miui.radio.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.miui.fmradio.R;
import com.xiaomi.music.account.AccountUtils;

import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.URLDecoder;

import miui.app.Activity;
import miui.app.OnStatusBarChangeListener;

public class WebViewActivity extends Activity implements View.OnClickListener {

    static final boolean DEBUG = false;
	private static final String TAG = "WebViewActivity";
    private static final String JS_NAMESPACE = "MM";

    protected String mUserId;

	protected View mTitlebar;
	protected WebView mWebView;
	protected View mSpinner;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.webview);

		mTitlebar = findViewById(R.id.title_bar);
		mSpinner = findViewById(R.id.spinner);
        setOnStatusBarChangeListener(new OnStatusBarChangeListener() {
            @Override
            public void onStatusBarHeightChange(int statusBarHeight) {
                // Pads the whole root view by the status bar height so the title bar is not drawn
                // beneath it.
                mTitlebar.getRootView().setPadding(0, statusBarHeight, 0, 0);
            }
        });

		View homeAndTitle = findViewById(R.id.home_and_title_wrapper);
		homeAndTitle.setOnClickListener(this);
		View btnReload = findViewById(R.id.reload);
		btnReload.setOnClickListener(this);

		// The activity must be started with extras or getExtras() yields null; a missing url
		// leaves pageHost null, so every navigation is sent to other apps.
		String url = getIntent().getExtras().getString("url");
		final String pageHost = url == null ? null : Uri.parse(url).getHost();

        mUserId = AccountUtils.getAccountName(this);

		mWebView = (WebView) findViewById(R.id.webview);
        mWebView.addJavascriptInterface(new MusicJSBridge(), JS_NAMESPACE);
		mWebView.setLongClickable(false);
		WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setSupportMultipleWindows(false);
        webSettings.setLoadWithOverviewMode(true);
		mWebView.loadUrl(url);
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Host comparison ignores case: a start host of a.b keeps links to A.B inside,
				// while any other host, or a URL with no host, goes to ACTION_VIEW.
				if (pageHost != null && pageHost.equalsIgnoreCase(Uri.parse(url).getHost())) {
					view.loadUrl(url);
				} else {
					try {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					} catch (ActivityNotFoundException e) {
						// Ignored.
					}
				}
				// Returning true in both branches stops the WebView from navigating by itself;
				// same-host pages load only through the explicit loadUrl.
				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				mSpinner.setVisibility(View.GONE);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				mSpinner.setVisibility(View.VISIBLE);
                updateUserId();
			}
		});
	}

    @Override
    public void onResume() {
        super.onResume();

        updateUserId();
    }

	@Override
	public void onClick(View view) {
		int id = view.getId();

		if (id == R.id.home_and_title_wrapper) {
			onBackPressed();
		} else if (id == R.id.reload) {
			mWebView.reload();
		}
	}

	@Override
	public void onBackPressed() {
		// Back steps through page history first and closes the activity only at the first page.
		if (mWebView.canGoBack()) {
			mWebView.goBack();
		} else {
			finish();
		}
	}

    public void updateUserId() {
        mUserId = AccountUtils.getAccountName(this);
    }

    public class MusicJSBridge {

        @JavascriptInterface
        public void log(String str) {
        }

        @JavascriptInterface
        public String getUserId() {
            return mUserId;
        }

        @JavascriptInterface
        public void login() {
            Intent intent = new Intent("android.settings.XIAOMI_ACCOUNT_SYNC_SETTINGS");
            startActivity(intent);
        }

        @JavascriptInterface
        public void intent(String uri) {
            Intent intent = null;
            try {
                intent = Intent.parseUri(uri, Intent.URI_INTENT_SCHEME);
            } catch (URISyntaxException e) {
                // Ignored.
            }
            // An unparsable URI launches nothing. Otherwise the intent gets the browsable
            // category, its component and selector are cleared, and the URI grant flags are
            // stripped before launch.
            if (intent != null) {
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setComponent(null);
                intent.setSelector(null);
                intent.setFlags(intent.getFlags() & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
                startActivity(intent);
            }
        }

        @JavascriptInterface
        public void setTopbar(final String text, final String color) {
            // Bridge methods are called off the UI thread, so the view update is posted to it and
            // skipped once the activity is finishing.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isFinishing()) {
                        return;
                    }

                    String title = null;
                    int bgColor = 0;

                    // Both parses share one try. If the text decodes but the colour is invalid,
                    // the title still shows and the background becomes 0, fully transparent. A bad
                    // encoding or escape leaves the title null and skips the colour parse.
                    try {
                        title = URLDecoder.decode(text, "utf-8");
                        bgColor = Color.parseColor(color);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    }

                    TextView titleView = (TextView) mTitlebar.findViewById(R.id.title);
                    titleView.setText(title);
                    mTitlebar.setBackgroundColor(bgColor);
                }
            });
        }
    }
}
