/*
 * Signs a user in by mobile number. The user picks an ISD code in ISDPicker and types a number,
 * and nextPressed posts both with the device id and app id to API.loginUser. On a Success reply,
 * the server's JSON with the code and number added is passed as a string to OtpActivity, and this
 * screen finishes. A sign-up link opens SignUpActivity without closing this screen.
 */
package com.taltatro.instaconnect_doctor;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.EditText;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.androidnetworking.error.ANError;
import com.taltatro.instaconnect_doctor.API.API;
import com.taltatro.instaconnect_doctor.Utility.Constants;
import com.taltatro.instaconnect_doctor.Utility.HUD;
import com.taltatro.instaconnect_doctor.Utility.HelperMethod;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {

    HUD hud;

    EditText isdEditText, mobileEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        initUI();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }

    void initUI() {
        hud = new HUD(this);

        isdEditText = findViewById(R.id.isd);
        mobileEditText = findViewById(R.id.mobile);

        // Passes the current code to the picker under isd; request code 100 ties its reply to
        // onActivityResult.
        isdEditText.setOnClickListener(v -> {
            Intent intent = new Intent(this, ISDPicker.class);
            intent.putExtra("isd", isdEditText.getText().toString());
            startActivityForResult(intent,100);
        });

        findViewById(R.id.signUp).setOnClickListener(v -> {
            startActivity(new Intent(this, SignUpActivity.class));
        });

        findViewById(R.id.nextButton).setOnClickListener(v -> {
            nextPressed();
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK reply to request 100 updates the field, so a cancelled picker leaves
        // the old code in place.
        if(requestCode == 100 && resultCode == RESULT_OK){
            String isd = data.getStringExtra("isd");

            isdEditText.setText(isd);
        }
    }

    void nextPressed() {
        // Only the number goes through HelperMethod.isValidMobile; the ISD field is sent exactly
        // as shown.
        if(HelperMethod.isValidMobile(mobileEditText.getText().toString())){
            hud.show("loading...");
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("device_id", HelperMethod.getAndroidId(this));
                jsonObject.put("app_id", Constants.APP_ID);
                jsonObject.put("mobile_isd", isdEditText.getText().toString());
                jsonObject.put("mobile_number", mobileEditText.getText().toString());
                // user_type is fixed to edoctor for every login from this screen.
                jsonObject.put("user_type", "edoctor");
            }catch (JSONException e) {
                e.printStackTrace();
            }

            API.loginUser(this, jsonObject, (Object object, ANError error) -> {
                hud.dismiss();
                // A null object only closes the HUD and shows no alert.
                if (object != null) {
                    JSONObject response = (JSONObject) object;
                    try {

                        if (response.getString("response").equalsIgnoreCase("Success")) {
                            Intent intent = new Intent(this, OtpActivity.class);
                            // The code and number are added to the reply so that OtpActivity gets
                            // them together with the server's fields in a single json extra.
                            response.put("mobile_isd", isdEditText.getText().toString());
                            response.put("mobile_number", mobileEditText.getText().toString());
                            intent.putExtra("json", response.toString());
                            startActivity(intent);
                            // Finishing drops the login form from the back stack once the OTP
                            // screen opens.
                            finish();
                        } else {
                            HelperMethod.showGeneralAlert("Attention!", response.getString("response"), this);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            });
        }else{
            HelperMethod.showGeneralAlert("Attention!", "Invalid mobile number.", this);
        }
    }
}
