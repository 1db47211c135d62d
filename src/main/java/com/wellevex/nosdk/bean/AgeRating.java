/*
 * Parses age-rating entries from org.json data, checks the numeric type against a small allowed
 * set, and writes an entry back to a JSON string. Parsing runs either through listFromJson, which
 * calls fromJson for each element, or through fromJsonString, which also ends in fromJson. toJson
 * emits the same three keys that fromJson reads, so an entry survives a round trip.
 */
package com.wellevex.nosdk.bean;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AgeRating {
    private int id;
    private String age;
    private int type = -1;

    public String getAge() {
        return age;
    }

    public void setAge(String age) {
        this.age = age;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public boolean isValidType() {
        // Only 2, 3 and -1 pass; 0, 1 or any other number returns false.
        return type == 2 || type == -1 || type == 3;
    }

    public static List<AgeRating> listFromJson(JSONArray jsonArray) {
        // A null or empty array gives an empty list, not null.
        if (jsonArray == null || jsonArray.length() == 0) {
            return new ArrayList<>(0);
        }

        List<AgeRating> list = new ArrayList<>();
        for (int index = 0; index < jsonArray.length(); index++) {
            // Elements that are not objects come back null here and are dropped by the null check
            // below, so an array of one object and the number 5 yields one entry.
            JSONObject jsonObject = jsonArray.optJSONObject(index);
            AgeRating item = AgeRating.fromJson(jsonObject);
            if (item != null) {
                list.add(item);
            }
        }
        return list;
    }

    public static AgeRating fromJsonString(String jsonString) {
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(jsonString);
        } catch (JSONException e) {
            // A malformed string leaves jsonObject null, so the method returns null instead of
            // throwing.
            e.printStackTrace();
        }
        return fromJson(jsonObject);
    }

    public static AgeRating fromJson(JSONObject jsonObject) {
        if (jsonObject == null) return null;
        AgeRating info = new AgeRating();
        // optInt and optString fall back to 0 and an empty string when a key is missing.
        info.id = jsonObject.optInt("id");
        info.age = jsonObject.optString("age");
        // A missing type stays the unset -1, which passes isValidType.
        info.type = jsonObject.optInt("type", -1);
        return info;
    }

    public String toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("id", this.id);
            jsonObject.put("age", this.age);
            jsonObject.put("type", this.type);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }
}
