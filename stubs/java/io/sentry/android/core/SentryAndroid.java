// Stand-in for Sentry for Android 2.x (io.sentry:sentry-android-core, not served): SentryAndroid, the manual init.
package io.sentry.android.core;

import android.content.Context;

import io.sentry.core.Sentry;

public final class SentryAndroid {
    private SentryAndroid() {
    }

    public static void init(Context context, Sentry.OptionsConfiguration<SentryAndroidOptions> configuration) {
        SentryAndroidOptions options = new SentryAndroidOptions();
        configuration.configure(options);
        Sentry.init(options);
    }
}
