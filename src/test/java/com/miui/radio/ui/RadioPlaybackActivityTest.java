/*
 * Drives the now-playing screen through a RadioHost that talks to one backend server shared by the
 * whole class. Each test first calls openNowPlaying, which plays the channel's first program from
 * the home page and opens RadioPlaybackActivity. That call sets mHost and mScreen, which the text
 * and tool helpers read, so those helpers work only after it, and leave closes the host after
 * every test. The screen fills in after the taps that drive it, so state checks go through
 * host.waitFor inside assertTrue, whose message names the step that did not come true in time.
 */
package com.miui.radio.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.miui.fmradio.R;
import com.miui.radio.download.DownloadStatusManagerTest;
import com.miui.radio.download.HostDownloadManager;
import com.miui.radio.ui.view.RadioAlbumImageView;
import com.miui.radio.utils.PreferenceCache;

import backend.BackendServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The now-playing screen, opened from the bottom bar while a program of the backend stand-in
 * plays, with its controls, program list, favourite and tool bar.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {HostDownloadManager.class, DownloadStatusManagerTest.HostToast.class})
public class RadioPlaybackActivityTest {
    // Started once before the first test and stopped after the last, so every test's host reads
    // the same catalogue.
    private static BackendServer sServer;

    @BeforeClass
    public static void startServer() throws Exception {
        sServer = BackendServer.start();
    }

    @AfterClass
    public static void stopServer() {
        sServer.stop();
    }

    // Set by openNowPlaying; leave closes it after each test, and the tests take it into a local
    // so their lambdas can use it.
    private RadioHost mHost;
    // Read by text and tool, so neither may run before openNowPlaying has assigned it.
    private RadioPlaybackActivity mScreen;

    @After
    public void leave() {
        mHost.close();
    }

    /** The user plays the channel's first program from the home page, then taps the bottom bar. */
    private RadioPlaybackActivity openNowPlaying() throws Exception {
        // Assigned to a local for the lambdas, which need an effectively final variable, and to
        // the field so that leave closes the host even when a later assertion fails.
        RadioHost host = mHost = new RadioHost(sServer);
        assertTrue("home page", host.waitFor(() -> host.page("OnlineMainFragment") != null
                && RadioHost.innerListOf(RadioMainActivityTest.onlineList(host), "华语流行榜") != null));
        RadioHost.tapItem(RadioHost.innerListOf(
                RadioMainActivityTest.onlineList(host), "华语流行榜"), "华语流行榜");
        // The program row is tapped only once the channel page has replaced the container's
        // content and its list has more than three rows.
        assertTrue("programs", host.waitFor(() -> host.activity.getFragmentManager()
                .findFragmentById(R.id.fragment_container) instanceof ChannelFragment
                && ((ListView) host.activity.findViewById(R.id.list)).getCount() > 3));
        RadioHost.tapItem((ListView) host.activity.findViewById(R.id.list), "第一期：春天的歌");
        assertTrue("playing", host.waitFor(() -> host.service.isPlaying()));

        // Tapping the root view of the bottom bar fragment is what starts the now-playing screen,
        // which host.open then brings up.
        host.activity.getFragmentManager().findFragmentByTag("NormBottomBarFragment").getView().performClick();
        RadioPlaybackActivity screen = mScreen = host.open(RadioPlaybackActivity.class);
        // title carries the channel and sub_title the program, and both must match before any test
        // goes on.
        assertTrue("titles", host.waitFor(() -> text(R.id.title).equals("华语流行榜")
                && text(R.id.sub_title).equals("第一期：春天的歌")));
        return screen;
    }

    private String text(int id) {
        return ((TextView) mScreen.findViewById(id)).getText().toString();
    }

    // The tool bar is a child fragment of the album fragment, so its buttons are reached through
    // that fragment's child fragment manager.
    private View tool(int id) {
        return mScreen.getFragmentManager().findFragmentByTag(RadioAlbumFragment.TAG)
                .getChildFragmentManager().findFragmentByTag("RadioToolBarFragment").getView().findViewById(id);
    }

