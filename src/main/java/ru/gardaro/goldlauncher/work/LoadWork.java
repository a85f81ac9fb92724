/*
 * Runs a chain of downloads and 7-Zip extractions as a WorkManager worker, choosing the chain from
 * the shared DownloadState.mode, where 1 is lite cache, 2 full cache, 3 launcher, 4 extras and 5
 * modpack. doWork starts step 0 of the matching stage method and then waits until
 * DownloadState.finished is set. Each step either starts a download or starts an extraction
 * thread. When either succeeds, its handler calls the same stage method with step+1, so the run
 * moves through the shared step field until the last step publishes an install flag as progress
 * Data. fail() and onStopped release the wait, and percentages and messages go both to
 * notification 1002 and to the worker's progress Data.
 */
package ru.gardaro.goldlauncher.work;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.work.Data;
import androidx.work.ForegroundInfo;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import b7.a_2;
import b7.m_2;
import b7.r_2;

import com.hzy.libp7zip.P7ZipApi;

import archive.CommandBuilder;
import state.DownloadState;

import java.text.DecimalFormat;

/**
 * One instance carries a whole run. The stage methods, the download listener, the main-looper
 * retry Handler and the extraction thread all read and write its step, taskId, retries and failed
 * fields and the static DownloadState, from more than one thread.
 */
public class LoadWork extends Worker {
    /**
     * Kept from the constructor and used for system services, the app's external files directory
     * and the notification builders.
     */
    public Context context;
    /**
     * Replaced on every showNotification call. buildForegroundInfo reuses it, so showNotification
     * has to run before progress is reported; startDownload calls it before starting a task.
     */
    public NotificationCompat.Builder mBuilder;
    /**
     * Fetched lazily by showNotification and null until then, which is another reason
     * buildForegroundInfo depends on that method having run.
     */
    public NotificationManager mNotifyManager = null;
    public Intent intent;
    public PendingIntent contentIntent;

    /**
     * Index of the current step in the active stage method. Each stage method stores its argument
     * here, and the success handlers pass step+1.
     */
    public int step = 0;
    /**
     * Value returned by start() of the newest download task, including a retried one. onStopped
     * passes it to r_2.d().h.
     */
    public int taskId = 0;
    /**
     * Reset to 0 by startDownload and incremented by the listener's d override, so each file gets
     * its own retry budget.
     */
    public int retries = 0;
    /**
     * Set only by fail(). doWork turns it into Result.failure().
     */
    public boolean failed = false;

    public LoadWork(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
        this.context = context;
    }

    /**
     * Sets a determinate bar with maximum 100 and posts it directly under id 1002. It then returns
     * ForegroundInfo with that same id, so the foreground notification and the posted one replace
     * each other instead of stacking.
     */
    public final ForegroundInfo buildForegroundInfo(int progress) {
        mBuilder.setProgress(100, progress, false);
        Notification notification = mBuilder.build();
        mNotifyManager.notify(1002, notification);
        return new ForegroundInfo(1002, notification);
    }

    /**
     * Builds a fresh builder with the given text and posts it under id 1002, replacing any earlier
     * notification with that id. On API 26 and above the builder is tied to a channel, and below
     * that the priority is set on the builder instead, because channels do not exist there.
     */
    public void showNotification(String text) { // Покажи уведомлекшён
        if (mNotifyManager == null) {
            mNotifyManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // A null result means the channel does not exist yet, so it is created only once per
            // install rather than being reconfigured on every call.
            if (mNotifyManager.getNotificationChannel("my_package_channel_1") == null) {
                NotificationChannel notificationChannel = new NotificationChannel("my_package_channel_1",
                        "my_package_channel", NotificationManager.IMPORTANCE_HIGH);

                // Configure the notification channel.
                notificationChannel.setDescription("my_package_first_channel");
                notificationChannel.enableVibration(false);
                notificationChannel.setLightColor(Color.GREEN);
                notificationChannel.setImportance(NotificationManager.IMPORTANCE_HIGH);
                notificationChannel.setVibrationPattern(new long[]{0});

                mNotifyManager.createNotificationChannel(notificationChannel);
            }

            // The channel id has to match the one created above, or the notification is not shown
            // on API 26 and above.
            mBuilder = new NotificationCompat.Builder(context, "my_package_channel_1");

            intent = new Intent(context, getClass());

            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_SINGLE_TOP);

            contentIntent = PendingIntent.getActivity(context, 0,
                    intent, 0);

            // setOngoing keeps the notification from being swiped away during the run.
            // setOnlyAlertOnce stops the repeated progress updates under the same id from alerting
            // again.
            mBuilder.setContentTitle("GoldLauncher")
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setVibrate(new long[]{0})
                    .setContentText(text)
                    .setAutoCancel(true)
                    .setContentIntent(contentIntent)
                    .setSubText("GoldLauncher")
                    .setOngoing(true)
                    .setOnlyAlertOnce(true);
        } else {
            mBuilder = new NotificationCompat.Builder(context);

            intent = new Intent(context, getClass());

            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_SINGLE_TOP);

