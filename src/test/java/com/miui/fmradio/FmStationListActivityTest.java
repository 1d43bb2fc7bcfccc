/*
 * Opens the station list from the main screen through FmHost.openList and drives it: the automatic
 * scan when nothing is stored, cancelling a scan, tuning from a row, and the add, edit, favourite
 * and delete actions. A scan takes one SEEK_MILLIS for each seek, so the tests idle for a multiple
 * of it that covers one seek per station plus the final one. Rows are read back through the list's
 * adapter, and stored rows through StationItemHelper.
 */
package com.miui.fmradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ContextMenu;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListAdapter;

import com.miui.fmservice.FmService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class FmStationListActivityTest {

    @Test
    public void emptyListScansStationsOnAirThenTunesBack() throws Exception {
        // The list starts empty, so opening it scans. Five seek periods are enough to find all
        // three stations, which come back ordered by frequency (881 first, 1017 last). A toast
        // then gives the count, and the radio tunes back to 101.7, the frequency from before the
        // scan.
        FmHost host = new FmHost("88.1,95.5,101.7", 1017);
        FmStationListActivity list = host.openList();
        host.idleFor(5 * FmService.SEEK_MILLIS);

        ListAdapter adapter = list.getListView().getAdapter();
        assertEquals(3, adapter.getCount());
        assertEquals(881, ((StationItem) adapter.getItem(0)).frequency);
        assertEquals(1017, ((StationItem) adapter.getItem(2)).frequency);
        assertEquals("3 stations found", ShadowToast.getTextOfLatestToast());
        assertEquals("101.7", host.shownFrequency());
    }

    @Test
    public void listOpenedWithFmOffTurnsItOnAndScans() throws Exception {
        // The radio is turned off before the list opens. The list turns it back on and still finds
        // both stations within four seek periods.
        FmHost host = new FmHost("88.1,101.7", 1017);
        host.click(R.id.btn_power);
        FmStationListActivity list = host.openList();
        host.idleFor(4 * FmService.SEEK_MILLIS);

        assertEquals(2, list.getListView().getAdapter().getCount());
        assertTrue(host.service.isFmOn());
    }

    @Test
    public void cancelAbortsScan() throws Exception {
        FmHost host = new FmHost("88.1,95.5,101.7", 1017);
        FmStationListActivity list = host.openList();
        // After one seek period only 88.1 has been found, and the progress dialog's positive
        // button stops the scan there. The count toast then reads "1 stations found".
        host.idleFor(FmService.SEEK_MILLIS);
        AlertDialog progress = FmHost.dialog();
        host.press(progress, DialogInterface.BUTTON_POSITIVE);
        host.idleFor(5 * FmService.SEEK_MILLIS);

        assertFalse(progress.isShowing());
        assertEquals(1, list.getListView().getAdapter().getCount());
        assertEquals("1 stations found", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tunesFromList() throws Exception {
        // Two stored stations mean no scan runs. Row 1 is 101.7, so clicking it finishes the list
        // and starts FmRadioActivity. That intent is handed to the existing screen through
        // newIntent, the way the system brings the running screen forward.
        FmHost host = new FmHost("", 876);
        StationItemHelper.addOrUpdateSingleStation(host.app, 881, "A", false);
        StationItemHelper.addOrUpdateSingleStation(host.app, 1017, "B", false);
        FmStationListActivity list = host.openList();

        list.getListView().performItemClick(null, 1, 1);
        assertTrue(list.isFinishing());
        Intent back = shadowOf(list).getNextStartedActivity();
        assertEquals(FmRadioActivity.class.getName(), back.getComponent().getClassName());
        host.controller.newIntent(back);
        host.idle();
        assertEquals("101.7", host.shownFrequency());
    }

    @Test
    public void addsRenamesFavouritesAndDeletesStations() throws Exception {
        // One station is stored first. Adding 101.7 gives two rows ordered by frequency, so 101.7
        // is at position 1 for the edit.
        FmHost host = new FmHost("", 876);
        StationItemHelper.addOrUpdateSingleStation(host.app, 881, "A", false);
        FmStationListActivity list = host.openList();
        ListAdapter adapter = list.getListView().getAdapter();

        shadowOf(list).clickMenuItem(R.id.menu_new_station);
        AlertDialog add = FmHost.dialog();
        ((EditText) add.findViewById(R.id.station_freq)).setText("101.7");
        ((EditText) add.findViewById(R.id.station_label)).setText("Jazz");
        host.press(add, DialogInterface.BUTTON_POSITIVE);
        assertEquals(2, adapter.getCount());

        contextItem(list, R.id.menu_item_edit, 1);
        AlertDialog edit = FmHost.dialog();
        ((EditText) edit.findViewById(R.id.station_label)).setText("Jazz FM");
        host.press(edit, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Jazz FM", StationItemHelper.getStationItemByFreq(host.app, 1017).label);

        // After 101.7 is made a favourite it moves to position 0, ahead of 88.1. Unfavouriting it
        // at position 0 puts the rows back in frequency order, so the delete at position 0 removes
        // 88.1.
        contextItem(list, R.id.menu_item_favorite, 1);
        assertEquals("Added to presets", ShadowToast.getTextOfLatestToast());
        StationItem first = (StationItem) adapter.getItem(0);
        assertTrue(first.favorite && first.frequency == 1017);
        contextItem(list, R.id.menu_item_unfavorite, 0);
        assertEquals("Removed from presets", ShadowToast.getTextOfLatestToast());
        assertFalse(StationItemHelper.getStationItemByFreq(host.app, 1017).favorite);

        contextItem(list, R.id.menu_item_delete, 0);
        host.press(FmHost.dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, adapter.getCount());
        assertEquals(1017, ((StationItem) adapter.getItem(0)).frequency);

        // the stored rows match what the list shows
        ReflectionHelpers.setStaticField(StationItemHelper.class, "mStationItems", null);
        // With the cached list cleared, the count is read again from storage, so a delete that
        // reached only the cache would not give 1 here.
        assertEquals(1, StationItemHelper.getStationItemCount(host.app));
    }

    /**
     * Calls onContextItemSelected directly with a RoboMenuItem whose menu info points at the given
     * position. Both the position and the id are set to that position, and no target view is
     * given, so no long press is needed.
     */
    private static void contextItem(FmStationListActivity list, int id, final int position) {
        list.onContextItemSelected(new RoboMenuItem(id) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, position, position);
            }
        });
    }
}
