/*
 * Base for the app's fragments; it holds back their resumed work until their own and their
 * parent's enter animations end, then wires the playback service, loader results and service
 * broadcasts into that window. onResume and the parent's animation-end callback lead through
 * checkResumeAfterAnimation to resume(). resume() runs onLoadHeavyWork once per creation, delivers
 * a pending loader result, takes the service from the BaseActivity and registers a receiver for
 * getServiceActions; pause() drops the receiver and the service. Loader callbacks park their
 * result in mLoader and mData until handleLoader can pass it up through the parents to the
 * activity. It also picks an empty-view type from network state and data size.
 */
package com.miui.radio.ui.base;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.FragmentManager;
import android.app.LoaderManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.google.common.collect.Maps;
import com.miui.fmradio.FmRadioActivity;
import com.miui.fmradio.R;
import com.miui.radio.data.CompleteData;
import com.miui.radio.executor.ExecutorManager;
import com.miui.radio.service.IRadioPlaybackService;
import com.miui.radio.ui.RadioSearchMainFragment;
import com.miui.radio.ui.base.FragmentDelegate.FragmentInfo;
import com.miui.radio.ui.dialog.EmptyDialogFragment;
import com.miui.radio.ui.listener.FragmentInterface.FragmentBaseListener;
import com.miui.radio.ui.listener.FragmentInterface.FragmentThemeListener;
import com.miui.radio.ui.listener.RadioActionModeListener;
import com.miui.radio.ui.listener.ServiceListener;
import com.xiaomi.music.network.NetworkUtil;
import com.xiaomi.music.volleywrapper.toolbox.ImageBuilder.ImageLoader;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import miui.app.Fragment;

public abstract class BaseFragment<D> extends Fragment implements ServiceListener, LoaderManager.LoaderCallbacks<D> {
    private static final boolean DEBUG = false;
    private static final boolean DEBUG_SERVICE = false;
    private static final String TAG = "BaseFragment";

    /**
     * Shared by all fragments: once the user confirms loading on a metered network (types 2 or 4),
     * checkShowEmptyView stops choosing the metered empty view.
     */
    public static boolean sIsShowInMeteredNetWork = false;
    protected static final long DELAY_LOADER_QUERY = 500;

    /**
     * Animator built in onCreateAnimator; while it is started, resume and loader delivery wait for
     * its end, and child fragments read it through getAnimator.
     */
    private Animator mAnimator = null;

    /**
     * True between the framework's onResume and onPause.
     */
    private boolean mIsOnResume = false;
    /**
     * True from resume() until pause(); it gates setService and handleLoader so they act only
     * inside the logical resumed window.
     */
    private boolean mIsResume = false;

    private static final String KEY_BUNDLE = "key_bundle";
    protected Bundle mBundle;

    private static final String KEY_IS_HIDDEN = "is_hidden";
    protected IRadioPlaybackService mService;
    /**
     * Set to true in onCreate and cleared after onLoadHeavyWork, so heavy work runs once per
     * fragment creation, not on every resume.
     */
    private boolean mNeedLoadHeavyWork = true;

    private FragmentDelegate mDelegate;

    private BroadcastReceiver mReceiver;
    private Runnable mServiceConnectedCallBack;
    protected FragmentThemeListener mThemeListener;
    /**
     * Child views held in their parent ViewGroups by startViewTransition, ended when this
     * fragment's exit animation finishes.
     */
    private ArrayList<Pair<ViewGroup, View>> mTransitionList;

    /**
     * Keyed by the tag concatenated with the type number, as in the activity.
     */
    protected HashMap<String, FragmentBaseListener> mFragmentListeners = Maps.newHashMap();

    class ServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            handleServiceNotification(intent);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The delegate works on the child fragment manager, so fragments added through it nest
        // under this one.
        mDelegate = new FragmentDelegate(getChildFragmentManager(), activity);

