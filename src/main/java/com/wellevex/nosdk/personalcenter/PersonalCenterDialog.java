/*
 * Full-screen dialog hosting the personal center: a tab bar for Account and Games above a
 * RecyclerView driven by GameListAdapter. It creates a PersonalCenterPresenter in onCreate and
 * acts as its PersonalCenterView. The presenter loads the link status and the recommended games
 * and reports back; the dialog stores the results in the adapter, refreshes it and forwards link
 * results to an optional external listener. Tab icons follow both tab clicks and scrolling. It
 * must be built with an Activity because the presenter is created from the owner activity, and
 * release() drops the presenter afterwards.
 */
package com.wellevex.nosdk.personalcenter;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.wellevex.common.utils.LogUtils;
import com.wellevex.common.utils.ToastUtils;
import com.wellevex.nosdk.R;
import com.wellevex.nosdk.bean.AgeRating;
import com.wellevex.nosdk.bean.GameListItem;
import com.wellevex.nosdk.bean.SdkAccount;
import com.wellevex.nosdk.callback.OnLinkChannelListener;
import com.wellevex.nosdk.callback.OnSwitchAccountListener;
import com.wellevex.nosdk.channel.ChannelType;
import com.wellevex.nosdk.prefs.GameState;
import com.wellevex.nosdk.prefs.SessionPrefs;
import com.wellevex.nosdk.ui.BaseDialog;
import com.wellevex.nosdk.ui.LoadingDialog;

import java.util.List;
import java.util.Map;

/**
 * 个人中心弹窗
 */
public class PersonalCenterDialog extends BaseDialog implements View.OnClickListener, PersonalCenterView {

    /**
     * 标题文本控件
     */
    private TextView tvTitle;

    /**
     * 账号按钮
     */
    private TextView tvAccount;

    /**
     * 游戏按钮文本控件
     */
    private TextView tvGames;

    /**
     * 账号icon
     */
    private ImageView ivAccountIcon;

    /**
     * 游戏icon
     */
    private ImageView ivGamesIcon;

    /**
     * 是否显示游戏区域
     */
    private boolean showGames;

    /**
     * 已经加载过游戏列表
     */
    private boolean gamesLoaded;

    /**
     * 内容区域
     */
    private RecyclerView recyclerView;

    /**
     * 列表adapter
     */
    private GameListAdapter adapter;

    /**
     * 列表LayoutManager
     */
    private LinearLayoutManager layoutManager;

    /**
     * 弹窗内容逻辑抽离
     */
    private PersonalCenterPresenter presenter;

    /**
     * 绑定渠道监听器
     */
    private OnLinkChannelListener linkChannelListener;

    /**
     * 切换账号监听器，未设置时不弹出切换账号提示
     */
    private OnSwitchAccountListener switchAccountListener;

    /**
     * 当前显示的内容是不是账号区域
     */
    private boolean isAccountTab = true;

