/*
 * Maps each kind of request body to the MIME string that HttpRequest sends as its Content-Type
 * header.
 */
package com.netease.leihuo.tracker.net;

public enum ContentType {
    APPLICATION_JSON("application/json"),
    MULTIPART_FORM_DATA_VALUE("multipart/form-data"),
    APPLICATION_FORM_URLENCODED_VALUE("application/x-www-form-urlencoded"),
    TEXT_PLAIN("text/plain");

    String value;

    ContentType(String value) {
        this.value = value;
    }

    private String getValue() {
        return value;
    }
}
