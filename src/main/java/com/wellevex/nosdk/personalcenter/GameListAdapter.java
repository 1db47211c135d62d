/*
 * Builds the personal-center list as one account row at position 0, followed by one row per
 * recommended game. The dialog pushes linked channel ids and games into it and then calls
 * notifyDataSetChanged. Binding the account row reads the session and game-state prefs to set
 * logout visibility, the nickname and the state of the three link buttons. Link clicks go to the
 * shared presenter, and logout dismisses the owning dialog before logging out through the SDK
 * manager. A game's play button opens the installed app or the store. hideLinkArea is fixed at
 * construction and decides whether the link views are looked up at all.
 */
package com.wellevex.nosdk.personalcenter;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.wellevex.common.utils.AppUtils;
import com.wellevex.common.utils.LogUtils;
import com.wellevex.nosdk.OmniSdkApiManager;
import com.wellevex.nosdk.R;
import com.wellevex.nosdk.analytics.AnalyticsFacade;
import com.wellevex.nosdk.analytics.ParamBuilder;
import com.wellevex.nosdk.bean.GameListItem;
import com.wellevex.nosdk.bean.LoginMode;
import com.wellevex.nosdk.channel.ChannelType;
import com.wellevex.nosdk.identity.ImageLoader;
import com.wellevex.nosdk.identity.ResourceUtils;
import com.wellevex.nosdk.prefs.GameState;
import com.wellevex.nosdk.prefs.SessionPrefs;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * 个人中心的列表
 */
