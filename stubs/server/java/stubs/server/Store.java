// State of the replacement API server: tables of JSON rows, loaded from the starting data
// (every stubs/server/data/*.json, each an object of tables) and changed only by the requests the app sends.
package stubs.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;
import java.util.function.Predicate;

public class Store {
    static final String DATA = System.getProperty("stubs.data", "stubs/server/data");
    public final JSONObject tables = new JSONObject();

    Store() {
        try (DirectoryStream<Path> files = Files.newDirectoryStream(Paths.get(DATA), "*.json")) {
            for (Path file : files) {
                JSONObject data = new JSONObject(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
                for (Iterator<String> names = data.keys(); names.hasNext(); ) {
                    String name = names.next();
                    JSONArray rows = data.getJSONArray(name);
                    for (int i = 0; i < rows.length(); i++) table(name).put(rows.get(i));
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("starting data", e);
        }
    }

    public JSONArray table(String name) throws JSONException {
        if (!tables.has(name)) tables.put(name, new JSONArray());
        return tables.optJSONArray(name);
    }

    public List<JSONObject> where(String table, Predicate<JSONObject> test) throws JSONException {
        List<JSONObject> rows = new ArrayList<>();
        JSONArray all = table(table);
        for (int i = 0; i < all.length(); i++) {
            if (test.test(all.optJSONObject(i))) rows.add(all.optJSONObject(i));
        }
        return rows;
    }

    public List<JSONObject> where(String table, String key, Object value) throws JSONException {
        return where(table, row -> String.valueOf(value).equals(row.optString(key, null)));
    }

    public JSONObject find(String table, String key, Object value) throws JSONException {
        List<JSONObject> rows = where(table, key, value);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** Adds the row with the next free id under idKey and returns it. */
    public JSONObject insert(String table, String idKey, JSONObject row) throws JSONException {
        long max = 0;
        for (JSONObject other : where(table, r -> true)) max = Math.max(max, other.optLong(idKey));
        row.put(idKey, max + 1);
        table(table).put(row);
        return row;
    }

    public void remove(String table, JSONObject row) throws JSONException {
        JSONArray all = table(table);
        for (int i = 0; i < all.length(); i++) {
            if (all.opt(i) == row) all.remove(i);
        }
    }

    public boolean isOpenSession(String sessionId) throws JSONException {
        JSONObject session = find("login_sessions", "session_id", sessionId);
        return session != null && session.optBoolean("active");
    }

    /**
     * The plan gate: null when the organisation may go on; else the reply that stops it, respCode
     * -4 with amount and currency while it owes dues, -3 while it has no package valid now.
     */
    public JSONObject planGate(Object orgId) throws JSONException {
        JSONObject org = find("organisations", "org_id", orgId);
        if (org != null && org.optDouble("due_amount") > 0) {
            return fail("You have pending dues. Kindly clear them to continue.").put("respCode", -4)
                    .put("amount", org.optDouble("due_amount")).put("currency", org.optString("currency", "INR"));
        }
        String now = now();
        for (JSONObject purchase : where("purchases", "org_id", orgId)) {
            if (purchase.optBoolean("paid") && purchase.optString("valid_till").compareTo(now) > 0) return null;
        }
        return fail("You have no active package. Kindly buy a package to continue.").put("respCode", -3);
    }

    /** Starting rows of the table give their times as minutes from now (start_offset_minutes, end_offset_minutes). */
    void placeInTime(String table) throws JSONException {
        long now = System.currentTimeMillis();
        for (JSONObject row : where(table, each -> each.has("start_offset_minutes"))) {
            String start = format(new Date(now + row.getLong("start_offset_minutes") * 60000));
            row.put("scheduled_datetime", start).put("scheduled_date", start.substring(0, 10)).remove("start_offset_minutes");
            if (row.has("end_offset_minutes")) {
                row.put("ended_datetime", format(new Date(now + row.getLong("end_offset_minutes") * 60000)));
                row.remove("end_offset_minutes");
            }
        }
    }

    public static JSONObject ok() {
        return reply("Success", 1);
    }

    public static JSONObject fail(String message) {
        return reply(message, 0);
    }

    private static JSONObject reply(String message, int code) {
        try {
            return new JSONObject().put("response", message).put("respCode", code);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Rows from startToken (default 0), at most limit (default 20) of them. */
    public static JSONArray page(List<JSONObject> rows, JSONObject request) {
        int start = request.optInt("startToken", request.optInt("start_token", 0));
        int limit = request.optInt("limit", 20);
        JSONArray page = new JSONArray();
        for (int i = start; i < rows.size() && i < start + limit; i++) page.put(rows.get(i));
        return page;
    }

    /** UTC "yyyy-MM-dd HH:mm:ss", the form the app's dates take. */
    public static String now() {
        return format(new Date());
    }

    public static String format(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }
}