        // Takes the theme listener from the parent fragment when nested, else from the hosting
        // activity, which must be a BaseActivity or the cast throws.
        BaseFragment<D> parent = (BaseFragment<D>) getParentFragment();
        if (parent != null) {
            mThemeListener = (FragmentThemeListener) parent
                    .getFragmentListener(getTag(), 1);
        } else {
            BaseActivity baseActivity = (BaseActivity) activity;
            mThemeListener = (FragmentThemeListener) baseActivity
                    .getFragmentListener(getTag(), 1);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (mThemeListener != null) {
            int themeId = mThemeListener.getThemeRes();
            // A theme of 0, which the default listener returns, keeps the current theme.
            if (themeId != 0) {
                setThemeRes(themeId);
            }
        }

        mBundle = getArguments();
        if (mBundle == null && savedInstanceState != null) {
            mBundle = savedInstanceState.getBundle(KEY_BUNDLE);
        }

        // Re-hides a fragment that was hidden when its state was saved under KEY_IS_HIDDEN.
        if (savedInstanceState != null) {
            boolean hidden = savedInstanceState.getBoolean(KEY_IS_HIDDEN);
            if (hidden) {
                getFragmentManager().beginTransaction().hide(this).commit();
            }
        }
        mNeedLoadHeavyWork = true;
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public final void onResume() {
        super.onResume();
        mIsOnResume = true;

        // While a parent is still animating, resume is left to onParentAnimatorEnd.
        if (isParentAnimatorEnd()) {
            checkResumeAfterAnimation();
        }
        // Refreshes adapter rows when this fragment cleans its image cache while invisible.
        refreshImageCache(true);
    }

    private void resume() {
        // Runs once per resumed window: it needs the framework resume and no logical resume yet.
        if (mIsOnResume && !mIsResume) {
            mIsResume = true;

            BaseActivity activity = (BaseActivity) getActivity();
            // mIsResume is already set, so with no activity nothing below runs.
            if (activity == null) {
                return;
            }

            if (mNeedLoadHeavyWork) {
                onLoadHeavyWork();
                mNeedLoadHeavyWork = false;
            }

            onFragmentResumed();
            // Delivers a loader result that arrived before the fragment was logically resumed.
            handleLoader();

            if (activity.isServiceConnected()) {
                // mIsResume is already true here, so setService accepts the service.
                setService(activity.getService());
            }

            Set<String> actions = new HashSet<>();
            getServiceActions(actions);
            // A receiver is registered only when a subclass reports at least one action; pause()
            // unregisters it.
            if (!actions.isEmpty()) {
                IntentFilter intentFilter = new IntentFilter();
                for (String action : actions) {
                    intentFilter.addAction(action);
                }
                mReceiver = new ServiceReceiver();
                getActivity().registerReceiver(mReceiver, intentFilter);
            }
        }
    }

    protected void onLoadHeavyWork() {

    }

    protected void onFragmentResumed() {

    }

    protected void onFragmentPaused() {

    }

    private void pause() {
        // Undoes resume() in order: subclass hook, receiver, then service.
        if (mIsResume) {
            BaseActivity activity = (BaseActivity) getActivity();
            if (activity == null) {
                return;
            }

            onFragmentPaused();

            if (mReceiver != null) {
                getActivity().unregisterReceiver(mReceiver);
                mReceiver = null;
            }
            // Called before mIsResume is cleared, so setService still passes null to the subclass
            // and the children.
            setService(null);
            mIsResume = false;
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
        mIsOnResume = false;

        pause();
        // Clears the image cache on pause when the fragment opts in.
        refreshImageCache(false);
    }

    @Override
    public final void onStop() {
        super.onStop();
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        // When the parent is being removed, holds this view in the parent's ViewGroup through
        // startViewTransition, so it stays drawn during the parent's exit animation. It is released
        // when that animation ends.
        keepFragmentVisibility();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Clears the subclass's image loader, if it supplies one.
        ImageLoader imageLoader = getImageLoader();
        if (imageLoader != null) {
            imageLoader.clear();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mThemeListener = null;

        try {
            // drop the framework's child fragment manager after detaching
            final Field childFragmentManager = android.app.Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);
        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * True when there is no parent fragment or the parent's animator is null or not running; here
     * isRunning is used, while this fragment's own checks use isStarted.
     */
    private boolean isParentAnimatorEnd() {
        boolean animatorEnd = false;
        @SuppressWarnings("unchecked")
        BaseFragment<D> parent = (BaseFragment<D>) getParentFragment();
        if (parent == null) {
            // Have no parent fragment
            animatorEnd = true;
        } else {
            Animator parentAnimator = parent.getAnimator();
            // The parent fragment have no animator(null) or animator is not running
            if (parentAnimator == null || !parentAnimator.isRunning()) {
                animatorEnd = true;
            }
        }
        return animatorEnd;
    }

    /**
     * If this fragment's own animator has started, resume() waits for its end through a listener;
     * otherwise it runs at once.
     */
    private void checkResumeAfterAnimation() {
        if (mAnimator != null && mAnimator.isStarted()) {
            mAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    resume();
                }
            });
        } else {
            resume();
        }
    }

    /**
     * Same deferral as checkResumeAfterAnimation, for delivering a parked loader result.
     */
    private void checkLoaderAfterAnimation() {
        if (mAnimator != null && mAnimator.isStarted()) {
            mAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    handleLoader();
                }
            });
        } else {
            handleLoader();
        }
    }

    /**
     * Delivers the parked result only while the activity is alive and the fragment is logically
     * resumed, then clears it so each result is delivered once; a result still waiting is picked
     * up by resume().
     */
    private void handleLoader() {
        Activity activity = getActivity();
        if (activity != null && !activity.isFinishing() && mIsResume &&
                mLoader != null) {
            handleLoadFinished(mLoader.getId(), mData);
            mLoader = null;
            mData = null;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBundle(KEY_BUNDLE, mBundle);
        // Saved so onCreate can re-hide the fragment on recreation.
        outState.putBoolean(KEY_IS_HIDDEN, isHidden());
    }

    /**
     * Walks up the parent fragments recursively until a root fragment hands the result, with its
     * own tag, to the activity's handleLoadFinish.
     */
    protected void handleLoadFinished(int loaderId, D data) {
        @SuppressWarnings("unchecked")
        BaseFragment<D> parent = (BaseFragment<D>) getParentFragment();
        if (parent != null) {
            parent.handleLoadFinished(loaderId, data);
        } else {
            BaseActivity activity = (BaseActivity) getActivity();
            activity.handleLoadFinish(getTag(), loaderId, data);
        }
    }

    @Override
    public Loader<D> onCreateLoader(int id, Bundle args) {
        // Default creates no loader; subclasses supply one.
        return null;
    }

    @Override
    public final void onLoadFinished(Loader<D> loader, D data) {
        // The result is parked rather than handled here, so delivery can wait for animations and
        // the resumed state.
        saveLoaderData(loader, data);
    }

    @Override
    public final void onLoaderReset(Loader<D> loader) {
        // A reset parks a null result for the same loader.
        saveLoaderData(loader, null);
    }

    /**
     * Latest loader result waiting for delivery; a newer result overwrites one not yet delivered.
     */
    private Loader<D> mLoader = null;
    private D mData = null;

    private void saveLoaderData(Loader<D> loader, D data) {
        Activity activity = getActivity();
        // Results that arrive while the activity is finishing are dropped.
        if (activity != null && !activity.isFinishing()) {
            mLoader = loader;
            mData = data;

            // While a parent animates, delivery waits for onParentAnimatorEnd or the next
            // resume().
            if (isParentAnimatorEnd()) {
                checkLoaderAfterAnimation();
            }
        }
    }

    protected void onResumedService(IRadioPlaybackService service) {
    }

    @Override
    public void handleServiceNotification(Intent intent) {
    }

    @Override
    public void getServiceActions(final Set<String> actions) {
    }

    @Override
    public final void setService(IRadioPlaybackService service) {
        // Ignored outside the resumed window; resume() and pause() supply the service and null.
        if (mIsResume) {
            mService = service;
            onResumedService(service);
            // Passes the service on to the child fragments the subclass names.
            mDelegate.setService(service, getAllChildrenFragmentTags());

            // The callback runs on the service executor on each delivery, including the null one
            // from pause().
            if (mServiceConnectedCallBack != null) {
                ExecutorManager.forService().execute(mServiceConnectedCallBack);
            }
        }
    }

    public void setServiceConnectedCallback(Runnable runnable) {
        mServiceConnectedCallBack = runnable;
    }

    protected BaseFragment<?> addFragment(FragmentInfo info) {
        return (BaseFragment<?>) mDelegate.addFragment(info);
    }

    protected void replaceFragment(FragmentInfo info) {
        mDelegate.replaceFragment(info);
    }

    protected boolean removeFragment(String tag) {
        return mDelegate.removeFragment(tag);
    }

    protected String[] getAllChildrenFragmentTags() {
        return null;
    }

    public void addFragmentListener(String tag, int type, FragmentBaseListener listener) {
        mFragmentListeners.put(tag + type, listener);
    }

    public FragmentBaseListener getFragmentListener(String tag, int type) {
        FragmentBaseListener listener = mFragmentListeners.get(tag + type);
        if (listener == null) {
            switch (type) {
                // theme listener
                case 1:
                    listener = new FragmentThemeListener() {
                        @Override
                        public int getThemeRes() {
                            return 0;
                        }
                    };
                    break;
            }
        }
        return listener;
    }

    @Override
    public final Animator onCreateAnimator(final int transit, final boolean enter, final int nextAnim) {
        // Ending the previous animator fires its end listeners, such as a deferred resume or
        // loader delivery, before it is replaced.
        if (mAnimator != null && mAnimator.isStarted()) {
            // avoid the old animator doesn't end
            mAnimator.end();
            mAnimator = null;
        }
        // A subclass animator wins; otherwise the transition resource is inflated, and with
        // neither the end handling runs at once.
        mAnimator = onFragmentCreateAnimator(enter);
        if (mAnimator == null && nextAnim != 0) {
            mAnimator = AnimatorInflater.loadAnimator(getActivity(), nextAnim);
        }

        if (mAnimator != null) {
            // Uses a hardware layer for the animation and drops it at the end. The view must exist
            // when the animator is created; an exiting fragment has lost it by the end.
            final View view = getView();
            view.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            mAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // Skips the cleanup when the fragment has no activity by the time the
                    // animation ends.
                    if (getActivity() != null) {
                        view.setLayerType(View.LAYER_TYPE_NONE, null);
                        mAnimator = null;
                        performAnimatorEnd(enter);
                    }
                }
            });
        } else {
            performAnimatorEnd(enter);
        }
        return mAnimator;
    }

    public Animator getAnimator() {
        return mAnimator;
    }

    protected Animator onFragmentCreateAnimator(final boolean enter) {
        return null;
    }

    /**
     * The flag is the enter flag: children are told first, then on exit this fragment releases the
     * child views it holds.
     */
    private void performAnimatorEnd(final boolean won) {
        dispatchAnimatorEnd(won);
        onAnimatorEnd(won);
    }

    /**
     * Looks up each named child in the child manager and skips tags with no fragment; nothing
     * happens without tags.
     */
    private void dispatchAnimatorEnd(final boolean won) {
        FragmentManager fm = getChildFragmentManager();
        String[] tags = getAllChildrenFragmentTags();
        if (tags == null || tags.length == 0) {
            return;
        }

        for (String tag : tags) {
            @SuppressWarnings("unchecked")
            BaseFragment<D> fragment = (BaseFragment<D>) fm.findFragmentByTag(tag);
            if (fragment != null) {
                fragment.onParentAnimatorEnd(won);
            }
        }
    }

    private void onAnimatorEnd(final boolean won) {
        if (!won) {
            releaseChildrenFragmentVisibility();
        }
    }

    /**
     * A child resumes or delivers its loader result only after the parent finished entering and
     * only while the child is framework-resumed.
     */
    private void onParentAnimatorEnd(final boolean won) {
        if (won && mIsOnResume) {
            checkResumeAfterAnimation();
            checkLoaderAfterAnimation();
        }
    }

    protected boolean isFragmentHidden(FragmentManager fm, String tag) {
        return mDelegate.isFragmentHidden(fm, tag);
    }

    @Override
    public void onVisibilityChanged(boolean visible) {
        // Refreshes this fragment's own image cache, then passes the visibility to each named
        // child.
        refreshImageCache(visible);
        String[] tags = getAllChildrenFragmentTags();
        if (tags == null || tags.length == 0) {
            return;
        }
        for (String tag : tags) {
            Fragment fragment = (Fragment) getChildFragmentManager().findFragmentByTag(tag);
            if (fragment != null) {
                fragment.onVisibilityChanged(visible);
            }
        }
    }

    /**
     * Visible: notifies the adapter so rows reload their images; invisible: clears the image
     * loader. Nothing happens when needCleanCacheWhenInvisible returns false.
     */
    private void refreshImageCache(boolean visible) {
        if (needCleanCacheWhenInvisible()) {
            if (visible) {
                BaseAdapter adapter = getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                ImageLoader imageLoader = getImageLoader();
                if (imageLoader != null) {
                    imageLoader.clear();
                }
            }
        }
    }

    protected BaseAdapter getAdapter() {
        return null;
    }

    protected ImageLoader getImageLoader() {
        return null;
    }

    /**
     * Default true, so every fragment refreshes or clears its cache on visibility changes unless
     * it overrides this.
     */
    protected boolean needCleanCacheWhenInvisible() {
        return true;
    }

    private void keepFragmentVisibility() {
        BaseFragment<?> parent =  (BaseFragment<?>) getParentFragment();
        // Only while the parent itself goes; a child taken out of a parent that stays is let go.
        if (parent != null && parent.isRemoving()) {
            final View child = getView();
            ViewGroup parentViewGroup = (ViewGroup) child.getParent();
            parent.startViewTransition(parentViewGroup, child);
        }
    }

    /**
     * Ends each held transition and empties the list, letting the child views leave their parents
     * after this fragment's exit animation.
     */
    private void releaseChildrenFragmentVisibility() {
        if (mTransitionList != null && !mTransitionList.isEmpty()) {
            for (Pair<ViewGroup, View> pair : mTransitionList) {
                ViewGroup parent = pair.first;
                View child = pair.second;
                endViewTransition(parent, child);
            }
            mTransitionList.clear();
        }
    }

    /**
     * Runs on the parent and records the pair so the parent's own exit end can release it.
     */
    private void startViewTransition(ViewGroup parent, View child) {
        parent.startViewTransition(child);
        if (mTransitionList == null) {
            mTransitionList = new ArrayList<>();
        }
        mTransitionList.add(Pair.create(parent, child));
    }

    private void endViewTransition(ViewGroup parent, View child) {
        parent.endViewTransition(child);
    }

    /**
     * False when detached.
     */
    public boolean isFinishing() {
        return getActivity() != null && getActivity().isFinishing();
    }

    protected void pressBack() {
        BaseActivity activity = (BaseActivity) getActivity();
        if (activity != null) {
            activity.pressBack();
        }
    }

    /**
     * Replaces the activity's fragment_container with the search fragment, passing search=true and
     * slide animations for both directions.
     */
    protected void gotoSearchFragment() {
        Bundle bundle = new Bundle();
        BaseActivity activity = (BaseActivity) getActivity();
        bundle.putBoolean("search", true);

        FragmentInfo info = new FragmentInfo(
                RadioSearchMainFragment.class.getName(),
                RadioSearchMainFragment.computeTag(null),
                bundle,
                R.id.fragment_container,
                true
        );
        info.setAnimation(R.animator.slide_right_enter, R.animator.slide_left_exit,
                R.animator.slide_left_enter, R.animator.slide_right_exit);
        activity.replaceFragment(info);
    }

    /**
     * Hook for subclasses to filter the list before the empty check; the default returns it
     * unchanged.
     */
    protected List<CompleteData> getResultData(List<CompleteData> list) {
        return list;
    }

    protected int getDataSizeEmptyViewType() {
        return 6;
    }

    /**
     * Picks a type: network inactive or not allowed gives 3 for tag OnlineMainFragment, else 1;
     * metered without consent gives 4 or 2; null data gives 1; an empty list gives
     * getDataSizeEmptyViewType. Example: unmetered network and 5 items leave -1, so the view is
     * hidden and false returned.
     */
    protected boolean checkShowEmptyView(List<CompleteData> list, final View contentView,
            final int containerId, final OnClickListener listener) {
        Context context = getActivity();
        int type = -1;
        List<CompleteData> resultList = getResultData(list);

        if (!NetworkUtil.isActive(context) || !NetworkUtil.isNetworkAllow(context)) {
            if (TextUtils.equals(getTag(), "OnlineMainFragment")) {
                type = 3;
            } else {
                type = 1;
            }
        } else if (NetworkUtil.isActiveNetworkMetered(context) && !sIsShowInMeteredNetWork) {
            if (TextUtils.equals(getTag(), "OnlineMainFragment")) {
                type = 4;
            } else {
                type = 2;
            }
        } else if (resultList == null) {
            type = 1;
        } else if (resultList.size() <= 0) {
            type = getDataSizeEmptyViewType();
        }

        boolean isShowEmptyView = true;
        if (type > 0) {
            showEmptyView(contentView, containerId, type, listener);
        } else {
            hideEmptyView(contentView, containerId);
            isShowEmptyView = false;
        }
        return isShowEmptyView;
    }

    protected void showEmptyView(final View contentView, final int containerId,
            final int type, final OnClickListener listener) {
        // Content is made invisible, not gone, and the empty fragment is added into containerId
        // with a retry click handler.
        contentView.setVisibility(View.INVISIBLE);
        EmptyDialogFragment.addAsContent(getFragmentManager(), containerId, type, new OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Of the three dialog callbacks, only the second goes on with the retry; the
                // others do nothing.
                if (!FmRadioActivity.isCanNetWork(getActivity())) {
                    FmRadioActivity.showCTADialog(getActivity(), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            getRichContent(contentView, containerId, listener, v, type);
                        }
                    }, new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {

                        }
                    });
                } else {
                    getRichContent(contentView, containerId, listener, v, type);
                }
            }
        });
    }

    /**
     * Hides the empty view, then runs the caller's listener with the clicked view.
     */
    private void getRichContent(final View contentView, final int containerId,
            final OnClickListener listener, final View v, final int type) {
        hideEmptyView(contentView, containerId);
        listener.onClick(v);
        // metered network types: remember that the user allowed loading
        if (type == 2 || type == 4) {
            sIsShowInMeteredNetWork = true;
        }
    }

    protected void hideEmptyView(final View contentView, final int containerId) {
        EmptyDialogFragment.removeAsContent(getFragmentManager(), containerId);
        contentView.setVisibility(View.VISIBLE);
    }

    /**
     * Default listener reports no action-mode support; each call builds a new instance.
     */
    public RadioActionModeListener getActionModeListener() {
        return new RadioActionModeListener() {
            @Override
            public boolean supportActionMode() {
                return false;
            }

            @Override
            public void onExitActionMode() {
            }

            @Override
            public boolean onActionItemClicked(final int itemId, final int[] selectIndex) {
                return false;
            }

            @Override
            public void onEnterActionMode() {
            }

            @Override
            public ArrayList<Integer> getUnsupportActions() {
                return null;
            }
        };
    }
}
