// Stand-in for Sentry for Android 2.x (io.sentry:sentry-core, not served): the user attached to events.
package io.sentry.core.protocol;

public class User {
    private String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
