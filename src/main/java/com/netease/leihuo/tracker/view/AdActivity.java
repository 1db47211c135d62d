/*
 * Shows one full-screen ad, passed in by start, locked to the orientation its screenType asks for.
 * onCreate reads the placement and Ad from the Intent, sets the orientation before super.onCreate
 * and inflates the ad view. onResume hands the ad and any saved TrackerInfo to that view, and
 * onPause stores the view's TrackerInfo back on the Intent. The view's events go to whatever
 * callback CallbackHolder holds at that moment, and closing the ad finishes the activity. System
 * UI is hidden again 200 ms after each visibility change.
 */
package com.netease.leihuo.tracker.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.netease.leihuo.tracker.R;
import com.netease.leihuo.tracker.TrackerCallback;
import com.netease.leihuo.tracker.ad.OncePerShowFlags;
import com.netease.leihuo.tracker.ad2.CallbackHolder;

public class AdActivity extends Activity implements View.OnSystemUiVisibilityChangeListener{

    /**
     * Extra on this activity's own Intent that carries the view's state from onPause to the next
     * onResume.
     */
    private static final String KEY_TRACKER_INFO = "tracker_info";
    private static final String KEY_PLACEMENT_ID = "placement";
    private static final String KEY_AD = "ad";

    private String placementId;
    private Ad ad;
    private AdTrackerView adTrackerView;

    private Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable hideBarRunnable = new Runnable() {
        @Override
        public void run() {
            hideBar();
        }
    };

    /**
     * 1 maps to sensor landscape; any other value, 0 included, maps to sensor portrait.
     */
    private int getScreenOrientation(int screenType) {
        return screenType == 1 ?
                ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE :
                ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
    }

    private void hideSystemUi() {
        // Removing the pending run first means a burst of visibility changes gives one hide, 200
        // ms after the last change.
        handler.removeCallbacks(hideBarRunnable);
        handler.postDelayed(hideBarRunnable, 200);
    }

    public static void start(Activity activity, String placement, Ad ad) {
        Intent intent = new Intent(activity, AdActivity.class);
        intent.putExtra(KEY_PLACEMENT_ID, placement);
        intent.putExtra(KEY_AD, ad);
        activity.startActivity(intent);
    }

    private void startAdTracker(AdTrackerView.TrackerInfo trackerInfo) {
        if (ad == null) {
            return;
        }
        // The ad is shown only when the requested orientation already matches the ad's, so a pass
        // made before that orientation took hold shows nothing.
        if (getRequestedOrientation() != getScreenOrientation(ad.getScreenType())) {
            return;
        }
        adTrackerView.setPlacementId(placementId);
        adTrackerView.setCallback(new TrackerCallback() {
            @Override
            public void loadFailed(String msg) {
                // The holder is read on every event, so a callback swapped or cleared in the
                // meantime is honoured, and a missing one is skipped.
                TrackerCallback callback = CallbackHolder.callback;
                if (callback != null) {
                    callback.loadFailed(msg);
                }
            }

            @Override
            public void onClosed() {
                finish();
                TrackerCallback callback = CallbackHolder.callback;
                if (callback != null) {
                    callback.onClosed();
                }
                // Cleared after onClosed, so events that arrive later from this view reach no
                // callback.
                CallbackHolder.callback = null;
            }

            @Override
            public void onAdClicked() {
                TrackerCallback callback = CallbackHolder.callback;
                if (callback != null) {
                    callback.onAdClicked();
                }
            }

            @Override
            public void onCompleted() {
                TrackerCallback callback = CallbackHolder.callback;
                if (callback != null) {
                    callback.onCompleted();
                }
            }

            @Override
            public void onRequestSuccess() {
                TrackerCallback callback = CallbackHolder.callback;
                if (callback != null) {
                    callback.onRequestSuccess();
                }
            }

            @Override
            public void onShowSuccess() {
                TrackerCallback callback = CallbackHolder.callback;
                if (callback != null) {
                    callback.onShowSuccess();
                }
            }
        });
        adTrackerView.showAd(ad, trackerInfo);
    }

    @SuppressLint("InlinedApi")
    public void hideBar() {
        int uiOptions = getWindow().getDecorView().getSystemUiVisibility();
        // ORing into the current flags keeps any flags the decor view already has.
        int newUiOptions = uiOptions | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
        if (Build.VERSION.SDK_INT >= 14) {
            //Hide Navigation bar
            newUiOptions |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        }
        if (Build.VERSION.SDK_INT >= 16) {
            newUiOptions |= View.SYSTEM_UI_FLAG_FULLSCREEN;
        }
        if (Build.VERSION.SDK_INT >= 18) {
            newUiOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        }
        getWindow().getDecorView().setSystemUiVisibility(newUiOptions);
    }

    @Override
    public void onBackPressed() {
        // The view decides: back closes the activity only when it returns true.
        if (adTrackerView.onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        placementId = getIntent().getStringExtra(KEY_PLACEMENT_ID);
        ad = (Ad) getIntent().getSerializableExtra(KEY_AD);
        if (ad == null) {
            // super.onCreate must run even on this early exit because Android requires it; finish
            // then ends the activity before it resumes.
            super.onCreate(savedInstanceState);
            finish();
            return;
        }
        if (getRequestedOrientation() != getScreenOrientation(ad.getScreenType())) {
            setRequestedOrientation(getScreenOrientation(ad.getScreenType()));
        }
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(this);
        setContentView(R.layout.activity_tracker_full_ad);
        adTrackerView = findViewById(R.id.view_ad);

        // The flags are reset only on a fresh start and not when the activity is recreated from
        // saved state, so recreation keeps them.
        if (savedInstanceState == null) {
            OncePerShowFlags.reset();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The view is null when onCreate exited early because the Ad was missing.
        if (adTrackerView != null) {
            adTrackerView.destroy();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        adTrackerView.onPause();
        AdTrackerView.TrackerInfo trackerInfo = adTrackerView.getTrackerInfo();
        new StringBuilder("onPause,saveTrackerInfo:").append(trackerInfo);
        // Stored on the Intent so that the next onResume of this instance resumes the view from
        // it.
        getIntent().putExtra(KEY_TRACKER_INFO, trackerInfo);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Null on the first resume, before any pause has saved state.
        AdTrackerView.TrackerInfo trackerInfo = getIntent()
                .getParcelableExtra(KEY_TRACKER_INFO);
        new StringBuilder("onResume,get trackerInfo:").append(trackerInfo);
        startAdTracker(trackerInfo);
        hideSystemUi();
    }

    @Override
    public void onSystemUiVisibilityChange(int visibility) {
        // Any change, such as the bars coming back on a swipe, schedules another hide.
        hideSystemUi();
    }

}
