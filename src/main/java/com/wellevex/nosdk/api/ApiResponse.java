/*
 * Turns a server reply into a code, message and result object read from keys "c", "d" and "r".
 * parse is the only place these fields are filled, and isSuccess treats code 0 as success.
 */
package com.wellevex.nosdk.api;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 接口返回的数据
 *  c：错误码
 *  d：错误信息
 *  r：返回数据
 */
public class ApiResponse {
    private String key;
    private int code = -1;
    private String message;
    private String detail;
    private JSONObject result;

    /**
     * Returns null for empty input or for text that isn't a JSON object. Absent keys don't throw,
     * so a reply without "c" gets code 0.
     */
    public static ApiResponse parse(String response) {
        if (TextUtils.isEmpty(response)) {
            return null;
        }
        ApiResponse info = new ApiResponse();
        try {
            JSONObject responseObject = new JSONObject(response);
            info.key = responseObject.optString("a");
            info.code = responseObject.optInt("c");
            info.message = responseObject.optString("d");
            info.detail = responseObject.optString("e");
            info.result = responseObject.optJSONObject("r");

        } catch (JSONException e) {
            e.printStackTrace();
            info = null;
        }

        return info;
    }

    public boolean isSuccess() {
        return code == 0;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public JSONObject getResult() {
        return result;
    }

}
