package miui.preference;

import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in for the platform framework's preference fragment (miui.preference.PreferenceFragment),
 * which no registry serves: the platform's android.preference.PreferenceFragment whose view is
 * inflated in the theme given to setThemeRes.
 */
public class PreferenceFragment extends android.preference.PreferenceFragment {
    private int mThemeRes;

    public void setThemeRes(int resId) {
        mThemeRes = resId;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (mThemeRes != 0) {
            inflater = inflater.cloneInContext(new ContextThemeWrapper(getActivity(), mThemeRes));
        }
        return super.onCreateView(inflater, container, savedInstanceState);
    }
}
