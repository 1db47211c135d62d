/*
 * Returns the device's last known location without asking for fresh updates. It tries the network
 * provider first and falls back to GPS. From API 23 onward each attempt is gated on runtime
 * permission, and every failure ends in null.
 */
package com.netease.leihuo.tracker.ad;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;

public final class LocationHelper {
  private static final String TAG = "TrackerLocationManager";
  private static LocationHelper INSTANCE = new LocationHelper();

  private static void warmUp() {
  }

  @SuppressLint("MissingPermission")
  public static Location getLocation(Context context) {
    if (context == null) {
      return null;
    }
    LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

    // Network location is read when either coarse or fine permission is granted, since fine covers
    // coarse. Below API 23 the check is skipped because permissions are granted at install time.
    if (Build.VERSION.SDK_INT < 23 || context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
        context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
      try {
        Location coarseLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        if (coarseLocation != null) {
          return coarseLocation;
        }
      } catch (Exception e) {
        // get coarse location failed, fall back to gps
      }
    }

    // GPS is tried only with fine permission, and only after the network attempt returned null or
    // threw.
    if (Build.VERSION.SDK_INT < 23 || context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
      try {
        Location fineLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (fineLocation != null) {
          return fineLocation;
        }
      } catch (Exception e) {
        // get fine location failed
      }
    }
    return null;
  }

  public static LocationHelper getInstance() {
    return INSTANCE;
  }
}
