/*
 * Parses box records from JSON into read-only BoxInfo objects. parseMap walks a JSON array, calls
 * parse for each element and keys the results by boxType. parse URL-decodes both address fields as
 * UTF-8.
 */
package com.wellevex.nosdk.bean;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 盒子数据
 */
public class BoxInfo {
    private int boxType; // 盒子类型
    private String version; // 版本号
    private String url; // url
    private String url2; // url2
    private boolean exist; // 是否存在
    private int subType;  // 子类型，默认3

    public int getBoxType() {
        return boxType;
    }

    public String getVersion() {
        return version;
    }

    public String getUrl() {
        return url;
    }

    public String getUrl2() {
        return url2;
    }

    public boolean isExist() {
        return exist;
    }

    public int getSubType() {
        return subType;
    }

    /**
     * Returns null for null input. Missing keys fall back to the optXxx defaults: 0, an empty
     * string or false, except subType, which defaults to 3.
     */
    public static BoxInfo parse(JSONObject jsonObject) {
        if (jsonObject == null) {
            return null;
        }

        BoxInfo bean = new BoxInfo();
        bean.boxType = jsonObject.optInt("boxType");
        bean.version = jsonObject.optString("version");
        bean.exist = jsonObject.optBoolean("exist");
        bean.subType = jsonObject.optInt("subType", 3);

        // Both decodes share one try, so if the first one throws, url2 is not set either.
        try {
            bean.url = URLDecoder.decode(jsonObject.optString("url"), "utf-8");
            bean.url2 = URLDecoder.decode(jsonObject.optString("url2"), "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return bean;
    }

    /**
     * Returns null, not an empty map, for a null or empty array. Elements that are not objects are
     * skipped because parse returns null for them. Entries with the same boxType overwrite each
     * other: two entries with boxType 2 leave only the later one.
     */
    public static Map<Integer, BoxInfo> parseMap(JSONArray jsonArray) {
        if (jsonArray == null || jsonArray.length() == 0) {
            return null;
        }

        Map<Integer, BoxInfo> result = new HashMap<>();
        for (int index = 0; index < jsonArray.length(); index++) {
            JSONObject jsonObject = jsonArray.optJSONObject(index);
            BoxInfo bean = parse(jsonObject);
            if (bean != null) {
                result.put(bean.boxType, bean);
            }
        }
        return result;
    }
}
