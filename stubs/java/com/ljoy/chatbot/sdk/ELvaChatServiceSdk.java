// Stand-in for the AIHelp (elva) customer-service SDK (com.ljoy.chatbot, not served). init reports success when
// its three keys are present; the screens are not drawn: the last one asked
// for is kept, with the user name, so a run can see what the SDK requested.
package com.ljoy.chatbot.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.HashMap;

public final class ELvaChatServiceSdk {

    public interface OnInitializationCallback {
        void onInitialized();
    }

    private static OnInitializationCallback initCallback;
    private static String userName;
    private static Object[] lastRequest;

    private ELvaChatServiceSdk() {
    }

    public static void setOnInitializedCallback(OnInitializationCallback callback) {
        initCallback = callback;
    }

    public static void init(Activity activity, String appKey, String domain, String appId) {
        if (TextUtils.isEmpty(appKey) || TextUtils.isEmpty(domain) || TextUtils.isEmpty(appId)) {
            return;
        }
        final OnInitializationCallback callback = initCallback;
        if (callback != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.onInitialized();
                }
            });
        }
    }

    public static void setUserName(String name) {
        userName = name;
    }

    public static void showFAQs(String sectionId, String title, HashMap<String, Object> config) {
        lastRequest = new Object[]{"showFAQs", sectionId, title, config};
    }

    public static void showConversation(String title, String description, HashMap<String, Object> config) {
        lastRequest = new Object[]{"showConversation", title, description, config};
    }

    /** For a run to read: the last screen asked for, as {method name, its arguments...}, or null. */
    public static Object[] testLastRequest() {
        return lastRequest;
    }

    /** For a run to read: the user name last set. */
    public static String testUserName() {
        return userName;
    }
}
