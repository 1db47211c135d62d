/*
 * Builds FacebookUser objects from Graph API JSON through two static format methods; the array
 * form calls the object form for each element and skips the ones it rejects. Fields are set only
 * inside format, since there are no setters.
 */
package com.wellevex.nosdk.bean;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A Facebook user as the Graph API returns it (fields id, name, first_name, last_name, picture).
 */
public class FacebookUser {
    private String id;
    private String name;
    private String firstName;
    private String lastName;
    private String pictureUrl;

    /**
     * @return the user, or null when there is no object or no id
     */
    public static FacebookUser format(JSONObject json) {
        if (json == null || !json.has("id")) {
            return null;
        }
        FacebookUser user = new FacebookUser();
        // optString turns any missing field except id into "".
        user.id = json.optString("id");
        user.name = json.optString("name");
        user.firstName = json.optString("first_name");
        user.lastName = json.optString("last_name");
        // The URL sits at picture.data.url; if either level is missing, pictureUrl becomes "".
        JSONObject data = json.optJSONObject("picture") == null ? null : json.optJSONObject("picture").optJSONObject("data");
        user.pictureUrl = data == null ? "" : data.optString("url");
        return user;
    }

    public static List<FacebookUser> format(JSONArray array) {
        List<FacebookUser> users = new ArrayList<>();
        // A null array gives an empty list. Elements that are not objects come back null from
        // optJSONObject, and format drops them.
        for (int i = 0; array != null && i < array.length(); i++) {
            FacebookUser user = format(array.optJSONObject(i));
            if (user != null) {
                users.add(user);
            }
        }
        return users;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getPictureUrl() {
        return pictureUrl;
    }

}
