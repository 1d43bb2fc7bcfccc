/*
 * Stores each Volley cache entry as one file under a root directory and keeps an in-memory index
 * of those files, which is filled from the directory listing in initialize and loads each file's
 * header only on the first get for that file. get, put and remove turn a possibly wrapped key into
 * a file name, then read, write or delete that file and adjust the index and the running byte
 * total together. put prunes first: once the total plus the new data would reach the limit, the
 * least recently modified files are deleted until the total falls below 70% of the limit. All
 * public methods are synchronized on the cache.
 */
package com.xiaomi.music.volleywrapper;

import android.os.SystemClock;

import com.android.volley.Cache;
import com.xiaomi.music.util.MusicLog;
import com.xiaomi.music.util.StreamHelper;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.PriorityQueue;

/**
 * Cache implementation that caches files directly onto the hard disk in the specified directory.
 * Cache headers are read lazily on first access.
 */
public final class LazyLoadDiskCache implements Cache {

    static final String TAG = "LazyLoadDiskCache";

    /**
     * Written as the first int of every file; readHeader rejects a file that does not start with
     * it, and get then deletes that file.
     */
    private static final int CACHE_MAGIC = 0x20141112;

    /**
     * Keyed by file name, not by cache key. The third argument puts the map in access order, but
     * eviction does not use that order: pruneIfNeeded sorts by lastModified instead.
     */
    private final Map<String, FileCacheInfo> mEntries = new LinkedHashMap<String, FileCacheInfo>(16,
                                                                                                    .75f, true);

    /**
     * When set, keys are unwrapped before use and get treats keys it reports as anonymous as
     * misses; when null, keys are used as given.
     */
    private final AnonymousKeyWrapper mKeyWrapper;

    /**
     * Total amount of space currently used by the cache.
     */
    private long mTotalSize = 0;

    /**
     * The directory where the cache is stored.
     */
    private final File mRootDirectory;

    /**
     * The maximum size of the cache in bytes.
     */
    private final int mMaxCacheSizeInBytes;

    /**
     * High water ratio for the cache
     */
    private static final float HYSTERESIS_FACTOR = 0.7f;

    private final Comparator<FileCacheInfo> mFileCacheComparator = new Comparator<FileCacheInfo>() {
        @Override
        public int compare(FileCacheInfo lhs, FileCacheInfo rhs) {
            // The long difference is reduced to its sign, so even a gap too large for an int still
            // orders correctly; older files sort first, which makes the priority queue yield the
            // oldest file first.
            long r = lhs.lastModified - rhs.lastModified;
            return r == 0 ? 0 : (r < 0 ? -1 : +1);
        }
    };

    /**
     * Builds a cache with no key wrapper, so every key is hashed into a file name exactly as
     * given.
     */
    public LazyLoadDiskCache(File rootDirectory, int maxCacheSizeInBytes) {
        this(rootDirectory, maxCacheSizeInBytes, null);
    }

    /**
     * Only stores the arguments; nothing touches the disk until initialize runs.
     */
    public LazyLoadDiskCache(File rootDirectory, int maxCacheSizeInBytes,
                             AnonymousKeyWrapper keyWrapper) {
        mRootDirectory = rootDirectory;
        mMaxCacheSizeInBytes = maxCacheSizeInBytes;
        mKeyWrapper = keyWrapper;
    }

    /**
     * Clears the cache. Deletes all cached files from disk.
     */
    @Override
    public synchronized void clear() {
        // Only files directly inside the root directory are deleted; listFiles returns null if the
        // directory is missing or cannot be read.
        File[] files = mRootDirectory.listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
        mEntries.clear();
        mTotalSize = 0;
        MusicLog.d(TAG, "Cache cleared.");
    }

