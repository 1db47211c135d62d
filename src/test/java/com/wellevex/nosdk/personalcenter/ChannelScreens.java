package com.wellevex.nosdk.personalcenter;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Parcelable;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookSdk;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.internal.zzp;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.wellevex.nosdk.NosdkTestBase;

import org.junit.Before;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/** The nosdk test base plus the answers of Facebook's and Google's login screens, which can't run here. */
public abstract class ChannelScreens extends NosdkTestBase {

    @Before
    public void newDevice() {
        // a new device: no Facebook token and no Google account (both kept in statics of the libraries)
        AccessToken.setCurrentAccessToken(null);
        zzp.zzd(app).clear();
    }

    /** The latest showing dialog of a type, or null. */
    public static <T extends Dialog> T shown(Class<T> type) {
        idle();
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (type.isInstance(dialogs.get(i)) && dialogs.get(i).isShowing()) return type.cast(dialogs.get(i));
        }
        return null;
    }

    private ShadowActivity.IntentForResult nextScreen() {
        ShadowActivity shadow = shadowOf(activity);
        await(() -> shadow.peekNextStartedActivityForResult() != null);
        return shadow.getNextStartedActivityForResult();
    }

    /** Facebook's login screen answers the request that opened it with a token for this user. */
    public void facebookScreenReturns(String userId) throws Exception {
        ShadowActivity.IntentForResult started = nextScreen();
        Parcelable request = started.intent.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
        AccessToken token = new AccessToken("fbtoken-" + userId, FacebookSdk.getApplicationId(), userId,
                Arrays.asList("public_profile", "user_friends"), null, null, AccessTokenSource.FACEBOOK_APPLICATION_WEB,
                new Date(System.currentTimeMillis() + 3600000), new Date(), null);
        Method result = Class.forName("com.facebook.login.LoginClient$Result")
                .getDeclaredMethod("createTokenResult", request.getClass(), AccessToken.class);
        result.setAccessible(true);
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK,
                new Intent().putExtra("com.facebook.LoginFragment:Result", (Parcelable) result.invoke(null, request, token)));
    }

    /** The player backs out of Facebook's login screen. */
    public void facebookScreenCancelled() {
        shadowOf(activity).receiveResult(nextScreen().intent, Activity.RESULT_CANCELED, null);
    }

    /**
     * Google's sign-in screen keeps the account (with the games and app-folder scopes) and returns it to the request
     * that opened it; a null id is the player backing out.
     */
    public void googleScreenReturns(String id) throws Exception {
        ShadowActivity.IntentForResult started = nextScreen();
        if (id == null) {
            shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED,
                    new Intent().putExtra("googleSignInStatus", new Status(CommonStatusCodes.CANCELED)));
            return;
        }
        GoogleSignInAccount account = googleSignedIn(id);
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK,
                new Intent().putExtra("googleSignInAccount", account).putExtra("googleSignInStatus", Status.RESULT_SUCCESS));
    }

    /** A Google account with the games and app-folder scopes, kept on the device as Google's sign-in does. */
    public GoogleSignInAccount googleSignedIn(String id) throws Exception {
        GoogleSignInAccount account = GoogleSignInAccount.zaa("{\"id\":\"" + id + "\",\"tokenId\":\"idtoken-" + id
                + "\",\"email\":\"" + id + "@example.com\",\"displayName\":\"Player " + id + "\",\"expirationTime\":"
                + (System.currentTimeMillis() / 1000 + 3600) + ",\"obfuscatedIdentifier\":\"" + id + "\",\"grantedScopes\":["
                + "\"https://www.googleapis.com/auth/games_lite\",\"https://www.googleapis.com/auth/drive.appdata\"]}");
        zzp.zzd(app).zzc(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN, account);
        return account;
    }
}
