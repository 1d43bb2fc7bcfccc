package com.miui.radio.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.miui.radio.content.RadioStore;
import com.miui.radio.data.CompleteData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * History and favourites: the queries of HistoryFragment and LocalMainFragment through
 * GroupCursorLoader.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupCursorLoaderTest {

    private static List<CompleteData> start(GroupCursorLoader loader) {
        final List<CompleteData> results = new ArrayList<>();
        loader.registerListener(0, (l, group) -> results.add(group));
        loader.startLoading();
        return results;
    }

    private static void waitFor(List<CompleteData> results, int count) throws InterruptedException {
        for (int i = 0; i < 300 && results.size() < count; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(count, results.size());
    }

    @Test
    public void playedChannelIsHistoryAndFavouritesFollowChanges() throws InterruptedException {
        Context context = RuntimeEnvironment.getApplication();
        CompleteData played = new CompleteData("31", "Played", "VirtualChannel", null);
        // what UIFactory does for the group it plays
        played.saveOrUpdate(false, true, true);

        List<CompleteData> history = start(new GroupCursorLoader(context, RadioStore.Channel.URI,
                null, "access_time > 0", null, "access_time DESC"));
        List<CompleteData> favourites = start(new GroupCursorLoader(context, RadioStore.Channel.URI,
                null, "favorite_time > 0", null, "favorite_time DESC"));
        waitFor(history, 1);
        waitFor(favourites, 1);
        List<CompleteData> rows = history.get(0).getSubList();
        assertEquals(1, rows.size());
        assertEquals("Played", rows.get(0).getName());
        assertTrue(rows.get(0).isChannel());
        assertTrue(favourites.get(0).getSubList().isEmpty());

        new CompleteData("32", "Liked", "VirtualChannel", null).saveOrUpdate(true, true, false);
        waitFor(favourites, 2);
        assertEquals("Liked", ((CompleteData) favourites.get(1).getSubList().get(0)).getName());
    }
}
