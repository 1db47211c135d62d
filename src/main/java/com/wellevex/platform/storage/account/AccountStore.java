/*
 * Keeps one process-wide instance that stores a single account name in shared preferences under
 * one key; init must run before setUserName or getSavedAccount, because both pass the context it
 * sets.
 */
package com.wellevex.platform.storage.account;

import android.content.Context;

import com.wellevex.common.utils.SpUtils;

/**
 * The account name of the last successful login, offered by the login screen next time.
 */
public class AccountStore {
    private static final String KEY_ACCOUNT = "wellevex_account";
    private static AccountStore instance;
    private Context context;

    public static AccountStore getInstance() {
        if (instance == null) {
            synchronized (AccountStore.class) {
                if (instance == null) {
                    instance = new AccountStore();
                }
            }
        }
        return instance;
    }

    private AccountStore() {
    }

    public void init(Context context) {
        // Holds the application context, so the long-lived singleton does not keep an activity
        // alive.
        this.context = context.getApplicationContext();
    }

    public void setUserName(String userName) {
        SpUtils.putString(context, KEY_ACCOUNT, userName);
    }

    public String getSavedAccount() {
        return SpUtils.getString(context, KEY_ACCOUNT);
    }
}
