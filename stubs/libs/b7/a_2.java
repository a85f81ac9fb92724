/*
 * Stand-in for the downloader's task under its shrunk name b7.a_2: wraps a FileDownloader
 * BaseDownloadTask and reports its callbacks to an m_2 with this wrapper as the task.
 */
package b7;

import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;

public class a_2 {
    private final BaseDownloadTask task;

    a_2(BaseDownloadTask task) {
        this.task = task;
    }

    /** setPath */
    public a_2 r(String path, boolean pathAsDirectory) {
        task.setPath(path, pathAsDirectory);
        return this;
    }

    /** setCallbackProgressTimes */
    public a_2 L(int times) {
        task.setCallbackProgressTimes(times);
        return this;
    }

    /** setMinIntervalUpdateSpeed */
    public a_2 l(int minIntervalMillis) {
        task.setMinIntervalUpdateSpeed(minIntervalMillis);
        return this;
    }

    /** setListener */
    public a_2 O(final m_2 listener) {
        task.setListener(new FileDownloadListener() {
            @Override
            protected void started(BaseDownloadTask t) {
                listener.k(a_2.this);
            }

            @Override
            protected void pending(BaseDownloadTask t, int soFarBytes, int totalBytes) {
                listener.g(a_2.this, soFarBytes, totalBytes);
            }

            @Override
            protected void connected(BaseDownloadTask t, String etag, boolean isContinue, int soFarBytes, int totalBytes) {
                listener.c(a_2.this, etag, isContinue, soFarBytes, totalBytes);
            }

            @Override
            protected void progress(BaseDownloadTask t, int soFarBytes, int totalBytes) {
                listener.h(a_2.this, soFarBytes, totalBytes);
            }

            @Override
            protected void completed(BaseDownloadTask t) {
                listener.b(a_2.this);
            }

            @Override
            protected void paused(BaseDownloadTask t, int soFarBytes, int totalBytes) {
                listener.f(a_2.this, soFarBytes, totalBytes);
            }

            @Override
            protected void error(BaseDownloadTask t, Throwable e) {
                listener.d(a_2.this, e);
            }

            // The stub drops warnings, because m_2 has no method for them: when FileDownloader
            // refuses a task that is already running, this listener hears nothing, whereas a plain
            // FileDownloadListener gets warn.
            @Override
            protected void warn(BaseDownloadTask t) {
            }
        });
        return this;
    }

    /** Starts the download and returns the task's id. */
    public int start() {
        return task.start();
    }
}
