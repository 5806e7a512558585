package com.cyvinex.sst;

import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;

import java.util.concurrent.TimeUnit;

/**
 * Parsed from the config server's JSON. Gson fills the fields by name, and any field missing from
 * the JSON keeps its default.
 */
class Config {
    /**
     * Url to send the page impression request to.
     */
    String trackingUrl;

    /**
     * version of the config, will be sent to the server
     */
    String version;

    /**
     * string like "pl1"
     */
    String project;

    /**
     * Version of the project, will be sent to the server, e.g. '1'
     */
    String projectVersion;

    /**
     * Tech String to send to the server, e.g. "sst-a"
     */
    String tech;

    /**
     * Defines which information should be sent with the page impression.
     */
    SystemParams systemParams;

    /**
     * Can be used to turn off transmission of page impressions completely.
     */
    boolean enabled;

    /**
     * Defines the time in hours after which the config is re-requested from the config server. Valid from 1-99.
     */
    private int refreshConfig;

    /**
     * Start of the refresh window. getExpirationTimestamp counts refreshConfig hours from here, so
     * the window starts when this object is created.
     */
    private long instantiationTimestamp = System.currentTimeMillis();

    /**
     * Empty input or a parse failure yields a default Config. Its strings are empty, so isValid is
     * false.
     */
    @NonNull
    static Config createFromJson(@NonNull String jsonString) {
        Config config;

        if (jsonString == null || jsonString.isEmpty()) {
            config = new Config();
        } else {
            try {
                config = new Gson().fromJson(jsonString, Config.class);
            } catch (RuntimeException e) {
                Log.e("SensicSiteTracker", "Could not parse configuration", e);
                config = new Config();
            }
        }

        return config;
    }

    private long getExpirationTimestamp() {
        // Clamped to 1..99 hours. A missing or zero refreshConfig expires after 1 hour, and 250
        // expires after 99.
        int expirationTimeInHours = Math.min(Math.max(refreshConfig, 1), 99);
        return instantiationTimestamp + TimeUnit.HOURS.toMillis(expirationTimeInHours);
    }

    boolean hasExpired() {
        return System.currentTimeMillis() > getExpirationTimestamp();
    }

    /**
     * All four strings must be non-empty before anything is sent. enabled and systemParams are not
     * checked here.
     */
    boolean isValid() {
        boolean isValid = !TextUtils.isEmpty(tech) &&
                          !TextUtils.isEmpty(project) &&
                          !TextUtils.isEmpty(version) &&
                          !TextUtils.isEmpty(trackingUrl);
        return isValid;
    }

    /**
     * Each flag adds one optional field to the request body built in RequestBuilder.build.
     */
    class SystemParams {
        /**
         * The user agent of the device.
         */
        boolean useragent;

        /**
         * The users locale in the format e.g. de-de
         */
        boolean lang;

        /**
         * Indicates what platform is used, e.g. 'Android 4.4'
         */
        boolean os;

        /**
         * The combined project, library and config version.
         */
        boolean version;

        /**
         * The package name of the app, sent as referer.
         */
        boolean referer;
    }
}