    /**
     * Returns the cache entry with the specified key if it exists, null otherwise.
     */
    @Override
    public synchronized Entry get(String key) {
        Entry entry = null;

        // Anonymous keys are never looked up, so they always miss here even if put stored a file
        // for the unwrapped key.
        if (mKeyWrapper != null) {
            if (mKeyWrapper.isAnonimous(key)) {
                return entry;
            }
            key = mKeyWrapper.unwrap(key);
        }

        // Two keys can hash to the same file name; the key stored in the header is compared below,
        // so such a collision is a miss rather than a wrong entry.
        String fileName = getFileNameForKey(key);
        FileCacheInfo fileInfo = mEntries.get(fileName);
        if (fileInfo != null) {
            // file info at disk
            File file = new File(mRootDirectory, fileName);
            RandomAccessFile raf = null;
            try {
                raf = new RandomAccessFile(file, "r");
                // The header is already cached (from put or an earlier get), so the body is read
                // by seeking to headerSize; the body length is the indexed file size minus the
                // header.
                if (fileInfo.header != null) {
                    if (fileInfo.header.key.equals(key)) {
                        // read file content, and get entry
                        byte[] data = read(raf, fileInfo.header.headerSize, fileInfo.size - fileInfo.header.headerSize);
                        entry = fileInfo.header.toCacheEntry(data);
                    }
                } else {
                    // cache header
                    fileInfo.header = CacheHeader.readHeader(raf);
                    if (fileInfo.header.key.equals(key)) {
                        byte[] data = read(raf, 0, fileInfo.size - fileInfo.header.headerSize);
                        entry = fileInfo.header.toCacheEntry(data);
                    }
                }

                // Only a hit refreshes the time in both the index and the file, so entries that
                // keep being read survive pruning, also after a restart, because initialize reads
                // file.lastModified.
                if (entry != null) {
                    long lastModified = System.currentTimeMillis();
                    fileInfo.lastModified = lastModified;
                    file.setLastModified(lastModified);

                    MusicLog.d(TAG, "hint cache, key=" + key);
                } else {
                    MusicLog.d(TAG, "miss cache, key=" + key);
                }
            } catch (IOException e) {
                // error, drop the bad cache file
                MusicLog.e(TAG, "bad cache, key=" + key, e);
                // Covers a bad magic number, a truncated body or an unreadable file: the file and
                // its index entry are both dropped and the caller sees a miss.
                removeEntry(fileName);
            } finally {
                StreamHelper.closeSafe(raf);
            }
        }

        return entry;
    }

    /**
     * Puts the entry with the specified key into the cache.
     */
    @Override
    public synchronized void put(String key, Entry entry) {
        if (mKeyWrapper != null) {
            key = mKeyWrapper.unwrap(key);
        }

        // Only the body size is counted here, not the header; pruning happens before the old
        // version of this key is replaced, so it may also delete that file.
        pruneIfNeeded(entry.data.length);

        String fileName = getFileNameForKey(key);
        File file = new File(mRootDirectory, fileName);

        RandomAccessFile raf = null;
        CacheHeader header = null;
        try {
            if (!file.exists()) {
                file.createNewFile();
            }

            raf = new RandomAccessFile(file, "rw");
            // Writing starts at offset 0, so the header overwrites any earlier content and
            // headerSize equals the header's byte length.
            header = CacheHeader.writeHeader(raf, key, entry);
            long fileSize = header.headerSize  + entry.data.length;
            if (fileSize > Integer.MAX_VALUE) {
                throw new IOException("too large file to cache, size=" + fileSize);
            }

            raf.write(entry.data);
            // Cuts off leftover bytes when an existing, longer file is overwritten with a shorter
            // entry.
            raf.setLength(raf.getFilePointer());
        } catch (IOException e) {
            MusicLog.e(TAG, "fail to put cache, key=" + key, e);
            removeEntry(fileName);
            header = null;
        } finally {
            StreamHelper.closeSafe(raf);
        }

        // header is non-null only when the whole write succeeded; the recorded size is the real
        // file length, header included, and replaces the old entry's size in the total.
        if (header != null) {
            FileCacheInfo info = new FileCacheInfo(fileName, (int) file.length(), file.lastModified());
            info.header = header;
            FileCacheInfo oldInfo = mEntries.put(fileName, info);
            if (oldInfo != null) {
                mTotalSize -= oldInfo.size;
            }
            mTotalSize += info.size;
            MusicLog.d(TAG, "put cache, total size(B)=" + mTotalSize + ", entry count=" + mEntries.size());
        }
    }

