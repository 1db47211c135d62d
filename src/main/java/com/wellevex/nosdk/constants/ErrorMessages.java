/*
 * Maps an error code to a message for the user. Grouped codes share one fixed or localized string,
 * and any other code falls back to detailMessage.
 */
package com.wellevex.nosdk.constants;

import com.wellevex.nosdk.R;
import com.wellevex.nosdk.identity.ResourceUtils;

/**
 * 根据错误码返回特定的错误提示信息
 */
public class ErrorMessages {

    public static String getErrorMessage(int errorCode, String detailMessage) {
        // For example, 300001 returns the localized create-order failure text, while an unlisted
        // code returns detailMessage as given, even if it is null.
        switch (errorCode) {
            case 100000:
            case 100001:
                return "请检查GameID和GameKey是否正确！";
            case 200001:
            case 200002:
            case 200003:
                return "渠道验证token失败";
            case 300000:
            case 300001:
                return ResourceUtils.getString(R.string.n_sdk_create_order_fail);
            case 300003:
                return ResourceUtils.getString(R.string.n_sdk_product_not_exist);
        }

        return detailMessage;
    }
}
