/*
 * Stores a priority-storage flag as the enabled state of this receiver's component, kept by
 * PackageManager rather than in a preferences file. onReceive does nothing.
 */
package com.miui.radio.utils;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.miui.fmradio.R;

/**
 * BroadcastReceiver whose enabled state stores the priority storage preference.
 */
public class PriorityStorageBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }

    /**
     * True if the component is enabled; falls back to the resource default when the state is default.
     */
    public static boolean isPriorityStorage(Context context) {
        final PackageManager pm = context.getPackageManager();
        final ComponentName comp = new ComponentName(context, PriorityStorageBroadcastReceiver.class);
        final int state = pm.getComponentEnabledSetting(comp);
        if (state == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT) {
            return context.getResources().getBoolean(R.bool.priority_storage);
        }
        return state == PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
    }

    /**
     * DONT_KILL_APP keeps the running app alive while the setting changes. This method only ever
     * sets enabled or disabled, so after the first call isPriorityStorage stops using the resource
     * fallback.
     */
    public static void setPriorityStorage(Context context, boolean enabled) {
        final PackageManager pm = context.getPackageManager();
        final ComponentName comp = new ComponentName(context, PriorityStorageBroadcastReceiver.class);
        pm.setComponentEnabledSetting(comp,
                enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                        : PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
    }
}
