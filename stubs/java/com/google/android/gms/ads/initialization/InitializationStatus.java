// Stand-in for Google Mobile Ads 19.x (play-services-ads, not served here): only the members the SDK calls.
package com.google.android.gms.ads.initialization;

import java.util.Map;

/** Adapter class name to its state. */
public interface InitializationStatus {
    Map<String, String> getAdapterStatusMap();
}
