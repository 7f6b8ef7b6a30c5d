/*
 * Takes an OTP typed by the user and verifies it against the user_id and otp_id from the JSON
 * string passed in the intent extra json. On success, unless the isAddUser extra is true, the
 * returned user and session ids are saved as the current User and ProfileActivity opens; with the
 * flag the screen just closes with a toast. Resend asks the server for a new code with the stored
 * mobile details and replaces otp_id in the stored JSON, so a later verify sends the newest id.
 */
package com.taltatro.instaconnect_doctor;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.androidnetworking.error.ANError;
import com.taltatro.instaconnect_doctor.API.API;
import com.taltatro.instaconnect_doctor.API.OnResult;
import com.taltatro.instaconnect_doctor.Utility.Constants;
import com.taltatro.instaconnect_doctor.Utility.HUD;
import com.taltatro.instaconnect_doctor.Utility.HelperMethod;
import com.taltatro.instaconnect_doctor.Utility.User;

import org.json.JSONException;
import org.json.JSONObject;

public class OtpActivity extends AppCompatActivity {

    HUD hud;
    /**
     * Parsed from the json extra in initUI; supplies user_id, otp_id, mobile_isd and
     * mobile_number, and its otp_id is overwritten by each successful resend.
     */
    JSONObject jsonObject;
    EditText otpEditText;
    boolean isAddUser = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_otp);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        isAddUser = getIntent().getBooleanExtra("isAddUser", false);

        initUI();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }

        // Returns true for every item, so no item falls through to the default menu handling.
        return true;
    }

    void initUI() {
        hud = new HUD(OtpActivity.this);
        otpEditText = findViewById(R.id.otp);

        try {
            // If the extra does not parse, jsonObject stays null and nextPressed and resendOtp
            // cannot read their ids from it.
            jsonObject = new JSONObject(getIntent().getStringExtra("json"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        findViewById(R.id.nextButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                nextPressed();
            }
        });

        findViewById(R.id.resendOtp).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resendOtp();
            }
        });
    }

    void nextPressed() {
        // Only emptiness is checked here; the length and the digits are left to the server.
        if (otpEditText.getText().length() == 0) {
            HelperMethod.showGeneralAlert("Attention!", "Invalid OTP.", OtpActivity.this);
            return;
        }

        hud.show("loading...");

        final JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("device_id", HelperMethod.getAndroidId(OtpActivity.this));
            jsonObject.put("app_id", Constants.APP_ID);
            // get throws JSONException if user_id or otp_id is absent; the catch only logs it, and
            // the request goes out with just the keys put before the throw.
            jsonObject.put("user_id", this.jsonObject.get("user_id"));
            // The OTP is sent as typed, so a code such as "0123" keeps its leading zero.
            jsonObject.put("otp", otpEditText.getText().toString());
            jsonObject.put("otp_id", this.jsonObject.get("otp_id"));
            jsonObject.put("otp_type", "session");
            jsonObject.put("country", "in");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        API.verifySessionOTP(OtpActivity.this, jsonObject, new OnResult() {
            @Override
            public void onResult(Object object, ANError anError) {
                hud.dismiss();

                if (object != null) {
                    JSONObject jsonObject = (JSONObject) object;
                    try {
                        if (jsonObject.getString("response").equalsIgnoreCase("Success")) {
                            // For a normal login the server's ids replace the saved User before
                            // ProfileActivity opens; when adding a user the current session is
                            // left untouched.
                            if (!isAddUser) {
                                User user = new User();

                                user.userId = jsonObject.getInt("user_id");
                                user.sessionId = jsonObject.getInt("session_id");
                                user.save(getApplicationContext());

                                Intent intent = new Intent(OtpActivity.this, ProfileActivity.class);
                                startActivity(intent);
                                finish();
                            } else {
                                HelperMethod.showToast("User Added", getApplicationContext());
                                finish();
                            }
                        } else
                            HelperMethod.showGeneralAlert("Attention!", jsonObject.getString("response"), OtpActivity.this);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    void resendOtp() {
        hud.show("loading...");

        final JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("device_id", HelperMethod.getAndroidId(OtpActivity.this));
            jsonObject.put("app_id", Constants.APP_ID);
            jsonObject.put("user_id", this.jsonObject.get("user_id"));
            jsonObject.put("mobile_isd", this.jsonObject.get("mobile_isd"));
            jsonObject.put("mobile_number", this.jsonObject.get("mobile_number"));
            jsonObject.put("otp_type", "session");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        API.resendSessionOTP(OtpActivity.this, jsonObject, new OnResult() {
            @Override
            public void onResult(Object object, ANError anError) {
                hud.dismiss();

                if (object != null) {
                    JSONObject jsonObject = (JSONObject) object;
                    try {
                        if (jsonObject.getString("response").equalsIgnoreCase("Success")) {
                            // Replacing otp_id here makes the next nextPressed send the id of the
                            // newly sent code.
                            OtpActivity.this.jsonObject.put("otp_id", jsonObject.getInt("otp_id"));

                            HelperMethod.showGeneralAlert("Success", "OTP sent successfully.", OtpActivity.this);
                        } else
                            HelperMethod.showGeneralAlert("Attention!", jsonObject.getString("response"), OtpActivity.this);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }
}
