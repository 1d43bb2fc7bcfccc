package com.miui.radio.utils;

import android.content.Context;
import android.graphics.Rect;
import android.view.TouchDelegate;
import android.view.View;

import com.miui.fmradio.R;
import com.xiaomi.music.util.ToastHelper;

/**
 * Small UI helpers: toasts from any thread, time strings and view tweaks.
 */
public class UIHelper {

    /** Extra touch area around a small view, in dp, on each side. */
    private static final int TOUCH_EXPAND_DP = 12;

    public static void toastSafe(int stringId, Object... formatArgs) {
        ToastHelper.toastSafe(ApplicationHelper.instance().getContext(), stringId, formatArgs);
    }

    public static void toastSafe(String toastString) {
        ToastHelper.toastSafe(ApplicationHelper.instance().getContext(), toastString);
    }

    /**
     * Formats a time in milliseconds as m:ss, or h:mm:ss from an hour on.
     */
    public static String makeTimeString(Context context, long millis) {
        int format = millis < 3600 * 1000 ? R.string.durationformatshort : R.string.durationformatlong;
        return makeTimeString(context, millis, format);
    }

    /**
     * Formats a time in milliseconds with a format string whose arguments are: 1 hours, 2 total
     * minutes, 3 minutes of the hour, 4 total seconds, 5 seconds of the minute.
     */
    public static String makeTimeString(Context context, long millis, int formatId) {
        long secs = millis / 1000;
        return String.format(context.getString(formatId), secs / 3600, secs / 60, secs / 60 % 60, secs, secs % 60);
    }

    public static void setViewVisibility(View view, int visibility) {
        if (view != null && view.getVisibility() != visibility) {
            view.setVisibility(visibility);
        }
    }

    /**
     * Lets a small view take touches a little around its bounds, through its parent.
     */
    public static void expandViewTouchDelegate(final View view) {
        final View parent = (View) view.getParent();
        if (parent == null) {
            return;
        }
        parent.post(new Runnable() {
            @Override
            public void run() {
                Rect bounds = new Rect();
                view.getHitRect(bounds);
                int expand = (int) (TOUCH_EXPAND_DP * view.getResources().getDisplayMetrics().density);
                bounds.inset(-expand, -expand);
                parent.setTouchDelegate(new TouchDelegate(bounds, view));
            }
        });
    }
}
