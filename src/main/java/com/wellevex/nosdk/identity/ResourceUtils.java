package com.wellevex.nosdk.identity;

import android.content.Context;
import android.content.res.Configuration;

import com.wellevex.nosdk.OmniSdkApiManager;

import java.util.Locale;

/**
 * Reads the SDK's strings in the language the game has set, whatever the device's language is.
 */
public class ResourceUtils {
    private static Context localizedContext;

    /**
     * Keeps a copy of the context whose configuration carries the locale.
     */
    public static void setLocale(Context context, Locale locale) {
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(locale);
        localizedContext = context.getApplicationContext().createConfigurationContext(configuration);
    }

    /**
     * Before any setLocale, the string comes in the app's own language.
     */
    public static String getString(int resId) {
        Context context = localizedContext != null ? localizedContext : OmniSdkApiManager.getInstance().getAppContext();
        return context == null ? "" : context.getString(resId);
    }
}
