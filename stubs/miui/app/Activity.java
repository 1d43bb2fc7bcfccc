package miui.app;

import android.view.View;
import android.view.WindowInsets;

/**
 * Stand-in for the platform framework's activity (miui.app.Activity), which no registry serves.
 * A plain android.app.Activity; the status-bar listener hears, once the content is laid out, how
 * much of the status bar lies over the content (0 when the window keeps content below it).
 */
public class Activity extends android.app.Activity {
    public void setOnStatusBarChangeListener(final OnStatusBarChangeListener listener) {
        final View content = findViewById(android.R.id.content);
        content.post(new Runnable() {
            @Override
            public void run() {
                WindowInsets insets = content.getRootWindowInsets();
                int top = insets == null ? 0 : insets.getSystemWindowInsetTop();
                int[] location = new int[2];
                content.getLocationInWindow(location);
                listener.onStatusBarHeightChange(Math.max(0, top - location[1]));
            }
        });
    }
}
