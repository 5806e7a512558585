/*
 * Requests a fresh SUI from the generator URL on a background thread and hands it to the tracker.
 * buildUrl appends f=json, t=sst-a and, when an advertising id is available, ai. makeHttpCall runs
 * a GET and parses the body through SUI.createSUI, which also stores valid JSON in preferences;
 * only a valid SUI reaches SensicSiteTracker.onSuiFetchSuccessful.
 */
package com.cyvinex.sst;

import android.content.Context;
import android.support.annotation.NonNull;

import com.squareup.okhttp.HttpUrl;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

class FetchSuiTask extends HttpTask {
    private static final String KEY_TECHNOLOGY = "t";
    private static final String SST_ANDROID = "sst-a";
    private static final String DEVICE_IDENTIFIER = "ai";
    private static final String OUTPUT_FORMAT = "f";
    private static final String JSON = "json";

    private final SensicSiteTracker tracker;
    private final Context appContext;
    private final String suiGeneratorUrl;

    public FetchSuiTask(Context context,
                        SensicSiteTracker tracker,
                        String suiGeneratorUrl) {
        appContext = context;
        this.tracker = tracker;
        this.suiGeneratorUrl = suiGeneratorUrl;
    }

    @NonNull
    private HttpUrl buildUrl() {
        final HttpUrl httpUrl = HttpUrl.parse(suiGeneratorUrl);

        // HttpUrl.parse returns null for a malformed URL; this exception is not one of the two
        // types HttpTask catches, so it leaves doInBackground.
        if (httpUrl == null) {
            throw new IllegalArgumentException("Something is wrong with your SUI Generator URl. Please re-check");
        }

        final HttpUrl.Builder httpUrlBuilder = httpUrl.newBuilder();

        httpUrlBuilder
                .addQueryParameter(OUTPUT_FORMAT, JSON)
                .addQueryParameter(KEY_TECHNOLOGY, SST_ANDROID);

        final SystemInfo systemInfo = new SystemInfo(appContext);
        // An empty id means limit-ad-tracking is on or the lookup failed, so ai is left out rather
        // than sent empty.
        if (!systemInfo.deviceId.isEmpty()) {
            httpUrlBuilder.addQueryParameter(DEVICE_IDENTIFIER, systemInfo.deviceId);
        }

        return httpUrlBuilder.build();
    }

    @Override
    protected void makeHttpCall(OkHttpClient client) throws IOException {
        final Request request = new Request.Builder().url(buildUrl()).build();
        final Response response = client.newCall(request).execute();
        // The body is closed before throwing so the connection is released; HttpTask logs the
        // IOException and nothing is stored.
        if (!response.isSuccessful()) {
            response.body().close();
            throw new IOException("Unexpected code " + response);
        }
        // An empty body makes createSUI fall back to the JSON already in preferences.
        String jsonString = response.body().string();
        SUI sui = SUI.createSUI(appContext, jsonString);
        if (sui.isValid()) {
            tracker.onSuiFetchSuccessful(sui);
        }
    }
}
