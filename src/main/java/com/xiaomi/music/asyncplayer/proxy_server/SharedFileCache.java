/*
 * Disk-backed cache for one remote resource that records which byte ranges have been written, so
 * several connections can share a partly downloaded file. The constructor loads the range list
 * from a sibling ".info" file and discards both files unless the data file's modification time
 * matches the stored one. setupCache must then open the data file at the expected length before
 * read or write is called. close stamps a new time in both places and saves the range list, which
 * is what lets the next construction accept the cache. All public instance methods synchronize on
 * the instance.
 */
package com.xiaomi.music.asyncplayer.proxy_server;

import com.xiaomi.music.util.FileOperations;
import com.xiaomi.music.util.MusicLog;
import com.xiaomi.music.util.StreamHelper;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

final class SharedFileCache implements Closeable {
    static final String TAG = "SharedFileCache";
    private final File mFile;
    private final File mInfoFile;
    private RandomAccessFile mDataFile;
    private final FileCacheInfo mSections;

    public SharedFileCache(File file) {
        mFile = file;
        mInfoFile = new File(mFile.getParentFile(), getInfoNameByDataName(mFile.getName()));
        mSections = restoreFileCacheInfo();
        // Any mismatch means the data and the range list may disagree, for example after data was
        // written but never saved, so both files are deleted and mSections is cleared.
        if (!mFile.exists() || !mInfoFile.exists()
                || mSections.getLastModified() != mFile.lastModified()) {
            abandonCache();
        }
    }

    /**
     * Returns 0 for a non-positive len, -1 at or past the end of the preallocated file, and -2
     * when no cached bytes start at position or the read fails. Otherwise len is clamped to the
     * cached run: asking for 8192 bytes where 1000 are readable reads at most 1000.
     */
    public synchronized int read(byte[] buf, int off, int len, long position) {
        if (len <= 0) {
            return 0;
        }
        if (position >= mFile.length()) {
            return -1;
        }
        long available = mSections.getReadableLength(position);
        if (available <= 0) {
            return -2;
        }
        if (len > available) {
            len = (int) available;
        }
        int readCount = -2;
        try {
            // Seeks only when needed, so sequential reads skip the extra call.
            if (position != mDataFile.getFilePointer()) {
                mDataFile.seek(position);
            }
            readCount = mDataFile.read(buf, off, len);
        } catch (IOException ex) {
            MusicLog.e(TAG, "file=" + mFile + ", offset=" + position, ex);
        }
        return readCount;
    }

    public synchronized void write(byte[] buf, int off, int len, long position) {
        // Skips the write when the whole range is already cached. For example, with 4096 bytes
        // readable from position and len 4096, nothing is written; otherwise the full buffer is
        // written and its section recorded.
        if (len > 0 && mSections.getReadableLength(position) < len) {
            try {
                mDataFile.seek(position);
                mDataFile.write(buf, off, len);
                mSections.addSection(position, position + len);
            } catch (IOException ex) {
                MusicLog.e(TAG, "file=" + mFile + ", offset=" + position, ex);
            }
        }
    }

    public synchronized long getReadableLength(long offset) {
        return mSections.getReadableLength(offset);
    }

    /**
     * -1 signals that nothing is cached yet; otherwise the length preallocated by setupCache is
     * reported.
     */
    public synchronized long getContentLength() {
        if (!mSections.hasReadable()) {
            MusicLog.d(TAG, "no usable data exist, file=" + mFile);
            return -1;
        }
        return mFile.length();
    }

    /**
     * Once a file is open, later calls only report whether it has the requested length. An
     * existing file of a different length is discarded before reopening, and a non-positive length
     * leaves the size as it is. On an IO failure mDataFile stays null and false is returned.
     */
    public synchronized boolean setupCache(long length) {
        if (mDataFile != null) {
            try {
                return mDataFile.length() == length;
            } catch (IOException ex) {
                return false;
            }
        }
        RandomAccessFile dataFile = null;
        try {
            if (mFile.exists() && mFile.length() != length) {
                abandonCache();
            }
            if (!mFile.exists()) {
                File dir = mFile.getParentFile();
                // Anything that is not a directory sitting in the parent's place is deleted, so
                // mkdirs can create the directory.
                if (!dir.isDirectory()) {
                    dir.delete();
                }
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                mFile.createNewFile();
            }
            dataFile = new RandomAccessFile(mFile, "rw");
            if (length > 0) {
                dataFile.setLength(length);
            }
        } catch (IOException ex) {
            StreamHelper.closeSafe(dataFile);
            dataFile = null;
        }
        mDataFile = dataFile;
        return mDataFile != null;
    }

    @Override
    public synchronized void close() throws IOException {
        // The timestamp and the range list are saved only when closeSafe reports success.
        if (StreamHelper.closeSafe(mDataFile)) {
            long timestamp = System.currentTimeMillis();
            mFile.setLastModified(timestamp);
            // Stores the value the file system reports back rather than the requested timestamp,
            // so the constructor's equality check compares the same precision.
            mSections.setLastModified(mFile.lastModified());
            saveFileCacheInfo();
        }
    }

    public synchronized long lastModified() {
        // DO NOT use `mSections.getLastModified()` here!
        return mFile.lastModified();
    }

    private void abandonCache() {
        MusicLog.w(TAG, "abandon cache, file=" + mFile);
        StreamHelper.closeSafe(mDataFile);
        mSections.clear();
        mFile.delete();
        mInfoFile.delete();
        mDataFile = null;
    }

    private void saveFileCacheInfo() {
        String text = mSections.encode();
        FileOperations.ensureFileExists(mInfoFile);
        try {
            FileOperations.writeUTF8StringToFile(mInfoFile, text);
        } catch (IOException ex) {
            MusicLog.e(TAG, "fail to save info file, file=" + mInfoFile, ex);
        }
    }

    /**
     * A missing or unreadable info file leaves text null, and it is passed to decode as is.
     */
    private FileCacheInfo restoreFileCacheInfo() {
        String text = null;
        try {
            text =FileOperations.readUTF8StringFromFile(mInfoFile);
        } catch (IOException ex) {
            MusicLog.i(TAG, "fail to read info file, file=" + mInfoFile);
        }
        return FileCacheInfo.decode(text);
    }

    public synchronized boolean copyToIfCompletion(File destFile) {
        boolean ok = false;
        long fileLen = mFile.length();
        // Copies only a non-empty file whose every byte from offset 0 is cached.
        if (fileLen > 0 && fileLen == mSections.getReadableLength(0)) {
            ok = FileOperations.copyFile(
                    mFile.getAbsolutePath(), destFile.getAbsolutePath());
        }
        return ok;
    }

    public synchronized File getCachedFile() {
        // Unlike copyToIfCompletion, an empty file with nothing readable also counts as complete
        // here.
        if (mFile.length() == mSections.getReadableLength(0)) {
            return mFile;
        }
        return null;
    }

    /**
     * TransportorFactory uses the same naming to spare or delete the paired info file.
     */
    public static String getInfoNameByDataName(String dataName) {
        return dataName + ".info";
    }
}
