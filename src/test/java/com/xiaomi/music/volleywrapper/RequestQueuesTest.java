/*
 * Checks the Volley queue that RequestQueues builds, against a LoopbackServer. It covers JSON
 * bound into beans through FastJsonRequest and answers cached on disk and reused across a queue
 * restart. It also covers cache entries whose file names collide, the charset used when none is
 * named, and ObjectRequest accepting only a serialized UserInfo. Every request reports through one
 * AtomicReference that both the success and the error listener fill, and await idles the main
 * looper until it holds something.
 */
package com.xiaomi.music.volleywrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HurlStack;
import com.xiaomi.music.account.UserInfo;
import com.xiaomi.music.testing.LoopbackServer;
import com.xiaomi.music.volleywrapper.toolbox.FastJsonRequest;
import com.xiaomi.music.volleywrapper.toolbox.ObjectRequest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RequestQueuesTest {

    /**
     * Bean whose setters match the JSON keys "cp_id" and "name".
     */
    public static class Item {
        private long cp_id;
        private String name;

        public long getCp_id() {
            return cp_id;
        }

        public void setCp_id(long id) {
            cp_id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }
    }

    /**
     * Outer bean for a reply, with "name" and a "list" of Items.
     */
    public static class Page {
        private String name;
        private List<Item> list;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public List<Item> getList() {
            return list;
        }

        public void setList(List<Item> list) {
            this.list = list;
        }
    }

    private static RequestQueue newQueue(File dir) {
        // The queue keeps its cache in dir, has an empty handler list and a rewriter that leaves
        // each url unchanged; it is started before return so the requests added later are run.
        RequestQueue queue = RequestQueues.newRequstQueue(RuntimeEnvironment.getApplication(), dir, 1024 * 1024,
                new CompositeRequestHandler(Collections.<RequestHandler>emptyList()), new HurlStack.UrlRewriter() {
                    @Override
                    public String rewriteUrl(String originalUrl) {
                        return originalUrl;
                    }
                });
        queue.start();
        return queue;
    }

    private static Page fetch(RequestQueue queue, String url) throws InterruptedException {
        final AtomicReference<Object> result = new AtomicReference<>();
        // Both listeners set result, so a VolleyError makes the cast to Page throw and fail the
        // test.
        queue.add(new FastJsonRequest<Page>(url, Page.class, result::set, result::set));
        return (Page) await(result, url);
    }

    private static Object await(AtomicReference<Object> result, String url) throws InterruptedException {
        // Up to 500 rounds of idling the main looper, where Volley delivers replies, with 10 ms
        // sleeps.
        for (int i = 0; i < 500 && result.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertNotNull("no reply from " + url, result.get());
        return result.get();
    }

    @Test
    public void jsonIsLoadedIntoBeansAndAnsweredAgainFromTheDiskCache() throws Exception {
        File dir = Files.createTempDirectory("volley").toFile();
        try (LoopbackServer server = new LoopbackServer()) {
            // Two urls whose cache file names collide ("Aa" and "BB" hash alike).
            String a = server.serve("/v1/Aa", "{\"name\":\"Morning\",\"list\":[{\"cp_id\":7,\"name\":\"News\"}]}"
                    .getBytes(StandardCharsets.UTF_8), "Content-Type: application/json; charset=utf-8",
                    "Cache-Control: max-age=3600");
            String b = server.serve("/v1/BB", "{\"name\":\"Evening\",\"list\":[]}".getBytes(StandardCharsets.UTF_8),
                    "Content-Type: application/json; charset=utf-8", "Cache-Control: max-age=3600");

            RequestQueue queue = newQueue(dir);
            Page page = fetch(queue, a);
            assertEquals("Morning", page.getName());
            assertEquals(7, page.getList().get(0).getCp_id());
            assertEquals("News", page.getList().get(0).getName());
            assertEquals("Morning", fetch(queue, a).getName());
            // The second fetch of a came from the cache, which max-age=3600 allows, so the server
            // saw one request.
            assertEquals(1, server.hits.get());
            queue.stop();

            // After a restart the entry is read lazily from disk; a colliding key is not served it.
            queue = newQueue(dir);
            // b is fetched from the server even though a's entry, stored under the colliding name,
            // is on disk from the last queue.
            assertEquals("Evening", fetch(queue, b).getName());
            assertEquals(2, server.hits.get());
            // The repeat is answered from the cache, so the count stays at 2.
            assertEquals("Evening", fetch(queue, b).getName());
            assertEquals(2, server.hits.get());

            // remove() takes the request's wrapped key, as get and put do.
            String key = new FastJsonRequest<Page>(b, Page.class, null, null).getCacheKey();
            // The key comes from a request built only for that purpose and never added to the
            // queue.
            queue.getCache().remove(key);
            assertEquals("Evening", fetch(queue, b).getName());
            // With the entry removed, the next fetch goes to the server again.
            assertEquals(3, server.hits.get());
            queue.stop();
        }
    }

    @Test
    public void jsonThatNamesNoCharsetIsReadAsUtf8() throws Exception {
        try (LoopbackServer server = new LoopbackServer()) {
            // The Content-Type names no charset while the body is UTF-8, and the name must come
            // back intact.
            String url = server.serve("/v1/news", "{\"name\":\"早间新闻\",\"list\":[]}".getBytes(StandardCharsets.UTF_8),
                    "Content-Type: application/json");
            RequestQueue queue = newQueue(Files.createTempDirectory("volley").toFile());
            assertEquals("早间新闻", fetch(queue, url).getName());
            queue.stop();
        }
    }

    private static byte[] serialized(Object object) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            // The ObjectOutputStream is closed before toByteArray so its buffered bytes reach the
            // array.
            out.writeObject(object);
        }
        return bytes.toByteArray();
    }

    @Test
    public void objectRequestReadsTheUserInfoAndNoOtherObject() throws Exception {
        try (LoopbackServer server = new LoopbackServer()) {
            UserInfo info = new UserInfo("42");
            info.setAliasNick("Ann");
            String user = server.serve("/user/42", serialized(info));
            String list = server.serve("/user/43", serialized(new ArrayList<>(Collections.singletonList("Ann"))));
            RequestQueue queue = newQueue(Files.createTempDirectory("volley").toFile());

            AtomicReference<Object> result = new AtomicReference<>();
            queue.add(new ObjectRequest(Request.Method.GET, user, result::set, result::set));
            assertEquals("Ann", ((UserInfo) await(result, user)).getDisplayName());
            // Cleared so that await waits for the second reply instead of returning the first.
            result.set(null);
            queue.add(new ObjectRequest(Request.Method.GET, list, result::set, result::set));
            // A serialized ArrayList is refused and reaches the error listener as a VolleyError.
            assertTrue(await(result, list) instanceof VolleyError);
            queue.stop();
        }
    }
}
