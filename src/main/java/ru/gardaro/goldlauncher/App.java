/*
 * Sets up FileDownloader for the whole process when the application starts, and gives WorkManager
 * a default configuration whenever it asks for one.
 */
package ru.gardaro.goldlauncher;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.work.Configuration;

import com.liulishuo.filedownloader.FileDownloader;

public class App extends Application implements Configuration.Provider {
    @Override
    public void onCreate() {
        super.onCreate();
        FileDownloader.setup(this);
    }

    @NonNull
    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().build();
    }
}
