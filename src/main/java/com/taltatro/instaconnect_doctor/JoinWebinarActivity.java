/*
 * Collects a meeting id and pin, asks the server for a broadcast token, and opens WebinarActivity
 * with the connection details it returns. enterPressed checks the two fields and the stored user
 * in turn. It then posts a JSON request through API.getMeetingToken while the HUD is shown. The
 * callback dismisses the HUD before it looks at the result and copies only the keys present in the
 * reply into intent extras. On success it finishes this screen.
 */
package com.taltatro.instaconnect_doctor;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.androidnetworking.error.ANError;
import com.taltatro.instaconnect_doctor.API.API;
import com.taltatro.instaconnect_doctor.API.OnResult;
import com.taltatro.instaconnect_doctor.MyApplication.MyApplication;
import com.taltatro.instaconnect_doctor.Utility.HUD;
import com.taltatro.instaconnect_doctor.Utility.HelperMethod;
import com.taltatro.instaconnect_doctor.Utility.User;

import org.json.JSONException;
import org.json.JSONObject;

public class JoinWebinarActivity extends AppCompatActivity {

    EditText meetingIdText, meetingPinText;
    HUD hud;

    MyApplication myApp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_join_webinar);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        // The cast only holds when the application class is MyApplication; onResume uses myApp, so
        // it must be set here first.
        myApp = (MyApplication) getApplicationContext();

        initUI();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Records this screen in the application's shared topActivity field each time it comes to
        // the front.
        myApp.topActivity = this;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returning true marks every menu selection as handled, but only the home arrow does
        // anything, and it closes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }

    void initUI() {
        hud = new HUD(this);
        meetingIdText = findViewById(R.id.meetingIdText);
        meetingPinText = findViewById(R.id.meetingPinText);
    }

    /**
     * Checks run in order: empty id, empty pin, then a missing user. The first that fails shows
     * its alert or opens login, and no request is sent. Only empty fields are rejected here.
     */
    public void enterPressed(View v) {
        User user = new User().sharedUser(getApplicationContext());
        if (meetingIdText.getText().length() == 0) {
            HelperMethod.showGeneralAlert("Attention!", "Please enter the 9 digit meeting id.", this);
        } else if (meetingPinText.getText().length() == 0) {
            HelperMethod.showGeneralAlert("Attention!", "Please enter the 6 digit pin.", this);
        } else if (user == null) {
            // Without a stored user the login screen opens, as on the other entries.
            startActivity(new Intent(this, LoginActivity.class));
        } else {
            hud.show("Please wait...");
            // The request carries the user and session ids with live_type fixed to broadcast. A
            // JSONException from put is only logged, so the call still goes out with whatever keys
            // were added.
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("user", user.userId);
                jsonObject.put("session_id", user.sessionId);
                jsonObject.put("live_type", "broadcast");
                jsonObject.put("credential_id", meetingIdText.getText().toString());
                jsonObject.put("credential_pass", meetingPinText.getText().toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            API.getMeetingToken(this, jsonObject, new OnResult() {
                @Override
                public void onResult(Object object, ANError anError) {
                    // The HUD is dismissed first so it closes on every outcome; when object is
                    // null nothing else happens and no alert is shown.
                    hud.dismiss();
                    if (object != null) {
                        JSONObject response = (JSONObject) object;
                        // A respCode of 1 means success; any other value shows the server's
                        // response text in a Failed alert.
                        int respCode = 0;
                        try {
                            respCode = response.getInt("respCode");
                            if (respCode == 1) {
                                Intent intent = new Intent(JoinWebinarActivity.this, WebinarActivity.class);
                                // Each extra is added only when its key is present in the reply,
                                // so a missing key leaves that extra absent from the intent.
                                if (response.has("channel_name")) {
                                    intent.putExtra("channel", response.getString("channel_name"));
                                }
                                if (response.has("broadcast_uid")) {
                                    // broadcast_uid arrives as a string and is parsed to an
                                    // Integer, so "42" becomes 42, while broadcast_id and
                                    // broadcaster_uid are read with getInt.
                                    intent.putExtra("uid", Integer.valueOf(response.getString("broadcast_uid")));
                                }
                                if (response.has("broadcast_token")) {
                                    intent.putExtra("token", response.getString("broadcast_token"));
                                }
                                if (response.has("chat_subcribe_key")) {
                                    intent.putExtra("chatSubKey", response.getString("chat_subcribe_key"));
                                }
                                if (response.has("chat_publish_key")) {
                                    intent.putExtra("chatPubKey", response.getString("chat_publish_key"));
                                }
                                if (response.has("broadcast_id")) {
                                    intent.putExtra("broadcast_id", response.getInt("broadcast_id"));
                                }
                                if (response.has("broadcaster_uid")) {
                                    intent.putExtra("broadcaster_uid", response.getInt("broadcaster_uid"));
                                }
                                startActivity(intent);
                                // Finishing removes the entry form from the back stack, so leaving
                                // the webinar does not return to it.
                                finish();
                            } else {
                                HelperMethod.showGeneralAlert("Failed!", response.getString("response"), JoinWebinarActivity.this);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                }
            });
        }

    }
}