    /**
     * Invalidates an entry in the cache.
     *
     * @param key        Cache key
     * @param fullExpire True to fully expire the entry, false to soft expire
     */
    @Override
    public synchronized void invalidate(String key, boolean fullExpire) {
        // The round trip through get and put rewrites the whole file with the expired times; get
        // also refreshes its modification time, and a miss leaves nothing to invalidate.
        Entry entry = get(key);
        if (entry != null) {
            entry.softTtl = 0;
            if (fullExpire) {
                entry.ttl = 0;
            }
            // The original, still wrapped key is passed on, because put unwraps it again.
            put(key, entry);
        }

    }

    /**
     * Removes the specified key from the cache if it exists.
     */
    @Override
    public synchronized void remove(String key) {
        // no need judge key whether exist in map, making sure all thing work well
        if (mKeyWrapper != null) {
            key = mKeyWrapper.unwrap(key);
        }
        removeEntry(getFileNameForKey(key));
    }

    /**
     * Deletes the file even when the index has no entry for it, and only subtracts a size that was
     * indexed, so mTotalSize stays equal to the sum of indexed sizes.
     */
    private void removeEntry(String fileName) {
        FileCacheInfo info = mEntries.remove(fileName);
        if (info != null) {
            mTotalSize -= info.size;
        }

        File file = new File(mRootDirectory, fileName);
        file.delete();
        MusicLog.d(TAG, "remove cache, fileName=" + fileName + ", total size(B)=" + (info != null ? info.size : 0));
    }

    /**
     * Creates a pseudo-unique filename for the specified cache key.
     *
     * @param key The key to generate a file name for.
     * @return A pseudo-unique filename.
     */
    private String getFileNameForKey(String key) {
        // Joins the decimal hash codes of the two halves of the key. For "abcd", "ab" hashes to
        // 3105 and "cd" to 3169, giving the name "31053169"; a negative hash adds a minus sign.
        int firstHalfLength = key.length() / 2;
        String localFilename = String.valueOf(key.substring(0,
                                                            firstHalfLength).hashCode());
        localFilename += String.valueOf(key.substring(firstHalfLength).hashCode());
        return localFilename;
    }

    /**
     * Prunes the cache to fit the amount of bytes specified.
     *
     * @param neededSpace The amount of bytes we are trying to fit into the cache.
     */
    private void pruneIfNeeded(long neededSpace) {
        // Pruning starts only once the total would reach the limit; for example with a limit of
        // 10,000,000 bytes and 9,500,000 already used, a 600,000-byte entry triggers it.
        if (mTotalSize + neededSpace < mMaxCacheSizeInBytes) {
            return;
        }

        long before = SystemClock.uptimeMillis();

        // Pruning removes more than the new entry needs: with a 10,000,000-byte limit, files are
        // deleted until fewer than 7,000,000 bytes remain, so the next puts do not prune at once.
        final long maxCacheSize = (long) (mMaxCacheSizeInBytes * HYSTERESIS_FACTOR);

        // using least recent used strategy
        PriorityQueue<FileCacheInfo> queue = new PriorityQueue<FileCacheInfo>(mEntries.size(), mFileCacheComparator);
        // The initial capacity is the entry count; with an empty index it would be 0, but then the
        // size check above already returned, since the total is 0.
        queue.addAll(mEntries.values());

        // At least one file is always removed once pruning starts; the loop also ends when the
        // queue runs dry, even if the total is still above the target.
        for (FileCacheInfo info = queue.poll(); info != null; info = queue.poll()) {
            removeEntry(info.fileName);

            if (mTotalSize < maxCacheSize) {
                break;
            }
        }

        long after = SystemClock.uptimeMillis();
        MusicLog.p(TAG, "prune cost=" + (after - before));
        MusicLog.d(TAG, "prune cache, total size(B)=" + mTotalSize + ", entry count=" + mEntries.size());
    }

