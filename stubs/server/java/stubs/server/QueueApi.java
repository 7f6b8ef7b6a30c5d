// Replacement API server's queue endpoints (equeue/*), parked users (puser/*), candidates' documents (echat/*), CV links and ratings.
package stubs.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class QueueApi {
    /** Queue statuses the app's segments count as remaining and as completed. */
    private static final List<String> WAITING = Arrays.asList("start", "connecting", "joined", "tried");
    private static final List<String> COMPLETED = Arrays.asList("try_exceeded", "end");
    /** Unanswered video calls after which a candidate leaves the waiting rows. */
    private static final int MAX_TRIES = 3;
    private final Store store;

    QueueApi(ApiServer server) {
        store = server.store;
        try {
            placeInTime();
        } catch (JSONException e) {
            throw new IllegalStateException("queue data", e);
        }
        server.on("equeue/user_queue", this::userQueue);
        server.on("equeue/update_status", this::updateStatus);
        server.on("equeue/update_position", request -> {
            JSONObject row = queueRow(request);
            if (row == null || !WAITING.contains(row.optString("status"))) return Store.fail("Only a waiting candidate can be moved.");
            List<JSONObject> waiting = store.where("queue", other -> other.optLong("live_id") == row.optLong("live_id")
                    && WAITING.contains(other.optString("status")));
            Collections.sort(waiting, (a, b) -> a.optInt("position") - b.optInt("position"));
            List<Integer> positions = new ArrayList<>();
            for (JSONObject other : waiting) positions.add(other.optInt("position"));
            int from = waiting.indexOf(row);
            int steps = request.optInt("steps");
            waiting.remove(row);
            waiting.add(steps < 0 ? waiting.size() : Math.min(from + steps, waiting.size()), row);
            for (int i = 0; i < waiting.size(); i++) waiting.get(i).put("position", positions.get(i));
            return Store.ok();
        });
        server.on("equeue/join_call", request -> {
            JSONObject row = queueRow(request);
            JSONObject call = row == null ? null : activeCall(row);
            if (call == null) return Store.fail("No call in progress with this candidate.");
            if (!contains(call.getJSONArray("members"), request.optLong("user"))) call.getJSONArray("members").put(request.optLong("user"));
            return callReply(call, request.optLong("user"));
        });
        server.on("equeue/leave_call", request -> {
            JSONObject row = queueRow(request);
            JSONObject call = row == null ? null : activeCall(row);
            if (call == null) return Store.ok();
            JSONArray members = call.getJSONArray("members");
            for (int i = members.length() - 1; i >= 0; i--) {
                if (members.optLong(i) == request.optLong("user")) members.remove(i);
            }
            if (members.length() == 0) {
                call.put("active", false);
                row.put("status", "end");
            }
            return Store.ok();
        });
        server.on("puser/park_user", this::parkUser);
        server.on("puser/parkedusers", request -> {
            JSONObject user = store.find("users", "user_id", request.opt("user"));
            if (user == null) return Store.fail("User not found");
            long liveId = request.optLong("live_id");
            List<String> statuses = list(request.optString("status"), ",");
            Set<String> orgSessions = new HashSet<>();
            for (JSONObject session : store.where("live_sessions", "org_id", user.opt("org_id"))) orgSessions.add(session.optString("live_id"));
            List<JSONObject> parks = store.where("parked_users", park -> park.optBoolean("active")
                    && (liveId == 0 ? orgSessions.contains(park.optString("live_id")) : park.optLong("live_id") == liveId)
                    && (statuses.isEmpty() || statuses.contains(park.optString("status"))));
            Collections.sort(parks, (a, b) -> b.optString("created_datetime").compareTo(a.optString("created_datetime")));
            JSONArray page = Store.page(parks, request);
            JSONArray views = new JSONArray();
            for (int i = 0; i < page.length(); i++) views.put(parkView(page.getJSONObject(i)));
            return Store.ok().put("parked_user", views);
        });
        server.on("puser/parkeduser", request -> {
            JSONObject park = park(request);
            return park == null ? Store.fail("Parked user not found") : Store.ok().put("parked_user", parkView(park));
        });
        server.on("puser/parkeduser_history", request -> {
            JSONObject park = park(request);
            if (park == null) return Store.fail("Parked user not found");
            JSONArray history = new JSONArray();
            for (JSONObject entry : store.where("park_history", "park_id", park.opt("park_id"))) {
                history.put(new JSONObject().put("status", entry.optString("status")).put("parked_by_name", name(entry.opt("parked_by")))
                        .put("created_datetime", entry.optString("created_datetime")));
            }
            return Store.ok().put("parked_user", history);
        });
        server.on("puser/update_parked_user_status", request -> {
            JSONObject park = store.find("parked_users", "park_id", request.opt("park_id"));
            if (park == null || !park.optBoolean("active")) return Store.fail("Parked user not found");
            String status = request.optString("status");
            if (status.equals("removed")) {
                park.put("active", false);
                JSONObject row = store.find("queue", "queue_id", park.opt("queue_id"));
                if (row != null) row.put("is_parked", false).put("park_id", 0);
            } else {
                park.put("status", status);
            }
            history(park, status, request.opt("user"));
            return Store.ok();
        });
        server.on("puser/export_parkedusers", request -> {
            JSONObject user = store.find("users", "user_id", request.opt("user"));
            if (user == null) return Store.fail("User not found");
            List<String> statuses = list(request.optString("status"), ",");
            List<String> forUsers = list(request.optString("for_user"), ",");
            StringBuilder csv = new StringBuilder("Name,Mobile,Email,Status,Rating,Comments,Parked by,Parked on\n");
            int count = 0;
            for (JSONObject park : store.where("parked_users", "live_id", request.opt("live_id"))) {
                JSONObject row = store.find("queue", "queue_id", park.opt("queue_id"));
                if (!park.optBoolean("active") || !statuses.contains(park.optString("status"))
                        || !forUsers.isEmpty() && (row == null || !forUsers.contains(row.optString("assigned_to")))) continue;
                JSONObject candidate = candidate(park.opt("user_id"));
                csv.append(String.join(",", candidate.optString("name"), candidate.optString("mobile_isd") + candidate.optString("mobile_number"),
                        candidate.optString("email"), park.optString("status"), park.optString("internal_rating"),
                        "\"" + park.optString("comments").replace("\"", "\"\"") + "\"", name(park.opt("parked_by")), park.optString("created_datetime"))).append('\n');
                count++;
            }
            String email = "NA".equals(request.optString("email", "NA")) ? user.optString("email") : request.optString("email");
            store.insert("exports", "export_id", new JSONObject().put("user_id", user.opt("user_id")).put("live_id", request.optLong("live_id"))
                    .put("email", email).put("statuses", request.optString("status")).put("csv", csv.toString()).put("created_datetime", Store.now()));
            Servers.log("Mailed " + count + " parked users of session " + request.optLong("live_id") + " to " + email);
            return Store.ok();
        });
        server.on("echat/ask_document", request -> {
            JSONObject row = queueRow(request);
            if (row == null) return Store.fail("Queue entry not found");
            askDocument(row, request.opt("user"), request.optString("document_ask_comments"));
            return Store.ok();
        });
        server.on("echat/register_document", request -> {
            JSONObject row = queueRow(request);
            JSONObject user = store.find("users", "user_id", request.opt("user"));
            if (row == null || user == null) return Store.fail("Queue entry not found");
            JSONObject meta = store.find("user_meta_data", "data_type", "chat_data_upload");
            JSONObject document = store.insert("documents", "document_id", new JSONObject().put("live_id", row.opt("live_id"))
                    .put("queue_id", row.opt("queue_id")).put("user_id", user.opt("user_id")).put("document_name", request.getString("document_name"))
                    .put("bucket", meta.getString("s3_bucket")).put("created_datetime", Store.now())
                    .put("s3_key", meta.getString("folder") + "/" + user.optString("mobile_isd") + user.optString("mobile_number") + "/" + request.getString("document_name")));
            return Store.ok().put("document_id", document.get("document_id"));
        });
        server.on("echat/documents", request -> {
            Set<String> queueIds = new HashSet<>();
            for (JSONObject row : store.where("queue", "user_id", request.opt("parked_user_id"))) queueIds.add(row.optString("queue_id"));
            List<JSONObject> documents = store.where("documents", document -> queueIds.contains(document.optString("queue_id")));
            return Store.ok().put("parked_user_documents", Store.page(documents, request));
        });
        server.on("echat/get_document_url", request -> {
            JSONObject document = store.find("documents", "document_id", request.opt("document_id"));
            if (document == null) return Store.fail("Document not found");
            return Store.ok().put("document_name", document.getString("document_name"))
                    .put("download_url", s3Url(document.getString("bucket"), document.getString("s3_key")));
        });
        server.on("euser/get_cv_url", request -> {
            JSONObject candidate = candidate(request.opt("user_id"));
            if (candidate.optString("resume_name").length() == 0) return Store.fail("CV not available.");
            JSONObject meta = store.find("user_meta_data", "data_type", "profile_data_upload");
            return Store.ok().put("resume_name", candidate.getString("resume_name"))
                    .put("download_url", s3Url(meta.getString("s3_bucket"), meta.getString("folder") + "/" + candidate.getString("resume_name")));
        });
        server.on("euser/rate", request -> {
            store.insert("ratings", "rating_id", new JSONObject().put("user_id", request.opt("user")).put("user_for", request.opt("user_for"))
                    .put("queue_id", request.opt("queue_id")).put("rating_star", request.opt("rating_star"))
                    .put("standard_comment", request.opt("standard_comment")).put("extra_comment", request.opt("extra_comment"))
                    .put("created_datetime", Store.now()));
            return Store.ok();
        });
    }

    /** Starting rows give their time as minutes from now (offset_minutes). */
    private void placeInTime() throws JSONException {
        for (String table : new String[] {"queue", "parked_users", "park_history", "documents"}) {
            for (JSONObject row : store.where(table, each -> each.has("offset_minutes"))) {
                row.put("created_datetime", Store.format(new Date(System.currentTimeMillis() + row.getLong("offset_minutes") * 60000)));
                row.remove("offset_minutes");
            }
        }
    }

    /**
     * status is a comma list of queue statuses, "is_parked" (filtered by the '|' list parked_user_status) or
     * "document_uploaded"; for_user keeps the rows assigned to those participants, in the counts too.
     */
    private Object userQueue(JSONObject request) throws JSONException {
        long liveId = request.optLong("live_id");
        if (store.find("live_sessions", "live_id", liveId) == null) return Store.fail("Session not found");
        List<String> forUsers = list(request.optString("for_user"), ",");
        List<String> parkStatuses = list(request.optString("parked_user_status"), "\\|");
        String status = request.optString("status");
        List<JSONObject> listed = new ArrayList<>();
        int completed = 0, waiting = 0, parked = 0;
        for (JSONObject row : store.where("queue", each -> each.optLong("live_id") == liveId
                && (forUsers.isEmpty() || forUsers.contains(each.optString("assigned_to"))))) {
            if (COMPLETED.contains(row.optString("status"))) completed++;
            if (WAITING.contains(row.optString("status"))) waiting++;
            if (row.optBoolean("is_parked")) parked++;
            JSONObject park = parkOf(row);
            if (status.equals("is_parked") ? park != null && (parkStatuses.isEmpty() || parkStatuses.contains(park.optString("status")))
                    : status.equals("document_uploaded") ? documentUploaded(row) : list(status, ",").contains(row.optString("status"))) {
                listed.add(row);
            }
        }
        Collections.sort(listed, (a, b) -> a.optInt("position") - b.optInt("position"));
        JSONArray page = Store.page(listed, request);
        JSONArray views = new JSONArray();
        for (int i = 0; i < page.length(); i++) views.put(queueView(page.getJSONObject(i)));
        return Store.ok().put("user_queue", views).put("total_queue_joined", completed + waiting).put("total_queue_completed", completed)
                .put("current_queue_size", waiting).put("total_parked", parked)
                .put("total_interest", store.where("session_interests", "live_id", liveId).size());
    }

    /** connecting and call_phone pass the plan gate first; connecting opens the call and answers its channel credentials. */
    private Object updateStatus(JSONObject request) throws JSONException {
        JSONObject row = queueRow(request);
        if (row == null) return Store.fail("Queue entry not found");
        String status = request.optString("status");
        long userId = request.optLong("user");
        switch (status) {
            case "connecting":
            case "call_phone":
                JSONObject gate = store.planGate(session(row).opt("org_id"));
                if (gate != null) return gate;
                row.put("connected_by", userId);
                if (status.equals("call_phone")) {
                    row.put("number_of_calls", row.optInt("number_of_calls") + 1);
                    return Store.ok();
                }
                endCall(row);
                row.put("status", "connecting").put("number_of_tries", row.optInt("number_of_tries") + 1);
                JSONObject call = store.insert("calls", "call_id", new JSONObject().put("live_id", row.opt("live_id")).put("queue_id", row.opt("queue_id"))
                        .put("broadcast_token", UUID.randomUUID().toString()).put("egeneral_user_uid", 100000 + row.optInt("user_id"))
                        .put("members", new JSONArray().put(userId)).put("active", true));
                call.put("channel_name", "live_" + row.opt("live_id") + "_queue_" + row.opt("queue_id") + "_call_" + call.get("call_id"));
                return callReply(call, userId);
            case "connected":
                if (!row.optString("status").equals("start")) row.put("number_of_calls", row.optInt("number_of_calls") + 1);
                row.put("status", "start");
                return Store.ok();
            case "not answered":
                if (row.optString("status").equals("connecting")) {
                    endCall(row);
                    row.put("status", row.optInt("number_of_tries") >= MAX_TRIES ? "try_exceeded" : "tried");
                }
                return Store.ok();
            case "joined":
                row.put("number_of_tries", 0).put("connected_by", 0);
                // falls through: a reset also ends any call
            case "end":
            case "removed":
                endCall(row);
                row.put("status", status);
                return Store.ok();
            default:
                return Store.fail("Unknown status " + status);
        }
    }

    /** Parks (or re-parks) the candidate, which completes their queue entry; status "blocked" blocks them for block_days. */
    private Object parkUser(JSONObject request) throws JSONException {
        JSONObject row = queueRow(request);
        if (row == null) return Store.fail("User not found");
        Object userId = request.opt("user");
        if (request.optString("status").equals("blocked")) {
            row.put("is_blocked", true).put("blocked_by", userId).put("block_days", request.optInt("block_days"))
                    .put("blocked_till", Store.format(new Date(System.currentTimeMillis() + request.optInt("block_days") * 86400000L)));
            return Store.ok();
        }
        JSONObject park = row.optBoolean("is_parked") ? parkOf(row) : store.insert("parked_users", "park_id", new JSONObject()
                .put("live_id", row.opt("live_id")).put("queue_id", row.opt("queue_id")).put("user_id", row.opt("user_id"))
                .put("active", true).put("created_datetime", Store.now()));
        park.put("parked_by", userId).put("status", request.optString("status")).put("internal_rating", request.optDouble("internal_rating", 0))
                .put("comments", request.optString("comments")).put("inform_user", request.optBoolean("inform_user"))
                .put("document_ask_comments", request.optString("document_ask_comments"));
        endCall(row);
        row.put("is_parked", true).put("park_id", park.get("park_id")).put("status", "end");
        history(park, park.optString("status"), userId);
        if (request.optString("document_ask_comments").length() > 0) askDocument(row, userId, request.optString("document_ask_comments"));
        if (request.optBoolean("inform_user")) Servers.log("Informed " + candidate(row.opt("user_id")).optString("mobile_number") + ": " + park.optString("status"));
        return Store.ok();
    }

    private JSONObject queueRow(JSONObject request) throws JSONException {
        return store.find("queue", "queue_id", request.opt("queue_id"));
    }

    private JSONObject session(JSONObject row) throws JSONException {
        JSONObject session = store.find("live_sessions", "live_id", row.opt("live_id"));
        return session == null ? new JSONObject() : session;
    }

    private JSONObject candidate(Object userId) throws JSONException {
        JSONObject candidate = store.find("candidates", "user_id", userId);
        return candidate == null ? new JSONObject() : candidate;
    }

    private String name(Object userId) throws JSONException {
        JSONObject user = store.find("users", "user_id", userId);
        return user == null ? null : user.optString("name");
    }

    /** The park record the request's park_id names, else the one of its queue_id. */
    private JSONObject park(JSONObject request) throws JSONException {
        if (request.optLong("park_id") > 0) return store.find("parked_users", "park_id", request.opt("park_id"));
        JSONObject row = queueRow(request);
        return row == null ? null : parkOf(row);
    }

    private JSONObject parkOf(JSONObject row) throws JSONException {
        return row.optBoolean("is_parked") ? store.find("parked_users", "park_id", row.opt("park_id")) : null;
    }

    private void history(JSONObject park, String status, Object userId) throws JSONException {
        store.insert("park_history", "history_id", new JSONObject().put("park_id", park.get("park_id")).put("status", status)
                .put("parked_by", userId).put("created_datetime", Store.now()));
    }

    private void askDocument(JSONObject row, Object userId, String comments) throws JSONException {
        row.put("is_document_requested", true).put("document_request_by", userId).put("document_ask_comments", comments);
        Servers.log("Asked " + candidate(row.opt("user_id")).optString("mobile_number") + " for documents: " + comments);
    }

    private boolean documentUploaded(JSONObject row) throws JSONException {
        return !store.where("documents", document -> document.optString("queue_id").equals(row.optString("queue_id"))
                && document.optString("user_id").equals(row.optString("user_id"))).isEmpty();
    }

    private JSONObject activeCall(JSONObject row) throws JSONException {
        for (JSONObject call : store.where("calls", "queue_id", row.opt("queue_id"))) {
            if (call.optBoolean("active")) return call;
        }
        return null;
    }

    private void endCall(JSONObject row) throws JSONException {
        JSONObject call = activeCall(row);
        if (call != null) call.put("active", false);
    }

    /** The call's channel credentials for userId; the chat keys are the shared chat_keys row (broadcasts.json). */
    private JSONObject callReply(JSONObject call, long userId) throws JSONException {
        JSONObject keys = store.table("chat_keys").getJSONObject(0);
        return Store.ok().put("channel_name", call.getString("channel_name")).put("broadcast_uid", userId)
                .put("broadcast_token", call.getString("broadcast_token")).put("chat_subcribe_key", keys.getString("subscribe_key"))
                .put("chat_publish_key", keys.getString("publish_key")).put("egeneral_user_uid", call.get("egeneral_user_uid"))
                .put("live_id", call.get("live_id")).put("queue_id", call.get("queue_id"));
    }

    private static boolean contains(JSONArray array, long value) {
        for (int i = 0; i < array.length(); i++) {
            if (array.optLong(i) == value) return true;
        }
        return false;
    }

    /** The row as CurrentSessionActivity reads it: the candidate's details, names, park status and match against the session. */
    private JSONObject queueView(JSONObject row) throws JSONException {
        JSONObject view = new JSONObject(row.toString());
        JSONObject candidate = candidate(row.opt("user_id"));
        JSONObject detail = candidate.has("user_detail") ? candidate.getJSONObject("user_detail") : new JSONObject();
        List<String> skills = new ArrayList<>();
        JSONArray skillRows = detail.optJSONArray("skills");
        for (int i = 0; skillRows != null && i < skillRows.length(); i++) skills.add(skillRows.getJSONObject(i).optString("display_name"));
        view.put("name", candidate.optString("name")).put("mobile_isd", candidate.optString("mobile_isd"))
                .put("mobile_number", candidate.optString("mobile_number")).put("user_profile_pic_name", candidate.optString("user_profile_pic_name"))
                .put("skills", String.join(",", skills)).put("notice_period", detail.optInt("notice_period", -1))
                .put("total_experience_year", detail.optInt("totalExperience")).put("assigned_to_name", name(row.opt("assigned_to")))
                .put("connected_by_user_name", name(row.opt("connected_by"))).put("document_request_by_name", name(row.opt("document_request_by")))
                .put("document_uploaded", documentUploaded(row));
        JSONObject park = parkOf(row);
        if (park != null) view.put("parked_user_status", park.optString("status")).put("parked_by_name", name(park.opt("parked_by")));
        List<String> misses = mismatches(session(row), skills, detail);
        return view.put("score", misses.isEmpty() ? 1 : 0).put("not_matching_list", misses.isEmpty() ? "NA" : String.join("|", misses));
    }

    /** Where the candidate misses the session's skills (header1), experience range (header5..header6, -1 open) or notice period. */
    private static List<String> mismatches(JSONObject session, List<String> skills, JSONObject detail) {
        List<String> misses = new ArrayList<>();
        Set<String> have = new HashSet<>();
        for (String skill : skills) have.add(skill.trim().toLowerCase());
        List<String> wanted = list(session.optString("header1"), ",");
        boolean matched = wanted.isEmpty();
        for (String skill : wanted) matched |= have.contains(skill.toLowerCase());
        if (!matched) misses.add("Skills: none of " + String.join(", ", wanted));
        int experience = detail.optInt("totalExperience");
        int min = session.optInt("header5", -1), max = session.optInt("header6", -1);
        if (min >= 0 && experience < min || max >= 0 && experience > max) {
            misses.add("Experience: " + experience + " yrs, wanted " + min + " to " + max + " yrs");
        }
        if (session.has("notice_period") && detail.optInt("notice_period") > session.optInt("notice_period")) {
            misses.add("Notice period: " + detail.optInt("notice_period") + " days, wanted " + session.optInt("notice_period") + " days at most");
        }
        return misses;
    }

    /** The park record as ParkedUserActivity and ParkedUserListActivity read it. */
    private JSONObject parkView(JSONObject park) throws JSONException {
        JSONObject view = new JSONObject(park.toString());
        JSONObject candidate = candidate(park.opt("user_id"));
        JSONObject session = session(park);
        return view.put("name", candidate.optString("name")).put("user_profile_pic_name", candidate.optString("user_profile_pic_name"))
                .put("title", session.optString("title")).put("header3", session.optString("header3"))
                .put("parked_by_name", name(park.opt("parked_by"))).put("reg_datetime", park.optString("created_datetime"));
    }

    /** Trimmed non-empty pieces of a separated list. */
    private static List<String> list(String values, String separator) {
        List<String> items = new ArrayList<>();
        for (String item : values.split(separator)) {
            if (item.trim().length() > 0) items.add(item.trim());
        }
        return items;
    }

    /** Where the S3 replacement (path-style) serves bucket/key; the app's own S3 URL when unset. */
    private static String s3Url(String bucket, String key) {
        String s3 = System.getProperty("app.s3_url");
        return s3 == null ? "https://" + bucket + ".s3.amazonaws.com/" + key : s3 + "/" + bucket + "/" + key;
    }
}
