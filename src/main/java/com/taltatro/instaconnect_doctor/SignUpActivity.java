/*
 * Registers a new doctor organisation. The form is validated in a fixed order, packed into a
 * user_map object inside the request and sent by API.registerUser. The two ISD fields open a
 * picker for a result, and the request code tells the answers apart. A six-character pincode
 * triggers a lookup that fills city, state and country. A successful registration opens
 * OtpActivity with the server's reply plus the mobile ISD and number, then closes this screen.
 */
package com.taltatro.instaconnect_doctor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.MenuItem;
import android.widget.EditText;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.taltatro.instaconnect_doctor.API.API;
import com.taltatro.instaconnect_doctor.Utility.HUD;
import com.taltatro.instaconnect_doctor.Utility.HelperMethod;

import org.json.JSONException;
import org.json.JSONObject;

public class SignUpActivity extends AppCompatActivity {
    EditText nameEditText, orgNameEditText, industryEditText, orgDesc, orgEmail, orgPhoneIsd, orgPhoneStd, orgPhone, orgTaxName, orgTaxNumber
            , addressEditText, pincodeEditText, cityEditText, stateEditText, countryEditText, isdEditText, mobileEditText;
    HUD hud;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up);
        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        initUI();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if(id == android.R.id.home) this.finish();
        // Returns true for every menu item, but only Home closes the screen.
        return true;
    }


    void initUI(){
        hud = new HUD(this);
        isdEditText = findViewById(R.id.isd);
        mobileEditText = findViewById(R.id.mobile);
        nameEditText = findViewById(R.id.name);
        orgNameEditText = findViewById(R.id.orgName);
        industryEditText = findViewById(R.id.industryType);
        orgDesc = findViewById(R.id.description);
        orgEmail = findViewById(R.id.orgEmail);
        orgPhoneIsd = findViewById(R.id.phone_isd);
        orgPhoneStd = findViewById(R.id.phone_std);
        orgPhone = findViewById(R.id.phone);
        orgTaxName = findViewById(R.id.tax_name);
        orgTaxNumber = findViewById(R.id.tax_number);
        addressEditText = findViewById(R.id.address);
        pincodeEditText = findViewById(R.id.pincode);
        cityEditText = findViewById(R.id.city);
        stateEditText = findViewById(R.id.state);
        countryEditText = findViewById(R.id.country);

        // Passes the current value so the picker can start from it; request code 101 routes the
        // answer to the office phone ISD, and 102 below routes it to the mobile ISD.
        orgPhoneIsd.setOnClickListener(view -> {
            Intent intent = new Intent(SignUpActivity.this, ISDPicker.class);
            intent.putExtra("isd", orgPhoneIsd.getText().toString());
            startActivityForResult(intent, 101);
        });

        isdEditText.setOnClickListener(view -> {
            Intent intent = new Intent(SignUpActivity.this, ISDPicker.class);
            intent.putExtra("isd", isdEditText.getText().toString());
            startActivityForResult(intent, 102);
        });

        pincodeEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Fires whenever the text is exactly six characters long, for example on typing
                // the sixth character or on deleting from seven back to six, so one entry can
                // start more than one lookup. The characters are not checked to be digits here.
                if (charSequence.length() == 6) getCityFromPincode(String.valueOf(charSequence));
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        findViewById(R.id.nextButton).setOnClickListener(view -> nextPressed());

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result changes a field; the "isd" extra is written to whichever field the
        // request code names, and other codes are ignored.
        if(resultCode == Activity.RESULT_OK){
            String isd = data.getStringExtra("isd");
            switch (requestCode){
                case 101:
                    orgPhoneIsd.setText(isd);
                    break;
                case 102:
                    isdEditText.setText(isd);
                    break;
            }
        }

    }

    /**
     * The checks run in this order and stop at the first failure with an alert, so the user sees
     * one problem at a time: mobile number, blank organisation name, blank name, name validity,
     * organisation name validity, then email format.
     */
    void nextPressed(){
        if(!(HelperMethod.isValidMobile(mobileEditText.getText().toString()))) {
            HelperMethod.showGeneralAlert("Attention!", "Invalid mobile number.", this);
            return;
        }
        if(orgNameEditText.getText().toString().equals("")) {
            HelperMethod.showGeneralAlert("Attention!", "Organisation Name Can't be Empty", this);
            return;
        }
        // The blank check runs before isValidString, so a blank field gets its own message.
        if(nameEditText.getText().toString().equals("")) {
            HelperMethod.showGeneralAlert("Attention!", "Name Can't be Empty", this);
            return;
        }
        if(!HelperMethod.isValidString(nameEditText.getText().toString()))  {
            HelperMethod.showGeneralAlert("Attention!", "Please enter your name.", this);
            return;
        }

        if(!HelperMethod.isValidString(orgNameEditText.getText().toString()))  {
            HelperMethod.showGeneralAlert("Attention!", "Please enter organization name.", this);
            return;
        }
        // The email is checked against the platform's EMAIL_ADDRESS pattern; the office phone, tax
        // and address fields are sent without any check.
        if(!Patterns.EMAIL_ADDRESS.matcher(orgEmail.getText()).matches()) {
            HelperMethod.showGeneralAlert("Attention!", "Invalid Email", this);
            return;
        }
        hud.show("loading...");
        JSONObject inputParams = new JSONObject();
        try{
            // Form values go in a nested user_map object, while the device type, device id and app
            // id sit at the top level of the request.
            JSONObject orgParams = new JSONObject();
            orgParams.put("mobile_isd", isdEditText.getText().toString());
            orgParams.put("mobile_number", mobileEditText.getText().toString());
            orgParams.put("org_name", orgNameEditText.getText().toString());
            orgParams.put("description", orgDesc.getText().toString());
            orgParams.put("email", orgEmail.getText().toString());
            orgParams.put("industry_type", industryEditText.getText().toString());
            orgParams.put("ofc_phone_isd", orgPhoneIsd.getText().toString());
            orgParams.put("ofc_phone_std", orgPhoneStd.getText().toString());
            orgParams.put("ofc_phone_number", orgPhone.getText().toString());
            orgParams.put("tax_name", orgTaxName.getText().toString());
            orgParams.put("tax_number", orgTaxNumber.getText().toString());
            orgParams.put("address", addressEditText.getText().toString());
            orgParams.put("pincode", pincodeEditText.getText().toString());
            orgParams.put("city", cityEditText.getText().toString());
            orgParams.put("state", stateEditText.getText().toString());
            orgParams.put("country", countryEditText.getText().toString());
            // Every sign-up from this screen is sent with this fixed user type.
            orgParams.put("user_type", "edoctor");
            orgParams.put("name", nameEditText.getText().toString());

            inputParams.put("device_type", "android");
            inputParams.put("device_id", HelperMethod.getAndroidId(this));
            inputParams.put("app_id", 1002);
            inputParams.put("user_map", orgParams);

        }catch (JSONException e2){
            e2.printStackTrace();
        }
        API.registerUser(this, inputParams, (output, e) -> {
            // Dismissed on every reply; with null output nothing else happens, and the form stays
            // filled for another try.
            hud.dismiss();
            if (output != null){
                JSONObject response = (JSONObject) output;
                try {
                    if (response.getString("response").equalsIgnoreCase("Success")) {
                        Intent intent = new Intent(SignUpActivity.this, OtpActivity.class);
                        // The mobile ISD and number are added to the reply before it is passed on
                        // as a JSON string, so OtpActivity gets them alongside the server's
                        // fields. finish keeps Back from returning to the form.
                        response.put("mobile_isd", isdEditText.getText().toString());
                        response.put("mobile_number", mobileEditText.getText().toString());
                        intent.putExtra("json", response.toString());
                        startActivity(intent);
                        finish();
                    }else{
                        // A reply other than "Success" is shown to the user as its raw response
                        // text.
                        HelperMethod.showGeneralAlert("Attention!", response.getString("response"),this);
                    }
                }catch (JSONException e2){
                    e2.printStackTrace();
                }
            }
        });
    }

    /**
     * Uses no HUD, so the lookup runs without blocking the form.
     */
    void getCityFromPincode(String pincode){
        API.getCityFromPincode(pincode, (output, e) -> {
            // Tests for an error instead of testing output. All three keys are read before any
            // field is written, so if any key is missing the JSONException leaves city, state and
            // country unchanged. On success, text the user typed in those fields is overwritten.
            if (e == null){
                JSONObject response = (JSONObject) output;
                try {
                    String city = response.getString("District");
                    String state = response.getString("State");
                    String country = response.getString("Country");
                    cityEditText.setText(city);
                    stateEditText.setText(state);
                    countryEditText.setText(country);
                }catch (JSONException jsonException){
                    jsonException.printStackTrace();
                }
            }
        });
    }
}
