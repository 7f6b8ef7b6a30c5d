/*
 * Shows one broadcast's details and lets the user start, edit, delete or play it. onCreate reads
 * the broadcast id from the launching intent, binds the views and asks the server for the session.
 * The reply is cached in sessionObject and rendered by plotData, which also wires the action
 * buttons from the session's status, privacy and sub type. The buttons call
 * generateBroadcastToken, updateBroadcastStatus or getPrivateBroadcastCredentials. Each of these
 * posts the stored user's id, session id, app id and device id plus its own fields, and handles
 * the reply in a callback. onResume repeats the session fetch, so the screen is refreshed on every
 * return.
 */
package com.taltatro.instaconnect_doctor;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.androidnetworking.error.ANError;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.taltatro.instaconnect_doctor.API.API;
import com.taltatro.instaconnect_doctor.API.OnResult;
import com.taltatro.instaconnect_doctor.MyApplication.MyApplication;
import com.taltatro.instaconnect_doctor.Utility.AVIDate;
import com.taltatro.instaconnect_doctor.Utility.Constants;
import com.taltatro.instaconnect_doctor.Utility.HUD;
import com.taltatro.instaconnect_doctor.Utility.HelperMethod;
import com.taltatro.instaconnect_doctor.Utility.User;

import org.json.JSONException;
import org.json.JSONObject;

public class OrgBroadcastDetailsActivity extends AppCompatActivity {
    TextView titleTextView, headingTextView, descriptionTextView, userName, orgName, dateTime, startBroadcast, editBroadcast, deleteBroadcast,
    views, likes, dislikes, comments, btnViewVideo;

