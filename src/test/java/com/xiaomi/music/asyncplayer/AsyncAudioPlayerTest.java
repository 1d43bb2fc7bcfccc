/*
 * Plays a remote track end to end under Robolectric. AsyncAudioPlayer drives a RemoteProxyPlayer
 * whose strategy maps every id to a LoopbackServer url. The shadow MediaPlayer stands in for the
 * platform player: it reads the url it is given in full and takes the duration from the byte
 * count. The listeners record each callback as a line in mEvents. The test steps through prepare,
 * start, pause, seek, start and completion, waiting on the main looper after each call before
 * making the next. A last check makes sure no error callback came at any point.
 */
package com.xiaomi.music.asyncplayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;

import com.xiaomi.music.asyncplayer.proxy_server.ProxyServerCallback;
import com.xiaomi.music.asyncplayer.proxy_server.RequestInfo;
import com.xiaomi.music.testing.LoopbackServer;

import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AsyncAudioPlayerTest {

    /**
     * Each listener appends one line, such as "seeked 1500 true", and waitForEvent looks for an
     * exact match.
     */
    private final List<String> mEvents = new CopyOnWriteArrayList<>();

    /** Runs the main looper, where the player reports, until the condition holds. */
    private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // Up to 1000 rounds of running queued main-looper work and sleeping 10 ms, so at least
        // about ten seconds, before the assertion reports what was awaited.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(what, condition.getAsBoolean());
    }

    private void waitForEvent(String event) throws InterruptedException {
        // The message is built at the call, so a failure lists the events recorded before the wait
        // began.
        waitFor(event + " in " + mEvents, () -> mEvents.contains(event));
    }

    @Test
    public void remoteTrackPlaysThroughTheProxy() throws Exception {
        byte[] audio = LoopbackServer.pattern(48000);
        // The host's part: the platform player reads its source, here 16 bytes a millisecond.
        final AtomicReference<byte[]> read = new AtomicReference<>();
        // The url handed to the player sits in the DataSource field "dataSource", read here by
        // reflection.
        final Field source = DataSource.class.getDeclaredField("dataSource");
        source.setAccessible(true);
        ShadowMediaPlayer.setMediaInfoProvider(ds -> {
            try {
                String url = (String) source.get(ds);
                // The source must be an http url on the loopback address; its bytes are read
                // through it and compared with the served audio once prepare is done.
                assertTrue(url, url.startsWith("http://127.0.0.1:"));
                read.set(LoopbackServer.get(url, null).body);
                // MediaInfo takes a duration in ms and a preparation delay: 48000 bytes / 16 gives
                // 3000 ms, with no delay.
                return new ShadowMediaPlayer.MediaInfo(read.get().length / 16, 0);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });

        try (LoopbackServer remote = new LoopbackServer(); ServerSocket port = new ServerSocket(0)) {
            final String url = remote.serve("/od/9.mp3", audio);
            RemoteProxyPlayer.PlayerConfig config = new RemoteProxyPlayer.PlayerConfig();
            config.mUploader = status -> { };
            config.mStrategy = new AudioPlayer.PlayerStrategy() {
                @Override
                public boolean isRemote(String id) {
                    return true;
                }

                @Override
                public boolean isNetworkActive() {
                    return true;
                }

                @Override
                public int getPlayable(String id, List<AudioPlayer.Playable> out, boolean allowed) {
                    out.add(new PlayableUri(Uri.parse(url), true));
                    return AudioPlayer.OK;
                }

                @Override
                public AudioPlayer.MetaInfo getMetaInfo(String id) {
                    return new AudioPlayer.MetaInfo("Program " + id, null, null, null);
                }
            };
            config.mCallback = new ProxyServerCallback() {
                @Override
                public boolean isNetworkAllowed() {
                    return true;
                }

                @Override
                public void onTransportCompletion(RequestInfo item, boolean finished, File cachedFile) {
                }

                @Override
                public String getCacheName(RequestInfo item) {
                    // '$' in the request id becomes '_', so an id "2$9" would be cached as
                    // "2_9.mp3".
                    return item.mId.replace('$', '_') + ".mp3";
                }

                @Override
                public String getCopyPath(RequestInfo item) {
                    return null;
                }
            };
            config.mCacheDir = Files.createTempDirectory("mp3").toFile();
            config.mMaxCacheNum = 10;
            config.mMaxCacheSize = 200 * 1024 * 1024;
            config.mPort = port.getLocalPort();
            // Closing the probe socket frees the port number so the proxy can bind it.
            port.close();

            AsyncAudioPlayer player = new AsyncAudioPlayer(new Object(),
                    new RemoteProxyPlayer(RuntimeEnvironment.getApplication(), config));
            player.setOnPreparedListener(id -> mEvents.add("prepared " + id));
            player.setOnSeekedListener((id, pos, ok) -> mEvents.add("seeked " + pos + " " + ok));
            player.setOnCompletedListener(id -> mEvents.add("completed " + id));
            player.setOnErrorListener((id, what, extra, info) -> mEvents.add("error " + what + "/" + extra));

            player.setDataSource("2$9", null);
            player.prepare();
            waitForEvent("prepared 2$9");
            // The platform player got the whole track byte for byte through the url it was given.
            assertArrayEquals(audio, read.get());
            assertEquals(3000, player.getDuration());

            player.start();
            waitFor("playing", player::isPlaying);
            player.pause();
            waitFor("paused", () -> !player.isPlaying());
            player.seekTo(1500);
            // The event holds the requested position and true for a seek that succeeded.
            waitForEvent("seeked 1500 true");
            assertEquals(1500, player.getPosition());

            player.start();
            waitFor("playing again", player::isPlaying);
            // Advancing the looper clock 1500 ms carries the shadow player from position 1500 to
            // the 3000 ms end, where it reports completion.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
            waitForEvent("completed 2$9");
            assertTrue(mEvents.toString(), mEvents.stream().noneMatch(e -> e.startsWith("error")));
            player.release();
        }
    }
}
