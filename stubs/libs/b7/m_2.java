/*
 * Stand-in for the downloader's listener under its shrunk name b7.m_2: one empty, overridable
 * method for each FileDownloadListener callback that a_2 reports.
 */
package b7;

public class m_2 {
    /** started */
    public void k(a_2 task) {
    }

    /** pending */
    public void g(a_2 task, int soFarBytes, int totalBytes) {
    }

    /** connected */
    public void c(a_2 task, String etag, boolean isContinue, int soFarBytes, int totalBytes) {
    }

    /** progress */
    public void h(a_2 task, int soFarBytes, int totalBytes) {
    }

    /** completed */
    public void b(a_2 task) {
    }

    /** error */
    public void d(a_2 task, Throwable e) {
    }

    /** paused */
    public void f(a_2 task, int soFarBytes, int totalBytes) {
    }
}
