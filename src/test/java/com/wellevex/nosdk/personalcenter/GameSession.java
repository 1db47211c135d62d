package com.wellevex.nosdk.personalcenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcelable;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookSdk;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.internal.Storage;
import com.google.android.gms.common.api.Status;
import com.wellevex.nosdk.OmniSdkApiManager;
import com.wellevex.nosdk.R;
import com.wellevex.nosdk.bean.User;
import com.wellevex.nosdk.callback.SdkInitCallback;
import com.wellevex.nosdk.callback.SdkLoginCallback;
import com.wellevex.nosdk.channel.ChannelType;
import com.wellevex.nosdk.ui.PrivacyDialog;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import stubserver.StubServer;

/** A game as it uses the SDK: onAppCreate, init (game 10001) against the stand-in server, then logins. */
public abstract class GameSession {
    protected StubServer server;
    protected Activity activity;
    protected OmniSdkApiManager sdk;

    @Before
    public void startGame() throws Exception {
        server = StubServer.start(0);
        System.setProperty("wellevex.sdk.url", server.baseUrl() + "/sdk/");
        Field instance = OmniSdkApiManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        Application app = RuntimeEnvironment.getApplication();
        // the player allows the storage that keeps the device id when Play services give no ad id
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        FacebookSdk.sdkInitialize(app);
        org.robolectric.shadows.ShadowLog.stream = System.out;
        OmniSdkApiManager.getInstance().setLogEnable(true);
        sdk = OmniSdkApiManager.getInstance();
        sdk.onAppCreate(app);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        beforeInit();
        final int[] code = {-1};
        sdk.init(activity, "10001", "example-game-key", new SdkInitCallback() {
            @Override
            public void onSuccess() {
                code[0] = 0;
            }

            @Override
            public void onFailure(int c, String msg) {
                code[0] = c;
            }
        });
        await(() -> code[0] != -1);
        assertEquals(0, code[0]);
    }

    /** Runs before init, when the game's settings are still open to change. */
    protected void beforeInit() throws Exception {
    }

    @After
    public void stopServer() {
        server.stop();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds (network replies come from other threads). */
    public static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    /** Logs in on a channel, agreeing to the consent sheet of a new account. */
    protected User login(ChannelType channel, Step channelScreen) throws Exception {
        final User[] user = {null};
        sdk.login(channel, new SdkLoginCallback() {
            @Override
            public void onSuccess(User u) {
                user[0] = u;
            }

            @Override
            public void onFailure(int code, String msg) {
                throw new AssertionError(code + " " + msg);
            }
        });
        if (channelScreen != null) channelScreen.run();
        await(() -> user[0] != null || shown(PrivacyDialog.class) != null);
        if (user[0] == null) {
            shown(PrivacyDialog.class).findViewById(R.id.btn_agree).performClick();
            await(() -> user[0] != null);
        }
        return user[0];
    }

    /** The latest shown dialog of a type. */
    public static <T extends Dialog> T shown(Class<T> type) {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (type.isInstance(dialogs.get(i)) && dialogs.get(i).isShowing()) return type.cast(dialogs.get(i));
        }
        return null;
    }

    public interface Step {
        void run() throws Exception;
    }

    /** What Google's sign-in screen does: keeps the account and returns it to the request that opened it. */
    public void googleScreenReturns(String id) throws Exception {
        ShadowActivity shadow = shadowOf(activity);
        await(() -> shadow.peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
        GoogleSignInAccount account = GoogleSignInAccount.zaa("{\"id\":\"" + id + "\",\"tokenId\":\"idtoken-" + id
                + "\",\"email\":\"" + id + "@example.com\",\"displayName\":\"Player " + id
                + "\",\"expirationTime\":" + (System.currentTimeMillis() / 1000 + 3600)
                + ",\"obfuscatedIdentifier\":\"" + id + "\",\"grantedScopes\":[\"https://www.googleapis.com/auth/games_lite\","
                + "\"https://www.googleapis.com/auth/drive.appdata\",\"email\",\"profile\",\"openid\"]}");
        Storage.getInstance(activity).saveDefaultGoogleSignInAccount(account, GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN);
        shadow.receiveResult(request.intent, Activity.RESULT_OK,
                new Intent().putExtra("googleSignInAccount", account).putExtra("googleSignInStatus", Status.RESULT_SUCCESS));
    }

    /** What Facebook's login screen returns: a token for the user, to the request that opened it. */
    public void facebookScreenReturns(String userId) throws Exception {
        ShadowActivity shadow = shadowOf(activity);
        await(() -> shadow.peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        Parcelable request = started.intent.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
        AccessToken token = new AccessToken("fbtoken-" + userId, FacebookSdk.getApplicationId(), userId,
                Arrays.asList("public_profile", "user_friends"), null, null, AccessTokenSource.FACEBOOK_APPLICATION_WEB,
                new Date(System.currentTimeMillis() + 3600000), new Date(), null);
        Method result = Class.forName("com.facebook.login.LoginClient$Result")
                .getDeclaredMethod("createTokenResult", request.getClass(), AccessToken.class);
        result.setAccessible(true);
        shadow.receiveResult(started.intent, Activity.RESULT_OK,
                new Intent().putExtra("com.facebook.LoginFragment:Result", (Parcelable) result.invoke(null, request, token)));
    }
}
