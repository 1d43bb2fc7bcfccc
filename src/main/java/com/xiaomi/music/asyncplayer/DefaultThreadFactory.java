/*
 * Names each thread "AsyncAudioPlayer-" plus a number from one static counter, so numbers count up
 * from 1 across every factory instance.
 */
package com.xiaomi.music.asyncplayer;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Named threads for the player's worker.
 */
final class DefaultThreadFactory implements ThreadFactory {

    private static final AtomicInteger sCount = new AtomicInteger();

    @Override
    public Thread newThread(Runnable r) {
        return new Thread(r, "AsyncAudioPlayer-" + sCount.incrementAndGet());
    }
}
