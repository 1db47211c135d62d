/*
 * Builds game list entries from JSON. parseList walks a JSON array, skips elements that are not
 * objects and calls parse for each remaining object. parse copies the fields, URL-decoding only
 * the image address as UTF-8. Items cannot be changed after parsing.
 */
package com.wellevex.nosdk.bean;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 游戏列表项业务对象
 */
public class GameListItem {

    private String subType; // 子类型
    private String title; // 标题
    private String imageUrl; // 展示图片URL
    private String gameUrl; // 游戏链接
    private String desc; // 描述信息
    private int reGameId;

    public String getTitle() {
        return title;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getGameUrl() {
        return gameUrl;
    }

    public String getDesc() {
        return desc;
    }

    public int getReGameId() {
        return reGameId;
    }

    /**
     * Expects a non-null object; parseList filters out nulls before calling. Missing keys become
     * empty strings, or 0 for reGameID.
     */
    public static GameListItem parse(JSONObject jsonObject) {
        GameListItem bean = new GameListItem();
        bean.subType = jsonObject.optString("subType");
        bean.title = jsonObject.optString("title");

        try {
            // Only the image URL is decoded; gameUrl is kept exactly as received.
            bean.imageUrl = URLDecoder.decode(jsonObject.optString("image"), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        bean.gameUrl = jsonObject.optString("gameUrl");
        bean.desc = jsonObject.optString("desc");
        bean.reGameId = jsonObject.optInt("reGameID");
        return bean;
    }

    /**
     * Returns null rather than an empty list for a null or empty array. An array whose elements
     * are all non-objects gives an empty list.
     */
    public static List<GameListItem> parseList(JSONArray jsonArray) {
        if (jsonArray == null || jsonArray.length() == 0) {
            return null;
        }

        List<GameListItem> result = new ArrayList<>();
        for (int index = 0; index < jsonArray.length(); index++) {
            JSONObject jsonObject = jsonArray.optJSONObject(index);
            if (jsonObject != null) {
                result.add(parse(jsonObject));
            }
        }

        return result;
    }

    @Override
    public String toString() {
        // The game URL is printed under the label gamePackageName.
        return "GamesListItemBean{" +
                "subType='" + subType + '\'' +
                ", title='" + title + '\'' +
                ", imageUrl='" + imageUrl + '\'' +
                ", gamePackageName='" + gameUrl + '\'' +
                ", desc='" + desc + '\'' +
                ", reGameID=" + reGameId +
                '}';
    }
}
