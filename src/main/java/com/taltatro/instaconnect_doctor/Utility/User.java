/*
 * Keeps the user as one JSON string under the key "user" in the "User" preferences: save writes
 * the seven fields, sharedUser reads them into a new User, and delete removes the key. sharedUser
 * ignores its own instance's fields, so any User, even an empty one, can load the stored user. The
 * ids are Integer rather than int so that a missing id can read back as null.
 */
package com.taltatro.instaconnect_doctor.Utility;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The logged-in user, kept as one JSON string in SharedPreferences.
 */
public class User {
    public Integer userId;
    public Integer sessionId;
    public Integer orgId;
    public String name;
    public String mobile;
    public String country;
    public String profilePicName;

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("User", Context.MODE_PRIVATE);
    }

    // Returns the stored user, or null when nobody is logged in.
    public User sharedUser(Context context) {
        String stored = preferences(context).getString("user", null);
        if (stored == null) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(stored);
            User user = new User();
            // has guards getInt, which throws on a missing key; org.json put drops a key whose
            // value is null, so a null id saved by save comes back null here.
            user.userId = json.has("userId") ? json.getInt("userId") : null;
            user.sessionId = json.has("sessionId") ? json.getInt("sessionId") : null;
            user.orgId = json.has("orgId") ? json.getInt("orgId") : null;
            user.name = json.optString("name", null);
            user.mobile = json.optString("mobile", null);
            user.country = json.optString("country", null);
            user.profilePicName = json.optString("profilePicName", null);
            return user;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public void save(Context context) {
        JSONObject json = new JSONObject();
        try {
            json.put("userId", userId);
            json.put("sessionId", sessionId);
            json.put("orgId", orgId);
            json.put("name", name);
            json.put("mobile", mobile);
            json.put("country", country);
            json.put("profilePicName", profilePicName);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // apply writes to disk in the background, but sharedUser sees the new string at once.
        preferences(context).edit().putString("user", json.toString()).apply();
    }

    public void delete(Context context) {
        // After this sharedUser returns null; HelperMethod.logout calls it before going back to
        // login.
        preferences(context).edit().remove("user").apply();
    }
}
