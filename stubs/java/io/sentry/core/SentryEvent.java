// Stand-in for Sentry for Android 2.x (io.sentry:sentry-core, not served): SentryEvent.
package io.sentry.core;

import io.sentry.core.protocol.User;

public class SentryEvent {
    private String environment;
    private User user;

    public String getEnvironment() {
        return environment;
    }

    public void setEnvironment(String environment) {
        this.environment = environment;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }
}
