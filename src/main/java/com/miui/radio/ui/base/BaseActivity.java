/*
 * Hosts the app's fragments and binds to the radio playback service, handing the service to
 * fragments only while the activity is resumed. onCreate binds through ServiceHelper and builds a
 * FragmentDelegate over the activity's FragmentManager. Both onServiceConnected and onResume go
 * through setService, which passes the service to the delegate with the tags from
 * getAllFragmentTags. Fragments look up per-tag listeners through getFragmentListener, and the
 * launch extras are kept in mBundle across recreation by onSaveInstanceState.
 */
package com.miui.radio.ui.base;

import android.app.FragmentManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;

import com.google.common.collect.Maps;
import com.miui.radio.executor.ExecutorManager;
import com.miui.radio.service.IRadioPlaybackService;
import com.miui.radio.ui.base.FragmentDelegate.FragmentInfo;
import com.miui.radio.ui.listener.FragmentInterface.FragmentBaseListener;
import com.miui.radio.ui.listener.FragmentInterface.FragmentThemeListener;
import com.miui.radio.ui.listener.RadioActionModeListener;

import java.util.ArrayList;
import java.util.HashMap;

import miui.app.Activity;

public class BaseActivity extends Activity implements ServiceConnection {
    private static final boolean DEBUG = false;
    private static final String TAG = "BaseActivity";

    /**
     * Key under which mBundle is saved in the instance state and read back in onCreate when the
     * intent brought no extras.
     */
    private static final String KEY_BUNDLE = "key_bundle";

    /**
     * Token returned by ServiceHelper.bindToService; onDestroy unbinds with it when it is
     * non-null.
     */
    private ServiceHelper.ServiceToken mToken;
    /**
     * Set from the binder in onServiceConnected and cleared on disconnect; isServiceConnected only
     * tests it for null.
     */
    protected IRadioPlaybackService mService;

    protected Bundle mBundle;

    /**
     * True between onResume and onPause; setService forwards nothing while it is false, so a
     * connection made while paused reaches the fragments on the next onResume.
     */
    private boolean mIsResumed = false;

    private FragmentDelegate mDelegate;

    /**
     * Run on ExecutorManager.forService() after each connection, not on the thread delivering the
     * connection.
     */
    private Runnable mServiceConnectedCallBack;

    /**
     * Keyed by the tag concatenated with the type number, e.g. tag "list" with type 1 gives key
     * "list1".
     */
    protected HashMap<String, FragmentBaseListener> mFragmentListeners = Maps.newHashMap();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mDelegate = new FragmentDelegate(getFragmentManager(), this);
        mToken = ServiceHelper.bindToService(this, this);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final Intent intent = getIntent();
        // Intent extras win; the saved bundle is read only when the intent carried none.
        if (intent != null) {
            mBundle = intent.getExtras();
        }
        if (mBundle == null && savedInstanceState != null) {
            mBundle = savedInstanceState.getBundle(KEY_BUNDLE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mIsResumed = true;
        if (isServiceConnected()) {
            setService(mService);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        mIsResumed = false;
    }

    @Override
    protected void onDestroy() {
        // Releases the binding made in onCreate.
        if (mToken != null) ServiceHelper.unbindFromService(mToken);
        mDelegate = null;

        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores mBundle, which may be null, so onCreate can restore it when the activity is
        // recreated without intent extras.
        outState.putBundle(KEY_BUNDLE, mBundle);
    }

    /**
     * Calls the subclass hook first, then hands the service (null on disconnect) to the delegate
     * with the child tags the subclass reports; does nothing when not resumed.
     */
    private void setService(IRadioPlaybackService service) {
        if (mIsResumed) {
            onResumedService(service);
            mDelegate.setService(service, getAllFragmentTags());
        }
    }

    protected void onResumedService(IRadioPlaybackService service) {
    }

    protected BaseFragment<?> addFragment(FragmentInfo info) {
        return (BaseFragment<?>) mDelegate.addFragment(info);
    }

    public void replaceFragment(FragmentInfo info) {
        mDelegate.replaceFragment(info);
    }

    protected void removeFragment(String tag) {
        mDelegate.removeFragment(tag);
    }

    /**
     * Default null; subclasses override to name the fragment tags that should receive the service.
     */
    protected String[] getAllFragmentTags() {
        return null;
    }

    public boolean isServiceConnected() {
        return mService != null;
    }

    public IRadioPlaybackService getService() {
        return mService;
    }

    public void setServiceConnectedCallback(Runnable runnable) {
        mServiceConnectedCallBack = runnable;
    }

    /**
     * Final, so subclasses react through onResumedService and the connected callback instead.
     */
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
        mService = IRadioPlaybackService.Stub.asInterface(service);
        setService(mService);

        if (mServiceConnectedCallBack != null) {
            // The callback runs even while paused, although setService above forwarded nothing
            // then.
            ExecutorManager.forService().execute(mServiceConnectedCallBack);
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
        mService = null;

        setService(null);
    }

    /**
     * Receives loader results that root fragments pass up from handleLoadFinished, with the
     * fragment's tag; does nothing by default.
     */
    public <D> void handleLoadFinish(String tag, int loaderId, D data) {

    }

    protected boolean isFragmentHidden(FragmentManager fm, String tag) {
        return mDelegate.isFragmentHidden(fm, tag);
    }

    public void addFragmentListener(String tag, int type, FragmentBaseListener listener) {
        mFragmentListeners.put(tag + type, listener);
    }

    /**
     * Returns the registered listener; else for type 1 a new theme listener whose resource 0
     * leaves the fragment's theme unchanged; else null.
     */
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

    public void gotoSearchFragment() {

    }

    /**
     * Pops one back-stack entry synchronously when any exist; otherwise closes the activity.
     */
    public void pressBack(){
        FragmentManager fm = getFragmentManager();
        if (fm.getBackStackEntryCount() > 0) {
            fm.popBackStackImmediate();
        } else {
            finish();
        }
    }

    public View.OnTouchListener getVerticalScrollListener() {
        return null;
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
