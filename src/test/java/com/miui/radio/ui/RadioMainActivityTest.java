/*
 * Starts the app through RadioHost against a BackendServer whose catalogue gains 20 copies of its
 * first channel, then checks the home page: the two tabs, the banner, categories and hot list,
 * paging of the hot list, switching to the second tab, opening a channel and going back, the
 * bottom bar's play and pause, and the empty view with no network or no consent. startServer
 * builds the catalogue once for the class; each test makes its RadioHost into mHost, which leave()
 * closes. Lists are read through onlineList and hotListItems, and every asynchronous step is
 * awaited with RadioHost.waitFor.
 */
package com.miui.radio.ui;

import static com.miui.radio.ui.RadioHost.innerListOf;
import static com.miui.radio.ui.RadioHost.tapItem;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.miui.fmradio.R;
import com.miui.radio.data.CompleteData;
import com.miui.radio.download.HostDownloadManager;
import com.miui.radio.ui.adapter.BannerAdapter;
import com.miui.radio.ui.adapter.GroupListAdapter;
import com.miui.radio.ui.view.LoopViewPager;
import com.miui.radio.ui.view.TabGroup;

import java.util.ArrayList;
import java.util.List;

import backend.BackendServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The online radio's frame and home page, started as the launcher starts it, against the backend
 * stand-in, whose catalogue here has 20 more channels so that the hot list has a second page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostDownloadManager.class)
public class RadioMainActivityTest {
    private static BackendServer sServer;

    @BeforeClass
    public static void startServer() throws Exception {
        // The change runs on the parsed catalogue before it is written to a temporary file that
        // the server then serves.
        sServer = RadioHost.startBackend(catalogue -> {
            JSONArray channels = catalogue.getJSONArray("channels");
            // The first channel is serialized once and parsed again for each copy, so every copy
            // is an independent object and later edits touch neither the model nor other copies.
            String model = channels.getJSONObject(0).toJSONString();
            for (int i = 1; i <= 20; i++) {
                JSONObject copy = JSON.parseObject(model);
                // Copy i gets id 900 + i and name "Channel i": copy 3 is id 903 named Channel 3.
                copy.put("cp_id", String.valueOf(900 + i));
                copy.put("name", "Channel " + i);
                JSONArray programs = copy.getJSONArray("programs");
                for (int j = 0; j < programs.size(); j++) {
                    // Each program's id is built from its channel's id and its position: copy 3's
                    // program 1 gets 903 * 10 + 1 = 9031.
                    programs.getJSONObject(j).put("cp_id", String.valueOf((900 + i) * 10 + j));
                }
                channels.add(copy);
            }
        });
    }

    @AfterClass
    public static void stopServer() {
        sServer.stop();
    }

    /**
     * The list in the pager's OnlineMainFragment; it holds the banner and category headers as well
     * as the grouped rows.
     */
    static ListView onlineList(RadioHost host) {
        return (ListView) host.page("OnlineMainFragment").getView().findViewById(R.id.list);
    }

    private static int hotListItems(RadioHost host) {
        // The list wraps its adapter in a HeaderViewListAdapter because of its headers, so the
        // GroupListAdapter is unwrapped to reach the group data.
        GroupListAdapter adapter = (GroupListAdapter)
                ((HeaderViewListAdapter) onlineList(host).getAdapter()).getWrappedAdapter();
        int count = 0;
        // Only groups typed hotlist count, and each adds the size of its sub-list, so the total is
        // the number of hot list items loaded so far.
        for (CompleteData group : adapter.getDatas()) {
            if ("hotlist".equals(group.getType())) {
                count += group.getSubList().size();
            }
        }
        return count;
    }

    private RadioHost mHost;

    @After
    public void leave() {
        mHost.close();
    }

    /**
     * Stores the host in mHost so leave() can close it, then waits until the online page exists
     * and its list holds more than one row.
     */
    private RadioHost startLoaded() throws Exception {
        RadioHost host = mHost = new RadioHost(sServer);
        assertTrue("home page loaded", host.waitFor(() -> host.page("OnlineMainFragment") != null
                && onlineList(host).getCount() > 1));
        return host;
    }

