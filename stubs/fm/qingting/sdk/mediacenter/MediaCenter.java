/*
 * Stand-in for the Qingting SDK's MediaCenter (not served by any registry), which asks the
 * vendor's media-center service for stream hosts. That service can't be had here, so the stand-in
 * knows no hosts, and the app falls back to its stored or default hosts.
 */
package fm.qingting.sdk.mediacenter;

import android.content.Context;

import java.util.List;

public final class MediaCenter {

    private static final MediaCenter INSTANCE = new MediaCenter();

    private MediaCenter() {
    }

    public static MediaCenter getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
    }

    /**
     * The hosts of a kind of stream ("radiohls", "virutalchannel"...): null, none known.
     */
    public List<String> getHosts(String type, String region) {
        return null;
    }
}
