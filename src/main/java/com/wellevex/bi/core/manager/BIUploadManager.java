/*
 * Contract for posting a tag's JSON log to its configured URL, reporting success with the uploaded
 * file paths or failure with an error.
 */
package com.wellevex.bi.core.manager;

import java.util.List;
import java.util.Map;

/**
 * 上传日志管理器
 */
public interface BIUploadManager {
    void initTagUrlMap(Map<String, String> tagUrlMap);

    void uploadLog(String tag, List<String> logFilePathList, String jsonLog, OnUploadCallback callback);

    interface OnUploadCallback {
        void onSuccess(String tag, List<String> logFilePathList);

        void onFailure(String error);
    }
}
