/*
 * Shows one ad at a time inside a FrameLayout: an image in an ImageView, or a video played by a
 * MediaPlayer on a SurfaceView, with overlay controls driven by AdToolbarController. showAd resets
 * the state bits, queues a DisplayAdTask and calls dispatchTasks. Video tasks stay queued until
 * the surface exists, and surfaceChanged dispatches them again. Playback progress lives in the bit
 * field playState, which the prepare, completion and error listeners and the toolbar's play and
 * pause presses change through setPlayState. Show, completion and click reports go to the
 * TrackerCallback and to AdTracker's event reporter, guarded by OncePerShowFlags. TrackerInfo
 * carries position and state bits so showAd(ad, info) can resume, and destroy frees the player,
 * audio focus and image loaders.
 */
package com.netease.leihuo.tracker.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.netease.leihuo.tracker.R;
import com.netease.leihuo.tracker.TrackerCallback;
import com.netease.leihuo.tracker.ad.AdService;
import com.netease.leihuo.tracker.ad.AdPreloader;
import com.netease.leihuo.tracker.ad.AdToolbarController;
import com.netease.leihuo.tracker.ad.EventParamBuilder;
import com.netease.leihuo.tracker.ad.OncePerShowFlags;
import com.netease.leihuo.tracker.ad2.AdTracker;
import com.netease.leihuo.tracker.click.ClickThrottler;
import com.netease.leihuo.tracker.image.ImageLoadTask;
import com.netease.leihuo.tracker.meta.DeviceInfo;
import com.netease.leihuo.tracker.net.HttpRequest;
import com.netease.leihuo.tracker.net.HttpResponse;
import com.netease.leihuo.tracker.request.GetAdRequest;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 广告视图，支持图片广告、插屏视频广告、激励视频广告
 * 调用方法 {@link #destroy()} 来释放资源
 * 调用方法 {@link #onPause()} 来改变状态，比如暂停视频
 * 使用 {@link #setCallback(TrackerCallback)} 来设置广告的回调或者点击回调
 * 使用 {@link #setPlacementId(String)} 来设置广告位 ID
 */
public class AdTrackerView extends FrameLayout implements SurfaceHolder.Callback {

    private static final String TAG = "AdTrackerView";
    /**
     * Interval in milliseconds between runs of progressRunnable; 200 ms gives about five progress
     * bar updates per second.
     */
    private static final int PROGRESS_DELAY = 200;

    // 视频准备中
    private static final int PLAY_STATE_PREPARING = 1;
    /**
     * Each state owns one bit (1, 16, 256, 4096, 65536), and its mask equals that bit, so
     * setPlayState can flip one state and leave the others; prepared and playing together, for
     * example, is 16 + 4096 = 4112.
     */
    private static final int MASK_PLAY_STATE_PREPARING = 1;
    // 视频准备就绪
    private static final int PLAY_STATE_PREPARED = 16;
    private static final int MASK_PLAY_STATE_PREPARED = PLAY_STATE_PREPARED;
    // 视频完成
    private static final int PLAY_STATE_COMPLETED = 256;
    private static final int MASK_PLAY_STATE_COMPLETED = PLAY_STATE_COMPLETED;
    // 播放中
    private static final int PLAY_STATE_PLAYING = 4096;
    private static final int MASK_PLAY_STATE_PLAYING = PLAY_STATE_PLAYING;
    // 默认
    private static final int MASK_PLAY_STATE_DEFAULT = 0;
    // 错误
    private static final int PLAY_STATE_ERROR = 65536;
    private static final int MASK_PLAY_STATE_ERROR = PLAY_STATE_ERROR;

    // 播放状态
    private volatile int playState = MASK_PLAY_STATE_DEFAULT;
    // 是否暂停
    private volatile boolean paused;
    // 可用处理器
    private Handler handler = new Handler();

    private SurfaceView surfaceView;
    /**
     * Created lazily in play and reused for later ads through reset; destroy releases it and sets
     * it to null, so the next play builds a fresh player.
     */
    private MediaPlayer mediaPlayer;

    // 广告
    private Ad ad;
    // 图片加载
    private List<ImageLoadTask> imageLoadTasks = new ArrayList<>();

    // 控制
    private AdToolbarController adToolbarController;
    // 上一次视频播放的地方
    private int lastCurrentPosition;
    // surface 是否创建
    private boolean isSurfaceCreated = false;
    // 广告回调
    private TrackerCallback callback;
    // 广告位 ID
    private String placementId;

    // 图片广告显示
    private ImageView ivAdSource;

    // 任务
    private List<DisplayAdTask> displayTasks = new ArrayList<>();
    // 是否正在运行
    private boolean isTaskRunning = false;

    // 可用线程池
    private ThreadPoolExecutor executor = new ThreadPoolExecutor(4, 4, 2000L, TimeUnit.MILLISECONDS,
            new LinkedBlockingQueue<Runnable>());

    /**
     * Filled on the first requestAudioFocus; until then releaseAudioFocus returns at once, so
     * releasing before any request does nothing.
     */
    private AudioManager audioManager;
    /**
     * On API 26 and above the same request object must be passed to abandonAudioFocusRequest, so
     * it is kept here after the request.
     */
    private AudioFocusRequest request;

    /**
     * 进度任务
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // With no player the loop ends here; otherwise each run reposts itself after
            // PROGRESS_DELAY until stopProgress removes it.
            if (mediaPlayer == null) {
                return;
            }
            try {
                // Before prepare finishes or while the surface is gone, the loop keeps polling
                // without touching the player, and reads position and duration only once both
                // hold.
                if (!isPrepared(playState) || !isSurfaceCreated) {
                    handler.postDelayed(progressRunnable, PROGRESS_DELAY);
                    return;
                }
                long currentPosition = mediaPlayer.getCurrentPosition();
                long duration = mediaPlayer.getDuration();
                // A duration of zero or less cannot be divided by, so the loading bar is hidden
                // instead; otherwise 3000 ms played of a 15000 ms video gives a progress of 0.2.
                if (duration <= 0L) {
                    adToolbarController.hideLoading();
                } else {
                    adToolbarController.setLoadingProgress((float) currentPosition / duration);
                }
                handler.postDelayed(progressRunnable, PROGRESS_DELAY);
            } catch (Exception e) {
                new StringBuilder("progress failed:").append(e.getMessage());
            }
        }
    };

    /**
     * 请求完成后展示广告
     */
    private SoftReference<HttpRequest.Callback> callbackSoftReference = new SoftReference<>(new HttpRequest.Callback() {
        @Override
        public void onComplete(String requestId, HttpResponse response) {
            // Responses that arrive after the Activity is finishing are dropped, and so are all
            // responses when the view's context is not an Activity, since isActivityDestroy
            // returns true then.
            if (isActivityDestroy()) {
                return;
            }
            try {
                // A response that fails to parse, or a showAd that throws, ends in loadFailed with
                // the exception message.
                showAd(AdService.parseAd(response));
            } catch (Exception e) {
                e.getMessage();
                dispatchError(e.getMessage());
            }
        }
    });

    /**
     * 显示广告的任务
     */
    class DisplayAdTask {
        Ad ad;

        /**
         * Holds the ad until display succeeds; one task is queued per showAd call.
         */
        DisplayAdTask(Ad ad) {
            this.ad = ad;
        }

        /**
         * 执行显示广告的操作
         */
        private void run() {
            // Before each display the stored last click time of every entry in the toolbar's click
            // throttler is set back to zero, so time stamps from an earlier ad are not carried
            // into this one.
            ClickThrottler clickThrottler = adToolbarController.clickThrottler;
            int size = clickThrottler.entries.size();
            for (int i = 0; i < size; i++) {
                clickThrottler.entries.valueAt(i).lastClickTime = 0L;
            }
            // Types 1 and 2 both play the material URL as a video and differ only in how the
            // overlay behaves; every other type is shown as an image, and the saved video position
            // is cleared first so it cannot resume a later video.
            int type = this.ad.getAdType();
            switch (type) {
                case 1: {
                    new StringBuilder("show reward video ad,video url:").append(this.ad.getMaterialUrl());
                    displayVideo(this.ad.getMaterialUrl());
                    break;
                }
                case 2: {
                    new StringBuilder("show screen video ad,video url:").append(this.ad.getMaterialUrl());
                    displayVideo(this.ad.getMaterialUrl());
                    break;
                }
                default: {
                    resetVideoPosition();
                    new StringBuilder("show image ad,image url:").append(this.ad.getMaterialUrl());
                    displayImage(this.ad.getMaterialUrl());
                    break;
                }
            }
        }

        /**
         * Returns true when the ad was shown, which lets dispatchTasks drop the task; false keeps
         * it queued for the next dispatch.
         */
        boolean display() {
            // A task without an ad reports not shown.
            if (ad == null) {
                return false;
            }
            if (ad.getAdType() == 1 || ad.getAdType() == 2) {
                // 视频广告显示 surfaceView
                surfaceView.setVisibility(VISIBLE);
                ivAdSource.setVisibility(GONE);
                // The views are switched before this check; making the SurfaceView visible is what
                // lets its surface be created, and surfaceChanged then dispatches the waiting task
                // again.
                if (!isSurfaceCreated) {
                    new StringBuilder("video type,surface is not setup,delay,id:").append(ad.getAdId());
                    return false;
                }
            } else {
                // 图片广告隐藏 surfaceView
                surfaceView.setVisibility(GONE);
                ivAdSource.setVisibility(VISIBLE);
            }
            new StringBuilder("execute ad task,id:").append(ad.getAdId());
            run();
            return true;
        }
    }

    /**
     * Tasks are appended in order and dispatchTasks walks them oldest first, so several waiting
     * video tasks can all run in one pass, the last one run ending up on screen.
     */
    private void addTasks(DisplayAdTask task) {
        displayTasks.add(task);
    }

    /**
     * 清除所有任务
     */
    private void clearTasks() {
        // Used by onPause so ads queued while the surface was missing are dropped instead of
        // appearing later.
        try {
            displayTasks.clear();
        } catch (Exception e) {
            e.printStackTrace();
            new StringBuilder("clear task failed,").append(e.getMessage());
        }
    }

    /**
     * Does nothing while paused, so tasks stay queued until the paused flag is cleared by
     * resetState in the next showAd or by a press on play.
     */
    private void dispatchTasks() {
        if (isPaused()) {
            return;
        }
        // Guards against a nested call during the loop, for example from code reached through
        // display; the nested call returns at once and the outer pass finishes the walk.
        if (isTaskRunning) {
            return;
        }
        try {
            isTaskRunning = true;
            new StringBuilder("dispatch tasks,current size:").append(displayTasks.size());
            // Only tasks that were shown are removed; a video task refused because the surface is
            // missing stays in the list.
            Iterator<DisplayAdTask> iterator = displayTasks.iterator();
            while (iterator.hasNext()) {
                DisplayAdTask task = iterator.next();
                if (task == null) {
                    continue;
                }
                boolean displayed = task.display();
                if (displayed) {
                    iterator.remove();
                }
            }
            isTaskRunning = false;
        } catch (Exception e) {
            // The flag is cleared on failure too; left set, every later dispatch would stop at the
            // guard above and no task would run again.
            isTaskRunning = false;
            new StringBuilder("the task may be executed,e:").append(e);
        }
    }

    /**
     * Built in code there are no attributes, so placementId stays unset until setPlacementId.
     */
    public AdTrackerView(Context context) {
        super(context);
        init(context, null);
    }

    public AdTrackerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public AdTrackerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Both children come from layout_ad_tracker, which init has already inflated into this
        // view.
        ivAdSource = findViewById(R.id.iv);
        surfaceView = findViewById(R.id.sv);
        // 监听 surface 的创建和销毁
        surfaceView.getHolder().addCallback(this);
        // Maps toolbar presses onto the view: close goes through the onBackPressed rules, play and
        // pause through refreshPlayState, the link through toOuterPage; onVolumeEnable unmutes and
        // onVolumeDisable mutes.
        adToolbarController = new AdToolbarController(this, new AdToolbarController.Listener() {
            @Override
            public void onClickClose() {
                onBackPressed();
            }

            @Override
            public void onClickPause() {
                refreshPlayState(false);
            }

            @Override
            public void onClickOuterLink() {
                toOuterPage();
            }

            @Override
            public void onClickPlay() {
                refreshPlayState(true);
            }

            @Override
            public void onPlayHidden() {
                // When the play control hides, type 1 turns off download, mask and finish info,
                // while type 2 keeps download and finish info shown; other types change nothing.
                if (ad == null) {
                    return;
                }
                int type = ad.getAdType();
                switch (type) {
                    case 1: {
                        // 把整个覆盖层的逻辑关闭
                        adToolbarController.setDownloadVisible(false);
                        adToolbarController.setMaskVisible(false);
                        adToolbarController.setFinishInfoVisible(false);
                    }
                    break;
                    case 2: {
                        adToolbarController.setDownloadVisible(true);
                        adToolbarController.setMaskVisible(false);
                        adToolbarController.setFinishInfoVisible(true);
                    }
                    break;
                }
            }

            @Override
            public void onTogglePlayHidden() {
                if (ad == null) {
                    return;
                }
                int type = ad.getAdType();
                switch (type) {
                    case 1: {
                        // 把整个覆盖层的逻辑关闭
                        adToolbarController.setDownloadVisible(false);
                        adToolbarController.setMaskVisible(false);
                    }
                    break;
                    case 2: {
                        adToolbarController.setDownloadVisible(true);
                        adToolbarController.setMaskVisible(false);
                        adToolbarController.setFinishInfoVisible(true);
                    }
                    break;
                }
            }

            @Override
            public void onVolumeEnable() {
                refreshVolume(false);
            }

            @Override
            public void onVolumeDisable() {
                refreshVolume(true);
            }
        });
        // A view declared in a layout with placement_id requests its placement's ad itself; its
        // once-per-ad flags start clear, as AdActivity clears them for a new ad.
        if (placementId != null) {
            OncePerShowFlags.reset();
            // Device info is built from the application context, so it does not hold on to the
            // Activity.
            DeviceInfo deviceInfo = EventParamBuilder.getDeviceInfo(getContext().getApplicationContext());
            // The response comes back through the callback held in callbackSoftReference, which
            // parses the ad and calls showAd.
            new GetAdRequest(placementId, deviceInfo, callbackSoftReference.get()).execute();
        }
    }

    private void init(Context context, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.AdTrackerView);
            // Read in init, before onFinishInflate runs, so a placement_id given in the layout is
            // already set when onFinishInflate decides whether to request an ad.
            placementId = typedArray.getString(R.styleable.AdTrackerView_placement_id);
            // Free up resource and reclaim memory
            typedArray.recycle();
        }

        // attachToRoot true makes the layout's views direct children of this FrameLayout.
        LayoutInflater.from(context).inflate(R.layout.layout_ad_tracker, this, true);
        LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        setLayoutParams(params);
        // The view stays transparent until showAd switches the background to black for a real ad.
        setBackgroundColor(Color.TRANSPARENT);
        // Idle pool threads end after the keep-alive, so a discarded view leaves none behind.
        executor.allowCoreThreadTimeOut(true);
    }

    /**
     * 所在的 Activity 是否已不可用
     *
     * @return true 不可用；false 可用
     */
    private boolean isActivityDestroy() {
        // A null context or any context that is not an Activity counts as gone, the same as a
        // finishing Activity.
        Context context = getContext();
        if (context == null) {
            return true;
        }
        if (context instanceof Activity) {
            return ((Activity) context).isFinishing();
        }
        return true;
    }

    /**
     * 是否准备就绪：
     * true  准备完成
     * false 准备中
     *
     * @param state 播放状态
     *
     * @return 是否准备就绪
     */
    private boolean isPrepared(int state) {
        // Each check masks one bit and compares; for a state of 4112, 4112 & 16 is 16, so it is
        // prepared, and 4112 & 256 is 0, so it is not completed.
        return (state & MASK_PLAY_STATE_PREPARED) == PLAY_STATE_PREPARED;
    }

    /**
     * 是否视频完成的状态
     *
     * @param state 播放状态
     *
     * @return true 播放完成 false 未完成
     */
    private boolean isCompleted(int state) {
        return (state & MASK_PLAY_STATE_COMPLETED) == PLAY_STATE_COMPLETED;
    }

    /**
     * 是否播放中
     *
     * @param state 播放状态
     *
     * @return true 播放中；false 暂停
     */
    private boolean isPlaying(int state) {
        return (state & MASK_PLAY_STATE_PLAYING) == PLAY_STATE_PLAYING;
    }

    /**
     * 是否初始化中
     *
     * @param state 播放状态
     *
     * @return true 是初始化中；false 非初始化中
     */
    private boolean isPreparing(int state) {
        return (state & MASK_PLAY_STATE_PREPARING) == PLAY_STATE_PREPARING;
    }

    /**
     * 是否错误
     *
     * @param state 播放状态
     *
     * @return true 异常；false 正常
     */
    private boolean isError(int state) {
        return (state & MASK_PLAY_STATE_ERROR) == PLAY_STATE_ERROR;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        new StringBuilder("surfaceCreated:").append(ad);
        // Only the flag is set here; waiting tasks run from surfaceChanged, which the holder calls
        // after the surface is created.
        isSurfaceCreated = true;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // surface 可用后执行等待中的任务
        dispatchTasks();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The position is saved before the surface goes so getTrackerInfo and a later prepare can
        // resume from it; when the player is not prepared, getCurrentPosition gives 0 and that 0
        // replaces the saved value.
        isSurfaceCreated = false;
        lastCurrentPosition = getCurrentPosition();
        new StringBuilder(" destroy holder:").append(holder.toString()).append(",current posotion:")
                .append(lastCurrentPosition);
    }

    /**
     * 获取当前的播放器数据状态
     *
     * @return 当前的播放器数据状态
     */
    public TrackerInfo getTrackerInfo() {
        // With no ad there is nothing to save, and callers receive null.
        if (ad == null) {
            return null;
        }
        TrackerInfo info = new TrackerInfo();
        int currentPosition = getCurrentPosition();
        // Zero is taken as unknown and replaced by the position saved when the surface was
        // destroyed, so a true position of 0 gives the same result.
        if (currentPosition == 0) {
            currentPosition = lastCurrentPosition;
            new StringBuilder("try to set last current position:").append(lastCurrentPosition);
        }
        info.setCurrentPosition(currentPosition);
        // The whole bit field is copied, playing and error bits included, and showAd(ad, info)
        // restores it unchanged.
        info.setPlayState(playState);
        return info;
    }

    /**
     * 展示广告
     *
     * @param ad 广告
     */
    public void showAd(Ad ad) {
        // A call without saved info starts the ad fresh, at position 0 when it differs from the
        // current ad.
        showAd(ad, null);
    }

    /**
     * 设置播放位置和数据
     *
     * @param ad   广告
     * @param info 数据
     */
    public void showAd(Ad ad, TrackerInfo info) {
        // Clears the preparing, prepared and completed bits, sets the playing bit and clears the
        // paused flag; the error bit is left as it was.
        resetState();
        // Saved info replaces the bits just reset; a saved state of 16 + 256 (prepared and
        // completed), for example, makes play jump straight to the end screen without loading the
        // video.
        if (info != null) {
            // 当前播放位置
            setLastPosition(info.getCurrentPosition());
            // 设置播放状态
            playState = info.getPlayState();
            new StringBuilder("use last saved tracker info,").append(info);
        } else if (ad != this.ad) {
            // Another ad starts at its beginning, not at the position saved for the previous one.
            resetVideoPosition();
        }
        // The ad is stored even when null, so a null showAd drops the current ad and onBackPressed
        // then returns true without a callback.
        this.ad = ad;
        if (this.ad == null) {
            dispatchError("no ad data");
            return;
        }
        // 设置背景色
        setBackgroundColor(Color.BLACK);
        // The task is queued and dispatched at once; an image shows now, while a video waits if
        // the surface is not yet there.
        addTasks(new DisplayAdTask(ad));
        dispatchTasks();
    }

    /**
     * Every callback use checks for null, so with none set events are simply not reported, and
     * events before the call are not replayed.
     */
    public void setCallback(TrackerCallback callback) {
        this.callback = callback;
    }

    /**
     * Used in impression and event reports; onFinishInflate checks it once, so setting it later
     * does not start the automatic ad request.
     */
    public void setPlacementId(String placementId) {
        this.placementId = placementId;
    }

    /**
     * 销毁资源
     */
    public void destroy() {
        try {
            // Audio focus is dropped first so the rest of the cleanup runs even if the player
            // calls below fail.
            releaseAudioFocus();
            if (mediaPlayer != null) {
                try {
                    // Errors from reset or release are swallowed so loaders and queues are still
                    // cleared; the view's own progressRunnable then stops on its next run because
                    // the player is null.
                    mediaPlayer.reset();
                    mediaPlayer.release();
                    mediaPlayer = null;
                } catch (Exception ignored) {
                }
            }
            if (adToolbarController != null) {
                // A null token removes every pending runnable and message on the toolbar's
                // handler.
                adToolbarController.handler.removeCallbacksAndMessages(null);
                for (ImageLoadTask loader : adToolbarController.loaders) {
                    loader.release();
                }
            }
            for (ImageLoadTask loader : imageLoadTasks) {
                loader.release();
            }
            imageLoadTasks.clear();
            displayTasks.clear();
        } catch (Exception e) {
            new StringBuilder("destroy failed,").append(e);
        }
    }

    /**
     * on back pressed
     *
     * @return true close；false none
     */
    public boolean onBackPressed() {
        if (ad == null) {
            return true;
        }
        boolean isVideoType = ad != null
                && (ad.getAdType() == 1
                || ad.getAdType() == 2);
        // An image ad closes on any press and reports onClosed.
        if (!isVideoType) {
            if (callback != null) {
                callback.onClosed();
            }
            return true;
        } else {
            // A video that hit a real error closes at once; resetState does not clear the error
            // bit, so it stays set until another prepare succeeds.
            if (isError(playState)) {
                if (callback != null) {
                    callback.onClosed();
                }
                return true;
            }
            // Closing is allowed when the close button shows, before prepare finishes, or after
            // completion; a type 1 video mid-play has its close button hidden by onVideoPrepared,
            // so a press returns false and is ignored.
            boolean allowClose
                    = adToolbarController.isCloseVisible() || !isPrepared(playState) || isCompleted(playState);
            if (allowClose) {
                // Only a press that closes a type-2 ad that is prepared and not completed reports
                // an interrupt; a refused one leaves the ad playing.
                recordInterruptEvent();
                if (callback != null) {
                    callback.onClosed();
                }
            }
            return allowClose;
        }
    }

    /**
     * 暂停播放，并清除未执行的任务
     */
    public void onPause() {
        // paused stays true until the next showAd or a press on play. Until then startMediaPlayer
        // and dispatchTasks do nothing, so a prepare finishing later produces no sound.
        setPausedState(true);
        // Queued ads are dropped so a video waiting for its surface does not start after the
        // pause.
        clearTasks();
        // Only a prepared player is paused, since MediaPlayer does not allow pause while still
        // preparing.
        if (isPrepared(playState) && mediaPlayer != null) {
            mediaPlayer.pause();
        }
        // Only the toolbar's flag is cleared; the playing bit in playState stays set, so a later
        // prepare still tries to start and startMediaPlayer stops it through the paused check.
        adToolbarController.playing = false;
    }

    private void setPausedState(boolean state) {
        this.paused = state;
    }

    private boolean isPaused() {
        new StringBuilder("get paused state,").append(paused);
        return paused;
    }

    /**
     * 播放指定地址的视频
     *
     * @param url 播放地址
     *
     * @return 是否播放成功
     */
    private boolean play(String url) {
        // Returns false only when something throws synchronously, such as setDataSource on an
        // unreadable path. displayVideo uses that to fall back to the network URL, and reports an
        // error when that fails too. Errors during async prepare arrive in onError instead.
        try {
            // A restored completed state skips loading and goes straight to the end screen; notify
            // false keeps onCompleted from firing again.
            if (isCompleted(playState)) {
                onVideoComplete(false);
                return true;
            }
            if (mediaPlayer == null) {
                mediaPlayer = new MediaPlayer();
            }
            // reset returns the reused player to its idle state, which MediaPlayer requires before
            // setDataSource can be called again.
            mediaPlayer.reset();
            mediaPlayer.setScreenOnWhilePlaying(true);
            // An unreadable path or bad URL throws here and reaches the catch, which makes play
            // return false.
            mediaPlayer.setDataSource(url);
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    new StringBuilder("prepared:").append(url);
                    onVideoPrepared();
                    // The video starts only when the playing bit is set; resetState sets it for a
                    // new ad, while restored info with the bit cleared leaves the video paused on
                    // its first frame.
                    if (isPlaying(playState)) {
                        adToolbarController.updatePlaying(true);
                        startMediaPlayer();
                    } else {
                        adToolbarController.updatePlaying(false);
                    }
                    // 有上一次的播放位置时跳转过去
                    if (lastCurrentPosition > 0) {
                        // 播放到上一次暂停的地方
                        if (Build.VERSION.SDK_INT >= 26) {
                            // On API 26 and above SEEK_CLOSEST seeks to the exact frame rather
                            // than a nearby key frame; older versions only have seekTo(int).
                            mediaPlayer.seekTo(lastCurrentPosition, MediaPlayer.SEEK_CLOSEST);
                        } else {
                            mediaPlayer.seekTo(lastCurrentPosition);
                        }
                        new StringBuilder("use last position:").append(lastCurrentPosition);
                    }
                    // 开始进度
                    startProgress();
                }
            });
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // notify true: natural completion also fires onCompleted, once per unset
                    // complete flag.
                    onVideoComplete(true);
                }
            });
            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    new StringBuilder("display video error,what:").append(what).append(",extra:").append(extra);
                    // 出错状态
                    setPlayState(MASK_PLAY_STATE_ERROR, PLAY_STATE_ERROR);
                    // 这些错误码不作为播放失败处理
                    if (what == -38
                            || extra == -38
                            || extra == -19
                            || extra == MediaPlayer.MEDIA_ERROR_IO) {
                        // For these codes the error bit stays set, but the player is kept and no
                        // failure is reported; returning true also stops MediaPlayer from calling
                        // the completion listener.
                        return true;
                    }
                    // A real failure drops audio focus, resets the state bits while keeping the
                    // error bit so a back press closes at once, reports loadFailed and stops
                    // progress polling.
                    releaseAudioFocus();
                    new StringBuilder("media player failed,what:").append(what).append(",extra:").append(extra);
                    resetState();
                    dispatchError("play video ad failed");
                    stopProgress();
                    // 发生错误
                    return true;
                }
            });
            // The surface is attached before prepareAsync so the first decoded frames have
            // somewhere to draw.
            SurfaceHolder holder = surfaceView.getHolder();
            mediaPlayer.setDisplay(holder);
            // Set before prepareAsync and cleared in onVideoPrepared; while it is set,
            // refreshPlayState ignores play and pause presses.
            setPlayState(MASK_PLAY_STATE_PREPARING, PLAY_STATE_PREPARING);
            mediaPlayer.prepareAsync();
            // Each size report resizes the SurfaceView through fixSurfaceView to keep the video's
            // aspect ratio.
            mediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
                @Override
                public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                    fixSurfaceView(width, height);
                }
            });
            adToolbarController.syncVolume();
            return true;
        } catch (Exception e) {
            // Only synchronous failures land here; the state bits are reset and displayVideo
            // decides whether to try the network URL.
            resetState();
            return false;
        }
    }

    /**
     * 请求音频焦点
     */
    private void requestAudioFocus() {
        // The result of the focus request is not checked, so playback starts whether focus is
        // granted or not.
        audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        if (Build.VERSION.SDK_INT >= 26) {
            // Delayed gain is accepted; the listener is shared with the older API so either path
            // pauses on loss.
            request = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setOnAudioFocusChangeListener(audioFocusChangeListener)
                    .setAcceptsDelayedFocusGain(true)
                    .build();
            audioManager.requestAudioFocus(request);
        } else {
            // Before API 26 focus is requested for STREAM_MUSIC with the listener alone, which
            // abandonAudioFocus later takes back.
            audioManager.requestAudioFocus(audioFocusChangeListener,
                    AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN);
        }
    }

    /**
     * 释放音频焦点
     */
    private void releaseAudioFocus() {
        if (audioManager == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= 26) {
            // On API 26 and above there is nothing to abandon until a request object exists.
            if (request == null) {
                return;
            }
            audioManager.abandonAudioFocusRequest(request);
        } else {
            audioManager.abandonAudioFocus(audioFocusChangeListener);
        }
    }

    /**
     * 处理焦点改变的时候
     */
    private AudioManager.OnAudioFocusChangeListener audioFocusChangeListener
            = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            // Regaining focus does nothing, so playback does not resume by itself after a loss.
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
                case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
                case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE:
                    break;
                // Every kind of loss, transient and duckable ones included, pauses the video.
                case AudioManager.AUDIOFOCUS_LOSS:
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    // onPause sets the paused flag, so after a focus loss playback stays stopped
                    // until a press on play or the next showAd.
                    onPause();
                    adToolbarController.updatePlaying(false);
                default:
                    break;
            }
        }
    };

    /**
     * 获取当前窗口的像素大小
     *
     * @return 窗口的大小，非 Activity 时为 null
     */
    private DisplayMetrics getWindowMetrics() {
        // Returns null for a context that is not an Activity, in which case fixSurfaceView falls
        // back to the view's own size.
        Context context = getContext();
        if (context == null) {
            return null;
        }
        if (!(context instanceof Activity)) {
            return null;
        }
        DisplayMetrics metrics = new DisplayMetrics();
        Activity activity = (Activity) context;
        // Takes the metrics of the default display from the Activity's window manager.
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics;
    }

    private boolean isCacheAvailable(String path) {
        // A null or empty path means nothing is cached.
        if (path == null || path.length() == 0) {
            return false;
        }
        try {
            File file = new File(path);
            // The file must exist and be readable; any exception while checking counts as not
            // cached.
            return file.exists() && file.canRead();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private String appendProtocol(String url) {
        // Null and empty strings are returned unchanged.
        if (url == null || url.length() == 0) {
            return url;
        }
        if (url.startsWith("http://") || url.startsWith("https://")) {
            return url;
        }
        return "http://" + url;
    }

    private void startProgress() {
        // Runs on the next pass of the main loop; from then on progressRunnable keeps posting
        // itself.
        handler.post(progressRunnable);
    }

    private void stopProgress() {
        // Removes the pending run, which ends the polling loop.
        handler.removeCallbacks(progressRunnable);
    }

    /**
     * 把广告的图标和文案设置到工具栏和结束页
     */
    private void setupInfo(Ad ad) {
        if (ad == null) {
            return;
        }
        // The first text is the title and the second the description; missing ones stay empty, so
        // a one-element array gives an empty description.
        String[] materialTxt = ad.getMaterialTxt();
        String title = "";
        String description = "";
        if (materialTxt != null) {
            if (materialTxt.length > 0) {
                title = materialTxt[0];
            }
            if (materialTxt.length > 1) {
                description = materialTxt[1];
            }
        }
        String adAppIcon = ad.getAdAppIcon();
        // The icon is loaded twice, into the toolbar and into the finish page, and both tasks go
        // into the toolbar's loaders so destroy can release them.
        if (adAppIcon != null && adAppIcon.length() > 0) {
            ImageLoadTask iconTask = new ImageLoadTask(adToolbarController.gameIcon, adAppIcon);
            adToolbarController.loaders.add(iconTask);
            iconTask.executeOnExecutor(adToolbarController.executor);
        }
        adToolbarController.gameName.setText(title);
        adToolbarController.gameDescription.setText(description);
        if (adAppIcon != null && adAppIcon.length() > 0) {
            ImageLoadTask finishIconTask = new ImageLoadTask(adToolbarController.finishIcon, adAppIcon);
            adToolbarController.loaders.add(finishIconTask);
            finishIconTask.executeOnExecutor(adToolbarController.executor);
        }
        adToolbarController.finishName.setText(title);
        adToolbarController.finishDescription.setText(description);
    }

    private void displayVideo(String url) {
        // Request success is reported before playback is tried, once per unset flag.
        dispatchRequestSuccess();
        // 判断是否有缓存文件
        String localPath = AdPreloader.getCachedFilePath(url);
        if (isCacheAvailable(localPath)) {
            // 优先使用本地缓存
            boolean result = play(localPath);
            if (!result) {
                new StringBuilder("play cache failed,use network link,path:").append(localPath).append(",url:")
                        .append(url);
                // 使用地址
                if (!play(url)) {
                    dispatchError("play video ad failed");
                }
            }
        } else {
            // 使用地址
            if (!play(url)) {
                dispatchError("play video ad failed");
            }
        }
    }

    private void dispatchRequestSuccess() {
        // onRequestSuccess fires at most once while the request-success flag is unset. With no
        // callback the flag is not set either, so a later call with a callback still fires.
        if (OncePerShowFlags.isRequestSuccessSent()) {
            return;
        }
        if (callback == null) {
            return;
        }
        callback.onRequestSuccess();
        OncePerShowFlags.setRequestSuccessSent();
    }

    private void displayImage(String url) {
        dispatchRequestSuccess();
        // 关闭加载模式
        adToolbarController.setLoadingMode(false);
        // 停止进度
        stopProgress();
        // 隐藏加载中的 loading
        adToolbarController.hideLoading();
        // A tap on the image opens the landing page through toOuterPage.
        ivAdSource.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                toOuterPage();
            }
        });
        // The task is tracked in imageLoadTasks so destroy can release it.
        ImageLoadTask task = new ImageLoadTask(ivAdSource, url, new ImageLoadTask.ImageLoadCallback() {
            @Override
            public void onLoadSuccess() {
                // An image load reports the impression, sets the flag, and then calls
                // onShowSuccess, once per unset impression flag.
                if (!OncePerShowFlags.isImpressionSent()) {
                    AdTracker.getInstance().reportImpress(placementId, ad);
                    OncePerShowFlags.setImpressionSent();
                    if (callback != null) {
                        callback.onShowSuccess();
                    }
                }
            }

            @Override
            public void onLoadFailed(String reason) {
                // Each failed load reports loadFailed; no once-per-show flag guards it.
                dispatchError("load image failed");
            }
        });
        imageLoadTasks.add(task);
        // Runs on this view's own pool, up to four loads at once.
        task.executeOnExecutor(executor);
    }

    private void setLastPosition(int position) {
        // A negative position, such as one from restored info, throws out of showAd.
        if (position < 0) {
            throw new IllegalArgumentException("position must not be low than 0");
        }
        this.lastCurrentPosition = position;
    }

    /**
     * 回调错误
     *
     * @param message 错误信息
     */
    private void dispatchError(String message) {
        // Without a callback the error is dropped silently.
        if (callback == null) {
            return;
        }
        callback.loadFailed(message);
    }

    /**
     * 视频准备就绪
     */
    private void onVideoPrepared() {
        // 没有失败
        resetError();
        // 初始化
        setPlayState(MASK_PLAY_STATE_PREPARING, 0);
        // 准备就绪
        setPlayState(MASK_PLAY_STATE_PREPARED, PLAY_STATE_PREPARED);
        // With no ad only the state bits change, and no report or overlay update follows.
        if (ad == null) {
            return;
        }
        // Impressions are reported and onShowSuccess sent only while the impression flag is unset.
        // displayImage checks the same flag.
        if (!OncePerShowFlags.isImpressionSent()) {
            if (callback != null) {
                callback.onShowSuccess();
            }
            AdTracker.getInstance().reportImpress(placementId, ad);
            OncePerShowFlags.setImpressionSent();
        }
        // The placeholder hides and the toolbar is marked interactive; resetState undoes both for
        // the next ad.
        adToolbarController.hidePlaceholder();
        adToolbarController.interactive = true;
        // 设置音量
        adToolbarController.setVolumeVisible(true);
        // 改变加载中状态
        adToolbarController.setLoadingMode(true);
        // 游戏信息
        adToolbarController.setGameInfoVisible(true);
        // 通用状态
        adToolbarController.showBottomToolbar();
        // 游戏信息
        setupInfo(ad);
        // 通用状态
        adToolbarController.updatePlaying(true);
        // Both video types hide the close button; type 1 enables the finish toggle and schedules
        // endRunnable after 3000 ms, type 2 shows finish info and download and starts the
        // toolbar's progress runnable.
        int type = ad.getAdType();
        switch (type) {
            case 1: {
                adToolbarController.setCloseVisible(false);
                adToolbarController.finishToggleEnabled = true;
                adToolbarController.setFinishInfoVisible(false);
                adToolbarController.setDownloadVisible(false);
                adToolbarController.progressMode = false;
                adToolbarController.handler.postDelayed(adToolbarController.endRunnable, 3000L);
            }
            break;
            case 2: {
                adToolbarController.setCloseVisible(false);
                adToolbarController.finishToggleEnabled = false;
                adToolbarController.setFinishInfoVisible(true);
                adToolbarController.setDownloadVisible(true);
                // This is the toolbar's own progress runnable, separate from the view's
                // progressRunnable that feeds the loading bar.
                adToolbarController.handler.post(adToolbarController.progressRunnable);
                adToolbarController.progressMode = true;
            }
            break;
        }
    }

    /**
     * 视频播放完成
     */
    private void onVideoComplete(boolean notify) {
        // The completed bit blocks later play and pause presses in refreshPlayState and lets
        // onBackPressed close the ad.
        setPlayState(MASK_PLAY_STATE_COMPLETED, PLAY_STATE_COMPLETED);
        // 停止进度
        stopProgress();
        // 设置完成时的位置
        setVideoCompletePosition();
        // 释放播放焦点
        releaseAudioFocus();
        // 进度条完成
        adToolbarController.setLoadingProgress(1.0f);
        // The complete event and onCompleted are sent only while the complete flag is unset. notify
        // false, from play(), still records the event but skips onCompleted.
        if (!OncePerShowFlags.isCompleteSent()) {
            // 记录完成广告事件
            recordCompleteEvent();
            // Both conditions must hold; without a callback the complete flag is still set, so
            // onCompleted is not sent later for this show.
            if (callback != null && notify) {
                callback.onCompleted();
            }
            OncePerShowFlags.setCompleteSent();
        }
        // 与视频关联的控件开关
        // 设置加载中
        adToolbarController.setLoadingMode(true);
        // 游戏信息
        adToolbarController.setGameInfoVisible(true);
        // 通用状态
        adToolbarController.showBottomToolbar();
        // 隐藏播放控件并移除等待中的任务
        adToolbarController.controlsEnabled = false;
        adToolbarController.setVolumeVisible(false);
        adToolbarController.setPlayVisible(false);
        adToolbarController.setMaskVisible(false);
        // Pending toolbar runnables are removed so they cannot change the overlay after the end
        // screen is set.
        adToolbarController.handler.removeCallbacks(adToolbarController.endRunnable);
        adToolbarController.handler.removeCallbacks(adToolbarController.hideRunnable);
        // Without an ad only the placeholder hides; no end image or ad info is loaded.
        if (ad == null) {
            // 无广告信息
            adToolbarController.hidePlaceholder();
            return;
        }
        setupInfo(ad);
        String endImageUrl = ad.getVideoEndImageUrl();
        // A loaded end image hides the surface so the image is seen; a failed or missing one keeps
        // the surface visible, showing the last video frame.
        AdToolbarController.LoadCallback loadCallback = new AdToolbarController.LoadCallback() {
            @Override
            public void success() {
                surfaceView.setVisibility(INVISIBLE);
            }

            @Override
            public void failed() {
                surfaceView.setVisibility(VISIBLE);
            }
        };
        // 加载视频结束图，没有结束图时继续显示视频画面
        if (endImageUrl != null && endImageUrl.length() > 0) {
            // The placeholder is shown before loading so the end image appears in it as soon as it
            // arrives.
            adToolbarController.placeholder.setVisibility(View.VISIBLE);
            ImageLoadTask endImageTask = new ImageLoadTask(adToolbarController.placeholder, endImageUrl,
                    new ImageLoadTask.ImageLoadCallback() {
                        @Override
                        public void onLoadSuccess() {
                            loadCallback.success();
                        }

                        @Override
                        public void onLoadFailed(String reason) {
                            loadCallback.failed();
                        }
                    });
            adToolbarController.loaders.add(endImageTask);
            endImageTask.executeOnExecutor(adToolbarController.executor);
        } else {
            adToolbarController.placeholder.setVisibility(View.GONE);
            loadCallback.failed();
        }
        // Both types hide the countdown and show close, finish info and download; type 1 hides the
        // game info and type 2 shows it.
        int type = ad.getAdType();
        switch (type) {
            case 1: {
                // 显示关闭按钮
                adToolbarController.setCountdownVisibility(View.INVISIBLE);
                adToolbarController.setCloseVisible(true);
                adToolbarController.finishToggleEnabled = false;
                adToolbarController.setFinishInfoVisible(true);
                adToolbarController.setDownloadVisible(true);
                adToolbarController.setGameInfoVisible(false);
            }
            break;
            case 2: {
                // 显示关闭按钮
                adToolbarController.setCountdownVisibility(View.INVISIBLE);
                adToolbarController.setCloseVisible(true);
                adToolbarController.finishToggleEnabled = false;
                adToolbarController.setFinishInfoVisible(true);
                adToolbarController.setDownloadVisible(true);
                adToolbarController.setGameInfoVisible(true);
            }
            break;
        }
    }

    /**
     * 刷新播放对象
     *
     * @param playing 是否播放中
     */
    private void refreshPlayState(boolean playing) {
        try {
            // Presses are ignored unless a player exists, prepare has finished and the video has
            // not completed.
            if (mediaPlayer == null) {
                return;
            }
            if (isPreparing(playState)) {
                return;
            }
            if (!isPrepared(playState)) {
                return;
            }
            if (isCompleted(playState)) {
                return;
            }
            // Play sets the playing bit and starts the player; pause stops it and clears the bit,
            // turning 4112 into 16.
            if (playing) {
                setPlayState(MASK_PLAY_STATE_PLAYING, PLAY_STATE_PLAYING);
                // A press on play also ends a pause that a loss of audio focus began.
                setPausedState(false);
                startMediaPlayer();
            } else {
                mediaPlayer.pause();
                setPlayState(MASK_PLAY_STATE_PLAYING, MASK_PLAY_STATE_DEFAULT);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void refreshVolume(boolean mute) {
        if (mediaPlayer == null) {
            return;
        }
        // mute true sets both channels to zero volume; false restores full volume.
        if (mute) {
            closeVolume();
        } else {
            openVolume();
        }
    }

    private void closeVolume() {
        if (mediaPlayer == null) {
            return;
        }
        mediaPlayer.setVolume(0f, 0f);
    }

    private void openVolume() {
        if (mediaPlayer == null) {
            return;
        }
        // The stream type is set to music along with full volume on both channels.
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setVolume(1f, 1f);
    }

    /**
     * 设置播放状态
     *
     * @param mask  需要更改的掩码
     * @param state 需要更改的状态
     */
    private void setPlayState(int mask, int state) {
        // Bits outside the mask are kept and bits inside take the given state; from 4097
        // (preparing and playing), setPlayState(16, 16) gives (4097 & ~16) | 16 = 4113, and
        // setPlayState(1, 0) then gives 4112.
        playState = (playState & ~mask) | (mask & state);
    }

    /**
     * 重置错误信息
     */
    private void resetError() {
        // The error bit survives resetState and is cleared only here, which onVideoPrepared calls.
        setPlayState(MASK_PLAY_STATE_ERROR, 0);
    }

    /**
     * 重置为初始化状态，或者在播放下一个视频前重置
     */
    private void resetState() {
        setPlayState(MASK_PLAY_STATE_PREPARING, 0);
        setPlayState(MASK_PLAY_STATE_PREPARED, 0);
        setPlayState(MASK_PLAY_STATE_COMPLETED, 0);
        // The playing bit is set so a fresh video starts as soon as it is prepared.
        setPlayState(MASK_PLAY_STATE_PLAYING, MASK_PLAY_STATE_PLAYING);
        // 不是暂停状态
        setPausedState(false);
        // 隐藏占位图
        adToolbarController.interactive = false;
        // Marks the toolbar not interactive until onVideoPrepared enables it again.
        adToolbarController.hidePlaceholder();
    }

    /**
     * 获取当前播放位置
     *
     * @return 当前播放位置
     */
    private int getCurrentPosition() {
        // Gives 0 unless a player and an ad exist, prepare has finished and no error bit is set;
        // positions are in milliseconds.
        if (mediaPlayer != null && ad != null && isPrepared(playState) && !isError(playState)) {
            return mediaPlayer.getCurrentPosition();
        }
        return 0;
    }

    /**
     * 获取视频总长度
     *
     * @return 视频总长度
     */
    public int getDuration() {
        // Same guard as getCurrentPosition, so callers see 0 before prepare or after an error.
        if (mediaPlayer != null && ad != null && isPrepared(playState) && !isError(playState)) {
            return mediaPlayer.getDuration();
        }
        return 0;
    }

    /**
     * 跳转外链
     */
    private void toOuterPage() {
        if (ad == null) {
            return;
        }
        String url = ad.getLandingPageUrl();
        // Without a landing page nothing happens, not even the click callback or click event.
        if (TextUtils.isEmpty(url)) {
            // 没有地址
            return;
        }
        Context context = getContext();
        if (context == null) {
            return;
        }
        // The click is reported before the page is opened, so it counts even if starting the
        // Activity fails.
        if (callback != null) {
            callback.onAdClicked();
        }
        // 记录点击广告事件
        AdTracker tracker = AdTracker.getInstance();
        String placementId = this.placementId;
        Ad ad = this.ad;
        // The click event is queued only while the tracker is enabled; placement_type and
        // material_type both carry the ad type.
        if (tracker.enabled && ad != null) {
            Map<String, Object> map = new HashMap<>();
            map.put("ad_id", ad.getAdId());
            map.put("ad_series_id", ad.getAdSeriesId());
            map.put("ad_charge_mode", ad.getAdChargeMode());
            map.put("ad_bid", ad.getAdBid());
            map.put("ad_app_id", ad.getAdAppId());
            map.put("placement_type", ad.getAdType());
            map.put("ad_creative_id", ad.getAdCreativeId());
            map.put("material_txt", ad.getMaterialTxt());
            map.put("material_type", ad.getAdType());
            map.put("material_url", ad.getMaterialUrl());
            map.put("landing_page_url", ad.getLandingPageUrl());
            map.put("placement_id", placementId);
            map.put("media_source", "example_studio");
            map.put("video_end_image_url", ad.getVideoEndImageUrl());
            map.put("ad_strategy_version", ad.getAdStrategyVersion());
            map.put("dtls", ad.getDtls());
            tracker.eventReporter.enqueue("9", "Click", map, 1);
        }
        // 打开落地页
        try {
            // Scheme-less URLs get the http prefix first; a failure such as no app able to open
            // the URI is caught and the view stays as it is.
            Uri uri = Uri.parse(appendProtocol(url));
            context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (Exception e) {
            new StringBuilder("to outer page failed,").append(e.getMessage());
        }
    }

    /**
     * 记录视频播放完成事件
     */
    private void recordCompleteEvent() {
        if (ad == null) {
            return;
        }
        // Nothing is recorded before prepare; position and duration come from the guarded getters,
        // so they are 0 when the player is gone or in error.
        if (isPrepared(playState)) {
            long currentPosition = getCurrentPosition();
            long duration = getDuration();
            new StringBuilder("record complete event,currentPosition:").append(currentPosition)
                    .append(",duration:").append(duration);
            AdTracker tracker = AdTracker.getInstance();
            String placementId = AdTrackerView.this.placementId;
            Ad ad = AdTrackerView.this.ad;
            // With the tracker disabled the event is skipped, but onVideoComplete still sets the
            // complete flag.
            if (!tracker.enabled || ad == null) {
                return;
            }
            Map<String, Object> map = new HashMap<>();
            map.put("ad_id", ad.getAdId());
            map.put("ad_series_id", ad.getAdSeriesId());
            map.put("ad_charge_mode", ad.getAdChargeMode());
            map.put("ad_bid", ad.getAdBid());
            map.put("ad_app_id", ad.getAdAppId());
            map.put("placement_type", ad.getAdType());
            map.put("ad_creative_id", ad.getAdCreativeId());
            map.put("material_txt", ad.getMaterialTxt());
            map.put("material_type", ad.getAdType());
            map.put("material_url", ad.getMaterialUrl());
            map.put("landing_page_url", ad.getLandingPageUrl());
            map.put("video_end_image_url", ad.getVideoEndImageUrl());
            map.put("placement_id", placementId);
            map.put("media_source", "example_studio");
            map.put("ad_video_duration", duration);
            map.put("ad_video_usetime", currentPosition);
            map.put("ad_strategy_version", ad.getAdStrategyVersion());
            map.put("dtls", ad.getDtls());
            tracker.eventReporter.enqueue("10", "ad_video_end", map, 1);
        }
    }

    /**
     * 视频中断事件
     */
    private void recordInterruptEvent() {
        if (ad == null) {
            return;
        }
        // Only type 2 videos that are prepared and not completed record an interrupt; other cases
        // return without an event.
        if (ad.getAdType() != 2) {
            return;
        }
        if (isCompleted(playState)) {
            return;
        }
        if (!isPrepared(playState)) {
            return;
        }
        // Records how far playback got, in milliseconds, against the full duration.
        long currentPosition = getCurrentPosition();
        long duration = getDuration();
        new StringBuilder("record close event,currentPosition:").append(currentPosition)
                .append(",duration:").append(duration);

        AdTracker tracker = AdTracker.getInstance();
        String placementId = AdTrackerView.this.placementId;
        Ad ad = AdTrackerView.this.ad;
        if (!tracker.enabled || ad == null) {
            return;
        }
        Map<String, Object> map = new HashMap<>();
        map.put("ad_id", ad.getAdId());
        map.put("ad_series_id", ad.getAdSeriesId());
        map.put("ad_charge_mode", ad.getAdChargeMode());
        map.put("ad_bid", ad.getAdBid());
        map.put("ad_app_id", ad.getAdAppId());
        map.put("placement_type", ad.getAdType());
        map.put("ad_creative_id", ad.getAdCreativeId());
        map.put("material_txt", ad.getMaterialTxt());
        map.put("material_type", ad.getAdType());
        map.put("material_url", ad.getMaterialUrl());
        map.put("landing_page_url", ad.getLandingPageUrl());
        map.put("placement_id", placementId);
        map.put("video_end_image_url", ad.getVideoEndImageUrl());
        map.put("media_source", "example_studio");
        map.put("ad_video_duration", duration);
        map.put("ad_video_usetime", currentPosition);
        map.put("ad_strategy_version", ad.getAdStrategyVersion());
        map.put("dtls", ad.getDtls());
        tracker.eventReporter.enqueue("11", "ad_video_interrupt_end", map, 1);
    }

    /**
     * 设置视频播放完成时的位置
     */
    private void setVideoCompletePosition() {
        // Stores the full duration as the last position, so a restored TrackerInfo resumes at the
        // end.
        // A state restored on a new view has no player yet; the restored position is kept then.
        if (!isPrepared(playState) || mediaPlayer == null) {
            return;
        }
        // The full duration becomes the saved position, for example 15000 for a 15 second video.
        lastCurrentPosition = mediaPlayer.getDuration();
        new StringBuilder("set complete position:").append(lastCurrentPosition);
    }

    /**
     * 重置视频播放位置
     */
    private void resetVideoPosition() {
        // Called for image ads and when a different ad is shown without saved info.
        lastCurrentPosition = 0;
        new StringBuilder("reset position:").append(lastCurrentPosition);
    }

    /**
     * 修改 surface view 大小已符合视频大小或者窗口大小
     * 解决视频变形或者不完整的问题
     *
     * @param videoWidth  视频宽度
     * @param videoHeight 视频高度
     */
    private void fixSurfaceView(int videoWidth, int videoHeight) {
        new StringBuilder("fix surface view size,videoWidth:").append(videoWidth).append(",videoHeight:")
                .append(videoHeight);
        // Zero or negative sizes, as reported before the size is known, leave the surface as it
        // is.
        if (videoHeight <= 0 || videoWidth <= 0) {
            return;
        }
        int width = getWidth();
        int height = getHeight();
        // Inside an Activity the window size replaces the view size.
        DisplayMetrics windowMetrics = getWindowMetrics();
        if (windowMetrics != null) {
            new StringBuilder("view width:").append(width).append(",height:").append(height)
                    .append(",metrics width:")
                    .append(windowMetrics.widthPixels).append(",height:").append(windowMetrics.heightPixels);
            width = windowMetrics.widthPixels;
            height = windowMetrics.heightPixels;
        }
        if (width <= 0 || height <= 0) {
            return;
        }
        // 视频宽高比
        float videoRatio = (float) videoWidth / (float) videoHeight;
        int newSurfaceWidth;
        int newSurfaceHeight;
        // 如果是横屏模式
        if (width > height) {
            // In landscape both branches fit the height first and shrink to the width if too wide:
            // a 1280x720 video in a 1920x1080 window gives 1920x1080, and a 720x1280 one gives
            // (int)(1080 * 0.5625) = 607 by 1080.
            if (videoWidth > videoHeight) {
                // 视频为横向视频
                newSurfaceHeight = height;
                newSurfaceWidth = (int) (newSurfaceHeight * videoRatio);
                if (newSurfaceWidth > width) {
                    newSurfaceWidth = width;
                    newSurfaceHeight = (int) (newSurfaceWidth / videoRatio);
                }
                new StringBuilder("screen width > height,video width > video height,videoWidth:")
                        .append(videoWidth).append(",videoHeight:").append(videoHeight).append(",screen width:")
                        .append(width).append(",height:").append(height);
            } else {
                // 视频为纵向视频
                newSurfaceHeight = height;
                newSurfaceWidth = (int) (newSurfaceHeight * videoRatio);
                if (newSurfaceWidth > width) {
                    newSurfaceWidth = width;
                    newSurfaceHeight = (int) (newSurfaceWidth / videoRatio);
                }
                new StringBuilder("screen width > height,video width < video height,videoWidth:")
                        .append(videoWidth).append(",videoHeight:").append(videoHeight).append(",screen width:")
                        .append(width).append(",height:").append(height);
            }
        } else {
            // A landscape video in a portrait 1080x1920 window first gets height 1920 and width
            // 3413, which is too wide, so the width becomes 1080 and the height (int)(1080 /
            // 1.7777778) = 607.
            if (videoWidth > videoHeight) {
                // 视频为横向视频
                newSurfaceHeight = height;
                newSurfaceWidth = (int) (newSurfaceHeight * videoRatio);
                if (newSurfaceWidth > width) {
                    newSurfaceWidth = width;
                    newSurfaceHeight = (int) (newSurfaceWidth / videoRatio);
                }
                new StringBuilder("screen width < height,video width > video height,videoWidth:")
                        .append(videoWidth).append(",videoHeight:").append(videoHeight).append(",screen width:")
                        .append(width).append(",height:").append(height);
            } else {
                // 视频为纵向视频
                newSurfaceWidth = width;
                newSurfaceHeight = (int) (newSurfaceWidth / videoRatio);
                if (newSurfaceHeight > height) {
                    newSurfaceHeight = height;
                    newSurfaceWidth = (int) (newSurfaceHeight * videoRatio);
                }
                new StringBuilder("screen width < height,video width < video height,videoWidth:")
                        .append(videoWidth).append(",videoHeight:").append(videoHeight).append(",screen width:")
                        .append(width).append(",height:").append(height);
            }
        }
        new StringBuilder("fix surface size,width:").append(newSurfaceWidth).append(",height:")
                .append(newSurfaceHeight);
        // The existing layout params are changed in place and requestLayout applies them;
        // setFixedSize keeps the buffer at the video's own size, which the surface scales into its
        // new bounds.
        ViewGroup.LayoutParams params = surfaceView.getLayoutParams();
        params.width = newSurfaceWidth;
        params.height = newSurfaceHeight;
        surfaceView.getHolder().setFixedSize(videoWidth, videoHeight);
        requestLayout();
    }

    private void startMediaPlayer() {
        // While paused nothing starts; the paused flag is cleared only by resetState or a press on
        // play.
        if (isPaused()) {
            return;
        }
        if (mediaPlayer == null) {
            return;
        }
        // The toolbar flag is set and focus requested before the player starts.
        adToolbarController.playing = true;
        // 请求焦点
        requestAudioFocus();
        mediaPlayer.start();
    }

    /**
     * Holds the play position and state bits of a view; as a Parcelable it can be kept in saved
     * state and passed to showAd(ad, info) to resume.
     */
    public static class TrackerInfo implements Parcelable {
        // 当前播放位置
        private int currentPosition;
        private int playState;

        void setPlayState(int playState) {
            this.playState = playState;
        }

        TrackerInfo() {
        }

        /**
         * Fields are read in the order writeToParcel writes them, position first, then state.
         */
        TrackerInfo(Parcel in) {
            currentPosition = in.readInt();
            playState = in.readInt();
        }

        /**
         * Parcelable requires this static creator to rebuild instances and arrays from a Parcel.
         */
        public static final Creator<TrackerInfo> CREATOR = new Creator<TrackerInfo>() {
            @Override
            public TrackerInfo createFromParcel(Parcel in) {
                return new TrackerInfo(in);
            }

            @Override
            public TrackerInfo[] newArray(int size) {
                return new TrackerInfo[size];
            }
        };

        void setCurrentPosition(int currentPosition) {
            this.currentPosition = currentPosition;
        }

        int getCurrentPosition() {
            return currentPosition;
        }

        int getPlayState() {
            return playState;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(currentPosition);
            dest.writeInt(playState);
        }

        @Override
        public String toString() {
            // Decodes the same bits as the view's checks; a state of 4112 prints isPrepared and
            // isPlaying as true and the rest as false.
            boolean isError = (playState & MASK_PLAY_STATE_ERROR) == PLAY_STATE_ERROR;
            boolean isPreparing = (playState & MASK_PLAY_STATE_PREPARING) == PLAY_STATE_PREPARING;
            boolean isPrepared = (playState & MASK_PLAY_STATE_PREPARED) == PLAY_STATE_PREPARED;
            boolean isCompleted = (playState & MASK_PLAY_STATE_COMPLETED) == PLAY_STATE_COMPLETED;
            boolean isPlaying = (playState & MASK_PLAY_STATE_PLAYING) == PLAY_STATE_PLAYING;
            return "currentPosition:" + currentPosition + ",playState:" + playState
                    + ",isPreparing:" + isPreparing
                    + ",isPrepared:" + isPrepared
                    + ",isComplete:" + isCompleted
                    + ",isPlaying:" + isPlaying
                    + ",isError:" + isError;
        }
    }
}
