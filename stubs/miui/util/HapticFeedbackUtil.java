package miui.util;

import android.content.Context;
import android.os.Vibrator;

/**
 * Stand-in for the platform framework's miui.util.HapticFeedbackUtil: a short vibration per
 * feedback, longer for higher effect ids.
 */
public class HapticFeedbackUtil {
    private final Vibrator mVibrator;

    public HapticFeedbackUtil(Context context, boolean onlyUI) {
        mVibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
    }

    public boolean performHapticFeedback(int effectId, boolean always) {
        if (mVibrator == null || !mVibrator.hasVibrator()) {
            return false;
        }
        mVibrator.vibrate(10L * effectId);
        return true;
    }
}
