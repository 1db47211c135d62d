/*
 * Drives the overlay controls of a video ad. It looks up the child views of a given root once,
 * routes their clicks through a ClickThrottler to a Listener, and keeps flags (interactive,
 * controlsEnabled, playing, completed) that decide what a tap does. Timed behaviour runs on one
 * Handler: hideRunnable hides the play button after a delay, progressRunnable steps the countdown
 * bar until it fills and then shows the close icon, and endRunnable switches to the end screen.
 * Icon and placeholder images load on a small executor, and each task is kept in loaders so that
 * releaseLoaders can release them all together.
 */
package com.netease.leihuo.tracker.ad;

import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.netease.leihuo.tracker.R;
import com.netease.leihuo.tracker.click.ClickThrottler;
import com.netease.leihuo.tracker.image.ImageLoadTask;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 绘制广告视频界面
 *
 */
public final class AdToolbarController {

    /**
     * Scale shared by the loading and countdown bars; fractions and countdown steps are measured
     * against it.
     */
    private static final int PROGRESS_MAX = 100;
    /**
     * Delay before endRunnable runs, posted by scheduleToolbarHide.
     */
    private static final long TOOLBAR_HIDE_DELAY_MS = 3000;
    /**
     * How long the play button stays up after it is shown, through scheduleHide and hideRunnable.
     */
    private static final long CONTROLS_HIDE_DELAY_MS = 3000;
    /**
     * Interval given to the throttler for the download button, against 0 for the volume and play
     * boxes.
     */
    private static final long BUTTON_DELAY_MS = 4000;

    /**
     * Receives user actions. The close, play, volume and download paths call it without a null
     * check, so it must be set for those to work.
     */
    Listener listener;

    private View container;
    private Button downloadButton;
    ProgressBar countdownBar;
    private ProgressBar loadingBar;
    CheckBox playBox;
    private CheckBox volumeBox;
    ImageView closeIcon;
    private View closeHit;
    public ImageView gameIcon;
    public TextView gameName;
    public TextView gameDescription;
    public ImageView finishIcon;
    public TextView finishName;
    public TextView finishDescription;
    public ImageView placeholder;
    private View mask;
    private View bottomToolbar;

    /**
     * When false, a tap on the container hides the play button and mask instead of toggling them.
     */
    public boolean controlsEnabled = true;
    /**
     * Lets a container tap also flip the end-of-ad info block.
     */
    public boolean finishToggleEnabled = false;
    /**
     * Gate for container taps: until this is true, taps on the video area do nothing.
     */
    public boolean interactive = false;
    /**
     * Mirrors the playback state; progressRunnable advances the countdown only while this is true.
     */
    public boolean playing = true;
    /**
     * Set by endRunnable; decides whether a container tap also shows the download button.
     */
    public boolean completed = false;
    public boolean progressMode = false;

