/*
 * Wraps AsyncTask so that an optional ProgressCallback hears the start and the stop, and the
 * result as a LoadResult. The task's own result then goes to deliver, which a subclass overrides
 * to reach its own callback.
 */
package com.mivorio.dev452380.app449667;

import android.os.AsyncTask;

/**
 * Common base of the track-info lookups: an AsyncTask whose {@link ProgressCallback} (if any)
 * hears the start, the stop (after the result, or after a cancel) and the result.
 */
public abstract class ProgressTask<Params, Result> extends AsyncTask<Params, Void, Result> {
    /**
     * May be null, in which case the task runs without progress reports and only deliver sees the
     * result.
     */
    private final ProgressCallback listener;

    protected ProgressTask(ProgressCallback listener) {
        this.listener = listener;
    }

    /** Hands the result on to a task's own callback, on the main thread; not after a cancel. */
    protected void deliver(Result result) {
    }

    /** The result as the listener hears it. */
    protected LoadResult toLoadResult(Result result) {
        // A Result that is not a LoadResult, or is null, reaches the listener as
        // LoadResult.empty().
        return result instanceof LoadResult ? (LoadResult) result : LoadResult.empty();
    }

    @Override
    protected void onPreExecute() {
        if (listener != null) {
            listener.onProgressStart(this);
        }
    }

    @Override
    protected final void onPostExecute(Result result) {
        if (listener != null) {
            // The stop comes before the result, so the listener can end its progress display
            // before it uses the data.
            listener.onProgressStop(this);
            listener.onResult(toLoadResult(result));
        }
        // Runs with or without a listener, after the listener has heard the result.
        deliver(result);
    }

    @Override
    protected final void onCancelled() {
        if (listener != null) {
            // AsyncTask calls this instead of onPostExecute after a cancel, so the listener hears
            // only the stop and deliver never runs.
            listener.onProgressStop(this);
        }
    }
}
