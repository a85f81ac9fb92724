/*
 * Runs each client mode against a local DownloadHost serving a client APK and generated 7z
 * archives, then checks the installer Intent, the downloaded files, each unpacked file under
 * external storage and the last text of notification 1002. A final mode 4 run, whose extras file
 * is not an archive, must end without the installer and with LoadWork failed.
 */
package ru.gardaro.goldlauncher;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Notification;
import android.content.Intent;
import android.os.Environment;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZOutputFile;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;

import downloadhost.DownloadHost;

@RunWith(RobolectricTestRunner.class)
public class ModesTest {
    @Test
    public void eachClientModeDownloadsUnpacksAndCallsTheClientInstallUnlessAnArchiveIsCorrupt() throws Exception {
        // This is done once, and the same bound service carries every run below.
        Harness.hostDownloader();
        try (DownloadHost host = new DownloadHost()) {
            // After the notice, the arguments pair each URL extra with its archive name: modes 1
            // and 2 take a cache archive plus the extras, mode 4 the extras alone and mode 5 only
            // the mod pack.
            run(host, 1, "Распаковка доп.файлов[2/2]", "liteCacheUrl", "samp-cache-lite", "extrasUrl", "samp-extras");
            run(host, 2, "Распаковка доп.файлов[2/2]", "fullCacheUrl", "samp-cache-full", "extrasUrl", "samp-extras");
            run(host, 4, "Распаковка доп.файлов[2/2]", "extrasUrl", "samp-extras");
            run(host, 5, "Распаковка мод-пака", "modpackUrl", "modpack");

            // The client.apk left by the mode runs is still in Downloads and would count as
            // already done.
            Harness.clearDownloads();
            Harness.start(new Intent().putExtra("mode", 4)
                    .putExtra("clientUrl", host.put("corrupt/client.apk", "client".getBytes(UTF_8)))
                    .putExtra("extrasUrl", host.put("corrupt/samp-extras.7z", "not an archive".getBytes(UTF_8))));
            Harness.failure();
        }
    }

    /** Runs one mode: archives holds each archive's URL extra and name, lastNotice the last unpack notice. */
    private static void run(DownloadHost host, int mode, String lastNotice, String... archives) throws Exception {
        File downloads = Harness.downloads();
        Harness.clearDownloads();
        // The APK text names the mode, so a client.apk left over from another mode would fail the
        // byte comparison.
        byte[] apk = ("client of mode " + mode).getBytes(UTF_8);
        Intent extras = new Intent().putExtra("mode", mode).putExtra("clientUrl", host.put(mode + "/client.apk", apk));
        // Only even slots are filled, at the index of the URL extra: for mode 1, sent[0] is the
        // lite cache and sent[2] the extras.
        byte[][] sent = new byte[archives.length][];
        for (int i = 0; i < archives.length; i += 2) {
            sent[i] = sevenZip(archives[i + 1], mode + " " + archives[i + 1]);
            // The URL path carries the mode, as in /1/samp-extras.7z, so no two runs share a file
            // on the host.
            extras.putExtra(archives[i], host.put(mode + "/" + archives[i + 1] + ".7z", sent[i]));
        }

        ActivityController<MainActivity> app = Harness.start(extras);
        Intent installer = Harness.installer();

        assertEquals("/downloads/client.apk", installer.getData().getPath());
        assertArrayEquals(apk, Files.readAllBytes(new File(downloads, "client.apk").toPath()));
        for (int i = 0; i < archives.length; i += 2) {
            assertArrayEquals(sent[i], Files.readAllBytes(new File(downloads, archives[i + 1] + ".7z").toPath()));
            // Each archive's top folder must appear directly under the external storage root; in
            // mode 4, samp-extras/data.txt must hold "4 samp-extras".
            File unpacked = new File(Environment.getExternalStorageDirectory(), archives[i + 1] + "/data.txt");
            assertEquals(mode + " " + archives[i + 1], new String(Files.readAllBytes(unpacked.toPath()), UTF_8));
        }
        Notification notice = Harness.notifications().getNotification(1002);
        assertEquals(lastNotice, notice.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Destroying the activity runs MainActivity.onDestroy, which removes the observer before
        // the next mode starts a new activity.
        app.destroy();
    }

    /** A 7z archive with the folder name/ and the file name/data.txt holding the text. */
    private static byte[] sevenZip(String name, String text) throws Exception {
        File file = File.createTempFile(name, ".7z");
        try (SevenZOutputFile out = new SevenZOutputFile(file)) {
            SevenZArchiveEntry folder = new SevenZArchiveEntry();
            folder.setName(name);
            folder.setDirectory(true);
            out.putArchiveEntry(folder);
            out.closeArchiveEntry();
            SevenZArchiveEntry data = new SevenZArchiveEntry();
            data.setName(name + "/data.txt");
            out.putArchiveEntry(data);
            out.write(text.getBytes(UTF_8));
            out.closeArchiveEntry();
        }
        return Files.readAllBytes(file.toPath());
    }
}
