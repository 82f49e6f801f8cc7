package app.service;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Each instance owns one single-thread executor, so doInBackground and the job waiting for its
 * result run in order on the same thread. The executor is shut down once both are queued, so its
 * thread ends with them and an instance runs once.
 */
public abstract class AsyncTaskRunner {

    private ExecutorService executor = Executors.newSingleThreadExecutor();
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    public Future execute(final Object... args) {

        // Runs on the caller's thread before any background work is queued.
        onPreExecute();

        final Future future = executor.submit(new Callable() {
            @Override
            public Object call() {
                return doInBackground(args);
            }
        });

        // Queued behind the task on the same thread, so future.get() returns without blocking
        // other work. Exceptions from doInBackground arrive wrapped in ExecutionException.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final Object result = future.get();
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            onResult(result);
                        }
                    });
                }
                catch (final Exception ex) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            onError(ex);
                        }
                    });
                }
            }
        });
        executor.shutdown();

        return future;
    }

    protected void onPreExecute() {}

    protected abstract Object doInBackground(Object... args);

    protected void onResult(Object result) {}

    protected void onError(Exception ex) {
        ex.printStackTrace();
    }
}
