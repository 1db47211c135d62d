// Stand-in for Google Play Billing 3.x (com.android.billingclient:billing, not served): ProxyBillingActivity,
// the screen the purchase flow runs in. Here it shows nothing and closes; BillingClient delivers the outcome.
package com.android.billingclient.api;

import android.app.Activity;
import android.os.Bundle;

public class ProxyBillingActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
