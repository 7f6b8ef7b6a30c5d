// Replacement server endpoints for accounts: login and OTPs, users, organisations, devices, meta data, static lists, search, contact.
package stubs.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.TreeSet;

/**
 * Registers account endpoints on the ApiServer, each reading and changing rows of the shared
 * Store. Login, register_user, add_user and get_otp all end in sendOtp, which marks the user's
 * earlier codes used, logs a new 4 to 6 digit code and returns its otp_id. verify_otp accepts only
 * that unused code for the same user, marks the mobile verified and, when the code's purpose is
 * session, opens a login session. The caller is found through its session_id, adding users needs
 * an admin, and removing users, changing a role or updating the organisation need an admin of the
 * same organisation. get_otp reuses the purpose of the last of the user's listed codes, so a
 * resend after add_user opens no session. search_live merges search_terms rows with the split
 * header values of every table, sorted ignoring case, and returns at most 10 terms containing q.
 */
public class AccountApi {
    private static final String USER_NOT_FOUND = "User not found";
    private static final String ORG_NOT_FOUND = "Organisation not found";
    private final Store store;
    private final Random random = new Random();

    AccountApi(ApiServer server) {
        store = server.store;
        server.on("esession/login", this::login);
        server.on("esession/get_otp", request -> {
            JSONObject user = store.find("users", "user_id", request.opt("user_id"));
            if (user == null) return Store.fail(USER_NOT_FOUND);
            List<JSONObject> sent = store.where("otps", "user_id", user.opt("user_id"));
            String purpose = sent.isEmpty() ? "session" : sent.get(sent.size() - 1).optString("purpose");
            return sendOtp(user, purpose);
        });
        server.on("esession/verify_otp", this::verifyOtp);
        server.on("esession/logout", request -> {
            JSONObject session = store.find("login_sessions", "session_id", request.opt("session_id"));
            if (session == null) return Store.fail("Invalid session");
            List<JSONObject> sessions = request.optBoolean("invalidate_all")
                    ? store.where("login_sessions", "user_id", session.opt("user_id")) : store.where("login_sessions", "session_id", session.opt("session_id"));
            for (JSONObject each : sessions) each.put("active", false);
            return Store.ok();
        });
        server.on("euser/user", request -> {
            if (request.has("org_id")) {
                JSONArray users = new JSONArray();
                for (JSONObject user : store.where("users", "org_id", request.opt("org_id"))) {
                    if (user.optBoolean("is_active")) users.put(user);
                }
                return Store.ok().put("user", users);
            }
            JSONObject user = store.find("users", "user_id", request.opt("user_id"));
            if (user == null) user = store.find("candidates", "user_id", request.opt("user_id"));
            return user == null ? Store.fail(USER_NOT_FOUND) : merge(Store.ok(), user);
        });
        server.on("euser/register_user", this::registerUser);
        server.on("euser/add_user", this::addUser);
        server.on("euser/remove_user", request -> {
            JSONObject actor = actor(request);
            JSONObject user = store.find("users", "user_id", request.opt("user_id_to_be_deleted"));
            if (user == null || !user.optBoolean("is_active")) return Store.fail(USER_NOT_FOUND);
            if (!isAdminOf(actor, user)) return Store.fail("Only an admin of the organisation can remove users.");
            if (actor == user) return Store.fail("You can't remove yourself.");
            user.put("is_active", false).put("modified_datetime", Store.now());
            for (JSONObject session : store.where("login_sessions", "user_id", user.opt("user_id"))) session.put("active", false);
            return Store.ok();
        });
        server.on("euser/update_user", request -> {
            JSONObject user = editableUser(request);
            if (user == null) return Store.fail("You can't update this user.");
            JSONObject map = request.getJSONObject("user_map");
            String role = map.optString("role_name");
            if (role.length() > 0 && !role.equalsIgnoreCase(user.optString("role_name")) && !isAdminOf(actor(request), user)) {
                return Store.fail("Only an admin can change the role.");
            }
            if (role.length() == 0) map.remove("role_name");
            merge(user, map).put("modified_datetime", Store.now());
            return Store.ok();
        });
        server.on("euser/update_user_detail", request -> {
            JSONObject user = editableUser(request);
            if (user == null) return Store.fail("You can't update this user.");
            if (!user.has("user_detail")) user.put("user_detail", new JSONObject());
            merge(user.getJSONObject("user_detail"), request.getJSONObject("user_map"));
            user.put("modified_datetime", Store.now());
            return Store.ok();
        });
        server.on("euser/user_meta_data", this::metaData);
        server.on("eorganisation/organisation", request -> {
            JSONObject org = store.find("organisations", "org_id", request.opt("org_id"));
            return org == null ? Store.fail(ORG_NOT_FOUND) : merge(Store.ok(), org);
        });
        server.on("eorganisation/update_org", request -> {
            JSONObject org = store.find("organisations", "org_id", request.opt("org_id"));
            if (org == null) return Store.fail(ORG_NOT_FOUND);
            JSONObject actor = actor(request);
            if (actor == null || !actor.optString("role_name").equalsIgnoreCase("admin") || !actor.optString("org_id").equals(org.optString("org_id"))) {
                return Store.fail("Only an admin of the organisation can update it.");
            }
            merge(org, request.getJSONObject("org_map")).put("modified_datetime", Store.now());
            return Store.ok();
        });
        server.on("econtainer/register", this::saveDevice);
        server.on("econtainer/update", this::saveDevice);
        server.on("estatic/standard_comment_status", request -> {
            JSONArray comments = new JSONArray();
            for (JSONObject row : store.where("standard_comments", "data_type", request.optString("data_type"))) {
                comments.put(new JSONObject().put("value", row.getString("value")));
            }
            return Store.ok().put("standard_comment_status", comments);
        });
        server.on("echat/register_user_message", request -> {
            JSONObject map = request.getJSONObject("message_map");
            if (map.optString("message").trim().length() == 0) return Store.fail("Please enter a message.");
            store.insert("user_messages", "message_id", new JSONObject().put("user_id", request.opt("user"))
                    .put("type", map.optString("type")).put("message", map.getString("message")).put("created", Store.now()));
            return Store.ok();
        });
        server.on("esearch/search_live", this::searchLive);
    }