    @Test
    public void homePageShowsTwoTabsAndTheOnlineLists() throws Exception {
        RadioHost host = startLoaded();

        TabGroup tabs = (TabGroup) host.activity.getActionBar().getCustomView().findViewById(R.id.group);
        // The tab group's texts are the two tab titles in order, with the first tab selected at
        // start.
        assertEquals("Discover\nMine\n", RadioHost.texts(tabs));
        assertTrue(tabs.getChildAt(0).isSelected());
        String page = RadioHost.texts(host.page("OnlineMainFragment").getView());
        // banner, categories, then the hot list
        assertTrue(page, page.startsWith("音乐\n三国演义\n深夜陪伴\n音乐\n有声书\n"));
        assertTrue(page, page.contains("华语流行榜"));
        // Although the catalogue holds more channels, the first load brings 20 hot list items.
        assertEquals(20, hotListItems(host));

        // the banner given its items again, last first: the pages already made show the new order
        LoopViewPager banner = (LoopViewPager) host.page("OnlineMainFragment").getView()
                .findViewById(R.id.banner_viewpager_ex);
        BannerAdapter adapter = (BannerAdapter) banner.getAdapter();
        List<CompleteData> items = new ArrayList<>();
        // Items are taken from index actualCount down to 1, so the list is reversed: with an
        // actual count of 3 it holds items 3, 2 and 1.
        for (int i = adapter.getActualCount(); i >= 1; i--) {
            items.add(adapter.getItem(i));
        }
        adapter.setItems(items);
        adapter.notifyDataSetChanged();
        // Moving to page 2 makes the pager lay out pages 1 and 2, which the findView calls then
        // read.
        banner.setCurrentItem(2);
        assertTrue("banner", host.waitFor(() -> banner.getCurrentItem() == 2));
        // Banner page 1 shows the first item of the new list and page 2 the second, so existing
        // pages follow the new order.
        assertEquals(items.get(0).getTitle() + "\n", RadioHost.texts(adapter.findView(1, banner)));
        assertEquals(items.get(1).getTitle() + "\n", RadioHost.texts(adapter.findView(2, banner)));
    }

    @Test
    public void scrollingToTheEndLoadsTheHotListsNextPage() throws Exception {
        RadioHost host = startLoaded();
        ListView list = onlineList(host);

        // the user swipes up a screen at a time; in the frames drawn the list sees its end
        assertTrue("next page", host.waitFor(() -> {
            // Each waitFor round scrolls the list by its own height and then draws a frame, so the
            // list keeps reaching its end until the next page has loaded.
            list.scrollListBy(list.getHeight());
            return hotListItems(host) > 20;
        }));
        // The second page brings the hot list to 26 items.
        assertEquals(26, hotListItems(host));
    }

    @Test
    public void myTabShowsTheMyPage() throws Exception {
        RadioHost host = startLoaded();
        TabGroup tabs = (TabGroup) host.activity.getActionBar().getCustomView().findViewById(R.id.group);

        tabs.getChildAt(1).performClick();

        ViewPager pager = (ViewPager) host.activity.findViewById(R.id.view_pager);
        // The pager settles only when its current item is 1 and its scroll offset equals its
        // width, meaning the second page fills the view.
        assertTrue("my page", host.waitFor(() -> pager.getCurrentItem() == 1
                && pager.getScrollX() == pager.getWidth()));
        assertTrue(tabs.getChildAt(1).isSelected());
        assertFalse(tabs.getChildAt(0).isSelected());
        // With no account the tab's list starts with the signed-out text, then the history and
        // downloads rows.
        assertTrue(RadioHost.texts(host.page("LocalMainFragment").getView())
                .startsWith("Not signed in\nRecently played\nDownloads\n"));
    }

    /**
     * The action bar's custom view shows either the two tabs or the opened page's title, so its
     * texts tell which screen is in front.
     */
    private static String titleBar(RadioHost host) {
        return RadioHost.texts(host.activity.getActionBar().getCustomView());
    }

