/*
 * Tests the Google Play payment path as a game calls it, with product queries, pay, restore and an
 * interrupted billing screen. BillingClient test hooks set the next purchase's state and complete
 * pending purchases. Results are checked in four places: the game's callbacks, the local order
 * store read through OrderDao, the server's order list and BI records. The order states the tests
 * expect are 0 after an order is created, 4 while pending, 2 when consumed but not verified, and 3
 * once verified. Every pay test sets a restore callback first, because pay throws
 * IllegalStateException without one. The step helper advances the main looper one task at a time,
 * so a test can act between two tasks.
 */
package com.wellevex.nosdk.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProxyBillingActivity;
import com.android.billingclient.api.Purchase;
import com.wellevex.nosdk.NosdkTestBase;
import com.wellevex.nosdk.R;
import com.wellevex.nosdk.bean.Order;
import com.wellevex.nosdk.bean.PaymentParams;
import com.wellevex.nosdk.bean.ProductInfo;
import com.wellevex.nosdk.bean.User;
import com.wellevex.nosdk.callback.OnQueryProductInfoCallback;
import com.wellevex.nosdk.callback.SdkPaymentCallback;
import com.wellevex.nosdk.order.db.OrderDao;
import com.wellevex.nosdk.order.db.OrderDbHelper;
import com.wellevex.nosdk.order.db.OrderManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;


/** Products, pay, restore and billing interruption, as a game calls them through OmniSdkApiManager. */
@RunWith(RobolectricTestRunner.class)
public class GooglePayManagerTest extends NosdkTestBase {
    /**
     * The guest logged in by login(). Order lookups are scoped to this user's account id.
     */
    private User user;
    /**
     * Opened lazily by dao() and reused for the rest of the test.
     */
    private OrderDbHelper store;

