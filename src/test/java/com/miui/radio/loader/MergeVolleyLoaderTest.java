/*
 * Checks that loading a page the backend answers with an error gives a null result while the
 * channel's page number still reads 1. One BackendServer serves the whole class: it starts before
 * the first test and stops after the last. Before each test, the backend host preference is
 * pointed at it, so the loader's requests reach it. loadNextPage registers a listener, starts the
 * load and pumps the main looper until deliveries settle, then returns the newest delivery.
 */
package com.miui.radio.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Loader;
import android.os.Looper;

import com.miui.radio.data.CompleteData;
import com.miui.radio.utils.ApplicationHelper;
import com.miui.radio.utils.PreferenceCache;

import backend.BackendServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * A page that the backend answers with an error, loaded through MergeVolleyLoader and
 * VolleyRequestFactory from the backend stand-in, which the backend host setting points the app at.
 */
@RunWith(RobolectricTestRunner.class)
public class MergeVolleyLoaderTest {

    /**
     * Shared by every test of the class.
     */
    private static BackendServer sServer;

    @BeforeClass
    public static void startServer() throws Exception {
        sServer = BackendServer.start();
    }

    @AfterClass
    public static void stopServer() {
        sServer.stop();
    }

    @Before
    public void pointAppAtServer() {
        // Set before each test, ahead of any loader the test creates.
        PreferenceCache.setPrefAsString(ApplicationHelper.instance().getContext(),
                PreferenceCache.PREF_BACKEND_HOST, sServer.getHost());
    }

    /** Pages the loader on and returns its last result once no more come. */
    private static List<CompleteData> loadNextPage(MergeVolleyLoader loader) throws InterruptedException {
        // Every delivery is kept, repeats included, so that the newest one can be returned.
        final List<List<CompleteData>> results = new ArrayList<>();
        Loader.OnLoadCompleteListener<List<CompleteData>> listener = (l, data) -> results.add(data);
        loader.registerListener(0, listener);
        loader.loadNextPage();
        // Counts the rounds in a row that brought no new result.
        int quiet = 0;
        // Ends after 500 rounds, or once some result has come and 30 rounds in a row (about 300
        // ms) added none; a result first arriving at round 40 with none after it ends the loop at
        // round 70.
        for (int i = 0; i < 500 && (results.isEmpty() || quiet < 30); i++) {
            int count = results.size();
            // Idling the main looper delivers the results that the loader's work posted there.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
            quiet = results.size() == count ? quiet + 1 : 0;
        }
        // A Loader holds a single listener, so it is removed before the loader could take another.
        loader.unregisterListener(listener);
        assertTrue("no result", !results.isEmpty());
        return results.get(results.size() - 1);
    }

    @Test
    public void pageAnsweredWithAnErrorGivesNull() throws Exception {
        CompleteData channel = new CompleteData();
        channel.setCp_id("missing");
        channel.setType("VirtualChannel");
        MergeVolleyLoader loader = new MergeVolleyLoader(4, channel);

        assertNull(loadNextPage(loader));
        // The page number reads 1 after the one failed page.
        assertEquals(1, channel.getPagingProvider().getPageNumber());
    }
}
