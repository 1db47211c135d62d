package com.wellevex.bi.core.manager;

import java.util.List;

/**
 * Stores log entries per tag in one writing file and hands renamed read files over for upload.
 */
public interface BIFileManager {
    void setBaseLogDirPath(String baseLogDirPath);

    /**
     * 写日志，并返回当前写文件的日志条数
     *
     * @param tag
     * @param log
     * @return
     */
    int writeLog(String tag, String log);

    /**
     * 读要上传的日志，并返回要上传的日志内容和日志文件path
     *
     * @param tag
     * @param onReadLogCallback
     */
    void readUploadLog(String tag, OnReadLogCallback onReadLogCallback);

    /**
     * log is empty and logFilePathList is null when the tag has no files to upload.
     */
    interface OnReadLogCallback {
        void onReadLogResult(String tag, String log, List<String> logFilePathList);
    }

    /**
     * 删除文件
     *
     * @param logFilePathList
     */
    void deleteLogFile(List<String> logFilePathList);

    /**
     * 把正在写的日志文件改成读取文件
     *
     * @param tag
     */
    void changeWritingFileToReadState(String tag);
}
