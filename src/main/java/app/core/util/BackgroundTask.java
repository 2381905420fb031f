/*
 * Runs a task's background step on a shared thread pool, then posts its result back to the main
 * looper so that onPostExecute can touch views. execute() sets RUNNING and calls onPreExecute on
 * whichever thread calls it, before the work is queued. An exception from doInBackground is logged
 * and becomes a null result.
 */
package app.core.util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Work off the main thread: doInBackground runs on a worker, onPreExecute, onProgressUpdate and
 * onPostExecute on the main thread. getStatus() goes PENDING, RUNNING, FINISHED; a task runs once.
 */
public abstract class BackgroundTask<Params, Progress, Result> {
    public enum TaskStatus { PENDING, RUNNING, FINISHED }

    /**
     * Shared by every task; a cached pool starts a new thread when none is idle, so tasks do not
     * wait behind one another.
     */
    public static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * Volatile because it is written on the calling thread (RUNNING) and on the main thread
     * (FINISHED), and getStatus() may be read from either.
     */
    private volatile TaskStatus status = TaskStatus.PENDING;

    public abstract Result doInBackground(Params... params);

    public void onPreExecute() {
    }

    public void onProgressUpdate(Progress... values) {
    }

    public void onPostExecute(Result result) {
    }

    public final TaskStatus getStatus() {
        return status;
    }

    @SafeVarargs
    public final BackgroundTask<Params, Progress, Result> execute(final Params... params) {
        // A task runs once: a second call throws, even after it has FINISHED.
        if (status != TaskStatus.PENDING) {
            throw new IllegalStateException("The task has already been executed: " + status);
        }
        status = TaskStatus.RUNNING;
        onPreExecute();
        EXECUTOR.execute(() -> {
            Result result = null;
            // After a failure onPostExecute still runs, with null, so a null result is how callers
            // see the error.
            try {
                result = doInBackground(params);
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
            final Result done = result;
            MAIN.post(() -> {
                // Set on the main thread just before onPostExecute, so code there already sees
                // FINISHED.
                status = TaskStatus.FINISHED;
                onPostExecute(done);
            });
        });
        return this;
    }

    @SafeVarargs
    public final void publishProgress(final Progress... values) {
        // Posted rather than called, so updates reach the main thread in posting order and may
        // arrive after doInBackground has moved on.
        MAIN.post(() -> onProgressUpdate(values));
    }
}
