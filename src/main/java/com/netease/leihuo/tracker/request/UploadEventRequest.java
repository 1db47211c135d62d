/*
 * Builds an encrypted POST to a URL given by the caller; its text body is the event map serialized
 * to JSON and passed through EncryptUtil.aesEncrypt.
 */
package com.netease.leihuo.tracker.request;

import com.netease.leihuo.tracker.json.JsonUtil;
import com.netease.leihuo.tracker.net.ContentType;
import com.netease.leihuo.tracker.net.HttpMethod;
import com.netease.leihuo.tracker.net.HttpRequest;
import com.netease.leihuo.tracker.util.EncryptUtil;

import java.util.HashMap;
import java.util.Map;

public final class UploadEventRequest extends HttpRequest {

    private static final String REQUEST_TAG = "UploadEventRequest";

    public UploadEventRequest(String url, Map<String, Object> data, Callback callback) {
        super(url, callback);
        // A null map is replaced by an empty one, so the body still holds the encrypted JSON of an
        // empty object.
        if (data == null) {
            data = new HashMap<>();
        }
        this.method = HttpMethod.POST;
        this.contentType = ContentType.TEXT_PLAIN;
        this.body = EncryptUtil.aesEncrypt(JsonUtil.toJson(data));
    }
}
