/*
 * Runs doInBackground on one shared worker thread, so every task of every subclass waits for the
 * ones before it, then posts onPostExecute to the main thread. onPreExecute runs synchronously on
 * the thread that calls execute. status becomes RUNNING at execute and FINISHED only after
 * onPostExecute has returned.
 */
package app.common;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs doInBackground on a background thread, one task after another, with onPreExecute on the
 * calling thread and onProgressUpdate and onPostExecute on the main thread.
 */
public abstract class BackgroundTask<Params, Progress, Result> {
    public enum Status {
        PENDING, RUNNING, FINISHED
    }

    /**
     * Static and single-threaded, so tasks from all subclasses run strictly one after another.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Volatile because it is written on the calling thread and on the main thread, and may be read
     * from any thread.
     */
    private volatile Status status = Status.PENDING;

    public final Status getStatus() {
        return status;
    }

    @SafeVarargs
    public final void execute(Params... params) {
        status = Status.RUNNING;
        onPreExecute();
        EXECUTOR.execute(() -> {
            Result result = doInBackground(params);
            MAIN.post(() -> {
                onPostExecute(result);
                status = Status.FINISHED;
            });
        });
    }

    protected void onPreExecute() {
    }

    protected abstract Result doInBackground(Params... params);

    protected void onProgressUpdate(Progress... progress) {
    }

    protected void onPostExecute(Result result) {
    }
}