    /**
     * Handles holding onto the cache headers for an entry.
     */
    static final class CacheHeader {
        // The key specifying this cache item.
        public String key;

        // The ETag used for cache coherence, null if none.
        public String etag;

        // Date of this response as provided by the server.
        public long serverDate;

        // TTL for this record.
        public long ttl;

        // Soft TTL for this record.
        public long softTtl;

        // Response headers as received from server.
        public Map<String, String> responseHeaders;

        public int headerSize;

        private CacheHeader() {
        }

        /**
         * Copies the entry's metadata into a new header and writes it in this order: magic, key,
         * etag (an empty string for null), serverDate, ttl, softTtl, then the header map. The
         * caller writes the body right after.
         */
        public static CacheHeader writeHeader(RandomAccessFile raf, String key, Entry entry) throws IOException {

            CacheHeader header = new CacheHeader();
            // use value from param entry
            header.key = key;
            header.etag = entry.etag;
            header.serverDate = entry.serverDate;
            header.ttl = entry.ttl;
            header.softTtl = entry.softTtl;
            header.responseHeaders = entry.responseHeaders;

            // write to file
            raf.writeInt(CACHE_MAGIC);
            writeString(raf, header.key);
            writeString(raf, header.etag == null ? "" : header.etag);
            raf.writeLong(header.serverDate);
            raf.writeLong(header.ttl);
            raf.writeLong(header.softTtl);
            writeStringStringMap(raf, header.responseHeaders);
            // For key "ab", no etag and no headers: 4 + (4+2) + (4+0) + 8 + 8 + 8 + 4 = 42 bytes.
            header.headerSize = (int) raf.getFilePointer();
            return header;
        }

        /**
         * Reads fields in the same order writeHeader wrote them and leaves the file pointer at the
         * start of the body.
         */
        public static CacheHeader readHeader(RandomAccessFile raf) throws IOException {
            CacheHeader header = new CacheHeader();
            int magic = raf.readInt();
            if (magic != CACHE_MAGIC) {
                throw new IOException("bad magic, magic=" + magic);
            }

            header.key = readString(raf);
            header.etag = readString(raf);
            // Undoes the empty-string encoding that writeHeader used for a null etag.
            if (header.etag.equals("")) {
                header.etag = null;
            }
            header.serverDate = raf.readLong();
            header.ttl = raf.readLong();
            header.softTtl = raf.readLong();
            header.responseHeaders = readStringStringMap(raf);
            // Valid as the header length only because reading started at offset 0 of a freshly
            // opened file.
            header.headerSize = (int) raf.getFilePointer();

            return header;
        }

        /**
         * Shares the header's map with the returned entry rather than building a new one.
         */
        public Entry toCacheEntry(byte[] data) {
            Entry e = new Entry();
            e.data = data;
            e.etag = etag;
            e.serverDate = serverDate;
            e.ttl = ttl;
            e.softTtl = softTtl;
            e.responseHeaders = responseHeaders;
            return e;
        }
    }

    /**
     * Index record per file: size is the whole file length, header stays null until the first get
     * or a put, and lastModified drives eviction order.
     */
    static final class FileCacheInfo {
        public long lastModified;
        public int size;
        public CacheHeader header;
        public String fileName;

        public FileCacheInfo(String fileName, int size, long lastModified) {
            this.lastModified = lastModified;
            this.size = size;
            this.fileName = fileName;
        }
    }

