/*
 * In-memory holder for game-level switches, login channels, age options and login mode, shared
 * through getInstance. Nothing here is persisted, so the values go back to the constructor
 * defaults whenever a new process starts.
 */
package com.wellevex.nosdk.prefs;

import com.wellevex.nosdk.bean.AgeRating;
import com.wellevex.nosdk.bean.LoginMode;
import com.wellevex.nosdk.channel.ChannelType;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class GameState {
    private static GameState instance;
    private int gamesSwitch;
    private Set<ChannelType> channelTypes;
    private List<AgeRating> ageInfos;
    private LoginMode loginMode;
    private int guestLogoutSwitch;

    public static GameState getInstance() {
        if (instance == null) {
            synchronized (GameState.class) {
                if (instance == null) {
                    instance = new GameState();
                }
            }
        }
        return instance;
    }

    /**
     * Defaults: gamesSwitch 0, guestLogoutSwitch 1, an empty channel set, and null age options and login mode.
     */
    public GameState() {
        gamesSwitch = 0;
        channelTypes = new HashSet<>();
        guestLogoutSwitch = 1;
    }

    public int getGamesSwitch() {
        return gamesSwitch;
    }

    public void setGamesSwitch(int gamesSwitch) {
        this.gamesSwitch = gamesSwitch;
    }

    public Set<ChannelType> getChannelTypes() {
        // Returns the live set, so changes made by the caller alter this state directly.
        return channelTypes;
    }

    public void setChannelTypes(List<ChannelType> channelTypes) {
        // A null or empty list leaves the current channels untouched instead of clearing them;
        // duplicates in the list collapse in the set.
        if (channelTypes != null && !channelTypes.isEmpty()) {
            this.channelTypes.clear();
            this.channelTypes.addAll(channelTypes);
        }
    }

    /**
     * 设置年龄选项列表
     */
    public void setAgeInfos(List<AgeRating> ageInfos) {
        // Keeps the caller's list itself, not a copy.
        this.ageInfos = ageInfos;
    }

    /**
     * 获取年龄选项列表
     */
    public List<AgeRating> getAgeInfos() {
        return ageInfos;
    }

    public LoginMode getLoginMode() {
        return loginMode;
    }

    public void setLoginMode(LoginMode loginMode) {
        this.loginMode = loginMode;
    }

    public int getGuestLogoutSwitch() {
        return guestLogoutSwitch;
    }

    public void setGuestLogoutSwitch(int guestLogoutSwitch) {
        this.guestLogoutSwitch = guestLogoutSwitch;
    }
}
