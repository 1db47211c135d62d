/*
 * The two login modes, chosen from the integer loginType the server sends. toString returns the
 * Chinese display text.
 */
package com.wellevex.nosdk.bean;

/**
 * 登录模式
 */
public enum LoginMode {
    PLATFORM_LOGIN_MODE(0, "渠道登录模式"),
    GUEST_AUTO_LOGIN_MODE(1, "游客登录模式"),
    ;

    private int index;
    private String text;

    LoginMode(int index, String text) {
        this.index = index;
        this.text = text;
    }

    /**
     * Maps 0 and 1 to modes; any other value returns null.
     */
    public static LoginMode getLoginMode(int index) {
        switch (index) {
            case 0:
                return PLATFORM_LOGIN_MODE;
            case 1:
                return GUEST_AUTO_LOGIN_MODE;
        }

        return null;
    }

    public int getIndex() {
        return index;
    }

    @Override
    public String toString() {
        return text;
    }
}
