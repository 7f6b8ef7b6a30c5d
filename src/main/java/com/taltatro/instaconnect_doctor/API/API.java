/*
 * Wraps the app's REST backend in static helpers. Each helper builds a request URL or a JSON body,
 * sends it through the AndroidNetworking library and passes the outcome to an OnResult callback.
 * Every helper creates a fresh API instance and calls one of three senders, post, getJson or
 * getArray. The sender stores the caller's OnTaskCompleted in the completion field and invokes it
 * from the library's response or error listener. Most helpers pass a non-null JSONObject on to
 * OnResult, or show the error detail as a toast and pass on the ANError. Errors with a non-zero
 * code from getJson, getArray and JSONObject-typed post also go through handleErrorCode, which on
 * a 401 deletes the stored User and returns to LoginActivity.
 */
package com.taltatro.instaconnect_doctor.API;

import static com.taltatro.instaconnect_doctor.Utility.Constants.APP_ID;
import static com.taltatro.instaconnect_doctor.Utility.HelperMethod.getAndroidId;
import static com.taltatro.instaconnect_doctor.Utility.HelperMethod.showToast;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.util.Log;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONArrayRequestListener;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.taltatro.instaconnect_doctor.LoginActivity;
import com.taltatro.instaconnect_doctor.Utility.User;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the endpoint paths as constants plus one piece of instance state, completion. Use a new
 * instance per request, as every static helper below does. A second send on the same instance
 * replaces the callback that the earlier request's listener will read.
 */
public class API {
    /**
     * Root of every backend URL: the app.api_url system property when it is set, else the built-in
     * default. It is read once when the class loads, so setting the property later does not change
     * it. Helpers join it as BASE_URL + API_VERSION + path, for example base + "v1.0/" +
     * "esession/login".
     */
    public static final String BASE_URL = System.getProperty("app.api_url", "https://api.example/EConnect/");
    /**
     * Paths without a trailing question mark are POST targets; their parameters travel as the JSON
     * body the caller builds, and this class adds nothing to it.
     */
    public static final String LOGIN_USER = "esession/login";
    public static final String REGISTER_LIVE_SESSION = "elivesession/register_live_session";
    public static final String UPDATE_SESSION = "elivesession/update_live_session";
    /**
     * Paths ending in a question mark are GET targets; helpers append key=value pairs straight
     * after it, joined by ampersands.
     */
    public static final String GET_SESSIONS_BY_ORG = "elivesession/live_sessions_for_org?";
    public static final String GET_USERS_OF_ORG = "euser/user?";
    public static final String REGISTER_PARTICIPANTS = "elivesession/register_participants";
    public static final String GET_SESSION_TEMPLATES = "elivesession/live_session_template?";
    public static final String REGISTER_BROADCAST = "elivebroadcast/register_broadcast_session";
    public static final String GET_BROADCAST_BY_ORG = "elivebroadcast/broadcast_sessions_for_org?";
    public static final String GET_BROADCAST_SESSION = "elivebroadcast/broadcast_session?";
    /**
     * Same path as GET_USERS_OF_ORG. getUser queries it with a user_id key, while getUserOfOrg
     * sends user, session_id and org_id.
     */
    public static final String GET_USER = "euser/user?";
    public static final String REGISTER_JOB_TEMPLATE = "elivesession/register_job_template";
    public static final String REMOVE_TEMPLATE = "elivesession/delete_job_template";
    public static final String UPDATE_ORG = "eorganisation/update_org";
    public static final String GET_ORGANISATION = "eorganisation/organisation?";
    public static final String REGISTER_USER = "euser/register_user";
    public static final String REGISTER_DEVICE = "econtainer/register";
    public static final String UPDATE_DEVICE = "econtainer/update";
    public static final String UPDATE_BROADCAST_STATUS = "elivebroadcast/change_state_broadcast";
    public static final String GENERATE_BROADCAST_TOKEN = "elivebroadcast/generate_broadcast_token";
    public static final String TRANSFER_PARTICIPANT = "elivesession/transfer_participant";
    public static final String REPOST_SESSION = "elivesession/repost";
    public static final String GET_WEBINAR_PARTICIPANTS = "elivebroadcast/participants?";
    public static final String UPDATE_BROADCAST_SESSION = "elivebroadcast/update_broadcast_session";
    public static final String ADD_USER = "euser/add_user";
    public static final String REMOVE_USER = "euser/remove_user";
    public static final String REGISTER_SMS_FILE = "elivesession/register_sms_file";
    public static final String UPDATE_USER = "euser/update_user";
    public static final String UPDATE_USER_DETAIL = "euser/update_user_detail";
    public static final String GET_CV_URL = "euser/get_cv_url?";
    public static final String UPDATE_QUEUE_STATUS = "equeue/update_status";
    /**
     * Private, and used only by getChannelCredentials, which fills in its query.
     */
    private static final String GET_CHANNEL_CREDENTIAL = "channel/credential?";
    public static final String GET_SESSION_OTP = "esession/get_otp";
    public static final String CHANGE_SESSION_STATE = "elivesession/change_state";
    public static final String LOGOUT_USER = "esession/logout";
    public static final String VERIFY_SESSION_OTP = "esession/verify_otp";
    public static final String RATE_CALL = "euser/rate";
    public static final String USER_QUEUE = "equeue/user_queue?";
    public static final String UPDATE_QUEUE_POSITION = "equeue/update_position";
    public static final String LEAVE_CALL = "equeue/leave_call";
    public static final String JOIN_CALL = "equeue/join_call";
    public static final String JOIN_LEAVE_SESSION = "elivesession/join_leave_session";



    /**
     * A complete path and query for the video upload metadata; helpers prefix only the base and
     * version and append nothing. APP_ID is fixed into the string when the class loads.
     */
    public static final String STATIC_DATA_FOR_VIDEO = "euser/user_meta_data?" + "app_id=" + APP_ID + "&data_type=" + "static_video_upload";
    /**
     * HTTP 401; handleErrorCode treats only this status as an invalid session.
     */
    public static final int INVALID_SESSION_CODE = 401;

    /**
     * Inserted between BASE_URL and every endpoint path. AUTOCOMPLETE_URL spells out the same
     * segment literally rather than using this constant.
     */
    public static final String API_VERSION = "v1.0/";
    private static final String GET_LIVE_BROADCASTS = "elivebroadcast/broadcast_sessions_for_all?";
    /**
     * GET_REACTIONS below names the same path. getLikeDislike sends optional string values to it,
     * while getReactions requires broadcast_id, is_like, startToken and limit.
     */
    private static final String GET_LIKE_DISLIKE = "broadcastldci/likedislike?";
    private static final String GET_COMMENTS = "broadcastldci/comment?";
    private static final String DELETE_COMMENT = "broadcastldci/remove_comment";
    private static final String REGISTER_COMMENT = "broadcastldci/register_comment";
    private static final String UNREGISTER_LIKE = "broadcastldci/remove_likedislike";
    private static final String REGISTER_LIKE = "broadcastldci/register_likedislike";
    private static final String GET_REACTIONS = "broadcastldci/likedislike?";
    private static final String GET_LIVE_SESSIONS = "elivesession/live_sessions_for_all?";
    private static final String CURRENT_PACKAGE_DETAIL = "epackage/current_package_detail?";
    private static final String PACKAGE_HISTORY = "epackage/historical_package_detail?";
    private static final String BUY_PACKAGE = "epackage/buy_package";
    private static final String ASK_DOCUMENT = "echat/ask_document";
    private static final String REGISTER_USER_MESSAGE = "echat/register_user_message";
    private static final String SEARCH_LIVE = "esearch/search_live?";
    private static final String REGISTER_DOCUMENT = "echat/register_document";
    private static final String GET_DOCUMENTS = "echat/documents?";
    private static final String GET_DOCUMENT_URL = "echat/get_document_url?";
    private static final String EXPORT_PARKED_USERS = "puser/export_parkedusers?";
    private static final String PARKED_USERS = "puser/parkedusers?";
    private static final String PARKED_USER = "puser/parkeduser?";
    private static final String PARKED_USER_HISTORY = "puser/parkeduser_history?";
    private static final String PARK_USER = "puser/park_user";
    /**
     * Queried by getJoinedSessions with required date bounds.
     */
    private static final String JOINED_SESSIONS = "equeue/joined_session?";
    private static final String VALIDATE_CHANNEL = "channel/validate_channel_credential?";
    private static final String UPDATE_PARK_STATUS = "puser/update_parked_user_status";
    private static final String INITIATE_PAYMENT = "epayment/initiate_payment";
    private static final String UPDATE_PAYMENT = "epayment/update_payment";
    private static final String GET_INTEREST = "elivesession/get_interest_in_live_session?";


    /**
     * A ready-made query like STATIC_DATA_FOR_VIDEO, differing only in its data_type value;
     * getStaticData sends it without additions.
     */
    public static final String STATIC_DATA = "euser/user_meta_data?" + "app_id=" + APP_ID + "&data_type=" + "profile_data_upload";
    /**
     * Sent unchanged by getMApKeyData.
     */
    public static final String MAPS_API_KEY_DATA = "euser/user_meta_data?" + "app_id=" + APP_ID + "&data_type=" + "maps_api_key";
    /**
     * Ends with the live_id key and no value. getSessionById appends the session id straight after
     * it, then "&user=" and the user id.
     */
    public static final String GET_SESSION_BY_ID = "elivesession/live_session?" + "app_id=" + APP_ID + "&live_id=";
    /**
     * Ends with an empty live_id. getFiles appends the session id, then the stored user's user,
     * session_id and device_id pairs.
     */
    public static final String SMS_FILE_DETAIL = "elivesession/sms_file_detail?" + "app_id=" + APP_ID + "&live_id=";
    /**
     * Ends with an empty live_id. getParticipants puts its sessionId argument here and its queueId
     * argument into the later session_id pair.
     */
    public static final String GET_PARTICIPANTS = "elivesession/participants?" + "app_id=" + APP_ID + "&live_id=";
    /**
     * Ends with an empty data_type, which getStandardComment fills with its callType string.
     */
    private static final String GET_STANDARD_COMMENT = "estatic/standard_comment_status?" + "app_id=" + APP_ID + "&data_type=";
    /**
     * Ends with an empty user key, which activePackages fills with the user id.
     */
    private static final String ACTIVE_PACKAGE = "epackage/active_package_data?" + "app_id=" + APP_ID + "&user=";
    /**
     * Sent unchanged by getUserMetaData.
     */
    private static final String USER_META_DATA = "euser/user_meta_data?" + "app_id=" + APP_ID + "&data_type=" + "send_msg";
    private static final String STATIC_DATA_FOR_CHAT = "euser/user_meta_data?" + "app_id=" + APP_ID + "&data_type=" + "chat_data_upload";
    private static final String STATIC_DATA_FOR_SMS = "euser/user_meta_data?" + "app_id=" + APP_ID + "&data_type=" + "sms_file_upload";
    /**
     * Callback for the request this instance sends. post, getJson and getArray overwrite it before
     * sending, and the listeners read it through API.this when the reply arrives. The value held
     * at reply time, not at send time, therefore receives the result.
     */
    private OnTaskCompleted completion;


