// Replacement API server's elivebroadcast/*, broadcastldci/* and channel/* endpoints: broadcasts, their channels and private credentials, viewers, likes and comments.
package stubs.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.UUID;

public class BroadcastApi {
    private static final String USER_NOT_FOUND = "User not found";
    private static final String BROADCAST_NOT_FOUND = "Broadcast not found";
    private final Store store;
    private final Random random = new Random();

    BroadcastApi(ApiServer server) {
        store = server.store;
        try {
            store.placeInTime("broadcasts");
        } catch (JSONException e) {
            throw new IllegalStateException("broadcasts data", e);
        }
        server.on("elivebroadcast/register_broadcast_session", request -> {
            JSONObject user = user(request);
            if (user == null) return Store.fail(USER_NOT_FOUND);
            JSONObject gate = store.planGate(user.opt("org_id"));
            if (gate != null) return gate;
            JSONObject broadcast = request.getJSONObject("live_session_map");
            boolean upload = "upload".equals(broadcast.optString("sub_type"));
            broadcast.put("org_id", user.opt("org_id")).put("user_id", user.opt("user_id")).put("is_private", broadcast.optBoolean("is_private"))
                    .put("status", upload ? "uploaded" : broadcast.optBoolean("was_scheduled") ? "scheduled" : "live");
            long broadcastId = store.insert("broadcasts", "broadcast_id", broadcast).getLong("broadcast_id");
            broadcast.put("channel_name", "broadcast_" + broadcastId).put("broadcaster_uid", uid()).put("broadcast_token", token());
            if (upload) setVideo(broadcast, broadcast.optString("input_video_name"));
            JSONObject reply = channel(broadcast, broadcast.getInt("broadcaster_uid"), broadcast.getString("broadcast_token"));
            if (broadcast.getBoolean("is_private")) {
                broadcast.put("credential_id", credentialId()).put("credential_pass", String.format("%06d", random.nextInt(1000000)));
                reply.put("channel_credential", new JSONObject().put("channel_credential", credential(broadcast)));
            }
            return reply;
        });
        server.on("elivebroadcast/broadcast_sessions_for_org", request -> {
            JSONObject user = user(request);
            if (user == null) return Store.fail(USER_NOT_FOUND);
            JSONArray broadcasts = new JSONArray();
            for (JSONObject broadcast : store.where("broadcasts", "org_id", user.opt("org_id"))) {
                if (matches(broadcast, request)) broadcasts.put(view(broadcast, request));
            }
            return Store.ok().put("live_session", broadcasts);
        });
        server.on("elivebroadcast/broadcast_sessions_for_all", request -> {
            List<JSONObject> broadcasts = store.where("broadcasts", broadcast -> matches(broadcast, request));
            boolean scheduled = "true".equals(request.optString("is_scheduled"));
            Collections.sort(broadcasts, (a, b) -> scheduled ? time(a).compareTo(time(b))
                    : live(a) != live(b) ? live(b) - live(a) : time(b).compareTo(time(a)));
            List<JSONObject> views = new ArrayList<>();
            for (JSONObject broadcast : broadcasts) views.add(view(broadcast, request));
            return Store.ok().put("live_session", page(views, request));
        });
        server.on("elivebroadcast/broadcast_session", request -> {
            JSONObject broadcast = broadcast(request.optLong("broadcast_id"));
            return broadcast == null ? Store.fail(BROADCAST_NOT_FOUND) : Store.ok().put("live_session", view(broadcast, request));
        });
        server.on("elivebroadcast/update_broadcast_session", request -> {
            JSONObject broadcast = broadcast(request.optLong("broadcast_id"));
            if (broadcast == null) return Store.fail(BROADCAST_NOT_FOUND);
            JSONObject map = request.getJSONObject("live_session_map");
            for (Iterator<String> keys = map.keys(); keys.hasNext(); ) {
                String key = keys.next();
                broadcast.put(key, map.get(key));
            }
            return Store.ok();
        });
        server.on("elivebroadcast/generate_broadcast_token", request -> {
            JSONObject broadcast = broadcast(request.optLong("broadcast_id"));
            if (broadcast == null) return Store.fail(BROADCAST_NOT_FOUND);
            if (!startable(broadcast)) return Store.fail("This broadcast can't be started any more.");
            broadcast.put("broadcast_token", token());
            return channel(broadcast, broadcast.getInt("broadcaster_uid"), broadcast.getString("broadcast_token"));
        });
        server.on("elivebroadcast/change_state_broadcast", request -> {
            JSONObject broadcast = broadcast(request.optLong("broadcast_id"));
            if (broadcast == null) return Store.fail(BROADCAST_NOT_FOUND);
            switch (request.optString("state")) {
                case "start":
                    if (!startable(broadcast)) return Store.fail("This broadcast can't be started any more.");
                    broadcast.put("status", "live").put("is_recording", request.optBoolean("record"));
                    break;
                case "end":
                    boolean recorded = broadcast.optBoolean("is_recording");
                    broadcast.put("status", recorded ? "recorded" : "end").put("ended_datetime", Store.now());
                    if (recorded) setVideo(broadcast, broadcast.getString("channel_name") + ".mp4");
                    break;
                case "delete":
                    broadcast.put("status", "deleted");
                    break;
                default:
                    return Store.fail("Invalid state");
            }
            return Store.ok();
        });
        server.on("elivebroadcast/participants", request -> {
            JSONObject broadcast = broadcast(request.optLong("broadcast_id"));
            if (broadcast == null) return Store.fail(BROADCAST_NOT_FOUND);
            List<JSONObject> participants = new ArrayList<>();
            for (JSONObject viewer : store.where("broadcast_viewers", "broadcast_id", broadcast.get("broadcast_id"))) participants.add(person(viewer));
            return Store.ok().put("participant", page(participants, request));
        });
        server.on("channel/credential", request -> {
            JSONObject broadcast = broadcast(request.optLong("live_id"));
            if (broadcast == null) return Store.fail(BROADCAST_NOT_FOUND);
            if (!broadcast.optBoolean("is_private")) return Store.fail("This broadcast is public and has no credentials.");
            return Store.ok().put("channel_credential", credential(broadcast));
        });
        server.on("channel/validate_channel_credential", request -> {
            JSONObject user = user(request);
            if (user == null) return Store.fail(USER_NOT_FOUND);
            List<JSONObject> found = store.where("broadcasts", broadcast -> broadcast.optBoolean("is_private") && !"deleted".equals(broadcast.optString("status"))
                    && broadcast.optString("credential_id").equals(request.optString("credential_id"))
                    && broadcast.optString("credential_pass").equals(request.optString("credential_pass")));
            if (found.isEmpty()) return Store.fail("Invalid meeting id or pin.");
            JSONObject broadcast = found.get(0);
            if (!"live".equals(broadcast.optString("status"))) return Store.fail("This webinar is not live now.");
            JSONObject viewer = viewer(broadcast.getLong("broadcast_id"), user.getLong("user_id"));
            if (viewer == null) {
                viewer = store.insert("broadcast_viewers", "viewer_id", new JSONObject().put("broadcast_id", broadcast.getLong("broadcast_id"))
                        .put("user_id", user.getLong("user_id")).put("uid", uid()).put("joined_datetime", Store.now()));
            }
            return channel(broadcast, viewer.getInt("uid"), token()).put("broadcaster_uid", broadcast.getInt("broadcaster_uid"));
        });
        server.on("broadcastldci/likedislike", request -> {
            JSONObject broadcast = broadcast(request.optLong("broadcast_id"));
            if (broadcast == null) return Store.fail(BROADCAST_NOT_FOUND);
            boolean like = !"false".equals(request.optString("is_like"));
            List<JSONObject> people = new ArrayList<>();
            for (JSONObject reaction : store.where("broadcast_reactions", "broadcast_id", broadcast.get("broadcast_id"))) {
                if (reaction.optBoolean("is_like") == like) people.add(person(reaction));
            }
            return Store.ok().put(like ? "like" : "dislike", page(people, request));
        });
        server.on("broadcastldci/register_likedislike", request -> {
            JSONObject user = user(request);
            JSONObject broadcast = broadcast(request.optLong("broadcast_id"));
            if (user == null || broadcast == null) return Store.fail(user == null ? USER_NOT_FOUND : BROADCAST_NOT_FOUND);
            JSONObject reaction = reaction(broadcast.getLong("broadcast_id"), user.getLong("user_id"));
            if (reaction != null) store.remove("broadcast_reactions", reaction);
            store.insert("broadcast_reactions", "reaction_id", new JSONObject().put("broadcast_id", broadcast.getLong("broadcast_id"))
                    .put("user_id", user.getLong("user_id")).put("is_like", request.optBoolean("is_like")));
            return Store.ok();
        });
        server.on("broadcastldci/remove_likedislike", request -> {
            JSONObject reaction = reaction(request.optLong("broadcast_id"), request.optLong("user"));
            if (reaction == null || reaction.optBoolean("is_like") != request.optBoolean("is_like")) return Store.fail("Nothing to remove");
            store.remove("broadcast_reactions", reaction);
            return Store.ok();
        });
        server.on("broadcastldci/comment", request -> {
            JSONObject broadcast = broadcast(request.optLong("broadcast_id"));
            if (broadcast == null) return Store.fail(BROADCAST_NOT_FOUND);
            List<JSONObject> comments = new ArrayList<>();
            for (JSONObject comment : store.where("broadcast_comments", "broadcast_id", broadcast.get("broadcast_id"))) comments.add(0, person(comment));
            return Store.ok().put("comment", page(comments, request));
        });
        server.on("broadcastldci/register_comment", request -> {
            JSONObject user = user(request);
            JSONObject broadcast = broadcast(request.optLong("broadcast_id"));
            if (user == null || broadcast == null) return Store.fail(user == null ? USER_NOT_FOUND : BROADCAST_NOT_FOUND);
            JSONObject comment = store.insert("broadcast_comments", "c_id", new JSONObject().put("broadcast_id", broadcast.getLong("broadcast_id"))
                    .put("user_id", user.getLong("user_id")).put("comments", request.optString("comments")).put("created_datetime", Store.now()));
            return Store.ok().put("c_id", comment.getLong("c_id"));
        });
        server.on("broadcastldci/remove_comment", request -> {
            JSONObject comment = store.find("broadcast_comments", "c_id", request.optLong("c_id"));
            if (comment == null) return Store.fail("Comment not found");
            if (comment.optLong("user_id") != request.optLong("user")) return Store.fail("You can delete only your own comments.");
            store.remove("broadcast_comments", comment);
            return Store.ok();
        });
    }

