/*
 * Tests text against Android's built-in email address pattern.
 */
package com.wellevex.common.utils;

import android.text.TextUtils;
import android.util.Patterns;

public class TextCheckUtils {

    public static boolean isEmail(String text) {
        // Null or empty text returns false.
        return !TextUtils.isEmpty(text) && Patterns.EMAIL_ADDRESS.matcher(text).matches();
    }
}