    /**
     * Validates channel credentials with a GET. user is required and read as an int; session_id,
     * live_type, credential_id and credential_pass are added only when present, followed by app_id
     * and the device id from getAndroidId. For params {user: 7, live_type: "x"} the query is
     * user=7&live_type=x&app_id=…&device_id=…. A missing or non-numeric user throws JSONException,
     * which ends the call before any request or callback.
     */
    public static void getMeetingToken(Context context, JSONObject params, OnResult onResult) {
        try {
            final String baseUrl = BASE_URL + API_VERSION;
            String extra = "user=" + params.getInt("user");
            // session_id is read with getInt, so a non-numeric value jumps to the catch and no
            // request is sent.
            if (params.has("session_id")) {
                extra = extra + "&session_id=" + params.getInt("session_id");
            }
            if (params.has("live_type")) {
                extra = extra + "&live_type=" + params.getString("live_type");
            }
            if (params.has("credential_id")) {
                extra = extra + "&credential_id=" + params.getString("credential_id");
            }
            if (params.has("credential_pass")) {
                extra = extra + "&credential_pass=" + params.getString("credential_pass");
            }
            // app_id and device_id are always appended last, after whichever optional pairs were
            // present.
            extra= extra + "&app_id=" + APP_ID;
            extra = extra + "&device_id=" + getAndroidId(context);
            String meetingApi = baseUrl + VALIDATE_CHANNEL + extra;
            // The fresh instance keeps this call's callback separate from any other request that
            // is in flight.
            new API().getJson(meetingApi, context, new OnTaskCompleted() {
                @Override
                public void onTaskCompleted(JSONObject response, JSONArray array, ANError anError) {
                    // A JSONObject reply means success. Errors arrive with response null and the
                    // ANError from getJson's onError, so anError is set in the else branch.
                    if (response != null) {
                        onResult.onResult(response, null);
                    } else {
                        // The caller's OnResult runs right after the toast. For a 401, getJson
                        // calls handleErrorCode only after this callback returns.
                        showToast(anError.getErrorDetail(), context);
                        onResult.onResult(null, anError);
                    }
                }
            });
        } catch (JSONException e) {
            // Parameter errors are only printed: onResult is not called, so a caller waiting on it
            // gets no reply. The same holds for every helper below that builds its query inside a
            // try block, except getDocumentsList.
            e.printStackTrace();
        }
    }

    /**
     * Posts params unchanged as the body of a comment registration. The reply or ANError goes to
     * onResult, with a toast on error.
     */
    public static void registerComments(Context context, JSONObject params, OnResult onResult) {
        String api =  BASE_URL + API_VERSION + REGISTER_COMMENT;
        new API().post(api, params, "JSONObject", context, new OnTaskCompleted() {
            @Override
            public void onTaskCompleted(JSONObject response, JSONArray array, ANError anError) {
                if (response != null) {
                    onResult.onResult(response, null);
                } else {
                    showToast(anError.getErrorDetail(), context);
                    onResult.onResult(null, anError);
                }
            }
        });
    }


    /**
     * Posts params to the path that removes a like or dislike; it pairs with registerLikeDislike
     * and reports in the same way.
     */
    public static void unRegisterLikeDislike(Context context, JSONObject params, OnResult onResult) {
        String api = BASE_URL + API_VERSION + UNREGISTER_LIKE;
        new API().post(api, params, "JSONObject", context, new OnTaskCompleted() {
            @Override
            public void onTaskCompleted(JSONObject response, JSONArray array, ANError anError) {
                if (response != null) {
                    onResult.onResult(response, null);
                } else {
                    showToast(anError.getErrorDetail(), context);
                    onResult.onResult(null, anError);
                }
            }
        });
    }

    /**
     * Posts params to register a like or dislike. A 401 from this JSONObject-typed post also
     * reaches handleErrorCode after onResult has run.
     */
    public static void registerLikeDislike(Context context, JSONObject params, OnResult onResult) {
        String api = BASE_URL + API_VERSION + REGISTER_LIKE;
        new API().post(api, params, "JSONObject", context, new OnTaskCompleted() {
            @Override
            public void onTaskCompleted(JSONObject response, JSONArray array, ANError anError) {
                if (response != null) {
                    onResult.onResult(response, null);
                } else {
                    showToast(anError.getErrorDetail(), context);
                    onResult.onResult(null, anError);
                }
            }
        });
    }


    // Saves the file into the external Download folder; returns true when the download succeeded.
    public static boolean downloadFileFromServer (String fileName, String fileUrl) {

        // The download runs on the calling thread, so it must be called off the main thread, where
        // Android refuses network access.
        Log.d("API : ", "START DOWNLOAD FILE FROM SERVER : " + fileName);

        // Stays false unless some step in the try block throws; the method returns its negation.
        boolean isFailed = false;
        // Both streams are declared outside the try so that the finally block can close whichever
        // ones were opened before a failure.
        FileOutputStream testFileStream = null;
        InputStream input = null;

        try {

            URL testURL = new URL(fileUrl);
            HttpURLConnection urlConnection = (HttpURLConnection) testURL.openConnection();
            urlConnection.setRequestMethod("GET");
            // Limits only the connection phase to 5000 ms; reading the body uses the connection's
            // default read timeout.
            urlConnection.setConnectTimeout(5000);
            // HttpURLConnection.getInputStream throws for error statuses such as 404, which lands
            // in the catch and marks the download as failed.
            input = urlConnection.getInputStream();

            // The target is the external storage root plus /Download/ plus fileName.
            // FileOutputStream truncates an existing file of the same name.
            File testFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Download/" + fileName);
            testFileStream = new FileOutputStream(testFile);

            // Copies in chunks of up to 8192 bytes. A 20,000-byte body read in full chunks takes
            // three passes of 8192, 8192 and 3616 bytes; a network stream may return fewer bytes
            // per read, adding more passes.
            byte[] byteArray = new byte[8192];

            int count;
            int flushCount = 0;

            // read returns -1 at end of stream, which ends the loop. Each chunk is flushed as soon
            // as it is written.
            while ((count = input.read(byteArray)) > 0) {
                testFileStream.write(byteArray, 0, count);
                testFileStream.flush();
                // Counts loop passes for the log line below only.
                flushCount += 1;
            }
            Log.d("API : ", "FLUSH COUNT : " + flushCount);
        }
        catch (Exception exception) {
            exception.printStackTrace();
            // Any exception, such as a malformed URL, a refused connection or a storage error, is
            // turned into a false return instead of propagating to the caller.
            isFailed = true;
            Log.d("API : ", "DOWNLOAD FILE FROM SERVER FAILED : " + fileName);
        }
        finally {
            // Each stream is closed in its own try, so a failure while closing the input still
            // lets the file stream be flushed and closed.
            if (input != null) {
                try {
                    input.close();
                }
                catch (IOException exception) {
                    exception.printStackTrace();
                }
            }
            if (testFileStream != null) {
                try {
                    // Close errors are printed but do not change the returned result, which
                    // depends only on isFailed.
                    testFileStream.flush();
                    testFileStream.close();
                }
                catch (IOException exception) {
                    exception.printStackTrace();
                }
            }
        }

        if (!isFailed) {
            Log.d("API : ", "DOWNLOAD FILE FROM SERVER COMPLETED: " + fileName);
        }
        // True only when the whole copy finished without an exception.
        return !isFailed;
    }

    /**
     * Called from the error listeners of getJson, getArray and the JSONObject branch of post. It
     * runs after the caller's callback and only for non-zero error codes. Any other code, or a
     * null context such as getCityFromPincode passes, is only logged.
     */
    public void handleErrorCode(int errorCode, Context context) {
        // Invalid session: drop the stored user and go back to the login screen
        if (errorCode == INVALID_SESSION_CODE && context != null) {
            new User().delete(context);
            Intent intent = new Intent(context, LoginActivity.class);
            // FLAG_ACTIVITY_CLEAR_TOP clears the activities above an existing LoginActivity in the
            // task instead of stacking a new login screen on top of them.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
        } else {
            Log.d("API", "onError errorCode : " + errorCode);
        }
    }

    /**
     * Sends params as a JSON POST body at HIGH priority and reports through completion. Success
     * gives (response, null, null) for the "JSONObject" type or (null, array, null) otherwise; an
     * error gives (null, null, anError). type is compared with equals, so it must be non-null, and
     * any other string selects the array branch. Every helper in this class passes "JSONObject".
     */
    public void post(String api, JSONObject params, String type, Context context, OnTaskCompleted completion) {
        Log.d("************", "**************************************");
        Log.d("API", "POST | " + api);
        // params.toString() needs a non-null params, so a null body fails here before any request
        // is built.
        Log.d("API", "PARAMS : " + params.toString());
        Log.d("************", "**************************************");
        // Stored before the request is built, because the listener may fire at any time after
        // getAsJSONObject is called.
        this.completion = completion;
        if (type.equals("JSONObject")) {
            AndroidNetworking.post(api)
                    .addJSONObjectBody(params)
                    .setPriority(Priority.HIGH)
                    .build()
                    .getAsJSONObject(new JSONObjectRequestListener() {
                        @Override
                        public void onResponse(JSONObject response) {
                            Log.d("************", "**************************************");
                            Log.d("API : RESPONSE", String.valueOf(response));
                            Log.d("************", "**************************************");
                            // Reads the field at reply time through API.this rather than the
                            // completion parameter; the two are the same unless this instance sent
                            // another request meanwhile.
                            API.this.completion.onTaskCompleted(response, null, null);
                        }

                        @Override
                        public void onError(ANError anError) {
                            // The callback runs first and the status handling second. For a 401,
                            // the caller's toast and OnResult happen before the redirect to
                            // LoginActivity.
                            API.this.completion.onTaskCompleted(null, null, anError);
                            // An error code of 0 carries no HTTP status, as with a failed
                            // connection, so only the detail is logged and handleErrorCode is
                            // skipped.
                            if (anError.getErrorCode() != 0) {
                                handleErrorCode(anError.getErrorCode(), context);
                                Log.d("API", "onError errorCode : " + anError.getErrorCode());
                                Log.d("API", "onError errorBody : " + anError.getErrorBody());
                                Log.d("API", "onError errorDetail : " + anError.getErrorDetail());
                            } else {
                                Log.d("API", "onError errorDetail : " + anError.getErrorDetail());
                                Log.d("API", "onError errorCode : " + anError.getErrorCode());
                            }
                        }
                    });
        } else {
            // Array-reply branch: the same body and priority, but a successful reply goes in the
            // second argument of onTaskCompleted.
            AndroidNetworking.post(api)
                    .addJSONObjectBody(params)
                    .setPriority(Priority.HIGH)
                    .build()
                    .getAsJSONArray(new JSONArrayRequestListener() {
                        @Override
                        public void onResponse(JSONArray response) {
                            Log.d("************", "**************************************");
                            Log.d("API : RESPONSE", String.valueOf(response));
                            Log.d("************", "**************************************");
                            API.this.completion.onTaskCompleted(null, response, null);
                        }

                        @Override
                        public void onError(ANError anError) {
                            API.this.completion.onTaskCompleted(null, null, anError);
                            // This branch only logs non-zero codes; handleErrorCode is not called
                            // from here, so the stored user is left as it is.
                            if (anError.getErrorCode() != 0) {
                                anError.getErrorCode();
                                Log.d("API", "onError errorCode : " + anError.getErrorCode());
                                Log.d("API", "onError errorBody : " + anError.getErrorBody());
                                Log.d("API", "onError errorDetail : " + anError.getErrorDetail());
                            } else {
                                Log.d("API", "onError errorDetail : " + anError.getErrorDetail());
                            }
                        }
                    });
        }
    }