    /**
     * Bound to the main looper so that the delayed link-status load in onStart runs on the UI
     * thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    private LoadingDialog loadingDialog;

    public PersonalCenterDialog(@NonNull Activity context) {
        // Uses R.style.NosdkActivityTheme for the dialog.
        super(context, R.style.NosdkActivityTheme);

        // presenter需要用到所属Activity
        setOwnerActivity(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        if (null != window) {
            // Android requires features to be requested before content is set, so this must
            // precede setContentView.
            window.requestFeature(Window.FEATURE_NO_TITLE);
        }
        setContentView(R.layout.dialog_nosdk_personal_center);
        if (window != null) {
            // 全屏展示
            WindowManager.LayoutParams lp = window.getAttributes();
            // Applied after setContentView so that the window fills the screen in both directions.
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.MATCH_PARENT;
            window.setAttributes(lp);
        }

        // Must come before initViews, because initRecyclerView passes this presenter to the
        // adapter; otherwise link clicks would see a null presenter and be ignored.
        presenter = new PersonalCenterPresenter(this, getOwnerActivity());

        // 状态为1时才显示游戏区域
        showGames = GameState.getInstance().getGamesSwitch() == 1;

        // 初始化控件
        initViews();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, so link status is fetched again each time the dialog is shown,
        // after a 10 ms delay on the main thread.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // 获取当前账号绑定信息
                presenter.loadLinkStatus();
            }
        }, 10);

        // 显示游戏区域且尚未加载过时，才获取互推游戏列表
        if (showGames && !gamesLoaded) {
            // The games list is fetched until one load succeeds. onGameListLoaded sets gamesLoaded
            // even for an empty result, while onGameListFailure clears it so that the next start
            // retries.
            LogUtils.d("\u52a0\u8f7d\u4e92\u63a8\u6e38\u620f\u5217\u8868");
            presenter.loadGameList();
        } else {
            LogUtils.d("\u4e0d\u52a0\u8f7d\u4e92\u63a8\u6e38\u620f\u5217\u8868");
        }
    }

    private void initViews() {
        // 标题控件
        tvTitle = findViewById(R.id.tv_title);

        // 点击事件
        findViewById(R.id.btn_close).setOnClickListener(this);
        // With games off, the games tab is removed and the divider is made INVISIBLE, so it keeps
        // its space; tab click listeners are set only when both tabs exist.
        if (!showGames) {
            findViewById(R.id.line_games_area).setVisibility(View.GONE);
            findViewById(R.id.view_v_line).setVisibility(View.INVISIBLE);
        } else {
            findViewById(R.id.line_account_area).setOnClickListener(this);
            findViewById(R.id.line_games_area).setOnClickListener(this);
        }

        tvAccount = findViewById(R.id.tv_account);
        tvGames = findViewById(R.id.tv_games);
        ivAccountIcon = findViewById(R.id.iv_ic_account);
        ivGamesIcon = findViewById(R.id.iv_ic_games);

        // 默认选中账号区域
        ivAccountIcon.setSelected(true);

        // The RecyclerView must be found before initRecyclerView, which configures it.
        recyclerView = findViewById(R.id.rv_content);
        initRecyclerView();

        // 设置本地资源
        updateLocalResource();
    }

    /**
     * 刷新本地资源，并取消进行中的绑定
     */
    public void refresh() {
        // Reapplies strings to the header and the rows, then asks the presenter to cancel any
        // pending link.
        updateLocalResource();
        presenter.cancelLinking();
    }

    private void updateLocalResource() {
        LogUtils.i("PersonalCenterDialog set local resource");
        // Only the title is null-checked; tvAccount and tvGames are assumed to be found by
        // initViews.
        if (null != tvTitle) {
            tvTitle.setText(getString(R.string.n_sdk_account_center_title));
        }
        tvAccount.setText(getString(R.string.n_sdk_account_text));
        tvGames.setText(getString(R.string.n_sdk_games_text));

        // 刷新列表，更新状态
        if (null != adapter) {
            // Rebinding makes the account row reapply its own strings and link states through
            // updateView.
            adapter.notifyDataSetChanged();
        }
    }

    private void initRecyclerView() {
        layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);

        AgeRating ageInfo = SessionPrefs.getInstance().getAgeInfo();
        // The link area is hidden only when age info exists and is not a valid type; missing age
        // info keeps it shown.
        boolean hideLinkArea = ageInfo != null && !ageInfo.isValidType();
        adapter = new GameListAdapter(getContext(), this, presenter, hideLinkArea);

        recyclerView.setAdapter(adapter);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // 所有表项都完整可见时，滑动不算
                if (layoutManager.findFirstCompletelyVisibleItemPosition() == 0 &&
                        layoutManager.findLastCompletelyVisibleItemPosition() == adapter.getItemCount() - 1) {
                    // If every row fits, scrolling says nothing about the tab: e.g. account plus 2
                    // games, all fully visible, gives first 0 and last 2 == count 3 - 1.
                    return;
                }