    ImageView imageView;
    LinearLayout btnBar;
    /**
     * sessionObject holds the live_session object from the latest successful fetch. plotData reads
     * it, generateBroadcastToken reads it to pick the broadcast screen, and the video button
     * passes it on as a string. If a later reply lacks live_session, the previous object stays in
     * place.
     */
    public JSONObject sessionObject, channelCredentialObject;
    HUD hud;
    /**
     * Set once in onCreate; every request and every launched screen identifies the broadcast by
     * this value.
     */
    public String broadcast_id = "";
    MyApplication myApp;
    int startToken = 0, limit = 20;
    ImageButton btnInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_org_broadcast_details);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        myApp = (MyApplication) getApplicationContext();
        // The launching intent must carry a broadcast_id extra, or toString throws on null.
        // Calling toString accepts the extra whether the sender stored it as a number or as a
        // string.
        broadcast_id = getIntent().getExtras().get("broadcast_id").toString();

        initUI();

        getBroadcastSession(broadcast_id);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for every item, so all menu items count as handled, but only the toolbar's
        // up arrow does anything: it closes the screen.
        if (item.getItemId() == android.R.id.home)
            finish();
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Records this activity on the application object as the one currently in front.
        myApp.topActivity = this;
        // onResume also runs right after onCreate, so the first showing sends this request twice.
        // Later resumes, such as returning from the edit screen, reload the details.
        getBroadcastSession(broadcast_id);
    }

    void initUI() {
        hud = new HUD(this);
        titleTextView = findViewById(R.id.titleTextView);
        headingTextView = findViewById(R.id.headingTextView);
        descriptionTextView = findViewById(R.id.descriptionTextView);
        userName = findViewById(R.id.userName);
        orgName = findViewById(R.id.orgName);
        dateTime = findViewById(R.id.dateTime);
        imageView = findViewById(R.id.imageView);
        startBroadcast = findViewById(R.id.startBroadcast);
        editBroadcast = findViewById(R.id.editBroadcast);
        deleteBroadcast = findViewById(R.id.deleteBroadcast);
        btnBar = findViewById(R.id.btnBar);
        btnInfo = findViewById(R.id.btnInfo);

        likes = findViewById(R.id.likes);
        dislikes = findViewById(R.id.dislikes);
        views = findViewById(R.id.views);
        comments = findViewById(R.id.comments);
        btnViewVideo = findViewById(R.id.btnViewVideo);
    }

    /**
     * The parameter is posted as the "state" field; both callers pass broadcast_id, so state and
     * broadcast_id carry the same value.
     */
    void getBroadcastSession(String state) {
        hud.show("Please wait...");
        JSONObject post_dict = new JSONObject();
        try {
            User user = new User().sharedUser(getApplicationContext());
            post_dict.put("user", user.userId);
            post_dict.put("session_id", user.sessionId);
            post_dict.put("app_id", Constants.APP_ID);
            post_dict.put("device_id", HelperMethod.getAndroidId(this));
            post_dict.put("state", state);
            post_dict.put("broadcast_id", broadcast_id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        API.getBroadcastSession(this, post_dict, new OnResult() {
            @Override
            public void onResult(Object jsonObj, ANError error) {
                // The HUD is dismissed before anything else, so the spinner closes on every reply.
                // A null reply, as on a network error, then does nothing more.
                hud.dismiss();
                if (jsonObj != null) {
                    JSONObject mJsonObject = (JSONObject) jsonObj;
                    try {
                        // The server reports its outcome in the "response" string; any value other
                        // than Success is shown to the user as the alert message.
                        if (mJsonObject.getString("response").equalsIgnoreCase("Success")) {
                            if (mJsonObject.has("live_session"))
                                sessionObject = (JSONObject) mJsonObject.get("live_session");
                            // If live_session was missing, this re-renders the previously cached
                            // session, or skips rendering when none was ever loaded.
                            if (sessionObject != null) {
                                plotData();
                            }
                        } else {
                            HelperMethod.showGeneralAlert("Attention!", mJsonObject.getString("response"), OrgBroadcastDetailsActivity.this);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Copies the cached session into the views and attaches the button listeners. Everything sits
     * in one try, so a missing required key such as status, is_private or sub_type throws a
     * JSONException. The catch then logs it and the remaining steps are skipped. plotData only
     * ever makes btnBar, btnInfo and btnViewVideo visible; a later refresh never hides them again.
     */
    void plotData(){
        String headingText = "";
        try {
            if(sessionObject.has("title")) titleTextView.setText(sessionObject.getString("title"));
            if(sessionObject.has("header1"))headingText = sessionObject.getString("header1");
            // Headers are joined with ", ". With header1 "A" and header2 "B" the heading is "A,
            // B". With only header2 "B" present it becomes ", B", because the separator is added
            // unconditionally.
            if (sessionObject.has("header2")) headingText = headingText + ", " + sessionObject.getString("header2") ;
            if (sessionObject.has("header3")) headingText = headingText + ", " + sessionObject.getString("header3") ;
            if(headingText.length()>0) headingTextView.setText(headingText);
            if(sessionObject.has("description")) descriptionTextView.setText(sessionObject.getString("description"));
            if(sessionObject.has("name")) userName.setText("by "+sessionObject.getString("name"));
            if(sessionObject.has("org_name")) orgName.setText("from "+sessionObject.getString("org_name"));
            if(sessionObject.has("scheduled_datetime")){
                // The timestamp is converted from UTC and shown as day, short month, year and
                // 12-hour time with AM/PM. When the HelperMethod.isNull check fails, the text is
                // cleared instead.
                if(HelperMethod.isNull(sessionObject, "scheduled_datetime")) {
                    dateTime.setText(AVIDate.formatDateFromUTC(sessionObject.getString("scheduled_datetime"), "dd MMM yyyy hh:mm a"));
                } else dateTime.setText("");
            }

            // Counters are read with get().toString(), so numeric and string values both display
            // as text.
            if(sessionObject.has("total_queue_joined")) views.setText(sessionObject.get("total_queue_joined").toString());
            if(sessionObject.has("total_like")) likes.setText(sessionObject.get("total_like").toString());
            if(sessionObject.has("total_dislike")) dislikes.setText(sessionObject.get("total_dislike").toString());
            if(sessionObject.has("total_comment"))comments.setText(sessionObject.get("total_comment").toString());


            // The image URL is the application's cloudFront prefix followed by image_name. The
            // image loads only when the isNull check passes and the name is non-empty.
            if (HelperMethod.isNull(sessionObject, "image_name") &&
                    sessionObject.getString("image_name").length() > 0) {

                RequestOptions myOptions = new RequestOptions()
                        .placeholder(R.drawable.ic_launcher_background);
                Glide.with(this)
                        .load(myApp.cloudFront + sessionObject.getString("image_name"))
                        .thumbnail(0.5F)
                        .apply(myOptions)
                        .into(imageView);
            } else {
                // Clearing Glide's request for this view first stops an earlier load from
                // replacing the fallback drawable when it finishes.
                Glide.with(this).clear(imageView);
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_profile_200));
            }
            // Start, edit and delete are wired only while the status string contains "scheduled".
            if(sessionObject.getString("status").contains("scheduled")){
                btnBar.setVisibility(View.VISIBLE);
                startBroadcast.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        generateBroadcastToken(broadcast_id);
                    }
                });
                editBroadcast.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent i = new Intent(OrgBroadcastDetailsActivity.this, OrgBroadcastEditActivity.class);
                        i.putExtra("broadcast_id", broadcast_id);
                        startActivity(i);
                    }
                });
                deleteBroadcast.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The delete request is sent only after the user confirms it in the
                        // dialog.
                        HelperMethod.showGeneralAlertAutoCancel(OrgBroadcastDetailsActivity.this, "Alert !!", "Are you sure you want to Delete ?", "Delete", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                updateBroadcastStatus("delete");
                            }
                        });
                    }
                });

                // The value is matched with contains on its string form, so a boolean true and the
                // string "true" both match.
                if (sessionObject.getString("is_private").contains("true")) {
                    btnInfo.setVisibility(View.VISIBLE);
                    btnInfo.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // parseLong needs a numeric broadcast id; the result is boxed into a
                            // Long for getPrivateBroadcastCredentials.
                            Long liveId = Long.parseLong(broadcast_id);
                            if(liveId!=null){
                                getPrivateBroadcastCredentials(liveId);
                            }
                            else{
                                HelperMethod.showGeneralAlert("Alert !", "Something went wrong !!", getApplicationContext());
                            }
                        }
                    });
                }
            }
            // The play button shows for recorded or uploaded sessions, independently of the
            // scheduled button bar above.
            if(sessionObject.getString("status").contains("recorded") ||
                    sessionObject.getString("sub_type").contains("upload")){
                btnViewVideo.setVisibility(View.VISIBLE);
                btnViewVideo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(OrgBroadcastDetailsActivity.this, VideoPlayerActivity.class);
                        // The video player receives the id as an int, while the edit screen
                        // receives it as a string.
                        i.putExtra("broadcast_id", Integer.parseInt(broadcast_id));
                        i.putExtra("broadcast", sessionObject.toString());
                        startActivity(i);
                    }
                });
            }
            
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks the server for a broadcast token and channel, then opens the broadcasting screen with
     * them. This relies on sessionObject already being loaded, since the reply handler reads
     * is_private from it.
     */
    void generateBroadcastToken(String liveId){
        hud.show("Please wait...");
        JSONObject post_dict = new JSONObject();
        User user = new User().sharedUser(getApplicationContext());
        try {
            post_dict.put("user", user.userId);
            post_dict.put("session_id", user.sessionId);
            post_dict.put("app_id", Constants.APP_ID);
            post_dict.put("device_id", HelperMethod.getAndroidId(this));
            post_dict.put("broadcast_id", liveId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        API.getGenerateBroadcastToken(this, post_dict, new OnResult() {
            @Override
            public void onResult(Object jsonObj, ANError error) {
                hud.dismiss();
                if (jsonObj != null) {
                    JSONObject mJsonObject = (JSONObject) jsonObj;
                    try {
                        if (mJsonObject.getString("response").equalsIgnoreCase("Success")) {
                            Intent intent = new Intent(OrgBroadcastDetailsActivity.this, BroadcastActivity.class);
                            // Private sessions go to BroadcastWebinarActivity instead of
                            // BroadcastActivity; all other extras are the same for both screens.
                            if (sessionObject.getString("is_private").contains("true")) {
                                intent =  new Intent(OrgBroadcastDetailsActivity.this, BroadcastWebinarActivity.class);
                            }
                            intent.putExtra("channel", mJsonObject.getString("channel_name"));
                            // broadcast_uid comes back as a string and is converted to an Integer
                            // before it is passed on.
                            intent.putExtra("uid", Integer.valueOf(mJsonObject.getString("broadcast_uid")));
                            intent.putExtra("token", mJsonObject.getString("broadcast_token"));
                            intent.putExtra("chatSubKey", mJsonObject.getString("chat_subcribe_key"));
                            intent.putExtra("chatPubKey", mJsonObject.getString("chat_publish_key"));
                            // broadcast_id is taken from this reply as an int, not from the field
                            // on this screen.
                            intent.putExtra("broadcast_id", mJsonObject.getInt("broadcast_id"));
                            startActivity(intent);
                        } else {
                            HelperMethod.showGeneralAlert("Attention!", mJsonObject.getString("response"), OrgBroadcastDetailsActivity.this);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }
    /**
     * Posts the given status as "state" for this broadcast. Only the delete dialog calls it in the
     * code shown.
     */
    void updateBroadcastStatus(String status){
        hud.show("Please wait...");
        JSONObject post_dict = new JSONObject();
        User user = new User().sharedUser(getApplicationContext());
        try {
            post_dict.put("user", user.userId);
            post_dict.put("session_id", user.sessionId);
            post_dict.put("app_id", Constants.APP_ID);
            post_dict.put("device_id", HelperMethod.getAndroidId(this));
            post_dict.put("state", status);
            post_dict.put("broadcast_id", broadcast_id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        API.updateBroadcastStatus(this, post_dict, new OnResult() {
            @Override
            public void onResult(Object jsonObj, ANError error) {
                hud.dismiss();
                if (jsonObj != null) {
                    JSONObject mJsonObject = (JSONObject) jsonObj;
                    try {
                        if (mJsonObject.getString("response").equalsIgnoreCase("Success")) {
                            // The success toast shows the server's own response text.
                            HelperMethod.showToast(mJsonObject.getString("response"), getApplicationContext());
                            // A deleted broadcast's screen closes; a refused delete stays open.
                            if (status.equalsIgnoreCase("delete")) finish();
                        } else {
                            HelperMethod.showGeneralAlert("Attention!", mJsonObject.getString("response"), OrgBroadcastDetailsActivity.this);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Fetches the access credentials of a private broadcast and shows them in a dialog with a copy
     * button. The user is sent as a string here, and the request carries live_type "broadcast".
     */
    void getPrivateBroadcastCredentials(Long liveId){
        hud.show("Please wait...");
        JSONObject post_dict = new JSONObject();
        User user = new User().sharedUser(getApplicationContext());
        try {
            post_dict.put("user", user.userId.toString());
            post_dict.put("session_id", user.sessionId);
            post_dict.put("app_id", Constants.APP_ID);
            post_dict.put("live_id", liveId);
            post_dict.put("device_id", HelperMethod.getAndroidId(this));
            post_dict.put("live_type", "broadcast");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        API.getChannelCredentials(this, post_dict, new OnResult() {
            @Override
            public void onResult(Object jsonObj, ANError error) {
                hud.dismiss();
                // Unlike the other callbacks, this one checks that error is null rather than that
                // jsonObj is non-null before reading the reply.
                if (error == null) {
                    JSONObject mJsonObject = (JSONObject) jsonObj;
                    // Reset before parsing, so the field never keeps credentials from an earlier
                    // reply.
                    channelCredentialObject = new JSONObject();
                    try {
                        if (mJsonObject.getString("response").equalsIgnoreCase("Success")) {
                            channelCredentialObject = (JSONObject) mJsonObject.get("channel_credential");
                            String credentialText = "";
                            // Each line is added only when its key exists. With both keys present
                            // the text has two lines: the id, then the pass after a newline.
                            if(channelCredentialObject.has("credential_id")) credentialText = "Credential Id : "+channelCredentialObject.get("credential_id").toString();
                            if (channelCredentialObject.has("credential_pass")) credentialText = credentialText+"\nCredential Pass : "+channelCredentialObject.get("credential_pass").toString();
                            // credentialText is reassigned above, so the anonymous listener cannot
                            // capture it; this single-assignment copy can be captured.
                            String txtStringtoDisplay = credentialText;
                            HelperMethod.showGeneralAlertAutoCancel(OrgBroadcastDetailsActivity.this, "Private Broadcast Credentials", credentialText, "Copy Credentials", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                                    ClipData clip = ClipData.newPlainText("Credentials", txtStringtoDisplay);
                                    // The copy is abandoned quietly if the clipboard service or
                                    // the clip is unavailable.
                                    if (clipboard == null || clip == null) return;
                                    clipboard.setPrimaryClip(clip);
                                    HelperMethod.showToast("Credentials Copied !!", OrgBroadcastDetailsActivity.this);
                                }
                            });
                        } else {
                            HelperMethod.showGeneralAlert("Attention!", mJsonObject.getString("response"), OrgBroadcastDetailsActivity.this);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

}
