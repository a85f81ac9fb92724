/*
 * Reads a run's mode and URLs from the starting Intent, publishes them in the static
 * DownloadState, enqueues one LoadWork request and mirrors that work's progress Data on screen. An
 * install flag in the progress opens the package installer for client.apk or launcher.apk;
 * otherwise a message updates the bar and text. The observer is added in onCreate and must be
 * removed in onDestroy.
 */
package ru.gardaro.goldlauncher;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.io.File;

import ru.gardaro.goldlauncher.work.LoadWork;
import state.DownloadState;

/** Starts LoadWork with the mode and URLs of its Intent, shows its progress and installs its APK. */
public class MainActivity extends Activity implements Observer<WorkInfo> {
    private ProgressBar progress;
    private TextView message;
    private LiveData<WorkInfo> workInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        progress = findViewById(R.id.progress);
        message = findViewById(R.id.message);

        Intent intent = getIntent();
        // A missing "mode" extra gives 0, and a missing URL extra gives null.
        DownloadState.mode = intent.getIntExtra("mode", 0);
        DownloadState.clientUrl = intent.getStringExtra("clientUrl");
        DownloadState.liteCacheUrl = intent.getStringExtra("liteCacheUrl");
        DownloadState.fullCacheUrl = intent.getStringExtra("fullCacheUrl");
        DownloadState.extrasUrl = intent.getStringExtra("extrasUrl");
        DownloadState.launcherUrl = intent.getStringExtra("launcherUrl");
        DownloadState.modpackUrl = intent.getStringExtra("modpackUrl");
        // These are reset on every start, so anything polling finished does not see the previous
        // run's true.
        DownloadState.finished = false;
        DownloadState.running = true;

        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(LoadWork.class).build();
        WorkManager workManager = WorkManager.getInstance(this);
        workManager.enqueue(request);
        workInfo = workManager.getWorkInfoByIdLiveData(request.getId());
        // observeForever is not bound to the activity's lifecycle, so only the removeObserver call
        // in onDestroy stops the callbacks and releases the activity.
        workInfo.observeForever(this);
    }

    @Override
    public void onChanged(WorkInfo info) {
        Data data = info.getProgress();
        // The client flag is checked first, then the launcher flag, and both take precedence over
        // a message; progress Data without a message leaves the screen unchanged.
        if (data.getInt("install_call_client", 0) == 1) {
            install("client.apk");
        } else if (data.getInt("install_call_launcher", 0) == 1) {
            install("launcher.apk");
        } else if (data.getString("message") != null) {
            progress.setIndeterminate(data.getInt("progress_unzip", 0) == 1);
            progress.setProgress(data.getInt("progress", 0));
            String megabyte = data.getString("megabyte");
            // For message "A" and megabyte " 1 MB" the text is "A 1 MB"; with no megabyte it is
            // just "A".
            message.setText(data.getString("message") + (megabyte == null ? "" : megabyte));
        }
    }

    private void install(String apk) {
        DownloadState.finished = true;
        DownloadState.running = false;
        // The APK is read from the app's external Downloads folder, and FileProvider turns it into
        // a content URI under the authority made of the package name plus ".provider".
        File file = new File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), apk);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(FileProvider.getUriForFile(this, getPackageName() + ".provider", file),
                "application/vnd.android.package-archive");
        // Without this grant the installer could not open the content URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        workInfo.removeObserver(this);
        super.onDestroy();
    }
}
