/*
 * Stores each tag's entries under baseDir/tag, appending to one writing file whose name carries
 * its entry count (bi_write_log_N.w), so the count survives restarts without a separate counter.
 * Rotation renames the writing file to a millisecond-timestamp .log name and drops the cached
 * name, so the next write starts a new file at count zero. Reading joins every .log file of the
 * tag into one JSON array and passes it, with the file paths, to a callback; the caller deletes
 * those paths after upload.
 */
package com.wellevex.bi.core.manager.impl;

import android.text.TextUtils;

import com.wellevex.bi.core.manager.BIFileManager;
import com.wellevex.common.utils.FileUtils;
import com.wellevex.common.utils.LogUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 文件管理类
 */
public class BIFileManagerImpl implements BIFileManager {
    private static final String PREFIX_WRITE_LOG_FILE_NAME = "bi_write_log_";
    private static final String SUFFIX_WRITE_LOG_FILE_NAME = ".w";
    private static final String SUFFIX_READ_LOG_FILE_NAME = ".log";

    /**
     * Cache from tag to its current writing file name. Rotation clears a tag's entry so that
     * findWriteLogFileName scans the directory again.
     */
    private Map<String, String> mTagWriteLogFileNameMap;
    private String mBIDirPath;

    public BIFileManagerImpl(String baseLogDirPath) {
        mTagWriteLogFileNameMap = new HashMap<>();
        setBaseLogDirPath(baseLogDirPath); //初始化一个目录
    }

    @Override
    public void setBaseLogDirPath(String baseLogDirPath) {
        mBIDirPath = baseLogDirPath;
    }


    /**
     * 把日志写入指定标签的写文件，并返回写文件里的日志条数
     *
     * @param tag  日志标签
     * @param jsonLog 日志内容
     */
    @Override
    public synchronized int writeLog(String tag, String jsonLog) {
        String writeLogFileName = getWriteLogFileName(tag);
        // The count comes from the file name itself, not from the file content.
        int logCount = logCount(writeLogFileName);

        //在日志内容后面加个，
        FileUtils.appendWriteFile(jsonLog + ",", getLogPath(tag, writeLogFileName));
        File nowFile = new File(getLogPath(tag, writeLogFileName));
        String nowLogCount = String.valueOf(logCount);
        String newLogCount = String.valueOf(logCount + 1);
        // Example: bi_write_log_3.w is appended to, renamed to bi_write_log_4.w, and 4 is
        // returned. The return value is logCount + 1 either way, but the cache is updated only
        // when the rename succeeds.
        writeLogFileName = writeLogFileName.replace(nowLogCount, newLogCount);
        File newFile = new File(getLogPath(tag, writeLogFileName));
        if (nowFile.renameTo(newFile)) {
            LogUtils.d("文件名修改成功：" + writeLogFileName);
            mTagWriteLogFileNameMap.put(tag, writeLogFileName);
        }

        return logCount + 1;
    }

    @Override
    public void readUploadLog(String tag, OnReadLogCallback onReadLogCallback) {
        //获得所有要上传的文件列表
        File[] files = getUploadLogFiles(tag);
        // files is null when the tag directory does not exist.
        if (files != null && files.length > 0) {
            //logFilePathList是为了日志上传成功后删除相关文件用的
            List<String> logFilePathList = new ArrayList<>();
            //拼接读出的文本内容
            StringBuilder contentSb = new StringBuilder("[");

            for (int i = 0; i < files.length; ++i) {
                //保存日志文件路径
                logFilePathList.add(files[i].getPath());

                //读取文件里的文本日志内容
                String logContent = FileUtils.readFile(files[i]);
                contentSb.append(logContent);
                if (i != files.length - 1) {
                    //加个，
                    contentSb.append(",");
                }
                // Removes the last character after each file. With files holding "a,b," and "c,",
                // the first pass gives "[a,b,," and then "[a,b,"; the last gives "[a,b,c," and
                // then "[a,b,c". The closing bracket makes "[a,b,c]".
                contentSb.deleteCharAt(contentSb.length() - 1);
            }

            //拼接成完整的Json
            contentSb.append("]");
            try {
                // On JSONException the callback is not called this time; the files whose entries
                // do not parse on their own can never be sent, so they are deleted and the rest
                // are read again.
                JSONArray jsonArray = new JSONArray(contentSb.toString());
                LogUtils.d(jsonArray.toString());
                // The array is serialized again, so the callback gets normalized JSON rather than
                // the raw joined text.
                onReadLogCallback.onReadLogResult(tag, jsonArray.toString(), logFilePathList);
            } catch (JSONException e) {
                e.printStackTrace();
                boolean deleted = false;
                for (File logFile : files) {
                    if (!isValidLogFile(logFile) && logFile.delete()) {
                        LogUtils.e("Deleted unreadable log file " + logFile);
                        deleted = true;
                    }
                }
                if (deleted) {
                    // The retry happens only if at least one file was deleted. A parse failure
                    // where every file is valid on its own ends here with no callback.
                    readUploadLog(tag, onReadLogCallback);
                }
            }
        } else {
            // An empty string and a null list mean nothing is pending; BILogClient checks for the
            // empty string before uploading.
            onReadLogCallback.onReadLogResult(tag, "", null);
        }
    }

