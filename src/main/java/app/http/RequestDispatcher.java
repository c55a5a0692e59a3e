/*
 * Runs HTTP requests on a thread pool and delivers their results from one dispatcher thread.
 * submit starts the pool and the thread on demand, queues the request's Future and returns the
 * request id. The dispatcher thread polls the queue, passes finished responses to the listener or
 * the failure handler, and puts unfinished futures back at the tail. A STOP decision clears
 * running, which ends the loop and shuts the pool down.
 */
package app.http;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class RequestDispatcher implements Runnable {

    public ExecutorService exec;
    @SuppressWarnings("FieldCanBeLocal")
    public Thread thread;
    public volatile boolean running = true;

    public final ResponseListener listener;
    public final FailureHandler failureHandler;

    // Submitted requests awaiting completion
    public BlockingQueue<Future<HttpResponse>> inQueue;

    public RequestDispatcher(ResponseListener listener, FailureHandler failureHandler) {
        this.listener = listener;
        this.failureHandler = failureHandler;

        // Holds at most 64 pending futures; when it is full, the oldest is dropped and its
        // response is never delivered.
        inQueue = new BoundedQueue<>(64, true);
        thread = new Thread(this);
    }

    public int submit(RequestSpec req) {
        // True on first use, because the constructor's thread is never started, and true again
        // after the loop has ended.
        if (exec == null || !thread.isAlive()) {
            start();
        }
        return submitRequest(new HttpRequest(req));
    }

    public final int submitRequest(HttpRequest req) {
        inQueue.add(exec.submit(req));
        return req.id;
    }

    @Override
    public void run() {
        ExecutorService pool = exec;
        while (running) {
            try {
                // Waits at most one second, so running is checked again even while the queue is
                // empty.
                Future<HttpResponse> future = inQueue.poll(1, TimeUnit.SECONDS);

                if (future == null || future.isCancelled()) {
                    continue;
                }

                if (future.isDone()) {
                    dispatch(future.get());
                } else {
                    // Puts the future back at the tail, so waiting futures are checked in turn;
                    // put blocks while the queue is full.
                    inQueue.put(future);
                }

            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;

            } catch (ExecutionException e) {
                // call() catches only IOException, so other exceptions surface here, and that
                // request reaches neither the listener nor the handler.
                e.printStackTrace();
                continue;
            }
        }
        // Shuts down the pool captured when the loop began, since a later start() may replace
        // exec.
        pool.shutdown();
    }

    public final void dispatch(HttpResponse response) {
        if (response.hasError()) {
            handleFailure(response);
        } else {
            listener.onResponse(response.request.id, response.response);
        }
    }

    public final void handleFailure(HttpResponse response) {
        FailureHandler.FailureAction action =
            failureHandler.onFailure(response.code, response.error);

        switch (action) {
            case RETRY:
                // Resubmits the same HttpRequest, so its response later reaches the listener under
                // the original id.
                submitRequest(response.request);
                break;
            case STOP:
                running = false;
                break;
            case IGNORE:
            default:
                break;
        }
    }

    // Drops the oldest element when full instead of failing
    public class BoundedQueue<E> extends ArrayBlockingQueue<E> {

        public int mCapacity;

        public BoundedQueue(int capacity, boolean fair) {
            super(capacity, fair);
            mCapacity = capacity;
        }

        @Override
        public synchronized boolean add(E e) {
            // When the queue is at capacity, add removes the head first instead of throwing; for
            // example, with 64 queued, the oldest goes and the new element becomes the 64th.
            if (super.size() == mCapacity) {
                remove();
            }
            return super.add(e);
        }

    }

    public void start() {
        running = true;
        // The pool has one thread per available processor plus one; for example, 8 processors give
        // 9 workers.
        int threads = Runtime.getRuntime().availableProcessors() + 1;
        exec = Executors.newFixedThreadPool(threads);
        thread = new Thread(this);
        thread.start();
    }

}
