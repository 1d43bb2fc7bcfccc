package miui.app;

import android.view.View;

/**
 * Stand-in for the platform framework's action bar (miui.app.ActionBar), which no registry
 * serves: the members the code calls, handed on to the activity's android.app.ActionBar.
 */
public class ActionBar {
    public static final int DISPLAY_SHOW_CUSTOM = android.app.ActionBar.DISPLAY_SHOW_CUSTOM;

    private final android.app.ActionBar mBar;

    public ActionBar(android.app.ActionBar bar) {
        mBar = bar;
    }

    public void setDisplayOptions(int options) {
        mBar.setDisplayOptions(options);
    }

    public void setCustomView(int resId) {
        mBar.setCustomView(resId);
    }

    public View getCustomView() {
        return mBar.getCustomView();
    }
}
