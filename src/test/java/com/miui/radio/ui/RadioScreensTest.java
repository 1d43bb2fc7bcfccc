/*
 * Walks the online radio's screens from a freshly started RadioHost in each test, against one
 * backend started for the class from a catalogue whose first channel gains programs 4 to 25.
 * screen and page read the fragment in fragment_container and its view, and titleBar reads the
 * action bar's custom view. Every wait goes through waitUntil, which fails with the fragment, the
 * title bar and the page text, and waitForScreen also needs the right fragment type, a title bar
 * showing only the title, and at least one list item. The assertions compare page text as each
 * shown string followed by a newline.
 */
package com.miui.radio.ui;

import static com.miui.radio.ui.RadioHost.innerListOf;
import static com.miui.radio.ui.RadioHost.tapItem;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.miui.fmradio.R;
import com.miui.radio.content.RadioStore;
import com.miui.radio.data.CompleteData;
import com.miui.radio.data.UIFactory;
import com.miui.radio.download.HostDownloadManager;
import com.miui.radio.service.RadioPlaybackServiceTest;
import com.miui.radio.ui.view.LoopPagerAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import backend.BackendServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * The online radio's screens reached from the home page: category, all categories, the "more"
 * lists, the channel page, search and the web page of an activity banner, against the backend
 * stand-in, whose catalogue here gives 华语流行榜 25 programs, so that its page has a second page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {HostDownloadManager.class, RadioPlaybackServiceTest.HostToast.class})
public class RadioScreensTest {
    private static BackendServer sServer;

    @BeforeClass
    public static void startServer() throws Exception {
        // The catalogue is altered before the server starts: programs 4 to 25 are added to the
        // first channel's list, so 华语流行榜 has 25. For i = 4 this gives cp_id 10104, name 第4期 and
        // updatetime 1703600000; updatetime grows by 600000 a step, so 第25期 has the largest.
        sServer = RadioHost.startBackend(catalogue -> {
            JSONArray programs = catalogue.getJSONArray("channels").getJSONObject(0).getJSONArray("programs");
            for (int i = 4; i <= 25; i++) {
                JSONObject program = new JSONObject();
                program.put("cp_id", String.valueOf(10100 + i));
                program.put("name", "第" + i + "期");
                program.put("duration", 30);
                program.put("updatetime", 1701200000 + i * 600000);
                programs.add(program);
            }
        });
    }

    @AfterClass
    public static void stopServer() {
        sServer.stop();
    }

    private RadioHost mHost;

    @After
    public void leave() {
        mHost.close();
    }

    private RadioHost startLoaded() throws Exception {
        // Kept in the field so that leave closes it even when a wait in this method fails.
        RadioHost host = mHost = new RadioHost(sServer);
        // A list with more than one row counts as loaded, since the test needs rows past the
        // first.
        waitUntil(host, "home page loaded", () -> host.page("OnlineMainFragment") != null
                && homeList(host).getCount() > 1);
        return host;
    }

