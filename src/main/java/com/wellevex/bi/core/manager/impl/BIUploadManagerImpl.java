package com.wellevex.bi.core.manager.impl;

import android.text.TextUtils;

import com.wellevex.bi.core.manager.BIUploadManager;
import com.wellevex.common.utils.LogUtils;
import com.wellevex.network.HttpUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 上报日志管理器
 */
public class BIUploadManagerImpl implements BIUploadManager {
    private Map<String, String> mTagUrlMap;

    public BIUploadManagerImpl() {
        mTagUrlMap = new HashMap<>();
    }

    @Override
    public void initTagUrlMap(Map<String, String> tagUrlMap) {
        // Keeps the caller's map itself, not a copy. A null map makes uploadLog throw.
        mTagUrlMap = tagUrlMap;
    }

    @Override
    public void uploadLog(final String tag, final List<String> logFilePathList, final String jsonLog, final OnUploadCallback callback) {
        if (mTagUrlMap == null) {
            throw new IllegalStateException("TagUrlMap must be not null!");
        }

        // Throws synchronously for a tag without a URL, inside the caller's read callback.
        String uploadUrl = mTagUrlMap.get(tag);
        if (TextUtils.isEmpty(uploadUrl)) {
            throw new IllegalStateException("Upload log url is null!");
        }

        HttpUtils.postRequest(uploadUrl, jsonLog, new HttpUtils.Callback() {
            @Override
            public void onSuccess(String responseBody) {
                LogUtils.d("日志上报成功：" + jsonLog);
                callback.onSuccess(tag, logFilePathList);
            }

            @Override
            public void onFailure(int responseCode, String responseBody) {
                LogUtils.d("日志上报失败：" + jsonLog);
                // Only the response body is passed on; the response code is dropped.
                callback.onFailure(responseBody);
            }
        });
    }
}