    /**
     * A .log file holds entries as "a,b,"; it is valid when they parse as a JSON array.
     */
    private boolean isValidLogFile(File logFile) {
        String logContent = FileUtils.readFile(logFile);
        if (TextUtils.isEmpty(logContent)) {
            return false;
        }
        try {
            // Drops the trailing comma before wrapping, so "a,b," becomes "[a,b]". Empty or
            // missing content counts as invalid, so the caller's loop deletes such a file.
            new JSONArray("[" + logContent.substring(0, logContent.length() - 1) + "]");
            return true;
        } catch (JSONException e) {
            return false;
        }
    }

    @Override
    public void deleteLogFile(List<String> logFilePathList) {
        // A null list is ignored, which matches the null list readUploadLog passes when there are
        // no files.
        if (logFilePathList != null) {
            for (String logFilePath : logFilePathList) {
                FileUtils.deleteFile(logFilePath);
            }
        }
    }

    /**
     * 获取需要上传的Log文件列表
     *
     * @param tag
     * @return
     */
    public File[] getUploadLogFiles(String tag) {
        // An empty file name makes getLogPath return the tag directory itself, with a trailing
        // separator.
        File file = new File(getLogPath(tag, ""));
        if (file.exists()) {
            return file.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    return filename.endsWith(SUFFIX_READ_LOG_FILE_NAME);
                }
            });
        }
        return null;
    }

    /**
     * 获取写文件名
     *
     * @return
     */
    private String getWriteLogFileName(String tag) {
        String writeLogFileName = mTagWriteLogFileNameMap.get(tag);
        // A cached empty string is treated as missing, and the directory is scanned again.
        if (!TextUtils.isEmpty(writeLogFileName)) {
            return writeLogFileName;
        } else {
            writeLogFileName = findWriteLogFileName(tag);
        }
        mTagWriteLogFileNameMap.put(tag, writeLogFileName);
        return writeLogFileName;
    }


    /**
     * 设备原本持久化文件里可能有已存在的写文件以及以.log结尾的读文件，
     * 所以需要在已存在的文件列表中找出以.w结尾的写文件来
     *
     * @param tag
     */
    private String findWriteLogFileName(String tag) {
        // Creates the tag directory on first use so that later appends and renames have a parent.
        // A missing directory and a directory with no .w file both yield the count-zero name.
        File file = new File(mBIDirPath + File.separator + tag);
        if (!file.exists()) {
            String result = PREFIX_WRITE_LOG_FILE_NAME + 0 + SUFFIX_WRITE_LOG_FILE_NAME;
            LogUtils.d("第一次创建目录，直接返回默认路径：" + result);
            file.mkdirs();
            return result;
        }

        File[] files = file.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                return filename.endsWith(SUFFIX_WRITE_LOG_FILE_NAME);
            }
        });

        if (files != null && files.length > 0) {
            //写文件只能有一个，多个就有点问题，但是也只取第一个
            LogUtils.d("找到当前写日志的文件路径：" + files[0]);
            return files[0].getName();
        } else {
            String result = PREFIX_WRITE_LOG_FILE_NAME + 0 + SUFFIX_WRITE_LOG_FILE_NAME;
            LogUtils.d("找不到以.w结尾的文件，直接返回默认路径：" + result);
            return result;
        }
    }

    /**
     * 获取当前写文件名里的日志条数
     *
     * @param writeLogFileName
     * @return
     */
    private int logCount(String writeLogFileName) {
        // Example: bi_write_log_12.w strips to "12" and parses to 12. A name that does not parse
        // yields 0.
        int logCount = 0;
        try {
            logCount = Integer.parseInt(writeLogFileName
                    .replace(PREFIX_WRITE_LOG_FILE_NAME, "")
                    .replace(SUFFIX_WRITE_LOG_FILE_NAME, ""));
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return logCount;
    }

    /**
     * 获取日志文件的路径
     *
     * @param tag
     * @param logFileName
     * @return
     */
    private String getLogPath(String tag, String logFileName) {
        return mBIDirPath + File.separator + tag + File.separator + logFileName;
    }

    /**
     * 把正在写的日志文件改成读取文件
     *
     * @param tag
     */
    @Override
    public void changeWritingFileToReadState(String tag) {
        String writingFileName = getWriteLogFileName(tag);
        File writingFile = new File(getLogPath(tag, writingFileName));
        // The read file is named by the current time in milliseconds plus .log.
        File logFile = new File(getLogPath(tag, System.currentTimeMillis() + SUFFIX_READ_LOG_FILE_NAME));

        // When no writing file exists, the rename fails and the cached name is kept. On success
        // the cache entry is removed, so the next write scans the directory and, finding no .w
        // file, starts at bi_write_log_0.w.
        if (writingFile.renameTo(logFile)) {
            LogUtils.d("LogFile rename [" + writingFileName + "] => [" + logFile.getName() + "]");
            mTagWriteLogFileNameMap.remove(tag);
        }
    }
}
