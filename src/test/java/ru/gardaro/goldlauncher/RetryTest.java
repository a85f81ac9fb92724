/*
 * Checks that a download answered with 500 once is retried until the launcher installer opens, and
 * that one answered with 404 every time ends the run in failure.
 */
package ru.gardaro.goldlauncher;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import downloadhost.DownloadHost;

@RunWith(RobolectricTestRunner.class)
public class RetryTest {
    @Test
    public void aFailedDownloadIsTriedAgainAndOneThatKeepsFailingEndsTheRun() throws Exception {
        Harness.hostDownloader();
        byte[] apk = "launcher".getBytes(UTF_8);
        try (DownloadHost host = new DownloadHost()) {
            String url = host.put("launcher.apk", apk);
            // The host answers the next request for this path with 500 and then serves the file
            // normally.
            host.failOnce.add("/launcher.apk");
            Harness.start(new Intent().putExtra("mode", 3).putExtra("launcherUrl", url));

            Harness.installer();

            // An empty set proves the failing request was really made before the one that
            // succeeded.
            assertTrue(host.failOnce.isEmpty());
            assertArrayEquals(apk, Files.readAllBytes(new File(Harness.downloads(), "launcher.apk").toPath()));

            Harness.clearDownloads();
            // The path /launcher.apk becomes /missing.apk, which the host never received, so every
            // attempt gets 404.
            Harness.start(new Intent().putExtra("mode", 3).putExtra("launcherUrl", url.replace("launcher", "missing")));
            Harness.failure();
        }
    }
}
