package miui.app;

import android.content.Context;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in for the platform framework's fragment (miui.app.Fragment), which no registry serves.
 * A plain android.app.Fragment: the view is made by onInflateView with an inflater in the theme
 * set by setThemeRes (or the parent's, or the activity's), getActionBar wraps the activity's
 * action bar, and hide/show reach onVisibilityChanged.
 */
public class Fragment extends android.app.Fragment {
    private int mThemeRes;

    public void setThemeRes(int resId) {
        mThemeRes = resId;
    }

    public Context getThemedContext() {
        android.app.Fragment parent = getParentFragment();
        Context base = parent instanceof Fragment
                ? ((Fragment) parent).getThemedContext() : getActivity();
        return mThemeRes == 0 || base == null ? base : new ContextThemeWrapper(base, mThemeRes);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return onInflateView(inflater.cloneInContext(getThemedContext()), container, savedInstanceState);
    }

    public View onInflateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    public ActionBar getActionBar() {
        android.app.Activity activity = getActivity();
        android.app.ActionBar bar = activity == null ? null : activity.getActionBar();
        return bar == null ? null : new ActionBar(bar);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        onVisibilityChanged(!hidden);
    }

    public void onVisibilityChanged(boolean visible) {
    }
}
