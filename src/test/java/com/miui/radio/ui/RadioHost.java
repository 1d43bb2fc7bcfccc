package com.miui.radio.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.android.volley.RequestQueue;
import com.miui.radio.data.CompleteData;
import com.miui.radio.service.RadioPlaybackService;
import com.miui.radio.ui.view.NonScrollableGridView;
import com.miui.radio.ui.view.NonScrollableListView;
import com.miui.radio.utils.PreferenceCache;
import com.miui.radio.utils.QTHost;
import com.miui.radio.utils.volley.VolleyHelper;
import com.xiaomi.music.network.NetworkUtil;

import fm.qingting.sdk.mediacenter.MediaCenter;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import backend.BackendServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * What the user and the system do for the online radio under Robolectric: the network and the
 * user's consent to use it, the backend setting and the stream-host lookup pointed at the backend
 * stand-in, the platform player given the length of what it opens, the playback service bound as
 * the system binds it, and RadioMainActivity started as the launcher starts it.
 */
public class RadioHost implements AutoCloseable {
    public final Application app = RuntimeEnvironment.getApplication();
    public final RadioPlaybackService service;
    public final ActivityController<? extends Activity> controller;
    public final RadioMainActivity activity;
    private final ArrayList<ActivityController<? extends Activity>> mOpened = new ArrayList<>();
    private Canvas mFrame;

    /** Starts the backend stand-in on its catalogue as the given step changes it. */
    public static BackendServer startBackend(Consumer<JSONObject> change) throws IOException {
        JSONObject catalogue = JSON.parseObject(new String(
                Files.readAllBytes(BackendServer.CATALOGUE.toPath()), StandardCharsets.UTF_8));
        change.accept(catalogue);
        File file = File.createTempFile("catalogue", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), catalogue.toJSONString().getBytes(StandardCharsets.UTF_8));
        BackendServer server = new BackendServer(file);
        server.start(0);
        return server;
    }

    public RadioHost(BackendServer server) throws Exception {
        this(server, true, true);
    }

    /**
     * @param online a Wi-Fi network, or none
     * @param consented whether the user has allowed the online radio the network before
     */
    public RadioHost(BackendServer server, boolean online, boolean consented) throws Exception {
        resetStatics();
        setNetwork(online);
        if (consented) {
            PreferenceCache.setPrefAsBoolean(app, PreferenceCache.PREF_ENABLE_CTA_ALERT_DIALOG, false);
            NetworkUtil.setNetworkAllow(app, true);
        }
        PreferenceCache.setPrefAsString(app, PreferenceCache.PREF_BACKEND_HOST, server.getHost());
        System.setProperty(MediaCenter.PROPERTY_HOST, server.getHost());
        // The platform player's part: a stream plays for a minute
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));

        service = Robolectric.buildService(RadioPlaybackService.class).create().get();
        Intent bind = new Intent(app, RadioPlaybackService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, RadioPlaybackService.class), service.onBind(bind));

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        Class<? extends Activity> screen = null;
        for (ResolveInfo info : app.getPackageManager().queryIntentActivities(launcher, 0)) {
            if (info.activityInfo.name.equals(RadioMainActivity.class.getName())) {
                screen = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
            }
        }
        controller = Robolectric.buildActivity(screen, launcher).setup();
        activity = (RadioMainActivity) controller.get();
    }

    /**
     * This process's statics outlive each test's application. The request queue goes too: a
     * response it had posted to the main looper when a test ended is dropped with the looper's
     * queue, and the request, never finished, would hold back every later one with its URL.
     */
    private static void resetStatics() {
        RequestQueue queue = ReflectionHelpers.getStaticField(VolleyHelper.class, "sSingleQueue");
        if (queue != null) {
            queue.stop();
            ReflectionHelpers.setStaticField(VolleyHelper.class, "sSingleQueue", null);
        }
        ReflectionHelpers.setStaticField(PreferenceCache.class, "sHolder", null);
        ReflectionHelpers.setStaticField(PreferenceCache.class, "sCacheHolder", null);
        ReflectionHelpers.setStaticField(QTHost.class, "LIVE_CHANNEL_PLAY_HOST", null);
        ReflectionHelpers.setStaticField(QTHost.class, "VIRTUAL_CHANNEL_PLAY_HOST", null);
    }

    /** The user leaves: the screen and the service end, so that nothing plays on. */
    @Override
    public void close() {
        for (int i = mOpened.size() - 1; i >= 0; i--) {
            mOpened.get(i).pause().stop().destroy();
        }
        controller.pause().stop().destroy();
        service.onDestroy();
        resetStatics();
    }

    /**
     * Starts the screen that the app last asked the system to start, as the system starts it, and
     * draws it from then on.
     */
    public <T extends Activity> T open(Class<T> screen) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        if (intent == null || !screen.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("not started: " + screen.getName() + ", but " + intent);
        }
        ActivityController<T> opened = Robolectric.buildActivity(screen, intent).setup();
        mOpened.add(opened);
        return opened.get();
    }

    /** A Wi-Fi network, or none. */
    public void setNetwork(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(!connected ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                NetworkInfo.State.CONNECTED));
    }

    /**
     * Runs the main looper and draws the screen a frame at a time, while the network and the
     * service work, until the condition holds.
     */
    public boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            View screen = (mOpened.isEmpty() ? controller : mOpened.get(mOpened.size() - 1))
                    .get().getWindow().getDecorView();
            if (screen.getWidth() > 0) {
                if (mFrame == null) {
                    mFrame = new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(),
                            Bitmap.Config.ARGB_8888));
                }
                screen.draw(mFrame);
            }
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(10);
        }
        return false;
    }

    /** A fragment of the home page's pager: "OnlineMainFragment" or "LocalMainFragment". */
    public android.app.Fragment page(String tag) {
        android.app.Fragment main = activity.getFragmentManager().findFragmentByTag(RadioMainFragment.TAG);
        return main == null ? null : main.getChildFragmentManager().findFragmentByTag(tag);
    }

    /** The list or grid inside a row of the page that holds the item named name. */
    public static AbsListView innerListOf(View v, String name) {
        if (v instanceof NonScrollableListView || v instanceof NonScrollableGridView) {
            AbsListView list = (AbsListView) v;
            for (int i = 0; i < list.getCount(); i++) {
                if (name.equals(((CompleteData) list.getItemAtPosition(i)).getName())) {
                    return list;
                }
            }
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                AbsListView found = innerListOf(((ViewGroup) v).getChildAt(i), name);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public static void tapItem(AbsListView list, String name) {
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            if (item instanceof CompleteData && name.equals(((CompleteData) item).getName())) {
                list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, i);
            }
        }
    }

    /** The texts that the view shows, in order, one a line. */
    public static String texts(View v) {
        StringBuilder out = new StringBuilder();
        collect(v, out);
        return out.toString();
    }

    private static void collect(View v, StringBuilder out) {
        if (v == null || v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.append(((TextView) v).getText().toString().trim()).append('\n');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }
}
