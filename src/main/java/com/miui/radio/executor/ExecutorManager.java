/*
 * Hands out six process-wide executors, each created on first use, kept in its own slot of
 * EXECUTORS and returned again on every later call. Each accessor is static synchronized on the
 * class, so concurrent first calls still build only one executor per slot. One pool grows with the
 * processor count and uses a bounded queue. The other five run their tasks one at a time in
 * submission order. Every executor creates its threads through one shared factory.
 */
package com.miui.radio.executor;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class ExecutorManager {
    private static final String TAG = "ExecutorManager";

    /**
     * Pool sizes derive from this count. For example, 4 processors give 5 core threads and 9
     * maximum threads.
     */
    private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
    private static final int CORE_POOL_SIZE = CPU_COUNT + 1;
    private static final int MAXIMUM_POOL_SIZE = CPU_COUNT * 2 + 1;
    /**
     * The number of seconds an idle thread above the core count lives before it ends. It is paired
     * with TimeUnit.SECONDS in forDownload.
     */
    private static final int KEEP_ALIVE = 1;

    /**
     * Every executor shares this factory, so the counter numbers threads across all pools,
     * starting at 1.
     */
    private static final ThreadFactory sThreadFactory = new ThreadFactory() {
        private final AtomicInteger mCount = new AtomicInteger(1);

        @Override
        public Thread newThread(Runnable r) {
            return new Thread(r, "ExecutorManager create new thread: " + mCount.getAndIncrement());
        }
    };

    /**
     * Holds up to 128 waiting download tasks. ThreadPoolExecutor queues new tasks once the core
     * threads are busy. It adds threads beyond the core count only when this queue is full, and it
     * rejects tasks when both the queue and the maximum thread count are full.
     */
    private static final BlockingQueue<Runnable> sPoolWorkQueue = new LinkedBlockingQueue<Runnable>(128);

    /**
     * Must stay larger than every FOR_* index below, since each index is a slot in EXECUTORS.
     */
    private static final int SERVICE_COUNT = 6;

    private static final int FOR_DOWNLOAD = 0;
    private static final int FOR_DOWNLOAD_MONITOR = 1;
    private static final int FOR_SERVICE = 2;
    /**
     * Database usage, single thread
     */
    private static final int FOR_DATABASE = 3;
    /**
     * Statistics, single thread
     */
    private static final int FOR_STATISTICS = 4;
    /**
     * File Usage, single thread
     */
    private static final int FOR_FILE = 5;

    public final static ExecutorService[] EXECUTORS = new ExecutorService[SERVICE_COUNT];

    /**
     * Download with high concurrency
     */
    public static synchronized ExecutorService forDownload() {
        // The pool is built on the first call only; later calls return the same pool.
        if (EXECUTORS[FOR_DOWNLOAD] == null)
            EXECUTORS[FOR_DOWNLOAD] = new ThreadPoolExecutor(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEP_ALIVE,
                    TimeUnit.SECONDS, sPoolWorkQueue, sThreadFactory);

        return EXECUTORS[FOR_DOWNLOAD];
    }

    /**
     * Download monitor, single thread
     */
    public static synchronized ExecutorService forDownloadMonitor() {
        if (EXECUTORS[FOR_DOWNLOAD_MONITOR] == null)
            EXECUTORS[FOR_DOWNLOAD_MONITOR] = Executors.newSingleThreadExecutor(sThreadFactory);

        return EXECUTORS[FOR_DOWNLOAD_MONITOR];
    }

    /**
     * Used by Service, single thread
     */
    public static synchronized ExecutorService forService() {
        if (EXECUTORS[FOR_SERVICE] == null)
            EXECUTORS[FOR_SERVICE] = Executors.newSingleThreadExecutor(sThreadFactory);

        return EXECUTORS[FOR_SERVICE];
    }

    /**
     * Database usage, single thread
     */
    public static synchronized ExecutorService forDatabase() {
        if (EXECUTORS[FOR_DATABASE] == null)
            EXECUTORS[FOR_DATABASE] = Executors.newSingleThreadExecutor(sThreadFactory);

        return EXECUTORS[FOR_DATABASE];
    }

    /**
     * File Usage, single thread
     */
    public static synchronized ExecutorService forFile() {
        if (EXECUTORS[FOR_FILE] == null)
            EXECUTORS[FOR_FILE] = Executors.newSingleThreadExecutor(sThreadFactory);

        return EXECUTORS[FOR_FILE];
    }

    /**
     * Statistics, single thread
     */
    public static synchronized ExecutorService forStatistics() {
        if (EXECUTORS[FOR_STATISTICS] == null)
            EXECUTORS[FOR_STATISTICS] = Executors.newSingleThreadExecutor(sThreadFactory);

        return EXECUTORS[FOR_STATISTICS];
    }
}
