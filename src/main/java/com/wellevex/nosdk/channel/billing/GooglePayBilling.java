/*
 * Wraps a Play Billing client for one activity: it connects on demand, queries in-app product
 * details and owned purchases, runs one purchase at a time and consumes purchases. pay() stores
 * the listener and puts the product in pendingSku, which marks an order as in progress.
 * onPurchasesUpdated, onProxyActivityLost and onLaunchAbandoned each report the outcome to that
 * listener and clear the order. Every billing call goes through runWhenConnected, which runs it at
 * once when the connected flag is set, and otherwise after a successful connection.
 * purchaseFlowLaunched is set just before the purchase screen is launched and is cleared by
 * clearLaunchFlag or onLaunchAbandoned.
 */
package com.wellevex.nosdk.channel.billing;

import android.app.Activity;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.wellevex.common.utils.LogUtils;

import java.util.List;

/**
 * Registered as the client's purchase listener in the constructor, so purchase outcomes arrive in
 * onPurchasesUpdated.
 */
public class GooglePayBilling implements PurchasesUpdatedListener {

    private final Activity activity;
    /**
     * Not final because destroy sets it to null after ending the connection.
     */
    private BillingClient billingClient;
    // 支付接口的回调
    private PayResultListener payListener;
    // 待购买商品
    private SkuDetails pendingSku;
    // 服务是否已经连接
    private boolean connected;

    // 是否已经发起过google pay支付流程
    private boolean purchaseFlowLaunched;

    public GooglePayBilling(final Activity activity) {
        this.activity = activity;
        // setListener(this) sends every purchase update from this client to onPurchasesUpdated.
        billingClient = BillingClient.newBuilder(activity).enablePendingPurchases().setListener(this).build();
    }

