/*
 * Robolectric tests of the sdk's Facebook friends query, which needs a Facebook token first.
 * Without one, the sdk opens Facebook's login screen, whose answer the test base fakes, and only
 * then asks the Graph API. Each callback outcome is appended to results, as a list of users on
 * success or as [code, message] on failure, and the tests wait on the size of results.
 */
package com.wellevex.nosdk.personalcenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import com.facebook.AccessToken;
import com.wellevex.nosdk.bean.FacebookUser;
import com.wellevex.nosdk.callback.SdkQueryFacebookFriendsCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FacebookFriendsTest extends ChannelScreens {
    private final List<Object> results = new ArrayList<>();

    private final SdkQueryFacebookFriendsCallback friends = new SdkQueryFacebookFriendsCallback() {
        @Override
        public void onResult(List<FacebookUser> list, String after, boolean hasMore) {
            results.add(list);
        }

        @Override
        public void onFailure(int code, String msg) {
            results.add(Arrays.asList(code, msg));
        }
    };

    @Test
    public void withoutATokenLogsInThenAsksGraphWhichCannotBeReached() throws Exception {
        initSdk();
        sdk.queryFacebookFriends(5, null, friends);
        // A fresh user id for each run. The test then checks that the current token carries this
        // id after the login.
        String user = "fb" + System.nanoTime();
        facebookScreenReturns(user);
        await(() -> !results.isEmpty());
        assertEquals(user, AccessToken.getCurrentAccessToken().getUserId());
        // Graph's own error: no response from Facebook's servers here
        List<?> failure = (List<?>) results.get(0);
        // No Facebook server answers the Graph request here, so the outcome is a failure with code
        // -1 and some message, not a list of users.
        assertEquals(-1, failure.get(0));
        assertNotNull(failure.get(1));

        // with the token, the next page goes straight to Graph
        sdk.queryFacebookFriends(5, "cursor-1", friends);
        await(() -> results.size() == 2);
        // No activity was started for a result, so the second page used the token kept from the
        // first login instead of opening the login screen again.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals(-1, ((List<?>) results.get(1)).get(0));
    }

    @Test
    public void aCancelledLoginFailsTheQuery() {
        initSdk();
        // The login screen still opens for a limit of -1. Cancelling it fails the query with 10005
        // before Graph is asked.
        sdk.queryFacebookFriends(-1, null, friends);
        facebookScreenCancelled();
        await(() -> !results.isEmpty());
        assertEquals(Arrays.asList(10005, "Facebook login fail"), results.get(0));
    }
}
