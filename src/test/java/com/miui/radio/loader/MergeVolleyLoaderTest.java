package com.miui.radio.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Loader;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.miui.radio.data.CompleteData;
import com.miui.radio.data.MediaInfo;
import com.miui.radio.utils.ApplicationHelper;
import com.miui.radio.utils.PreferenceCache;

import backend.BackendServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The online radio's pages, loaded through MergeVolleyLoader and VolleyRequestFactory from the
 * backend stand-in, which the backend host setting points the app at.
 */
@RunWith(RobolectricTestRunner.class)
public class MergeVolleyLoaderTest {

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
        PreferenceCache.setPrefAsString(ApplicationHelper.instance().getContext(),
                PreferenceCache.PREF_BACKEND_HOST, sServer.getHost());
    }

    /**
     * Starts (or, with next, pages on) the loader and returns its last result once no more come:
     * a page can be delivered twice, from the cached index config and then from the server's.
     */
    private static List<CompleteData> load(MergeVolleyLoader loader, boolean next) throws InterruptedException {
        final List<List<CompleteData>> results = new ArrayList<>();
        Loader.OnLoadCompleteListener<List<CompleteData>> listener = (l, data) -> results.add(data);
        loader.registerListener(0, listener);
        if (next) {
            loader.loadNextPage();
        } else {
            loader.startLoading();
        }
        int quiet = 0;
        for (int i = 0; i < 500 && (results.isEmpty() || quiet < 30); i++) {
            int count = results.size();
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
            quiet = results.size() == count ? quiet + 1 : 0;
        }
        loader.unregisterListener(listener);
        assertTrue("no result", !results.isEmpty());
        return results.get(results.size() - 1);
    }

    private static List<String> types(List<CompleteData> groups) {
        List<String> types = new ArrayList<>();
        for (CompleteData group : groups) {
            types.add(group.getType());
        }
        return types;
    }

    private static List<String> names(List<CompleteData> items) {
        List<String> names = new ArrayList<>();
        for (CompleteData item : items) {
            names.add(item.getName());
        }
        return names;
    }

    /** The hot-list items, one a group. */
    private static List<String> hotList(List<CompleteData> groups) {
        List<String> names = new ArrayList<>();
        for (CompleteData group : groups) {
            if ("hotlist".equals(group.getType())) {
                names.addAll(names((List<CompleteData>) group.getSubList()));
            }
        }
        return names;
    }

    private static CompleteData data(String id, String type) {
        CompleteData data = new CompleteData();
        data.setCp_id(id);
        data.setType(type);
        return data;
    }

    @Test
    public void homePageGivesBannerCategoriesConfigGroupsAndHotList() throws Exception {
        CompleteData home = new CompleteData();
        home.getPagingProvider().setPageSize(2);
        List<CompleteData> groups = load(new MergeVolleyLoader(0, home), false);

        assertEquals(List.of("banner", "categoryList", "Button_FM", "recommend", "live", "topic", "hotlist", "hotlist"),
                types(groups));
        assertEquals(List.of("三国演义", "深夜陪伴", "听书节", "音乐"), names(groups.get(0).getSubList()));
        assertEquals(List.of("音乐", "有声书", "全部分类"), names(groups.get(1).getSubList()));
        assertEquals(List.of("三国演义", "华语流行榜", "Late Night Jazz"), names(groups.get(3).getSubList()));
        assertEquals(List.of("中国之声", "Classic FM"), names(groups.get(4).getSubList()));
        assertEquals(List.of("三国演义", "华语流行榜"), hotList(groups));
        assertEquals("Hot", groups.get(6).getTitle());
        assertEquals(6, home.getPagingProvider().getTotal());
    }

    @Test
    public void homeNextPageAddsTheNextHotListItems() throws Exception {
        CompleteData home = new CompleteData();
        home.getPagingProvider().setPageSize(2);
        MergeVolleyLoader loader = new MergeVolleyLoader(0, home);
        load(loader, false);
        List<CompleteData> groups = load(loader, true);

        // The config groups keep their places; the hot list grows at the end.
        assertEquals(List.of("banner", "categoryList", "Button_FM", "recommend", "live", "topic",
                "hotlist", "hotlist", "hotlist", "hotlist"), types(groups));
        assertEquals(List.of("三国演义", "华语流行榜", "Late Night Jazz", "经典相声精选"), hotList(groups));
        assertEquals(2, home.getPagingProvider().getPageNumber());
    }

    @Test
    public void categoryPageGivesItsBannerAndSubCategoryGroups() throws Exception {
        List<CompleteData> groups = load(new MergeVolleyLoader(2, data("1", "Category")), false);

        assertEquals(List.of("banner", "SubCategory", "SubCategory"), types(groups));
        assertEquals(List.of("流行", "Jazz & Blues"), names(groups.subList(1, 3)));
        assertEquals(List.of("Late Night Jazz", "Blues Road Trip"), names(groups.get(2).getSubList()));
    }

    @Test
    public void categoryMoreListsAllCategories() throws Exception {
        List<CompleteData> groups = load(new MergeVolleyLoader(3, data(null, "categoryList")), false);

        assertEquals(List.of("more"), types(groups));
        assertEquals(List.of("音乐", "有声书"), names(groups.get(0).getSubList()));
    }

    @Test
    public void channelPageListsItsProgramsWithTheirAudio() throws Exception {
        CompleteData channel = data("101", "VirtualChannel");
        List<CompleteData> groups = load(new MergeVolleyLoader(4, channel), false);

        assertEquals(List.of("VirtualChannel"), types(groups));
        List<CompleteData> programs = groups.get(0).getSubList();
        assertEquals(List.of("第一期：春天的歌", "第二期：夏夜晚风", "第三期：秋日私语"), names(programs));
        MediaInfo info = JSON.parseObject(programs.get(0).getMediainfo(), MediaInfo.class);
        info.sortBitrateUrl();
        assertEquals("/od/1011/64.mp3", info.bitrates_url.get(0).path);
        assertEquals(3, channel.getPagingProvider().getTotal());
    }

    @Test
    public void liveStationGivesTodaysSchedule() throws Exception {
        int day = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1;
        day = day == 0 ? 7 : day;
        List<CompleteData> groups = load(new MergeVolleyLoader(4, data("301", "Channel")), false);

        assertEquals(List.of("Channel"), types(groups));
        List<CompleteData> programs = groups.get(0).getSubList();
        assertEquals(List.of("新闻和报纸摘要", day >= 6 ? "周末大讲堂" : "新闻纵横", "午间音乐", "晚间新闻"), names(programs));
        for (CompleteData program : programs) {
            assertEquals(day, program.getDayofweek());
        }
        assertEquals("09:00", programs.get(1).getBroadcasttime());
    }

    @Test
    public void searchGivesOnlyItemsMatchingTheKeyword() throws Exception {
        CompleteData search = new CompleteData();
        search.setSearchSubUrl("search?q=" + URLEncoder.encode("流行", "UTF-8"));
        List<CompleteData> groups = load(new MergeVolleyLoader(12, search), false);

        assertEquals(List.of("SearchChannelList"), types(groups));
        assertEquals(List.of("华语流行榜", "流行音乐日记"), names(groups.get(0).getSubList()));
        assertNotNull(groups.get(0).getSession());
    }

    @Test
    public void pageAnsweredWithAnErrorGivesNull() throws Exception {
        CompleteData channel = data("missing", "VirtualChannel");
        MergeVolleyLoader loader = new MergeVolleyLoader(4, channel);

        assertNull(load(loader, true));
        assertEquals(1, channel.getPagingProvider().getPageNumber());
    }
}