                // 第一项不再完整可见，或已滑到最后一项时，认为展示的是Games
                if (isAccountTab) {
                    // Switches to Games once the account row is no longer fully visible or the
                    // last row has come fully into view.
                    if (layoutManager.findFirstCompletelyVisibleItemPosition() > 0 ||
                            layoutManager.findLastCompletelyVisibleItemPosition() == adapter.getItemCount() - 1) {
                        LogUtils.d("\u53d8\u6210Games");
                        isAccountTab = false;
                        ivAccountIcon.setSelected(false);
                        ivGamesIcon.setSelected(true);
                    }
                } else {
                    // 第一项完整可见，但最后一项不完整可见时，认为展示的是Account
                    if (layoutManager.findFirstCompletelyVisibleItemPosition() == 0 &&
                            layoutManager.findLastCompletelyVisibleItemPosition() != adapter.getItemCount() - 1) {
                        // Switches back only when the account row is fully visible again and the
                        // last row is not.
                        LogUtils.d("\u53d8\u6210Account");
                        isAccountTab = true;
                        ivAccountIcon.setSelected(true);
                        ivGamesIcon.setSelected(false);
                    }
                }
            }
        });
    }


    @Override
    public void onClick(View v) {
        int id = v.getId();
        // 关闭当前弹框
        if (id == R.id.btn_close) {
            dismiss();
        } else if (id == R.id.line_account_area) {
            // Offset 0 puts the account row at the top. isAccountTab is not changed here, only the
            // icons.
            layoutManager.scrollToPositionWithOffset(0, 0);
            ivAccountIcon.setSelected(true);
            ivGamesIcon.setSelected(false);
        } else if (id == R.id.line_games_area) {
            // Position 1 is the first game, which is brought to the top.
            layoutManager.scrollToPositionWithOffset(1, 0);
            ivAccountIcon.setSelected(false);
            ivGamesIcon.setSelected(true);
        }
    }

    /**
     * 设置绑定渠道监听器
     *
     * @param listener 监听渠道绑定的监听器
     */
    public void setLinkChannelListener(OnLinkChannelListener listener) {
        this.linkChannelListener = listener;
    }

    /**
     * 设置切换账号监听器
     *
     * @param listener 监听账号切换的监听器
     */
    public void setSwitchAccountListener(OnSwitchAccountListener listener) {
        this.switchAccountListener = listener;
    }

    @Override
    public void onLinkStatusLoaded(Map<Integer, SdkAccount> info) {
        if (info == null || info.isEmpty()) {
            // Null or empty clears every linked state; otherwise the map's keys are used as the
            // linked channel ids.
            adapter.setLinkedChannels(null);
        } else {
            adapter.setLinkedChannels(info.keySet());
        }
        // 刷新列表
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onLinkSuccess(int channelId, List<Integer> linkedChannels) {
        // The toast and the local update come before the external listener, which receives the
        // channel list from the link result.
        ToastUtils.showToast(getContext(), getString(R.string.n_sdk_link_success));
        // 更新当前渠道的绑定状态
        adapter.addLinkedChannel(channelId);
        // 更新渠道列表
        adapter.notifyDataSetChanged();

        if (null != linkChannelListener) {
            linkChannelListener.onSuccess(channelId, linkedChannels);
        }
    }

    @Override
    public void onLinkFailure(int channelId, int errCode, String errMsg) {
        // The error message from the link result is shown as-is.
        ToastUtils.showToast(getContext(), errMsg);
        if (null != linkChannelListener) {
            linkChannelListener.onFailure(channelId, errCode, errMsg);
        }
    }

    @Override
    public void onGameListLoaded(List<GameListItem> games) {
        // Set even for an empty result, which stops onStart from loading again; an empty list is
        // not passed on, so earlier games stay.
        gamesLoaded = true;
        if (games != null && !games.isEmpty()) {
            adapter.setGames(games);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onGameListFailure(int code, String msg) {
        // Cleared so that the next onStart requests the list again.
        gamesLoaded = false;
        LogUtils.d("\u83b7\u53d6\u4e92\u63a8\u6e38\u620f\u5217\u8868\u5931\u8d25\uff1a" + msg);
    }


    /**
     * 切换到其他渠道账号前，需要弹框提示
     *
     * @param channelId channel id
     */
    @Override
    public void showSwitchAccountDialog(int channelId) {
        // 只有接入方设置了切换账号监听器才会显示
        if (switchAccountListener == null) {
            LogUtils.d("\u6e38\u620f\u4e0d\u76d1\u542c\u5207\u6362\u8d26\u53f7\u72b6\u6001\uff0c\u4e0d\u5f39\u7a97");
            return;
        }

        // Both dialogs close before the listener runs, and only the positive button does this.
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(getString(R.string.n_sdk_switch_account_tips));
        builder.setPositiveButton(getString(R.string.n_sdk_sure), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                PersonalCenterDialog.this.dismiss();
                switchAccountListener.onSwitchAccount(channelId);
            }
        });
        // A null listener still closes the alert, without notifying switchAccountListener.
        builder.setNegativeButton(getString(R.string.n_sdk_cancel), null);
        builder.show();
    }

    /**
     * 绑定渠道
     */
    public void linkChannel(ChannelType type) {
        // presenter is null after release(), and the call is then skipped.
        if (null != presenter) {
            presenter.linkChannel(type);
        }
    }

    /**
     * 释放变量等
     */
    public void release() {
        // The presenter clears its own view and linker before this dialog drops it.
        presenter.release();
        presenter = null;
        loadingDialog = null;
    }
}
