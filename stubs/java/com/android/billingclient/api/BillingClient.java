// Stand-in for Google Play Billing 3.x (com.android.billingclient:billing, not served): BillingClient.
// It answers unpaid: a purchase flow ends in USER_CANCELED unless a test's own call (testSetNextPurchase) has set
// the next purchase. The products are those of sku_catalogue.json, a Java resource beside this class (the store
// console's part). Purchases made are held per app until consumed, as Play holds them for the account.
// Results come on the main thread.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

public class BillingClient {

    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;

        private BillingResponseCode() {
        }
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";

        private SkuType() {
        }
    }

    private static final Map<Context, List<Purchase>> HELD = new WeakHashMap<>();
    private static Integer nextPurchaseState;
    private static Integer nextSetupResponse;
    private static int orderCount;

    private final Context appContext;
    private final PurchasesUpdatedListener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean ready;

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        Context app = context.getApplicationContext();
        this.appContext = app != null ? app : context;
        this.listener = listener;
    }

    /** Test hook: the next launchBillingFlow buys its product, in the given Purchase.PurchaseState. */
    public static void testSetNextPurchase(int purchaseState) {
        nextPurchaseState = purchaseState;
    }

    /** Test hook: the next startConnection answers with this response code instead of OK. */
    public static void testSetNextSetupResponse(int responseCode) {
        nextSetupResponse = responseCode;
    }

    /** Test hook: the player pays the app's pending purchases; queryPurchases then shows them PURCHASED. */
    public static void testCompletePendingPurchases(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        List<Purchase> held = heldFor(app);
        for (int i = 0; i < held.size(); i++) {
            Purchase p = held.get(i);
            if (p.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                try {
                    JSONObject json = new JSONObject(p.getOriginalJson());
                    json.put("purchaseState", Purchase.PurchaseState.PURCHASED);
                    held.set(i, signed(json));
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public boolean isReady() {
        return ready;
    }

    public void startConnection(final BillingClientStateListener stateListener) {
        final int code = nextSetupResponse != null ? nextSetupResponse : BillingResponseCode.OK;
        nextSetupResponse = null;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                ready = code == BillingResponseCode.OK;
                stateListener.onBillingSetupFinished(new BillingResult(code, ready ? "" : "Billing setup failed"));
            }
        });
    }

    public void endConnection() {
        ready = false;
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener responseListener) {
        if (!ready) {
            post(responseListener, disconnected(), null);
            return;
        }
        List<SkuDetails> found = new ArrayList<>();
        try {
            JSONArray catalogue = new JSONArray(readCatalogue());
            for (int i = 0; i < catalogue.length(); i++) {
                SkuDetails details = new SkuDetails(catalogue.getJSONObject(i).toString());
                if (params.skus.contains(details.getSku()) && details.getType().equals(params.type)) {
                    found.add(details);
                }
            }
        } catch (IOException | JSONException e) {
            post(responseListener, new BillingResult(BillingResponseCode.ERROR, "Catalogue unreadable: " + e), null);
            return;
        }
        post(responseListener, new BillingResult(BillingResponseCode.OK, ""), found);
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) {
            return reportFlow(disconnected(), null);
        }
        if (params.skuDetails == null) {
            return reportFlow(new BillingResult(BillingResponseCode.DEVELOPER_ERROR, "No SkuDetails"), null);
        }
        String sku = params.skuDetails.getSku();
        for (Purchase p : heldFor(appContext)) {
            if (p.getSku().equals(sku)) {
                return reportFlow(new BillingResult(BillingResponseCode.ITEM_ALREADY_OWNED, "Item already owned"), null);
            }
        }
        activity.startActivity(new Intent(activity, ProxyBillingActivity.class));
        Integer state = nextPurchaseState;
        nextPurchaseState = null;
        if (state == null) {
            reportFlow(new BillingResult(BillingResponseCode.USER_CANCELED, "User canceled"), null);
        } else {
            Purchase purchase = newPurchase(sku, params.obfuscatedAccountId, state);
            heldFor(appContext).add(purchase);
            reportFlow(new BillingResult(BillingResponseCode.OK, ""), Collections.singletonList(purchase));
        }
        return new BillingResult(BillingResponseCode.OK, "");
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        if (!ready) {
            return new Purchase.PurchasesResult(disconnected(), null);
        }
        // Only in-app purchases are kept, so any other type, subscriptions included, gives an
        // empty list here, whereas Play Billing returns the account's subscriptions.
        List<Purchase> list = SkuType.INAPP.equals(skuType) ? new ArrayList<>(heldFor(appContext)) : new ArrayList<Purchase>();
        return new Purchase.PurchasesResult(new BillingResult(BillingResponseCode.OK, ""), list);
    }

    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener responseListener) {
        BillingResult result;
        if (!ready) {
            result = disconnected();
        } else {
            result = new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "No purchase with this token");
            List<Purchase> held = heldFor(appContext);
            for (Purchase p : held) {
                if (p.getPurchaseToken().equals(params.purchaseToken)) {
                    if (p.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                        result = new BillingResult(BillingResponseCode.DEVELOPER_ERROR, "A pending purchase cannot be consumed");
                    } else {
                        held.remove(p);
                        result = new BillingResult(BillingResponseCode.OK, "");
                    }
                    break;
                }
            }
        }
        final BillingResult answer = result;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                responseListener.onConsumeResponse(answer, params.purchaseToken);
            }
        });
    }

    private BillingResult reportFlow(final BillingResult result, final List<Purchase> purchases) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onPurchasesUpdated(result, purchases);
            }
        });
        return result;
    }

    private void post(final SkuDetailsResponseListener l, final BillingResult result, final List<SkuDetails> list) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                l.onSkuDetailsResponse(result, list);
            }
        });
    }

    private static BillingResult disconnected() {
        return new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "Billing service not connected");
    }

    private static List<Purchase> heldFor(Context app) {
        synchronized (HELD) {
            List<Purchase> list = HELD.get(app);
            if (list == null) {
                list = new ArrayList<>();
                HELD.put(app, list);
            }
            return list;
        }
    }

    private Purchase newPurchase(String sku, String accountId, int state) {
        try {
            JSONObject json = new JSONObject();
            json.put("orderId", String.format("GPA.3300-0000-0000-%05d", ++orderCount));
            json.put("packageName", appContext.getPackageName());
            json.put("productId", sku);
            json.put("purchaseTime", System.currentTimeMillis());
            json.put("purchaseState", state);
            json.put("purchaseToken", UUID.randomUUID().toString());
            if (accountId != null) {
                json.put("obfuscatedAccountId", accountId);
            }
            json.put("acknowledged", false);
            return signed(json);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Play signs with the app's key, which no stand-in has: here the signature is the SHA-256 of the JSON. */
    private static Purchase signed(JSONObject json) throws JSONException {
        String text = json.toString();
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes("UTF-8"));
            return new Purchase(text, Base64.encodeToString(digest, Base64.NO_WRAP));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String readCatalogue() throws IOException {
        InputStream in = BillingClient.class.getResourceAsStream("sku_catalogue.json");
        if (in == null) {
            throw new IOException("sku_catalogue.json missing");
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        /**
         * A no-op in this stub. Play Billing requires this call before build() and throws from
         * build() without it.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Builds even with no listener and without the pending-purchases call, where Play
         * Billing's build() throws. A null listener here fails only later, when a flow result is
         * delivered.
         */
        public BillingClient build() {
            return new BillingClient(context, listener);
        }
    }
}