            contentIntent = PendingIntent.getActivity(context, 0,
                    intent, 0);

            mBuilder.setContentTitle("GoldLauncher")
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setVibrate(new long[]{0})
                    .setContentText(text)
                    .setAutoCancel(true)
                    .setContentIntent(contentIntent)
                    .setSubText("GoldLauncher")
                    .setOngoing(true)
                    .setOnlyAlertOnce(true).setPriority(Notification.PRIORITY_HIGH);
        }

        // This uses the same id, 1002, as buildForegroundInfo, so the next progress update
        // replaces this plain text notification.
        Notification notification = mBuilder.build();
        mNotifyManager.notify(1002, notification);
    }

    /**
     * Does nothing unless DownloadState.running is true, in which case it returns success at once.
     * step and taskId are reset so that the stage starts from its first step. A mode outside 1 to
     * 5 starts no step.
     */
    @Override
    public Result doWork() {

        if (DownloadState.running) {

            step = 0;
            taskId = 0;

            if (DownloadState.mode == 1) {
                if (!isStopped()) {
                    startLiteCacheStage(step);
                }
            } else if (DownloadState.mode == 2) {
                if (!isStopped()) {
                    startFullCacheStage(step);
                }
            } else if (DownloadState.mode == 3) {
                if (!isStopped()) {
                    startLauncherStage(step);
                }
            } else if (DownloadState.mode == 4) {
                if (!isStopped()) {
                    startExtrasStage(step);
                }
            } else if (DownloadState.mode == 5) {
                if (!isStopped()) {
                    startModpackStage(step);
                }
            }


            // Keep the worker alive until the download chain is finished or stopped.
            while (true) {
                // The loop re-reads this flag on every pass. Inside this class only fail() and
                // onStopped set it.
                if (DownloadState.finished) {
                    break;
                }
            }
        }
        // Ending through onStopped leaves failed false, so only a path through fail() reports
        // failure.
        return failed ? Result.failure() : Result.success();
    }

    /** Ends the run as failed: doWork stops waiting and reports the failure. */
    public void fail() {
        failed = true;
        // fail() is called from the download listener and from the extraction thread, so these
        // writes come from threads other than the one waiting in doWork.
        DownloadState.finished = true;
        DownloadState.running = false;
    }

    /**
     * WorkManager calls this when the work is cancelled or stopped. cancelAll clears every
     * notification this app has posted, not only id 1002. The newest taskId then goes to
     * r_2.d().h, r_2.d().i is called, and the doWork wait is released.
     */
    @Override
    public void onStopped() {
        super.onStopped();
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
        r_2.d().h(taskId);
        r_2.d().i();
        DownloadState.finished = true;
        DownloadState.running = false;
    }

    /**
     * Walks the dividers from largest to smallest and formats with the first one that size
     * reaches, using 1024-based units. For example, 1,572,864 is below a gigabyte but reaches a
     * megabyte, so it becomes 1.5 MB, and 1023 stays 1,023 B. Because any size of 1 or more
     * reaches the last divider, 1, the result is not null for accepted input.
     */
    public static String formatFileSize(final long size) {
        final long terabyte = 1024L * 1024L * 1024L * 1024L;
        final long gigabyte = 1024L * 1024L * 1024L;
        final long megabyte = 1024L * 1024L;
        final long kilobyte = 1024L;

        final long[] dividers = new long[]{terabyte, gigabyte, megabyte, kilobyte, 1L};
        final String[] units = new String[]{"TB", "GB", "MB", "KB", "B"};

        // Zero and negative sizes throw, so callers must pass a positive count; the listener's h
        // override checks both values before calling.
        if (size < 1L) {
            throw new IllegalArgumentException("Invalid file size: " + size);
        }
        String result = null;
        for (int i = 0; i < dividers.length; i++) {
            final long divider = dividers[i];
            if (size >= divider) {
                result = format(size, divider, units[i]);
                break;
            }
        }
        return result;
    }

    /**
     * A divider of 1 leaves the value unscaled. The pattern groups thousands and keeps at most one
     * decimal digit, so 2,621,440 divided by 1,048,576 gives 2.5 MB. The separator characters
     * follow the default locale.
     */
    public static String format(final long value, final long divider, final String unit) {
        final double result = divider > 1 ? (double) value / divider : value;
        return new DecimalFormat("#,##0.#").format(result) + " " + unit;
    }


    /**
     * Posts the step's message first, which also prepares mBuilder and mNotifyManager for the
     * progress updates that follow. Resetting retries here gives every file three retries of its
     * own.
     */
    public void startDownload(String url, String file, String message) {
        showNotification(message);
        retries = 0;

        if (!isStopped()) {
            taskId = createDownloadTask(url, file, message).start();
        }

    }

    /**
     * Chains calls on r_2.d() with the url, the path, false, 300, 400 and a listener, and returns
     * the task so the caller can start it. Among the listener overrides, only d, b and h add
     * behaviour; the others only call super. A retry calls this method again with the same
     * arguments and so builds a new task.
     */
    public final a_2 createDownloadTask(String url, String path, String message) {
        return r_2.d().c(url).r(path, false)
                .L(300).l(400).O(new m_2() {
                    @Override
                    public void k(a_2 task) {
                        super.k(task);
                    }

                    @Override
                    public void g(a_2 task, int soFarBytes, int totalBytes) {
                        super.g(task, soFarBytes, totalBytes);
                    }

                    @Override
                    public void c(a_2 task, String etag, boolean isContinue, int soFarBytes, int totalBytes) {
                        super.c(task, etag, isContinue, soFarBytes, totalBytes);
                    }

                    @Override
                    public void d(a_2 task, Throwable e) {
                        super.d(task, e);
                        // Retry the same download on error, up to 3 times and 3 seconds apart, while the work runs.
                        if (!isStopped() && retries++ < 3) {
                            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                                // The work can be stopped during the three-second wait, so the
                                // check is repeated before restarting.
                                if (!isStopped()) {
                                    // taskId is updated so that onStopped refers to the newest
                                    // task rather than the one that failed.
                                    taskId = createDownloadTask(url, path, message).start();
                                }
                            }, 3000);
                        } else {
                            fail();
                        }
                    }

                    @Override
                    public void b(a_2 task) {
                        super.b(task);
                        // Moves to step+1 of the same stage method that doWork chose. The mode is
                        // read again here, so it has to stay unchanged for the whole run.
                        if (DownloadState.mode == 1) {
                            if (!isStopped()) {
                                startLiteCacheStage(step+1);
                            }
                        } else if (DownloadState.mode == 2) {
                            if (!isStopped()) {
                                startFullCacheStage(step+1);
                            }
                        } else if (DownloadState.mode == 3) {
                            if (!isStopped()) {
                                startLauncherStage(step+1);
                            }
                        } else if (DownloadState.mode == 4) {
                            if (!isStopped()) {
                                startExtrasStage(step+1);
                            }
                        } else if (DownloadState.mode == 5) {
                            if (!isStopped()) {
                                startModpackStage(step+1);
                            }
                        }
                    }

                    @Override
                    public void h(a_2 task, int soFarBytes, int totalBytes) {
                        super.h(task, soFarBytes, totalBytes);
                        // The guard keeps the division away from a zero total and keeps
                        // formatFileSize away from zero. For example, 5,242,880 of 20,971,520
                        // bytes gives 25 and the text 5 MB из 20 MB; the cast truncates, so 99.9
                        // percent shows as 99.
                        if (soFarBytes > 0 && totalBytes > 0) {
                            int percentage = (int) (soFarBytes / (double) totalBytes * 100);
                            setForegroundAsync(buildForegroundInfo(percentage));
                            // The progress Data carries the percentage, the step message and the
                            // formatted byte counts under the keys progress, message and megabyte.
                            setProgressAsync(new Data.Builder().putInt("progress", percentage).putString("message", message)
                                            .putString("megabyte", formatFileSize(soFarBytes) + " из " + formatFileSize(totalBytes)).build());
                        }
                    }

                    @Override
                    public void f(a_2 task, int soFarBytes, int totalBytes) {
                        super.f(task, soFarBytes, totalBytes);
                    }
                });
    }

    /**
     * Publishes a progress of 0 with progress_unzip set to 1 and shows the message. It then runs
     * 7-Zip on a new plain Thread, so the stage method that called it returns at once.
     */
    public final void unzipArchive(final String filenameToUnzip, final String destinationDir, String message, String archiveName) {
        setProgressAsync(new Data.Builder().putInt("progress", 0).putString("message", message).putInt("progress_unzip", 1).build());
        showNotification(message);
        new Thread() {
            public void run() {
                // 7-Zip's exit code 0 is success; any other ends the run before the next stage.
                if (P7ZipApi.executeCommand(CommandBuilder.build(filenameToUnzip, destinationDir)) != 0) {
                    fail();
                    return;
                }

                // On success this advances exactly as the listener's b override does, by calling
                // the current mode's stage method with step+1 from this thread.
                if (DownloadState.mode == 1) {
                    if (!isStopped()) {
                        startLiteCacheStage(step+1);
                    }
                } else if (DownloadState.mode == 2) {
                    if (!isStopped()) {
                        startFullCacheStage(step+1);
                    }
                } else if (DownloadState.mode == 3) {
                    if (!isStopped()) {
                        startLauncherStage(step+1);
                    }
                } else if (DownloadState.mode == 4) {
                    if (!isStopped()) {
                        startExtrasStage(step+1);
                    }
                } else if (DownloadState.mode == 5) {
                    if (!isStopped()) {
                        startModpackStage(step+1);
                    }
                }
            }
        }.start();
    }


    /**
     * Steps 0 to 2 download the client, the lite cache and the extras. Steps 3 and 4 unpack both
     * archives, and step 5 publishes install_call_client. Steps 0 to 2 advance through the
     * download listener, and steps 3 and 4 advance through the extraction thread. Any other step
     * value does nothing.
     */
    public final void startLiteCacheStage(int step) {
        // Stored so that the handler that finishes this step can compute step+1.
        this.step = step;
        switch (step) {
            case 0:
                String clientUrl = DownloadState.clientUrl;
                String clientPath = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + "/client.apk";
                if (!isStopped()) {
                    startDownload(clientUrl, clientPath, "Скачивание клиента ");
                }
                break;
            case 1:
                String cacheLiteUrl = DownloadState.liteCacheUrl;
                String cacheLitePath = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + "/samp-cache-lite.7z";
                if (!isStopped()) {
                    startDownload(cacheLiteUrl, cacheLitePath, "Скачивание кеша ");
                }
                break;
            case 2:
                String extrasUrl = DownloadState.extrasUrl;
                String extrasPath = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + "/samp-extras.7z";
                if (!isStopped()) {
                    startDownload(extrasUrl, extrasPath, "Скачивание доп.файлов ");
                }
                break;
            case 3:
                if (!isStopped()) {
                    // Extracts into the root of external storage, with the trailing slash added to
                    // the path.
                    unzipArchive(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + "/samp-cache-lite.7z",
                            Environment.getExternalStorageDirectory() + "/",
                            "Распаковка кеша[1/2]",
                            "samp-cache-lite.7z");
                }
                break;
            case 4:
                if (!isStopped()) {
                    unzipArchive(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + "/samp-extras.7z",
                            Environment.getExternalStorageDirectory() + "/",
                            "Распаковка доп.файлов[2/2]",
                            "samp-extras.7z");
                }
                break;
            case 5:
                if (!isStopped()) {
                    // This is the last step, and it replaces the earlier progress Data with this
                    // single flag.
                    setProgressAsync(new Data.Builder().putInt("install_call_client", 1).build());

                }
                break;
        }
    }

    /**
     * Has two steps: step 0 downloads launcher.apk and step 1 publishes install_call_launcher.
     * There is no extraction step.
     */
    public final void startLauncherStage(int step) {
        this.step = step;
        switch (step) {
            case 0:
                String launcherUrl = DownloadState.launcherUrl;
                String launcherPath = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + "/launcher.apk";
                if (!isStopped()) {
                    startDownload(launcherUrl, launcherPath,
                            "Скачивание лаунчера ");
                }
                break;
            case 1:
                if (!isStopped()) {
                    setProgressAsync(new Data.Builder().putInt("install_call_launcher", 1).build());

                }
                break;
        }
    }

    /**
     * Downloads the client and the extras, unpacks only the extras and then publishes
     * install_call_client, so it has four steps rather than six.
     */
    public final void startExtrasStage(int step) {
        this.step = step;
        switch (step) {
            case 0:
                String clientUrl = DownloadState.clientUrl;
                String clientPath = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + "/client.apk";
                if (!isStopped()) {
                    startDownload(clientUrl, clientPath, "Скачивание клиента ");
                }
                break;
            case 1:
                String extrasUrl = DownloadState.extrasUrl;
                String extrasPath = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + "/samp-extras.7z";
                if (!isStopped()) {
                    startDownload(extrasUrl, extrasPath, "Скачивание доп.файлов ");
                }
                break;
            case 2:
                if (!isStopped()) {
                    unzipArchive(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + "/samp-extras.7z",
                            Environment.getExternalStorageDirectory() + "/",
                            "Распаковка доп.файлов[2/2]",
                            "samp-extras.7z");
                }
                break;
            case 3:
                if (!isStopped()) {
                    setProgressAsync(new Data.Builder().putInt("install_call_client", 1).build());

                }
                break;
        }
    }

    /**
     * Follows the same six steps as the lite chain, but downloads and unpacks samp-cache-full.7z
     * instead of the lite archive.
     */
    public final void startFullCacheStage(int step) {
        this.step = step;
        switch (step) {
            case 0:
                String clientUrl = DownloadState.clientUrl;
                String clientPath = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + "/client.apk";
                if (!isStopped()) {
                    startDownload(clientUrl, clientPath, "Скачивание клиента ");
                }
                break;
            case 1:
                String cacheFullUrl = DownloadState.fullCacheUrl;
                String cacheFullPath = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + "/samp-cache-full.7z";
                if (!isStopped()) {
                    startDownload(cacheFullUrl, cacheFullPath, "Скачивание кеша ");
                }
                break;
            case 2:
                String extrasUrl = DownloadState.extrasUrl;
                String extrasPath = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + "/samp-extras.7z";
                if (!isStopped()) {
                    startDownload(extrasUrl, extrasPath, "Скачивание доп.файлов ");
                }
                break;
            case 3:
                if (!isStopped()) {
                    unzipArchive(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + "/samp-cache-full.7z",
                            Environment.getExternalStorageDirectory() + "/",
                            "Распаковка кеша[1/2]",
                            "samp-cache-full.7z");
                }
                break;
            case 4:
                if (!isStopped()) {
                    unzipArchive(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + "/samp-extras.7z",
                            Environment.getExternalStorageDirectory() + "/",
                            "Распаковка доп.файлов[2/2]",
                            "samp-extras.7z");
                }
                break;
            case 5:
                if (!isStopped()) {
                    setProgressAsync(new Data.Builder().putInt("install_call_client", 1).build());

                }
                break;
        }
    }

    /**
     * Downloads the client and modpack.7z, unpacks the modpack into the root of external storage
     * and then publishes install_call_client.
     */
    public final void startModpackStage(int step) {
        this.step = step;
        switch (step) {
            case 0:
                String clientUrl = DownloadState.clientUrl;
                String clientPath = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + "/client.apk";
                if (!isStopped()) {
                    startDownload(clientUrl, clientPath, "Скачивание клиента ");
                }
                break;
            case 1:
                String modpackUrl = DownloadState.modpackUrl;
                String modpackPath = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + "/modpack.7z";
                if (!isStopped()) {
                    startDownload(modpackUrl, modpackPath, "Скачивание мод-пака ");
                }
                break;
            case 2:
                if (!isStopped()) {
                    unzipArchive(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + "/modpack.7z",
                            Environment.getExternalStorageDirectory() + "/",
                            "Распаковка мод-пака",
                            "modpack.7z");
                }
                break;
            case 3:
                if (!isStopped()) {
                    setProgressAsync(new Data.Builder().putInt("install_call_client", 1).build());

                }
                break;
        }
    }
}
