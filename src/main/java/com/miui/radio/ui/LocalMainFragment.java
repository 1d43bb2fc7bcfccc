/*
 * Shows the local home list. It has fixed header rows for account and settings, history, downloads
 * and a favorites heading, then the favorite channels, then a footer that leads to
 * recommendations. A cursor loader fetches the channels with a positive favorite time, newest
 * first. Each result is swapped into the GroupAdapter and handed to FavoriteChannelUpdateLoader
 * with the listener found on attach. Each resume refreshes the account row, masking the avatar on
 * a background task, and taps are dispatched by list position.
 */
package com.miui.radio.ui;

import android.accounts.Account;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.miui.fmradio.R;
import com.miui.radio.content.RadioStore;
import com.miui.radio.data.CompleteData;
import com.miui.radio.data.UIFactory;
import com.miui.radio.loader.FavoriteChannelUpdateLoader;
import com.miui.radio.loader.GroupCursorLoader;
import com.miui.radio.ui.adapter.GroupAdapter;
import com.miui.radio.ui.base.BaseActivity;
import com.miui.radio.ui.base.BaseFragment;
import com.miui.radio.ui.base.FragmentDelegate;
import com.miui.radio.ui.base.UIConfig;
import com.miui.radio.ui.listener.FragmentInterface;
import com.miui.radio.ui.view.CustomListView;
import com.miui.radio.ui.view.MemorySaveImageSwitcher;
import com.miui.radio.utils.AsyncTaskExecutor;
import com.miui.radio.utils.BitmapHelper;
import com.miui.radio.utils.volley.VolleyHelper;
import com.xiaomi.music.account.AccountUtils;
import com.xiaomi.music.account.UserInfo;
import com.xiaomi.music.network.NetworkUtil;
import com.xiaomi.music.volleywrapper.toolbox.ImageBuilder;
import com.xiaomi.music.volleywrapper.toolbox.ObjectRequest;

import miui.accounts.ExtraAccountManager;

public class LocalMainFragment extends BaseFragment<CompleteData> implements AdapterView.OnItemClickListener {

    public static final String TAG = "LocalMainFragment";

    private static final boolean DEBUG = true;
    private CustomListView mListView;

    private GroupAdapter mAdapter;

    private ImageBuilder.ImageLoader mImageLoader;

    /**
     * Listener found in onAttach, from the parent fragment or else from the activity, and passed
     * to FavoriteChannelUpdateLoader.
     */
    private FragmentInterface.FragmentUpdateListener mShowUpdatedListener;

    /**
     * Parts of the URI built by getUrl for the fallback user-info request.
     */
    private static final String SCHEME = "account_info";
    private static final String AUTHORITY = "com.miui.radio";
    private static final String KEY_NAME = "name";
    /**
     * Account name whose display name was last shown; while it matches the current account,
     * resumes skip the request, and null forces a reload.
     */
    private String mLastUserName;

    /**
     * Header rows added before the favorites: account, history, downloads and the favorites
     * heading; the footer is not counted.
     */
    private static final int HEADER_VIEW_COUNT = 4;

    private MemorySaveImageSwitcher mUserIcon;
    private TextView mUserNameTextView;
    /**
     * Placeholder avatar; its intrinsic size also sets the size of the masked user bitmap.
     */
    private Drawable mUserDefaultDrawable;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A nested fragment asks its parent and a top-level one asks its activity, both by this
        // class's TAG.
        BaseFragment parent = (BaseFragment) getParentFragment();
        if (parent != null) {
            mShowUpdatedListener = (FragmentInterface.FragmentUpdateListener) parent.getFragmentListener(
                    TAG, 2);
        } else {
            mShowUpdatedListener = (FragmentInterface.FragmentUpdateListener) ((BaseActivity) activity).getFragmentListener(
                    TAG, 2);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Id 0 is the only loader here; onCreateLoader ignores the id it gets.
        getLoaderManager().initLoader(0, null, this);
        mImageLoader = VolleyHelper.newImageLoader();
    }

