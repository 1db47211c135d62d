/*
 * Checks edge rules of the SDK from start to finish, on top of a base class that starts a game
 * activity per test, talks to a local StubServer and clears the singletons afterwards. Covered are
 * saved preferences, the age gate, overlapping logins, token handling, a sheet shown to a
 * pre-adult, calls before init and the web dialog's link handling. Tests click views inside shown
 * dialogs and await conditions while idling the main looper, since network results arrive from
 * other threads.
 */
package com.wellevex.nosdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;
import com.wellevex.common.utils.SpUtils;
import com.wellevex.nosdk.callback.OnOpenWebListener;
import com.wellevex.nosdk.prefs.SessionPrefs;
import com.wellevex.nosdk.webview.WebDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import stubserver.StubServer;

/** The rules and error paths the jobs of issue 9 rest on. */
@RunWith(RobolectricTestRunner.class)
public class NosdkRulesTest extends NosdkTestBase {

    @Test
    public void uploadedAgeInfoAccountsAreKeptOnDisk() throws Exception {
        SessionPrefs.getInstance().addUploadedAgeInfoAccount("aid-1");
        SessionPrefs.getInstance().addUploadedAgeInfoAccount("aid-2");
        File prefs = new File(app.getDataDir(), "shared_prefs/" + app.getPackageName() + ".xml");
        // what a restarted process reads
        await(() -> prefs.exists() && new String(Files.readAllBytes(prefs.toPath()), StandardCharsets.UTF_8).contains("aid-2"));
        assertTrue(new String(Files.readAllBytes(prefs.toPath()), StandardCharsets.UTF_8).contains("aid-1"));
    }

    @Test
    public void aKeptAgeChoiceWithoutTypeCountsAsUnset() {
        // Stored JSON has an id and age label but no type field.
        SpUtils.putString(app, "age_gate_selected_info", "{\"id\":3,\"age\":\"18 or older\"}");
        // A missing type reads as -1, and -1 still passes isValidType.
        assertEquals(-1, SessionPrefs.getInstance().getAgeInfo().getType());
        assertTrue(SessionPrefs.getInstance().getAgeInfo().isValidType());
    }

    @Test
    public void aSecondLoginWhileOneRunsIs10005() {
        initSdk();
        // The first login is left open at the age gate, so the second call arrives while it runs.
        sdk.login(new Result());
        Result second = new Result();
        sdk.login(second);
        assertEquals(10005, second.code);
    }

