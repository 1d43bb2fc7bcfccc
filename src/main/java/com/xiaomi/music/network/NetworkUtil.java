/*
 * Gathers network helpers: connectivity queries passed through to SecurityGuardian, URL builders
 * on Android's Uri.Builder, blocking HTTP GET and POST over HttpURLConnection opened by
 * HttpConnectionHelper, and a network-allowed flag. The GET overloads funnel into the
 * five-argument doHttpGet, which returns a live stream the caller must close; the other request
 * methods read or discard the response and disconnect before returning. The allowed flag is kept
 * in a multi-process SharedPreferences file and mirrored in a static field that both the set and
 * read calls refresh.
 */
package com.xiaomi.music.network;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.webkit.URLUtil;

import com.xiaomi.music.util.MusicLog;
import com.xiaomi.music.util.SecurityGuardian;
import com.xiaomi.music.util.StreamHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;

public class NetworkUtil {

    static final String TAG = "NetworkUtil";

    static final String NAME_PREF = "preference_multi_process_network";

    public static final String PREF_NETWORK_ALLOW = "network_allow";

    /**
     * Holds the last value written or read by setNetworkAllow or isNetworkAllow in this process;
     * it is false until either one runs.
     */
    private static boolean sAllowNetworkCache;

    public static int getActiveNetworkType(Context context) {
        return SecurityGuardian.getActiveNetworkType(context);
    }

    public static String getActiveNetworkTypeName(Context context){
        return SecurityGuardian.getActiveNetworkTypeName(context);
    }

    /**
     * Any type of zero or more counts as active, so a negative type from SecurityGuardian means no
     * usable network.
     */
    public static boolean isActive(Context context) {
        return getActiveNetworkType(context) >= 0;
    }

    public static boolean isActiveNetworkMetered(Context context) {
        return SecurityGuardian.isActiveNetworkMetered(context);
    }

    /**
     * Null input, or a failure to encode, yields an empty string rather than null.
     */
    public static String encode(String source) {
        if (source != null) {
            try {
                return URLEncoder.encode(source, "UTF-8");
            } catch (UnsupportedEncodingException ignore) {
            }
        }
        return "";
    }

    public static String decode(String source) {
        if (source != null) {
            try {
                return URLDecoder.decode(source, "UTF-8");
            } catch (UnsupportedEncodingException ignore) {
            }
        }
        return "";
    }

    /**
     * Appends the connector after every element, null ones included, then trims the trailing one;
     * for example, ',' with [a, null, b] gives a,,b. Null or empty args give an empty string.
     */
    public static String concat(String connector, Collection<String> args) {
        StringBuilder builder = new StringBuilder();
        if (args != null && !args.isEmpty()) {
            for (String str : args) {
                if (str != null) {
                    builder.append(str);
                }
                builder.append(connector);
            }
            int size = builder.length();
            int len = connector.length();
            builder.delete(size - len, size);
        }
        return builder.toString();
    }

    /**
     * Each key and value is percent-encoded by appendQueryParameter, and a null key becomes the
     * text null. Null or empty maps return url untouched.
     */
    public static String concatQueryMap(String url, Map<String, String> nameValuePairs) {
        if (nameValuePairs != null && !nameValuePairs.isEmpty()) {
            Uri.Builder builder = Uri.parse(url).buildUpon();
            for (Map.Entry<String, String> entry : nameValuePairs.entrySet()) {
                builder.appendQueryParameter(String.valueOf(entry.getKey()), entry.getValue());
            }
            url = builder.build().toString();
        }
        return url;
    }

    public static String concatPath(String url, String... pathSegments) {
        if (pathSegments == null || pathSegments.length == 0) {
            return url;
        }

        return concatPath(url, Arrays.asList(pathSegments));
    }

    /**
     * Segments are encoded and added in iteration order; a null segment is added as the text null.
     */
    public static String concatPath(String url, Collection<String> pathSegments) {
        if (pathSegments != null && !pathSegments.isEmpty()) {
            Uri.Builder builder = Uri.parse(url).buildUpon();
            for (String pathSegment : pathSegments) {
                builder.appendPath(String.valueOf(pathSegment));
            }
            url = builder.build().toString();
        }
        return url;
    }

