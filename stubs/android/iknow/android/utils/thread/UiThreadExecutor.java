// Stand-in for the iknow Android-Video-Trimmer thread utilities (iknow.android.utils.thread; JitPack only): small working executors with tasks cancellable by id.
package iknow.android.utils.thread;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class UiThreadExecutor {
    private static final Handler HANDLER = new Handler(Looper.getMainLooper());
    private static final Map<String, List<Runnable>> TASKS = new HashMap<>();

    private UiThreadExecutor() { }

    /** Runs the task on the main thread after delay ms, under an id that cancelAll can name. */
    public static synchronized void runTask(final String id, final Runnable task, long delay) {
        Runnable wrapped = new Runnable() {
            @Override
            public void run() {
                synchronized (UiThreadExecutor.class) {
                    List<Runnable> tasks = TASKS.get(id);
                    if (tasks == null || !tasks.remove(this)) return;
                }
                task.run();
            }
        };
        List<Runnable> tasks = TASKS.get(id);
        if (tasks == null) TASKS.put(id, tasks = new ArrayList<>());
        tasks.add(wrapped);
        HANDLER.postDelayed(wrapped, delay);
    }

    /** Drops every task still waiting under the id. */
    public static synchronized void cancelAll(String id) {
        List<Runnable> tasks = TASKS.remove(id);
        if (tasks != null) for (Runnable r : tasks) HANDLER.removeCallbacks(r);
    }
}
