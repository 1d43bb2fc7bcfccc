package miui.os;

import android.content.ContentResolver;
import android.os.StatFs;

import java.io.File;

/**
 * Stand-in for the platform framework's miui.os.Environment: the storage queries the FM recorder
 * makes, answered from android.os.Environment.
 */
public class Environment {

    public static File getExternalStorageDirectory() {
        return android.os.Environment.getExternalStorageDirectory();
    }

    /** The platform's own folder on external storage; here the external storage root itself. */
    public static File getMIUIExternalStorageDirectory() {
        return getExternalStorageDirectory();
    }

    public static boolean isExternalStorageMounted() {
        return android.os.Environment.MEDIA_MOUNTED.equals(
                android.os.Environment.getExternalStorageState());
    }

    /** Low means less than a tenth of the data partition free. */
    public static boolean isInternalStorageLow(ContentResolver resolver) {
        StatFs stat = new StatFs(android.os.Environment.getDataDirectory().getPath());
        return stat.getAvailableBytes() < stat.getTotalBytes() / 10;
    }
}
