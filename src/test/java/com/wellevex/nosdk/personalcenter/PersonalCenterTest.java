/*
 * Robolectric tests of the personal center dialog: what its account tab shows for a Google player
 * and for an under-age guest, the toast shown when nobody is logged in, and how its games tab
 * opens a recommended game. Server init settings are changed with server.set before initSdk and
 * restored in finally, so later tests see the defaults again. A login then runs through the age
 * picker, a channel button where offered, and the privacy agreement before the center is opened.
 */
package com.wellevex.nosdk.personalcenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.wellevex.nosdk.R;
import com.wellevex.nosdk.bean.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PersonalCenterTest extends ChannelScreens {

    private static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    /**
     * Waits for exactly three rows in the content list, then clicks the games area to switch tabs
     * and idles so that the view holder at the given position is laid out before it is returned.
     */
    private View gameRow(Dialog center, int position) {
        RecyclerView list = center.findViewById(R.id.rv_content);
        await(() -> list.getAdapter().getItemCount() == 3);
        center.findViewById(R.id.line_games_area).performClick();
        idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void googlePlayerSeesAccountLinksAndRecommendedGames() throws Exception {
        // A channel list without 1 hides the Facebook link button, as checked below. The finally
        // puts 1 back even if init throws.
        server.set("init.loginChannels", "0,2,5"); // no Facebook
        try {
            initSdk();
        } finally {
            server.set("init.loginChannels", "0,1,2,5");
        }
        Result login = new Result() { };
        sdk.login(login);
        pickAge(2);
        click(R.id.login_google_play_btn);
        String player = "g" + System.nanoTime();
        googleScreenReturns(player);
        agreePrivacy();
        assertEquals("success", login.await());

        sdk.showPersonalCenter();
        Dialog center = shown(PersonalCenterDialog.class);
        View google = center.findViewById(R.id.link_google_play_btn);
        // The Google button turns selected only after the account data arrives, so the test waits
        // for it before reading any texts.
        await(() -> google.isSelected());
        assertEquals("Logged in as", text(center, R.id.tv_logged_in_as));
        assertEquals("Player " + player, text(center, R.id.tv_account_content));
        assertEquals(View.VISIBLE, center.findViewById(R.id.btn_logout).getVisibility());
        assertEquals("Google Play linked", text(center, R.id.tv_link_gp));
        assertFalse(center.findViewById(R.id.link_wellevex_btn).isSelected());
        assertEquals("Link Wellevex", text(center, R.id.tv_link_wellevex));
        assertEquals(View.GONE, center.findViewById(R.id.link_facebook_btn).getVisibility());

        // Row 1 of the games tab is the recommended puzzle game. Switching tabs also moves the
        // selection from the account icon to the games icon.
        View puzzle = gameRow(center, 1);
        assertTrue(center.findViewById(R.id.iv_ic_games).isSelected());
        assertFalse(center.findViewById(R.id.iv_ic_account).isSelected());
        assertEquals("Example Puzzle\nMatch three tiles", ((TextView) puzzle.findViewById(R.id.tv_content)).getText().toString());
        // not installed: its store page
        puzzle.findViewById(R.id.btn_play).performClick();
        // While the package is absent, the play button opens the game's store page.
        assertEquals("market://details?id=com.example.puzzle", shadowOf(app).getNextStartedActivity().getDataString());
        // installed: the game itself
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.example.puzzle");
        ResolveInfo main = new ResolveInfo();
        main.activityInfo = new ActivityInfo();
        main.activityInfo.packageName = "com.example.puzzle";
        main.activityInfo.name = "com.example.puzzle.Main";
        // Registers a launcher activity and installs the package, so the same button now starts
        // com.example.puzzle.Main instead of the store page.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(launcher, main);
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.puzzle";
        shadowOf(app.getPackageManager()).installPackage(installed);
        puzzle.findViewById(R.id.btn_play).performClick();
        assertEquals("com.example.puzzle.Main", shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void nobodyLoggedInGetsTheToastAndNoDialog() {
        initSdk();
        sdk.showPersonalCenter();
        idle();
        assertNull(shown(PersonalCenterDialog.class));
        // With no login, showPersonalCenter shows only the login-first toast and no dialog.
        assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void underAgeGuestGetsNoLinksAndTheConfigHidesLogoutAndGames() {
        // Both switches at 0 hide the logout button and the games tab. The finally restores both
        // to 1.
        server.set("init.guestLogoutSwitch", "0");
        server.set("init.gamesSwitch", "0");
        try {
            initSdk();
        } finally {
            server.set("init.guestLogoutSwitch", "1");
            server.set("init.gamesSwitch", "1");
        }
        Result login = new Result() { };
        sdk.login(login);
        pickAge(0); // under 13: guest only
        agreePrivacy();
        assertEquals("success", login.await());

        sdk.showPersonalCenter();
        Dialog center = shown(PersonalCenterDialog.class);
        // An under-age guest gets no account link area at all.
        assertEquals(View.GONE, center.findViewById(R.id.line_account_link_area).getVisibility());
        assertEquals(View.GONE, center.findViewById(R.id.btn_logout).getVisibility());
        assertEquals(View.GONE, center.findViewById(R.id.line_games_area).getVisibility());
        // Only one row in the content list, against the three that gameRow waits for when games
        // are on.
        assertEquals(1, ((RecyclerView) center.findViewById(R.id.rv_content)).getAdapter().getItemCount());
    }
}
