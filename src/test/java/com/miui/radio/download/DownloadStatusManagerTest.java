/*
 * Drives one program download from start to finish. DownloadStatusManager picks a bitrate and
 * queues a request with Robolectric's DownloadManager shadow, which HostDownloadManager extends.
 * The test then fakes the status changes a real download would report and watches the progress
 * listener. The data files the manager writes are read back through GroupFileLoader as "my
 * downloads", and a fresh DownloadStatusManagerImpl must restore the finished status. Much of this
 * work runs off the main thread, so the test polls with waitUntil instead of only idling the
 * looper.
 */
package com.miui.radio.download;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Loader;
import android.os.Looper;
import android.widget.Toast;

import com.miui.radio.data.CompleteData;
import com.miui.radio.executor.ExecutorManager;
import com.miui.radio.loader.GroupFileLoader;
import com.miui.radio.ui.binder.ProgramItemBinder;
import com.miui.radio.utils.ApplicationHelper;
import com.miui.radio.utils.PreferenceCache;
import com.miui.radio.utils.QTHost;
import com.miui.radio.utils.RadioUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * A program's download through DownloadStatusManager to the platform's DownloadManager (the
 * host: Robolectric's shadow, see HostDownloadManager), and "my downloads" from download.dat.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {HostDownloadManager.class, DownloadStatusManagerTest.HostToast.class})
public class DownloadStatusManagerTest {

    /** The platform's Toast takes a null text, which Robolectric's shadow refuses. */
    @Implements(Toast.class)
    public static class HostToast extends ShadowToast {
        /**
         * A null text is replaced with "" before it reaches Robolectric's makeText.
         */
        @Implementation
        protected static Toast makeText(Context context, CharSequence text, int duration) {
            return ShadowToast.makeText(context, text == null ? "" : text, duration);
        }
    }

    // Checks the condition up to 500 times, idling the main looper and sleeping 10 ms each round,
    // so background work and main-thread callbacks both get to run. The closing assert turns a
    // timeout, roughly 5 s of sleeping, into a test failure instead of a silent pass.
    private static void waitUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(true, done.getAsBoolean());
    }

    /** The host's report of a download's state. */
    private static void report(Context context, ShadowDownloadManager.ShadowRequest request,
            int status, int bytes) {
        // Sets the request's status, a total of 100 bytes and the bytes done, so bytes equal
        // percent: 40 bytes reads as 40%. A change is then announced on
        // HostDownloadManager.DOWNLOADS.
        request.setStatus(status);
        request.setTotalSize(100);
        request.setBytesSoFar(bytes);
        context.getContentResolver().notifyChange(HostDownloadManager.DOWNLOADS, null);
    }

    // The listener appends each delivered name and then "|" as an end marker, so an empty load is
    // still detected. The marker is cut off before returning.
    private static List<String> names(Context context, String datFile) throws InterruptedException {
        final List<String> names = new ArrayList<>();
        GroupFileLoader loader = new GroupFileLoader(context, datFile);
        loader.registerListener(0, (Loader<List<CompleteData>> l, List<CompleteData> list) -> {
            for (CompleteData data : list) {
                names.add(data.getName());
            }
            names.add("|");
        });
        loader.startLoading();
        waitUntil(() -> names.contains("|"));
        return names.subList(0, names.size() - 1);
    }

    @Test
    public void programDownloadIsSentKeptListedAndRestored() throws Exception {
        final Context context = ApplicationHelper.instance().getContext();
        // the platform's download ids start at 1
        ReflectionHelpers.setStaticField(ShadowDownloadManager.class, "queueCounter", 0L);
        // The shadow behind the platform's download service holds the queued requests the asserts
        // inspect.
        final HostDownloadManager host = Shadow.extract(context.getSystemService(Context.DOWNLOAD_SERVICE));
        PreferenceCache.setPrefAsInteger(context, PreferenceCache.PREF_DOWNLOAD_QUALITY,
                RadioUtil.POSITION_HIGHER);
        // The program offers 24 and 64 kbps paths. With the higher-quality preference the manager
        // must pick 24, so the download key ends in "$24".
        CompleteData program = new CompleteData("5011", "VirtualProgram", "Take", "501", 1700000000L, 30,
                "{\"bitrates_url\": [{\"bitrate\": 24, \"path\": \"/od/5011/24.mp3\"},"
                        + " {\"bitrate\": 64, \"path\": \"/od/5011/64.mp3\"}]}");
        ProgramItemBinder.ChannelContent channel = new ProgramItemBinder.ChannelContent(
                "VirtualChannel", "501", "Jazz", null, null, null);
        // The per-channel program data file has to be non-empty, alongside the one queued request,
        // before the request is inspected.
        final File programs = new File(RadioUtil.getDownloadProgramDataPath("VirtualChannel", "501"));
        final String key = "5011$VirtualProgram$24";
        final List<AbsDownloadStatusManager.Progress> updates = new ArrayList<>();

        DownloadStatusManager.create();
        // Every Progress reported for the key is collected, and the wait below reads the last one.
        DownloadStatusManager.addProgressListener(key, new AbsDownloadStatusManager.ProgressListener() {
            @Override
            public void onProgressUpdate(AbsDownloadStatusManager.Progress progress) {
                updates.add(progress);
            }

            @Override
            public int getBelongId() {
                return 0;
            }
        });
        DownloadStatusManager.startDownload(program, channel);
        waitUntil(() -> host.getRequestCount() == 1 && programs.length() > 0);

        // 48 kbps asked for: the highest bitrate not above it, for the address, folder and key alike
        ShadowDownloadManager.ShadowRequest request = Shadow.extract(host.getRequest(1));
        // The request address is the host URL followed by the chosen bitrate's path.
        assertEquals(QTHost.getHostUrl(false) + "/od/5011/24.mp3", request.getUri().toString());
        File file = new File(RadioUtil.getDownloadChannelPath("VirtualChannel", "501", 24), "Take.mp3");
        assertEquals(file.getPath(), request.getDestination().getPath());

        report(context, request, DownloadManager.STATUS_RUNNING, 40);
        // The wait ends only when the latest collected progress is non-null and shows 40%.
        waitUntil(() -> !updates.isEmpty() && updates.get(updates.size() - 1) != null
                && updates.get(updates.size() - 1).percent == 40);
        // A file of the reported 100 bytes is written to the request's destination before success
        // is reported.
        Files.write(file.toPath(), new byte[100]);
        report(context, request, DownloadManager.STATUS_SUCCESSFUL, 100);
        waitUntil(() -> DownloadStatusManager.getDownloadStatus(key, null)
                == DownloadManager.STATUS_SUCCESSFUL);

        // my downloads: the channel, and its program once, though also kept at 64 kbps
        File other = new File(RadioUtil.getDownloadChannelPath("VirtualChannel", "501", 64), "Take.mp3");
        // A second copy at 64 kbps must not make the program appear twice in the list read below.
        other.getParentFile().mkdirs();
        Files.write(other.toPath(), new byte[1]);
        assertEquals(List.of("Jazz"), names(context, RadioUtil.getDownloadChannelDat()));
        assertEquals(List.of("Take"), names(context, programs.getPath()));

        // the next start restores the finished download from the database
        DownloadStatusManager.destroy();
        // The static manager is destroyed first, and a separate instance then starts from the
        // stored state.
        DownloadStatusManagerImpl next = new DownloadStatusManagerImpl();
        next.create();
        // An empty task is submitted to the download monitor executor and waited for, so work that
        // create() queued there ahead of it has run before the status is read.
        ExecutorManager.forDownloadMonitor().submit(() -> { }).get();
        assertEquals(DownloadManager.STATUS_SUCCESSFUL, next.getDownloadStatus(key, null));
        next.destroy();
    }
}
