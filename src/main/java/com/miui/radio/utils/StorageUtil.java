/*
 * Resolves sdcard root directories and the app's MIUI/radio folder beneath them, with device
 * branches on miui.os.Build flags for Hongmi models. Files are matched across roots by their leaf
 * path, which is the part after the root. Volume state and volume paths are read from
 * StorageManager by reflection; a failure is printed and treated as unmounted or as no paths.
 * getMainSdcardRoot decides which card the app's folders live on, and getRadioRoot and every path
 * helper built on it inherit that choice.
 */
package com.miui.radio.utils;

import android.content.Context;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

import miui.os.Build;

public class StorageUtil {

    public static final String DOWNLOAD_DIR_NAME = ".download";
    public static final String DOWNLOAD_DATA = "download.dat";
    static final String TAG = "StorageUtils";
    private static final String NO_MEDIA_FILE_NAME = ".nomedia";
    private static final String RADIO_DIR_NAME = "radio";
    private static final String MIUI_DIR_NAME = "MIUI";
    /**
     * sdcard define.
     */
    private static final String SDCARD_ONE_ROOT = "/storage/sdcard1"; // for hongmi
    private static final String SDCARD_ZERO_ROOT = "/storage/sdcard0"; // for hongmi
    private static final String[] EMPTY_STRING_ARR = new String[0];

