// Replacement API server's elivesession/* endpoints: live sessions, their participants, job templates and files.
package stubs.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class SessionApi {
    /** Queue statuses the app's segments count as remaining and as completed. */
    private static final List<String> WAITING = Arrays.asList("start", "connecting", "joined", "tried");
    private static final List<String> COMPLETED = Arrays.asList("try_exceeded", "end");
    /** The update form sends "now" for these; the session keeps its own. */
    private static final List<String> KEPT_ON_UPDATE = Arrays.asList("scheduled_date", "scheduled_datetime", "was_scheduled");
    private final Store store;

    SessionApi(ApiServer server) {
        store = server.store;
        try {
            store.placeInTime("live_sessions");
        } catch (JSONException e) {
            throw new IllegalStateException("sessions data", e);
        }
        server.on("elivesession/register_live_session", request -> {
            JSONObject user = user(request);
            if (user == null) return Store.fail("User not found");
            JSONObject gate = store.planGate(user.opt("org_id"));
            if (gate != null) return gate;
            JSONObject session = request.getJSONObject("live_session_map");
            session.put("org_id", user.opt("org_id")).put("user_id", user.opt("user_id")).put("is_cache_deleted", false)
                    .put("status", session.optBoolean("was_scheduled") ? "scheduled" : "live");
            store.insert("live_sessions", "live_id", session);
            setParticipants(session.getLong("live_id"), request.optJSONArray("participant_list"));
            return Store.ok().put("live_id", session.getLong("live_id"));
        });
        server.on("elivesession/update_live_session", request -> {
            JSONObject session = session(request);
            if (session == null) return Store.fail("Session not found");
            JSONObject map = request.getJSONObject("live_session_map");
            for (Iterator<String> keys = map.keys(); keys.hasNext(); ) {
                String key = keys.next();
                if (!KEPT_ON_UPDATE.contains(key)) session.put(key, map.get(key));
            }
            return Store.ok();
        });
        server.on("elivesession/live_sessions_for_org", request -> {
            JSONObject user = user(request);
            if (user == null) return Store.fail("User not found");
            JSONArray sessions = new JSONArray();
            for (JSONObject session : store.where("live_sessions", "org_id", user.opt("org_id"))) {
                if (matches(session, request)) sessions.put(view(session));
            }
            return Store.ok().put("live_session", sessions);
        });
        server.on("elivesession/live_sessions_for_all", request -> {
            List<JSONObject> sessions = store.where("live_sessions", session -> matches(session, request));
            boolean scheduled = "true".equals(request.optString("is_scheduled"));
            Collections.sort(sessions, (a, b) -> scheduled ? time(a).compareTo(time(b))
                    : live(a) != live(b) ? live(b) - live(a) : time(b).compareTo(time(a)));
            int limit = request.optInt("limit", 20);
            JSONArray page = Store.page(sessions, new JSONObject().put("limit", limit).put("start_token", request.optInt("start_token") * limit));
            JSONArray views = new JSONArray();
            for (int i = 0; i < page.length(); i++) views.put(view(page.getJSONObject(i)));
            return Store.ok().put("live_session", views);
        });
        server.on("elivesession/live_session", request -> {
            JSONObject session = session(request);
            if (session == null) return Store.fail("Session not found");
            return Store.ok().put("live_session", view(session)).put("participant", participants(session.getLong("live_id")));
        });
        server.on("elivesession/participants", request -> {
            JSONObject session = session(request);
            if (session == null) return Store.fail("Session not found");
            return Store.ok().put("participant", participants(session.getLong("live_id")));
        });
        server.on("elivesession/register_participants", request -> {
            JSONObject session = session(request);
            if (session == null) return Store.fail("Session not found");
            setParticipants(session.getLong("live_id"), request.optJSONArray("participant_list"));
            return Store.ok();
        });
        server.on("elivesession/transfer_participant", request -> {
            long liveId = request.optLong("live_id");
            long toUserId = request.optLong("to_user_id");
            JSONObject from = participant(liveId, request.optLong("from_user_id"));
            if (from == null || participant(liveId, toUserId) == null) return Store.fail("Participant not found");
            from.put("transferred_to", toUserId).put("is_calling_enabled", request.optBoolean("is_calling_enabled"));
            for (JSONObject row : store.where("queue", "live_id", liveId)) {
                if (WAITING.contains(row.optString("status")) && from.optString("user_id").equals(row.optString("assigned_to"))) {
                    row.put("assigned_to", toUserId);
                }
            }
            return Store.ok();
        });
        server.on("elivesession/live_session_template", request -> {
            JSONObject user = user(request);
            if (user == null) return Store.fail("User not found");
            return Store.ok().put("live_session_template", new JSONArray(store.where("templates", "org_id", user.opt("org_id"))));
        });
        server.on("elivesession/register_job_template", request -> {
            JSONObject user = user(request);
            if (user == null) return Store.fail("User not found");
            JSONObject template = request.getJSONObject("live_session_map");
            template.put("org_id", user.opt("org_id")).put("user_id", user.opt("user_id"));
            store.insert("templates", "t_id", template);
            return Store.ok();
        });
        server.on("elivesession/delete_job_template", request -> {
            JSONObject user = user(request);
            JSONObject template = store.find("templates", "t_id", request.optLong("t_id"));
            if (user == null || template == null || !template.optString("org_id").equals(user.optString("org_id"))) {
                return Store.fail("Template not found");
            }
            store.remove("templates", template);
            return Store.ok();
        });
        server.on("elivesession/repost", request -> {
            JSONObject session = session(request);
            if (session == null) return Store.fail("Session not found");
            JSONObject gate = store.planGate(session.opt("org_id"));
            if (gate != null) return gate;
            if (!"end".equals(session.optString("status")) || !session.optBoolean("is_cache_deleted")) {
                return Store.fail("Only an ended session whose queue is cleared can be reposted.");
            }
            session.put("status", "live").put("is_cache_deleted", false).put("repost_date", request.optString("repost_date"))
                    .put("repost_datetime", request.optString("repost_datetime")).remove("ended_datetime");
            return Store.ok();
        });
        server.on("elivesession/change_state", request -> {
            JSONObject session = session(request);
            if (session == null) return Store.fail("Session not found");
            switch (request.optString("state")) {
                case "start":
                    session.put("status", "live");
                    break;
                case "end":
                    session.put("status", "end").put("ended_datetime", Store.now()).put("is_cache_deleted", true);
                    break;
                case "delete":
                    session.put("status", "deleted");
                    break;
                default:
                    return Store.fail("Invalid state");
            }
            return Store.ok();
        });
        server.on("elivesession/join_leave_session", request -> {
            JSONObject session = session(request);
            if (session == null) return Store.fail("Session not found");
            long liveId = session.getLong("live_id");
            JSONObject participant = participant(liveId, request.optLong("user"));
            if (request.optBoolean("is_join") && participant == null) {
                store.insert("participants", "p_id", new JSONObject().put("live_id", liveId)
                        .put("user_id", request.optLong("user")).put("is_calling_enabled", true));
            } else if (!request.optBoolean("is_join") && participant != null) {
                store.remove("participants", participant);
            }
            return Store.ok();
        });
        server.on("elivesession/sms_file_detail", request ->
                Store.ok().put("sms_file", new JSONArray(store.where("sms_files", "live_id", request.optLong("live_id")))));
        server.on("elivesession/register_sms_file", request -> {
            JSONObject session = session(request);
            if (session == null) return Store.fail("Session not found");
            store.insert("sms_files", "file_id", new JSONObject().put("live_id", session.getLong("live_id"))
                    .put("user_id", request.optLong("user")).put("file_name", request.getString("file_name")).put("created_datetime", Store.now()));
            return Store.ok();
        });
    }

    private JSONObject user(JSONObject request) throws JSONException {
        return store.find("users", "user_id", request.optLong("user"));
    }

    private JSONObject session(JSONObject request) throws JSONException {
        return store.find("live_sessions", "live_id", request.optLong("live_id"));
    }

    private JSONObject participant(long liveId, long userId) throws JSONException {
        for (JSONObject row : store.where("participants", "live_id", liveId)) {
            if (row.optLong("user_id") == userId) return row;
        }
        return null;
    }

    /**
     * is_scheduled "true" keeps scheduled sessions, "false" the others, "both" all but deleted ones; a session
     * matches when the days it spans (start to end, or to today while live) meet from_date..to_date.
     */
    private static boolean matches(JSONObject session, JSONObject request) {
        String status = session.optString("status");
        String scheduled = request.optString("is_scheduled");
        if (status.equals("deleted") || "true".equals(scheduled) != status.equals("scheduled") && !"both".equals(scheduled)) {
            return false;
        }
        String start = day(time(session));
        String end = status.equals("live") ? day(Store.now()) : status.equals("end") ? day(session.optString("ended_datetime", start)) : start;
        String first = start.compareTo(end) < 0 ? start : end;
        String last = start.compareTo(end) < 0 ? end : start;
        return last.compareTo(day(request.optString("from_date"))) >= 0 && first.compareTo(day(request.optString("to_date", "9999-12-31"))) <= 0;
    }

    private static String day(String datetime) {
        return datetime.length() > 10 ? datetime.substring(0, 10) : datetime;
    }

    private static String time(JSONObject session) {
        return session.optString("scheduled_datetime");
    }

    private static int live(JSONObject session) {
        return "live".equals(session.optString("status")) ? 1 : 0;
    }

    /** The session row as the screens read it: owner name, organisation name and counts added. */
    private JSONObject view(JSONObject session) throws JSONException {
        JSONObject view = new JSONObject(session.toString());
        long liveId = session.getLong("live_id");
        JSONObject owner = store.find("users", "user_id", session.opt("user_id"));
        JSONObject org = store.find("organisations", "org_id", session.opt("org_id"));
        view.put("name", owner == null ? "" : owner.optString("name")).put("org_name", org == null ? "" : org.optString("org_name"))
                .put("total_interest", store.where("session_interests", "live_id", liveId).size());
        return counts(view, store.where("queue", "live_id", liveId));
    }

    private JSONArray participants(long liveId) throws JSONException {
        JSONArray rows = new JSONArray();
        for (JSONObject participant : store.where("participants", "live_id", liveId)) {
            JSONObject view = new JSONObject(participant.toString());
            JSONObject user = store.find("users", "user_id", participant.optLong("user_id"));
            JSONObject to = participant.has("transferred_to") ? store.find("users", "user_id", participant.optLong("transferred_to")) : null;
            view.put("name", user == null ? "" : user.optString("name")).put("transferred_to_name", to == null ? null : to.optString("name"));
            if (user != null) view.put("role_name", user.opt("role_name")).put("user_profile_pic_name", user.opt("user_profile_pic_name"));
            rows.put(counts(view, store.where("queue", row -> row.optLong("live_id") == liveId
                    && row.optString("assigned_to").equals(participant.optString("user_id")))));
        }
        return rows;
    }

    private static JSONObject counts(JSONObject view, List<JSONObject> queue) throws JSONException {
        int completed = 0, waiting = 0, parked = 0;
        for (JSONObject row : queue) {
            if (COMPLETED.contains(row.optString("status"))) completed++;
            if (WAITING.contains(row.optString("status"))) waiting++;
            if (row.optBoolean("is_parked")) parked++;
        }
        return view.put("total_queue_joined", completed + waiting).put("total_queue_completed", completed)
                .put("current_queue_size", waiting).put("total_parked", parked);
    }

    /** Makes the session's participants exactly the listed users, keeping the rows (and p_id) of those already in. */
    private void setParticipants(long liveId, JSONArray list) throws JSONException {
        List<JSONObject> left = store.where("participants", "live_id", liveId);
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject entry = list.getJSONObject(i);
            JSONObject row = participant(liveId, entry.getLong("user_id"));
            if (row == null) {
                row = store.insert("participants", "p_id", new JSONObject().put("live_id", liveId).put("user_id", entry.getLong("user_id")));
            }
            row.put("is_calling_enabled", entry.optBoolean("is_calling_enabled", true));
            left.remove(row);
        }
        for (JSONObject row : left) store.remove("participants", row);
    }
}
