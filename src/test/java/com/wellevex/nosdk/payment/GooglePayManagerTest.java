package com.wellevex.nosdk.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProxyBillingActivity;
import com.android.billingclient.api.Purchase;
import com.wellevex.nosdk.OmniSdkApiManager;
import com.wellevex.nosdk.R;
import com.wellevex.nosdk.bean.Order;
import com.wellevex.nosdk.bean.PaymentParams;
import com.wellevex.nosdk.bean.ProductInfo;
import com.wellevex.nosdk.bean.User;
import com.wellevex.nosdk.callback.OnQueryProductInfoCallback;
import com.wellevex.nosdk.callback.SdkInitCallback;
import com.wellevex.nosdk.callback.SdkLoginCallback;
import com.wellevex.nosdk.callback.SdkPaymentCallback;
import com.wellevex.nosdk.channel.ChannelType;
import com.wellevex.nosdk.order.db.OrderDao;
import com.wellevex.nosdk.order.db.OrderDbHelper;
import com.wellevex.nosdk.ui.PrivacyDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/** Products, pay, restore and billing interruption, as a game calls them through OmniSdkApiManager. */
@RunWith(RobolectricTestRunner.class)
public class GooglePayManagerTest {
    // SdkApi reads wellevex.sdk.url once, so one server serves every test of the run.
    private static final StubServer SERVER = StubServer.start(0);

    static {
        System.setProperty("wellevex.sdk.url", SERVER.baseUrl() + "/sdk/");
        System.setProperty("wellevex.bi.url", SERVER.baseUrl() + "/bi/");
    }

    private final OmniSdkApiManager sdk = OmniSdkApiManager.getInstance();
    private Application app;
    private ActivityController<Activity> game;
    private User user;

    /** Records what a game's payment callback receives. */
    private static final class Paid implements SdkPaymentCallback {
        final List<Object> results = new ArrayList<>();

        @Override
        public void onPaymentSuccess(Bundle data) {
            results.add(data);
        }

        @Override
        public void onPaymentFailure(int code, String info) {
            results.add(code);
            results.add(info);
        }

        boolean done() {
            return !results.isEmpty();
        }

        Bundle bundle() {
            assertTrue("expected a success, got " + results, results.get(0) instanceof Bundle);
            return (Bundle) results.get(0);
        }
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        sdk.setRestoreOrderCallback(null);
        sdk.onAppCreate(app);
        game = Robolectric.buildActivity(Activity.class).setup();
        final String[] failure = {null};
        final boolean[] ok = {false};
        sdk.init(game.get(), "10001", "example-game-key", new SdkInitCallback() {
            @Override
            public void onSuccess() {
                ok[0] = true;
            }

            @Override
            public void onFailure(int code, String msg) {
                failure[0] = code + " " + msg;
            }
        });
        await("init", () -> ok[0] || failure[0] != null);
        assertNull(failure[0]);
    }

    @After
    public void tearDown() {
        game.pause().stop();
        sdk.exitSdk();
        game.destroy();
    }

    @Test
    public void queryProductInfoJoinsTheBackendListWithTheStoreDetails() {
        final List<Object> answers = new ArrayList<>();
        OnQueryProductInfoCallback cb = new OnQueryProductInfoCallback() {
            @Override
            public void onSuccess(List<ProductInfo> list) {
                answers.add(list);
            }

            @Override
            public void onFailure(int code, String message) {
                answers.add(code);
            }
        };
        sdk.queryProductInfo(new int[]{101}, cb);
        assertEquals(10011, answers.remove(0));

        login();
        sdk.queryProductInfo(new int[]{101, 103}, cb);
        await("products", () -> !answers.isEmpty());
        @SuppressWarnings("unchecked") List<ProductInfo> list = (List<ProductInfo>) answers.remove(0);
        assertEquals(2, list.size());
        ProductInfo chest = list.get(0).getGoodsID() == 103 ? list.get(0) : list.get(1);
        assertEquals("gems_980", chest.getProductID());
        assertEquals("google", chest.getPayment());
        assertEquals(9990000L, chest.getStorePrice());
        assertEquals("USD", chest.getCurrencyCode());
        assertEquals("980 Gems", chest.getTitle());

        sdk.queryProductInfo(new int[]{999}, cb);
        await("empty list", () -> !answers.isEmpty());
        assertEquals(OnQueryProductInfoCallback.CODE_PRODUCT_LIST_EMPTY, answers.get(0));
    }

