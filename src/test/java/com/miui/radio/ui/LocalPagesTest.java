/*
 * Drives the app's second home tab under Robolectric through RadioHost and checks what its pages
 * show and store: the tab's own list, the history with its delete flow, the downloads list fed by
 * a simulated DownloadManager, and the settings screen's dialogs, switches and sleep timer. One
 * BackendServer serves every test of the class, and each test builds its RadioHost into mHost,
 * which leave() closes afterwards. Data the pages read is written beforehand through
 * CompleteData.saveOrUpdate and PreferenceCache, and each asynchronous step is awaited with
 * RadioHost.waitFor, whose false result after its rounds run out fails the surrounding assertTrue.
 */
package com.miui.radio.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.preference.Preference;
import android.view.ActionMode;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.miui.fmradio.R;
import com.miui.radio.data.CompleteData;
import com.miui.radio.download.DownloadStatusManager;
import com.miui.radio.download.DownloadStatusManagerTest;
import com.miui.radio.download.HostDownloadManager;
import com.miui.radio.ui.binder.ProgramItemBinder;
import com.miui.radio.utils.PreferenceCache;
import com.miui.radio.utils.RadioUtil;

import java.io.File;
import java.nio.file.Files;

import backend.BackendServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * The "my" tab and the pages it opens: history, downloads and settings, against the backend
 * stand-in, with what the store already holds set up as the app itself stores it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {HostDownloadManager.class, DownloadStatusManagerTest.HostToast.class})
public class LocalPagesTest {
    // Shared by all tests of the class; started once before them and stopped once after them, so
    // catalogue data stays the same across tests.
    private static BackendServer sServer;

    @BeforeClass
    public static void startServer() throws Exception {
        sServer = BackendServer.start();
    }

    @AfterClass
    public static void stopServer() {
        sServer.stop();
    }

    private RadioHost mHost;

    // Every test assigns mHost, directly or through openMyTab, so this always has a host to close;
    // closing ends the screens and the playback service before the next test's application starts.
    @After
    public void leave() {
        mHost.close();
    }

    // The list inside the pager's LocalMainFragment; rows are 0 account, 1 history, 2 downloads,
    // then favourites, as the tests tap and read them.
    private static ListView myList(RadioHost host) {
        return (ListView) host.page("LocalMainFragment").getView().findViewById(R.id.list);
    }

    /** Starts the app and turns to the "my" tab. */
    private RadioHost openMyTab() throws Exception {
        // Stored in mHost as well, so leave() closes it even when a later assertion fails.
        RadioHost host = mHost = new RadioHost(sServer);
        assertTrue("my page", host.waitFor(() -> host.page("LocalMainFragment") != null
                && host.page("LocalMainFragment").getView() != null));
        ((ViewGroup) host.activity.getActionBar().getCustomView().findViewById(R.id.group))
                .getChildAt(1).performClick();
        // Clicking the tab scrolls the pager asynchronously; a scroll offset above 0 means the
        // pager has left the first page.
        assertTrue("my tab", host.waitFor(() -> host.activity.findViewById(R.id.view_pager).getScrollX() > 0));
        return host;
    }