    public List<ImageLoadTask> loaders = new ArrayList<>();
    /**
     * Up to four threads with an unbounded queue; image loads beyond four wait instead of being
     * rejected. Idle threads end after 2 s, so a discarded view leaves none behind.
     */
    public Executor executor = new ThreadPoolExecutor(4, 4, 2L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

    {
        ((ThreadPoolExecutor) executor).allowCoreThreadTimeOut(true);
    }

    /**
     * Bound to the Looper of the thread that builds this object, so all runnables below run there
     * and touch views; construct it on the main thread.
     */
    public Handler handler = new Handler();
    public ClickThrottler clickThrottler = new ClickThrottler();

    /**
     * Looks up every view once, so each id must exist in root's layout, because later calls use
     * the views without null checks. Both bars get a max of PROGRESS_MAX before any progress is
     * set.
     */
    public AdToolbarController(View root, Listener listener) {
        volumeBox = root.findViewById(R.id.cb_volume);
        playBox = root.findViewById(R.id.cb_play);
        closeHit = root.findViewById(R.id.close_hit);
        closeIcon = root.findViewById(R.id.iv_close);
        loadingBar = root.findViewById(R.id.progress);
        container = root.findViewById(R.id.container);

        countdownBar = root.findViewById(R.id.pb_countdown);
        gameIcon = root.findViewById(R.id.iv_game_icon);

        gameName = root.findViewById(R.id.tv_game_name);
        gameDescription = root.findViewById(R.id.tv_game_description);
        bottomToolbar = root.findViewById(R.id.bottom_toolbar);
        finishIcon = root.findViewById(R.id.iv_finish_game_icon);
        finishName = root.findViewById(R.id.tv_finish_game_name);
        finishDescription = root.findViewById(R.id.tv_finish_game_description);
        downloadButton = root.findViewById(R.id.btn_download);
        placeholder = root.findViewById(R.id.iv_placeholder);
        mask = root.findViewById(R.id.mask);

        loadingBar.setMax(PROGRESS_MAX);
        countdownBar.setMax(PROGRESS_MAX);

        this.listener = listener;

        // Taps on the video area toggle the play controls, and also the finish info when
        // finishToggleEnabled is set.
        clickThrottler.bind(container, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!interactive) {
                    return;
                }
                toggleVisibility();
                if (finishToggleEnabled) {
                    updateFinishToolbar();
                }
            }
        });

        clickThrottler.bindWithInterval(volumeBox, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                syncVolume();
            }
        }, 0);

        // Close is ignored while the countdown bar is visible, so the ad cannot be dismissed until
        // progressRunnable has filled the bar.
        clickThrottler.bind(closeIcon, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (isCountdownVisible()) {
                    return;
                }
                AdToolbarController.this.listener.onClickClose();
            }
        });

        // Forwards to the close icon through performClick, which runs the listener bound above,
        // including its countdown check; nothing happens while the icon is hidden.
        clickThrottler.bind(closeHit, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (isCloseVisible()) {
                    closeIcon.performClick();
                }
            }
        });

        clickThrottler.bindWithInterval(playBox, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                togglePlayback();
            }
        }, 0);

        clickThrottler.bindWithInterval(downloadButton, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AdToolbarController.this.listener.onClickOuterLink();
            }
        }, BUTTON_DELAY_MS);
    }

    /**
     * Disables the controls, hides the volume box, play button and mask, and drops pending end and
     * hide runnables; the countdown runnable stays scheduled.
     */
    private void reset() {
        controlsEnabled = false;
        setVolumeVisible(false);
        setPlayVisible(false);
        setMaskVisible(false);
        handler.removeCallbacks(endRunnable);
        handler.removeCallbacks(hideRunnable);
    }

    public void hideLoading() {
        loadingBar.setVisibility(View.GONE);
    }

    /**
     * Takes a fraction from 0 to 1: 0.37 gives 37, and the cast truncates, so 0.999 gives 99.
     */
    public void setLoadingProgress(float progress) {
        loadingBar.setVisibility(View.VISIBLE);
        loadingBar.setProgress((int) (progress * PROGRESS_MAX));
    }

    public void showBottomToolbar() {
        bottomToolbar.setVisibility(View.VISIBLE);
    }

    public void setGameInfoVisible(boolean visible) {
        gameIcon.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        gameName.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        gameDescription.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    public void setFinishInfoVisible(boolean visible) {
        finishIcon.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        finishName.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        finishDescription.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    public void setDownloadVisible(boolean visible) {
        downloadButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * The play box is checked while paused, so playing == true unchecks it; togglePlayback reads
     * the same convention.
     */
    public void updatePlaying(boolean playing) {
        playBox.setChecked(!playing);
        this.playing = playing;
    }

    /**
     * The volume box is shown and hidden together with the loading bar.
     */
    public void setLoadingMode(boolean loading) {
        volumeBox.setVisibility(loading ? View.VISIBLE : View.GONE);
        loadingBar.setVisibility(loading ? View.VISIBLE : View.GONE);
    }

    public void setMaskVisible(boolean visible) {
        mask.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setCountdownVisibility(int visibility) {
        countdownBar.setVisibility(visibility);
    }

    public void setCloseVisible(boolean visible) {
        closeIcon.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public boolean isCloseVisible() {
        return closeIcon.getVisibility() == View.VISIBLE;
    }

    public void setVolumeVisible(boolean visible) {
        // INVISIBLE rather than GONE keeps the volume box's layout space while it is hidden.
        volumeBox.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    public void setPlayVisible(boolean visible) {
        playBox.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    final void scheduleHide() {
        // Removing first keeps at most one hide pending, so each call restarts the full delay.
        handler.removeCallbacks(hideRunnable);
        handler.postDelayed(hideRunnable, CONTROLS_HIDE_DELAY_MS);
    }

    private boolean isCountdownVisible() {
        return countdownBar.getVisibility() == View.VISIBLE;
    }

    private void togglePlayback() {
        // Checked means paused, matching updatePlaying; the flag is updated before the listener is
        // told.
        if (playBox.isChecked()) {
            playing = false;
            listener.onClickPause();
        } else {
            playing = true;
            listener.onClickPlay();
        }
    }

    /**
     * Has three cases. If controls are disabled, the play button and mask are forced off. If the
     * play button is hidden, it is shown with the mask, the download button appears only once
     * completed, and an auto-hide is scheduled. Otherwise the play button is hidden,
     * onTogglePlayHidden is called and the mask is left as it is.
     */
    private void toggleVisibility() {
        if (!controlsEnabled) {
            playBox.setVisibility(View.GONE);
            setMaskVisible(false);
            return;
        }
        if (playBox.getVisibility() != View.VISIBLE) {
            setPlayVisible(true);
            setMaskVisible(true);
            setDownloadVisible(completed);
            scheduleHide();
            return;
        }
        setPlayVisible(false);
        if (listener != null) {
            listener.onTogglePlayHidden();
        }
    }

    private void updateFinishToolbar() {
        if (!finishToggleEnabled) {
            return;
        }
        // Flips the finish info based on the name view alone; the icon and description follow its
        // state.
        setFinishInfoVisible(finishName.getVisibility() != View.VISIBLE);
    }

    private void setPlaying(boolean playing) {
        this.playing = playing;
    }

    private void setInteractive(boolean interactive) {
        this.interactive = interactive;
    }

    private void setCompleted(boolean completed) {
        this.completed = completed;
    }

    private void setFinishToggleEnabled(boolean enabled) {
        this.finishToggleEnabled = enabled;
    }

    /**
     * Runs endRunnable once TOOLBAR_HIDE_DELAY_MS has passed; cancelToolbarHide drops it while it
     * is still pending.
     */
    private void scheduleToolbarHide() {
        handler.postDelayed(endRunnable, TOOLBAR_HIDE_DELAY_MS);
    }

    private void cancelToolbarHide() {
        handler.removeCallbacks(endRunnable);
    }

    private void resetClickTimes() {
        ClickThrottler throttler = this.clickThrottler;
        int size = throttler.entries.size();
        // Forget the last click times so the next click on each view is accepted
        for (int i = 0; i < size; i++) {
            throttler.entries.valueAt(i).lastClickTime = 0L;
        }
    }

    private void loadPlaceholder(String imageUrl, final LoadCallback callback) {
        // A null or empty URL hides the placeholder and reports failure at once, on the calling
        // thread. Otherwise the placeholder is shown, and it is hidden again only if the load
        // fails.
        if (imageUrl == null || imageUrl.length() <= 0) {
            placeholder.setVisibility(View.GONE);
            callback.failed();
            return;
        }

        placeholder.setVisibility(View.VISIBLE);
        ImageLoadTask task = new ImageLoadTask(placeholder, imageUrl, new ImageLoadTask.ImageLoadCallback() {
            @Override
            public void onLoadSuccess() {
                callback.success();
            }

            @Override
            public void onLoadFailed(String errorMsg) {
                placeholder.setVisibility(View.GONE);
                callback.failed();
            }
        });
        // Kept so releaseLoaders can release it.
        loaders.add(task);
        task.executeOnExecutor(executor);
    }

    public void hidePlaceholder() {
        this.placeholder.setVisibility(View.GONE);
    }

    private void setGameInfo(String imageUrl, String title, String description) {
        // The icon loads only for a non-empty URL; the texts are set in either case.
        if (imageUrl != null && imageUrl.length() > 0) {
            ImageLoadTask task = new ImageLoadTask(gameIcon, imageUrl);
            loaders.add(task);
            task.executeOnExecutor(executor);
        }
        gameName.setText(title);
        gameDescription.setText(description);
    }

    private void setFinishInfo(String imageUrl, String title, String description) {
        if (imageUrl != null && imageUrl.length() > 0) {
            ImageLoadTask task = new ImageLoadTask(finishIcon, imageUrl);
            loaders.add(task);
            task.executeOnExecutor(executor);
        }
        finishName.setText(title);
        finishDescription.setText(description);
    }

    private void postProgress() {
        // The first countdown step runs on the next Handler turn, and progressRunnable then
        // reposts itself.
        handler.post(progressRunnable);
    }

    private void releaseLoaders() {
        // The null token clears every pending hide, end and progress runnable on this handler
        // before the image tasks are released.
        handler.removeCallbacksAndMessages(null);
        for (ImageLoadTask task : loaders) {
            task.release();
        }
    }

    public final void syncVolume() {
        // Checked maps to onVolumeEnable, unchecked to onVolumeDisable.
        if (volumeBox.isChecked()) {
            listener.onVolumeEnable();
            return;
        }
        listener.onVolumeDisable();
    }

    public Runnable hideRunnable = new Runnable() {

        @Override
        public void run() {
            // Only the play button is hidden; the mask and download button stay as they were.
            setPlayVisible(false);
            Listener listener = AdToolbarController.this.listener;
            if (listener != null) {
                listener.onPlayHidden();
            }
        }
    };

    public Runnable progressRunnable = new Runnable() {

        @Override
        public void run() {
            // Each playing tick adds 4 every 200 ms, so from 0 the bar reaches 100 after 25 ticks,
            // about 5 s of play; the tick after that hides the bar and shows close. Paused ticks
            // repost without moving, so paused time is not counted.
            int progress = countdownBar.getProgress();
            if (progress >= PROGRESS_MAX) {
                setCountdownVisibility(View.INVISIBLE);
                setCloseVisible(true);
                return;
            }
            if (!playing) {
                handler.postDelayed(progressRunnable, 200L);
            } else {
                setCountdownVisibility(View.VISIBLE);
                countdownBar.setProgress(progress + 4);
                handler.postDelayed(progressRunnable, 200L);
            }
        }
    };

    public Runnable endRunnable = new Runnable() {

        @Override
        public void run() {
            // Marks completion before showing the end state, so later container taps also show the
            // download button; the play button then auto-hides after CONTROLS_HIDE_DELAY_MS.
            AdToolbarController.this.completed = true;
            setPlayVisible(true);
            setDownloadVisible(true);
            setMaskVisible(true);
            setFinishInfoVisible(true);
            scheduleHide();
        }
    };

    /**
     * onPlayHidden comes from the timed hide, and onTogglePlayHidden from a container tap.
     */
    public interface Listener {

        void onVolumeEnable();

        void onVolumeDisable();

        void onPlayHidden();

        void onClickClose();

        void onClickPlay();

        void onClickPause();

        void onTogglePlayHidden();

        void onClickOuterLink();
    }

    /**
     * Result of loadPlaceholder; failed is also called synchronously when the URL is missing.
     */
    public interface LoadCallback {

        void success();

        void failed();
    }
}
