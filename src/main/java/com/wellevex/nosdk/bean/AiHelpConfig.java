/*
 * Holds the three AIHelp settings as values fixed in the constructor and read through getters.
 */
package com.wellevex.nosdk.bean;

/**
 * AIHelp settings from omnisdk_config.
 */
public class AiHelpConfig {
    private final String appKey;
    private final String domain;
    private final String appId;

    public AiHelpConfig(String appKey, String domain, String appId) {
        this.appKey = appKey;
        this.domain = domain;
        this.appId = appId;
    }

    public String getAppKey() {
        return appKey;
    }

    public String getDomain() {
        return domain;
    }

    public String getAppId() {
        return appId;
    }
}
