/*
 * Downloads a URL into a destination file through Volley. parseNetworkResponse chooses a helper by
 * the response_type header: the value response_type_uri means the body is a UTF-8 URI naming a
 * file already on disk, and otherwise the body bytes are written to the destination. Each helper
 * fills out[0] and returns null or a VolleyError, which decides between a success carrying cache
 * headers and an error.
 */
package com.xiaomi.music.volleywrapper.toolbox;

import android.net.Uri;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.xiaomi.music.util.FileOperations;
import com.xiaomi.music.util.MusicLog;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.Map;

public final class FileRequest extends FutureRequest<File> {

    private final Response.Listener<File> mListener;
    private final File mFile;

    public FileRequest(String url, File dstFile, Response.Listener<File> listener, Response.ErrorListener errListener) {
        super(Method.GET, url, errListener);
        mFile = dstFile;
        mListener = listener;
    }

    @Override
    protected Response<File> parseNetworkResponse(NetworkResponse response) {
        // One-element array used as an out-parameter so each helper can hand back both the file
        // and an error.
        File[] out = new File[1];
        VolleyError error = null;

        Map<String, String> headers = response.headers;
        if (headers != null && "response_type_uri".equals(headers.get("response_type"))) {
            error = doParseFromPath(response, out);
        } else {
            error = doParseFromBytes(response, out);
        }

        return error == null ?
                Response.success(out[0], HttpHeaderParser.parseCacheHeaders(response)) :
                Response.<File>error(error);
    }

    @Override
    protected void deliverResponse(File response) {
        // super.deliverResponse runs before the listener, which may be null.
        super.deliverResponse(response);
        if (mListener != null) {
            mListener.onResponse(response);
        }
    }

    private VolleyError doParseFromBytes(NetworkResponse response, File[] out) {
        VolleyError error = null;
        byte[] data = response.data;

        if (FileOperations.saveToFile(mFile, data)) {
            out[0] = mFile;
        } else {
            error = new VolleyError("fail to save file");
        }

        return error;
    }

    private VolleyError doParseFromPath(NetworkResponse response, File[] out) {
        VolleyError error = null;
        byte[] data = response.data;
        try {
            String path = Uri.parse(new String(data, "utf-8")).getPath();
            File src = new File(path);

            if (mFile == null) { // 不需要移除到指定位置
                out[0] = src;
                return error;
            }

            // equals is checked first so no rename is attempted when the source already is the
            // destination; a false from renameTo falls through to the rename error.
            if (src.equals(mFile) || src.renameTo(mFile)) {
                out[0] = mFile;
                return error;
            }
        } catch (UnsupportedEncodingException e) {
            MusicLog.e("FutureRequest", "fail to decode path, file=" + mFile, e);
        }

        error = new VolleyError("fail to rename file");

        return error;
    }
}
