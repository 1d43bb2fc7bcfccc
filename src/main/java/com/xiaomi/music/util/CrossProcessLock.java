/*
 * Wraps an NIO file lock on one file so that separate processes can take a shared or exclusive
 * lock over the whole file. Each lock or tryLock opens a fresh stream on the file and locks its
 * channel. unlock releases the lock and closes the streams, and a failed attempt calls unlock
 * itself so the stream it opened is closed. The static aquire factory only builds the object and
 * takes no lock.
 */
package com.xiaomi.music.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

public final class CrossProcessLock {
    private final File mFile;
    private final boolean mShared;
    private final String mProcess;

    /*
     * NOTE: there MAY be cases that you need multiple thread to share a CrossProcessLock.
     * In this case, you MUST call lock/unlock in synchronized statement, as
     * FileChannel.lock would fail if one thread is waiting for file lock.
     */
    private FileInputStream mInputStream;
    private FileOutputStream mOutputStream;
    private FileLock mFileLock;

    private CrossProcessLock(File f, boolean shared, String process) {
        mFile = f;
        mShared = shared;
        mProcess = process;
    }

    @Override
    public String toString() {
        return super.toString() + "[path=" + mFile + ", process=" + mProcess + "]";
    }

    /**
     * NIO needs a readable channel for a shared lock and a writable one for an exclusive lock,
     * hence the input versus output stream. Opening the output stream empties the file.
     */
    private FileChannel getChannel() throws IOException {
        if (!FileOperations.ensureDirExists(mFile)) {
            throw new IOException("fail to create file");
        } else if (mShared) {
            mInputStream = new FileInputStream(mFile);
            return mInputStream.getChannel();
        } else {
            mOutputStream = new FileOutputStream(mFile);
            return mOutputStream.getChannel();
        }
    }

    public synchronized void lock() throws IOException {
        try {
            // Locks the range from 0 to Long.MAX_VALUE, so the lock covers the file whatever its
            // size. The call blocks until no conflicting lock is held.
            mFileLock = getChannel().lock(0, Long.MAX_VALUE, mShared);
        } finally {
            if (mFileLock == null) {
                unlock();
            }
        }
    }

    public synchronized boolean tryLock() throws IOException {
        try {
            // Returns null without waiting when a conflicting lock is held elsewhere. The finally
            // block then closes the stream just opened.
            mFileLock = getChannel().tryLock(0, Long.MAX_VALUE, mShared);
        } finally {
            if (mFileLock == null) {
                unlock();
            }
        }
        return mFileLock != null;
    }

    public synchronized void unlock() {
        try {
            if (null != mFileLock) mFileLock.release();
        } catch (IOException e) {
        }
        // Each step swallows its own IOException so that the later steps still run.
        mFileLock = null;

        try {
            if (null != mOutputStream) mOutputStream.close();
        } catch (IOException e) {
        }

        try {
            if (null != mInputStream) mInputStream.close();
        } catch (IOException e) {
        }
    }

    public static CrossProcessLock aquire(File file, boolean shared, String process) {
        return new CrossProcessLock(file, shared, process);
    }
}
