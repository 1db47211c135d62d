// Stand-in for Sentry for Android 2.x (io.sentry:sentry-core, not served): SentryOptions.
package io.sentry.core;

public class SentryOptions {
    private BeforeSendCallback beforeSend;

    public BeforeSendCallback getBeforeSend() {
        return beforeSend;
    }

    public void setBeforeSend(BeforeSendCallback beforeSend) {
        this.beforeSend = beforeSend;
    }

    /** Sees each event before it is sent; returns the event to send, or null to drop it. */
    public interface BeforeSendCallback {
        SentryEvent execute(SentryEvent event, Object hint);
    }
}
