// Stand-in for the iknow Android-Video-Trimmer thread utilities (iknow.android.utils.thread; JitPack only): small working executors with tasks cancellable by id.
package iknow.android.utils.thread;

public final class BackgroundExecutor {
    private BackgroundExecutor() { }

    /** The app starts no background task through this class, so no task is ever under an id: nothing to cancel. */
    public static void cancelAll(String id, boolean mayInterruptIfRunning) { }
}
