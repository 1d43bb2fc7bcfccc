/*
 * Serves Volley requests from local or downloaded files instead of the network, answering each
 * with a synthetic HTTP/1.1 response. getUrl turns a subclass's data object into a query-string
 * URL. performRequest parses that URL back into a RequestInfo. It then asks the subclass through
 * doRequest to fill a ResultInfo with a local uri, a remote url and whether the local copy exists,
 * and downloads into the local uri when needed. Both info objects come from shared static pools
 * and are reset on release, so they must not be kept beyond one call. A 200 response carries
 * either the file's bytes with an ETag or only the uri string, chosen by the cache flag; outcomes
 * outside 2xx fall back to a default uri when one was given, and anything except 304 throws
 * IOException.
 */
package com.xiaomi.music.volleywrapper.toolbox;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.toolbox.HurlStack;
import com.xiaomi.music.network.NetworkUtil;
import com.xiaomi.music.util.FileOperations;
import com.xiaomi.music.util.MediaBitmapFactory;
import com.xiaomi.music.util.MusicLog;
import com.xiaomi.music.util.StreamHelper;
import com.xiaomi.music.volleywrapper.RequestHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.util.Map;

import miui.util.Pools;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.ProtocolVersion;
import org.apache.http.StatusLine;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicStatusLine;

/**
 * A {@link RequestHandler} which handle the http request, the request ways are different by the performRequestInternal.
 * {@link #performRequest} function reuses pooled request and result info objects
 * {@link #performRequestInternal} is implement of the request handler, the protocol of response type is list below,
 * <br/>response_type_bytes,the bytes response,response with bitmap or file content bytes
 * <br/>response_type_uri, the response with the uri of the file
 *
 */
public abstract class FileRequestHandler implements RequestHandler{
    static final String TAG = "volleywrapper.toolbox.FileRequestHandler";

    /**
     * The max-age value of the Cache-Control header for bytes responses
     */
    private static final int MAX_AGE = 60;

    /**
     * Used only as the authority of URLs built by getUrl; parse never checks it.
     */
    private static final String AUTHORITY = "com.miui.player";
    /**
     * Query parameter names shared by getUrl and parse; both sides must use the same keys or
     * parsing loses the values.
     */
    private static final String KEY_DATA = "data";
    private static final String KEY_CACHE = "cache";
    private static final String KEY_WIDTH = "width";
    private static final String KEY_HEIGHT = "height";
    private static final String KEY_LOCAL_ONLY = "localOnly";
    private static final String KEY_DEFAULT_URI = "default_uri";
    /**
     * Pooled instances are reset by onRelease, so each acquire sees default fields only if every
     * user returns its object through release.
     */
    private static final Pools.Pool<RequestInfo> sRequestInfoPool =
            Pools.createSoftReferencePool(new Pools.Manager<RequestInfo>() {
                @Override
                public RequestInfo createInstance() {
                    return new RequestInfo();
                }

                @Override
                public void onRelease(RequestInfo element) {
                    element.reset();
                }
            }, 4);

    private static final Pools.Pool<ResultInfo> sResultInfoPool =
            Pools.createSoftReferencePool(new Pools.Manager<ResultInfo>() {
                @Override
                public ResultInfo createInstance() {
                    return new ResultInfo();
                }

                @Override
                public void onRelease(ResultInfo element) {
                    element.reset();
                }
            }, 4);

	/**
	 * Convenience overload that allows remote download and sets no default uri.
	 */
	public final String getUrl(Object data, boolean cacheInVolley, int width, int height) {
		return getUrl(data, cacheInVolley, false, null, width, height);
    }
	
