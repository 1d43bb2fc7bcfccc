/*
 * Drives the older FM screen end to end under Robolectric through FMRadioMainHost. Each test
 * builds a fresh host with the stations on air and the saved last frequency. It then clicks, opens
 * menus or sends broadcasts, and checks the tuned frequency, the digits on screen, the station
 * table, toasts and the static state in FMRadioUtils. Frequencies are in kHz for the host's
 * constructor and for tunedFrequency, and are MHz text in shownFrequency and in typed input, so
 * 101700 pairs with "101.7". The host clears the FMRadioUtils statics before each test, because
 * they outlive each test's application.
 */
package com.miui.fmradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

/**
 * The shadows are the ones FMRadioMainHost needs for its audio system and view animations.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {HeadsetAudioSystem.class, PlatformViewAnimator.class})
public class FMRadioMainTest {

    // With nothing on air and 101700 saved, the constructor's wait for the first tune broadcast
    // means the radio has powered on at the saved frequency.
    @Test
    public void powersOnAtLastFrequency() throws Exception {
        FMRadioMainHost host = new FMRadioMainHost("", 101700);
        assertEquals(101700, host.tunedFrequency());
        assertEquals("101.7", host.shownFrequency());
        assertTrue(host.screenOn());
        assertTrue(host.activity.findViewById(R.id.btn_add).isEnabled());
        assertNotNull(shadowOf(host.service).getLastForegroundNotification());
    }

    // The first press of the on/off button mutes the radio and blanks the screen while scheduling
    // an alarm. A second of looper time passes before the second press, which must unmute, light
    // the screen again and leave no alarm scheduled.
    @Test
    public void mutesAndUnmutes() throws Exception {
        FMRadioMainHost host = new FMRadioMainHost("", 101700);
        host.click(R.id.btn_onoff);
        assertTrue(FMRadioUtils.isFMRadioMute());
        assertFalse(host.screenOn());
        ShadowAlarmManager alarms = shadowOf((AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE));
        assertNotNull(alarms.getNextScheduledAlarm());

        host.idleFor(1000);
        host.click(R.id.btn_onoff);
        assertFalse(FMRadioUtils.isFMRadioMute());
        assertTrue(host.screenOn());
        assertEquals(null, alarms.getNextScheduledAlarm());
    }

    // The seek lands on 88.1 above the saved 87.5. Once the switch-off timeout has turned the
    // radio off, the count of tune broadcasts is taken, so the wait below only passes on a new
    // tune. That tune must be to 88100, the frequency last shown, and not the saved 87500.
    @Test
    public void turnsOnAfterSwitchOffAtShownFrequency() throws Exception {
        FMRadioMainHost host = new FMRadioMainHost("88.1", 87500);
        host.click(R.id.btn_seekforward);
        host.click(R.id.btn_onoff);
        host.app.sendBroadcast(new Intent(FMRadioPlayerService.FM_SWITCH_OFF_TIMEOUT));
        host.idle();
        int tunes = host.broadcasts(FMRadioPlayerService.FM_TUNE_SUCCEED);

        host.click(R.id.btn_onoff);
        host.waitFor(() -> host.broadcasts(FMRadioPlayerService.FM_TUNE_SUCCEED) > tunes);
        assertEquals(88100, host.tunedFrequency());
        assertEquals("88.1", host.shownFrequency());
    }

    // A step adds or takes 100 kHz and wraps at the band edges: 107900 goes to 108000, then to
    // 87500, and stepping down from 87500 goes back to 108000.
    @Test
    public void stepsByPointOneAndWrapsAtBandEdges() throws Exception {
        FMRadioMainHost host = new FMRadioMainHost("", 107900);
        host.click(R.id.btn_add);
        assertEquals(108000, host.tunedFrequency());
        host.click(R.id.btn_add);
        assertEquals(87500, host.tunedFrequency());
        assertEquals("87.5", host.shownFrequency());
        host.click(R.id.btn_reduce);
        assertEquals(108000, host.tunedFrequency());
        assertEquals("108.0", host.shownFrequency());
    }

    // Seeks hop between the stations on air: 87.5 goes up to 88.1 and then 101.7, and down again
    // to 88.1. The next two seeks up pass 101.7 and then stop at the 108.0 band limit, and the
    // seek button stays enabled.
    @Test
    public void seeksToStationsOnAirAndStopsAtBandLimit() throws Exception {
        FMRadioMainHost host = new FMRadioMainHost("88.1,101.7", 87500);
        host.click(R.id.btn_seekforward);
        assertEquals("88.1", host.shownFrequency());
        host.click(R.id.btn_seekforward);
        assertEquals("101.7", host.shownFrequency());
        host.click(R.id.btn_seekbackward);
        assertEquals("88.1", host.shownFrequency());
        host.click(R.id.btn_seekforward);
        host.click(R.id.btn_seekforward);
        assertEquals("108.0", host.shownFrequency());
        assertTrue(host.activity.findViewById(R.id.btn_seekforward).isEnabled());
    }

    // Tapping the screen opens the frequency dialog, and "95.3" tunes to 95300. "120" is above
    // 108.0, so it shows the range toast and keeps the dialog open. The next entry reuses that
    // same dialog, and its malformed "9.5.3" gives the format toast and leaves the tuning at
    // 95300.
    @Test
    public void jumpsToTypedFrequencyAndRefusesWrongOnes() throws Exception {
        FMRadioMainHost host = new FMRadioMainHost("", 87500);
        host.click(R.id.fm_screen);
        host.enter(R.id.station_input, "95.3");
        assertEquals(95300, host.tunedFrequency());
        assertEquals("95.3", host.shownFrequency());

        host.click(R.id.fm_screen);
        host.enter(R.id.station_input, "120");
        assertEquals(host.activity.getString(R.string.frequency_out_of_range, "87.5", "108.0"),
                ShadowToast.getTextOfLatestToast());
        assertTrue(FmHost.dialog().isShowing());
        host.enter(R.id.station_input, "9.5.3");
        assertEquals(host.activity.getString(R.string.station_format_error),
                ShadowToast.getTextOfLatestToast());
        assertEquals(95300, host.tunedFrequency());
    }

    // The scan starts from 95.0 and ends on the broadcast for a seek that reached the limit. It
    // must find both stations, stored in order 88.1 then 101.7, report 2 in the toast and show the
    // list instead of the empty view.
    @Test
    public void scansIntoStationList() throws Exception {
        FMRadioMainHost host = new FMRadioMainHost("88.1,101.7", 95000);
        host.click(R.id.btn_stations_list);
        host.waitFor(() -> host.broadcasts(FMRadioPlayerService.FM_SEEK_SUCCEED_AND_REACHLIMIT) > 0);
        assertEquals("88.1, 101.7", host.stations());
        assertEquals(host.activity.getString(R.string.fmradio_found_station, 2),
                ShadowToast.getTextOfLatestToast());
        ListView list = (ListView) host.activity.findViewById(R.id.station_list_view);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(View.GONE, host.activity.findViewById(R.id.station_empty_view).getVisibility());
    }

    // Two stations are written straight into rows 0 and 1. Clicking list position 1 plays 101.7
    // and returns to the main screen, and the context menu's play on row 0 tunes 88100. It stores
    // "88100" and "1" as the last frequency and channel.
    @Test
    public void playsStationFromListAndKeepsItAsLast() throws Exception {
        FMRadioMainHost host = new FMRadioMainHost("", 87500);
        FMRadioUtils.saveToDB(host.app, 0, 88100, "Jazz");
        FMRadioUtils.saveToDB(host.app, 1, 101700, null);
        host.click(R.id.btn_stations_list);
        ListView list = (ListView) host.activity.findViewById(R.id.station_list_view);
        list.performItemClick(null, 1, 1);
        host.idle();
        assertEquals(101700, host.tunedFrequency());
        assertEquals("101.7", host.shownFrequency());
        assertEquals(View.VISIBLE, host.activity.findViewById(R.id.fm_main).getVisibility());

        host.click(R.id.btn_stations_list);
        host.contextMenu(R.string.menu_play, 0);
        assertEquals(88100, host.tunedFrequency());
        assertEquals("88100", host.saved("Last_Freq"));
        assertEquals("1", host.saved("Last_ChNum"));
        // The saved last frequency is read back as kHz when the screen comes back
        host.controller.pause().stop().restart();
        assertEquals("88.1", host.shownFrequency());
    }

    // The edit dialog opens filled with the row's name. A malformed frequency is refused with the
    // dialog kept open, and "99.9" then saves the new frequency together with the new name "Rock".
    // Deleting the only row and confirming empties the table and shows the empty view.
    @Test
    public void editsAndDeletesStation() throws Exception {
        FMRadioMainHost host = new FMRadioMainHost("", 87500);
        FMRadioUtils.saveToDB(host.app, 0, 88100, "Jazz");
        host.click(R.id.btn_stations_list);
        host.contextMenu(R.string.menu_edit, 0);
        AlertDialog dialog = FmHost.dialog();
        assertEquals("Jazz", ((EditText) dialog.findViewById(R.id.station_name)).getText().toString());
        ((EditText) dialog.findViewById(R.id.station_name)).setText("Rock");
        host.enter(R.id.station_frequency, "9.5.3");
        assertEquals(host.activity.getString(R.string.station_format_error), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        host.enter(R.id.station_frequency, "99.9");
        assertEquals("99.9 Rock", host.stations());
        assertEquals(host.activity.getString(R.string.toast_edit_station), ShadowToast.getTextOfLatestToast());

        host.contextMenu(R.string.menu_delete, 0);
        FmHost.dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.idle();
        assertEquals("", host.stations());
        assertEquals(View.VISIBLE, host.activity.findViewById(R.id.station_empty_view).getVisibility());
    }

    // A URI ending in a row id must reach only that row, both when read and when updated, so the
    // update counts 1 and row 0 keeps "Jazz".
    @Test
    public void providerReadsAndUpdatesOnlyTheStationOfAnIdUri() throws Exception {
        FMRadioMainHost host = new FMRadioMainHost("", 87500);
        FMRadioUtils.saveToDB(host.app, 0, 88100, "Jazz");
        FMRadioUtils.saveToDB(host.app, 1, 101700, "News");
        Uri second = ContentUris.withAppendedId(FMRadioUtils.CONTENT_URI, 1);
        try (Cursor c = host.app.getContentResolver().query(second, FMRadioUtils.PROJECTION, null, null, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals("News", c.getString(3));
        }
        ContentValues cv = new ContentValues();
        cv.put("CH_Name", "Rock");
        assertEquals(1, host.app.getContentResolver().update(second, cv, null, null));
        assertEquals("88.1 Jazz, 101.7 Rock", host.stations());
    }

    // From the main screen the dialog asks only for a name and saves it with the current 101.7,
    // which also fills the station-name label.
    @Test
    public void savesCurrentStation() throws Exception {
        FMRadioMainHost host = new FMRadioMainHost("", 101700);
        host.menu(FMRadioMain.SAVE_STATION_ID);
        host.enter(R.id.station_name, "News");
        assertEquals("101.7 News", host.stations());
        assertEquals("News", ((TextView) host.activity.findViewById(R.id.tv_station_name)).getText().toString());

        // in the list the new station's frequency is typed
        host.click(R.id.btn_stations_list);
        host.menu(FMRadioMain.SAVE_STATION_ID);
        host.enter(R.id.station_frequency, "9.5.3");
        assertEquals(host.activity.getString(R.string.station_format_error), ShadowToast.getTextOfLatestToast());
        assertTrue(FmHost.dialog().isShowing());
    }

    // The first pick of the sleep menu, once confirmed, shows the indicator and schedules the quit
    // action. A second pick cancels it without a dialog. The quit broadcast then finishes the
    // screen and sets the service status to -1.
    @Test
    public void sleepTimerSetCancelledAndQuits() throws Exception {
        FMRadioMainHost host = new FMRadioMainHost("", 101700);
        View indicator = host.activity.findViewById(R.id.iv_sleep_mode);
        host.menu(FMRadioMain.SLEEP_MODE_ID);
        FmHost.dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.idle();
        assertEquals(View.VISIBLE, indicator.getVisibility());
        ShadowAlarmManager alarms = shadowOf((AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE));
        assertEquals("com.miui.fmradio.quit",
                shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent().getAction());

        host.menu(FMRadioMain.SLEEP_MODE_ID);
        assertEquals(View.GONE, indicator.getVisibility());
        assertEquals(null, alarms.getNextScheduledAlarm());

        host.app.sendBroadcast(new Intent(FMRadioPlayerService.FMRADIO_QUIT));
        host.idle();
        assertTrue(host.activity.isFinishing());
        assertEquals(-1, FMRadioUtils.getFMServiceStatus());
    }

    // Each press of the output button flips the route between speaker and headset and swaps the
    // button's background to match.
    @Test
    public void switchesSpeakerAndHeadset() throws Exception {
        FMRadioMainHost host = new FMRadioMainHost("", 101700);
        View button = host.activity.findViewById(R.id.btn_output_mode);
        host.click(R.id.btn_output_mode);
        assertEquals(FMRadioPlayerService.ROUTE_SPEAKER, FMRadioUtils.getFMRadioAudioRouting());
        assertEquals(R.drawable.lound_speaker_mode, shadowOf(button.getBackground()).getCreatedFromResId());
        host.click(R.id.btn_output_mode);
        assertEquals(FMRadioPlayerService.ROUTE_HEADSET, FMRadioUtils.getFMRadioAudioRouting());
        assertEquals(R.drawable.ear_piece_mode, shadowOf(button.getBackground()).getCreatedFromResId());
    }

    // An off-hook call mutes at once. Unmuting is checked only after the call goes idle and four
    // seconds of looper time have passed.
    @Test
    public void callMutesAndItsEndUnmutes() throws Exception {
        FMRadioMainHost host = new FMRadioMainHost("", 101700);
        TelephonyManager phone = (TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        host.idle();
        assertTrue(FMRadioUtils.isFMRadioMute());
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        host.idleFor(4000);
        assertFalse(FMRadioUtils.isFMRadioMute());
    }
}
