/*
 * Orders JSON items by ascending scheduled_datetime, parsed with the pattern yyyy-MM-dd HH:mm:ss.
 */
package com.taltatro.instaconnect_doctor.Fragment;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Comparator;

import org.json.JSONException;
import org.json.JSONObject;

public class StringDateComparator implements Comparator<JSONObject> {

  SimpleDateFormat dateFormat;

  public StringDateComparator() {
    dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
  }

  @Override
  public int compare(JSONObject lhs, JSONObject rhs) {
    try {
        return (dateFormat.parse(lhs.getString("scheduled_datetime"))).compareTo(dateFormat.parse(rhs.getString("scheduled_datetime")));
    } catch (ParseException e) {
      e.printStackTrace();
    } catch (JSONException e) {
        e.printStackTrace();
    }
    // A missing key or a value that doesn't match the pattern makes the pair compare as equal, so
    // no exception escapes.
    return 0;
  }
}
