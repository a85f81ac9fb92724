package ru.gardaro.goldlauncher;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.liulishuo.filedownloader.services.FileDownloadService.SeparateProcessService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import ru.gardaro.goldlauncher.work.LoadWork;
import state.DownloadState;

/** Does for the download tests what Android does and Robolectric doesn't. */
final class Harness {
    private Harness() {
    }

    /** Binds the downloader's service and reports free space for the Downloads folder. */
    static void hostDownloader() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, SeparateProcessService.class);
        // Robolectric doesn't host the downloader's service, so a bind to that component gets this
        // binder and the calls run in-process.
        IBinder binder = Robolectric.buildService(SeparateProcessService.class, intent).create().get().onBind(intent);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SeparateProcessService.class), binder);
        // Registers 100,000 blocks for the Downloads folder, all free and available.
        ShadowStatFs.registerStats(downloads(), 100_000, 100_000, 100_000);
    }

    static File downloads() {
        return RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
    }

    /** Deletes the files of earlier runs, which the downloader would take as done. */
    static void clearDownloads() {
        // Only top-level files go. delete() fails on a folder that still has files.
        for (File file : downloads().listFiles()) {
            file.delete();
        }
    }

    /** The notifications the app has posted. */
    static ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** Starts the app as the launcher does, with these extras. */
    static ActivityController<MainActivity> start(Intent extras) {
        // setup() runs create, start and resume, so the work is enqueued before this returns.
        return Robolectric.buildActivity(MainActivity.class, extras).setup();
    }

    /** Lets the main looper run until the condition holds; fails after a minute. */
    static void runUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.nanoTime() + Duration.ofMinutes(1).toNanos();
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.nanoTime() < end);
            // Runs the main looper's tasks due within 10 ms, such as LiveData updates. The sleep
            // gives the worker and server threads time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }

    /** Waits for the installer that the app starts and returns its intent. */
    static Intent installer() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        // peek leaves the intent queued, so the get below returns that same intent.
        runUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        return shadowOf(app).getNextStartedActivity();
    }

    /** Waits for a run to end without the installer, and for LoadWork's work to have failed. */
    static void failure() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        // Once finished is set, no installer must have been started.
        runUntil(() -> DownloadState.finished);
        assertNull(shadowOf(app).getNextStartedActivity());
        // The work may only reach FAILED after finished is set, so this waits for that as well.
        runUntil(() -> failed(WorkManager.getInstance(app)));
    }

    private static boolean failed(WorkManager work) {
        try {
            // WorkManager tags each request with its worker's class name. Any FAILED work in this
            // process matches, including work from an earlier run.
            return work.getWorkInfosByTag(LoadWork.class.getName()).get().stream()
                    .anyMatch(info -> info.getState() == WorkInfo.State.FAILED);
        } catch (Exception e) {
            // Wraps get()'s checked exceptions so runUntil's lambda can call this.
            throw new AssertionError(e);
        }
    }
}
