/*
 * Stand-in for the downloader's entry point under its shrunk name b7.r_2: hands each call on to
 * FileDownloader (com.liulishuo.filedownloader:library), the library those names were shrunk from.
 */
package b7;

import com.liulishuo.filedownloader.FileDownloader;

public class r_2 {
    private static final r_2 INSTANCE = new r_2();

    /** The one instance. */
    public static r_2 d() {
        return INSTANCE;
    }

    /** A new download task for the url. */
    public a_2 c(String url) {
        return new a_2(FileDownloader.getImpl().create(url));
    }

    /** Pauses the task with this id. */
    public void h(int id) {
        FileDownloader.getImpl().pause(id);
    }

    /** Pauses every task. */
    public void i() {
        FileDownloader.getImpl().pauseAll();
    }
}
