package com.wellevex.platform.util;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

/**
 * Resolves the platform's texts in the language the game set, not the device's: setLocale keeps a
 * context configured with that locale.
 */
public class StringResolver {
    private static StringResolver instance;
    private Context localeContext;

    public static StringResolver getInstance() {
        if (instance == null) {
            synchronized (StringResolver.class) {
                if (instance == null) {
                    instance = new StringResolver();
                }
            }
        }
        return instance;
    }

    private StringResolver() {
    }

    public void setLocale(Context context, Locale locale) {
        Configuration config = new Configuration(context.getResources().getConfiguration());
        config.setLocale(locale);
        localeContext = context.createConfigurationContext(config);
    }

    public String getString(int resId) {
        return localeContext.getResources().getString(resId);
    }
}
