package com.wellevex.nosdk.payment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;

import com.android.billingclient.api.AccountIdentifiers;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.wellevex.common.utils.LogUtils;
import com.wellevex.common.utils.ToastUtils;
import com.wellevex.nosdk.R;
import com.wellevex.nosdk.analytics.AnalyticsFacade;
import com.wellevex.nosdk.analytics.ParamBuilder;
import com.wellevex.nosdk.api.SdkApi;
import com.wellevex.nosdk.bean.Order;
import com.wellevex.nosdk.bean.PaymentParams;
import com.wellevex.nosdk.bean.ProductInfo;
import com.wellevex.nosdk.bean.User;
import com.wellevex.nosdk.callback.OnQueryProductInfoCallback;
import com.wellevex.nosdk.callback.SdkPaymentCallback;
import com.wellevex.nosdk.channel.ChannelType;
import com.wellevex.nosdk.channel.billing.GooglePayBilling;
import com.wellevex.nosdk.constants.ErrorMessages;
import com.wellevex.nosdk.prefs.SessionPrefs;
import com.wellevex.nosdk.order.db.OrderManager;
import com.wellevex.nosdk.identity.ResourceUtils;
import com.wellevex.nosdk.identity.ThreadUtils;
import com.wellevex.nosdk.ui.LoadingDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class GooglePayManager {
    private Activity activity;
    private LoadingDialog progressDialog;
    private SdkPaymentCallback payCallback;
    private SdkPaymentCallback restoreCallback;
    private OrderManager orderStore;
    private GooglePayBilling googleBilling;

    public GooglePayManager(Activity activity) {
        this.activity = activity;
        orderStore = new OrderManager(activity);
        googleBilling = new GooglePayBilling(this.activity);
    }

    private void showProgress() {
        if (progressDialog == null) {
            progressDialog = new LoadingDialog(activity);
            progressDialog.setCancelable(false);
        }

        progressDialog.show();
    }

    private void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    private Bundle orderToBundle(Order order) {
        Bundle bundle = new Bundle();
        bundle.putString("aid", order.getAccountId());
        bundle.putString("sdk_order_id", order.getOrderId());
        bundle.putString("channel_product_id", order.getChannelProductId());
        bundle.putLong("price", order.getPrice());
        bundle.putString("price_currency_code", order.getPriceCurrencyCode());
        bundle.putString("game_ext_info", order.getGameExtInfo());
        return bundle;
    }

    public void setRestoreCallback(final SdkPaymentCallback callback) {
        restoreCallback = new SdkPaymentCallback() {
            @Override
            public void onPaymentSuccess(Bundle data) {
                callback.onPaymentSuccess(data);
            }

            @Override
            public void onPaymentFailure(int errorCode, String errorInfo) {
                callback.onPaymentFailure(errorCode, errorInfo);
            }
        };
    }

    public void pay(final PaymentParams params, final SdkPaymentCallback callback) {
        if (this.restoreCallback == null) {
            throw new IllegalStateException("RestoreOrderCallback is null, must use the " +
                    "OmniSdkApiManager.getInstance().setRestoreOrderCallback to observe the order finished by restore");
        }

        if (callback == null) {
            throw new IllegalStateException("SdkPaymentCallback must be not null!");
        }

        if (activity == null) {
            callback.onPaymentFailure(10000, "Game MainActivity can not be null!");
            return;
        }

        if (activity.isFinishing()) {
            callback.onPaymentFailure(10000, "Game MainActivity has already finish!");
            return;
        }

        payCallback = new SdkPaymentCallback() {
            @Override
            public void onPaymentSuccess(Bundle data) {
                dismissProgress();
                ToastUtils.showToast(activity, getString(R.string.n_sdk_payment_success));
                callback.onPaymentSuccess(data);
            }

            @Override
            public void onPaymentFailure(int errorCode, String errorInfo) {
                dismissProgress();
                callback.onPaymentFailure(errorCode, errorInfo);
            }
        };

        final User user = SessionPrefs.getInstance().getCurrentUser();
        if (user == null) {
            payCallback.onPaymentFailure(10011, "用户未登录");
            return;
        }

        // Try to finish earlier unconsumed purchases first
        finishUnconsumedOrders(restoreCallback);

        showProgress();
        SdkApi.createOrder(ChannelType.PAY_GOOGLE_PAY_BILLING.getChannelId(), user, params, new SdkApi.ResultListener() {
            @Override
            public void onSuccess(JSONObject body) {
                LogUtils.d("下单成功：" + body);
                final String sn = body.optString("sn");
                final String productId = body.optString("productID");
                queryPurchases(new GooglePayBilling.PurchasesQueryCallback() {
                    @Override
                    public void onPurchasesQueried(List<Purchase> pendingList) {
                        boolean exist = false;
                        if (pendingList != null) {
                            for (Purchase purchase: pendingList) {
                                if (TextUtils.equals(purchase.getSku(), productId)) {
                                    exist = true;
                                    break;
                                }
                            }
                        }

                        if (exist) {
                            LogUtils.d("商品id = " + productId + ", 存在于pending的订单中，无法支付，提示用户需要完成订单才可以支付");
                            payCallback.onPaymentFailure(10012, getString(R.string.n_sdk_exist_unfinished_order));
                            return;
                        }

                        final Order order = new Order();
                        order.setAccountId(user.getAccountId());
                        order.setPayChannelId(ChannelType.PAY_GOOGLE_PAY_BILLING.getChannelId());
                        order.setPayChannel(ChannelType.PAY_GOOGLE_PAY_BILLING.getText());
                        order.setOrderState(0);
                        order.setOrderId(sn);
                        order.setChannelProductId(productId);
                        order.setGameExtInfo(params.getExtInfo());
                        order.setGameGoodsId(params.getGoodsId());
                        order.setGameGoodsCount(params.getGoodsCount());
                        googleBilling.querySkuDetails(Collections.singletonList(productId), new GooglePayBilling.SkuDetailsCallback() {
                            @Override
                            public void onSkuDetailsQueried(List<SkuDetails> skuDetailsList) {
                                if (skuDetailsList == null || skuDetailsList.isEmpty()) {
                                    payCallback.onPaymentFailure(10007, getString(R.string.n_sdk_product_not_exist));
                                    return;
                                }

                                final SkuDetails skuDetails = skuDetailsList.get(0);
                                Map<String, Object> map = new HashMap<>();
                                map.put("currency", skuDetails.getPriceCurrencyCode());
                                map.put("price", skuDetails.getOriginalPriceAmountMicros());
                                JSONObject channelOrderInfo = new JSONObject(map);
                                order.setChannelOrderInfo(channelOrderInfo.toString());
                                order.setPrice(skuDetails.getOriginalPriceAmountMicros());
                                order.setPriceCurrencyCode(skuDetails.getPriceCurrencyCode());
                                startGooglePurchase(order, skuDetails);
                            }

                            @Override
                            public void onSkuQueryFailed(String message) {
                                payCallback.onPaymentFailure(10007, getString(R.string.n_sdk_product_not_exist));
                            }
                        });
                    }
                });
            }

            @Override
            public void onError(final int errCode, String body) {
                LogUtils.d("下单失败：" + body);
                payCallback.onPaymentFailure(errCode, ErrorMessages.getErrorMessage(errCode, body));
            }
        });
    }

    private void queryPurchases(final GooglePayBilling.PurchasesQueryCallback callback) {
        googleBilling.queryPurchases(new GooglePayBilling.PurchasesQueryCallback() {
            @Override
            public void onPurchasesQueried(List<Purchase> purchaseList) {
                if (purchaseList == null || purchaseList.isEmpty()) {
                    callback.onPurchasesQueried(null);
                    return;
                }

                List<Purchase> pendingList = new ArrayList<>();
                for (Purchase purchase: purchaseList) {
                    if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                        pendingList.add(purchase);
                    }
                }

                callback.onPurchasesQueried(pendingList);
            }
        });
    }

    private void startGooglePurchase(final Order order, final SkuDetails skuDetail) {
        orderStore.insert(order, new OrderManager.Callback<Boolean>() {
            @Override
            public void onResult(OrderManager.Result<Boolean> result) {
                if (!result.getData()) {
                    payCallback.onPaymentFailure(10010, getString(R.string.n_sdk_create_order_fail));
                    return;
                }

                LogUtils.d("进行Google下单");
                googleBilling.pay(order.getAccountId(), skuDetail, new GooglePayBilling.PayResultListener() {
                    @Override
                    public void onPaySucceeded(Purchase purchase, SkuDetails skuDetails) {
                        LogUtils.e("支付回调： " + purchase.toString());
                        order.setChannelOrderId(purchase.getOrderId());
                        Map<String, Object> map = new HashMap<>();
                        map.put("originalJson", purchase.getOriginalJson());
                        map.put("signature", purchase.getSignature());
                        map.put("currency", skuDetails.getPriceCurrencyCode());
                        map.put("price", skuDetails.getOriginalPriceAmountMicros());
                        JSONObject channelOrderInfo = new JSONObject(map);
                        order.setChannelOrderInfo(channelOrderInfo.toString()); // 保存google的订单信息，方便验单使用

                        if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                            LogUtils.e("订单Pending中，回调给用户支付失败");
                            order.setOrderState(4);
                            orderStore.update(order, null);
                            payCallback.onPaymentFailure(10012, getString(R.string.n_sdk_payment_fail));
                            // 支付等待中的订单，不消费
                            return;
                        }

                        order.setOrderState(1);
                        LogUtils.d("订单已支付，调用谷歌消费");
                        googleBilling.consume(purchase, new GooglePayBilling.ConsumeCallback() {
                            @Override
                            public void onConsumed(Purchase purchase) {
                                // 消费成功，更新订单状态，通知服务器验单
                                LogUtils.d("谷歌订单消费成功，进行服务器验证订单");
                                order.setOrderState(2);
                                orderStore.update(order, new OrderManager.Callback<Boolean>() {
                                    @Override
                                    public void onResult(OrderManager.Result<Boolean> result) {
                                        verifyOrder(order, new VerifyCallback() {
                                            @Override
                                            public void onVerified(boolean ok, Order order, int errCode, String errInfo) {
                                                if (ok) {
                                                    order.setOrderState(3);
                                                    orderStore.update(order, null);
                                                    payCallback.onPaymentSuccess(orderToBundle(order));
                                                } else {
                                                    LogUtils.d("验证订单失败，如果是网络错误，则提示用户重试");
                                                    if (errCode == 10006) {
                                                        final VerifyCallback finalThis = this;
                                                        final AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.Theme_AppCompat_Dialog)
                                                                .setMessage(ResourceUtils.getString(R.string.n_sdk_pay_notify_backend_fail))
                                                                .setNegativeButton(ResourceUtils.getString(R.string.n_sdk_try_again), new DialogInterface.OnClickListener() {
                                                                    @Override
                                                                    public void onClick(DialogInterface dialog, int which) {
                                                                        dialog.dismiss();
                                                                        verifyOrder(order, finalThis);
                                                                    }
                                                                })
                                                                .setCancelable(false);
                                                        ThreadUtils.runOnMainThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                builder.show();
                                                            }
                                                        });
                                                    } else {
                                                        payCallback.onPaymentFailure(errCode, errInfo);
                                                    }
                                                }
                                            }
                                        });
                                    }
                                });
                            }

                            @Override
                            public void onConsumeFailed(Purchase purchase, String message) {
                                //异常情况，支付成功，但是没有消费成功。
                                LogUtils.d("消费订单失败：" + message);
                                orderStore.update(order, null);
                                payCallback.onPaymentFailure(10010, message);
                            }
                        });
                    }

                    @Override
                    public void onPayFailed(int responseCode, String message) {
                        payCallback.onPaymentFailure(responseCode, getString(R.string.n_sdk_payment_fail));

                        if (responseCode != 10020) {
                            orderStore.delete(order, null);
                        }
                    }
                });
            }
        });
    }

    interface VerifyCallback {
        void onVerified(boolean ok, Order order, int errCode, String errInfo);
    }

    private void verifyOrder(final Order order, final VerifyCallback callback) {
        SdkApi.verifyOrder(order.getPayChannelId(), SessionPrefs.getInstance().getCurrentUser(), order.getOrderId()
                , order.getChannelOrderInfo(), new SdkApi.ResultListener() {
                    @Override
                    public void onSuccess(JSONObject body) {
                        LogUtils.d("校验订单成功");
                        callback.onVerified(true, order, 0, "");
                    }

                    @Override
                    public void onError(int code, String message) {
                        LogUtils.d("校验订单失败：" + message);
                        callback.onVerified(false, order, code, message);
                    }
                });
    }

    private void finishUnconsumedOrders(final SdkPaymentCallback callback) {
        LogUtils.d("tryToFinishOrderByUnConsumeState");
        googleBilling.queryPurchases(new GooglePayBilling.PurchasesQueryCallback() {
            @Override
            public void onPurchasesQueried(List<Purchase> purchaseList) {
                // 只处理谷歌返回的已支付但未消费的订单
                if (purchaseList == null || purchaseList.isEmpty()) {
                    LogUtils.d("没有存在未完成的订单");
                    return;
                }

                LogUtils.d("Google存在订单未完成，判断订单状态是否为有已支付的订单Purchase");
                List<Purchase> purchases = new ArrayList<>();
                for (Purchase purchase: purchaseList) {
                    if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                        purchases.add(purchase);
                    } else {
                        LogUtils.d("非已支付状态的订单：" + purchase.toString());
                    }
                }

                for (final Purchase purchase: purchases) {
                    LogUtils.d("用户已经支付成功，为Purchase状态，可以进行消费：" + purchase.toString());
                    googleBilling.consume(purchase, new GooglePayBilling.ConsumeCallback() {
                        @Override
                        public void onConsumed(Purchase purchase) {
                            LogUtils.d("消费成功：" + purchase.toString());
                            orderStore.findByChannelOrderId(purchase.getOrderId(), new OrderManager.Callback<Order>() {
                                @Override
                                public void onResult(OrderManager.Result<Order> result) {
                                    Order order = result.getData();
                                    if (order != null) {
                                        LogUtils.d("找到数据库中对应的订单，order = " + order.toString());
                                        order.setOrderState(2);
                                        String token = SessionPrefs.getInstance().getCurrentUser().getAccountId();
                                        if (TextUtils.equals(token, order.getAccountId())) {
                                            LogUtils.d("是当前用户创建的订单，进行服务器验单");
                                            verifyOrder(order, new VerifyCallback() {
                                                @Override
                                                public void onVerified(boolean ok, Order order, int errCode, String errInfo) {
                                                    if (ok) {
                                                        LogUtils.d("订单校验成功，更新数据的后，通知给游戏");
                                                        order.setOrderState(3);
                                                        orderStore.update(order, new OrderManager.Callback<Boolean>() {
                                                            @Override
                                                            public void onResult(OrderManager.Result<Boolean> result) {
                                                                callback.onPaymentSuccess(orderToBundle(order));
                                                            }
                                                        });
                                                    } else {
                                                        orderStore.update(order, null);
                                                        LogUtils.e("服务器校验订单失败：" + errInfo);
                                                    }
                                                }
                                            });
                                        } else {
                                            LogUtils.d("不是当前用户创建的订单，更新数据库状态，不进行服务器验单");
                                            orderStore.update(order, null);
                                        }
                                    } else {
                                        LogUtils.d("使用谷歌订单id找不到本地的订单记录，可能是支付过程中就奔溃了，此时，使用skuID和订单状态查找最近下单该商品的订单");
                                        final AccountIdentifiers purchaseAccountIdentify = purchase.getAccountIdentifiers();
                                        String PurchaseAccountId;
                                        if (purchaseAccountIdentify == null) {
                                            PurchaseAccountId = "";
                                        } else {
                                            PurchaseAccountId = purchaseAccountIdentify.getObfuscatedAccountId();
                                        }
                                        LogUtils.e("PurchaseAccountId = " + PurchaseAccountId);
                                        orderStore.findOrder(PurchaseAccountId, purchase.getSku(), 0, new OrderManager.Callback<Order>() {
                                            @Override
                                            public void onResult(OrderManager.Result<Order> result) {
                                                Order order2 = result.getData();
                                                if (order2 != null) {
                                                    LogUtils.d("找到对应的订单：" + order2.toString());
                                                    order2.setOrderState(2);

                                                    Map<String, Object> map = new HashMap<>();
                                                    map.put("originalJson", purchase.getOriginalJson());
                                                    map.put("signature", purchase.getSignature());
                                                    map.put("currency", order2.getPriceCurrencyCode());
                                                    map.put("price", order2.getPrice());
                                                    JSONObject channelOrderInfo = new JSONObject(map);
                                                    order2.setChannelOrderInfo(channelOrderInfo.toString()); // 保存google的订单信息，方便验单使用

                                                    verifyOrder(order2, new VerifyCallback() {
                                                        @Override
                                                        public void onVerified(boolean ok, Order order, int errCode, String errInfo) {
                                                            if (ok) {
                                                                LogUtils.d("订单校验成功，更新数据的后，通知给游戏");
                                                                order.setOrderState(3);
                                                                orderStore.update(order, new OrderManager.Callback<Boolean>() {
                                                                    @Override
                                                                    public void onResult(OrderManager.Result<Boolean> result) {
                                                                        callback.onPaymentSuccess(orderToBundle(order));
                                                                    }
                                                                });
                                                            } else {
                                                                orderStore.update(order, null);
                                                                LogUtils.e("服务器校验订单失败：" + errInfo);
                                                            }
                                                        }
                                                    });
                                                } else {
                                                    LogUtils.e("掉单啦！！！本地找不到订单，记录BI！！！");
                                                    AnalyticsFacade.logSdkEvent("drop_order",
                                                            ParamBuilder.buildPurchaseParams(purchase.toString()));
                                                }
                                            }
                                        });
                                    }
                                }
                            });
                        }

                        @Override
                        public void onConsumeFailed(Purchase purchase, String message) {
                            LogUtils.e("消费谷歌订单失败：" + message);
                        }
                    });
                }
            }
        });
    }

    private void finishUnnotifiedOrders(final SdkPaymentCallback callback) {
        final String token = SessionPrefs.getInstance().getCurrentUser().getAccountId();
        LogUtils.d("tryToFinishOrderRequestBackend");
        orderStore.findOrdersByAccountAndState(token, 2, new OrderManager.Callback<List<Order>>() {
            @Override
            public void onResult(OrderManager.Result<List<Order>> orders) {
                if (orders.getData() == null || orders.getData().isEmpty()) {
                    LogUtils.d("没有存在已消费通知服务器失败的订单，不需要做什么操作");
                    return;
                }

                LogUtils.d("存在已消费且通知服务器失败的订单，尝试通知服务器");
                for (final Order order: orders.getData()) {
                    SdkApi.verifyOrder(order.getPayChannelId(), SessionPrefs.getInstance().getCurrentUser(),
                            order.getOrderId(), order.getChannelOrderInfo(), new SdkApi.ResultListener() {
                                @Override
                                public void onSuccess(JSONObject body) {
                                    order.setOrderState(3);
                                    orderStore.update(order, new OrderManager.Callback<Boolean>() {
                                        @Override
                                        public void onResult(OrderManager.Result<Boolean> result) {
                                            if (result.getData() && callback != null) {
                                                callback.onPaymentSuccess(orderToBundle(order));
                                            }
                                        }
                                    });
                                }

                                @Override
                                public void onError(int errorCode, String errorBody) {
                                    LogUtils.e("verifyOrder fail, code = " + errorCode + ", msg = " + errorBody
                                            + ", order = " + order.toString());
                                    // 这些错误码按已验证处理
                                    if (errorCode == 310000
                                            || errorCode == 310001
                                            || errorCode == 310003
                                            || errorCode == 310002) {
                                        order.setOrderState(3);
                                        orderStore.update(order, new OrderManager.Callback<Boolean>() {
                                            @Override
                                            public void onResult(OrderManager.Result<Boolean> result) {
                                                if (result.getData() && callback != null) {
                                                    callback.onPaymentSuccess(orderToBundle(order));
                                                }
                                            }
                                        });
                                    }
                                }
                    });
                }
            }
        });
    }


    public void queryProductInfo(int[] productIds, final OnQueryProductInfoCallback callback) {
        User user = SessionPrefs.getInstance().getCurrentUser();
        if (user == null) {
            callback.onFailure(10011, "用户未登录");
            return;
        }

        // 获取服务器配置的商品列表，然后在请求谷歌的商品策略信息
        SdkApi.fetchProductList(user.getToken(), ChannelType.PAY_GOOGLE_PAY_BILLING.getChannelId(), productIds, new SdkApi.ResultListener() {
            @Override
            public void onSuccess(JSONObject body) {
                JSONArray array = body.optJSONArray("data");
                final Map<String, ProductInfo> productConfigMap = new HashMap<>();
                List<String> productIds = null;
                if (array != null) {
                    productIds = new ArrayList<>();
                    for (int i = 0; i < array.length(); i++) {
                        ProductInfo info = ProductInfo.format(array.optJSONObject(i));
                        if (info != null) {
                            productConfigMap.put(info.getProductID(), info);
                            productIds.add(info.getProductID());
                        }
                    }
                }

                if (productIds == null || productIds.isEmpty()) {
                    callback.onFailure(0, "Game product list is null.");
                    return;
                }

                googleBilling.querySkuDetails(productIds, new GooglePayBilling.SkuDetailsCallback() {
                    @Override
                    public void onSkuDetailsQueried(List<SkuDetails> skuDetailsList) {
                        List<ProductInfo> productInfos = new ArrayList<>();
                        for (SkuDetails skuDetail: skuDetailsList) {
                            ProductInfo info = productConfigMap.get(skuDetail.getSku());
                            if (info != null) {
                                info.copyGoogleProductInfo(skuDetail);
                                productInfos.add(info);
                            }
                        }

                        callback.onSuccess(productInfos);
                    }

                    @Override
                    public void onSkuQueryFailed(String message) {
                        callback.onFailure(-1, message);
                    }
                });
            }

            @Override
            public void onError(int errCode, String body) {
                callback.onFailure(-1, body);
            }
        });
    }

    private String getString(int errorPaymentFail) {
        return ResourceUtils.getString(errorPaymentFail);
    }

    public void finishPendingOrders() {
        finishUnconsumedOrders(restoreCallback);
        finishUnnotifiedOrders(restoreCallback);
    }

    public void destroy() {
        if (googleBilling != null) {
            googleBilling.destroy();
        }

        if (orderStore != null) {
            orderStore.close();
        }

        activity = null;
        progressDialog = null;
    }

    public void resume() {
        if (googleBilling != null) {
            googleBilling.clearLaunchFlag();
        }
    }

    public void pause() {
        if (googleBilling != null) {
            googleBilling.onProxyActivityLost();
        }
    }

    public void stop() {
        if (googleBilling != null) {
            googleBilling.onLaunchAbandoned();
        }
    }
}
