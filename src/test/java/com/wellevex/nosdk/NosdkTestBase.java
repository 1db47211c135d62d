package com.wellevex.nosdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import com.wellevex.nosdk.bean.User;
import com.wellevex.nosdk.callback.SdkInitCallback;
import com.wellevex.nosdk.callback.SdkLoginCallback;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.Callable;

import stubserver.StubServer;

/**
 * A game as the SDK sees it: the app's onCreate calls onAppCreate, the main activity starts and calls init, all
 * against the stand-in server, which is started once and named by the SDK's URL settings.
 */
public abstract class NosdkTestBase {
    public static final String GAME_KEY = "example-game-key";
    protected static StubServer server;

    protected Application app;
    protected ActivityController<Activity> controller;
    protected Activity activity;
    protected OmniSdkApiManager sdk;
    /** Requests the server had before this test. */
    protected int requestsBefore;

    static {
        server = StubServer.start(0);
        System.setProperty("wellevex.sdk.url", server.baseUrl() + "/sdk/");
        System.setProperty("wellevex.bi.url", server.baseUrl() + "/bi/");
        System.setProperty("wellevex.platform.url", server.baseUrl() + "/account");
        System.setProperty("wellevex.platform.age.url", server.baseUrl() + "/platform");
    }

    @Before
    public void startGame() {
        app = RuntimeEnvironment.getApplication();
        // The uuid fallback of the ad id writes to external storage; a game that asks for it has it granted.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // what Facebook's init provider does in an app (Robolectric doesn't run providers)
        com.facebook.FacebookSdk.sdkInitialize(app);
        requestsBefore = server.requests().size();
        sdk = OmniSdkApiManager.getInstance();
        sdk.onAppCreate(app);
        controller = Robolectric.buildActivity(Activity.class);
        activity = controller.get();
        activity.setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar);
        controller.setup();
    }

    /** The SDK keeps its state in singletons, as in a process; each test is a new process. */
    @After
    public void endProcess() throws Exception {
        com.wellevex.nosdk.analytics.OnlineTimeTracker.getInstance().release();
        for (Class<?> c : new Class<?>[]{OmniSdkApiManager.class, com.wellevex.nosdk.prefs.SessionPrefs.class,
                com.wellevex.nosdk.prefs.GameState.class, com.wellevex.nosdk.bean.GameConfig.class,
                com.wellevex.nosdk.analytics.OnlineTimeTracker.class, com.wellevex.nosdk.analytics.BiLogWriter.class,
                com.wellevex.platform.WellevexLoginManager.class}) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds; the HTTP calls run on their own threads. */
    protected static void await(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 15000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) {
                    fail("timed out");
                }
                idle();
                Thread.sleep(10);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        idle();
    }

    /** What a callback reported: "success" or the failure code. */
    protected static class Result implements SdkInitCallback, SdkLoginCallback {
        public volatile Object code;
        public volatile String msg;
        public volatile User user;

        @Override
        public void onSuccess() {
            code = "success";
        }

        @Override
        public void onSuccess(User u) {
            user = u;
            code = "success";
        }

        @Override
        public void onFailure(int c, String m) {
            msg = m;
            code = c;
        }

        public Object await() {
            NosdkTestBase.await(() -> code != null);
            return code;
        }
    }

    protected void initSdk() {
        Result r = new Result();
        sdk.init(activity, GAME_KEY, r);
        assertEquals("success", r.await());
    }

    /** The newest showing dialog that holds this view (Play services may show its own dialogs here). */
    protected static Dialog dialog(int id) {
        idle();
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            Dialog d = shown.get(i);
            if (d.isShowing() && d.findViewById(id) != null) {
                return d;
            }
        }
        return null;
    }

    protected static void click(int id) {
        dialog(id).findViewById(id).performClick();
        idle();
    }

    /** Picks the age bracket of this index in the age gate that is showing, and confirms it. */
    protected static void pickAge(int index) {
        android.view.ViewGroup box = dialog(R.id.line_selector_container).findViewById(R.id.line_selector_container);
        box.getChildAt(index).performClick();
        click(R.id.btn_confirm);
    }

    /** Waits for the privacy sheet of a new account and agrees. */
    protected static void agreePrivacy() {
        await(() -> dialog(R.id.btn_agree) != null);
        click(R.id.btn_agree);
    }

    /** init, then login as a guest from the chooser after picking the adult age bracket. */
    protected User guestLogin() {
        initSdk();
        Result r = new Result();
        sdk.login(r);
        pickAge(2);
        click(R.id.login_guest_btn);
        agreePrivacy();
        r.await();
        assertEquals("success", r.code);
        return r.user;
    }
}
