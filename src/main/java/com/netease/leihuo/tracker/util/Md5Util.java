/*
 * Hashes a string with MD5 into 32 lowercase hex characters, returning null for null input or a
 * digest failure; md5OrDefault replaces either null with the caller's value.
 */
package com.netease.leihuo.tracker.util;

import java.security.MessageDigest;

public final class Md5Util {

    public static String md5(String pString) {
        if (pString == null) {
            return null;
        }
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset, so the hash of non-ASCII input depends
            // on that charset.
            byte[] messageDigest = md5.digest(pString.getBytes());
            return new String(HexUtil.encodeHex(messageDigest));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String md5OrDefault(String str, String pDefault) {
        String result = null;
        if (str != null) {
            result = md5(str);
        }
        if (result == null) {
            result = pDefault;
        }
        return result;
    }
}