    @Test
    public void payCreatesStoresConsumesAndVerifiesTheOrder() {
        sdk.setRestoreOrderCallback(new Paid());
        login();
        BillingClient.testSetNextPurchase(Purchase.PurchaseState.PURCHASED);
        Paid paid = pay(102, "chest-for-hero-7");

        Bundle b = paid.bundle();
        Map<String, Object> order = serverOrder(b.getString("sdk_order_id"));
        assertEquals(user.getAccountId(), b.getString("aid"));
        assertEquals("gems_300", b.getString("channel_product_id"));
        assertEquals(4990000L, b.getLong("price"));
        assertEquals("USD", b.getString("price_currency_code"));
        assertEquals("chest-for-hero-7", b.getString("game_ext_info"));
        assertEquals(Boolean.TRUE, order.get("verified"));
        assertEquals(3, stored("gems_300", 3).getOrderState());
        assertTrue("the purchase is consumed", heldPurchases().isEmpty());
    }

    @Test
    public void restoreConsumesPaidPurchasesAndReportsThoseWithAStoredOrder() {
        Paid restored = new Paid();
        sdk.setRestoreOrderCallback(restored);
        login();
        BillingClient.testSetNextPurchase(Purchase.PurchaseState.PENDING);
        assertEquals(10012, pay(101, "pouch").results.get(0));
        BillingClient.testSetNextPurchase(Purchase.PurchaseState.PENDING);
        assertEquals(10012, pay(103, "chest").results.get(0));
        // the chest's order is lost from the store, as after clearing the app's data
        assertTrue(dao().delete(stored("gems_980", 4)));

        BillingClient.testCompletePendingPurchases(app);
        sdk.checkAndRestoreUnfinishedOrder();
        await("restored order", restored::done);

        Bundle b = restored.bundle();
        assertEquals("gems_60", b.getString("channel_product_id"));
        assertEquals("pouch", b.getString("game_ext_info"));
        assertEquals(Boolean.TRUE, serverOrder(b.getString("sdk_order_id")).get("verified"));
        assertEquals(3, stored("gems_60", 3).getOrderState());
        await("drop_order", () -> biLog().contains("drop_order") && biLog().contains("gems_980"));
        assertEquals(1, restored.results.size());
        assertTrue("both purchases are consumed", heldPurchases().isEmpty());
    }

    @Test
    public void billingLeftWithoutAResultEndsThePendingPayWith10020() {
        sdk.setRestoreOrderCallback(new Paid());
        login();
        Paid paid = new Paid();
        sdk.pay(params(101, "pouch"), paid);
        await("billing screen", () -> billingStarted() != null);

        game.pause().stop();      // the player leaves for the home screen ...
        game.start().resume();    // ... and comes back without paying
        await("interruption", paid::done);
        ShadowLooper.idleMainLooper();

        assertEquals(10020, paid.results.get(0));
        assertEquals(2, paid.results.size());            // the late cancel is not reported
        assertEquals(0, stored("gems_60", 0).getOrderState());
    }

    @Test
    public void payRefusesWithoutRestoreCallbackLoginOrKnownProduct() {
        Paid paid = new Paid();
        try {
            sdk.pay(params(101, "x"), paid);
            fail("pay without a restore callback");
        } catch (IllegalStateException expected) {
        }
        sdk.setRestoreOrderCallback(new Paid());
        sdk.pay(params(101, "x"), paid);
        assertEquals(10011, paid.results.get(0));

        login();
        Paid unknown = pay(999, "x");
        assertEquals(300003, unknown.results.get(0));
        assertEquals(app.getString(R.string.n_sdk_product_not_exist), unknown.results.get(1));
    }

    @Test
    public void unpaidEndsInCancelAndPendingIsRefusedUntilFinished() {
        sdk.setRestoreOrderCallback(new Paid());
        login();
        assertEquals(10009, pay(101, "x").results.get(0));      // the stand-in store answers unpaid
        await("order removed", () -> dao().findOrdersByAccountAndState(user.getAccountId(), 0).isEmpty());

        BillingClient.testSetNextPurchase(Purchase.PurchaseState.PENDING);
        Paid pending = pay(101, "x");
        assertEquals(10012, pending.results.get(0));
        assertEquals(app.getString(R.string.n_sdk_payment_fail), pending.results.get(1));
        Order waiting = stored("gems_60", 4);
        assertNotNull(waiting.getChannelOrderId());

        Paid again = pay(101, "x");
        assertEquals(10012, again.results.get(0));
        assertEquals(app.getString(R.string.n_sdk_exist_unfinished_order), again.results.get(1));
    }

    @Test
    public void verifyFailingOnTheNetworkOffersARetry() {
        sdk.setRestoreOrderCallback(new Paid());
        Paid paid = new Paid();
        AlertDialog retry = payUntilVerifyFails(paid);
        assertEquals(app.getString(R.string.n_sdk_pay_notify_backend_fail), shadowOf(retry).getMessage());
        assertTrue(paid.results.isEmpty());
        assertEquals(2, stored("gems_980", 2).getOrderState());

        retry.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        await("verified", paid::done);
        assertEquals("chest", paid.bundle().getString("game_ext_info"));
        assertEquals(3, stored("gems_980", 3).getOrderState());
    }

