/*
 * Collects device facts once per construction for SUI requests and page impression bodies:
 * advertising id, lowercased hyphenated locale, package name, "Android" plus release, and screen
 * size. The advertising-id lookup blocks, and the callers shown build SystemInfo inside
 * makeHttpCall on a background thread.
 */
package com.cyvinex.sst;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.util.Locale;

class SystemInfo {
  static final String NO_DEVICE_ID = "";

  final String deviceId;
  final String languageCode;
  final String appId;
  final String os;
  final Point displaySize;

  public SystemInfo(Context context) {
    this.deviceId = getDeviceId(context);
    // For example a default locale of de_DE becomes "de-de".
    this.languageCode = Locale.getDefault().toString().replace("_", "-").toLowerCase();
    this.appId = context.getPackageName();
    this.os = "Android " + Build.VERSION.RELEASE;
    this.displaySize = getWindowSize();
  }

  private String getDeviceId(Context context) {
    try {
      AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
      // An id is returned only when limit-ad-tracking is off; every other path yields the empty
      // NO_DEVICE_ID.
      return adInfo.isLimitAdTrackingEnabled() ? NO_DEVICE_ID : adInfo.getId();
    } catch (IOException e) {
      Log.e("SensicSiteTracker", "Could not read advertising id", e);
    } catch (GooglePlayServicesNotAvailableException e) {
      Log.e("SensicSiteTracker", "Could not read advertising id", e);
    } catch (GooglePlayServicesRepairableException e) {
      Log.e("SensicSiteTracker", "Could not read advertising id", e);
    }
    return NO_DEVICE_ID;
  }

  private Point getWindowSize() {
    Point size = new Point();
    DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
    size.x = displayMetrics.widthPixels;
    size.y = displayMetrics.heightPixels;

    // Swap so that x always holds the longer side
    if (size.x < size.y) {
      // Arithmetic swap: 1080x1920 gives x=3000, then y=1080, then x=1920.
      size.x += size.y;
      size.y = size.x - size.y;
      size.x -= size.y;
    }

    return size;
  }

  public boolean doesUserWantToBeTracked() {
    // True only when a non-empty advertising id was obtained.
    return !NO_DEVICE_ID.equals(deviceId);
  }
}
