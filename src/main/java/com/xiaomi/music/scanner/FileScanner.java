/*
 * Declares native scanning that walks a file or directory and reports to a FileScannerClient;
 * subclasses implement scanFile and scanDirectory on top of it, with an is_internal flag selecting
 * the storage.
 */
package com.xiaomi.music.scanner;

import android.content.Context;

public abstract class FileScanner {
    protected long mNativeContext;
    protected native int processDirectory(String path, FileScannerClient client);
    protected native int processFile(String path, FileScannerClient client);
    protected static native void native_init();
    protected native void native_setup();
    protected native void native_finalize();

    public abstract int scanFile(Context context, String path, boolean is_internal);

    public abstract int scanDirectory(Context context, String path, boolean is_internal);
}
