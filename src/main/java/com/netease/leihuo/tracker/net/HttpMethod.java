/*
 * HTTP verbs whose names HttpRequest passes directly as the connection's request method.
 */
package com.netease.leihuo.tracker.net;

public enum HttpMethod {
    GET, POST, PUT, DELETE
}
