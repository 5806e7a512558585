/*
 * Public entry point: URLs passed to trackPageImpression are queued in a concurrent queue and sent
 * once a valid, enabled config is present. Construction loads any stored SUI, then initAsync
 * starts a SUI fetch if needed and always a config fetch; both tasks call back into the
 * synchronized on*FetchSuccessful methods from background threads. A valid config creates the
 * RequestBuilder and flushes the queue.
 */
package com.cyvinex.sst;

import android.content.Context;
import android.support.annotation.NonNull;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class SensicSiteTracker {
  private static final String CONFIG_SERVER_URL = BuildConfig.CONFIG_SERVER_URL;
  private static final String SUI_GENERATOR_URL = BuildConfig.SUI_GENERATOR_URL;

  /** Version of the library which is send to the server */
  public static final String VERSION = BuildConfig.VERSION_NAME;

  @NonNull private Config config;
  @NonNull private final Queue<String> pageImpressions;
  private final String suiGeneratorUrl;

  @NonNull private Context appContext;

  @NonNull private SUI sui;
  @NonNull private final String mediaId;

  private RequestBuilder requestBuilder;

  public SensicSiteTracker(@NonNull Context context, @NonNull String mediaId) {
    this(context, mediaId, SUI_GENERATOR_URL);
  }

  SensicSiteTracker(@NonNull Context context, @NonNull String mediaId, @NonNull String suiGeneratorUrl) {
    this.mediaId = mediaId;

    if (context == null) {
      throw new IllegalArgumentException("SensicSiteTracker must be initialized with a context, but the provided context was null");
    }

    if (mediaId == null) {
      throw new IllegalArgumentException("SensicSiteTracker must be initialized with a mediaId, but the provided mediaId was null");
    }

    pageImpressions = new ConcurrentLinkedQueue<>();

    // An empty Config is invalid, so impressions only queue until a real config arrives; it
    // expires after one hour because refreshConfig 0 is clamped to 1.
    config = new Config();

    appContext = context.getApplicationContext();

    this.suiGeneratorUrl = suiGeneratorUrl;
    sui = SUI.createSUI(appContext);

    initAsync();
  }

  private void initAsync(){
    if (sui.isValid()){
      onSuiFetchSuccessful(sui);
    } else {
      new FetchSuiTask(appContext, this, suiGeneratorUrl).executeOnPool();
    }

    new FetchConfigTask(CONFIG_SERVER_URL, this).executeOnPool();
  }

  private synchronized void transferPageImpressionsAsync() {
    // requestBuilder is non-null whenever config is valid, since both are set together in
    // onConfigFetchSuccessful.
    if (config.isValid() && config.enabled && !pageImpressions.isEmpty()) {
      new TransferPageImpressionsTask(appContext, config, requestBuilder, pageImpressions, sui).executeOnPool();
    }
  }

  synchronized void onConfigFetchSuccessful(@NonNull Config config){
    this.config = config;
    if(this.config.isValid()){
      requestBuilder = new RequestBuilder(mediaId, this.config);
      transferPageImpressionsAsync();
    }
  }

  synchronized void onSuiFetchSuccessful(@NonNull SUI sui){
    this.sui = sui;
  }

  public void trackPageImpression(@NonNull String url) {
    if (url != null) {
      pageImpressions.add(url);

      // After expiry, initAsync fetches a new config and the queued URL is sent from
      // onConfigFetchSuccessful instead of here.
      if (config.hasExpired()) {
        initAsync();
      } else {
        transferPageImpressionsAsync();
      }
    }
  }
}
