/*
 * Stand-in for the Qingting SDK's DeviceInfo (not served by any registry): the device's id for
 * the play logs, taken from the platform's ANDROID_ID.
 */
package fm.qingting.sdk.mediacenter;

import android.content.Context;
import android.provider.Settings;

public final class DeviceInfo {

    private DeviceInfo() {
    }

    public static String getUniqueId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
