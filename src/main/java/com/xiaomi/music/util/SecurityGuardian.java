/*
 * Reads the state of the active network from ConnectivityManager and makes the two
 * HttpURLConnection calls that open a response, each behind a static method. The two network-type
 * methods share one lookup that counts a network as absent unless it is connected.
 */
package com.xiaomi.music.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * The network calls that need a permission or may throw, in one place.
 */
public final class SecurityGuardian {

    private SecurityGuardian() {
    }

    private static NetworkInfo getActiveNetworkInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        // A network that is present but still connecting or already disconnected counts as no
        // network, so the callers return -1 or null for it.
        return info != null && info.isConnected() ? info : null;
    }

    /**
     * ConnectivityManager's type of the connected network, or -1 when there is none.
     */
    public static int getActiveNetworkType(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null ? info.getType() : -1;
    }

    public static String getActiveNetworkTypeName(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null ? info.getTypeName() : null;
    }

    public static boolean isActiveNetworkMetered(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Unlike the type methods this does not require a connected network, and a missing
        // ConnectivityManager reads as not metered.
        return cm != null && cm.isActiveNetworkMetered();
    }

    public static int getResponseCode(HttpURLConnection conn) throws IOException {
        return conn.getResponseCode();
    }

    public static InputStream getInputStream(HttpURLConnection conn) throws IOException {
        return conn.getInputStream();
    }
}
