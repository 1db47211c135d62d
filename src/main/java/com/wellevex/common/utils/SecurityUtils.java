package com.wellevex.common.utils;

import android.util.Base64;

import com.netease.leihuo.tracker.util.HexUtil;
import com.netease.leihuo.tracker.util.Md5Util;

import java.nio.charset.StandardCharsets;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class SecurityUtils {

    /**
     * Lower-case hex MD5.
     */
    public static String MD5(String text) {
        return Md5Util.md5(text);
    }

    /**
     * Lower-case hex HMAC-SHA256 of data; a null or empty key is used as an empty key.
     */
    public static String HMAC_SHA256(String key, String data) {
        try {
            byte[] keyBytes = key == null ? new byte[0] : key.getBytes(StandardCharsets.UTF_8);
            Mac mac = Mac.getInstance("HmacSHA256");
            // SecretKeySpec refuses an empty array; HMAC pads keys with zero bytes, so one zero byte
            // gives the same result as an empty key.
            mac.init(new SecretKeySpec(keyBytes.length == 0 ? new byte[1] : keyBytes, "HmacSHA256"));
            return new String(HexUtil.encodeHex(mac.doFinal(data.getBytes(StandardCharsets.UTF_8))));
        } catch (Exception e) {
            LogUtils.e("HMAC_SHA256", e);
            return "";
        }
    }

    public static String base64Encode(String text) {
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }
}