    /**
     * Calls StorageManager.getVolumeState by reflection and returns true only when it reports
     * "mounted". An empty or null root, or any caught reflection failure, gives false.
     */
    public static boolean isExternalSdcardMounted() {
        boolean ret = false;
        final String root = getExternalSdcardRoot();
        if (!TextUtils.isEmpty(root)) {
            final Context context = ApplicationHelper.instance().getContext();
            final StorageManager smgr = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
            try {
                final Method getVolumeStateMethod = StorageManager.class.getMethod("getVolumeState", String.class);
                ret = "mounted".equals(getVolumeStateMethod.invoke(smgr, root));
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    /**
     * The external card is used only when priority storage is supported, the card is mounted and
     * the priority preference selects it. Otherwise the Environment primary storage is used.
     */
    public static String getMainSdcardRoot() {
        final Context context = ApplicationHelper.instance().getContext();
        // first judge primary or secondary storage
        if (Configuration.isSupportPriorityStorage() && isExternalSdcardMounted()) {
            if (PriorityStorageBroadcastReceiver.isPriorityStorage(context)) {
                return getExternalSdcardRoot();
            }
        }
        return Environment.getExternalStorageDirectory().getPath();
    }

    /**
     * get internal sdcard root path without "/" in the end
     */
    public static String getInternalSdcardRoot() {
        // On Hongmi 2 models other than 2A and 2S, the roles of the two mount points are swapped:
        // internal is sdcard1 here and external is sdcard0 below.
        if (Build.IS_HONGMI_TWO) {
            if (Build.IS_HONGMI_TWO_A || Build.IS_HONGMI_TWO_S) {
                return Environment.getExternalStorageDirectory().getPath();
            } else {
                return SDCARD_ONE_ROOT;
            }
        } else {
            return Environment.getExternalStorageDirectory().getPath();
        }
    }

    /**
     * get external sdcard root path without "/" in the end
     */
    public static String getExternalSdcardRoot() {
        // System.getenv returns null when SECONDARY_STORAGE is unset, so callers that concatenate
        // or prefix-match this value must handle null.
        if (Build.IS_HONGMI_TWO) {
            if (Build.IS_HONGMI_TWO_A || Build.IS_HONGMI_TWO_S) {
                return System.getenv("SECONDARY_STORAGE");
            } else {
                return SDCARD_ZERO_ROOT;
            }
        } else {
            return System.getenv("SECONDARY_STORAGE");
        }
    }

    /**
     * For example, a main root of "/storage/emulated/0" gives "/storage/emulated/0/MIUI/radio".
     */
    public static String getRadioRoot() {
        return getMainSdcardRoot() + File.separator + MIUI_DIR_NAME + File.separator + RADIO_DIR_NAME;
    }

    /**
     * Creates the directory and empty .nomedia and download.dat files when they are missing.
     * Creation failures are only printed or ignored, so the returned path may not exist.
     */
    public static String getDownloadPath() {
        String path = getSubFilePath(DOWNLOAD_DIR_NAME);
        File baseDir = new File(path);
        if (!baseDir.isDirectory()) {
            baseDir.mkdirs();
        }

        // On Android, a .nomedia file stops the media scanner from indexing the download folder.
        String noMediaFilePath = path + File.separator + NO_MEDIA_FILE_NAME;
        File file = new File(noMediaFilePath);
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        String downloadDataPath = path + File.separator + DOWNLOAD_DATA;
        file = new File(downloadDataPath);
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return path;
    }

    public static boolean isExternalSdcardPath(String path) {
        // startsWith(null) throws NullPointerException, so this relies on getExternalSdcardRoot
        // being non-null.
        return path.startsWith(getExternalSdcardRoot());
    }

    public static boolean isInternalSdcardPath(String path) {
        return path.startsWith(getInternalSdcardRoot());
    }

    /**
     * leafPath is appended with no separator, so it should start with one. On Hongmi the external
     * root comes first and internal second; other devices get only the main root.
     */
    public static ArrayList<String> getAllSdcardFilePath(String leafPath) {
        ArrayList<String> pathList = new ArrayList<String>();
        if (Build.IS_HONGMI) {
            pathList.add(getExternalSdcardRoot() + leafPath);
            pathList.add(getInternalSdcardRoot() + leafPath);
        } else {
            pathList.add(getMainSdcardRoot() + leafPath);
        }

        return pathList;
    }

    public static ArrayList<File> getAllSdcardFile(String leafPath) {
        ArrayList<File> pathList = new ArrayList<File>();
        if (Build.IS_HONGMI) {
            pathList.add(new File(getExternalSdcardRoot() + leafPath));
            pathList.add(new File(getInternalSdcardRoot() + leafPath));
        } else {
            pathList.add(new File(getMainSdcardRoot() + leafPath));
        }

        return pathList;
    }

    /**
     * Keeps the order of getAllSdcardFilePath, so on Hongmi an existing external copy comes before
     * the internal one.
     */
    public static ArrayList<String> getAllExistFilePath(String leafPath) {
        ArrayList<String> pathList = new ArrayList<String>();
        for (String path : getAllSdcardFilePath(leafPath)) {
            File file = new File(path);
            if (file.exists()) {
                pathList.add(path);
            }
        }

        return pathList;
    }

    public static ArrayList<File> getAllExistFile(String leafPath) {
        ArrayList<File> fileList = new ArrayList<File>();
        for (String path : getAllSdcardFilePath(leafPath)) {
            File file = new File(path);
            if (file.exists()) {
                fileList.add(file);
            }
        }

        return fileList;
    }

    /**
     * Looks for the same leaf path under every root and returns the first that exists, or null.
     * For example, "/storage/sdcard0/MIUI/radio/a" has leaf "/MIUI/radio/a".
     */
    public static File findExistFile(File file) {
        String leafPath = getLeafPath(file.getAbsolutePath());
        ArrayList<File> fileList = getAllExistFile(leafPath);
        return fileList.isEmpty() ? null : fileList.get(0);
    }

    /**
     * Cuts off the root's length without checking that the path starts with it. On Hongmi, any
     * path not under the internal root is assumed to be under the external root.
     */
    public static String getLeafPath(String path) {
        if (!Build.IS_HONGMI) {
            return path.substring(getMainSdcardRoot().length());
        }

        if (isInternalSdcardPath(path)) {
            return path.substring(getInternalSdcardRoot().length());
        } else {
            return path.substring(getExternalSdcardRoot().length());
        }
    }

    public static String getSubFilePath(String dirName) {
        return getRadioRoot() + File.separator + dirName;
    }

    public static File getSubFile(String dirName) {
        return new File(getSubFilePath(dirName));
    }

    public static File getExternalTemp() {
        return getSubFile(".temp");
    }

    public static File getDataTemp(Context context) {
        return context.getCacheDir();
    }

    /**
     * Calls the StorageManager method getVolumePaths by reflection. The caught failures return a
     * shared empty array.
     */
    public static String[] getExternalStoragePaths(Context context) {
        Method method = null;
        try {
            final StorageManager sm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
            method = StorageManager.class.getMethod("getVolumePaths");
            return (String[]) method.invoke(sm);
        } catch (NoSuchMethodException ignored) {
            ignored.printStackTrace();
        } catch (IllegalAccessException ignored) {
            ignored.printStackTrace();
        } catch (InvocationTargetException ignored) {
            ignored.printStackTrace();
        }

        return EMPTY_STRING_ARR;
    }

    /**
     * Matches a whole volume path exactly. startsWithExternalStoragePath below accepts any path
     * under a volume.
     */
    public static boolean isExternalStoragePath(Context context, String path) {
        if (!TextUtils.isEmpty(path)) {
            for (String externalStorage : getExternalStoragePaths(context)) {
                if (externalStorage.equals(path)) {
                    return true;
                }
            }
        }

        return false;
    }

    public static boolean startsWithExternalStoragePath(Context context, String path) {
        if (!TextUtils.isEmpty(path)) {
            for (String externalStorage : getExternalStoragePaths(context)) {
                if (path.startsWith(externalStorage)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Environment.getLegacyExternalStorageDirectory is static, so it is invoked with a null
     * receiver. Each caught failure returns null.
     */
    public static File getLegacyExternalStorageDirectory() {
        File path;

        try {
            Class<Environment> clz = Environment.class;
            Method method = clz.getMethod("getLegacyExternalStorageDirectory");
            path = (File) method.invoke(null);
        } catch (NoSuchMethodException ignored) {
            ignored.printStackTrace();
            path = null;
        } catch (IllegalAccessException ignored) {
            ignored.printStackTrace();
            path = null;
        } catch (InvocationTargetException ignored) {
            ignored.printStackTrace();
            path = null;
        }

        return path;
    }
}
