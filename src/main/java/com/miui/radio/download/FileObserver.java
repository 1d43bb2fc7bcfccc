/*
 * Parameterless callback type that DownloadStatusManager.registerFileObserver accepts and
 * unregisterFileObserver removes.
 */
package com.miui.radio.download;

public interface FileObserver {
    public void onDataChange();
}