    /**
     * GET for endpoints whose reply is a JSON array; success arrives as (null, array, null).
     * context is used only by handleErrorCode and may be null, as getCityFromPincode passes it.
     */
    public void getArray(String api, Context context, OnTaskCompleted completion) {
        Log.d("************", "**************************************");
        Log.d("API", "GET | " + api);
        Log.d("************", "**************************************");
        // Overwrites any callback set by an earlier request on this instance.
        this.completion = completion;
        AndroidNetworking.get(api)
                .setPriority(Priority.HIGH)
                .build()
                .getAsJSONArray(new JSONArrayRequestListener() {
                    @Override
                    public void onResponse(JSONArray response) {
                        Log.d("************", "**************************************");
                        Log.d("API : RESPONSE", String.valueOf(response));
                        Log.d("************", "**************************************");
                        // The first and third arguments stay null on success.
                        API.this.completion.onTaskCompleted(null, response, null);
                    }

                    @Override
                    public void onError(ANError anError) {
                        API.this.completion.onTaskCompleted(null, null, anError);
                        if (anError.getErrorCode() != 0) {
                            // A non-zero code goes through handleErrorCode only after the caller's
                            // callback has run, matching the order in post.
                            handleErrorCode(anError.getErrorCode(), context);
                            Log.d("API", "onError errorCode : " + anError.getErrorCode());
                            Log.d("API", "onError errorBody : " + anError.getErrorBody());
                            Log.d("API", "onError errorDetail : " + anError.getErrorDetail());
                        } else {
                            Log.d("API", "onError errorDetail : " + anError.getErrorDetail());
                        }
                    }
                });
    }

    /**
     * GET whose reply must parse as a JSON object; a reply that does not is reported through
     * onError. Most static helpers in this class use this sender.
     */
    public void getJson(String api, Context context, OnTaskCompleted completion) {
        Log.d("************", "**************************************");
        Log.d("API", "GET | " + api);
        Log.d("************", "**************************************");
        // Set before sending, so the listener below reads this call's callback through API.this.
        this.completion = completion;
        AndroidNetworking.get(api)
                .setPriority(Priority.HIGH)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d("************", "**************************************");
                        // The URL is logged again next to the reply, pairing each logged response
                        // with its request.
                        Log.d("API", "GET | " + api);
                        Log.d("API : RESPONSE", String.valueOf(response));
                        Log.d("************", "**************************************");
                        API.this.completion.onTaskCompleted(response, null, null);
                    }

