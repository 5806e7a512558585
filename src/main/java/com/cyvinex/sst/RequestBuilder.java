/*
 * Turns one queued page impression into a form-encoded POST body for the config's tracking URL.
 * Media id, impression, project and tech are always sent; the stored SUI JSON and each system
 * field are added only when the SUI is valid or the matching systemParams flag is set.
 */
package com.cyvinex.sst;

import android.support.annotation.NonNull;

import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.RequestBody;

class RequestBuilder {
  @NonNull private final String mediaId;
  @NonNull private Config config;
  @NonNull private String version;

  RequestBuilder(@NonNull String mediaId, @NonNull Config config){
    this.mediaId = mediaId;
    this.config = config;
    // The version string depends only on config, so it is computed once here and again in
    // swapConfig.
    this.version = buildVersion();
  }

  private String buildUserAgent(SystemInfo systemInfo) {
    // For example "Android 4.4/1920x1080/de-de"; SystemInfo puts the longer side first.
    return String.format("%s/%dx%d/%s",
            systemInfo.os,
            systemInfo.displaySize.x,
            systemInfo.displaySize.y,
            systemInfo.languageCode
    );
  }

  /**
   * With projectVersion "1", VERSION "1.7.3" and config version "2" this gives "1/1.7.3/2".
   */
  private String buildVersion() {
    // Version format: <cfg.projectVersion>/<buildVersion>/<cfg.version>
    return String.format("%s/%s/%s", config.projectVersion, SensicSiteTracker.VERSION, config.version);
  }

  @NonNull
  RequestBody build(@NonNull String pageImpression, @NonNull SystemInfo systemInfo, @NonNull SUI sui) {
    FormEncodingBuilder body = new FormEncodingBuilder()
            .add("m", mediaId)
            .add("c", pageImpression)
            .add("p", config.project)
            .add("t", config.tech);

    if (sui.isValid()) {
      body.add("cu", sui.getOriginJson());
    }
    if (config.systemParams.useragent) {
      body.add("ua", buildUserAgent(systemInfo));
    }

    if (config.systemParams.lang) {
      body.add("l", systemInfo.languageCode);
    }
    if (config.systemParams.referer) {
      body.add("r", "sstapp:" + systemInfo.appId);
    }
    if (config.systemParams.os) {
      body.add("o", systemInfo.os);
    }
    if (config.systemParams.version) {
      body.add("v", version);
    }

    return body.build();
  }

  void swapConfig(@NonNull Config newConfig){
    config = newConfig;
    this.version = buildVersion();
  }
}