public class GameListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Used to inflate both row layouts and for the installed-app check, app launch and store
     * launch when a play button is clicked.
     */
    private Context context;

    /**
     * 所有游戏
     */
    private List<GameListItem> games;

    /**
     * 所有已经绑定的渠道id
     */
    private Set<Integer> linkedChannelIds = new LinkedHashSet<>(3);

    /**
     * The dialog that the logout button dismisses before calling logout.
     */
    private Dialog dialog;

    /**
     * presenter
     */
    private PersonalCenterPresenter presenter;

    /**
     * When true, the account row never looks up its link views, and every later use of them is
     * guarded by this flag.
     */
    private boolean hideLinkArea;

    /**
     * presenter may be null, in which case AccountViewHolder.linkChannel ignores link clicks.
     */
    public GameListAdapter(Context context, Dialog dialog, PersonalCenterPresenter presenter, boolean hideLinkArea) {
        this.context = context;
        this.dialog = dialog;
        this.presenter = presenter;
        this.hideLinkArea = hideLinkArea;
    }

    /**
     * 设置已经绑定的渠道id
     *
     * @param channelIds 已经绑定的渠道ids
     */
    public void setLinkedChannels(Set<Integer> channelIds) {
        // The set is refilled rather than swapped, so the adapter keeps its own copy and later
        // changes to the caller's set do not reach it; null just clears it. The caller must call
        // notifyDataSetChanged to show the result.
        if (null == channelIds) {
            linkedChannelIds.clear();
        } else {
            linkedChannelIds.clear();
            linkedChannelIds.addAll(channelIds);
        }
    }

    /**
     * 刷新绑定状态
     *
     * @param channelId 刚刚绑定成功的channel
     */
    public void addLinkedChannel(int channelId) {
        // Adding an id that is already present has no effect because it is a set; the row changes
        // only after the caller notifies the adapter.
        linkedChannelIds.add(channelId);
    }

    public void setGames(List<GameListItem> games) {
        // A null or empty list is ignored, so the previously shown games stay; a non-empty list
        // replaces the whole content, e.g. old 3 games then new 2 games leaves 2.
        if (games != null && !games.isEmpty()) {
            if (this.games == null) {
                this.games = new ArrayList<>();
            }
            this.games.clear();
            this.games.addAll(games);
        }
    }

    @Override
    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LogUtils.d("onCreateViewHolder type = " + viewType);
        // Type 0 is only ever returned for position 0 by getItemViewType, so exactly one account
        // row is inflated per list.
        if (viewType == 0) {
            return new AccountViewHolder(LayoutInflater.from(context).inflate(R.layout.n_sdk_item_view_personal_center_account, parent, false));
        }
        return new GameViewHolder(LayoutInflater.from(context).inflate(R.layout.n_sdk_item_view_game_list, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        LogUtils.d("onBindViewHolder pos = " + position);
        // Position 0 is the account row and games are shifted by one: with 3 games, position 2
        // binds games.get(1).
        if (position == 0) {
            ((AccountViewHolder) holder).updateView();
        } else {
            ((GameViewHolder) holder).bind(games.get(position - 1));
        }
    }

    @Override
    public int getItemCount() {
        // One extra slot for the account row: no games gives 1 item, 3 games give 4 items.
        return games == null ? 1 : games.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // Must stay in step with onCreateViewHolder and onBindViewHolder, which cast the holder
        // based on the same position-0 rule.
        if (position == 0) {
            return 0;
        } else {
            return 1;
        }
    }

    /**
     * 互推的列表表项
     */
    class GameViewHolder extends RecyclerView.ViewHolder {

        private ImageView icon;

        private TextView title;

        private Button playButton;

        public GameViewHolder(@NonNull View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.iv_icon);
            title = itemView.findViewById(R.id.tv_content);
            playButton = itemView.findViewById(R.id.btn_play);

            // 设置本地资源
            playButton.setText(ResourceUtils.getString(R.string.n_sdk_button_play));
        }

        void bind(final GameListItem item) {

            // Reset on every bind, not only in the constructor, so a rebind after a language
            // refresh shows the current string.
            playButton.setText(ResourceUtils.getString(R.string.n_sdk_button_play));
            // Title and description are shown on two lines in one text view.
            title.setText(String.format("%s\n%s", item.getTitle(), item.getDesc()));
            playButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The analytics event is logged on every click, before the launch and whatever
                    // its outcome.
                    AnalyticsFacade.logSdkEvent("intersect_game", ParamBuilder.buildReGameParams(item.getReGameId()));
                    String url = item.getGameUrl();
                    // The same game URL value is passed to the installed check, the app launch and
                    // the store launch.
                    if (AppUtils.checkAppInstalled(context, url)) {
                        AppUtils.openApp(context, url);
                    } else {
                        AppUtils.goToMarket(context, url);
                    }
                }
            });
            // Loading on every bind replaces whatever icon a recycled holder showed for an earlier
            // game.
            ImageLoader.load(icon, item.getImageUrl());
        }
    }

    /**
     * 账号绑定等表项
     */
    class AccountViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        /**
         * logged in as
         */
        TextView tvLoggedInAs;

        /**
         * account content
         */
        TextView tvAccountContent;

        /**
         * log out button
         */
        Button logoutButton;

        /**
         * 绑定账号的区域
         */
        View linkArea;

        /**
         * 绑定账号的标题
         */
        TextView tvLinkTitle;

        /**
         * 绑定渠道的按钮 selector
         */
        View googlePlayButton, facebookButton, wellevexButton;

        /**
         * 绑定渠道的按钮文字
         */
        TextView tvLinkGooglePlay, tvLinkFacebook, tvLinkWellevex;

        AccountViewHolder(@NonNull View itemView) {
            super(itemView);
            tvLoggedInAs = itemView.findViewById(R.id.tv_logged_in_as);
            tvAccountContent = itemView.findViewById(R.id.tv_account_content);

            logoutButton = itemView.findViewById(R.id.btn_logout);
            // The logout listener is always set, while the link buttons get this listener only
            // when the link area is shown.
            logoutButton.setOnClickListener(this);

            linkArea = itemView.findViewById(R.id.line_account_link_area);
            // 需要时隐藏绑定区域
            if (hideLinkArea) {
                // With the area hidden, tvLinkTitle and all link buttons and texts stay null.
                linkArea.setVisibility(View.GONE);
            } else {
                tvLinkTitle = itemView.findViewById(R.id.tv_link_title);

                googlePlayButton = itemView.findViewById(R.id.link_google_play_btn);
                facebookButton = itemView.findViewById(R.id.link_facebook_btn);
                wellevexButton = itemView.findViewById(R.id.link_wellevex_btn);
                tvLinkGooglePlay = itemView.findViewById(R.id.tv_link_gp);
                tvLinkFacebook = itemView.findViewById(R.id.tv_link_fb);
                tvLinkWellevex = itemView.findViewById(R.id.tv_link_wellevex);

                // 设置本地资源
                tvLinkGooglePlay.setText(getString(R.string.n_sdk_link_google));
                tvLinkFacebook.setText(getString(R.string.n_sdk_link_fb));
                tvLinkWellevex.setText(getString(R.string.n_sdk_link_wellevex));

                googlePlayButton.setOnClickListener(this);
                facebookButton.setOnClickListener(this);
                wellevexButton.setOnClickListener(this);
            }
        }

        /**
         * 获取字符串
         *
         * @param id 字符串id
         * @return 实际文本
         */
        private String getString(int id) {
            return ResourceUtils.getString(id);
        }

        @Override
        public void onClick(View v) {
            // One listener serves the logout button and the three link buttons, told apart by view
            // id.
            int id = v.getId();
            // Link Facebook
            if (id == R.id.link_facebook_btn) {
                LogUtils.d("\u70b9\u51fb\u4e86\u7ed1\u5b9aFacebook");
                linkChannel(ChannelType.LOGIN_FACE_BOOK);
            } else if (id == R.id.link_google_play_btn) {
                LogUtils.d("\u70b9\u51fb\u4e86\u7ed1\u5b9aGooglePlay");
                linkChannel(ChannelType.LOGIN_GOOGLE_PLAY);
            } else if (id == R.id.link_wellevex_btn) {
                LogUtils.d("\u70b9\u51fb\u4e86\u7ed1\u5b9aWellevex");
                linkChannel(ChannelType.LOGIN_WELLEVEX_163);
            } else if (id == R.id.btn_logout) {
                // The dialog is closed first so that it is gone before logout runs.
                dialog.dismiss();
                OmniSdkApiManager.getInstance().logout();
            }
        }

        void linkChannel(ChannelType type) {
            // Link clicks are dropped when the adapter was built without a presenter.
            if (null != presenter) {
                presenter.linkChannel(type);
            }
        }

        /**
         * 更新本地资源
         */
        void updateLocalResource() {
            LogUtils.d("updateLocalResource");
            // Runs on every bind of the account row, so a notifyDataSetChanged from the dialog
            // reapplies the current strings.
            tvLoggedInAs.setText(getString(R.string.n_sdk_logged_in_as));
            logoutButton.setText(getString(R.string.n_sdk_logout));

            // 绑定区域未隐藏时才设置
            if (!hideLinkArea) {
                tvLinkTitle.setText(getString(R.string.n_sdk_link_title));
            }
        }


        void updateView() {
            LogUtils.d("updateView");
            // 游客账号在游客自动登录模式等情况下不显示退出登录
            if (ChannelType.LOGIN_GUEST.getChannelId() == SessionPrefs.getInstance().getCurrentUser().getLoginChannel()
                    && (LoginMode.GUEST_AUTO_LOGIN_MODE == GameState.getInstance().getLoginMode()
                    || 0 == GameState.getInstance().getGuestLogoutSwitch())) {
                // Hidden only for a guest login when the game uses guest auto-login mode or the
                // guest logout switch is 0; for any other login it is shown.
                logoutButton.setVisibility(View.GONE);
            } else {
                logoutButton.setVisibility(View.VISIBLE);
            }

            // 更新本地资源
            updateLocalResource();

            // 可绑定的渠道
            Set<ChannelType> freeChannels = GameState.getInstance().getChannelTypes();

            // 更新昵称
            tvAccountContent.setText(SessionPrefs.getInstance().getLastLoginChannelUserName());

            // 绑定区域未隐藏时才更新
            if (!hideLinkArea) {
                // 更新绑定状态
                if (linkedChannelIds.contains(ChannelType.LOGIN_FACE_BOOK.getChannelId())) {
                    // Each link button has three states: linked (shown, selected, disabled,
                    // "linked" text), linkable (shown, unselected, enabled, "link" text) or gone.
                    // The linked check wins, so a linked Facebook account is still shown even if
                    // Facebook is not among the game's channel types.
                    facebookButton.setVisibility(View.VISIBLE);
                    facebookButton.setSelected(true);
                    facebookButton.setEnabled(false);
                    tvLinkFacebook.setText(getString(R.string.n_sdk_had_link_fb));
                } else if (freeChannels.contains(ChannelType.LOGIN_FACE_BOOK)) {
                    facebookButton.setVisibility(View.VISIBLE);
                    facebookButton.setSelected(false);
                    facebookButton.setEnabled(true);
                    tvLinkFacebook.setText(getString(R.string.n_sdk_link_fb));
                } else {
                    // Hidden when the channel is neither linked nor offered by the game's channel
                    // types.
                    facebookButton.setVisibility(View.GONE);
                }

                if (linkedChannelIds.contains(ChannelType.LOGIN_GOOGLE_PLAY.getChannelId())) {
                    googlePlayButton.setVisibility(View.VISIBLE);
                    googlePlayButton.setSelected(true);
                    googlePlayButton.setEnabled(false);
                    tvLinkGooglePlay.setText(getString(R.string.n_sdk_had_link_google));
                } else if (freeChannels.contains(ChannelType.LOGIN_GOOGLE_PLAY)) {
                    googlePlayButton.setVisibility(View.VISIBLE);
                    googlePlayButton.setSelected(false);
                    googlePlayButton.setEnabled(true);
                    tvLinkGooglePlay.setText(getString(R.string.n_sdk_link_google));
                } else {
                    googlePlayButton.setVisibility(View.GONE);
                }

                // Same three-state rule as Facebook and Google Play, applied to the Wellevex
                // channel id.
                if (linkedChannelIds.contains(ChannelType.LOGIN_WELLEVEX_163.getChannelId())) {
                    wellevexButton.setVisibility(View.VISIBLE);
                    wellevexButton.setSelected(true);
                    wellevexButton.setEnabled(false);
                    tvLinkWellevex.setText(getString(R.string.n_sdk_had_link_wellevex));
                } else if (freeChannels.contains(ChannelType.LOGIN_WELLEVEX_163)) {
                    wellevexButton.setVisibility(View.VISIBLE);
                    wellevexButton.setSelected(false);
                    wellevexButton.setEnabled(true);
                    tvLinkWellevex.setText(getString(R.string.n_sdk_link_wellevex));
                } else {
                    wellevexButton.setVisibility(View.GONE);
                }
            }
        }
    }
}
