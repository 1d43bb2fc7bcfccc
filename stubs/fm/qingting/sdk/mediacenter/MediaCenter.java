/*
 * Stand-in for the Qingting SDK's MediaCenter (not served by any registry), which asks the
 * vendor's media-center service for stream hosts. That service can't be had here: the stand-in
 * knows the one host given by the system property qt.host (as "host:port"), for every kind of
 * stream, and none when it is not set.
 */
package fm.qingting.sdk.mediacenter;

import android.content.Context;

import java.util.Collections;
import java.util.List;

public final class MediaCenter {

    /** The system property that names the stream host. */
    public static final String PROPERTY_HOST = "qt.host";

    private static final MediaCenter INSTANCE = new MediaCenter();

    private MediaCenter() {
    }

    public static MediaCenter getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
    }

    /**
     * The hosts of a kind of stream ("radiohls", "virutalchannel"...): the host of the system
     * property qt.host, or null when none is known.
     */
    public List<String> getHosts(String type, String region) {
        String host = System.getProperty(PROPERTY_HOST);
        return host == null ? null : Collections.singletonList(host);
    }
}
