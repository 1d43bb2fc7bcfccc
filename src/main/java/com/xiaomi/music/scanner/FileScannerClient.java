/*
 * Callbacks for a scan: each found path comes with its modification time, size and directory and
 * no-media flags, alongside lookups of stored modification times, keyed integer or byte results,
 * and checks on root paths, audio extensions and skipped directories.
 */
package com.xiaomi.music.scanner;

public interface FileScannerClient {
    void scanFile(String path, long lastModified, long fileSize,
            boolean isDirectory, boolean noMedia);
    long getLastModifyFromDB(boolean is_internal, String filePath);
    void handleIntResult(int key, int value);
    void handleByteArrayResult(int key, byte[] value);
    boolean isSdcardRootPath(String path);
    boolean isAudioExtension(String ext);
	boolean shouldSkipDirectory(String name);
}
