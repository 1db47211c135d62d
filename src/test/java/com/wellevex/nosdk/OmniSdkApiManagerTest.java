/*
 * Drives OmniSdkApiManager through the shared `sdk` instance the way a game would, under
 * Robolectric. Each check looks at two sides: what the game's callbacks and dialogs receive, and
 * what reached the local test server. On the server side that means requests counted by path,
 * accounts with their age, privacy answers and channel links, and BI records grouped by action and
 * log type. Dialog and wait helpers such as pickAge, agreePrivacy, click, await and Result.await
 * come from NosdkTestBase. Tests that change a server setting with server.set put it back in a
 * finally block, so later tests see the default game key and login type.
 */
package com.wellevex.nosdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;
import com.ljoy.chatbot.sdk.ELvaChatServiceSdk;
import com.wellevex.common.utils.SpUtils;
import com.wellevex.nosdk.bean.GameConfig;
import com.wellevex.nosdk.bean.GameLanguage;
import com.wellevex.nosdk.bean.User;
import com.wellevex.nosdk.callback.OnOpenWebListener;
import com.wellevex.nosdk.channel.ChannelType;
import com.wellevex.nosdk.compatible.AgeInfoCompatible;
import com.wellevex.nosdk.compatible.GuestIdCompatible;
import com.wellevex.nosdk.prefs.GameState;
import com.wellevex.platform.view.activity.WellevexLoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import stubserver.StubServer;

