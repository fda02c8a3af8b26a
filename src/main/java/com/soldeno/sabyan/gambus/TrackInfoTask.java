/*
 * Narrows AsyncTask to one lookup per task. doInBackground is final and passes only its first
 * argument to load, so subclasses write just load and onPostExecute.
 */
package com.soldeno.sabyan.gambus;

import android.os.AsyncTask;

/**
 * Base of the track info lookups (stream stats, file and asset tags). Each task looks up the one
 * item given to execute and hands the result to its callback in onPostExecute, on the main
 * thread; a cancelled task calls no callback.
 *
 * @param <P> what is looked up (a url or an AssetFileDescriptor)
 * @param <R> the result handed to the callback
 */
abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {

    @SafeVarargs
    @Override
    protected final R doInBackground(P... items) {
        // Any items after the first are ignored.
        return load(items[0]);
    }

    /** Runs on the background thread. */
    protected abstract R load(P item);
}
