package com.wellevex.nosdk.prefs;

import com.wellevex.nosdk.bean.AgeRating;
import com.wellevex.nosdk.bean.LoginMode;
import com.wellevex.nosdk.channel.ChannelType;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Held in memory only, so every value returns to the constructor defaults after a process restart.
 */
public class GameState {
    private static GameState instance;
    private int status;
    private Set<ChannelType> channelTypes;
    private List<AgeRating> ageInfos;
    private LoginMode initConfig;
    private int mode;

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
     * Defaults: status 0, mode 1, an empty channel set, and null age options and init config.
     */
    public GameState() {
        status = 0;
        channelTypes = new HashSet<>();
        mode = 1;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public Set<ChannelType> getChannelTypes() {
        // Returns the internal set itself, so changes by callers change this state.
        return channelTypes;
    }

    public void setChannelTypes(List<ChannelType> channelTypes) {
        // A null or empty list leaves the previous set unchanged. Otherwise its contents are
        // replaced and duplicate channels collapse.
        if (channelTypes != null && !channelTypes.isEmpty()) {
            this.channelTypes.clear();
            this.channelTypes.addAll(channelTypes);
        }
    }

    /**
     * 设置年龄选项列表
     */
    public void setAgeInfos(List<AgeRating> ageInfos) {
        // Keeps the given list reference as is, including null.
        this.ageInfos = ageInfos;
    }

    /**
     * 获取年龄选项列表
     */
    public List<AgeRating> getAgeInfos() {
        return ageInfos;
    }

    public LoginMode getInitConfig() {
        return initConfig;
    }

    public void setInitConfig(LoginMode initConfig) {
        this.initConfig = initConfig;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }
}
