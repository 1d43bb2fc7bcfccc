/*
 * Runs RadioPlaybackService through its binder, bound with ServiceHelper, and plays programs that
 * a BackendServer serves, covering queueing, transport controls, saved positions, the sleep timer,
 * headset presses, the metered-network alert, failures, a device switch and the live schedule.
 * Robolectric's MediaPlayer shadow has no media of its own. So setUp installs a media-info
 * provider that downloads each player's source URL, records it in mSources and derives a duration
 * from the byte count; a source it cannot read goes into mUnreadable, and waitFor raises a player
 * error for it while pumping the main looper. Each test gets a freshly created and bound service.
 * tearDown unbinds and destroys it, then waits until the proxy's port can be bound again.
 */
package com.miui.radio.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.miui.fmradio.R;
import com.miui.radio.content.RadioStore;
import com.miui.radio.data.CompleteData;
import com.miui.radio.ui.MeteredPlayAlertActivity;
import com.miui.radio.ui.base.ServiceHelper;
import com.miui.radio.utils.ApplicationHelper;
import com.miui.radio.utils.RadioMediaButtonIntentReceiver;
import com.xiaomi.music.network.NetworkUtil;

import fm.qingting.sdk.mediacenter.MediaCenter;

import backend.BackendServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The playback service as the app runs it: bound through ServiceHelper, playing the backend
 * stand-in's programs, VOD through the local caching proxy and live stations by their playlist.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RadioPlaybackServiceTest.HostMediaPlayer.class, RadioPlaybackServiceTest.HostToast.class})
public class RadioPlaybackServiceTest {

    /** The platform's player answers 0 for a player with no source, where the shadow fails. */
    @Implements(MediaPlayer.class)
    public static class HostMediaPlayer extends ShadowMediaPlayer {
        @Implementation
        @Override
        protected int getDuration() {
            // getMediaInfo is null while no source is set; answering 0 lets the service ask a
            // player for its duration before it has a source.
            return getMediaInfo() == null ? 0 : super.getDuration();
        }

        @Implementation
        @Override
        protected int getCurrentPosition() {
            // Same rule as getDuration: a player with no source reports position 0.
            return getMediaInfo() == null ? 0 : super.getCurrentPosition();
        }
    }

    /** The platform's toast takes a null text, which the shadow refuses. */
    @Implements(Toast.class)
    public static class HostToast extends ShadowToast {
        @Implementation
        protected static Toast makeText(Context context, CharSequence text, int duration) {
            // A null text becomes "" before it reaches the shadow.
            return ShadowToast.makeText(context, text == null ? "" : text, duration);
        }
    }

    // Shared by every test, started once in startServer.
    private static BackendServer sServer;

    private Context mContext;
    private ServiceController<RadioPlaybackService> mController;
    private IRadioPlaybackService mService;
    private ServiceHelper.ServiceToken mToken;
    // Every source URL a platform player read, oldest first; tests check the newest. It is filled
    // from the thread that sets the player's source and read by the test thread, hence the
    // concurrent list.
    private final List<String> mSources = new CopyOnWriteArrayList<>();
    private final List<Intent> mBroadcasts = new CopyOnWriteArrayList<>();
    // Every player shadow, in the order created; anyPlayer and the buffering test use indexes into
    // this list.
    private final List<ShadowMediaPlayer> mPlayers = new CopyOnWriteArrayList<>();
    // Sources whose read failed. waitFor removes each one when it raises that source's error, so
    // each failure is raised once.
    private final Set<DataSource> mUnreadable = ConcurrentHashMap.newKeySet();
    /** While set, the platform player is still loading its source. */
    private volatile CountDownLatch mLoading;

    @BeforeClass
    public static void startServer() throws Exception {
        sServer = BackendServer.start();
    }

    @AfterClass
    public static void stopServer() {
        sServer.stop();
    }

