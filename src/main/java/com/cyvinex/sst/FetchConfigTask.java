/*
 * Downloads the configuration from configUrl with OkHttp, parses the body with
 * Config.createFromJson and hands the result to the tracker's onConfigFetchSuccessful. A reply
 * outside the 2xx range has its body closed and becomes an IOException for the caller of
 * makeHttpCall.
 */
package com.cyvinex.sst;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

class FetchConfigTask extends HttpTask {
    private final String configUrl;
    private final SensicSiteTracker tracker;

    public FetchConfigTask(String configUrl, SensicSiteTracker tracker) {
        this.configUrl = configUrl;
        this.tracker = tracker;
    }

    @Override
    protected void makeHttpCall(OkHttpClient client) throws IOException {
        final Request request = new Request.Builder().url(configUrl).build();
        final Response response = client.newCall(request).execute();
        if (!response.isSuccessful()) {
            // Closing the unread body releases the connection before the method gives up with the
            // exception.
            response.body().close();
            throw new IOException("Unexpected code " + response);
        }
        tracker.onConfigFetchSuccessful(Config.createFromJson(response.body().string()));
    }
}
