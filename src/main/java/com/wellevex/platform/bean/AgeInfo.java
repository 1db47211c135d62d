/*
 * Holds one age-bracket choice: an id, a display age string and a type code. It converts the
 * choice from JSON and back. formatList passes each array element through format(JSONObject).
 * format(String) parses the text first and passes null on a parse error, so bad text gives null
 * instead of an exception. toJson writes the same three keys that format reads, so a stored value
 * survives a round trip.
 */
package com.wellevex.platform.bean;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AgeInfo {
    public static final int TYPE_UNKNOWN = 0;
    public static final int TYPE_UNDER_AGE = 1;
    public static final int TYPE_ADULT = 2;
    private int id;
    private String age;
    /**
     * The type starts as TYPE_UNKNOWN, so isAdult stays false until setAdult, the public
     * constructor or format sets it.
     */
    private int type = TYPE_UNKNOWN;

    /*package*/ AgeInfo() {
    }

    public AgeInfo(boolean adult, String age) {
        this.age = age;
        this.type = adult ? TYPE_ADULT : TYPE_UNDER_AGE;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getAge() {
        return age;
    }

    public void setAge(String age) {
        this.age = age;
    }

    public void setAdult(boolean adult) {
        this.type = adult ? TYPE_ADULT : TYPE_UNDER_AGE;
    }

    public boolean isAdult() {
        return type == TYPE_ADULT;
    }

    public int getType() {
        return type;
    }

    public static List<AgeInfo> formatList(JSONArray jsonArray) {
        if (jsonArray == null || jsonArray.length() == 0) {
            // Null or empty input yields an empty list, never null.
            return new ArrayList<>(0);
        }
        List<AgeInfo> list = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            // optJSONObject gives null for an element that is not an object, and format passes
            // that null through for the loop to skip; e.g. [{"id":1}, 5] gives a list of one.
            AgeInfo info = format(jsonArray.optJSONObject(i));
            if (info != null) {
                list.add(info);
            }
        }
        return list;
    }

    public static AgeInfo format(String json) {
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return format(jsonObject);
    }

    public static AgeInfo format(JSONObject json) {
        if (json == null) {
            return null;
        }
        AgeInfo info = new AgeInfo();
        info.id = json.optInt("id");
        info.age = json.optString("age");
        // The type is copied unchecked, and becomes 0 when the key is absent, so any value other
        // than TYPE_ADULT makes isAdult false.
        info.type = json.optInt("type");
        return info;
    }

    public String toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("id", id);
            json.put("age", age);
            json.put("type", type);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }
}
