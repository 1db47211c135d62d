/*
 * Drives the login, sign-up, password reset and contact screens that WellevexLoginManager starts,
 * under Robolectric, against a StubServer started on a free port for each test. setUp points the
 * three wellevex system properties at that server, builds a host Activity, inits the manager with
 * captcha on and records every BI event as a string. tearDown stops the server and clears the
 * properties. Each test opens a screen through openLogin or next, acts through type and click, and
 * waits with await or toastAfter for replies that background requests post to the main looper.
 * Captcha pages are played by hand through playCaptchaPage, which depends on the PageWebView
 * shadow recording the WebView that last loaded a URL.
 */
package com.wellevex.platform;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.wellevex.platform.bean.AgeInfo;
import com.wellevex.platform.bean.Language;
import com.wellevex.platform.bean.WellevexUser;
import com.wellevex.platform.view.AgeGateDialog;
import com.wellevex.platform.view.activity.WellevexContactUsActivity;
import com.wellevex.platform.view.activity.WellevexLoginActivity;
import com.wellevex.platform.view.activity.WellevexRegisterActivity;
import com.wellevex.platform.view.activity.WellevexResetPasswordActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubserver.StubServer;

/**
 * The platform's jobs as a game starts them through WellevexLoginManager, with the screens driven
 * as a player would, against the stand-in server on this machine.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WellevexLoginManagerTest.PageWebView.class)
public class WellevexLoginManagerTest {

    /** Remembers the WebView that loads a page, so the test can play the page's part. */
    @Implements(WebView.class)
    public static class PageWebView extends ShadowWebView {
        /**
         * Static so the test can reach a WebView that only the screen holds. setUp resets it to
         * null and playCaptchaPage clears it after use, so a non-null value means a page was
         * loaded since then.
         */
        static WebView last;
        /**
         * Robolectric injects the WebView that this shadow belongs to.
         */
        @RealObject
        WebView real;

        @Implementation
        @Override
        protected void loadUrl(String url) {
            // The base shadow runs first so getLastLoadedUrl already reports this url when the
            // test reads it.
            super.loadUrl(url);
            last = real;
        }
    }

    private StubServer server;
    private Activity host;
    /**
     * Holds the event name, with the data concatenated after it when data is non-null. For
     * example, name wellevex_forget with data printing as {stepid=0} is stored as
     * wellevex_forget{stepid=0}.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * Set by the callback on success and polled with await, because the reply arrives from a
     * background request.
     */
    private WellevexUser user;
    /**
     * Stays null unless the manager reports a failure, so tests assert null to show that no cancel
     * or error was reported.
     */
    private String failure;
    private final LoginCallback callback = new LoginCallback() {
        @Override
        public void onSuccess(WellevexUser u) {
            user = u;
        }

        @Override
        public void onFailure(String msg) {
            failure = msg;
        }
    };

    @Before
    public void setUp() {
        // Port 0 lets the OS pick a free port, and baseUrl carries that port into the properties
        // below.
        server = StubServer.start(0);
        // Some tests later override one of these properties (a closed port, a bare server, a
        // missing captcha path) to provoke a failure, and tearDown clears them either way.
        System.setProperty("wellevex.platform.url", server.baseUrl() + "/account");
        System.setProperty("wellevex.platform.age.url", server.baseUrl() + "/platform");
        System.setProperty("wellevex.captcha.url", server.baseUrl() + "/captcha");
        // Without this reset, a page loaded in an earlier test could pass playCaptchaPage's
        // not-null check.
        PageWebView.last = null;
        // setup() takes the activity through create, start and resume, so the host can start the
        // login screen.
        host = Robolectric.buildActivity(Activity.class).setup().get();
        manager().init(host);
        // Captcha is on by default here, and the tests that need it off turn it off themselves.
        manager().enableCaptcha(true);
        manager().setBILogEventListener((name, data) -> events.add(data == null ? name : name + data));
    }

    @After
    public void tearDown() {
        server.stop();
        // Clearing the properties keeps one test's overrides from leaking into the next.
        System.clearProperty("wellevex.platform.url");
        System.clearProperty("wellevex.platform.age.url");
        System.clearProperty("wellevex.captcha.url");
    }

    @Test
    public void screensFollowTheLanguageTheGameSets() {
        // Expects the screens to take French strings from this init call instead of the device
        // locale.
        manager().init(host, Language.FRENCH);
        WellevexLoginActivity login = openLogin();
        assertEquals("Bon retour", text(login, R.id.tv_welcome));
        assertEquals("Se connecter", text(login, R.id.btn_login));
        assertEquals("Nous contacter", text(login, R.id.btn_contact));
        // Built directly without an intent, this shows that the language also reaches screens the
        // login screen did not start.
        Activity register = Robolectric.buildActivity(WellevexRegisterActivity.class).setup().get();
        assertEquals("Nous contacter", text(register, R.id.btn_contact));
        // With both fields empty, the login click should give the French empty-mail toast.
        assertEquals("Veuillez saisir votre e-mail", toastAfter(() -> click(login, R.id.btn_login)));

        // The language is switched while screens are open, and only the reset screen created after
        // the switch is checked for English.
        manager().setLanguage(Language.EN);
        click(login, R.id.tv_forgot_password);
        Activity reset = next(login, WellevexResetPasswordActivity.class);
        assertEquals("Reset password", text(reset, R.id.tv_title));
        assertEquals("Next", text(reset, R.id.btn_next));
    }

    @Test
    public void ageInfoCaptchaSwitchBiListenerAndRelease() throws Exception {
        // With this age info set, tapping sign-up should show the can't-register toast without
        // starting a screen or sending any request to the server.
        manager().setUserAgeInfo(new AgeInfo(false, "Under 16"));
        WellevexLoginActivity login = openLogin();
        assertEquals(str(R.string.wellevex_cant_register_tips), toastAfter(() -> click(login, R.id.btn_go_sign_up)));
        assertNull(shadowOf(login).getNextStartedActivity());
        assertTrue(server.requests().isEmpty());

        click(login, R.id.tv_forgot_password);
        assertTrue(events.contains("wellevex_forget{stepid=0}"));
        // Takes the reset screen's intent off the queue, so next() below finds the contact screen
        // instead.
        shadowOf(login).getNextStartedActivity();

        // with the captcha off no page is loaded and the message goes out with an empty token,
        // which this server refuses
        manager().enableCaptcha(false);
        click(login, R.id.btn_contact);
        assertTrue(events.contains("wellevex_contact_us"));
        Activity contact = next(login, WellevexContactUsActivity.class);
        type(contact, R.id.et_content, "The game does not start at all.");
        type(contact, R.id.et_email, "dan@example.com");
        assertEquals("captcha check failed", toastAfter(() -> click(contact, R.id.button)));
        // No captcha page was loaded, so the refusal came without the WebView being used.
        assertNull(PageWebView.last);
        assertTrue(server.contactMessages().isEmpty());

        // After release, the already open screen shows its toast from the app's default resources
        // even though French was just set, and login is expected to throw.
        manager().release();
        manager().setLanguage(Language.FRENCH);
        assertEquals(str(R.string.wellevex_input_error_account_empty), toastAfter(() -> click(login, R.id.btn_login)));
        // fail() runs only if login returns normally, so reaching the catch block is the passing
        // case.
        try {
            manager().login(callback);
            fail("login after release");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void logInWithEmailAndPassword() {
        // The id returned here is what the callback's user must carry as its jv user id.
        String id = server.addPlatformUser("ann@example.com", "secret1");
        WellevexLoginActivity login = openLogin();
        // Local checks are expected in this order: empty account, then mail format, then password
        // format.
        assertEquals(str(R.string.wellevex_input_error_account_empty), toastAfter(() -> click(login, R.id.btn_login)));
        type(login, R.id.et_account, "ann.example.com");
        assertEquals(str(R.string.wellevex_input_error_email_illegal), toastAfter(() -> click(login, R.id.btn_login)));
        type(login, R.id.et_account, "ann@example.com");
        type(login, R.id.et_password, "sec 1");
        assertEquals(str(R.string.wellevex_input_error_password_illegal), toastAfter(() -> click(login, R.id.btn_login)));
        type(login, R.id.et_password, "secret2");
        // A well-formed but wrong password gets the server's error toast, and the screen stays
        // open with no user reported.
        assertEquals(str(R.string.wellevex_account_or_password_error), toastAfter(() -> click(login, R.id.btn_login)));
        assertFalse(login.isFinishing());
        assertNull(user);

        // The eye toggle shows its state through isSelected.
        click(login, R.id.iv_eye);
        assertTrue(login.findViewById(R.id.iv_eye).isSelected());
        type(login, R.id.et_password, "secret1");
        click(login, R.id.btn_login);
        // The login reply arrives on a background thread, so await keeps idling the main looper
        // until the callback has run.
        await(() -> user != null);
        assertEquals(id, user.getJvUserId());
        assertFalse(user.getJvCode().isEmpty());
        assertEquals("ann@example.com", user.getJvUserName());
        assertTrue(login.isFinishing());
        assertNull(failure);

        // A second login screen should come up with the last mail filled in, and closing it
        // reports the cancel message as a failure.
        WellevexLoginActivity again = openLogin();
        assertEquals("ann@example.com", text(again, R.id.et_account));
        click(again, R.id.btn_close);
        assertEquals(str(R.string.wellevex_login_cancel), failure);
    }

    /**
     * A configuration change recreates the activity, and the test expects that recreation not to
     * be reported as a cancel.
     */
    @Test
    public void aConfigurationChangeIsNoCancel() {
        server.addPlatformUser("ann@example.com", "secret1");
        manager().login(callback);
        ActivityController<WellevexLoginActivity> screen = Robolectric.buildActivity(WellevexLoginActivity.class, shadowOf(host).getNextStartedActivity()).setup();
        Configuration dark = new Configuration(screen.get().getResources().getConfiguration());
        // Setting the night bit makes uiMode differ from the current configuration, so the change
        // takes effect.
        dark.uiMode = Configuration.UI_MODE_TYPE_NORMAL | Configuration.UI_MODE_NIGHT_YES;
        screen.configurationChange(dark);
        assertNull(failure);
        // Fetched after the change, because the controller may now hold a recreated instance.
        WellevexLoginActivity login = screen.get();
        type(login, R.id.et_account, "ann@example.com");
        type(login, R.id.et_password, "secret1");
        click(login, R.id.btn_login);
        await(() -> user != null);
        assertNull(failure);
    }

    /**
     * With no age info set, sign-up opens the age gate dialog, whose rows the server's brackets
     * are expected to fill (two here).
     */
    @Test
    public void signUpBehindTheAgeGate() throws Exception {
        WellevexLoginActivity login = openLogin();
        AgeGateDialog gate = openAgeGate(login);
        ViewGroup rows = gate.findViewById(R.id.line_selector_container);
        assertEquals(2, rows.getChildCount());
        // Row 0 is the refused bracket, so confirming it gives the can't-register toast and starts
        // nothing.
        rows.getChildAt(0).performClick();
        assertTrue(rows.getChildAt(0).isSelected());
        assertEquals(str(R.string.wellevex_cant_register_tips), toastAfter(() -> gate.findViewById(R.id.btn_confirm).performClick()));
        assertNull(shadowOf(login).getNextStartedActivity());

        // Clearing the age info makes sign-up ask through the gate again.
        manager().setUserAgeInfo(null);
        AgeGateDialog again = openAgeGate(login);
        ViewGroup rows2 = again.findViewById(R.id.line_selector_container);
        rows2.getChildAt(0).performClick();
        // Selecting row 1 must deselect row 0, so the rows act as a single choice.
        rows2.getChildAt(1).performClick();
        assertFalse(rows2.getChildAt(0).isSelected());
        again.findViewById(R.id.btn_confirm).performClick();
        assertTrue(events.contains("wellevex_register"));
        Activity register = next(login, WellevexRegisterActivity.class);
        type(register, R.id.et_account, "bob@example.com");
        type(register, R.id.et_password, "hunter22");
        // Registering with the privacy box unchecked is refused with a toast.
        assertEquals(str(R.string.wellevex_need_accept_privacy), toastAfter(() -> click(register, R.id.btn_register)));
        ((CheckBox) register.findViewById(R.id.checkbox)).setChecked(true);
        click(register, R.id.btn_register);
        // The register request waits on the captcha, so the page is played before awaiting the
        // user.
        playCaptchaPage();
        await(() -> user != null);
        assertEquals(server.platformUser("bob@example.com").get("global_jv_id"), user.getJvUserId());
        assertTrue(register.isFinishing());
        assertTrue(login.isFinishing());
        assertTrue(events.contains("wellevex_register_success"));
        // The chosen bracket reaches the server after the sign-up, so the test polls instead of
        // asserting once.
        await(() -> "16 or older".equals(server.platformUser("bob@example.com").get("age")));

        // the stored bracket now opens the sign-up screen directly; an existing mail is refused
        WellevexLoginActivity login2 = openLogin();
        click(login2, R.id.btn_go_sign_up);
        Activity register2 = next(login2, WellevexRegisterActivity.class);
        type(register2, R.id.et_account, "bob@example.com");
        type(register2, R.id.et_password, "other-pass");
        ((CheckBox) register2.findViewById(R.id.checkbox)).setChecked(true);
        // The expected toast is the lower-cased resource text, and the captcha page must be played
        // inside the action for the server's refusal to arrive.
        assertEquals(str(R.string.wellevex_already_registered).toLowerCase(), toastAfter(() -> {
            click(register2, R.id.btn_register);
            playCaptchaPage();
        }));
        // The failed request is logged as the last event, and its data names the register action.
        assertTrue(events.get(events.size() - 1).startsWith("request_failed"));
        assertTrue(events.get(events.size() - 1).contains("action=simple/register/mail"));
        assertFalse(register2.isFinishing());
    }

    @Test
    public void signUpGoesAheadWhenTheAgeReplyHasNoData() throws Exception {
        // Answers every path with status 200 and no data field, to check that sign-up still
        // proceeds when the age reply carries no brackets.
        HttpServer bare = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        bare.createContext("/", exchange -> {
            byte[] reply = "{\"status\":200,\"msg\":\"ok\"}".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        bare.start();
        try {
            // Only the account URL moves to the bare server, and tearDown clears it afterwards.
            System.setProperty("wellevex.platform.url", "http://127.0.0.1:" + bare.getAddress().getPort());
            WellevexLoginActivity login = openLogin();
            click(login, R.id.btn_go_sign_up);
            // peek leaves the intent queued so that next() can still take it and check its class.
            await(() -> shadowOf(login).peekNextStartedActivity() != null);
            next(login, WellevexRegisterActivity.class);
        } finally {
            // Stopping in finally frees the port even when an assertion fails, and 0 means no
            // grace delay.
            bare.stop(0);
        }
    }

    @Test
    public void resetAForgottenPassword() throws Exception {
        server.addPlatformUser("cat@example.com", "oldpass1");
        WellevexLoginActivity login = openLogin();
        type(login, R.id.et_account, "cat@example.com");
        type(login, R.id.et_password, "forgotten");
        click(login, R.id.tv_forgot_password);
        // The reset screen is started for a result, and its intent is kept so the result can be
        // fed back below.
        ShadowActivity.IntentForResult started = shadowOf(login).getNextStartedActivityForResult();
        Activity reset = Robolectric.buildActivity(WellevexResetPasswordActivity.class, started.intent).setup().get();
        // The mail typed on the login screen is carried into the reset screen.
        assertEquals("cat@example.com", text(reset, R.id.et_account));

        click(reset, R.id.btn_next);
        playCaptchaPage();
        // The code field appears only once the send-code request and its captcha have completed.
        await(() -> reset.findViewById(R.id.et_code).getVisibility() == View.VISIBLE);
        assertTrue(reset.findViewById(R.id.iv_state_1).isSelected());
        String code = server.resetCode("cat@example.com");
        // Picks a code sure to be wrong: if the server's code is 123456 the test types 654321,
        // otherwise 123456.
        type(reset, R.id.et_code, code.equals("123456") ? "654321" : "123456");
        assertEquals(str(R.string.wellevex_verify_code_fail), toastAfter(() -> click(reset, R.id.btn_next)));
        type(reset, R.id.et_code, code);
        click(reset, R.id.btn_next);
        await(() -> reset.findViewById(R.id.password_area).getVisibility() == View.VISIBLE);
        type(reset, R.id.et_password, "newpass1");
        type(reset, R.id.et_password_re, "newpass2");
        // Password and repeat differ, so the test expects a local mismatch toast.
        assertEquals(str(R.string.wellevex_reset_re_password_fail), toastAfter(() -> click(reset, R.id.btn_next)));
        type(reset, R.id.et_password_re, "newpass1");
        click(reset, R.id.btn_next);
        // The button text switching to go-to-login marks the final step.
        await(() -> text(reset, R.id.btn_next).equals(str(R.string.wellevex_btn_go_login)));
        assertTrue(reset.findViewById(R.id.iv_state_3).isSelected());
        // The server keeps the password as sent, so the new value can be compared directly.
        assertEquals("newpass1", server.platformUser("cat@example.com").get("password"));

        click(reset, R.id.btn_next);
        assertTrue(reset.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(reset).getResultCode());
        // Robolectric does not route results between separately built activities, so the reset
        // screen's result is handed to the login screen by hand.
        shadowOf(login).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(reset).getResultIntent());
        assertEquals("cat@example.com", text(login, R.id.et_account));
        // The returned result should fill in the mail and clear the old password.
        assertEquals("", text(login, R.id.et_password));
        // Expects one forget event for each step from 0 to 4, five in all.
        for (int step = 0; step <= 4; step++) {
            assertTrue(events.contains("wellevex_forget{stepid=" + step + "}"));
        }
    }

    @Test
    public void contactUs() throws Exception {
        WellevexLoginActivity login = openLogin();
        click(login, R.id.btn_contact);
        Activity contact = next(login, WellevexContactUsActivity.class);
        type(contact, R.id.et_content, "Too short");
        type(contact, R.id.et_email, "eve@example.com");
        // "Too short" has 9 characters, one under the 10 the message asks for.
        assertEquals(str(R.string.wellevex_send_email_content_less_10), toastAfter(() -> click(contact, R.id.button)));

        // The mail typed earlier stays in its field, so only the content is replaced.
        type(contact, R.id.et_content, "My saved game is gone.");
        click(contact, R.id.button);
        playCaptchaPage();
        await(() -> contact.findViewById(R.id.tv_success_tip).getVisibility() == View.VISIBLE);
        assertEquals(str(R.string.wellevex_send_success_tips), text(contact, R.id.tv_success_tip));
        // After a successful send, the form is hidden and the same button becomes a back-to-login
        // button.
        assertEquals(View.GONE, contact.findViewById(R.id.et_content).getVisibility());
        assertEquals(str(R.string.wellevex_back_to_login), text(contact, R.id.button));
        // The first message the server recorded must match the mail and content that were typed.
        Map<String, Object> sent = server.contactMessages().get(0);
        assertEquals("eve@example.com", sent.get("mail"));
        assertEquals("My saved game is gone.", sent.get("content"));
        click(contact, R.id.button);
        assertTrue(contact.isFinishing());
    }

    @Test
    public void aCaptchaTimeoutIsTheOnlyResult() throws Exception {
        WellevexLoginActivity login = openLogin();
        click(login, R.id.btn_contact);
        Activity contact = next(login, WellevexContactUsActivity.class);
        type(contact, R.id.et_content, "My saved game is gone.");
        type(contact, R.id.et_email, "eve@example.com");
        click(contact, R.id.button);
        // Taken straight after the click, before any page is played, so the test can drive the
        // client's callbacks itself.
        WebView page = PageWebView.last;
        WebViewClient client = shadowOf(page).getWebViewClient();
        String url = shadowOf(page).getLastLoadedUrl();
        // Baseline for checking that exactly one toast follows.
        int toasts = ShadowToast.shownToastCount();
        // the page starts, redirects once and sends no token within five seconds
        client.onPageStarted(page, url, null);
        // idleFor advances the main looper's clock, so delayed work such as a timeout becomes due
        // without real waiting.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        client.onPageStarted(page, url + "?step=2", null);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
        // Two page starts still give exactly one new toast.
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertEquals("Time out", ShadowToast.getTextOfLatestToast());
        // a token that comes after the failure sends nothing
        client.shouldOverrideUrlLoading(page, request("omnisdk://captcha?captcha-token=" + server.issueCaptchaToken()));
        // Gives any background request time to reach the server before the test checks that none
        // arrived.
        Thread.sleep(500);
        shadowOf(getMainLooper()).idle();
        assertTrue(server.contactMessages().isEmpty());
        assertEquals(View.GONE, contact.findViewById(R.id.tv_success_tip).getVisibility());
    }

    @Test
    public void withTheCaptchaOffAPlatformWithoutOneTakesSignUpResetAndContact() {
        // Sets the server's platform.captcha setting to 0 and turns captcha off in the client, so
        // no page should ever load.
        server.set("platform.captcha", "0");
        manager().enableCaptcha(false);
        // An allowed bracket lets sign-up go ahead without showing the gate.
        manager().setUserAgeInfo(new AgeInfo(true, "16 or older"));
        WellevexLoginActivity login = openLogin();
        click(login, R.id.btn_go_sign_up);
        // The screen may be started only after an asynchronous reply, so the test waits for it.
        await(() -> shadowOf(login).peekNextStartedActivity() != null);
        Activity register = next(login, WellevexRegisterActivity.class);
        type(register, R.id.et_account, "fay@example.com");
        type(register, R.id.et_password, "hunter22");
        ((CheckBox) register.findViewById(R.id.checkbox)).setChecked(true);
        click(register, R.id.btn_register);
        await(() -> user != null);
        assertEquals(server.platformUser("fay@example.com").get("global_jv_id"), user.getJvUserId());

        WellevexLoginActivity login2 = openLogin();
        click(login2, R.id.tv_forgot_password);
        Activity reset = next(login2, WellevexResetPasswordActivity.class);
        type(reset, R.id.et_account, "fay@example.com");
        click(reset, R.id.btn_next);
        await(() -> reset.findViewById(R.id.et_code).getVisibility() == View.VISIBLE);
        // Reads the code from the server, since no mail is actually sent.
        type(reset, R.id.et_code, server.resetCode("fay@example.com"));
        click(reset, R.id.btn_next);
        await(() -> reset.findViewById(R.id.password_area).getVisibility() == View.VISIBLE);
        type(reset, R.id.et_password, "newpass1");
        type(reset, R.id.et_password_re, "newpass1");
        click(reset, R.id.btn_next);
        await(() -> "newpass1".equals(server.platformUser("fay@example.com").get("password")));

        click(login2, R.id.btn_contact);
        Activity contact = next(login2, WellevexContactUsActivity.class);
        type(contact, R.id.et_content, "My saved game is gone.");
        type(contact, R.id.et_email, "fay@example.com");
        click(contact, R.id.button);
        await(() -> !server.contactMessages().isEmpty());
        // Covers every request made in this test, because PageWebView.last was last reset in
        // setUp.
        assertNull(PageWebView.last);
    }

    @Test
    public void unreachableServerAndFailingCaptchaPage() throws Exception {
        // The socket is bound to a free port and closed again, so nothing listens there and
        // connections are refused.
        int closedPort;
        try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        System.setProperty("wellevex.platform.url", "http://127.0.0.1:" + closedPort);
        WellevexLoginActivity login = openLogin();
        type(login, R.id.et_account, "ann@example.com");
        type(login, R.id.et_password, "secret1");
        assertEquals(str(R.string.wellevex_net_error), toastAfter(() -> click(login, R.id.btn_login)));
        // The failed login is logged last, naming the login action.
        assertTrue(events.get(events.size() - 1).contains("action=account/login/mail"));
        // without the age brackets sign-up goes ahead
        click(login, R.id.btn_go_sign_up);
        await(() -> shadowOf(login).peekNextStartedActivity() != null);
        next(login, WellevexRegisterActivity.class);

        // The missing path makes the page fetch return an HTTP error, which playCaptchaPage
        // reports through onReceivedHttpError.
        System.setProperty("wellevex.captcha.url", server.baseUrl() + "/missing");
        click(login, R.id.btn_contact);
        Activity contact = next(login, WellevexContactUsActivity.class);
        type(contact, R.id.et_content, "The game does not start at all.");
        type(contact, R.id.et_email, "dan@example.com");
        assertEquals("Get captcha code fail", toastAfter(() -> {
            click(contact, R.id.button);
            playCaptchaPage();
        }));
        assertEquals(View.GONE, contact.findViewById(R.id.tv_success_tip).getVisibility());
    }

    // ------------------------------------------------------------------ helpers

    private static WellevexLoginManager manager() {
        return WellevexLoginManager.getInstance();
    }

    /**
     * Robolectric only records the started intent, so the login screen is built from the intent
     * the host recorded.
     */
    private WellevexLoginActivity openLogin() {
        manager().login(callback);
        return Robolectric.buildActivity(WellevexLoginActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
    }

    /**
     * Takes the next started intent off the queue and asserts its class. If nothing was started,
     * intent is null and the call throws.
     */
    private static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * The dialog may appear only after a reply from the server, so this waits until it is the
     * latest dialog and is showing.
     */
    private static AgeGateDialog openAgeGate(Activity login) {
        click(login, R.id.btn_go_sign_up);
        await(() -> ShadowDialog.getLatestDialog() instanceof AgeGateDialog && ShadowDialog.getLatestDialog().isShowing());
        return (AgeGateDialog) ShadowDialog.getLatestDialog();
    }

    private static String str(int id) {
        // Reads the string from the application's default resources, which is what the tests
        // compare with unless a screen language is set.
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void click(Activity a, int id) {
        // Idling runs the work the click posted to the main thread before the test checks its
        // effects.
        a.findViewById(id).performClick();
        shadowOf(getMainLooper()).idle();
    }

    /** Runs the actions, then waits for the toast they lead to and returns its text. */
    private static String toastAfter(Runnable... actions) {
        // If the actions show more than one toast, the text of the last one is returned.
        int before = ShadowToast.shownToastCount();
        for (Runnable action : actions) {
            action.run();
        }
        await(() -> ShadowToast.shownToastCount() > before);
        return ShadowToast.getTextOfLatestToast();
    }

    /** Waits for replies of requests on background threads to reach the main thread. */
    private static void await(BooleanSupplier done) {
        // Ten-second deadline for the whole wait.
        long end = System.currentTimeMillis() + 10000;
        // Idles once first, so a condition met by work already posted passes without sleeping.
        shadowOf(getMainLooper()).idle();
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            try {
                // The short sleep lets background threads finish requests and post their replies.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(getMainLooper()).idle();
        }
    }

    /**
     * Does what the browser does with the captcha page CaptchaHelper loaded: fetches it and hands
     * its script's redirect to the WebView's client, or reports the page's HTTP error.
     */
    private static void playCaptchaPage() {
        WebView view = PageWebView.last;
        assertNotNull("no captcha page loaded", view);
        // Cleared so that a later check or call sees only pages loaded after this one.
        PageWebView.last = null;
        String url = shadowOf(view).getLastLoadedUrl();
        WebViewClient client = shadowOf(view).getWebViewClient();
        // Reports the start first, as a browser would before the content arrives.
        client.onPageStarted(view, url, null);
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            int status = c.getResponseCode();
            // A status of 400 or more is reported as an HTTP error and no redirect is handed on.
            if (status >= 400) {
                client.onReceivedHttpError(view, request(url), new WebResourceResponse("text/html", "UTF-8", status, "Error", null, null));
                return;
            }
            InputStream in = c.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            // Reads until read returns -1 at the end of the stream.
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            // Takes the single-quoted target of the page script's location.href assignment.
            Matcher m = Pattern.compile("location\\.href\\s*=\\s*'([^']+)'").matcher(out.toString("UTF-8"));
            assertTrue("the page sends no redirect", m.find());
            // Hands the redirect URL to the client, as the browser would when the script
            // navigates.
            client.shouldOverrideUrlLoading(view, request(m.group(1)));
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    private static WebResourceRequest request(final String url) {
        // Minimal request: a main-frame GET with no gesture, no redirect and no headers.
        return new WebResourceRequest() {
            public Uri getUrl() {
                return Uri.parse(url);
            }

            public boolean isForMainFrame() {
                return true;
            }

            public boolean isRedirect() {
                return false;
            }

            public boolean hasGesture() {
                return false;
            }

            public String getMethod() {
                return "GET";
            }

            public Map<String, String> getRequestHeaders() {
                return new HashMap<>();
            }
        };
    }
}