    // performItemClick needs the child view, and ListView children are indexed from the first
    // visible row: with first visible 2, position 4 is child 2.
    private static void tapRow(ListView list, int position) {
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, position);
    }

    // The action bar's custom view holds the page title, so this gives strings like "History\n"
    // that the tests compare whole.
    private static String titleBar(RadioHost host) {
        return RadioHost.texts(host.activity.getActionBar().getCustomView());
    }

    @Test
    public void myPageShowsTheAccountHistoryDownloadsAndUpdatedFavourites() throws Exception {
        // Robolectric's AccountManager gets one account, whose name then heads the list as the
        // account row.
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication()))
                .addAccount(new Account("alice", "com.xiaomi"));
        // a favourite stored before the server's latest program
        CompleteData channel = new CompleteData("101", "华语流行榜", "VirtualChannel", null);
        channel.setUpdatetime(1600000000);
        channel.saveOrUpdate(true, true, false);

        // Built here rather than through openMyTab because the update mark must be seen on the tab
        // before the tab is opened.
        RadioHost host = mHost = new RadioHost(sServer);
        View mine = ((ViewGroup) host.activity.getActionBar().getCustomView().findViewById(R.id.group)).getChildAt(1);
        // the update mark on the tab, then on the favourite's row
        assertTrue("tab marked", host.waitFor(() -> mine.findViewById(R.id.updated).getVisibility() == View.VISIBLE));
        mine.performClick();
        // More than five rows means the favourites section has loaded; row 4 is the favourite's
        // row, after the account, history, downloads and favourites heading rows.
        assertTrue("row marked", host.waitFor(() -> myList(host).getCount() > 5
                && myList(host).getChildAt(4).findViewById(R.id.updated).getVisibility() == View.VISIBLE));
        // Opening the tab clears its own mark while the row keeps its mark.
        assertEquals(View.GONE, mine.findViewById(R.id.updated).getVisibility());
        assertEquals("alice\nRecently played\nDownloads\nMy favourites\n华语流行榜\n第三期：秋日私语\nAdd favourites\n",
                RadioHost.texts(myList(host)));

        // the account row opens the settings
        tapRow(myList(host), 0);
        // open throws unless the intent most recently started is for SettingActivity, so this call
        // is the assertion that the account row launched it.
        host.open(SettingActivity.class);
    }

    @Test
    public void historyDeletesTheCheckedChannels() throws Exception {
        new CompleteData("102", "Late Night Jazz", "VirtualChannel", null).saveOrUpdate(false, true, true);
        // The two history entries are saved a few milliseconds apart so they get different times;
        // the one saved last, channel 101, is then listed first.
        Thread.sleep(5);
        new CompleteData("101", "华语流行榜", "VirtualChannel", null).saveOrUpdate(false, true, true);
        RadioHost host = openMyTab();

        tapRow(myList(host), 1);
        // Waits for the title, the shown list and both entries together, since the page and its
        // data arrive in separate steps.
        assertTrue("history", host.waitFor(() -> titleBar(host).equals("History\n")
                && host.activity.findViewById(R.id.list).isShown()
                && ((ListView) host.activity.findViewById(R.id.list)).getCount() == 2));
        ListView list = (ListView) host.activity.findViewById(R.id.list);
        assertEquals("华语流行榜\nLate Night Jazz\n", RadioHost.texts(list));

        // the user checks the first row, deletes and confirms; then the other
        deleteFirst(list);
        // After one delete the remaining entry is the one saved first.
        assertTrue("deleted", host.waitFor(() -> RadioHost.texts(list).equals("Late Night Jazz\n")));
        // Once the action mode ends with the delete, the bottom bar that deleteFirst saw hidden is
        // shown again.
        assertEquals(View.VISIBLE, host.activity.findViewById(R.id.bottom_bar_container).getVisibility());
        deleteFirst(list);
        // With the last entry gone the list gives way to the container's empty text, so the whole
        // container is read instead of the list.
        assertTrue("empty", host.waitFor(() -> RadioHost.texts(host.activity.findViewById(R.id.fragment_container))
                .equals("Nothing played yet\n")));
    }

    private static void deleteFirst(ListView list) {
        // Checking a row starts the list's selection action mode, which the next assertion
        // observes through the hidden bottom bar.
        list.setItemChecked(0, true);
        // the action mode hides the bottom bar
        assertEquals(View.INVISIBLE, list.getRootView().findViewById(R.id.bottom_bar_container).getVisibility());
        // The action mode is read from the ListView's private field, because the test holds no
        // other reference to it.
        ActionMode mode = ReflectionHelpers.getField(list, "mChoiceActionMode");
        // The delete action asks for confirmation first; only the dialog's positive button removes
        // the checked entry.
        mode.getMenu().performIdentifierAction(R.id.action_delete, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void downloadsListTheDownloadedChannelAndPlayItsProgram() throws Exception {
        // Robolectric's download id counter is reset so the one request this test makes gets id 1,
        // which getRequest(1) and the completion broadcast below rely on.
        ReflectionHelpers.setStaticField(ShadowDownloadManager.class, "queueCounter", 0L);
        RadioHost host = openMyTab();

        tapRow(myList(host), 2);
        assertTrue("no downloads", host.waitFor(() -> titleBar(host).equals("Downloads\n")
                && RadioHost.texts(host.activity.findViewById(R.id.fragment_container)).equals("No downloads yet\n")));

        // a program of the channel downloads, as its row's download button starts it
        PreferenceCache.setPrefAsInteger(host.app, PreferenceCache.PREF_DOWNLOAD_QUALITY, RadioUtil.POSITION_NORM);
        // The program's JSON lists one bitrate path; the ChannelContent names its channel, 101,
        // whose program data path is checked next.
        DownloadStatusManager.startDownload(new CompleteData("1011", "VirtualProgram", "第一期：春天的歌", "101",
                1700000000L, 30, "{\"bitrates_url\": [{\"bitrate\": 24, \"path\": \"/od/1011/24.mp3\"}]}"),
                new ProgramItemBinder.ChannelContent("VirtualChannel", "101", "华语流行榜", null, null, null));
        HostDownloadManager downloads = Shadow.extract(host.app.getSystemService(DownloadManager.class));
        File programs = new File(RadioUtil.getDownloadProgramDataPath("VirtualChannel", "101"));
        // Waits both for the enqueued request and for the channel's program data file to have
        // content, since both are written on the way to enqueuing.
        assertTrue("enqueued", host.waitFor(() -> downloads.getRequestCount() == 1 && programs.length() > 0));
        ShadowDownloadManager.ShadowRequest request = Shadow.extract(downloads.getRequest(1));
        // Writes 100 zero bytes where the request was to save, so a downloaded file exists when
        // the request is reported successful.
        Files.write(new File(request.getDestination().getPath()).toPath(), new byte[100]);
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // Both the content change on the downloads URI and the completion broadcast for id 1 are
        // sent, as the system sends both when a download finishes.
        host.app.getContentResolver().notifyChange(Uri.parse("content://downloads/my_downloads"), null);
        host.app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 1L));

        // The container's texts are the failure message, so a failing wait shows what the page
        // showed instead of the channel name.
        assertTrue(RadioHost.texts(host.activity.findViewById(R.id.fragment_container)), host.waitFor(() -> RadioHost.texts(host.activity.findViewById(R.id.fragment_container))
                .equals("华语流行榜\n")));
        tapRow((ListView) host.activity.findViewById(R.id.list), 0);
        assertTrue("programs", host.waitFor(() -> titleBar(host).equals("华语流行榜\n")
                && ((ListView) host.activity.findViewById(R.id.list)).getCount() == 1));
        tapRow((ListView) host.activity.findViewById(R.id.list), 0);
        // Waits for the service to play with its local flag set, after tapping the one downloaded
        // program.
        assertTrue("playing", host.waitFor(() -> host.service.isPlaying() && host.service.getLocalFlag()));
        assertEquals("第一期：春天的歌", host.service.getTrackName());
    }

    /** Opens the settings from the account row of the "my" tab. */
    private SettingActivity openSettings() throws Exception {
        RadioHost host = openMyTab();
        tapRow(myList(host), 0);
        // open fails unless the account row's tap started SettingActivity; the activity is then
        // set up and drawn by later waitFor calls.
        SettingActivity settings = host.open(SettingActivity.class);
        // The preference list fills after setup, so this waits for at least one row before any
        // tap.
        assertTrue("settings", host.waitFor(() -> settings.findViewById(android.R.id.list) != null
                && ((ListView) settings.findViewById(android.R.id.list)).getCount() > 0));
        return settings;
    }

    /** Taps the settings row titled title. */
    private static void tap(SettingActivity settings, int title) {
        ListView list = (ListView) settings.findViewById(android.R.id.list);
        // Titles are matched against the resource string with contentEquals, because
        // Preference.getTitle returns a CharSequence; the first match is tapped and the loop ends.
        String text = settings.getString(title);
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            if (item instanceof Preference && text.contentEquals(((Preference) item).getTitle())) {
                list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, i);
                return;
            }
        }
        // Reached only when no row has the title, which fails the test with the missing text.
        throw new AssertionError("no row " + text);
    }

    // Uses mHost, so it must follow openSettings; it returns the latest dialog once it is showing.
    private AlertDialog dialog() throws InterruptedException {
        assertTrue("dialog", mHost.waitFor(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing()));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void choose(AlertDialog dialog, int row) {
        ListView rows = dialog.getListView();
        // Clicking a row only marks it; the positive button below is what makes the choice take
        // effect.
        rows.performItemClick(rows.getChildAt(row), row, row);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void qualitySettingsShowTheirChoiceAndKeepTheNewOne() throws Exception {
        SettingActivity settings = openSettings();
        // Both values are stored before the dialogs open, so each dialog must show them as its
        // checked row when it opens.
        PreferenceCache.setPrefAsInteger(settings, PreferenceCache.PREF_TONE_QUALITY, 1);
        PreferenceCache.setPrefAsInteger(settings, PreferenceCache.PREF_DOWNLOAD_QUALITY, 2);

        tap(settings, R.string.dialog_title_tone_quality);
        AlertDialog tone = dialog();
        assertEquals("Playback quality", shadowOf(tone).getTitle().toString());
        assertEquals(1, tone.getListView().getCheckedItemPosition());
        choose(tone, 0);
        // The choice is saved asynchronously, so the stored value is awaited rather than read at
        // once.
        assertTrue("tone", mHost.waitFor(() -> PreferenceCache.getPrefAsInteger(settings, PreferenceCache.PREF_TONE_QUALITY) == 0));

        tap(settings, R.string.dialog_title_download_quality);
        AlertDialog download = dialog();
        assertEquals("Download quality", shadowOf(download).getTitle().toString());
        assertEquals(2, download.getListView().getCheckedItemPosition());
        choose(download, 1);
        assertTrue("download", mHost.waitFor(() -> PreferenceCache.getPrefAsInteger(settings, PreferenceCache.PREF_DOWNLOAD_QUALITY) == 1));
        // Choosing a download quality of 1 leaves the earlier playback choice of 0 as it was.
        assertEquals(0, PreferenceCache.getPrefAsInteger(settings, PreferenceCache.PREF_TONE_QUALITY));

        // the screen turns while a choice is open: the choice closes, and no empty copy comes back
        tap(settings, R.string.dialog_title_tone_quality);
        AlertDialog open = dialog();
        // Recreating the activity stands for a screen rotation while the playback quality dialog
        // is showing.
        settings.recreate();
        assertTrue("turned", mHost.waitFor(() -> !open.isShowing()));
        // The latest dialog is still the one opened before, so recreation showed no new dialog.
        assertTrue(ShadowDialog.getLatestDialog() == open);
    }

    @Test
    public void switchesKeepTheirSetting() throws Exception {
        SettingActivity settings = openSettings();
        // On a fresh settings screen the metered network switch starts on.
        assertTrue(PreferenceCache.getPrefAsBoolean(settings, PreferenceCache.PREF_METERED_NETWORK_DISALLOW));

        tap(settings, R.string.setting_metered_disallow);
        // The switch stores its value as soon as it is tapped, so this reads it without waiting.
        assertFalse(PreferenceCache.getPrefAsBoolean(settings, PreferenceCache.PREF_METERED_NETWORK_DISALLOW));
        tap(settings, R.string.setting_auto_download);
        // The automatic download switch is read from the SP_MULTI_PROCESS preferences under
        // key_download.
        assertTrue(settings.getSharedPreferences(PreferenceCache.SP_MULTI_PROCESS, 0).getBoolean("key_download", false));
    }

    @Test
    public void sleepTimerTurnsOnShowingTheTimeLeftAndOff() throws Exception {
        SettingActivity settings = openSettings();
        RadioHost host = mHost;
        ListView list = (ListView) settings.findViewById(android.R.id.list);

        tap(settings, R.string.setting_sleep);
        // The tap turns sleep mode on in the service and in the stored preference straight away.
        assertTrue(host.service.isSleepModeEnabled());
        assertTrue(PreferenceCache.getPrefAsBoolean(settings, PreferenceCache.PREF_SLEEP_MODE));
        // The row's summary counts down; after the first frames it begins with 29:5.
        assertTrue("time left", host.waitFor(() -> RadioHost.texts(list).contains("Sleep timer\n29:5")));

        tap(settings, R.string.setting_sleep);
        assertFalse(host.service.isSleepModeEnabled());
        // With the timer off the summary goes, so the sleep timer title is followed directly by
        // the next row's title.
        assertTrue("off", host.waitFor(() -> RadioHost.texts(list).contains("Sleep timer\nDownloads")));
    }
}