    public View onInflateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.local_main_fragment, container, false);
        mListView = (CustomListView) view.findViewById(R.id.list);
        // Headers and the footer go in before setAdapter, which ListView required on older
        // platform releases.
        initHeaderView();
        // A new, empty adapter is made at each inflation and fills when the loader delivers.
        mAdapter = new GroupAdapter((BaseActivity) getActivity(), mImageLoader);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
        return view;
    }

    @Override
    protected void onFragmentResumed() {
        super.onFragmentResumed();
        // Refresh user name and icon in case the account changed.
        refreshUserUI();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions count the four headers first; with three favorites, positions 4 to 6 open
        // channels 0 to 2 and position 7 is the footer.
        switch (position) {
        case 0:
            // Setting
            gotoSettingActivity();
            break;
        case 1:
            gotoHistoryFragment();
            break;
        case 2:
            gotoDownloadFragment();
            break;
        case 3:
            // my favorite header
            break;
        default:
            // footer goes to more recommend, the rest are favorite channels
            int moreIndex = mAdapter.getCount() + HEADER_VIEW_COUNT;
            if (position == moreIndex) {
                gotoListMoreFragment();
            } else {
                gotoChannelFragment(position - HEADER_VIEW_COUNT);
            }
            break;
        }
    }

    @Override
    public Loader<CompleteData> onCreateLoader(int id, Bundle args) {
        Context context = getActivity();
        // Only channels with a positive favorite_time are favorites, ordered so that the most
        // recently favorited comes first.
        String selection = "favorite_time > 0";
        return new GroupCursorLoader(context, RadioStore.Channel.URI, null, selection, null, "favorite_time DESC");
    }

    @Override
    protected void handleLoadFinished(int id, CompleteData data) {
        mAdapter.swapData(data);
        // Once data is present, the update loader works on the adapter and reports through the
        // listener from onAttach.
        if (mAdapter != null && mAdapter.getData() != null) {
            FavoriteChannelUpdateLoader.loadChannels(mAdapter, mShowUpdatedListener);
        }
    }

    @Override
    protected BaseAdapter getAdapter() {
        return mAdapter;
    }

    @Override
    protected ImageBuilder.ImageLoader getImageLoader() {
        return mImageLoader;
    }

    private void initHeaderView() {
        // Call order fixes positions 0 to 3 used by onItemClick; the recommend row goes in as a
        // footer instead.
        addSettingView();
        addHistoryView();
        addDownloadView();
        addMyFavoriteView();
        addRecommendView();
    }

    private void addSettingView() {
        View itemLayout = LayoutInflater.from(getActivity()).inflate(R.layout.user_info, null);
        mUserIcon = (MemorySaveImageSwitcher) itemLayout.findViewById(R.id.user_icon);
        mUserIcon.setImageLayout(R.layout.switcher_imageview_user_icon);

        mUserDefaultDrawable = getResources().getDrawable(R.drawable.user_icon_fg);
        mUserIcon.setExcludeDrawable(mUserDefaultDrawable);
        mUserNameTextView = (TextView) itemLayout.findViewById(R.id.user_name);
        // New header views: the next resume fills in the name and avatar again.
        mLastUserName = null;
        mListView.addHeaderView(itemLayout);
    }

    private View createListItemView(int titleResId, int imageResId) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.vertical_list_item_channel, null);
        TextView title = (TextView) view.findViewById(R.id.title);
        TextView subtitle = (TextView) view.findViewById(R.id.subtitle);
        ImageView imageView = (ImageView) view.findViewById(R.id.image);
        ViewGroup.LayoutParams params = imageView.getLayoutParams();
        // Every row built here shares the image size from UIConfig.getImageConfig(5).
        params.width = UIConfig.getImageConfig(5).getWidth();
        params.height = UIConfig.getImageConfig(5).getHeight();
        imageView.setLayoutParams(params);
        title.setText(titleResId);
        // These fixed rows show only a title and an icon.
        subtitle.setVisibility(View.GONE);
        imageView.setImageResource(imageResId);
        return view;
    }

    private void addMyFavoriteView() {
        // The heading is a plain header; a tap on it, at position 3, does nothing.
        View itemLayout = LayoutInflater.from(getActivity()).inflate(R.layout.local_fragment_item_my_favorite, null);
        mListView.addHeaderView(itemLayout);
    }

    private void addHistoryView() {
        View view = createListItemView(R.string.local_list_item_history, R.drawable.icon_local_history);
        mListView.addHeaderView(view);
    }

    private void addDownloadView() {
        View view = createListItemView(R.string.local_program, R.drawable.download_manage);
        mListView.addHeaderView(view);
    }

    private void addRecommendView() {
        View view = createListItemView(R.string.add_favorite, R.drawable.icon_local_favorite);
        // Added as a footer so that it follows the favorite channels, at the adapter count plus
        // four.
        mListView.addFooterView(view);
    }

    private void gotoSettingActivity() {
        Context context = getActivity();
        Intent intent = new Intent(context, SettingActivity.class);
        // Settings open as a separate activity, while history and downloads replace the content of
        // fragment_container.
        context.startActivity(intent);
    }

    private void gotoDownloadFragment() {
        BaseActivity activity = (BaseActivity) getActivity();
        FragmentDelegate.FragmentInfo fi = new FragmentDelegate.FragmentInfo(DownloadChannelFragment.class.getName(),
                "DownloadFragment", null, R.id.fragment_container, true);
        fi.setDefaultAnimation();
        activity.replaceFragment(fi);
    }

    private void gotoHistoryFragment() {
        BaseActivity activity = (BaseActivity) getActivity();
        FragmentDelegate.FragmentInfo fi = new FragmentDelegate.FragmentInfo(HistoryFragment.class.getName(),
                "HistoryFragment", null, R.id.fragment_container, true);
        fi.setDefaultAnimation();
        activity.replaceFragment(fi);
    }

    private void gotoChannelFragment(int position) {

        // Position is already an index into the adapter's data, shifted by the header count in
        // onItemClick.
        UIFactory.handleClickByData(mAdapter.getData(), position, (BaseActivity) getActivity());
    }

    private void gotoListMoreFragment() {
        // A bare item of type "recommend" with a fixed name; -1 passes no row position.
        CompleteData data = new CompleteData();
        data.setName("精品推荐");
        data.setType("recommend");

        UIFactory.handleClickByData(data, -1, (BaseActivity) getActivity());
    }

    private void refreshUserUI() {
        try {
            // Any exception from the account lookup or the requests is caught and printed, and the
            // row is left as it was.
            Account account = ExtraAccountManager.getXiaomiAccount(getActivity());
            // Signed out: show the placeholder and clear mLastUserName so that the next sign-in
            // loads again.
            if (account == null) {
                mUserNameTextView.setText(R.string.not_login);
                mUserIcon.setImageDrawable(mUserDefaultDrawable, 0);
                mLastUserName = null;
            } else {
                final String userName = account.name;
                // Only a new account name triggers a reload; the name and placeholder are set
                // first so an old avatar does not linger while the request runs.
                if (!TextUtils.equals(userName, mLastUserName)) {
                    if (!TextUtils.isEmpty(userName)) {
                        mUserNameTextView.setText(userName);
                    } else {
                        mUserNameTextView.setText(R.string.not_login);
                    }
                    mUserIcon.setImageDrawable(mUserDefaultDrawable, 0);
                    AccountUtils.startAccountInfoRequest(getActivity(), account,
                            new AccountUtils.AccountIconListener() {

                        @Override
                        public void onInfoReturned(Bitmap bitmap, String displayName) {
                            // A display name counts as success: it is shown and the account name
                            // is stored, so later resumes skip the request.
                            if (!TextUtils.isEmpty(displayName)) {
                                mUserNameTextView.setText(displayName);
                                mLastUserName = userName;
                                if (bitmap != null) {
                                    // The bitmap is scaled and masked off the main thread by
                                    // UserBitmapTask.
                                    AsyncTaskExecutor.execute(new UserBitmapTask(), new Bitmap[]{bitmap});
                                }
                            } else {
                                // With no display name, fall back to a GET on the account_info URI
                                // built from the account name; errors are ignored and the row
                                // keeps the account name.
                                String url = getUrl(userName);
                                ObjectRequest request = new ObjectRequest(Request.Method.GET, url,
                                        new Response.ErrorListener() {

                                    @Override
                                    public void onErrorResponse(VolleyError error) {

                                    }
                                }, new ObjectRequest.ObjectReturnedListener() {

                                    @Override
                                    public void onObjectReturned(Object data) {
                                        UserInfo userInfo = (UserInfo) data;
                                        if (userInfo != null) {
                                            String displayName = userInfo.getDisplayName();
                                            if (!TextUtils.isEmpty(displayName)) {
                                                mUserNameTextView.setText(displayName);
                                                // Stored only when a display name came back, so a
                                                // response without one is tried again on the next
                                                // resume.
                                                mLastUserName = userName;
                                            }
                                            Bitmap bitmap = userInfo.getIconBitmap();
                                            if (bitmap != null) {
                                                AsyncTaskExecutor.execute(new UserBitmapTask(), new Bitmap[]{bitmap});
                                            }
                                        }
                                    }
                                });
                                VolleyHelper.get().add(request);
                            }
                        }
                    });
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private final String getUrl(String userName) {
        // An empty or null name yields a null URL; otherwise the encoded name becomes the name
        // query parameter.
        String url = TextUtils.isEmpty(userName) ? null : new Uri.Builder().scheme(SCHEME).authority(AUTHORITY)
                .appendQueryParameter(KEY_NAME, NetworkUtil.encode(userName)).build().toString();
        return url;
    }

    private class UserBitmapTask extends AsyncTask<Bitmap, Void, Bitmap> {

        @Override
        protected Bitmap doInBackground(Bitmap... params) {
            // Returns null once the fragment is detached, and onPostExecute then leaves the icon
            // unchanged.
            if (getActivity() == null) {
                return null;
            }

            Bitmap bitmap = params[0];

            int width = mUserDefaultDrawable.getIntrinsicWidth();
            int height = mUserDefaultDrawable.getIntrinsicHeight();
            // Scaled to the placeholder's intrinsic size; the source is recycled only when a new
            // bitmap was made, since the helper may return the same one.
            Bitmap scaledBitmap = BitmapHelper.safeScaleBitmap(bitmap, width, height);
            if (scaledBitmap != bitmap) {
                bitmap.recycle();
            }
            Bitmap mask = BitmapHelper.safeDecodeResource(getResources(), R.drawable.user_icon_mask);
            // Combined with the mask bitmap under DST_IN; the mask is recycled right after, and so
            // is the scaled bitmap if a new result was produced.
            Bitmap result = BitmapHelper.transferMode(scaledBitmap, mask, new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
            mask.recycle();
            if (scaledBitmap != result) {
                scaledBitmap.recycle();
                scaledBitmap = result;
            }
            return scaledBitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (bitmap != null) {
                // Runs on the main thread, where the switcher can take the bitmap.
                mUserIcon.setImageBitmap(bitmap);
            }
        }
    }
}
