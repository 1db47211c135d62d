package com.wellevex.common.utils;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

public class FileUtils {

    /**
     * Returns the content exactly as stored, or null when the file is missing or unreadable.
     */
    public static String readFile(String path) {
        return readFile(new File(path));
    }

    public static String readFile(File file) {
        if (file == null || !file.isFile()) {
            return null;
        }
        try {
            return readStream(new FileInputStream(file));
        } catch (IOException e) {
            LogUtils.e("readFile " + file, e);
            return null;
        }
    }

    /** Reads the stream to its end as UTF-8 text and closes it. */
    public static String readStream(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int n;
            while ((n = in.read(chunk)) != -1) {
                buffer.write(chunk, 0, n);
            }
            return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }

    /**
     * Replaces the file's content, creating missing parent directories.
     */
    public static boolean writeFile(String content, String path) {
        return write(content, path, false);
    }

    /**
     * Appends to the file, creating it and its parent directories when missing.
     */
    public static boolean appendWriteFile(String content, String path) {
        return write(content, path, true);
    }

    private static boolean write(String content, String path, boolean append) {
        File file = new File(path);
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        try {
            FileOutputStream out = new FileOutputStream(file, append);
            try {
                out.write(content.getBytes(StandardCharsets.UTF_8));
            } finally {
                out.close();
            }
            return true;
        } catch (IOException e) {
            LogUtils.e("writeFile " + path, e);
            return false;
        }
    }

    public static boolean deleteFile(String path) {
        File file = new File(path);
        return file.exists() && file.delete();
    }

    /**
     * Loads a Properties file from the app's assets; null when the asset is missing.
     */
    public static Properties readAssetConfig(Context context, String assetName) {
        try {
            InputStream in = context.getAssets().open(assetName);
            try {
                Properties properties = new Properties();
                properties.load(in);
                return properties;
            } finally {
                in.close();
            }
        } catch (IOException e) {
            LogUtils.e("readAssetConfig " + assetName, e);
            return null;
        }
    }
}
