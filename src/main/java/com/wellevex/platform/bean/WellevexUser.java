/*
 * Serializable holder for an account's code, id and name, which lets it travel inside a Bundle.
 * LoginPresenter reads it from the result Bundle under TAG.
 */
package com.wellevex.platform.bean;

import java.io.Serializable;

public class WellevexUser implements Serializable {
    /**
     * TAG is also the Bundle key under which the user is stored and read back.
     */
    public static final String TAG = "WellevexUser";

    private String jvCode;
    private String jvUserId;
    private String jvUserName;

    public WellevexUser() {
    }

    /**
     * The name stays null here and must be set separately.
     */
    public WellevexUser(String jvCode, String jvUserId) {
        this.jvCode = jvCode;
        this.jvUserId = jvUserId;
    }

    public String getJvCode() {
        return jvCode;
    }

    public void setJvCode(String jvCode) {
        this.jvCode = jvCode;
    }

    public String getJvUserId() {
        return jvUserId;
    }

    public void setJvUserId(String jvUserId) {
        this.jvUserId = jvUserId;
    }

    public String getJvUserName() {
        return jvUserName;
    }

    public void setJvUserName(String jvUserName) {
        this.jvUserName = jvUserName;
    }

    @Override
    public String toString() {
        return "WellevexUser{" +
                "jvCode='" + jvCode + '\'' +
                ", jvUserId='" + jvUserId + '\'' +
                ", jvUserName='" + jvUserName + '\'' +
                '}';
    }
}