    private JSONObject user(JSONObject request) throws JSONException {
        return store.find("users", "user_id", request.optLong("user"));
    }

    private JSONObject broadcast(long broadcastId) throws JSONException {
        JSONObject broadcast = store.find("broadcasts", "broadcast_id", broadcastId);
        return broadcast == null || "deleted".equals(broadcast.optString("status")) ? null : broadcast;
    }

    private JSONObject viewer(long broadcastId, long userId) throws JSONException {
        for (JSONObject row : store.where("broadcast_viewers", "broadcast_id", broadcastId)) {
            if (row.optLong("user_id") == userId) return row;
        }
        return null;
    }

    private JSONObject reaction(long broadcastId, long userId) throws JSONException {
        for (JSONObject row : store.where("broadcast_reactions", "broadcast_id", broadcastId)) {
            if (row.optLong("user_id") == userId) return row;
        }
        return null;
    }

    private static boolean startable(JSONObject broadcast) {
        return "scheduled".equals(broadcast.optString("status")) || "live".equals(broadcast.optString("status"));
    }

    /** The keys the host and audience screens read to join the broadcast's channel and chat. */
    private JSONObject channel(JSONObject broadcast, int uid, String token) throws JSONException {
        JSONObject keys = store.table("chat_keys").getJSONObject(0);
        return Store.ok().put("broadcast_id", broadcast.getLong("broadcast_id")).put("channel_name", broadcast.getString("channel_name"))
                .put("broadcast_uid", String.valueOf(uid)).put("broadcast_token", token)
                .put("chat_subcribe_key", keys.getString("subscribe_key")).put("chat_publish_key", keys.getString("publish_key"));
    }

