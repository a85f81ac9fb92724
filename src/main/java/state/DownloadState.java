package state;

/** The download run's state, shared by the start and LoadWork. */
public class DownloadState {
    /**
     * Volatile, so a change made on one thread is seen by threads polling it.
     */
    public static volatile boolean running;
    public static volatile boolean finished;
    /** 1 lite cache, 2 full cache, 3 launcher, 4 extras, 5 mod pack. */
    public static int mode;
    public static String clientUrl;
    public static String liteCacheUrl;
    public static String fullCacheUrl;
    public static String extrasUrl;
    public static String launcherUrl;
    public static String modpackUrl;
}
