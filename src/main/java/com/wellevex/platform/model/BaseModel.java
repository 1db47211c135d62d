/*
 * Shared base for the account API models. At construction it keeps the application context and
 * reads APP_ID and APP_SECRET from the manifest meta-data. It also supplies the API host and signs
 * parameter maps with the secret after sorting them by key.
 */
package com.wellevex.platform.model;

import android.content.Context;

import com.wellevex.common.utils.ManifestUtils;
import com.wellevex.common.utils.MapUtils;
import com.wellevex.platform.util.SignUtils;

import java.util.Map;

public abstract class BaseModel {
    protected Context context;
    protected String appId;
    protected String appSecret;

    BaseModel(Context context) {
        loadManifestConfig(context);
    }

    private void loadManifestConfig(Context context) {
        // The application context is kept, so a model does not hold on to an Activity.
        this.context = context.getApplicationContext();
        this.appId = ManifestUtils.getApplicationMetaDataStringValue(context, "com.wellevex.platform.APP_ID");
        this.appSecret = ManifestUtils.getApplicationMetaDataStringValue(context, "com.wellevex.platform.APP_SECRET");
    }

    /**
     * Account API host: the system property wellevex.platform.url, defaulting to the code's host.
     */
    static String host() {
        return System.getProperty("wellevex.platform.url", "https://auth.account-host.example");
    }

    protected String sign(Map<String, Object> params) {
        return SignUtils.sign(appSecret, MapUtils.sortByKey(params));
    }
}