/** One test a job of issue 9, as a game calls OmniSdkApiManager, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class OmniSdkApiManagerTest extends NosdkTestBase {

    /** BI records of a log_type that reached the collector under an action. */
    private static List<Map<String, Object>> bi(String action, String logType) {
        // Builds a new list on every call, so a call inside await sees records uploaded since the
        // last poll. The server returns plain objects, so each one is cast to a map before its
        // log_type is compared.
        List<Map<String, Object>> out = new ArrayList<>();
        for (Object o : server.biRecords(action)) {
            @SuppressWarnings("unchecked") Map<String, Object> r = (Map<String, Object>) o;
            if (logType.equals(r.get("log_type"))) out.add(r);
        }
        return out;
    }

    /**
     * Skips the first requestsBefore entries of the server's request log, so requests made before
     * that mark are not counted. The path must match exactly: count("login/init/info") only counts
     * "POST /sdk/login/init/info".
     */
    private long count(String path) {
        return server.requests().stream().skip(requestsBefore).filter(r -> r.equals("POST /sdk/" + path)).count();
    }

    /** The server's account once the login's age info and privacy answer (sent after the login) have arrived. */
    private static Map<String, Object> accountOnceSaved(String aid) {
        // Waits on both fields because the age type and the privacy boxes arrive in separate
        // requests, and an earlier read could see only one of them. The account is then read again
        // so the caller gets the saved state.
        await(() -> server.account(aid).get("ageType") != null && !((Map<?, ?>) server.account(aid).get("boxes")).isEmpty());
        return server.account(aid);
    }

    @Test
    public void job1_onAppCreateReportsLaunchAndLastSessionOnlineTime() throws Exception {
        // Writes an online time of 35 and an account id into prefs, as a session that ended
        // without logout would leave them, before the process restart. The new process is then
        // expected to upload them and reset the stored time to 0.
        sdk.setLogEnable(true);
        assertEquals(10001, GameConfig.getInstance().getGameId());
        // the last session ended without logout: its online time is still stored
        SpUtils.putInt(app, "app_online_time", 35);
        SpUtils.putString(app, "app_online_account_id", "job1-account");
        endProcess();
        startGame();
        // the scheduled BI upload of the new process carries launch and the old session's time
        await(() -> bi("sdk.demo", "online_time").stream().anyMatch(r -> "job1-account".equals(r.get("sdk_account_id"))));
        // get() cannot fail here, because the await above already saw a matching record.
        Map<String, Object> online = bi("sdk.demo", "online_time").stream()
                .filter(r -> "job1-account".equals(r.get("sdk_account_id"))).findFirst().get();
        assertEquals(35L, ((Number) online.get("onlinetime")).longValue());
        assertEquals(10001L, ((Number) online.get("gameid")).longValue());
        assertFalse(bi("sdk.demo", "launch").isEmpty());
        assertEquals(0, SpUtils.getInt(app, "app_online_time"));
    }

    @Test
    public void job2_init() throws Exception {
        // Bad arguments are answered at once: r.code is read without awaiting. Both a null
        // activity and an empty key give 10000.
        Result r = new Result();
        sdk.init(null, GAME_KEY, r);
        assertEquals(10000, r.code);
        r = new Result();
        sdk.init(activity, "", r);
        assertEquals(10000, r.code);
        // a wrong key: the server's code, after the retries
        r = new Result();
        // The wrong key ends in the server's own code, 100001. The four init/info requests are the
        // first call plus its retries.
        sdk.init(activity, "wrong-key", r);
        assertEquals(100001, r.await());
        assertEquals(4, count("login/init/info"));

        // After a successful init, calling init again answers 10002 straight away.
        initSdk();
        assertTrue(GameState.getInstance().getChannelTypes().contains(ChannelType.LOGIN_GOOGLE_PLAY));
        r = new Result();
        sdk.init(activity, GAME_KEY, r);
        assertEquals(10002, r.code);

        // the server is down: the cached config serves
        sdk.exitSdk();
        // Keeps the port so the server can be restarted at the same base URL for later tests.
        // Channel types are cleared after exitSdk, so the Facebook entry seen afterwards must come
        // from the cached config and not from leftover state.
        int port = new URI(server.baseUrl()).getPort();
        server.stop();
        try {
            GameState.getInstance().getChannelTypes().clear();
            r = new Result();
            sdk.init(activity, GAME_KEY, r);
            assertEquals("success", r.await());
            assertTrue(GameState.getInstance().getChannelTypes().contains(ChannelType.LOGIN_FACE_BOOK));
        } finally {
            server = StubServer.start(port);
        }
    }

    @Test
    public void job3_dialogsFollowTheLanguage() {
        initSdk();
        // The title is compared with the resource resolved in French and in English. The language
        // is switched to EN before the age is picked, so the chooser that follows must show
        // English text.
        sdk.setLanguage(activity, GameLanguage.FRENCH);
        assertEquals(GameLanguage.FRENCH, sdk.getGameLanguage());
        sdk.login(new Result());
        TextView title = dialog(R.id.tv_title).findViewById(R.id.tv_title);
        assertEquals(string(Locale.FRENCH, R.string.n_sdk_age_title), title.getText().toString());
        assertNotEquals(string(Locale.ENGLISH, R.string.n_sdk_age_title), title.getText().toString());
        sdk.setLanguage(activity, GameLanguage.EN);
        pickAge(2);
        TextView guest = dialog(R.id.login_guest_btn).findViewById(R.id.login_guest_btn);
        assertEquals(string(Locale.ENGLISH, R.string.n_sdk_login_guest), guest.getText().toString());
    }

    private String string(Locale locale, int id) {
        // Copies the app's configuration before setting the locale, so the app's own resources
        // keep their language. createConfigurationContext then resolves the id in that locale
        // only.
        Configuration c = new Configuration(app.getResources().getConfiguration());
        c.setLocale(locale);
        return app.createConfigurationContext(c).getString(id);
    }

    @Test
    public void job4_chooserGuest_privacySheet_loggedInPopup_ageInfoOnce() {
        // guestLogin ends with a popup whose text ends in a space and the account id. The saved
        // account holds privacy box 1 answered "1" and ageType 2.
        User u = guestLogin();
        assertEquals(ChannelType.LOGIN_GUEST.getChannelId(), u.getLoginChannel());
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        TextView text = popup.getContentView().findViewById(R.id.tv_content);
        assertTrue(text.getText().toString().endsWith(" " + u.getAccountId()));
        Map<String, Object> account = accountOnceSaved(u.getAccountId());
        assertEquals("1", ((Map<?, ?>) account.get("boxes")).get(1));
        assertEquals(2L, ((Number) account.get("ageType")).longValue());

        // the same guest again: no privacy sheet, no second age upload
        sdk.logout();
        Result r = new Result();
        sdk.login(r);
        click(R.id.login_guest_btn);
        assertEquals("success", r.await());
        assertEquals(u.getAccountId(), r.user.getAccountId());
        assertEquals(1, count("login/save/ageinfo"));
        assertEquals(1, count("login/save/box"));
    }

    @Test
    public void job4_savedTokenLogsInWithoutTheChooser() throws Exception {
        User u = guestLogin();
        // After the restart, login is called without any chooser click. One notoken/verify request
        // shows the saved token was checked with the server.
        endProcess();
        startGame();
        initSdk();
        Result r = new Result();
        sdk.login(r);
        assertEquals("success", r.await());
        assertEquals(u.getAccountId(), r.user.getAccountId());
        assertEquals(1, count("login/notoken/verify"));
    }

    @Test
    public void job4_underAgeIsForcedToGuest() {
        initSdk();
        Result r = new Result();
        sdk.login(r);
        // Age choice 0 with no chooser tap still ends in a login on channel 0, and the account's
        // ageType is 1.
        pickAge(0);
        agreePrivacy();
        assertEquals("success", r.await());
        assertEquals(0, r.user.getLoginChannel());
        assertEquals(1L, ((Number) accountOnceSaved(r.user.getAccountId()).get("ageType")).longValue());
    }

    @Test
    public void job4_underAgeGuestFailureGoesToTheGameNotTheChooser() {
        initSdk();
        Result r = new Result();
        sdk.login(r);
        // An empty game key makes the backend fail the guest login. The await stops on either a
        // result code or the chooser appearing, so the assertions below can tell which of the two
        // happened.
        server.set("game.10001", ""); // the backend fails the guest login
        try {
            pickAge(0);
            await(() -> r.code != null || dialog(R.id.login_guest_btn) != null);
        } finally {
            server.set("game.10001", GAME_KEY);
        }
        assertNull(dialog(R.id.login_guest_btn));
        assertEquals(10006, r.code);
    }

    @Test
    public void job4_guestAutoModeSkipsTheChooser() {
        // With loginType "1" the login completes on channel 0 with no chooser click at all.
        server.set("init.loginType", "1");
        try {
            initSdk();
            Result r = new Result();
            sdk.login(r);
            pickAge(2);
            agreePrivacy();
            assertEquals("success", r.await());
            assertEquals(0, r.user.getLoginChannel());
        } finally {
            server.set("init.loginType", "0");
        }
    }

    @Test
    public void job4_backOnTheChooserIs10004() {
        initSdk();
        Result r = new Result();
        sdk.login(r);
        pickAge(2);
        // idle() runs the work posted by the back press before r.code is read.
        dialog(R.id.login_guest_btn).onBackPressed();
        idle();
        assertEquals(10004, r.code);
    }

    /** Login up to the chooser, then a tap on a channel's button. */
    private Result chooseChannel(int button) {
        // Returns the Result without waiting on it, so the caller can first answer the screen that
        // the channel's button opened.
        initSdk();
        Result r = new Result();
        sdk.login(r);
        pickAge(2);
        click(button);
        return r;
    }

    @Test
    public void job4_google() throws Exception {
        Result r = chooseChannel(R.id.login_google_play_btn);
        answerGoogleSignIn("g-42");
        agreePrivacy();
        assertEquals("success", r.await());
        assertEquals(5, r.user.getLoginChannel());
        // The account's links map holds the Google id under channel 5.
        assertEquals("g-42", ((Map<?, ?>) server.account(r.user.getAccountId()).get("links")).get(5));
    }

    /** Answers the Google sign-in screen that the last login opened, as Google does for that account. */
    private void answerGoogleSignIn(String id) throws Exception {
        // Takes the activity that the login started for a result, and expects request code 2001.
        // The account JSON sets an expiration one hour past now in epoch seconds, so it is not
        // already expired. The account and a success status go into the result intent under the
        // two extra keys shown.
        ShadowActivity.IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(2001, signIn.requestCode);
        GoogleSignInAccount account = GoogleSignInAccount.zaa("{\"id\":\"" + id + "\",\"tokenId\":\"google-id-token\","
                + "\"email\":\"ann@example.com\",\"displayName\":\"Ann\",\"expirationTime\":" + (System.currentTimeMillis() / 1000 + 3600)
                + ",\"obfuscatedIdentifier\":\"obf\",\"grantedScopes\":[\"profile\"]}");
        Intent data = new Intent().putExtra("googleSignInAccount", account).putExtra("googleSignInStatus", Status.RESULT_SUCCESS);
        shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_OK, data);
    }

    @Test
    public void job4_googleWithFacebookLoginTurnedOff() throws Exception {
        // as EnableFacebookLogin=false in the game's omnisdk_config
        Field enabled = GameConfig.class.getDeclaredField("facebookLoginEnabled");
        enabled.setAccessible(true);
        enabled.set(GameConfig.getInstance(), false);
        guestLogin();
        sdk.logout();
        Result r = new Result();
        sdk.login(r);
        click(R.id.login_google_play_btn);
        answerGoogleSignIn("g-43");
        agreePrivacy();
        assertEquals("success", r.await());
        assertEquals(5, r.user.getLoginChannel());
    }

    @Test
    public void job4_facebookGoesOnWhenItsProfileRequestFails() throws Exception {
        Result r = chooseChannel(R.id.login_facebook_btn);
        ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
        // 64206 is the request code expected for the Facebook login screen. The next steps build
        // that screen's result by reflection: a LoginClient.Request from its private constructor,
        // then a token result from the private static createTokenResult.
        assertEquals(64206, login.requestCode);
        // what Facebook's login screen returns: LoginClient.Result with the access token
        AccessToken token = new AccessToken("fb-token", FacebookSdk.getApplicationId(), "fb-7",
                Arrays.asList("public_profile", "user_friends"), null, null, null, null, null, null);
        Class<?> req = Class.forName("com.facebook.login.LoginClient$Request");
        Constructor<?> c = req.getDeclaredConstructor(com.facebook.login.LoginBehavior.class, java.util.Set.class,
                com.facebook.login.DefaultAudience.class, String.class, String.class, String.class);
        c.setAccessible(true);
        Object request = c.newInstance(com.facebook.login.LoginBehavior.NATIVE_WITH_FALLBACK,
                new HashSet<>(Arrays.asList("public_profile", "user_friends")),
                com.facebook.login.DefaultAudience.FRIENDS, "rerequest", FacebookSdk.getApplicationId(), "auth");
        Method m = Class.forName("com.facebook.login.LoginClient$Result").getDeclaredMethod("createTokenResult", req, AccessToken.class);
        m.setAccessible(true);
        Intent data = new Intent().putExtra("com.facebook.LoginFragment:Result", (android.os.Parcelable) m.invoke(null, request, token));
        shadowOf(activity).receiveResult(login.intent, Activity.RESULT_OK, data);
        agreePrivacy();
        assertEquals("success", r.await());
        // The login completes on channel 1, and the Facebook user id fb-7 is linked to the account
        // under that channel.
        assertEquals(1, r.user.getLoginChannel());
        assertEquals("fb-7", ((Map<?, ?>) server.account(r.user.getAccountId()).get("links")).get(1));
    }

    @Test
    public void job4_studioAccount() {
        // Registers the platform user that the login screen below will sign in with.
        server.addPlatformUser("ann@example.com", "Passw0rd1");
        Result r = chooseChannel(R.id.login_wellevex_btn);
        Intent screen = shadowOf(activity).getNextStartedActivity();
        assertEquals(WellevexLoginActivity.class.getName(), screen.getComponent().getClassName());
        // Starts the login activity from the exact intent the SDK sent, so it sees the same
        // extras. It then fills in the account and password and taps login.
        Activity login = Robolectric.buildActivity(WellevexLoginActivity.class, screen).setup().get();
        ((EditText) login.findViewById(com.wellevex.platform.R.id.et_account)).setText("ann@example.com");
        ((EditText) login.findViewById(com.wellevex.platform.R.id.et_password)).setText("Passw0rd1");
        login.findViewById(com.wellevex.platform.R.id.btn_login).performClick();
        agreePrivacy();
        assertEquals("success", r.await());
        assertEquals(2, r.user.getLoginChannel());
        // The account channel is 2, and the channel user name is the email typed on the login
        // screen.
        assertEquals("ann@example.com", r.user.getChannelUserName());
    }

    @Test
    public void job5_loginWithChannel() {
        initSdk();
        Result r = new Result();
        // Logging in with an explicit channel skips both the age gate and the chooser.
        sdk.login(ChannelType.LOGIN_GUEST, r);
        agreePrivacy();
        assertEquals("success", r.await());
        assertEquals(0, r.user.getLoginChannel());
        // a failure goes straight to the game, no chooser
        r = new Result();
        // A pay channel is not a login channel. The call answers 10003 at once, and no chooser
        // dialog appears.
        sdk.login(ChannelType.PAY_GOOGLE_PAY_BILLING, r);
        assertEquals(10003, r.code);
        assertNull(dialog(R.id.login_guest_btn));
    }

    @Test
    public void job6_logoutAndUserInfo() {
        User u = guestLogin();
        // getUserInfo returns the same User object that the login delivered.
        assertSame(u, sdk.getUserInfo());
        // seen[1] starts as a non-null marker, so assertNull below proves the callback actually
        // stored a null. The user info is already cleared when the logout callback runs.
        final Object[] seen = {null, "not called"};
        sdk.setLogoutCallback(() -> {
            seen[0] = "called";
            seen[1] = sdk.getUserInfo();
        });
        sdk.logout();
        assertEquals("called", seen[0]);
        assertNull(seen[1]);
        assertNull(sdk.getUserInfo());
        // the logout record is sent at once with the session's online time
        await(() -> bi("sdk.demo", "logout").stream().anyMatch(r -> u.getAccountId().equals(r.get("sdk_account_id"))));
    }

    @Test
    public void job7_share() throws Exception {
        // shareText starts an ACTION_CHOOSER intent that wraps a send intent carrying the text.
        initSdk();
        sdk.shareText("Come play", null);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Come play", send.getStringExtra(Intent.EXTRA_TEXT));

        // The 8x6 bitmap is shared as a content URI under the app's FileProvider authority.
        // Decoding that URI back to width 8 shows the file holds the image.
        Bitmap image = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888);
        sdk.shareImage(image, null);
        send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.wellevex.nosdk.fileprovider", uri.getAuthority());
        Bitmap shared = BitmapFactory.decodeStream(app.getContentResolver().openInputStream(uri));
        assertEquals(8, shared.getWidth());
    }

    @Test
    public void job8_exitThenInitAgain() {
        // After exitSdk, login answers 10001 until init is called again.
        guestLogin();
        sdk.exitSdk();
        assertNull(sdk.getUserInfo());
        Result r = new Result();
        sdk.login(r);
        assertEquals(10001, r.code);
        initSdk();
        r = new Result();
        sdk.login(r);
        assertEquals("success", r.await());
    }

    @Test
    public void job9_biLogGameReachesTheCollectorUnderTheGameTag() {
        // The game's record lands under the "game.demo" action, and gameid 10001 is added to it.
        // Numbers are compared through Number.longValue because the parsed JSON may hold an
        // Integer or a Long.
        Map<String, Object> params = new HashMap<>();
        params.put("level", 7);
        sdk.biLogGame("job9_level_up", params);
        await(() -> !bi("game.demo", "job9_level_up").isEmpty());
        Map<String, Object> record = bi("game.demo", "job9_level_up").get(0);
        assertEquals(7L, ((Number) record.get("level")).longValue());
        assertEquals(10001L, ((Number) record.get("gameid")).longValue());
    }

    @Test
    public void job10_aiHelpAfterInit() {
        // testLastRequest returns an array: the method name in slot 0, the section id in slot 1,
        // and in slot 3 a map with the custom metadata and its tag list.
        initSdk();
        sdk.showFAQs("sec-1", "Help", new ArrayList<>(Collections.singletonList("vip")), null);
        Object[] last = ELvaChatServiceSdk.testLastRequest();
        assertEquals("showFAQs", last[0]);
        assertEquals("sec-1", last[1]);
        Map<?, ?> meta = (Map<?, ?>) ((Map<?, ?>) last[3]).get("elva-custom-metadata");
        assertEquals(Collections.singletonList("vip"), meta.get("elva-tags"));
        sdk.showConversation("Ann", "Lost gems", "I lost my gems", null, null);
        assertEquals("showConversation", ELvaChatServiceSdk.testLastRequest()[0]);
        assertEquals("Ann", ELvaChatServiceSdk.testUserName());
    }

    @Test
    public void job11_checkAgeGate() {
        // A one-element array holds the result because the lambda can only capture an effectively
        // final variable. Before init the age gate answers -1.
        final int[] result = {0};
        sdk.checkAgeGate(c -> result[0] = c);
        assertEquals(-1, result[0]);
        initSdk();
        sdk.checkAgeGate(c -> result[0] = c);
        // Age choice 1 gives the result 3. The second call shows no confirm dialog and gives 3
        // again, so the answer is remembered.
        pickAge(1);
        assertEquals(3, result[0]);
        result[0] = 0;
        sdk.checkAgeGate(c -> result[0] = c);
        assertNull(dialog(R.id.btn_confirm));
        assertEquals(3, result[0]);
    }

    @Test
    public void job12_openWeb() {
        final List<Object> calls = new ArrayList<>();
        String page = server.baseUrl() + "/sdk/files/page.png";
        // openWeb shows a dialog whose WebView loads the given URL.
        sdk.openWeb(activity, page, true, new OnOpenWebListener() {
            @Override
            public void onJsBridgeCall(Uri uri, Map<String, String> params) {
                calls.add(params);
            }

            @Override
            public void onWebClose() {
                calls.add("closed");
            }
        });
        Dialog d = dialog(R.id.webview);
        WebView web = d.findViewById(R.id.webview);
        assertEquals(page, shadowOf(web).getLastLoadedUrl());
        // A bridge URL is handled and not loaded (shouldOverrideUrlLoading returns true), and its
        // query reaches onJsBridgeCall as a map. A close=1 call dismisses the dialog and calls
        // onWebClose last.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "omnisdk-jsbridge://call?reward=gems"));
        assertEquals(Collections.singletonMap("reward", "gems"), calls.get(0));
        assertTrue(d.isShowing());
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "omnisdk-jsbridge://call?close=1");
        assertFalse(d.isShowing());
        assertEquals("closed", calls.get(calls.size() - 1));
    }

    @Test
    public void job13_compatibleHooksTakeEffectOnTheNextLogin() {
        // The compatibility hooks run before init, so the next login uses them: the login shows no
        // age gate, links the old guest id under channel 0, and saves the age text with ageType 2.
        assertEquals("1.1.1", sdk.getSdkVersion());
        AgeInfoCompatible.setAgeInfo("18 or older", true);
        GuestIdCompatible.setGuestId("old-guest-id");
        initSdk();
        Result r = new Result();
        sdk.login(r);
        // no age gate: the chooser comes at once
        click(R.id.login_guest_btn);
        agreePrivacy();
        assertEquals("success", r.await());
        Map<String, Object> account = accountOnceSaved(r.user.getAccountId());
        assertEquals("old-guest-id", ((Map<?, ?>) account.get("links")).get(0));
        assertEquals("18 or older", account.get("age"));
        assertEquals(2L, ((Number) account.get("ageType")).longValue());
    }

    @Test
    public void job14_onlineTimePausesInTheBackground() throws Exception {
        guestLogin();
        // Waits for at least 5 counted units before pausing. The 200 ms sleep lets a count already
        // in flight land before the baseline is read. Then 5600 ms in the background must leave
        // the stored value unchanged, and resuming must make it grow again.
        await(() -> SpUtils.getInt(app, "app_online_time") >= 5);
        controller.pause().stop();
        Thread.sleep(200);
        int counted = SpUtils.getInt(app, "app_online_time");
        Thread.sleep(5600);
        assertEquals(counted, SpUtils.getInt(app, "app_online_time"));
        controller.start().resume();
        await(() -> SpUtils.getInt(app, "app_online_time") > counted);
    }
}
