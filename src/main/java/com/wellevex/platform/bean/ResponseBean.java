/*
 * Parses a server reply of status, msg and data into a bean, and isSuccess compares the status
 * with CODE_SUCCESS. Empty or unparsable input still returns a bean with status 0, so isSuccess is
 * false for it.
 */
package com.wellevex.platform.bean;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ResponseBean {
    /**
     * This field is static and not final, so assigning it anywhere changes what isSuccess accepts
     * for every instance.
     */
    public static int CODE_SUCCESS = 200;
    private int status;
    private String msg;
    private JSONObject data;

    public static ResponseBean format(String json) {
        ResponseBean response = new ResponseBean();
        if (TextUtils.isEmpty(json)) {
            return response;
        }
        try {
            JSONObject jsonObject = new JSONObject(json);
            response.status = jsonObject.optInt("status");
            response.msg = jsonObject.optString("msg");
            // optJSONObject gives null when data is missing or not an object, so callers must
            // check getData for null.
            response.data = jsonObject.optJSONObject("data");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return response;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public JSONObject getData() {
        return data;
    }

    public void setData(JSONObject data) {
        this.data = data;
    }

    public boolean isSuccess() {
        return status == CODE_SUCCESS;
    }
}
