/*
 * Signs a parameter map by MD5-hashing its values, each followed by "|", with the salt appended;
 * keys are not included.
 */
package com.wellevex.platform.util;

import com.wellevex.common.utils.SecurityUtils;

import java.util.Map;

/**
 * 对参数进行签名 生成sign
 */
public class SignUtils {

    public static String sign(String salt, Map<String, ?> params) {

        StringBuilder unSign = new StringBuilder();
        // Value order follows the map's iteration: {a=1, b=x} with salt s hashes "1|x|s" only when
        // a iterates first.
        for (String key : params.keySet()) {
            unSign.append(params.get(key)).append("|");
        }
        unSign.append(salt);
        return SecurityUtils.MD5(unSign.toString());
    }
}
