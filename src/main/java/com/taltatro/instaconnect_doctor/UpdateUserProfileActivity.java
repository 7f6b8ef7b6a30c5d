/*
 * Edits another user's profile in two stages. The user JSON passed in the intent is shown at once,
 * then replaced by a fresh copy from API.getUser, and plotData copies it into the form fields and
 * role radio buttons. A new picture goes through the picker, then CropActivity, then an upload
 * with an S3 TransferUtility, whose completion sets profilePicName. On Next, nextPressed sends the
 * basic fields and role through API.updateUser, and only a "Success" reply makes updateMoreDetail
 * send the professional fields through API.updateUserDetail.
 */
package com.taltatro.instaconnect_doctor;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.InputFilter;
import android.util.Log;
import android.util.Patterns;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.RadioGroup;

import androidx.annotation.Nullable;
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
import com.taltatro.instaconnect_doctor.Utility.InputFilterMinMax;
import com.taltatro.instaconnect_doctor.Utility.User;
import com.taltatro.instaconnect_doctor.Utility.Util;
import com.makeramen.roundedimageview.RoundedImageView;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateUserProfileActivity extends AppCompatActivity {
    HUD hud;
    RoundedImageView profileImageView;

    //basic detail
    EditText
            nameEditText,
            emailEditText;
    /**
     * The upload settings are copied from MyApplication in onCreate. profilePicName starts empty
     * and is filled by plotData or by a finished upload, and nextPressed sends whatever value it
     * holds at that moment.
     */
    String
            profilePicUrl = "",
            profilePicName = "",
            uploadKey1 = "", uploadKey2 = "", s3Bucket = "", s3Folder = "";

    //professional detail
    EditText
            designationField,
            specialityField,
            ineterestField, expYField, expMField,
            educationField, eduDetailField, descField;

    RadioGroup
            rgRole;

    /**
     * Holds one of "admin", "team_lead" or "user" once a radio button is checked or plotData reads
     * role_name; otherwise it stays empty and nextPressed sends it empty.
     */
    String role = "";

    MyApplication myApp;

    TransferUtility transferUtility;

    /**
     * Starts as an empty object, so plotData and fetchUser still run if the intent JSON cannot be
     * parsed. Its user_id is the user being edited, not the signed-in user.
     */
    JSONObject
            userObject = new JSONObject();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_user_profile);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The application context is cast to MyApplication, which supplies the bucket, folder,
        // keys and the cloudFront prefix used by plotData.
        myApp = (MyApplication) getApplicationContext();
        s3Folder = myApp.folder;
        s3Bucket = myApp.s3Bucket;
        uploadKey1 = myApp.uploadKey1;
        uploadKey2 = myApp.uploadKey2;

        try {
            userObject = new JSONObject(getIntent().getStringExtra("userJson"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // initUI must run before fetchUser because it creates the HUD that fetchUser shows. It
        // also plots the intent data first, so the form is filled before the server reply replaces
        // it.
        initUI();

        fetchUser();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Every menu item is reported as handled; only Home has an effect, and it closes the
        // screen.
        if (id == android.R.id.home) finish();
        return true;
    }

    void initUI() {
        hud = new HUD(this);

        profileImageView = findViewById(R.id.profileImage);

        nameEditText = findViewById(R.id.name);
        emailEditText = findViewById(R.id.email);

        designationField = findViewById(R.id.designationField);
        specialityField = findViewById(R.id.specialityField);
        ineterestField = findViewById(R.id.interestField);
        expYField = findViewById(R.id.expYField);
        expMField = findViewById(R.id.expMField);
        educationField = findViewById(R.id.educationField);
        eduDetailField = findViewById(R.id.eduDetailField);
        descField = findViewById(R.id.descriptionField);

        // Both fields get an InputFilterMinMax built with the bounds "0" to "90" for years and "0"
        // to "11" for months.
        expYField.setFilters(new InputFilter[]{new InputFilterMinMax("0", "90")});
        expMField.setFilters(new InputFilter[]{new InputFilterMinMax("0", "11")});

        findViewById(R.id.editButton).setOnClickListener(v -> openGallery());
        findViewById(R.id.nextButton).setOnClickListener(v -> nextPressed());

        rgRole = findViewById(R.id.rgRole);
        // Maps each radio id to the role string the server uses. A cleared group reports an id
        // matched by no case, so role keeps its last value.
        rgRole.setOnCheckedChangeListener((group, checkedId) -> {
            switch (checkedId) {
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

        plotData();
    }

    void fetchUser() {
        hud.show("loading...");

        // If the intent JSON has no user_id, the request is made with "0".
        int userID = 0;
        try {
            userID = userObject.getInt("user_id");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        API.getUser(UpdateUserProfileActivity.this, String.valueOf(userID), (data, error) -> {
            // The HUD is dismissed on both outcomes. On error the form keeps the intent data, and
            // only a reply with no error replaces userObject and replots the form.
            hud.dismiss();
            if (error == null) {
                userObject = (JSONObject) data;

                plotData();
            }
        });
    }

    void plotData() {
        try {
            // Each field is written only when HelperMethod.isNull returns true for its key, so
            // keys that fail that check leave the field as it was.
            if (HelperMethod.isNull(userObject, "name"))
                nameEditText.setText(userObject.getString("name"));
            if (HelperMethod.isNull(userObject, "email"))
                emailEditText.setText(userObject.getString("email"));

            if (HelperMethod.isNull(userObject, "user_profile_pic_name")) {
                profilePicName = userObject.getString("user_profile_pic_name");

                // A stored name is shown by appending it to myApp.cloudFront. An empty name, or a
                // missing key, shows the default profile icon instead.
                if (profilePicName.length() > 0)
                    Glide.with(getApplicationContext()).load(myApp.cloudFront + profilePicName).thumbnail(0.5F).into(profileImageView);
                else
                    profileImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_profile_black));
            } else
                profileImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_profile_black));

            //role
            if (HelperMethod.isNull(userObject, "role_name")) {
                role = userObject.getString("role_name");
                // clearCheck runs first so that a role_name matching none of the three strings
                // leaves no button checked. A later check() fires the listener, which writes the
                // same value back into role.
                rgRole.clearCheck();
                if (role.equalsIgnoreCase("admin"))
                    rgRole.check(R.id.rbAdmin);
                else if (role.equalsIgnoreCase("team_lead"))
                    rgRole.check(R.id.rbTeamLead);
                else if (role.equalsIgnoreCase("user"))
                    rgRole.check(R.id.rbUser);
            }

            //profile
            if (userObject.has("user_detail")) {
                if (HelperMethod.isNull(userObject, "user_detail")) {
                    JSONObject userDetail = userObject.getJSONObject("user_detail");

                    if (HelperMethod.isNull(userDetail, "current_designation"))
                        designationField.setText(userDetail.getString("current_designation"));
                    if (HelperMethod.isNull(userDetail, "specialty"))
                        specialityField.setText(userDetail.getString("specialty"));
                    if (HelperMethod.isNull(userDetail, "interest"))
                        ineterestField.setText(userDetail.getString("interest"));
                    if (HelperMethod.isNull(userDetail, "total_experience_year"))
                        expYField.setText(String.valueOf(userDetail.getInt("total_experience_year")));
                    if (HelperMethod.isNull(userDetail, "total_experience_month"))
                        expMField.setText(String.valueOf(userDetail.getInt("total_experience_month")));
                    if (HelperMethod.isNull(userDetail, "education"))
                        educationField.setText(userDetail.getString("education"));
                    if (HelperMethod.isNull(userDetail, "education_detail"))
                        eduDetailField.setText(userDetail.getString("education_detail"));
                    if (HelperMethod.isNull(userDetail, "description"))
                        descField.setText(userDetail.getString("description"));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    void openGallery() {
        try {
            // When read permission is missing, both storage permissions are requested with code 1
            // and no picker starts, so the picker only opens on a later tap once permission is
            // granted.
            if (ActivityCompat.checkSelfPermission(UpdateUserProfileActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(UpdateUserProfileActivity.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
            } else {
                //permission granted, pick an image from the gallery
                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.INTERNAL_CONTENT_URI);
                intent.setType("image/*");
                // The picker result comes back to onActivityResult with request code 1.
                intent.putExtra("return-data", true);
                startActivityForResult(intent, 1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker, crop or capture ends here without changing anything.
        if (resultCode != RESULT_OK) {
            return;
        }
        // The request codes form a chain. Code 1 (a picked image) and code 2 (a bitmap in the
        // "data" extra) both lead to CropActivity with code 11111, and 11111 leads to the upload.
        if (requestCode == 1) {
            Uri selectedImageUri = data.getData();
            Intent i = new Intent(UpdateUserProfileActivity.this, CropActivity.class);
            i.putExtra("uri", selectedImageUri.toString());
            // isBitmap false tells CropActivity to read the image from the "uri" extra. The code 2
            // branch sets it to true and passes a file name instead.
            i.putExtra("isBitmap", false);

            startActivityForResult(i, 11111);

        } else if (requestCode == 2) {
            Bitmap pic = (Bitmap) data.getExtras().get("data");

            try {
                //Write file
                String filename = "bitmap.png";
                // The bitmap is written to an app-private file with quality 100. It is recycled
                // only after the stream is closed, and only the file name is passed on to the crop
                // screen.
                FileOutputStream stream = this.openFileOutput(filename, Context.MODE_PRIVATE);
                pic.compress(Bitmap.CompressFormat.JPEG, 100, stream);

                //Cleanup
                stream.close();
                pic.recycle();

                //Pop intent
                Intent i = new Intent(UpdateUserProfileActivity.this, CropActivity.class);
                i.putExtra("image", filename);
                i.putExtra("isBitmap", true);

                startActivityForResult(i, 11111);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (requestCode == 11111) {
            // CropActivity returns a file name, not a path. It is resolved against
            // HelperMethod.DEFAULT_PATH before upload.
            Object fileName = data.getExtras().get("image");

            File file = new File(HelperMethod.DEFAULT_PATH, (String) fileName);
            uploadWithTransferUtility(file);
        }
    }

    void uploadWithTransferUtility(File file) {

        // A new TransferUtility is built from the two upload keys on every upload.
        transferUtility = new Util(uploadKey1, uploadKey2).getTransferUtility(getApplicationContext());

        // profilePicName is set once the upload completes. nextPressed sends whatever name this
        // field holds at that moment.
        hud.show("upload started...");

        // The object key is the bare file name placed under bucket/folder. A later upload with the
        // same name uses the same key.
        TransferObserver uploadObserver =
                transferUtility.upload(
                        /* our S3 folder where we need to upload */s3Bucket + "/" + s3Folder,
                        /* what will be the name of uploaded object */file.getName(),
                        file);

        uploadObserver.setTransferListener(new TransferListener() {
            @Override
            public void onStateChanged(int id, TransferState state) {
                // The preview URL is built from Util.objectUrl(s3Bucket), the folder and the file
                // name. This differs from the cloudFront prefix plotData uses for names it loads,
                // but only the name is sent to the server.
                if (TransferState.COMPLETED == state) {
                    // Handle a completed upload.
                    profilePicName = file.getName();

                    //show
                    profilePicUrl = Util.objectUrl(s3Bucket) + s3Folder + "/" + file.getName();
                    Glide.with(getApplicationContext()).load(profilePicUrl).thumbnail(0.5F).into(profileImageView);
                    hud.dismiss();
                }

                if (TransferState.FAILED == state) {
                    hud.dismiss();
                    HelperMethod.showGeneralAlert("Error!", "Upload failed. Try again.", UpdateUserProfileActivity.this);
                }
            }

            @Override
            public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
                // The floats are multiplied and then cast, which truncates. For example, 512 of
                // 2048 bytes gives 0.25 × 100 = 25, shown as "Uploading - 25%".
                int percentDone = (int) ((float) bytesCurrent / (float) bytesTotal * 100.0F);
                //Display percentage transferred to user
                Log.d("YourActivity", "ID:" + id + " bytesCurrent: " + bytesCurrent
                        + " bytesTotal: " + bytesTotal + " " + percentDone + "%");

                hud.show("Uploading - " + percentDone + "%");
            }

            @Override
            public void onError(int id, Exception ex) {
                HelperMethod.showGeneralAlert("ERROR!", ex.getLocalizedMessage(), UpdateUserProfileActivity.this);
                ex.printStackTrace();
            }
        });
    }

    void nextPressed() {
        //validate email
        if (!Patterns.EMAIL_ADDRESS.matcher(emailEditText.getText()).matches()) {
            HelperMethod.showGeneralAlert("Attention!", "Invalid Email", UpdateUserProfileActivity.this);
            return;
        }

        if (nameEditText.getText().toString().trim().equals("")) {
            HelperMethod.showGeneralAlert("Attention!", "Invalid Name", UpdateUserProfileActivity.this);
            return;
        }

        // This HUD stays up through both requests. It is dismissed in updateMoreDetail's callback,
        // or here when the first response is missing, not "Success" or cannot be read.
        hud.show("Please wait...");

        JSONObject
                postObj = new JSONObject();

        // The signed-in user's id and session identify the caller, while user_id below names the
        // profile being changed.
        User currentUser = new User().sharedUser(getApplicationContext());

        try {
            JSONObject
                    userMap = new JSONObject();

            userMap.put("email", emailEditText.getText().toString());
            // user_type is always sent as "edoctor", whatever account is being edited.
            userMap.put("user_type", /*staff type*/"edoctor");
            userMap.put("name", nameEditText.getText().toString());
            // If no upload has completed, this is the name plotData loaded, or empty if none was
            // loaded.
            userMap.put("user_profile_pic_name", profilePicName);
            userMap.put("role_name", role);

            postObj.put("user_id", userObject.getInt("user_id"));
            postObj.put("user", currentUser.userId); //current user_id
            postObj.put("session_id", currentUser.sessionId); //current user session_id
            postObj.put("app_id", Constants.APP_ID);
            postObj.put("device_id", HelperMethod.getAndroidId(getApplicationContext()));

            postObj.put("user_map", userMap);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The reply is read only for its "response" string. A case-insensitive "Success" chains
        // into updateMoreDetail, while any other text is shown to the user as is.
        API.updateUser(UpdateUserProfileActivity.this, postObj, (data, error) -> {
            if (data != null) {
                JSONObject responseObject = (JSONObject) data;

                try {
                    if (responseObject.getString("response").equalsIgnoreCase("Success")) {
                        updateMoreDetail();
                    } else {
                        hud.dismiss();
                        HelperMethod.showGeneralAlert("Attention!", responseObject.getString("response"), UpdateUserProfileActivity.this);
                    }
                } catch (JSONException e) {
                    hud.dismiss();
                    e.printStackTrace();
                }
            } else {
                hud.dismiss();
            }
        });
    }

    void updateMoreDetail() {
        JSONObject
                postObj = new JSONObject();

        User currentUser = new User().sharedUser(getApplicationContext());

        try {
            JSONObject
                    userDetail = new JSONObject();

            userDetail.put("current_designation", designationField.getText().toString());
            userDetail.put("specialty", specialityField.getText().toString());
            userDetail.put("interest", ineterestField.getText().toString());
            // Non-digit characters are stripped before parsing, so "1 2" becomes "12", and an
            // empty field becomes "0".
            String expYear = expYField.getText().toString().length() > 0 ? expYField.getText().toString().replaceAll("[\\D]", "") : "0";
            String expMonth = expMField.getText().toString().length() > 0 ? expMField.getText().toString().replaceAll("[\\D]", "") : "0";
            userDetail.put("total_experience_year", Integer.parseInt(expYear));
            userDetail.put("total_experience_month", Integer.parseInt(expMonth));
            userDetail.put("education", educationField.getText().toString());
            userDetail.put("education_detail", eduDetailField.getText().toString());
            userDetail.put("description", descField.getText().toString());

            postObj.put("user_id", userObject.getInt("user_id"));
            postObj.put("user", currentUser.userId); //current user_id
            postObj.put("session_id", currentUser.sessionId); //current user session_id
            postObj.put("device_id", HelperMethod.getAndroidId(getApplicationContext()));
            postObj.put("app_id", Constants.APP_ID);

            // The professional fields go under the same "user_map" key as the basic fields in
            // nextPressed, but to a different endpoint.
            postObj.put("user_map", userDetail);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        API.updateUserDetail(UpdateUserProfileActivity.this, postObj, (data, error) -> {
            // This dismiss closes the HUD that nextPressed opened, whatever the outcome.
            hud.dismiss();

            if (data != null) {
                JSONObject responseObject = (JSONObject) data;

                try {
                    if (responseObject.getString("response").equalsIgnoreCase("Success")) {
                        // Success only shows a toast. The activity stays open with the edited
                        // values.
                        HelperMethod.showToast("Update Success", getApplicationContext());
                    } else {
                        HelperMethod.showGeneralAlert("Attention!", responseObject.getString("response"), UpdateUserProfileActivity.this);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