    @Test
    public void showsWhatPlaysWithArtControlsSeekBarAndTheProgramList() throws Exception {
        RadioPlaybackActivity screen = openNowPlaying();
        RadioHost host = mHost;

        // the album art: the channel's cover that the backend serves (stubs/backend/cover.png),
        // then the channel's programs
        RadioAlbumImageView album = (RadioAlbumImageView) screen.findViewById(R.id.album);
        // Comparing the top-left pixel, not only the drawable's type, means that some other bitmap
        // shown before the cover arrives does not pass.
        assertTrue("album art", host.waitFor(() -> ((ImageView) album.getCurrentView()).getDrawable()
                instanceof BitmapDrawable && ((BitmapDrawable) ((ImageView) album.getCurrentView())
                        .getDrawable()).getBitmap().getPixel(0, 0) == 0xFF2A9D8F));
        // Each part is checked for null in turn because the list fragment and its view can appear
        // after the screen does; 3 rows are expected for the channel's programs.
        assertTrue("list page", host.waitFor(() -> screen.getFragmentManager().findFragmentByTag("ListFragment") != null
                && screen.getFragmentManager().findFragmentByTag("ListFragment").getView() != null
                && ((ListView) screen.getFragmentManager().findFragmentByTag("ListFragment").getView()
                        .findViewById(R.id.list)).getCount() == 3));
        // The pager is the container's first child; two pages are expected, the album art and the
        // list.
        ViewPager pager = (ViewPager) ((ViewGroup) screen.findViewById(R.id.radio_view_pager_container)).getChildAt(0);
        assertEquals(2, pager.getAdapter().getCount());
        assertTrue(RadioHost.texts(screen.getFragmentManager().findFragmentByTag("ListFragment").getView())
                .contains("第二期：夏夜晚风"));

        // seek bar: the user drags the thumb to the middle of the minute the program lasts
        assertTrue("time", host.waitFor(() -> text(R.id.totaltime).equals("01:00")));
        SeekBar bar = (SeekBar) screen.findViewById(android.R.id.progress);
        // Start and stop tracking bracket setProgress as a real drag does, so the seek is sent
        // when the thumb is released.
        SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(bar);
        bar.setProgress(500);
        drag.onStopTrackingTouch(bar);
        // Progress 500 counts as the middle of the bar; for a program of 01:00 that is 30000 ms,
        // and playback may have moved on since.
        assertTrue("seeked", host.waitFor(() -> host.service.position() >= 30000));
        // Only the tens digit is checked, so any time from 00:30 to 00:39 passes while playback
        // keeps running.
        assertTrue(text(R.id.currenttime), text(R.id.currenttime).startsWith("00:3"));

        // controls
        View pause = screen.findViewById(R.id.nowplaying_controller_fragment).findViewById(R.id.pause);
        // The same view both pauses and resumes, so two clicks bring the service back to playing.
        pause.performClick();
        assertTrue("paused", host.waitFor(() -> !host.service.isPlaying()));
        pause.performClick();
        assertTrue("playing", host.waitFor(() -> host.service.isPlaying()));
        screen.findViewById(R.id.nowplaying_controller_fragment).findViewById(R.id.next).performClick();
        assertTrue("next", host.waitFor(() -> text(R.id.sub_title).equals("第二期：夏夜晚风")));

        // a program picked on the list page
        RadioHost.tapItem((ListView) screen.getFragmentManager().findFragmentByTag("ListFragment")
                .getView().findViewById(R.id.list), "第三期：秋日私语");
        assertTrue("picked", host.waitFor(() -> text(R.id.sub_title).equals("第三期：秋日私语")));

        // the service goes away: the screen keeps what it shows
        screen.onServiceDisconnected(null);
        assertEquals("第三期：秋日私语", text(R.id.sub_title));
    }

    @Test
    public void favouriteAddsTheChannelToMyFavourites() throws Exception {
        openNowPlaying();
        RadioHost host = mHost;
        // The label must read Favourite before the click and Unfavourite after it.
        assertEquals("Favourite", text(R.id.favorite));

        mScreen.findViewById(R.id.favorite).performClick();
        assertTrue("favourite", host.waitFor(() -> text(R.id.favorite).equals("Unfavourite")));

        // back to the home page's "my" tab
        mScreen.findViewById(R.id.back).performClick();
        // Back finishes the playback screen; the host's own back arrow then leaves the channel
        // page for home.
        assertTrue(mScreen.isFinishing());
        host.activity.getActionBar().getCustomView().findViewById(R.id.back_arrow).performClick();
        assertTrue("home", host.waitFor(() -> host.page("LocalMainFragment") != null
                && host.page("LocalMainFragment").getView() != null));
        ((ViewGroup) host.activity.getActionBar().getCustomView().findViewById(R.id.group)).getChildAt(1).performClick();
        assertTrue("my favourites", host.waitFor(() -> RadioHost.texts(host.page("LocalMainFragment").getView())
                .contains("My favourites\n华语流行榜\n")));
    }

