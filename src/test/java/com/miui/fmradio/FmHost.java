package com.miui.fmradio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import com.miui.fmservice.FmService;
import com.miui.fmservice.FmServiceManager;

import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

/**
 * What the device and the system do for the FM screen under Robolectric: the tuner stand-in with
 * the given stations on air, mounted storage with room to record, the two services bound as the
 * system binds them, and FmRadioActivity started as the launcher starts it.
 */
public class FmHost {
    public final Application app = RuntimeEnvironment.getApplication();
    public final FmService tuner;
    public final FmLocalService service;
    public final ActivityController<? extends Activity> controller;
    public final FmRadioActivity activity;

    /**
     * @param stations the stations on air in MHz, comma separated, e.g. "88.1,101.7"
     * @param savedFreq the saved frequency in 100 kHz units, e.g. 1017
     */
    public FmHost(String stations, int savedFreq) throws Exception {
        System.setProperty(FmService.PROPERTY_STATIONS, stations);
        // This process's statics outlive each test's application
        ReflectionHelpers.setStaticField(FmServiceManager.class, "sInstance", null);
        ReflectionHelpers.setStaticField(StationItemHelper.class, "mStationItems", null);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        StationItemHelper.setCurrentFrequency(app, savedFreq);

        tuner = Robolectric.buildService(FmService.class).create().get();
        service = Robolectric.buildService(FmLocalService.class).create().get();
        bind(FmService.class, tuner);
        bind(FmLocalService.class, service);

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().resolveActivity(launcher, 0);
        Class<? extends Activity> screen = Class.forName(info.activityInfo.name)
                .asSubclass(Activity.class);
        controller = Robolectric.buildActivity(screen, launcher).setup();
        activity = (FmRadioActivity) controller.get();
        idle();
    }

    private void bind(Class<?> cls, android.app.Service s) {
        Intent intent = new Intent(app, cls);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, cls), s.onBind(intent));
    }

    /** Opens the station list from the screen's list button, as the system starts it. */
    public FmStationListActivity openList() throws Exception {
        click(R.id.btn_stations_list);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class);
        FmStationListActivity list = (FmStationListActivity) Robolectric.buildActivity(cls, intent)
                .setup().get();
        idle();
        return list;
    }

    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Clicks a view of the screen and lets the tuner answer, seeks included. */
    public void click(int id) {
        activity.findViewById(id).performClick();
        idleFor(FmService.SEEK_MILLIS);
    }

    public void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
        idle();
    }

    public String shownFrequency() {
        return ((android.widget.TextView) activity.findViewById(R.id.img_frequency)).getText()
                .toString().trim();
    }

    public boolean screenOn() {
        return activity.findViewById(R.id.fm_screen).getVisibility() == View.VISIBLE;
    }

    public static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    public void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idleFor(FmService.SEEK_MILLIS);
    }
}