    @Test
    public void restoreVerifiesConsumedOrdersTheBackendMissed() {
        Paid restored = new Paid();
        sdk.setRestoreOrderCallback(restored);
        payUntilVerifyFails(new Paid());

        sdk.checkAndRestoreUnfinishedOrder();
        await("restored order", restored::done);
        assertEquals("gems_980", restored.bundle().getString("channel_product_id"));
        assertEquals(Boolean.TRUE, serverOrder(restored.bundle().getString("sdk_order_id")).get("verified"));
        assertEquals(3, stored("gems_980", 3).getOrderState());
    }

    @Test
    public void orderStoreKeepsLongGoodsIdsAndMatchesAccountProductAndState() {
        Order order = new Order();
        order.setOrderId("sn-1");
        order.setAccountId("a1");
        order.setChannelProductId("gems_60");
        order.setGameGoodsId(5_000_000_123L);
        order.setOrderState(0);
        assertTrue(dao().insert(order));

        assertEquals(5_000_000_123L, dao().findOrder("a1", "gems_60", 0).getGameGoodsId());
        assertNull(dao().findOrder("a2", "gems_60", 0));
        assertNull(dao().findOrder("a1", "gems_300", 0));
        assertNull(dao().findOrder("a1", "gems_60", 2));
    }

    // ------------------------------------------------------------------ helpers

    private void login() {
        final Object[] result = {null};
        sdk.login(ChannelType.LOGIN_GUEST, new SdkLoginCallback() {
            @Override
            public void onSuccess(User u) {
                result[0] = u;
            }

            @Override
            public void onFailure(int code, String msg) {
                result[0] = code + " " + msg;
            }
        });
        await("guest login", () -> {
            Dialog d = ShadowDialog.getLatestDialog();
            if (d instanceof PrivacyDialog && d.isShowing()) {
                d.findViewById(R.id.btn_agree).performClick();
            }
            return result[0] != null;
        });
        assertTrue("login: " + result[0], result[0] instanceof User);
        user = (User) result[0];
    }

    /** Buys the chest, with the backend answering 500 without its envelope from the billing screen on. */
    private AlertDialog payUntilVerifyFails(Paid paid) {
        login();
        BillingClient.testSetNextPurchase(Purchase.PurchaseState.PURCHASED);
        sdk.pay(params(103, "chest"), paid);
        await("billing screen", () -> billingStarted() != null);
        SERVER.set("game.10001", "");
        try {
            await("retry dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                    && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        } finally {
            SERVER.set("game.10001", "example-game-key");
        }
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static PaymentParams params(int goodsId, String ext) {
        return PaymentParams.newBuilder().setGoodsId(goodsId).setGoodsCount(1).setExtInfo(ext).build();
    }

    private Paid pay(int goodsId, String ext) {
        Paid paid = new Paid();
        sdk.pay(params(goodsId, ext), paid);
        await("pay " + goodsId, paid::done);
        return paid;
    }

    private Intent billingStarted() {
        Intent next = shadowOf(game.get()).peekNextStartedActivity();
        return next != null && ProxyBillingActivity.class.getName().equals(next.getComponent().getClassName())
                ? next : null;
    }

    /** The purchases the store still holds for the app (paid or pending, not consumed). */
    private List<Purchase> heldPurchases() {
        BillingClient store = BillingClient.newBuilder(app).setListener((r, l) -> { }).build();
        store.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult result) {
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
        ShadowLooper.idleMainLooper();
        return store.queryPurchases(BillingClient.SkuType.INAPP).getPurchasesList();
    }

    private OrderDao dao() {
        return new OrderDbHelper(app).getOrderDao();
    }

    /** This user's stored order for the product, in the given state. */
    private Order stored(String sku, int state) {
        Order order = dao().findOrder(user.getAccountId(), sku, state);
        assertNotNull("no " + sku + " order in state " + state, order);
        return order;
    }

    private static Map<String, Object> serverOrder(String sn) {
        for (Map<String, Object> o : SERVER.orders()) {
            if (o.get("sn").equals(sn)) return o;
        }
        throw new AssertionError("no server order " + sn);
    }

    /** BI records of this account, uploaded or still on disk. */
    private String biLog() {
        StringBuilder s = new StringBuilder();
        for (Object r : SERVER.biRecords("sdk.demo")) {
            if (String.valueOf(r).contains(user.getAccountId())) s.append(r);
        }
        try {
            for (File f : Files.walk(app.getExternalFilesDir("OmniBILog").toPath()).map(p -> p.toFile())
                    .filter(File::isFile).toArray(File[]::new)) {
                s.append(new String(Files.readAllBytes(f.toPath()), "UTF-8"));
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return s.toString();
    }

    /** Runs main-looper tasks one at a time, waiting for background HTTP, until done holds (15 s at most). */
    private static void await(String what, BooleanSupplier done) {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            if (looper.isIdle()) {
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            } else {
                looper.runOneTask();
            }
        }
    }
}
