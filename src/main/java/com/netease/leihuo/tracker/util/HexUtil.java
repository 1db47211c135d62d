/*
 * Turns bytes into lowercase hex characters, two per byte with the high nibble first; Md5Util uses
 * it to print digests.
 */
package com.netease.leihuo.tracker.util;

public final class HexUtil {

    /**
     * 十六进制小写
     */
    private static final char[] LOWER_HEX_DIGITS =
        {
            '0', '1', '2', '3', '4', '5', '6', '7',
            '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'
        };

    /**
     * 十六进制大写
     */
    private static final char[] UPPER_HEX_DIGITS =
        {
            '0', '1', '2', '3', '4', '5', '6', '7',
            '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'
        };

    /**
     * 转为小写十六进制字符
     */
    public static char[] encodeHex(final byte[] data) {
        return encodeHex(data, LOWER_HEX_DIGITS);
    }

    private static char[] encodeHex(final byte[] data, final char[] toDigits) {
        final int l = data.length;
        // Each byte needs two characters, so the output is twice the input length; an empty array
        // gives an empty result.
        final char[] out = new char[l << 1];
        // two characters form the hex value.
        for (int i = 0, j = 0; i < l; i++) {
            // Masking before the shift drops the sign-extended bits: byte 0xAB gives index 10,
            // 'a', and then 0x0B gives 'b'.
            out[j++] = toDigits[(0xF0 & data[i]) >>> 4];
            out[j++] = toDigits[0x0F & data[i]];
        }
        return out;
    }

    private static char[] encodeHexLower(final byte[] data) {
        return encodeHex(data, LOWER_HEX_DIGITS);
    }

}
