/*
 * Exercises the channel, program and download tables through RadioUtil's insert, query, update and
 * delete helpers, checking the rows that come back. It also checks the URI wrappers for a row
 * limit, distinct, group-by and observer notification. Row contents are read with names, which
 * sorts by the column it reads. Notifications are compared as lists of URIs taken from
 * Robolectric's content resolver shadow.
 */
package com.miui.radio.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.miui.radio.utils.ApplicationHelper;
import com.miui.radio.utils.RadioUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The radio provider (authority com.miui.radio) as the app reaches it, through RadioUtil's safe
 * calls.
 */
@RunWith(RobolectricTestRunner.class)
public class RadioProviderTest {

    /**
     * Builds a row from the three columns the channel and program tables take: cp_id, type and
     * name.
     */
    private static ContentValues row(String id, String type, String name) {
        ContentValues values = new ContentValues();
        values.put("cp_id", id);
        values.put("type", type);
        values.put("name", name);
        return values;
    }

    /**
     * The queried column is also the sort order, so the results come back ordered by value, e.g.
     * "a", "b", "d". safeQuery passes the handler's list through, and the null assert below shows
     * it gives null when the provider refuses the URI.
     */
    private static List<String> names(Uri uri, String column, String selection, String... args) {
        return RadioUtil.safeQuery(uri, new String[] {column}, selection, args, column,
                new RadioUtil.QueryHandler<List<String>>() {
                    @Override
                    public List<String> handle(Cursor cursor) {
                        List<String> list = new ArrayList<>();
                        while (cursor.moveToNext()) {
                            list.add(cursor.getString(0));
                        }
                        return list;
                    }
                });
    }

    @Test
    public void channelProgramAndDownloadRowsWithTheUriParameters() {
        Uri channels = RadioStore.Channel.URI;
        assertNotNull(RadioUtil.safeInsert(channels, row("11", "Channel", "a")));
        RadioUtil.safeInsert(channels, row("12", "Channel", "b"));
        RadioUtil.safeInsert(channels, row("13", "VirtualChannel", "c"));
        // the same key (cp_id, type) replaces the row
        RadioUtil.safeInsert(channels, row("13", "VirtualChannel", "d"));

        // The replacing insert for 13 drops "c", so three names remain.
        assertEquals(List.of("a", "b", "d"), names(channels, "name", null));
        // The limit of 1 keeps only the first row of the name ordering, "a".
        assertEquals(List.of("a"), names(RadioUtil.getLimitUri(channels, 1), "name", null));
        // distinct set to "true" and group-by on type both fold the three rows into their two
        // types.
        assertEquals(List.of("Channel", "VirtualChannel"),
                names(RadioStoreBase.wrapWithDistinct(channels, "true"), "type", null));
        assertEquals(List.of("Channel", "VirtualChannel"),
                names(RadioStoreBase.wrapWithGroupBy(channels, "type"), "type", null));

        ContentValues favourite = new ContentValues();
        favourite.put("favorite_time", 5);
        // The item URI picks cp_id 12 and the selection picks the type, so exactly one row is
        // updated. Afterwards only "b" has a positive favorite_time.
        assertEquals(1, RadioUtil.safeUpdate(RadioStore.Channel.getItemUri("12"), favourite,
                "type = ?", new String[] {"Channel"}));
        assertEquals(List.of("b"), names(channels, "name", "favorite_time > 0"));
        // Deleting the item URI for 11 removes one row, leaving "b" and "d".
        assertEquals(1, RadioUtil.safeDelete(RadioStore.Channel.getItemUri("11"), null, null));
        assertEquals(List.of("b", "d"), names(channels, "name", null));
        // a query the provider refuses gives null, not an exception
        assertNull(names(Uri.parse("content://com.miui.radio/none"), "name", null));

        RadioUtil.safeInsert(RadioStore.Program.URI, row("21", "VirtualProgram", "p"));
        assertEquals(List.of("p"), names(RadioStore.Program.getItemUri("21"), "name", null));

        ContentValues download = new ContentValues();
        // A download key joins cp_id, type and bitrate with '$'. The numeric id 7 is read back as
        // the string "7" because the handler uses getString.
        download.put("key", "21$VirtualProgram$64");
        download.put("id", 7);
        RadioUtil.safeInsert(RadioStore.Download.URI, download);
        assertEquals(List.of("7"), names(RadioStore.Download.URI, "id", "key = ?",
                "21$VirtualProgram$64"));

        // should_notify=false keeps observers from hearing of a change
        List<Uri> before = notified();
        // The wrapped insert must leave the list of notified URIs unchanged, while a plain insert
        // must add exactly one entry.
        RadioUtil.safeInsert(RadioStoreBase.wrapWithNotify(channels, false), row("14", "Channel", "e"));
        assertEquals(before, notified());
        RadioUtil.safeInsert(channels, row("15", "Channel", "f"));
        assertEquals(before.size() + 1, notified().size());
    }

    /**
     * Reads, in order, every URI the app context's resolver has been told about.
     */
    private static List<Uri> notified() {
        List<Uri> uris = new ArrayList<>();
        for (org.robolectric.shadows.ShadowContentResolver.NotifiedUri n : shadowOf(
                ApplicationHelper.instance().getContext().getContentResolver()).getNotifiedUris()) {
            uris.add(n.uri);
        }
        return uris;
    }
}
