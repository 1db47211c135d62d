// Stand-in for Sentry for Android 2.x (io.sentry:sentry-android-core, not served): SentryAndroidOptions.
package io.sentry.android.core;

import io.sentry.core.SentryOptions;

public class SentryAndroidOptions extends SentryOptions {
}
