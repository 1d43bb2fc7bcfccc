/*
 * Each test builds a fresh FmHost with the stations on air and the saved frequency, drives the FM
 * screen through view clicks, menu items, dialogs or broadcasts, and then checks the local
 * service, the frequency text, the stored stations or the posted notifications. FmHost's click and
 * press idle the main looper for FmService.SEEK_MILLIS, so a seek started by the action has
 * finished before the asserts run. idleFor advances the looper clock so that timed work, such as
 * the recording clock and the sleep timer, fires within the test. Frequencies are passed in 100
 * kHz units, so 1017 is shown as "101.7".
 */
package com.miui.fmradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.miui.fmservice.FmService;
import com.miui.fmservice.IFmService;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FmRadioActivityTest {

    @Test
    public void powersOnAtSavedFrequencyAndOff() throws Exception {
        // An empty station string means nothing is on air, so only powering and showing the saved
        // frequency are checked here.
        FmHost host = new FmHost("", 1017);
        assertTrue(host.service.isFmOn());
        assertEquals("101.7", host.shownFrequency());
        assertTrue(host.screenOn());

        // The power button toggles the radio, and turning it off also hides the fm_screen view.
        host.click(R.id.btn_power);
        assertFalse(host.service.isFmOn());
        assertFalse(host.screenOn());
    }

    @Test
    public void seeksUpAndDownToStationsOnAir() throws Exception {
        // Starting at 95.0 MHz, seeking forward stops at the next station on air, 101.7. Seeking
        // back from 101.7 passes 95.0, which is not on air, and stops at 88.1.
        FmHost host = new FmHost("88.1,101.7,105.0", 950);
        host.click(R.id.btn_seekforward);
        assertEquals("101.7", host.shownFrequency());
        host.click(R.id.btn_seekback);
        assertEquals("88.1", host.shownFrequency());
        // The seek result is also saved as the current frequency, as 881 in 100 kHz units.
        assertEquals(881, StationItemHelper.getCurrentFrequency(host.app));
    }

    @Test
    public void stepsWrapAtBandEdges() throws Exception {
        // The start, 1080, is the top of the band, 108.0 MHz, so the wrap upward is reached in a
        // single step.
        FmHost host = new FmHost("", 1080);
        // Stepping forward past 108.0 wraps to 87.0. Stepping back from 87.0 wraps to 108.0, and
        // the next step back moves down 0.1 MHz to 107.9.
        host.click(R.id.btn_forward);
        assertEquals("87.0", host.shownFrequency());
        host.click(R.id.btn_back);
        assertEquals("108.0", host.shownFrequency());
        host.click(R.id.btn_back);
        assertEquals("107.9", host.shownFrequency());
    }

    @Test
    public void picksFrequency() throws Exception {
        FmHost host = new FmHost("", 876);
        // Tapping the frequency text opens a picker dialog with one NumberPicker for whole MHz and
        // one for the tenth, so 99 and 5 give 99.5.
        host.click(R.id.img_frequency);
        AlertDialog picker = FmHost.dialog();
        ((NumberPicker) picker.findViewById(R.id.number_mhz)).setValue(99);
        ((NumberPicker) picker.findViewById(R.id.number_khz)).setValue(5);
        host.press(picker, DialogInterface.BUTTON_POSITIVE);
        assertEquals("99.5", host.shownFrequency());
    }

    @Test
    public void savesCurrentStationToPresets() throws Exception {
        FmHost host = new FmHost("", 1017);
        // The save menu opens a dialog for the label and the favourite flag of the current
        // frequency. Both are stored for 1017, and the label also appears in the station name
        // view.
        host.menu(R.id.menu_save_station);
        AlertDialog edit = FmHost.dialog();
        ((EditText) edit.findViewById(R.id.station_label)).setText("News");
        ((CheckBox) edit.findViewById(R.id.station_favor_check)).setChecked(true);
        host.press(edit, DialogInterface.BUTTON_POSITIVE);

        StationItem item = StationItemHelper.getStationItemByFreq(host.app, 1017);
        assertEquals("News", item.label);
        assertTrue(item.favorite);
        assertEquals("News", ((TextView) host.activity.findViewById(R.id.tv_station_name)).getText());
    }

    @Test
    public void recordsToFileAndNotifiesIt() throws Exception {
        FmHost host = new FmHost("", 1017);
        // The recording time has to follow the looper clock: 90 s of idling must give at least
        // 90000 ms.
        host.menu(R.id.menu_record_start);
        assertTrue(host.service.isRecording());
        host.idleFor(90000);
        assertTrue(host.service.getRecordingTimeInMillis() >= 90000);

        host.menu(R.id.menu_record_stop);
        assertFalse(host.service.isRecording());
        NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The saved path is taken from the notification whose title starts with "Saved to ". When
        // several titles match, the last one wins.
        String saved = null;
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            String title = n.extras.getString(Notification.EXTRA_TITLE);
            if (title != null && title.startsWith("Saved to ")) {
                saved = title.substring("Saved to ".length());
            }
        }
        File file = new File(saved);
        assertTrue(file.exists());
        // The file must be in the record directory and its name must start with the shown
        // frequency, "FM 101.7_".
        assertEquals(new File(FmLocalService.RECORD_DIRECTORY_PATH), file.getParentFile());
        assertTrue(file.getName().startsWith("FM 101.7_"));
    }

    @Test
    public void sleepTimerStopsFmAndCancelKeepsItOn() throws Exception {
        FmHost host = new FmHost("", 1017);
        host.menu(R.id.menu_sleep);
        // The first sleep choice is the one the timings below use, 15 minutes. Cancelling it and
        // then idling the full 15 minutes has to leave FM on.
        shadowOf(FmHost.dialog()).clickOnItem(0);
        host.menu(R.id.menu_sleep_cancel);
        host.idleFor(15 * 60000);
        assertTrue(host.service.isFmOn());

        host.menu(R.id.menu_sleep);
        shadowOf(FmHost.dialog()).clickOnItem(0);
        assertTrue(host.service.isInSleepMode());
        // One second short of 15 minutes FM is still on, and the last second turns it off, which
        // pins the timer to exactly 15 minutes.
        host.idleFor(15 * 60000 - 1000);
        assertTrue(host.service.isFmOn());
        host.idleFor(1000);
        assertFalse(host.service.isFmOn());
    }

    @Test
    public void userTurnOffEndsSleepTimer() throws Exception {
        FmHost host = new FmHost("", 1017);
        host.menu(R.id.menu_sleep);
        shadowOf(FmHost.dialog()).clickOnItem(0);
        // Turning the radio off and on by hand has to drop the pending sleep timer, so FM survives
        // the full 15 minutes and sleep mode is reported off.
        host.click(R.id.btn_power);
        host.click(R.id.btn_power);
        host.idleFor(15 * 60000);
        assertTrue(host.service.isFmOn());
        assertFalse(host.service.isInSleepMode());
    }

    @Test
    public void switchesSpeakerAndHeadset() throws Exception {
        FmHost host = new FmHost("", 1017);
        ((AudioManager) host.app.getSystemService(Context.AUDIO_SERVICE)).setWiredHeadsetOn(true);
        host.app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        host.idle();

        // The tuner's own binder gives the IFmService view that reports the speaker state
        // directly.
        IFmService tuner = IFmService.Stub.asInterface(host.tuner.onBind(null));
        // With a headset plugged in, the output button switches between the speaker (audio path 2)
        // and the headset (path 1).
        host.click(R.id.btn_output_mode);
        assertTrue(tuner.isSpeakerPhoneOn());
        assertEquals(2, host.service.getAudioPath());
        host.click(R.id.btn_output_mode);
        assertFalse(tuner.isSpeakerPhoneOn());
        assertEquals(1, host.service.getAudioPath());
    }

    @Test
    public void withoutHeadsetListenersHearSpeakerPath() throws Exception {
        FmHost host = new FmHost("", 1017);
        final List<Object> paths = new ArrayList<Object>();
        // A dynamic Proxy stands in for the listener interface and records only the argument of
        // onFmAudioPathChanged. equals answers by identity, so the service can find this listener
        // in its list, and every other call returns null.
        host.service.registerFmStateListener((FmLocalService.FmStateListener) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] { FmLocalService.FmStateListener.class },
                new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        if (method.getName().equals("onFmAudioPathChanged")) {
                            paths.add(args[0]);
                        }
                        return method.getName().equals("equals") ? proxy == args[0] : null;
                    }
                }));
        // Without a headset, one click must report exactly one path change, to the speaker path 2.
        host.click(R.id.btn_output_mode);
        assertEquals(Arrays.asList((Object) 2), paths);
    }

    @Test
    public void mediaButtonsToggleAndSeek() throws Exception {
        // Starting at 95.0 MHz, play/pause turns FM off and then on again. Next seeks up to 101.7,
        // and previous seeks back down to 88.1.
        FmHost host = new FmHost("88.1,101.7", 950);
        pressMediaButton(host, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertFalse(host.service.isFmOn());
        pressMediaButton(host, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertTrue(host.service.isFmOn());
        pressMediaButton(host, KeyEvent.KEYCODE_MEDIA_NEXT);
        assertEquals("101.7", host.shownFrequency());
        pressMediaButton(host, KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        assertEquals("88.1", host.shownFrequency());
    }

    /**
     * Each press is sent as two broadcasts, key down and then key up, addressed to the app's own
     * package. The looper idles for a seek after each one, so a seek started by either key event
     * finishes before the next assert.
     */
    private static void pressMediaButton(FmHost host, int keyCode) {
        for (int action : new int[] { KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP }) {
            host.app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
                    .setPackage(host.app.getPackageName())
                    .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, keyCode)));
            host.idleFor(FmService.SEEK_MILLIS);
        }
    }
}