    private static Fragment screen(RadioHost host) {
        return host.activity.getFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private static View page(RadioHost host) {
        return screen(host).getView();
    }

    private static String titleBar(RadioHost host) {
        return RadioHost.texts(host.activity.getActionBar().getCustomView());
    }

    /** Waits until the condition holds, else fails with what the screen shows. */
    private static void waitUntil(RadioHost host, String what, BooleanSupplier condition) throws Exception {
        // On timeout the message carries the fragment's toString, the title bar text in brackets
        // and, when the page has a view, its text, so a failure shows where the navigation
        // stopped.
        if (!host.waitFor(condition)) {
            fail(what + ": " + screen(host) + " [" + titleBar(host) + "]\n"
                    + (page(host) == null ? "" : RadioHost.texts(page(host))));
        }
    }

    /** Waits for the screen of that class titled title, with its list loaded. */
    private static void waitForScreen(RadioHost host, Class<?> type, String title) throws Exception {
        // The title bar must read exactly the title plus a newline, so a title bar still showing
        // the earlier screen's text does not pass.
        waitUntil(host, title, () -> type.isInstance(screen(host)) && titleBar(host).equals(title + "\n")
                && page(host) != null && listItems(host) > 0);
    }

    private static void back(RadioHost host) {
        host.activity.getActionBar().getCustomView().findViewById(R.id.back_arrow).performClick();
    }

    /** Scrolls the list until the group titled title shows, and taps its "More". */
    private static void tapMore(RadioHost host, ListView list, String title) throws Exception {
        // A one-element array carries the found row out of the lambda, which cannot assign a local
        // variable.
        View[] row = new View[1];
        waitUntil(host, title, () -> {
            // Only rows laid out now are searched; each failed poll scrolls a third of the list's
            // height, so later polls see rows further down.
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView t = (TextView) list.getChildAt(i).findViewById(R.id.title);
                if (t != null && t.getText().toString().equals(title)) {
                    row[0] = list.getChildAt(i);
                    return true;
                }
            }
            list.scrollListBy(list.getHeight() / 3);
            return false;
        });
        // The option view in the group's header row is the one that opens its More list.
        row[0].findViewById(R.id.option).performClick();
    }

    private static void tapBanner(RadioHost host, String name) throws Exception {
        ViewPager pager = (ViewPager) page(host).findViewById(R.id.banner_viewpager_ex);
        View[] item = new View[1];
        waitUntil(host, name, () -> {
            for (int i = 0; i < pager.getChildCount(); i++) {
                if (RadioHost.texts(pager.getChildAt(i)).equals(name + "\n")) {
                    item[0] = pager.getChildAt(i);
                    return true;
                }
            }
            // Each failed poll pages the banner on by one, so the wait cycles through the items
            // until the one named shows.
            pager.setCurrentItem(pager.getCurrentItem() + 1);
            return false;
        });
        item[0].performClick();
    }

    /** The names of the banner's items. */
    private static String banner(RadioHost host) {
        LoopPagerAdapter<?> adapter = (LoopPagerAdapter<?>) ((ViewPager) page(host)
                .findViewById(R.id.banner_viewpager_ex)).getAdapter();
        List<String> names = new ArrayList<>();
        // Positions 1 through getActualCount() are read, so position 0 of the adapter is never
        // read.
        for (int i = 1; i <= adapter.getActualCount(); i++) {
            names.add(((CompleteData) adapter.getItem(i)).getName());
        }
        return names.toString();
    }

    private static ListView homeList(RadioHost host) {
        return (ListView) host.page("OnlineMainFragment").getView().findViewById(R.id.list);
    }

