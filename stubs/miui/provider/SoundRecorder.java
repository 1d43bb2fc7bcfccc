package miui.provider;

import android.content.Context;
import android.media.MediaScannerConnection;

/**
 * Stand-in for the platform framework's miui.provider.SoundRecorder: a finished recording is
 * handed to the media scanner, so that players and the recordings list find it.
 */
public class SoundRecorder {

    public static void notifyRecording(Context context, String path, long durationMillis) {
        MediaScannerConnection.scanFile(context, new String[] { path }, null, null);
    }
}