    /**
     * Takes alternating names and values, so the array must have an even length: an odd count
     * throws ArrayIndexOutOfBoundsException when the last name is read. Null entries become the
     * text null.
     */
    public static String concatQuery(String url, String... queries) {
        if (queries == null || queries.length == 0) {
            return url;
        }

        Uri.Builder builder = Uri.parse(url).buildUpon();
        for (int i = 0; i < queries.length; i += 2) {
            builder.appendQueryParameter(String.valueOf(queries[i]), String.valueOf(queries[i + 1]));
        }
        url = builder.build().toString();
        return url;
    }

    public static InputStream doHttpGet(String url) throws URISyntaxException, IOException {
        return doHttpGet(url, null);
    }

    public static InputStream doHttpGet(String url, NameValuePair cookie) throws URISyntaxException, IOException {
        // A cookie is sent as a single request header whose name and value come from the pair; the
        // -1 timeouts keep the connection's defaults.
        return cookie == null ? doHttpGet(url, -1, -1, null, null) : doHttpGet(url, -1, -1, null, Arrays.asList(cookie));
    }

    public static InputStream doHttpGet(String url, int connectionTimeout, int socketTimeout, long[] cursor)
            throws URISyntaxException, IOException {
        return doHttpGet(url, connectionTimeout, socketTimeout, cursor, null);
    }

    /**
     * Returns null when doHttpGet gives no stream, which happens for non-HTTP URLs and for non-2xx
     * responses; the stream is closed after reading even if reading throws.
     */
    public static String doHttpGetForString(String url) throws URISyntaxException, IOException {
        InputStream in = doHttpGet(url);
        if (in != null) {
            try {
                return StreamHelper.toString(in);
            } finally {
                StreamHelper.closeSafe(in);
            }
        }

        return null;
    }


    /**
     * Only http and https URLs are fetched; any other URL returns null without opening anything.
     * Timeouts are applied only when positive, and cursor, if given, must have at least one slot
     * to receive the content length.
     */
    public static InputStream doHttpGet(String url, int connectionTimeout, int socketTimeout, long[] cursor,
            List<NameValuePair> headers) throws URISyntaxException, IOException {
        InputStream inputStream = null;
        if (URLUtil.isHttpUrl(url) || URLUtil.isHttpsUrl(url)) {

            HttpURLConnection connection = HttpConnectionHelper.openURL(url);
            // Stays false if any step below throws, so the finally block disconnects before the
            // exception propagates.
            boolean bSuccess = false;
            try {
                if (connectionTimeout > 0) {
                    connection.setConnectTimeout(connectionTimeout);
                }

                if (socketTimeout > 0) {
                    connection.setReadTimeout(socketTimeout);
                }

                if (headers != null) {
                    for (NameValuePair nameValuePair : headers) {
                        connection.addRequestProperty(nameValuePair.getName(), nameValuePair.getValue());
                    }
                }

                int responseCode = SecurityGuardian.getResponseCode(connection);
                MusicLog.d(TAG, "Http GET Response Code: " + responseCode + ", URL=" + url);
                // Only 2xx responses produce a stream; any other code leaves inputStream null, and
                // the connection is then closed below.
                if (responseCode >= 200 && responseCode < 300) {
                    if (cursor != null) {
                        cursor[0] = HttpConnectionHelper.getContentLength(connection);
                    }

                    InputStream inputStreamSecure = SecurityGuardian.getInputStream(connection);
                    if (inputStreamSecure != null) {
                        // The stream is wrapped together with its connection; the caller owns the
                        // returned stream and must close it.
                        inputStream = HttpConnectionHelper.wrap(inputStreamSecure, connection);
                    }
                }
                bSuccess = true;
            } finally {
                if (!bSuccess) {
                    connection.disconnect();
                }
            }

            // the connection stays open only while the returned stream uses it
            if (inputStream == null && connection != null) {
                connection.disconnect();
            }
        }

        return inputStream;
    }

