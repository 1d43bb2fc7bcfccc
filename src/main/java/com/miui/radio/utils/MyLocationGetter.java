package com.miui.radio.utils;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.HandlerThread;

import com.xiaomi.music.util.MusicLog;

import java.io.IOException;
import java.util.List;

/**
 * Listens for one location on a handler thread and turns it into an address. The first attempt
 * asks the network provider, a later one GPS.
 */
public class MyLocationGetter implements LocationListener {
    private static final String TAG = "MyLocationGetter";

    private final Context mContext;
    private final HandlerThread mThread;
    private final LocationManager mManager;
    private volatile boolean mSomeResults = false;
    private volatile Address mAddr;

    public MyLocationGetter(Context context, HandlerThread thread) {
        mContext = context;
        mThread = thread;
        mManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void registerLocationListener(boolean isFirstTime) {
        String provider = isFirstTime ? LocationManager.NETWORK_PROVIDER : LocationManager.GPS_PROVIDER;
        try {
            mManager.requestLocationUpdates(provider, 0, 0, this, mThread.getLooper());
        } catch (SecurityException | IllegalArgumentException e) {
            MusicLog.e(TAG, "cannot listen to " + provider + ": " + e);
        }
    }

    public void unregisterLocationlistener() {
        mManager.removeUpdates(this);
        mThread.quit();
    }

    /** The address of the location received, or null while there is none. */
    public Address getAddr() {
        return mAddr;
    }

    /** Whether any location came, with or without an address for it. */
    public boolean getSomeResults() {
        return mSomeResults;
    }

    @Override
    public void onLocationChanged(Location location) {
        mSomeResults = true;
        try {
            List<Address> list = new Geocoder(mContext).getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            if (list != null && !list.isEmpty()) {
                mAddr = list.get(0);
            }
        } catch (IOException | IllegalArgumentException e) {
            MusicLog.e(TAG, "no address for the location: " + e);
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
