/*
 * Holds the host's answer to a mode 3 launcher download, cancels all work once the request has
 * arrived, and expects the run to end marked finished, not running and with no notification left.
 */
package ru.gardaro.goldlauncher;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import androidx.work.WorkManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CountDownLatch;

import downloadhost.DownloadHost;
import state.DownloadState;

@RunWith(RobolectricTestRunner.class)
public class StopTest {
    @Test
    public void cancellingTheWorkStopsTheRun() throws Exception {
        Harness.hostDownloader();
        Application app = RuntimeEnvironment.getApplication();
        // Closing the host counts the latch down and releases any answer still held.
        try (DownloadHost host = new DownloadHost()) {
            // A latch of one holds every answer for up to a minute, so the download stays open.
            host.hold = new CountDownLatch(1);
            Harness.start(new Intent().putExtra("mode", 3).putExtra("launcherUrl", host.put("launcher.apk", new byte[100])));
            // Waiting for the request makes the cancel hit a download in flight rather than one
            // still queued.
            Harness.runUntil(() -> host.requests.get() > 0);
            assertFalse(Harness.notifications().getAllNotifications().isEmpty());

            WorkManager.getInstance(app).cancelAllWork();
            Harness.runUntil(() -> DownloadState.finished);

            assertFalse(DownloadState.running);
            assertTrue(Harness.notifications().getAllNotifications().isEmpty());
        }
    }
}
