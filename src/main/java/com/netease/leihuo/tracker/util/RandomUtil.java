/*
 * Builds a random string of the given length from uppercase letters and digits.
 */
package com.netease.leihuo.tracker.util;

public final class RandomUtil {

    /**
     * 数字 + 大写字母
     */
    private static final String ALPHANUMERIC_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";

    public static String randomString(int length) {
        final StringBuilder sb = new StringBuilder();
        while (length-- != 0) {
            // Math.random is below 1, so the index falls in 0..35.
            int character = (int) (Math.random() * ALPHANUMERIC_CHARS.length());
            sb.append(ALPHANUMERIC_CHARS.charAt(character));
        }
        return sb.toString();
    }
}
