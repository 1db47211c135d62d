/*
 * Robolectric tests of linking a login channel to a guest account from the personal center, driven
 * through the sdk and the faked Facebook login screen. listen() must run before the login so that
 * link outcomes land in results and accepted switch offers land in switches. The tests then wait
 * on these lists rather than on the UI, and read the n-th outcome at index n-1. The first test
 * links Facebook, logs out, and has a second guest try the same Facebook user.
 */
package com.wellevex.nosdk.personalcenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.wellevex.nosdk.R;
import com.wellevex.nosdk.callback.OnLinkChannelListener;
import com.wellevex.nosdk.channel.ChannelType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AccountLinkTest extends ChannelScreens {
    /**
     * Each link success is added as [channel, linked channels] and each failure as [channel, code,
     * message], in the order they arrive.
     */
    private final List<Object> results = new ArrayList<>();
    private final List<Integer> switches = new ArrayList<>();

    private void listen() {
        sdk.setLinkChannelListener(new OnLinkChannelListener() {
            @Override
            public void onSuccess(int channel, List<Integer> linked) {
                results.add(Arrays.asList(channel, linked));
            }

            @Override
            public void onFailure(int channel, int code, String msg) {
                results.add(Arrays.asList(channel, code, msg));
            }
        });
        // Records the channel of each accepted switch offer. The first test expects exactly one
        // entry, channel 1, which is Facebook as the results show.
        sdk.setOnSwitchAccountListener(switches::add);
    }

    @Test
    public void guestLinksFacebookThenAnotherGuestIsOfferedTheSwitch() throws Exception {
        listen();
        guestLogin();
        // nanoTime gives each run a fresh Facebook user, so the first link starts unlinked. The
        // same id is reused below to cause the clash.
        String facebookUser = "fb" + System.nanoTime();
        sdk.showPersonalCenterAndLinkChannel(ChannelType.LOGIN_FACE_BOOK);
        facebookScreenReturns(facebookUser);
        await(() -> !results.isEmpty());
        // Success for channel 1 with linked channels [0, 1]: the guest's own channel 0 plus the
        // newly linked Facebook.
        assertEquals(Arrays.asList(1, Arrays.asList(0, 1)), results.get(0));
        Dialog center = shown(PersonalCenterDialog.class);
        View facebook = center.findViewById(R.id.link_facebook_btn);
        assertTrue(facebook.isSelected());
        assertFalse(facebook.isEnabled());
        assertEquals("Facebook linked", ((TextView) center.findViewById(R.id.tv_link_fb)).getText().toString());

        // the personal center's logout, then a new guest tries the same Facebook user
        center.findViewById(R.id.btn_logout).performClick();
        assertFalse(center.isShowing());
        Result again = new Result() { };
        sdk.login(again);
        click(R.id.login_guest_btn);
        agreePrivacy();
        assertEquals("success", again.await());
        sdk.showPersonalCenterAndLinkChannel(ChannelType.LOGIN_FACE_BOOK);
        facebookScreenReturns(facebookUser);
        // The second outcome goes to index 1, and the first success stays at index 0.
        await(() -> results.size() == 2);
        // The second guest gets failure code 2 on channel 1 because the Facebook user already
        // belongs to the first guest.
        assertEquals(Arrays.asList(1, 2, "This account is already linked to another player"), results.get(1));
        AlertDialog prompt = shown(AlertDialog.class);
        // Accepting the prompt closes the center and reports one switch, to channel 1.
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(center.isShowing());
        assertEquals(Arrays.asList(1), switches);
    }

    @Test
    public void aCancelledChannelLoginFromTheLinkButtonFailsWith1AndOffersNoSwitch() {
        listen();
        guestLogin();
        sdk.showPersonalCenter();
        Dialog center = shown(PersonalCenterDialog.class);
        click(R.id.link_facebook_btn);
        facebookScreenCancelled();
        await(() -> !results.isEmpty());
        // Backing out of the Facebook screen reaches the listener as failure code 1, and the
        // button stays unselected.
        assertEquals(Arrays.asList(1, 1, "Linking cancelled"), results.get(0));
        assertFalse(center.findViewById(R.id.link_facebook_btn).isSelected());
        // A cancel brings up no switch prompt, unlike the code 2 clash above.
        assertNull(shown(AlertDialog.class));
    }
}
