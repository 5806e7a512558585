/*
 * Base for the library's network tasks: doInBackground creates a new OkHttpClient per run and
 * calls the subclass's makeHttpCall, logging SecurityException and IOException instead of
 * rethrowing, so the task result is always null.
 */
package com.cyvinex.sst;

import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.squareup.okhttp.OkHttpClient;

import java.io.IOException;

abstract class HttpTask extends AsyncTask<Void, Void, Void> {
    @Override
    protected Void doInBackground(Void... params) {
        OkHttpClient httpClient = new OkHttpClient();

        try {
            makeHttpCall(httpClient);
        } catch (SecurityException e) {
            Log.e("SensicSiteTracker", "IOError in " + this.getClass().getSimpleName(), e);
        } catch (IOException e) {
            Log.e("SensicSiteTracker", "IOError in " + this.getClass().getSimpleName(), e);
        }
        return null;
    }

    protected abstract void makeHttpCall(OkHttpClient httpClient) throws IOException;

    /**
     * Executes this task on the default thread pool. Likely to use this instead of {@link #execute(Object...)}
     */
    public void executeOnPool() {
        // From Honeycomb on, plain execute() runs tasks one at a time; the thread pool lets SUI,
        // config and transfer tasks run in parallel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            execute();
        }
    }
}