    public final String getUrl(Object data, boolean cacheInVolley, boolean localOnly,
            Uri defaultUri, int width, int height){
        String urlData = encodeData(data);
        final String url;
        if (TextUtils.isEmpty(urlData)) {
            url = null;
        } else {
            Uri.Builder builder = new Uri.Builder()
                    .scheme(getScheme(data))
                    .authority(AUTHORITY)
                    .appendQueryParameter(KEY_DATA, NetworkUtil.encode(urlData))
                    .appendQueryParameter(KEY_CACHE, String.valueOf(cacheInVolley))
                    .appendQueryParameter(KEY_WIDTH, String.valueOf(width))
                    .appendQueryParameter(KEY_HEIGHT, String.valueOf(height))
                    .appendQueryParameter(KEY_LOCAL_ONLY, String.valueOf(localOnly));
            if (defaultUri != null) {
                // Stored as a string; parse turns it back into a Uri with Uri.parse.
                builder.appendQueryParameter(KEY_DEFAULT_URI, defaultUri.toString());
            }
            Uri uri = builder.build();
            url = uri.toString();
        }
        return url;
    }

    /**
     * Chooses the URL scheme for a given data object.
     */
    protected abstract String getScheme(Object data);

    /**
     * Must invert encodeData; a null result makes parse report a bad URL.
     */
    protected abstract Object decodeData(String s);

    protected abstract String encodeData(Object data);

    /**
     * Fills resultInfo from requestInfo.mData; returning false yields a 404 outcome.
     */
    protected abstract boolean doRequest(RequestInfo requestInfo, ResultInfo resultInfo);

    /**
     * Used for content resolver access and bitmap decoding.
     */
    protected abstract Context getContext();

    @Override
    public final HttpResponse performRequest(Request<?> request, HurlStack.UrlRewriter rewriter, Map<String, String> additionalHeaders)
            throws IOException, AuthFailureError {
        final long start = SystemClock.uptimeMillis();
        HttpResponse httpResponse = null;
        RequestInfo requestInfo = sRequestInfoPool.acquire();
        ResultInfo resultInfo = sResultInfoPool.acquire();
        try {
            httpResponse = performRequestInternal(request, rewriter, additionalHeaders, requestInfo, resultInfo);
            return httpResponse;
        } finally {
            // Release runs only after the response is built, and the response holds its own byte
            // arrays, so no pooled object escapes this call.
            sRequestInfoPool.release(requestInfo);;
            sResultInfoPool.release(resultInfo);
            // httpResponse is still null here when performRequestInternal threw, which the log
            // reports as "null".
            MusicLog.p(TAG, "perform request response=" + (httpResponse != null? httpResponse.getStatusLine().toString() : "null")
                    + ", cost " + (SystemClock.uptimeMillis() - start));
        }
    }