    static byte[] read(RandomAccessFile raf, long pos, int cnt) throws IOException {
        // A position of 0 means "read from the current pointer", not "from the start of the file";
        // readString and get's lazy path depend on this.
        if (pos > 0) {
            raf.seek(pos);
        }

        byte[] data = new byte[cnt];
        int nreads = 0;
        int n;
        // RandomAccessFile.read may return fewer bytes than asked, so the loop keeps reading until
        // cnt bytes are in or end of file (-1) is reached.
        do {
            n = raf.read(data, nreads, cnt - nreads);
            if (n > 0) {
                nreads += n;
            }
        } while (n != -1 && nreads < cnt);

        // A short file ends in an IOException, which get turns into deleting the bad cache file.
        if (nreads != cnt) {
            throw new IOException("bad size, size=" + cnt + ", actually size=" + nreads);
        }
        return data;
    }

    /**
     * Length-prefixed UTF-8: a 4-byte byte count followed by the bytes, so "ab" takes 6 bytes.
     */
    static void writeString(RandomAccessFile raf, String s) throws IOException {
        byte[] b = s.getBytes("UTF-8");
        raf.writeInt(b.length);
        raf.write(b, 0, b.length);
    }

    /**
     * Reads the length prefix, then exactly that many bytes from the current position.
     */
    static String readString(RandomAccessFile raf) throws IOException {
        int n = raf.readInt();
        byte[] b = read(raf, 0, n);
        return new String(b, "UTF-8");
    }

    /**
     * A null map is stored the same as an empty one, a count of 0, so it reads back as an empty
     * map, not null.
     */
    static void writeStringStringMap(RandomAccessFile raf, Map<String, String> map) throws IOException {
        if (map != null) {
            raf.writeInt(map.size());
            for (Map.Entry<String, String> entry : map.entrySet()) {
                writeString(raf, entry.getKey());
                writeString(raf, entry.getValue());
            }
        } else {
            raf.writeInt(0);
        }
    }

    static Map<String, String> readStringStringMap(RandomAccessFile raf) throws IOException {
        Map<String, String> result;
        int size = raf.readInt();
        // For a count of 0 the shared empty map is returned and cannot be modified; otherwise a
        // HashMap sized to the count is filled.
        if (size == 0) {
            result = Collections.emptyMap();
        } else {
            result = new HashMap<String, String>(size);
        }
        for (int i = 0; i < size; i++) {
            // Interning lets repeated header names and values across many entries share one String
            // instance.
            String key = readString(raf).intern();
            String value = readString(raf).intern();
            result.put(key, value);
        }
        return result;
    }

    /**
     * Builds the index from file names, sizes and modification times only; no file is opened, so
     * headers and keys are unknown until get reads them.
     */
    @Override
    public synchronized void initialize() {
        long before = SystemClock.uptimeMillis();

        // A missing directory is created and the cache starts empty; a failed mkdirs is only
        // logged, and later puts will then fail and be logged.
        if (!mRootDirectory.exists()) {
            boolean makeOk = mRootDirectory.mkdirs();
            if (!makeOk) {
                MusicLog.e(TAG, "Unable to create cache dir path=" + mRootDirectory.getAbsolutePath());
            }

            long after = SystemClock.uptimeMillis();
            MusicLog.p(TAG, "init: create new dir, cost=" + (after - before));

            return;
        }

        File[] files = mRootDirectory.listFiles();
        if (files != null) {
            for (File file : files) {
                long size = file.length();
                // Sizes are stored as int, so files too large for that are deleted instead of
                // indexed.
                if (size > Integer.MAX_VALUE) {
                    file.delete();
                } else {
                    String fileName = file.getName();
                    long lastModified = file.lastModified();
                    FileCacheInfo info = new FileCacheInfo(fileName, (int) size, lastModified);
                    // The total counts every indexed file as it stands, including files that later
                    // prove unreadable; get removes those and subtracts their size.
                    mTotalSize += size;
                    mEntries.put(fileName, info);
                }
            }
        }

        long after = SystemClock.uptimeMillis();
        MusicLog.p(TAG, "init: collect all files, cost=" + (after - before) + ", total size(B)=" + mTotalSize + ", entry count=" + mEntries.size());
    }

}
