package com.miui.fmradio;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageSwitcher;
import android.widget.ImageView;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.util.ReflectionHelpers;

/**
 * What the device and the system do for the older FM screen under Robolectric: the chip's
 * stand-in library (stubs/native) with the given stations on air, FMRadioPlayerService bound as
 * the system binds it, and FMRadioMain started by an explicit intent. Tests that use it run with
 * HeadsetAudioSystem and PlatformViewAnimator as shadows.
 */
public class FMRadioMainHost {
    public final Application app = RuntimeEnvironment.getApplication();
    public final FMRadioPlayerService service;
    public final ActivityController<FMRadioMain> controller;
    public final FMRadioMain activity;

    /**
     * @param stations the stations on air in MHz, comma separated, e.g. "88.1,101.7"
     * @param lastFreq the saved last frequency in kHz, e.g. 101700
     */
    public FMRadioMainHost(String stations, int lastFreq) {
        System.setProperty("fm.stations", stations);
        // This process's statics outlive each test's application
        FMRadioUtils.sService = null;
        ReflectionHelpers.setStaticField(FMRadioUtils.class, "sConnectionMap", new HashMap<>());
        ContentValues cv = new ContentValues();
        cv.put("Last_Freq", lastFreq);
        app.getContentResolver().update(FMRadioUtils.SAVED_CONTENT_URI, cv, "_id=0", null);

        service = Robolectric.buildService(FMRadioPlayerService.class).create().get();
        Intent intent = new Intent(app, FMRadioPlayerService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, FMRadioPlayerService.class), service.onBind(intent));
        controller = Robolectric.buildActivity(FMRadioMain.class, new Intent(app, FMRadioMain.class))
                .setup();
        activity = controller.get();
        waitFor(() -> broadcasts(FMRadioPlayerService.FM_TUNE_SUCCEED) > 0);
    }

    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Runs the main looper, its clock going on, until the condition holds; power-on answers from
     * a background task.
     */
    public void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        idle();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            idleFor(100);
        }
    }

    public int broadcasts(String action) {
        int n = 0;
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(i.getAction())) {
                n++;
            }
        }
        return n;
    }

    /** The frequency in kHz of the newest tune or seek answer that the service broadcast. */
    public int tunedFrequency() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (sent.get(i).hasExtra("freq")) {
                return sent.get(i).getIntExtra("freq", 0);
            }
        }
        return 0;
    }

    public void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    public void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
        idle();
    }

    /** Chooses an item of the station list's context menu on the row at position. */
    public void contextMenu(int itemId, int position) {
        activity.onContextItemSelected(new RoboMenuItem(itemId) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, position, position);
            }
        });
        idle();
    }

    /** Types into a view of the latest dialog and presses its OK button. */
    public void enter(int id, String text) {
        AlertDialog dialog = FmHost.dialog();
        ((EditText) dialog.findViewById(id)).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** A column of the saved state's row. */
    public String saved(String column) {
        try (Cursor c = app.getContentResolver().query(FMRadioUtils.SAVED_CONTENT_URI,
                new String[] {column}, "_id=0", null, null)) {
            c.moveToFirst();
            return c.getString(0);
        }
    }

    /** The frequencies and names of the station list, e.g. "88.1 Jazz, 101.7". */
    public String stations() {
        StringBuilder list = new StringBuilder();
        try (Cursor c = app.getContentResolver().query(FMRadioUtils.CONTENT_URI,
                FMRadioUtils.PROJECTION, "CH_Freq <> ''", null, FMRadioUtils.SORT_ORDER)) {
            while (c.moveToNext()) {
                list.append(list.length() > 0 ? ", " : "").append(c.getString(2));
                if (c.getString(3).length() > 0) {
                    list.append(' ').append(c.getString(3));
                }
            }
        }
        return list.toString();
    }

    /** The frequency that the five digit switchers show, e.g. "101.7". */
    public String shownFrequency() {
        int[] ids = {R.id.Img_switcher1, R.id.Img_switcher2, R.id.Img_switcher3,
                R.id.Img_switcher4, R.id.Img_switcher5};
        StringBuilder shown = new StringBuilder();
        for (int id : ids) {
            ImageSwitcher switcher = (ImageSwitcher) activity.findViewById(id);
            if (switcher.getVisibility() != View.VISIBLE) {
                continue;
            }
            Drawable d = ((ImageView) switcher.getCurrentView()).getDrawable();
            String name = app.getResources().getResourceEntryName(
                    shadowOf(d).getCreatedFromResId());
            shown.append(name.equals("fm_number_point") ? "." : name.substring("fm_number_".length()));
        }
        return shown.toString();
    }

    public boolean screenOn() {
        return activity.findViewById(R.id.fm_screen).getVisibility() == View.VISIBLE;
    }
}