    /**
     * The callback runs only when setup returns OK. On any other code it is dropped and connected
     * stays false, so the next runWhenConnected call starts another connection.
     */
    private void connectBilling(final Runnable onConnected) {
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                LogUtils.d("Setup finished. Response code: " + billingResult.getResponseCode());
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    connected = true;
                    if (onConnected != null) onConnected.run();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Clearing the flag makes the next runWhenConnected call reconnect before it runs
                // its work.
                connected = false;
                LogUtils.d("断开连接");
            }
        });
    }

    /**
     * Example: the first pay() on a new instance finds connected false, so the launch runs inside
     * onBillingSetupFinished. Later calls run synchronously on the caller's thread.
     */
    private void runWhenConnected(final Runnable runnable) {
        if (connected) {
            runnable.run();
        } else {
            LogUtils.d("Google Billing 服务处于未连接状态，尝试连接");
            connectBilling(runnable);
        }
    }

    /**
     * Ends the connection and drops the client reference only when the client reports ready. The
     * connected flag is not changed here.
     */
    public void destroy() {
        LogUtils.d("GooglePayBilling call destroy");
        if (null != billingClient && billingClient.isReady()) {
            billingClient.endConnection();
            billingClient = null;
        }
    }

    /**
     * 支付页面已经唤起后调用, 重置支付流程发起标记。
     */
    public void clearLaunchFlag() {
        LogUtils.d("已经唤起google支付，将launchBillingFlowing设置为false");
        purchaseFlowLaunched = false;
    }

    /**
     * Reports an interruption only while an order is still pending, meaning no onPurchasesUpdated
     * result has cleared pendingSku. A second call does nothing because pendingSku is already
     * null.
     */
    public void onProxyActivityLost() {
        if (null != pendingSku) {
            pendingSku = null;
            payListener.onPayFailed(10020, "支付中途被中断了");
            LogUtils.e("Google Billing 支付中断，没有收到回调，ProxyBillingActivity就异常退出了");
        }
    }

    /**
     * Keyed on purchaseFlowLaunched rather than pendingSku, so it acts only between the launch in
     * pay() and clearLaunchFlag. Clearing pendingSku as well means a later onPurchasesUpdated or
     * onProxyActivityLost for this order does nothing.
     */
    public void onLaunchAbandoned() {
        if (purchaseFlowLaunched) {
            purchaseFlowLaunched = false;
            pendingSku = null;
            payListener.onPayFailed(10020, "支付中途被中断了");
            LogUtils.e("GoogleBilling 支付中断，还没唤起ProxyBillingActivity的中途回到了桌面");
        }
    }

    // google 充值结果回调接口
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, @Nullable List<Purchase> list) {
        LogUtils.d("onPurchasesUpdated: " + billingResult.getDebugMessage());

        // Results that arrive with no order pending are ignored, for example after an interruption
        // has already been reported as failure, so the listener is not called a second time.
        if (null == pendingSku) {
            LogUtils.e("当前不在下单状态，不处理");
            return;
        }

        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            LogUtils.d("用户支付成功");
            Purchase purchase = null;
            if (null != list) {
                // Matches by SKU against the pending product, and the first purchase with the same
                // SKU wins. If the list is null or has no match, an OK result is still reported as
                // failure 10010.
                for (Purchase p : list) {
                    if (TextUtils.equals(pendingSku.getSku(), p.getSku())) {
                        purchase = p;
                        LogUtils.d("当前订单信息：" + purchase.toString());
                        break;
                    }
                }
            }
            if (null != purchase) {
                LogUtils.d("找到商品支付对应的订单，成功返回");
                payListener.onPaySucceeded(purchase, pendingSku);
            } else {
                LogUtils.d("找不到商品支付对应的订单，返回失败");
                payListener.onPayFailed(10010, "未知错误");
            }
            // Cleared after the listener call, so a pay() made from inside onPaySucceeded still
            // sees this order and is refused with 10008.
            pendingSku = null;
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            // Here the order is cleared before the listener runs, so a new pay() from inside
            // onPayFailed is accepted.
            pendingSku = null;
            payListener.onPayFailed(10009, "用户取消支付");
        } else {
            pendingSku = null;
            payListener.onPayFailed(10010, "支付遇到其他错误");
        }
    }

    /**
     * 支付
     *
     * @param accountId - 游戏开发者指定的账户ID
     * @param skuDetails - 待发起支付的 SkuDetails 数据
     * @param listener - 支付事件接收者
     */
    public void pay(final String accountId, final SkuDetails skuDetails, PayResultListener listener) {
        // A null listener throws. Every other rejection is reported through the listener and
        // leaves the stored order and listener unchanged. An existing order (10008) is checked
        // before a null product (10007).
        if (listener == null) {
            throw new IllegalArgumentException("OnPayResultListener 不能为空");
        }
        if (pendingSku != null) {
            listener.onPayFailed(10008, "存在未完成的订单！");
            return;
        }
        if (skuDetails == null) {
            listener.onPayFailed(10007, "商品信息不能为空");
            return;
        }

        // pendingSku is set before connecting, so a second pay() made while the connection is
        // still being set up is refused.
        payListener = listener;
        pendingSku = skuDetails;

        runWhenConnected(new Runnable() {
            @Override
            public void run() {
                BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setSkuDetails(pendingSku)
                        .setObfuscatedAccountId(accountId).build();
                LogUtils.e("GoogleBillingClient launchBillingFlow");
                // Set before launching so that onLaunchAbandoned can tell a launch was requested.
                // The purchase outcome arrives later in onPurchasesUpdated.
                purchaseFlowLaunched = true;
                // 发起购买（发起支付页面）
                billingClient.launchBillingFlow(activity, billingFlowParams);
            }
        });
    }

    /**
     * Null or empty ids fail at once without connecting. Otherwise only in-app products are
     * queried. A non-OK code or a null list goes to onSkuQueryFailed, while an OK empty list is
     * passed on as a success.
     */
    public void querySkuDetails(final List<String> skuIds, final SkuDetailsCallback callback) {
        if (skuIds == null || skuIds.isEmpty()) {
            callback.onSkuQueryFailed("skuIds is null.");
            return;
        }
        runWhenConnected(new Runnable() {
            @Override
            public void run() {
                SkuDetailsParams skuDetailsParams = SkuDetailsParams.newBuilder().setSkusList(skuIds).setType(BillingClient.SkuType.INAPP).build();
                billingClient.querySkuDetailsAsync(skuDetailsParams, new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK || skuDetailsList == null) {
                            LogUtils.e("查询商品失败: " + billingResult.getDebugMessage());
                            callback.onSkuQueryFailed("查不到对应的商品：" + billingResult.getDebugMessage());
                        } else {
                            LogUtils.d("查询商品成功");
                            callback.onSkuDetailsQueried(skuDetailsList);
                        }
                    }
                });
            }
        });
    }

    /**
     * Reads purchases synchronously inside the runnable. Failure is signalled by passing null to
     * the same method, so callers need to check for null.
     */
    public void queryPurchases(final PurchasesQueryCallback callback) {
        runWhenConnected(new Runnable() {
            @Override
            public void run() {
                Purchase.PurchasesResult purchasesResult = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
                if (purchasesResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    LogUtils.d("查询最近购买记录成功");
                    List<Purchase> purchases = purchasesResult.getPurchasesList();
                    callback.onPurchasesQueried(purchases);
                } else {
                    LogUtils.e("查询最近购买记录失败");
                    callback.onPurchasesQueried(null);
                }
            }
        });
    }

    /**
     * A null purchase returns without calling the callback, and the callback itself may be null.
     * Consumption uses the purchase token, and the same Purchase object is handed back in either
     * result.
     */
    public void consume(final Purchase purchase, final ConsumeCallback callback) {
        if (purchase == null) {
            return;
        }
        LogUtils.d("消费商品：" + purchase.toString());
        runWhenConnected(new Runnable() {
            @Override
            public void run() {
                // 消费商品
                ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
                billingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
                    @Override
                    public void onConsumeResponse(BillingResult billingResult, String s) {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            LogUtils.d("消费商品成功");
                            if (callback != null) callback.onConsumed(purchase);
                        } else {
                            LogUtils.d("消费商品失败: " + billingResult.getDebugMessage());
                            if (callback != null) callback.onConsumeFailed(purchase, billingResult.getDebugMessage());
                        }
                    }
                });
            }
        });
    }

    /**
     * Codes passed to onPayFailed in this class: 10007 missing product, 10008 order already
     * pending, 10009 user cancel, 10010 other failure or no matching purchase, and 10020
     * interrupted flow.
     */
    public interface PayResultListener {

        void onPayFailed(int code, String msg);

        void onPaySucceeded(Purchase purchase, SkuDetails skuDetails);
    }

    public interface SkuDetailsCallback {
        void onSkuDetailsQueried(List<SkuDetails> skuDetailsList);

        void onSkuQueryFailed(String msg);
    }

    public interface PurchasesQueryCallback {
        void onPurchasesQueried(List<Purchase> purchases);
    }

    public interface ConsumeCallback {
        void onConsumed(Purchase purchase);

        void onConsumeFailed(Purchase purchase, String msg);
    }
}
