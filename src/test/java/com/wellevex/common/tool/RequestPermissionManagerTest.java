/*
 * Checks that a singleton permission helper delivers each system permission answer to the callback
 * of the request that asked for it. The helper sends requests through a delegate fragment.
 * Robolectric captures the permission intent each request starts and feeds back a chosen result.
 * One test makes two requests on one activity; the other recreates the activity between requests.
 */
package com.wellevex.common.tool;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RequestPermissionManagerTest {
    private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

    @Test
    public void grantedAndDeniedAnswersReachTheCallbackOfTheirRequest() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> answers = new ArrayList<>();
        RequestPermissionManager manager = RequestPermissionManager.getInstance();

        manager.requestPermissions(activity, 7, STORAGE, (code, permissions, results) -> {
            assertArrayEquals(STORAGE, permissions);
            // Records code and first result; PERMISSION_GRANTED is 0 and PERMISSION_DENIED is -1,
            // hence "7:0" and "8:-1".
            answers.add(code + ":" + results[0]);
        });
        answer(activity, PackageManager.PERMISSION_GRANTED);
        // A second request reuses the same delegate fragment.
        manager.requestPermissions(activity, 8, STORAGE, (code, permissions, results) ->
                answers.add(code + ":" + results[0]));
        answer(activity, PackageManager.PERMISSION_DENIED);

        // Two requests on one activity leave exactly one fragment attached.
        assertEquals(1, activity.getFragmentManager().getFragments().size());
        assertEquals("[7:0, 8:-1]", answers.toString());
    }

    @Test
    public void aRecreatedActivityStillGetsItsAnswerThroughTheRestoredFragment() {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        List<String> answers = new ArrayList<>();
        RequestPermissionManager manager = RequestPermissionManager.getInstance();
        manager.requestPermissions(controller.get(), 5, STORAGE, (code, permissions, results) ->
                answers.add(code + ":" + results[0]));
        answer(controller.get(), PackageManager.PERMISSION_GRANTED);

        // Rotation: the system restores the delegate fragment into the new activity.
        Activity recreated = controller.recreate().get();
        // The request on the recreated activity must reach its own callback, and the earlier
        // callback must not fire again.
        manager.requestPermissions(recreated, 6, STORAGE, (code, permissions, results) ->
                answers.add(code + ":" + results[0]));
        answer(recreated, PackageManager.PERMISSION_GRANTED);

        assertEquals("[5:0, 6:0]", answers.toString());
    }

    /** Answers the system permission dialog that the last request opened. */
    private static void answer(Activity activity, int result) {
        ShadowActivity shadow = shadowOf(activity);
        // Takes the intent the last request started; receiveResult pairs the result with it, so
        // the answer goes back to whatever started that request.
        Intent request = shadow.getNextStartedActivityForResult().intent;
        // Builds the result extras as the platform sends them, always naming STORAGE with the
        // single result given.
        Intent data = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, STORAGE)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{result});
        shadow.receiveResult(request, Activity.RESULT_OK, data);
    }
}