    private static JSONObject credential(JSONObject broadcast) throws JSONException {
        return new JSONObject().put("credential_id", broadcast.getString("credential_id")).put("credential_pass", broadcast.getString("credential_pass"));
    }

    /** A new 9-digit meeting id no other broadcast has. */
    private String credentialId() throws JSONException {
        String id;
        do {
            id = String.valueOf(100000000 + random.nextInt(900000000));
        } while (store.find("broadcasts", "credential_id", id) != null);
        return id;
    }

    private int uid() {
        return 100000 + random.nextInt(900000);
    }

    private static String token() {
        return UUID.randomUUID().toString();
    }

    /** The video's object on the S3 replacement: the static_video_upload bucket and folder, then the file name. */
    private void setVideo(JSONObject broadcast, String fileName) throws JSONException {
        JSONObject meta = store.find("user_meta_data", "data_type", "static_video_upload");
        broadcast.put("video_object", meta.getString("s3_bucket") + "/" + meta.getString("folder") + "/" + fileName);
    }

    /**
     * is_scheduled "true" keeps scheduled broadcasts, "false" the others, "both" all but deleted ones; a broadcast
     * matches when the days it spans (start to end; to today while live or while its video can be watched) meet from_date..to_date.
     */
    private static boolean matches(JSONObject broadcast, JSONObject request) {
        String status = broadcast.optString("status");
        String scheduled = request.optString("is_scheduled");
        if (status.equals("deleted") || "true".equals(scheduled) != status.equals("scheduled") && !"both".equals(scheduled)) {
            return false;
        }
        String start = day(time(broadcast));
        String end = status.equals("end") ? day(broadcast.optString("ended_datetime", start)) : status.equals("scheduled") ? start : day(Store.now());
        String first = start.compareTo(end) < 0 ? start : end;
        String last = start.compareTo(end) < 0 ? end : start;
        return last.compareTo(day(request.optString("from_date"))) >= 0 && first.compareTo(day(request.optString("to_date", "9999-12-31"))) <= 0;
    }

