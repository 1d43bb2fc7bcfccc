/*
 * Process-wide helpers for a device identifier, ringtone support and setting, and the current
 * process name. The device ID is looked up once through TelephonyManager, hashed with SHA-1 as
 * readable hex, and cached statically, with "0" when unavailable. Ringtone setting finds the
 * track's MediaStore row by its exact path and passes that row's content URI to a platform method
 * called through reflection. The process-name helpers scan running app processes for this
 * process's pid.
 */
package com.xiaomi.music.util;

import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

import miui.security.DigestUtils;
import miui.text.ExtraTextUtils;

public class Utils {
    private static String sDeviceId = null;
    /**
     * The first result, including the "0" fallback, is cached for the life of the process.
     */
    public static String getDeviceId(Context context) {
        if (sDeviceId == null) {
            sDeviceId = getDeviceIdInternal(context);
        }
        return sDeviceId;
    }

    private static String getDeviceIdInternal(Context context) {
        String ret = null;
        try {
            TelephonyManager telephonyMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyMgr != null) {
                ret = telephonyMgr.getDeviceId();
                if (ret != null) {
                    ret = ExtraTextUtils.toHexReadable(DigestUtils.get(ret, "SHA-1"));
                }
            }
        } catch (Exception e) {
        }
        if (ret == null) {
            ret = "0";
        }
        return ret;
    }

    private static final String APE_EXTENSION = "ape";
    private static final String FLAC_EXTENSION = "flac";
    private static final String WMA_EXTENSION = "wma";
    /**
     * Case-insensitive extension check. "song.mp3" is accepted, while "song.FLAC", a null path or
     * a path with an empty extension is refused.
     */
    public static boolean isSupportAsRingtone(String filepath) {
        boolean ret = false;
        if (filepath != null) {
            String extension = FileNameUtils.getFileExtension(filepath);
            if (!extension.isEmpty()
                && !APE_EXTENSION.equalsIgnoreCase(extension)
                && !FLAC_EXTENSION.equalsIgnoreCase(extension)
                && !WMA_EXTENSION.equalsIgnoreCase(extension)) {
                ret = true;
            }
        }
        return ret;
    }

    
    /**
     * Returns true only when the file exists, a MediaStore row has exactly this _data path, and
     * the reflective saveDefaultSound call returns without throwing. The listed reflection and
     * provider exceptions are printed and lead to false.
     */
    public static boolean setRingtone(Context context, String trackPath) {
        File trackFile = new File(trackPath);
        if (trackFile.exists()) {
            ContentResolver resolver = context.getContentResolver();
            Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            String[] cols = {"_id", "_data"};
            Cursor cursor = resolver.query(uri, cols, "_data=?", new String[] { trackPath }, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        String id = cursor.getString(0);
                        // The row's _id column, read as a string, is parsed and appended to the
                        // external audio URI to give the track's content URI.
                        Uri trackUri = ContentUris.withAppendedId(uri, Long.valueOf(id));
                        Class<?> managerClass = Class.forName("android.media.ExtraRingtoneManager");
                        Method method = managerClass.getDeclaredMethod("saveDefaultSound", Context.class, int.class, Uri.class);
                        method.invoke(null, context, RingtoneManager.TYPE_RINGTONE, trackUri);
                        return true;
                    }
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                } finally {
                    // Runs on every path, including the early return after a successful invoke, so
                    // the cursor is always closed once it has been opened.
                    cursor.close();
                }
            }
        }
        return false;
    }

    /**
     * Returns the name of the running-process entry whose pid matches this process. It returns ""
     * when the list is null or no entry matches.
     */
    public static String getProcessName(Context context) {
        int pid = android.os.Process.myPid();
        ActivityManager mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = mActivityManager
                .getRunningAppProcesses();
        if (processes == null) {
            return "";
        }
        for (ActivityManager.RunningAppProcessInfo appProcess : processes) {

            if (appProcess.pid == pid) {
                return appProcess.processName;
            }
        }
        return "";
    }

    /**
     * True only when the current process name equals the package name. An empty result from
     * getProcessName therefore gives false.
     */
    public static boolean isMainProcess(Context context) {
        return context.getPackageName().equals(getProcessName(context));
    }

}
