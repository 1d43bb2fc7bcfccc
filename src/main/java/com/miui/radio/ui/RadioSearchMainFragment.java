/*
 * Shows radio search results, loading recommendations first and then reloading the list as the
 * title-bar search field reports input. createLoader builds the single CompleteData that every
 * later search edits, so it must run before any doSearch call. MySearchHelper turns each keyword
 * into a type ("0" full search, "1" instant, "2" recommend), packs key and type into a Bundle, and
 * passes it to doSearch. getSearchUrl maps that Bundle to a sub URL, which is written into the
 * shared CompleteData before the loader restarts. Moving a finger over the list hides the soft
 * keyboard.
 */
package com.miui.radio.ui;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import com.miui.fmradio.R;
import com.miui.radio.content.RadioStore;
import com.miui.radio.content.impl.SearchInfoImpl;
import com.miui.radio.data.CompleteData;
import com.miui.radio.ui.view.SearchEdit;
import com.miui.radio.utils.StatManager;
import com.miui.radio.utils.volley.VolleyHelper;
import com.xiaomi.music.network.NetworkUtil;

import miui.app.ActionBar;

/**
 * 搜索结果界面
 */
public class RadioSearchMainFragment extends EmbedListFragment {

    public static final String TAG = "RadioSearchMainFragment";
    /** tag for stat **/
    private static final String PAGE_TAG = "search";
    public static final String EXTRA_SEARCH_KEYWORD = "search_keyword";
    public static final String EXTRA_SEARCH_TYPE = "search_type";

    private ImageView mHomeAsUp;
    private SearchEdit mSearch;
    private SearchEdit.SearchAction mSearchHelper;

    @Override
    public View inflateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.search_main_fragment, container, false);
        // The title bar is built while inflating, because the home button and the search field
        // live in the action bar's custom view rather than in the inflated layout.
        initialTitleBar(view);
        return view;
    }

    /* 默认加载推荐内容 */
    @Override
    protected void createLoader() {
        // The initial sub URL matches what getSearchUrl returns for an empty keyword, so the first
        // page and a cleared search show the same recommendations.
        mData = new CompleteData();
        mData.setSearchSubUrl("recommend/suggest");
        mBundle.putParcelable("data", mData);
        startLoader();
        mImageLoader = VolleyHelper.newImageLoader();
    }

    private void initialTitleBar(View view) {
        ActionBar bar = getActionBar();
        bar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        bar.setCustomView(R.layout.radio_navigator_bar);
        mHomeAsUp = (ImageView) bar.getCustomView().findViewById(R.id.home);
        mHomeAsUp.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                pressBack();
            }
        });
        mSearchHelper = new MySearchHelper();
        mSearch = (SearchEdit) bar.getCustomView().findViewById(R.id.search);
        mSearch.setSearchAction(mSearchHelper);
    }

    @Override
    protected void startLoader() {
        // Page id 12 is set before delegating; doSearch calls super.startLoader directly and skips
        // this override, so getSearchUrl sets the same id itself.
        mPageId = 12;
        super.startLoader();
    }

    public String getSearchUrl(Bundle params) {
        String subUrl = null;
        final String keyword = params.getString(EXTRA_SEARCH_KEYWORD);
        String type = params.getString(EXTRA_SEARCH_TYPE);
        // An empty or null keyword overrides any requested type: keyword "" with type "0" still
        // gives "recommend/suggest". A non-empty keyword with a type other than "0", "1" or "2"
        // leaves subUrl null.
        if (TextUtils.isEmpty(keyword)) {
            type = "2";
        }
        if (TextUtils.equals(type, "0")) {
            // The keyword is encoded with NetworkUtil.encode before being placed after "q=", for
            // example "search?q=" plus the encoded keyword.
            subUrl = "search?q=" + NetworkUtil.encode(keyword);
        } else if (TextUtils.equals(type, "1")) {
            subUrl = "instant?q=" + NetworkUtil.encode(keyword);
        } else if (TextUtils.equals(type, "2")) {
            subUrl = "recommend/suggest";
        }
        mPageId = 12;
        return subUrl;
    }

    public void doSearch(Bundle params) {
        // mData must already exist from createLoader; if it were still null, this call would throw
        // a NullPointerException.
        String url = getSearchUrl(params);
        mData.setSearchSubUrl(url);
        super.startLoader();
    }

    @Override
    protected void statOpenPage() {
        StatManager.statOpenPage("search", null, "搜索页", PAGE_TAG);
    }

    @Override
    protected View.OnTouchListener getVerticalScrollListener() {
        final View.OnTouchListener listener = super.getVerticalScrollListener();
        return new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // ACTION_MASK strips the pointer index bits, so a move by any finger hides the
                // keyboard; the event is still forwarded so that scrolling keeps working.
                if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_MOVE) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    if (imm != null && imm.isActive()) {
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    }
                }
                return listener != null ? listener.onTouch(v, event) : false;
            }
        };
    }

    class MySearchHelper implements SearchEdit.SearchAction {

        private final int MSG_SEARCH_INSTANT = 1;
        /**
         * Instant searches are posted to the main looper, so a searchInstant call from another
         * thread still reaches doSearch and the loader on the UI thread.
         */
        private final Handler mHandler = new Handler(Looper.getMainLooper()) {
            public void handleMessage(Message msg) {
                if (msg.what == MSG_SEARCH_INSTANT) {
                    doSearchComplete((RadioStore.SearchInfo) msg.obj);
                }
            }

        };

        @Override
        public void searchComplete(String originKeyword) {
            // searchComplete skips the Handler and runs doSearch directly on the calling thread,
            // with type "2" for an empty keyword and "0" otherwise.
            final String type = TextUtils.isEmpty(originKeyword) ? "2"
                    : "0";
            RadioStore.SearchInfo info = new SearchInfoImpl(
                    originKeyword, type);
            doSearchComplete(info);
        }

        @Override
        public Cursor searchInstant(String originKeyword) {
            final String type = TextUtils.isEmpty(originKeyword) ? "2"
                    : "1";
            RadioStore.SearchInfo key = new SearchInfoImpl(
                    originKeyword, type);
            mHandler.sendMessage(Message.obtain(mHandler,
                    MSG_SEARCH_INSTANT, key));
            // The null Cursor means the field gets no suggestion rows; the results arrive through
            // the reloaded list instead.
            return null;
        }

        public void doSearchComplete(RadioStore.SearchInfo searchKeyword) {
            updateTrackList(getKeywordSearchData(searchKeyword));
        }

        private void updateTrackList(Bundle extras) {
            doSearch(extras);
        }
        /**
         * The Bundle keys here are the ones getSearchUrl reads, so renaming either side breaks the
         * mapping from keyword to URL.
         */
        protected final Bundle getKeywordSearchData(RadioStore.SearchInfo searchKeyword) {
            Bundle params = new Bundle();
            params.putString(EXTRA_SEARCH_KEYWORD, searchKeyword.getKey());
            params.putString(EXTRA_SEARCH_TYPE, searchKeyword.getType());
            return params;
        }
    }
}