    /**
     * Callers must pass freshly reset info objects, because parse and doRequest only overwrite
     * fields and do not clear them.
     */
    public final HttpResponse performRequestInternal(Request<?> request, HurlStack.UrlRewriter rewriter, Map<String, String> additionalHeaders,
                                                     RequestInfo requestInfo, ResultInfo resultInfo)
            throws IOException, AuthFailureError {

        String url = request.getUrl();
        if (rewriter != null) {
            url = rewriter.rewriteUrl(url);
        }
        // A null url skips parsing, leaving requestInfo at its reset defaults with mData null.
        if (url != null) {
            // parse returns false when the data parameter is missing or decodes to null; a missing
            // or non-numeric width or height makes Integer.valueOf throw NumberFormatException
            // instead.
            if (!parse(url, requestInfo)) {
                MusicLog.e(TAG, "bad url, url=" + url);
                throw new IOException("Fail to get request information!");
            }
        }
        int statusCode;
        String statusMsg;
        boolean useDefaultUri = false;
        if (!doRequest(requestInfo, resultInfo)) {
            statusCode = HttpStatus.SC_NOT_FOUND;
            statusMsg = "ERROR: No source found 2";
        } else {
            final Uri localUri = resultInfo.mLocalUri;
            final String remoteUrl = resultInfo.mRemoteUrl;
            if (resultInfo.mLocalExist) {
                // file exists: complete
                String oldEtag = String.valueOf(resultInfo.getLastModified());
                String etag = additionalHeaders.get("If-None-Match");
                if (TextUtils.equals(oldEtag, etag)) {
                    statusCode = HttpStatus.SC_NOT_MODIFIED;
                    statusMsg = "OK: No change";
                } else {
                    statusCode = HttpStatus.SC_OK;
                    statusMsg = "OK: Get from local";
                }
            } else if (requestInfo.mLocalOnly || TextUtils.isEmpty(remoteUrl)){
                // file not exist and localOnly or no remote url: fail
                statusCode = HttpStatus.SC_NOT_FOUND;
                statusMsg = "ERROR: No source found";
            } else if (downloadFile(getContext(), localUri, remoteUrl)) {
                // download complete
                statusCode = HttpStatus.SC_OK;
                // downloadFile has written remoteUrl into localUri; any IOException it throws
                // leaves this method uncaught.
                statusMsg = "OK: Get from remote";
            } else {
                // download fail
                statusCode = HttpStatus.SC_BAD_REQUEST;
                // Becomes a default-uri 200 below when a default uri exists; otherwise it ends in
                // an IOException.
                statusMsg = "ERROR: Download failed";
            }
        }

        // Any status outside 200–299 is replaced by 200 served from the default uri, when the URL
        // carried one.
        if ((statusCode < HttpStatus.SC_OK || statusCode >= 300) && requestInfo.mDefaultUri != null) {
            statusCode = HttpStatus.SC_OK;
            statusMsg = "OK: Use default uri";
            useDefaultUri = true;
        }

        final ProtocolVersion version = new ProtocolVersion("HTTP", 1, 1);
        final StatusLine statusLine = new BasicStatusLine(version, statusCode, statusMsg);
        final BasicHttpResponse response = new BasicHttpResponse(statusLine);

        // Only a 200 gets an entity; a 304 is returned bare, with no entity and no headers.
        if (statusCode == HttpStatus.SC_OK) {
            final Uri uri = useDefaultUri ? requestInfo.mDefaultUri : resultInfo.mLocalUri;
            // The cache flag picks between full bytes with max-age and ETag, or only the uri with
            // no-cache.
            if (requestInfo.mCacheInVolley) {

                generateResponseByBytes(uri, request, resultInfo, requestInfo, response);
            }else {
                generateResponseByPath(uri, request, resultInfo, requestInfo, response);
            }
        } else if (statusCode != HttpStatus.SC_NOT_MODIFIED) {
            String msg = "status code=" + statusCode + ", message=" + statusMsg;
            MusicLog.e(TAG, msg);
            // Covers 404 and 400 without a default uri; the message lists the code and reason.
            throw new IOException(msg);
        }
        return response;
    }

    /**
     * generate the response by uri path, the response will contain the uri string with requested width and height
     */
    private void generateResponseByPath(Uri uri, Request<?> request,
                                        ResultInfo resultInfo, RequestInfo requestInfo,
                                        BasicHttpResponse response) throws UnsupportedEncodingException {
        Uri uriBuffed = uri.buildUpon()
                .appendQueryParameter("response_width",String.valueOf(requestInfo.mWidth))
                .appendQueryParameter("response_height",String.valueOf(requestInfo.mHeight))
                .build();
        // The entity body is just the UTF-8 uri string, labelled text/plain.
        final byte[] bytes = uriBuffed.toString().getBytes("utf-8");
        final BasicHttpEntity entity = new BasicHttpEntity();
        entity.setContent(new ByteArrayInputStream(bytes));
        entity.setContentLength(bytes.length);
        entity.setContentType("text/plain");
        response.setEntity(entity);
        response.addHeader(new BasicHeader("response_type", "response_type_uri"));
        // no-cache keeps Volley from treating the uri-only body as cacheable content.
        response.addHeader(new BasicHeader("Cache-Control", "no-cache"));
    }

