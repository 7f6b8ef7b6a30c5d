package com.taltatro.instaconnect_doctor.API;

import com.androidnetworking.error.ANError;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Raw reply of one request: an object, an array or an error.
 */
public interface OnTaskCompleted {
    void onTaskCompleted(JSONObject response, JSONArray array, ANError error);
}
