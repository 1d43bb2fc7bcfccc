package miui.app;

/**
 * Stand-in for the platform framework's status-bar listener (miui.app.OnStatusBarChangeListener),
 * which no registry serves. Hears how much of the status bar lies over the activity's content.
 */
public interface OnStatusBarChangeListener {
    void onStatusBarHeightChange(int statusBarHeight);
}