    private Object login(JSONObject request) throws JSONException {
        JSONObject user = userByMobile(request.optString("mobile_isd"), request.optString("mobile_number"));
        if (user == null || !user.optString("user_type").equals(request.optString("user_type"))) {
            return Store.fail(USER_NOT_FOUND + ". Please sign up.");
        }
        return sendOtp(user, "session");
    }

    private Object verifyOtp(JSONObject request) throws JSONException {
        JSONObject otp = store.find("otps", "otp_id", request.opt("otp_id"));
        if (otp == null || otp.optBoolean("used") || !otp.optString("user_id").equals(request.optString("user_id"))
                || !otp.optString("otp").equals(request.optString("otp"))) {
            return Store.fail("Incorrect OTP. Please try again.");
        }
        otp.put("used", true);
        JSONObject user = store.find("users", "user_id", otp.opt("user_id"));
        user.put("is_mobile_verified", true);
        JSONObject reply = Store.ok().put("user_id", user.get("user_id"));
        if (otp.optString("purpose").equals("session")) {
            JSONObject session = store.insert("login_sessions", "session_id", new JSONObject().put("user_id", user.get("user_id"))
                    .put("device_id", request.optString("device_id")).put("active", true).put("created", Store.now()));
            reply.put("session_id", session.get("session_id"));
        }
        return reply;
    }

    private Object registerUser(JSONObject request) throws JSONException {
        JSONObject map = request.getJSONObject("user_map");
        if (userByMobile(map.optString("mobile_isd"), map.optString("mobile_number")) != null) {
            return Store.fail("This mobile number is already registered. Please login.");
        }
        JSONObject org = new JSONObject();
        for (String key : new String[]{"org_name", "description", "email", "industry_type", "ofc_phone_isd", "ofc_phone_std", "ofc_phone_number",
                "tax_name", "tax_number", "address", "pincode", "city", "state", "country", "mobile_isd", "mobile_number"}) {
            org.put(key, map.optString(key));
        }
        org.put("is_company", true).put("profile_pic_name", "").put("reg_datetime", Store.now());
        store.insert("organisations", "org_id", org);
        JSONObject user = newUser(map, org.get("org_id"), "admin");
        return sendOtp(user, "session");
    }

    private Object addUser(JSONObject request) throws JSONException {
        JSONObject actor = actor(request);
        if (actor == null || !actor.optString("role_name").equalsIgnoreCase("admin")) return Store.fail("Only an admin can add users.");
        JSONObject map = request.getJSONObject("user_map");
        if (userByMobile(map.optString("mobile_isd"), map.optString("mobile_number")) != null) {
            return Store.fail("This mobile number is already registered.");
        }
        JSONObject user = newUser(map, actor.get("org_id"), map.optString("role_name", "user"));
        return sendOtp(user, "add_user");
    }

    private JSONObject newUser(JSONObject map, Object orgId, String role) throws JSONException {
        JSONObject user = new JSONObject().put("org_id", orgId).put("name", map.optString("name")).put("email", map.optString("email"))
                .put("mobile_isd", map.optString("mobile_isd")).put("mobile_number", map.optString("mobile_number"))
                .put("user_type", map.optString("user_type")).put("role_name", role).put("user_profile_pic_name", "")
                .put("domain", new JSONArray()).put("user_detail", new JSONObject()).put("is_active", true)
                .put("is_mobile_verified", false).put("reg_datetime", Store.now());
        return store.insert("users", "user_id", user);
    }

