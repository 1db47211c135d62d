/*
 * Holds the outcome of one request: a status code with the response text, or the exception that
 * stopped it, with status 0 and null content.
 */
package com.netease.leihuo.tracker.net;

public final class HttpResponse {
    public int statusCode;
    public String content;
    public Exception exception;

    /**
     * Leaves the status at 0 and both references null.
     */
    public HttpResponse() {
    }

    public HttpResponse(int status, String content) {
        this(status, content, null);
    }
    private HttpResponse(int statusCode, String content, Exception exception) {
        this.statusCode = statusCode;
        this.content = content;
        this.exception = exception;
    }

    public HttpResponse(Exception exception) {
        this(0, null, exception);
    }

    private int getStatusCode() {
        return this.statusCode;
    }

    private void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    private void setException(Exception exception) {
        this.exception = exception;
    }

    private void setContent(String content) {
        this.content = content;
    }

    private String getContent() {
        return this.content;
    }

    private Exception getException() {
        return this.exception;
    }

    @Override
    public final String toString() {
        // super.hashCode() is Object's identity hash, so instances with equal fields still print
        // differently.
        return String.format("code:%s,content:%s,exception:%s,hash:%s", this.statusCode, this.content, this.exception, super.hashCode());
    }
}
