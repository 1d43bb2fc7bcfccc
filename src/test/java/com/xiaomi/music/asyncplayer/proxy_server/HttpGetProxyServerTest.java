/*
 * Exercises the caching proxy against a LoopbackServer and checks how FileCacheInfo merges
 * sections. The first test wraps a remote url and reads it once through the proxy. It then reads
 * it whole and in two byte ranges while the remote's hit count stays at one, and finally sends a
 * wrapped url with an altered query. The second test adds overlapping byte sections and reads how
 * far data runs unbroken from a given offset.
 */
package com.xiaomi.music.asyncplayer.proxy_server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.xiaomi.music.testing.LoopbackServer;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpGetProxyServerTest {

    /**
     * Binds port 0 to get a free port number and closes the socket on return, so the proxy can
     * bind it.
     */
    static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    @Test
    public void proxyServesRemoteAudioThenRangesFromItsCache() throws Exception {
        File cacheDir = Files.createTempDirectory("proxy").toFile();
        ProxyServerCallback callback = new ProxyServerCallback() {
            @Override
            public boolean isNetworkAllowed() {
                return true;
            }

            @Override
            public void onTransportCompletion(RequestInfo item, boolean isDownloadFinish, File cachedFile) {
            }

            @Override
            public String getCacheName(RequestInfo item) {
                return item.mId + ".mp3";
            }

            @Override
            public String getCopyPath(RequestInfo item) {
                return null;
            }
        };
        byte[] audio = LoopbackServer.pattern(150000);
        try (LoopbackServer remote = new LoopbackServer()) {
            String url = remote.serve("/od/a.mp3", audio);
            HttpGetProxyServer proxy = new HttpGetProxyServer(freePort(), 2, cacheDir, 10, 0, callback);
            try {
                String wrapped = proxy.wrapUrl(RequestInfo.create("42", url, "0"));
                assertNotNull(wrapped);
                assertTrue(wrapped, wrapped.startsWith("http://127.0.0.1:"));

                LoopbackServer.Reply first = LoopbackServer.get(wrapped, null);
                assertEquals(200, first.code);
                assertArrayEquals(audio, first.body);
                assertEquals(1, remote.hits.get());

                // Later reads come from the cache file: the remote is not asked again.
                LoopbackServer.Reply again = LoopbackServer.get(wrapped, null);
                assertArrayEquals(audio, again.body);
                // A closed range: bytes 1000 to 1999 inclusive, 1000 bytes of the 150000.
                LoopbackServer.Reply range = LoopbackServer.get(wrapped, "bytes=1000-1999");
                assertEquals(206, range.code);
                assertEquals("bytes 1000-1999/150000", range.contentRange);
                assertArrayEquals(Arrays.copyOfRange(audio, 1000, 2000), range.body);
                // An open range runs to the end: offsets 149990 to 149999, the last 10 bytes.
                LoopbackServer.Reply tail = LoopbackServer.get(wrapped, "bytes=149990-");
                assertArrayEquals(Arrays.copyOfRange(audio, 149990, 150000), tail.body);
                assertEquals(1, remote.hits.get());

                // A wrapped url whose query was changed fails the check and reaches nothing.
                int q = wrapped.indexOf("q=") + 2;
                // Flips the first character after "q=": '1' becomes '2' and any other becomes '1',
                // so the query always differs from the one the proxy issued.
                String tampered = wrapped.substring(0, q) + (wrapped.charAt(q) == '1' ? '2' : '1')
                        + wrapped.substring(q + 1);
                assertEquals(400, LoopbackServer.get(tampered, null).code);
                assertEquals(1, remote.hits.get());
            } finally {
                proxy.release();
            }
        }
    }

    @Test
    public void aCachedSectionThatReachesIntoTheNextIsMergedWithIt() {
        FileCacheInfo before = new FileCacheInfo();
        // addSection takes a start and an end offset; [100, 200) then [0, 150) overlap and join
        // into [0, 200), so 200 bytes read from 0.
        before.addSection(100, 200);
        before.addSection(0, 150);
        assertEquals(200, before.getReadableLength(0));

        FileCacheInfo between = new FileCacheInfo();
        between.addSection(0, 10);
        between.addSection(50, 100);
        // [20, 60) reaches into [50, 100) and joins it as [20, 100), giving 80 readable bytes from
        // offset 20.
        between.addSection(20, 60);
        assertEquals(80, between.getReadableLength(20));
    }
}
