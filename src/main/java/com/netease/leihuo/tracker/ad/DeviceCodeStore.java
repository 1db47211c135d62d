/*
 * Produces a persistent device code and mirrors it in two stores, a dc.dat file under external
 * storage and a config entry, so either copy can restore the other. getDeviceCode prefers the
 * file, then the config. It generates a new code only when both are empty, and writes the result
 * back to whichever store lacked it.
 */
package com.netease.leihuo.tracker.ad;

import android.os.Environment;

import com.netease.leihuo.tracker.database.ConfigDao;
import com.netease.leihuo.tracker.util.Md5Util;
import com.netease.leihuo.tracker.util.RandomUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public final class DeviceCodeStore {
    private static final String KEY = "dc_key";
    private static final String DIR_PATH = "/ExampleVendor/tracker/";
    private static final String FILE_NAME = "dc.dat";
    /**
     * Returned as-is by getDeviceCode when non-null; reset clears it to null.
     */
    private static volatile String cachedCode;

    public static String getDeviceCode(boolean regenerate) {
        // A regenerated code is returned without being stored, so the next call without regenerate
        // still yields the stored code.
        if (regenerate) {
            return generateCode();
        }
        if (cachedCode != null) {
            return cachedCode;
        }
        String fromFile = readFromFile();
        // The file wins over config: a non-blank first line is copied into config and overwrites
        // any different value there. After reset the file is empty and readLine yields null.
        // Config is also empty then, so a new code is generated.
        if (fromFile != null && fromFile.trim().length() > 0) {
            saveToConfig(fromFile);
            return fromFile;
        }
        String fromConfig = ConfigDao.getValue(KEY);
        if (fromConfig != null && fromConfig.length() != 0) {
            writeToFile(fromConfig);
            return fromConfig;
        }
        String newCode = generateCode();
        writeToFile(newCode);
        saveToConfig(newCode);
        return newCode;
    }

    private static void reset() {
        cachedCode = null;
        writeToFile("");
        ConfigDao.putValue(KEY, "");
    }

    private static void saveToConfig(String code) {
        ConfigDao.putValue(KEY, code);
    }

    /**
     * Reads only the first line; returns null when storage or the file is unavailable or the read
     * throws.
     */
    private static String readFromFile() {
        BufferedReader br = null;
        try {
            File sdcard = Environment.getExternalStorageDirectory();
            if (sdcard == null || !sdcard.exists() || !sdcard.canRead()) {
                return null;
            }
            String path = sdcard.getAbsolutePath() + DIR_PATH + FILE_NAME;
            File file = new File(path);
            if (!file.exists() || !file.canRead()) {
                return null;
            }
            br = new BufferedReader(new FileReader(file));
            return br.readLine();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * FileWriter truncates, so the file holds only the latest code; failures, including storage
     * without write access, are only printed.
     */
    private static void writeToFile(String code) {
        BufferedWriter bw = null;
        try {
            File sdcard = Environment.getExternalStorageDirectory();
            if (sdcard == null || !sdcard.exists() || !sdcard.canRead()) {
                return;
            }
            String dirPath = sdcard.getAbsolutePath() + DIR_PATH;
            File dir = new File(dirPath);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            File file = new File(dir.getAbsolutePath(), FILE_NAME);
            if (!file.exists()) {
                file.createNewFile();
            }
            bw = new BufferedWriter(new FileWriter(file));
            bw.write(code);
            bw.flush();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (bw != null) {
                try {
                    bw.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private static String generateCode() {
        // Combines sixteen random characters with the current millisecond time and hashes the
        // result with Md5Util, passing the current time string as its second argument.
        String base = RandomUtil.randomString(16) + System.currentTimeMillis();
        return Md5Util.md5OrDefault(base, String.valueOf(System.currentTimeMillis()));
    }
}