    @Test
    public void tappingAChannelOpensItsPageAndBackReturns() throws Exception {
        RadioHost host = startLoaded();

        // innerListOf finds the row list holding the named channel, and tapItem then taps that
        // channel in it.
        tapItem(innerListOf(onlineList(host), "华语流行榜"), "华语流行榜");
        assertTrue("channel page", host.waitFor(() -> titleBar(host).equals("华语流行榜\n")));
        // The channel page replaces the home fragment in the same container.
        assertTrue(host.activity.getFragmentManager().findFragmentById(R.id.fragment_container)
                instanceof ChannelFragment);

        // the title bar's back arrow (Robolectric's activity finishes on the system Back)
        host.activity.getActionBar().getCustomView().findViewById(R.id.back_arrow).performClick();
        // Going back brings the tab titles back into the action bar and the home fragment back
        // into the container.
        assertTrue("home page", host.waitFor(() -> titleBar(host).equals("Discover\nMine\n")));
        assertTrue(host.activity.getFragmentManager().findFragmentById(R.id.fragment_container)
                instanceof RadioMainFragment);
    }

    @Test
    public void bottomBarShowsWhatPlaysAndItsButtonPausesAndPlays() throws Exception {
        RadioHost host = startLoaded();
        View bar = host.activity.findViewById(R.id.bottom_bar_container);
        // Before anything plays the bottom bar shows only its prompt.
        assertEquals("Tap to play\n", RadioHost.texts(bar));

        tapItem(innerListOf(onlineList(host), "华语流行榜"), "华语流行榜");
        // More than three rows means the channel's programs have loaded, after the channel page
        // replaced the home page.
        assertTrue("programs", host.waitFor(() -> host.activity.getFragmentManager()
                .findFragmentById(R.id.fragment_container) instanceof ChannelFragment
                && ((ListView) host.activity.findViewById(R.id.list)).getCount() > 3));
        tapItem((ListView) host.activity.findViewById(R.id.list), "第一期：春天的歌");
        // The bottom bar shows the channel's name and the program's title once the service is
        // playing.
        assertTrue("playing", host.waitFor(() -> RadioHost.texts(bar).equals("华语流行榜\n第一期：春天的歌\n")
                && host.service.isPlaying()));

        View button = bar.findViewById(R.id.pause);
        // The same button pauses and then resumes, and each change is awaited on the service.
        button.performClick();
        assertTrue("paused", host.waitFor(() -> !host.service.isPlaying()));
        button.performClick();
        assertTrue("playing again", host.waitFor(() -> host.service.isPlaying()));
    }

    @Test
    public void withNoNetworkTheEmptyViewOffersRetryAndRetryLoads() throws Exception {
        // No network, with the user's consent already given, so the online page shows its empty
        // view.
        RadioHost host = mHost = new RadioHost(sServer, false, true);
        assertTrue("empty view", host.waitFor(() -> host.page("OnlineMainFragment") != null
                && RadioHost.texts(host.page("OnlineMainFragment").getView())
                        .startsWith("No network connection\nRetry\n")));
        // The list stays in the layout but invisible while the empty view shows.
        assertEquals(View.INVISIBLE, onlineList(host).getVisibility());

        // The network is restored before Retry is tapped, so the retry load can reach the server.
        host.setNetwork(true);
        host.page("OnlineMainFragment").getView()
                .findViewById(R.id.no_network_online_button_refresh).performClick();
        assertTrue("loaded", host.waitFor(() -> onlineList(host).getVisibility() == View.VISIBLE
                && onlineList(host).getCount() > 1));
        assertFalse(RadioHost.texts(host.page("OnlineMainFragment").getView()).contains("No network connection"));
    }

    @Test
    public void firstRetryAsksForTheNetworkAndLoadsOnceAllowed() throws Exception {
        // Network present but no consent yet, so the page holds back and shows the empty view.
        RadioHost host = mHost = new RadioHost(sServer, true, false);
        assertTrue("empty view", host.waitFor(() -> host.page("OnlineMainFragment") != null
                && RadioHost.texts(host.page("OnlineMainFragment").getView())
                        .equals("No network connection\nRetry\nFM radio\n")));

        host.page("OnlineMainFragment").getView()
                .findViewById(R.id.no_network_online_button_refresh).performClick();
        // Retry asks for consent first; the dialog's positive button grants it and the load then
        // runs.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue("loaded", host.waitFor(() -> onlineList(host).getVisibility() == View.VISIBLE
                && !RadioHost.texts(host.page("OnlineMainFragment").getView()).contains("No network")));
    }
}
