package com.wellevex.common.utils;

import java.util.Map;
import java.util.TreeMap;

public class MapUtils {

    /**
     * A copy whose iteration follows ascending key order.
     */
    public static Map<String, ?> sortByKey(Map<String, Object> map) {
        return new TreeMap<>(map);
    }
}
