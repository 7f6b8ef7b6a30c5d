/*
 * Loads an organisation's profile into an edit form and sends the edited form back to the server.
 * onCreate reads the user JSON from the launching intent, then getOrgDetails fetches the
 * organisation by its org_id and fills the fields. A new logo goes from the gallery through
 * CropActivity and onActivityResult to an S3 upload, and only a finished upload sets logoPicName.
 * nextPressed builds the update request from every field, logoPicName and the loaded org_status.
 * The pincode lookup and the ISD picker fill fields asynchronously, and all callbacks share the
 * one hud and write straight to the views.
 */
package com.taltatro.instaconnect_doctor;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.bumptech.glide.Glide;
import com.taltatro.instaconnect_doctor.API.API;
import com.taltatro.instaconnect_doctor.MyApplication.MyApplication;
import com.taltatro.instaconnect_doctor.Utility.Constants;
import com.taltatro.instaconnect_doctor.Utility.HUD;
import com.taltatro.instaconnect_doctor.Utility.HelperMethod;
import com.taltatro.instaconnect_doctor.Utility.User;
import com.taltatro.instaconnect_doctor.Utility.Util;
import com.makeramen.roundedimageview.RoundedImageView;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Request codes used with startActivityForResult: 1 is the gallery pick, 2 is a bitmap passed back
 * in the "data" extra, 11111 is the cropped image and 100 is the ISD picker.
 */
public class UpdateOrgActivity extends AppCompatActivity {

    MyApplication myApp;
    EditText orgName, orgType, orgDesc, orgEmail, orgPhoneIsd, orgPhoneStd, orgPhone,
            orgTaxName, orgTaxNumber, orgAddress, orgPincode, orgCity, orgState, orgCountry;
    RoundedImageView orgLogo;
    TextView orgStatus;

    HUD hud;
    /**
     * Parsed from the "userJson" extra; if parsing fails it stays this empty object, so the org_id
     * lookups later fail.
     */
    JSONObject userObject = new JSONObject();
    /**
     * Holds the last organisation returned by the server; nextPressed reads org_status from it, so
     * it must be filled before the update to keep that value.
     */
    JSONObject orgObject = new JSONObject();

    /**
     * Starts as "" and is set from the loaded profile_pic_name or from a completed upload;
     * nextPressed sends it as profile_pic_name, so with neither it sends "".
     */
    String logoPicUrl = "", logoPicName = "";

