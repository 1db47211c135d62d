/*
 * Keeps objects in one static concurrent map shared by the whole process, so every subclass such
 * as DefaultMemoryDao sees the same entries and nothing survives a restart.
 */
package com.netease.leihuo.tracker.database;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@SuppressWarnings("WeakerAccess")
public class MemoryDao {
    private static final String TAG = "MemoryDao";

    private static final Map<String, Object> CACHE = new ConcurrentHashMap<>();

    private static <T> T get(String key) {
        if (key == null) {
            return null;
        }
        return (T) CACHE.get(key);
    }

    /**
     * ConcurrentHashMap rejects null keys and values, so such pairs are skipped.
     */
    private static void put(String key, Object value) {
        if (key == null || value == null) {
            new StringBuilder("key:").append(key).append(",value:").append(value).append(" is illegal");
            return;
        }
        CACHE.put(key, value);
    }

    private static void remove(String key) {
        if (key == null) {
            return;
        }
        CACHE.remove(key);
    }
}