    @Test
    public void downloadAsksTheQualityOnceAndDownloads() throws Exception {
        // the platform's download ids start at 1
        ReflectionHelpers.setStaticField(ShadowDownloadManager.class, "queueCounter", 0L);
        openNowPlaying();
        RadioHost host = mHost;
        Context context = host.app;
        // The download service is reached through its HostDownloadManager shadow so that the
        // requests it queued can be counted and read.
        HostDownloadManager downloads = Shadow.extract(context.getSystemService(Context.DOWNLOAD_SERVICE));

        tool(R.id.download).performClick();
        assertTrue("dialog", host.waitFor(() -> ShadowDialog.getLatestDialog() != null));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Download quality", shadowOf(dialog).getTitle().toString());
        ListView rows = dialog.getListView();
        assertEquals(3, rows.getCount());
        // Row 2, the third of three, is picked with position and id 2; the positive button then
        // confirms the choice.
        rows.performItemClick(rows.getChildAt(2), 2, 2);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertTrue("download", host.waitFor(() -> downloads.getRequestCount() == 1));
        // The index of the picked row is what is stored as the download quality preference.
        assertEquals(2, PreferenceCache.getPrefAsInteger(context, PreferenceCache.PREF_DOWNLOAD_QUALITY));
        // Id 1 holds only because the counter was reset to 0 at the top of this test.
        DownloadManager.Request request = downloads.getRequest(1);
        // The destination file takes the program's name with an .mp3 suffix.
        assertTrue(String.valueOf(request), ((ShadowDownloadManager.ShadowRequest) Shadow.extract(request)).getDestination().getPath().endsWith("第一期：春天的歌.mp3"));
    }

    @Test
    public void shareSendsTheProgram() throws Exception {
        openNowPlaying();

        tool(R.id.share).performClick();
        // Sharing opens a chooser that wraps the share intent, which is read from its
        // EXTRA_INTENT.
        Intent chooser = shadowOf(mHost.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT), share.getStringExtra(Intent.EXTRA_TEXT)
                .startsWith("Listen to 第一期：春天的歌: "));
    }

    @Test
    public void sleepTimerTurnsOnAndOff() throws Exception {
        openNowPlaying();
        RadioHost host = mHost;
        View sleep = tool(R.id.sleep);

        sleep.performClick();
        assertTrue(sleep.isSelected());
        assertTrue(host.service.isSleepModeEnabled());
        // Right after being turned on, the timer must have more than 29 minutes left.
        assertTrue(host.service.getSleepRemainTime() > 29 * 60 * 1000);

        sleep.performClick();
        // A second click clears the selection, turns sleep mode off and shows a toast.
        assertFalse(sleep.isSelected());
        assertFalse(host.service.isSleepModeEnabled());
        assertTrue("toast", host.waitFor(() -> "Sleep timer cancelled".equals(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void devicePickerListsTheDevicesThatAppear() throws Exception {
        openNowPlaying();
        RadioHost host = mHost;

        tool(R.id.airkan).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Play on", shadowOf(dialog).getTitle().toString());
        // Before any device is found, the picker has one row.
        assertEquals(1, dialog.getListView().getCount());

        // a device turns up while the picker shows
        host.app.sendBroadcast(new Intent("device_add").putExtra("device", "Living room"));
        // The device added by the broadcast takes the list from 1 row to 3 while the dialog stays
        // the latest one.
        assertTrue("device", host.waitFor(() -> ((AlertDialog) ShadowDialog.getLatestDialog())
                .getListView().getCount() == 3));
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(picker.isShowing());
        // The new device's name sits in the row at index 2.
        assertEquals("Living room", picker.getListView().getAdapter().getItem(2));
    }
}