    /**
     * Sends the pairs through setPostHeaders when they are non-null, reads a 2xx body fully into a
     * string and disconnects in every case. Non-HTTP URLs and non-2xx codes return null.
     */
    public static String doHttpPost(String url, List<NameValuePair> nameValuePairs) throws IOException {
        String string = null;
        if (URLUtil.isHttpUrl(url) || URLUtil.isHttpsUrl(url)) {
            HttpURLConnection connection = HttpConnectionHelper.openURL(url);
            try {
                if (nameValuePairs != null) {
                    HttpConnectionHelper.setPostHeaders(connection, nameValuePairs);
                }

                int responseCode = SecurityGuardian.getResponseCode(connection);
                MusicLog.d(TAG, "Http POST Response Code: " + responseCode + ", URL=" + url);
                if (responseCode >= 200 && responseCode < 300) {
                    InputStream inputStream = HttpConnectionHelper.wrap(SecurityGuardian.getInputStream(connection),
                            connection);
                    try {
                        string = StreamHelper.toString(inputStream);
                    } finally {
                        StreamHelper.closeSafe(inputStream);
                    }
                }
            } finally {
                connection.disconnect();
            }

        }

        return string;
    }

    /**
     * Checks only the status code: it returns true for 2xx, and false for non-HTTP URLs or any
     * other code. The body is never read, and the connection is disconnected before returning.
     */
    public static boolean doHttpGetRequestNothing(String url, int connectionTimeout, int socketTimeout, List<NameValuePair> headers)
            throws URISyntaxException, IOException {
        boolean result = false;

        if (URLUtil.isHttpUrl(url) || URLUtil.isHttpsUrl(url)) {
            HttpURLConnection connection = HttpConnectionHelper.openURL(url);
            try {
                if (connectionTimeout > 0) {
                    connection.setConnectTimeout(connectionTimeout);
                }

                if (socketTimeout > 0) {
                    connection.setReadTimeout(socketTimeout);
                }

                if (headers != null) {
                    for (NameValuePair nameValuePair : headers) {
                        connection.addRequestProperty(nameValuePair.getName(), nameValuePair.getValue());
                    }
                }

                int responseCode = SecurityGuardian.getResponseCode(connection);
                MusicLog.d(TAG, "Http GET Response Code: " + responseCode + ", URL=" + url);
                result = responseCode >= 200 && responseCode < 300;
            } finally {
                connection.disconnect();
            }

        }

        return result;
    }

    public static HttpURLConnection openConnection(URL url) throws MalformedURLException, IOException {
        return HttpConnectionHelper.openURL(url);
    }

    /**
     * Updates the in-process cache first, then writes the preference with commit, which blocks
     * until the write is stored.
     */
    public static void setNetworkAllow(Context context, boolean isAllow) {
        sAllowNetworkCache = isAllow;
        SharedPreferences sp = getPreference(context);
        sp.edit().putBoolean(PREF_NETWORK_ALLOW, isAllow).commit();
    }

    /**
     * Rereads the preference on every call, so values written by other processes are seen,
     * defaulting to false; the result also refreshes the cache.
     */
    public static boolean isNetworkAllow(Context context) {
        SharedPreferences sp = getPreference(context);
        sAllowNetworkCache = sp.getBoolean(PREF_NETWORK_ALLOW, false);
        return sAllowNetworkCache;
    }

    /**
     * Does no I/O, so the value may be stale if another process changed the preference since this
     * process last set or read it.
     */
    public static boolean getNetworkAllowCache() {
        return sAllowNetworkCache;
    }

    /**
     * MODE_MULTI_PROCESS makes getSharedPreferences reload the file when another process has
     * changed it.
     */
    private static SharedPreferences getPreference(Context context) {
        return context.getSharedPreferences(NAME_PREF, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
    }

}