    /** Makes a 4 to 6 digit code, which may begin with zero, and "sends" it to the log. */
    private JSONObject sendOtp(JSONObject user, String purpose) throws JSONException {
        for (JSONObject old : store.where("otps", "user_id", user.opt("user_id"))) old.put("used", true);
        int digits = 4 + random.nextInt(3);
        String code = String.format("%0" + digits + "d", random.nextInt((int) Math.pow(10, digits)));
        JSONObject otp = store.insert("otps", "otp_id", new JSONObject().put("user_id", user.get("user_id")).put("otp", code)
                .put("purpose", purpose).put("used", false).put("created", Store.now()));
        Servers.log("OTP for " + user.optString("mobile_isd") + user.optString("mobile_number") + ": " + code);
        return Store.ok().put("user_id", user.get("user_id")).put("otp_id", otp.get("otp_id"));
    }

    private JSONObject userByMobile(String isd, String mobile) throws JSONException {
        for (JSONObject user : store.where("users", "mobile_number", mobile)) {
            if (user.optString("mobile_isd").equals(isd) && user.optBoolean("is_active")) return user;
        }
        return null;
    }

    /** The user whose login session the request carries. */
    private JSONObject actor(JSONObject request) throws JSONException {
        JSONObject session = store.find("login_sessions", "session_id", request.opt("session_id"));
        return session == null ? null : store.find("users", "user_id", session.opt("user_id"));
    }

    private boolean isAdminOf(JSONObject actor, JSONObject user) {
        return actor != null && actor.optString("role_name").equalsIgnoreCase("admin") && actor.optString("org_id").equals(user.optString("org_id"));
    }

    /** The user named by user_id (else the caller), when the caller is that user or an admin of the user's organisation. */
    private JSONObject editableUser(JSONObject request) throws JSONException {
        JSONObject actor = actor(request);
        JSONObject user = store.find("users", "user_id", request.has("user_id") ? request.opt("user_id") : request.opt("user"));
        return user != null && (user == actor || isAdminOf(actor, user)) ? user : null;
    }

    private Object saveDevice(JSONObject request) throws JSONException {
        JSONObject device = store.find("devices", "device_id", request.optString("device_id"));
        if (device == null) {
            device = new JSONObject().put("device_id", request.optString("device_id")).put("reg_datetime", Store.now());
            store.table("devices").put(device);
        }
        device.put("device_type", request.opt("device_type")).put("app_id", request.opt("app_id"))
                .put("container_map", request.opt("container_map")).put("app_version_code", request.opt("app_version_code"))
                .put("modified_datetime", Store.now());
        return Store.ok();
    }

    private Object metaData(JSONObject request) throws JSONException {
        String type = request.optString("data_type");
        JSONObject meta = store.find("user_meta_data", "data_type", type);
        if (meta == null) return Store.fail("No meta data for " + type);
        JSONObject reply = merge(Store.ok(), meta);
        reply.remove("data_type");
        if (type.equals("profile_data_upload")) {
            reply.put("cloudFront", publicUrl(meta.getString("s3_bucket"), meta.getString("folder")));
        }
        if (meta.has("queue_name")) {
            reply.put("queue_url", trim(System.getProperty("app.sqs_url", "https://sqs.us-east-1.amazonaws.com")) + "/queue/" + reply.remove("queue_name"));
        }
        return reply;
    }

    /** Where the S3 replacement (path-style) serves the objects uploaded to bucket + "/" + folder; the app's own S3 URL when unset. */
    private static String publicUrl(String bucket, String folder) {
        String s3 = System.getProperty("app.s3_url");
        return s3 == null ? "https://" + bucket + ".s3.amazonaws.com/" + folder + "/" : trim(s3) + "/" + bucket + "/" + folder + "/";
    }

    private static String trim(String url) {
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    /** Distinct known terms of data_type (skills, title, location) containing q: the sessions' and templates' headers and the search_terms rows. */
    private Object searchLive(JSONObject request) throws JSONException {
        String type = request.optString("data_type");
        String header = type.equals("skills") ? "header1" : type.equals("title") ? "header3" : type.equals("location") ? "header2" : null;
        if (header == null) return Store.fail("Unknown data type " + type);
        String separator = header.equals("header2") ? "\\|" : ",";
        TreeSet<String> terms = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        for (JSONObject row : store.where("search_terms", "data_type", type)) terms.add(row.getString("value"));
        for (Iterator<String> names = store.tables.keys(); names.hasNext(); ) {
            for (JSONObject row : store.where(names.next(), each -> each != null && each.optString(header, "").length() > 0)) {
                for (String term : row.getString(header).split(separator)) {
                    if (term.trim().length() > 0) terms.add(term.trim());
                }
            }
        }
        String q = request.optString("q").trim().toLowerCase();
        JSONArray tokens = new JSONArray();
        for (String term : terms) {
            if (term.toLowerCase().contains(q) && tokens.length() < 10) tokens.put(term);
        }
        return Store.ok().put("token", tokens);
    }

    private static JSONObject merge(JSONObject into, JSONObject from) throws JSONException {
        for (Iterator<String> keys = from.keys(); keys.hasNext(); ) {
            String key = keys.next();
            into.put(key, from.get(key));
        }
        return into;
    }
}
