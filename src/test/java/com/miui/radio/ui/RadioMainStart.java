package com.miui.radio.ui;

import android.widget.ListView;

import com.miui.fmradio.R;
import com.miui.radio.download.HostDownloadManager;

import backend.BackendServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Start command of the online radio (not a test):
 * mvn -q test -Dtest=RadioMainStart
 * starts the backend stand-in, points the app at it, starts RadioMainActivity as the launcher
 * does, and prints what the home screen shows: the title bar's tabs, the page's list and the
 * bottom bar.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostDownloadManager.class)
public class RadioMainStart {

    @Test
    public void start() throws Exception {
        BackendServer server = BackendServer.start();
        try (RadioHost host = new RadioHost(server)) {
            host.waitFor(() -> host.page("OnlineMainFragment") != null
                    && ((ListView) host.page("OnlineMainFragment").getView().findViewById(R.id.list)).getCount() > 1);
            System.out.print("Title bar:\n" + RadioHost.texts(host.activity.getActionBar().getCustomView())
                    + "Online page:\n" + RadioHost.texts(host.page("OnlineMainFragment").getView())
                    + "Bottom bar:\n" + RadioHost.texts(host.activity.findViewById(R.id.bottom_bar_container)));
        } finally {
            server.stop();
        }
    }
}