    TransferUtility transferUtility;
    /**
     * Copied from MyApplication in onCreate; the two keys build the TransferUtility, and bucket
     * plus folder form the upload target.
     */
    String uploadKey1 = "", uploadKey2 = "", s3Bucket = "", s3Folder = "";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_org);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The S3 settings must be copied before any upload, because uploadWithTransferUtility
        // reads these fields and not MyApplication.
        myApp = (MyApplication)getApplicationContext();
        s3Folder = myApp.folder;
        s3Bucket = myApp.s3Bucket;
        uploadKey1 = myApp.uploadKey1;
        uploadKey2 = myApp.uploadKey2;

        try {
            userObject = new JSONObject(getIntent().getStringExtra("userJson"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // initUI must run first: getOrgDetails shows the hud and writes into the views that initUI
        // looks up.
        initUI();
        getOrgDetails();
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            UpdateOrgActivity.this.finish();
        }
        // Returns true for every item, so no menu item is passed on to the superclass handling.
        return true;
    }

    void initUI() {
        hud = new HUD(UpdateOrgActivity.this);

        orgLogo = findViewById(R.id.profileImage);
        orgStatus = findViewById(R.id.orgStatus);
        orgName = findViewById(R.id.orgName);
        orgType = findViewById(R.id.industryType);
        orgDesc = findViewById(R.id.description);
        orgEmail = findViewById(R.id.orgEmail);
        orgPhoneIsd = findViewById(R.id.phone_isd);
        orgPhoneStd = findViewById(R.id.phone_std);
        orgPhone = findViewById(R.id.phone);
        orgTaxName = findViewById(R.id.tax_name);
        orgTaxNumber = findViewById(R.id.tax_number);
        orgAddress = findViewById(R.id.address);
        orgPincode = findViewById(R.id.pincode);
        orgCity = findViewById(R.id.city);
        orgState = findViewById(R.id.state);
        orgCountry = findViewById(R.id.country);

        // The ISD field opens a picker instead of taking typed input; the chosen code comes back
        // under request code 100 and is written into this field.
        orgPhoneIsd.setOnClickListener(v -> {
            Intent intent = new Intent(UpdateOrgActivity.this, ISDPicker.class);
            intent.putExtra("isd", orgPhoneIsd.getText().toString());
            startActivityForResult(intent,100);
        });

        // A complete 6-digit pincode triggers a lookup of city, state and country
        orgPincode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Fires on each edit that leaves exactly six characters, so retyping a digit sends
                // the lookup again. Setting the pincode from the loaded profile also counts, and
                // its lookup can overwrite the city, state and country just loaded.
                if(s.length() == 6) {
                    getCityFromPincode(String.valueOf(s));
                }
            }
            @Override
            public void afterTextChanged(Editable s) {}
        });


        findViewById(R.id.editButton).setOnClickListener(v -> openGallery());
        findViewById(R.id.nextButton).setOnClickListener(v -> nextPressed());

    }

    void getOrgDetails() {
        hud.show("loading...");
        // If org_id is missing, orgId stays null and String.valueOf turns it into the text "null"
        // for the request.
        Integer orgId = null;
        try {
            orgId = userObject.getInt("org_id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        API.getOrganisation(UpdateOrgActivity.this, String.valueOf(orgId), (response, error) -> {
            // The hud is dismissed on success and on error alike, but an error shows nothing and
            // leaves the form empty.
            hud.dismiss();
            if (error == null) {
                JSONObject json = (JSONObject) response;
                try {
                    orgObject = json;

                    // A field is filled only when HelperMethod.isNull returns true for its key;
                    // otherwise it keeps whatever it held.
                    if(HelperMethod.isNull(orgObject, "org_name")) orgName.setText(orgObject.getString("org_name"));
                    if(HelperMethod.isNull(orgObject, "description")) orgDesc.setText(orgObject.getString("description"));
                    if(HelperMethod.isNull(orgObject, "email")) orgEmail.setText(orgObject.getString("email"));
                    if(HelperMethod.isNull(orgObject, "industry_type")) orgType.setText(orgObject.getString("industry_type"));
                    if(HelperMethod.isNull(orgObject, "address")) orgAddress.setText(orgObject.getString("address"));
                    if(HelperMethod.isNull(orgObject, "city")) orgCity.setText(orgObject.getString("city"));
                    if(HelperMethod.isNull(orgObject, "pincode")) orgPincode.setText(orgObject.getString("pincode"));
                    if(HelperMethod.isNull(orgObject, "state")) orgState.setText(orgObject.getString("state"));
                    if(HelperMethod.isNull(orgObject, "country")) orgCountry.setText(orgObject.getString("country"));
                    if(HelperMethod.isNull(orgObject, "ofc_phone_isd")) orgPhoneIsd.setText(orgObject.getString("ofc_phone_isd"));
                    if(HelperMethod.isNull(orgObject, "ofc_phone_std")) orgPhoneStd.setText(orgObject.getString("ofc_phone_std"));
                    if(HelperMethod.isNull(orgObject, "ofc_phone_number")) orgPhone.setText(orgObject.getString("ofc_phone_number"));
                    if(HelperMethod.isNull(orgObject, "tax_name")) orgTaxName.setText(orgObject.getString("tax_name"));
                    if(HelperMethod.isNull(orgObject, "tax_number")) orgTaxNumber.setText(orgObject.getString("tax_number"));

                    // The status label is hidden unless the same check passes for org_status, and
                    // the value read here is sent back unchanged by nextPressed.
                    if(HelperMethod.isNull(orgObject, "org_status")) {
                        orgStatus.setText(orgObject.getString("org_status"));
                        orgStatus.setVisibility(View.VISIBLE);
                    }
                    else
                        orgStatus.setVisibility(View.GONE);
                    // Keeping the existing name in logoPicName means an update with no new upload
                    // still sends the current logo. The image is loaded from the cloudFront prefix
                    // plus that name.
                    if(HelperMethod.isNull(orgObject, "profile_pic_name")) {
                        logoPicName = orgObject.getString("profile_pic_name");
                        Glide.with(getApplicationContext())
                                .load(myApp.cloudFront + orgObject.getString("profile_pic_name"))
                                .thumbnail(0.5f).into(orgLogo);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    void getCityFromPincode(String pincode) {
        API.getCityFromPincode(pincode, (response, error) -> {
            if(error == null) {
                JSONObject json = (JSONObject)response;
                try {
                    // All three keys must be present; a missing one throws before any view is set,
                    // so the fields never get a partial update.
                    String city = json.getString("District");
                    String state = json.getString("State");
                    String country = json.getString("Country");
                    orgCity.setText(city);
                    orgState.setText(state);
                    orgCountry.setText(country);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    void openGallery() {
        try{
            // Without the read permission this call only requests it and returns. The picker opens
            // on a later tap once the permission is granted.
            if (ActivityCompat.checkSelfPermission(UpdateOrgActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(UpdateOrgActivity.this,
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        1);
            }
            else  {

                Intent pickPhoto = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.INTERNAL_CONTENT_URI);
                pickPhoto.setType("image/*");
                pickPhoto.putExtra("return-data", true);
                // The result returns as request code 1 and goes on to the crop screen.
                startActivityForResult(pickPhoto, 1);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results stop here, so the branches below can use data without a null
        // check on the result code.
        if(resultCode != RESULT_OK){
            return;
        }
        if(requestCode == 1){
            Intent intent = new Intent(UpdateOrgActivity.this, CropActivity.class);
            // A gallery pick hands its content URI to CropActivity as text, with isBitmap false so
            // the crop screen reads a URI.
            intent.putExtra("uri",data.getData().toString());
            intent.putExtra("isBitmap",false);
            startActivityForResult(intent,11111);
        }
        else if(requestCode == 2) {
            Bitmap bp = (Bitmap) data.getExtras().get("data");
            try {
                // The bitmap is written to app-private storage and only the file name "bitmap.png"
                // is passed on, with isBitmap true.
                FileOutputStream fos = this.openFileOutput("bitmap.png", Context.MODE_PRIVATE);
                bp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                fos.close();
                bp.recycle();
                Intent intent1 = new Intent(UpdateOrgActivity.this, CropActivity.class);
                intent1.putExtra("image","bitmap.png");
                intent1.putExtra("isBitmap",true);
                startActivityForResult(intent1,11111);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        else if(requestCode == 11111){
            // CropActivity returns a file name under "image", resolved against
            // HelperMethod.DEFAULT_PATH before upload.
            String imagePath = (String) data.getExtras().get("image");
            File f = new File(HelperMethod.DEFAULT_PATH, imagePath);
            uploadWithTransferUtility(f);
        }
        // This is a separate if, not part of the chain above, and it is safe only because 100
        // matches none of the other request codes.
        if(requestCode == 100 && resultCode == RESULT_OK){
            String isd = data.getStringExtra("isd");
            orgPhoneIsd.setText(isd);
        }
    }

    void uploadWithTransferUtility(File file) {

        // A new TransferUtility is built on each upload from the two keys copied in onCreate.
        transferUtility = new Util(uploadKey1, uploadKey2).getTransferUtility(getApplicationContext());

        // logoPicName takes the new name only once the transfer completes, so nextPressed never
        // sends the name of an object that was not uploaded.
        hud.show("upload started...");

        TransferObserver uploadObserver =
                transferUtility.upload(
                        s3Bucket + "/" + s3Folder,
                        file.getName(),    /* The key for the uploaded object */
                        file        /* The file where the data to upload exists */
                );

        uploadObserver.setTransferListener(new TransferListener() {
            @Override
            public void onStateChanged(int id, TransferState state) {
                if (TransferState.COMPLETED == state) {
                    logoPicName = file.getName();
                    // Holds the display URL of the new object; logoPicName holds only the file
                    // name, and only the name goes into the update request.
                    logoPicUrl = Util.objectUrl(s3Bucket) + s3Folder + "/" + file.getName();
                    Glide.with(getApplicationContext()).load(logoPicUrl)
                            .thumbnail(0.5f).into(orgLogo);
                    hud.dismiss();
                }
                if (TransferState.FAILED == state) {
                    hud.dismiss();
                    HelperMethod.showGeneralAlert("Error!", "Upload failed. Try again.", UpdateOrgActivity.this);
                }
            }

            @Override
            public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
                // Converts to float before dividing so the percentage is not cut to zero. For
                // example, 512 of 2048 bytes gives 0.25 × 100 = 25. If bytesTotal is 0 the result
                // is NaN, and casting NaN to int gives 0.
                int percentDone = (int) ((float) bytesCurrent / (float) bytesTotal * 100);
                Log.d("YourActivity", "ID:" + id + " bytesCurrent: " + bytesCurrent
                        + " bytesTotal: " + bytesTotal + " " + percentDone + "%");
                // Calls show again on each progress event to update the text; COMPLETED or FAILED
                // in onStateChanged dismisses it.
                hud.show("Uploading - " + percentDone + "%"); }

            @Override
            public void onError(int id, Exception ex) {
                // This path shows an alert but does not dismiss the hud.
                HelperMethod.showGeneralAlert("ERROR!", ex.getLocalizedMessage(), UpdateOrgActivity.this);
                ex.printStackTrace();
            }
        });
    }

    void nextPressed() {

        // The organisation name is the only field checked; every other field may be sent empty.
        if(orgName.getText().toString().equals("")) {
            HelperMethod.showGeneralAlert("Attention!", "Organisation Name Can't be Empty", UpdateOrgActivity.this);
            return;
        }

        hud.show("loading...");
        User user = new User().sharedUser(getApplicationContext());

        JSONObject request = new JSONObject();
        try {
            JSONObject orgMap = new JSONObject();
            orgMap.put("org_name", orgName.getText().toString());
            orgMap.put("industry_type", orgType.getText().toString());
            orgMap.put("description", orgDesc.getText().toString());
            orgMap.put("email", orgEmail.getText().toString());
            orgMap.put("is_company", true);
            orgMap.put("address", orgAddress.getText().toString());
            orgMap.put("city", orgCity.getText().toString());
            orgMap.put("pincode", orgPincode.getText().toString());
            orgMap.put("state", orgState.getText().toString());
            orgMap.put("country", orgCountry.getText().toString());
            orgMap.put("ofc_phone_isd", orgPhoneIsd.getText().toString());
            orgMap.put("ofc_phone_std", orgPhoneStd.getText().toString());
            orgMap.put("ofc_phone_number", orgPhone.getText().toString());
            orgMap.put("tax_name", orgTaxName.getText().toString());
            orgMap.put("tax_number", orgTaxNumber.getText().toString());
            // The logo name is whatever logoPicName holds at this moment, so an upload still
            // running sends the old name.
            orgMap.put("profile_pic_name", logoPicName);

            // org_status is sent only if the loaded organisation had it, and with the value the
            // server returned; the form cannot change it.
            if(HelperMethod.isNull(orgObject, "org_status")) orgMap.put("org_status", orgObject.getString("org_status"));

            request.put("org_id", userObject.getInt("org_id"));
            request.put("user", user.userId);
            request.put("session_id", user.sessionId);
            request.put("app_id", Constants.APP_ID);
            request.put("device_id", HelperMethod.getAndroidId(UpdateOrgActivity.this));
            request.put("org_map", orgMap);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        API.updateOrganisation(UpdateOrgActivity.this, request, (response, error) -> {
            hud.dismiss();
            // Only a non-null response is handled; without one the hud is dismissed and nothing is
            // shown.
            if(response != null) {
                JSONObject json = (JSONObject)response;
               try {
                    // "Success" in any letter case shows a toast and leaves the screen open. Any
                    // other text is shown to the user as the alert message.
                    if(json.getString("response").equalsIgnoreCase("Success")) {
                        HelperMethod.showToast("Update Success", getApplicationContext());
                    }
                    else
                        HelperMethod.showGeneralAlert("Attention!", json.getString("response"), UpdateOrgActivity.this);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
