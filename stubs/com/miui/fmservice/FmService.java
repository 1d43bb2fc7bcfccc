package com.miui.fmservice;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the FM tuner device and its platform service, which are not on this host. It tunes
 * within 87.0-108.0 MHz in 0.1 MHz steps and keeps power and speaker state. The stations on air
 * are the system property "fm.stations", in MHz, comma separated (e.g. "88.1,101.7"): a seek goes
 * to the next or previous of them, wrapping round at the band edges, and stays put when there is
 * none. Each power, tune and seek request is answered later on the main thread through the
 * registered callback, as the device answers; a seek takes SEEK_MILLIS, and stopSeek ends it where
 * the tuner stands.
 */
public class FmService extends Service {
    public static final String PROPERTY_STATIONS = "fm.stations";
    public static final long SEEK_MILLIS = 200;

    private static final int MIN_STATION = 870;
    private static final int MAX_STATION = 1080;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private IFmServiceCallback mCallback;
    private boolean mPowerUp;
    private boolean mSpeakerOn;
    /** In 100 kHz units, e.g. 1017 for 101.7 MHz. */
    private int mStation = MIN_STATION;
    private Runnable mPendingSeek;

    private final IFmService.Stub mBinder = new IFmService.Stub() {
        @Override
        public void initService() {
        }

        @Override
        public void registerCallbacks(IFmServiceCallback callback) {
            mCallback = callback;
        }

        @Override
        public void powerUp(float frequency) {
            mStation = toStation(frequency);
            mPowerUp = true;
            answer(9, null, 0);
        }

        @Override
        public void powerDown() {
            cancelSeek();
            mPowerUp = false;
            answer(10, null, 0);
        }

        @Override
        public boolean isPowerUp() {
            return mPowerUp;
        }

        @Override
        public void tuneStation(float frequency) {
            cancelSeek();
            mStation = toStation(frequency);
            answer(15, "key_tune_to_station", mStation);
        }

        @Override
        public void seekStation(float frequency, boolean up) {
            cancelSeek();
            final int found = nextStation(toStation(frequency), up);
            mPendingSeek = new Runnable() {
                @Override
                public void run() {
                    mPendingSeek = null;
                    mStation = found;
                    send(16, "key_seek_to_station", found);
                }
            };
            mHandler.postDelayed(mPendingSeek, SEEK_MILLIS);
        }

        @Override
        public void stopSeek() {
            cancelSeek();
            answer(16, "key_seek_to_station", mStation);
        }

        @Override
        public void setSpeakerPhoneOn(boolean on) {
            mSpeakerOn = on;
        }

        @Override
        public boolean isSpeakerPhoneOn() {
            return mSpeakerOn;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    private static int toStation(float mhz) {
        return Math.max(MIN_STATION, Math.min(MAX_STATION, Math.round(mhz * 10)));
    }

    private static int nextStation(int from, boolean up) {
        List<Integer> stations = new ArrayList<Integer>();
        for (String s : System.getProperty(PROPERTY_STATIONS, "").split(",")) {
            if (!s.trim().isEmpty()) {
                int station = Math.round(Float.parseFloat(s.trim()) * 10);
                if (station >= MIN_STATION && station <= MAX_STATION) {
                    stations.add(station);
                }
            }
        }
        if (stations.isEmpty()) {
            return from;
        }
        Collections.sort(stations);
        if (up) {
            for (int station : stations) {
                if (station > from) {
                    return station;
                }
            }
            return stations.get(0);
        }
        for (int i = stations.size() - 1; i >= 0; i--) {
            if (stations.get(i) < from) {
                return stations.get(i);
            }
        }
        return stations.get(stations.size() - 1);
    }

    private void cancelSeek() {
        if (mPendingSeek != null) {
            mHandler.removeCallbacks(mPendingSeek);
            mPendingSeek = null;
        }
    }

    private void answer(final int flag, final String key, final int station) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                send(flag, key, station);
            }
        });
    }

    private void send(int flag, String key, int station) {
        if (mCallback == null) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putInt("callback_flag", flag);
        if (key != null) {
            bundle.putFloat(key, station / 10f);
        }
        try {
            mCallback.onCallback(bundle);
        } catch (RemoteException e) {
            mCallback = null;
        }
    }
}