    private static int listItems(RadioHost host) {
        ListView list = (ListView) page(host).findViewById(R.id.list);
        // While the list has no adapter yet, there are no items, so waits that need items keep
        // polling.
        if (list.getAdapter() == null) {
            return 0;
        }
        // Header and footer rows are taken off: 22 rows with one header and one footer give 20
        // items.
        return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    @Test
    public void categoryPageShowsItsBannerAndRecommendationsAndMoreListsTheirChannels() throws Exception {
        RadioHost host = startLoaded();

        tapItem(innerListOf(homeList(host), "音乐"), "音乐");
        waitForScreen(host, CategoryFragment.class, "音乐");
        // the banner: the category's most listened channels; then one group a sub-category
        assertEquals("[华语流行榜, Late Night Jazz, Blues Road Trip]", banner(host));
        String category = RadioHost.texts(page(host));
        // Each group shows its sub-category's name, its More, then a channel with its latest
        // program.
        assertTrue(category, category.contains("\n流行\nMore\n华语流行榜\n第25期\n流行音乐日记\n"));
        assertTrue(category, category.contains("\nJazz & Blues\nMore\nLate Night Jazz\n"));

        tapMore(host, (ListView) page(host).findViewById(R.id.list), "流行");
        waitForScreen(host, ListMoreFragment.class, "流行");
        // Two channels belong to 流行 in this catalogue.
        assertEquals(2, listItems(host));
        assertTrue(RadioHost.texts(page(host)).startsWith("华语流行榜\n第25期\n流行音乐日记\n一首歌的诞生\n"));

        // an item of a type this version doesn't know opens as a category, with that category's page
        back(host);
        waitForScreen(host, CategoryFragment.class, "音乐");
        // The call gets no parent data and position 0, with an item whose type string is NewType.
        UIFactory.handleClickByData((CompleteData) null, new CompleteData("2", "有声书", "NewType", null), 0, host.activity);
        waitForScreen(host, CategoryFragment.class, "有声书");
        String other = RadioHost.texts(page(host));
        // 编辑推荐 must be absent, so the page is the category's own and not the home page's.
        assertTrue(other, other.contains("小说\nMore\n三国演义\n") && !other.contains("编辑推荐"));
    }

    @Test
    public void allCategoriesShowsATwoColumnGridWhoseTilesOpenTheirCategory() throws Exception {
        RadioHost host = startLoaded();

        tapItem(innerListOf(homeList(host), "全部分类"), "全部分类");
        // The grid must be set to two columns before its tiles are read.
        waitUntil(host, "", () -> screen(host) instanceof CategoryMoreFragment && page(host) != null
                && ((GridView) page(host).findViewById(R.id.list)).getNumColumns() == 2);
        assertEquals("全部分类\n", titleBar(host));
        GridView grid = (GridView) page(host).findViewById(R.id.list);
        // The grid's text must list exactly the two categories, in this order.
        waitUntil(host, "", () -> RadioHost.texts(grid).equals("音乐\n有声书\n"));

        tapItem(grid, "有声书");
        waitForScreen(host, CategoryFragment.class, "有声书");
        assertTrue(RadioHost.texts(page(host)).contains("小说\nMore\n三国演义\n"));
    }

    @Test
    public void moreListsShowRecommendationsTopicsAndTheLiveHotList() throws Exception {
        RadioHost host = startLoaded();

        tapMore(host, homeList(host), "编辑推荐");
        waitForScreen(host, ListMoreFragment.class, "编辑推荐");
        assertEquals(4, listItems(host));
        // The list opens with 三国演义 and its second episode, then 华语流行榜.
        assertTrue(RadioHost.texts(page(host)).startsWith("三国演义\n第二回 张翼德怒鞭督邮\n华语流行榜\n"));

        back(host);
        // After going back, the home list must be loaded again before the banner can be paged.
        waitUntil(host, "", () -> screen(host) instanceof RadioMainFragment && homeList(host).getCount() > 1);
        tapBanner(host, "深夜陪伴");
        waitForScreen(host, ListMoreFragment.class, "深夜陪伴");
        assertEquals(3, listItems(host));
        assertTrue(RadioHost.texts(page(host)).startsWith("Late Night Jazz\nRound Midnight\nBlues Road Trip\n"));

        back(host);
        waitUntil(host, "", () -> screen(host) instanceof RadioMainFragment && homeList(host).getCount() > 1);
        // 直播 opens a category page, and that page's own 热门电台 group opens the list.
        tapMore(host, homeList(host), "直播");
        waitForScreen(host, CategoryFragment.class, "直播");
        tapMore(host, (ListView) page(host).findViewById(R.id.list), "热门电台");
        waitForScreen(host, ListMoreFragment.class, "热门电台");
        assertEquals(3, listItems(host));
        // with what each station has on air now
        waitUntil(host, "", () -> RadioHost.texts(page(host)).contains("Classic FM\nOn air:"));
        assertTrue(RadioHost.texts(page(host)).contains("北京交通广播\n"));
    }

    @Test
    public void channelPageShowsItsProgramsPageByPageSharesFavouritesAndPlays() throws Exception {
        RadioHost host = startLoaded();

        tapItem(innerListOf(homeList(host), "华语流行榜"), "华语流行榜");
        // share at once, before the programs have come
        host.activity.getFragmentManager().executePendingTransactions();
        page(host).findViewById(R.id.operator_left).performClick();
        waitUntil(host, "", () -> "This channel has no program to share".equals(ShadowToast.getTextOfLatestToast()));

        waitForScreen(host, ChannelFragment.class, "华语流行榜");
        assertTrue(RadioHost.texts(page(host)).startsWith("每周华语流行新歌\nFavourite\n第一期：春天的歌\n"));
        // The channel has 25 programs, but only the first page of 20 is shown at first.
        assertEquals(20, listItems(host));

        page(host).findViewById(R.id.operator_left).performClick();
        Intent chooser = shadowOf(host.activity).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The whole share text is compared, the channel and first program ids included.
        assertEquals("Listen to 华语流行榜: http://radio.example/player?cid=101&ctype=VirtualChannel"
                + "&pid=1011&ptype=VirtualProgram&flag=1", share.getStringExtra(Intent.EXTRA_TEXT));

        page(host).findViewById(R.id.operator_middle).performClick();
        waitUntil(host, "", () -> RadioHost.texts(page(host)).startsWith("每周华语流行新歌\nUnfavourite\n"));
        // The favourite must also reach the content provider: the row for channel 101 of type
        // VirtualChannel gets a favorite_time above 0.
        try (Cursor c = host.app.getContentResolver().query(RadioStore.Channel.getItemUri("101"),
                new String[] {"favorite_time"}, "type = ?", new String[] {"VirtualChannel"}, null)) {
            assertTrue(c.moveToFirst() && c.getLong(0) > 0);
        }

        // a program plays the list from it; the next page, when it comes, joins what plays
        ListView list = (ListView) page(host).findViewById(R.id.list);
        tapItem(list, "第二期：夏夜晚风");
        waitUntil(host, "playing", () -> host.service.isPlaying()
                && "第二期：夏夜晚风".equals(host.service.getTrackName()));
        // The queue starts with the 20 programs loaded, positioned at the tapped second program.
        assertEquals(20, host.service.getQueueSize());
        assertEquals(1, host.service.getQueuePosition());
        waitUntil(host, "next page", () -> {
            // Scrolling a full list height each poll brings the list to its end and so loads the
            // next page, up to 25 items.
            list.scrollListBy(list.getHeight());
            return listItems(host) == 25;
        });
        waitUntil(host, "queue", () -> host.service.getQueueSize() == 25);
        // When the queue grows to 25, the playing position must stay at 1.
        assertEquals(1, host.service.getQueuePosition());

        // the channels like it: those of its sub-category
        page(host).findViewById(R.id.operator_right).performClick();
        waitForScreen(host, ListMoreFragment.class, "Channels like 华语流行榜");
        assertEquals(2, listItems(host));
        // Channels like it are those of its sub-category, the same two as under 流行.
        assertTrue(RadioHost.texts(page(host)).startsWith("华语流行榜\n第25期\n流行音乐日记\n"));
    }

    @Test
    public void searchSuggestsFindsAsTypedAndATapSendsTheClickAndOpensTheItem() throws Exception {
        RadioHost host = startLoaded();

        host.activity.getActionBar().getCustomView().findViewById(R.id.search_icon).performClick();
        waitUntil(host, "suggestions", () -> screen(host) instanceof RadioSearchMainFragment
                && RadioHost.texts(page(host)).startsWith("hot\n三国演义\n"));

        EditText edit = (EditText) host.activity.getActionBar().getCustomView().findViewById(R.id.search);
        edit.setText("jazz");
        // Typing alone runs the search; the text must show the query, then the channel and the
        // program found.
        waitUntil(host, "found as typed", () -> RadioHost.texts(page(host)).equals(
                "jazz\nLate Night Jazz\nRound Midnight\n"));
        // a page of what is found: 20 of the 25 programs
        edit.setText("期");
        // A query every program name matches fills one page of 20 of the 25 programs.
        waitUntil(host, "one page", () -> innerListOf(page(host), "第一期：春天的歌") != null
                && innerListOf(page(host), "第一期：春天的歌").getCount() == 20);
        edit.setText("road");
        // The search action runs the typed query at once; the text then repeats the query in a
        // second block.
        edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitUntil(host, "searched", () -> RadioHost.texts(page(host)).startsWith(
                "road\nBlues Road Trip\nCrossroads\nroad\nCrossroads\n"));

        // The click count is taken before the tap, so exactly one new click must arrive.
        int clicks = sServer.getClicks().size();
        tapItem(innerListOf(page(host), "Blues Road Trip"), "Blues Road Trip");
        waitForScreen(host, ChannelFragment.class, "Blues Road Trip");
        waitUntil(host, "click", () -> sServer.getClicks().size() == clicks + 1);
        // The click record must end with the channel's id 103 and its type VirtualChannel.
        assertTrue(sServer.getClicks().get(clicks), sServer.getClicks().get(clicks).endsWith(" 103 VirtualChannel"));
    }

    @Test
    public void programsFoundBySearchPlay() throws Exception {
        RadioHost host = startLoaded();
        host.activity.getActionBar().getCustomView().findViewById(R.id.search_icon).performClick();
        waitUntil(host, "search", () -> screen(host) instanceof RadioSearchMainFragment && page(host) != null);
        EditText edit = (EditText) host.activity.getActionBar().getCustomView().findViewById(R.id.search);

        // the second program found plays, and its channel's page opens
        edit.setText("第二");
        waitUntil(host, "", () -> page(host) != null && innerListOf(page(host), "第二回 张翼德怒鞭督邮") != null);
        tapItem(innerListOf(page(host), "第二回 张翼德怒鞭督邮"), "第二回 张翼德怒鞭督邮");
        // Playing a found program also opens its channel's page, titled 三国演义.
        waitForScreen(host, ChannelFragment.class, "三国演义");
        waitUntil(host, "playing", () -> host.service.isPlaying()
                && "第二回 张翼德怒鞭督邮".equals(host.service.getTrackName()));

        // a live program plays its station
        host.activity.getActionBar().getCustomView().findViewById(R.id.icon).performClick();
        waitUntil(host, "", () -> screen(host) instanceof RadioSearchMainFragment && page(host) != null);
        // The search field is fetched again from the title bar now that search shows once more.
        edit = (EditText) host.activity.getActionBar().getCustomView().findViewById(R.id.search);
        edit.setText("Concert");
        waitUntil(host, "", () -> innerListOf(page(host), "Afternoon Concert") != null);
        tapItem(innerListOf(page(host), "Afternoon Concert"), "Afternoon Concert");
        // Tapping a live program plays its station, 302 of type Channel, not a virtual channel.
        waitUntil(host, "station", () -> "302".equals(host.service.getChannelId())
                && "Channel".equals(host.service.getChannelType()) && host.service.isPlaying());
    }

    @Test
    public void anActivityBannerOpensItsWebPage() throws Exception {
        RadioHost host = startLoaded();

        tapBanner(host, "听书节");
        // resolveActivity confirms that WebViewActivity is declared, so the banner's intent can
        // start it.
        assertNotNull("declared", host.app.getPackageManager().resolveActivity(
                new Intent(host.app, WebViewActivity.class), 0));
        WebViewActivity web = host.open(WebViewActivity.class);
        // The web view must have loaded the address of the banner's activity.
        assertEquals("http://fm.service.example/activity/601",
                shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl());
    }
}