    /** Records what a game's payment callback receives. */
    private static final class Paid implements SdkPaymentCallback {
        /**
         * A failure adds two entries, the code and then the message, so results.get(0) is the code
         * and results.get(1) the text. done() turns true at the first callback of either kind.
         */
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
            // Fails with the recorded results in the message when the first callback was not a
            // success.
            assertTrue("expected a success, got " + results, results.get(0) instanceof Bundle);
            return (Bundle) results.get(0);
        }
    }

    @Test
    public void queryProductInfoJoinsTheBackendListWithTheStoreDetails() {
        // Records the product list on success and only the code on failure, so each answer is one
        // entry.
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
        login();
        sdk.queryProductInfo(new int[]{101, 103}, cb);
        step("products", () -> !answers.isEmpty());
        @SuppressWarnings("unchecked") List<ProductInfo> list = (List<ProductInfo>) answers.remove(0);
        assertEquals(2, list.size());
        // The two products may come back in either order, so the chest is picked out by its goods
        // id 103.
        ProductInfo chest = list.get(0).getGoodsID() == 103 ? list.get(0) : list.get(1);
        assertEquals("gems_980", chest.getProductID());
        assertEquals("google", chest.getPayment());
        assertEquals(9990000L, chest.getStorePrice());
        assertEquals("USD", chest.getCurrencyCode());
        assertEquals("980 Gems", chest.getTitle());

        // Goods id 999 matches no product and gives CODE_PRODUCT_LIST_EMPTY.
        sdk.queryProductInfo(new int[]{999}, cb);
        step("empty list", () -> !answers.isEmpty());
        assertEquals(OnQueryProductInfoCallback.CODE_PRODUCT_LIST_EMPTY, answers.remove(0));

        logout();
        sdk.queryProductInfo(new int[]{101}, cb);
        // After logout the query answers 10011 at once, without stepping the looper.
        assertEquals(10011, answers.remove(0));
    }

    @Test
    public void payCreatesStoresConsumesAndVerifiesTheOrder() {
        sdk.setRestoreOrderCallback(new Paid());
        login();
        // Makes the store report the next purchase as paid.
        BillingClient.testSetNextPurchase(Purchase.PurchaseState.PURCHASED);
        Paid paid = pay(102, "chest-for-hero-7");

        // The success bundle carries the account, product, price, currency and the game's ext
        // info. The server order is verified, the local order is in state 3, and the store holds
        // no purchase, so it was consumed.
        Bundle b = paid.bundle();
        Map<String, Object> order = serverOrder(b.getString("sdk_order_id"));
        assertEquals(user.getAccountId(), b.getString("aid"));
        assertEquals("gems_300", b.getString("channel_product_id"));
        assertEquals(4990000L, b.getLong("price"));
        assertEquals("USD", b.getString("price_currency_code"));
        assertEquals("chest-for-hero-7", b.getString("game_ext_info"));
        assertEquals(Boolean.TRUE, order.get("verified"));
        stored("gems_300", 3);
        assertTrue("the purchase is consumed", heldPurchases().isEmpty());
    }

    @Test
    public void restoreConsumesPaidPurchasesAndReportsThoseWithAStoredOrder() {
        Paid restored = new Paid();
        sdk.setRestoreOrderCallback(restored);
        login();
        // Both purchases stay pending, and each pay call ends in 10012.
        BillingClient.testSetNextPurchase(Purchase.PurchaseState.PENDING);
        assertEquals(10012, pay(101, "pouch").results.get(0));
        BillingClient.testSetNextPurchase(Purchase.PurchaseState.PENDING);
        assertEquals(10012, pay(103, "chest").results.get(0));
        // the chest's order is lost from the store, as after clearing the app's data
        assertTrue(dao().delete(stored("gems_980", 4)));

        // Completes the pending purchases and then restores. Only the pouch has a stored order, so
        // restore reports one success, and the chest's purchase is logged as drop_order. Both
        // purchases are still consumed.
        BillingClient.testCompletePendingPurchases(app);
        sdk.checkAndRestoreUnfinishedOrder();
        step("restored order", restored::done);

        Bundle b = restored.bundle();
        assertEquals("gems_60", b.getString("channel_product_id"));
        assertEquals("pouch", b.getString("game_ext_info"));
        assertEquals(Boolean.TRUE, serverOrder(b.getString("sdk_order_id")).get("verified"));
        stored("gems_60", 3);
        step("drop_order", () -> biLogged("drop_order", "gems_980"));
        assertEquals(1, restored.results.size());
        assertTrue("both purchases are consumed", heldPurchases().isEmpty());
    }

    @Test
    public void restoreAfterExitIs10001() {
        initSdk();
        // An empty anonymous subclass of Result is enough, because the login's result is not
        // checked.
        sdk.login(new Result() { });
        pickAge(2);
        click(R.id.login_guest_btn);
        await(() -> dialog(R.id.btn_agree) != null);
        sdk.exitSdk(); // the game leaves the SDK while the player is on the privacy sheet
        // Agreeing after exitSdk still logs the player in. Restore then answers 10001 at once.
        click(R.id.btn_agree);
        await(() -> sdk.getUserInfo() != null);
        Paid restored = new Paid();
        sdk.setRestoreOrderCallback(restored);
        sdk.checkAndRestoreUnfinishedOrder();
        assertEquals(10001, restored.results.get(0));
    }

    @Test
    public void billingLeftWithoutAResultEndsThePendingPayWith10020() {
        sdk.setRestoreOrderCallback(new Paid());
        login();
        Paid paid = new Paid();
        sdk.pay(params(101, "pouch"), paid);
        // Steps until the billing proxy activity has been started, so the app is then sent to the
        // background mid-purchase.
        step("billing screen", () -> billingStarted() != null);

        controller.pause().stop(); // the player leaves for the home screen ...
        controller.start().resume(); // ... and comes back without paying
        step("interruption", paid::done);
        // Runs any tasks still queued after the first callback. This lets the assertion below see
        // whether a later cancel was also reported.
        ShadowLooper.idleMainLooper();

        assertEquals(10020, paid.results.get(0));
        assertEquals(2, paid.results.size());            // the late cancel is not reported
        // The created order stays in state 0.
        stored("gems_60", 0);
    }

    @Test
    public void payRefusesWithoutRestoreCallbackLoginOrKnownProduct() {
        // pay without a restore callback throws rather than calling back.
        login();
        try {
            sdk.pay(params(101, "x"), new Paid());
            fail("pay without a restore callback");
        } catch (IllegalStateException expected) {
        }
        sdk.setRestoreOrderCallback(new Paid());
        // Unknown goods gives 300003 with the product-not-exist text.
        Paid unknown = pay(999, "x");
        assertEquals(300003, unknown.results.get(0));
        assertEquals(app.getString(R.string.n_sdk_product_not_exist), unknown.results.get(1));

        logout();
        Paid paid = new Paid();
        sdk.pay(params(101, "x"), paid);
        // Logged out, pay answers 10011 at once.
        assertEquals(10011, paid.results.get(0));
    }

    @Test
    public void unpaidEndsInCancelAndPendingIsRefusedUntilFinished() {
        sdk.setRestoreOrderCallback(new Paid());
        login();
        // Without a set purchase state, pay ends in 10009, and the order in state 0 is then
        // removed in the background.
        assertEquals(10009, pay(101, "x").results.get(0));      // the stand-in store answers unpaid
        step("order removed", () -> dao().findOrdersByAccountAndState(user.getAccountId(), 0).isEmpty());

        BillingClient.testSetNextPurchase(Purchase.PurchaseState.PENDING);
        // A pending purchase fails with 10012, and its order is kept in state 4 with the store's
        // order id.
        Paid pending = pay(101, "x");
        assertEquals(10012, pending.results.get(0));
        assertEquals(app.getString(R.string.n_sdk_payment_fail), pending.results.get(1));
        Order waiting = stored("gems_60", 4);
        assertNotNull(waiting.getChannelOrderId());

        // Paying for the same product again while that order waits is refused: 10012 with the
        // unfinished-order text.
        Paid again = pay(101, "x");
        assertEquals(10012, again.results.get(0));
        assertEquals(app.getString(R.string.n_sdk_exist_unfinished_order), again.results.get(1));
    }

    @Test
    public void verifyFailingOnTheNetworkOffersARetry() {
        sdk.setRestoreOrderCallback(new Paid());
        Paid paid = new Paid();
        // The purchase is consumed but not verified, so the order sits in state 2 and no callback
        // has run yet.
        AlertDialog retry = payUntilVerifyFails(paid);
        assertEquals(app.getString(R.string.n_sdk_pay_notify_backend_fail), shadowOf(retry).getMessage());
        assertTrue(paid.results.isEmpty());
        stored("gems_980", 2);

        // The negative button is the retry. It verifies the order and moves it to state 3.
        retry.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        step("verified", paid::done);
        assertEquals("chest", paid.bundle().getString("game_ext_info"));
        stored("gems_980", 3);
    }

    @Test
    public void restoreVerifiesConsumedOrdersTheBackendMissed() {
        Paid restored = new Paid();
        sdk.setRestoreOrderCallback(restored);
        // Leaves a consumed, unverified chest order for the restore below to verify.
        payUntilVerifyFails(new Paid());

        sdk.checkAndRestoreUnfinishedOrder();
        step("restored order", restored::done);
        assertEquals("gems_980", restored.bundle().getString("channel_product_id"));
        assertEquals(Boolean.TRUE, serverOrder(restored.bundle().getString("sdk_order_id")).get("verified"));
        stored("gems_980", 3);
    }

    @Test
    public void orderStoreKeepsLongGoodsIdsAndMatchesAccountProductAndState() {
        Order order = new Order();
        order.setOrderId("sn-1");
        order.setAccountId("a1");
        order.setChannelProductId("gems_60");
        // This goods id is above the int range, and the order store must return it unchanged.
        order.setGameGoodsId(5_000_000_123L);
        order.setOrderState(0);
        assertTrue(dao().insert(order));

        // findOrder only matches when the account, product and state all match.
        assertEquals(5_000_000_123L, dao().findOrder("a1", "gems_60", 0).getGameGoodsId());
        assertNull(dao().findOrder("a2", "gems_60", 0));
        assertNull(dao().findOrder("a1", "gems_300", 0));
        assertNull(dao().findOrder("a1", "gems_60", 2));
    }

    @Test
    public void updateAndDeleteTouchOnlyTheOrderWithThatId() {
        // Under SQL LIKE, "sn_1" would also match "snx1" and, in a case-insensitive compare,
        // "SN_1". The counts show that only the exact id was updated and deleted.
        for (String id : new String[]{"snx1", "SN_1", "sn_1"}) {
            assertTrue(dao().insert(order(id)));
        }
        Order paid = order("sn_1");
        paid.setOrderState(2);
        assertTrue(dao().update(paid));
        assertEquals(1, dao().findOrdersByAccountAndState("a1", 2).size());
        assertTrue(dao().delete(paid));
        assertEquals(2, dao().findOrdersByAccountAndState("a1", 0).size());
    }

    @Test
    public void ordersWithOneIdAreOneKey() {
        // A freshly built order and the stored one with the same id fall into one set element, so
        // Order's equality is keyed on the id.
        assertTrue(dao().insert(order("sn-1")));
        Order stored = dao().findOrdersByAccountAndState("a1", 0).get(0);
        assertEquals(1, new HashSet<>(Arrays.asList(order("sn-1"), stored)).size());
    }

    @Test
    public void aClosedOrderStoreAnswersFalse() {
        // A closed manager still answers through its callback, with false as the data.
        OrderManager orders = new OrderManager(app);
        orders.close(); // as at exitSdk, with the store's work still to come
        final List<Object> answers = new ArrayList<>();
        orders.update(new Order(), result -> answers.add(result.getData()));
        step("answer", () -> !answers.isEmpty());
        assertEquals(false, answers.get(0));
    }

    // ------------------------------------------------------------------ helpers

    private void login() {
        // Keeps the user so that stored() and biLogged can match on its account id.
        user = guestLogin();
    }

    private void logout() {
        // on a device FacebookInitProvider does this; Robolectric registers the provider but does not run it
        com.facebook.FacebookSdk.sdkInitialize(app);
        sdk.logout();
    }

    /** Buys the chest, with the backend answering 500 without its envelope from the billing screen on. */
    private AlertDialog payUntilVerifyFails(Paid paid) {
        // The game key is cleared only after the billing screen starts, so the purchase goes
        // through but the following server call fails. The key is restored in finally even when
        // the step times out.
        login();
        BillingClient.testSetNextPurchase(Purchase.PurchaseState.PURCHASED);
        sdk.pay(params(103, "chest"), paid);
        step("billing screen", () -> billingStarted() != null);
        server.set("game.10001", "");
        try {
            step("retry dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                    && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        } finally {
            server.set("game.10001", "example-game-key");
        }
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static Order order(String id) {
        // The order state is left at the Order default, and all three orders share the account a1
        // and the product gems_60.
        Order order = new Order();
        order.setOrderId(id);
        order.setAccountId("a1");
        order.setChannelProductId("gems_60");
        return order;
    }

    private static PaymentParams params(int goodsId, String ext) {
        // The goods count is always 1.
        return PaymentParams.newBuilder().setGoodsId(goodsId).setGoodsCount(1).setExtInfo(ext).build();
    }

    private Paid pay(int goodsId, String ext) {
        // Steps until the first callback arrives, so results.get(0) is ready for the caller.
        Paid paid = new Paid();
        sdk.pay(params(goodsId, ext), paid);
        step("pay " + goodsId, paid::done);
        return paid;
    }

    private Intent billingStarted() {
        // peek leaves the intent queued, so repeated calls inside step see the same started
        // activity.
        Intent next = shadowOf(activity).peekNextStartedActivity();
        return next != null && ProxyBillingActivity.class.getName().equals(next.getComponent().getClassName())
                ? next : null;
    }

    /** The purchases the store still holds for the app (paid or pending, not consumed). */
    private List<Purchase> heldPurchases() {
        // Uses a second client with a no-op listener. Idling the main looper lets the connection
        // setup finish before the purchases are queried.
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
        // Reuses one helper for the whole test.
        if (store == null) store = new OrderDbHelper(app);
        return store.getOrderDao();
    }

    /** This user's stored order for the product, in the given state (the store writes in the background). */
    private Order stored(String sku, int state) {
        // Steps until the order appears, then reads it again to return it. A missing order fails
        // after the 15000 ms limit of step.
        step(sku + " order in state " + state, () -> dao().findOrder(user.getAccountId(), sku, state) != null);
        return dao().findOrder(user.getAccountId(), sku, state);
    }

    private static Map<String, Object> serverOrder(String sn) {
        for (Map<String, Object> o : server.orders()) {
            // Matches on the order's "sn" field. An AssertionError is thrown when no server order
            // has that sn.
            if (o.get("sn").equals(sn)) return o;
        }
        throw new AssertionError("no server order " + sn);
    }

    /** Whether one BI record of this account, uploaded or still on disk, has the event and the text. */
    private boolean biLogged(String event, String text) {
        List<String> records = new ArrayList<>();
        // Uploaded records are turned into JSON strings, so they can be searched the same way as
        // the records read from disk.
        for (Object r : server.biRecords("sdk.demo")) records.add(new JSONObject((Map<?, ?>) r).toString());
        try {
            for (File f : Files.walk(app.getExternalFilesDir("OmniBILog").toPath()).map(p -> p.toFile())
                    .filter(File::isFile).toArray(File[]::new)) {
                // Each file's content is wrapped in brackets so that it parses as one JSON array.
                // Any read or parse error becomes an AssertionError.
                JSONArray logged = new JSONArray("[" + new String(Files.readAllBytes(f.toPath()), "UTF-8") + "]");
                for (int i = 0; i < logged.length(); i++) records.add(String.valueOf(logged.opt(i)));
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        for (String r : records) {
            // Matching is by substring: the exact log_type field, the given text and the account
            // id must all appear in one record.
            if (r.contains("\"log_type\":\"" + event + "\"") && r.contains(text) && r.contains(user.getAccountId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs main-looper tasks one at a time, waiting for background HTTP, until done holds (15 s at most), so that
     * a test can act between two tasks (e.g. right after the billing screen starts).
     */
    private static void step(String what, BooleanSupplier done) {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + 15000;
        // While the looper is idle, the loop sleeps 5 ms to give background HTTP time to post its
        // results. Otherwise it runs exactly one task, so the condition is checked between tasks.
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
