package com.netease.leihuo.tracker.meta;

/**
 * A row of the ImageCache table; field names equal the column names.
 */
public class ImageCache {
    private int id;
    private String url;
    private String path;
    private long updateTime;

    public int getId() {
        return id;
    }

    public String getPath() {
        return path;
    }
}