                    @Override
                    public void onError(ANError anError) {
                        // The caller always hears about the failure first, whatever the code turns
                        // out to be.
                        API.this.completion.onTaskCompleted(null, null, anError);
                        if (anError.getErrorCode() != 0) {
                            handleErrorCode(anError.getErrorCode(), context);
                            Log.d("API", "onError errorCode : " + anError.getErrorCode());
                            Log.d("API", "onError errorBody : " + anError.getErrorBody());
                            Log.d("API", "onError errorDetail : " + anError.getErrorDetail());
                        } else {
                            Log.d("API", "onError errorDetail : " + anError.getErrorDetail());
                        }
                    }
                });
    }

    /**
     * Posts params to the device update path; registerDevice, below, targets the registration path
     * of the same backend area.
     */
    public static void updateDevice(Context context, JSONObject params, OnResult onResult) {
        new API().post( BASE_URL + API_VERSION + UPDATE_DEVICE, params, "JSONObject", context, new OnTaskCompleted() {
            @Override
            public void onTaskCompleted(JSONObject response, JSONArray array, ANError anError) {
                if (response != null) {
                    onResult.onResult(response, null);
                } else {
                    showToast(anError.getErrorDetail(), context);
                    onResult.onResult(null, anError);
                }
            }
        });
    }


    /**
     * Posts params to register this device with the backend. The reply object, or the ANError
     * after a toast, goes to onResult.
     */
    public static void registerDevice(Context context, JSONObject params, OnResult onResult) {
        new API().post( BASE_URL + API_VERSION + REGISTER_DEVICE, params, "JSONObject", context, new OnTaskCompleted() {
            @Override
            public void onTaskCompleted(JSONObject response, JSONArray array, ANError anError) {
                if (response != null) {
                    onResult.onResult(response, null);
                } else {
                    showToast(anError.getErrorDetail(), context);
                    onResult.onResult(null, anError);
                }
            }
        });
    }

    /**
     * Posts params to end the server session. A 401 reply still triggers handleErrorCode, which
     * deletes the stored User and opens LoginActivity.
     */
    public static void logoutUser(Context context, JSONObject params, OnResult onResult) {
        new API().post( BASE_URL + API_VERSION + LOGOUT_USER, params, "JSONObject", context, new OnTaskCompleted() {
            @Override
            public void onTaskCompleted(JSONObject response, JSONArray array, ANError anError) {
                if (response != null) {
                    onResult.onResult(response, null);
                } else {
                    showToast(anError.getErrorDetail(), context);
                    onResult.onResult(null, anError);
                }
            }
        });
    }

    /**
     * Posts the login params. Any failure, including bad credentials reported with an error
     * status, reaches onResult as an ANError after a toast; a 401 also passes through
     * handleErrorCode.
     */
    public static void loginUser(Context context, JSONObject params, OnResult onResult) {
        new API().post( BASE_URL + API_VERSION + LOGIN_USER, params, "JSONObject", context, new OnTaskCompleted() {
            @Override
            public void onTaskCompleted(JSONObject response, JSONArray array, ANError anError) {
                if (response != null) {
                    onResult.onResult(response, null);
                } else {
                    showToast(anError.getErrorDetail(), context);
                    onResult.onResult(null, anError);
                }
            }
        });
    }

    /**
     * Posts params to verify a session OTP; resendSessionOTP posts to the OTP request path.
     */
    public static void verifySessionOTP(Context context, JSONObject params, OnResult onResult) {
        new API().post( BASE_URL + API_VERSION + VERIFY_SESSION_OTP, params, "JSONObject", context, new OnTaskCompleted() {
            @Override
            public void onTaskCompleted(JSONObject response, JSONArray array, ANError anError) {
                if (response != null) {
                    onResult.onResult(response, null);
                } else {
                    showToast(anError.getErrorDetail(), context);
                    onResult.onResult(null, anError);
                }
            }
        });
    }

    /**
     * Posts params to GET_SESSION_OTP, the same path used to obtain the first code.
     */
    public static void resendSessionOTP(Context context, JSONObject params, OnResult onResult) {
        new API().post( BASE_URL + API_VERSION + GET_SESSION_OTP, params, "JSONObject", context, new OnTaskCompleted() {
            @Override
            public void onTaskCompleted(JSONObject response, JSONArray array, ANError anError) {
                if (response != null) {
                    onResult.onResult(response, null);
                } else {
                    showToast(anError.getErrorDetail(), context);
                    onResult.onResult(null, anError);
                }
            }
        });
    }

    /**
     * userId is inserted as given, so a null becomes the text "null" in the query. For userId "42"
     * the path is euser/user?user_id=42&app_id=….
     */
    public static void getUser(Context context, String userId, OnResult onResult) {
        final String api =  BASE_URL + API_VERSION + GET_USER + "user_id=" + userId + "&app_id=" + APP_ID ;
        new API().getJson(api, context, new OnTaskCompleted() {
            @Override
            public void onTaskCompleted(JSONObject response, JSONArray array, ANError anError) {
                if (response != null) {
                    onResult.onResult(response, null);
                } else {
                    showToast(anError.getErrorDetail(), context);
                    onResult.onResult(null, anError);
                }
            }
        });
    }

    /**
     * Like getMeetingToken, but it reads every value with getString, which on Android's org.json
     * also accepts numbers. It adds live_id when present and sends no device_id. Only user is
     * required.
     */
    public static void getChannelCredentials(Context context, JSONObject params, OnResult onResult) {
        try {
            final String baseUrl = BASE_URL + API_VERSION;
            String extra = "user=" + params.getString("user");
            if (params.has("session_id")) {
                extra = extra + "&session_id=" + params.getString("session_id");
            }
            if (params.has("live_type")) {
                extra = extra + "&live_type=" + params.getString("live_type");
            }
            if (params.has("live_id")) {
                extra = extra + "&live_id=" + params.getString("live_id");
            }
            extra = extra + "&app_id=" + APP_ID;
            // Uses the private GET_CHANNEL_CREDENTIAL path rather than VALIDATE_CHANNEL.
            final String meetingApi = baseUrl + GET_CHANNEL_CREDENTIAL + extra;
            new API().getJson(meetingApi, context, new OnTaskCompleted() {
                @Override
                public void onTaskCompleted(JSONObject response, JSONArray array, ANError anError) {
                    if (response != null) {
                        onResult.onResult(response, null);
                    } else {
                        showToast(anError.getErrorDetail(), context);
                        onResult.onResult(null, anError);
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Queries likes and dislikes; only user is required. The paging keys are spelled startToken
     * and limit here, which differs from the start_token key that getSessions and getUserQueue
     * send.
     */
    public static void getLikeDislike(Context context, JSONObject params, OnResult onResult) {
        try {
            final String baseUrl = BASE_URL + API_VERSION;
            String extra = "user=" + params.getString("user");
            if (params.has("session_id")) {
                extra = extra + "&session_id=" + params.getString("session_id");
            }
            if (params.has("broadcast_id")) {
                extra = extra + "&broadcast_id=" + params.getString("broadcast_id");
            }
            if (params.has("is_like")) {
                extra = extra + "&is_like=" + params.getString("is_like");
            }
            // Optional paging: without startToken and limit the server's own defaults apply.
            if (params.has("startToken")) {
                extra = extra + "&startToken=" + params.getString("startToken");
            }
            if (params.has("limit")) {
                extra = extra + "&limit=" + params.getString("limit");
            }
            extra = extra + "&app_id=" + APP_ID;
            final String api = baseUrl + GET_LIKE_DISLIKE + extra;
            new API().getJson(api, context, new OnTaskCompleted() {
                @Override
                public void onTaskCompleted(JSONObject response, JSONArray array, ANError anError) {
                    if (response != null) {
                        onResult.onResult(response, null);

                    } else {
                        showToast(anError.getErrorDetail(), context);
                        onResult.onResult(null, anError);
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Queries comments with the same optional keys as getLikeDislike, minus is_like. Values are
     * read with getString and appended in a fixed order.
     */
    public static void getComments(Context context, JSONObject params, OnResult onResult) {
        try {
            final String baseUrl = BASE_URL + API_VERSION;
            String extra = "user=" + params.getString("user");
            if (params.has("session_id")) {
                extra = extra + "&session_id=" + params.getString("session_id");
            }
            if (params.has("broadcast_id")) {
                extra = extra + "&broadcast_id=" + params.getString("broadcast_id");
            }
            if (params.has("startToken")) {
                extra = extra + "&startToken=" + params.getString("startToken");
            }
            if (params.has("limit")) {
                extra = extra + "&limit=" + params.getString("limit");
            }
            extra = extra + "&app_id=" + APP_ID;
            final String api = baseUrl + GET_COMMENTS + extra;
            new API().getJson(api, context, new OnTaskCompleted() {
                @Override
                public void onTaskCompleted(JSONObject response, JSONArray array, ANError anError) {
                    if (response != null) {
                        onResult.onResult(response, null);
                    } else {
                        showToast(anError.getErrorDetail(), context);
                        onResult.onResult(null, anError);
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * All three keys are required ints, so a missing or non-numeric one throws before the URL is
     * built. For user_id 3, org_id 8 and session_id 5 the query is
     * user=3&app_id=…&session_id=5&org_id=8.
     */
    public static void getUserOfOrg(Context context, JSONObject params, OnResult onResult) {
        try {
            Integer user = params.getInt("user_id");
            Integer orgId = params.getInt("org_id");
            Integer sessionId = params.getInt("session_id");

            // Targets GET_USER with a user key, while getUser sends user_id to the same path.
            final String api =  BASE_URL + API_VERSION + GET_USER + "user=" + user + "&app_id=" + APP_ID + "&session_id=" + sessionId + "&org_id=" + orgId;
            new API().getJson(api, context, new OnTaskCompleted() {
                @Override
                public void onTaskCompleted(JSONObject response, JSONArray array, ANError anError) {
                    if (response != null) {
                        onResult.onResult(response, null);
                    } else {
                        showToast(anError.getErrorDetail(), context);
                        onResult.onResult(null, anError);
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts params to remove a user. The lambda's three parameters map to onTaskCompleted's
     * response, array and error.
     */
    public static void removeUser(Context context, JSONObject params, OnResult onResult) {
        String api =  BASE_URL + API_VERSION + REMOVE_USER;
        new API().post(api, params, "JSONObject", context, (response, array, error) -> {
            if (response != null) {
                onResult.onResult(response, null);
            } else {
                showToast(error.getErrorDetail(), context);
                onResult.onResult(null, error);
            }
        });
    }

    /**
     * Posts params to REMOVE_TEMPLATE, which deletes a job template saved through saveTemplate.
     */
    public static void removeTemplate(Context context, JSONObject params, OnResult onResult) {
        String api =  BASE_URL + API_VERSION + REMOVE_TEMPLATE;
        new API().post(api, params, "JSONObject", context, (response, array, error) -> {
            if (response != null) {
                onResult.onResult(response, null);
            } else {
                showToast(error.getErrorDetail(), context);
                onResult.onResult(null, error);
            }
        });
    }

    /**
     * orgId is concatenated as given; a null becomes the text "null".
     */
    public static void getOrganisation(Context context, String orgId, OnResult onResult) {
        final String api =  BASE_URL + API_VERSION + GET_ORGANISATION + "org_id=" + orgId + "&app_id=" + APP_ID;
        new API().getJson(api, context, new OnTaskCompleted() {
            @Override
            public void onTaskCompleted(JSONObject response, JSONArray array, ANError anError) {
                if (response != null) {
                    onResult.onResult(response, null);
                } else {
                    showToast(anError.getErrorDetail(), context);
                    onResult.onResult(null, anError);
                }
            }
        });
    }

    /**
     * Posts the registration params. A JSONObject reply is forwarded as is, with no check of its
     * contents.
     */
    public static void registerUser(Context context, JSONObject params, OnResult onResult) {
        new API().post( BASE_URL  + API_VERSION + REGISTER_USER, params, "JSONObject", context, new OnTaskCompleted() {
            @Override
            public void onTaskCompleted(JSONObject response, JSONArray array, ANError anError) {
                if (response != null) {
                    onResult.onResult(response, null);
                } else {
                    showToast(anError.getErrorDetail(), context);
                    onResult.onResult(null, anError);
                }
            }
        });
    }

    /**
     * Posts params to update a broadcast session; this class adds nothing to the body.
     */
    public static void updateBroadcastSession(Context context, JSONObject params, OnResult onResult) {
        new API().post(BASE_URL + API_VERSION + UPDATE_BROADCAST_SESSION, params, "JSONObject", context, new OnTaskCompleted() {
            @Override
            public void onTaskCompleted(JSONObject response, JSONArray array, ANError anError) {
                if (response != null) {
                    onResult.onResult(response, null);
                } else {
                    showToast(anError.getErrorDetail(), context);
                    onResult.onResult(null, anError);
                }
            }
        });
    }

    /**
     * Posts params to ADD_USER; removeUser posts to the matching removal path.
     */
    public static void addUser(Context context, JSONObject params, OnResult onResult) {
        String api =  BASE_URL + API_VERSION + ADD_USER;
        new API().post(api, params, "JSONObject", context, new OnTaskCompleted() {
            @Override
            public void onTaskCompleted(JSONObject response, JSONArray array, ANError anError) {
                if (response != null) {
                    onResult.onResult(response, null);
                } else {
                    showToast(anError.getErrorDetail(), context);
                    onResult.onResult(null, anError);
                }
            }
        });
    }

    /**
     * Posts params to change a parked user's status; parkUser creates the parked entry this refers
     * to.
     */
    public static void updateParkStatus(Context context, JSONObject params, OnResult onResult) {
        String api =  BASE_URL + API_VERSION + UPDATE_PARK_STATUS;
        new API().post(api, params, "JSONObject", context, new OnTaskCompleted() {
            @Override
            public void onTaskCompleted(JSONObject response, JSONArray array, ANError anError) {
                if (response != null) {
                    onResult.onResult(response, null);
                } else {
                    showToast(anError.getErrorDetail(), context);
                    onResult.onResult(null, anError);
                }
            }
        });
    }

    /**
     * Fetches a CV address: user is required, session_id and user_id are optional, then app_id and
     * device_id are always appended. For {user: "3", user_id: "9"} the query is
     * user=3&user_id=9&app_id=…&device_id=….
     */
    public static void checkCV(Context context, JSONObject params, OnResult onResult) {
        try {
            String extra = "user=" + params.getString("user");
            if (params.has("session_id")) {
                extra = extra + "&session_id=" + params.getString("session_id");
            }
            if (params.has("user_id")) {
                extra = extra + "&user_id=" + params.getString("user_id");
            }
            extra = extra + "&app_id=" + APP_ID;
            extra = extra + "&device_id=" + getAndroidId(context);
            final String api =  BASE_URL + API_VERSION + GET_CV_URL + extra;
            new API().getJson(api, context, new OnTaskCompleted() {
                @Override
                public void onTaskCompleted(JSONObject response, JSONArray array, ANError anError) {
                    if (response != null) {
                        onResult.onResult(response, null);
                    } else {
                        showToast(anError.getErrorDetail(), context);
                        onResult.onResult(null, anError);
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts params to UPDATE_USER_DETAIL, a different path from updateUser's UPDATE_USER.
     */
    public static void updateUserDetail(Context context, JSONObject params, OnResult onResult) {
        new API().post( BASE_URL + API_VERSION + UPDATE_USER_DETAIL, params, "JSONObject", context, new OnTaskCompleted() {
            @Override
            public void onTaskCompleted(JSONObject response, JSONArray array, ANError anError) {
                if (response != null) {
                    onResult.onResult(response, null);
                } else {
                    showToast(anError.getErrorDetail(), context);
                    onResult.onResult(null, anError);
                }
            }
        });
    }


    /**
     * Posts params to UPDATE_USER; see updateUserDetail for the other user update path.
     */
    public static void updateUser(Context context, JSONObject params, OnResult onResult) {
        new API().post( BASE_URL + API_VERSION + UPDATE_USER, params, "JSONObject", context, new OnTaskCompleted() {
            @Override
            public void onTaskCompleted(JSONObject response, JSONArray array, ANError anError) {
                if (response != null) {
                    onResult.onResult(response, null);
                } else {
                    showToast(anError.getErrorDetail(), context);
                    onResult.onResult(null, anError);
                }
            }
        });
    }

    /**
     * Posts params to register a live session; the reply object goes to onResult unchanged.
     */
    public static void registerLiveSession(Context context, JSONObject params, OnResult onResult) {
        String api =  BASE_URL + API_VERSION + REGISTER_LIVE_SESSION;
        new API().post(api, params, "JSONObject", context, (response, array, error) -> {
            if (response != null) {
                onResult.onResult(response, null);
            } else {
                showToast(error.getErrorDetail(), context);
                onResult.onResult(null, error);
            }
        });
    }

    /**
     * Posts params to REGISTER_JOB_TEMPLATE; removeTemplate deletes through REMOVE_TEMPLATE.
     */
    public static void saveTemplate(Context context, JSONObject params, OnResult onResult) {
        String api =  BASE_URL + API_VERSION + REGISTER_JOB_TEMPLATE;
        new API().post(api, params, "JSONObject", context, (response, array, error) -> {
            if (response != null) {
                onResult.onResult(response, null);
            } else {
                showToast(error.getErrorDetail(), context);
                onResult.onResult(null, error);
            }
        });
    }

    /**
     * Posts params to REPOST_SESSION and forwards the result the same way as the other POST
     * helpers.
     */
    public static void repostSession(Context context, JSONObject params, OnResult onResult) {
        String api =  BASE_URL + API_VERSION + REPOST_SESSION;
        new API().post(api, params, "JSONObject", context, (response, array, error) -> {
            if (response != null) {
                onResult.onResult(response, null);
            } else {
                showToast(error.getErrorDetail(), context);
                onResult.onResult(null, error);
            }
        });
    }

    /**
     * Posts params to register participants on a live session.
     */
    public static void registerParticipants(Context context, JSONObject params, OnResult onResult) {
        String api =  BASE_URL + API_VERSION + REGISTER_PARTICIPANTS;
        new API().post(api, params, "JSONObject", context, new OnTaskCompleted() {
            @Override
            public void onTaskCompleted(JSONObject response, JSONArray array, ANError anError) {
                if (response != null) {
                    onResult.onResult(response, null);
                } else {
                    showToast(anError.getErrorDetail(), context);
                    onResult.onResult(null, anError);
                }
            }
        });
    }

    /**
     * Posts params to move a participant, using TRANSFER_PARTICIPANT.
     */
    public static void transferParticipant(Context context, JSONObject params, OnResult onResult) {
        String api =  BASE_URL + API_VERSION + TRANSFER_PARTICIPANT;
        new API().post(api, params, "JSONObject", context, new OnTaskCompleted() {
            @Override
            public void onTaskCompleted(JSONObject response, JSONArray array, ANError anError) {
                if (response != null) {
                    onResult.onResult(response, null);
                } else {
                    showToast(anError.getErrorDetail(), context);
                    onResult.onResult(null, anError);
                }
            }
        });
    }

    /**
     * Posts params to UPDATE_SESSION; changeSessionState uses the separate state-change path.
     */
    public static void updateSession(Context context, JSONObject params, OnResult onResult) {
        new API().post( BASE_URL + API_VERSION + UPDATE_SESSION, params, "JSONObject", context, new OnTaskCompleted() {
            @Override
            public void onTaskCompleted(JSONObject response, JSONArray array, ANError anError) {
                if (response != null) {
                    onResult.onResult(response, null);
                } else {
                    showToast(anError.getErrorDetail(), context);
                    onResult.onResult(null, anError);
                }
            }
        });
    }

    /**
     * Posts params to CHANGE_SESSION_STATE.
     */
    public static void changeSessionState(Context context, JSONObject params, OnResult onResult) {
        new API().post( BASE_URL + API_VERSION + CHANGE_SESSION_STATE, params, "JSONObject", context, new OnTaskCompleted() {
            @Override
            public void onTaskCompleted(JSONObject response, JSONArray array, ANError anError) {
                if (response != null) {
                    onResult.onResult(response, null);
                } else {
                    showToast(anError.getErrorDetail(), context);
                    onResult.onResult(null, anError);
                }
            }
        });
    }

    /**
     * Posts params to one path that serves both joining and leaving a session; the body decides
     * which.
     */
    public static void joinLeaveSession(Context context, JSONObject params, OnResult onResult) {
        new API().post(BASE_URL + API_VERSION + JOIN_LEAVE_SESSION, params, "JSONObject", context, new OnTaskCompleted() {
            @Override
            public void onTaskCompleted(JSONObject response, JSONArray array, ANError anError) {
                if (response != null) {
                    onResult.onResult(response, null);
                } else {
                    showToast(anError.getErrorDetail(), context);
                    onResult.onResult(null, anError);
                }
            }
        });
    }

    /**
     * Posts params to REGISTER_SMS_FILE; getFiles reads back the file details for a session.
     */
    public static void registerSmsFile(Context context, JSONObject params, OnResult onResult) {
        String api =  BASE_URL + API_VERSION + REGISTER_SMS_FILE;
        new API().post(api, params, "JSONObject", context, (response, array, error) -> {
            if (response != null) {
                onResult.onResult(response, null);
            } else {
                showToast(error.getErrorDetail(), context);
                onResult.onResult(null, error);
            }
        });
    }

    /**
     * Posts params to UPDATE_ORG; getOrganisation reads the organisation back.
     */
    public static void updateOrganisation(Context context, JSONObject params, OnResult onResult) {
        new API().post( BASE_URL + API_VERSION + UPDATE_ORG, params, "JSONObject", context, new OnTaskCompleted() {
            @Override
            public void onTaskCompleted(JSONObject response, JSONArray array, ANError anError) {
                if (response != null) {
                    onResult.onResult(response, null);
                } else {
                    showToast(anError.getErrorDetail(), context);
                    onResult.onResult(null, anError);
                }
            }
        });
    }



    /**
     * Posts params to register a broadcast session.
     */
    public static void registerBroadcast(Context context, JSONObject params, OnResult onResult) {
        String api =  BASE_URL + API_VERSION + REGISTER_BROADCAST;
        new API().post(api, params, "JSONObject", context, new OnTaskCompleted() {
            @Override
            public void onTaskCompleted(JSONObject response, JSONArray array, ANError anError) {
                if (response != null) {
                    onResult.onResult(response, null);
                } else {
                    showToast(anError.getErrorDetail(), context);
                    onResult.onResult(null, anError);
                }
            }
        });
    }

    /**
     * Pages through package history: user is required, with optional session_id, startToken and
     * limit, then app_id and device_id.
     */
    public static void getPackageHistory(Context context, JSONObject params, OnResult onResult) {
        try {
            String extra = "user=" + params.getString("user");
            if (params.has("session_id")) {
                extra = extra + "&session_id=" + params.getString("session_id");
            }
            if (params.has("startToken")) {
                extra = extra + "&startToken=" + params.getString("startToken");
            }
            if (params.has("limit")) {
                extra = extra + "&limit=" + params.getString("limit");
            }
            extra = extra + "&app_id=" + APP_ID;
            extra = extra + "&device_id=" + getAndroidId(context);
            final String api =  BASE_URL + API_VERSION + PACKAGE_HISTORY + extra;
            new API().getJson(api, context, new OnTaskCompleted() {
                @Override
                public void onTaskCompleted(JSONObject response, JSONArray array, ANError anError) {
                    if (response != null) {
                        onResult.onResult(response, null);
                    } else {
                        showToast(anError.getErrorDetail(), context);
                        onResult.onResult(null, anError);
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts params to UPDATE_BROADCAST_STATUS to change a broadcast's state.
     */
    public static void updateBroadcastStatus(Context context, JSONObject params, OnResult onResult) {
        new API().post( BASE_URL + API_VERSION + UPDATE_BROADCAST_STATUS, params, "JSONObject", context, new OnTaskCompleted() {
            @Override
            public void onTaskCompleted(JSONObject response, JSONArray array, ANError anError) {
                if (response != null) {
                    onResult.onResult(response, null);
                } else {
                    showToast(anError.getErrorDetail(), context);
                    onResult.onResult(null, anError);
                }
            }
        });
    }

    /**
     * Despite the name, this is a POST of params to GENERATE_BROADCAST_TOKEN; the token comes back
     * in the reply object.
     */
    public static void getGenerateBroadcastToken(Context context, JSONObject params, OnResult onResult) {
        String api =  BASE_URL + API_VERSION + GENERATE_BROADCAST_TOKEN;
        new API().post(api, params, "JSONObject", context, new OnTaskCompleted() {
            @Override
            public void onTaskCompleted(JSONObject response, JSONArray array, ANError anError) {
                if (response != null) {
                    onResult.onResult(response, null);
                } else {
                    showToast(anError.getErrorDetail(), context);
                    onResult.onResult(null, anError);
                }
            }
        });
    }

    /**
     * Posts params to UPDATE_QUEUE_STATUS.
     */
    public static void updateQueueStatus(Context context, JSONObject params, OnResult onResult) {
        new API().post( BASE_URL + API_VERSION + UPDATE_QUEUE_STATUS, params, "JSONObject", context, new OnTaskCompleted() {
            @Override
            public void onTaskCompleted(JSONObject response, JSONArray array, ANError anError) {
                if (response != null) {
                    onResult.onResult(response, null);
                } else {
                    showToast(anError.getErrorDetail(), context);
                    onResult.onResult(null, anError);
                }
            }
        });
    }

    /**
     * Posts params to UPDATE_QUEUE_POSITION.
     */
    public static void updateQueuePosition(Context context, JSONObject params, OnResult onResult) {
        new API().post( BASE_URL + API_VERSION + UPDATE_QUEUE_POSITION, params, "JSONObject", context, new OnTaskCompleted() {
            @Override
            public void onTaskCompleted(JSONObject response, JSONArray array, ANError anError) {
                if (response != null) {
                    onResult.onResult(response, null);
                } else {
                    showToast(anError.getErrorDetail(), context);
                    onResult.onResult(null, anError);
                }
            }
        });
    }

    /**
     * Posts params to JOIN_CALL; leaveCall posts to LEAVE_CALL.
     */
    public static void joinCall(Context context, JSONObject params, OnResult onResult) {
        new API().post( BASE_URL + API_VERSION + JOIN_CALL, params, "JSONObject", context, new OnTaskCompleted() {
            @Override
            public void onTaskCompleted(JSONObject response, JSONArray array, ANError anError) {
                if (response != null) {
                    onResult.onResult(response, null);
                } else {
                    showToast(anError.getErrorDetail(), context);
                    onResult.onResult(null, anError);
                }
            }
        });
    }

    /**
     * Posts params to LEAVE_CALL.
     */
    public static void leaveCall(Context context, JSONObject params, OnResult onResult) {
        new API().post( BASE_URL + API_VERSION + LEAVE_CALL, params, "JSONObject", context, new OnTaskCompleted() {
            @Override
            public void onTaskCompleted(JSONObject response, JSONArray array, ANError anError) {
                if (response != null) {
                    onResult.onResult(response, null);
                } else {
                    showToast(anError.getErrorDetail(), context);
                    onResult.onResult(null, anError);
                }
            }
        });
    }

    /**
     * Takes the user and session ids from User.sharedUser(context) rather than from params, and
     * appends documentId last. For documentId "d1" the query ends …&device_id=…&document_id=d1.
     */
    public static void getDocumentUrl(String documentId, Context context, OnResult onResult) {
        final User user = new User().sharedUser(context);
        final String url = GET_DOCUMENT_URL + "user=" + user.userId + "&session_id=" + user.sessionId + "&app_id=" + APP_ID + "&device_id=" + getAndroidId(context) + "&document_id=" + documentId;
        new API().getJson( BASE_URL + API_VERSION + url, context, new OnTaskCompleted() {
            @Override
            public void onTaskCompleted(JSONObject response, JSONArray array, ANError anError) {
                if (response != null) {
                    onResult.onResult(response, null);
                } else {
                    showToast(anError.getErrorDetail(), context);
                    onResult.onResult(null, anError);
                }
            }
        });
    }

    /**
     * Unlike the other query builders, the request is sent even when reading a key throws. The
     * query then holds only the pairs added before the failing key. For {user: "5", session_id:
     * "x"} getInt fails, and the request goes out with just user=5.
     */
    public static void getDocumentsList(Context context, JSONObject params, OnResult onResult) {
        String extra = GET_DOCUMENTS;
        try {
            if (params.has("user")) {
                // Replaces the bare path with path plus user, so every later key starts with an
                // ampersand.
                extra = GET_DOCUMENTS + "user=" + params.getString("user");
            }
            if (params.has("session_id")) {
                extra = extra + "&session_id=" + params.getInt("session_id");
            }
            if (params.has("app_id")) {
                // app_id comes from params here, read as an int, instead of the APP_ID constant
                // that other helpers use.
                extra = extra + "&app_id=" + params.getInt("app_id");
            }
            if (params.has("device_id")) {
                // get() appends the value's string form, whatever its JSON type.
                extra = extra + "&device_id=" + params.get("device_id");
            }
            if (params.has("parked_user_id")) {
                extra = extra + "&parked_user_id=" + params.get("parked_user_id");
            }
            if (params.has("startToken")) {
                extra = extra + "&startToken=" + params.get("startToken");
            }
            if (params.has("limit")) {
                extra = extra + "&limit=" + params.get("limit");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The request is sent outside the try, after any JSONException has been printed.
        new API().getJson( BASE_URL + API_VERSION + extra, context, (response, array, error) -> {
            if (response != null) {
                onResult.onResult(response, null);
            } else {
                showToast(error.getErrorDetail(), context);
                onResult.onResult(null, error);
            }
        });
    }

    /**
     * Posts params to RATE_CALL.
     */
    public static void rateCall(Context context, JSONObject params, OnResult onResult) {
        new API().post( BASE_URL + API_VERSION + RATE_CALL, params, "JSONObject", context, new OnTaskCompleted() {
            @Override
            public void onTaskCompleted(JSONObject response, JSONArray array, ANError anError) {
                if (response != null) {
                    onResult.onResult(response, null);
                } else {
                    showToast(anError.getErrorDetail(), context);
                    onResult.onResult(null, anError);
                }
            }
        });
    }

    /**
     * Posts params to PARK_USER; parkedUser, parkedUsers and parkedUserHistory read the results.
     */
    public static void parkUser(Context context, JSONObject params, OnResult onResult) {
        new API().post( BASE_URL + API_VERSION + PARK_USER, params, "JSONObject", context, new OnTaskCompleted() {
            @Override
            public void onTaskCompleted(JSONObject response, JSONArray array, ANError anError) {
                if (response != null) {
                    onResult.onResult(response, null);
                } else {
                    showToast(anError.getErrorDetail(), context);
                    onResult.onResult(null, anError);
                }
            }
        });
    }

    /**
     * Fetches one parked entry: user is required, and session_id, live_id, queue_id and park_id
     * are optional, followed by app_id and device_id.
     */
    public static void parkedUser(Context context, JSONObject params, OnResult onResult) {
        try {
            String extra = "user=" + params.getString("user");
            if (params.has("session_id")) {
                extra = extra + "&session_id=" + params.getString("session_id");
            }
            if (params.has("live_id")) {
                extra = extra + "&live_id=" + params.getString("live_id");
            }
            if (params.has("queue_id")) {
                extra = extra + "&queue_id=" + params.getString("queue_id");
            }
            if (params.has("park_id")) {
                extra = extra + "&park_id=" + params.getString("park_id");
            }
            extra = extra + "&app_id=" + APP_ID;
            extra = extra + "&device_id=" + getAndroidId(context);
            final String api =  BASE_URL + API_VERSION + PARKED_USER + extra;
            new API().getJson(api, context, new OnTaskCompleted() {
                @Override
                public void onTaskCompleted(JSONObject response, JSONArray array, ANError anError) {
                    if (response != null) {
                        onResult.onResult(response, null);
                    } else {
                        showToast(anError.getErrorDetail(), context);
                        onResult.onResult(null, anError);
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds exactly the same query as parkedUser but sends it to PARKED_USER_HISTORY.
     */
    public static void parkedUserHistory(Context context, JSONObject params, OnResult onResult) {
        try {
            String extra = "user=" + params.getString("user");
            if (params.has("session_id")) {
                extra = extra + "&session_id=" + params.getString("session_id");
            }
            if (params.has("live_id")) {
                extra = extra + "&live_id=" + params.getString("live_id");
            }
            if (params.has("queue_id")) {
                extra = extra + "&queue_id=" + params.getString("queue_id");
            }
            if (params.has("park_id")) {
                extra = extra + "&park_id=" + params.getString("park_id");
            }
            extra = extra + "&app_id=" + APP_ID;
            extra = extra + "&device_id=" + getAndroidId(context);
            final String api =  BASE_URL + API_VERSION + PARKED_USER_HISTORY + extra;
            new API().getJson(api, context, new OnTaskCompleted() {
                @Override
                public void onTaskCompleted(JSONObject response, JSONArray array, ANError anError) {
                    if (response != null) {
                        onResult.onResult(response, null);
                    } else {
                        showToast(anError.getErrorDetail(), context);
                        onResult.onResult(null, anError);
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same keys as parkedUser, sent to GET_DOCUMENTS. A JSONException here stops the request,
     * unlike in getDocumentsList.
     */
    public static void getDocuments(Context context, JSONObject params, OnResult onResult) {
        try {
            String extra = "user=" + params.getString("user");
            if (params.has("session_id")) {
                extra = extra + "&session_id=" + params.getString("session_id");
            }
            if (params.has("live_id")) {
                extra = extra + "&live_id=" + params.getString("live_id");
            }
            if (params.has("queue_id")) {
                extra = extra + "&queue_id=" + params.getString("queue_id");
            }
            if (params.has("park_id")) {
                extra = extra + "&park_id=" + params.getString("park_id");
            }
            extra = extra + "&app_id=" + APP_ID;
            extra = extra + "&device_id=" + getAndroidId(context);
            final String api =  BASE_URL + API_VERSION + GET_DOCUMENTS + extra;
            new API().getJson(api, context, (response, array, error) -> {
                if (response != null) {
                    onResult.onResult(response, null);
                } else {
                    showToast(error.getErrorDetail(), context);
                    onResult.onResult(null, error);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Pages through live sessions for all. user, session_id, from_date and to_date are optional;
     * is_scheduled, type, start_token, limit and device_id are required, and any missing one
     * aborts the call. device_id is taken from params, not from getAndroidId.
     */
    public static void getSessions(Context context, JSONObject params, OnResult onResult) {
        try {
            String extra = "";
            if (params.has("user")) {
                extra = "user=" + params.getInt("user");
            }
            if (params.has("session_id")) {
                extra = extra + "&session_id=" + params.getInt("session_id");
            }
            if (params.has("from_date")) {
                extra = extra + "&from_date=" + params.getString("from_date");
            }
            if (params.has("to_date")) {
                extra = extra + "&to_date=" + params.getString("to_date");
            }
            extra = extra + "&app_id=" + APP_ID;
            extra = extra + "&is_scheduled=" + params.getString("is_scheduled");
            extra = extra + "&type=" + params.getString("type");
            // start_token and limit are read as ints, so string values such as "10" must still be
            // numeric.
            extra = extra + "&start_token=" + params.getInt("start_token");
            extra = extra + "&limit=" + params.getInt("limit");
            extra = extra + "&device_id=" + params.getString("device_id");
            final String api =  BASE_URL + API_VERSION + GET_LIVE_SESSIONS + extra;
            new API().getJson(api, context, new OnTaskCompleted() {
                @Override
                public void onTaskCompleted(JSONObject response, JSONArray array, ANError anError) {
                    if (response != null) {
                        onResult.onResult(response, null);
                    } else {
                        showToast(anError.getErrorDetail(), context);
                        onResult.onResult(null, anError);
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Pages through parked users: user is required, and session_id, live_id, startToken, limit and
     * status are optional. device_id comes before app_id here.
     */
    public static void parkedUsers(Context context, JSONObject params, OnResult onResult) {
        try {
            String extra = "user=" + params.getString("user");
            if (params.has("session_id")) {
                extra = extra + "&session_id=" + params.getString("session_id");
            }
            if (params.has("live_id")) {
                extra = extra + "&live_id=" + params.getString("live_id");
            }
            if (params.has("startToken")) {
                extra = extra + "&startToken=" + params.getString("startToken");
            }
            if (params.has("limit")) {
                extra = extra + "&limit=" + params.getString("limit");
            }
            if (params.has("status")) {
                extra = extra + "&status=" + params.getString("status");
            }
            extra = extra + "&device_id=" + getAndroidId(context);
            extra = extra + "&app_id=" + APP_ID;
            final String api =  BASE_URL + API_VERSION + PARKED_USERS + extra;
            new API().getJson(api, context, new OnTaskCompleted() {
                @Override
                public void onTaskCompleted(JSONObject response, JSONArray array, ANError anError) {
                    if (response != null) {
                        onResult.onResult(response, null);
                    } else {
                        showToast(anError.getErrorDetail(), context);
                        onResult.onResult(null, anError);
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Requests an export of parked users, with optional session_id, live_id, status, email and
     * for_user after the required user.
     */
    public static void exportParkedUsers(Context context, JSONObject params, OnResult onResult) {
        try {
            String extra = "user=" + params.getString("user");
            if (params.has("session_id")) {
                extra = extra + "&session_id=" + params.getString("session_id");
            }
            if (params.has("live_id")) {
                extra = extra + "&live_id=" + params.getString("live_id");
            }
            if (params.has("status")) {
                extra = extra + "&status=" + params.getString("status");
            }
            if (params.has("email")) {
                extra = extra + "&email=" + params.getString("email");
            }
            if (params.has("for_user")) {
                extra = extra + "&for_user=" + params.getString("for_user");
            }
            extra = extra + "&device_id=" + getAndroidId(context);
            extra = extra + "&app_id=" + APP_ID;
            final String api =  BASE_URL + API_VERSION + EXPORT_PARKED_USERS + extra;
            new API().getJson(api, context, new OnTaskCompleted() {
                @Override
                public void onTaskCompleted(JSONObject response, JSONArray array, ANError anError) {
                    if (response != null) {
                        onResult.onResult(response, null);
                    } else {
                        showToast(anError.getErrorDetail(), context);
                        onResult.onResult(null, anError);
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Posts params to REGISTER_DOCUMENT.
     */
    public static void registerDocument(Context context, JSONObject params, OnResult onResult) {
        String api = BASE_URL + API_VERSION + REGISTER_DOCUMENT;
        new API().post(api, params, "JSONObject", context, new OnTaskCompleted() {
            @Override
            public void onTaskCompleted(JSONObject response, JSONArray array, ANError anError) {
                if (response != null) {
                    onResult.onResult(response, null);
                } else {
                    showToast(anError.getErrorDetail(), context);
                    onResult.onResult(null, anError);
                }
            }
        });
    }


    /**
     * GET of the fixed STATIC_DATA query; nothing is added per user or device.
     */
    public static void getStaticData(Context context, OnResult onResult) {
        new API().getJson( BASE_URL + API_VERSION + STATIC_DATA, context, new OnTaskCompleted() {
            @Override
            public void onTaskCompleted(JSONObject response, JSONArray array, ANError anError) {
                if (response != null) {
                    onResult.onResult(response, null);
                } else {
                    showToast(anError.getErrorDetail(), context);
                    onResult.onResult(null, anError);
                }
            }
        });
    }

    /**
     * GET of the fixed MAPS_API_KEY_DATA query; the reply object goes to onResult as is.
     */
    public static void getMApKeyData(Context context, OnResult onResult) {
        new API().getJson( BASE_URL + API_VERSION + MAPS_API_KEY_DATA, context, new OnTaskCompleted() {
            @Override
            public void onTaskCompleted(JSONObject response, JSONArray array, ANError anError) {
                if (response != null) {
                    onResult.onResult(response, null);
                } else {
                    showToast(anError.getErrorDetail(), context);
                    onResult.onResult(null, anError);
                }
            }
        });
    }


    /**
     * callType becomes the data_type value; for "video" the query ends &data_type=video.
     */
    public static void getStandardComment(Context context, String callType, OnResult onResult) {
        new API().getJson( BASE_URL + API_VERSION + GET_STANDARD_COMMENT + callType, context, new OnTaskCompleted() {
            @Override
            public void onTaskCompleted(JSONObject response, JSONArray array, ANError anError) {
                if (response != null) {
                    onResult.onResult(response, null);
                } else {
                    showToast(anError.getErrorDetail(), context);
                    onResult.onResult(null, anError);
                }
            }
        });
    }


    /**
     * GET of the fixed chat upload metadata query.
     */
    public static void getStaticDataForChat(Context context, OnResult onResult) {
        new API().getJson( BASE_URL + API_VERSION + STATIC_DATA_FOR_CHAT, context, new OnTaskCompleted() {
            @Override
            public void onTaskCompleted(JSONObject response, JSONArray array, ANError anError) {
                if (response != null) {
                    onResult.onResult(response, null);
                } else {
                    showToast(anError.getErrorDetail(), context);
                    onResult.onResult(null, anError);
                }
            }
        });
    }

    /**
     * GET of the fixed SMS upload metadata query.
     */
    public static void getStaticDataForSMS(Context context, OnResult onResult) {
        new API().getJson( BASE_URL + API_VERSION + STATIC_DATA_FOR_SMS, context, (response, array, error) -> {
            if (response != null) {
                onResult.onResult(response, null);
            } else {
                showToast(error.getErrorDetail(), context);
                onResult.onResult(null, error);
            }
        });
    }

    /**
     * GET of the fixed video upload metadata query.
     */
    public static void getStaticDataForVideo(Context context, OnResult onResult) {
        new API().getJson( BASE_URL + API_VERSION + STATIC_DATA_FOR_VIDEO, context, new OnTaskCompleted() {
            @Override
            public void onTaskCompleted(JSONObject response, JSONArray array, ANError anError) {
                if (response != null) {
                    onResult.onResult(response, null);
                } else {
                    showToast(anError.getErrorDetail(), context);
                    onResult.onResult(null, anError);
                }
            }
        });
    }

    /**
     * GET of the fixed send_msg metadata query.
     */
    public static void getUserMetaData(Context context, OnResult onResult) {
        new API().getJson( BASE_URL + API_VERSION + USER_META_DATA, context, new OnTaskCompleted() {
            @Override
            public void onTaskCompleted(JSONObject response, JSONArray array, ANError anError) {
                if (response != null) {
                    onResult.onResult(response, null);
                } else {
                    showToast(anError.getErrorDetail(), context);
                    onResult.onResult(null, anError);
                }
            }
        });
    }

    /**
     * Posts params to INITIATE_PAYMENT. A failure reaches onResult as an ANError after a toast.
     */
    public static void initiatePayment(Context context, JSONObject params, OnResult onResult) {
        String api = BASE_URL + API_VERSION + INITIATE_PAYMENT;
        new API().post(api, params, "JSONObject", context, (response, array, error) -> {
            if (response != null) {
                onResult.onResult(response, null);
            } else {
                showToast(error.getErrorDetail(), context);
                onResult.onResult(null, error);
            }
        });
    }

    /**
     * Posts params to UPDATE_PAYMENT; the reply or ANError is forwarded as with initiatePayment.
     */
    public static void updatePayment(Context context, JSONObject params, OnResult onResult) {
        String api = BASE_URL + API_VERSION + UPDATE_PAYMENT;
        new API().post(api, params, "JSONObject", context, (response, array, error) -> {
            if (response != null) {
                onResult.onResult(response, null);
            } else {
                showToast(error.getErrorDetail(), context);
                onResult.onResult(null, error);
            }
        });
    }


    /**
     * sessionId fills the live_id left empty in GET_SESSION_BY_ID. For sessionId 12 and userId 3
     * the query ends live_id=12&user=3.
     */
    public static void getSessionById(Integer sessionId, Integer userId, Context context, OnResult onResult) {
        new API().getJson( BASE_URL + API_VERSION + GET_SESSION_BY_ID + sessionId + "&user=" + userId, context, new OnTaskCompleted() {
            @Override
            public void onTaskCompleted(JSONObject response, JSONArray array, ANError anError) {
                if (response != null) {
                    onResult.onResult(response, null);
                } else {
                    showToast(anError.getErrorDetail(), context);
                    onResult.onResult(null, anError);
                }
            }
        });
    }


    /**
     * sessionId fills live_id and queueId goes into the session_id pair. For sessionId 12, userId
     * 3 and queueId 40 the query ends live_id=12&session_id=40&user=3&device_id=….
     */
    public static void getParticipants(Integer sessionId, Integer userId, Integer queueId, Context context, OnResult onResult) {
        new API().getJson( BASE_URL + API_VERSION + GET_PARTICIPANTS + sessionId + "&session_id=" + queueId + "&user=" + userId + "&device_id=" + getAndroidId(context), context, (response, array, error) -> {
            if (response != null) {
                onResult.onResult(response, null);
            } else {
                showToast(error.getErrorDetail(), context);
                onResult.onResult(null, error);
            }
        });
    }

    /**
     * sessionId fills live_id, while user and session_id come from the stored User returned by
     * User.sharedUser.
     */
    public static void getFiles(Integer sessionId, Context context, OnResult onResult) {
        User user = new User().sharedUser(context);
        new API().getJson( BASE_URL + API_VERSION + SMS_FILE_DETAIL + sessionId + "&user=" + user.userId + "&session_id=" + user.sessionId + "&device_id=" + getAndroidId(context), context, (response, array, error) -> {
            if (response != null) {
                onResult.onResult(response, null);
            } else {
                showToast(error.getErrorDetail(), context);
                onResult.onResult(null, error);
            }
        });
    }

    /**
     * userId fills the user value left empty in ACTIVE_PACKAGE; a null becomes "null".
     */
    public static void activePackages(Integer userId, Context context, OnResult onResult) {
        new API().getJson( BASE_URL + API_VERSION + ACTIVE_PACKAGE + userId, context, new OnTaskCompleted() {
            @Override
            public void onTaskCompleted(JSONObject response, JSONArray array, ANError anError) {
                if (response != null) {
                    onResult.onResult(response, null);
                } else {
                    showToast(anError.getErrorDetail(), context);
                    onResult.onResult(null, anError);
                }
            }
        });
    }

    /**
     * Posts params to BUY_PACKAGE; currentPackage and activePackages read package state
     * afterwards.
     */
    public static void buyPackage(Context context, JSONObject params, OnResult onResult) {
        String api = BASE_URL + API_VERSION + BUY_PACKAGE;
        new API().post(api, params, "JSONObject", context, new OnTaskCompleted() {
            @Override
            public void onTaskCompleted(JSONObject response, JSONArray array, ANError anError) {
                if (response != null) {
                    onResult.onResult(response, null);
                } else {
                    showToast(anError.getErrorDetail(), context);
                    onResult.onResult(null, anError);
                }
            }
        });
    }

    /**
     * Uses the stored user's userId and sessionId from User.sharedUser; no params are taken.
     */
    public static void currentPackage(Context context, OnResult onResult) {
        final User user = new User().sharedUser(context);
        String url = CURRENT_PACKAGE_DETAIL + "user=" + user.userId + "&session_id=" + user.sessionId + "&device_id=" + getAndroidId(context) + "&app_id=" + APP_ID;
        new API().getJson( BASE_URL + API_VERSION + url, context, new OnTaskCompleted() {
            @Override
            public void onTaskCompleted(JSONObject response, JSONArray array, ANError anError) {
                if (response != null) {
                    onResult.onResult(response, null);
                } else {
                    showToast(anError.getErrorDetail(), context);
                    onResult.onResult(null, anError);
                }
            }
        });
    }

    /**
     * user, session_id (as an int) and is_scheduled are required; from_date and to_date are
     * optional. device_id is added before is_scheduled.
     */
    public static void getSessionsByORG(Context context, JSONObject params, OnResult onResult) {
        try {
            String extra = "user=" + params.getString("user");
            extra = extra + "&session_id=" + params.getInt("session_id");
            if (params.has("from_date")) {
                extra = extra + "&from_date=" + params.getString("from_date");
            }
            if (params.has("to_date")) {
                extra = extra + "&to_date=" + params.getString("to_date");
            }
            extra = extra + "&app_id=" + APP_ID;
            extra = extra + "&device_id=" + getAndroidId(context);
            extra = extra + "&is_scheduled=" + params.getString("is_scheduled");
            String api = GET_SESSIONS_BY_ORG + extra;
            new API().getJson( BASE_URL + API_VERSION + api, context, (response, array, error) -> {
                if (response != null) {
                    onResult.onResult(response, null);
                } else {
                    showToast(error.getErrorDetail(), context);
                    onResult.onResult(null, error);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches session templates. user and an int session_id are required, then app_id and
     * device_id.
     */
    public static void getTemplateSessions(Context context, JSONObject params, OnResult onResult) {
        try {
            String extra = "user=" + params.getString("user");
            extra = extra + "&session_id=" + params.getInt("session_id");
            extra = extra + "&app_id=" + APP_ID;
            extra = extra + "&device_id=" + getAndroidId(context);
            String api = GET_SESSION_TEMPLATES + extra;
            new API().getJson( BASE_URL + API_VERSION + api, context, (response, array, error) -> {
                if (response != null) {
                    onResult.onResult(response, null);
                } else {
                    showToast(error.getErrorDetail(), context);
                    onResult.onResult(null, error);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches one broadcast. user, an int session_id and broadcast_id are all required, with no
     * device_id.
     */
    public static void getBroadcastSession(Context context, JSONObject params, OnResult onResult) {
        try {
            String extra = "user=" + params.getString("user");
            extra = extra + "&session_id=" + params.getInt("session_id");
            extra = extra + "&app_id=" + APP_ID;
            extra = extra + "&broadcast_id=" + params.getString("broadcast_id");
            String api = GET_BROADCAST_SESSION + extra;
            new API().getJson( BASE_URL + API_VERSION + api, context, new OnTaskCompleted() {
                @Override
                public void onTaskCompleted(JSONObject response, JSONArray array, ANError anError) {
                    if (response != null) {
                        onResult.onResult(response, null);
                    } else {
                        showToast(anError.getErrorDetail(), context);
                        onResult.onResult(null, anError);
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Like getSessionsByORG but against GET_BROADCAST_BY_ORG, and without device_id.
     */
    public static void getBroadcastByORG(Context context, JSONObject params, OnResult onResult) {
        try {
            String extra = "user=" + params.getString("user");
            extra = extra + "&session_id=" + params.getInt("session_id");
            if (params.has("from_date")) {
                extra = extra + "&from_date=" + params.getString("from_date");
            }
            if (params.has("to_date")) {
                extra = extra + "&to_date=" + params.getString("to_date");
            }
            extra = extra + "&app_id=" + APP_ID;
            extra = extra + "&is_scheduled=" + params.getString("is_scheduled");
            String api = GET_BROADCAST_BY_ORG + extra;
            new API().getJson( BASE_URL + API_VERSION + api, context, new OnTaskCompleted() {
                @Override
                public void onTaskCompleted(JSONObject response, JSONArray array, ANError anError) {
                    if (response != null) {
                        onResult.onResult(response, null);
                    } else {
                        showToast(anError.getErrorDetail(), context);
                        onResult.onResult(null, anError);
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * user, session_id, live_id, start_token and limit are required ints and status is a required
     * string. for_user and parked_user_status are added only when present, at the end.
     */
    public static void getUserQueue(Context context, JSONObject params, OnResult onResult) {
        try {
            String extra = "user=" + params.getInt("user");
            extra = extra + "&session_id=" + params.getInt("session_id");
            extra = extra + "&app_id=" + APP_ID;
            extra = extra + "&device_id=" + getAndroidId(context);
            extra = extra + "&live_id=" + params.getInt("live_id");
            extra = extra + "&start_token=" + params.getInt("start_token");
            extra = extra + "&limit=" + params.getInt("limit");
            extra = extra + "&status=" + params.getString("status");
            if (params.has("for_user")) {
                extra = extra + "&for_user=" + params.getString("for_user");
            }
            if (params.has("parked_user_status")) {
                extra = extra + "&parked_user_status=" + params.getString("parked_user_status");
            }
            String api = USER_QUEUE + extra;
            new API().getJson( BASE_URL + API_VERSION + api, context, (response, array, error) -> {
                if (response != null) {
                    onResult.onResult(response, null);
                } else {
                    showToast(error.getErrorDetail(), context);
                    onResult.onResult(null, error);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * A fixed full address, not read from any system property.
     */
    public static String locationVersionsJsonUrl = "https://storage.example/MedComm+Build/InstaConnectDocLocation/location_Version_Check.json";
    /**
     * The app.files_url system property, or the default folder, plus the JSON file name; read once
     * when the class loads.
     */
    public static String urlToFetchVersion = System.getProperty("app.files_url", "https://storage.example/MedComm+Build/InstaConnectDocLocation/") + "SearchFiltersVersionCheck.json";
    /**
     * Reads app.api_url on its own with the same default as BASE_URL. It ends with an empty
     * data_type for the caller to fill, with country, type and source fixed.
     */
    public static String AUTOCOMPLETE_URL = System.getProperty("app.api_url", "https://api.example/EConnect/") + "v1.0/esearch/search_live?" + "app_id=" + APP_ID + "&country=IN&location=&tab=&type=session&source=en&data_type=";


    /**
     * Looks up a pincode through the app.pincode_url service, or its default, with getArray and a
     * null context. A non-zero error is therefore only logged, and no toast is shown.
     */
    public static void getCityFromPincode(String pincode, OnResult onResult) {
        String url = System.getProperty("app.pincode_url", "https://api.postalpincode.in/") + "pincode/" + pincode;
        new API().getArray(url, null, new OnTaskCompleted() {
            @Override
            public void onTaskCompleted(JSONObject response, JSONArray array, ANError anError) {
                if (array != null) {
                    try {
                        // Takes the first post office of the first result. For
                        // [{"PostOffice":[{…},{…}]}] the first inner object goes to onResult.
                        JSONObject object = array.getJSONObject(0).getJSONArray("PostOffice").getJSONObject(0);
                        onResult.onResult(object, null);
                    } catch (JSONException e) {
                        // An empty array or a missing PostOffice list throws here. The message is
                        // wrapped in a new ANError so that the caller still gets a reply.
                        onResult.onResult(null, new ANError(e.getMessage()));
                        e.printStackTrace();
                    }
                } else {
                    onResult.onResult(null, anError);
                }
            }
        });
    }

    /**
     * Pages through webinar participants. user and session_id are optional; broadcast_id,
     * start_token and limit are required ints.
     */
    public static void getWebinarParticipants(Context context, JSONObject params, OnResult onResult) {
        try {
            String extra = "";
            if (params.has("user")) {
                extra = "user=" + params.getInt("user");
            }
            if (params.has("session_id")) {
                extra = extra + "&session_id=" + params.getInt("session_id");
            }
            extra = extra + "&app_id=" + APP_ID;
            extra = extra + "&broadcast_id=" + params.getInt("broadcast_id");
            extra = extra + "&start_token=" + params.getInt("start_token");
            extra = extra + "&limit=" + params.getInt("limit");
            final String api =  BASE_URL + API_VERSION + GET_WEBINAR_PARTICIPANTS + extra;
            new API().getJson(api, context, new OnTaskCompleted() {
                @Override
                public void onTaskCompleted(JSONObject response, JSONArray array, ANError anError) {
                    if (response != null) {
                        onResult.onResult(response, null);
                    } else {
                        showToast(anError.getErrorDetail(), context);
                        onResult.onResult(null, anError);
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses url as given, with no BASE_URL or API_VERSION prefix.
     */
    public static void getAppUpdateJsonData(String url, Context context, OnResult onResult) {
        new API().getJson(url, context, new OnTaskCompleted() {
            @Override
            public void onTaskCompleted(JSONObject response, JSONArray array, ANError anError) {
                if (response != null) {
                    onResult.onResult(response, null);
                } else {
                    // When the error has no detail text, the numeric code is shown instead; a 404
                    // is toasted as "404".
                    if (anError.getErrorDetail() == null) {
                        showToast(String.valueOf(anError.getErrorCode()), context);
                    } else {
                        showToast(anError.getErrorDetail(), context);
                    }
                    onResult.onResult(null, anError);
                }
            }
        });
    }

    /**
     * All keys are required. session_id, from_date and to_date are read as strings and device_id
     * comes from getAndroidId.
     */
    public static void getJoinedSessions(Context context, JSONObject params, OnResult onResult) {
        try {
            String extra = "user=" + params.getInt("user");
            extra = extra + "&session_id=" + params.getString("session_id");
            extra = extra + "&app_id=" + APP_ID;
            extra = extra + "&device_id=" + getAndroidId(context);
            extra = extra + "&from_date=" + params.getString("from_date");
            extra = extra + "&to_date=" + params.getString("to_date");
            final String api =  BASE_URL + API_VERSION + JOINED_SESSIONS + extra;
            new API().getJson(api, context, new OnTaskCompleted() {
                @Override
                public void onTaskCompleted(JSONObject response, JSONArray array, ANError anError) {
                    if (response != null) {
                        onResult.onResult(response, null);
                    } else {
                        showToast(anError.getErrorDetail(), context);
                        onResult.onResult(null, anError);
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Like getJoinedSessions, but sent to GET_INTEREST and with device_id taken from params.
     */
    public static void getInterestedSessions(Context context, JSONObject params, OnResult onResult) {
        try {
            String extra = "user=" + params.getInt("user");
            extra = extra + "&session_id=" + params.getString("session_id");
            extra = extra + "&app_id=" + APP_ID;
            extra = extra + "&from_date=" + params.getString("from_date");
            extra = extra + "&to_date=" + params.getString("to_date");
            extra = extra + "&device_id=" + params.getString("device_id");
            final String api =  BASE_URL + API_VERSION + GET_INTEREST + extra;
            new API().getJson(api, context, new OnTaskCompleted() {
                @Override
                public void onTaskCompleted(JSONObject response, JSONArray array, ANError anError) {
                    if (response != null) {
                        onResult.onResult(response, null);
                    } else {
                        showToast(anError.getErrorDetail(), context);
                        onResult.onResult(null, anError);
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the same query as getSessions, with the same required keys, and sends it to
     * GET_LIVE_BROADCASTS.
     */
    public static void getBroadcasts(Context context, JSONObject params, OnResult onResult) {
        try {
            String extra = "";
            if (params.has("user")) {
                extra = "user=" + params.getInt("user");
            }
            if (params.has("session_id")) {
                extra = extra + "&session_id=" + params.getInt("session_id");
            }
            if (params.has("from_date")) {
                extra = extra + "&from_date=" + params.getString("from_date");
            }
            if (params.has("to_date")) {
                extra = extra + "&to_date=" + params.getString("to_date");
            }
            extra = extra + "&app_id=" + APP_ID;
            extra = extra + "&is_scheduled=" + params.getString("is_scheduled");
            extra = extra + "&type=" + params.getString("type");
            extra = extra + "&start_token=" + params.getInt("start_token");
            extra = extra + "&limit=" + params.getInt("limit");
            extra = extra + "&device_id=" + params.getString("device_id");
            final String api =  BASE_URL + API_VERSION + GET_LIVE_BROADCASTS + extra;
            new API().getJson(api, context, new OnTaskCompleted() {
                @Override
                public void onTaskCompleted(JSONObject response, JSONArray array, ANError anError) {
                    if (response != null) {
                        onResult.onResult(response, null);
                    } else {
                        showToast(anError.getErrorDetail(), context);
                        onResult.onResult(null, anError);
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts params to DELETE_COMMENT; registerComments posts new ones.
     */
    public static void deleteComment(Context context, JSONObject params, OnResult onResult) {
        String api =  BASE_URL + API_VERSION + DELETE_COMMENT;
        new API().post(api, params, "JSONObject", context, new OnTaskCompleted() {
            @Override
            public void onTaskCompleted(JSONObject response, JSONArray array, ANError anError) {
                if (response != null) {
                    onResult.onResult(response, null);
                } else {
                    showToast(anError.getErrorDetail(), context);
                    onResult.onResult(null, anError);
                }
            }
        });
    }

    /**
     * broadcast_id, is_like, startToken and limit are required. is_like is read with getBoolean,
     * so the query carries true or false.
     */
    public static void getReactions(Context context, JSONObject params, OnResult onResult) {
        try {
            String extra = "";
            if (params.has("user")) {
                extra = "user=" + params.getInt("user");
            }
            if (params.has("session_id")) {
                extra = extra + "&session_id=" + params.getInt("session_id");
            }
            extra = extra + "&app_id=" + APP_ID;
            extra = extra + "&broadcast_id=" + params.getInt("broadcast_id");
            extra = extra + "&is_like=" + params.getBoolean("is_like");
            extra = extra + "&startToken=" + params.getInt("startToken");
            extra = extra + "&limit=" + params.getInt("limit");
            final String api =  BASE_URL + API_VERSION + GET_REACTIONS + extra;
            new API().getJson(api, context, new OnTaskCompleted() {
                @Override
                public void onTaskCompleted(JSONObject response, JSONArray array, ANError anError) {
                    if (response != null) {
                        onResult.onResult(response, null);
                    } else {
                        showToast(anError.getErrorDetail(), context);
                        onResult.onResult(null, anError);
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches a JSON array from url as given and passes the array itself to onResult. No toast is
     * shown on failure.
     */
    public static void getJsonDataFromUrl(String url, Context context, OnResult onResult) {
        new API().getArray(url, context, new OnTaskCompleted() {
            @Override
            public void onTaskCompleted(JSONObject response, JSONArray array, ANError anError) {
                if (array != null) {
                    onResult.onResult(array, null);
                } else {
                    onResult.onResult(null, anError);
                }

            }
        });
    }

    /**
     * app_id always comes first, so every later pair starts with an ampersand. q is required; the
     * other filters are optional, and the experience and salary bounds must be ints.
     */
    public static void getSearchSuggestion(Context context, JSONObject params, OnResult onResult) {
        try {
            String extra = "app_id=" + APP_ID;
            if (params.has("country")) {
                extra = extra + "&country=" + params.getString("country");
            }
            if (params.has("location")) {
                extra = extra + "&location=" + params.getString("location");
            }
            if (params.has("tab")) {
                extra = extra + "&tab=" + params.getString("tab");
            }
            if (params.has("type")) {
                extra = extra + "&type=" + params.getString("type");
            }
            // A missing q throws and the search is not sent.
            extra = extra + "&q=" + params.getString("q");
            if (params.has("from_experience")) {
                extra = extra + "&from_experience=" + params.getInt("from_experience");
            }
            if (params.has("to_experience")) {
                extra = extra + "&to_experience=" + params.getInt("to_experience");
            }
            if (params.has("from_salary")) {
                extra = extra + "&from_salary=" + params.getInt("from_salary");
            }
            if (params.has("to_salary")) {
                extra = extra + "&to_salary=" + params.getInt("to_salary");
            }
            if (params.has("education")) {
                extra = extra + "&education=" + params.getString("education");
            }
            if (params.has("source")) {
                extra = extra + "&source=" + params.getString("source");
            }
            if (params.has("data_type")) {
                extra = extra + "&data_type=" + params.getString("data_type");
            }
            final String api =  BASE_URL + API_VERSION + SEARCH_LIVE + extra;
            new API().getJson(api, context, new OnTaskCompleted() {
                @Override
                public void onTaskCompleted(JSONObject response, JSONArray array, ANError anError) {
                    if (response != null) {
                        onResult.onResult(response, null);
                    } else {
                        showToast(anError.getErrorDetail(), context);
                        onResult.onResult(null, anError);
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Posts params to REGISTER_USER_MESSAGE.
     */
    public static void registerUserMsg(Context context, JSONObject params, OnResult onResult) {
        String api =  BASE_URL + API_VERSION + REGISTER_USER_MESSAGE;
        new API().post(api, params, "JSONObject", context, new OnTaskCompleted() {
            @Override
            public void onTaskCompleted(JSONObject response, JSONArray array, ANError anError) {
                if (response != null) {
                    onResult.onResult(response, null);
                } else {
                    showToast(anError.getErrorDetail(), context);
                    onResult.onResult(null, anError);
                }
            }
        });
    }

    /**
     * Posts params to ASK_DOCUMENT; the reply or ANError goes to onResult as in the other POST
     * helpers.
     */
    public static void askDocument(Context context, JSONObject params, OnResult onResult) {
        String api = BASE_URL + API_VERSION + ASK_DOCUMENT;
        new API().post(api, params, "JSONObject", context, new OnTaskCompleted() {
            @Override
            public void onTaskCompleted(JSONObject response, JSONArray array, ANError anError) {
                if (response != null) {
                    onResult.onResult(response, null);
                } else {
                    showToast(anError.getErrorDetail(), context);
                    onResult.onResult(null, anError);
                }
            }
        });
    }


}
