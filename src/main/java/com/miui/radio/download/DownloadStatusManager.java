/*
 * Static entry point for download control: each operation except checkStatus is forwarded to one
 * DownloadStatusManagerImpl built when the class loads, so all callers share its state. The status
 * constants are separate bit flags that checkStatus tests against a combined status value. Besides
 * the AbsDownloadStatusManager operations, it forwards FileObserver registration and the deletion
 * of download keys and the download path.
 */
package com.miui.radio.download;

import com.miui.radio.data.CompleteData;
import com.miui.radio.ui.binder.ProgramItemBinder;

public class DownloadStatusManager {

    private static final String TAG = "DownloadStatusManager";

    /**
     * The single shared instance, built at class load and never reassigned in this class.
     */
    private static DownloadStatusManagerImpl mDownloadStatusManagerImpl =
            new DownloadStatusManagerImpl();

    /* *************************************************** */
    /*                                                     */
    /*             Download status manager APIs            */
    /*                                                     */
    /* *************************************************** */
    
    public static final int STATUS_PENDING = 0x1;
    
    // While the download is going on
    public static final int STATUS_RUNNING = 0x1 << 1;
    
    /**
     * While the download is paused. Each status is a distinct bit from 1 to 32, so several can be
     * OR-ed into one value.
     */
    public static final int STATUS_PAUSED = 0x1 << 2;

    // While the download is complete
    public static final int STATUS_SUCCESSFUL = 0x1 << 3;

    // While the download is failed
    public static final int STATUS_FAILED = 0x1 << 4;

    // While the download is available to play
    public static final int STATUS_AVAILABLE = 0x1 << 5;

    /**
     * Private, so the class is used only through its static methods.
     */
    private DownloadStatusManager() {}

    public static void create() {
        mDownloadStatusManagerImpl.create();
    }

    public static void destroy() {
        mDownloadStatusManagerImpl.destroy();
    }

    public static void startDownload(
            CompleteData completeData, ProgramItemBinder.ChannelContent channelContent) {
        mDownloadStatusManagerImpl.startDownload(completeData, channelContent);
    }

    public static void pauseDownload(String globalId) {
        mDownloadStatusManagerImpl.pauseDownload(globalId);
    }

    public static void restartDownload(String globalId) {
        mDownloadStatusManagerImpl.restartDownload(globalId);
    }

    public static void resumeDownload(String globalId) {
        mDownloadStatusManagerImpl.resumeDownload(globalId);
    }

    public static void addProgressListener(String globalId,
            AbsDownloadStatusManager.ProgressListener listener) {
        mDownloadStatusManagerImpl.addProgressListener(globalId, listener);
    }

    public static void removeProgressListener(String globalId) {
        mDownloadStatusManagerImpl.removeProgressListener(globalId);
    }

    public static void removeProgressListener(int belongId) {
        mDownloadStatusManagerImpl.removeProgressListener(belongId);
    }

    public static AbsDownloadStatusManager.Progress getDownloadProgressOfGroup(
            AbsDownloadStatusManager.RequestInfo requestInfo) {
        return mDownloadStatusManagerImpl.getDownloadProgressOfGroup(requestInfo);
    }

    public static AbsDownloadStatusManager.Progress getDownloadProgressOfAny(
            AbsDownloadStatusManager.RequestInfo requestInfo) {
        return mDownloadStatusManagerImpl.getDownloadProgressOfAny(requestInfo);
    }

    public static int getDownloadStatus(String globalId, String bitrate) {
        return mDownloadStatusManagerImpl.getDownloadStatus(globalId, bitrate);
    }

    public static AbsDownloadStatusManager.Progress getDownloadProgress(
            String globalId, String bitrate) {
        return mDownloadStatusManagerImpl.getDownloadProgress(globalId, bitrate);
    }
    
    /**
     * True when status shares any bit with value, so value may be a mask:
     * checkStatus(STATUS_RUNNING | STATUS_PAUSED, STATUS_PAUSED) gives 6 & 4 = 4, true, while
     * checkStatus(STATUS_PENDING, STATUS_FAILED) gives 1 & 16 = 0, false.
     */
    public static boolean checkStatus(int status, int value) {
        return (status & value) != 0;
    }
    
    /**
     * The observer is handed to the shared implementation, which decides when onDataChange is
     * called.
     */
    public static void registerFileObserver(FileObserver l) {
        mDownloadStatusManagerImpl.registerFileObserver(l);
    }

    public static void unregisterFileObserver(FileObserver l) {
        mDownloadStatusManagerImpl.unregisterFileObserver(l);
    }
    
    public static void deleteDownloadKey(String globalId) {
        mDownloadStatusManagerImpl.deleteDownloadKey(globalId);
    }
    
    public static void deleteDownloadPath() {
        mDownloadStatusManagerImpl.deleteDownloadPath();
    }
}
