/*
 * Process-wide BI log writer that merges common parameters with per-event extras into one JSON
 * string and hands it to a BILogClient under the sdk or game type. init reads
 * assets/omni_bi_config to build one upload URL per type, registers the client for app lifecycle,
 * loads the device base parameters and starts the client's scheduled work. logSdk and logGame both
 * go through writeLog and buildJson, so every record carries the common map, log_type and
 * log_time.
 */
package com.wellevex.nosdk.analytics;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import com.wellevex.bi.core.BILogClient;
import com.wellevex.common.utils.FileUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class BiLogWriter {
    /**
     * volatile so the double-checked locking in getInstance publishes a fully built instance.
     */
    private static volatile BiLogWriter instance;
    private BILogClient client;
    private Map<String, Object> commonParams;

    public static BiLogWriter getInstance() {
        if (instance == null) {
            synchronized (BiLogWriter.class) {
                if (instance == null) {
                    instance = new BiLogWriter();
                }
            }
        }
        return instance;
    }

    private BiLogWriter() {
        client = new BILogClient();
    }

    public void init(Application context, String gameAction) {
        // The config map is built before client.init runs, so a missing asset or an empty
        // base_upload_url throws IllegalStateException and the client is never initialised.
        client.init(context.getExternalFilesDir("OmniBILog").getPath(),
                buildLogConfig(context, gameAction),
                10,
                TimeUnit.SECONDS);
        client.watchAppLifecycleState(context);

        // Assigns a new map rather than merging, so common params put before init are discarded;
        // AnalyticsFacade adds its own only after this call.
        commonParams = ParamBuilder.buildBaseParams(context);

        client.startScheduled();
    }

    /**
     * 构建config
     * assets > omni_bi_config ：key = base_upload_url
     * key = sdk_action （默认值 = sdk.demo）
     */
    private Map<String, String> buildLogConfig(Context context, String gameAction) {
        Properties config = FileUtils.readAssetConfig(context, "omni_bi_config");
        if (config == null) {
            throw new IllegalStateException("Miss assets/omni_bi_config file!");
        }

        // The system property wellevex.bi.url points the upload at another collector (the stand-in server in tests).
        String prefixUrl = System.getProperty("wellevex.bi.url", config.getProperty("base_upload_url"));
        String sdkAction = config.getProperty("sdk_action", "sdk.demo");


        if (TextUtils.isEmpty(prefixUrl)) {
            throw new IllegalStateException("base_upload_url is null, please check assets/omni_bi_config file!");
        }

        // Prefix and action are joined with no separator: a prefix "P/" with the default action
        // gives "P/sdk.demo", so the configured base URL must carry its own trailing separator.
        Map<String, String> map = new HashMap<>();

        //拼接sdk的action
        map.put("sdk", prefixUrl + sdkAction);

        //拼接游戏的action
        map.put("game", prefixUrl + gameAction);

        return map;
    }

    public void putAllCommonParams(Map<String,Object> params) {
        if (commonParams == null) {
            commonParams = new HashMap<>();
        }
        commonParams.putAll(params);
    }

    public void putCommonParam(String key, Object val) {
        if (commonParams == null) {
            commonParams = new HashMap<>();
        }
        commonParams.put(key, val);
    }

    /**
     * 写入文件
     *
     * @param bizName      业务名
     * @param extras       扩展字段
     * @param immediately  是否立即将缓存写入文件
     */
    private void writeLog(String logType, String bizName, Map<String, Object> extras, boolean immediately) {
        client.writeLog(logType, buildJson(bizName, extras), immediately);
    }

    /**
     * Later puts win: extras override common params, and log_type and log_time always override
     * both, so an extras key "log_type" is replaced by bizName.
     */
    private String buildJson(String bizName, Map<String, Object> extras) {
        Map<String, Object> map = new HashMap<>();
        if (commonParams != null) {
            map.putAll(commonParams);
        }
        if (extras != null) {
            map.putAll(extras);
        }
        map.put("log_type", bizName);
        map.put("log_time", currentTimestamp());
        return new JSONObject(map).toString();
    }

    private String currentTimestamp() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Times are written in UTC as yyyy-MM-dd HH:mm:ss whatever the device zone; a new
        // formatter per call means no SimpleDateFormat is shared between threads.
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT+0"));
        return dateFormat.format(new Date());
    }

    /**
     * BI的sdk日志
     *
     * @param bizName      业务名
     * @param extras       扩展字段
     * @param immediately  是否立即将缓存写入文件
     */
    public void logSdk(String bizName, Map<String, Object> extras, boolean immediately) {
        writeLog("sdk", bizName, extras, immediately);
    }

    public void logGame(String bizName, Map<String, Object> extras, boolean immediately) {
        writeLog("game", bizName, extras, immediately);
    }
}
