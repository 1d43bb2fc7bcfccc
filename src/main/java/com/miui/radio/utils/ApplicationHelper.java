/*
 * Creates one process-wide helper at class load by reflectively building the first listed subclass
 * that can be constructed, and hands it out through instance(). If none can be built, the
 * IllegalStateException escapes the static initializer, so the first use of the class fails with
 * ExceptionInInitializerError. onApplicationCreate must run before getContext is useful, since it
 * is the only place mContext is set. Subclasses override it, the trim-memory hook and
 * getServiceClass.
 */
package com.miui.radio.utils;

import android.content.Context;
import android.os.StatFs;

import com.xiaomi.music.util.MusicLog;

public abstract class ApplicationHelper {
    protected static final String TAG = "ApplicationHelper";
    private static final ApplicationHelper sInstance = newInstance();
    protected Context mContext;

    public static ApplicationHelper instance() {
        return sInstance;
    }

    private static ApplicationHelper newInstance() {
        ApplicationHelper helper = null;

        final String[] clazzNames = new String[]{
                "com.miui.radio.utils.PhoneApplicationHelper",
        };
        for (String clazzName : clazzNames) {
            // A failure on one name is logged and the next name is tried; only a successful
            // construction returns.
            try {
                Class<?> clazz = Class.forName(clazzName);
                if (clazz != null) {
                    helper = (ApplicationHelper) clazz.getConstructor().newInstance();
                    MusicLog.d(TAG, "Create ApplicationHelper successfully, class=" + helper);
                    return helper;
                }
            } catch (Exception e) {
                MusicLog.e(TAG, e.toString());
            }
        }

        throw new IllegalStateException("Failed to create ApplicationHelper");
    }

    public void onApplicationCreate(Context context) {
        mContext = context;

        // Turn off priority storage when the external sdcard has less than 10 MB free
        if (Configuration.isSupportPriorityStorage() && StorageUtil.isExternalSdcardMounted()) {
            final String extSd = StorageUtil.getExternalSdcardRoot();
            StatFs fs = new StatFs(extSd);
            // Free space is block size times available blocks, e.g. 4096 × 2000 = 8,192,000 bytes,
            // which is below 10,485,760 (10 MB), so priority storage is switched off.
            long unit = fs.getBlockSizeLong();
            long freeBlocks = fs.getAvailableBlocksLong();
            long freeBytes = unit * freeBlocks;
            // The 10L literal keeps the limit in long arithmetic.
            if (freeBytes < 10L * 1024 * 1024) {
                PriorityStorageBroadcastReceiver.setPriorityStorage(context, false);
            }
        }

    }

    public Context getContext() {
        return mContext;
    }

    public void onTrimMemory(int level) {
    }

    public abstract Class<?> getServiceClass();

}
