/*
 * Finds the device's administrative area and stores it. updateAddress starts a background thread
 * only if network use is allowed. That thread calls getAddress, which blocks while polling a
 * MyLocationGetter for up to 20 seconds per attempt, with at most two attempts. A non-empty area
 * that differs from the stored "address_area" preference is saved and passed to
 * ServerConfigManager.updateAddress. Because of the sleeps, the lookup methods must not run on the
 * main thread.
 */
package com.miui.radio.utils;

import android.content.Context;
import android.location.Address;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.miui.radio.data.ServerConfigManager;
import com.xiaomi.music.network.NetworkUtil;
import com.xiaomi.music.util.MusicLog;

public class PositionHelper {
    private static final String TAG = "PositionHelper";

    public static final int LOCATION_REQTIME = 100;
    /**
     * 20,000 ms / 100 ms allows up to 200 polls per attempt.
     */
    public static final int LOCATION_TIMEOUT = 20 * 1000;


    // Polls until an address arrives or LOCATION_TIMEOUT passes
    private static MyLocationGetter getLocationResult(final Context context, boolean isFirstTime) {
        // The thread is started before it is handed to MyLocationGetter.
        HandlerThread ht = new HandlerThread("MyLocationGetter");
        ht.start();

        MyLocationGetter myLocationGetter = new MyLocationGetter(context, ht);
        myLocationGetter.registerLocationListener(isFirstTime);
        // The loop ends as soon as getAddr returns non-null; otherwise it waits about 20 seconds.
        // An interrupt is printed and polling continues.
        for (int i = 0; i < (LOCATION_TIMEOUT / LOCATION_REQTIME) && myLocationGetter.getAddr() == null; i++) {
            try {
                Thread.currentThread();
                Thread.sleep(LOCATION_REQTIME);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // The listener is unregistered whether or not an address arrived.
        myLocationGetter.unregisterLocationlistener();
        return myLocationGetter;
    }

    public static final boolean isGpsOPen(Context context) {
        LocationManager lm = ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
        try {
            // Any exception from the provider check is treated as GPS off.
            if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                return true;
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkinfo = cm.getActiveNetworkInfo();
        // With no active network the device counts as disconnected.
        if (networkinfo == null) {
            return false;
        }
        return networkinfo.isConnected();
    }

    public static void updateAddress(Context context) {
        if (NetworkUtil.isNetworkAllow(context))
            new UpdateAddressThread(context).start();
    }

    private static String getAddress(Context context, boolean isFirstTime) {
        String adminArea = null;
        // The first attempt always passes true. A second attempt with false runs only when the
        // first found nothing, isFirstTime is set, and GPS and a network are both available, so
        // the worst case is about 40 seconds.
        MyLocationGetter myLocationGetter = getLocationResult(context, true);
        if (!myLocationGetter.getSomeResults() && isFirstTime) {
            if (isGpsOPen(context) && isNetworkConnected(context)) {
                myLocationGetter = getLocationResult(context, false);
            }
        }
        // Results can exist without an Address, in which case null is returned.
        if (!myLocationGetter.getSomeResults()) {
            MusicLog.e(TAG, "getAddress, cannot get anything.");
        } else {
            Address addr = myLocationGetter.getAddr();
            if (addr != null) {
                adminArea = addr.getAdminArea();
                MusicLog.i(TAG, "getAddress, adminArea:" + adminArea);
            }
        }
        return adminArea;
    }

    static class UpdateAddressThread extends Thread {
        private Context mContext;

        public UpdateAddressThread(Context context) {
            mContext = context;
        }

        @Override
        public void run() {
            MusicLog.d(TAG, "UpdateAddressThread, run...");
            String adminArea = PositionHelper.getAddress(mContext, true);
            if (!TextUtils.isEmpty(adminArea)) {
                final String oldAddressArea = PreferenceCache.getPrefAsString(mContext, "address_area");
                // Writing and notifying only on a change keeps an unchanged area from triggering
                // another server update.
                if (!TextUtils.equals(adminArea, oldAddressArea)) {
                    PreferenceCache.setPrefAsString(mContext, "address_area", adminArea);
                    ServerConfigManager.updateAddress(adminArea);
                }
            }
        }
    }
}
