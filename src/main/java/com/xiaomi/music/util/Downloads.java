/*
 * Downloads a URL into a new file with an HTTP GET and tracks the attempt through the STATE_
 * constants. The file is pre-sized to the reported length and filled in 1 KB chunks. It counts as
 * complete only when the bytes read equal that length, and any other outcome deletes it. An
 * optional listener gets a state change at start and end and a progress call per chunk, and can
 * cancel by returning false.
 */
package com.xiaomi.music.util;

import android.os.SystemClock;

import com.xiaomi.music.network.NetworkUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.URISyntaxException;

import org.apache.http.client.ClientProtocolException;

public class Downloads {
    static final String TAG = "Downloads";
    static final boolean DEBUG = false;

    public static final int STATE_UNINIT = 0;
    public static final int STATE_START = 1;
    public static final int STATE_IN_PROCESS = 2;
    public static final int STATE_COMPLETED = 3;
    public static final int STATE_FAILED = 4;
    public static final int STATE_CANCELED = 5;

    public static boolean download(File path, String url, OnDownloadListener listener) {
        // Refuses to overwrite: an existing file returns false before any network call or listener
        // callback.
        if (path.exists()) {
            MusicLog.i(TAG, "file already exists, path" + path.getAbsolutePath());
            return false;
        }

        if (!FileOperations.ensureDirExists(path)) {
            MusicLog.i(TAG, "create dir failed, path" + path.getAbsolutePath());
            return false;
        }

        BufferedInputStream in = null;
        OutputStream out = null;

        int errorStatus = STATE_UNINIT;
        // One-element array handed to doHttpGet along with the timeouts. total[0] is read back
        // afterwards as the expected byte count.
        long[] total = new long[1];
        long progress = 0;
        try {
            MusicLog.i(TAG, "Start connect, path=" + path);
            long connectStartTime = SystemClock.uptimeMillis();
            InputStream httpInputStream = NetworkUtil.doHttpGet(url, 20000, 20000, total);
            in = new BufferedInputStream(httpInputStream);
            MusicLog.p(TAG, "Connect time path=" + path
                    + ", time=" + (SystemClock.uptimeMillis() - connectStartTime)
                    + ", total=" + total[0]);
            out = new FileOutputStream(path);
            // Writes are buffered only when there is no listener. With a listener, each chunk goes
            // straight to the file before the progress callback sees it.
            if (listener == null)
            {
                out = new BufferedOutputStream(out);
            }
            if (total[0] > 0) {
                // Pre-sizes the file the stream above created. A failure here is only logged, and
                // the download goes on.
                ensureFileSize(path, total[0]);
            }
            errorStatus = STATE_START;

            if (listener != null) {
                listener.onStateChanged(path, url, errorStatus, total[0]);
            }

            byte[] data = new byte[1024 * 1];
            errorStatus = STATE_IN_PROCESS;
            int readCount = 0;
            while (-1 != (readCount = in.read(data, 0, data.length))) {
                out.write(data, 0, readCount);
                progress += readCount;
                // A false return stops reading and marks the attempt CANCELED.
                if (listener != null && !listener.onProgressUpdate(path, url, progress, total[0])) {
                    errorStatus = STATE_CANCELED;
                    break;
                }
            }
            out.flush();
        } catch (ClientProtocolException e) {
        } catch (URISyntaxException e) {
      } catch (IOException e) {
      } finally {
            StreamHelper.closeSafe(in);
            StreamHelper.closeSafe(out);
            // Example: total[0] = 5000 with 5000 bytes read gives COMPLETED. Reading only 4096
            // bytes before a read error leaves IN_PROCESS, which becomes FAILED below. An
            // exception before reading leaves UNINIT or START, which also becomes FAILED.
            if (errorStatus == STATE_IN_PROCESS && total[0] == progress)
            {
                errorStatus = STATE_COMPLETED;
            }
            if (errorStatus != STATE_CANCELED && errorStatus != STATE_COMPLETED) {
                errorStatus = STATE_FAILED;
            }
            if (errorStatus != STATE_COMPLETED)
            {
              // Removes partial, pre-sized or canceled output, so only a completed download stays
              // on disk.
              path.delete();
            }

            if (listener != null) {
                listener.onStateChanged(path, url, errorStatus, total[0]);
            }
        }

        return errorStatus == STATE_COMPLETED;
    }

    private static boolean ensureFileSize(File path, long size) {
        boolean ensureSuccess = false;
        // Acts only on a file that already exists. setLength grows or truncates it to size.
        if (path.exists()) {
            RandomAccessFile randomFile = null;
            try {
                randomFile = new RandomAccessFile(path, "rw");
                randomFile.setLength(size);
                MusicLog.i(TAG, "Ensure file size success: path=" + path +", size=" + size);
                ensureSuccess = true;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                StreamHelper.closeSafe(randomFile);
            }
        }

        if (!ensureSuccess) {
            MusicLog.i(TAG, "Ensure file size failed: path=" + path +", size=" + size);
        }
        return ensureSuccess;
    }

    public interface OnDownloadListener {
        /**
         * @return true if data downloaded is expected to process, else false.
         */
        boolean onProgressUpdate(File path, String url, long current, long total);

        void onStateChanged(File path, String url, int state, long total);
    }
}
