/*
 * Holds a single process-wide Handler bound to the main Looper, so code on any thread can post
 * work to the main thread.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;

/**
 * 主线程 Handler 的持有者，用于把回调切回主线程
 */
public class ThreadHelper {
    private static final ThreadHelper INSTANCE = new ThreadHelper();

    private final Handler handler = new Handler(Looper.getMainLooper());

    public static ThreadHelper getInstance() {
        return INSTANCE;
    }

    public Handler getHandler() {
        return handler;
    }
}
