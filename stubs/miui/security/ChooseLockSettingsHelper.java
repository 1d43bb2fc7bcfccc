package miui.security;

import android.content.Context;
import android.provider.Settings;

/**
 * Stand-in for the platform framework's miui.security.ChooseLockSettingsHelper: privacy mode is
 * the secure setting "privacy_mode_enabled" (0 or unset: off).
 */
public class ChooseLockSettingsHelper {
    private final Context mContext;

    public ChooseLockSettingsHelper(Context context) {
        mContext = context;
    }

    public boolean isPrivacyModeEnabled() {
        return Settings.Secure.getInt(mContext.getContentResolver(), "privacy_mode_enabled", 0) != 0;
    }
}
