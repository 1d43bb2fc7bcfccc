/*
 * Unit of work that reports progress against a total through a listener.
 */
package com.miui.radio.utils;

public interface Command {
    void execute(OnProgressUpdateListener listener);

    public static interface OnProgressUpdateListener {
        void onProgressUpdate(Command command, long progress, long total);
    }
}
