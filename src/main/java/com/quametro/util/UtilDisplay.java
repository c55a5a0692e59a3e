package com.quametro.util;

import android.content.Context;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.view.WindowManager;

/**
 * Screen sizes and posting work to the main thread.
 */
public final class UtilDisplay {

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private UtilDisplay() {
    }

    /** Runs the task on the main thread. */
    public static void dispatch(Runnable task) {
        MAIN.post(task);
    }

    /** Runs the task on the main thread after delayMillis. */
    public static void dispatchDelayed(Runnable task, long delayMillis) {
        MAIN.postDelayed(task, delayMillis);
    }

    /** Density-independent pixels to pixels. */
    public static int dp2px(float dp, Context context) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /** Size of the default display in pixels. */
    public static Point size(Context context) {
        Point size = new Point();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getSize(size);
        return size;
    }
}