    @Test
    public void aRejectedChannelTokenReopensTheChooser() throws Exception {
        initSdk();
        Result r = new Result();
        sdk.login(r);
        pickAge(2);
        click(R.id.login_google_play_btn);
        // Captures the sign-in intent the Google button started, so a result can be fed back to
        // it.
        ShadowActivity.IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
        // an account without an ID token: the server rejects the channel login
        GoogleSignInAccount account = GoogleSignInAccount.zaa("{\"id\":\"g-1\",\"expirationTime\":"
                + (System.currentTimeMillis() / 1000 + 3600) + ",\"obfuscatedIdentifier\":\"o\",\"grantedScopes\":[]}");
        // Delivers a successful sign-in with the hand-built account as the result extras.
        shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_OK,
                new Intent().putExtra("googleSignInAccount", account).putExtra("googleSignInStatus", Status.RESULT_SUCCESS));
        await(() -> dialog(R.id.login_guest_btn) != null);
        // The login callback has not fired yet: a rejected channel login shows a toast and the
        // chooser again instead of reporting failure.
        assertNull(r.code);
        assertEquals(app.getString(R.string.n_sdk_login_fail), ShadowToast.getTextOfLatestToast());
        click(R.id.login_guest_btn);
        agreePrivacy();
        // The same callback still completes when the user switches to guest login.
        assertEquals("success", r.await());
    }

    @Test
    public void aSavedTokenSurvivesANetworkErrorButNotARejection() throws Exception {
        guestLogin();
        String token = SessionPrefs.getInstance().getToken();
        endProcess();
        startGame();
        initSdk();
        // Keeps the port so the server restarted later is reachable at the URL the SDK already
        // holds.
        int port = new URI(server.baseUrl()).getPort();
        server.stop();
        try {
            sdk.login(new Result());
            await(() -> dialog(R.id.login_guest_btn) != null);
            // A network error leaves the saved token in place while the chooser is shown.
            assertEquals(token, SessionPrefs.getInstance().getToken());
        } finally {
            // Restarted in finally, so later tests have a server even if an assertion above fails.
            server = StubServer.start(port);
        }
        // the new server knows no session: the token is dropped
        endProcess();
        startGame();
        initSdk();
        sdk.login(new Result());
        // The token is cleared in the background, so it is polled until empty.
        await(() -> SessionPrefs.getInstance().getToken().isEmpty());
        assertNotNull(dialog(R.id.login_guest_btn));
    }

    @Test
    public void preAdultConfirmingTheCcpaSheetBecomesAdult() {
        initSdk();
        Result r = new Result();
        sdk.login(r);
        // Index 1 picks the bracket below adult; guestLogin uses 2 for adult.
        pickAge(1);
        click(R.id.login_guest_btn);
        agreePrivacy();
        androidx.appcompat.app.AlertDialog ccpa = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        ccpa.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("success", r.await());
        // Confirming the sheet sets the kept type to 2.
        assertEquals(2, SessionPrefs.getInstance().getAgeInfo().getType());
        // The server-side ageType is updated asynchronously, so it is polled; the JSON number is
        // compared as a long.
        await(() -> server.account(r.user.getAccountId()).get("ageType") != null);
        assertEquals(2L, ((Number) server.account(r.user.getAccountId()).get("ageType")).longValue());
    }

    @Test
    public void theAgeGateWantsAChoice() {
        initSdk();
        sdk.login(new Result());
        // Confirming with no bracket picked shows the tip toast, and the gate stays showing.
        click(R.id.btn_confirm);
        assertEquals(app.getString(R.string.n_sdk_age_tips), ShadowToast.getTextOfLatestToast());
        assertNotNull(dialog(R.id.btn_confirm));
    }

    @Test
    public void aiHelpCallsBeforeInitAreDropped() {
        // No initSdk here; getting the same object back afterwards shows that showFAQs recorded no
        // request.
        Object[] before = com.ljoy.chatbot.sdk.ELvaChatServiceSdk.testLastRequest();
        sdk.showFAQs("s", "t", null, null);
        assertSame(before, com.ljoy.chatbot.sdk.ELvaChatServiceSdk.testLastRequest());
    }

    @Test
    public void theWebPageLoadsOnlyHttpAndBridgeLinksNeedAQuery() {
        final List<Object> calls = new ArrayList<>();
        sdk.openWeb(activity, "https://example.com/a", false, new OnOpenWebListener() {
            @Override
            public void onJsBridgeCall(android.net.Uri uri, Map<String, String> params) {
                calls.add(params);
            }

            @Override
            public void onWebClose() {
                calls.add("closed");
            }
        });
        Dialog d = dialog(R.id.webview);
        WebView web = d.findViewById(R.id.webview);
        // A market link is handled (true) but not loaded: the last loaded URL is still the first
        // page.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "market://details?id=x"));
        assertEquals("https://example.com/a", shadowOf(web).getLastLoadedUrl());
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://example.com/b");
        assertEquals("http://example.com/b", shadowOf(web).getLastLoadedUrl());
        // A bridge link with no query string produces no onJsBridgeCall.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "omnisdk-jsbridge://call");
        assertTrue(calls.isEmpty());
        // Closing the dialog calls onWebClose, the only recorded call.
        click(R.id.iv_close);
        assertEquals("closed", calls.get(0));
    }

    @Test
    public void theWebPageGivenBeforeShowingLoads() {
        // A URL given to the constructor and one given to loadUrl before show both load once the
        // dialog is shown.
        WebDialog built = new WebDialog(activity, "https://example.com/a");
        built.show();
        assertEquals("https://example.com/a", shadowOf((WebView) built.findViewById(R.id.webview)).getLastLoadedUrl());
        WebDialog loaded = new WebDialog(activity);
        loaded.loadUrl("https://example.com/b");
        loaded.show();
        assertEquals("https://example.com/b", shadowOf((WebView) loaded.findViewById(R.id.webview)).getLastLoadedUrl());
    }
}
