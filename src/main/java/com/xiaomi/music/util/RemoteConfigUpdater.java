/*
 * Keeps a local JSON config file current from a remote endpoint in two stages. updateAsync, at
 * most once per period tracked in SharedPreferences, starts a thread that asks the endpoint for a
 * config URL and downloads it into a ".tmp" file beside the target. swap, called separately,
 * promotes that file to the target name only if it parses as JSON. The preferences hold the last
 * request time and the last downloaded URL.
 */
package com.xiaomi.music.util;

import android.content.SharedPreferences;

import com.xiaomi.music.network.NetworkUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;

import org.json.JSONException;
import org.json.JSONObject;

public final class RemoteConfigUpdater {

    public static final boolean IS_TEST = false;

    static final String TAG = "RemoteConfigUpdater";

    // Request period in seconds
    private static final int PERIOD_REQUEST_CONFOG = 172800;

    private static final String PREF_LAST_REQUEST_TIME = "config_last_request_time";

    private static final String PREF_LAST_REQUEST_URL = "config_last_request_url";

    private final String mUrl;

    private final String mName;

    private final File mDir;

    public RemoteConfigUpdater(String url, File dir, String name) {
        mUrl = url;
        mDir = dir;
        mName = name;
    }

    public void swap() {
        if (!FileOperations.ensureDirExists(mDir)) {
            MusicLog.e(TAG, "fail to create dir, dir=" + mDir);
        } else {
            File out = new File(mDir, mName);
            File tmp = new File(mDir, mName + ".tmp");
            if (tmp.exists()) {
                // An unparsable download is deleted, so the target keeps its previous content. The
                // old target is removed first because File.renameTo need not replace an existing
                // file.
                if (check(tmp)) {
                    out.delete();
                    tmp.renameTo(out);
                    MusicLog.i(TAG, "use new config");
                } else {
                    tmp.delete();
                }
            }
        }
    }

    /**
     * Only verifies that the file parses as a JSON object.
     */
    private boolean check(File file) {
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            StreamHelper.toJSONObject(in);
            return true;
        } catch (JSONException e) {
            MusicLog.e(TAG, "check fail", e);
        } catch (IOException e) {
            MusicLog.e(TAG, "check fail", e);
        } finally {
            StreamHelper.closeSafe(in);
        }
        return false;
    }

    public void updateAsync(SharedPreferences sp) {
        File tmp = new File(mDir, mName + ".tmp");
        checkUpdate(mUrl, tmp, sp);
    }

    private void checkUpdate(final String url, final File file, final SharedPreferences sp) {
        long now = System.currentTimeMillis();
        // With no stored time the fallback is now, giving delta 0, so the first call only records
        // the time and the first request waits a full period. A negative delta, from a clock set
        // back, requests at once.
        long lastRequestTime = sp.getLong(PREF_LAST_REQUEST_TIME, now);
        long delta = now - lastRequestTime;
        if (delta >= 0 && delta <= PERIOD_REQUEST_CONFOG * 1000L) {
            if (!sp.contains(PREF_LAST_REQUEST_TIME)) {
                sp.edit().putString(PREF_LAST_REQUEST_URL, null).putLong(
                        PREF_LAST_REQUEST_TIME, now).apply();
            }
            return;
        }
        Thread thread = new Thread() {
            @Override
            public void run() {
                String lastUrl = sp.getString(PREF_LAST_REQUEST_URL, null);
                String newUrl = checkUpdateInBackground(url, lastUrl, file);
                // Time and URL are stored only after a successful download, so when no new URL
                // comes back the next call requests again.
                if (newUrl != null) {
                    sp.edit().putString(PREF_LAST_REQUEST_URL, newUrl).putLong(
                            PREF_LAST_REQUEST_TIME, System.currentTimeMillis()).apply();
                    MusicLog.i(TAG, "download new config");
                }
            }
        };
        thread.start();
    }

    protected String checkUpdateInBackground(String url, String lastUrl, File tmp) {
        InputStream in = null;
        try {
            in = NetworkUtil.doHttpGet(url);
            if (null == in) {
                return null;
            }
            JSONObject json = StreamHelper.toJSONObject(in);
            StreamHelper.closeSafe(in);
            // A url equal to lastUrl means the file on disk is current, and nothing is downloaded.
            int status = json.optInt("status", 0);
            if (status != 1) {
                return null;
            }
            String newUrl = json.optString("url", null);
            boolean hasUpdate = newUrl != null && !newUrl.equals(lastUrl);
            if (hasUpdate) {
                if (Downloads.download(tmp, newUrl, null)) {
                    return newUrl;
                }
            }
        } catch (URISyntaxException e) {
            MusicLog.e(TAG, "check update error", e);
        } catch (IOException e) {
            MusicLog.e(TAG, "check update error", e);
        } catch (JSONException e) {
            MusicLog.e(TAG, "check update error", e);
        } finally {
            StreamHelper.closeSafe(in);
        }
        return null;
    }
}
