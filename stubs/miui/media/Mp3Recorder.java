package miui.media;

import android.os.SystemClock;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Stand-in for the platform framework's miui.media.Mp3Recorder, an MP3 encoder over a device
 * audio input (source 99 is the FM tuner). There is no audio input here: prepare creates the
 * output file, which stays open and empty while recording, and the recorder counts the time from
 * start to stop. Source, quality, sampling rate and bit rate only configure the device encoder.
 */
public class Mp3Recorder {

    public interface RecordingErrorListener {
        void onError(Mp3Recorder recorder, int error);
    }

    private String mPath;
    private FileOutputStream mOut;
    private long mStartedAt = -1;
    private long mRecordedMillis;
    private RecordingErrorListener mErrorListener;

    public void setAudioSource(int source) {
    }

    public void setQuality(int quality) {
    }

    public void setAudioSamplingRate(int rate) {
    }

    public void setOutBitRate(int kbps) {
    }

    public void setOutputFile(String path) {
        mPath = path;
    }

    public void setOnErrorListener(RecordingErrorListener listener) {
        mErrorListener = listener;
    }

    public void prepare() throws IOException {
        if (mPath == null) {
            throw new IllegalStateException("No output file");
        }
        mOut = new FileOutputStream(mPath);
    }

    public void start() {
        if (mOut == null) {
            throw new IllegalStateException("Not prepared");
        }
        mStartedAt = SystemClock.elapsedRealtime();
    }

    public void stop() {
        if (mStartedAt < 0) {
            throw new IllegalStateException("Not started");
        }
        mRecordedMillis = SystemClock.elapsedRealtime() - mStartedAt;
        mStartedAt = -1;
        release();
    }

    public void release() {
        if (mOut != null) {
            try {
                mOut.close();
            } catch (IOException e) {
                if (mErrorListener != null) {
                    mErrorListener.onError(this, 0);
                }
            }
            mOut = null;
        }
    }

    public long getRecordingTimeInMillis() {
        return mStartedAt >= 0 ? SystemClock.elapsedRealtime() - mStartedAt : mRecordedMillis;
    }
}
