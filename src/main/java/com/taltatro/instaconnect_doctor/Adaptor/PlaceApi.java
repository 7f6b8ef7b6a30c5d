/*
 * Fetches place suggestions for a typed string with a plain blocking HTTP GET and returns them as
 * strings. The reply must be a JSON object whose respCode is 1, and its "token" array is copied in
 * order.
 */
package com.taltatro.instaconnect_doctor.Adaptor;

import android.content.Context;

import com.taltatro.instaconnect_doctor.API.API;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * Place suggestions from the app's own search (API.AUTOCOMPLETE_URL with data_type "location").
 * autoComplete blocks, so it runs on the filter thread.
 */
public class PlaceApi {

    /**
     * The context is neither kept nor used.
     */
    public PlaceApi(Context context) {
    }

    /**
     * The "token" strings of a respCode 1 reply; an empty list on any failure.
     */
    public ArrayList<String> autoComplete(String input) {
        ArrayList<String> resultList = new ArrayList<>();
        HttpURLConnection connection = null;
        try {
            // The query is URL-encoded as UTF-8, so "New York" is sent as q=New+York.
            URL url = new URL(API.AUTOCOMPLETE_URL + "location&q=" + URLEncoder.encode(input, "UTF-8"));
            connection = (HttpURLConnection) url.openConnection();
            StringBuilder body = new StringBuilder();
            // An HTTP error status makes getInputStream throw an IOException, which ends in the
            // empty list.
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                body.append(line);
            }
            reader.close();
            JSONObject jsonObject = new JSONObject(body.toString());
            // A reply with any other respCode gives an empty list. A reply without respCode throws
            // JSONException, which also ends empty.
            if (jsonObject.getInt("respCode") == 1) {
                JSONArray tokens = jsonObject.getJSONArray("token");
                for (int i = 0; i < tokens.length(); i++) {
                    resultList.add(tokens.getString(i));
                }
            }
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        } finally {
            // This runs on success and on failure alike, so the connection is released either way.
            if (connection != null) {
                connection.disconnect();
            }
        }
        return resultList;
    }
}
