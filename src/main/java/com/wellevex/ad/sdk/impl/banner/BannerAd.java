/*
 * Wraps one AdMob AdView added over an Activity's content and places it either by a preset
 * position code or by offsets used as left and top margins, with display cutout safe insets as
 * minimum margins. View changes go through runOnUiThread, and create must come before loadAd,
 * show, hide or setPosition, since those act on the AdView that create builds. The view starts
 * GONE and is shown when a load succeeds unless hide was called. A layout listener on the root
 * view reapplies the position whenever the window's bounds change.
 */
package com.wellevex.ad.sdk.impl.banner;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.view.DisplayCutout;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowInsets;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.wellevex.ad.bean.AdData;
import com.wellevex.ad.listener.WellevexAdListener;
import com.wellevex.ad.sdk.AdPosition;
import com.wellevex.ad.utils.BannerAdUtils;
import com.wellevex.ad.utils.LogUtils;
import com.wellevex.ad.utils.WellevexAdLoadCodeUtils;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

/**
 * Class that represents a banner ad that can be hidden, shown, and positioned on the screen.
 */
public class BannerAd {

    /**
     * Safe cutout insets in pixels; they stay zero when no cutout information is available.
     */
    private static class Insets {
        int top = 0;
        int bottom = 0;
        int left = 0;
        int right = 0;
    }

    private Activity mActivity;

    private AdView mAdView;

    /**
     * True after hide(); it stops the load callback from showing the view and stops layout changes
     * from repositioning it.
     */
    private boolean mHidden;

    /**
     * -1 selects offset mode; other values are AdPosition codes that are mapped to a gravity.
     */
    private int mPositionCode;

    /**
     * Offsets in dp, converted to pixels in getLayoutParams and used only when mPositionCode is
     * -1.
     */
    private int mHorizontalOffset;

    private int mVerticalOffset;

    private String mAdUnitId;

    private WellevexAdListener mAdListener;

    // Listener used to reposition the ad when the root view's layout changes
    private View.OnLayoutChangeListener mLayoutChangeListener;

    /**
     * Creates a new banner ad bound to the provided {@link Activity}.
     *
     * @param activity The {@link Activity} that the ad view will be added to.
     * @param adListener A {@link WellevexAdListener} to forward ad lifecycle callbacks to
     */
    public BannerAd(Activity activity, WellevexAdListener adListener) {
        mActivity = activity;
        mAdListener = adListener;
    }