    private static String day(String datetime) {
        return datetime.length() > 10 ? datetime.substring(0, 10) : datetime;
    }

    private static String time(JSONObject broadcast) {
        return broadcast.optString("scheduled_datetime");
    }

    private static int live(JSONObject broadcast) {
        return "live".equals(broadcast.optString("status")) ? 1 : 0;
    }

    /** The app's start_token / startToken counts pages of limit rows. */
    private static JSONArray page(List<JSONObject> rows, JSONObject request) throws JSONException {
        int limit = request.optInt("limit", 20);
        int page = request.optInt("startToken", request.optInt("start_token"));
        return Store.page(rows, new JSONObject().put("limit", limit).put("start_token", page * limit));
    }

    /** A viewer, reaction or comment row with its user's name and picture. */
    private JSONObject person(JSONObject row) throws JSONException {
        JSONObject user = store.find("users", "user_id", row.opt("user_id"));
        return new JSONObject(row.toString()).put("name", user == null ? "" : user.optString("name"))
                .put("user_profile_pic_name", user == null ? "" : user.optString("user_profile_pic_name"));
    }

    /** The broadcast as the screens read it: owner and organisation names, counts, the asking user's reaction and the video URL. */
    private JSONObject view(JSONObject broadcast, JSONObject request) throws JSONException {
        JSONObject view = new JSONObject(broadcast.toString());
        for (String secret : new String[] {"credential_id", "credential_pass", "broadcast_token", "video_object"}) view.remove(secret);
        long broadcastId = broadcast.getLong("broadcast_id");
        long me = request.optLong("user");
        int likes = 0, dislikes = 0;
        boolean liked = false, disliked = false;
        for (JSONObject reaction : store.where("broadcast_reactions", "broadcast_id", broadcastId)) {
            boolean like = reaction.optBoolean("is_like");
            if (like) likes++; else dislikes++;
            if (reaction.optLong("user_id") == me) {
                liked = like;
                disliked = !like;
            }
        }
        JSONObject owner = store.find("users", "user_id", broadcast.opt("user_id"));
        JSONObject org = store.find("organisations", "org_id", broadcast.opt("org_id"));
        view.put("name", owner == null ? "" : owner.optString("name")).put("org_name", org == null ? "" : org.optString("org_name"))
                .put("total_like", likes).put("total_dislike", dislikes).put("has_liked", liked).put("has_disliked", disliked)
                .put("total_comment", store.where("broadcast_comments", "broadcast_id", broadcastId).size())
                .put("total_queue_joined", store.where("broadcast_viewers", "broadcast_id", broadcastId).size())
                .put("total_interest", store.where("broadcast_interests", "broadcast_id", broadcastId).size());
        if (broadcast.has("video_object")) view.put("video_s3Url", System.getProperty("app.s3_url") + "/" + broadcast.getString("video_object"));
        return view;
    }
}
