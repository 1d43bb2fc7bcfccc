package com.miui.radio.utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.os.Looper;

import com.miui.radio.content.RadioStore;
import com.miui.radio.data.CompleteData;
import com.miui.radio.loader.FavoriteChannelUpdateLoader;
import com.miui.radio.ui.adapter.GroupAdapter;
import com.miui.radio.ui.base.BaseActivity;

import backend.BackendServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FavoriteTest {

    private static long favoriteTime(String id) {
        return RadioUtil.safeQuery(RadioStore.Channel.getItemUri(id), new String[] {"favorite_time"},
                null, null, null, new RadioUtil.QueryHandler<Long>() {
                    @Override
                    public Long handle(Cursor cursor) {
                        return cursor.moveToFirst() ? cursor.getLong(0) : -1L;
                    }
                });
    }

    private static void waitFor(List<Boolean> states, int count) throws InterruptedException {
        for (int i = 0; i < 300 && states.size() < count; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(count, states.size());
    }

    @Test
    public void favouriteAndUnfavouriteAChannel() throws InterruptedException {
        CompleteData channel = new CompleteData("41", "Jazz", "VirtualChannel", null);
        final List<Boolean> states = new ArrayList<>();
        Favorite favorite = new Favorite();
        favorite.setListener(states::add);

        favorite.changeState(channel);
        waitFor(states, 1);
        assertEquals(true, states.get(0));
        assertEquals(true, favoriteTime("41") > 0);

        favorite.changeState(channel);
        waitFor(states, 2);
        assertEquals(false, states.get(1));
        assertEquals(0L, favoriteTime("41"));

        favorite.refresh(channel);
        waitFor(states, 3);
        assertEquals(false, states.get(2));
    }

    @Test
    public void favouriteThatTheServerUpdatedIsMarked() throws Exception {
        // The backend stand-in with one channel, its latest program from 1700000000.
        File catalogue = File.createTempFile("catalogue", ".json");
        Files.write(catalogue.toPath(), ("{\"bitrates\": [24], \"categories\": [{\"cp_id\": \"5\","
                + " \"name\": \"c\", \"subcategories\": [{\"cp_id\": \"51\", \"name\": \"s\"}]}],"
                + " \"channels\": [{\"cp_id\": \"501\", \"name\": \"Jazz\", \"subcategory\": \"51\","
                + " \"programs\": [{\"cp_id\": \"5011\", \"name\": \"p\", \"duration\": 1,"
                + " \"updatetime\": 1700000000}]}]}").getBytes(StandardCharsets.UTF_8));
        BackendServer server = new BackendServer(catalogue);
        server.start(0);
        try {
            Context context = ApplicationHelper.instance().getContext();
            PreferenceCache.setPrefAsString(context, PreferenceCache.PREF_BACKEND_HOST, server.getHost());
            CompleteData channel = new CompleteData("501", "Jazz", "VirtualChannel", null);
            channel.setUpdatetime(1600000000);
            channel.saveOrUpdate(true, true, false);

            // LocalMainFragment's favourites list
            GroupAdapter adapter = new GroupAdapter(
                    Robolectric.buildActivity(BaseActivity.class).create().get(), null);
            CompleteData group = new CompleteData();
            group.setSubList(new ArrayList<>(List.of(channel)));
            adapter.swapData(group);
            final List<Boolean> shown = new ArrayList<>();
            FavoriteChannelUpdateLoader.loadChannels(adapter, () -> shown.add(true));
            waitFor(shown, 1);

            assertEquals(1700000000L, channel.getUpdatetime());
            assertEquals(Integer.valueOf(1), RadioUtil.safeQuery(RadioStore.Channel.getItemUri("501"),
                    new String[] {"is_updated"}, null, null, null, cursor -> {
                        cursor.moveToFirst();
                        return cursor.getInt(0);
                    }));
        } finally {
            server.stop();
        }
    }
}
