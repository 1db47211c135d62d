/*
 * Holds one installed app's label and package name; both fields are @Column, and the class has
 * setters only.
 */
package com.netease.leihuo.tracker.meta;

import com.netease.leihuo.tracker.annotation.Column;

/**
 * An installed app: label and package name.
 */
public class AppPackageInfo {
    @Column
    private String name;
    @Column
    private String pkg;

    public void setName(String name) {
        this.name = name;
    }

    public void setPkg(String pkg) {
        this.pkg = pkg;
    }
}
