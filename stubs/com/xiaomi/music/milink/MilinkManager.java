/*
 * Stand-in for the app's playback side of casting (com.xiaomi.music.milink.MilinkManager over the
 * casting SDK, which is not served by any registry). There is no casting device on this host:
 * connecting fails and nothing plays remotely.
 */
package com.xiaomi.music.milink;

import android.content.Context;

import com.milink.api.v1.type.ReturnCode;

public final class MilinkManager {

    /**
     * Events from the device that plays.
     */
    public interface PlayListener {
        void onStopped();

        void onRequestPrevItem(boolean isAuto);

        void onPlayed();

        void onPaused();

        void onRequestNextItem(boolean isAuto);

        void onLoading();

        void onDisconnected();

        void onConnected();

        void onConnectedFailed();

        void onVolume(int volume);
    }

    private static MilinkManager sInstance;

    private MilinkManager() {
    }

    public static synchronized MilinkManager instance(Context context) {
        if (sInstance == null) {
            sInstance = new MilinkManager();
        }
        return sInstance;
    }

    public void setPlayListener(PlayListener listener) {
    }

    public ReturnCode connect(String device, int timeoutMs) {
        return ReturnCode.NOT_CONNECTED;
    }

    public void disconnect() {
    }

    public void play(String path, String title, int position, double rate) {
    }

    public void setPlaybackRate(int rate) {
    }

    public void stopPlay() {
    }

    public void setPlaybackProgress(int position) {
    }

    public int getPlaybackProgress() {
        return 0;
    }

    public int getPlaybackDuration() {
        return 0;
    }

    public int getVolume() {
        return 0;
    }

    public void setVolume(int volume) {
    }
}
