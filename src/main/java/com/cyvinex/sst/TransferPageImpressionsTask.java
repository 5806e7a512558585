/*
 * Drains the shared impression queue on a background thread, POSTing each entry to the config's
 * tracking URL with a body from RequestBuilder, using the config and SUI captured when the task
 * was created.
 */
package com.cyvinex.sst;

import android.content.Context;
import android.support.annotation.NonNull;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;

import java.io.IOException;
import java.util.Queue;

class TransferPageImpressionsTask extends HttpTask {
  @NonNull private final Context context;
  @NonNull private final Config config;
  @NonNull private final RequestBuilder builder;
  @NonNull private final Queue<String> queue;
  @NonNull private final SUI sui;

  public TransferPageImpressionsTask(
          @NonNull Context context,
          @NonNull Config config,
          @NonNull RequestBuilder builder,
          @NonNull Queue<String> queue,
          @NonNull SUI sui){
    this.context = context;
    this.config = config;
    this.builder = builder;
    this.queue = queue;
    this.sui = sui;
  }

  @Override
  protected void makeHttpCall(OkHttpClient httpClient) throws IOException {
    if (config.isValid() && ! config.hasExpired()) {
      final SystemInfo systemInfo = new SystemInfo(context);

      // A disabled config discards queued impressions instead of keeping them.
      if (!config.enabled) {
        queue.clear();
      } else {
        while (!queue.isEmpty()){
          final String pageImpression = queue.poll();
          Request request = new Request.Builder()
                  .url(config.trackingUrl)
                  .post(builder.build(pageImpression, systemInfo, sui))
                  .build();

          // Each response body is closed to free the connection; an IOException ends the loop,
          // leaving later entries queued but not re-adding the one just polled.
          httpClient.newCall(request).execute().body().close();
        }
      }
    }
  }
}
