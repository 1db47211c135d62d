package com.wellevex.nosdk;

import static org.junit.Assert.*;

import com.wellevex.nosdk.bean.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** One test a job of issue 9, as a game calls OmniSdkApiManager, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class OmniSdkApiManagerTest extends NosdkTestBase {

    @Test
    public void job4_guestLogin() {
        User u = guestLogin();
        assertNotNull(u.getAccountId());
        assertEquals(u, sdk.getUserInfo());
    }
}
