package com.netease.leihuo.tracker.meta;

/**
 * A row of the Config table; field names equal the column names.
 */
public class Config {
    private int id;
    private String key;
    private String value;

    public String getValue() {
        return value;
    }
}
