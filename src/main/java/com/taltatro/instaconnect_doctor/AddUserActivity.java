/*
 * Collects a new user's ISD code, mobile number, name, email and role, checks the mobile and
 * email, and posts them with the signed-in user's session to the add-user API. Tapping the ISD
 * field opens ISDPicker with request code 100, and onActivityResult writes the picked code back
 * into the field. On a Success response it opens OtpActivity with the response plus the entered
 * number and an isAddUser flag, then closes itself.
 */
package com.taltatro.instaconnect_doctor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Patterns;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.RadioGroup;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.taltatro.instaconnect_doctor.API.API;
import com.taltatro.instaconnect_doctor.Utility.Constants;
import com.taltatro.instaconnect_doctor.Utility.HUD;
import com.taltatro.instaconnect_doctor.Utility.HelperMethod;
import com.taltatro.instaconnect_doctor.Utility.User;

import org.json.JSONException;
import org.json.JSONObject;

public class AddUserActivity extends AppCompatActivity {
    HUD hud;
    EditText isdEditText;
    EditText mobileEditText;
    EditText nameEditText;
    EditText emailEditText;
    /**
     * The role_name value sent to the server; it stays "user" until a radio button is chosen.
     */
    String role = "user";
    RadioGroup rgRole;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_user);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        initUI();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }

    void initUI(){
        hud = new HUD(this);
        isdEditText = findViewById(R.id.isd);
        mobileEditText = findViewById(R.id.mobile);
        nameEditText = findViewById(R.id.name);
        emailEditText = findViewById(R.id.email);
        rgRole = findViewById(R.id.rgRole);
        rgRole.setOnCheckedChangeListener((radioGroup, i) -> {
            // Any other checked id leaves role unchanged.
            switch (i){
                case R.id.rbAdmin:
                    role = "admin";
                    break;
                case R.id.rbTeamLead:
                    role = "team_lead";
                    break;
                case R.id.rbUser:
                    role = "user";
                    break;
            }
        });

        isdEditText.setOnClickListener((view) -> {
            Intent intent = new Intent(this, ISDPicker.class);
            // The current code is passed as the "isd" extra when the picker opens.
            intent.putExtra("isd", isdEditText.getText().toString());
            startActivityForResult(intent, 100);
        });

        findViewById(R.id.nextButton).setOnClickListener((view -> {
            nextPressed();
        }));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results for request code 100 that are RESULT_OK update the field; a cancelled pick
        // leaves the field as it was.
        if(requestCode == 100 && resultCode == Activity.RESULT_OK){
            String isd = data.getStringExtra("isd");
            isdEditText.setText(isd);
        }
    }

    void nextPressed() {
        // Mobile is checked before email; the first failure alerts and returns before the HUD is
        // shown, so no request is sent.
        if (!HelperMethod.isValidMobile(mobileEditText.getText().toString())){
            HelperMethod.showGeneralAlert("Attention!", "Invalid mobile number.", this);
            return;
        }

        if (!Patterns.EMAIL_ADDRESS.matcher(emailEditText.getText()).matches()){
            HelperMethod.showGeneralAlert("Attention!", "Invalid Email.", this);
            return;
        }
        hud.show("loading...");
        JSONObject map = new JSONObject();
        try {
            User user = new User().sharedUser(getApplicationContext());

            // The new user's fields travel nested under "user_map"; user_type is always "edoctor".
            JSONObject userMap = new JSONObject();
            userMap.put("mobile_isd", isdEditText.getText().toString());
            userMap.put("mobile_number", mobileEditText.getText().toString());
            userMap.put("user_type", "edoctor");
            userMap.put("name", nameEditText.getText().toString());
            userMap.put("role_name", role);
            userMap.put("email", emailEditText.getText().toString());

            map.put("user", user.userId);
            map.put("session_id", user.sessionId);
            map.put("device_id", HelperMethod.getAndroidId(this));
            map.put("app_id", Constants.APP_ID);
            map.put("user_map", userMap);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        API.addUser(this, map, (object, error) -> {
            hud.dismiss();
            // A failed call leaves object null, so only the HUD is dismissed and no alert appears.
            if (object != null) {
                JSONObject response = (JSONObject) object;
                try {
                    if (response.getString("response").equalsIgnoreCase("Success")) {
                        Intent intent = new Intent(this, OtpActivity.class);
                        // The entered number is added to the server response so that OtpActivity
                        // gets both in one JSON string.
                        response.put("mobile_isd", isdEditText.getText().toString());
                        response.put("mobile_number", mobileEditText.getText().toString());
                        intent.putExtra("json", response.toString());
                        intent.putExtra("isAddUser", true);
                        startActivity(intent);
                        // Finishing here removes the form from the back stack once the OTP screen
                        // opens.
                        finish();
                    } else {
                        HelperMethod.showGeneralAlert("Attention!", response.getString("response"), this);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
