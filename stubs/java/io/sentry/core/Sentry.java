// Stand-in for Sentry for Android 2.x (io.sentry:sentry-core, not served): the static Sentry API. It keeps the
// options given at init and the current user; a captured event gets the user, goes through beforeSend, and the
// event that would be sent is kept (nothing leaves the machine) so a run can see it.
package io.sentry.core;

import io.sentry.core.protocol.User;

public final class Sentry {
    private static SentryOptions options;
    private static User user;
    private static SentryEvent lastSent;

    private Sentry() {
    }

    /** Fills in options for an init. */
    public interface OptionsConfiguration<T extends SentryOptions> {
        void configure(T options);
    }

    public static synchronized void init(SentryOptions sentryOptions) {
        options = sentryOptions;
    }

    public static synchronized void setUser(User sentryUser) {
        user = sentryUser;
    }

    public static synchronized void captureEvent(SentryEvent event) {
        if (options == null) {
            return;
        }
        if (event.getUser() == null) {
            event.setUser(user);
        }
        SentryOptions.BeforeSendCallback beforeSend = options.getBeforeSend();
        SentryEvent toSend = beforeSend != null ? beforeSend.execute(event, null) : event;
        if (toSend != null) {
            lastSent = toSend;
        }
    }

    /** For a run to read: the last event that would have been sent, or null. */
    public static synchronized SentryEvent testLastSentEvent() {
        return lastSent;
    }
}
