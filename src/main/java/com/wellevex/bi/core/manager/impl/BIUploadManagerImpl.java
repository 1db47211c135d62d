/*
 * Posts a tag's JSON log to the URL mapped to that tag and reports back through OnUploadCallback.
 * A shared set of in-flight file paths stops a read that overlaps an unfinished upload from being
 * posted; such a call returns without calling the callback. Paths are released when the request
 * answers: after the success callback, or before the failure callback.
 */
package com.wellevex.bi.core.manager.impl;

import android.text.TextUtils;

import com.wellevex.bi.core.manager.BIUploadManager;
import com.wellevex.common.utils.LogUtils;
import com.wellevex.network.HttpUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 上报日志管理器
 */
public class BIUploadManagerImpl implements BIUploadManager {
    private Map<String, String> mTagUrlMap;
    /**
     * Paths of the .log files whose upload has not answered yet. A read that includes one of them
     * is not sent, so no entry goes twice; its files stay for the next trigger.
     */
    private final Set<String> mUploadingPaths = new HashSet<>();

    public BIUploadManagerImpl() {
        mTagUrlMap = new HashMap<>();
    }

    @Override
    public void initTagUrlMap(Map<String, String> tagUrlMap) {
        // Keeps the caller's map instance instead of the one made in the constructor.
        mTagUrlMap = tagUrlMap;
    }

    @Override
    public void uploadLog(final String tag, final List<String> logFilePathList, final String jsonLog, final OnUploadCallback callback) {
        if (mTagUrlMap == null) {
            throw new IllegalStateException("TagUrlMap must be not null!");
        }

        String uploadUrl = mTagUrlMap.get(tag);
        // A missing URL throws IllegalStateException before any path is marked as uploading.
        if (TextUtils.isEmpty(uploadUrl)) {
            throw new IllegalStateException("Upload log url is null!");
        }

        synchronized (mUploadingPaths) {
            // One shared path blocks the whole list. For example, an upload of [a.log] in flight
            // blocks a read of [a.log, b.log], and b.log waits for the next trigger.
            if (!Collections.disjoint(mUploadingPaths, logFilePathList)) {
                LogUtils.d("日志文件正在上传中：" + logFilePathList);
                return;
            }
            mUploadingPaths.addAll(logFilePathList);
        }

        HttpUtils.postRequest(uploadUrl, jsonLog, new HttpUtils.Callback() {
            @Override
            public void onSuccess(String responseBody) {
                LogUtils.d("日志上报成功：" + jsonLog);
                callback.onSuccess(tag, logFilePathList);
                // Because release comes after the success callback, the files are deleted before
                // their paths can be claimed by another read.
                release(logFilePathList);
            }

            @Override
            public void onFailure(int responseCode, String responseBody) {
                LogUtils.d("日志上报失败：" + jsonLog);
                release(logFilePathList);
                callback.onFailure(responseBody);
            }
        });
    }

    private void release(List<String> logFilePathList) {
        synchronized (mUploadingPaths) {
            mUploadingPaths.removeAll(logFilePathList);
        }
    }
}
