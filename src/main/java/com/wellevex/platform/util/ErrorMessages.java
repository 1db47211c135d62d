/*
 * Maps numeric error codes to localized messages, falling back to the caller's default message for
 * any other code.
 */
package com.wellevex.platform.util;

import com.wellevex.platform.R;

/**
 * Error message helper.
 */
public class ErrorMessages {

    public static String getErrorMessage(int code, String defaultMessage){
        String message = defaultMessage;

        // For example, 213 yields the account-not-exist string, while 500 returns defaultMessage
        // unchanged, even if it is null.
        switch (code) {
            case 220:
                message = StringResolver.getInstance().getString(R.string.wellevex_verify_code_fail);
                break;
            case 212:
                // Lowercased with the device's default locale.
                message = StringResolver.getInstance().getString(R.string.wellevex_already_registered).toLowerCase();
                break;
            case 213:
                message = StringResolver.getInstance().getString(R.string.wellevex_account_not_exist);
                break;
            case 214:
                message = StringResolver.getInstance().getString(R.string.wellevex_account_or_password_error);
                break;
            case 232:
                message = StringResolver.getInstance().getString(R.string.wellevex_reset_fail_can_not_use_old_password);
                break;
        }

        return message;
    }
}
