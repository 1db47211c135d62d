/*
 * Builds the parameter maps for analytics events: a step id for multi-step flows, or an action
 * with a result code and message. Each call returns a new, mutable HashMap.
 */
package com.wellevex.platform.bi;

import java.util.HashMap;
import java.util.Map;

public class BiParams {
    public static Map<String, Object> stepParams(int step) {
        Map<String, Object> params = new HashMap<>();
        // ForgetPasswordPresenter passes steps 1 to 4 through here.
        params.put("stepid", step);
        return params;
    }

    public static Map<String, Object> actionParams(String action, int code, String msg) {
        Map<String, Object> params = new HashMap<>();
        params.put("action", action);
        params.put("code", code);
        params.put("msg", msg);
        return params;
    }
}