    /**
     * generate the response by uri,the response will contain complete bytes array
     */
    private void generateResponseByBytes(Uri localUri, Request<?> request,
                                         ResultInfo resultInfo, RequestInfo requestInfo,
                                         BasicHttpResponse response) throws IOException {
        // Only an ImageRequest with both dimensions positive is decoded and resized. A width or
        // height of 0 sends the raw file bytes instead.
        if (request instanceof ImageRequest
                && requestInfo.mWidth > 0 && requestInfo.mHeight > 0) {
            generateResponseByBytesForBitmap(localUri,request,resultInfo,requestInfo,response);
        } else {
            generateResponseByBytesForFile(localUri,request,resultInfo,requestInfo,response);
        }
    }

    /**
     * generate the response for bitmap, it will transform the bitmap to jpeg image type,and then transform it to bytes
     * the response type is bytes
     */
    private void generateResponseByBytesForBitmap(Uri uri,Request<?> request,
                                                  ResultInfo resultInfo,RequestInfo requestInfo,BasicHttpResponse response)
            throws IOException {
        final int width = requestInfo.mWidth;
        final int height = requestInfo.mHeight;
        // Decodes at roughly the requested size; a null bitmap aborts with an IOException naming
        // the uri.
        Bitmap bitmap = MediaBitmapFactory.decodeUriBySuggest(getContext(), uri,
                width, height, false, MediaBitmapFactory.DEFAULT_CONFIG);
        if (bitmap == null) {
            throw new IOException("path=" + uri);
        }
        final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        // Always re-encodes as JPEG at quality 100, whatever the source format was.
        bitmap.compress(Bitmap.CompressFormat.JPEG,100,outputStream);
        final byte[] bytes = outputStream.toByteArray();
        outputStream.close();

        final BasicHttpEntity entity = new BasicHttpEntity();
        entity.setContent(new ByteArrayInputStream(bytes));
        entity.setContentLength(bytes.length);
        entity.setContentType("image/jpeg");
        response.setEntity(entity);
        response.addHeader(new BasicHeader("response_type","response_type_bytes"));
        // 60 makes the header max-age=60.
        response.addHeader(new BasicHeader("Cache-Control", "max-age=" + MAX_AGE));
        // Matches the tag performRequestInternal compares with If-None-Match. A later request
        // sending it back gets 304 while the last-modified value is unchanged.
        response.addHeader(new BasicHeader("ETag", String.valueOf(resultInfo.getLastModified())));

    }

    /**
     * read the file into bytes,and then set the value into response entry
     */
    private void generateResponseByBytesForFile(Uri uri, Request<?> request,
                                                ResultInfo resultInfo, RequestInfo requestInfo,
                                                BasicHttpResponse response) throws IOException{
        InputStream inputStream = null;
        final byte[] bytes;
        try {
            // Going through the content resolver handles both file and content uris; the whole
            // file is read into memory.
            inputStream = getContext().getContentResolver().openInputStream(uri);
            bytes = StreamHelper.toByteArray(inputStream);
        } finally {
            // Runs even when opening or reading fails, and inputStream may still be null here.
            StreamHelper.closeSafe(inputStream);
        }
        final BasicHttpEntity entity = new BasicHttpEntity();
        entity.setContent(new ByteArrayInputStream(bytes));
        entity.setContentLength(bytes.length);
        // Raw file bytes are labelled generically, since no type is known.
        entity.setContentType("application/octet-stream");
        response.setEntity(entity);
        response.addHeader(new BasicHeader("response_type", "response_type_bytes"));
        response.addHeader(new BasicHeader("Cache-Control", "max-age=" + MAX_AGE));
        response.addHeader(new BasicHeader("ETag", String.valueOf(resultInfo.getLastModified())));
    }

