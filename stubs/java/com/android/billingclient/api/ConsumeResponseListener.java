// Stand-in for Google Play Billing 3.x (com.android.billingclient:billing, not served): ConsumeResponseListener.
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
