/*
 * Runs mode 3 with a 1 MiB random launcher APK and checks the installer Intent that MainActivity
 * starts, the downloaded bytes, the shown message and the progress of notification 1002.
 */
package ru.gardaro.goldlauncher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import downloadhost.DownloadHost;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launcherModeDownloadsShowsProgressAndOpensTheInstaller() throws Exception {
        Harness.hostDownloader();
        // With exactly 1 MiB the total shows as "1 MB"; at the host's 16 KiB pieces sent 10 ms
        // apart, the file arrives in 64 pieces, which leaves time for progress callbacks.
        byte[] apk = new byte[1024 * 1024];
        // The fixed seed gives the same bytes on every run.
        new Random(3).nextBytes(apk);
        try (DownloadHost host = new DownloadHost()) {
            MainActivity activity = Harness.start(new Intent().putExtra("mode", 3)
                    .putExtra("launcherUrl", host.put("launcher.apk", apk))).get();

            Intent installer = Harness.installer();

            assertEquals(Intent.ACTION_VIEW, installer.getAction());
            assertEquals("application/vnd.android.package-archive", installer.getType());
            // The authority is the package name plus ".provider", as MainActivity.install builds
            // it.
            assertEquals("content://ru.gardaro.goldlauncher.provider/downloads/launcher.apk", installer.getData().toString());
            assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
            assertArrayEquals(apk, Files.readAllBytes(new File(Harness.downloads(), "launcher.apk").toPath()));
            String shown = ((TextView) activity.findViewById(R.id.message)).getText().toString();
            // The ".+" accepts whatever downloaded amount the last update showed.
            assertTrue(shown, shown.matches("Скачивание лаунчера .+ из 1 MB"));
            Notification notification = Harness.notifications().getNotification(1002);
            assertEquals(100, notification.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
            // At least one progress update with a positive value must have reached the
            // notification.
            assertTrue(notification.extras.getInt(Notification.EXTRA_PROGRESS) > 0);
        }
    }
}
