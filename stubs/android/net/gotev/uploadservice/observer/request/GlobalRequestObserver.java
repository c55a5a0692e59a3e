// Stand-in for gotev android-upload-service 4.x (not served): a small working replacement that really posts the multipart request and tells the observers.
package net.gotev.uploadservice.observer.request;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Observes every upload of the application; the callbacks run on the main thread. */
public class GlobalRequestObserver {
    private static final List<GlobalRequestObserver> OBSERVERS = new CopyOnWriteArrayList<>();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private final Application context;
    private final RequestObserverDelegate delegate;

    public GlobalRequestObserver(Application context, RequestObserverDelegate delegate) {
        this.context = context;
        this.delegate = delegate;
        OBSERVERS.add(this);
    }

    /** Called by the uploads: hands an event to each registered observer's delegate. */
    public static void dispatch(final Event event) {
        for (final GlobalRequestObserver o : OBSERVERS) MAIN.post(() -> event.deliver(o.context, o.delegate));
    }

    public interface Event {
        void deliver(Application context, RequestObserverDelegate delegate);
    }
}
