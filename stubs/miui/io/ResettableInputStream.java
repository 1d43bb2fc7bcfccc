/*
 * Stand-in for the platform framework's miui.io.ResettableInputStream (not served by any
 * registry): a stream over a file, a content uri or bytes that reset() reopens from the start.
 */
package miui.io;

import android.content.Context;
import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ResettableInputStream extends InputStream {

    private final String mPath;
    private final Context mContext;
    private final Uri mUri;
    private final byte[] mData;
    private InputStream mStream;

    public ResettableInputStream(String path) {
        this(path, null, null, null);
    }

    public ResettableInputStream(Context context, Uri uri) {
        this(null, context, uri, null);
    }

    public ResettableInputStream(byte[] data) {
        this(null, null, null, data);
    }

    private ResettableInputStream(String path, Context context, Uri uri, byte[] data) {
        mPath = path;
        mContext = context;
        mUri = uri;
        mData = data;
    }

    private InputStream stream() throws IOException {
        if (mStream == null) {
            if (mData != null) {
                mStream = new ByteArrayInputStream(mData);
            } else if (mPath != null) {
                mStream = new FileInputStream(mPath);
            } else {
                mStream = mContext.getContentResolver().openInputStream(mUri);
                if (mStream == null) {
                    throw new IOException("cannot open " + mUri);
                }
            }
        }
        return mStream;
    }

    @Override
    public int read() throws IOException {
        return stream().read();
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        return stream().read(b, off, len);
    }

    @Override
    public long skip(long n) throws IOException {
        return stream().skip(n);
    }

    /**
     * Starts again from the first byte.
     */
    @Override
    public synchronized void reset() throws IOException {
        // Unlike InputStream.reset, which throws, this drops the open stream so the next read or
        // skip reopens the source; markSupported stays InputStream's false and mark still does
        // nothing.
        close();
    }

    @Override
    public void close() throws IOException {
        if (mStream != null) {
            InputStream s = mStream;
            mStream = null;
            s.close();
        }
    }
}