    @Before
    public void setUp() throws Exception {
        mContext = ApplicationHelper.instance().getContext();
        // Points MediaCenter at the test server through its host property.
        System.setProperty(MediaCenter.PROPERTY_HOST, sServer.getHost());
        // Wi-Fi is the default so that playback raises no metered alert unless a test switches the
        // network.
        setNetwork(ConnectivityManager.TYPE_WIFI);
        // Plays the user's consent to network use.
        NetworkUtil.setNetworkAllow(mContext, true); // the user's consent

        // The host's part: the platform player reads its source, a program at 24 kbps (3 bytes a
        // millisecond); a live playlist does not end
        ShadowMediaPlayer.setCreateListener((player, shadow) -> mPlayers.add(shadow));
        // The URL sits in DataSource's private dataSource field, so it is read by reflection.
        final Field source = DataSource.class.getDeclaredField("dataSource");
        source.setAccessible(true);
        ShadowMediaPlayer.setMediaInfoProvider(ds -> {
            try {
                String url = (String) source.get(ds);
                mSources.add(url);
                int length;
                try {
                    if (mLoading != null) {
                        // While a latch is set, the source read waits up to 10 s for it; only the
                        // buffering test sets one.
                        mLoading.await(10, TimeUnit.SECONDS);
                    }
                    length = read(url).length;
                } catch (IOException e) {
                    mUnreadable.add(ds);
                    // A preparation delay of -1 leaves the player in PREPARING, where waitFor
                    // raises an IO error for it.
                    return new ShadowMediaPlayer.MediaInfo(0, -1);
                }
                // Duration is bytes / 3 ms, so a 720000-byte program lasts 240000 ms; a .m3u8
                // playlist gets Integer.MAX_VALUE so a live station never ends, and a delay of 0
                // prepares at once.
                return new ShadowMediaPlayer.MediaInfo(url.endsWith(".m3u8") ? Integer.MAX_VALUE : length / 3, 0);
            } catch (Exception e) {
                // Reflection and HTTP exceptions are checked, so they are rethrown unchecked from
                // inside the provider.
                throw new IllegalStateException(e);
            }
        });

        // Records the three actions the tests wait on.
        IntentFilter filter = new IntentFilter("com.miui.player.metachanged");
        filter.addAction("com.miui.player.playstatechanged");
        filter.addAction("com.miui.player.refreshprogress");
        mContext.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                mBroadcasts.add(intent);
            }
        }, filter);

        startService();
    }

    /** Runs the service and binds to it as the screens do. */
    private void startService() throws InterruptedException {
        mService = null;
        // Only created here; started commands reach it through deliverCommands.
        mController = Robolectric.buildService(RadioPlaybackService.class).create();
        // Robolectric does not bind on its own, so the shadow application is told which binder to
        // hand to a bind of this component.
        shadowOf((Application) mContext).setComponentNameAndServiceForBindService(
                new ComponentName(mContext, RadioPlaybackService.class), mController.get().onBind(new Intent()));
        // The connection callback is posted to the main looper, which waitFor pumps until mService
        // is set.
        mToken = ServiceHelper.bindToService(mContext, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                mService = IRadioPlaybackService.Stub.asInterface(service);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        });
        waitFor("bound", () -> mService != null);
    }

    @After
    public void tearDown() throws InterruptedException {
        stopService();
    }

    /** Stops the service and gives its player a while to let the proxy's port go. */
    private void stopService() throws InterruptedException {
        // Unbinding before destroy follows the order a screen would use.
        ServiceHelper.unbindFromService(mToken);
        mController.destroy();
        // Tries up to 300 times, 10 ms apart (about 3 s), to bind port 20105. The first success
        // closes the socket and returns; after the last try it goes on without failing.
        for (int i = 0; i < 300; i++) {
            try (ServerSocket socket = new ServerSocket(20105)) {
                return;
            } catch (IOException e) {
                Thread.sleep(10);
            }
        }
    }

    private void setNetwork(int type) {
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected network of the given type; TYPE_MOBILE is what makes the service raise the
        // metered alert.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED));
    }

    // Reads the whole body. An error status or refused connection throws, which setUp's provider
    // turns into an unreadable source.
    private static byte[] read(String url) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = conn.getInputStream()) {
            return in.readAllBytes();
        } finally {
            // Runs in finally so the connection is dropped even when the read fails.
            conn.disconnect();
        }
    }

    private void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // At most 1000 rounds of looper idle plus 10 ms, so roughly 10 s before the final assert
        // fails with the given name.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            // the platform player fails to prepare a source it could not read
            for (ShadowMediaPlayer player : mPlayers) {
                // Only a player still preparing a recorded unreadable source gets the error.
                // remove() both checks and consumes the entry.
                if (player.getState() == ShadowMediaPlayer.State.PREPARING
                        && mUnreadable.remove(player.getDataSource())) {
                    player.invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(what, condition.getAsBoolean());
    }

    /** As a screen does before playing: the items of a backend list are stored, then played. */
    private String[] store(String path) throws Exception {
        // Parses the backend response's "list" array into CompleteData items.
        List<CompleteData> items = JSON.parseObject(new String(read("http://" + sServer.getHost() + "/" + path),
                StandardCharsets.UTF_8)).getJSONArray("list").toJavaList(CompleteData.class);
        String[] ids = new String[items.size()];
        for (int i = 0; i < ids.length; i++) {
            // Each item is saved to the store first, because playAll is given only the ids.
            items.get(i).saveOrUpdate(false, true, true);
            ids[i] = items.get(i).getId();
        }
        return ids;
    }

    /** The service plays unblocked, and so does the platform player (not one of a stale request). */
    private boolean playing() {
        // Since 0 counts every player ever made.
        return playing(0, ShadowMediaPlayer.State.STARTED);
    }

    private boolean playing(int since, ShadowMediaPlayer.State state) {
        try {
            // Requires all three: the service reports playing, it is not blocked, and some player
            // is in the state.
            return mService.isPlaying() && !mService.isBlocking() && anyPlayer(since, state);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** One of the platform players made since the first since players is in the state. */
    private boolean anyPlayer(int since, ShadowMediaPlayer.State state) {
        // skip(since) ignores the first since players; since = 3 checks the fourth player onward.
        return mPlayers.stream().skip(since).anyMatch(p -> p.getState() == state);
    }

    @Test
    public void playsChannelProgramsThroughTheProxy() throws Exception {
        String[] ids = store("vod/program/101");
        // Starts at index 1, so the second program plays.
        ServiceHelper.playAll(mService, "VirtualChannel", false, ids.clone(), 1, 4);
        waitFor("playing", this::playing);
        // VOD programs' global ids take the prefix "2$" in these tests, live ones "1$".
        assertEquals("2$" + ids[1], ServiceHelper.getCurrentGlobalId());
        assertEquals("101", ServiceHelper.getChannelId());
        // the platform player reads the local proxy, which fetched the program from the backend
        Uri source = Uri.parse(mSources.get(mSources.size() - 1));
        assertEquals("127.0.0.1", source.getHost());
        // The proxy URL's q parameter carries the backend URL of the second program's audio.
        assertTrue(source.getQueryParameter("q"), source.getQueryParameter("q")
                .contains("http://" + sServer.getHost() + "/od/" + ids[1] + "/24.mp3"));
    }

    @Test
    public void playsLiveStationByItsPlaylist() throws Exception {
        String[] ids = store("live/program/301?dayofweek=1");
        ServiceHelper.playAll(mService, "Channel", false, ids.clone(), 0, 4);
        waitFor("playing", this::playing);
        assertTrue(mService.isLiveChannel());
        assertEquals("1$" + ids[0], mService.getGlobalId());
        // A live station's playlist is read straight from the backend, not through the local
        // proxy.
        assertEquals("http://" + sServer.getHost() + "/live/301/24.m3u8", mSources.get(mSources.size() - 1));
    }

    private Intent lastBroadcast(String action) {
        // Scans newest first and returns null when no such broadcast came. The waits below rely on
        // one of that action having come earlier.
        for (int i = mBroadcasts.size() - 1; i >= 0; i--) {
            if (action.equals(mBroadcasts.get(i).getAction())) {
                return mBroadcasts.get(i);
            }
        }
        return null;
    }

    @Test
    public void transportControlsAndTheirBroadcasts() throws Exception {
        String[] ids = store("vod/program/101");
        ServiceHelper.playAll(mService, "VirtualChannel", false, ids.clone(), 0, 4);
        waitFor("playing", this::playing);

        mService.pause();
        // The newest playstatechanged must carry playing=false.
        waitFor("paused", () -> !lastBroadcast("com.miui.player.playstatechanged").getBooleanExtra("playing", true));
        mService.play();
        waitFor("playing again", () -> lastBroadcast("com.miui.player.playstatechanged").getBooleanExtra("playing", false));

        mService.next();
        // next moves from index 0 to index 1, so metachanged names the second program.
        waitFor("next", () -> ("2$" + ids[1]).equals(lastBroadcast("com.miui.player.metachanged").getStringExtra("global_id")));
        waitFor("playing next", this::playing);
        mService.prev();
        // prev moves back to index 0.
        waitFor("previous", () -> ("2$" + ids[0]).equals(lastBroadcast("com.miui.player.metachanged").getStringExtra("global_id")));
        waitFor("playing previous", this::playing);

        mService.seek(10000);
        // The player keeps running after the seek, so the position must fall between 10000 and
        // 11000 ms.
        waitFor("seeked", () -> position() >= 10000);
        assertTrue(position() < 11000);
    }

    private long position() {
        try {
            return mService.position();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // Returns isplayed and lastplaytime of the program's row and fails if the row is missing.
    private int[] playStatus(String id) {
        try (Cursor c = mContext.getContentResolver().query(RadioStore.Program.URI,
                new String[] {"isplayed", "lastplaytime"}, "cp_id = ?", new String[] {id}, null)) {
            assertTrue(c.moveToFirst());
            return new int[] {c.getInt(0), c.getInt(1)};
        }
    }

    @Test
    public void playPositionIsSavedAndRestored() throws Exception {
        String[] ids = store("vod/program/101");
        ServiceHelper.playAll(mService, "VirtualChannel", false, ids.clone(), 1, 4);
        waitFor("playing", this::playing);
        mService.seek(12000);
        waitFor("seeked", () -> position() >= 12000);
        mService.pause();
        // Pausing saves the state, so the second program's row turns isplayed = 1.
        waitFor("saved", () -> playStatus(ids[1])[0] == 1);
        // A 12000 ms position is stored as lastplaytime 12.
        assertEquals(12, playStatus(ids[1])[1]);
        // The third program, never played, stays unplayed.
        assertEquals(0, playStatus(ids[2])[0]);

        // the next run of the service reopens the queue where it was left
        stopService();
        // A fresh service reopens the queue without a play call: same program, same 12000 ms.
        startService();
        assertEquals("2$" + ids[1], mService.getGlobalId());
        assertEquals(12000, mService.position());
        mService.play();
        waitFor("playing", this::playing);
        assertTrue(position() >= 12000);

        // a queued program whose row is gone reopens at its start
        mService.pause();
        // With the program's row deleted there is no saved position, so the next run reopens at 0.
        mContext.getContentResolver().delete(RadioStore.Program.URI, "cp_id = ?", new String[] {ids[1]});
        stopService();
        startService();
        assertEquals(0, mService.position());
    }

    @Test
    public void sleepTimerPausesAfterItsMinutesAndCanBeCancelled() throws Exception {
        String[] ids = store("live/program/301?dayofweek=1");
        ServiceHelper.playAll(mService, "Channel", false, ids.clone(), 0, 4);
        waitFor("playing", this::playing);

        // Setting 1 and then 0 cancels the timer, so two idle minutes must not pause.
        mService.setSleepInMinutes(1);
        mService.setSleepInMinutes(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        assertTrue(mService.isPlaying());
        assertFalse(mService.isSleepModeEnabled());

        mService.setSleepInMinutes(2);
        assertTrue(mService.isSleepModeEnabled());
        // After 119 s the timer has not fired yet; one more second reaches 2 minutes and pauses.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(119));
        assertTrue(mService.isPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(mService.isPlaying());
        assertFalse(mService.isSleepModeEnabled());
    }

    /** Presses the headset button count times in a row, as the platform hands it to the app. */
    private void press(int count) throws Exception {
        // Each press is a down and then an up, each followed by 100 ms of looper time.
        for (int i = 0; i < count; i++) {
            for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
                Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON)
                        .setComponent(new ComponentName(mContext, RadioMediaButtonIntentReceiver.class))
                        .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, KeyEvent.KEYCODE_HEADSETHOOK));
                mContext.sendOrderedBroadcast(intent, null);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            }
        }
        // Gives the app 1100 ms of looper time after the last press before its commands are
        // delivered.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        deliverCommands();
    }

    /** The host's part: the commands started for the service reach the running service. */
    private void deliverCommands() {
        Intent command;
        // Drains every service start the shadow recorded, oldest first, into the running
        // controller.
        while ((command = shadowOf((Application) mContext).getNextStartedService()) != null) {
            // Passes flags 0 and start id 1.
            mController.withIntent(command).startCommand(0, 1);
        }
    }

    @Test
    public void mediaButtonSingleDoubleAndTriplePresses() throws Exception {
        String[] ids = store("vod/program/101");
        ServiceHelper.playAll(mService, "VirtualChannel", false, ids.clone(), 1, 4);
        waitFor("playing", this::playing);

        // One press pauses.
        press(1); // toggles pause
        assertFalse(mService.isPlaying());
        // Two presses go from the second program to the third.
        press(2); // toggles back, then goes to the next program
        assertEquals("2$" + ids[2], mService.getGlobalId());
        waitFor("playing next", this::playing);
        // Three presses go back from the third program to the second.
        press(3); // toggles pause, then goes to the previous program
        assertEquals("2$" + ids[1], mService.getGlobalId());
        waitFor("playing previous", this::playing);
    }

    private void answerAlert(int label) throws Exception {
        // The alert must be the next started activity.
        Intent alert = shadowOf((Application) mContext).getNextStartedActivity();
        assertEquals("com.miui.radio.METERED_PLAY_ALERT", alert.getAction());
        // setup runs the activity's lifecycle so that its dialog shows.
        Robolectric.buildActivity(MeteredPlayAlertActivity.class, alert).setup();
        ArrayList<View> buttons = new ArrayList<>();
        // findViewsWithText also matches text that only contains the label, so the loop below
        // clicks just the exact match.
        ShadowDialog.getLatestDialog().getWindow().getDecorView()
                .findViewsWithText(buttons, mContext.getString(label), View.FIND_VIEWS_WITH_TEXT);
        for (View button : buttons) {
            if (((TextView) button).getText().toString().equals(mContext.getString(label))) {
                button.performClick();
            }
        }
        // Answering the alert starts service commands, which are delivered here.
        deliverCommands();
    }

    @Test
    public void meteredNetworkAlertAllowsOrBlocksPlayback() throws Exception {
        String[] ids = store("vod/program/101");
        // Switched to mobile before playAll, so the first play raises the alert.
        setNetwork(ConnectivityManager.TYPE_MOBILE);
        ServiceHelper.playAll(mService, "VirtualChannel", false, ids.clone(), 0, 4);
        waitFor("alert", () -> shadowOf((Application) mContext).peekNextStartedActivity() != null);
        assertFalse(mService.isPlaying());

        answerAlert(R.string.metered_disallow);
        // After a refusal, playing again raises the alert again.
        mService.play();
        waitFor("alert again", () -> shadowOf((Application) mContext).peekNextStartedActivity() != null);
        assertFalse(mService.isPlaying());

        answerAlert(R.string.metered_allow);
        waitFor("playing", this::playing);
        // Allowing plays the first queued program.
        assertEquals("2$" + ids[0], mService.getGlobalId());
    }

    @Test
    public void failedProgramIsToldAndLeavesOtherProgramsUnplayed() throws Exception {
        String[] ids = store("vod/program/101");
        // the first program's audio is missing on the server
        Uri program = RadioStore.Program.getItemUri(ids[0]);
        String mediainfo;
        try (Cursor c = mContext.getContentResolver().query(program, new String[] {"mediainfo"}, null, null, null)) {
            assertTrue(c.moveToFirst());
            mediainfo = c.getString(0);
        }
        ContentValues values = new ContentValues();
        // Rewrites the stored audio URL to "/od/0/", which the server does not serve.
        values.put("mediainfo", mediainfo.replace("/od/" + ids[0] + "/", "/od/0/"));
        mContext.getContentResolver().update(program, values, null, null);

        ServiceHelper.playAll(mService, "VirtualChannel", false, ids.clone(), 0, 4);
        // The failure is told by a toast with play_error_network.
        waitFor("error told", () -> mContext.getString(R.string.play_error_network).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(mService.isPlaying());

        mService.next();
        waitFor("playing next", this::playing);
        // next plays the second program.
        assertEquals("2$" + ids[1], mService.getGlobalId());
        // The third program is still unplayed.
        assertEquals(0, playStatus(ids[2])[0]);
    }

    @Test
    public void bufferingIsStillReportedAfterADeviceSwitch() throws Exception {
        String[] ids = store("live/program/301?dayofweek=1");
        ServiceHelper.playAll(mService, "Channel", false, ids.clone(), 0, 4);
        waitFor("playing", this::playing);
        // no casting device answers here, so the service goes on with a new local player; the
        // station is reloaded while that player's platform player has not yet reported it prepared
        // (the main looper, which carries that report, is not run meanwhile)
        int players = mPlayers.size();
        mService.setConnectedDevice("tv");
        // Only sleeps, without idling the main looper, so the prepared report is not yet
        // delivered.
        for (int i = 0; i < 1000 && !anyPlayer(players, ShadowMediaPlayer.State.PREPARED); i++) {
            Thread.sleep(10);
        }
        assertTrue("preparing", anyPlayer(players, ShadowMediaPlayer.State.PREPARED));
        // the reload's source is read only when let, so its player stays blocked till then
        mLoading = new CountDownLatch(1);
        mBroadcasts.clear();
        mService.reload();
        waitFor("buffering reported", () -> mBroadcasts.stream().anyMatch(i -> "com.miui.player.refreshprogress"
                .equals(i.getAction()) && i.getBooleanExtra("blocking", false)));
        // Lets the held read finish.
        mLoading.countDown();
        // the prepare that the reload interrupted is no error: the station is prepared again (with a
        // device connected, the service leaves the start to it)
        waitFor("prepared again", () -> playing(players, ShadowMediaPlayer.State.PREPARED));
    }

    @Test
    public void liveTitleFollowsTheScheduleUntilTheStationIsLeft() throws Exception {
        // Restored in finally so other tests keep the default zone.
        TimeZone zone = TimeZone.getDefault();
        // a zone behind UTC where it is 15:00 while UTC has begun the next day
        long day = Duration.ofDays(1).toMillis();
        // Offset = 15 h − 1 day − (UTC time of day). At 10:00 UTC it is 15 h − 24 h − 10 h = −19
        // h, so local time is 15:00 of the day before.
        TimeZone.setDefault(new SimpleTimeZone((int) (Duration.ofHours(15).toMillis() - day
                - System.currentTimeMillis() % day), "behind"));
        try {
            String[] ids = store("live/program/301?dayofweek=1");
            // Starts at index 2, the 12:00 to 18:00 slot.
            ServiceHelper.playAll(mService, "Channel", false, ids.clone(), 2, 4); // 12:00-18:00
            waitFor("playing", this::playing);
            String noon = mService.getTrackName();

            // Three hours on it is 18:00, and the service moves to the next slot, index 3.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(3));
            assertEquals("1$" + ids[3], mService.getGlobalId()); // 18:00-24:00
            assertFalse(noon.equals(mService.getTrackName()));

            // Leaving the station for VOD programs.
            ServiceHelper.playAll(mService, "VirtualChannel", false, store("vod/program/101"), 0, 4);
            waitFor("playing", this::playing);
            // A full day passes, yet the current program stays a VOD one.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(24));
            assertTrue(mService.getGlobalId().startsWith("2$"));
        } finally {
            TimeZone.setDefault(zone);
        }
    }
}