    public void create(final String adUnitId,
                       final AdSize adSize,
                       final int positionCode) {
        // mAdUnitId is set at once on the calling thread, while the view and position fields are
        // set on the UI thread. createAdView runs before the position fields below are set, so its
        // initial layout uses their earlier values; the new ones take effect when show() calls
        // updatePosition after a load.
        mAdUnitId = adUnitId;
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                createAdView(adUnitId, adSize);
                mHorizontalOffset = 0;
                mVerticalOffset = 0;
                mPositionCode = positionCode;
                mHidden = false;
            }
        });
    }

    public void create(final String adUnitId,
                       final AdSize adSize,
                       final int horizontalOffset,
                       final int verticalOffset) {
        mAdUnitId = adUnitId;
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                createAdView(adUnitId, adSize);
                // -1 switches getLayoutParams to the offset branch.
                mPositionCode = -1;
                mHorizontalOffset = horizontalOffset;
                mVerticalOffset = verticalOffset;
                mHidden = false;
            }
        });
    }

    private void createAdView(String adUnitId, AdSize adSize) {
        // The view starts GONE and becomes visible only through show(), which the load callback
        // calls unless the banner was hidden.
        mAdView = new AdView(mActivity);
        mAdView.setBackgroundColor(Color.TRANSPARENT);
        mAdView.setAdUnitId(adUnitId);
        mAdView.setAdSize(adSize);
        mAdView.setVisibility(View.GONE);
        mActivity.addContentView(mAdView, getLayoutParams());
        mAdView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // With no listener set, the loaded callback neither shows the view nor reports
                // anything, so the banner stays invisible.
                if (mAdListener != null) {
                    if (!mHidden) {
                        show();
                    }
                    mAdListener.onAdLoaded(new AdData(mAdUnitId, getMediationAdapterClassName()));
                }
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                if (mAdListener != null) {
                    mAdListener.onAdFailedToLoad(new AdData(mAdUnitId, getMediationAdapterClassName()),
                            errorCode, WellevexAdLoadCodeUtils.codeToString(errorCode));
                }
            }

            @Override
            public void onAdOpened() {
                if (mAdListener != null) {
                    mAdListener.onAdOpened(new AdData(mAdUnitId, getMediationAdapterClassName()));
                }
            }

            @Override
            public void onAdClosed() {
                if (mAdListener != null) {
                    mAdListener.onAdClosed(new AdData(mAdUnitId, getMediationAdapterClassName()));
                }
            }

            @Override
            public void onAdLeftApplication() {
                if (mAdListener != null) {
                    mAdListener.onAdLeftApplication(new AdData(mAdUnitId, getMediationAdapterClassName()));
                }
            }
        });
        mLayoutChangeListener = new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Any change to the root view's bounds reapplies the layout, so cutout insets and
                // margins are recomputed.
                boolean isScreenChanged = left != oldLeft || right != oldRight || bottom != oldBottom || top != oldTop;
                if (isScreenChanged && !mHidden) {
                    updatePosition();
                }
            }
        };
        mActivity.getWindow().getDecorView().getRootView().addOnLayoutChangeListener(mLayoutChangeListener);
    }

    /**
     * When create and loadAd are called from the same thread, this runs after create's work, so
     * mAdView exists by the time it is used.
     */
    public void loadAd(final AdRequest adRequest) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mAdView.loadAd(adRequest);
            }
        });
    }

    public void show() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LogUtils.d("Calling show() on Android");
                mHidden = false;
                mAdView.setVisibility(View.VISIBLE);
                // This runs after mHidden is cleared, since updatePosition does nothing while
                // hidden.
                updatePosition();
                mAdView.resume();
            }
        });
    }

    public void hide() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LogUtils.d("Calling hide() on Android");
                // mHidden is set here so that layout changes stop repositioning the view and a
                // later load does not show it again.
                mHidden = true;
                mAdView.setVisibility(View.GONE);
                mAdView.pause();
            }
        });
    }

    public void destroy() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LogUtils.d("Calling destroy() on Android");
                // A null mAdView means create's work never ran, so there is nothing to destroy or
                // detach.
                if (mAdView != null) {
                    mAdView.destroy();
                    // Remove this AdView from the Activity
                    ViewParent adViewParent = mAdView.getParent();
                    if (adViewParent instanceof ViewGroup) {
                        ViewGroup adViewGroup = (ViewGroup) adViewParent;
                        adViewGroup.removeView(mAdView);
                    }
                }
            }
        });

        // The layout listener is removed immediately on the calling thread, possibly before the
        // queued destroy above has run.
        mActivity.getWindow().getDecorView().getRootView().removeOnLayoutChangeListener(mLayoutChangeListener);
    }

    public float getHeightInPixels() {
        // Reads the size on the UI thread and blocks the caller until it is known. Called from the
        // UI thread, runOnUiThread runs the task inline, so get returns at once. Before create,
        // mAdView is null, the task throws, and the ExecutionException path returns -1.
        FutureTask<Integer> heightInPixelsTask = new FutureTask<>(new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                return mAdView.getAdSize().getHeightInPixels(mActivity);
            }
        });
        mActivity.runOnUiThread(heightInPixelsTask);
        try {
            return heightInPixelsTask.get();
        } catch (InterruptedException e) {
            LogUtils.e(String.format("Failed to get ad view height: %s", e.getLocalizedMessage()));
        } catch (ExecutionException e) {
            LogUtils.e(String.format("Failed to get ad view height: %s", e.getLocalizedMessage()));
        }
        return -1f;
    }

    public float getWidthInPixels() {
        // Same scheme as getHeightInPixels, returning -1 on interruption or failure.
        FutureTask<Integer> widthInPixelsTask = new FutureTask<>(new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                return mAdView.getAdSize().getWidthInPixels(mActivity);
            }
        });
        mActivity.runOnUiThread(widthInPixelsTask);
        try {
            return widthInPixelsTask.get();
        } catch (InterruptedException e) {
            LogUtils.e(String.format("Failed to get ad view width: %s", e.getLocalizedMessage()));
        } catch (ExecutionException e) {
            LogUtils.e(String.format("Failed to get ad view width: %s", e.getLocalizedMessage()));
        }
        return -1f;
    }

    /**
     * Switches to a preset position, which is applied now only if the banner is visible; otherwise
     * it is applied when show() runs next.
     */
    public void setPosition(final int positionCode) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mPositionCode = positionCode;
                updatePosition();
            }
        });
    }

    public void setPosition(final int horizontalOffset, final int verticalOffset) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mPositionCode = -1;
                mHorizontalOffset = horizontalOffset;
                mVerticalOffset = verticalOffset;
                updatePosition();
            }
        });
    }

    /**
     * Builds FrameLayout params from the position fields; the right and bottom margins always
     * equal the cutout insets.
     */
    private FrameLayout.LayoutParams getLayoutParams() {
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = BannerAdUtils.getLayoutGravityForPositionCode(mPositionCode);
        Insets insets = getSafeInsets();
        int leftLimit = insets.left;
        int topLimit = insets.top;
        layoutParams.bottomMargin = insets.bottom;
        layoutParams.rightMargin = insets.right;
        // In offset mode, offsets are converted from dp and raised to at least the left and top
        // insets. For example, a converted left margin of 20 px with a 48 px left inset becomes 48
        // px.
        if (mPositionCode == -1) {
            int leftMargin = (int) BannerAdUtils.convertDpToPixel(mHorizontalOffset);
            leftMargin = leftMargin < leftLimit ? leftLimit : leftMargin;
            int topMargin = (int) BannerAdUtils.convertDpToPixel(mVerticalOffset);
            topMargin = topMargin < topLimit ? topLimit : topMargin;
            layoutParams.leftMargin = leftMargin;
            layoutParams.topMargin = topMargin;
        } else {
            // In preset mode, the left margin is always the left inset, but the top inset is
            // applied only to the three top positions, which leaves a top margin of 0 for Bottom,
            // BottomLeft, BottomRight and Center.
            layoutParams.leftMargin = leftLimit;
            if (mPositionCode == AdPosition.Top
                    || mPositionCode == AdPosition.TopLeft
                    || mPositionCode == AdPosition.TopRight) {
                layoutParams.topMargin = topLimit;
            }
        }

        return layoutParams;
    }

    private void updatePosition() {
        // The checks run on the calling thread, and the params are then computed on the UI thread,
        // so they use the position fields as they stand when the runnable executes.
        if (mAdView != null && !mHidden) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    FrameLayout.LayoutParams adParams = getLayoutParams();
                    mAdView.setLayoutParams(adParams);
                }
            });
        }
    }

    private Insets getSafeInsets() {
        // Every early return below yields all-zero insets: below API 28, with no window, when the
        // decor view has no root insets yet, or when there is no cutout.
        Insets insets = new Insets();
        // Display cutouts only exist on API 28+
        if (Build.VERSION.SDK_INT < 28) {
            return insets;
        }

        Window window = mActivity.getWindow();
        if (window == null) {
            return insets;
        }

        WindowInsets windowInsets = window.getDecorView().getRootWindowInsets();
        if (windowInsets == null) {
            return insets;
        }

        DisplayCutout displayCutout = windowInsets.getDisplayCutout();
        if (displayCutout == null) {
            return insets;
        }

        insets.top = displayCutout.getSafeInsetTop();
        insets.left = displayCutout.getSafeInsetLeft();
        insets.bottom = displayCutout.getSafeInsetBottom();
        insets.right = displayCutout.getSafeInsetRight();

        return insets;
    }


    /**
     * Null until create's work has run on the UI thread.
     */
    public String getMediationAdapterClassName() {
        return mAdView != null ? mAdView.getMediationAdapterClassName() : null;
    }
}