    /**
     * parse the url to requestInfo
     */
    private boolean parse(String url, RequestInfo requestInfo) {
        boolean success = false;
        // getBooleanQueryParameter treats "false" and "0" as false, any other present value as
        // true, and a missing key as false.
        Uri uri = Uri.parse(url);
        String data = uri.getQueryParameter(KEY_DATA);
        if (data != null) {
            // NetworkUtil.decode reverses the extra encoding getUrl applied before the builder's
            // own escaping.
            final Object processedData = decodeData(NetworkUtil.decode(data));
            if (processedData != null) {
                final boolean cacheInVolley = uri.getBooleanQueryParameter(KEY_CACHE, false);
                final int width = Integer.valueOf(uri.getQueryParameter(KEY_WIDTH));
                final int height = Integer.valueOf(uri.getQueryParameter(KEY_HEIGHT));
                final boolean localOnly = uri.getBooleanQueryParameter(KEY_LOCAL_ONLY, false);
                final String defaultUriStr = uri.getQueryParameter(KEY_DEFAULT_URI);
                Uri defaultUri = null;
                if (defaultUriStr != null) {
                    defaultUri = Uri.parse(defaultUriStr);
                }
                // Fields are written only after every value was read, so a failed parse leaves
                // requestInfo untouched.
                requestInfo.mData = processedData;
                requestInfo.mWidth = width;
                requestInfo.mHeight = height;
                requestInfo.mCacheInVolley = cacheInVolley;
                requestInfo.mLocalOnly = localOnly;
                requestInfo.mDefaultUri = defaultUri;
                success = true;
            }
        }
        return success;
    }

    /**
     * download file to dest uri from remote url
     */
    private static boolean downloadFile(Context ctx, Uri uri, String remoteUrl) throws IOException {
        // download network resource directly into the local uri
        InputStream is = null;
        OutputStream os = null;
        boolean ok = false;
        // For file uris the parent directory is created first, and failure returns false before
        // any network access. Other schemes skip this check.
        if (uri != null && uri.getScheme().equals("file")) {
            File outputFile = new File(uri.getPath());
            if (!FileOperations.ensureDirExists(outputFile)) {
                return ok;
            }
        }

        try {
            is = NetworkUtil.doHttpGet(remoteUrl);
            // A null stream from doHttpGet counts as a failed download.
            if (is == null) {
                return ok;
            }

            // "rw" opens the target for writing through the resolver; the copy result becomes the
            // return value.
            os = ctx.getContentResolver().openOutputStream(uri, "rw");
            ok = FileOperations.copyFile(is, os);
            return ok;
        } catch (URISyntaxException e) {
            // URISyntaxException is logged and reported as false; IOExceptions propagate to the
            // caller.
            e.printStackTrace();
            return ok;
        } finally {
            // Both streams are closed on every path, including the early returns inside the try.
            StreamHelper.closeSafe(is);
            StreamHelper.closeSafe(os);
        }

    }

    /**
     * Values parsed from the request URL; reset clears them when the pool releases the object.
     */
    protected static final class RequestInfo{
        /**
         * Both sizes must be positive for the bitmap path; 0 after reset means the raw file bytes
         * are sent.
         */
        public int mWidth;
        public int mHeight;
        public Uri mDefaultUri;
        public boolean mCacheInVolley;
        public boolean mLocalOnly;
        public Object mData;

        RequestInfo(){
            reset();
        }

        public void reset(){
            mWidth = 0;
            mHeight = 0;
            mCacheInVolley = false;
            mLocalOnly = false;
            mDefaultUri = null;
            mData = null;
        }
    }

    /**
     * Filled by the subclass in doRequest: where the file lives locally, where to download it
     * from, and whether the local copy already exists.
     */
    protected static final class ResultInfo {
        public Uri mLocalUri;
        public String mRemoteUrl;
        public boolean mLocalExist;

        ResultInfo() {
            reset();
        }

        public void reset() {
            mLocalUri = null;
            mRemoteUrl = null;
            mLocalExist = false;
        }

        /**
         * For file uris this is File.lastModified, which is 0 when the file is absent. For other
         * schemes it is Long.MAX_VALUE when mLocalExist is set and 0 otherwise, so an existing
         * non-file resource always carries the same ETag and repeat requests get 304.
         */
        public final long getLastModified() {
            long lastModified;
            if ("file".equals(mLocalUri.getScheme())) {
                File f = new File(mLocalUri.getPath());
                lastModified = f.lastModified();
            } else {
                lastModified = mLocalExist ? Long.MAX_VALUE : 0;
            }
            return lastModified;
        }
    }
}
