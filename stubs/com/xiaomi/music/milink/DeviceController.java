/*
 * Stand-in for the app's device side of casting (com.xiaomi.music.milink.DeviceController over
 * the casting SDK, which is not served by any registry). There is no casting service on this
 * host: the controller never opens and finds no devices.
 */
package com.xiaomi.music.milink;

import android.content.Context;

public final class DeviceController {

    private static DeviceController sInstance;

    private DeviceController() {
    }

    public static synchronized DeviceController instance(Context context) {
        if (sInstance == null) {
            sInstance = new DeviceController();
        }
        return sInstance;
    }

    /**
     * Asks for device discovery on behalf of the caller's flag.
     */
    public void connect(int flag) {
    }

    /**
     * Gives up the caller's discovery after delayMs.
     */
    public void disconnect(int flag, long delayMs) {
    }

    public boolean isOpened() {
        return false;
    }

    /**
     * The id of the discovered device of that name: null, none is found.
     */
    public String getDeviceByName(String name) {
        return null;
    }
}
